/*
 * Defines the message passed through EventQueue: an int code from the constants here plus an
 * optional data object whose type depends on the code. nameOf turns a code back into its constant
 * name for readable output. Codes are plain ints, so any int can be wrapped. The queue's duplicate
 * check compares only codes.
 */
package com.nokia.mid.appl.backgammon;

class Event {
    /**
     * Payload, null when built with the one-argument constructor. MOVES_CALCULATED from
     * ComputerPlayer2 carries an Object[][] of {Boolean, Byte, Byte} rows, and FATAL_ERROR from
     * SplashCanvas carries a GameException, so a reader has to cast it according to getCode().
     */
    private Object data;
    /**
     * Identifies the event; unique posting and the lastType check in EventQueue both compare this
     * value alone, never the data.
     */
    private int code;

    /**
     * Every code needs a value of its own. nameOf switches on them, so two constants sharing a
     * value would be duplicate case labels and fail to compile. They would also be treated as the
     * same event by unique posting.
     */
    public final static int NOOP = 0;
    public final static int SYSTEM__PAUSE = 1;
    public final static int SYSTEM__RESUME = 2;
    public final static int SYSTEM__DESTROY = 3;
    public final static int NAVIGATE_TO_ROOT = 4;
    public final static int POP_SCREEN = 5;
    public final static int START_APPLICATION = 6;

    /**
     * Numbers run on consecutively with no spacing between groups, so there is no free value
     * inside this run; a new code must take an unused value such as 72 or one above 101.
     */
    public final static int SHOW_SPLASHSCREEN = 7;
    public final static int DISMISS_SPLASHSCREEN = 8;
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
    /**
     * The spelling is used as it stands both here and in nameOf's string, so searches for this
     * name in output must use the same spelling.
     */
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
    public final static int SHOW_GAME_POPUP = 45;
    public final static int SHOW_GAME_POPUP2 = 46;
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
     * Posted by ComputerPlayer2.play with one {Boolean true, Byte, Byte} row per searched move,
     * not marked unique.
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
    /**
     * Value 72 has no constant, so nameOf(72) returns "<UNKNOWN EVENT (72)>".
     */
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
    /**
     * SplashCanvas posts this with the GameException it caught as data when marking the clock
     * fails.
     */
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
     * The two DEBUG_ codes take the top values, 100 and 101, so the next free value above the
     * range is 102.
     */
    public final static int DEBUG_ERASE_RMS = 100;
    public final static int DEBUG_LIST_RMS = 101;

    /**
     * Same as Event(code, null); getData() then returns null.
     */
    public Event(int code) {
        this(code, null);
    }

    public Event(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    /**
     * Maps a code back to its constant name for printing. Case order has no effect, and a value
     * without a constant falls to default, so any int can be named without an exception.
     */
    public static String nameOf(int code) {
        switch (code) {
            case SYSTEM__PAUSE: return "SYSTEM__PAUSE";
            case SYSTEM__RESUME: return "SYSTEM__RESUME";
            case SYSTEM__DESTROY: return "SYSTEM__DESTROY";
            case NOOP: return "NOOP";
            case NAVIGATE_TO_ROOT: return "NAVIGATE_TO_ROOT";
            case POP_SCREEN: return "POP_SCREEN";
            case START_APPLICATION: return "START_APPLICATION";
            case SHOW_SPLASHSCREEN: return "SHOW_SPLASHSCREEN";
            case DISMISS_SPLASHSCREEN: return "DISMISS_SPLASHSCREEN";
            case MAIN_MENU_REQUESTED: return "MAIN_MENU_REQUESTED";
            case SETTINGS_SELECTED: return "SETTINGS_SELECTED";
            case INSTRUCTION_TOPIC_LIST_SELECTED: return "INSTRUCTION_TOPIC_LIST_SELECTED";
            case CONTINUE_GAME_REQUESTED: return "CONTINUE_GAME_REQUESTED";
            case STATISTICS_LIST_REQUESTED: return "STATISTICS_LIST_REQUESTED";
            case CLOSE_GAME_REQUESTED: return "CLOSE_GAME_REQUESTED";
            case OPPONENT_SELECTION_REQUESTED: return "OPPONENT_SELECTION_REQUESTED";
            case INVITATION_REQUESTED: return "INVITATION_REQUESTED";
            case COMPUTER_LEVEL_SELECTOR_REQUESTED: return "COMPUTER_LEVEL_SELECTOR_REQUESTED";
            case CONTINUE_GAME_TYPE_SELECTED: return "CONTINUE_GAME_TYPE_SELECTED";
            case PLAYER_LEVEL_SELETED: return "PLAYER_LEVEL_SELETED";
            case DISMISS_INVITATION: return "DISMISS_INVITATION";
            case INVITATION_ACCEPTED: return "INVITATION_ACCEPTED";
            case ACCEPTANCE_TEXT_PROVIDED: return "ACCEPTANCE_TEXT_PROVIDED";
            case INVITOR_NAME_PROVIDED: return "INVITOR_NAME_PROVIDED";
            case INVITEE_NAME_PROVIDED: return "INVITEE_NAME_PROVIDED";
            case DECLINATION_TEXT_PROVIDED: return "DECLINATION_TEXT_PROVIDED";
            case CURRENT_GAME_CLOSE_REQUESTED: return "CURRENT_GAME_CLOSE_REQUESTED";
            case CLOSING_TEXT_PROVIDED: return "CLOSING_TEXT_PROVIDED";
            case CANCELLATION_TEXT_PROVIDED: return "CANCELLATION_TEXT_PROVIDED";
            case CHAT_TEXT_PROVIDED: return "CHAT_TEXT_PROVIDED";
            case STATISTICS_TYPE_SELECTED: return "STATISTICS_TYPE_SELECTED";
            case INSTRUCTION_TOPIC_SELECTED: return "INSTRUCTION_TOPIC_SELECTED";
            case OPPONENT_TYPE_SELECTED: return "OPPONENT_TYPE_SELECTED";
            case INVITATION_TEXT_PROVIDED: return "INVITATION_TEXT_PROVIDED";
            case PHONE_NUMBER_PROVIDED: return "PHONE_NUMBER_PROVIDED";
            case REPLY_TO_CLOSE_MESSAGE: return "REPLY_TO_CLOSE_MESSAGE";
            case INVITATION_SEND_SUCCESSFULLY: return "INVITATION_SEND_SUCCESSFULLY";
            case CHECK_FOR_PENDING_MESSAGES: return "CHECK_FOR_PENDING_MESSAGES";
            case INVITATION_DECLINED: return "INVITATION_DECLINED";
            case SENDING_MESSAGE_FAILED: return "SENDING_MESSAGE_FAILED";
            case CHAT_TEXT_REQUESTED: return "CHAT_TEXT_REQUESTED";
            case DISMISS_DECLINATION: return "DISMISS_DECLINATION";
            case IMPORTANT_MESSAGE_SENDING_FAILED: return "IMPORTANT_MESSAGE_SENDING_FAILED";
            case PREPARE_NEW_GAME: return "PREPARE_NEW_GAME";
            case START_GAME: return "START_GAME";
            case SHOW_GAME_POPUP: return "SHOW_GAME_POPUP";
            // SHOW_GAME_POPUP2 returns its own name, so the two can be told apart by name in
            // output.
            case SHOW_GAME_POPUP2: return "SHOW_GAME_POPUP2";
            case DISMISS_CHECKER_IDENTIFICATION_MSG: return "DISMISS_CHECKER_IDENTIFICATION_MSG";
            case MOVE_CURSOR_CW: return "MOVE_CURSOR_CW";
            case MOVE_CURSOR_CCW: return "MOVE_CURSOR_CCW";
            case JUMP_CURSOR: return "JUMP_CURSOR";
            case CHECK_GAME_STATUS: return "CHECK_GAME_STATUS";
            case GAME_OVER: return "GAME_OVER";
            case UNPLAYED_MOVE_READY: return "UNPLAYED_MOVE_READY";
            case UPDATE_GUI: return "UPDATE_GUI";
            case INVITATION_MESSAGE_RECEIVED: return "INVITATION_MESSAGE_RECEIVED";
            case DECLINATION_MESSAGE_RECEIVED: return "DECLINATION_MESSAGE_RECEIVED";
            case CHAT_MESSAGE_RECEIVED: return "CHAT_MESSAGE_RECEIVED";
            case ACCEPTANCE_MESSAGE_RECEIVED: return "ACCEPTANCE_MESSAGE_RECEIVED";
            case CURSOR_PICKUP: return "CURSOR_PICKUP";
            case CURSOR_RELEASE: return "CURSOR_RELEASE";
            case TURN_COMPLETED: return "TURN_COMPLETED";
            case MOVES_RECEIVED: return "MOVES_RECEIVED";
            case MOVES_CALCULATED: return "MOVES_CALCULATED";
            case KEY_PRESSED: return "KEY_PRESSED";
            case DELAY: return "DELAY";
            case DISMISS_WHO_STARTS_POPUP: return "DISMISS_WHO_STARTS_POPUP";
            case DISMISS_MOVE_RECEIVED_POPUP: return "DISMISS_MOVE_RECEIVED_POPUP";
            case CLEAN_UP: return "CLEAN_UP";
            case DISMISS_CANNOT_MOVE_POPUP: return "DISMISS_CANNOT_MOVE_POPUP";
            case DISMISS_CHAT_REQUESTER_POPUP: return "DISMISS_CHAT_REQUESTER_POPUP";
            case DISMISS_CHAT_SHOWER_POPUP: return "DISMISS_CHAT_SHOWER_POPUP";
            case DISABLE_READY_FOR_NEXT_EVENT: return "DISABLE_READY_FOR_NEXT_EVENT";
            case END_GAME_REQUESTED: return "END_GAME_REQUESTED";
            case READY_FOR_DICE_ROLL: return "READY_FOR_DICE_ROLL";
            case RESEND_MESSAGE_REQUESTED: return "RESEND_MESSAGE_REQUESTED";    
            case STATISTICS_REQUESTED: return "STATISTICS_REQUESTED";                
            case DISMISS_INGAME_STATISTICS: return "DISMISS_INGAME_STATISTICS";
            case DISMISS_WHO_WON_POPUP: return "DISMISS_WHO_WON_POPUP";
            case GAME_TO_CLOSE_SELECTED: return "GAME_TO_CLOSE_SELECTED";
            case CANCEL_CLOSE_CURRENT_GAME: return "CANCEL_CLOSE_CURRENT_GAME";
            case CLOSE_CURRENT_GAME: return "CLOSE_CURRENT_GAME";
            case CLOSE_CURRENT_GAME_REQUESTED: return "CLOSE_CURRENT_GAME_REQUESTED";
            case FATAL_ERROR: return "FATAL_ERROR";
            case DISMISS_INMENU_STATISTICS: return "DISMISS_INMENU_STATISTICS";
            case MESSAGE_RECEIVED: return "MESSAGE_RECEIVED";
            case ILLEGAL_MESSAGE_RECEIVED: return "ILLEGAL_MESSAGE_RECEIVED";
            case ACCEPTANCE_MESSAGE_ACCEPTED: return "ACCEPTANCE_MESSAGE_ACCEPTED";
            case DISMISS_INVITATION_ACCEPTANCE: return "DISMISS_INVITATION_ACCEPTANCE";            
            case GAME_CLOSING_MESSAGE_SEND: return "GAME_CLOSING_MESSAGE_SEND";
            case GAME_CONTINUES: return "GAME_CONTINUES";
            case CLOSING_MESSAGE_RECEIVED: return "CLOSING_MESSAGE_RECEIVED";
            case DISMISS_CLOSING_MESSAGE: return "DISMISS_CLOSING_MESSAGE";
            case OPPONENT_CHAT_REQUESTED: return "OPPONENT_CHAT_REQUESTED";
            case TURN_INFORMED: return "TURN_INFORMED";
            case ILLEGAL_MESSAGE_DISMISSED: return "ILLEGAL_MESSAGE_DISMISSED";
            case DELETE_GAME_ACCEPTED: return "DELETE_GAME_ACCEPTED";
            case INITIAL_CLOSE_GAME: return "INITIAL_CLOSE_GAME";
            case GAME_OVER_DELETE_GAME: return "GAME_OVER_DELETE_GAME";
            case DEBUG_ERASE_RMS: return "DEBUG_ERASE_RMS";
            case DEBUG_LIST_RMS: return "DEBUG_LIST_RMS";
            // For example, nameOf(102) returns "<UNKNOWN EVENT (102)>"; a new constant needs its
            // own case above or it is printed this way.
            default: return "<UNKNOWN EVENT (" + code + ")>";
        }
    }
}
