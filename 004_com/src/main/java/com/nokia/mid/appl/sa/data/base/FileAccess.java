package com.nokia.mid.appl.sa.data.base;

import com.nokia.mid.appl.sa.data.DataFileInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class for file operations.
 * 
 * This class is used for getting access to the storage provided by the platform.
 */
public interface FileAccess {
    /**
     * Opens the given file.
     * 
     * @param fileConnectionURL Location of the file.
     * @throws IOException if File Connection could not be opened
     */
    void openFile(String fileConnectionURL) throws IOException;

// =============================================================================
    
    /**
     * @return Size of the file.
     * @throws IOException if error occurred.
     */
    int getFileSize() throws IOException;

// =============================================================================

    /**
     * This is use by, for example, readers to read data. Read operations might
     * be quite slow through this so it should be carefully considered
     * whether to use this or just a simple InputStream.
     * 
     * @return input stream
     * @throws IOException if input stream could not get created.
     */
    DataFileInputStream openDataFileInputStream() throws IOException;

// =============================================================================

    /**
     * @return input stream
     * @throws IOException if input stream could not get created.
     */
    DataInputStream openDataInputStream() throws IOException;

// =============================================================================

    /**
     * @param append open file for appending
     * @return output stream
     * @throws IOException if output stream could not get created.
     */
    DataOutputStream openDataOutputStream(boolean append) throws IOException;

// =============================================================================

    /**
     * @throws IOException if file deletion fails.
     */
    void deleteFile() throws IOException;

// =============================================================================

    /**
     * @param newName new name of the file - must be in the same directory as
     * the origin file!
     * @throws IOException if new name could not be set
     */
    void renameFile(String newName) throws IOException;

// =============================================================================

    /**
     * Closes all opened streams and file connection
     */
    void close();

}
