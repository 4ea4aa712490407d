/*
 * Serves one client connection of an IMServer: it decodes each Conv-BEB request, calls the
 * matching ClientHandler method, and encodes the reply. handleMessage first writes a reply header
 * echoing the method name, client id and transaction id. It then branches on the method name
 * (account, UI, IM, subscription or settings operations) and reads the mode-specific fields in the
 * exact order the message lays them out. Login runs on its own thread, which finishes and sends
 * the reply itself. A per-connection subscription table, filled by NotifySubscribe, decides which
 * client ids receive the Notify messages pushed through notifyEvent.
 */
package com.nokia.mid.appl.sa.io.im;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

final class IMServerConnection extends ClientSession {

  /**
   * Requests whose client_id is longer than this many characters are answered with a
   * MessageDataError error message and are not dispatched.
   */
  private static final int MAX_CLIENT_ID_LEN = 128;
  
  /**
   * Values of account_mode in an AccountOperation request.
   */
  public static final int GET_ACCOUNT_INFO = 1;
  public static final int CHANGE_ACCOUNT = 2;
  public static final int REMOVE_ACCOUNT = 3;
  public static final int GET_LOGIN_INFO = 10;
  public static final int LOGIN_SETTINGS = 11;
  public static final int LOGIN = 12;
  public static final int LOGOUT = 13;
  
  /**
   * Values of ui_mode in a UIOperation request. These are numbered separately from the account
   * modes, so GET_OFFLINE_PRESENCE_ICON and GET_LOGIN_INFO may share the value 10.
   */
  private static final int GET_IM_NAME = 1;
  private static final int GET_TAB_IMAGE = 2;
  private static final int GET_MAIN_IMAGE = 3;
  private static final int GET_PRESENCE_ICON = 4;
  private static final int GET_PRESENCE_TEXT = 5;
  private static final int GET_USER_PRESENCE = 6;
  private static final int GET_ALL_PRESENCE = 7;
  private static final int GET_MSK = 8;
  private static final int GET_OPTIONS = 9;
  private static final int GET_OFFLINE_PRESENCE_ICON = 10; 
  
  /**
   * Presence id passed to getPresenceIcon for the offline icon request, which carries no
   * presence_id of its own.
   */
  private static final int PRESENCE_OFFLINE_ID = 1;
  
  private static final int ALL = 0;
  
  private ClientHandler clientHandler;

  /**
   * Maps client id to a Long notify mask. It is null whenever nothing is subscribed, is created on
   * the first subscribe, and is set back to null by unsubscribe when it empties and by close.
   */
  private Hashtable subscriptions = null;

  /**
   * Server connection used to connect individual clients.
   *
   * The IMServer creates an instance of this class for each
   * new client connection.
   *
   * A connection is not meant to be subclassed.
   *
   */
  IMServerConnection(LocalMessageProtocolConnection providedConn,
		      IMServer server,
                      ClientHandler clientHandler) {
    super(providedConn, server);
    this.clientHandler = clientHandler;
  }

  /**
   * Returns the encoded reply, or null for LOGIN, whose reply is sent later by LoginHandler.
   * Fields are read strictly in sequence, so a missing or reordered element makes the reader fail
   * and the exception propagates to the caller.
   */
  protected byte[] handleMessage(LocalMessageProtocolMessage msg)
    throws IOException, ConvBEBException {
    ConvBEBReader ir = new ConvBEBReader(msg.getData(), 0, msg.getLength());
    // Reads the start of the event
    ir.readElement("event", 14);
    String name = ir.readElement("name").getMethodValue();
    String clientId = ir.readElement("client_id").getStringValue();

    int transactionId = ir.readElement("trans_id").getByteValue();
    
    // This check runs after the trans_id read, so the whole header has been consumed before the
    // request is rejected.
    if (clientId.length() > MAX_CLIENT_ID_LEN) {
      // invalid client id -> return with error message
      return CommonMessages.createErrorMessage("MessageDataError");        
    }
    
    // The header and trans_id go into the writer before dispatch, so every branch, including the
    // login thread, only appends its own fields to it.
    ConvBEBWriter ow = new ConvBEBWriter();
    CommonMessages.writeCommonMessageHeader(ow, name, clientId);

    ow.writeByte("trans_id", transactionId);    
    
    if ("AccountOperation".equalsIgnoreCase(name)) {
      String status = null;
      int accountMode = ir.readElement("account_mode").getByteValue();
      Log.note("[IMServerConnection.handleMessage] ----- accountMode " + accountMode );
      ir.readElement("account_data", 15);
      if (accountMode == GET_ACCOUNT_INFO) {
        String userName = "";
        long uid = IMServer.UID_UNDEFINED;
        // For this mode uid and user_name are each optional but must appear in that order.
        // ir.getName() looks at the next element without consuming it, and an absent field leaves
        // UID_UNDEFINED or an empty string.
        if (ir.getName().equals("uid")) {
          uid = ir.readElement().getULongValue();
        }
        if (ir.getName().equals("user_name")) {
          userName = ir.readElement("user_name").getWStringValue();
        }
        status = clientHandler.getAccountInfo(clientId, uid, userName);
      } else if (accountMode == CHANGE_ACCOUNT) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        status = clientHandler.changeAccount(clientId, uid, userName);
      } else if (accountMode == REMOVE_ACCOUNT) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        status = clientHandler.removeAccount(clientId, uid, userName);
      } else if (accountMode == GET_LOGIN_INFO) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        status = clientHandler.getLoginInfo(clientId, uid, userName);
      } else if (accountMode == LOGIN_SETTINGS) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        
        String currentPassword = null;
        String newPassword = null;
        String newPasswordConfirm = null;

        // peekElement lets the optional password fields be detected without consuming them. For
        // example, a request with user_name, password_new, password_new_confirm and password_save
        // leaves currentPassword null and reads the pair.
        Element element = ir.peekElement();
        if (element.getName().equalsIgnoreCase("password_current")) {
          // Current password given 
          currentPassword = ir.readElement("password_current").getWStringValue();
          element = ir.peekElement();
        }

        if (element.getName().equalsIgnoreCase("password_new")) {
          // New/new confirm passwords given 
          newPassword = ir.readElement("password_new").getWStringValue();
          // password_new_confirm must come directly after password_new, because it is read
          // unconditionally once password_new is seen.
          newPasswordConfirm =  ir.readElement("password_new_confirm").getWStringValue();
        }
        
        // password_save is mandatory and must be the last field before the account_data block
        // closes.
        boolean passwordSave = ir.readElement("password_save").getBooleanValue();
        status = clientHandler.loginSettings(clientId, uid, userName, currentPassword, newPassword, 
            newPasswordConfirm, passwordSave); 
      } else if (accountMode == LOGIN) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        
        String currentPassword = null;
        Element element = ir.peekElement();
        if (element.getName().equalsIgnoreCase("password_current")) {
          currentPassword = ir.readElement("password_current").getWStringValue();
        }
        
        // The writer ow, already holding the header and trans_id, is handed to the thread, which
        // appends the status and sends the reply. Returning null here also skips the closing
        // account_data and event reads below.
        LoginHandler handler = new LoginHandler(this, clientId, uid, userName, currentPassword, ow);
        handler.start();
        return null;
      } else if (accountMode == LOGOUT) {
        long uid = ir.readElement("uid").getULongValue();
        String userName = ir.readElement("user_name").getWStringValue();
        status = clientHandler.logout(clientId, uid, userName);
      } else {
        throw new ConvBEBException("[IMServerConnection.handleMessage]"
                                      + " AccountOperation invalid");
      }
      // These closing reads run only after a mode branch has consumed all its fields, so they act
      // as a check that nothing unexpected follows.
      ir.readElement("account_data", -2);
      ir.readElement("event", -2);

      ow.writeString("status", status); 
    } else if ("UIOperation".equalsIgnoreCase(name)) {
      int uiMode = ir.readElement("ui_mode").getByteValue();
      
      String localizedText = null;

      byte[] graphics = null;

      Function[] functionality = null;
      
      ir.readElement("ui_req_data", 15);
      Log.note("[IMServerConnection.handleMessage] ------ uiMode " + uiMode );

      // UI operations always report Ok. The result data is given only by which of localizedText,
      // functionality and graphics end up non-null.
      String status = "Ok";
      
      if (uiMode == GET_IM_NAME) {
        localizedText = clientHandler.getIMName(clientId);
        
      } else if (uiMode == GET_TAB_IMAGE) {
        // The image modes read the image_size block as width then height, both unsigned shorts.
        // For presence icons, presence_id comes after that block closes.
        ir.readElement("image_size", 14);
        int width = ir.readElement("width").getUShortValue();
        int height = ir.readElement("height").getUShortValue();
        ir.readElement("image_size", -2);
        graphics = clientHandler.getTabImage(clientId, width, height);

      } else if (uiMode == GET_MAIN_IMAGE) {
        ir.readElement("image_size", 14);
        int width = ir.readElement("width").getUShortValue();
        int height = ir.readElement("height").getUShortValue();
        ir.readElement("image_size", -2);
        graphics = clientHandler.getMainImage(clientId, width, height);
        
      } else if (uiMode == GET_PRESENCE_ICON) {
        ir.readElement("image_size", 14);
        int width = ir.readElement("width").getUShortValue();
        int height = ir.readElement("height").getUShortValue();
        ir.readElement("image_size", -2);
        long presenceId = ir.readElement("presence_id").getULongValue();
        graphics = clientHandler.getPresenceIcon(clientId, width, height, presenceId);

      } else if (uiMode == GET_PRESENCE_TEXT) {
        long presenceId = ir.readElement("presence_id").getULongValue();
        localizedText = clientHandler.getPresenceText(clientId, presenceId);
        
      } else if (uiMode == GET_ALL_PRESENCE) {
        functionality = clientHandler.getAllPresence(clientId);
        
      } else if (uiMode == GET_USER_PRESENCE) {
        long uid = ir.readElement("uid").getULongValue();
        functionality = clientHandler.getUserPresence(clientId, uid);
        
      } else if (uiMode == GET_MSK) {
        long uid = ir.readElement("uid").getULongValue();
        int msk = clientHandler.getMSKFunction(clientId, uid);
        // The soft-key function has no text, so it is sent as a single functionality struct whose
        // localized_text is empty.
        functionality = new Function[] { new Function(msk, null) };
        
      } else if (uiMode == GET_OPTIONS) {
        long uid = ir.readElement("uid").getULongValue();
        functionality = clientHandler.getOptions(clientId, uid);
      } else if (uiMode == GET_OFFLINE_PRESENCE_ICON) {
        ir.readElement("image_size", 14);
        int width = ir.readElement("width").getUShortValue();
        int height = ir.readElement("height").getUShortValue();
        ir.readElement("image_size", -2);
        graphics = clientHandler.getPresenceIcon(clientId, width, height, PRESENCE_OFFLINE_ID);
      } else {
        throw new ConvBEBException("[IMServerConnection.handleMessage]"
                                      + " UIOperation invalid");
      }
      
      ir.readElement("ui_req_data", -2);
      ir.readElement("event", -2);

      ow.writeString("status", status); 
      // ui_resp_data holds only what the chosen mode produced. For example, GET_IM_NAME yields
      // just localized_text, and GET_TAB_IMAGE yields just graphics.
      ow.startList("ui_resp_data");
      
      if (localizedText != null) {
        ow.writeWString("localized_text", localizedText);
      }
      if (functionality != null) {
        ow.startCollectionArray("functionality", (byte) 14);
        for(int i=0;i<functionality.length;i++) {
          ow.startStruct("functionality");
          ow.writeUShort("function_id", functionality[i].functionId);
          String text = functionality[i].functionText;
          // An empty string is written in place of null so that every struct carries both
          // function_id and localized_text.
          if (text == null) {
            text = "";
          }
          ow.writeWString("localized_text", text);
          ow.endStruct();
        }
        ow.endCollectionArray();
      }
      if (graphics != null) {
        ow.writeBinaryArray("graphics", graphics);
      }

      ow.endList();
      
    } else if ("IMOperation".equalsIgnoreCase(name)) {
      // The event is closed before the handler runs, and Ok is written no matter what
      // handleIMOperation does.
      int imMode = ir.readElement("im_mode").getByteValue();
      long uid = ir.readElement("uid").getULongValue();
      ir.readElement("event", -2);
      clientHandler.handleIMOperation(clientId, imMode, uid);
      ow.writeString("status", "Ok"); 

    } else if ("NotifySubscribe".equalsIgnoreCase(name)) {
      long notifyMode = ir.readElement("notify_mode").getULongValue();
      subscribe(clientId, notifyMode);
      ow.writeString("status", "Ok"); 
    } else if ("NotifyUnsubscribe".equalsIgnoreCase(name)) {
      long notifyMode = ir.readElement("notify_mode").getULongValue();
      unsubscribe(clientId, notifyMode);
      ow.writeString("status", "Ok"); 
    } else if ("QuerySettings".equalsIgnoreCase(name)) {
      int functionality = ir.readElement("settings").getByteValue();
      // The result alternates setting names and values. Each pass consumes two entries, one
      // through the i++ inside writeBoolean and one through the loop. For example,
      // {"a","true","b","x"} writes a=true and b=false, since only a case-insensitive "true"
      // becomes true.
      String[] valueList = clientHandler.querySettings(functionality);        
      ow.writeString("status", "OK");
      ow.startList("ui_resp_data");
      // valueList holds name/value pairs
      for(int i=0;i<valueList.length;i++) {
        boolean value = false;
        if ("true".equalsIgnoreCase(valueList[i+1])) {
          value = true;
        } else {
          value = false;
        }
        ow.writeBoolean(valueList[i++], value);
        // After the increment in the line above, i-1 indexes the name and i indexes the value that
        // was just written.
        Log.note("[IMServerConnection.handleMessage] ---- wrote  "+valueList[i-1]+" : "+valueList[i]);
      }
      ow.endList();
    } else {
      // Unknown method names get an error message in place of the already-started reply, which is
      // discarded.
      return CommonMessages.createErrorMessage("MethodNotRecognized");
    }
    // Closes the reply before its bytes are taken. The LOGIN path does the same step in
    // LoginHandler.
    ow.endStruct();
    return ow.getData();
  }

  protected void close() {
    super.close();
    // Clearing the table makes any later notifyEvent on this connection return at once.
    subscriptions = null;
  }

  /**
   * Sends a Notify message for each subscribed client id, or only for clientId when it is not
   * null. The field is copied to a local first, so a concurrent close or unsubscribe setting it to
   * null cannot break the loop.
   */
  void notifyEvent(String clientId, int event) {
    Hashtable subs = subscriptions;
    if (subs == null) {
      return;
    }
    synchronized (subs) {
      Enumeration keys = subs.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        if (clientId != null && !clientId.equals(key)) {
          continue;
        }
        long flag = ((Long)subs.get(key)).longValue();
        // A stored mask of 0 matches every event, and otherwise the event bits must overlap the
        // mask. For example, mask 3 passes event 2 but not event 4. Since subscribe only stores 0,
        // each matching key receives every event.
        if (flag == 0 || (flag & event) != 0) {
          try {
            byte[] message = createEventMessage(key, event);
            getConnection().send(message, 0, message.length);
          } catch (IOException e) {
            // A failed send ends the loop, so the remaining subscribers on this connection get no
            // message for this event.
            break;
          }
        }
      }
    }
  }

  private byte[] createEventMessage(String clientId, int event)
    throws IOException {
    ConvBEBWriter w = new ConvBEBWriter();
    CommonMessages.writeCommonMessageHeader(w, "Notify", clientId);

    // Notify messages always carry transaction id 1, and the event code goes out as
    // notify_operation.
    w.writeByte("trans_id", 1);
    w.writeULong("notify_operation", event);
    w.endStruct();
    return w.getData();
  }

  /**
   * Only notify mode 0 is accepted. Any other value throws, and that exception propagates out of
   * handleMessage. Subscribing the same client id again replaces its entry.
   */
  private void subscribe(String clientId, long notifyMode) throws ConvBEBException {
    if (subscriptions == null) {
      subscriptions = new Hashtable();
    }
    if (notifyMode != 0) {
      throw new ConvBEBException("[IMServerConnection.subscribe]"
                                    + " unsupported notifyMode: " + notifyMode);
    }
    subscriptions.put(clientId, new Long(notifyMode));
  }

  /**
   * notifyMode is ignored here, so the whole entry for clientId is removed. The table is dropped
   * when it empties, which lets notifyEvent return early.
   */
  private void unsubscribe(String clientId, long notifyMode) {
    if (subscriptions == null) {
      return;
    }
    subscriptions.remove(clientId);
    if (subscriptions.size() == 0) {
      subscriptions = null;
    }
  }

  /**
   * Runs ClientHandler.login off the message-handling thread, then completes and sends the reply
   * whose header handleMessage already wrote.
   */
  private static class LoginHandler extends Thread {

    private final IMServerConnection connection;
    private String clientId;
    private long uid;
    private String username;
    private String currentPassword;
    private ConvBEBWriter writer;
    
    public LoginHandler(IMServerConnection connection, String clientId, long uid, 
                        String username, String currentPassword, ConvBEBWriter writer) {
      this.connection = connection;
      this.clientId = clientId;
      this.uid = uid;
      this.username = username;
      this.currentPassword = currentPassword;
      this.writer = writer;
    }

    public void run() {
      // This call may block for as long as the login takes. Only after it returns is the reply
      // finished with the status and sent on the connection.
      String status = connection.clientHandler.login(clientId, uid, username, currentPassword);
      try {
        writer.writeString("status", status); 
        writer.endStruct();
        byte[] message = writer.getData();
        connection.send(message, 0, message.length);
      } catch (IOException ioe) {

      }
    }
  }

}
