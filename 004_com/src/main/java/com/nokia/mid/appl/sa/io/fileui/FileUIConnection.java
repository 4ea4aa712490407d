package com.nokia.mid.appl.sa.io.fileui;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Vector;

public class FileUIConnection extends ServiceConnection2 {

    private static final String FILE_SELECT_METHOD = "FileSelect";
    
    private static final String FC_URI_SCHEME = "file:///";



    public static FileUIConnection openConnection() throws Exception {
    	FileUIConnection instance = new FileUIConnection();
        instance.open();
        return instance;
    }

    protected FileUIConnection() throws IOException {
    	super(null, FileUIConnection.VERSION, null);
        lookupService(FileUIConnection.REGISTRY_NAME,
                      FileUIConnection.VERSION);
    }

    protected void open() throws IOException {
        super.open();
    }

    /**
     * Synchronized so that one request's write and read cannot interleave with another on the same
     * connection. Returns null, not an empty array, when the reply lists no files.
     */
    public synchronized FileDetails[] fileSelectRequest(String memory, String mediaType, boolean multipleSelection,
    												    String startingUri) 
    												throws IOException, FileUIException {
    	checkConnected();
    	byte[] result = null;
        long transId = 0;
        String startingPath = uri2path(startingUri); 
        
        try {
            ConvBEBWriter writer = new ConvBEBWriter();
            transId = writeMessageHeader(writer, FILE_SELECT_METHOD);
            writer.writeString("memory", memory);
            writer.writeString("media_type", mediaType);
            writer.writeBoolean("multiple_selection", multipleSelection);
            writer.writeWString("starting_url", startingPath);
            writer.endStruct();
            result = writer.getData();
        } catch (IOException e){
            // writeRequestError logs the failure and rethrows it, so a null result never reaches
            // sendAndReceive.
            writeRequestError(FILE_SELECT_METHOD,e);
        }
      
        FileDetails[] fileDetail = null; 
        try {
            ConvBEBReader reader = sendAndReceive(result, transId, 0);
            checkStatus(reader.readElement("status").getStringValue());
            reader.readElement("file_list", 16);
            
            Vector detailVector = new Vector();
            // Each FileDetails constructor consumes one whole file_detail. The loop ends when the
            // next element has type code -2, the same code used to close file_list below.
            while (!reader.peekElement().isType(-2)) {
                detailVector.addElement(new FileDetails(reader));
            }
            if (detailVector.size() > 0) {
                fileDetail = new FileDetails[detailVector.size()];
                detailVector.copyInto(fileDetail);
            }
            reader.readElement(
                "file_list", -2);
            reader.readElement(
                "event", -2);
            return fileDetail;
        } catch (ConvBEBException e) {
            // Parse errors are rethrown as IOException carrying the ConvBEBException text. A
            // non-OK status escapes earlier as FileUIException from checkStatus.
            throw new IOException("FileUIConnection: FileSelect failed, " + e);
        }	
    }
   
    
    static final String uri2path(String uri) {
        if (uri == null || uri.length() == 0) {
            return uri;
        }
        
        // convert from 'file:///C:/path/subpath/' to 'C:\path\subpath'
        String path = uri.replace('/', '\\');
        // The trailing separator is dropped before the prefix check. A string without the prefix,
        // such as C:/a/, only has its slashes flipped and ends as C:\a.
        if (path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith(FC_URI_SCHEME.replace('/', '\\'))) {
            path = path.substring(FC_URI_SCHEME.length());
        }
        return path;
    }

    static final String path2uri(String path) {
        // Only the slashes and the prefix change; no trailing slash is added back. A null path
        // throws NullPointerException.
        String uri = path.replace('\\', '/');
        return new StringBuffer(FC_URI_SCHEME).append(uri).toString();
    }

    public void close() {
        super.close();
    }

    private static final void checkStatus(String status) 
		throws FileUIException {
        // The check ignores case, so ok or Ok both pass. Any other status, including null, becomes
        // the FileUIException error code.
        if(!"OK".equalsIgnoreCase(status)) {
            throw new FileUIException(status);
        }
    }

    public static final String VERSION = "1.0";
    public static final String REGISTRY_NAME = "file_ui";
    

    public final long writeMessageHeader(ConvBEBWriter w, String method) 
    								throws IOException {
        w.startStruct("event");
        w.writeMethod("name", method);
        long transId = getNextTransactionId();
        // The cast keeps only the low 16 bits, so 65537 is written as 1. The full value is what
        // the method returns.
        w.writeUShort("trans_id", (short) transId);
        return transId;
    }
    
    private final void writeRequestError(String method, IOException e) throws IOException {
        Log.error("[FileUIConnection.writeRequestError] Failed to create " + method + " request", e);
        throw e;
    }

}
