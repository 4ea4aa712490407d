package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Abstract client session at a server side.
 * This class can handle version message, error messages, message sending
 * (to provide synchronized send method) and closing.
 * Sub-classes must provide message handling if version is already negotiated.
 * The handidca client is told about the version of server in the
 * version request (and response).
 */
public abstract class ClientSession implements Runnable {

    private LocalMessageProtocolConnection conn;
    private AbstractServer server;
    private String versionNumber;
    /**
     * Subclasses set this to end the session; it is checked after any response has been sent, so
     * the current reply still goes out before the connection closes.
     */
    protected boolean closeAfterResponse;

    /**
     * Creates a client session.
     * @param conn Message Protocol Connection to the client
     * @param server The server in control of this session.
     */
    public ClientSession(LocalMessageProtocolConnection conn,
                         AbstractServer server) {
        this.conn = conn;
        this.server = server;
        this.versionNumber = null;
        this.closeAfterResponse = false;
    }

    /**
     * Gets the message connection associated with this session.
     * @return MessageProtocolConnection
     */
    public LocalMessageProtocolConnection getConnection() {
        return this.conn;
    }

    /**
     * Gets the negotiated version number.
     * @return version number in use or null if not negotiated.
     */
    public String getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Callback method to handle messages from the client.
     * The version number has been negotiated already.
     * @param message Message from the client.
     * @return Response message to the client or null.
     */
    protected abstract byte[] handleMessage(LocalMessageProtocolMessage
        message) throws IOException, ConvBEBException,
        MethodNotRecognizedException;

    /**
     * Each field is nulled after use, so a second call neither closes the connection twice nor
     * notifies the server twice. This matters because run() may close the connection itself and
     * then reach this method from its finally block.
     */
    protected void close() {
        if (this.conn != null) {
            General.closeLocalMsgConn(this.conn);
            this.conn = null;
        }
        if (this.server != null) {
            this.server.notifySessionClosed(this);
            this.server = null;
        }
    }

    /**
     * Takes a negotiated version number and returns it modified
     * so that it also contains the version number of the server.
     * @param version Version that was negotiated by the handshake protocol.
     * @return Version in form "common.server" where the common is
     *    the results of the handskae negotiation and server is the server
     *    version taken from the server.
     */
    private String getVersionResponseVersion(String version) {
        // A null or empty version means negotiation failed and is passed through unchanged, so the
        // client never sees a bare ".N". Example: "2.3" with server version 1 gives "2.3.1".
        if (version != null && version.length() != 0) {
            return version + "." +
                Long.toString(this.server.getServerVersion());
        } else {
            return version;
        }
    }

    /**
     * This methods is called after version request is handled, error is sent
     * or response to a command other than version request is sent.
     * The default implementation does nothing.
     */
    protected void notifyResponseSent() {}

    /**
     * Sends given data in a synchronized way.
     * @throws IOException
     */
    public synchronized void send(byte[] data, int offset, int length) throws
        IOException {
        // Synchronized so that sends from other threads cannot interleave with replies written by
        // the receive loop.
        this.conn.send(data, offset, length);
    }

    /**
     * Main thread loop.
     */
    public void run() {
        boolean connOpen = true;
        boolean disconnect = false;
        byte[] result = null;

        String[] parsedElements;
        // One message object is reused for every receive, so only the first getLength() bytes of
        // getData() belong to the current message.
        LocalMessageProtocolMessage message =
            this.conn.newMessage(null);

        try {
            while (connOpen) {
                try {
                    this.conn.receive(message);

                    Log.note("ClientSession INCOMING", message.getData(),
                               message.getLength());

                    // Until a version is agreed, only a ProtocolVersion request is accepted. Any
                    // other message gets PROTOCOL_VERSION_NOT_NEGOTIATED, and the session stays
                    // open for a retry.
                    if (this.versionNumber == null) {
                        // Handshake protocol negotiation
                        String requestedVersion = null;
                        try {
                            parsedElements = CommonMessages.parseCommonMessage
                                (message.getData(), 0, message.getLength());
                            if (parsedElements[0].equalsIgnoreCase(CommonMessages.
                                     METHOD_PROTOCOL_VERSION)) {
                                requestedVersion = parsedElements[1];
                            }
                        } catch (IllegalArgumentException iae) {
                            // A message that cannot be parsed is treated like any other
                            // non-version message.
                            requestedVersion = null;
                        }
                        if (requestedVersion == null) {
                            // Not common message or not version request
                            result = CommonMessages.createErrorMessage
                                (CommonMessages
                                 .PROTOCOL_VERSION_NOT_NEGOTIATED);
                        } else {
                            // A malformed version list throws IllegalArgumentException, which is
                            // not caught here. It leaves through the RuntimeException path, and
                            // the finally block closes the session.
                            this.versionNumber = CommonMessages.compareVersions
                                (requestedVersion,
                                 this.server.getSupportedVersions());
                            result = CommonMessages.createVersionResponse
                                (getVersionResponseVersion(this.
                                                           versionNumber));
                            // With no common version, the response still goes out, carrying an
                            // empty version string, before the session disconnects.
                            if (this.versionNumber == null) {
                                disconnect = true;
                            }
                        }
                    } else {
                        boolean sendError = false;
                        try {
                            result = this.handleMessage(message);
                        } catch (MethodNotRecognizedException err) {
                            result = CommonMessages.createErrorMessage
                                (CommonMessages.METHOD_NOT_RECOGNIZED);
                            // An unknown method or a data error ends the session once the error
                            // reply has been sent.
                            disconnect = true;
                        } catch (IOException xee) {
                            sendError = true;
                        } catch (ConvBEBException xee) {
                            sendError = true;
                        }
                        if (sendError) {
                            result = CommonMessages.createErrorMessage
                                (CommonMessages.MESSAGE_DATA_ERROR);
                            disconnect = true;
                        }
                    }

                    // handleMessage may return null; then nothing is sent and notifyResponseSent
                    // is not called.
                    if (result != null) {
                        this.send(result, 0, result.length);
                        Log.note("ClientSession OUTGOING", result,
                                   result.length);
                        result = null;
                        notifyResponseSent();
                    }
                    if (this.closeAfterResponse) {
                        disconnect = true;
                    }
                    if (disconnect) {
                        ( (Connection) this.conn).close();
                        // Nulled so that close() in the finally block skips the connection but
                        // still notifies the server.
                        this.conn = null;
                        connOpen = false;
                    }
                } catch (IOException e) {
                    // A receive or send failure ends the loop quietly; the finally block still
                    // releases the session.
                    connOpen = false;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } finally {
            this.close();
        }
    }
}
