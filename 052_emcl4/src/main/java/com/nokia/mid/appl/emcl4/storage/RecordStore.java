package com.nokia.mid.appl.emcl4.storage;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Abstraction over the source of data, which may be RMS record stores
 * or files
 *
 */
public interface RecordStore {

    /**
     * Opens input stream from beginning
     * @return existing stream
     */
    public InputStream openInputStream() throws StorageException;

    /**
     * Opens Input stream based on specified position inside storage eq. in records,
     * for files the stream skips the given number of bytes
     * @param position position inside storage
     * @return input stream
     */
    public InputStream openInputStream(final int position) throws StorageException;

    /**
     * Opens output stream
     * @return output stream
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException
     */
    public OutputStream openOutputStream() throws StorageException;

    /**
     * Opens output stream on specified position
     * @param position position inside storage
     * @return output stream
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException
     */
    public OutputStream openOutputStream(final int position) throws StorageException;

    /**
     * Removes this storage
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException
     */
    public void delete() throws StorageException;

    /**
     * Get number of bytes written while user, mainly used for rms storage, returns file sizes for files
     * @return number of bytes
     */
    public long getBytesWritten() throws StorageException;

    /**
     * Releases lock on storage
     * @param kill if true then clean up should be proceeded by force
     * @throws StorageException if removal was not successful
     */
    public void releaseLock(final boolean kill) throws StorageException;
}
