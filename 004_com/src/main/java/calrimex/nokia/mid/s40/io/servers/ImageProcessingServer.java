/*
 * Accepts local message protocol connections under one local name, and after opening also
 * registers itself in the service registry under another name. Each connection gets its own
 * session, and all sessions share one job handler.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

public class ImageProcessingServer extends AbstractServer {

    // internal properties
    private static final boolean USE_SERVICE_REGISTRY = true;
    private static final String REGISTRY_NAME = "ImageProcessing";
    private static final String LOCAL_NAME  = "nokia.sa.image-processing";
    
    // Published properties
    public static final String SUPPORTED_VERSIONS = "1.0";
    public static final long SERVER_VERSION = 1;
    
    public ImageProcessingServer(){

        // construct using full parameter list.
        super(LOCAL_NAME, SUPPORTED_VERSIONS, -1, SERVER_VERSION);
    }

    /**
     * A new session is created for each incoming connection and is bound to this server.
     */
    public ClientSession createNewSession(LocalMessageProtocolConnection lmpConnection) {
        return new ImageProcessingSession(lmpConnection, this);
    }

    public void open() throws IOException {
        // Registration follows the base open, so it is skipped if that open throws.
        super.open();
        if (USE_SERVICE_REGISTRY) {
            registerServiceDirectly(REGISTRY_NAME, null, null);
        }
    }

    public void close() throws IOException{
        super.close();
    }


}
