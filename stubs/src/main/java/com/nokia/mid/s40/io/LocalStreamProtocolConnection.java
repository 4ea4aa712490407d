/* Stand-in for the phone's com.nokia.mid.s40.io.LocalStreamProtocolConnection (used through its stream casts). */
package com.nokia.mid.s40.io;

import javax.microedition.io.StreamConnection;

public interface LocalStreamProtocolConnection extends StreamConnection {
}
