/*
 * Holds a port number and a service name and converts them to and from the codec stream. They form
 * a tag-14 structure with an integer under tag 5 followed by a tag-10 string, and read takes the
 * two values in the same order that write puts them.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Port 
{
    /**
     * Zero until set or read.
     */
    private int port_number;
    private String service;

    /**
     * Constructor
     */
    public Port() 
    {
    }
    /**
     * Set Port number
     * @param port_number
     */
    public void setPortNumber(int port_number) 
    {
        this.port_number = port_number;
    }

    /**
     * Get port number
     */
    public int getPortNumber() 
    {
        return port_number;
    }

    /**
     * Set Service
     * @param service 
     */
    public void setService(String service) 
    {
        this.service = service;
    }

    /**
     * Get service
     */
    public String getService() 
    {
        return service;
    }

    /**
     * Read data from decoder
     */
    public void read( DataDecoder reader ) throws IOException 
    {
        reader.getStart( 14 );
        // Must come before the service string, as in write; the decoder's integer result is cast
        // to int for the field.
        port_number = (int)reader.getInteger( 5 );
        service = reader.getString(10);
        reader.getEnd( 14 );
        Log.note( "[Port.read()] exiting" );
    }

    /**
     * Write data to encoder
     */
    public void write( DataEncoder buf ) throws IOException, NullPointerException 
    {   
        buf.putStart(14, "port");
        buf.put(5, "port_number", port_number);
        buf.put(10, "service", service);
        buf.putEnd(14, "port");
    }
}
