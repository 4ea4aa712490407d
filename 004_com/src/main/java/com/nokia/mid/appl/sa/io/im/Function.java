/*
 * Pairs a numeric function id with optional display text, as returned by ClientHandler presence,
 * options and soft-key methods. The id constants fall into bands: general and presence actions 0
 * to 5, option actions 100 to 107, free-text slots 200 to 203, and test and debug ids from 300 up.
 * IMServerConnection writes each instance as a functionality struct, with the id as an unsigned
 * short and the text as a wide string.
 */
package com.nokia.mid.appl.sa.io.im;

public class Function {
  // Presence/General functions
  public static final int DEFAULT      = 0;
  public static final int CHAT         = 1;
  public static final int EMAIL        = 2;
  public static final int SEND_IM      = 3;
  public static final int SELECT       = 4;
  public static final int OPEN         = 5;

  // Options functions
  public static final int ADD_CONTACT             = 100;
  public static final int DELETE_CONTACT          = 101;
  public static final int MORE_DETAIL             = 102;
  public static final int ACCOUNT_INFO            = 103;
  public static final int INVISIBLE_MODE          = 104;
  public static final int BLOCK_CONTACT           = 105;
  public static final int UNBLOCK_CONTACT         = 106;
  public static final int PERSONAL_STATUS_MESSAGE = 107;
    
  public static final int FREE_TEXT1   = 200;
  public static final int FREE_TEXT2   = 201;
  public static final int FREE_TEXT3   = 202;
  public static final int FREE_TEXT4   = 203;
  
  /**
   * Presence ids are kept within 0..255. The debug ids that follow sit above this range so they
   * cannot be mistaken for presence values.
   */
  public static final int MIN_PRESENCE_ID                 = 0;
  public static final int MAX_PRESENCE_ID                 = 255;

  /*
   * Functions for testing and debugging purposes - IDs lie above
   * MAX_PRESENCE_ID.
   */
  public static final int AUTO_CHANGE_BUDDY_STATUS_ID = 300;
  public static final int STATISTICS_ID               = 301;
  public static final int ADD_500_CONTACTS_ID         = 302;
  public static final int REMOVE_UID_3xxx_ID          = 303;
  public static final int RESET_TEST_CASE_ID          = 304;
  
  
  /**
   * Sent as an unsigned short, so only values 0..65535 survive the trip to the client unchanged.
   */
  public final int functionId;
  /**
   * When this is null, the connection writes an empty string rather than leaving the element out.
   */
  public final String functionText;

  /**
   * Function object
   * 
   * @param functionId function id value
   * @param functionText function text (may be null)
   */
  public Function(int functionId, String functionText) {
    this.functionId = functionId;
    this.functionText = functionText;
  }
}
