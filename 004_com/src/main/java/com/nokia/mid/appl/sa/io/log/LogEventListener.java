/*
 * Callback for log changes, with the change-type codes LogConnection passes on.
 */
package com.nokia.mid.appl.sa.io.log;

public interface LogEventListener {
    int CHANGE_NEW = 1;
    int CHANGE_DELETE = 2;
    int CHANGE_UPDATE = 3;
    int CHANGE_NO_LIST = 4;

    void handleNotifyEvent(byte changeType, LogEntry entry);
}
