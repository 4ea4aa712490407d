/*
 * Keeps a process-wide table of up to four standby clients in three parallel arrays indexed alike:
 * slot i holds a client id, its activation flag and the session that registered it. Sessions call
 * register, update, deregister and notifySessionClosed to check or change that table, and each
 * call gets back a status string. The public trigger methods build ConvBEB notification messages
 * and send them on the connection of the session stored for the client. A client must be activated
 * before the key, display-info, option and deactivation triggers, which throw
 * IllegalStateException otherwise. After construction, every method that changes the table holds
 * the instance's lock.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.activestandby2.ActiveStandby2Connection;
import com.nokia.mid.appl.sa.io.activestandby2.ActiveStandby2Exception;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

/**
 * Contains all data required for the Active Standby 2.0 implementation.
 */
public class ActiveStandby2Data {

    /**
     * Serves two purposes: triggerActivation announces these types to the client, and
     * isValidMimeType checks update requests against them, so adding a type here changes both.
     * Entries are lowercase because the checked value is lowercased before comparison.
     */
    static final String[] SUPPORTED_MIME_TYPES = {"image/jpeg", "image/gif", "image/png"};

    // public responses
    public static final String RESP_OK = "OK";

    /**
     * 100 * 1024 = 102400 bytes; update accepts an icon of exactly 102400 bytes and rejects one of
     * 102401.
     */
    public static final int MAX_ICON_SIZE = 100 * 1024;

    // definitions
    static final int MAX_CLIENTS = 4;

    /**
     * Created lazily by getInstance and shared by every session.
     */
    private static ActiveStandby2Data instance;

    /**
     * A null entry marks a free slot. Ids are unique across slots because register refuses an id
     * that is already present.
     */
    private String[] clientIds;

    /**
     * Set by triggerActivation and cleared by deactivation, deregistration and session close.
     */
    private boolean[] activations;

    /**
     * Slot i's session supplies the connection that sendNotification writes to for client i.
     */
    private ActiveStandby2Session[] sessions;

    /**
     * Synchronized on the class, so two concurrent first calls cannot create two instances; this
     * lock is separate from the instance lock used by the other methods.
     */
    public static synchronized ActiveStandby2Data getInstance() {
        if (instance == null) {
            instance = new ActiveStandby2Data();
        }
        return instance;
    }

    /**
     * Singleton, use getInstance instead.
     */
    private ActiveStandby2Data() {
        // Allocating here means the three arrays are never null once an instance exists.
        reset();
    }

    /**
     * Clears all data related to stored clients. Should only be called when one
     * can be sure that there are no live clients nor services associated with
     * them.
     */
    private void reset() {
        // Replaces the arrays instead of clearing them; each new array has MAX_CLIENTS (4) empty
        // slots.
        clientIds = new String[MAX_CLIENTS];
        activations = new boolean[MAX_CLIENTS];
        sessions = new ActiveStandby2Session[MAX_CLIENTS];
    }

    /**
     * Clears every slot owned by the closing session and counts slots owned by other sessions.
     * Example: slots 0 and 2 held by sessions A and B; A closes, slot 0 is cleared, the count is 1
     * and nothing is reset. If B then closes, the count is 0 and the whole table is reset.
     */
    void notifySessionClosed(ActiveStandby2Session session) {
        int remainingConnections = 0;
        synchronized (this) {
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] != null) {
                    if (sessions[i] == session) {
                        clientIds[i] = null;
                        activations[i] = false;
                        sessions[i] = null;
                    } else {
                        remainingConnections++;
                    }
                }
            }
            if (remainingConnections == 0) {
                reset();
            }
        }
    }

    /**
     * Checks run in a fixed order: id longer than 128 characters, id already registered, table
     * full. The first failure returns its status from ActiveStandby2Exception.getErrorName. A null
     * id throws NullPointerException at the length check.
     */
    String register(String id, boolean activateScrollUpDownEvents,
            boolean activateScrollEvents,
            boolean activateScrollIcons, ActiveStandby2Session session) {

        synchronized (this) {
            // An id of exactly 128 characters passes; one of 129 fails.
            if ((id.length() > 128)) {
                return ActiveStandby2Exception.getErrorName(5);
            }
            if (isRegistered(id)) {
                return ActiveStandby2Exception.getErrorName(3);
            }
            // Because of this check, the loop below always finds a null slot before RESP_OK is
            // returned.
            if (registeredClients() == MAX_CLIENTS) {
                return ActiveStandby2Exception.getErrorName(0);
            }

            // Takes the lowest free index, so slots freed by deregistration are reused first.
            for (int i = 0; i < clientIds.length; i++) {
                if (clientIds[i] == null) {
                    clientIds[i] = id;
                    activations[i] = false;
                    sessions[i] = session;
                    break;
                }
            }
            return RESP_OK;
        }
    }

    /**
     * Clears all three entries of the slot so that registeredClients and later registrations see
     * it as free. An unknown id leaves the table unchanged.
     */
    String deregister(String clientId) {
        synchronized (this) {
            int clientIdIndex = getClientIdIndex(clientId);
            if (clientIdIndex == -1) {
                return ActiveStandby2Exception.getErrorName(1);
            }
            clientIds[clientIdIndex] = null;
            activations[clientIdIndex] = false;
            sessions[clientIdIndex] = null;

            return RESP_OK;
        }
    }

    /**
     * Returns a status only and stores none of the content. Parameter checks run before the
     * registration and activation checks, so a malformed request from an unregistered client gets
     * the parameter error.
     */
    String update(String clientId, boolean activateScrollUpDownEvents,
            boolean activateScrollEvents, boolean activateScrollIcons,
            byte[] contentIcon, String mimeType, String contentText, String middleSkText, String leftSkText) {

        synchronized (this) {
            // At least one of icon or text must be non-empty. A null array or string throws
            // NullPointerException here.
            boolean hasContentIcon = contentIcon.length > 0;
            boolean hasContentText = contentText.length() > 0;
            if (!hasContentIcon && !hasContentText) {
                return ActiveStandby2Exception.getErrorName(5);
            }
            // The MIME type is checked only when an icon is present, so a text-only update passes
            // whatever the MIME string is.
            if (hasContentIcon && !isValidMimeType(mimeType)) {
                return ActiveStandby2Exception.getErrorName(5);
            }
            if (contentIcon.length > MAX_ICON_SIZE) {
                return ActiveStandby2Exception.getErrorName(5);
            }

            if (!isRegistered(clientId)) {
                return ActiveStandby2Exception.getErrorName(1);
            }

            if (!isActivated(clientId)) {
                return ActiveStandby2Exception.getErrorName(2);
            }
            return RESP_OK;
        }
    }

    /**
     * Gets the index to clientIds array that corresponds to the given client
     * Id.
     *
     * @param clientId
     * id to search
     *
     * @return index if found Id, otherwise -1
     */
    private final int getClientIdIndex(String clientId) {
        // Linear scan over the slots. Null slots are skipped, and a null clientId never matches
        // because equals(null) is false.
        for (int i = 0; i < clientIds.length; i++) {
            if (clientIds[i] != null && clientIds[i].equals(clientId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks if given client Id is registered.
     *
     * @param clientId
     * to check
     *
     * @return true if found given Id, otherwise false
     */
    private final boolean isRegistered(String clientId) {
        return getClientIdIndex(clientId) != -1;
    }

    /**
     * Activates given client.
     *
     * @param clientId
     * Id of the client to activate
     */
    private final void activate(String clientId) {
        // Needs a registered id: an index of -1 would throw ArrayIndexOutOfBoundsException, so
        // callers check registration first.
        int clientIdIndex = getClientIdIndex(clientId);
        activations[clientIdIndex] = true;
    }

    /**
     * Deactivates given client.
     * <p>
     * Note that this method does not notify the client of the deactivation.
     * </p>
     * @param clientId
     * Client to deactivate
     */
    private final void deactivate(String clientId) {
        int clientIdIndex = getClientIdIndex(clientId);
        activations[clientIdIndex] = false;
    }

    public void triggerActivation(String clientId) throws IOException {
        // Default display values: two rows, active, focus moved "up", visible, 240 by 50
        // resolution.
        triggerActivation(clientId, 2, true, "up", true, 240, 50);
    }

    /**
     * Throws if the client is unregistered. Returns without sending anything if the client is
     * already active, so repeated calls produce only one Activated message. Otherwise it sets the
     * flag, writes the header, the MIME list and the display fields in that order, and sends the
     * message.
     */
    public synchronized void triggerActivation(String clientId, int rowCount, boolean active, String focusMoved, boolean visible,int resolutionWidth, int resolutionHeight) throws IOException {
        if (!isRegistered(clientId)) {
            throw new IllegalStateException("Client not registered");
        }
        if (isActivated(clientId)) {
            return;
        }
        activate(clientId);

        ConvBEBWriter writer = new ConvBEBWriter();

        ActiveStandby2Connection.writeMessageHeader(writer, "Activated", clientId);
        writer.startList("mime_types");
        for (int i = 0; i < SUPPORTED_MIME_TYPES.length; i++) {
            writer.writeString("supported_mime_type", SUPPORTED_MIME_TYPES[i]);
        }
        writer.endList();
             writer.writeByte("row_count", rowCount);
             writer.writeBoolean("active", active);
             writer.writeString("focus_moved", focusMoved);
             writer.writeBoolean("visible", visible);
             writer.writeUShort("resolution_width", resolutionWidth);
             writer.writeUShort("resolution_height", resolutionHeight);

        sendNotification(writer, clientId);
    }

    /**
     * Sent only to a client that is both registered and activated.
     */
    public synchronized void triggerKeySelected(String clientId, String keyName) throws IOException {
        checkClientStatus(clientId);

        ConvBEBWriter writer = new ConvBEBWriter();
       ActiveStandby2Connection.writeMessageHeader(writer, "KeySelected", clientId);
       writer.writeString("key", keyName);

       sendNotification(writer, clientId);
    }

    /**
     * Field order differs from the Activated message: row_count comes after the resolution here,
     * and canvas_update_needed is added at the end.
     */
    public synchronized void triggerDisplayInfo(String clientId, boolean active, String focusMoved, boolean visible, int resolutionWidth, int resolutionHeight, int rowCount, boolean canvasUpdateNeeded) throws IOException {
        checkClientStatus(clientId);

        ConvBEBWriter writer = new ConvBEBWriter();
        ActiveStandby2Connection.writeMessageHeader(writer, "DisplayInfo", clientId);
        writer.writeBoolean("active", active);
        writer.writeString("focus_moved", focusMoved);
        writer.writeBoolean("visible", visible);
        writer.writeUShort("resolution_width", resolutionWidth);
        writer.writeUShort("resolution_height", resolutionHeight);
        writer.writeByte("row_count", rowCount);
        writer.writeBoolean("canvas_update_needed", canvasUpdateNeeded);

        sendNotification(writer, clientId);
    }

    public synchronized void triggerOptionSelected(String clientId, int option) throws IOException {
        checkClientStatus(clientId);

        ConvBEBWriter writer = new ConvBEBWriter();
        ActiveStandby2Connection.writeMessageHeader(writer, "OptionSelected", clientId);
        // The option number is written as an unsigned short.
        writer.writeUShort("option", option);

        sendNotification(writer, clientId);
    }

    /**
     * The flag is cleared before sending, so if send throws IOException the client is still left
     * deactivated.
     */
    public synchronized void triggerDeactivation(String clientId) throws IOException {
        checkClientStatus(clientId);
        deactivate(clientId);

        ConvBEBWriter writer = new ConvBEBWriter();
        ActiveStandby2Connection.writeMessageHeader(writer, "Deactivated", clientId);
        sendNotification(writer, clientId);
    }

    /**
     * Closes the ConvBEBWriter and adds its data to SA connection's write queue.
     */
    private final void sendNotification(ConvBEBWriter writer, String clientId) throws IOException {
        // Each trigger leaves its message open; this call closes it with endStruct before getData
        // takes the bytes.
        writer.endStruct();
        byte[] data = writer.getData();
        int clientIdIndex = getClientIdIndex(clientId);
        // Called while the lock is held, so the slot cannot be freed between the lookup and the
        // send.
        sessions[clientIdIndex].getConnection().send(data, 0, data.length);
    }

    /**
     * Checks that given client is both registered and activated.
     *
     * @param clientId
     * of the client to check.
     *
     * @throws IllegalStateException
     * if given client is not registered, or not activated.
     */
    private final void checkClientStatus(String clientId) {
        // Checking registration first gives each failure its own message.
        if (!isRegistered(clientId)) {
            throw new IllegalStateException("Client " + clientId + " not registered");
        } else if (!isActivated(clientId)) {
            throw new IllegalStateException("Client " + clientId + " not activated");
        }
    }

    /**
     * Checks if given client is activated.
     *
     * @param clientId
     * Id of the client to check
     */
    private final boolean isActivated(String clientId) {
        // Returns false for an unknown id instead of failing, so update and triggerActivation can
        // call it before any other check.
        int clientIdIndex = getClientIdIndex(clientId);
        if (clientIdIndex != -1) {
            return activations[clientIdIndex];
        }
        return false;
    }

    /**
     * Gets the amount of registered clients.
     */
    private final int registeredClients() {
        int count = 0;
        for (int i = 0; i < clientIds.length; i++) {
            if (clientIds[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares mimeType to {@link #SUPPORTED_MIME_TYPES}.
     *
     * @param mimeType
     * the complete type may contain further information, which is ignored in
     * this method
     *
     * @return returns true if found given mime type from list, otherwise false
     */
    private static final boolean isValidMimeType(String mimeType) {
        // Drops parameters after ';' and lowercases the rest. Example: "IMAGE/PNG; q=1" becomes
        // "image/png" and matches. A ';' at index 0 is not stripped, so ";x" is compared whole and
        // fails, and "image/png ;x" fails on its trailing space.
        int dataSeparatorIndex = mimeType.indexOf(';');
        if (dataSeparatorIndex != -1 && dataSeparatorIndex > 0) {
            mimeType = mimeType.substring(0, dataSeparatorIndex);
        }
        mimeType = mimeType.toLowerCase();

        for (int i = 0; i < SUPPORTED_MIME_TYPES.length; i++) {
            if (SUPPORTED_MIME_TYPES[i].equals(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
