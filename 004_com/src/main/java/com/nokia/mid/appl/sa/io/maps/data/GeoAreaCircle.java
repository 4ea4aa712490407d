/*
 * Describes a circular area as a centre point plus a float radius, written as a nested "center"
 * element followed by the radius field.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 *a class for GeoAreaCircle.
 */
public class GeoAreaCircle extends MapDataType
{
    private GeoPoint center;
    private float radius;

    public GeoAreaCircle(){
    	// The centre is allocated up front because read fills it in place instead of creating a
    	// new point.
    	center = new GeoPoint();
    }
    
    
    
    public void read(final DataDecoder decoder)
        throws IOException
    {
        decoder.getStart(14);
        center.read(decoder);
        decoder.getEnd(14);
        radius = (float) decoder.getFloat(8);
    }


    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.putStart(14, "center");
        center.write(encoder);
        encoder.putEnd(14, "center");
        encoder.put(8, "radius", radius);
    }


}
