package com.nokia.mid.appl.sa.io;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

import calrimex.nokia.mid.s40.io.Connector;

/**
 * Class containing service connectivity.
 */
public abstract class ServiceConnection implements java.lang.Runnable {
    /**
     * Time in milliseconds to wait for a response or an event.
     */
    public static final long TIMEOUT = 5000L;

    private String uri;
    private String metadataEncoding;
    private byte[] metadata;
    private String versions;
    private String version;
    private double protocolVersion;
    private LocalMessageProtocolConnection conn;
    private String[] eventMethods;
    /**
     * Guards the response hand-off between the receiver thread and the requesting thread:
     * respMethod, respReader and the two receive errors.
     */
    protected Object requestMutex;
    /**
     * Serialises close() with the receiver's check of conn before it queues an event.
     */
    private Object closeMutex;
    private String respMethod;
    protected ConvBEBReader respReader;
    private IOException receiveIOError;
    private ConvBEBException receiveConvBEBError;
    private EventNotifier eventNotifier;

    /**
     * Constructor.
     *
     * @param uri      The protocol's URI.
     * @param versions The value of the optional "versions" element.
     *                 May be null.
     */
    protected ServiceConnection(String uri, String versions) {
        this(uri, versions, null);
    }

    /**
     * Constructor.
     *
     * @param uri          The protocol's URI.
     * @param versions     The value of the optional "versions" element.
     *                     May be null.
     * @param eventMethods The optional "event_methods"
     *                     element. Any incoming event with any of these methods
     *                     is passed to the handleEvent() method.
     *                     May be null.
     */
    protected ServiceConnection(String uri, String versions, String[] eventMethods) {
        setUri(uri);
        this.versions = versions;
        this.eventMethods = eventMethods;
        init();
    }

// =============================================================================

    /**
     * Performs a service lookup.
     *
     * @param serviceName    Name of the service to look up
     * @param serviceDomain  Domain of the service to look up
     *
     * @throws IOException If lookup failes.
     */
    protected void lookupService(String serviceName, String serviceDomain)
            throws IOException {
        ServiceRegistryConnection serviceReg = null;
        try {
            // The registry connection is closed in finally, whether or not the lookup succeeds.
            serviceReg = ServiceRegistryConnection.openConnection();
            ServiceData[] services =
                    serviceReg.discoverServices(serviceName, serviceDomain,
                    null, null, null, 1);
            if (services == null) {
            	Log.note("[ServiceConnection.lookupService] service '" + serviceName
                        + "' not found");
                throw new IOException(serviceName + " service not found");
            }
            // Only the first returned service is used. Its URI replaces the one given to the
            // constructor.
            ServiceData serviceData = services[0];
            setUri(serviceData.uri);
            metadataEncoding = serviceData.metadataEncoding;
            metadata = serviceData.metadata;
        } finally {
            if (serviceReg != null) {
                serviceReg.close();
            }
        }
    }

// =============================================================================

    /**
     * Sets the "event_methods" element.
     * @param eventMethods    The value. May be null.
     *                        Note that the caller is responsible of making sure
     *                        that there are no duplicate entries in the array.
     */
    protected void setEventMethods(String[] eventMethods) {
        this.eventMethods = eventMethods;
    }

// =============================================================================

    /**
     * Adds an event method.
     *
     * @param eventMethod The event method to be added.
     * @return            true if the event method was added, false if the
     *                    specified event method was already present.
     */
    protected boolean addEventMethod(String eventMethod) {
        if (eventMethods == null) {
            // Methods are compared ignoring case. A duplicate leaves the array unchanged and
            // returns false.
            eventMethods = new String[] { eventMethod };
            return true;
        } else {
            for (int i = 0; i < eventMethods.length; i++) {
                if (eventMethod.equalsIgnoreCase(eventMethods[i])) {
                    return false;
                }
            }
            // A new array is built and swapped in rather than changing the existing one.
            String[] tmpMethods = new String[eventMethods.length + 1];
            System.arraycopy(eventMethods, 0, tmpMethods, 0,
                    eventMethods.length);
            tmpMethods[eventMethods.length] = eventMethod;
            eventMethods = tmpMethods;
            return true;
        }
    }

// =============================================================================

    /**
     * Removes an event method.
     *
     * @param eventMethod The event method to be removed.
     * @return            true if the event method was removed, false if the
     *                    specified event method was not found.
     */
    protected boolean removeEventMethod(String eventMethod) {
        if (eventMethods == null) {
            return false;
        } else {
            int i;
            for (i = 0; i < eventMethods.length; i++) {
                if (eventMethod.equalsIgnoreCase(eventMethods[i])) {
                    if (eventMethods.length == 1) {
                        eventMethods = null;
                    } else {
                        // Moves the first entry into the removed slot, then drops slot 0, so order
                        // is not kept. Removing c from a,b,c gives b,a.
                        eventMethods[i] = eventMethods[0];
                        String[] tmpMethods = new String[eventMethods.length - 1];
                        System.arraycopy(eventMethods, 1, tmpMethods, 0,
                                tmpMethods.length);
                        eventMethods = tmpMethods;
                    }
                    return true;
                }
            }
            return false;
        }
    }

// =============================================================================

    private final void init() {
        // Clears any leftover response state. Runs at construction and again on each open().
        closeMutex = new Object();
        requestMutex = new Object();
        respReader = null;
        respMethod = null;
        receiveIOError = null;
        receiveConvBEBError = null;
    }

// =============================================================================

    /**
     * Sets the protocol's URI.
     *
     * @param uri The URI.
     */
    protected void setUri(String uri) {
        this.uri = uri;
    }

// =============================================================================

    /**
     * Opens the service connection. Performs version
     * negotiation if the "versions" element was given.
     *
     * @throws IOException If an I/O error occurs or if
     *                     no protocol version was found.
     */
    protected synchronized void open() throws IOException {
        // Calling open() on an open connection does nothing, and no second receiver thread is
        // started.
        if (conn != null) {
            // Already open
            return;
        }
        init();
        try {
            // Uses the calrimex Connector when that class is present, otherwise
            // General.openLocalMsgConn.
            Class.forName("calrimex.nokia.mid.s40.io.Connector");
            conn = (LocalMessageProtocolConnection)Connector.open(uri,
                    3, true);
        } catch (ClassNotFoundException e) {
            conn = General.openLocalMsgConn(uri);
        }
        if (versions != null) {
            try {
                version = CommonMessages.negotiateVersion(conn, versions);
            } catch (IOException e) {
                close();
                throw e;
            }
            if (version == null) {
                // A failed negotiation closes the connection before throwing, so the caller is
                // left disconnected.
                close();
                throw new IOException("no supported protocol version found");
            }

            // Convert the full version string to a double value,
            // ie. "1.2.3" -> 1.2.
            int pos = version.indexOf('.');
            // The second dot marks the cut. "2.1" and "2" have none and are parsed whole, as 2.1
            // and 2.0.
            pos = version.indexOf('.', pos + 1);
            if (pos != -1) {
                version = version.substring(0, pos);
            }
            protocolVersion = Double.parseDouble(version);
        }
        // The receiver thread runs until conn becomes null.
        new Thread(this).start();
    }

// =============================================================================

    /**
     * Returns the full version, ie. the version string acquired
     * in version negotiation. For 2.1.4, this would be "2.1.4".
     * This method can only be called successfully after having
     * called open().
     * @return The protocol version.
     */
    public final String getFullVersion() {
        return version;
    }

// =============================================================================

    /**
     * Returns the floating point protocol version, ie. the version
     * number, acquired in version negotiation. For 2.1.4, this would be 2.1.
     * This method can only be called successfully after having
     * called open().
     * @return The protocol version.
     */
    public final double getProtocolVersion() {
        return protocolVersion;
    }

// =============================================================================

    /**
     * Closes the service connection, if any.
     */
    protected void close() {
        synchronized (closeMutex) {
            // Clearing respMethod and notifying wakes any thread waiting in sendAndReceive or in
            // the receiver's hand-off wait.
            if (conn != null) {
                General.closeLocalMsgConn(conn);
                conn = null;
                synchronized (requestMutex) {
                    respMethod = null;
                    requestMutex.notifyAll();
                }
            }
            if (eventNotifier != null) {
                // Stops the event thread. Events still queued are not delivered.
                eventNotifier.end();
                eventNotifier = null;
            }
        }
    }

// =============================================================================

    /**
     * Tells whether a connection is open.
     *
     * @return True iff an open connection exists.
     */
    protected boolean isConnected() {
        return conn != null;
    }

// =============================================================================

    /**
     * Throws an IOException if not connected.
     *
     * @throws IOException If not connected.
     */
    protected void checkConnected() throws IOException {
        if (!isConnected()) {
            throw new IOException("Connection closed");
        }
    }

// =============================================================================

    /**
     * Sends bytes over the service connection.
     *
     * @param bytes    The bytes to be sent.
     *
     * @throws IOException If an I/O error occurs.
     */
    protected void send(byte[] bytes) throws IOException {
        send(bytes, 0, bytes.length);
    }

// =============================================================================

    /**
     * Sends bytes over the service connection.
     *
     * @param bytes      The bytes to be sent.
     * @param offset     The offset in the bytes buffer.
     * @param length     The length in the bytes buffer.
     *
     * @throws IOException If an I/O error occurs.
     */
    protected void send(byte[] bytes, int offset, int length)
            throws IOException {
        checkConnected();
        Log.note("ServiceConnection SEND", bytes, length);
        conn.send(bytes, offset, length);
    }

// =============================================================================

    /**
     * Sends bytes and waits for the response containing the given method name.
     *
     * @param respMethod The method name in the response.
     * @param bytes      The bytes to be sent.
     *
     * @throws IOException If an I/O error occurs.
     *
     * @return The response reader.
     */
    protected ConvBEBReader sendAndReceive(String respMethod, byte[] bytes)
            throws IOException, ConvBEBException {

        send(bytes);
        // Only the next non-event message is taken as the response. A different method name
        // reaches the caller as a ConvBEBException.
        this.respMethod = respMethod;
        try {
            // Waits at most TIMEOUT ms for the receiver to deliver a reader or an error.
            requestMutex.wait(TIMEOUT);
        } catch (InterruptedException ie) {
        }
        try {
            // Nothing arrived: a closed connection throws "Connection closed", and an open one
            // reports a receive timeout.
            if (respReader == null && receiveIOError == null
                    && receiveConvBEBError == null) {
                checkConnected();
                receiveIOError = new IOException("Receive timeout");
            }
            if (receiveConvBEBError != null) {
                throw receiveConvBEBError;
            }
            if (receiveIOError != null) {
                throw receiveIOError;
            }
            // The caller should call responseHandled() when done with the reader. Until then the
            // receiver thread waits up to TIMEOUT before taking more messages.
            return respReader;
        } finally {
            // Response state is cleared on every exit so the next request starts clean.
            respReader = null;
            receiveConvBEBError = null;
            receiveIOError = null;
        }
    }

// =============================================================================

    /**
     * Called when a response is handled.
     */
    protected void responseHandled() {
        // Releases the receiver thread from its wait after a delivered response.
        respMethod = null;
        requestMutex.notifyAll();
    }

// =============================================================================

    /**
     * Handles incoming messages.
     */
    public void run() {
        LocalMessageProtocolMessage recvMsg = null;
        while (conn != null) {
            // The message object is reused across receives. addEvent copies event bytes so reuse
            // does not overwrite them.
            if (recvMsg == null) {
                // Create a new message
                recvMsg = conn.newMessage(null);
            }
            try {
                conn.receive(recvMsg);
                Log.note("ServiceConnection RECV", recvMsg.getData(),
                        recvMsg.getLength());
                ConvBEBReader r = new ConvBEBReader(recvMsg.getData(), 0,
                    recvMsg.getLength());
                r.readElement("event", 14);
                String methodName = r.readElement("name")
                    .getMethodValue();

                synchronized (closeMutex) {
                    // Checked under closeMutex so that once close() has run, no event is queued
                    // and the loop ends.
                    if (conn == null) {
                        // Connection handler has been closed
                        break;
                    }
                    // Event methods go to the notifier thread, created on the first event, and
                    // never reach a waiting request.
                    if (eventMethods != null && isEventMessage(methodName)) {
                        if (eventNotifier == null) {
                            eventNotifier = new EventNotifier();
                            new Thread(eventNotifier).start();
                        }
                        eventNotifier.addEvent(recvMsg);
                        continue;
                    }
                }
                synchronized (requestMutex) {
                    // A message that is neither an event nor an awaited response is dropped.
                    if (respMethod != null) {
                        if (!respMethod.equalsIgnoreCase(methodName)) {
                            throw new ConvBEBException(
                                "[ServiceConnection.run] Invalid method name '"
                                + methodName + "', should have been '"
                                + respMethod + "'");
                        }
                        respReader = r;
                        requestMutex.notifyAll();
                        if (conn != null) {
                            // Wait until the UI thread has finished handling
                            // the response
                            try {
                                // Holds off the next receive until responseHandled() or TIMEOUT,
                                // so respReader is not replaced while the caller reads it.
                                requestMutex.wait(TIMEOUT);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            } catch (ConvBEBException cbex) {
                // Errors are handed to the waiting request the same way as a response, and the
                // loop then keeps receiving.
                synchronized (requestMutex) {
                    if (respMethod == null) {
                        continue;
                    }
                    receiveConvBEBError = cbex;
                    requestMutex.notifyAll();
                    // Wait until the UI thread has finished handling
                    // the response
                    try {
                        requestMutex.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException ioex) {
                synchronized (requestMutex) {
                    receiveIOError = ioex;
                    requestMutex.notifyAll();
                    // Wait until the UI thread has finished handling
                    // the response
                    try {
                        requestMutex.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception ex) {
                synchronized (requestMutex) {
                    // Any other exception is wrapped as an IOException for the requester.
                    receiveIOError = new IOException(ex.toString());
                    requestMutex.notifyAll();
                    // Wait until the UI thread has finished handling
                    // the response
                    try {
                        requestMutex.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

// =============================================================================

    /**
     * Handles an incoming event.
     * <br>
     * The default implementation does nothing.
     *
     * @param event The bytes received in the event message.
     *
     * @throws IOException    If an I/O error occurs.
     * @throws ConvBEBException If the operation fails, for example, due to a
     *                        corrupt CBE/B message.
     */
    protected void handleEvent(byte[] event) throws IOException,
            ConvBEBException {
    }

// =============================================================================

    private final boolean isEventMessage(String methodName)
            throws IOException, ConvBEBException {
        for (int i = 0; i < eventMethods.length; i++) {
            if (eventMethods[i].equalsIgnoreCase(methodName)) {
                return true;
            }
        }
        return false;
    }

// =============================================================================

    /**
     * Returns the metadata encoding.
     * @return The metadata encoding, or null if no metadata.
     */
    protected final String getMetadataEncoding() {
        return metadataEncoding;
    }

// =============================================================================

    /**
     * Returns the metadata, if any.
     * @return The metadata, or null if no metadata.
     */
    protected final byte[] getMetadata() {
        return metadata;
    }

// =============================================================================

    class EventNotifier implements java.lang.Runnable {
        private Vector eventQueue;
        private boolean operational = true;

        public EventNotifier() {
            eventQueue = new Vector();
        }

        public synchronized void addEvent(LocalMessageProtocolMessage msg) {
            if (operational) {
                // Copies the bytes because the receiver reuses the message. Events added after
                // end() are dropped.
                byte[] eventData = new byte[msg.getLength()];
                System.arraycopy(msg.getData(), 0, eventData, 0,
                        eventData.length);
                eventQueue.addElement(eventData);
                notify();
            }
        }

        public void run() {
            while (operational) {
                synchronized (this) {
                    try {
                        if (eventQueue.size() == 0) {
                            // The timed wait lets the loop notice end() even without a notify.
                            wait(TIMEOUT);
                        }
                    } catch (InterruptedException ie) {
                    }
                }
                // Events are handled in arrival order on this thread.
                while (operational && eventQueue.size() > 0) {
                    byte[] eventData;
                    eventData = (byte[])eventQueue.elementAt(0);
                    eventQueue.removeElementAt(0);
                    try {
                        handleEvent(eventData);
                    } catch (Exception ex) {
                        // Ignore any exceptions thrown in event handlers.
                    }
                }
            }
        }

        public void end() {
            // The flag is set before notifying so the woken loop exits.
            operational = false;
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
