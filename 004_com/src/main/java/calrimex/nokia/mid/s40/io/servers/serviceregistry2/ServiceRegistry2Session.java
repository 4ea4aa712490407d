/*
 * Serves one client connection of the service registry: each message is parsed as a ConvBEB event
 * struct, dispatched by method name to the shared ServiceRegistry2 singleton, and answered with
 * one response sent after the request lock is released. Clients on a 1.x version are handed to a
 * lazily built 1.0 session instead. Discovery requests with notify support are kept as listeners
 * keyed by discovery id, and while any remain the session sits in the registry's session list. The
 * registry's notification thread then calls notifyUpdate, which takes the same request lock so a
 * notification never falls inside a request being parsed and answered.
 */
package calrimex.nokia.mid.s40.io.servers.serviceregistry2;

import calrimex.nokia.mid.s40.io.servers.ServiceRegistryServer;
import calrimex.nokia.mid.s40.io.servers.ServiceRegistrySession;
import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceData2;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * ClientSession implementation for Service Regoistry
 */
public class ServiceRegistry2Session extends ClientSession2 {

    // List of DiscoveryNotify listeners
    // each element[] = {ServiceData2, Integer discovery_id, String protocol_versions}
    private Vector listeners = null;


    // Singleton registry
    private ServiceRegistry2 registry;

    /**
     * Built on the first 1.x message and reused for the rest of the connection; stays null for 2.x
     * clients.
     */
    private ServiceRegistrySession session1;
    
    
    // ownership of both caller source thread and update notification thread
    // other source thread is local message server thread receiving message
    private Object requestLock = null;



    /**
     * The session is not yet known to the registry; it joins the registry's session list only when
     * addListener stores its first listener.
     */
    public ServiceRegistry2Session(LocalMessageProtocolConnection connection, ServiceRegistry2Server server) {
        super(connection, server);
        Log.note("[ServiceRegistry2Session.ServiceRegistry2Session] client sesssion created ");

        this.listeners = new Vector();

        this.requestLock = new Object();
        
        this.registry = ServiceRegistry2.getInstance();
    }


    // Called by the registry's notification thread.
    void notifyUpdate(ServiceData2 updatedData, String protocolVersions, boolean serviceState) {
        
        // Synch with incoming (i.e. requests) as protocol needs 
        // atomic request/response sequence.
        // Also needed to protect variable 'listeners'.
        synchronized(requestLock) { 
            // Lock order is requestLock then listeners, the same order handleMessage follows when
            // it reaches addListener or removeListener.
            synchronized(this.listeners) {
                
                // check each listener
                Object[] listener = null;
                ServiceData2 data = null;
                int discoveryId;
                            
                // Each listener's criterion is the pattern: its service name, lower-cased, is
                // wildcard-matched against the updated service name, and its version string is
                // checked unless it is "*"; state and vendor are not compared. For example, a
                // listener for "com.*.chat" with versions "*" is notified about
                // "Com.Example.Chat", and a client with two matching listeners gets two messages,
                // each with its own discovery id.
                for (int i=0; i < listeners.size(); i++) {
                    listener = (Object[])listeners.elementAt(i);
                    
                    data = (ServiceData2)listener[0];
                    discoveryId = ((Integer)listener[1]).intValue();
                                 
                    // check if updated registration matches with command information                 
                    if (ServiceRegistry2.isMatch(data, (String)listener[2], updatedData, protocolVersions)) {
                        // do a match and create notify message    
                        sendUpdateNotification(updatedData, serviceState, discoveryId);
                    }
                }
            }
        }
    }

    // Sends update notification to client
    private void sendUpdateNotification(ServiceData2 data, boolean state, int discoveryId) {
        byte[] msg = null;

        try {
            // An IOException is caught here, so notifyUpdate's loop goes on to the remaining
            // listeners.
            msg = createNotifyMessage(data, state, discoveryId);
            getConnection().send(msg, 0, msg.length);
        } catch (IOException ex) {            
        }       
    }

    private byte[] createNotifyMessage(ServiceData2 data, boolean serviceState, int discoveryId) throws IOException {
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");

        writer.writeMethod("name", "DiscoveryNotify");
        writer.writeByte("discovery_id", discoveryId);
        writeServiceDataStruct(data, writer);
        writer.endStruct();

        return writer.getData();
    }

    /**
     * Null encoding and null metadata go out as an empty string and an empty array, the reverse of
     * Register, which stores empty metadata as null.
     */
    private void writeServiceDataStruct(ServiceData2 data, ConvBEBWriter writer) throws IOException {
        writer.startStruct("service_data");
        writer.writeString("service", data.getService());
        writer.writeURI("provider", data.getUri());
        writer.writeString("service_state", data.getServiceState());
        writer.writeWString("vendor_id", data.getVendorId());
        writer.writeString("metadata_encoding", (data.getMetadataEncoding() == null) ? "" : data.getMetadataEncoding());
        writer.writeBinaryArray("metadata", (data.getMetadata() == null)?(new byte[] {}):data.getMetadata());
        writer.endStruct();
    }

    
    // Creates 'normal' response message.
    //
    private byte[] createResponse(String method_name, 
                                  int transId, 
                                  String codeName, 
                                  String code, 
                                  ServiceData2[] datas, 
                                  boolean contents) throws IOException {
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", method_name);
        writer.writeByte(codeName, transId);
        writer.writeString("status", code);
        
        // With contents true the service_datas collection is always written, empty when datas is
        // null as in a NoneFound or failed Discovery; DiscoveryNotifyStop passes false and gets no
        // collection.
        if (contents) {
    		writer.startCollectionArray("service_datas", (byte) 14);
    		if (datas != null) {
    			for (int i=0;i<datas.length;i++) writeServiceDataStruct(datas[i], writer);
    		}
    		writer.endCollectionArray();
        }
        
        
        writer.endStruct();
        
        return writer.getData();
    }

    
    /**
     * Used by Register, RegistryUpdate and Deregister: the id is echoed as an unsigned short under
     * trans_id, followed only by the status.
     */
    private byte[] createResponse(String method_name, int transId, String code) throws IOException {
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");

        writer.writeMethod("name", method_name);
        writer.writeUShort("trans_id", transId);        
        writer.writeString("status", code); 
       
        writer.endStruct();
                    
        return  writer.getData();

    }




    // This method is called from server when client connection 
    // is ending.
    protected void close() {
        super.close();
        // removeSession leaves the registry's list unchanged when this session never added a
        // listener.
        this.registry.removeSession(this);
    }



    

   

    protected void handleMessage(byte[] msg) throws IOException, ConvBEBException, MethodNotRecognizedException {
        // The registry's one name answers 1.0 clients too, through a 1.0 registry session.
        if (getVersionNumber().startsWith("1.")) {
            // Built only once per connection; its reply, if any, is sent directly and none of the
            // 2.x locking or parsing below applies.
            if (session1 == null) {
                session1 = new ServiceRegistrySession(getConnection(), new ServiceRegistryServer());
            }
            byte[] reply = session1.handleMessage(getConnection().newMessage(msg));
            if (reply != null) {
                send(reply, 0, reply.length);
            }
            return;
        }
        // own message sending is done outside the synch block
        byte[] response = null;
        // Each branch only overwrites "Fail" on success, so rejected input still gets a response
        // carrying that status.
        String status = "Fail";
        
        ServiceData2 serviceData = null;
        

        // Mutex needed.
        synchronized(requestLock) {
            // Parsing runs inside requestLock so a DiscoveryNotify from the registry thread cannot
            // be sent while this request is changing listeners. Elements are read by name in a
            // fixed order.
            ConvBEBReader reader = new ConvBEBReader(msg, 0, msg.length);
            reader.readElement("event", 14);
    
            String method_type = reader.readElement("name").getMethodValue();
    
            if (method_type.equalsIgnoreCase("Discovery")) {
                int discoveryId = reader.readElement("discovery_id", 2).getByteValue();
                boolean notifySupport = reader.readElement("notify_support", 0).getBooleanValue();

                reader.readElement("service_filter", 15);
                String name = reader.readElement("service", 10).getStringValue();
                String protocolVersions = reader.readElement("protocol_versions", 10).getStringValue();
                // vendor_id and service_state are optional: left out, any vendor and the "*" state.
                String vendorId = "vendor_id".equals(reader.getName()) ? reader.readElement("vendor_id", 11).getWStringValue() : null;
                // Optional fields are detected by peeking the next element's name with getName
                // before reading it.
                String serviceState = "service_state".equals(reader.getName()) ? reader.readElement("service_state", 10).getStringValue() : "*";
                reader.readElement("service_filter", -2);
                
           
                // The criterion has no provider and its service name acts as a wildcard pattern;
                // state and vendor are stored, but isMatch compares only service name and
                // versions, so they do not narrow the results.
                ServiceData2 criterion = new ServiceData2(name, null, "*".equals(serviceState) ? ServiceData2.ACTIVE_STATE : serviceState, vendorId, null, null);

                ServiceData2[] datas = null;

                // "*" skips the version check in findServices; any other string must pass
                // isValidVersionsString, otherwise status stays "Fail", datas stays null and no
                // listener is added.
                if("*".equals(protocolVersions) ||
                   CommonMessages.isValidVersionsString(protocolVersions)) { 
                
                    datas = this.registry.findServices(criterion, protocolVersions);

                    
                    if (notifySupport) {
                        // A discovery id this session already uses makes addListener refuse, so
                        // the reply is "Fail" with an empty list even if services matched, and the
                        // earlier listener is kept. Otherwise the listener is stored even when
                        // nothing matches yet, so "NoneFound" can later be followed by
                        // notifications.
                        if (!addListener(criterion, protocolVersions, discoveryId)) {
                            status = "Fail";
                            datas = null;
                        }
                        else if (datas == null)  {
                            status = "NoneFound";
                        } else {
                            status = "Ok";
                        }
                    }
                    else {
                        if (datas == null)  {
                            status = "NoneFound";
                        } else {
                            status = "Ok";
                        }
                    }
                } 
              
                
                response = createResponse("Discovery", discoveryId, "discovery_id", status, datas, true);
            }
            else if (method_type.equalsIgnoreCase("DiscoveryNotifyStop")) {
                int discoveryId = reader.readElement("discovery_id", 2).getByteValue();
                
                // Stopping an id this session never registered, or already stopped, gives "Fail".
                status = removeListener(discoveryId) ? "Ok" : "Fail";
                
                
                response = createResponse("DiscoveryNotifyStop", discoveryId, "discovery_id", status, null, false);                
            }
            else if(method_type.equalsIgnoreCase("Register")) {
                
                // Unlike Discovery and RegistryUpdate, no field here is optional. A registration
                // with the same service name (case-insensitive) and provider is replaced in place.
                int transId = reader.readElement("trans_id", 5).getUShortValue();
                
                String service = reader.readElement("service", 10).getStringValue();
                String provider = reader.readElement("provider", 12).getURIValue();
                String protocolVersions = reader.readElement("protocol_versions", 10).getStringValue();                
                String vendorId = reader.readElement("vendor_id", 11).getWStringValue();
                String serviceState = reader.readElement("service_state", 10).getStringValue();                
                String metadataEnc = reader.readElement("metadata_encoding", 10).getStringValue();                
                byte[] metadata = (byte[])reader.readElement("metadata", 16).getArray(2);

                
                // Empty metadata is stored as null and so is an empty encoding with it; an
                // encoding sent with empty metadata is kept.
                if (metadata.length == 0) {
                    metadata = null;
                    if (metadataEnc.length() == 0) metadataEnc = null;
                }


                // If the constructor throws either exception, serviceData stays null and status
                // stays "Fail" without registering.
                try {            
                    serviceData = new ServiceData2(service, provider, serviceState, vendorId, metadataEnc, metadata);      
                }                
                catch (IllegalArgumentException e) {} //(ignored)
                catch (NullPointerException e) {} //(ignored)

                if ((serviceData != null) && CommonMessages.isValidVersionsString(protocolVersions)) { 
                    this.registry.register(serviceData, protocolVersions);
                    status = "Ok";
                }

                response = createResponse("Register", transId, status);      
            }
            else if(method_type.equalsIgnoreCase("RegistryUpdate")) {
            	
                int transId = reader.readElement("trans_id", 5).getUShortValue();
                
                String provider = reader.readElement("provider", 12).getURIValue();
    			reader.readElement("update", 15);
                // Each field is optional: one left out keeps the registration's value.
                String protocolVersions = "protocol_versions".equals(reader.getName()) ? reader.readElement("protocol_versions", 10).getStringValue() : null;
                // A field is read only if it is the next element by name, so present fields must
                // still come in this order.
                String vendorId = "vendor_id".equals(reader.getName()) ? reader.readElement("vendor_id", 11).getWStringValue() : null;
                String serviceState = "service_state".equals(reader.getName()) ? reader.readElement("service_state", 10).getStringValue() : null;
                String metadataEnc = "metadata_encoding".equals(reader.getName()) ? reader.readElement("metadata_encoding", 10).getStringValue() : null;
                byte[] metadata = "metadata".equals(reader.getName()) ? (byte[])reader.readElement("metadata", 16).getArray(2) : null;
                reader.readElement("update", -2);
                
                // Missing fields come from the registration now held for this provider. With none,
                // the update fails: at the version check if protocol_versions was left out, else
                // because registry.update finds no entry for the URI.
                Object[] old = this.registry.getRegistration(provider);
                if (old != null) {
                    ServiceData2 was = (ServiceData2)old[0];
                    // For example, an update carrying only a new service_state keeps the stored
                    // versions, vendor, encoding and metadata and changes just the state.
                    if (protocolVersions == null) protocolVersions = (String)old[1];
                    if (vendorId == null) vendorId = was.getVendorId();
                    if (serviceState == null) serviceState = was.getServiceState();
                    if (metadataEnc == null) metadataEnc = was.getMetadataEncoding();
                    if (metadata == null) metadata = was.getMetadata();
                }

                // The empty-to-null rule runs after merging, so an explicit empty metadata array
                // clears the stored metadata.
                if (metadata != null && metadata.length == 0) {
                    metadata = null;
                    if (metadataEnc != null && metadataEnc.length() == 0) metadataEnc = null;
                }


                try {            
                    // The update names no service: the registry keeps the registered one.
                    serviceData = new ServiceData2("*", provider, serviceState, vendorId, metadataEnc, metadata);      
                }                
                catch (IllegalArgumentException e) {} //(ignored)
                catch (NullPointerException e) {} //(ignored)

                // update finds the entry by provider URI alone and rebuilds the data with the
                // stored service name, so the "*" placeholder is never stored; listeners are then
                // notified with the merged data.
                if ((serviceData != null) && (protocolVersions != null) && CommonMessages.isValidVersionsString(protocolVersions)) { 
                    status = this.registry.update(serviceData, protocolVersions) ? "Ok" : "Fail"; 
                }
                
                response = createResponse("RegistryUpdate", transId, status);      
            }
            else if(method_type.equalsIgnoreCase("Deregister")) {
                
                int transId = reader.readElement("trans_id", 5).getUShortValue();
               
                String service = reader.readElement("service", 10).getStringValue();                
                String provider = reader.readElement("provider", 12).getURIValue();
                
               
                // The service name (case-insensitive) and the provider URI must both match one
                // registration; otherwise status stays "Fail".
                if (this.registry.deregister(service, provider)) status = "Ok";

                response = createResponse("Deregister", transId, status);      
            }         
            else {
                // The exception leaves before any response is built, so this method sends the
                // client no reply, and the lock is released as it leaves the block.
                throw new MethodNotRecognizedException();
            }        

    
            reader.readElement("event", -2);

        }

        send(response, 0, response.length); 
    }


   
    

    /**
     * Discovery ids are unique within a session; a duplicate is refused with the list unchanged.
     * addSession ignores a session already present, so several listeners keep one registry entry.
     */
    private boolean addListener(ServiceData2 data,  String protocolVersions, int discoveryId) {        
        synchronized(this.listeners) {
            if (findListener(discoveryId) == -1) {
                this.listeners.addElement(new Object[] {data, new Integer(discoveryId), protocolVersions});

                // register this (session) to registry's DN list
                this.registry.addSession(this);
                           
                return true;
            }
            return false;
        }
    }



    private boolean removeListener(int discoveryId) {

        synchronized(this.listeners) {
            int index = findListener(discoveryId);        
            if (index == -1) return false;
            
            this.listeners.removeElementAt(index);
            
            // Once the last listener goes, the notification thread stops visiting this session; a
            // later addListener adds it back.
            if (this.listeners.size() == 0) {
                this.registry.removeSession(this);
            }
            
            return true;
        }    
    }


    /**
     * Linear search returning the first index with this discovery id, or -1; callers hold the
     * listeners lock, which this method does not take.
     */
    private int findListener(int discoveryId){
        int next;
        for (int i=0; i < listeners.size(); i++) {            
            next = ((Integer)(((Object[])listeners.elementAt(i))[1])).intValue();            
            if (next == discoveryId) return i;
        }
        return -1;
    }



}
