package com.nokia.mid.appl.sa.io.connectivity;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.connectivity.data.Napdef;
import com.nokia.mid.appl.sa.io.connectivity.data.SMSCenter;
import com.nokia.mid.appl.sa.io.connectivity.data.Settings;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * Application-level client for the Connectivity Settings Manager
 * (CSM) service.
 */
public class ConnectivityConnection extends ServiceConnectionS40Codec
{
    // Connectivity Settings Manager protocol URI & version used by this application.
	private static final String URI = "localmsg://nokia.connectivity-settings";
	/**
	 * Protocol version passed to the superclass together with URI.
	 */
	private static final String VERSION = "1.0"; 

	// Supported Methods
	protected static final String READ_CONNECTION_SETTINGS = "ReadConnectionSettings";
	protected static final String READ_INTERNET_ACCESS_POINT = "ReadInternetAccessPoint";
	protected static final String SET_DEFAULT_CONNECTION_SETTINGS    = "SetDefaultConnectionSettings";
	protected static final String WRITE_CONNECTION_SETTINGS    = "WriteConnectionSettings";
	protected static final String DELETE_CONNECTION_SETTINGS = "DeleteConnectionSettings";
	protected static final String READ_SMSC_SETTING = "ReadSMSCSetting";
	protected static final String WRITE_SMSC_SETTING = "WriteSMSCSetting";
	
	// Error codes.
	protected static final int OK = 0;
	/**
	 * Mapped from the response status strings in checkStatus. Any other string maps to -1.
	 */
	protected static final int FAIL                            =  1;
	protected static final int NO_MATCH_FOUND                  =  2;
	protected static final int READ_ONLY_SETTING               =  3;
	protected static final int CONTENT_LOCKED                  =  4;

	/**
	 * Connects to the Connectivity Settings Manager.
	 *
	 * @return connection object used to transmit and receive messages
	 * @throws an IOException if error
	 */
	public static ConnectivityConnection openConnection() throws IOException
    {
		// Open a CSM client
		ConnectivityConnection pc = new ConnectivityConnection();
		// open() runs before the object is returned, so callers get a connection ready for
		// requests.
		pc.open();
		return pc;
    }

    /**
     * Calls super constructor.
     */
    protected ConnectivityConnection()
    {
        super( URI, VERSION, null);
    }
    
    /**
     * Connects to the service.
     *
     * @throws an IOException if error
     */
    protected void open() throws IOException
    {
        super.open();
    }

    /**
     * Closes the connection to the service.
     */
    public void close()
    {
        super.close();
    }


   /**
    * This method is to read the connection settings from the Connectivity Settings Manager.
    * @param appId an application id uniquely identifies a connectivity settings.
    * @param mode   the mode in which the setting is made. It can take one of the following values :
             	    GPRS, CSD, GSM data (HSCSD) or any future mode
    * @return Object that represent the connection settings.
    * @throws IOException if IO error occurred
    * @throws ConnectivityException if the response status is not OK.
    */
    public synchronized Settings[] readConnectionSettings( String appId, String mode )
        throws IOException, ConnectivityException
    {   
    	Log.note( "[ ConnectiivtyConnection.readConnectionSettings]" );
        int methodType = -1;
        String methodName = READ_CONNECTION_SETTINGS;
        long transactionId = 0;
        int rc;
          
        //Create ReadConnectionSettings event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        // writeMessageHeader opens "event" and writes the name and transaction id. The fields that
        // follow belong to that event, and putEnd( 14, "event" ) must close it before getData. The
        // same id is passed to sendAndReceive. All request methods are synchronized, so one
        // request and its reply are handled without interleaving on this connection.
        short requestId = writeMessageHeader( enc, methodName );
        enc.put( 10, "app_id", appId );
        enc.put( 10, "mode", mode );
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        // The status is read first because the decoder reads in order. With throwExceptions true,
        // any status other than OK, including an unrecognized one, throws ConnectivityException,
        // so the body is read only on success.
        rc = checkStatus(reader, true);  
        
        Log.note( "[ ConnectiivtyConnection.readConnectionSettings] before reader" );
        // Type 16 is the array. The loop reads one Settings per element until getType reports 16
        // again for the array end. An empty array gives a zero-length result, not null.
        reader.getStart(16);
        Log.note( "[ConnectiivtyConnection.readConnectionSettings] after reader.getStart" );
        Vector  settingVector = new Vector();

        int nextType = reader.getType();     
        Log.note( "[ConnectiivtyConnection.readConnectionSettings] after reader.getType()" );
        // Read settings until the array end
        while(nextType != 16)
        {
        	Settings rawSettings = new Settings();
        	// Each read must consume exactly one element, or the next getType check looks at the
        	// wrong field.
        	rawSettings.read(reader);        	
        	settingVector.addElement(rawSettings);        	
            nextType = reader.getType();            
        }     
        Log.note( "After while loop" );
        //creating setting array
        Settings settings[] = new Settings[settingVector.size()];
        Log.note( "[ConnectiivtyConnection.readConnectionSettings] after settings array initialization)" );
        settingVector.copyInto(settings);        
        reader.getEnd(16);
        Log.note( "[ConnectiivtyConnection.readConnectionSettings] after reader.getEnd(DataType.ARRAY)" );
 
        //Read event end
        reader.getEnd(14);
        Log.note( "exiting [ConnectiivtyConnection.readConnectionSettings]" ); 
        return settings;
    }

    /**
     ***********************************************************************
     * ReadInternetAccessPoint method reads the internet access points
     * for a given data bearer.
     * @param mode   the mode in which the setting is made. It can take one 
     *  of the following values :
     * 		GPRS
     * 		CSD
     * 		GSM data (HSCSD)
     * 		or any future mode
     *
     * @return Objects that represent the internet access points.
     * @throws IOException if IO error occurred
     * @throws ConnectivityException if the response status is not OK.
     ************************************************************************
     */
    public synchronized Napdef[] readInternetAccessPoint( String mode ) 
        throws IOException, ConnectivityException
    {
        int methodType = -1;
        String methodName = READ_INTERNET_ACCESS_POINT;
        int rc;
          
        //Create ReadInternetAccessPoint event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        enc.put( 10, "mode", mode );
        
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        rc = checkStatus(reader, true);
      
        // Same array layout as readConnectionSettings, with one Napdef per element.
        reader.getStart(16);

        Vector  settingVector = new Vector();

        int nextType = reader.getType();     
        while(nextType != 16)
        {
        	Log.note( "[ConnectivityConnection.readInternetAccessPoint] nextType=" + nextType );
        	Napdef rawSettings = new Napdef();
        	rawSettings.read(reader);        	
        	settingVector.addElement(rawSettings);        	
            nextType = reader.getType();            
        }     
           
        Napdef   naps[] = new Napdef[settingVector.size()];
        settingVector.copyInto(naps);        
        reader.getEnd(16);
        
        //Read event ending
        reader.getEnd(14);      
        return naps;
    }

   /**
    * This method marks connection settings as the default ones.
    * @param mode the mode in which the setting is to be  made default. It can take one of the following values :
              GPRS, CSD, GSM data (HSCSD) or any future mode
    * @param connectionId the connection id.
	* @throws IOException in case of any communication connectivity problems
 	* @throws ConnectivityException in case the service returns a fail response.
    */
    public synchronized int setDefaultConnectionSettings( String mode, String connectionId )
        throws IOException, ConnectivityException
    {   	
        int methodType = -1;
        String methodName = SET_DEFAULT_CONNECTION_SETTINGS;
        long transactionId = 0;
        int rc=-1;
          
        //Create SetDefaultConnectionSettings event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        enc.put( 10, "mode", mode );
        enc.put( 10, "connection_id", connectionId );        
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        // rc is always OK when this returns, since any other status throws.
        rc = checkStatus(reader, true);
    
        //Read event ending
        reader.getEnd(14);
        return rc;          
    }
    
    /**
     ***********************************************************************
     * Write the connection settings of a particular connection id.
     * @param mode the mode in which the setting is made
     * @param setting
     * @throws IOException in case of any communication connectivity problems
     * @throws ConnectivityException in case the service returns a fail response. 
     ***********************************************************************
     */
    public synchronized int writeConnectionSettings( String mode, Settings setting )
        throws IOException, ConnectivityException
    {   	
        int methodType = -1;
        String methodName = WRITE_CONNECTION_SETTINGS;
        long transactionId = 0;
        int rc=-1;
          
        //Create WriteConnectionSettings event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        enc.put( 10, "mode", mode );
        // The settings fields go into the still-open event, before its end.
        setting.write( enc );      
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        rc = checkStatus(reader, true);
    
        //Read event ending
        reader.getEnd(14);
        return rc;          
    }
    
    /**
     ***********************************************************************
     * Deletes the connection settings of a particular connection id.
     ************************************************************************
     */
    public synchronized int deleteConnectionSettings( String connectionId )
        throws IOException, ConnectivityException
    {
        int methodType = -1;
        String methodName = DELETE_CONNECTION_SETTINGS;
        long transactionId = 0;
        int rc=-1;
          
        //Create DeleteConnectionSettings event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        enc.put( 10, "connection_id", connectionId );
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        rc = checkStatus(reader, true);
    
        //Read event ending
        reader.getEnd(14);
        return rc;          
    }

	/**
     * Reads the SMS center setting.
     * @return SMS center setting
     * @throws IOException in case of any communication connectivity problems
     * @throws ConnectivityException if the response status is not OK
	 */	
	public synchronized SMSCenter readSMSCSetting() throws IOException, ConnectivityException
	{
		
        int methodType = -1;
        String methodName = READ_SMSC_SETTING;
        long transactionId = 0;
        int rc=-1;
        
        //Create ReadSMSCSetting event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        
        enc.putEnd( 14, "event" );
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        rc = checkStatus(reader, true);      
      
		// Reads the fields that follow the status, before the event end.
		SMSCenter smsc = new SMSCenter();
		smsc.read(reader);
        //Read event ending
        reader.getEnd(14);
        return smsc;
	}

    /**
     * Writes the SMS center setting.
     */
    public synchronized void writeSMSCSetting( SMSCenter smsc ) throws IOException, ConnectivityException
    {        
        int methodType = -1;
        String methodName = WRITE_SMSC_SETTING;
        long transactionId = 0;
        int rc=-1;
        
        //Create WriteSMSCSetting event 
        DataEncoder enc = new DataEncoder("Conv-BEB"); 
        short requestId = writeMessageHeader( enc, methodName );
        // The SMS center fields go inside the open event.
        smsc.write(enc);
        enc.putEnd( 14, "event" );
        
        DataDecoder reader = sendAndReceive( enc.getData(), requestId );
        rc = checkStatus(reader, true);      
        
        //Read event ending
        reader.getEnd(14);
    }

     private short writeMessageHeader(DataEncoder enc, String methodName)
       throws IOException
    {
        checkConnected();
        //<syntaxdef name="Event">
        enc.putStart( 14, "event" );
        
        //<strdef type="TypeString" name="Name"/>
        enc.put( 13, "name", methodName );
        
        //<intdef type="TypeShortInt" name="Transaction_ID" always="true"/>
        short transId = (short)getNextTransactionId();
        // Sent as type 5. The id is cast to short, so values above 32767 wrap to negative, and the
        // truncated value is what gets returned.
        enc.put( 5, "trans_id", transId );
        
        return transId;
    }

    /**
     * Reads the status field of a response and maps it to an error code.
     */
    private static int checkStatus( DataDecoder reader, boolean throwExceptions )
        throws IOException, ConnectivityException
    {                 
        // Stays -1 for status strings not listed below.
        int rc = -1;
        String response = reader.getString( 10 );
        // Status names are compared ignoring case.
        if ("OK".equalsIgnoreCase(response))
        {
        	rc = ConnectivityConnection.OK;
        }
        else if ("Fail".equalsIgnoreCase(response))
        {
        	rc = ConnectivityConnection.FAIL;
        }
        else if ("NoMatchFound".equalsIgnoreCase(response))
        {
        	rc = ConnectivityConnection.NO_MATCH_FOUND;
        }
        else if ("ReadOnlySetting".equalsIgnoreCase(response))
        {
        	rc = ConnectivityConnection.READ_ONLY_SETTING;
        }
        else if ("ContentLocked".equalsIgnoreCase(response))
        {
        	rc = ConnectivityConnection.CONTENT_LOCKED;
        }            	
        
        if( rc != OK && throwExceptions )
        {
            Log.note( "[ConnectivityException.checkStatus] response code=" + rc );
            // This text is what getErrorCode returns, e.g. "Response has error code=2".
            throw new ConnectivityException( "Response has error code=" + rc );
            
        }

        return rc;
    }
    

    private final static int checkStatus( DataDecoder reader )
        throws IOException
    {
        int rc = -1;
        try
        {
            rc = checkStatus( reader, false );
        }
        catch( ConnectivityException e )
        {
             
        }
        catch( Exception e )
        {
        
        }
        return rc;
    }
}
