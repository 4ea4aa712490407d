/*
 * Handles a contact request. It reads a mode byte, using the element name from getImModeString,
 * and a uid, then consumes the event end. It passes connection id, mode and uid to
 * handleIMOperation and replies with status "Ok". The status is fixed and does not depend on the
 * handler call.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;

import java.io.IOException;

/**
 * Server side implementation for ContactOperation.
 * 
 */
public class ContactOperation extends Operation
{

    public static final String METHOD_NAME = "ContactOperation";

    /**
     * Constructor for ContactOperation.
     */
    public ContactOperation()
    {
        super(METHOD_NAME);
    }

    /*
     * (non-Javadoc)
     * @see com.nokia.mid.appl.sa.io.ica.operations.Operation#handleMessage(com.nokia.mid.appl.sa.io.ica.AbstractServerUtil, com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader,
     *      com.nokia.mid.appl.sa.io.ica.ClientHandler)
     */
    public void handleMessage(AbstractServerUtil serverUtil, ConvBEBReader r, ClientHandler handler)
            throws IOException, ConvBEBException
    {
        byte[] resp;

        // imMode
        int imMode = r.readElement(serverUtil.getImModeString()).getByteValue();
        // The uid must follow the mode element directly; no other fields are read before the event
        // end.
        long uid = r.readElement("uid").getULongValue();
        // Await struct end
        r.readElement("event", -2);
       
        // The whole request is consumed before the handler runs, so the reader is already past
        // this event when the handler acts.
        handler.handleIMOperation(serverUtil.getId(), imMode, uid);
        
        // Compose response
        ConvBEBWriter w = new ConvBEBWriter();
        // The header plus endStruct is the whole reply; there is no body.
        serverUtil.writeMessageHeader(w, "Ok");
        w.endStruct();
        
        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);
    }
}
