/*
 * Checked exception for failed connectivity requests, whose error code is its message text.
 */
package com.nokia.mid.appl.sa.io.connectivity;

public class ConnectivityException extends Exception
{
    public ConnectivityException(String message)
    {
        super(message);
    }
            
    /**
     * Returns the whole message, such as "Response has error code=1", not a bare number.
     */
    public final String getErrorCode()
    {
        return getMessage();
    }
}
