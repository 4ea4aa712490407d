package com.nokia.mid.appl.sa.io.image;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * The Connection class for image processing API.
 */
public class ImageProcessingConnection extends ServiceConnection
{

    /** No operation in progress. */
    private static final int NO_OPERATION_IN_PROGRESS = -1;

    /** Indicates if service registry should be used. */
    private static final boolean USE_SERVICE_REGISTRY = true;

    /** The URI of the server. */
    private static final String SERVER_URI = "localmsg://nokia.sa.image-processing";

    /** The service name. */
    private static final String REGISTRY_NAME = "ImageProcessing";

    /** Default quality. */
    public static final int DEFAULT_QUALITY = 0;

    /** Minimum quality value. */
    public static final int MIN_QUALITY = 0;

    /** Maximum quality value. */
    public static final int MAX_QUALITY = 100;

    /** Minimum allowed dimension value. */
    public static final int MIN_DIMENSION_VALUE = 1;

    /** Maximum allowed dimension value. */
    public static final int MAX_DIMENSION_VALUE = 65535;

    /** Aspect ratio not locked. */
    public static final int UNLOCKED = 0;

    /** Lock aspect ratio towards X-axis. */
    public static final int LOCK_TO_X = 1;

    /** Lock aspect ratio towards Y-axis. */
    public static final int LOCK_TO_Y = 2;

    /** Fit the full image. */
    public static final int FULL_IMAGE = 3;

    /** Lock to a partial view. */
    public static final int LOCK_TO_PARTIAL_VIEW = 4;

    /** Aspect ratio handling strings. */
    private static final String[] ASPECT_STRINGS =
    {
        "Unlocked",
        "LockToX",
        "LockToY",
        "FullImage",
        "LockToPartialView"
    };

    /** The supported version. */
    private static final String SUPPORTED_VERSIONS = "1.0";

    /** The transaction ID counter. */
    private static int txId = 0;

    /** The transaction Id of the current client operation, or <code>NO_OPERATION_IN_PROGRESS</code>. */
    private volatile int currentTxId = NO_OPERATION_IN_PROGRESS;

    /** The response value: result file path, ImageProcessingException or IOException. */
    private Object responseValue;

    /** Used to wait for a response. */
    private Object waitMutex;

    /** The closed flag. */
    private boolean closed;

    /**
     * Open Image Processing connection.
     *
     * @return the newly created connection.
     * @exception IOException on IO error.
     */
    public static ImageProcessingConnection openConnection() throws IOException
    {
        // The constructor has already resolved the server URI, so open() connects to it before the
        // instance is returned.
        ImageProcessingConnection conn = new ImageProcessingConnection();
        conn.open();
        return conn;
    }

    /**
     * Constructs the connection and looks up the server URI.
     * @throws IOException if corresponding service is not found
     */
    private ImageProcessingConnection() throws IOException
    {
        // Only the "Scale" and "Cancel" methods are declared to the base class, matching the two
        // requests this class sends.
        super(null, SUPPORTED_VERSIONS, new String[]
        {
            "Scale", "Cancel"
        });
        waitMutex = new Object();

        closed = false;
        if (USE_SERVICE_REGISTRY)
        {
            ServiceRegistryConnection registry = null;
            try
            {
                registry = ServiceRegistryConnection.openConnection();
                // Asks the registry for at most one service with this name at the supported
                // version.
                ServiceData[] sdl = registry.discoverServices(REGISTRY_NAME, SUPPORTED_VERSIONS, null, null, null, 1);
                if (sdl == null)
                {
                    throw new IOException("Image Processing server not found");
                }
                // The first result supplies the server URI. SERVER_URI is used only when the
                // registry lookup is switched off.
                this.setUri(sdl[0].uri);
            }
            finally
            {
                // The registry connection is closed whether the lookup succeeded or threw.
                if (registry != null)
                {
                    registry.close();
                }
            }
        }
        else
        {
            this.setUri(SERVER_URI);
        }

    }

    /**
     * Scales an image.
     *
     * @param fileUri URI of the file to be scaled.
     * @param maxHres Maximum horizontal resolution.
     * @param maxVres Maximum vertical resolution.
     * @param aspect Aspect ratio handling.
     * @param quality Encode quality
     * @return result file URI
     * @exception IOException on IO errors.
     * @exception ImageProcessingException upon operation failure.
     */
    public synchronized String scaleImage(String fileUri, int maxHres, int maxVres, int aspect, int quality)
    throws IOException, ImageProcessingException
    {
        // check if closed
        if (closed)
        {
            throw new IOException("Connection closed");
        }

        // check image dimension values
        if (maxHres < MIN_DIMENSION_VALUE || maxVres < MIN_DIMENSION_VALUE
                || maxHres > MAX_DIMENSION_VALUE || maxVres > MAX_DIMENSION_VALUE)
        {
            // The 1..65535 range fits the unsigned 16-bit fields the limits are written into.
            throw new IllegalArgumentException("Invalid dimensions");
        }

        // check for aspect ratio error
        String aspectString = getAspectString(aspect);
        // check quality value
        if (quality < MIN_QUALITY || quality > MAX_QUALITY)
        {
            throw new IllegalArgumentException("Quality value out of range");
        }

        // zero length file uri
        if (fileUri == null || fileUri.trim().length() == 0)
        {
            // A URI made only of whitespace counts as empty.
            throw new IllegalArgumentException("Empty file URI");
        }


        try
        {
            ConvBEBWriter writer = new ConvBEBWriter();
            writer.startStruct("event");
            writer.writeMethod("name", "Scale");
            // The ID is stored before sending so that cancel() can name this operation while the
            // caller waits.
            currentTxId = getTxId();
            writer.writeByte("trans_id", currentTxId);

            // The server receives a file path, not a URI. The returned path is converted back to a
            // URI.
            writer.writeWString("filename", General.fileUriToPath(fileUri));
            writer.startList("limits");
            writer.writeUShort("max_vres", maxVres);
            writer.writeUShort("max_hres", maxHres);
            writer.endList();
            writer.writeString("aspect", aspectString);
            writer.writeByte("quality", quality);
            writer.endStruct();

            byte[] data = writer.getData();

            // The value is cleared and the request sent while holding waitMutex. handleEvent needs
            // the same lock, so it cannot post a result before this thread is waiting.
            synchronized (waitMutex)
            {
                responseValue = null;
                send(data);
                while (responseValue == null)
                {
                    try
                    {
                        waitMutex.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw new IOException("Interrupted while waiting for response");
                    }
                }
            }

            // Server-reported failures and unrecognised replies are rethrown to the caller. Any
            // other value is the result path.
            if (responseValue instanceof ImageProcessingException)
            {
                throw (ImageProcessingException)responseValue;
            }
            else if (responseValue instanceof IOException)
            {
                throw (IOException)responseValue;
            }
            else
            {
                // file path returned from server, convert to URI
                return General.filePathToUri((String)responseValue);
            }
        }
        finally
        {
            // Cleared on every exit path, so a cancel() after the call returns is ignored.
            currentTxId = NO_OPERATION_IN_PROGRESS;
        }
    }

    /**
     * Handles a status event from the server.
     */
    protected void handleEvent(byte[] data) throws IOException, ConvBEBException
    {
        ConvBEBReader reader = new ConvBEBReader(data);
        // Fields are read in the fixed order of the reply. The transaction ID is read but not
        // compared with currentTxId.
        reader.readElement("event", 14);
        reader.readElement("name", 13).getMethodValue();
        reader.readElement("trans_id", 2);
        String status = reader.readElement("status").getStringValue();
        String filePath = reader.readElement("filename").getWStringValue();
        reader.readElement("event", -2);

        // Status text that is not recognised maps to UNKNOWN and falls to the default branch.
        int statusValue = ImageProcessingStatus.getStatusInteger(status);
        // complete -> result path
        // cancel or error -> exception
        // queued, suspended, resumed and processing are ignored

        synchronized (waitMutex)
        {
            switch (statusValue)
            {
                // Intermediate states leave responseValue unchanged, so the waiting caller is not
                // woken.
                case ImageProcessingStatus.QUEUED:
                case ImageProcessingStatus.SUSPENDED:
                case ImageProcessingStatus.RESUMED:
                {
                    break;
                }
                case ImageProcessingStatus.PROCESSING:
                {
                    // Ignore an operation in progress message
                    return;
                }
                case ImageProcessingStatus.CANCELLED:
                case ImageProcessingStatus.QUEUE_FULL:
                case ImageProcessingStatus.OUT_OF_MEMORY:
                case ImageProcessingStatus.IMAGE_TYPE_NOT_SUPPORTED:
                case ImageProcessingStatus.FILE_NOT_FOUND:
                case ImageProcessingStatus.INVALID_PARAMETERS:
                case ImageProcessingStatus.INVALID_ID:
                {
                    // Terminal failures reach the caller as an exception carrying the status code.
                    responseValue = new ImageProcessingException(statusValue);
                    break;
                }
                case ImageProcessingStatus.COMPLETE:
                {
                    responseValue = filePath;
                    break;
                }
                default:
                {
                    // should not happen
                    responseValue = new IOException("Invalid message status: " + status);
                }
            }
            // Only a terminal status sets a value, so only a terminal status releases the waiting
            // scaleImage call.
            if (responseValue != null)
            {
                waitMutex.notifyAll();
            }
        }
    }

    /**
     * Returns string for an aspect ratio value.
     * @param val integer aspect ratio value
     * @return string aspect value
     */
    private static final String getAspectString(int val)
    {
        // Valid values run from UNLOCKED (0) to LOCK_TO_PARTIAL_VIEW (4). Each constant is its own
        // index into ASPECT_STRINGS.
        if (val < 0 || val >= ASPECT_STRINGS.length)
        {
            throw new IllegalArgumentException("Invalid aspect value");
        }
        return ASPECT_STRINGS[val];
    }

    /**
     * Cancels the current operation.
     * @throws IOException on IO error, or if the connection is closed.
     */
    public void cancel() throws IOException
    {
        if (closed) // not allowed after close
        {
            throw new IOException();
        }
        // cancel() is not synchronized, so it can run while scaleImage holds the object lock and
        // waits for the reply.
        int tid = currentTxId;
        if (tid == NO_OPERATION_IN_PROGRESS) // ignore if there is no current operation
        {
            Log.note("[ImageProcessingConnection.cancel] ignore - no operation in progress");
            return;
        }

        // image processing cancellation
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Cancel");
        writer.writeByte("trans_id", tid);
        writer.endStruct();

        // Sent with the ID of the pending Scale request. Any resulting status arrives through
        // handleEvent.
        send(writer.getData());
    }

    /**
     * Closes the connection.
     */
    public void close()
    {
        super.close();
        // Once set, later scaleImage and cancel calls throw IOException.
        this.closed = true;
    }

    /**
     * Returns a free transaction ID.
     * @return transaction ID
     */
    private static synchronized int getTxId()
    {
        // Returns the current value and advances the shared counter. After Integer.MAX_VALUE the
        // counter restarts at 0, so an ID is never negative and never equals
        // NO_OPERATION_IN_PROGRESS.
        int tid = txId;
        txId++;
        if (txId < 0)
        {
            txId = 0;
        }
        return tid;
    }

}
