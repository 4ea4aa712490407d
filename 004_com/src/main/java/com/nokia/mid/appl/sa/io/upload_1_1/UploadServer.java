package com.nokia.mid.appl.sa.io.upload_1_1;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.util.Vector;

/**
 * Upload API server connection class.
 * <p>
 * Upload server application must implement this class, call sendPropertiesNotification()
 * method when needed, and notifyParameters() method from the subclass shall respond
 * if the request is acceptable, and can acquire the requested parameters,
 * otherwise the request is treated as failed by the requesting MIDlet.
 *
 *
 */
public abstract class UploadServer extends AbstractServer {

    public static final String VERSION = "1.0";

    /**
     * Constructor
     *
     * @param applicationName String Application this server is part of
     * @param timeout long Timeout value
     */
    public UploadServer(String applicationName, long timeout) {
        super(applicationName, VERSION, 1,
                timeout);
    }

    /**
     * A separate notify method for each individual interface
     */
    protected abstract boolean notifyParameters(UploadParameters p);

    /**
     * Sends non-standard attributes (public and private URI) of a media file to
     * the requesting MIDlet.
     * 
     * @param privateURI String internal/local URI of the media file
     * @param publicURI String public/remote URI of the media file
     * @param account_info user account details
     * @param post_info post status details
     */
    public boolean sendPropertiesNotification(String privateURI,
            String publicURI,AccountInfo account_info, PostInfo post_info) {
        Log.note("[UploadServer.sendPropertiesNotification] starts.");

        // there should be only one connection:
        Vector sessions = getSessions();
        // Only the first session is notified; with no connected client nothing is sent and false
        // is returned.
        if (sessions.size() == 0) {
            Log.error("[UploadServer.sendPropertiesNotification] no sessions to notify");
            return false;
        }

        // Sessions are created by createNewSession below as UploadServerConnection objects, which
        // this cast relies on.
        UploadServerConnection conn = (UploadServerConnection)sessions.elementAt(0);
        if (conn == null) {
            Log.note("[UploadServer.sendPropertiesNotification] conn is NULL!");
            return false;
        }
        // Both info objects are read by the connection without a null check, so callers must pass
        // non-null ones.
        return conn.sendPropertiesNotification(privateURI, publicURI, account_info, post_info);
    }

    /**
     * Sets the client ID to be sent in the notification(s)
     *
     * @param clientID String Client ID
     */
    void setClientId(String clientID) {
        // there should be only one connection:
        Vector sessions = getSessions();
        // With no session the ID is dropped, not kept for a later connection.
        if (sessions.size() == 0) {
            return;
        }

        UploadServerConnection conn = (UploadServerConnection)sessions.elementAt(0);
        conn.setClientId(clientID);
    }

    /**
     * Each session gets this server, so accepted SendParams messages reach notifyParameters.
     */
    public ClientSession createNewSession(LocalMessageProtocolConnection conn) {
        return new UploadServerConnection(conn, this);
    }
}
