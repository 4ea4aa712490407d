/*
 * Aggregates connection settings as three arrays (applications, access points as Napdef, and
 * logical proxies as PxLogical) and serializes them as one type 14 block tagged settings. write
 * emits three type 16 lists in a fixed order and delegates each element to its own write. read
 * walks the same three lists in the same order, constructing a fresh element for each entry and
 * letting it read itself. The arrays are shared by reference through the setters and getters, and
 * write replaces a null one with an empty array.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

//
//
//  Settings - class for connection settings
//
//
public class Settings {
    
    /**
     * Null until set or read; after read, each one is a non-null array, possibly empty.
     */
    private Application[] applications;
    private Napdef[] access_points;
    private PxLogical[] proxies;

    //-----------------------------------------------------
    //  Constructor
    //-----------------------------------------------------
    public Settings() {
    }

    //-----------------------------------------------------
    //  Set method for applications
    //-----------------------------------------------------
    public void setApplications( Application[] app) {
        this.applications = app;
    }

    //-----------------------------------------------------
    //  Get method for applications
    //-----------------------------------------------------
    public Application[] getApplications() {
        return applications;
    }

    //-----------------------------------------------------
    //  Set method for access points
    //-----------------------------------------------------
    public void setNapdef(Napdef[] napdefarray) {
        this.access_points = napdefarray;
    }

    //-----------------------------------------------------
    //  Get method for access points
    //-----------------------------------------------------
    public Napdef[] getNapdef() {
        return access_points;
    }

    //-----------------------------------------------------
    //  Set method for logical proxies
    //-----------------------------------------------------
    public void setPxLogical(PxLogical[] appArray) {
        this.proxies = appArray;
    }

    //-----------------------------------------------------
    //  Get method for logical proxies
    //-----------------------------------------------------
    public PxLogical[] getPxLogical() {
        return proxies;
    }

    //-----------------------------------------------------
    //  Read data from stream
    //-----------------------------------------------------
    public void read( DataDecoder reader ) throws IOException {

        reader.getStart( 14 );

        /* Logging -----------------------*/
        Log.note( "[Settings] before reader.getStart() type: " + reader.getType());

        // The applications list comes first. read and write must keep the same order
        // (applications, access points, proxies), or each element reader would be handed another
        // kind's record.
        reader.getStart( 16 );

        Vector v = new Vector();
        int token = reader.getType();
        /* Logging -----------------------*/
        Log.note( "[Settings.read()] type: " + token );

        // Each element's read must consume exactly its own record, so that the following getType
        // reports either the next entry or 16. For example, two applications followed by 16
        // produce a two-element array.
        while(token != 16) {
            Application obj = new Application();
            obj.read( reader );
            v.addElement( obj );
            token = reader.getType();
        }

        reader.getEnd( 16 );
        applications = new Application[ v.size() ];
        v.copyInto( applications );

        // The same Vector is reused for all three lists, so it is emptied after each copyInto;
        // otherwise the earlier entries would be copied into the next array as well.
        v.removeAllElements();

        /* Logging -----------------------*/
        Log.note( "[Settings] before access_points type: " + reader.getType() );

        /* Logging -----------------------*/
        Log.note( "[Settings] before access_points" );

        reader.getStart( 16 );

        token = reader.getType();

        while ( token != 16) {
            Napdef nap = new Napdef();
            nap.read( reader );
            v.addElement( nap );
            token = reader.getType();
        }

        reader.getEnd( 16 );
        access_points = new Napdef[ v.size() ];
        v.copyInto( access_points );
        v.removeAllElements();

        /* Logging -----------------------*/
        Log.note( "[Settings] before proxies" );

        reader.getStart( 16 );

        token = reader.getType();

        while (token != 16) {

            PxLogical proxy = new PxLogical();
            proxy.read( reader );
            v.addElement( proxy );
            token = reader.getType();
        }

        reader.getEnd( 16 );

        // No removeAllElements follows this last copy because the Vector is local and goes out of
        // use when read returns.
        proxies = new PxLogical[ v.size() ];
        v.copyInto( proxies );

        reader.getEnd( 14 );

        /* Logging -----------------------*/
        Log.note( "[Settings.read()] exiting" );
    }

    //-----------------------------------------------------
    //  Write data to stream
    //-----------------------------------------------------
    public void write( DataEncoder writer ) throws IOException, NullPointerException {

        //Send settings element
        writer.putStart( 14, "settings" );

        //Write applications
        writer.putStart( 16, "applications" );
        // A null array is replaced by an empty one, so write emits an empty list and leaves the
        // field non-null. A null element inside a non-null array would instead raise a
        // NullPointerException at its write call.
        if (applications == null) {
            applications = new Application[ 0 ];
        }
        for (int i = 0; i < applications.length; i++) {
            applications[i].write( writer );
        }
        writer.putEnd( 16, "applications" );
        
        //Write access points
        writer.putStart( 16, "access_points" );
        if (access_points == null) {
            access_points = new Napdef[ 0 ];
        }
        for ( int i = 0; i < access_points.length; i++ ) {
            access_points[i].write( writer );
        }
        writer.putEnd( 16, "access_points" );
        
        //Write proxies
        writer.putStart( 16, "proxies" );
        if ( proxies == null ) {
            proxies = new PxLogical[ 0 ];
        }
        for ( int i = 0; i < proxies.length; i++ ) {
            proxies[i].write( writer );
        }
        writer.putEnd( 16, "proxies" );
        writer.putEnd( 14, "settings" );
    }
}
