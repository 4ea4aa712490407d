package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.email.ErrorCodes;
import com.nokia.mid.appl.sa.io.email.Status;
import java.io.IOException;

/**
 * The end status of an e-mail task: an error code (ErrorCodes, 0 for success) and the check amount
 * the reply carries for the client's status check.
 */
public class Response {

    private final int checkAmount;
    private int errorCode = ErrorCodes.ALL_OK;

    public Response() {
        this(0);
    }

    public Response(int checkAmount) {
        this.checkAmount = checkAmount;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isAllOk() {
        return errorCode == ErrorCodes.ALL_OK;
    }

    /** Writes status ("OK" or "Error"), error_code and check_amount. */
    public void appendStatus(ConvBEBWriter writer) throws IOException {
        writer.writeString("status", isAllOk() ? Status.OK : Status.ERROR);
        writer.writeUShort("error_code", errorCode);
        writer.writeULong("check_amount", checkAmount);
    }
}
