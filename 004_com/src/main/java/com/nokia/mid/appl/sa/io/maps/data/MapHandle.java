/*
 * Wraps an integer map handle, serialised as a single field named "handle"; the no-argument
 * constructor marks an unset handle with -1.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class MapHandle extends MapDataType
{
    private int id;
    
    public MapHandle(final int id)
    {
        this.id = id;
    }

    public MapHandle()
    {
    	this.id = -1;
    }
    
    /**
     * The int id is widened to long on return.
     */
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

    public void write(final DataEncoder encoder)
        throws IOException
        {
        encoder.put(7, "handle", this.id);
    }
}
