package com.nokia.mid.appl.sa.io.activestandby;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/**
 * Connection to the ActiveStandby service. Use openConnection to create
 * and open the connection.
 * 
 */
public class ActiveStandbyConnection extends ServiceConnection {

    /**
     * Clients of this connection reach the server through this local URI.
     */
    public static final String URI = "localmsg://nokia.active-standby";
    public static final String VERSION = "1.0";
    public static final int MAX_CLIENT_ID_LEN = 128;

    private final String clientId;
    
    /**
     * Used to listen to events from the server.
     */
    private ActiveStandbyListener asListener = null;
    
    // Private constructor.
    private ActiveStandbyConnection(final String clientId) {
        // EVENTS is static, so it is already set when this runs, even though it is declared
        // further down.
        super(URI, VERSION, EVENTS);
        if (clientId.length() > MAX_CLIENT_ID_LEN) {
            throw new IllegalArgumentException("Client identifier too long");
        }
        this.clientId = clientId;
    }

    /**
     * Open the AS connection. This must be done before using the AS service.
     * 
     * @param clientId Client identifier. This is used to associate this
     *        connection with a given client. Max. length is
     *        MAX_CLIENT_ID_LEN.
     * @return The opened ActiveStandbyConnection instance.
     * @throws IOException
     * @throws IllegalArgumentException If the given clientId is too long.
     * @throws NullPointerException If the given clientId is null.
     */
    public static ActiveStandbyConnection openConnection(final String clientId) throws IOException {
        // A too-long or null clientId fails here, before any open is attempted.
        ActiveStandbyConnection sc = new ActiveStandbyConnection(clientId);
        sc.open();

        return sc;
    }

    protected void open() throws IOException {
        super.open();
    }

    private static final void checkPersonalizeViewText(final String pvt)
        throws ActiveStandbyException {
        if (pvt == null) {
            throw new NullPointerException("AS personalizeViewText cannot be null");
        }
        if (pvt.length() == 0) {
            throw new ActiveStandbyException("AS personalizeViewText cannot be empty string");
        }
    }

    /**
     * Register the client to the AS server.
     * 
     * @param personalizeViewText "Personalize View" text. Cannot be zero-length.
     * @param activateScrollEvents Desired value for the "activate scroll events"
     *        flag.
     * @param asListener A listener that receives events from the AS server.
     * @throws NullPointerException If personalizeViewText or asListener is null.
     * @throws ActiveStandbyException If personalizeViewText is zero-length or
     *         the registration failed.
     * @throws IOException
     */
    public synchronized void register(final String personalizeViewText, 
        final boolean activateScrollEvents, final ActiveStandbyListener asListener)
        throws IOException, ActiveStandbyException 
    {
        // Arguments are checked before the connection state, so bad input fails the same way
        // whether or not the connection is open.
        checkPersonalizeViewText(personalizeViewText);
        if (asListener == null) {
            throw new NullPointerException("AS listener cannot be null");
        }
        checkConnected();
        
        byte[] toSend = null;
        try {
            // The message is built outside requestMutex so the lock is held only for the send and
            // receive.
            ConvBEBWriter params = new ConvBEBWriter();
            
            CommonMessages.writeCommonMessageHeader(params, REGISTER_METHOD, clientId);
            params.writeWString("personalise_view_text", personalizeViewText);
            params.writeBoolean("activate_scroll_events", activateScrollEvents);
            params.endStruct();
            toSend = params.getData();
        }
        catch (java.io.IOException e) {
            throw e;
        }
        
        synchronized(requestMutex) {
            try {
                // A non-OK status comes out of the parse as ActiveStandbyException and passes
                // through unchanged. Only ConvBEBException is turned into an IOException.
                parseRegisterResponse(sendAndReceive(REGISTER_METHOD, toSend));
            }
            catch (ConvBEBException ex) {
                throw new java.io.IOException("ActiveStandbyConnection: Register failed, " + ex);
            }
            finally {
                // Runs on every path, including when parsing or the status check throws.
                responseHandled();
            }
        }
        // Listener should be set only if the response was successful
        this.asListener = asListener;
    }

    /**
     * Update the parameters of the AS client.
     * 
     * @param personalizeViewText "Personalize View" text. Cannot be zero-length.
     * @param activateScrollEvents Desired value for the "activate scroll events"
     *        flag.
     * @param contentIcon Content icon data.
     * @param mimeType MIME type of contentIcon. Can be null, in which case
     *        an empty MIME type is sent.
     * @param contentText Content text.
     * @throws NullPointerException If personalizeViewText is null.
     * @throws ActiveStandbyException If personalizeViewText is zero-length or
     *         the update failed.
     * @throws IOException
     */
    public synchronized void update(final String personalizeViewText,
        final boolean activateScrollEvents, final byte[] contentIcon,
        final String mimeType, final String contentText)
        throws IOException, ActiveStandbyException
    {
        checkPersonalizeViewText(personalizeViewText);
        checkConnected();
        
        byte[] toSend = null;
        try {
            ConvBEBWriter params = new ConvBEBWriter();
            CommonMessages.writeCommonMessageHeader(params, UPDATE_METHOD, clientId);
            params.writeWString("personalise_view_text", personalizeViewText);
            params.writeBoolean("activate_scroll_events", activateScrollEvents);
            params.writeBinaryArray("content_icon", contentIcon);
            // A null MIME type is sent as an empty string, so the field is always present.
            params.writeString("mime_type", (mimeType == null) ? "" : mimeType);
            params.writeWString("content_text", contentText);
            params.endStruct();
            toSend = params.getData();
        }
        catch (java.io.IOException e) {
            throw e;
        }
        synchronized(requestMutex) {
            try {
                parseUpdateResponse(sendAndReceive(UPDATE_METHOD, toSend));
            }
            catch (ConvBEBException ex) {
                throw new java.io.IOException("ActiveStandbyConnection: Update failed, " + ex);
            }
            finally {
                responseHandled();
            }
        }
    }

    /**
     * Deregister the client from the AS server.
     * 
     * @throws IOException
     * @throws ActiveStandbyException If deregistration fails.
     */
    public synchronized void deregister() 
        throws IOException, ActiveStandbyException
    {
        checkConnected();
        
        byte[] toSend = null;
        try {
            ConvBEBWriter params = new ConvBEBWriter();
            CommonMessages.writeCommonMessageHeader(params, DEREGISTER_METHOD, clientId);
            params.endStruct();
            toSend = params.getData();
        }
        catch (java.io.IOException e) {
            throw e;
        }
        synchronized(requestMutex) {
            try {
                parseDeregisterResponse(sendAndReceive(DEREGISTER_METHOD, toSend));
            }
            catch (ConvBEBException ex) {
                throw new java.io.IOException("ActiveStandbyConnection: Deregister failed, " + ex);
            }
            finally {
                responseHandled();
            }
        }
        // Cleared only after a successful deregistration. After that, handleEvent drops every
        // event.
        asListener = null;
    }
    
    /**
     * Close the AS connection.
     */
    public void close() {
        super.close();
    }
    
    // Check the status element of a response message
    private void parseRegisterResponse(final ConvBEBReader params) 
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        // All three elements are read before the status is checked. A malformed response therefore
        // fails as a ConvBEBException (an IOException to the caller) rather than a status error.
        params.readElement("client_id", 
            10, this.clientId);
        String status = params.readElement("status").getStringValue();
        params.readElement("event", 
            -2); 
        checkStatus(status);
    }
    
    // Check the status element of a response message
    private void parseUpdateResponse(final ConvBEBReader params) 
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        params.readElement("client_id", 
            10, this.clientId);
        String status = params.readElement("status").getStringValue();
        params.readElement("event",
            -2); 
        checkStatus(status);
    }
    
    // Check the status element of a response message
    private void parseDeregisterResponse(final ConvBEBReader params) 
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        params.readElement("client_id", 
            10, this.clientId);
        String status = params.readElement("status").getStringValue();
        params.readElement("event", 
            -2); 
        checkStatus(status);
    }
    
    // Parse an Activated event
    private void parseActivatedMessage(final ConvBEBReader params) 
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        Vector mimes = new Vector();
        // Read the supported MIME types until the end of the "mime_types" array
        params.readElement("mime_types", 15);
        Element types = params.readElement();
        // The loop ends only on an element of type -2 named mime_types. An entry of type -2 with
        // another name does not end it and is rejected.
        while (types.getType() != -2 || 
            !types.getName().equals("mime_types")) 
        {
            if (types.getType() == 10 && 
                types.getName().equals("supported_mime_type")) 
            {
                mimes.addElement(types.getStringValue());
            }
            else {
                throw new ConvBEBException("Invalid Activated event");
            }
            types = params.readElement();
        }
        
        String[] mimeArray = new String[mimes.size()];
        mimes.copyInto(mimeArray);
        int rowCount = params.readElement("row_count").getByteValue();
        // Width and height are unsigned 16-bit, so they range from 0 to 65535.
        int width = params.readElement("resolution_width").getUShortValue();
        int height = params.readElement("resolution_height").getUShortValue();
        params.readElement("event", 
            -2);
        asListener.activated(this.clientId, mimeArray, rowCount, width, height);
    }
    
    // Parse a KeySelected event
    private void parseKeySelectedMessage(final ConvBEBReader params)
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        int key = -1;
        
        String keyStr = params.readElement("key").getStringValue();
        // Key names match case-insensitively. Any other name is rejected before the listener is
        // called, so keySelected only ever receives MSK, LEFT_SCROLL_KEY or RIGHT_SCROLL_KEY.
        if ("MSK".equalsIgnoreCase(keyStr)) {
            key = ActiveStandbyListener.MSK;
        }
        else if ("LeftScrollKey".equalsIgnoreCase(keyStr)) {
            key = ActiveStandbyListener.LEFT_SCROLL_KEY;
        }
        else if ("RightScrollKey".equalsIgnoreCase(keyStr)) {
            key = ActiveStandbyListener.RIGHT_SCROLL_KEY;
        }
        else {
            throw new ConvBEBException(
                "[ActiveStandbyConnection.parseKeySelectedMessage] Invalid key: " + 
                keyStr);
        }
        params.readElement("event", 
            -2);    
        asListener.keySelected(this.clientId, key);
    }
    
    // Parse a Deactivated event
    private void parseDeactivatedMessage(final ConvBEBReader params)
        throws IOException, ConvBEBException, ActiveStandbyException 
    {
        params.readElement("event", 
            -2);
        asListener.deactivated(this.clientId);
    }
    
    /**
     * Handles notify message (i.e. event) from the server.
     * Real payload should be given to a listener.
     */
    protected void handleEvent(byte[] data) throws IOException, ConvBEBException {
        // With no listener registered, events are dropped without being parsed, both before
        // register succeeds and after deregister.
        if (asListener == null) {
            // Events are ignored while no listener is registered
            return;
        }
        ConvBEBReader params = new ConvBEBReader(data);
        String method = null;
        // First we must find out which method was received.
        try {
            params.readElement("event", 14);
            // If the header cannot be read in full, method is null. A null matches none of the names
            // below, so the unknown-method branch is taken.
            method = params.readElement("name", 
                13).getMethodValue();
            params.readElement("client_id", 
                10, this.clientId);
        }
        catch (ConvBEBException e) {
            method = null;
        }
        catch (IOException e) {
            method = null;
        }
        
        try {
            // Method names match case-insensitively, as in the server's EVENTS list.
            if ("Activated".equalsIgnoreCase(method)) {
                parseActivatedMessage(params);
            }
            else if ("KeySelected".equalsIgnoreCase(method)) {
                parseKeySelectedMessage(params);
            }
            else if ("Deactivated".equalsIgnoreCase(method)) {
                parseDeactivatedMessage(params);
            }
            else {
                throw new ActiveStandbyException(
                    "ActiveStandby server sent an unknown method '" + method + "'");
            }
        }
        catch (ConvBEBException e) {
        }
        catch (IOException ioe) {
        }
        catch (ActiveStandbyException ase) {
        }
    }
    
    private static final String REGISTER_METHOD = "Register";
    private static final String DEREGISTER_METHOD = "Deregister";
    private static final String UPDATE_METHOD = "Update";
    private static final String ACTIVATED_METHOD = "Activated";
    private static final String DEACTIVATED_METHOD = "Deactivated";
    private static final String KEY_SELECTED_METHOD = "KeySelected";
    
    /**
     * Event names the server may send. They are passed to the base class when the connection is
     * constructed.
     */
    private static final String[] EVENTS = {
        ACTIVATED_METHOD,
        DEACTIVATED_METHOD,
        KEY_SELECTED_METHOD,
    };
    
    private static void checkStatus(String status) throws ActiveStandbyException {
        // Case-insensitive, so "ok" also counts as success. A null status fails and maps to
        // OTHER_ERROR.
        if (!"OK".equalsIgnoreCase(status)) {
            throw new ActiveStandbyException(status, null);
        }
    }
}
