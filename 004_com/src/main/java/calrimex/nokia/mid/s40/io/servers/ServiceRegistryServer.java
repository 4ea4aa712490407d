/*
 * Registers the service-registry endpoint with the base server under its local name and gives each
 * new connection its own ServiceRegistrySession.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

public class ServiceRegistryServer extends AbstractServer {
    public static final String LOCAL_NAME = "nokia.sa.service-registry";

    public static final String SUPPORTED_VERSIONS = "1.0";

    public static final long SERVER_VERSION = 0x00000001;

    public ServiceRegistryServer() {
        // Passes -1 in the argument position where TestServer passes its MAX_CONNS value.
        super(LOCAL_NAME, SUPPORTED_VERSIONS, -1, SERVER_VERSION);
    }

    public ClientSession createNewSession(LocalMessageProtocolConnection connection) {
        return new ServiceRegistrySession(connection, this);
    }
}
