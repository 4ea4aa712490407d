/*
 * Serves one client session of an ICA server. handleMessage parses the request header through an
 * ICAServerUtil. It looks the method name up in msgHandlerMap, creates the matching Operation
 * class by reflection, and passes it the util, the reader and the ClientHandler. The subscription
 * table maps vendor ids to notify modes and is reached by operations through getSubscriptions.
 * notifyEvent reads that table to push Notify events to this client. close sets the table to null,
 * which turns later notifications into no-ops.
 */
package com.nokia.mid.appl.sa.io.ica;

import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.operations.AccountOperation;
import com.nokia.mid.appl.sa.io.ica.operations.ContactOperation;
import com.nokia.mid.appl.sa.io.ica.operations.NotifySubscribeOperation;
import com.nokia.mid.appl.sa.io.ica.operations.NotifyUnsubscribeOperation;
import com.nokia.mid.appl.sa.io.ica.operations.Operation;
import com.nokia.mid.appl.sa.io.ica.operations.QuerySettingsOperation;
import com.nokia.mid.appl.sa.io.ica.operations.UIOperation;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ICAServerConnection extends ClientSession2 {
    
    public static final boolean WORKAROUND = false;

    /**
     * Powers of two, so several events can be combined in one notify mode bitmask.
     */
    private static final int ALL = 0;
    private static final int SYNC_STARTED = 1;
    private static final int SYNC_COMPLETED = 2;
    private static final int LOGGED_OUT = 4;
    private static final int LOGGED_IN = 8;
    private static final int LOGGING_IN = 16;
    private static final int LOGGING_OUT = 32;
    
    /**
     * Subscribed notification modes (Long) keyed by vendor id.
     * A mode of 0 means that all notifications are delivered.
     */
    private Hashtable subscriptions = new Hashtable();

    private ClientHandler clientHandler;

    /**
     * Entries come in pairs: a method name at each even index and the class handling it at the
     * next odd index. A new handler class needs a public no-argument constructor and must
     * implement Operation, because of newInstance and the cast below.
     */
    private static final String msgHandlerMap[] = { "AccountOperation", AccountOperation.class.getName(), "UIOperation",
            UIOperation.class.getName(), "ContactOperation", ContactOperation.class.getName(), "QuerySettings",
            QuerySettingsOperation.class.getName(), "NotifySubscribe",
            NotifySubscribeOperation.class.getName(), "NotifyUnsubscribe",
            NotifyUnsubscribeOperation.class.getName() };

    /**
     * Static, so one counter starting at 1 is shared by every session, and their Notify ids
     * interleave.
     */
    private static int nextTransId = 1;

    ICAServerConnection(LocalMessageProtocolConnection conn,
            ICAServer server,ClientHandler clientHandler) {
        super(conn, server);
        this.clientHandler = clientHandler; 
    }
    
    protected void handleMessage(byte[] data) throws IOException,
            ConvBEBException {

        ConvBEBReader reader = new ConvBEBReader(data);
        ICAServerUtil conn = new ICAServerUtil(this);
        // The header must be parsed first. This leaves the reader positioned at the body that the
        // chosen operation goes on to read.
        conn.parseHeader(reader);
        for (int i = 0; i < msgHandlerMap.length; i += 2) {
            // Names match ignoring case, and the first matching pair wins.
            if (msgHandlerMap[i].equalsIgnoreCase(conn.getMethod())) {
                Log.note("[ICAServerConnection.handleMessage] method found " +
                    msgHandlerMap[i]); 
                try {
                    Operation operation = (Operation) Class
                            .forName(msgHandlerMap[i + 1]).newInstance();
                    operation.handleMessage(conn, reader,clientHandler);
                } catch (Exception e) {
                    Log.note("[ICAServerConnection.handleMessage] ERROR: " + e);         
                }
                return;
            }
        }
        // An unknown method is only logged; nothing is sent back to the client.
        Log.note("[ICAServerConnection.handleMessage] no messager handler found ");
    }

    protected void close() {
        super.close();
        // After this, notifyEvent returns at its null check and getSubscriptions returns null.
        subscriptions = null;
    }

   
    /*
     * Sends a Notify event to every subscription matching the given vendor id
     * (all subscriptions if vendorId is null) whose notify mode is 0 or
     * contains the given event bit. Stops at the first send failure.
     */
    void notifyEvent(String vendorId, int notifyEvent){
        Log.note("[ICAServerConnection.notifyEvent] --- vendorId = " + vendorId);
        Log.note("[ICAServerConnection.notifyEvent] --- notifyEvent = " + notifyEvent);
        if (subscriptions == null){
            Log.note("[ICAServerConnection.notifyEvent] --- subscription null");
            return;
        }
        String key = null;
        // Locks the table so that it cannot change while its keys are being enumerated.
        synchronized (subscriptions) {
            Enumeration allAPIs = subscriptions.keys();
            while (allAPIs.hasMoreElements()) {
                key = (String) allAPIs.nextElement();
                if (vendorId != null && !vendorId.equals(key))
                    continue;//selective notification 
                  
                Log.note("[ICAServerConnection.notifyEvent] --- before notify mode");
                // Each value must be a Long; any other type throws ClassCastException here.
                long notifyMode = ((Long) subscriptions.get(key)).longValue();
                Log.note("[ICAServerConnection.notifyEvent] --- notifyMode = " + notifyMode);
                // Example: mode 24 (LOGGED_IN 8 plus LOGGING_IN 16) receives event 8, because 24 &
                // 8 is 8, but skips event 4. An event of ALL (0) reaches only subscriptions whose
                // mode is 0.
                if (notifyMode == 0 || 0 != (notifyMode & notifyEvent)) {
                    Log.note("[ICAServerConnection.notifyEvent] --- inside if condition");                    
                    try{
                        byte[] msg = createEventMessage(key, notifyEvent);                    
                        getConnection().send(msg, 0, msg.length);                    
                    } catch(IOException e){
                        Log.note("[ICAServerConnection.notifyEvent] inside catch ");
                        break;
                    }
                    
                }
            }      
        }
        Log.note("[ICAServerConnection.notifyEvent] --- exiting");
    }

    private byte[] createEventMessage(String vendorId, int notifyEvent)
    throws IOException{
        ConvBEBWriter w = new ConvBEBWriter();
        w.startStruct("event");
        w.writeMethod("name", "Notify");
        // The id comes from the shared static counter, not from the request being served.
        w.writeUShort("trans_id", getNextTransId());
        w.writeWString("vendor_id", vendorId);
        w.writeULong("notify_operation", notifyEvent); 
        w.endStruct();
        return w.getData();
    }

    /**
     * Returns the live table rather than a copy, so changes made by operations affect notifyEvent
     * directly. The value is null after close.
     */
    public Hashtable getSubscriptions(){
        return subscriptions;
    }
    
    private static int getNextTransId(){
        return nextTransId++;
    }
}
