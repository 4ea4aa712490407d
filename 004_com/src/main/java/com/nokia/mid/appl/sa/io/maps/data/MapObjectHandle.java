/*
 * Wraps an integer map object handle with a default id of 0. It is written through write(encoder,
 * elementName), which lets the caller pick the field name; read takes the value without checking
 * any name.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class MapObjectHandle extends MapDataType
{
    private int id;
    
    public MapObjectHandle()
    {
    }
    
    public MapObjectHandle(final int id)
    {
        this.id = id;
    }

    public long getId()
    {
    	return(id);
    }

    public void setId(final int id)
    {
    	this.id = id;
    }
    
    public void read(final DataDecoder decoder)
        throws IOException
    {
        this.id = (int) decoder.getInteger(7);
    }

    public void write(final DataEncoder encoder, String elementName)
        throws IOException
    {
        encoder.put(7, elementName, this.id);
    }
    
    public void write(final DataEncoder encoder)
        throws IOException
    {
    	// The one-argument write always throws, so code that writes MapDataType objects without a
    	// name cannot serialise this type.
    	throw new IOException("Use the write(DataEncoder writer, String elementName) method to write this object.");
    }
}
