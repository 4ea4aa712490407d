/*
 * Registers a status service under the local name nokia.ui-status, accepting versions that match
 * 1.[0-2]. It passes -1 where PhonebookServer passes its connection cap, and gives each connection
 * a new ProfileSession.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

public class ProfileServer extends AbstractServer {

    public static final String LOCAL_NAME = "nokia.ui-status";

    public static final String SUPPORTED_VERSIONS = "1.[0-2]";

    public static final long SERVER_VERSION = 1;

    public ProfileServer() {
        super(ProfileServer.LOCAL_NAME,
            ProfileServer.SUPPORTED_VERSIONS, -1, ProfileServer.SERVER_VERSION);
    }

    public ClientSession createNewSession(LocalMessageProtocolConnection connection) {
        return new ProfileSession(connection, this);
    }
}
