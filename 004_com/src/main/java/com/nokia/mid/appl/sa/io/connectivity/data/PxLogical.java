/*
 * Holds one logical proxy definition: three strings and a start-page flag, then lists of
 * PxAuthInfo, Port and PxPhysical entries, with accessors and codec read and write. write emits a
 * tag-14 structure with the strings as tag 10, the flag as tag 0, and three tag-16 lists in the
 * order auth infos, ports, physicals. read consumes exactly that sequence. Each list loop in read
 * checks the next element's type and stops at 16, then closes the list with getEnd(16).
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * PxLogical Class
 */
public class PxLogical 
{
    private String connection_id;
    private String proxy_id;
    private String name;
    private boolean startpage;
    /**
     * The three arrays stay null until set or read. read always replaces them with arrays,
     * possibly empty, and write replaces null with empty arrays.
     */
    private PxAuthInfo[] pxauthinfos;
    private Port[] ports;
    private PxPhysical[] pxphysicals;

    /**
     * Constructor
     */
    public PxLogical() 
    {
    }

    /**
     * Set Connection ID
     * @param connection_id
     */
    public void setConnectionId(String connection_id) 
    {
        this.connection_id = connection_id;
    }

    /**
     * Get Connection ID
     */
    public String getConnectionId() 
    {
        return connection_id;
    }
    
    /**
     * Set Proxy ID
     * @param proxy_id 
     */
    public void setProxyId(String proxy_id) 
    {
        this.proxy_id = proxy_id;
    }

    /** 
     * Get Proxy ID
     */
    public String getProxyId() 
    {
        return proxy_id;
    }

    /**
     * Set Name
     * @param name
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * Get NAme
     */
    public String getName() 
    {
        return name;
    }
    
    /**
     * Set startPage
     * @param startpage 
     */
    public void setStartPage(boolean startpage) 
    {
        this.startpage = startpage;
    }

    /**
     * Get StartPage
     */

    public boolean isStartPage() 
    {
        return startpage;
    }

    /**
     * Set ProxyAuthInfo
     * @param pxauthinfos
     */
    public void setPxAuthInfos(PxAuthInfo[] pxauthinfos) 
    {
        this.pxauthinfos = pxauthinfos;
    }

    /**
     * Get ProxyAuthInfo
     */
    public PxAuthInfo[] getpxAuthInfos() 
    {
        return pxauthinfos;
    }

    /**
     * Set Port
     * @param ports
     */
    public void setPorts(Port[] ports) 
    {
        this.ports = ports;
    }

    /**
     * Get Port
     */
    public Port[] getPorts() 
    {
        return ports;
    }

    /**
     * Set PxPhysical
     * @param pxphysicals
     */
    public void setPxPhysical(PxPhysical[] pxphysicals) 
    {
        this.pxphysicals = pxphysicals;
    }

    /**
     * Get PxPhysical
     */
    public PxPhysical[] getPxPhysical() 
    {
        return pxphysicals;
    }

    /**
     * Read data from decoder
     * @param reader
     * @throws IOException 
     */
    public void read( DataDecoder reader ) throws IOException 
    {
        // type holds the next element's type. tag is set to 16 before each loop, so every loop
        // stops when type equals 16.
        int type, tag;
        PxAuthInfo pxauthinfo;
        Vector pxauthinfosVector = new Vector();
        Port port;
        Vector portsVector = new Vector();
        PxPhysical pxphysical;

        reader.getStart( 14 );

        connection_id = reader.getString(10);
        proxy_id = reader.getString( 10 );
        name = reader.getString( 10 );
        // The flag sits between the strings and the first list, mirroring write's tag-0 put.
        startpage = reader.getBoolean( );

        // Parse PxAuthInfos

        reader.getStart( 16 );
        // An empty list reports 16 straight away, so the loop runs zero times and the array has
        // length zero.
        type = reader.getType();
        tag = 16;
        while ( type != tag ) 
        {
            pxauthinfo = new PxAuthInfo();
            pxauthinfo.read ( reader );
            pxauthinfosVector.addElement( pxauthinfo );
            type = reader.getType();
        }
        reader.getEnd( 16 );
        // The array is sized from the Vector's count after the loop, e.g. one entry gives length
        // 1. removeAllElements empties the Vector but keeps it for reuse.
        pxauthinfos = new PxAuthInfo[pxauthinfosVector.size()];
        pxauthinfosVector.copyInto( pxauthinfos );
        pxauthinfosVector.removeAllElements();
        
        // Parse ports
        
        reader.getStart( 16 );
        type = reader.getType();
        tag = 16;
        while ( type != tag ) 
        {
            port = new Port();
            port.read ( reader );
            portsVector.addElement( port );
            type = reader.getType();
        }
        reader.getEnd( 16 );
        ports = new Port[portsVector.size()];
        portsVector.copyInto( ports );
        // Emptying here is required because the PxPhysical loop appends to this same Vector.
        // Leftover Port objects would otherwise be copied into the PxPhysical array, and copyInto
        // would throw ArrayStoreException.
        portsVector.removeAllElements();
        
        // Parse pxphysicals, reusing the emptied vector
        
        reader.getStart( 16 );
        type = reader.getType();
        tag = 16;
        while ( type != tag ) 
        {
            pxphysical = new PxPhysical();
            pxphysical.read ( reader );
            // Only PxPhysical objects may be in the Vector at this point, because copyInto below
            // puts every element into a PxPhysical array.
            portsVector.addElement( pxphysical );
            type = reader.getType();
        }
        reader.getEnd( 16 );
        pxphysicals = new PxPhysical[portsVector.size()];
        portsVector.copyInto( pxphysicals );
        portsVector = null;
        reader.getEnd( 14 );
        Log.note( "[PxLogical.read()] exiting" );
    }

    /**
     * Write data to encoder
     * @param buf
     * @throws IOException 
     */
    public void write( DataEncoder buf ) throws IOException, NullPointerException 
    {
        int i; 

        buf.putStart( 14, "pxlogical" );
        buf.put( 10, "connection_id", connection_id );
        buf.put( 10, "proxy_id", proxy_id );
        buf.put( 10, "name", name );
        // The flag goes out with tag 0; read takes it back with getBoolean at the same position.
        buf.put( 0, "startpage", startpage );
        
        // Write Proxy athentication information
        buf.putStart( 16, "pxauthinfos" );
        // Null lists are written as empty start and end pairs, so read's getStart and getEnd calls
        // stay matched, and the field keeps the empty array afterwards.
        if ( pxauthinfos == null ) 
        {
            pxauthinfos = new PxAuthInfo[0];
        }
        for ( i = 0; i < pxauthinfos.length; i ++ ) 
        {
            // Elements must be non-null, since each one writes itself.
            pxauthinfos[i].write ( buf );
        }
        buf.putEnd( 16, "pxauthinfos" );

        // Write ports        
        buf.putStart( 16, "ports" );
        if ( ports == null ) 
        {
            ports = new Port[0];
        }
        for ( i = 0; i < ports.length; i ++ ) 
        {
            ports[i].write ( buf );
        }
        buf.putEnd( 16, "ports" );

        // Write pxphysicals
        buf.putStart( 16, "pxphysicals" );
        if ( pxphysicals == null ) 
        {
            pxphysicals = new PxPhysical[0];
        }
        for (i = 0; i < pxphysicals.length; i ++ ) 
        {
            pxphysicals[i].write ( buf );
        }
        buf.putEnd( 16, "pxphysicals") ;
        buf.putEnd( 14, "pxlogical" );
    }
}
