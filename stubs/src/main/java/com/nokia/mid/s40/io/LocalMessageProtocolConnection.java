/*
 * Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolConnection: one end of a
 * localmsg:// link (see org.microemu.cldc.localmsg.Connection, the in-process hub).
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {
    LocalMessageProtocolMessage newMessage(byte[] data);

    /** Blocks for one whole message and fills message with it; throws once the link is closed. */
    void receive(LocalMessageProtocolMessage message) throws IOException;

    void send(byte[] data, int offset, int length) throws IOException;
}
