package com.nokia.mid.appl.sa.data.base;

import com.nokia.mid.appl.sa.data.DataFileInputStream;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Class for file operations.
 * 
 * This class is used for getting access to the storage provided by the platform.
 * File connection API is used.
 */
public class FileConnectionAccess implements FileAccess {

    /**
     * Connection, stream and URL state all refer to one file at a time; switching files goes
     * through close().
     */
    private String fileConnectionURL = null;
    private FileConnection fileConn = null;
    private DataFileInputStream dfis = null;
    private DataOutputStream dos = null;

    public static int openAccesses = 0;

    /**
     * Opens the given file, creating it if it does not exist. Failures are
     * logged; one that leaves no connection is rethrown.
     * 
     * @param fileConnectionURL File connection URL of the file.
     * @throws IOException if File Connection could not be opened
     */
    public void openFile(String fileConnectionURL) throws IOException {
        // Reuses the open connection when the same URL is asked for again; the reference check
        // also matches two null URLs.
        if (fileConn != null 
                && (this.fileConnectionURL == fileConnectionURL 
                || fileConnectionURL.equals(this.fileConnectionURL))) {
            return; // old file is still open
        }
        // Any other URL first releases the cached streams and connection, so they never point at
        // the previous file.
        close(); // close old fileConn
        this.fileConnectionURL = fileConnectionURL;
        // Failures are logged, and one that leaves fileConn null is thrown on; the methods that
        // check for null retry openFile with the stored URL.
        try {
            fileConn = (FileConnection) Connector.open(this.fileConnectionURL, Connector.READ_WRITE);
            if (!fileConn.exists()) {
                fileConn.create(); // create the file if it does not exist
            }
        } catch (Exception e) {
            Log.note("[FileConnectionAccess.openFile] opening " + this.fileConnectionURL + " failed : " + e);
            if (fileConn == null)
                throw new IOException("opening " + this.fileConnectionURL + " failed : " + e);
        }
    }

// =============================================================================

    /**
     * @return Size of the file.
     * @throws IOException if error occurred.
     */
    public int getFileSize() throws IOException {
        // The long size is cast to int, so it is exact only up to Integer.MAX_VALUE bytes.
        return (int) fileConn.fileSize();
    }

// =============================================================================

    /**
     * This is use by, for example, readers to read data. Read operations might
     * be quite slow through this so it should be carefully considered
     * whether to use this or just a simple InputStream.
     * 
     * @return input stream
     * @throws IOException if input stream could not get created.
     */    
    public DataFileInputStream openDataFileInputStream() throws IOException {
        if (fileConn == null)
            openFile(fileConnectionURL);
        // One DataFileInputStream is cached per connection and handed out again until close().
        if (dfis == null) {
            dfis = new DataFileInputStream(this);
        }
        return dfis;
    }

// =============================================================================

    /**
     * @return input stream
     * @throws IOException if input stream could not get created.
     */
    public DataInputStream openDataInputStream() throws IOException {
        if (fileConn == null)
            openFile(fileConnectionURL);
        return fileConn.openDataInputStream();
    }

// =============================================================================

    /**
     * @param append open file for appending
     * @return output stream
     * @throws IOException if output stream could not get created.
     */
    public DataOutputStream openDataOutputStream(boolean append) throws IOException {
        if (fileConn == null)
            openFile(fileConnectionURL);
        // A single output stream is cached. A later append call returns it, and close() or an
        // overwrite call releases it.
        if (append) {
            if (dos == null) {
                // Append mode positions the stream at the current end of the file.
                dos = new DataOutputStream(fileConn.openOutputStream(fileConn.fileSize()));
            }
            return dos;
        } else {
            // Overwrite mode empties the file first; an already cached output stream is closed and
            // reopened at the start of the file.
            if (dos != null) {
                dos.close();
                dos = null;
            }
            fileConn.truncate(0L);
            if (dos == null) {
                dos = new DataOutputStream(fileConn.openOutputStream());
            }
            return dos;
        }
    }
    
    // =============================================================================
        
        /**
         * @throws IOException if file deletion fails.
         */
        public void deleteFile() throws IOException {
            if (fileConn == null)
                openFile(fileConnectionURL);
            if (fileConn.exists()) {
                fileConn.delete();
            }
            // Dropping the connection and streams here makes the next openFile reopen the file,
            // creating it again.
            close();
        }

// =============================================================================

    /**
     * @param newName new name of the file - must be in the same directory as
     * the origin file!
     * @throws IOException if new name could not be set
     */
    public void renameFile(String newName) throws IOException {
        fileConn.rename(newName);
    }

// =============================================================================

    /**
     * Closes all opened streams and file connection
     */
    public void close() {
        // Streams are closed before the connection they came from. Each failure is logged and
        // closing continues.
        if (dfis != null) {
            try {
                dfis.close();
            } catch (IOException e) {
                Log.note("[FileConnectionAccess.close] " + e);
            }
            dfis = null;
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (IOException e) {
                Log.note("[FileConnectionAccess.close] " + e);
            }
            dos = null;
        }
        if (fileConn != null) {
            try {
                fileConn.close();
            } catch (IOException e) {
                Log.note("[FileConnectionAccess.close] " + e);
            }
            fileConn = null;
        }
    }
//=============================================================================
}
