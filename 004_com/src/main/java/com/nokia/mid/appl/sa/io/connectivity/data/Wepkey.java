package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

//
//
//  Class Wepkey - class to present wepkey settings.
//
//  Holds information about WEP keys.
//
//
public class Wepkey {

    /**
     * Both byte fields travel as type-2 integers, and read narrows them with a cast. A value
     * outside -128..127 wraps, so 300 reads back as 44.
     */
    private byte wepkeyindex;

    private String wepkeydata;
    
    private byte wepkeylength;

    //-----------------------------------------------------
    //  Constructor
    //-----------------------------------------------------
    public Wepkey() {
    }
  
    //-----------------------------------------------------
    //  Set method for WEP index
    //-----------------------------------------------------
    public void setWepKeyIndex( byte strIn ) {
        // No range check is made; any byte is accepted and written as is.
        wepkeyindex = strIn ;
    }

    //-----------------------------------------------------
    //  Get method for WEP index
    //-----------------------------------------------------
    public byte getWepKeyIndex() {
        return wepkeyindex ;
    }

    //-----------------------------------------------------
    //  Set method for WEP key data
    //-----------------------------------------------------
    public void setWepKeyData( String strIn ) {
        wepkeydata = strIn ;
    }

    //-----------------------------------------------------
    //  Get method for WEP key data
    //-----------------------------------------------------
    public String getWepKeyData() {
        return wepkeydata ;
    }

    //-----------------------------------------------------
    //  Set method for WEP key length
    //-----------------------------------------------------
    public void setWepKeyLength( byte strIn ) {
        wepkeylength = strIn ;
    }

    //-----------------------------------------------------
    //  Get method for WEP key length
    //-----------------------------------------------------
    public byte getWepKeyLength() {
        return wepkeylength ;
    }

    //-----------------------------------------------------
    //  Write data to stream
    //-----------------------------------------------------
    public void write( DataEncoder writer ) throws IOException, NullPointerException {

        // The order index, data, length must match read exactly, since read passes no names and
        // takes values in sequence.
        writer.putStart( 14 , "wepkey" );
        writer.put( 2 , "wepkeyindex", wepkeyindex );
        writer.put( 10 , "wepkeydata", wepkeydata );
        writer.put( 2 , "wepkeylength", wepkeylength );
        writer.putEnd( 14 , "wepkey" );

    }

    //-----------------------------------------------------
    //  Read data from stream
    //----------------------------------------------------
     public void read( DataDecoder reader ) throws IOException {

         // Consumes exactly one 14 group. This lets WLan.read call it in a loop and then check the
         // next type for the end of the key list.
         reader.getStart( 14 );

         wepkeyindex = ( byte ) reader.getInteger( 2 );
         wepkeydata = reader.getString( 10 );
         wepkeylength = ( byte ) reader.getInteger( 2 );

         reader.getEnd( 14 );

         /* Logging -----------------------*/
         Log.note( "[Wepkey.read()] exiting" );
     }

}
