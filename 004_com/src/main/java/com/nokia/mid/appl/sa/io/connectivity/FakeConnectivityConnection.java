package com.nokia.mid.appl.sa.io.connectivity;

import com.nokia.mid.appl.sa.io.connectivity.data.DefaultSetting;
import com.nokia.mid.appl.sa.io.connectivity.data.Napdef;
import com.nokia.mid.appl.sa.io.connectivity.data.Settings;

import java.io.IOException;

/**
 * Connectivity connection that does not contact the service.
 */
public class FakeConnectivityConnection extends ConnectivityConnection
{
    /**
     * Static, so this hides ConnectivityConnection.openConnection instead of overriding it. The
     * caller gets the fake only by naming this class.
     */
    public static ConnectivityConnection openConnection() throws IOException
    {
    	FakeConnectivityConnection pc = new FakeConnectivityConnection();
        // open() is overridden to do nothing, so no service is contacted. readSMSCSetting and
        // writeSMSCSetting are not overridden and still take the base-class request path.
        pc.open();
        return pc;
    }

    /**
     * Calls super constructor.
     */
    protected FakeConnectivityConnection()
    {
        super();
    }
    
    /**
     * Does not connect to anything.
     */
    protected void open() throws IOException
    {
    }

    /**
     * Nothing to close.
     */
    public void close()
    {
    }
    

   /**
    * Returns only the default setting.
    * @param appId an application id uniquely identifies a connectivity settings.
    * @param mode   the mode in which the setting is made
    * @return Object that represent the connection settings.
    */
    public synchronized Settings[] readConnectionSettings(String appId, String mode) throws IOException, ConnectivityException
    {   
    	// Always a single element, built from DefaultSetting.
    	DefaultSetting ds = new DefaultSetting();
    	Settings sArr[] = new Settings[1];
    	sArr[0] = ds.getSetting();
 
        return sArr;
    }

    /**
     * Not supported; always returns null.
     */
    public synchronized Napdef[] readInternetAccessPoint(String mode) throws IOException, ConnectivityException
    {
    	// Returns null, not an empty array as the base class does, so callers must check for null.
    	return null;
    }

   /**
    * Does nothing; always returns OK.
    */
    public synchronized int setDefaultConnectionSettings(String mode, String connectionId) throws IOException, ConnectivityException
    {   	
    	// OK is returned without sending any request.
    	return FakeConnectivityConnection.OK;
    }

    /**
     * Does nothing; always returns OK.
     */
    public synchronized int writeConnectionSettings(String mode, Settings setting) throws IOException, ConnectivityException
    {   	
    	return FakeConnectivityConnection.OK;
    }
    
    /**
     * Does nothing; always returns OK.
     */
    public synchronized int deleteConnectionSettings(String connectionId) throws IOException, ConnectivityException
    {

        return FakeConnectivityConnection.OK;
    }
}
