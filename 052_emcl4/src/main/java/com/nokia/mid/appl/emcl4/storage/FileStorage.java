package com.nokia.mid.appl.emcl4.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File storage represents storage type for JSR 075
 *
 */
public final class FileStorage implements RecordStore {

    private FileConnection connection;

    /**
     * Creates storage
     * @param aStorePath storage url
     */
    public FileStorage(final String aStorePath) throws StorageException {
        try {
            // A failed open throws, so no storage without a connection is returned.
            connection = (FileConnection) Connector.open(aStorePath);
        } catch (IOException ex) {
            throw new StorageException(StorageException.ERROR_IO, ex.getMessage());
        }
    }

    /**
     * Deletes storage
     * @throws StorageException
     */
    public void delete() throws StorageException {
        try {
            connection.delete();
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }
    }

    /**
     * Gets file size
     * @return file size
     * @throws StorageException
     */
    public long getBytesWritten() throws StorageException {
        long size = 0L;

        try {
            // This is the whole file size, not only what this instance wrote, which is what the
            // RecordStore contract asks for files.
            size = connection.fileSize();
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }

        return size;
    }

    /**
     * Opens input stream
     * @return input stream
     * @throws StorageException
     */
    public InputStream openInputStream() throws StorageException {
        InputStream is = null;

        try {
            is = connection.openInputStream();
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }

        return is;
    }

    /**
     * Opens input stream based on specified position
     * @param position number of bytes to skip
     * @return input stream
     * @throws StorageException
     */
    public InputStream openInputStream(final int position) throws StorageException {
        InputStream is = null;

        try {
            is = connection.openInputStream();
            // skip the proper amount of bytes
            int skipBytes = 0;
            // skip may skip fewer bytes than requested, so it repeats until position bytes have
            // been passed.
            while (skipBytes < position) {
                long skipped = is.skip(position - skipBytes);
                if (skipped <= 0) {
                    if (is.read() == -1) {
                        throw new IOException("Position beyond end of file");
                    }
                    skipped = 1;
                }
                skipBytes += skipped;
            }
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ce) {
                    // ignore, the original error is reported
                }
            }
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }

        return is;
    }

    /**
     * Opens output stream
     * @return output stream
     * @throws StorageException
     */
    public OutputStream openOutputStream() throws StorageException {
        OutputStream os = null;

        try {
            os = connection.openOutputStream();
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }

        return os;
    }

    /**
     * Opens output stream based on position
     * @param position byte offset
     * @return output stream
     * @throws StorageException
     */
    public OutputStream openOutputStream(final int position) throws StorageException {
        OutputStream os = null;

        try {
            // JSR 75 starts writing at this byte offset within the existing file.
            os = connection.openOutputStream(position);
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_IO,
                    e.getMessage());
        }

        return os;
    }

    /**
     * Feature not used in this case
     * @param kill if true then cleanup should be done by force
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException
     */
    public void releaseLock(boolean kill) throws StorageException {
        // This always throws. StorageFactory.release catches it, so releasing a file storage has
        // no effect.
        throw new StorageException(StorageException.ERROR_GENERAL, "Not implemented");
    }
}
