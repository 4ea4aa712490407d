/*
 * Binds the service registry to the local name "nokia.sa.service-registry", advertising protocol
 * versions 1.0 and 2.0, and builds one ServiceRegistry2Session per incoming connection; every
 * session works on the same ServiceRegistry2 singleton.
 */
package calrimex.nokia.mid.s40.io.servers.serviceregistry2;

import com.nokia.mid.appl.sa.io.common.AbstractServer2;
import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

/**
 * ClientServer implementation for Service Registry
 */
public class ServiceRegistry2Server extends AbstractServer2 {

    public static final String LOCAL_NAME = "nokia.sa.service-registry";
    public static final String SUPPORTED_VERSIONS = "1.0,2.0";
    public static final long SERVER_VERSION = 1L;


    public ServiceRegistry2Server() {
        super(LOCAL_NAME, SUPPORTED_VERSIONS, -1, SERVER_VERSION);
    }

    public ClientSession2 createNewSession(LocalMessageProtocolConnection connection) {
        return new ServiceRegistry2Session(connection, this);
    }


}
