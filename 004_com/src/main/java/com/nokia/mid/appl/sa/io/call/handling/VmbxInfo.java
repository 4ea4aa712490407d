package com.nokia.mid.appl.sa.io.call.handling;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

/**
 * A VmbxInfo instance is returned once getVmbxInfo() is being called or NOTIFY_VMBX Event is being triggered.
 * This class holds information about the number of new messages and the Voice Mail Number.
 * @see CallHandlingConnection#getVmbxInfo
 * @see CallHandlingListener#vmbxStatusChanged
 */
public class VmbxInfo {
    private final String vmbxNumber;

    private final long vmbxMsgCount;
    /** Constructor. Reads the voice mail box number and message count from the decoder. */
    VmbxInfo(DataDecoder reader) throws IOException, DataException {
        // The fields are read in wire order, number before count. Swapping these lines misreads
        // every reply and notification.
        vmbxNumber =  reader.getString(10);
        // The count keeps the decoder's long value without narrowing.
        vmbxMsgCount = reader.getInteger(7);
    }

     /**
     * Gets the number of new messages.
     * @return the number of new messages.
     */
    public final long getVmbxMsgCount() {
        return vmbxMsgCount;
    }

    /**
     * Gets the Voice Mail Box Number.
     * @return the voice mail box number
     */
    public final String getVmbxNumber() {
        return vmbxNumber;
    }

}
