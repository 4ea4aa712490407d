/*
 * Defines the integer ids of the events the application passes around, and pairs an id with an
 * optional parameter object to form one event whose fields are set once. EventManager queues these
 * objects and compares only their ids when asked to skip duplicates, and EventFeeder hands them
 * over one at a time. Because the payload is a plain Object, sender and receiver must agree on its
 * runtime type; ComputerPlayer, for example, sends an Object[][] with MOVES_CALCULATED. getName
 * maps an id back to its constant name for debug output, and the static form can be called with a
 * bare id.
 */
package com.nokia.mid.appl.bkg2;

class Event {

  // event id
  public final static int NOOP = 00;
  /**
   * Ids 0 to 7 are written as octal literals, and with digits below 8 they equal their decimal
   * values, so the sequence runs on unbroken into 8.
   */
  public final static int SYSTEM__PAUSE = 01;
  public final static int SYSTEM__RESUME = 02;
  public final static int SYSTEM__DESTROY = 03;
  public final static int NAVIGATE_TO_ROOT = 04;
  public final static int POP_SCREEN = 05;
  public final static int START_APPLICATION = 06;
  public final static int SHOW_SPLASHSCREEN = 07;
  /**
   * From here on the literals are plain decimal, and the game ids form one contiguous block from 0
   * to 100 with no gaps or repeats.
   */
  public final static int DISMISS_SPLASHSCREEN = 8;
  /**
   * Every id must stay unique: getName switches on them, where a repeated value will not compile,
   * and EventManager's duplicate check would treat two constants sharing a value as the same
   * event.
   */
  public final static int MAIN_MENU_REQUESTED = 9;
  public final static int SETTINGS_SELECTED = 10;
  public final static int INSTRUCTION_TOPIC_LIST_SELECTED = 11;
  public final static int CONTINUE_GAME_REQUESTED = 12;
  public final static int STATISTICS_LIST_REQUESTED = 13;
  public final static int CLOSE_GAME_REQUESTED = 14;
  public final static int OPPONENT_SELECTION_REQUESTED = 15;
  public final static int INVITATION_REQUESTED = 16;
  public final static int COMPUTER_LEVEL_SELECTOR_REQUESTED = 17;
  public final static int CONTINUE_GAME_TYPE_SELECTED = 18;
  public final static int PLAYER_LEVEL_SELETED = 19;
  public final static int DISMISS_INVITATION = 20;
  public final static int INVITATION_ACCEPTED = 21;
  public final static int ACCEPTANCE_TEXT_PROVIDED = 22;
  public final static int INVITOR_NAME_PROVIDED = 23;
  public final static int INVITEE_NAME_PROVIDED = 24;
  public final static int DECLINATION_TEXT_PROVIDED = 25;
  public final static int CURRENT_GAME_CLOSE_REQUESTED = 26;
  public final static int CLOSING_TEXT_PROVIDED = 27;
  public final static int CANCELLATION_TEXT_PROVIDED = 28;
  public final static int CHAT_TEXT_PROVIDED = 29;
  public final static int STATISTICS_TYPE_SELECTED = 30;
  public final static int INSTRUCTION_TOPIC_SELECTED = 31;
  public final static int OPPONENT_TYPE_SELECTED = 32;
  public final static int INVITATION_TEXT_PROVIDED = 33;
  public final static int PHONE_NUMBER_PROVIDED = 34;
  public final static int REPLY_TO_CLOSE_MESSAGE = 35;
  public final static int INVITATION_SEND_SUCCESSFULLY = 36;
  public final static int CHECK_FOR_PENDING_MESSAGES = 37;
  public final static int INVITATION_DECLINED = 38;
  public final static int SENDING_MESSAGE_FAILED = 39;
  public final static int CHAT_TEXT_REQUESTED = 40;
  public final static int DISMISS_DECLINATION = 41;
  public final static int IMPORTANT_MESSAGE_SENDING_FAILED = 42;
  public final static int PREPARE_NEW_GAME = 43;
  public final static int START_GAME = 44;
  public final static int SHOW_NORMAL_GAME_POPUP = 45;
  public final static int SHOW_IMPORTANT_GAME_POPUP = 46;
  public final static int DISMISS_CHECKER_IDENTIFICATION_MSG = 47;
  public final static int MOVE_CURSOR_CW = 48;
  public final static int MOVE_CURSOR_CCW = 49;
  public final static int JUMP_CURSOR = 50;
  public final static int CHECK_GAME_STATUS = 51;
  public final static int GAME_OVER = 52;
  public final static int UNPLAYED_MOVE_READY = 53;
  public final static int UPDATE_GUI = 54;
  public final static int INVITATION_MESSAGE_RECEIVED = 55;
  public final static int DECLINATION_MESSAGE_RECEIVED = 56;
  public final static int CHAT_MESSAGE_RECEIVED = 57;
  public final static int ACCEPTANCE_MESSAGE_RECEIVED = 58;
  public final static int CURSOR_PICKUP = 59;
  public final static int CURSOR_RELEASE = 60;
  public final static int TURN_COMPLETED = 61;
  public final static int MOVES_RECEIVED = 62;
  /**
   * ComputerPlayer.requestMove posts this id with an Object[][] payload whose rows are {Boolean,
   * Byte source, Byte target}, added without duplicate suppression.
   */
  public final static int MOVES_CALCULATED = 63;
  public final static int KEY_PRESSED = 64;
  public final static int DELAY = 65;
  public final static int DISMISS_WHO_STARTS_POPUP = 66;
  public final static int DISMISS_MOVE_RECEIVED_POPUP = 67;
  public final static int CLEAN_UP = 68;
  public final static int DISMISS_CANNOT_MOVE_POPUP = 69;
  public final static int DISMISS_CHAT_REQUESTER_POPUP = 70;
  public final static int DISMISS_CHAT_SHOWER_POPUP = 71;
  public final static int ENABLE_READY_FOR_NEXT_EVENT = 72;
  public final static int DISABLE_READY_FOR_NEXT_EVENT = 73;
  public final static int END_GAME_REQUESTED = 74;
  public final static int READY_FOR_DICE_ROLL = 75;
  public final static int RESEND_MESSAGE_REQUESTED = 76;
  public final static int STATISTICS_REQUESTED = 77;
  public final static int DISMISS_INGAME_STATISTICS = 78;
  public final static int DISMISS_WHO_WON_POPUP = 79;
  public final static int GAME_TO_CLOSE_SELECTED = 80;
  public final static int CANCEL_CLOSE_CURRENT_GAME = 81;
  public final static int CLOSE_CURRENT_GAME = 82;
  public final static int CLOSE_CURRENT_GAME_REQUESTED = 83;
  public final static int FATAL_ERROR = 84;
  public final static int DISMISS_INMENU_STATISTICS = 85;
  public final static int MESSAGE_RECEIVED = 86;
  public final static int ILLEGAL_MESSAGE_RECEIVED = 87;
  public final static int ACCEPTANCE_MESSAGE_ACCEPTED = 88;
  public final static int DISMISS_INVITATION_ACCEPTANCE = 89;
  public final static int GAME_CLOSING_MESSAGE_SEND = 90;
  public final static int GAME_CONTINUES = 91;
  public final static int CLOSING_MESSAGE_RECEIVED = 92;
  public final static int DISMISS_CLOSING_MESSAGE = 93;
  public final static int OPPONENT_CHAT_REQUESTED = 94;
  public final static int TURN_INFORMED = 95;
  public final static int ILLEGAL_MESSAGE_DISMISSED = 96;
  public final static int DELETE_GAME_ACCEPTED = 97;
  public final static int INITIAL_CLOSE_GAME = 98;
  public final static int GAME_OVER_DELETE_GAME = 99;
  /**
   * CANNOT_MOVE is the highest game id; a new id placed after it also needs its own case in
   * getName, otherwise it prints as unknown.
   */
  public final static int CANNOT_MOVE = 100;

  // event id for debug purpose
  public final static int DEBUG_ERASE_RMS = 1000;
  /**
   * Debug ids start at 1000, well clear of the game range, so new game ids can be appended without
   * colliding with them.
   */
  public final static int DEBUG_LIST_RMS = 1001;
  public final static int DEBUG_SHOW_MODE_MENU = 1002;
  public final static int DEBUG_KEYPRESS_SIMULATED = 1003;
  public final static int DEBUG_ROBOT_DISABLED_SELECTED = 1004;
  public final static int DEBUG_ROBOT_INVITOR_MODE_SELECTED = 1005;
  public final static int DEBUG_ROBOT_INVITEE_MODE_SELECTED = 1006;
  public final static int DEBUG_ROBOT_MIN_DELAY_PROVIDED = 1007;
  public final static int DEBUG_ROBOT_MAX_DELAY_PROVIDED = 1008;
  
  /**
   * Optional payload; it is null when the single-argument constructor is used, and its type
   * depends on the id.
   */
  private Object parameters;
  /**
   * Holds one of the constants above, though the constructors accept any int.
   */
  private int id;

  /**
   * Used for events that need no payload, such as those EventManager.addEvent(int, boolean)
   * creates.
   */
  public Event(int id) { this(id, null); }
  
  /**
   * No validation happens here: an unknown id is stored as given and only shows up as unknown in
   * getName.
   */
  public Event(int id, Object parameters) {
 
    this.id = id;
    // Only the reference is stored, so a sender that later changes the payload array changes what
    // the receiver sees.
    this.parameters = parameters;
  }
  
  // gets the event id for this event
  public int getId() { return id; }
  
  // gets the parameters
  public Object getParameters() { return parameters; }
  
  // gets the description of this event for debug purpose
  public String getName() { return getName(getId()); }
  
  // gets the description of a given event id for debug purpose
  public static String getName(int id) {
  
    // Every branch, including default, assigns name, so it is always set before the return.
    String name;
    
    // Each constant needs its own case, because the switch does not derive labels from field
    // names; renaming a constant leaves the old label unless the matching case is edited too.
    switch (id) {
      
      case NOOP: name = "NOOP"; break;
      case SYSTEM__PAUSE: name = "SYSTEM__PAUSE"; break;
      case SYSTEM__RESUME: name = "SYSTEM__RESUME"; break;
      case SYSTEM__DESTROY: name = "SYSTEM__DESTROY"; break;
      case NAVIGATE_TO_ROOT: name = "NAVIGATE_TO_ROOT"; break;
      case POP_SCREEN: name = "POP_SCREEN"; break;
      case START_APPLICATION: name = "START_APPLICATION"; break;
      case SHOW_SPLASHSCREEN: name = "SHOW_SPLASHSCREEN"; break;
      case DISMISS_SPLASHSCREEN: name = "DISMISS_SPLASHSCREEN"; break;
      case MAIN_MENU_REQUESTED: name = "MAIN_MENU_REQUESTED"; break;
      case SETTINGS_SELECTED: name = "SETTINGS_SELECTED"; break;
      case INSTRUCTION_TOPIC_LIST_SELECTED: name = "INSTRUCTION_TOPIC_LIST_SELECTED"; break;
      case CONTINUE_GAME_REQUESTED: name = "CONTINUE_GAME_REQUESTED"; break;
      case STATISTICS_LIST_REQUESTED: name = "STATISTICS_LIST_REQUESTED"; break;
      case CLOSE_GAME_REQUESTED: name = "CLOSE_GAME_REQUESTED"; break;
      case OPPONENT_SELECTION_REQUESTED: name = "OPPONENT_SELECTION_REQUESTED"; break;
      case INVITATION_REQUESTED: name = "INVITATION_REQUESTED"; break;
      case COMPUTER_LEVEL_SELECTOR_REQUESTED: name = "COMPUTER_LEVEL_SELECTOR_REQUESTED"; break;
      case CONTINUE_GAME_TYPE_SELECTED: name = "CONTINUE_GAME_TYPE_SELECTED"; break;
      case PLAYER_LEVEL_SELETED: name = "PLAYER_LEVEL_SELETED"; break;
      case DISMISS_INVITATION: name = "DISMISS_INVITATION"; break;
      case INVITATION_ACCEPTED: name = "INVITATION_ACCEPTED"; break;
      case ACCEPTANCE_TEXT_PROVIDED: name = "ACCEPTANCE_TEXT_PROVIDED"; break;
      case INVITOR_NAME_PROVIDED: name = "INVITOR_NAME_PROVIDED"; break;
      case INVITEE_NAME_PROVIDED: name = "INVITEE_NAME_PROVIDED"; break;
      case DECLINATION_TEXT_PROVIDED: name = "DECLINATION_TEXT_PROVIDED"; break;
      case CURRENT_GAME_CLOSE_REQUESTED: name = "CURRENT_GAME_CLOSE_REQUESTED"; break;
      case CLOSING_TEXT_PROVIDED: name = "CLOSING_TEXT_PROVIDED"; break;
      case CANCELLATION_TEXT_PROVIDED: name = "CANCELLATION_TEXT_PROVIDED"; break;
      case CHAT_TEXT_PROVIDED: name = "CHAT_TEXT_PROVIDED"; break;
      case STATISTICS_TYPE_SELECTED: name = "STATISTICS_TYPE_SELECTED"; break;
      case INSTRUCTION_TOPIC_SELECTED: name = "INSTRUCTION_TOPIC_SELECTED"; break;
      case OPPONENT_TYPE_SELECTED: name = "OPPONENT_TYPE_SELECTED"; break;
      case INVITATION_TEXT_PROVIDED: name = "INVITATION_TEXT_PROVIDED"; break;
      case PHONE_NUMBER_PROVIDED: name = "PHONE_NUMBER_PROVIDED"; break;
      case REPLY_TO_CLOSE_MESSAGE: name = "REPLY_TO_CLOSE_MESSAGE"; break;
      case INVITATION_SEND_SUCCESSFULLY: name = "INVITATION_SEND_SUCCESSFULLY"; break;
      case CHECK_FOR_PENDING_MESSAGES: name = "CHECK_FOR_PENDING_MESSAGES"; break;
      case INVITATION_DECLINED: name = "INVITATION_DECLINED"; break;
      case SENDING_MESSAGE_FAILED: name = "SENDING_MESSAGE_FAILED"; break;
      case CHAT_TEXT_REQUESTED: name = "CHAT_TEXT_REQUESTED"; break;
      case DISMISS_DECLINATION: name = "DISMISS_DECLINATION"; break;
      case IMPORTANT_MESSAGE_SENDING_FAILED: name = "IMPORTANT_MESSAGE_SENDING_FAILED"; break;
      case PREPARE_NEW_GAME: name = "PREPARE_NEW_GAME"; break;
      case START_GAME: name = "START_GAME"; break;
      // Both popup ids share the label SHOW_GAME_POPUP, so debug output cannot tell a normal popup
      // from an important one.
      case SHOW_NORMAL_GAME_POPUP: name = "SHOW_GAME_POPUP"; break;
      case SHOW_IMPORTANT_GAME_POPUP: name = "SHOW_GAME_POPUP"; break;
      case DISMISS_CHECKER_IDENTIFICATION_MSG: name = "DISMISS_CHECKER_IDENTIFICATION_MSG"; break;
      case MOVE_CURSOR_CW: name = "MOVE_CURSOR_CW"; break;
      case MOVE_CURSOR_CCW: name = "MOVE_CURSOR_CCW"; break;
      case JUMP_CURSOR: name = "JUMP_CURSOR"; break;
      case CHECK_GAME_STATUS: name = "CHECK_GAME_STATUS"; break;
      case GAME_OVER: name = "GAME_OVER"; break;
      case UNPLAYED_MOVE_READY: name = "UNPLAYED_MOVE_READY"; break;
      case UPDATE_GUI: name = "UPDATE_GUI"; break;
      case INVITATION_MESSAGE_RECEIVED: name = "INVITATION_MESSAGE_RECEIVED"; break;
      case DECLINATION_MESSAGE_RECEIVED: name = "DECLINATION_MESSAGE_RECEIVED"; break;
      case CHAT_MESSAGE_RECEIVED: name = "CHAT_MESSAGE_RECEIVED"; break;
      case ACCEPTANCE_MESSAGE_RECEIVED: name = "ACCEPTANCE_MESSAGE_RECEIVED"; break;
      case CURSOR_PICKUP: name = "CURSOR_PICKUP"; break;
      case CURSOR_RELEASE: name = "CURSOR_RELEASE"; break;
      case TURN_COMPLETED: name = "TURN_COMPLETED"; break;
      case MOVES_RECEIVED: name = "MOVES_RECEIVED"; break;
      case MOVES_CALCULATED: name = "MOVES_CALCULATED"; break;
      case KEY_PRESSED: name = "KEY_PRESSED"; break;
      case DELAY: name = "DELAY"; break;
      case DISMISS_WHO_STARTS_POPUP: name = "DISMISS_WHO_STARTS_POPUP"; break;
      case DISMISS_MOVE_RECEIVED_POPUP: name = "DISMISS_MOVE_RECEIVED_POPUP"; break;
      case CLEAN_UP: name = "CLEAN_UP"; break;
      case DISMISS_CANNOT_MOVE_POPUP: name = "DISMISS_CANNOT_MOVE_POPUP"; break;
      case DISMISS_CHAT_REQUESTER_POPUP: name = "DISMISS_CHAT_REQUESTER_POPUP"; break;
      case DISMISS_CHAT_SHOWER_POPUP: name = "DISMISS_CHAT_SHOWER_POPUP"; break;
      case ENABLE_READY_FOR_NEXT_EVENT: name = "ENABLE_READY_FOR_NEXT_EVENT"; break;
      case DISABLE_READY_FOR_NEXT_EVENT: name = "DISABLE_READY_FOR_NEXT_EVENT"; break;
      case END_GAME_REQUESTED: name = "END_GAME_REQUESTED"; break;
      case READY_FOR_DICE_ROLL: name = "READY_FOR_DICE_ROLL"; break;
      case RESEND_MESSAGE_REQUESTED: name = "RESEND_MESSAGE_REQUESTED"; break;
      case STATISTICS_REQUESTED: name = "STATISTICS_REQUESTED"; break;
      case DISMISS_INGAME_STATISTICS: name = "DISMISS_INGAME_STATISTICS"; break;
      case DISMISS_WHO_WON_POPUP: name = "DISMISS_WHO_WON_POPUP"; break;
      case GAME_TO_CLOSE_SELECTED: name = "GAME_TO_CLOSE_SELECTED"; break;
      case CANCEL_CLOSE_CURRENT_GAME: name = "CANCEL_CLOSE_CURRENT_GAME"; break;
      case CLOSE_CURRENT_GAME: name = "CLOSE_CURRENT_GAME"; break;
      case CLOSE_CURRENT_GAME_REQUESTED: name = "CLOSE_CURRENT_GAME_REQUESTED"; break;
      case FATAL_ERROR: name = "FATAL_ERROR"; break;
      case DISMISS_INMENU_STATISTICS: name = "DISMISS_INMENU_STATISTICS"; break;
      case MESSAGE_RECEIVED: name = "MESSAGE_RECEIVED"; break;
      case ILLEGAL_MESSAGE_RECEIVED: name = "ILLEGAL_MESSAGE_RECEIVED"; break;
      case ACCEPTANCE_MESSAGE_ACCEPTED: name = "ACCEPTANCE_MESSAGE_ACCEPTED"; break;
      case DISMISS_INVITATION_ACCEPTANCE: name = "DISMISS_INVITATION_ACCEPTANCE"; break;
      case GAME_CLOSING_MESSAGE_SEND: name = "GAME_CLOSING_MESSAGE_SEND"; break;
      case GAME_CONTINUES: name = "GAME_CONTINUES"; break;
      case CLOSING_MESSAGE_RECEIVED: name = "CLOSING_MESSAGE_RECEIVED"; break;
      case DISMISS_CLOSING_MESSAGE: name = "DISMISS_CLOSING_MESSAGE"; break;
      case OPPONENT_CHAT_REQUESTED: name = "OPPONENT_CHAT_REQUESTED"; break;
      case TURN_INFORMED: name = "TURN_INFORMED"; break;
      case ILLEGAL_MESSAGE_DISMISSED: name = "ILLEGAL_MESSAGE_DISMISSED"; break;
      case DELETE_GAME_ACCEPTED: name = "DELETE_GAME_ACCEPTED"; break;
      case INITIAL_CLOSE_GAME: name = "INITIAL_CLOSE_GAME"; break;
      case GAME_OVER_DELETE_GAME: name = "GAME_OVER_DELETE_GAME"; break;
      case CANNOT_MOVE: name = "CANNOT_MOVE"; break;
      // The debug ids are labelled in the same switch, so they need no separate lookup.
      case DEBUG_ERASE_RMS: name = "DEBUG_ERASE_RMS"; break;
      case DEBUG_LIST_RMS: name = "DEBUG_LIST_RMS"; break;
      case DEBUG_SHOW_MODE_MENU: name = "DEBUG_SHOW_MODE_MENU"; break;
      case DEBUG_KEYPRESS_SIMULATED: name = "DEBUG_KEYPRESS_SIMULATED"; break;
      case DEBUG_ROBOT_DISABLED_SELECTED: name = "DEBUG_ROBOT_DISABLED_SELECTED"; break;
      case DEBUG_ROBOT_INVITOR_MODE_SELECTED: name = "DEBUG_ROBOT_INVITOR_MODE_SELECTED"; break;
      case DEBUG_ROBOT_INVITEE_MODE_SELECTED: name = "DEBUG_ROBOT_INVITEE_MODE_SELECTED"; break;
      case DEBUG_ROBOT_MIN_DELAY_PROVIDED: name = "DEBUG_ROBOT_MIN_DELAY_PROVIDED"; break;
      case DEBUG_ROBOT_MAX_DELAY_PROVIDED: name = "DEBUG_ROBOT_MAX_DELAY_PROVIDED"; break;

      default:
        // Any unmatched id falls through here, including ids 101 to 999; for example, 500 gives
        // "<UNKNOWN EVENT (500)>".
        name = "<UNKNOWN EVENT (" + id + ")>";
    }
    
    return name;
  }
  
}
