package com.nokia.mid.appl.sa.io.im;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Abstract IM service implementation extending 
 * AbstractServer and implementing ClientHandler.
 * 
 * This class provides a high level API for implementing
 * IM service servers. It handles the service registration
 * and ConvBEB details on application's behalf.
 *
 * The subclasses/applications should extend this class
 * and implement the methods defined in ClientHandler.
 *
 */
public abstract class IMServer extends AbstractServer implements ClientHandler {

    /**
     * Encoding name sent with the registration metadata. The metadata itself is built with
     * ConvBEBWriter.
     */
    private static final String METADATA_ENCODING = "Conv-BEB";

    /**
     * Event values passed to notifyEvent. Each nonzero value is a distinct bit, so events can be
     * combined with OR. ALL is zero, matching the subscription mask that accepts every event.
     */
    public static final int ALL = 0;
    public static final int SYNC_STARTED = 1;
    public static final int SYNC_COMPLETE = 2;
    public static final int LOGGED_OUT = 4;
    public static final int LOGGED_IN = 8;
    public static final int LOGGING_IN = 16;
    public static final int LOGGING_OUT = 32;

    public static final String VERSION = "1.0";

    /**
     * The local name joins vendor and serviceName with a dot, e.g. "vendor" and "im" give
     * "vendor.im".
     */
    public IMServer( final String vendor, final String serviceName, long timeout) {
        super(vendor + '.' + serviceName, VERSION, -1, timeout);
        Log.note("[IMServer.IMServer] server version " + VERSION);
        if (vendor == null || serviceName == null) {
            throw new NullPointerException();
        }
    }

    /**
     * The superclass must be opened before registering. The registration uses the local name plus
     * metadata holding one "client_id" string.
     */
    public void open() throws IOException {
        // Opens the super (attaches to the session dispatcher)
        super.open();

        // The metadata holds a single element, client_id, taken from getPhonebookClientId.
        ConvBEBWriter w = new ConvBEBWriter();
        w.writeString("client_id", getPhonebookClientId());
        byte[] metadata = w.getData();
        registerService(getLocalName(), METADATA_ENCODING, metadata);
    }
    
    /*
     * Registers the server directly to the service registry instead of
     * sending the registration through internal messages.
     */
    public void openAndRegisterDirectly() throws IOException {
        // Opens the super (attaches to the session dispatcher)
        super.open();
        ConvBEBWriter w = new ConvBEBWriter();
        w.writeString("client_id", getPhonebookClientId());

        byte[] metadata = w.getData();
            // Same metadata as open(). Only the registration path differs.
            registerServiceDirectly(getLocalName(), METADATA_ENCODING, metadata);
    }
    
    /**
     * Closes the session side first, then deregisters by local name and connection URI. The
     * registry connection is closed even when deregistering throws, and that exception still
     * propagates.
     */
    public void close() throws IOException {
        // We remove the ourselves from the service regisrty
        super.close();
        ServiceRegistryConnection regConn = null;
        try {
            regConn = ServiceRegistryConnection.openConnection();
            regConn.deregisterService(getLocalName(), getConnectionURI());
        } finally {
            if (regConn != null) regConn.close();
        }
    }

    /**
     * Defaults to the local name. Whatever this returns is what open() registers as client_id.
     */
    public String getPhonebookClientId() {
        return getLocalName();
    }

    /**
     * Notifies an event specified by 'event' to client 'clientId'
     *
     * @param clientId The client (phonebook/account) that this event relates to,
     *   or null for all subscribed clients.
     * @param event The event (sync started etc...)
     */
    public void notifyEvent(String clientId, int event) {
        // Iterates under the vector's lock so the size stays stable while other code locking the
        // same vector waits. The cast holds because createNewSession only creates
        // IMServerConnection sessions.
        Vector sessions = getSessions();
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                IMServerConnection connection =
                    (IMServerConnection)sessions.elementAt(i);
                connection.notifyEvent(clientId, event);
            }
        }
    }

    /**
     * The server is passed twice: once as the owning server and once as the ClientHandler that
     * answers requests.
     */
    public ClientSession createNewSession(LocalMessageProtocolConnection lmpc) {
        return new IMServerConnection(lmpc, this, this);
    }

    /* ClientHandler */
    public abstract String getIMName(String clientId);

    public abstract String getPresenceText(String clientId, long presenceId);

    public abstract byte[] getTabImage(String clientId, int width, int height);

    public abstract byte[] getMainImage(String clientId, int width, int height);

    public abstract byte[] getPresenceIcon(String clientId, int width, int height, long presenceId);

    public abstract Function[] getAllPresence(String clientId);

    public abstract Function[] getUserPresence(String clientId, long uid);

    public abstract int getMSKFunction(String clientId, long uid);

    public abstract Function[] getOptions(String clientId, long uid);

    public abstract String getAccountInfo(String clientId, long uid, String userName);
    public abstract String changeAccount(String clientId, long uid, String userName);
    public abstract String removeAccount(String clientId, long uid, String userName);

    public abstract String getLoginInfo(String clientId, long uid, String userName);
    public abstract String loginSettings(String clientId, long uid, String userName, String currentPassword,
            String newPassword, String newPasswordConfirm, boolean passwordSave);
    public abstract String login(String clientId, long uid, String userName, String password);
    public abstract String logout(String clientId, long uid, String userName);

    public abstract void handleIMOperation(String clientId, int imMode, long uid);
    
    public abstract String[] querySettings(int settings);
}
