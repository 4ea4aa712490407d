package com.nokia.mid.appl.sa.io.calllog;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/**
The call log service provides access to the call history on the device. The
client can get logged entries based on a filter query or can subscribe
notifications to get notified about call log changes.
<p>
Entries can be fetched in pages with getFirst(), getLast(), getNext() and
getPrevious(). If only next() and previous() iterations are used a
CallLogIterator can be used instead of this connection interface.
*/
public class CallLogConnection extends ServiceConnection {

    /**
     * The connection is opened with this URI, the version string and the event names; these three
     * are the only values handed to ServiceConnection.
     */
    private static final String CALL_LOG_URI = "localmsg://nokia.log";
    private static final String VERSION = "1.0";

    /** Event name for notification events */
    private static final String NOTIFY_EVENT = "Notify";

    /**
     * Names of the event messages this connection accepts; handleEvent parses every event as
     * NOTIFY_EVENT.
     */
    private static final String[] EVENTS =
        new String[] { NOTIFY_EVENT };

    private CallLogListener listener;

    /**
     * Static, so one counter is shared by every CallLogConnection. It starts at 0 and only counts
     * up, so it never hands out -1, the value parseHeader treats as "do not check".
     */
    private static long nextTransId = 0L;
    private long getNextTransId() {
        return nextTransId++;
    }

    /**
    Factory method for creating call log connections.

    @return call log connection object
    @throws IOException if connection cannot be established
    */
    public static CallLogConnection openConnection() throws IOException {
        // The caller only ever receives an opened connection. If open() throws, the new object is
        // dropped and the IOException reaches the caller.
        CallLogConnection conn = new CallLogConnection();
        conn.open();
        return conn;
    }

    /**
     * Private so that openConnection() is the only way to create a connection.
     */
    private CallLogConnection() {
        super(CALL_LOG_URI, VERSION, EVENTS);
    }

    /**
    {@inheritDoc}
    */
    public void close() {
        super.close();
        // With the listener cleared, handleEvent returns early for any event that arrives after
        // close.
        this.listener = null;
    }

    /**
    Gets log entries from the beginning of the list. Only entries matching
    the filter are returned. The list can be empty if there are no entries.
    Only the specified number of entries will be retrieved at a time.
    The method blocks until the list is completely retrieved.

    @param filter filter used to filter out the returned log entries
    @param numEntries number of log entries to return.
    @return first <code>numEntries</code> log entries or all entries if the
    actual amount of entries is less than <code>numEntries</code>
    @throws IOException if the operation could not be performed.
    @throws CallLogException indicates system specific failure.
    @throws NullPointerException if filter is null.
    */
    public synchronized LogEntry[] getFirst(Filter filter, long numEntries)
    throws IOException, CallLogException {
        // Both the getFirst and getLast paths go through getFirstOrLast; the method name given
        // here is also the name checked in the reply.
        return getFirstOrLast("getFirst", filter, numEntries);
    }

    /**
    Gets log entries from the end of the list. Only entries matching
    the filter are returned. The list can be empty if there are no entries.
    Only the specified number of entries will be retrieved at a time.
    The method blocks until the list is completely retrieved.

    @param filter filter used to filter out the returned log entries
    @param numEntries number of log entries to return.
    @return last <code>numEntries</code> log entries or all entries if the
    actual amount of entries is less than <code>numEntries</code>
    @throws IOException if the operation could not be performed.
    @throws CallLogException indicates system specific failure.
    @throws NullPointerException if filter is null.
    */
    public synchronized LogEntry[] getLast(Filter filter, long numEntries)
    throws IOException, CallLogException {
        return getFirstOrLast("getLast", filter, numEntries);
    }

    /**
    Gets next log entries after an entry matching the filter are returned.

    @param startEntry entry used to search the next entry with it's UID.
    @param filter filter used to filter out the returned log entries
    @param numEntries number of entries to return
    @return list of next log entries or all entries if the actual amount of
    entries is less that <code>numEntries</code>
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    @throws NullPointerException if filter or start entry is NULL.
    */
    public synchronized LogEntry[] getNext(LogEntry startEntry,
                                                   Filter filter,
                                                   long numEntries)
    throws IOException, CallLogException {
        // The start entry is left out of the result, because getNextOrPrev always sends
        // includeStartEntry as false.
        return getNextOrPrev("getNext", startEntry, filter, numEntries);
    }


    /**
    Gets previous log entries before an entry matching the filter are returned.

    @param startEntry entry used to search the next entry with it's UID.
    @param filter filter used to filter out the returned log entries
    @param numEntries number of entries to return
    @return list of previous log entries or all entries if the actual
    amount of entries is less than <code>numEntries</code>
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    @throws NullPointerException if filter or start entry is NULL.
    */
    public synchronized LogEntry[] getPrevious(LogEntry startEntry,
                                                 Filter filter,
                                                 long numEntries)
    throws IOException, CallLogException {
        return getNextOrPrev("getPrevious", startEntry, filter, numEntries);
    }

    /**
    Gets single log entry with the given UID.
    The method blocks until the log entry is retrieved.

    @param uid Unique identifier of the log entry to be retrieved
    @return single log entry or null if the response holds no entry
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized LogEntry getSingle(long uid)
    throws IOException, CallLogException {

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        // The service method is "getCurrent", not "getSingle". sendAndReceive and parseHeader must
        // be given the same name as the request.
        long numTransId = writeHeader(writer, "getCurrent");
        writer.writeULong("UID", uid);
        writer.endStruct();

        byte[] request = writer.getData();

        // Execute
        LogEntry entry = null;
        ConvBEBReader reader = null;
        // requestMutex is held across the send and the whole parse. The finally block pairs every
        // send with exactly one responseHandled(), even when parsing or checkStatus throws.
        synchronized (requestMutex) {
            try {
                // Read response
                reader = sendAndReceive("getCurrent", request);
                // For replies, parseHeader reads only trans_id. An id that does not match the one
                // written into the request throws IOException.
                parseHeader(reader, "getCurrent", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                // A status other than "OK" (case ignored) throws CallLogException before any
                // payload is read. That exception is not caught below, so it reaches the caller
                // unwrapped.
                checkStatus(status);

                // readLogEntry returns null without consuming anything when the next element is
                // not an entry struct, so getSingle returns null for an empty reply.
                entry = readLogEntry(reader);
                // Consumes the end of the "event" struct that the reply opened. -2 is the same end
                // type used to close "CallLogEntry".
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                // Format errors are turned into IOException, so callers only ever see IOException
                // or CallLogException.
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return entry;
    }

    /**
    Delete the entry with the given UID.

    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void deleteEntry(long uid)
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "deleteEntry");
        writer.writeULong("UID", uid);
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("deleteEntry", request);
                parseHeader(reader, "deleteEntry", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                // A successful delete carries no payload; only the status and the closing "event"
                // element are read.
                reader.readElement("event", -2);
            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }
    }

    /**
    Delete all log entries matching the filter.

    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void deleteCallLog(Filter filter)
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "deleteCallLog");
        writer.startList("filter");
        // writeFilter dereferences filter, so a null filter throws NullPointerException before
        // anything is sent.
        writeFilter(writer, filter);
        writer.endList();
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("deleteCallLog", request);
                parseHeader(reader, "deleteCallLog", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                reader.readElement("event", -2);
            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }
    }

    /**
    Gets the number of entries matching the filter.

    @param filter filter used to filter out the non-matching log entries
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized long getNumEntries(Filter filter)
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "getNumEntries");
        writer.startList("filter");
        writeFilter(writer, filter);
        writer.endList();
        writer.endStruct();

        byte[] request = writer.getData();
        // This initial value never reaches the caller: every path either assigns the result or
        // throws.
        long numEntries = 0L;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("getNumEntries", request);
                parseHeader(reader, "getNumEntries", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                // Read number of entries
                numEntries = reader.readElement("numEntries",
                                                7).
                getULongValue();
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return numEntries;
    }

    /**
    Gets the index of the call log entry in the list based on the defined
    filter.

    @param filter filter used to filter out the non-matching log entries
    @param match call log entry to be searched
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized long getEntryIndex(Filter filter, LogEntry match)
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "getEntryIndex");
        writer.startList("filter");
        writeFilter(writer, filter);
        writer.endList();
        writer.startList("entry");
        // writeLogEntry dereferences match, so a null entry throws NullPointerException before the
        // request is sent. Null string fields are left out of the request.
        writeLogEntry(writer, match);
        writer.endList();
        writer.endStruct();

        byte[] request = writer.getData();
        long index = 0L;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("getEntryIndex", request);
                parseHeader(reader, "getEntryIndex", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                // Read index
                index = reader.readElement("index",
                                           7).
                getULongValue();
                reader.readElement("event", -2);
            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return index;
    }

    /**
    Gets the total number of missed calls. Each call to this method is
    blocking and the result is not cached in any way.

    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized long getTotalNumMissedCalls()
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "getTotalNumMissedCalls");
        writer.endStruct();

        byte[] request = writer.getData();
        long missedCounter = 0L;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("getTotalNumMissedCalls",
                                                      request);
                parseHeader(reader, "getTotalNumMissedCalls", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                // Read counter
                missedCounter = reader.readElement("missedCalls",
                                                   7).
                getULongValue();
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return missedCounter;
    }

    /**
    Resets the missed calls counter.

    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void clearTotalNumMissedCalls()
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "clearTotalNumMissedCalls");
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("clearTotalNumMissedCalls",
                                                      request);
                parseHeader(reader, "clearTotalNumMissedCalls", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }
    }

    /**
    Gets the number of missed calls for a single entry. Each call to
    this method is blocking and the result is not cached in any way.

    @param uid The uid of the entry from a Call Log list/View.
    @param phoneNumbers List of user related phonenumbers, used when uid
    is not greater than 0.
    @throws NullPointerException if uid is not greater than 0 and no phone
    numbers are given
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized long getNumMissedCalls(long uid, String[] phoneNumbers)
    throws IOException, CallLogException {
        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "getNumMissedCalls");
        writer.startList("identifiers");

        // A uid above 0 takes precedence, and phoneNumbers is then ignored. For example, uid 5
        // with two numbers sends only the UID.
        if (uid > 0L) {
            writer.writeULong("UID", uid);
        }
        else if (phoneNumbers != null && phoneNumbers.length > 0) {
            writer.startCollectionArray("phoneNumbers", (byte) 16);
            for (int index = 0; index < phoneNumbers.length; index++)
                writer.writeWString("phoneNumber", phoneNumbers[index]);

            writer.endCollectionArray();
        }
        else {
            // This is thrown after writeHeader has already used up a transaction id, so the ids
            // actually sent can skip a value.
            throw new NullPointerException(
                "Either the uid must be > 0 or phone numbers must be given");
        }
        writer.endList();
        writer.endStruct();

        byte[] request = writer.getData();
        long missedCounter = 0L;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("getNumMissedCalls",
                                                      request);
                parseHeader(reader, "getNumMissedCalls", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                // Read counter
                missedCounter = reader.readElement("missedCalls",
                                                   7).
                getULongValue();
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return missedCounter;
    }

    /**
    Resets the missed calls counter for the single entry based on
    given phone numbers.

    @param phoneNumbers List of user related phonenumbers.
    @throws NullPointerException if the phoneNumbers is a null or empty array
    @throws IOException if the operation could not be performed
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void clearNumMissedCalls(String[] phoneNumbers)
    throws IOException, CallLogException {

        // Checked before writeHeader, so a rejected call uses up no transaction id.
        if (phoneNumbers == null || phoneNumbers.length == 0)
            throw new NullPointerException("Phone numbers must be given");

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "clearNumMissedCalls");
        writer.startCollectionArray("phoneNumbers", (byte) 16);
        for (int index = 0; index < phoneNumbers.length; index++) {
            writer.writeWString("phoneNumber", phoneNumbers[index]);
        }
        writer.endCollectionArray();
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("clearNumMissedCalls",
                                                      request);
                parseHeader(reader, "clearNumMissedCalls", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }
    }

    private LogEntry[] readEntryArray(ConvBEBReader reader)
    throws IOException, ConvBEBException {

        // The "entries" collection is opened and closed with element type 16. The loop stops when
        // the next element has that type again.
        reader.readElement("entries", 16);
        Vector list = new Vector();

        while (reader.peekElement().getType() != 16) {
            LogEntry entry = readLogEntry(reader);
            if (entry != null)
                list.addElement(entry);
        }

        // Consumes the closing element of "entries". The result is never null; a reply with no
        // entries gives an empty array.
        reader.readElement("entries", 16);
        LogEntry[] entryList = new LogEntry[list.size()];

        list.copyInto(entryList);
        return entryList;
    }

    /**
    Set the given listener to be the recipient of call log related
    notifications.

    @param listener the object to notify changes in the call log.
    @throws NullPointerException if listener is null.
    @throws IOException if the operation could not be performed.
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void subscribeNotifications(CallLogListener listener)
    throws IOException, CallLogException {

        // Rejected before any request is sent, so a null listener never leads to a subscription on
        // the service side.
        if (listener == null) {
            throw new NullPointerException();
        }

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "NotifySubscribe");
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("NotifySubscribe",
                                                      request);
                parseHeader(reader, "NotifySubscribe", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        // The listener is stored only after the service answered "OK". If the call fails, any
        // earlier listener stays in place.
        this.listener = listener;
    }

    /**
    Unsubscribe notifications.

    @throws IOException if the operation could not be performed.
    @throws CallLogException indicates system specific failure.
    */
    public synchronized void unsubscribeNotifications()
    throws IOException, CallLogException {
        // If there is no listener, nothing was subscribed through this object, so no request is
        // sent.
        if (listener == null) {
            return;
        }

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, "NotifyUnsubscribe");
        writer.endStruct();

        byte[] request = writer.getData();
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive("NotifyUnsubscribe",
                                                      request);
                parseHeader(reader, "NotifyUnsubscribe", numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        // The listener is cleared only after the service confirmed. If the call fails, the
        // listener stays and keeps receiving events.
        listener = null;
    }

    /**
    {@inheritDoc}
    */
    protected void handleEvent(byte[] request)
    throws IOException, ConvBEBException {
        // Events that arrive while no listener is set are dropped without being parsed.
        CallLogListener currentListener = listener;
        if (currentListener == null) {
            return;
        }

        ConvBEBReader reader = new ConvBEBReader(request, 0, request.length);

        // Events are not replies to a request, so -1 turns off the transaction id check. For
        // NOTIFY_EVENT, parseHeader also reads the "event" and "name" elements.
        parseHeader(reader, NOTIFY_EVENT, -1);

        int changeType = reader.readElement("change").getByteValue();

        LogEntry entry = null;

        // A COUNTER_CHANGED event carries no entry, so the listener receives null for it.
        if (changeType != CallLogListener.COUNTER_CHANGED) {
            entry = readLogEntry(reader);
        }

        reader.readElement("event", -2);

        // The listener is called on the thread that runs handleEvent. This method does not take
        // the connection lock.
        currentListener.callLogModified(changeType, entry);
    }

    private LogEntry readLogEntry(ConvBEBReader reader)
    throws IOException, ConvBEBException {
        // peekElement does not consume, so on null the reader is still at the same position for
        // the caller.
        if (reader.peekElement().getType() != 15) {
            return null;
        }

        reader.readElement("CallLogEntry", 15);

        // Fields missing from the struct keep these defaults: 0 for numbers and "" for strings,
        // never null.
        long type        = 0L;
        long callType    = 0L;
        long uid         = 0L;
        String displayName = "";
        String contactID   = "";
        String phoneNumber = "";
        long date        = 0L;
        long duration    = 0L;

        // Read until the end of the struct
        while (!reader.peekElement().endOfCollection()) {
            Element element = reader.readElement();
            String name = element.getName();

            if ("type".equalsIgnoreCase(name)) {
                type = element.getULongValue();
            }
            else if ("callType".equalsIgnoreCase(name)) {
                callType = element.getULongValue();
            }
            else if ("UID".equalsIgnoreCase(name)) {
                uid = element.getULongValue();
            }
            else if ("displayName".equalsIgnoreCase(name)) {
                displayName = element.getWStringValue();
            }
            else if ("contactID".equalsIgnoreCase(name)) {
                contactID = element.getWStringValue();
            }
            else if ("phoneNumber".equalsIgnoreCase(name)) {
                phoneNumber = element.getWStringValue();
            }
            else if ("date".equalsIgnoreCase(name)) {
                date = element.getULongValue();
            }
            else if ("duration".equalsIgnoreCase(name)) {
                duration = element.getULongValue();
            }
        }

        // Consumes the end of the struct that the loop stopped at.
        reader.readElement("CallLogEntry", -2);

        return new LogEntry(type, callType, uid, displayName, contactID,
                            phoneNumber, date, duration);
    }

    private void writeLogEntry(ConvBEBWriter writer, LogEntry entry)
    throws IOException {

        writer.writeULong("type", entry.getType());
        writer.writeULong("callType", entry.getCallType());
        writer.writeULong("UID", entry.getUid());

        // String fields that are null are left out. Numeric fields are always written, including
        // 0.
        if(entry.getDisplayName() != null)
            writer.writeWString("displayName", entry.getDisplayName());

        if(entry.getContactID() != null)
            writer.writeWString("contactID", entry.getContactID());

        if(entry.getPhoneNumber() != null)
            writer.writeWString("phoneNumber", entry.getPhoneNumber());

        writer.writeULong("date", entry.getDate());
        writer.writeULong("duration", entry.getDuration());
    }

    private void writeFilter(ConvBEBWriter writer, Filter filter)
    throws IOException {
        writer.writeULong("type", filter.getType());

        String filterPhone = filter.getPhoneNumber();
        long filterStart = filter.getRangeStart();
        long filterEnd = filter.getRangeEnd();

        // A null phone number and an empty one are treated the same: neither is sent.
        if(filterPhone != null && !"".equalsIgnoreCase(filterPhone))
            writer.writeWString("phoneNumber", filter.getPhoneNumber());

        // A range value of 0 or below means "unset" and is not sent. For example, rangeStart 0
        // with rangeEnd 100 sends only rangeEnd.
        if(filterStart > 0)
            writer.writeULong("rangeStart", filterStart);

        if(filterEnd > 0)
            writer.writeULong("rangeEnd", filterEnd);
    }

    private long writeHeader(ConvBEBWriter writer, String method)
    throws IOException {
        // Opens the "event" struct. Each caller writes its parameters and then closes the struct
        // with endStruct().
        writer.startStruct("event");
        writer.writeMethod("name", method);
        // The returned id must be passed to parseHeader for the matching reply.
        long numTransId = getNextTransId();
        writer.writeULong("trans_id", numTransId);
        return numTransId;
    }

    private void parseHeader(ConvBEBReader reader,
                             String expectedMethod,
                             long expectedTransId)
    throws IOException, ConvBEBException {

        // Only event messages are read from the top here. For replies, reading starts at trans_id.
        if (NOTIFY_EVENT.equals(expectedMethod)) {
            reader.readElement("event", 14);
            reader.readElement("name", 13, expectedMethod);
        }

        long reqId = reader.readElement("trans_id",
                                        7).
                     getULongValue();

        if (expectedTransId != -1 && reqId != expectedTransId) {
            throw new IOException("Invalid transaction id: " + reqId);
        }
    }

    private void checkStatus(String status) throws CallLogException {
        // A null status also fails here, because equalsIgnoreCase(null) returns false. The
        // exception then maps it to OTHER_ERROR.
        if (!"OK".equalsIgnoreCase(status)) {
            throw new CallLogException(status);
        }
    }

    private synchronized LogEntry[] getFirstOrLast(String event,
                                                    Filter filter,
                                                    long numEntries)
    throws IOException, CallLogException {
        // Checked before writeHeader, so a rejected call uses up no transaction id.
        if(filter == null)
            throw new NullPointerException("filter cannot be null");

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, event);
        // numEntries is sent as given, without a range check, and is written before the filter.
        writer.writeULong("numEntries", numEntries);
        writer.startList("filter");
        writeFilter(writer, filter);
        writer.endList();
        writer.endStruct();

        byte[] request = writer.getData();
        LogEntry[] result = null;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive(event, request);
                parseHeader(reader, event, numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                result = readEntryArray(reader);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return result;
    }

    private synchronized LogEntry[] getNextOrPrev(String event,
                                                    LogEntry startEntry,
                                                    Filter filter,
                                                    long numEntries)
    throws IOException, CallLogException {
        if(startEntry == null || filter == null)
            throw new NullPointerException("startEntry and filter " +
                                           "cannot be null");

        // Write request
        ConvBEBWriter writer = new ConvBEBWriter();
        long numTransId = writeHeader(writer, event);
        writer.startList("startEntry");
        writeLogEntry(writer, startEntry);
        writer.endList();
        writer.startList("filter");
        writeFilter(writer, filter);
        writer.endList();
        // false keeps startEntry out of the page. CallLogIterator depends on this so that it does
        // not return lastEntry twice.
        writer.writeBoolean("includeStartEntry", false);
        writer.writeULong("numEntries", numEntries);
        writer.endStruct();

        byte[] request = writer.getData();
        LogEntry[] result = null;
        synchronized (requestMutex) {
            try {
                // Read response
                ConvBEBReader reader = sendAndReceive(event, request);
                parseHeader(reader, event, numTransId);
                String status = reader.readElement("status").
                getStringValue();
                checkStatus(status);

                result = readEntryArray(reader);
                reader.readElement("event", -2);

            }
            catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            }
            finally {
                responseHandled();
            }
        }

        return result;
    }
}
