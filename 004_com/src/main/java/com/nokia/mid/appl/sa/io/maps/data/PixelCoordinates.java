/*
 * Holds one canvas point. Write names its two integers x and y, while read takes two integers by
 * position only, x first.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import java.io.IOException;

/**
 * A point on the map canvas in pixels: x, then y.
 */
public class PixelCoordinates extends MapDataType {

    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void read(final DataDecoder decoder) throws IOException {
        // The decoded value is narrowed to int, and the read order must match write's order.
        x = (int) decoder.getInteger(6);
        y = (int) decoder.getInteger(6);
    }

    public void write(final DataEncoder encoder) throws IOException {
        encoder.put(6, "x", x);
        encoder.put(6, "y", y);
    }
}
