/*
 * Holds a canvas description (URI, pixel width and height, pixel format) and converts it to and
 * from the codec stream. read consumes the fields in exactly the order write emits them: uri,
 * width, height, format. New instances start with the RGB 565 format and a null URI.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Canvas extends MapDataType
{
    public static final String URI_FREFIX = "x-canvas://";
    public static String CANVAS_RGB_565 = "CanvasRGB565";
    public static String CANVAS_ARGB_8888 = "CanvasARGB8888";
    private String uri = null;
    private  int width;
    private  int height;
    private String format = CANVAS_RGB_565;
    public void read(final DataDecoder decoder)
        throws IOException
    {
        uri = decoder.getString(12);
        width = (int) decoder.getInteger(5);
        height = (int) decoder.getInteger(5);
        format = decoder.getString(10);
    }
    public void write(final DataEncoder encoder)
        throws IOException
    {
        // The null URI is replaced in the field itself, so after write getUri returns the empty
        // string rather than null.
        if ( uri == null )
        {
            // Use empty string if no canvas URI provided
            uri = new String("");
        }
        encoder.put(12, "uri", uri);
        encoder.put(5, "width", width);
        encoder.put(5, "height", height);        
        encoder.put(10, "format", format);        
    }
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public String getFormat() {
        return format;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public String getUri() {
        return uri;
    }
    public void setUri(String uri) {
    	if(uri.indexOf(URI_FREFIX) < 0){
    		uri = URI_FREFIX + uri;
    	}
        this.uri = uri;
    }

}
