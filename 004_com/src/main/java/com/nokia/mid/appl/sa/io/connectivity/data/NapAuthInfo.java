package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * NapAuthInfo Class
 */
public class NapAuthInfo 
{
    /**
     * NAP authentication entry: name, secret and type, coded as three type-10 strings inside a
     * type-14 record.
     */
    private String authname;
    private String authsecret;
    private String authtype;

    /**
     * Set Authentication Name
     * @param authname
     */
    public void setAuthName(String authname) 
    {
        this.authname = authname;
    }

    /**
     * Get Authentication Name
     */
    public String getAuthName() 
    {
        return authname;
    }

    /**
     * Set Authentication Secret
     * @param authsecret
     */
    public void setAuthSecret(String authsecret) 
    {
        this.authsecret = authsecret;
    }

    /**
     * Get Authentication Secret
     */
    public String getAuthSecret() 
    {
        return authsecret;
    }

    /**
     * Set Authentication Type
     * @param authtype
     */
    public void setAuthType(String authtype) 
    {
        this.authtype = authtype;
    }

    /**
     * Get Authentication Type
     */
    public String getAuthType() 
    {
        return authtype;
    }

    /**
     * Write to Encoder
     * @param buf
     * @throws IOException 
     */
    public void write( DataEncoder buf ) throws IOException, NullPointerException 
    {
        buf.putStart(14, "napauthinfo");
        buf.put(10, "authname", authname);
        buf.put(10, "authsecret", authsecret);
        buf.put(10, "authtype", authtype);
        buf.putEnd(14, "napauthinfo");
    }
    
    /**
     * Read from Decoder
     * @param reader
     * @throws IOException 
     */
    public void read( DataDecoder reader ) throws IOException 
    {
        reader.getStart( 14 );
        // Read by position. The order name, secret, type must stay identical to write, or values
        // are swapped between fields.
        authname = reader.getString( 10 );
        authsecret = reader.getString( 10 );
        authtype = reader.getString( 10 );
        reader.getEnd( 14 );
        Log.note( "[NapAuthInfo.read()] exiting" );
    }
}
