/*
 * Holds one WLAN profile and serializes it through the codec: SSID values, network and security
 * modes, WPA pre-shared keys in two forms, a WEP key selector and authentication mode, a handover
 * flag and a list of Wepkey entries. write emits the nine scalar values inside a type 14 block
 * tagged wlan, followed by a nested type 16 list in which each Wepkey writes itself. read consumes
 * the same items in the same order and rebuilds the list by having fresh Wepkey objects read
 * themselves until type 16 appears. The setters and getters share the fields with both methods and
 * store arrays by reference.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

//
//
// Class WLan - class to present wlan settings.
//
//
public class WLan {

    /**
     * The string fields start null and the byte and boolean fields start at 0 and false until a
     * setter or read assigns them.
     */
    private String ssid;
    private String usedssid;
    private String netmode;
    private String secmode;
    private String wpapsk_ascii;
    private String wpapsk_hex;
    /**
     * Stored as a byte, so any value held here lies in -128..127.
     */
    private byte wepsecuritykey;
    private String wepauthmode;
    private boolean handoverallowed;
    /**
     * Unlike the other fields, this one has package access, so classes in this package can reach
     * it directly as well as through the getter and setter.
     */
    Wepkey[] wepkeys;
    
    //-----------------------------------------------------
    //  Constructor
    //-----------------------------------------------------
  
    public WLan() {
    }

    //-----------------------------------------------------
    //  Set method for WLAN SSID
    //-----------------------------------------------------
    public void setSsid( String ssid ) {
        this.ssid = ssid;
    }

    //-----------------------------------------------------
    //  Get method for WLAN SSID
    //-----------------------------------------------------
    public String getSsid() {
        return ssid;
    }

    //-----------------------------------------------------
    //  Set method for used SSID
    //-----------------------------------------------------
    public void setUsedssid( String ssid ) {
        this.usedssid = ssid;
    }

    //-----------------------------------------------------
    //  Get method for used SSID
    //-----------------------------------------------------
    public String getUsedssid() {
        return usedssid;
    }

    //-----------------------------------------------------
    //  Set method for network mode
    //-----------------------------------------------------
    public void setNetmode( String strIn ) {
        this.netmode = strIn;

    }

    //-----------------------------------------------------
    //  Get method for network mode
    //-----------------------------------------------------
    public String getNetmode() {
        return netmode;
    }

    //-----------------------------------------------------
    //  Set method for security mode
    //-----------------------------------------------------
    public void setSecmode( String strIn ) {
        this.secmode = strIn;

    }

    //-----------------------------------------------------
    //  Get method for security mode
    //-----------------------------------------------------
    public String getSecmode() {
        return secmode;
    }

    //-----------------------------------------------------
    //  Set method for WPA/PSK ASCII key
    //-----------------------------------------------------
    public void setWpapsk_ascii( String strIn ) {
        wpapsk_ascii = strIn;
    }

    //-----------------------------------------------------
    //  Get method for WPA/PSK ASCII key
    //-----------------------------------------------------
    public String getWpapsk_ascii() {
        return wpapsk_ascii;
    }

    //-----------------------------------------------------
    //  Set method for WPA/PSK HEX key
    //-----------------------------------------------------
    public void setWpapsk_hex( String strIn ) {
        wpapsk_hex = strIn;
        
    }

    //-----------------------------------------------------
    //  Get method for WPA/PSK HEX key
    //-----------------------------------------------------
    public String getWpapsk_hex() {
        return wpapsk_hex;
    }

    //-----------------------------------------------------
    //  Set method for WEP security key
    //-----------------------------------------------------
    public void setWepSecurityKey( byte strIn ) {
        wepsecuritykey = strIn;
        
    }

    //-----------------------------------------------------
    //  Get method for WEP security key
    //-----------------------------------------------------
    public byte getWepSecurityKey() {
        return wepsecuritykey;
    }

    //-----------------------------------------------------
    //  Set method for WEP authentication mode
    //-----------------------------------------------------
    public void setWepAuthMode( String strIn ) {
        wepauthmode = strIn;
        
    }

    //-----------------------------------------------------
    //  Get method for WEP authentication mode
    //-----------------------------------------------------
    public String getWepAuthMode() {
        return wepauthmode;
    }

    //-----------------------------------------------------
    //  Sets the handover allowed flag
    //-----------------------------------------------------
    public void setWepAuthMode( boolean strIn ) {
        handoverallowed = strIn;
        
    }

    //-----------------------------------------------------
    //  Set method for WEP keys
    //-----------------------------------------------------
    public void setWepkeys( Wepkey[] keyArray ) {
        wepkeys = keyArray;
    }

    //-----------------------------------------------------
    //  Get method for WEP keys
    //-----------------------------------------------------
    public Wepkey[] getWepkeys() {
        return wepkeys;
    }

    //-----------------------------------------------------
    //  Set method for handover allowed
    //-----------------------------------------------------
    public void setHandoverAllowed( boolean isHandoverAllowed ) {
        handoverallowed = isHandoverAllowed;
    }

    //-----------------------------------------------------
    //  Get method for handover allowed
    //-----------------------------------------------------
    public boolean isHandoverAllowed() {
        return handoverallowed;
    }

    //-----------------------------------------------------
    //  Read data from stream
    //-----------------------------------------------------
    public void read( DataDecoder reader ) throws IOException {

        // Reading is positional and checks no tag names, so the order of the nine values below
        // must match write exactly.
        reader.getStart( 14 );

        ssid = reader.getString( 10 );
        usedssid = reader.getString( 10 );
        netmode = reader.getString( 10 );
        secmode = reader.getString( 10 );
        wpapsk_ascii = reader.getString( 10 );
        wpapsk_hex = reader.getString( 10 );
        // The decoded integer is narrowed to a byte, so only its low eight bits are kept: 5 stays
        // 5, but 200 becomes -56.
        wepsecuritykey = ( byte ) reader.getInteger( 2 );
        wepauthmode = reader.getString( 10 );
        // The handover flag is the only boolean. It is written with code 0, matching the
        // getBoolean call here.
        handoverallowed = reader.getBoolean();

        // Wepkey.read consumes a type 14 block holding index, data and length, so after each entry
        // getType reports either another entry or 16. For example, two keys yield a two-element
        // array, and no keys yield an empty array.
        reader.getStart( 16 );

        // A Vector is used because the number of keys is only known once the list end is reached.
        Vector v = new Vector();
        int token = reader.getType();

        while(token != 16) {

             Wepkey wepkey = new Wepkey();
             wepkey.read(reader);
             v.addElement(wepkey);
             token = reader.getType();
        }

        reader.getEnd( 16 );
        wepkeys = new Wepkey[v.size()];
        v.copyInto(wepkeys);

        reader.getEnd( 14 );

        /* Logging -----------------------*/
        Log.note( "[WLan.read()] exiting" );
    }

    //-----------------------------------------------------
    //  Write data to stream
    //-----------------------------------------------------
    public void write( DataEncoder writer ) throws IOException, NullPointerException {

        writer.putStart( 14 , "wlan" );
        writer.put( 10 , "ssid", ssid );
        writer.put( 10 , "usedssid", usedssid );
        writer.put( 10 , "netmode", netmode );
        writer.put( 10 , "secmode", secmode );
        writer.put( 10 , "wpapsk_ascii", wpapsk_ascii );
        writer.put( 10 , "wpapsk_hex", wpapsk_hex );
        // The byte is written with code 2, the same code read passes to getInteger when restoring
        // it.
        writer.put( 2 , "wepsecuritykey", wepsecuritykey );
        writer.put( 10 , "wepauthmode ", wepauthmode );
        writer.put( 0 , "handoverallowed", handoverallowed);

        writer.putStart( 16 , "wepkeys" );
        // A null key array is replaced by an empty one, so the field is non-null after write and
        // the stream carries an empty wepkeys block.
        if ( wepkeys == null ) {
            wepkeys = new Wepkey[ 0 ];
        }
        // Each key writes its own block in array order, which is the order read rebuilds them in.
        // A null element here would raise a NullPointerException.
        for ( int i = 0; i < wepkeys.length; i++ ) {
            wepkeys[ i ].write( writer );
        }
        writer.putEnd( 16 , "wepkeys" );
        writer.putEnd( 14 , "wlan" );
    }
}
