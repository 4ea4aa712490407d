package com.nokia.mid.appl.sa.io.ica;

import com.nokia.mid.appl.sa.io.common.AbstractServer2;
import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceRegistryConnection2;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Base for an ICA service. It registers under "<vendorId>.<serviceName>" and creates one
 * ICAServerConnection per client. It passes itself as both the server and the ClientHandler of
 * each session, leaving every callback to the subclass.
 */
public abstract class ICAServer extends AbstractServer2 implements ClientHandler{

    /**
     * Encoding name registered with the metadata, which is built with ConvBEBWriter.
     */
    private static final String METADATA_ENCODING = "Conv-BEB";
    
       
    /**
     * Event bits for notifyEvent. Each state is a distinct power of two, so a subscription mode
     * can combine them, e.g. LOGGED_IN | LOGGED_OUT = 12. ALL is 0 and is not a bit: a
     * subscription with mode 0 receives every event.
     */
    public static final int ALL = 0;
    public static final int SYNC_STARTED = 1;
    public static final int SYNC_COMPLETE = 2;
    public static final int LOGGED_OUT = 4;
    public static final int LOGGED_IN = 8;
    public static final int LOGGING_IN = 16;
    public static final int LOGGING_OUT = 32;

    
    /**
     * Passed as one comma-separated string to the base constructor.
     */
    public final static String VERSION = "1.0,1.1";
    
    private final String vendorId;
    private final String serviceName;

    /**
     * super() must run first and already receives the joined name. The null check therefore throws
     * only after the base constructor has run.
     */
    public ICAServer(String vendorId, String serviceName, long connectionId) {
        super(vendorId + "." + serviceName,VERSION,-1,connectionId);
        if (vendorId == null || serviceName == null){
            throw new NullPointerException();
        }
        this.vendorId = vendorId;
        this.serviceName = serviceName;
    }

    /**
     * The base open runs before registration. The metadata's vendor_id field holds
     * getPhonebookClientId(), the local name, not the vendorId field.
     */
    public void open() throws IOException {
        super.open();
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.writeString("vendor_id",getPhonebookClientId());
        byte[] data = writer.getData();
        registerService2(serviceName, vendorId, METADATA_ENCODING, data);
    }
    
    /**
     * The base server is closed first. A separate registry connection is then opened only to
     * deregister, and it is closed in finally even if deregistration throws. Failures still reach
     * the caller after the base close.
     */
    public void close() throws IOException{
        super.close();
      //deregister URI
        Log.note("[ICAServer.close] close server and deregister the service ");
        ServiceRegistryConnection2 conn = null;
        try{
            conn = ServiceRegistryConnection2.openConnection();
            conn.deregisterService(serviceName, getConnectionURI());            
        } finally {
            if (conn != null){
                conn.close();
            }                
        }         
    }
    
    public String getPhonebookClientId(){
        return getLocalName();
    }
    
    
    /**
     * Sends the event through every open session; a null vendorId reaches every subscription. The
     * sessions Vector stays locked during all sends, so Vector calls from other threads wait.
     */
    public void notifyEvent(String vendorId,int operation){
        Vector conns = getSessions();
        synchronized (conns) {
            for (int i = 0; i < conns.size(); i++) {
                ICAServerConnection conn = (ICAServerConnection) conns
                        .elementAt(i);
                conn.notifyEvent(vendorId,operation);
            }
        }
    }

    /**
     * Each incoming connection gets its own session object.
     */
    public ClientSession2 createNewSession(LocalMessageProtocolConnection connection) {
        return new ICAServerConnection(connection,this,this);
    }
	
    /**
     * Queries settings from the ICA
     * 
     * @param uid Session identifier that way implementation knows which accounts to answer
     * @return String pairs that tells settings from the ICA
     */
    public abstract String[] querySettings(int uid);

    /**
     * Talk back for IM mode operations.
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid
     *            Uid of the session
     * 
     * @param mode
     *            can be
     *            {@link #ALL},
     *            {@link #SYNC_STARTED},
     *            {@link #SYNC_COMPLETE},
     *            {@link #LOGGED_OUT},
     *            {@link #LOGGED_IN},
     *            {@link #LOGGING_IN},
     *            or
     *            {@link #LOGGING_OUT}.
     */
    public abstract void handleIMOperation(String vendorId, int mode, long uid);
    

    /**
     * Logout for ICA
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook service connection's client id
     * 
     * @return Currently this can be one of the following: 'Ok', 'Busy'
     */
    public abstract String logout(String vendorId, long uid, String clientId);

    /**
     * Login for ICA
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook service connection's client id
     * 
     * @param api
     *            api One of the 'BUSY' or a result of the <code>logout()</code>
     *            or <code>resetLoginState()</code> methods.
     * 
     * @return 'Ok', 'Busy', 'Canceled'.
     */
    public abstract String login(String vendorId, long uid, String clientId, String api);

    /**
     * When Adapter UI asks for username and password (login settings), this is
     * used to open AdapterUSI to ask username and password from the user.
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook service connection's client id
     * 
     * @param identity The identity that is used when logging in.
     * 
     * @param password The password that is used when logging in.
     * 
     * @param status The status of the account, such as 'invalid username',
     *            'invalid password', or 'logging in failed'
     * 
     * @param hideSetupEmailAddress if the field should be disabled for changing.
     * 
     * @return 'Canceled' or 'Ok'.
     */
    public abstract String loginSettings(String vendorId, long uid,
            String clientId, String identity, String password,
            String status, boolean hideSetupEmailAddress);

    /**
     * Query login information for ICA
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook service connection's client id
     * 
     * @return one of the following: 'LoggingIn', 'LoggedIn',
     *         'LoggedInAndSyncInProgress', 'LoggingOut', 'NotificationError',
     *         'NoAccount', 'LoggedOutPasswordNeededAndSyncInProgress',
     *         'LoggedOutPasswordNotNeededAndSyncInProgress',
     *         'LoggedOutAndPasswordNeeded', 'LoggedOutAndPasswordNotNeeded'
     */
    public abstract String getLoginInfo(String vendorId, long uid, String clientId);
    
    /**
     * Remove account for account migration
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook client id of the migrator
     * 
     * @return 'Ok' string.
     */
    public abstract String removeAccount(String vendorId, long uid, String clientId);
    
    /**
     * Change account for account migration.
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook client id of the migrator
     * 
     * @return One of the results below: 'Ok', 'AccountActive', or 'Failed'
     */
    public abstract String changeAccount(String vendorId, long uid, String clientId);

    
    /**
     * Account information query for account migration.
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid Uid of the session
     * 
     * @param clientId Phonebook client id of the migrator
     * 
     * @return One of the results below 'OK' or 'Canceled'.
     */
    public abstract String getAccountInfo(String vendorId, long uid, String clientId);
    
    /**
     * Getter for the avatar that will be displayed for the specified contact in
     * the specified width and height.
     * 
     * @param vendorId
     *            vendor id of ICA whose avatar is requested
     * 
     * @param uid
     *            identifier of the user for which presence information is
     *            requested. If no user has logged in this parameter will be
     *            {@link #UID_UNDEFINED}, if some user has logged in it's uid
     *            will be passed
     * 
     * @param maxWidth
     *            maximum allowed width of the avatar, in pixels
     * 
     * @param maxHeight
     *            maximum allowed height of the avatar, in pixels
     * 
     * @return the avatar image to be displayed, or <code>null</code> if no avatar
     *         is available. The image format must be PNG or BMP. The bit-depth
     *         of the image should preferably be 32.
     */
    public abstract byte[] getAvatar(String vendorId, long uid, int maxWidth, int maxHeight);
    
    /**
     * Getter for the context menu that will be presented to the user. The returned
     * array of functions will be used to constructed the context menu list of the
     * ICA.
     * 
     * @param vendorId
     *            vendor id of ICA whose context menu options are requested
     * 
     * @param uidOfUser
     *            identifier of the user for which presence information is
     *            requested. If no user has logged in this parameter will be
     *            {@link #UID_UNDEFINED}, if some user has logged in it's uid
     *            will be passed
     * 
     * @return array containing function IDs and texts for all the context menu
     *         items that will be presented to user. The order of the items in
     *         the array specifies the order the items are rendered in UI. The
     *         returned array will not be altered. The returned value cannot be
     *         <code>null</code> or empty array.
     */
    public abstract Function[] getOptions(String vendorId, long uidOfUser);
    
    
    public abstract int getMSKFunction(String vendorId, long uidOfUser);

    public abstract Function[] getUserPresence(String vendorId, long uidOfUser);

    public abstract Function[] getAllPresence(String vendorId);

    public abstract byte[] getPresenceIcon(String vendorId, int maxWidth, int maxHeight, long uidOfUser);
    
    /**
     * apiId is the vendor id parameter of ClientHandler.
     */
    public abstract byte[] getMainImage(String apiId, int maxWidth, int maxHeight);
    
    public abstract byte[] getTabImage(String apiId, int maxWidth, int maxHeight);
	
    
    public abstract String getPresenceText(String vendorId, long uid);

    public abstract String getICAName(String vendorId);
}
