package com.nokia.mid.appl.sa.io.calllog;

/**
Interface for receiving notifications for call log changes.

@see CallLogConnection#subscribeNotifications
*/
public interface CallLogListener {

    /**
    Event type when new call is logged.
    */
    public static final int NEW_CALL = 1;

    /**
    Event type when call entry is deleted.
    */
    public static final int DELETED_CALL = 2;

    /**
    Event type when call entry is updated.
    */
    public static final int UPDATED_CALL = 3;

    /**
    Event type when just the call log's total missed calls counter has
    changed. The event is delivered only after subscribeNotifications
    method has been called by the client.
    */
    public static final int COUNTER_CHANGED = 4;

    /**
    Invoked by the service when a call log entry has changed. The event type
    can have following values:
    <ul>
    <li>NEW_CALL: a new entry in the call log list.
    <li>DELETED_CALL: an entry was deleted from the call log.
    <li>UPDATED_CALL: an entry was updated.
    <li>COUNTER_CHANGED: total number of missed calls have changed. logEntry
    gives null object.
    </ul>

    @param event type of the change
    @param entry LogEntry object that has changed
    */
    public void callLogModified(int event, LogEntry entry);

}
