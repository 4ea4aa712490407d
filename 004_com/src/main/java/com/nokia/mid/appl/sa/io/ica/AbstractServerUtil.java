/*
 * Base for the helper that reads a request header and then serves one request for an
 * ICAServerConnection. Subclasses fill id, transId and method in parseHeader. send and
 * getSubscriptions pass straight through to the owning connection, so operations can reply and
 * reach the session's subscription table.
 */
package com.nokia.mid.appl.sa.io.ica;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;
import java.util.Hashtable;

public abstract class AbstractServerUtil{
    protected String id;
    /**
     * Starts at -1 and is never assigned in this class; only subclass code sets it.
     */
    protected int transId = -1;
    protected String method;
    protected ICAServerConnection conn;
    
    AbstractServerUtil(ICAServerConnection conn){
        this.conn = conn;
    }
    
    public abstract void parseHeader(ConvBEBReader reader) throws IOException, ConvBEBException;
    public abstract void writeMessageHeader(ConvBEBWriter w,String method)throws IOException, ConvBEBException;
    public String getImModeString(){
        return "im_mode";
    }
    
    public String getId() {
        return id;
    }

    public int getTransId() {
        return transId;
    }
    public String getMethod() {
        return method;
    }
    public void send(byte[] data, int offset, int length) throws IOException {
        conn.send(data, offset, length);
    }
    
    public Hashtable getSubscriptions(){
        return conn.getSubscriptions();
    }
}
