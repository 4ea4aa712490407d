/*
 * Test endpoint: registers under its local name with the base server, passes MAX_CONNS of 2 in the
 * constructor, and opens a TestSession for each connection.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

public class TestServer extends AbstractServer {
    public static final String LOCAL_NAME = "nokia.testservice";

    public static final int MAX_CONNS = 2;

    public static final String SUPPORTED_VERSIONS = "1.0";

    public static final long SERVER_VERSION = 0x00000001;

    public TestServer() {
        super(LOCAL_NAME, SUPPORTED_VERSIONS, MAX_CONNS, SERVER_VERSION);
    }

    public ClientSession createNewSession(LocalMessageProtocolConnection connection) {
        return new TestSession(connection, this);
    }
}
