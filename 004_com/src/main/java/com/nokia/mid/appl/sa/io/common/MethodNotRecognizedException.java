package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.tool.General;

/**
 * Indicates that a received method is not supported.
 */
public class MethodNotRecognizedException extends Exception
{
    public MethodNotRecognizedException() 
    {
    }

    public MethodNotRecognizedException( String msg )
    {
        super( msg );
    }

    /**
     * Checks if method is found from supported messages.
     * @param sReceivedMethod possible method inside event
     * @param supportedMethods supported methods
     * @return method number ("message type")      
     * @throws MethodNotRecognizedException
     */
    public final static int checkMethod( String sReceivedMethod, String[] supportedMethods )
        throws MethodNotRecognizedException               
    {
        // Matching ignores case. The result is used as the message type, and -1 means the method
        // is not in supportedMethods.
        int msgType = General.findStringIgnoreCase( sReceivedMethod, supportedMethods);
        if ( msgType == -1 )
        {
            throw new MethodNotRecognizedException( 
                "Unknown method: "+sReceivedMethod );
        }
        return msgType;
    }
}
