package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * One session per client connection. The first message fixes the client ID for the rest of the
 * session, and every reply is a status-only response built by createSimpleResponse.
 */
public class ActiveStandbySession extends ClientSession {
    
    private static final int REGISTER = 0;
    private static final int UPDATE = REGISTER + 1;
    private static final int DEREGISTER = UPDATE + 1;
    /**
     * The order here must match REGISTER, UPDATE and DEREGISTER, because the position returned by
     * checkMethod is compared against those constants.
     */
    private static final String VALID_METHODS[] =
    {
        "Register",
        "Update",
        "Deregister"
    };
    
    // set to the Client ID once first method has been received, used to differentiate
    // Client IDs on subsequent methods (and ensure new Client IDs aren't created after
    // first registration has been completed).
    private String clientId;
    // Data object for the server implementation
    private ActiveStandbyData data = ActiveStandbyData.getInstance();
    
    public ActiveStandbySession(LocalMessageProtocolConnection lmpConnection, ActiveStandbyServer server)
    {
        super(lmpConnection, server);
    }
    
    protected byte[] handleMessage(LocalMessageProtocolMessage message) throws IOException, ConvBEBException, MethodNotRecognizedException
    {
        String method = null;
        String status = null;
        
        ConvBEBReader reader = new ConvBEBReader(message.getData(), 0, message.getLength());
        // Start event struct
        reader.readElement("event", 14);
        // Read the method name
        method = reader.readElement("name").getMethodValue();
        // Ensure this has been defined
        int pos = MethodNotRecognizedException.checkMethod(method, VALID_METHODS);
        // Read the client ID
        String newClientId = reader.readElement("client_id").getStringValue();
        // Only the first message sets clientId. A later message with a different ID gets
        // "InvalidParams" and is not passed to the data object.
        if (clientId == null) clientId = newClientId;
        // Check that the Client ID this time is the same as the first one we were sent
        if (!clientId.equals(newClientId)) return createSimpleResponse(method, newClientId, "InvalidParams");
        
        // Handle this as appropriate
        if (pos == REGISTER)
        {
            String content = null;
            
            // parse the method
            content = reader.readElement("personalise_view_text").getWStringValue();
            // Read only to move the reader past this element; its value is not used when
            // registering.
            reader.readElement("activate_scroll_events", 0);
            
            // send the request, this either creates content for this session,
            // or if unable, respond immediately.
            status = data.register(newClientId, content, this);
            // A register refused for capacity still gets its reply, and then the connection is
            // closed.
            if (status.equals("MaxClientsExceeded")) closeAfterResponse = true;
        }
        else if (pos == UPDATE)
        {
            String text = null;
            boolean scroll;
            byte[] icon = null;
            String mime = null;
            String content = null;
            
            // parse the method
            // content
            text = reader.readElement("personalise_view_text").getWStringValue();
            scroll = reader.readElement("activate_scroll_events").getBooleanValue();
            icon = (byte[])reader.readElement("content_icon", 16).getArray(2);
            mime = reader.readElement("mime_type").getStringValue();
            content = reader.readElement("content_text").getWStringValue();
            
            // send the request, this either updates the content for this session,
            // or if unable, respond immediately
            status = data.update(newClientId, text, scroll, icon, mime, content);
        }
        else if (pos == DEREGISTER)
        {
            // send the request, this deletes the content for this session;
            // the session is closed once deregistration succeeded
            status = data.deregister(newClientId);
            if (status == "OK") closeAfterResponse = true;
        }
        
        // Ensure we are at the end of the event struct
        reader.readElement("event", -2);
        
        return createSimpleResponse(method, newClientId, status);
    }
    
    protected void close()
    {
        // A client that never sent a message has no ID, so nothing is deregistered. Otherwise its
        // entry is removed even if it never sent Deregister.
        if (clientId != null) data.deregister(clientId);
        data.notifySessionClosed(this);
        super.close();
    }
    
    /**
     * Response layout: the common header, then "status", then the end of the struct.
     */
    private static final byte[] createSimpleResponse(String method, String clientId, String status) throws IOException
    {
        ConvBEBWriter writer = new ConvBEBWriter();
        
        // Create the common part of the response
        CommonMessages.writeCommonMessageHeader(writer,method,clientId);
        
        // Create the response-specific parts of the response
        writer.writeString("status", status);
        
        writer.endStruct();
        
        return writer.getData();
    }
    
}
