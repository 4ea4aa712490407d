package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements the "common messages" (protocol version negotiation and errors).
 */
public class CommonMessagesS40Codec
{
    /**
     * Marks "begin-end" ranges inside a sub-list built by convertFromVersionString. Parsed numbers
     * come from digits only, so they are never negative and cannot clash with -1.
     */
    private static final long RANGE_SEPARATOR = -1;
    
    /**
     * Marks that no number is currently being read
     */
    private static final int INVALID_NUM_START = -1;

    //event names
    public static final String METHOD_COMMON = "Common";    
    //common message names
    public static final String METHOD_PROTOCOL_VERSION = "ProtocolVersion";
    public static final String METHOD_ERROR = "Error";
    //common message error method error status
    public static final String METHOD_NOT_RECOGNIZED = "MethodNotRecognized";
    public static final String NOT_ALLOWED = "NotAllowed";
    public static final String MESSAGE_DATA_ERROR = "MessageDataError";
    public static final String PROTOCOL_VERSION_NOT_NEGOTIATED = "ProtocolVersionNotNegotiated";

    /**
     * Encoding name used by every encoder and decoder in this class. The peer must read and write
     * the same encoding.
     */
    public static final String DATA_ENCODING = "Conv-BEB";
    
    /**
     * Creates an "ERROR" common message
     * 
     * @param status error status
     */
    public static byte[] createErrorMessage( String status )
    {
        try
        {
            // Any IOException from the encoder makes this method return null, so callers must
            // check the result before sending it.
            DataEncoder enc = new DataEncoder( DATA_ENCODING );  
            //<syntaxdef name="Event">
            enc.putStart( 14, "event" );
            //<strdef type="TypeString" name="Name"/>
            enc.put( 13, "name", METHOD_COMMON );
            
            //<syntaxdef name="MessageBuffer">
            enc.putStart( 14, "message" );
             
	        //<strdef type="TypeString" name="Name"/>
	        enc.put( 13, "name", METHOD_ERROR );
	        // Written as a type 10 field, which parseCommonMessage reads back with getString( 10
	        // ).
	        enc.put( 10, "status", status);	        
	        
	        enc.putEnd( 14, "message" );

            
            enc.putEnd( 14, "event" );
    
	        return enc.getData();
        }
        catch( IOException e )
        {
            return null;
        }
    }    
            
    /**
     * Parses an received common message data buffer. 
     * 
     * @param data
     * @param    off offset within the buffer
     * @param len length inside the buffer
     *                                                                           
     * @return parsed data as follows
     * <ul>
     *   <li>[0]= common message name 
     *   <li>[1]= error status or version list (comma-separated)
     * </ul>
     */
    public static String[] parseCommonMessage( byte[] data, int off, int len )
    {
        String res[] = null;
        try
        {
            DataDecoder reader = new DataDecoder( DATA_ENCODING, data, off, len );               
            // The layout read here mirrors createErrorMessage and createVersionMessage: event
            // start, event name, message start, message name, payload, then two ends. Names are
            // compared ignoring case.
            reader.getStart( 14 );  //"event"
            String name = reader.getString( 13 );
            if ( name.equalsIgnoreCase( METHOD_COMMON ) )   //Check event name
            {
                reader.getStart( 14 );  //"message"
                name = reader.getString( 13 );
                if ( name.equalsIgnoreCase( METHOD_ERROR ) )    //Check message name
                {
                    String error = reader.getString( 10 );
                    res = new String[] {
                        METHOD_ERROR, error };
                }
                else if ( name.equalsIgnoreCase( METHOD_PROTOCOL_VERSION ) )   //Check message name
                {
                	//Check name. Do we have one common message name in two
                	//data types? Not to break compatibility, in parsing we
                	//accept both with no difference.
                	if(reader.getType() == 10 &&
                		(reader.getName().equals("version") ||
                		reader.getName().equals("versions")))
                	{
                    	// Requests write "versions" and responses write "version", so this one
                    	// parser handles both directions.
                    	String versions = reader.getString( 10 );
                    	res = new String[] {
                            METHOD_PROTOCOL_VERSION, versions };  
                    }
                }
            }
            // Both ends are read whichever branch ran. When the names did not match, res is still
            // null and the exception below is thrown.
            reader.getEnd( 14 );
            reader.getEnd( 14 );
        }
        catch( IOException e )
        {
            res = null; //Error
        }
        // This method never returns null. Unknown names and decode failures both become
        // IllegalArgumentException.
        if (res == null)
        {
            throw new IllegalArgumentException( "Invalid common message" );
        }
        return res;
    }

	/**
	 * Compares two version strings and returns the max version that exists in both.
	 *
	 * @param vers1 comma-separated version list
	 * @param vers2 version list in the same format
     *
	 * @return max version that exists in both parameters in format "wLut.wMin",
	 *         or null if there is none.
	 */
	public static String compareVersions(String vers1, String vers2)
	{
        try
        {
            // Parses both lists, picks the first overlap in the order of vers1, and formats it. A
            // null result (no match) passes through. Example: "1.[2,5-7]" and "1.[6-9]" give
            // "1.7".
            return CommonMessagesS40Codec.convertToVersionString(
            		CommonMessagesS40Codec.findPreferred( CommonMessagesS40Codec.convertFromVersionString( vers1 ),
            		CommonMessagesS40Codec.convertFromVersionString( vers2 ) ) );
        }
        catch( NumberFormatException e )
        {
            // Long.parseLong failed, e.g. on a number too large for a long.
            throw new IllegalArgumentException( "Invalid version list syntax (#2)" );
        }
        catch( IndexOutOfBoundsException e )
        {
            // Raised when a number is read before any dot, e.g. "12", which leaves the sub-list
            // index at -1.
            throw new IllegalArgumentException( "Invalid version list syntax (#1)" );
        }
	}
	    
    /**
     * Does the version negotiation. If the repository does not support
     * any of the versions of this agent, null is returned.
     * <p>
     * <u>Note</u>: the connection must be kept open after calling this
     * method, regardless of the return value. If it is not, the repository
     * may not be able to complete the negotiation currectly.
     * 
     * @param lmpc local message protocol connection
     * @param versions comma-separated list of the versions of this agent
     *        (e.g. "1.2,1.5,2.4")
     *        
     * 
     * @return the preferred version that was negotiated or null if the
     *         repository returned an empty version list
     */    
    public static String negotiateVersion( LocalMessageProtocolConnection lmpc,
                                      String versions )
        throws IOException
    { 
        // Sends one request, then reads exactly one reply on the same connection.
        byte data[] = createVersionRequest( versions );

        Log.note( "negotiateVersion SEND", data, data.length );
        lmpc.send( data, 0, data.length );

        LocalMessageProtocolMessage msg = lmpc.newMessage(null);
        
        lmpc.receive( msg );
        Log.note( "negotiateVersion RECV", msg.getData(), msg.getLength() );

        // A malformed reply surfaces here as IllegalArgumentException, not IOException. A
        // well-formed Error reply falls through to the IOException below.
        String values[] = parseCommonMessage( msg.getData(), 0, msg.getLength() );
        // values is never null here, because parseCommonMessage throws instead of returning null.
        if( values != null && values.length >= 2
            && values[ 0 ].equalsIgnoreCase( METHOD_PROTOCOL_VERSION ) )
        {
            // The repository returned an empty version list. In this case
            // we just return null.
            if( values[ 1 ].length() == 0 )
            {
                return null;
            }

            // The repository's reply is returned as received. It is not checked against the
            // versions that were sent.
            return values[ 1 ];
        }
        
        throw new IOException( "Invalid response" );
    }


    /**
     * Create a common message data frame of ProtocolVersion,
     * containing a version list.
     *
     * @param version list of such versions this platform
     *                supports.
     * @return data frame ready to be sent
     */
    public static byte[] createVersionRequest( String version )
        throws IOException
    {
        return createVersionMessage( version, true );
    }
    
    /**
     * Create a common message data frame of ProtocolVersion,
     * containing the chosen version.
     *
     * @param version the chosen version, null is sent as empty
     * @return data frame ready to be sent
     */
    public static byte[] createVersionResponse( String version )
        throws IOException
    {
        return createVersionMessage( version, false );
    }

    /**
     * Internal implementation for both createVersion{Request,Response}
     */
    private static byte[] createVersionMessage( String version, boolean request )
        throws IOException
    {       
        // A request must carry a list, so null is rejected. In a response, null is sent as an
        // empty string, which negotiateVersion turns into null.
        if( version == null )
        {
            if( request == true )
            {
                throw new NullPointerException();
            }

            version = "";
        }
        
        DataEncoder enc = new DataEncoder( DATA_ENCODING );  

        //<syntaxdef name="Event">
        enc.putStart( 14, "event" );
        //<strdef type="TypeString" name="Name"/>
        enc.put( 13, "name", METHOD_COMMON );
        
        //<syntaxdef name="MessageBuffer">
        enc.putStart( 14, "message" );
         
        //<strdef type="TypeString" name="Name"/>
        enc.put( 13, "name", METHOD_PROTOCOL_VERSION );
        
        if( request == true )
        {
            // The field name differs by direction; parseCommonMessage accepts either name.
            enc.put( 10, "versions", version );
        }
        else
        {
            enc.put( 10, "version", version );
        }
        
        enc.putEnd( 14, "message" );

        enc.putEnd( 14, "event" );

        return enc.getData();
    }

    /**
     * Verifies whether the given string is a syntactically valid
     * version string
     * 
     * @param versions version string
     * @return true if string is syntactically valid, false otherwise 
     */    
    public static boolean isValidVersionsString( String versions )
    {
        try
        {
            // Called only for the exceptions it throws; the parsed table is discarded.
            convertFromVersionString( versions );
            return true;
        }
        catch( IllegalArgumentException e )
        {
            return false;
        }
        catch( IndexOutOfBoundsException e )
        {
            return false;
        }
    }

    /**
     * Converts the version list into a simpler table representation.     
     * 
     * @param v version string
     * @return top level table array containing second level tables
     * containing version numbers. The first element of each table is the
     * major version; ranges are stored as begin, RANGE_SEPARATOR, end.
     * 
     * @throws IllegalArgumentException if syntax error is found
     */
    static Vector[] convertFromVersionString( String v )
    {
        Vector tab[] = null;
        int i = 0;
        boolean inLut = false; 
        
        /*************************************** 
         * Create tab[][] and initialize to null
         **/
        int n = 1;
        // Syntax is comma-separated sub-lists of the form "major.minor" or "major.[a,b-c]". Commas
        // inside brackets do not start a new sub-list. Example: "1.2,2.[0,3-5]" counts 2 sub-lists
        // and becomes {1,2} and {2,0,3,-1,5}.
        for( int j = 0; j < v.length(); j++)  //Count the comma-separated sub-lists
        { 
            switch( v.charAt( j ) )
            {
                case '[':
                    inLut = true;
                    break;
                case ']':
                    inLut = false;
                    break;
                case ',':
                    if( inLut == false )
                    {
                        n++;
                    }
                    break;
            }
        }
        
        tab = new Vector[ n ];
        
        /*************************************** 
         * Convert v[] to tab[][]
         **/
        String iStr = null;
        // Parsing stops at the first syntax error, but the exception is thrown only after the
        // loop.
        boolean supported = true; 
        int i0 = -1;
        int j = i0;
        int j0 = INVALID_NUM_START;
        // Index of the current sub-list. It advances at each major's dot, so it stays -1 until the
        // first dot.
        n = -1;
                
        // True while the next separator must be the dot that follows a major number.
        boolean dot = true;
        inLut = false;
        int len = v.length();
        while( i < len && supported == true )
        { 
            char chr = v.charAt( i );

            if( Character.isDigit( chr ) )
            {
                if( j0 == INVALID_NUM_START )
                {
                    //This is the first digit of a new number
                    j0 = i;
                    // j tracks the last digit, so substring( j0, j + 1 ) is the whole number.
                    j = i - 1;
                }
                j++;
            }
            else
            {
                /************************************************************
                 * Does the number end or followed separator exist?
                 */
                if( dot == true )
                {
                    /***********************************************
                     * Started to fill a new horizontal element?
                     */
                    if( chr != '.' )
                    {
                        //Dot is separator between wLut and wMin not found -> syntax error 
                        supported = false;
                    }
                    else
                    {
                        // The major number ends at the dot and becomes the first element of a new
                        // sub-list.
                        iStr = v.substring( j0, j + 1 );
                        n++;
                        dot = false;
                        
                        tab[ n ] = new Vector();
                    }
                }
                else if( chr == '[' )
                {
                    inLut = true;
                }
                else if( chr == ']' )
                {
                    // A ']' needs an open '[' and a pending number, so "[]" and "[1,]" are
                    // rejected.
                    if( inLut == true && j0 != INVALID_NUM_START )
                    {
                        iStr = v.substring( j0, j + 1 );
                        inLut = false;
                    }
                    else
                    {
                        //']' found before '['
                        supported = false;
                    }
                }
                else if( chr == ',' )
                {
                    // After ']' no number is pending, so a comma there adds nothing.
                    if( j0 != INVALID_NUM_START )
                    {
                        iStr = v.substring( j0, j + 1 );
                    }
                    // Outside brackets a comma ends the sub-list, and the next one must start with
                    // a major and a dot.
                    if( inLut == false )
                    {
                        dot = true;
                    }
                }
                else if( chr == '-' && inLut == true )
                {
                    /****************************************************
                     * Range inside the look-up table (after '[' and before ']')
                     */
                    // First add a range beginning
                    String beg = v.substring( j0, j + 1 );
                    // A '-' is accepted only inside brackets; outside them it falls to the
                    // invalid-character branch.
                    tab[ n ].addElement( new Long( Long.parseLong( beg ) ) );
                    iStr  = null;
                    j0 = INVALID_NUM_START;

                    // Then a "range separator"
                    tab[ n ].addElement( new Long( CommonMessagesS40Codec.RANGE_SEPARATOR ) );
                }
                else
                {
                    //Invalid character
                    supported = false;
                }
                // Each finished number is appended here, whichever separator ended it.
                if( iStr != null )
                {
                    //i holds the last value of the number 
                    tab[ n ].addElement( new Long( Long.parseLong( iStr ) ) );
                    iStr  = null;
                    j0 = INVALID_NUM_START;
                }
            }
            i++;
        }
        // The last number has no separator after it, so it is flushed after the loop.
        if( j0 > INVALID_NUM_START )
        {
            String item = v.substring( j0, j + 1 );
            tab[ n ].addElement( new Long( Long.parseLong( item ) ) );
        }

        /*************************************** 
         * Reject lines which are null or having just accessPoint
         */
        for( int ix0 = 0; ix0 < tab.length; ix0++ )
        {
            // Each sub-list needs a major plus at least one minor. Empty input also fails here,
            // because tab[0] stays null.
            if( tab[ ix0 ] == null || tab[ ix0 ].size() <= 1 )
            {
                //Null or only accessPoint exists in a line 
                supported = false;
                break;
            }
        }

        if( supported == false )
        {
            throw new IllegalArgumentException( "Invalid version list syntax (#3)" );
        }

        return tab;
    }//convertFromVersionString( String v )
    
    /**
     * Finds the max common version number of the two converted
     * version lists.
     * @param src version table as returned by convertFromVersionString
     * @param dst version table in the same format
     * @return preferred version as { wLut, wMin }
     *         or null if there is no matching version 
     */
    static long[] findPreferred( Vector[] src, Vector[] dst )
    {                 
        long p = 0;
        long lowest = 0;
        int i = 0;
        int j = 0;
        // Preference follows the order of src. The first src minor entry (in src order) that
        // overlaps a dst entry with the same major wins, and the highest common minor of that pair
        // is returned. Later src entries are not compared even if they are higher. Example: src
        // {1,2,5,-1,7} against dst {1,6,-1,9}: 2 overlaps nothing, 5-7 against 6-9 gives {1,7}.
        for( int n = 0; n < src.length; n++ )
        {
            lowest = ( ( Long )src[ n ].elementAt( 0 ) ).longValue();
            // Pointers inside subTab
            Vector srcSubTab = src[ n ];
            for( int n2 = 0; n2 < dst.length; n2++ )
            {
                p = ( ( Long )dst[ n2 ].elementAt( 0 ) ).longValue();
                if( lowest == p )
                {
                    //Access point match
                    Vector dstSubTab = dst[ n2 ];
                    for( i = 1; i < srcSubTab.size(); i++ )
                    {
                        //Check is there a set of higher values
                        long m = ( ( Long )srcSubTab.elementAt( i ) ).longValue();
                        long k = 0;
                        // The size - 2 bound keeps i + 2 inside the vector when i starts a range.
                        if( i < srcSubTab.size() - 2 
                            && ( ( Long )srcSubTab.elementAt( i + 1 ) ).longValue() == RANGE_SEPARATOR )
                        {
                            //There are at least two values
                            k = ( ( Long )srcSubTab.elementAt( i + 2 ) ).longValue();
                            // Skips the separator and the range end; the loop's i++ then moves to
                            // the next entry.
                            i += 2;
                        }
                        else
                        {
                            k = m;
                        }
                        for( j = 1; j < dstSubTab.size(); j++ )
                        {
                            p = ( ( Long )dstSubTab.elementAt( j ) ).longValue();
                            long q = 0;
                            if( j < dstSubTab.size() - 2 
                                && ( ( Long )dstSubTab.elementAt( j + 1 ) ).longValue() == RANGE_SEPARATOR )
                            {
                                //There is at least two values
                                q = ( ( Long )dstSubTab.elementAt( j + 2 ) ).longValue();
                                j += 2;
                            }
                            else
                            {
                                q = p;
                            }
                            long r = maxCommonNumber( m, k, p, q );
                            // -1 means no overlap. Version numbers are never negative, so -1
                            // cannot be a real result.
                            if( r != -1 )
                            {
                                return new long[] { lowest, r };
                            }
                        }
                    }
                }
            }
        }

        /*
         *  No common version found
         */
        return null;
    }

    /**
     * minimal utility used within findPreferred( Vector[] src, Vector[] dst );
     * @return the highest value between p0 and p1 that is also between p2 and p3,
     *         -1 if no common value is found 
     */
    static long maxCommonNumber( long p0, long p1, long p2, long p3 )
    {
        // Steps down one at a time from p1, so the cost grows with p1 - p0. If p0 > p1, -1 is
        // returned at once.
        long max = p1;
        while( max >= p0 )
        {
            if( max >= p2 && max <= p3 )
            {
                return max;
            }
            max--;
        }
        return -1;
    }
    /**
     * Converts one dimensional version array
     * (the highest common version of two peers)
     * to string
     * @param wLutwMin
     * @return version number as string in format "wLut.wMin"
     *         null if argument is null
     */
    static String convertToVersionString( long[] wLutwMin )
    {
        if( wLutwMin == null )
        {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        // {1,7} gives "1.7".
        sb.append( wLutwMin[ 0 ] );
        sb.append( '.' );
        sb.append( wLutwMin[ 1 ] );
        return sb.toString();
    }

    /**
     * Opens the "event" structure without closing it. The caller adds its fields and must end it
     * with putEnd( 14, "event" ).
     */
    public static void writeCommonMessageHeader( DataEncoder enc,
                                                 String eventType,
                                                 String clientId )
        throws IOException
    {
        // A null transaction id leaves the trans_id field out.
        writeCommonMessageHeader( enc, eventType, clientId, null );
    }

    /**
     * Writes a common message header.
     */    
    public static void writeCommonMessageHeader( DataEncoder enc,
                                                 String eventType,
                                                 String clientId,
                                                 Integer transactionId )
        throws IOException
    {
        //<syntaxdef name="Event">
        enc.putStart( 14, "event" );
        //<strdef type="TypeString" name="Name"/>
        enc.put( 13, "name", eventType );
        //Transaction_ID  optional
        if( transactionId != null )
        {
        	// Optional field, written as type 2 only when an id is given.
        	enc.put( 2, "trans_id", transactionId.intValue() );
        }
        
        //client_id
        enc.put( 10, "client_id", clientId );
    }
}
