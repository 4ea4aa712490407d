/*
 * Base class for a call-branding service. It names and registers the service, gives each new
 * client connection a CallBrandingConnection, and supplies default answers to the ClientHandler
 * queries. open registers the service with Conv-BEB metadata carrying the client id, and close
 * deregisters it. Every UI getter here throws NOT_SUPPORTED, which the connection reports as
 * status NotSupported. A subclass overrides the getters it supports and must implement the four
 * abstract call and contact methods.
 */
package com.nokia.mid.appl.sa.io.call.branding;

import com.nokia.mid.appl.sa.io.call.CallContact;
import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientId;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

public abstract class CallBrandingServer extends AbstractServer implements ClientHandler {

    private static final String METADATA_ENCODING = "Conv-BEB";

    public static final String VERSION = "1.0";
    public static final String SERVICE_NAME = "call-branding";

    /**
     * Built from the caller's serviceName; open publishes it as client_id in the registration
     * metadata.
     */
    private final ClientId clientId;

    /**
     * Creates a CallBrandingServer with a specified service name.
     * @param serviceName The service name of the server
     * @param flags Value passed on to the AbstractServer constructor.
     * @exception NullPointerException is thrown if <code>serviceName</code>
     * is <code>null</code>.
     */
    public CallBrandingServer(String serviceName, long flags) {
        // Java requires the super call first, so the name is concatenated before the null check. A
        // null serviceName becomes "null.call-branding" there and only then throws. For
        // serviceName "voip", the parent receives "voip.call-branding" with version 1.0.
        super(serviceName + "." + SERVICE_NAME, VERSION, -1, flags);
        if (serviceName == null) {
            throw new NullPointerException();
        }
        this.clientId = new ClientId("java", SERVICE_NAME, serviceName);
    }

    // Overrides AbstractServer.open
    public void open() throws IOException {
        // Registration follows the parent open, so if super.open throws, the service is never
        // registered.
        super.open();

        // The metadata is a single Conv-BEB string element, client_id, and METADATA_ENCODING tells
        // the registry how it is encoded.
        ConvBEBWriter metadataEncoder = new ConvBEBWriter();
        metadataEncoder.writeString("client_id", clientId.getIdString());
        byte[] metadata = metadataEncoder.getData();

        registerService(getLocalName(), METADATA_ENCODING, metadata);
    }

    // Overrides AbstractServer.close
    public void close() throws IOException {
        super.close();
        
        // Deregistration runs only after super.close returns. The registry connection is opened
        // for this call alone and closed in finally, even when deregistration throws. If
        // openConnection itself throws, registry stays null and nothing is closed.
        ServiceRegistryConnection registry = null;
        try {
            registry = ServiceRegistryConnection.openConnection();
            registry.deregisterService(getLocalName(), getConnectionURI());
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
    }

    // Overrides AbstractServer.createNewSession
    public ClientSession createNewSession(LocalMessageProtocolConnection messageConnection) {
        // This server acts as both the session's server and its ClientHandler, so this object's
        // methods, including subclass overrides, answer every request on the connection.
        return new CallBrandingConnection(messageConnection, this, this);
    }

    // Default implementation of ClientHandler interface
    public int getSupportedCallType() throws CallBrandingException {
        // Default for every UI getter below. Throwing NOT_SUPPORTED makes the connection reply
        // with status NotSupported and an empty ui_op_resp_data list for any query a subclass does
        // not override.
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public boolean getCallHoldCapability() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public boolean getCallTransferCapability() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public boolean getVideoCallCapability() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public boolean getPhoneCallCapability() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public String getOptionCallText() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getCallLogIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getWatermark(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getOutgoingCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public String getOutgoingCallText() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getIncomingCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public String getIncomingCallText() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getActiveInCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getWaitingInCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getHeldInCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getRemoteAlertingInCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public byte[] getDisconnectingInCallIcon(int width, int height) throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public Function[] getIncomingCallOptions() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public Function[] getInCallOptions() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    public Function[] getSupplementaryService() throws CallBrandingException {
        throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
    }

    /**
     * These four methods have no default. A subclass must handle IMOperation, GetContact,
     * AttemptCreateCall and AttemptEndCall requests, and throws CallBrandingException to report a
     * status other than OK.
     */
    public abstract void handleIMOperation(int callId, int imMode, long uid) throws CallBrandingException;

    public abstract CallContact getContact(String address, byte[] uuie) throws CallBrandingException;
    
    public abstract void callCreationAttempt(long uid, String address, String number) throws CallBrandingException;
    
    public abstract void callTerminationAttempt(int callId) throws CallBrandingException;
}
