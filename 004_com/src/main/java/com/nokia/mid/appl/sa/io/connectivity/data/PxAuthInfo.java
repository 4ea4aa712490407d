package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/** 
 * PxAuthInfo Class
 */
public class PxAuthInfo 
{
    /**
     * Proxy authentication entry: type, id and password, coded as three type-10 strings inside a
     * type-14 record.
     */
    private String pxauthtype;
    private String pxauthid;
    private String pxauthpw;
    
    /**
     * Constructor
     */
    public PxAuthInfo() 
    {
    }

    /**
     * Set PxAuthType String
     * @param pxauthtype
     */
    public void setPxAuthType(String pxauthtype) 
    {
        this.pxauthtype = pxauthtype;
    }

    /**
     * Get PxAuthType String
     */
    public String getPxAuthType() 
    {
        return pxauthtype;
    }

    /**
     * Set PxAuthInfo ID
     * @param pxauthid
     */
    public void setPxAuthId(String pxauthid) 
    {
        this.pxauthid = pxauthid;
    }

    /**
     * Get PxAuthInfo ID
     */
    public String getPxAuthId() 
    {
        return pxauthid;
    }
    
    /**
     * Set PxAuthInfo Password
     * @param pxauthpw
     */
    public void setPxAuthPw(String pxauthpw) 
    {
        this.pxauthpw = pxauthpw;
    }

    /**
     * Get PxAuthInfo Password
     */
    public String getPxauthpw() 
    {
        return pxauthpw;
    }

    /**
     * Read ProxyAuth data from decoder
     * @param reader
     * @throws IOException 
     */
    public void read( DataDecoder reader ) throws IOException 
    {
        // The three strings are read by position. read and write must keep the order type, id,
        // password, or values land in the wrong fields.
        reader.getStart( 14 );
        pxauthtype = reader.getString(10);
        pxauthid = reader.getString(10);
        pxauthpw = reader.getString(10);
        reader.getEnd( 14 );
        Log.note( "[PxAuthInfo.read()] exiting" );
    }
    
    /**
     * Write data to encoder
     * @param buf
     * @throws IOException 
     */
    public void write( DataEncoder buf ) throws IOException, NullPointerException 
    {   
        buf.putStart(14, "pxauthinfo");
        buf.put(10, "pxauthtype", pxauthtype);
        buf.put(10, "pxauthid", pxauthid);
        buf.put(10, "pxauthpw", pxauthpw);
        buf.putEnd(14, "pxauthinfo");
    }
}
