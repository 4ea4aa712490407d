/*
 * Stand-in for the phone's localmsg:// protocol (com.nokia.mid.s40.io message connections), which
 * MicroEmulator lacks: an in-process hub. MicroEmulator's Connector opens "localmsg" through this
 * class. "localmsg://:<name>" opens a server end registered under <name>; "localmsg://<name>"
 * opens a client end linked to a new end that the server's acceptAndOpen hands out. Each send
 * delivers one whole message to the other end's queue; receive waits for one. After a close the
 * other end reads what is queued, then gets an IOException. registerWithServiceRegistry keeps the
 * server's entry in the hub's table of registered services (registered()).
 * MicroEmulator's MIDlet class loader holds its own copy of com.nokia.mid.s40.io (it loads every
 * class outside java and javax itself), so this class, opened by the emulator's Connector, hands
 * each open on to the copy of the hub that the MIDlet's loader holds: the ends it returns then
 * implement the interfaces the MIDlet casts to, and all ends meet in that one hub. On the way it
 * has the MIDlet's loader take the phone's SAX classes (org.xml.sax) from the host (SAX below).
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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
        javax.microedition.io.Connection phone = openInPhone(Connection.class, name);
        if (phone != null) {
            return phone;
        }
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

    /**
     * The phone's SAX classes (JSR-172, a system package there) that the services' data classes
     * use: the MIDlet's class loader is told to take them from the host, as it does javax.*, so
     * they meet the host's javax.xml.parsers (it cannot rewrite the JDK's own class files).
     */
    private static final String[] SAX = {"org.xml.sax.helpers.DefaultHandler", "org.xml.sax.Attributes",
        "org.xml.sax.InputSource", "org.xml.sax.SAXException"};

    private static ClassLoader phoneLoader;

    private static final Hashtable phoneOpens = new Hashtable();

    /**
     * Opens name with the copy of the handler class hub that the running MIDlet's class loader
     * holds, where that is another copy; else returns null (the MIDlet runs on the system class
     * loader, or no MIDlet class loader is made). Through a method handle: reflective calls past the
     * JDK's inflation threshold would make MicroEmulator's class loader define JDK internals.
     */
    public static javax.microedition.io.Connection openInPhone(Class hub, String name) throws IOException {
        MethodHandle open = phoneOpen(hub);
        if (open == null) {
            return null;
        }
        try {
            return (javax.microedition.io.Connection) open.invokeWithArguments(new Object[] {name});
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }

    private static synchronized MethodHandle phoneOpen(Class hub) {
        try {
            ClassLoader loader = (ClassLoader) Class.forName("org.microemu.app.util.MIDletResourceLoader")
                    .getField("classLoader").get(null);
            if (loader == null || loader == hub.getClassLoader()) {
                return null;
            }
            if (loader != phoneLoader) {
                phoneLoader = loader;
                phoneOpens.clear();
                for (int i = 0; i < SAX.length; i++) {
                    loader.getClass().getMethod("disableClassPreporcessing", new Class[] {String.class})
                            .invoke(loader, new Object[] {SAX[i]});
                }
            }
            MethodHandle open = (MethodHandle) phoneOpens.get(hub.getName());
            Class copy = open != null ? null : Class.forName(hub.getName(), true, loader);
            if (copy != null && copy != hub) {
                open = MethodHandles.publicLookup().findVirtual(copy, "open",
                        MethodType.methodType(javax.microedition.io.Connection.class, String.class))
                        .bindTo(copy.newInstance());
                phoneOpens.put(hub.getName(), open);
            }
            return open;
        } catch (Exception e) {
            // no MicroEmulator application around this hub
            return null;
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
