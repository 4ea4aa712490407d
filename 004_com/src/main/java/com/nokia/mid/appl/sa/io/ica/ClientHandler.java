package com.nokia.mid.appl.sa.io.ica;

/**
 * Callbacks an ICA answers. Every method takes the vendor id first. The uid is a long everywhere
 * except querySettings, which takes an int. Argument order differs between similar calls:
 * getAvatar takes uid before the sizes, getPresenceIcon takes it last, and handleIMOperation takes
 * mode before uid. Check positions at each call, because int arguments can still compile in the
 * wrong slot.
 */
public interface ClientHandler {
    /**
     * Result strings for getAccountInfo, changeAccount, removeAccount, login, logout and
     * loginSettings, as their javadoc lists.
     */
    public final String OK = "Ok";
    public final String ACCOUNT_ACTIVE = "AccountActive";
    public final String BUSY = "Busy";
    public final String NO_ACCOUNT = "NoAccount";
    public final String CANCELED = "Canceled";
    public final static String CHANGE_ACCOUNT_FAILED = "ChangeAccountFailed";
    public final static String REMOVE_ACCOUNT_FAILED = "RemoveAccountFailed";

    /**
     * Login states returned by getLoginInfo.
     */
    public final String LOGGING_IN = "LoggingIn";
    public final String LOGGED_IN = "LoggedIn";
    public final String LOGGED_IN_SYNC_IN_PROGRESS = "LoggedInAndSyncInProgress";
    public final String LOGGING_OUT = "LoggingOut";
    public final String LOGGED_OUT_PASSWORD_NEEDED_SYNC_IN_PROGRESS = "LoggedOutPasswordNeededAndSyncInProgress";
    public final String LOGGED_OUT_PASSWORD_NOT_NEEDED_SYNC_IN_PROGRESS = "LoggedOutPasswordNotNeededAndSyncInProgress";
    public final String LOGGED_OUT_PASSWORD_NEEDED = "LoggedOutAndPasswordNeeded";
    public final String LOGGED_OUT_PASSWORD_NOT_NEEDED = "LoggedOutAndPasswordNotNeeded";
    /**
     * Failure status strings, of the kind passed as the status argument of loginSettings.
     */
    public final static String INVALID_USERNAME = "InvalidUsername";
    public final static String INVALID_PASSWORD = "InvalidPassword";
    public final static String LOGIN_FAILED = "LogginFailed";
    
    /**
     * Sentinel uid meaning that no user has logged in. It is an int constant and is widened to
     * long at the uid parameters.
     */
    public final static int UID_UNDEFINED = -1;
    
    /**
     * Returns a name of the specified ICA in a format that can be presented in
     * the UI so that user can determine the difference between ICAs. If the
     * specified vendor id is <code>null</code> or represent unknown ICA
     * <code>null</code> is returned.
     * 
     * @param vendorId
     *            id of the ICA whose name is requested. Cannot be
     *            <code>null</code>.
     * @return ICA's proposed name. Can be <code>null</code> if <code>vendorId</code>
     *         refers to unknown ICA or the internal state of the ICA is such,
     *         that proposing a name makes no sense. Otherwise a string
     *         containing proposed name is returned.
     */
    public String getICAName(String vendorId);
    
    /**
     * Getter for the current presence text.
     * 
     * @param vendorId vendor identifier of the ICA whose presence text is requested.
     * 
     * @param uid identifier of the user that presence text inquiry was made.
     *        If no user has logged in this specified <code>uid</code> will be
     *        passed. If some user has logged in, then <code>uid</code> is
     *        identification of that user.
     * @return The actual presence text to be added to the title,
     * 		   <code>null</code> if no presence text is to be displayed.
     */
    public String getPresenceText(String vendorId, long uid);

    
    /**
     * Getter for ICA's tab icon image. Tab icon is used for all ICA session's
     * UI element, when a tab bar is displayed. The returned icon is used for all
     * sessions belonging to this ICA. This icon can only be changed when ICA
     * session is entered or exited. Thus if the icon data changes
     * the icon's image data should be cached
     * when the session is entered and the cached value returned for the duration
     * of the session.
     * 
     * @param vendorId
     *            vendor id of ICA
     * 
     * @param maxWidth
     *            maximum required width of the icon, in pixels
     * 
     * @param maxHeight
     *            maximum required height of the icon, in pixels
     * 
     * @return image data of the requested icon. The image should be in PNG
     *         format. A return value of <code>null</code> means that ICA does
     *         not have an icon.
     */
    public byte[] getTabImage(String vendorId, int maxWidth, int maxHeight);
    
    /**
     * Getter for ICA's main screen image. Main screen image is the one that is
     * displayed when ICA is launched from the main menu's grid view.
     * 
     * @param vendorId
     *            vendor id of ICA
     * 
     * @param maxWidth
     *            maximum required width of the image, in pixels
     * 
     * @param maxHeight
     *            maximum required height of the image, in pixels
     * 
     * @return image data of the requested image. The image should be in PNG
     *         format. A return value of <code>null</code> means that ICA does
     *         not have a main screen image.
     */
    public byte[] getMainImage(String vendorId, int maxWidth, int maxHeight);
    
    /**
     * Getter for the current presence icon. Presence icon is used by ICA for
     * decorating ICA's UI element in the context menu of the ICA. This is an
     * optional method for the ICA to implement.
     * 
     * @param vendorId
     *            vendor id of ICA whose presence icon is requested
     * 
     * @param maxWidth
     *            maximum allowed width of the icon, in pixels
     * 
     * @param maxHeight
     *            maximum allowed height of the icon, in pixels
     * 
     * @param uidOfUser
     *            identifier of the user for which presence information is
     *            requested. If no user has logged in this parameter will be
     *            {@link #UID_UNDEFINED}, if some user has logged in it's uid
     *            will be passed
     * 
     * @return the presence icon image to be displayed, or <code>null</code>
     *         if no presence icon is wanted. The image format must be PNG or
     *         BMP. The bit-depth of the image should preferably be 32.
     * 
     */
    public byte[] getPresenceIcon(String vendorId, int maxWidth, int maxHeight, long uidOfUser);

    /**
     * Gets presence functions
     * 
     * @param vendorId Vendor id
     * @return Presence function array
     */
    public Function[] getAllPresence(String vendorId);

    /**
     * Gets presence functions for a user
     * 
     * @param vendorId Vendor id
     * @param uidOfUser uid
     * @return Array of presence functions
     */
    public Function[] getUserPresence(String vendorId, long uidOfUser);
    
    /**
     * Gets MSK function for an ICA
     * 
     * @param vendorId Vendor id
     * @param uidOfUser Uid
     * @return Function
     * @see Function
     */
    public int getMSKFunction(String vendorId, long uidOfUser);
    
    /**
     * Getter for the context menu that will be presented to the user. The returned
     * array of functions will be used to constructed the context menu list of the
     * ICA.
     * 
     * @param vendorId
     *            vendor id of ICA whose context menu options are requested
     * 
     * @param uid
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
    public Function[] getOptions(String vendorId, long uid);
    
    /**
     * Getter for the avatar that will be displayed for the specified contact in
     * the specified width and height.
     * 
     * @param vendorId
     *            vendor id of ICA whose avatar is requested
     * 
     * @param uidOfUser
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
    public byte[] getAvatar(String vendorId, long uidOfUser, int maxWidth, int maxHeight);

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
    public String getAccountInfo(String vendorId, long uid, String clientId);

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
    public String changeAccount(String vendorId, long uid, String clientId);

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
    public String removeAccount(String vendorId, long uid, String clientId);

    /**
     * Query login information. This is normally called when ICA session is entered
     * to check whether the service requires login.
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
    public String getLoginInfo(String vendorId, long uid, String clientId);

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
     * @param hideSetupEmailAddress: if the field should be disabled for
     *            changing.
     * 
     * @return 'Canceled' or 'Ok'.
     */
    public String loginSettings(String vendorId, long uid, String clientId,
            String identity, String password, String status,
            boolean hideSetupEmailAddress);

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
     * @param api One of the 'BUSY' or a result of the <code>logout()</code>
     *            or <code>resetLoginState()</code> methods.
     * 
     * @return 'Ok', 'Busy', 'Canceled'.
     */
    public String login(String vendorId, long uid, String clientId, String api);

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
    public String logout(String vendorId, long uid, String clientId);

    /**
     * Talk back for IM mode operations.
     * 
     * @param vendorId
     *            Vendor Id of the ICA
     * 
     * @param uid
     *            Uid of the session
     * 
     * @param mode can be 
     * 			  {@link ICAServer#SYNC_STARTED},
     *            {@link ICAServer#SYNC_COMPLETE},
     *            {@link ICAServer#ALL},
     *            {@link ICAServer#LOGGED_OUT},
     *            {@link ICAServer#LOGGED_IN},
     *            {@link ICAServer#LOGGING_IN}, or 
     *            {@link ICAServer#LOGGING_OUT}.
     */
    public void handleIMOperation(String vendorId, int mode, long uid);
    
    /**
     * Query settings from the ICA
     * 
     * @param uid Session identifier
     * @return key-value pairs
     */
    public String[] querySettings(int uid);
}
