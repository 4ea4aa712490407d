/* Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolMessage: one received message. */
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage {
    byte[] getData();

    int getLength();
}
