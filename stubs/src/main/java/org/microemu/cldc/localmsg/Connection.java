/*
 * Stand-in for the phone's localmsg:// protocol (com.nokia.mid.s40.io message connections), which
 * MicroEmulator lacks: an in-process hub. MicroEmulator's Connector opens "localmsg" through this
 * class. "localmsg://:<name>" opens a server end registered under <name>; "localmsg://<name>"
 * opens a client end linked to a new end that the server's acceptAndOpen hands out. Each send
 * delivers one whole message to the other end's queue; receive waits for one. After a close the
 * other end reads what is queued, then gets an IOException. registerWithServiceRegistry keeps the
 * server's entry in the hub's table of registered services (registered()).
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

public class Connection implements ClosedConnection {

    private static final Hashtable servers = new Hashtable();

    private static final Hashtable registered = new Hashtable();

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("localmsg://")) {
            throw new IllegalArgumentException("Invalid address " + name);
        }
        String local = name.substring("localmsg://".length());
        synchronized (servers) {
            if (local.startsWith(":")) {
                local = local.substring(1);
                if (servers.containsKey(local)) {
                    throw new IOException("Name in use: " + local);
                }
                Server server = new Server(local);
                servers.put(local, server);
                return server;
            }
            Server server = (Server) servers.get(local);
            if (server == null) {
                throw new ConnectionNotFoundException("No server " + local);
            }
            End client = new End();
            End peer = new End();
            client.peer = peer;
            peer.peer = client;
            server.offer(peer);
            return client;
        }
    }

    /** The services registered with registerWithServiceRegistry: local name to its versions. */
    public static Hashtable registered() {
        return registered;
    }

    static final class Server implements LocalMessageProtocolServerConnection, ServiceArchitectureServerConnection {

        private final String name;

        private final Vector pending = new Vector();

        private boolean closed;

        Server(String name) {
            this.name = name;
        }

        synchronized void offer(End end) throws IOException {
            if (closed) {
                throw new ConnectionNotFoundException("Closed " + name);
            }
            pending.addElement(end);
            notifyAll();
        }

        public synchronized LocalMessageProtocolConnection acceptAndOpen() throws IOException {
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

        public void registerWithServiceRegistry(String localName, String supportedVersions, String instanceId,
                byte[] serviceDescription) throws IOException {
            registered.put(localName, supportedVersions);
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

    static final class End implements LocalMessageProtocolConnection {

        End peer;

        private final Vector inbox = new Vector();

        private boolean closed;

        public LocalMessageProtocolMessage newMessage(byte[] data) {
            Message message = new Message();
            message.data = data == null ? new byte[0] : data;
            message.length = message.data.length;
            return message;
        }

        public void receive(LocalMessageProtocolMessage message) throws IOException {
            byte[] next;
            synchronized (this) {
                while (inbox.isEmpty() && !closed && !peer.closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted");
                    }
                }
                if (closed || inbox.isEmpty()) {
                    throw new IOException("Connection closed");
                }
                next = (byte[]) inbox.elementAt(0);
                inbox.removeElementAt(0);
            }
            ((Message) message).data = next;
            ((Message) message).length = next.length;
        }

        public void send(byte[] data, int offset, int length) throws IOException {
            if (closed || peer.closed) {
                throw new IOException("Connection closed");
            }
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            synchronized (peer) {
                peer.inbox.addElement(copy);
                peer.notifyAll();
            }
        }

        public void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            synchronized (peer) {
                peer.notifyAll();
            }
        }
    }

    static final class Message implements LocalMessageProtocolMessage {
        byte[] data;

        int length;

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }
    }
}
