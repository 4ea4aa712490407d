/*
 * Stand-in for the phone's localstream:// protocol (com.nokia.mid.s40.io local stream connections),
 * which MicroEmulator lacks: an in-process hub of byte streams, opened by MicroEmulator's Connector
 * through this class. "localstream://<name>" opens the server end registered under <name> (as the
 * e-mail server's stream session does); opened again while that server is open, it gives a client
 * end, and the server's acceptAndOpen hands out the end linked to it. What one end writes, the
 * other reads; after a close the other end reads what is left, then the end of the stream. As the
 * localmsg hub, it hands each open on to the copy the MIDlet's class loader holds.
 */
package org.microemu.cldc.localstream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.cldc.ClosedConnection;

import com.nokia.mid.s40.io.LocalStreamProtocolConnection;
import com.nokia.mid.s40.io.LocalStreamProtocolServerConnection;

public class Connection implements ClosedConnection {

    private static final Hashtable servers = new Hashtable();

    public javax.microedition.io.Connection open(String name) throws IOException {
        javax.microedition.io.Connection phone = org.microemu.cldc.localmsg.Connection.openInPhone(Connection.class,
                name);
        if (phone != null) {
            return phone;
        }
        if (!name.startsWith("localstream://")) {
            throw new IllegalArgumentException("Invalid address " + name);
        }
        String local = name.substring("localstream://".length());
        synchronized (servers) {
            Server server = (Server) servers.get(local);
            if (server == null) {
                server = new Server(local);
                servers.put(local, server);
                return server;
            }
            Pipe up = new Pipe();
            Pipe down = new Pipe();
            server.offer(new End(up, down));
            return new End(down, up);
        }
    }

    static final class Server implements LocalStreamProtocolServerConnection {

        private final String name;

        private final Vector pending = new Vector();

        private boolean closed;

        Server(String name) {
            this.name = name;
        }

        synchronized void offer(End end) {
            pending.addElement(end);
            notifyAll();
        }

        public synchronized LocalStreamProtocolConnection acceptAndOpen() throws IOException {
            while (pending.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            if (closed) {
                throw new IOException("Closed " + name);
            }
            End end = (End) pending.elementAt(0);
            pending.removeElementAt(0);
            return end;
        }

        public void close() {
            synchronized (servers) {
                if (servers.get(name) == this) {
                    servers.remove(name);
                }
            }
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    /** One direction of a link: bytes written wait here until read. */
    static final class Pipe {

        private byte[] data = new byte[64];

        private int start;

        private int end;

        private boolean closed;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            }
            if (end + len > data.length) {
                byte[] bigger = new byte[Math.max(data.length, 2 * (end - start + len))];
                System.arraycopy(data, start, bigger, 0, end - start);
                end -= start;
                start = 0;
                data = bigger;
            }
            System.arraycopy(b, off, data, end, len);
            end += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (start == end && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            if (start == end) {
                return -1;
            }
            int n = Math.min(len, end - start);
            System.arraycopy(data, start, b, off, n);
            start += n;
            return n;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    static final class End implements LocalStreamProtocolConnection {

        private final Pipe in;

        private final Pipe out;

        End(Pipe in, Pipe out) {
            this.in = in;
            this.out = out;
        }

        public InputStream openInputStream() {
            return new InputStream() {
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : in.read(b, off, len);
                }
            };
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() {
                    out.close();
                }
            };
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
            in.close();
            out.close();
        }
    }
}
