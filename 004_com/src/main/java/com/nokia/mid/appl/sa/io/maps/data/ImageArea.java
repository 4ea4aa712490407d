/*
 * Describes an image region by two PixelCoordinates corners, written as nested elements "c1" and
 * "c2" in that order. read relies on the same order and ignores the element names. Both corners
 * are allocated in the constructor so read can fill them in place, and replacing one with null
 * through a setter makes read or write fail.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * This class manages ImageArea.
 */
public class ImageArea extends MapDataType {
    private PixelCoordinates point1;
    private PixelCoordinates point2;
     public ImageArea(){
    	 point1 = new PixelCoordinates();
    	 point2 = new PixelCoordinates();
     }
    public void read(final DataDecoder decoder)
        throws IOException
    {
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
	public PixelCoordinates getPoint1() {
		return point1;
	}
	public void setPoint1(PixelCoordinates point1) {
		this.point1 = point1;
	}
	public PixelCoordinates getPoint2() {
		return point2;
	}
	public void setPoint2(PixelCoordinates point2) {
		this.point2 = point2;
	}
}
