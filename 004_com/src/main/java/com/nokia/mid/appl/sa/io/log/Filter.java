package com.nokia.mid.appl.sa.io.log;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * This class is the base class for setting filters for log entries.
 */
public class Filter
{
    /** Start of filter range. */
    private long rangeStart = -1;

    /** End of filter range. */
    private long rangeEnd = -1;

    /** Report only dialled numbers. */
    public static final long TYPE_DIALLED_CALL = 1;

    /** Report only received calls. */
    public static final long TYPE_ACCEPTED_INCOMING_CALL = 2;

    /** Report only missed calls. */
    public static final long TYPE_MISSED_INCOMING_CALL = 4;

    /** Report only rejected calls. */
    public static final long TYPE_REJECTED_INCOMING_CALL = 8;

    /** Length of a phone number string. */
    private static final int PHONE_NUMBER_LENGTH = 50;

    /** Entries to report. */
    private long type;

    /** Phone number to filter by. */
    private String phoneNumber;

    /**
     * Sets the start of the filtering range.
     * @param start range
     */
    public void setRangeStart(long start)
    {
        // -1, the initial value, means unset and keeps the field out of write().
        rangeStart = start;
    }

    /**
     * Sets the end of the filtering range.
     * @param end range
     */

    public void setRangeEnd(long end)
    {
        // -1 means unset, as for rangeStart.
        rangeEnd = end;
    }

    /**
     * Sets the type of the log entries.
     * @param type log type
     */
    public void setType(long type)
    {
        this.type = type;
    }

    /**
     * Sets the called phone number.
     * @param phoneNumber phone number
     */
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the start of the filtering range.
     * @return range
     */
    public long getRangeStart()
    {
        return rangeStart;
    }

    /**
     * Returns the end of the filtering range.
     * @return range
     */
    public long getRangeEnd()
    {
        return rangeEnd;
    }

    /**
     * Returns the type of the entries to report.
     * @return type
     */
    public long getType()
    {
        return type;
    }

    /**
     * Returns the called phone number to report.
     * @return called phone number
     */
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Encodes the filter to MSG format.
     * @param enc encoder to use
     * @throws IOException if encoding fails
     * @throws NullPointerException if the encoder is missing
     */
    public void write(DataEncoder enc) throws IOException, NullPointerException
    {
        Log.note("[Filter.write()] -->");
        // Unset range ends (-1) are omitted from the message, so -1 can never be sent as a real
        // bound.
        if (rangeStart != -1)
        {
            enc.put(7, "rangeStart", rangeStart);
        }
        if (rangeEnd != -1)
        {
            enc.put(7, "rangeEnd", rangeEnd);
        }
        // Only a single TYPE_ value is encoded. The default 0, or a combination such as 5 (dialled
        // plus missed), is left out, so no type filter is sent.
        if (checkType(type))
        {
            enc.put(7, "type", type);
        }
        // A null phone number is omitted from the message. An empty string is still sent.
        if (phoneNumber != null)
        {
            enc.put(11, "phoneNumber", phoneNumber);
        }
        Log.note("[Filter.write()] --> exiting");
    }
    /**
     * Checks the type against allowed types.
     * @param pt type to check
     * @return true if the type is one of the TYPE_ constants
     */
    public static boolean checkType(long pt)
    {
        // Exact match only. The values are distinct bits but are not tested as a mask, so 3
        // returns false.
        if ((pt == TYPE_DIALLED_CALL) || (pt == TYPE_ACCEPTED_INCOMING_CALL)
                || (pt == TYPE_MISSED_INCOMING_CALL) || (pt == TYPE_REJECTED_INCOMING_CALL))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
