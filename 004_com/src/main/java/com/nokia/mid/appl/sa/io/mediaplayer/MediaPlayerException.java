package com.nokia.mid.appl.sa.io.mediaplayer;

/**
 * Exception class for media player
 */
public class MediaPlayerException extends Exception
{
    /**
     * Constructor for media player exception
     *
     * @param errMsg Error message
     */
    public MediaPlayerException(String errMsg)
    {
        super(errMsg);
    }

    /**
     * Get the error string for this exception
     *
     * @return error code
     */
    public final String getErrorCode()
    {
        // For exceptions raised by checkStatus, the message is the server's result string, so it
        // doubles as the error code.
        return getMessage();
    }
}
