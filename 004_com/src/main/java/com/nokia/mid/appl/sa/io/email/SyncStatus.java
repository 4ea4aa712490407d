/*
 * String values describing the outcome of a sync.
 */
package com.nokia.mid.appl.sa.io.email;

public class SyncStatus {

    public static final String OK = "OK";
    public static final String FAILED = "Failed";
    public static final String FULL_SYNC_NEEDED = "FullSyncNeeded";
}
