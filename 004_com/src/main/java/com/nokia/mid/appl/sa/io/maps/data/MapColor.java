/*
 * Holds red, green, blue and alpha colour components as bytes and serialises each as a small
 * integer field. Alpha is optional on read but always written.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Class with def of map color.
 */
public class MapColor extends MapDataType
{
    private   byte red;
    private   byte green;
    private   byte blue;
    private   byte alpha;

    
    public byte getRed() {
		return red;
	}

	public void setRed(final byte red) {
        // Because a byte ranges from -128 to 127, only negative values fail this check, so the
        // colour setters accept 0 to 127.
        if (red < 0 || red > 255)
        {
            throw new IllegalArgumentException("Out of range");
        }
		this.red = red;
	}

	public byte getGreen() {
		return green;
	}

	public void setGreen(final byte green) {
        if (green < 0 || green > 255)
        {
            throw new IllegalArgumentException("Out of range");
        }
		this.green = green;
	}

	public byte getBlue() {
		return blue;
	}

	public void setBlue(final byte blue) {
        if (blue < 0 || blue > 255)
        {
            throw new IllegalArgumentException("Out of range");
        }
		this.blue = blue;
	}

	public byte getAlpha() {
		return alpha;
	}

	public void setAlpha(final byte alpha) {
        if (alpha < 0 || alpha > 255)
        {
            throw new IllegalArgumentException("Out of range");
        }	
		this.alpha = alpha;
	}

	public MapColor(){
    	
    }
   
    public void read(final DataDecoder decoder)
        throws IOException
    {
        // Decoded integers are narrowed by the byte cast, so 200 is stored as -56; the setters'
        // checks are not applied here.
        this.red = (byte) decoder.getInteger(2);
        this.green = (byte) decoder.getInteger(2);
        this.blue = (byte) decoder.getInteger(2);
        // When no alpha field follows, alpha keeps its previous value, which is 0 for a new
        // instance.
        if (isExisted(2, "alpha", decoder)){
	        this.alpha = (byte) decoder.getInteger(2);
        }
    }

    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.put(2, "red", this.red);
        encoder.put(2, "green", this.green);
        encoder.put(2, "blue", this.blue);
        encoder.put(2, "alpha", this.alpha);
    }

}
