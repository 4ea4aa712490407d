/*
 * Serves one client session of the call-branding service. Each message is decoded from Conv-BEB,
 * dispatched by method name to a private handler, and answered with a Conv-BEB reply.
 * handleMessage reads the event header, opens the reply struct and echoes the method name and
 * transaction id. The chosen handler then reads the rest of the request and writes its own fields
 * into that open struct, and handleMessage closes it. Each handler gets its answer from the shared
 * ClientHandler and turns a CallBrandingException into its status string, so such failures still
 * produce a normal reply.
 */
package com.nokia.mid.appl.sa.io.call.branding;

import com.nokia.mid.appl.sa.io.call.CallContact;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

public class CallBrandingConnection extends ClientSession {

    /* Generic Success response */
    private static final String RESPONSE_OK = "OK";
    /* Values for ui_mode element */
    private static final int GET_SUPPORTED_CALL_TYPE = 0x01;
    private static final int GET_CALL_HOLD_CAPABILITY = 0x02;
    private static final int GET_CALL_TRANSFER_CAPABILITY = 0x03;
    private static final int GET_VIDEO_CALL_CAPABILITY = 0x04;
    private static final int GET_CALL_TO_PHONE_CAPABILITY = 0x05;
    private static final int GET_OPTION_CALL_TEXT = 0x06;
    private static final int GET_CALL_LOG_ICON = 0x07;
    private static final int GET_WATERMARK = 0x08;
    private static final int GET_OUTGOING_CALL_ICON = 0x09;
    private static final int GET_OUTGOING_CALL_TEXT = 0x0a;
    private static final int GET_INCOMING_CALL_ICON = 0x0b;
    private static final int GET_INCOMING_CALL_TEXT = 0x0c;
    private static final int GET_ACTIVE_IN_CALL_ICON = 0x0d;
    private static final int GET_WAITING_IN_CALL_ICON = 0x0e;
    private static final int GET_HELD_IN_CALL_ICON = 0x0f;
    private static final int GET_REMOTE_ALERTING_IN_CALL_ICON = 0x10;
    private static final int GET_DISCONNECTING_IN_CALL_ICON = 0x11;
    private static final int GET_INCOMING_CALL_OPTIONS = 0x12;
    private static final int GET_IN_CALL_OPTIONS = 0x13;
    private static final int GET_SUPPLEMENTARY_SERVICE = 0x14;
    
    /**
     * Receives every decoded request. CallBrandingServer passes itself here, so methods overridden
     * in a server subclass supply the answers.
     */
    private ClientHandler clientHandler;

    public CallBrandingConnection(LocalMessageProtocolConnection messageConnection, CallBrandingServer server, ClientHandler clientHandler) {
        super(messageConnection, server);
        this.clientHandler = clientHandler;
    }

    // Overrides ClientSession.handleMessage
    protected byte[] handleMessage(LocalMessageProtocolMessage requestMessage) throws IOException, ConvBEBException,
            MethodNotRecognizedException {
        ConvBEBReader reader = new ConvBEBReader(requestMessage.getData(), 0, requestMessage.getLength());

        /* Calling Convention:
         *     EVENT_STRUCT = {
         *         method name = String,
         *         transaction id = byte
         *         method parameters...
         *     }
         */
        reader.readElement("event", 14);
        // The method name and transaction id are read before dispatch and written back unchanged
        // at the head of the reply, so the reply carries the same identifiers as the request.
        String method = reader.readElement("name").getMethodValue();
        int transactionId = reader.readElement("trans_id").getByteValue();
        ConvBEBWriter writer = new ConvBEBWriter();
        // The reply's event struct stays open while a handler runs. Each handler writes its fields
        // into it, and handleMessage closes it after dispatch.
        writer.startStruct("event");
        writer.writeMethod("name", method);
        writer.writeByte("trans_id", transactionId);
        
        // Names are matched ignoring case. A name that matches no branch runs no handler: the rest
        // of the request is left unread, and the reply holds only name and trans_id, with no
        // status element.
        if ("UIOperation".equalsIgnoreCase(method)) {
        	handleUIOperation(reader, writer);
        }
        else if ("IMOperation".equalsIgnoreCase(method)) {
        	handleIMOperation(reader, writer);
        }
        else if ("GetContact".equalsIgnoreCase(method)) {
        	handleGetContact(reader, writer);
        }
        else if ("AttemptCreateCall".equalsIgnoreCase(method)) {
        	handleAttemptCreateCall(reader, writer);
        }
        else if ("AttemptEndCall".equalsIgnoreCase(method)) {
        	handleAttemptEndCall(reader, writer);
        }

        // The struct is closed here rather than in the handlers, so every branch, including an
        // unmatched name, returns a complete event struct.
        writer.endStruct();
        return writer.getData();
    }

    /**
     * Answers a ui_mode query. The request fields have no optional parts and are read in a fixed
     * order, so width and height must be present even for modes that return text or a flag; they
     * are passed on only to the icon getters.
     */
    private void handleUIOperation(ConvBEBReader reader, ConvBEBWriter writer) throws IOException,
            ConvBEBException {
        // Parameter list:
        //     int ui_mode = ulong,
        //     image_size = {
        //         int width = ushort,
        //         int height = ushort
        //     }
        int mode = (int)reader.readElement("ui_mode").getULongValue();
        // The two image_size reads before and after width and height enclose the nested size
        // group, and the final event read ends the request. These reads must stay in this order to
        // match the layout described above.
        reader.readElement("image_size", 14);
        int width = reader.readElement("width").getUShortValue();
        int height = reader.readElement("height").getUShortValue();
        reader.readElement("image_size", -2);
        reader.readElement("event", -2);

        // Call appropriate 'get' method
        String localizedText = null;
        // Each result variable starts at a value meaning "not returned", and only the one set by
        // the chosen getter is written to the reply.
        Function[] functions = null;
        byte[] image = null;
        // A call type of 0 counts as absent, so a handler that returns 0 produces no
        // supported_call_type field.
        int callType = 0;
        boolean flag = false;
        // flag alone cannot mark absence because false is a valid answer, so hasFlag records that
        // a capability getter ran.
        boolean hasFlag = false;
        String status = RESPONSE_OK;
        try {
            switch (mode) {
                case GET_SUPPORTED_CALL_TYPE:
                    callType = clientHandler.getSupportedCallType();
                    break;
                case GET_CALL_HOLD_CAPABILITY:
                    flag = clientHandler.getCallHoldCapability();
                    hasFlag = true;
                    break;
                case GET_CALL_TRANSFER_CAPABILITY:
                    flag = clientHandler.getCallTransferCapability();
                    hasFlag = true;
                    break;
                case GET_VIDEO_CALL_CAPABILITY:
                    flag = clientHandler.getVideoCallCapability();
                    hasFlag = true;
                    break;
                case GET_CALL_TO_PHONE_CAPABILITY:
                    flag = clientHandler.getPhoneCallCapability();
                    hasFlag = true;
                    break;
                case GET_OPTION_CALL_TEXT:
                    localizedText = clientHandler.getOptionCallText();
                    break;
                case GET_CALL_LOG_ICON:
                    image = clientHandler.getCallLogIcon(width, height);
                    break;
                case GET_WATERMARK:
                    image = clientHandler.getWatermark(width, height);
                    break;
                case GET_OUTGOING_CALL_ICON:
                    image = clientHandler.getOutgoingCallIcon(width, height);
                    break;
                case GET_OUTGOING_CALL_TEXT:
                    localizedText = clientHandler.getOutgoingCallText();
                    break;
                case GET_INCOMING_CALL_ICON:
                    image = clientHandler.getIncomingCallIcon(width, height);
                    break;
                case GET_INCOMING_CALL_TEXT:
                    localizedText = clientHandler.getIncomingCallText();
                    break;
                case GET_ACTIVE_IN_CALL_ICON:
                    image = clientHandler.getActiveInCallIcon(width, height);
                    break;
                case GET_WAITING_IN_CALL_ICON:
                    image = clientHandler.getWaitingInCallIcon(width, height);
                    break;
                case GET_HELD_IN_CALL_ICON:
                    image = clientHandler.getHeldInCallIcon(width, height);
                    break;
                case GET_REMOTE_ALERTING_IN_CALL_ICON:
                    image = clientHandler.getRemoteAlertingInCallIcon(width, height);
                    break;
                case GET_DISCONNECTING_IN_CALL_ICON:
                    image = clientHandler.getDisconnectingInCallIcon(width, height);
                    break;
                case GET_INCOMING_CALL_OPTIONS:
                    functions = clientHandler.getIncomingCallOptions();
                    break;
                case GET_IN_CALL_OPTIONS:
                    functions = clientHandler.getInCallOptions();
                    break;
                case GET_SUPPLEMENTARY_SERVICE:
                    functions = clientHandler.getSupplementaryService();
                    break;
                // Any other mode, for example 0x00 or 0x15, is reported as status NotSupported
                // through the same catch block as handler failures.
                default:
                    throw new CallBrandingException(CallBrandingException.NOT_SUPPORTED);
            }
        } catch (CallBrandingException e) {
            // Only CallBrandingException is caught. The getter threw before assigning its result,
            // so the reply carries this status with an empty ui_op_resp_data list. For example,
            // the default CallBrandingServer answers mode 0x07 with "NotSupported" and no
            // graphics. Other exceptions propagate out of handleMessage.
            status = e.getStatusString();
        }

        // Write response
        // Return message format:
        //     status = text,
        //     ui_op_resp_data = {
        //         localized_text = wtext,
        //         functionality = [ {
        //             function_id = ushort,
        //             localized_text = wtext
        //         } ],
        //         graphics = byte_array,
        //         supported_call_type = byte,
        //         supporting_flag = bool
        //     }
        writer.writeString("status", status);
        // Fields are added only for the result that was set, so a mode answers with at most one of
        // them. For example, ui_mode 0x02 with a handler returning false gives status OK and a
        // list holding only supporting_flag false.
        writer.startList("ui_op_resp_data");
        if (localizedText != null) {
            writer.writeWString("localized_text", localizedText);
        }
        if (functions != null) {
            // Each Function becomes one struct with its id and localized text. An empty array
            // still opens and closes the collection, with no entries.
            writer.startCollectionArray("functionality", (byte) 14);
            for (int i = 0; i < functions.length; i++) {
                writer.startStruct("functionality");
                writer.writeUShort("function_id", functions[i].functionId);
                writer.writeWString("localized_text", functions[i].localizedText);
                writer.endStruct();
            }
            writer.endCollectionArray();
        }
        if (image != null) {
            writer.writeBinaryArray("graphics", image);
        }
        if (callType != 0) {
            writer.writeByte("supported_call_type", callType);
        }
        if (hasFlag) {
            writer.writeBoolean("supporting_flag", flag);
        }
        writer.endList();
    }

    /**
     * Forwards an IMOperation request. The three fields are read in the fixed order im_mode, uid,
     * call_id, but are passed to the handler as callId, imMode, uid. The reply holds only the
     * status.
     */
    private void handleIMOperation(ConvBEBReader reader, ConvBEBWriter writer) throws IOException,
            ConvBEBException {
    	// Parameter list:
        //     int im_mode = ushort,
        //     uid = ulong,
        //     call_id = byte
        int imMode = reader.readElement("im_mode").getUShortValue();
        long uid = reader.readElement("uid").getULongValue();
        int callId = reader.readElement("call_id").getByteValue();
        reader.readElement("event", -2);

        String status = RESPONSE_OK;
        try {
        	clientHandler.handleIMOperation(callId, imMode, uid);
        } catch (CallBrandingException e) {
            status = e.getStatusString();
        }

        // Write response
        // Return message format:
        //     status = text
        writer.writeString("status", status);
    }
    
    /**
     * Looks up a contact from an address and a uuie. Both fields are optional and may come in any
     * order. The loop reads elements until peekElement reports the end of the collection, keeps
     * the last address or uuie seen, and drops elements with other names. A missing field is
     * passed to getContact as null.
     */
    private void handleGetContact(ConvBEBReader reader, ConvBEBWriter writer) throws IOException,
            ConvBEBException {
    	// Parameter list:
        //     get_contact_req_data = {
        //     	   address = wtext,
        //     	   uuie = bin_array
        //     }
        reader.readElement("get_contact_req_data", 15);
        String address = null;
        byte[] uuie = null;
        while (!reader.peekElement().endOfCollection()) {
        	Element elem = reader.readElement();
        	if ("address".equalsIgnoreCase(elem.getName())) {
        		address = elem.getWStringValue();
        	}
        	else if ("uuie".equalsIgnoreCase(elem.getName())) {
        		uuie = (byte[])elem.getArray(2);
        	}
        }
        reader.readElement("get_contact_req_data", -2);
        reader.readElement("event", -2);

        String status = RESPONSE_OK;
        CallContact contact = null;
        try {
        	contact = clientHandler.getContact(address, uuie);
        } catch (CallBrandingException e) {
            status = e.getStatusString();
        }

        // Write response
        // Return message format:
        //     status = text,
        //     get_contact_resp_data = {
        //         uid = ulong,
        //         decoded_address = wtext,
        //         display_name = wtext,
        //         contact_image = bin_array,
        //     }
        writer.writeString("status", status);
        writer.startList("get_contact_resp_data");
        // A null contact, or a failed lookup, leaves get_contact_resp_data empty. Otherwise each
        // field is written only when set. uid is skipped when it is 0 or negative, so a contact
        // whose uid was never set has no uid element.
        if (contact != null) {
	        if (contact.getUid() > 0) {
	        	writer.writeULong("uid", contact.getUid());
	        }
	        if (contact.getAddress() != null) {
	        	writer.writeWString("decoded_address", contact.getAddress());
	        }
	        if (contact.getDisplayName() != null) {
	        	writer.writeWString("display_name", contact.getDisplayName());
	        }
	        if (contact.getContactImage() != null) {
	        	writer.writeBinaryArray("contact_image", contact.getContactImage());
	        }
        }
        writer.endList();
    }
    
    /**
     * Reports a call creation attempt. Like handleGetContact, it accepts optional fields in any
     * order and ignores unknown names. An absent uid stays 0, and an absent address or number
     * stays null. Here address is read as text, whereas GetContact reads it as wtext.
     */
    private void handleAttemptCreateCall(ConvBEBReader reader, ConvBEBWriter writer) throws IOException,
            ConvBEBException {
    	// Parameter list:
        //     attempt_call_req_data = {
        //     	   uid = ulong,
        //     	   address = text,
        //     	   number = text
        //     }
        reader.readElement("attempt_call_req_data", 15);
        long uid = 0;
        String address = null;
        String number = null;
        while (!reader.peekElement().endOfCollection()) {
        	Element elem = reader.readElement();
        	if ("uid".equalsIgnoreCase(elem.getName())) {
        		uid = elem.getULongValue();
        	}
        	else if ("address".equalsIgnoreCase(elem.getName())) {
        		address = elem.getStringValue();
        	}
        	else if ("number".equalsIgnoreCase(elem.getName())) {
        		number = elem.getStringValue();
        	}
        }
        reader.readElement("attempt_call_req_data", -2);
        reader.readElement("event", -2);

        String status = RESPONSE_OK;
        try {
        	clientHandler.callCreationAttempt(uid, address, number);
        } catch (CallBrandingException e) {
            status = e.getStatusString();
        }

        // Write response
        // Return message format:
        //     status = text
        writer.writeString("status", status);
    }
    
    /**
     * Reports an attempt to end call call_id. The single field is read in a fixed position, and
     * the reply holds only the status.
     */
    private void handleAttemptEndCall(ConvBEBReader reader, ConvBEBWriter writer) throws IOException,
            ConvBEBException {
    	// Parameter list:
        //     call_id = byte
        int callId = reader.readElement("call_id").getByteValue();
        reader.readElement("event", -2);

        String status = RESPONSE_OK;
        try {
        	clientHandler.callTerminationAttempt(callId);
        } catch (CallBrandingException e) {
            status = e.getStatusString();
        }

        // Write response
        // Return message format:
        //     status = text
        writer.writeString("status", status);
    }
}
