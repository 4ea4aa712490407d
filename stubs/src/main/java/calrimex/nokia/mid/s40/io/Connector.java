/*
 * Stand-in for the platform's calrimex.nokia.mid.s40.io.Connector, which the library probes for:
 * hands every open to the phone's javax.microedition.io.Connector (where localmsg:// is the hub
 * org.microemu.cldc.localmsg.Connection).
 */
package calrimex.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {
    public static Connection open(String name) throws IOException {
        return javax.microedition.io.Connector.open(name);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        return javax.microedition.io.Connector.open(name, mode, timeouts);
    }
}
