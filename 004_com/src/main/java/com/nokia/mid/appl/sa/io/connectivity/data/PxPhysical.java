/*
 * Holds one physical proxy record (an id, an address, an address type and a list of access point
 * id strings) and moves it to and from the codec stream. write emits the record inside a type 14
 * block, with the id list nested in a type 16 block. read consumes the same items in the same
 * order and uses readStringArray for the nested list. The setters and getters share the four
 * fields with those two methods, and the array is stored and returned by plain assignment.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

//
//
//  PxPhysical - class to represent physical proxy.
//
//
public class PxPhysical {

    /**
     * All four fields stay null until a setter or read assigns them.
     */
    private String proxy_id;
    private String pxaddr;
    private String pxaddrtype;
    private String[] to_napids;

    //-----------------------------------------------------
    //  Constructor
    //-----------------------------------------------------
    public PxPhysical() {
    }

    //-----------------------------------------------------
    //  Set method for proxy id
    //-----------------------------------------------------
    public void setProxyId( String ip_id ) {
        proxy_id = ip_id;
    }

    //-----------------------------------------------------
    //  Get method for proxy id
    //-----------------------------------------------------
    public String getProxyId() {
        return proxy_id;
    }

    //-----------------------------------------------------
    //  Set method for proxy address
    //-----------------------------------------------------
    public void setPxAddr( String ip ) {
        pxaddr = ip;
    }

    //-----------------------------------------------------
    //  Get method for proxy address
    //-----------------------------------------------------
    public String getPxAddr() {
        return pxaddr;
    }

    //-----------------------------------------------------
    //  Set method for proxy address type
    //-----------------------------------------------------
    public void setPxAddrType( String ipType ) {
        pxaddrtype = ipType;
    }

    //-----------------------------------------------------
    //  Get method Proxy address type
    //-----------------------------------------------------
    public String getPxAddrType() {
        return pxaddrtype;
    }

    //-----------------------------------------------------
    //  Set method for access points
    //-----------------------------------------------------
    public void setToNapIds( String[] toNapIds ) {
        to_napids = toNapIds;
    }

    //-----------------------------------------------------
    //  Get method for access points
    //-----------------------------------------------------
    public String[] getToNapIds() {
        return to_napids;
    }

    //-----------------------------------------------------
    //  Read data from stream
    //-----------------------------------------------------
    public void read( DataDecoder reader )
        throws IOException {

       // No tag names are passed when reading, so the values are taken purely by position: the
       // three strings must arrive in the order write puts them, id, address, type.
       reader.getStart( 14 );

       proxy_id = reader.getString( 10 );
       pxaddr = reader.getString( 10 );
       pxaddrtype = reader.getString( 10 );

       // The list is opened with type 16 here, readStringArray stops when getType reports 16, and
       // getEnd(16) then closes the list before the outer block is closed with 14.
       reader.getStart( 16 );
       to_napids = readStringArray( reader );
       reader.getEnd( 16 );

       reader.getEnd( 14 );
       /* Logging -----------------------*/
       Log.note( "[PxLogical.read()] exiting" );
    }

    //-----------------------------------------------------
    //  Write data to stream
    //-----------------------------------------------------
    public void write( DataEncoder writer ) throws IOException, NullPointerException {

        writer.putStart( 14, "pxphysical" );

        writer.put( 10, "proxy_id", proxy_id );
        writer.put( 10, "pxaddr", pxaddr );
        writer.put( 10, "pxaddrtype", pxaddrtype );

        writer.putStart( 16, "access_points" );
        // A null list is replaced by an empty array before writing, which changes the field
        // itself: after write, getToNapIds returns a zero-length array instead of null, and the
        // stream gets an empty access_points block.
        if (to_napids == null) {
            to_napids = new String[ 0 ];
        }
        // Each id goes out under the same tag name, to_napid, one type 10 item per array element.
        for ( int i = 0; i < to_napids.length; i++ ) {
            writer.put( 10, "to_napid", to_napids[ i ] );
        }
        writer.putEnd( 16, "access_points" );
        writer.putEnd( 14, "pxphysical" );

    }

    //-----------------------------------------------------
    //  Read String array
    //-----------------------------------------------------
    public String[] readStringArray( DataDecoder reader ) throws IOException {

        // A Vector collects the strings because their count is not known in advance. For example,
        // two ids followed by type 16 give v.size() of 2 and a two-element array, while an
        // immediate 16 gives a zero-length array, never null. Every item before that point is read
        // as type 10.
        Vector v = new Vector();
        int tagType = reader.getType();
        while(tagType != 16) {
            v.addElement( reader.getString( 10 ) );
            tagType = reader.getType();
        }
        String[] objects = new String[ v.size() ];
        v.copyInto( objects );
        return objects;
    }
}
