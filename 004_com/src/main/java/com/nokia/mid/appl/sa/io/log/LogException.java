/*
 * Carries a log failure's message plus a numeric code alongside the standard exception message, so
 * callers can branch on the code.
 */
package com.nokia.mid.appl.sa.io.log;

public class LogException extends Exception
{
    public final String errorMsg;
    public final int errorCode;

    public LogException(String  errorMsg, int  errorCode)
    {
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    public LogException(String errorMsg)
    {
        super(errorMsg);
        this.errorMsg  = errorMsg;
        // -1 marks that no code was supplied.
        this.errorCode = -1;
    }

    public final String getErrorMsg()
    {
        return errorMsg;
    }

    public final int getErrorCode()
    {
        return errorCode;
    }
}
