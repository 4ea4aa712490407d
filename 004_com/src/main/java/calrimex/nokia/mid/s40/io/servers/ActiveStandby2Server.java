package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

public class ActiveStandby2Server extends AbstractServer {

    /**
     * The name of the service.
     */
    public static final String LOCAL_NAME = "nokia.active-standby";

    /**
     * The supported versions of the service.
     */
    public static final String SUPPORTED_VERSIONS = "2.0";

    /**
     * The version of the service (internal version).
     */
    public static final long SERVER_VERSION = 1l;

    /**
     * Uses the same LOCAL_NAME and versions as ActiveStandbyServer.
     */
    public ActiveStandby2Server() {
        super(LOCAL_NAME, SUPPORTED_VERSIONS, -1, SERVER_VERSION);
    }

    /**
     * Every connection gets its own session; all sessions share the ActiveStandby2Data singleton.
     */
    public ClientSession createNewSession(LocalMessageProtocolConnection source) {
        return new ActiveStandby2Session(source, this);
    }
}
