/*
 * Defines the callbacks that an IM service server implements so that phone clients can ask it for
 * names, images, presence lists, soft-key functions, settings and account and login actions. Each
 * incoming request is read by IMServerConnection and sent to one of these methods, keyed by the
 * clientId carried in the message. Whatever a String-returning account or login method gives back
 * is written as the reply's status field. The string constants are the status values those methods
 * can report.
 */
package com.nokia.mid.appl.sa.io.im;

public interface ClientHandler {
  public static String OK = "Ok";
  public static String ACCOUNT_ACTIVE = "AccountActive";
  public static String NO_ACCOUNT = "NoAccount";
  public static String CANCELED = "Canceled";
  public static String CHANGE_ACCOUNT_FAILED = "ChangeAccountFailed";
  public static String REMOVE_ACCOUNT_FAILED = "RemoveAccountFailed";
  public static String LOGGING_IN = "LoggingIn";
  public static String LOGGED_IN = "LoggedIn";
  public static String LOGGED_IN_SYNC_IN_PROGRESS = "LoggedInAndSyncInProgress";
  public static String LOGGING_OUT = "LoggingOut";
  public static String LOGGED_OUT_PASSWORD_NEEDED_SYNC_IN_PROGRESS =
      "LoggedOutPasswordNeededAndSyncInProgress";
  public static String LOGGED_OUT_PASSWORD_NOT_NEEDED_SYNC_IN_PROGRESS =
      "LoggedOutPasswordNotNeededAndSyncInProgress";
  public static String LOGGED_OUT_PASSWORD_NEEDED =
      "LoggedOutAndPasswordNeeded";
  public static String LOGGED_OUT_PASSWORD_NOT_NEEDED =
      "LoggedOutAndPasswordNotNeeded";
  public static String INVALID_USERNAME = "InvalidUsername";
  public static String INVALID_PASSWORD = "InvalidPassword";
  public static String LOGIN_FAILED = "LoginFailed";

  /**
   * IMServerConnection passes this uid to getAccountInfo when the request holds no uid element, so
   * implementations must accept -1 there.
   */
  public static final int UID_UNDEFINED = -1;

  
  // General
  public String getIMName(String clientId);
  /**
   * presenceId comes from the request's presence_id element as an unsigned long.
   */
  public String getPresenceText(String clientId, long presenceId);

  // Image
  public byte[] getTabImage(String clientId, int width, int height);
  /**
   * width and height are unsigned shorts read from the request's image_size block. A non-null
   * result is sent back as the graphics binary array, and a null result leaves graphics out of the
   * reply.
   */
  public byte[] getMainImage(String clientId, int width, int height);
  /**
   * Also used for the offline presence icon, which the connection requests with presence id 1.
   */
  public byte[] getPresenceIcon(String clientId, int width, int height, long presenceId);
  
  // Presence
  public Function[] getAllPresence(String clientId);
  /**
   * Each returned Function becomes one functionality struct in the reply. A null array omits the
   * functionality element, and a null functionText is sent as an empty string.
   */
  public Function[] getUserPresence(String clientId, long uid);
  
  // Functions
  public int getMSKFunction(String clientId, long uid);
  /**
   * Same serialisation as getUserPresence: functionId is written as an unsigned short and the text
   * as a wide string.
   */
  public Function[] getOptions(String clientId, long uid);

  // Account
  public String getAccountInfo(String clientId, long uid, String userName);
  /**
   * uid and userName are both required in the request for this and the following account modes.
   */
  public String changeAccount(String clientId, long uid, String userName);
  public String removeAccount(String clientId, long uid, String userName);
  
  // Login
  public String getLoginInfo(String clientId, long uid, String userName);
  /**
   * currentPassword is null unless the request carried password_current. newPassword and
   * newPasswordConfirm are both null unless password_new was sent, and they are then read as a
   * pair.
   */
  public String loginSettings(String clientId, long uid, String userName, String currentPassword, 
                              String newPassword, String newPasswordConfirm, boolean passwordSave);
  /**
   * Called on a separate LoginHandler thread, so it may block. The reply is sent only after it
   * returns.
   */
  public String login(String clientId, long uid, String userName, String password);
  public String logout(String clientId, long uid, String userName);
  
  //IM Operation
  public void handleIMOperation(String clientId, int imMode, long uid);
  
  //QuerySettings
  public String[] querySettings(int settings);
}
