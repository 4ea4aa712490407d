/*
 * Answers UI queries. It reads ui_mode, enters ui_req_data, reads the fields that mode needs and
 * calls the matching handler method. It then replies "Ok" with a ui_resp_data list. Each branch
 * fills at most one of icaName (text), functions (function list) or resp (image bytes), so the
 * list carries that one payload, or nothing when the handler returned null.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;
import com.nokia.mid.appl.sa.io.ica.Function;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * UIOperation handling for server side IM connection.
 * 
 */
public class UIOperation extends Operation
{

    public static final String METHOD_NAME = "UIOperation";

    /**
     * Presence id sent for GET_OFFLINE_PRESENCE_ICON instead of one read from the message.
     */
    private static final int PRESENCE_OFFLINE_ID = 1;

    /**
     * Values of ui_mode; any other value throws before the closing reads and before any reply.
     */
    private static final int GET_ICA_NAME = 1;
    private static final int GET_TAB_IMAGE = 2;
    private static final int GET_MAIN_IMAGE = 3;
    private static final int GET_PRESENCE_ICON = 4;
    private static final int GET_PRESENCE_TEXT = 5;
    private static final int GET_USER_PRESENCE = 6;
    private static final int GET_ALL_PRESENCE = 7;
    private static final int GET_MSK = 8;
    private static final int GET_OPTIONS = 9;
    private static final int GET_OFFLINE_PRESENCE_ICON = 10;
    private static final int GET_AVATAR = 11;

    /**
     * Constructor for UIOperation.
     */
    public UIOperation()
    {
        super(METHOD_NAME);
    }

    /**
     * handleMessage is the main method used for processing UIOperation messages
     * 
     */
    public void handleMessage(AbstractServerUtil serverUtil, ConvBEBReader r, ClientHandler handler)
            throws IOException, ConvBEBException
    {

        String icaName = null;
        // Holds image bytes returned by the handler and is later reused for the encoded reply.
        byte[] resp = null;
        Function[] functions = null;
        String id = serverUtil.getId();
        ConvBEBWriter w = new ConvBEBWriter();

        // Read before ui_req_data because it decides which fields are expected inside it.
        int uiMode = r.readElement("ui_mode").getByteValue();
        Log.note("[UIOperation.handleMessage] ------- UI mode= " + uiMode);

        // Read request data
        r.readElement("ui_req_data", 15);

        if (uiMode == GET_ICA_NAME)
        {
        	icaName = handler.getICAName(id);
        }
        else if (uiMode == GET_TAB_IMAGE)
        {
            // The image branches read a nested image_size struct, width then height, and then its
            // end, before calling the handler.
            r.readElement("image_size", 14);
            int width = r.readElement("width").getUShortValue();
            int height = r.readElement("height").getUShortValue();
            r.readElement("image_size", -2);
            resp = handler.getTabImage(id, width, height);
        }
        else if (uiMode == GET_MAIN_IMAGE)
        {
            r.readElement("image_size", 14);
            int width = r.readElement("width").getUShortValue();
            int height = r.readElement("height").getUShortValue();
            r.readElement("image_size", -2);
            resp = handler.getMainImage(id, width, height);
        }
        else if (uiMode == GET_PRESENCE_ICON)
        {
            r.readElement("image_size", 14);
            int width = r.readElement("width").getUShortValue();
            int height = r.readElement("height").getUShortValue();
            r.readElement("image_size", -2);
            // presence_id is read after image_size is closed, as the last argument of the call.
            resp = handler.getPresenceIcon(id, width, height, r.readElement("presence_id",
                    2).getByteValue());
        }
        else if (uiMode == GET_PRESENCE_TEXT)
        {
        	// The presence text is stored in icaName, so it goes out as localized_text like the
        	// ICA name.
        	icaName =  handler.getPresenceText(id, r.readElement("presence_id").getByteValue());
        }
        else if (uiMode == GET_ALL_PRESENCE)
        {
            functions = handler.getAllPresence(id);
        }
        else if (uiMode == GET_USER_PRESENCE)
        {
            functions = handler.getUserPresence(id, r.readElement("uid").getULongValue());
        }
        else if (uiMode == GET_MSK)
        {
        	// The single function id is wrapped in a one-element array with null text, which the
        	// writer below sends as an empty string.
        	int func = handler.getMSKFunction(id, r.readElement("uid").getULongValue());
        	functions = new Function[] {new Function(func, null)};
        }
        else if (uiMode == GET_OPTIONS)
        {
            functions = handler.getOptions(id, r.readElement("uid").getULongValue());
        } 
        // OFFLINE presence icon request, asked with the fixed offline presence id.
        else if(uiMode == GET_OFFLINE_PRESENCE_ICON) {
        	r.readElement("image_size", 14);
            int width = r.readElement("width").getUShortValue();
            int height = r.readElement("height").getUShortValue();
            r.readElement("image_size", -2);
            resp = handler.getPresenceIcon(id, width, height, PRESENCE_OFFLINE_ID);
        }
        else if (uiMode == GET_AVATAR)
        {
        	// For avatars the uid comes before image_size, unlike the other image requests.
        	long uid = r.readElement("uid").getULongValue();
            r.readElement("image_size", 14);
            int width = r.readElement("width").getUShortValue();
            int height = r.readElement("height").getUShortValue();
            r.readElement("image_size", -2);
            resp = handler.getAvatar(id, uid, width, height);
        }
        else
        {
            // No reply is sent for an unknown mode.
            throw new ConvBEBException("[IMServerConnection.handleMessage] UIOperation invalid");
        }
        
        // await Event struct end
        r.readElement("ui_req_data", -2);
        // Both struct ends are consumed for every valid mode, after the branch has read its own
        // fields.
        r.readElement("event", -2);

        // Compose response
        serverUtil.writeMessageHeader(w, "Ok");
        w.startList("ui_resp_data");
        // Null results are simply left out, so the list may be empty.
        if (icaName != null)
        {
            w.writeWString("localized_text", icaName);
        }
        if (functions != null)
        {
            w.startCollectionArray("functionality", (byte) 14);
            for (int i = 0; i < functions.length; i++)
            {
                w.startStruct("functionality");
                w.writeUShort("function_id", functions[i].functionId);
                String text = functions[i].functionText;
                // A null text is replaced so that every functionality entry carries a
                // localized_text field.
                if (text == null)
                {
                    text = "";
                }
                w.writeWString("localized_text", text);
                w.endStruct();
            }
            w.endCollectionArray();
        }
        if (resp != null)
        {
            // Written last in the list, after any text or functions.
            w.writeBinaryArray("graphics", resp);
        }
        w.endList();
        w.endStruct();
        // resp now switches from the image bytes, already copied into the writer above, to the
        // full encoded reply.
        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);
    }

}
