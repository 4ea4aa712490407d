/*
 * Handles a notification subscription. It reads notify_mode as an unsigned long and consumes the
 * event end. subscribe then records the mode under this connection's id in the subscription table,
 * and the method replies "Ok". Only mode 0 is accepted. Any other value makes subscribe throw
 * ConvBEBException, so no reply is written and the exception reaches the caller of handleMessage.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Server side implementation for NotifySubscribeOperation.
 * 
 */
public class NotifySubscribeOperation extends Operation
{

    public static final String METHOD_NAME = "NotifySubscribe";

    /**
     * The only notify_mode accepted by subscribe.
     */
    private static final int ALL = 0;

    /**
     * Constructor for NotifySubscribeOperation.
     */
    public NotifySubscribeOperation()
    {
        super(METHOD_NAME);
    }

    /*
     * (non-Javadoc)
     * @see com.nokia.mid.appl.sa.io.ica.operations.Operation#handleMessage(com.nokia.mid.appl.sa.io.ica.AbstractServerUtil, com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader,
     *      com.nokia.mid.appl.sa.io.ica.ClientHandler)
     */
    public void handleMessage(AbstractServerUtil serverUtil, ConvBEBReader r, ClientHandler clienthandler)
            throws IOException, ConvBEBException
    {

        byte[] resp;
        ConvBEBWriter w = new ConvBEBWriter();
        long notifyMode = 0;

        // notifyMode
        notifyMode = r.readElement("notify_mode").getULongValue();
     
        // Await struct end
        r.readElement("event", -2);
                
        // New subscription to notifications or update existing subscription
        subscribe(serverUtil, notifyMode);

        serverUtil.writeMessageHeader(w, "Ok");
        w.endStruct();
        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);

    }

    /**
     * Adds new subscription.
     */
    private void subscribe(AbstractServerUtil serverUtil, long notifyMode) throws ConvBEBException
    {
        Log.note("[NotifySubscribeOperation.subscribe] --- notifySubscribe ");
        Hashtable subs = serverUtil.getSubscriptions();
        if (subs == null)
        {
            subs = new Hashtable();
        }
        // The mode is checked before the put, so a rejected mode leaves the table unchanged.
        if (notifyMode != ALL)
        {
            throw new ConvBEBException(
                    "[IMServerConnection.subscribe] unsupported notifyMode: " + notifyMode);
        }
        // Keyed by connection id, so a repeated subscribe from the same connection replaces its
        // entry instead of adding one. The value is always 0 here because of the check above.
        subs.put(serverUtil.getId(), new Long(notifyMode));
    }
}
