package com.nokia.mid.appl.sa.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Abstraction of a file resource. File resources may be located
 * on the file system of the device
 * or as internal resources of a MIDlet suite.
 */
public class FileResource {
    /**
     * The FILE URL scheme
     */
    public static final String FILE_URL_SCHEME = "file://";
    /**
     * Checks whether the given path to a resource is a file connection URL.
     */
    public static final boolean isFileConnectionUrl(String url) {
        // Null-safe, so a resource path or URL of null counts as "not a file URL".
        return (url != null && url.startsWith(FILE_URL_SCHEME));
    }

    /**
     * Data of the resource.
     */
    private byte[] data;

    /**
     * Path to file resource.
     */
    private String filePath;

    /**
     * The size of file resource (optimization for faster read).
     */
    private int size = -1;

    /**
     * Creates a new resource object from data in given byte array.
     */
    public FileResource(byte[] data) {
        this.data = data;
        this.filePath = null;
    }

    /**
     * Creates a new resource object by reading data from the given file.
     */
    public FileResource(String filePath) {
        this.filePath = filePath;
        this.data = null;
    }

    /**
     * Returns the data in this resource.
     */
    public byte[] getContent() throws IOException {
        if (data != null) {
            return data;
        }
        // Content is not cached; each call opens and reads the file again.
        InputStream inputStream = getFileAsStream(filePath);
        try {
            return readByteArray(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads a byte array from given input stream
     * @param inputStream input stream
     * @return byte array
     */
    public byte[] readByteArray(InputStream inputStream) throws IOException {
        byte[] buf;
        int bytes = 0;

        if (size > 0) {
            // optimization:
            buf = new byte[size];
            int i = 0;
            // read may return fewer bytes than asked, so loop until size bytes are in or the
            // stream ends.
            while (i < size && (bytes = inputStream.read(buf, i, size - i)) != -1) {
                i += bytes;
            }
        }
        else {
            ByteArrayOutputStream stream;
            stream= new ByteArrayOutputStream();

            // Size unknown: copy in 512-byte chunks and let the ByteArrayOutputStream grow.
            buf = new byte[512];

            while ((bytes = inputStream.read(buf)) != -1) {
                stream.write(buf, 0, bytes);
            }
            buf = stream.toByteArray();
        }
        return buf;
    }


    /**
     * Returns the input stream where you can read the file.
     * @param filePath path to the file you want to open, if path starts with
     * FILE_URL_SCHEME-string, file is read from file:// protocol.
     */
    public InputStream getFileAsStream(String filePath) throws IOException {
        InputStream inputStream = null;
        if (isFileConnectionUrl(filePath)) {
            inputStream = openFileConnection(filePath);
        } else { // the resource is an internal resource of the MIDlet
            inputStream = this.getClass().getResourceAsStream(filePath);
        }
        // Both branches report failure as null, which becomes an IOException naming the path.
        if (inputStream == null) {
            throw new IOException("FileResource.getFileAsStream: opening \"" + filePath + "\" failed");
        }
        return inputStream;
    }

    /**
     * Returns an InputStream for file:// connection (fileUrl) or null if error
     * occured.
     */
    public InputStream openFileConnection(String fileUrl) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
            if (!connection.exists()) {
                Log.note("[FileResource.openFileConnection] " + fileUrl + " doesn't exist");
                connection.close();
                return null;
            }
            // Remembered on this object for readByteArray; the file length is narrowed to int.
            size = (int) connection.fileSize();
            return connection.openInputStream();
        } catch (Exception e) {
            Log.note("[FileResource.openFileConnection] opening " +
                                    fileUrl + " failed: " + e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            }
            return null;
        }

    }

}
