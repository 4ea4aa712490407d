package com.nokia.mid.appl.sa.io.log;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class LogConnection extends ServiceConnectionS40Codec {
    private static final String URI = "localmsg://nokia.log";
    private static final String VERSION = "1.0";
    /**
     * Upper bound, in characters, on each phone number that clearNumMissedCalls accepts;
     * getNumMissedCalls checks the same 50 as a literal.
     */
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
    protected static final String GET_TOTAL_NUM_MISSED_CALLS = "getTotalNumMissedCalls";
    protected static final String CLEAR_TOTAL_NUM_MISSED_CALLS = "clearTotalNumMissedCalls";
    protected static final String GET_NUM_MISSED_CALLS = "getNumMissedCalls";
    protected static final String CLEAR_NUM_MISSED_CALLS = "clearNumMissedCalls";
    protected static final int OK = 0;
    protected static final int MEMORY_ERROR = 1;
    protected static final int INVALID_PARAMETER = 2;
    protected static final int REQUEST_CANCELLED = 3;
    protected static final int INSUFFICIENT_PERMISSIONS = 4;
    protected static final int TIMEOUT_ERROR = 5;
    protected static final int SYSTEM_ERROR = 6;
    /**
     * Indexed by the status codes above, so a status text's position here is its code; checkStatus
     * relies on this order, e.g. "TimeoutError" at index 5 matches TIMEOUT_ERROR.
     */
    public static final String[] statuses = {"OK", "MemoryError", "InvalidParameter", "RequestCancelled", "InsufficientPermissions", "TimeoutError", "SystemError"};
    /**
     * Event names passed to the superclass constructor; handleEvent acts only on Notify.
     */
    protected static final String[] EVENTS = {"Notify"};
    /**
     * Registered listeners, null while none are registered; moving between null and a vector
     * tracks whether the service has been asked for notifications.
     */
    private Vector listeners;

    /**
     * Creates and opens a connection in one step; an IOException from open propagates and no
     * connection is returned.
     */
    public static LogConnection openConnection() throws IOException {
        LogConnection conn = new LogConnection();
        conn.open();
        return conn;
    }

    public synchronized void subscribe(LogEventListener listener) throws LogException, IOException {
        if (listener == null) {
            throw new NullPointerException();
        } else {
            // The first listener triggers the NotifySubscribe request; it is sent before the
            // vector exists, so if it throws, listeners stays null and the next subscribe retries.
            if (this.listeners == null) {
                this.notifySubscribe();
                this.listeners = new Vector();
            }

            // A listener already present is only logged, so each listener is called once per
            // event.
            if (this.listeners.contains(listener)) {
                Log.note("[LogConnection.subscribe] already subscribed");
            } else {
                this.listeners.addElement(listener);
            }

        }
    }

    public synchronized void unsubscribe(LogEventListener listener) throws LogException, IOException {
        if (listener == null) {
            throw new NullPointerException();
        } else if (this.listeners == null) {
        } else {
            // Removing a listener that was never added leaves the vector unchanged.
            this.listeners.removeElement(listener);
            // When the last listener leaves, the service is told to stop notifying and the vector
            // is dropped; if that request throws, the empty vector stays, and a later subscribe
            // adds to it without sending NotifySubscribe again.
            if (this.listeners.size() == 0) {
                this.notifyUnSubscribe();
                this.listeners = null;
            }

        }
    }

    /**
     * Protected so instances come from openConnection or a subclass; the literals match URI and
     * VERSION, and EVENTS is the event list.
     */
    protected LogConnection() {
        super("localmsg://nokia.log", "1.0", EVENTS);
    }

    protected void open() throws IOException {
        super.open();
    }

    /**
     * Listeners are cleared locally after the superclass close; no NotifyUnsubscribe request is
     * sent.
     */
    public void close() {
        super.close();
        if (this.listeners != null) {
            this.listeners.removeAllElements();
            this.listeners = null;
        }

    }

    /**
     * Requests up to numEntries entries from the start of the log matching filter; a null filter
     * still sends an empty Filter structure. The reply is a list (type 16) of entry structures
     * (type 15), read until the decoder reports type 16 again, which the code treats as the list's
     * end, so an empty list gives a zero-length array.
     */
    public synchronized LogEntry[] getFirst(int numEntries, Filter filter) throws IOException, LogException {
        Log.note("[LogsConnection.getFirst()] -->");
        if (filter != null) {
            Log.note("[LogsConnection.getFirst()] --> start: " + filter.getRangeStart());
            Log.note("[LogsConnection.getFirst()] --> end: " + filter.getRangeEnd());
            Log.note("[LogsConnection.getFirst()] --> type: " + filter.getType());
            Log.note("[LogsConnection.getFirst()] --> phoneNumber: " + filter.getPhoneNumber());
        }

        // Conv-BEB is the codec name used by every message in this class, replies included.
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getFirst");
        e.put(7, "numEntries", (long)numEntries);
        Log.note("[LogsConnection.getFirst()] --> before Filter");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogsConnection.getFirst()] --> after Filter");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getStart(16);
        Vector all = new Vector();
        int type = d.getType();

        // An IOException while reading an entry ends the loop but keeps the entries already
        // collected, so a partly unreadable reply yields a shorter array; the entry in progress is
        // discarded.
        while(type != 16) {
            try {
                LogEntry entry = new LogEntry();
                d.getStart(15);
                entry.read(d);
                d.getEnd(15);
                all.addElement(entry);
                type = d.getType();
            } catch (IOException ex) {
                break;
            }
        }

        d.getEnd(16);
        LogEntry[] dest = new LogEntry[all.size()];
        all.copyInto(dest);
        d.getEnd(14);
        Log.note("[LogConnection.getFirst()] logEntries size: " + dest.length);
        return dest;
    }

    /**
     * Same request and reply layout as getFirst, with the action getLast; only the filter values
     * are not logged here.
     */
    public synchronized LogEntry[] getLast(int numEntries, Filter filter) throws IOException, LogException {
        Log.note("[LogConnection.getLast()] -->");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getLast");
        e.put(7, "numEntries", (long)numEntries);
        Log.note("[LogConnection.getLast()] --> before Filter");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogConnection.getLast()] --> after Filter");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getStart(16);
        Vector all = new Vector();
        int type = d.getType();

        while(type != 16) {
            try {
                LogEntry entry = new LogEntry();
                d.getStart(15);
                entry.read(d);
                d.getEnd(15);
                all.addElement(entry);
                type = d.getType();
            } catch (IOException ex) {
                break;
            }
        }

        d.getEnd(16);
        LogEntry[] dest = new LogEntry[all.size()];
        all.copyInto(dest);
        d.getEnd(14);
        Log.note("[LogConnection.getLast()] logEntries size: " + dest.length);
        return dest;
    }

    /**
     * Fetches one entry by UID; the reply holds a single entry structure rather than a list, and a
     * status other than OK raises LogException before it is read.
     */
    public synchronized LogEntry getCurrent(long uid) throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getCurrent");
        e.put(7, "UID", uid);
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        LogEntry logEntry = new LogEntry();
        d.getStart(15);
        logEntry.read(d);
        d.getEnd(15);
        d.getEnd(14);
        return logEntry;
    }

    /**
     * Asks for up to numEntries entries after startEntry, which is sent only by its UID and so
     * must not be null. includeStartEntry goes as a boolean field (type 0). The while(true) loop
     * behaves like getFirst's: continue reads the next entry, and either a type-16 item or an
     * IOException falls through to close the list and return what was collected.
     */
    public synchronized LogEntry[] getNext(LogEntry startEntry, Filter filter, boolean includeStartEntry, int numEntries) throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getNext");
        e.putStart(15, "startEntry");
        e.put(7, "UID", startEntry.getUid());
        e.putEnd(15, "startEntry");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogConnection.getNext()]--> before includeStartEntry");
        e.put(0, "includeStartEntry", includeStartEntry);
        Log.note("[LogsConnection.getNext()]--> after includeStartEntry");
        Log.note("[LogConnection.getNext()]--> before numEntries");
        e.put(7, "numEntries", (long)numEntries);
        Log.note("[LogsConnection.getNext()]--> after numEntries");
        e.putEnd(14, "event");
        Log.note("[LogsConnection.getNext()]--> before reader");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getStart(16);
        Vector all = new Vector();
        int type = d.getType();
        Log.note("[LogConnection.getNext()]--> before while");

        while(true) {
            if (type != 16) {
                try {
                    LogEntry entry = new LogEntry();
                    d.getStart(15);
                    entry.read(d);
                    d.getEnd(15);
                    all.addElement(entry);
                    type = d.getType();
                    continue;
                } catch (IOException ex) {
                    Log.note("[LogConnection.getNext()]--> IOException occured");
                }
            }

            Log.note("[LogConnection.getNext()]--> after while");
            d.getEnd(16);
            LogEntry[] dest = new LogEntry[all.size()];
            all.copyInto(dest);
            d.getEnd(14);
            Log.note("[LogConnection.getNext()]--> exiting");
            return dest;
        }
    }

    /**
     * Mirror of getNext with the action getPrevious, using the same fields and the same
     * partial-result handling.
     */
    public synchronized LogEntry[] getPrevious(LogEntry startEntry, Filter filter, boolean includeStartEntry, int numEntries) throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getPrevious");
        e.putStart(15, "startEntry");
        e.put(7, "UID", startEntry.getUid());
        e.putEnd(15, "startEntry");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogConnection.getPrevious()]--> before includeStartEntry");
        e.put(0, "includeStartEntry", includeStartEntry);
        Log.note("[LogConnection.getPrevious()]--> after includeStartEntry");
        Log.note("[LogConnection.getPrevious()]--> before numEntries");
        e.put(7, "numEntries", (long)numEntries);
        Log.note("[LogConnection.getPrevious()]--> after numEntries");
        e.putEnd(14, "event");
        Log.note("[LogConnection.getPrevious()]--> before reader");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getStart(16);
        Vector all = new Vector();
        int type = d.getType();
        Log.note("[LogConnection.getPrevious()]--> before while");

        while(true) {
            if (type != 16) {
                try {
                    LogEntry entry = new LogEntry();
                    d.getStart(15);
                    entry.read(d);
                    d.getEnd(15);
                    all.addElement(entry);
                    type = d.getType();
                    continue;
                } catch (IOException ex) {
                    Log.note("[LogConnection.getPrevious()]--> IOException occured");
                }
            }

            Log.note("[LogConnection.getPrevious()]--> after while");
            d.getEnd(16);
            LogEntry[] dest = new LogEntry[all.size()];
            all.copyInto(dest);
            d.getEnd(14);
            Log.note("[LogConnection.getPrevious()]--> exiting");
            return dest;
        }
    }

    /**
     * Deletes the entry with the given UID; the reply carries only the status, so success means
     * returning without LogException.
     */
    public synchronized void deleteEntry(long uid) throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "deleteEntry");
        e.put(7, "UID", uid);
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getEnd(14);
    }

    /**
     * Counts entries matching filter; the reply's integer is read as a long and cast to int after
     * the status check.
     */
    public synchronized int getNumEntries(Filter filter) throws IOException, LogException {
        Log.note("[LogConnection.getNumEntries()]--> getNumEntries");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getNumEntries");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogConnection.getNumEntries()]--> after Filter");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        int numEntries = (int)d.getInteger(7);
        d.getEnd(14);
        Log.note("[LogConnection.getNumEntries()]--> getNumEntries exiting");
        return numEntries;
    }

    /**
     * Returns the position of entry among those matching filter, as computed by the service. Only
     * the entry's UID is sent, so a null entry throws NullPointerException before the request is
     * sent.
     */
    public synchronized int getEntryIndex(Filter filter, LogEntry entry) throws IOException, LogException {
        Log.note("[LogConnection.getEntryIndex()]--> ");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getEntryIndex");
        e.putStart(15, "Filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "Filter");
        Log.note("[LogConnection.getEntryIndex()]--> after Filter");
        e.putStart(15, "entry");
        e.put(7, "UID", entry.getUid());
        e.putEnd(15, "entry");
        e.putEnd(14, "event");
        Log.note("[LogConnection.getEntryIndex()]--> after event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        int entryIndex = (int)d.getInteger(7);
        d.getEnd(14);
        Log.note("[LogConnection.getEntryIndex()]--> exiting");
        return entryIndex;
    }

    /**
     * Public, but subscribe calls it for the first listener; calling it directly does not touch
     * the listeners vector.
     */
    public synchronized void notifySubscribe() throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "NotifySubscribe");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getEnd(14);
    }

    public synchronized void notifyUnSubscribe() throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "NotifyUnsubscribe");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getEnd(14);
    }

    /**
     * Receives raw incoming messages. The listeners field is read once into a local without
     * locking, and when it is null or empty the message is not decoded at all. Event names other
     * than Notify, in any letter case, are skipped, and the event structure is closed either way.
     */
    public void handleEvent(byte[] msg) throws IOException {
        Log.note("[LogConnection.handleEvent()]--> ");
        Vector current = this.listeners;
        if (current != null && current.size() != 0) {
            DataDecoder dec = new DataDecoder("Conv-BEB", msg, 0, msg.length);
            dec.getStart(14);
            String event = dec.getString(13);
            if (event.equalsIgnoreCase("Notify")) {
                this.notifyLogChanged(dec);
            }

            dec.getEnd(14);
        }
    }

    private void notifyLogChanged(DataDecoder d) throws IOException {
        Log.note("[LogConnection.notifyLogsChanged()]--> ");
        // transaction id, not needed here
        d.getInteger(7);
        // The change type arrives as an integer (type 2) and is narrowed to a byte;
        // LogEventListener defines the values 1 to 4.
        byte changeType = (byte)((int)d.getInteger(2));
        LogEntry logEntry = new LogEntry();
        d.getStart(15);
        logEntry.read(d);
        d.getEnd(15);

        // The entry is decoded in full before this check, so the decoder reaches the event's end
        // even if every listener left in the meantime.
        Vector current = this.listeners;
        if (current == null) {
            return;
        }

        Object[] snapshot;
        // The copy is taken under the vector's own lock and listeners are called outside it, so a
        // listener may subscribe or unsubscribe during dispatch without changing this round; every
        // listener receives the same LogEntry object.
        synchronized(current) {
            snapshot = new Object[current.size()];
            current.copyInto(snapshot);
        }

        for(int i = 0; i < snapshot.length; ++i) {
            LogEventListener listener = (LogEventListener)snapshot[i];
            listener.handleNotifyEvent(changeType, logEntry);
        }

    }

    /**
     * Deletes the log entries selected by filter. Here the structure is named filter in lower
     * case, unlike the Filter used by the other requests, and a null filter sends it empty.
     */
    public synchronized void deleteCallLog(Filter filter) throws IOException, LogException {
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "deleteCallLog");
        e.putStart(15, "filter");
        if (filter != null) {
            filter.write(e);
        }

        e.putEnd(15, "filter");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        d.getEnd(14);
    }

    /**
     * Returns the service's total of missed calls, read as an integer after the status check.
     */
    public synchronized int getTotalNumMissedCalls() throws IOException, LogException {
        Log.note("[LogConnection.getTotalNumMissedCalls()]--> ");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getTotalNumMissedCalls");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        int totalMissedCalls = (int)d.getInteger(7);
        d.getEnd(14);
        return totalMissedCalls;
    }

    /**
     * The reply's first string field, where the other methods read the status, is returned as is
     * without checkStatus, so a failure status comes back as text rather than as a LogException.
     */
    public synchronized String clearTotalNumMissedCalls() throws IOException, LogException {
        Log.note("[LogConnection.clearTotalNumMissedCalls()]--> ");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "clearTotalNumMissedCalls");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        String totalNumMissedCalls = d.getString(10);
        d.getEnd(14);
        return totalNumMissedCalls;
    }

    /**
     * contactID is sent as the UID field inside identifiers, followed by a list of phone numbers,
     * and a null array sends an empty list. A number longer than 50 characters throws
     * IllegalArgumentException after the header is written, so no request is sent; a null element
     * throws NullPointerException.
     */
    public synchronized int getNumMissedCalls(int contactID, String[] phoneNumbers) throws IOException, LogException {
        Log.note("[LogConnection.getNumMissedCalls()]--> ");
        DataEncoder e = new DataEncoder("Conv-BEB");
        long tid = this.writeMessageHeader(e, "getNumMissedCalls");
        e.putStart(15, "identifiers");
        e.put(7, "UID", (long)contactID);
        e.putStart(16, "phoneNumbers");
        if (phoneNumbers != null) {
            for(int i = 0; i < phoneNumbers.length; ++i) {
                String pnum = phoneNumbers[i];
                if (pnum.length() > 50) {
                    throw new IllegalArgumentException("Phone number length cannot be greater than 50");
                }

                e.put(11, "phoneNumber", phoneNumbers[i]);
            }
        }

        e.putEnd(16, "phoneNumbers");
        e.putEnd(15, "identifiers");
        e.putEnd(14, "event");
        DataDecoder d = this.sendAndReceive(e.getData(), tid);
        checkStatus(d);
        int numberOfMissedCalls = (int)d.getInteger(7);
        d.getEnd(14);
        return numberOfMissedCalls;
    }

    /**
     * Unlike getNumMissedCalls, a null array is rejected up front. Each number is checked against
     * PHONE_NUMBER_LENGTH, e.g. a 51-character number throws before the request is sent.
     */
    public synchronized void clearNumMissedCalls(String[] phoneNumbers) throws IOException, LogException {
        Log.note("[LogConnection.clearNumMissedCalls()]--> ");
        if (phoneNumbers == null) {
            throw new NullPointerException("Null pointer exception");
        } else {
            DataEncoder e = new DataEncoder("Conv-BEB");
            long tid = this.writeMessageHeader(e, "clearNumMissedCalls");
            e.putStart(16, "phoneNumbers");

            for(int i = 0; i < phoneNumbers.length; ++i) {
                String pnum = phoneNumbers[i];
                if (pnum.length() > PHONE_NUMBER_LENGTH) {
                    throw new IllegalArgumentException("Phone number length cannot be greater than " + PHONE_NUMBER_LENGTH);
                }

                e.put(11, "phoneNumber", phoneNumbers[i]);
            }

            e.putEnd(16, "phoneNumbers");
            e.putEnd(14, "event");
            DataDecoder d = this.sendAndReceive(e.getData(), tid);
            checkStatus(d);
            d.getEnd(14);
        }
    }

    /**
     * Opens the event structure that every request later closes with putEnd(14). The returned
     * transaction ID is passed to sendAndReceive along with the encoded bytes.
     */
    private long writeMessageHeader(DataEncoder e, String action) throws IOException {
        this.checkConnected();
        e.putStart(14, "event");
        e.put(13, "name", action);
        long transId = this.getNextTransactionId();
        e.put(7, "trans_id", transId);
        return transId;
    }

    /**
     * Reads the status text and maps it case-insensitively to its index in statuses. For example,
     * "OK" or "ok" gives 0 and returns normally, and "InvalidParameter" throws LogException with
     * code 2. An unknown text such as "Busy" throws with the raw text and code -1.
     */
    private static int checkStatus(DataDecoder d) throws IOException, LogException {
        int statusCode = -1;
        String statusText = d.getString(10);

        for(int i = 0; i < statuses.length; ++i) {
            if (statuses[i].equalsIgnoreCase(statusText)) {
                statusCode = i;
                break;
            }
        }

        if (statusCode != 0) {
            Log.error("[LogsConnection.checkStatus] response code", statusCode);
            // an unknown status text leaves statusCode at -1
            throw new LogException(statusCode >= 0 ? statuses[statusCode] : statusText, statusCode);
        } else {
            return statusCode;
        }
    }
}
