/*
 * Serves one client connection of the standby service. Each incoming message is read as an event
 * holding a method name, a transaction id and a client id, dispatched by that name, and answered
 * with a status struct that echoes the name, transaction id and client id. The first message binds
 * the session to its client id; a later message with a different id is answered InvalidParams
 * without reading its body. Register, Update and Deregister go to the shared ActiveStandby2Data,
 * which keeps this session so its triggers can send on the connection; the other methods are
 * answered with the default OK status.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

public class ActiveStandby2Session extends ClientSession {
    private static final int REGISTER = 0;
    private static final int UPDATE = 1;
    private static final int DEREGISTER = 2;
    private static final int UPDATE_CANVAS = 3;
    private static final int CHANGE_HIGHLIGHT = 4;
    private static final int SET_OPTIONS = 5;
    private static final int PASSIVE_STATE_KEYS = 6;

    /**
     * The methods that this session handles.
     * The indexes of this array match the method constants above.
     */
    private static final String[] VALID_METHODS = { "Register", "Update", "Deregister", "CanvasUpdate",
    "ChangeHightlight", "SetOptions", "PassiveStateKeysNeeded" };

    /**
     * The client that this session is serving.
     */
    private String clientId;

    /**
     * Access to data.
     */
    private ActiveStandby2Data data;

    /**
     * Only fetches the shared table; the session enters that table only when a Register message
     * arrives.
     */
    public ActiveStandby2Session(LocalMessageProtocolConnection source,
            ActiveStandby2Server root) {
        super(source, root);

        data = ActiveStandby2Data.getInstance();
    }

    /**
     * @see ClientSession#handleMessage(LocalMessageProtocolMessage)
     */
    protected byte[] handleMessage(LocalMessageProtocolMessage input) throws IOException,
            ConvBEBException, MethodNotRecognizedException {

        // Variable to hold the output data
        byte[] output = null;
        // This local variable shadows the field; the field is reached only through this.clientId.
        String clientId;
        // Branches that do not assign a status answer with this default.
        String response = ActiveStandby2Data.RESP_OK;

        // Parses only the first getLength bytes of the message buffer.
        ConvBEBReader in = new ConvBEBReader(input.getData(), 0, input.getLength());

        in.readElement("event", 14);
        // The name, trans_id and client_id elements are read in this fixed order; checkMethod maps
        // the name to its index in VALID_METHODS.
        String methodName = in.readElement("name").getMethodValue();
        int methodNumber = MethodNotRecognizedException.checkMethod(methodName, VALID_METHODS);

        long transId = in.readElement("trans_id").getULongValue();
        clientId = in.readElement("client_id").getWStringValue();

        // Whatever method arrives first binds the session. For example, an Update carrying id "a"
        // as the first message binds "a" even though nothing is registered yet.
        if (this.clientId == null) {
            // This should be the first call, so store the clientId
            this.clientId = clientId;
        }

        // Answers with the id the client sent, not the bound one, and returns before the closing
        // event element is read.
        if (!(this.clientId.equals(clientId))) {
            // The client name is not the same as the local one
            return createSimpleResponse(methodName, clientId, transId, "InvalidParams");
        }

        /* register */
        if (methodNumber == REGISTER) {
            // Java evaluates arguments left to right, so the three flags are read in wire order.
            // Passing this lets the table send notifications back over this session.
            response = data.register(clientId,
                    in.readElement("activate_scroll_up_down_events").getBooleanValue(),
                    in.readElement("activate_scroll_events").getBooleanValue(),
                    in.readElement("activate_scroll_icons").getBooleanValue(), this);
            if (response.equals("MaxClientsExceeded")) {
                closeAfterResponse = true;
            }
        } else if (methodNumber == UPDATE) {
            // Left-to-right argument evaluation reads the fields in the order they appear in the
            // message, icon first and soft-key texts last.
            response = data.update(clientId,
                    in.readElement("activate_scroll_up_down_events").getBooleanValue(),
                    in.readElement("activate_scroll_events").getBooleanValue(),
                    in.readElement("activate_scroll_icons").getBooleanValue(),
                    (byte[]) in.readElement("content_icon", 16).getArray(2),
                    in.readElement("mime_type").getStringValue(),
                    in.readElement("content_text").getWStringValue(),
                    in.readElement("middle_sk_text").getWStringValue(),
                    in.readElement("left_sk_text").getWStringValue());

        } else if (methodNumber == UPDATE_CANVAS) {
            // Each field is read in order so that the reader reaches the closing event element
            // read after the branches. This local data shadows the field inside the branch.
            byte[] data = (byte[]) in.readElement("canvas_data", 16).getArray(2);
            int x = in.readElement("x").getUShortValue();
            int y = in.readElement("y").getUShortValue();
            int width = in.readElement("width").getUShortValue();
            int height = in.readElement("height").getUShortValue();
        } else if (methodNumber == CHANGE_HIGHLIGHT) {
            int startX = in.readElement("start_x").getUShortValue();
            int startY = in.readElement("start_y").getUShortValue();
            int width = in.readElement("width").getUShortValue();
            int height = in.readElement("height").getUShortValue();

            boolean up = in.readElement("move_up").getBooleanValue();
            boolean down = in.readElement("move_down").getBooleanValue();
        } else if (methodNumber == SET_OPTIONS) {
            // read list from inputstream
            in.readElement("option_items", 15);

            // Starts the recursive read at index 0.
            String[] options = readOptionItems(0, in);
        } else if (methodNumber == PASSIVE_STATE_KEYS) {
            byte rightScrollKey = (byte) in.readElement("right_scroll_key").getByteValue();
            byte leftScrollKey = (byte) in.readElement("left_scroll_key").getByteValue();
            byte upScrollKey = (byte) in.readElement("up_scroll_key").getByteValue();
            byte downScrollKey = (byte) in.readElement("down_scroll_key").getByteValue();

            String reservedForApplication = in.readElement("reserved_for_application").getWStringValue();
            String cannotChangeCause = in.readElement("cannot_change_cause").getWStringValue();
        } /* deregister */
        else if (methodNumber == DEREGISTER) {
            response = data.deregister(clientId);
            // The reference comparison holds because deregister returns the RESP_OK constant
            // itself on success.
            if (response == ActiveStandby2Data.RESP_OK) {
                closeAfterResponse = true;
            }
        }
        // Runs after every branch to consume the end of the event.
        in.readElement("event", -2);

        output = createSimpleResponse(methodName, clientId, transId, response);
        return output;
    }

    /**
     * Reads items of an option list.
     */
    private String[] readOptionItems(int index, ConvBEBReader in) throws ConvBEBException, IOException {

        // Each call reads one element. At the end of the collection it allocates an array sized to
        // the item count, and each level fills its own slot while unwinding. Example: items A and
        // B; call 0 reads A, call 1 reads B, call 2 sees the end and returns String[2], then call
        // 1 stores B at index 1 and call 0 stores A at index 0. An empty list yields String[0].
        Element tmpItem = in.readElement();
        if (tmpItem.endOfCollection()) {
            return new String[index];
        } else {
            tmpItem.checkNameAndType("option_item", 11);
            String ret = tmpItem.getWStringValue();
            String[] list = readOptionItems(index + 1, in);
            list[index] = ret;
            return list;
        }
    }

    /**
     * @see ClientSession#close()
     */
    protected void close() {
        // Frees the bound id's slot first; then notifySessionClosed clears any slot still owned by
        // this session and may reset the table before the base close runs.
        if (clientId != null) { // if registered, unregister before closing.
            data.deregister(clientId);
        }
        data.notifySessionClosed(this);
        super.close();
    }

    /**
     * Creates a response for the given parameters.
     */
    private static final byte[] createSimpleResponse(String methodName, String clientId,
            long transId, String status) throws IOException {

        // The name and trans_id are written before the null checks, but on a null client id or
        // status the partly built message is dropped and null is returned, and handleMessage
        // passes that null on as its output.
        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeMethod("name", methodName);
        out.writeULong("trans_id", transId);

        if (clientId == null) {
            Log.error("[ActiveStandby2Session.createSimpleResponse] clientId=null");
            return null;
        } else if (status == null) {
            Log.error("[ActiveStandby2Session.createSimpleResponse] status=null");
            return null;
        }
        out.writeWString("client_id", clientId);
        out.writeString("status", status);
        out.endStruct();

        return out.getData();
    }
}
