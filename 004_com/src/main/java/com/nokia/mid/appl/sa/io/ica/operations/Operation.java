/*
 * Base type for message handlers. Each subclass passes its method name to the constructor, where
 * it is stored in NAME. Each subclass implements handleMessage, which reads the rest of the
 * request and sends the reply through the util.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;

import java.io.IOException;

public abstract class Operation
{

    /**
     * Fixed per subclass, e.g. "NotifySubscribe" for NotifySubscribeOperation.
     */
    public final String NAME;

    /**
     * Constructor for Operation.
     */
    protected Operation(String name)
    {
        NAME = name;
    }

    public abstract void handleMessage(AbstractServerUtil serverUtil, 
                                                   ConvBEBReader r, 
                                                   ClientHandler handler) throws IOException, ConvBEBException;    
                                                               
}
