/*
 * Registers the phonebook service with its base server under the local name nokia.phonebook, with
 * version pattern 1.0, MAX_CONNS of 2 and server version 1. It creates a PhonebookSession for each
 * incoming connection, and all of them share the single Phonebook store.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.AbstractServer2;
import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

public class PhonebookServer extends AbstractServer2 {

    public static final String LOCAL_NAME = "nokia.phonebook";

    public static final String SUPPORTED_VERSIONS = "1.0";

    public static final int MAX_CONNS = 2;

    public static final long SERVER_VERSION = 1;

    public PhonebookServer() {
        super(PhonebookServer.LOCAL_NAME,
            PhonebookServer.SUPPORTED_VERSIONS, PhonebookServer.MAX_CONNS, PhonebookServer.SERVER_VERSION);
    }

    public ClientSession2 createNewSession(LocalMessageProtocolConnection connection) {
        return new PhonebookSession(connection, this);
    }
}
