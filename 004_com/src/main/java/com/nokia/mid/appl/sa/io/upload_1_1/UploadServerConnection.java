/*
 * Serves one client connection for version 1.1 of the upload interface. handleMessage decodes a
 * request, builds UploadParameters for SendParams, which here also require a non-blank account ID,
 * and returns an OK or Failed status reply. sendPropertiesNotification pushes a SetProperties
 * message that adds the account and post details to the two URIs. The client ID from the latest
 * request is stored in a field and reused by notifications.
 */
package com.nokia.mid.appl.sa.io.upload_1_1;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Maintains connection with single client
 *
 *
 */
final class UploadServerConnection extends ClientSession {

    // method table
    public static final String SEND_PARAMS = "SendParams";
    public static final String SET_PROPERTIES = "SetProperties";


    // upload server class, to which notifications also are delivered:
    private UploadServer server;
    /**
     * Placeholder until handleMessage or setClientId stores a real ID; close sets it to null.
     */
    private String clientId = "NO CLIENT ID GIVEN";


    /**
     * Constructor
     *
     * @param conn {@link com.nokia.mid.s40.io.LocalMessageProtocolConnection}
     */
    UploadServerConnection(LocalMessageProtocolConnection conn, UploadServer server) {
        super(conn,server);
        this.server = server;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    // header: M$,4, 7:<name>, 14: { 1$,4: <trans id,uchar>

    protected byte[] handleMessage(LocalMessageProtocolMessage message)
            throws IOException, ConvBEBException {
        ConvBEBReader reader =
                new ConvBEBReader(message.getData(), 0, message.getLength());
        // Fields are read in order: event, name, trans_id and client_id here, then launch_mode,
        // files, the ext_params group with account_id, and the closing elements inside the
        // UploadParameters constructor.
        reader.readElement("event", 14);

        String methodName = reader.readElement("name").getMethodValue();
        // transaction ID:
        int transId = reader.readElement("trans_id").getByteValue();
        // client ID
        clientId = reader.readElement("client_id").getStringValue();

        String status = "Failed";

        if (SEND_PARAMS.equalsIgnoreCase(methodName)) {
            // A bad launch mode, an empty file name or a blank account ID throws IOException out
            // of this method, so no reply is produced.
            UploadParameters parameters = new UploadParameters(reader);
            if (server.notifyParameters(parameters)) {
                status = "OK";
            }
        } else {
            status = "Failed";
        }

        // done, send the response:
        ConvBEBWriter writer = new ConvBEBWriter();
        // The reply carries the SendParams name and the request's transaction ID; status stays
        // Failed for an unknown method or when notifyParameters returns false.
        CommonMessages.writeCommonMessageHeader(writer, SEND_PARAMS, clientId,
                new Integer(transId));
        writer.writeString("status", status);
        writer.endStruct();

        return writer.getData();
    }

    protected boolean sendPropertiesNotification(String privateURI,
            String publicURI,AccountInfo account_info, PostInfo post_info) {
        if (publicURI == null) {
            return false;
        }

        ConvBEBWriter writer = new ConvBEBWriter();
        try {
            CommonMessages.writeCommonMessageHeader(writer, SET_PROPERTIES,
					clientId);
			writer.startList("properties");
			writer.writeString("private_uri", privateURI);
			writer.writeString("public_uri", publicURI);
			// user_account and post_info are nested lists inside properties, each closed by its
			// own endList before the final endList closes properties.
			writer.startList("user_account");
			writer.writeString("account_id", account_info.getAccountID());
			writer.writeString("user_id", account_info.getUserID());
			writer.writeString("account_status", account_info.getAccountStatus());
			writer.writeString("editor_tag", account_info.getEditorTag());
			writer.writeString("display_name", account_info.getDisplayName());
			writer.endList();
			writer.startList("post_info");
			writer.writeString("post_status", post_info.getPostStatus());
			writer.writeString("post_id", post_info.getPostID());
			writer.endList();
			writer.endList();
			writer.endStruct();

            // send it:
            byte[] bytes = writer.getData();
            getConnection().send(bytes, 0, bytes.length);
        } catch(IOException ioe) {
            // An I/O failure is logged and reported as false rather than rethrown.
            Log.note("[UploadServerConnection.sendPropertiesNotification] ERROR: " + ioe);
            return false;
        }
        return true;
    }

    protected void close() {
        super.close();
        server = null;
        clientId = null;
    }

}
