/*
 * Handles a notification unsubscribe. It reads notify_mode as a signed long, unlike the unsigned
 * read in NotifySubscribeOperation, and consumes the event end. It then removes this connection's
 * entry from the subscription table and replies "Ok". Removal is keyed by connection id alone.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Server side implementation for NotifyUnsubscribeOperation.
 * 
 */
public class NotifyUnsubscribeOperation extends Operation
{

    public static final String METHOD_NAME = "NotifyUnsubscribe";

    /**
     * Constructor for NotifyUnsubscribeOperation.
     */
    public NotifyUnsubscribeOperation()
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

        ConvBEBWriter w = new ConvBEBWriter();
        byte[] resp;
        // Filled from notify_mode below; unsubscribe removes entries by id only.
        long notifyMode = 0;

        // notifyMode
        notifyMode = r.readElement("notify_mode").getLongValue();
        // Await struct end
        r.readElement("event", -2);

        // Remove subscription
        unsubscribe(serverUtil, notifyMode);

        // Compose response
        serverUtil.writeMessageHeader(w, "Ok");
        w.endStruct();
        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);
    }

    /*
     * Removes subscription to notifications.
     */
    private void unsubscribe(AbstractServerUtil serverUtil, long notifyMode)
    {
        // With no table there is nothing to remove, and the reply is still "Ok". Removing an id
        // that is not present is a no-op for Hashtable, so repeated unsubscribes also succeed.
        Hashtable subs = serverUtil.getSubscriptions();
        if (subs != null)
        {
            subs.remove(serverUtil.getId());
            if (subs.size() == 0)
            {
                subs = null;
            }
        }
    }
}
