/* Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolServerConnection ("localmsg://:<name>"). */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolServerConnection extends Connection {
    /** Blocks until a client opens "localmsg://<name>"; throws once closed. */
    LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}
