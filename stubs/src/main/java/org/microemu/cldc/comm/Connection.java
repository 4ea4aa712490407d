/*
 * Stand-in for the phone's serial and infrared ports (MIDP 2.0 "comm:" connections,
 * CommConnection): MicroEmulator has none. "comm:<port>[;options]" (IR0, COM0, ...) links the port
 * to a peer on this machine: a TCP connection to 127.0.0.1 at the port named by the system
 * property comm.<port>.peer (default 5300), what a PC suite on the other side of the link would
 * be. The peer reads what the phone writes and writes what the phone reads; a port with no peer
 * listening fails to open, as a link with no device in reach does.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements CommConnection, ClosedConnection {

    private Socket link;

    private int baudRate = 115200;

    /** The emulator makes one instance per Connector.open and opens it with the URL. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("comm:")) {
            throw new IllegalArgumentException("Invalid address " + name);
        }
        int options = name.indexOf(';');
        String port = name.substring("comm:".length(), options < 0 ? name.length() : options);
        link = new Socket("127.0.0.1", Integer.getInteger("comm." + port + ".peer", 5300).intValue());
        return this;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public InputStream openInputStream() throws IOException {
        return link.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return link.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        link.close();
    }
}
