package com.nokia.mid.appl.emcl4.storage;

/**
 * A failure of a storage (RMS stores or a file): its kind and the underlying message.
 */
public final class StorageException extends Exception {

    public static final int ERROR_GENERAL = 0;
    public static final int ERROR_IO = 1;
    public static final int ERROR_NOT_FOUND = 2;
    public static final int ERROR_FULL = 3;

    public int errorCode;

    public StorageException(int errorCode) {
        this.errorCode = errorCode;
    }

    public StorageException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
