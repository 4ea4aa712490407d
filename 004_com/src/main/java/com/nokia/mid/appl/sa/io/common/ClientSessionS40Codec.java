package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.DataException;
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
public abstract class ClientSessionS40Codec implements Runnable {

	private LocalMessageProtocolConnection conn;
    private AbstractServerS40Codec server;
    private String versionNumber;
    /**
     * Subclasses set this to end the session; it is checked after any response has been sent, so
     * the current reply still goes out first.
     */
    protected boolean closeAfterResponse;

    /**
     * Creates a client session.
     * @param conn Message Protocol Connection to the client
     * @param server The server in control of this session.
     */
    public ClientSessionS40Codec(LocalMessageProtocolConnection conn, AbstractServerS40Codec server) {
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
        message) throws IOException, DataException,
        MethodNotRecognizedException;

    /**
     * Each field is nulled after use, so calling this again, as run()'s finally block does after a
     * disconnect, does not close the connection or notify the server twice.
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
        // A null or empty version means negotiation failed and is returned unchanged. Otherwise
        // the server version is appended, e.g. "1.4" and 7 give "1.4.7".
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
        // Synchronized so that sends from other threads cannot interleave with replies from the
        // receive loop.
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
        // A single message object is reused for every receive; only its first getLength() bytes
        // are current.
        LocalMessageProtocolMessage message =
            this.conn.newMessage(null);

        try {
            while (connOpen) {
                try {
                    this.conn.receive(message);

                    Log.note("ClientSession INCOMING", message.getData(),
                               message.getLength());

                    // Before a version is agreed, every other message gets a
                    // ProtocolVersionNotNegotiated error and the session stays open for another
                    // attempt.
                    if (this.versionNumber == null) {
                        // Handshake protocol negotiation
                        String requestedVersion = null;
                        try {
                            parsedElements = CommonMessagesS40Codec.parseCommonMessage
                                (message.getData(), 0, message.getLength());
                            // The method name is matched case-insensitively against the literal.
                            if (parsedElements[0].equalsIgnoreCase("ProtocolVersion")) {
                                requestedVersion = parsedElements[1];
                            }
                        } catch (IllegalArgumentException iae) {
                            requestedVersion = null;
                        }
                        if (requestedVersion == null) {
                            // Not common message or not version request
                            result = CommonMessagesS40Codec.createErrorMessage
                                ("ProtocolVersionNotNegotiated");
                        } else {
                            // A malformed version list throws IllegalArgumentException, which
                            // escapes the loop; the finally block still closes the session.
                            this.versionNumber = CommonMessagesS40Codec.compareVersions
                                (requestedVersion,
                                 this.server.getSupportedVersions());
                            result = CommonMessagesS40Codec.createVersionResponse
                                (getVersionResponseVersion(this.
                                                           versionNumber));
                            // With no common version, the response with an empty version is still
                            // sent before disconnecting.
                            if (this.versionNumber == null) {
                                disconnect = true;
                            }
                        }
                    } else {
                        boolean sendError = false;
                        try {
                            result = this.handleMessage(message);
                        } catch (MethodNotRecognizedException err) {
                            result = CommonMessagesS40Codec.createErrorMessage
                                ("MethodNotRecognized");
                            // An unrecognized method or bad message data ends the session once the
                            // error reply has gone out.
                            disconnect = true;
                        } catch (IOException xee) {
                            sendError = true;
                        } catch (DataException xee) {
                            sendError = true;
                        }
                        if (sendError) {
                            result = CommonMessagesS40Codec.createErrorMessage
                                ("MessageDataError");
                            disconnect = true;
                        }
                    }

                    // A null result from handleMessage sends nothing and skips notifyResponseSent.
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
                        // Nulled so that close() in the finally block only notifies the server.
                        this.conn = null;
                        connOpen = false;
                    }
                } catch (IOException e) {
                    // A receive or send failure ends the loop quietly; the finally block still
                    // runs close().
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
