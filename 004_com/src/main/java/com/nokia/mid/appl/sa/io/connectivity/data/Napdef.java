/*
 * Holds one network access point definition: eleven scalar settings plus lists of NapAuthInfo and
 * WLan entries, with accessors and codec read and write. write emits a tag-14 structure holding
 * the fields in a fixed order, the internet flag with tag 0 and the rest as tag-10 strings,
 * followed by two tag-16 lists whose elements write themselves. read consumes the same sequence by
 * position, so the two methods must keep identical field order. Each list loop in read stops when
 * the decoder reports type 16.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * NapDef Class
 */
public class Napdef 
{
    private String connection_id;
    private String napid;
    private String bearer;
    private String name;
    private String napaddress;
    private String napaddrtype;
    /**
     * Primitive, so it is false until set or read, while the string fields stay null.
     */
    private boolean internet;
    private String calltype;
    private String linkspeed;
    private String local_address;
    private String dns_address;
    /**
     * Both arrays stay null until set or read. read always replaces them with arrays, possibly
     * empty, and write turns null into empty arrays.
     */
    private NapAuthInfo[] napAuthInfos;
    private WLan[] wlans;

    /**
     * Constructor
     */
    public Napdef() 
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
     * Set NAP ID
     * @param napid 
     */
    public void setNapId(String napid) 
    {
        this.napid = napid;
    }

    /**
     * Get NAP ID
     */
    public String getNapId() 
    {
        return napid;
    }

    /**
     * Set Bearer
     * @param bearer 
     */
    public void setBearer(String bearer) 
    {
        this.bearer = bearer;
    }

    /**
     * Get Bearer
     */
    public String getBearer() 
    {
        return bearer;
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
     * Get Name
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Set NAP Address
     * @param napaddress 
     */
    public void setNapaddress(String napaddress) 
    {
        this.napaddress = napaddress;
    }

    /**
     * Get NAP Address
     */
    public String getNapaddress() 
    {
        return napaddress;
    }

    /**
     * Set NAP Address Type
     * @param napaddrtype
     */
    public void setNapAddrType(String napaddrtype) 
    {
        this.napaddrtype = napaddrtype;
    }

    /**
     * Get NAP Address Type
     */
    public String getNapAddrType() 
    {
        return napaddrtype;
    }

    /**
     * Set Internet
     * @param internet 
     */
    public void setInternet(boolean internet) 
    {
        this.internet = internet;
    }

    /**
     * Get Internet
     */
    public boolean isInternet() 
    {
        return internet;
    }

    /**
     * Set Call Type
     * @param calltype 
     */
    public void setCallType(String calltype) 
    {
        this.calltype = calltype;
    }

    /**
     * Get Call Type
     */
    public String getCallType() 
    {
        return calltype;
    }

    /**
     * Set Link Speed
     * @param linkspeed 
     */
    public void setLinkSpeed(String linkspeed) 
    {
        this.linkspeed = linkspeed;
    }

    /**
     * Get Link Speed
     */
    public String getLinkSpeed() 
    {
        return linkspeed;
    }

    /**
     * Set Local Address
     * @param local_address 
     */
    public void setLocalAddress(String local_address) 
    {
        this.local_address = local_address;
    }

    /**
     * Get Local Address
     */
    public String getLocalAddress() 
    {
        return local_address;
    }

    /**
     * Set DNS Address
     * @param dns_address
     */
    public void setdnsAddress(String dns_address) 
    {
        this.dns_address = dns_address;
    }

    /**
     * Get DNS Address
     */
    public String getdnsAddress() 
    {
        return dns_address;
    }

    /**
     * Set Nap Authentication Information
     * @param napAuthInfos 
     */
    public void setnapAuthInfos(NapAuthInfo[] napAuthInfos) 
    {
        // Stores the given array itself, so a caller that later changes its elements changes what
        // write emits.
        this.napAuthInfos = napAuthInfos;
    }

    /**
     * Get Nap Authentication Information
     */
    public NapAuthInfo[]  getNapAuthInfos() 
    {
        return napAuthInfos;
    }
    
     /**
     * Set WiFi Network Information
     * @param wlans 
     */
    public void setWLans(WLan[] wlans) 
    {
        this.wlans = wlans;
    }

    /**
     * Get WiFi Network Information
     */
    public WLan[]  getWLans() 
    {
        return wlans;
    }

    /**
     * Read data from decoder
     * @param reader
     * @throws IOException 
     */
     public void read(DataDecoder reader) throws IOException 
     {
        int type;
        NapAuthInfo napAuthInfo;
        Vector napAuthInfosVector = new Vector();
        WLan wlan;        
        Vector wlansVector = new Vector();

        // Opens the outer structure, which getEnd(14) closes only after both lists. The eleven
        // scalar reads below must match write's order one for one.
        reader.getStart( 14 );

        connection_id = reader.getString( 10 );
        napid = reader.getString( 10 );
        bearer = reader.getString( 10 );
        name = reader.getString( 10 );
        napaddress = reader.getString( 10 );
        napaddrtype = reader.getString( 10 );
        // Read with getBoolean rather than getString, pairing with the tag-0 put in write. Moving
        // this line among its neighbours would misread every later field.
        internet = reader.getBoolean( );
        calltype = reader.getString( 10 );
        linkspeed = reader.getString( 10 );
        local_address = reader.getString( 10 );
        dns_address = reader.getString( 10 );
        
        // Parse NAP authentication

        reader.getStart( 16 );
        // Checks the type of the next element. Anything other than 16 means another NapAuthInfo,
        // which reads its own start, three strings and end. An empty list shows 16 at once and
        // gives a zero-length array.
        type = reader.getType();
        while ( type != 16 ) 
        {
            napAuthInfo = new NapAuthInfo();
            napAuthInfo.read ( reader );
            napAuthInfosVector.addElement( napAuthInfo );
            type = reader.getType();
        }
        reader.getEnd( 16 );
        
        // The count is known only after the loop, so the Vector collects the entries and the array
        // is sized from it, e.g. two entries give length 2.
        napAuthInfos = new NapAuthInfo[napAuthInfosVector.size()];
        napAuthInfosVector.copyInto( napAuthInfos );
        napAuthInfosVector = null;
        
        //  Parse WiFi Network Information

        reader.getStart( 16 );
        // Same pattern for the WLan list, which has to come after the authentication list because
        // write emits them in that order.
        type = reader.getType();
        while ( type != 16 ) 
        {
            wlan = new WLan();
            wlan.read ( reader );
            wlansVector.addElement( wlan );            
            type = reader.getType();
        }
        reader.getEnd( 16 );
        
        wlans = new WLan[wlansVector.size()];
        wlansVector.copyInto( wlans );
        wlansVector = null;        
        
        reader.getEnd( 14 );
        Log.note( "[Napdef.read()] exiting" );
    }

     /**
      * Write data into encoder
      * @param buf
      * @throws IOException 
      */
    public void write( DataEncoder buf ) throws IOException, NullPointerException 
    {   
        buf.putStart(14, "napdef");
        buf.put(10, "connection_id", connection_id);
        buf.put(10, "napid", napid);
        buf.put(10, "bearer", bearer);
        buf.put(10, "name", name);
        buf.put(10, "napaddress", napaddress);
        buf.put(10, "napaddrtype", napaddrtype);
        // The boolean is the one non-string field here and goes out with tag 0; read takes it back
        // with getBoolean at the same position.
        buf.put(0, "internet", internet);
        buf.put(10, "calltype", calltype);
        buf.put(10, "linkspeed", linkspeed);
        buf.put(10, "local_address", local_address);
        buf.put(10, "dns_address", dns_address);
        buf.putStart(16, "napauthinfos");
        
        // A null list is still written as an empty start and end pair, so read's getStart(16) and
        // getEnd(16) stay matched. The field is replaced with the empty array as a side effect.
        if (napAuthInfos == null) 
        {
            napAuthInfos = new NapAuthInfo[0];
        }  
        for (int i = 0; i < napAuthInfos.length; i ++) 
        {        
            // Elements must be non-null; each writes its own tag-14 structure inside the list.
            napAuthInfos[i].write( buf );             
        }
        buf.putEnd( 16, "napauthinfos" );
        buf.putStart( 16, "wlans" );
       
        // Same null handling for the WLan list, which must follow the authentication list to match
        // read.
        if ( wlans == null ) 
        {
            wlans = new WLan[0];
        }
        for ( int i = 0; i < wlans.length; i ++ ) 
        {
            wlans[i].write ( buf );
        }
        buf.putEnd (16, "wlans");
        buf.putEnd (14, "napdef");
    }
}
