/*
 * Describes a rectangle by two corner points, written as nested elements named "c1" and "c2". Both
 * corners are created in the constructor so read can fill them in place.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Rectangular geo area given by two corner points.
 */
public class GeoAreaRectangle extends MapDataType
{
    private GeoPoint point1;
    private GeoPoint point2;

    public GeoAreaRectangle()
    {
        point1 = new GeoPoint();
        point2 = new GeoPoint();
    }

    public void read(final DataDecoder decoder)
        throws IOException
    {
        // Corner names are not checked on read: the first nested element always goes to point1 and
        // the second to point2, so the stream order must match write.
        decoder.getStart(14);
        point1.read(decoder);
        decoder.getEnd(14);
        decoder.getStart(14);
        point2.read(decoder);
        decoder.getEnd(14);
    }
    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.putStart(14, "c1");
        point1.write(encoder);
        encoder.putEnd(14, "c1");
        encoder.putStart(14, "c2");
        point2.write(encoder);
        encoder.putEnd(14, "c2");
    }
	public GeoPoint getPoint1() {
		return point1;
	}
	/**
	 * Passing null here makes a later read or write throw NullPointerException.
	 */
	public void setPoint1(GeoPoint point1) {
		this.point1 = point1;
	}
	public GeoPoint getPoint2() {
		return point2;
	}
	public void setPoint2(GeoPoint point2) {
		this.point2 = point2;
	}
}
