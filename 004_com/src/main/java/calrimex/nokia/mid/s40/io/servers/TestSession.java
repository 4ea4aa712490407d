/*
 * Answers each raw message with a plain text reply. The text "empty" gets "-", and any other text
 * gets "Hello:" followed by its character count; no state is kept between calls.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public class TestSession extends ClientSession {
    public TestSession(LocalMessageProtocolConnection connection, TestServer server) {
        super(connection, server);
    }

    protected byte[] handleMessage(LocalMessageProtocolMessage request) {
        // Decodes with the platform default charset, so the count below is of characters, not
        // bytes.
        String str = new String(request.getData(), 0, request.getLength());
        if (str.equals("empty")) {
            return "-".getBytes();
        } else {
            // For example, "abc" gives the reply Hello:3.
            return new StringBuffer().append("Hello:").append(str.length()).toString().getBytes();
        }
    }
}
