package com.nokia.mid.appl.sa.io.log;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * Fake Connection class for Log API, returning fixed sample data.
 */
public class FakeLogConnection extends LogConnection
{
    /** Log API URI. */
    private static final String URI = "localmsg://nokia.log";

    /** Log API version. */
    private static final String VERSION = "1.0";

    private static int PHONE_NUMBER_LENGTH = 50;

    protected static final String GET_FIRST = "getFirst";

    protected static final String GET_LAST = "getLast";

    protected static final String GET_CURRENT = "getCurrent";

    protected static final String GET_NEXT = "getNext";

    protected static final String GET_PREVIOUS = "getPrevious";

    protected static final String DELETE_ENTRY = "deleteEntry";

    protected static final String GET_NUM_ENTRIES = "getNumEntries";

    protected static final String GET_ENTRY_INDEX = "getEntryIndex";

    protected static final String NOTIFY_SUBSCRIBE = "NotifySubscribe";

    protected static final String NOTIFY_UNSUBSCRIBE = "NotifyUnsubscribe";

    protected static final String NOTIFY = "Notify";

    protected static final String DELETE_CALL_LOG = "deleteCallLog";

    protected static final String GET_TOTAL_NUM_MISSED_CALLS =
            "getTotalNumMissedCalls";

    protected static final String CLEAR_TOTAL_NUM_MISSED_CALLS =
            "clearTotalNumMissedCalls";

    protected static final String GET_NUM_MISSED_CALLS = "getNumMissedCalls";

    protected static final String CLEAR_NUM_MISSED_CALLS = "clearNumMissedCalls";

    /**
     * These codes are indexes into statuses. For example, TIMEOUT_ERROR 5 maps to "TimeoutError",
     * so the array order must follow the codes.
     */
    protected static final int OK = 0;

    protected static final int MEMORY_ERROR = 1;

    protected static final int INVALID_PARAMETER = 2;

    protected static final int REQUEST_CANCELLED = 3;

    protected static final int INSUFFICIENT_PERMISSIONS = 4;

    protected static final int TIMEOUT_ERROR = 5;

    protected static final int SYSTEM_ERROR = 6;

    /** The status array. */
    protected static final String[] statuses =
    {
        "OK",
        "MemoryError",
        "InvalidParameter",
        "RequestCancelled",
        "InsufficientPermissions",
        "TimeoutError",
        "SystemError" };

    /** The supported events. */
    protected static final String[] EVENTS =
    {
        NOTIFY
    };

    /** The listener list. */
    private Vector listeners;

    /**
     * Open Log connection.
     *
     * @return the newly created connection.
     * @exception IOException on IO error.
     */
    public static LogConnection openConnection() throws IOException
    {
        // No server connection is made. The instance serves fixed sample data.
        return new FakeLogConnection();
    }

    /**
     * Subscribe to be notified of log notifications.
     * Does nothing in this fake implementation.
     * @param listener the listener instance
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void subscribe(LogEventListener listener)
            throws LogException, IOException
    {
    }

    /**
     * Unsubscribe from log notifications.
     * Does nothing in this fake implementation.
     * @param listener the listener instance
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void unsubscribe(LogEventListener listener)
            throws LogException, IOException
    {
    }

    /**
     * Hidden constructor.
     */
    protected FakeLogConnection()
    {
    }

    /**
     * Opens the Log connection; only logs the call.
     */
    protected void open() throws IOException
    {
        // Overrides the base open so that no connection is attempted.
        Log.note("[FakeLogConnection.open]");
    }

    /**
     * Closes the connection.
     */
    public void close()
    {
        Log.note("[FakeLogConnection.close]");

        // The base close still runs after logging.
        super.close();
    }

    /**
     * Returns the first entries of the log.
     *
     * @param amount amount of entries requested
     * @param filter filter for the log entries
     * @return two fixed sample entries.
     * @exception IOException on IO error.
     */
    public synchronized LogEntry[] getFirst(int amount, Filter filter)
            throws IOException, LogException
    {
        // amount and filter are ignored. The result is always two entries, named "First" and
        // "Second".
        Log.note("[FakeLogConnection.getFirst()] -->");

        LogEntry log = new LogEntry();
        log.setDisplayName("First");

        LogEntry log2 = new LogEntry();
        log2.setDisplayName("Second");

        LogEntry[] logArray = new LogEntry[2];

        logArray[0] = log;
        logArray[1] = log2;

        return logArray;
    }

    /**
     * Returns the last entries of the log.
     * @param amount amount of entries requested
     * @param filter filter for the log entries
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return two fixed sample entries.
     */

    public synchronized LogEntry[] getLast(int amount, Filter filter)
            throws IOException, LogException
    {
        // Same fixed pair and order as getFirst, regardless of arguments.
        Log.note("[FakeLogConnection.getLast()] -->");

        LogEntry log = new LogEntry();
        log.setDisplayName("First");

        LogEntry log2 = new LogEntry();
        log2.setDisplayName("Second");

        LogEntry[] logArray = new LogEntry[2];

        logArray[0] = log;
        logArray[1] = log2;

        return logArray;
    }

    /**
     * Returns the current log entry.
     * @param eventId Event Id
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return a fixed sample entry
     */

    public synchronized LogEntry getCurrent(long eventId)
            throws IOException, LogException
    {
        // eventId is ignored, and every call returns a new entry named "First".
        LogEntry log = new LogEntry();
        log.setDisplayName("First");

        return log;
    }

    /**
     * Returns entries after the specified entry.
     * @param lastEntry log entry after which entries are needed
     * @param filter filter for the log entries
     * @param include should the last entry be included in the result list
     * @param amount amount of entries requested
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return two fixed sample entries
     */

    public synchronized LogEntry[] getNext(LogEntry lastEntry, Filter filter,
            boolean include, int amount) throws IOException, LogException
    {
        // All arguments are ignored. The result is the same pair as getFirst.
        LogEntry log = new LogEntry();
        log.setDisplayName("First");

        LogEntry log2 = new LogEntry();
        log2.setDisplayName("Second");

        LogEntry[] logArray = new LogEntry[2];

        logArray[0] = log;
        logArray[1] = log2;

        return logArray;
    }

    /**
     * Returns entries before the specified entry.
     * @param lastEntry log entry before which entries are needed
     * @param filter filter for the log entries
     * @param include should the last entry be included in the result list
     * @param amount amount of entries requested
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return two fixed sample entries
     */

    public synchronized LogEntry[] getPrevious(LogEntry lastEntry,
            Filter filter, boolean include, int amount)
            throws IOException, LogException
    {
        // Same fixed pair in the same order as getNext. The direction is not reflected.
        LogEntry log = new LogEntry();
        log.setDisplayName("First");

        LogEntry log2 = new LogEntry();
        log2.setDisplayName("Second");

        LogEntry[] logArray = new LogEntry[2];

        logArray[0] = log;
        logArray[1] = log2;

        return logArray;
    }

    /**
     * Deletes an entry from the log; does nothing here.
     * @param eventId eventId of the log entry being deleted
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */

    public synchronized void deleteEntry(long eventId)
            throws IOException, LogException
    {
    }

    /**
     * Returns the number of log entries matching the filter.
     * @param filter log filter
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return always 1.
     */

    public synchronized int getNumEntries(Filter filter)
            throws IOException, LogException
    {
        // Fixed count regardless of the filter. It differs from the two entries the getters
        // return.
        return 1;
    }

    /**
     * Returns the index of a log entry.
     * @param filter log filter
     * @param logEntry log entry
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     * @return always 1
     */

    public synchronized int getEntryIndex(Filter filter, LogEntry logEntry)
            throws IOException, LogException
    {
        Log.note("[FakeLogConnection.getEntryIndex()]--> ");

        // Fixed index regardless of the filter or entry.
        return 1;
    }

    /**
     * Subscribes to log notifications; does nothing here.
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void notifySubscribe() throws IOException, LogException
    {
    }

    /**
     * Unsubscribes from log notifications; does nothing here.
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void notifyUnSubscribe() throws IOException, LogException
    {
    }

    /**
     * Ignores incoming events.
     */
    public void handleEvent(byte[] data) throws IOException
    {
    }

    /**
     * Handles a log change notification; only logs the call.
     * @param dec data decoder
     * @exception IOException on IO error.
     */
    private void notifyLogChanged(DataDecoder dec) throws IOException
    {
        // The decoder is not read.
        Log.note("[FakeLogConnection.notifyLogsChanged()]--> ");
    }

    /**
     * Deletes the entire log or a filtered set of entries; does nothing here.
     * @param filter log filter
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void deleteCallLog(Filter filter)
            throws IOException, LogException
    {
    }

    /**
     * Returns the total number of missed calls.
     * @return always 1.
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized int getTotalNumMissedCalls() throws IOException
                       , LogException
    {
        Log.note("[FakeLogConnection.getTotalNumMissedCalls()]--> ");

        // Fixed count. Nothing is queried.
        return 1;
    }

    /**
     * Clears the missed calls indications.
     * @return always "OK".
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized String clearTotalNumMissedCalls() throws IOException
                        , LogException
    {
        Log.note("[FakeLogConnection.clearTotalNumMissedCalls()]--> ");

        // Fixed reply. No counter is cleared.
        return "OK";
    }

    /**
     * Returns the number of missed calls from the given numbers.
     * @param type of number
     * @param what numbers to be matched
     * @return always 1.
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized int getNumMissedCalls(int type, String[] what)
            throws IOException, LogException
    {
        Log.note("[FakeLogConnection.getNumMissedCalls()]--> ");

        // type and what are ignored.
        return 1;
    }

    /**
     * Clears the missed call indication for one or several numbers; only logs the call.
     * @param what numbers to be matched
     * @exception IOException on IO error.
     * @exception LogException on client side log error.
     */
    public synchronized void clearNumMissedCalls(String[] what)
            throws IOException, LogException
    {
        Log.note("[FakeLogConnection.clearNumMissedCalls()]--> ");
    }

    /**
     * Writes an MSG header to the specified byte sequence.
     * @param enc the byte sequence class
     * @param method name
     * @return transaction ID
     * @throws IOException if the header couldn't be written
     */
    private long writeMessageHeader(DataEncoder enc, String method) throws IOException
    {
        // The header is the start of the "event" struct, the method name and a transaction ID.
        enc.putStart(14, "event");
        enc.put(13, "name", method);
        // Always 1, because this class keeps no transaction counter.
        long tid = 1;
        enc.put(7, "trans_id", tid);
        return tid;
    }

    /**
     * Checks the return value (in DataDecoder) for errors.
     */
    private static int checkStatus(DataDecoder dec) throws IOException
                        , LogException
    {
        int i = -1;
        String ret = dec.getString(10);
        // The matching index becomes the status code, so the statuses order must follow OK through
        // SYSTEM_ERROR.
        for (int j = 0; j < statuses.length; j++)
        {
            if (statuses[j].equalsIgnoreCase(ret))
            {
                i = j;
                break;
            }
        }
        // i stays -1 when the text matches no entry, and that case is also reported as a failure.
        if (i != OK)
        {
            Log.error("[FakeLogConnection.checkStatus] response code", i);
            // unknown status strings are reported as they were received
            throw new LogException(i >= 0 ? statuses[i] : ret, i);
        }
        // Only OK (0) can be returned. Every other outcome throws.
        return i;
    }

}
