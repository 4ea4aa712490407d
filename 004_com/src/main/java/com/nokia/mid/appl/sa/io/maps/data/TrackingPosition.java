/*
 * Wraps one GeoPoint that read, write and getPosition all share, so changes made through
 * getPosition's result are what the next write sends.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import java.io.IOException;

/**
 * The tracked position a TrackingData event carries.
 */
public class TrackingPosition extends MapDataType {

    /**
     * Final, so only the point's contents ever change, never the object itself.
     */
    private final GeoPoint position = new GeoPoint();

    public GeoPoint getPosition() {
        return position;
    }

    public void read(final DataDecoder decoder) throws IOException {
        position.read(decoder);
    }

    public void write(final DataEncoder encoder) throws IOException {
        position.write(encoder);
    }
}
