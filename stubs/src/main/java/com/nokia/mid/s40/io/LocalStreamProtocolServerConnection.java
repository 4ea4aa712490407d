/* Stand-in for the phone's com.nokia.mid.s40.io.LocalStreamProtocolServerConnection. */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalStreamProtocolServerConnection extends Connection {
    LocalStreamProtocolConnection acceptAndOpen() throws IOException;
}
