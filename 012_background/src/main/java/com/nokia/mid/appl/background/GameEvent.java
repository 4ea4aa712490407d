/*
 * Defines the integer codes that identify game events, and a small immutable value object that
 * pairs one code with an optional payload. Code elsewhere builds a GameEvent from one of these
 * constants, sometimes with attached data, and passes it to EventQueue; MenuForm, for example,
 * stores prepared events and enqueues them when a command is chosen. The object has no setters, so
 * a code and payload never change after construction. The static eventName method turns any code
 * back into a readable string for logging. Unknown codes get a formatted marker instead of null.
 */
package com.nokia.mid.appl.background;

/**
 * Holds only the shared code constants plus one code and one payload per instance; it is
 * package-private and final, so it cannot be used or extended outside this package.
 */
final class GameEvent{    
    /**
     * The constants are declared in roughly alphabetical order, not by value, so read the number
     * rather than the position. All values must stay distinct because eventName uses them as
     * switch case labels, and Java rejects duplicate labels at compile time. A new code therefore
     * needs an unused value and a matching case in eventName, or it will be reported through the
     * unknown-event fallback.
     */
    public static final int ACCEPTANCE_MESSAGE_ACCEPTED = 88;
    public static final int ACCEPTANCE_MESSAGE_RECEIVED = 58;
    public static final int ACCEPTANCE_TEXT_PROVIDED = 22;
    public static final int CANCELLATION_TEXT_PROVIDED = 28;
    /**
     * CANNOT_MOVE has the highest value among the regular game codes; all other non-debug codes
     * are lower.
     */
    public static final int CANNOT_MOVE = 100;
    public static final int CANCEL_CLOSE_CURRENT_GAME = 81;
    public static final int CHAT_MESSAGE_RECEIVED = 57;
    public static final int CHAT_TEXT_PROVIDED = 29;
    public static final int CHAT_TEXT_REQUESTED = 40;
    public static final int CHECK_FOR_PENDING_MESSAGES = 37;
    public static final int CHECK_GAME_STATUS = 51;
    public static final int CLEAN_UP = 68;
    public static final int CLOSE_CURRENT_GAME_REQUESTED = 83;
    public static final int CLOSE_GAME_REQUESTED = 14;
    public static final int CLOSING_MESSAGE_RECEIVED = 92;
    public static final int CLOSING_TEXT_PROVIDED = 27;
    public static final int CONTINUE_GAME_TYPE_SELECTED = 18;
    public static final int COMPUTER_LEVEL_SELECTOR_REQUESTED = 17;
    public static final int CONTINUE_GAME_REQUESTED = 12;
    public static final int CURRENT_GAME_CLOSE_REQUESTED = 26;
    public static final int CURSOR_PICKUP = 59;
    public static final int CURSOR_RELEASE = 60;
    public static final int DECLINATION_MESSAGE_RECEIVED = 56;
    public static final int DECLINATION_TEXT_PROVIDED = 25;
    public static final int DELAY = 65;
    public static final int DELETE_GAME_ACCEPTED = 97;
    public static final int DISABLE_READY_FOR_NEXT_EVENT = 73;
    public static final int DISMISS_CANNOT_MOVE_POPUP = 69;
    public static final int DISMISS_CHAT_REQUESTER_POPUP = 70;
    public static final int DISMISS_CHAT_SHOWER_POPUP = 71;
    public static final int DISMISS_CHECKER_IDENTIFICATION_MSG = 47;
    public static final int DISMISS_CLOSING_MESSAGE = 93;
    public static final int DISMISS_DECLINATION = 41;
    public static final int DISMISS_INGAME_STATISTICS = 78;
    public static final int DISMISS_INMENU_STATISTICS = 85;
    public static final int DISMISS_INVITATION = 20;
    public static final int DISMISS_INVITATION_ACCEPTANCE = 89;
    public static final int DISMISS_MOVE_RECEIVED_POPUP = 67;
    public static final int DISMISS_SPLASHSCREEN = 8;
    public static final int DISMISS_WHO_STARTS_POPUP = 66;
    public static final int DISMISS_WHO_WON_POPUP = 79;
    public static final int END_GAME_REQUESTED = 74;
    /**
     * The name eventName returns for this code is given in its own case below; check there rather
     * than assuming it matches the constant name.
     */
    public static final int ERROR_EVENT = 84;
    public static final int ILLEGAL_MESSAGE_DISMISSED = 96;
    public static final int ILLEGAL_MESSAGE_RECEIVED = 87;
    public static final int IMPORTANT_MESSAGE_SENDING_FAILED = 42;
    public static final int INITIAL_CLOSE_GAME = 98;
    public static final int INSTRUCTION_TOPIC_LIST_SELECTED = 11;
    public static final int INSTRUCTION_TOPIC_SELECTED = 31;
    public static final int INVITATION_ACCEPTED = 21;
    public static final int INVITATION_DECLINED = 38;
    public static final int INVITATION_MESSAGE_RECEIVED = 55;
    public static final int INVITATION_REQUESTED = 16;
    public static final int INVITATION_SEND_SUCCESSFULLY = 36;
    public static final int INVITATION_TEXT_PROVIDED = 33;
    public static final int INVITEE_NAME_PROVIDED = 24;
    public static final int INVITOR_NAME_PROVIDED = 23;
    public static final int JUMP_CURSOR = 50;
    public static final int CLOSE_CURRENT_GAME = 82;
    public static final int KEY_PRESSED = 64;
    public static final int MAIN_MENU_REQUESTED = 9;
    public static final int MESSAGE_RECEIVED = 86;
    public static final int MOVES_CALCULATED = 63;
    public static final int MOVES_RECEIVED = 62;
    public static final int MOVE_CURSOR_CCW = 49;
    public static final int MOVE_CURSOR_CW = 48;
    public static final int NAVIGATE_TO_ROOT = 4;
    /**
     * Zero is the code for NOOP. An event built with a code that was never set explicitly would
     * carry this value.
     */
    public static final int NOOP = 0;
    public static final int OPPONENT_CHAT_REQUESTED = 94;
    public static final int OPPONENT_SELECTION_REQUESTED = 15;
    public static final int OPPONENT_TYPE_SELECTED = 32;
    public static final int PLAYER_LEVEL_SELETED = 19;
    public static final int POP_SCREEN = 5;
    public static final int READY_FOR_DICE_ROLL = 75;
    public static final int REPLY_TO_CLOSE_MESSAGE = 35;
    public static final int RESEND_MESSAGE_REQUESTED = 76;
    public static final int SENDING_MESSAGE_FAILED = 39;
    public static final int SETTINGS_SELECTED = 10;
    public static final int SHOW_GAME_POPUP = 46;
    public static final int SHOW_IMPORTANT_POPUP = 45;
    public static final int SHOW_SPLASHSCREEN = 7;
    public static final int STATISTICS_LIST_REQUESTED = 13;
    public static final int STATISTICS_REQUESTED = 77;
    public static final int STATISTICS_TYPE_SELECTED = 30;
    public static final int SYSTEM__DESTROY = 3;
    /**
     * The three SYSTEM__ codes take the lowest values after NOOP, namely 1, 2 and 3, and use a
     * double underscore in both the constant and the string eventName returns.
     */
    public static final int SYSTEM__PAUSE = 1;
    public static final int SYSTEM__RESUME = 2;
    public static final int TURN_COMPLETED = 61;
    public static final int TURN_INFORMED = 95;
    public static final int UNPLAYED_MOVE_READY = 53;
    public static final int UPDATE_GUI = 54;
    public static final int GAME_CLOSING_MESSAGE_SEND = 90;
    public static final int GAME_CONTINUES = 91;
    public static final int GAME_TO_CLOSE_SELECTED = 80;
    public static final int START_APPLICATION = 6;
    public static final int START_GAME = 44;
    public static final int GAME_OVER = 52;
    public static final int GAME_OVER_DELETE_GAME = 99;
    public static final int PREPARE_NEW_GAME = 43;
    public static final int PHONE_NUMBER_PROVIDED = 34;
    
    // Debugging event codes
    public static final int DEBUG_ERASE_RMS = 1000;
    /**
     * The debug codes start at 1000, well above every regular code, so they can be added without
     * colliding with the game range. They follow the same rule: each needs a distinct value and
     * its own case in eventName.
     */
    public static final int DEBUG_LIST_RMS = 1001;
    public static final int DEBUG_SHOW_MODE_MENU = 1002;
    public static final int DEBUG_KEYPRESS_SIMULATED = 1003;
    public static final int DEBUG_ROBOT_DISABLED_SELECTED = 1004;
    public static final int DEBUG_ROBOT_INVITOR_MODE_SELECTED = 1005;
    public static final int DEBUG_ROBOT_INVITEE_MODE_SELECTED = 1006;
    public static final int DEBUG_ROBOT_MIN_DELAY_PROVIDED = 1007;
    public static final int DEBUG_ROBOT_MAX_DELAY_PROVIDED = 1008;

    /**
     * Fixed at construction; getCode has nothing to synchronize because no method changes it
     * afterwards.
     */
    private int code;
    /**
     * An untyped payload whose meaning depends on the code. It is null when the one-argument
     * constructor is used, so any handler that reads it must check for null and cast it to the
     * type its code implies.
     */
    private Object data;


    /*---------------------------------------------------------------------------------
      PUBLIC METHODS.
    *--------------------------------------------------------------------------------*/
    /**
     * Creates a new game event.
     *
     * @param code Code of the game event.
     */
    public GameEvent(
        int code) {
        // Delegates to the two-argument constructor with a null payload, so both constructors go
        // through the same assignment code.
        this(code, null);
    }

    /**
     * Creates a new game event.
     *
     * @param code Code of the game event.
     * @param data Data of the game event.
     */
    public GameEvent(
        int code, 
        Object  data) {
        // No range check is made here; any int is accepted, including values that match no
        // constant.
        this.code = code;
        // The reference is stored as it is. If a caller later changes a mutable object passed
        // here, the event sees the same change.
        this.data = data;
    }

    /**
     * Returns the code of the game event.
     *
     * @returns The event code.
     */
    public final int getCode() {
        // Returns the value given at construction; compare it against the constants above to
        // dispatch.
        return this.code;
    }

    /**
     * Returns the data of the game event.
     *
     * @returns The game event data.
     */
    public final Object getData() { 
        // May return null; see the field comment for how handlers should treat the payload.
        return this.data;
    }

    /**
     * Gets the name of the GameEvent.
     * 
     * @param eventCode  The code of the GameEvent.
     * @returns String form of GameEvent code.
     */
    public static String eventName(
        final int eventCode) {
        // The null start value never reaches the caller, because every case and the default branch
        // assign a string before the return.
        String eventName=null;
        // Each case maps a constant to its text and breaks, so exactly one assignment runs for a
        // given code. Codes are matched by value, so two constants with the same value could not
        // both appear here.
        switch(eventCode) {
            case NOOP: eventName="NOOP"; break;
            case SYSTEM__PAUSE: eventName="SYSTEM__PAUSE"; break;
            case SYSTEM__RESUME: eventName="SYSTEM__RESUME"; break;
            case SYSTEM__DESTROY: eventName="SYSTEM__DESTROY"; break;
            case NAVIGATE_TO_ROOT: eventName="NAVIGATE_TO_ROOT"; break;
            case POP_SCREEN: eventName="POP_SCREEN"; break;
            case START_APPLICATION: eventName="START_APPLICATION"; break;
            case SHOW_SPLASHSCREEN: eventName="SHOW_SPLASHSCREEN"; break;
            case DISMISS_SPLASHSCREEN: eventName="DISMISS_SPLASHSCREEN"; break;
            case MAIN_MENU_REQUESTED: eventName="MAIN_MENU_REQUESTED"; break;
            case SETTINGS_SELECTED: eventName="SETTINGS_SELECTED"; break;
            case INSTRUCTION_TOPIC_LIST_SELECTED: eventName="INSTRUCTION_TOPIC_LIST_SELECTED"; break;
            case CONTINUE_GAME_REQUESTED: eventName="CONTINUE_GAME_REQUESTED"; break;
            case STATISTICS_LIST_REQUESTED: eventName="STATISTICS_LIST_REQUESTED"; break;
            case CLOSE_GAME_REQUESTED: eventName="CLOSE_GAME_REQUESTED"; break;
            case OPPONENT_SELECTION_REQUESTED: eventName="OPPONENT_SELECTION_REQUESTED"; break;
            case INVITATION_REQUESTED: eventName="INVITATION_REQUESTED"; break;
            case COMPUTER_LEVEL_SELECTOR_REQUESTED: eventName="COMPUTER_LEVEL_SELECTOR_REQUESTED"; break;
            case CONTINUE_GAME_TYPE_SELECTED: eventName="CONTINUE_GAME_TYPE_SELECTED"; break;
            case PLAYER_LEVEL_SELETED: eventName="PLAYER_LEVEL_SELETED"; break;
            case DISMISS_INVITATION: eventName="DISMISS_INVITATION"; break;
            case INVITATION_ACCEPTED: eventName="INVITATION_ACCEPTED"; break;
            case ACCEPTANCE_TEXT_PROVIDED: eventName="ACCEPTANCE_TEXT_PROVIDED"; break;
            case INVITOR_NAME_PROVIDED: eventName="INVITOR_NAME_PROVIDED"; break;
            case INVITEE_NAME_PROVIDED: eventName="INVITEE_NAME_PROVIDED"; break;
            case DECLINATION_TEXT_PROVIDED: eventName="DECLINATION_TEXT_PROVIDED"; break;
            case CURRENT_GAME_CLOSE_REQUESTED: eventName="CURRENT_GAME_CLOSE_REQUESTED"; break;
            case CLOSING_TEXT_PROVIDED: eventName="CLOSING_TEXT_PROVIDED"; break;
            case CANCELLATION_TEXT_PROVIDED: eventName="CANCELLATION_TEXT_PROVIDED"; break;
            case CHAT_TEXT_PROVIDED: eventName="CHAT_TEXT_PROVIDED"; break;
            case STATISTICS_TYPE_SELECTED: eventName="STATISTICS_TYPE_SELECTED"; break;
            case INSTRUCTION_TOPIC_SELECTED: eventName="INSTRUCTION_TOPIC_SELECTED"; break;
            case OPPONENT_TYPE_SELECTED: eventName="OPPONENT_TYPE_SELECTED"; break;
            case INVITATION_TEXT_PROVIDED: eventName="INVITATION_TEXT_PROVIDED"; break;
            case PHONE_NUMBER_PROVIDED: eventName="PHONE_NUMBER_PROVIDED"; break;
            case REPLY_TO_CLOSE_MESSAGE: eventName="REPLY_TO_CLOSE_MESSAGE"; break;
            case INVITATION_SEND_SUCCESSFULLY: eventName="INVITATION_SEND_SUCCESSFULLY"; break;
            case CHECK_FOR_PENDING_MESSAGES: eventName="CHECK_FOR_PENDING_MESSAGES"; break;
            case INVITATION_DECLINED: eventName="INVITATION_DECLINED"; break;
            case SENDING_MESSAGE_FAILED: eventName="SENDING_MESSAGE_FAILED"; break;
            case CHAT_TEXT_REQUESTED: eventName="CHAT_TEXT_REQUESTED"; break;
            case DISMISS_DECLINATION: eventName="DISMISS_DECLINATION"; break;
            case IMPORTANT_MESSAGE_SENDING_FAILED: eventName="IMPORTANT_MESSAGE_SENDING_FAILED"; break;
            // PREPARE_NEW_GAME and START_GAME sit next to each other here, as do their values, 43
            // and 44.
            case PREPARE_NEW_GAME: eventName="PREPARE_NEW_GAME"; break;
            case START_GAME: eventName="START_GAME"; break;
            case SHOW_IMPORTANT_POPUP: eventName="SHOW_GAME_POPUP"; break;
            case SHOW_GAME_POPUP: eventName="SHOW_GAME_POPUP"; break;
            case DISMISS_CHECKER_IDENTIFICATION_MSG: eventName="DISMISS_CHECKER_IDENTIFICATION_MSG"; break;
            case MOVE_CURSOR_CW: eventName="MOVE_CURSOR_CW"; break;
            case MOVE_CURSOR_CCW: eventName="MOVE_CURSOR_CCW"; break;
            case JUMP_CURSOR: eventName="JUMP_CURSOR"; break;
            case CHECK_GAME_STATUS: eventName="CHECK_GAME_STATUS"; break;
            case GAME_OVER: eventName="GAME_OVER"; break;
            case UNPLAYED_MOVE_READY: eventName="UNPLAYED_MOVE_READY"; break;
            case UPDATE_GUI: eventName="UPDATE_GUI"; break;
            case INVITATION_MESSAGE_RECEIVED: eventName="INVITATION_MESSAGE_RECEIVED"; break;
            case DECLINATION_MESSAGE_RECEIVED: eventName="DECLINATION_MESSAGE_RECEIVED"; break;
            case CHAT_MESSAGE_RECEIVED: eventName="CHAT_MESSAGE_RECEIVED"; break;
            case ACCEPTANCE_MESSAGE_RECEIVED: eventName="ACCEPTANCE_MESSAGE_RECEIVED"; break;
            case CURSOR_PICKUP: eventName="CURSOR_PICKUP"; break;
            case CURSOR_RELEASE: eventName="CURSOR_RELEASE"; break;
            case TURN_COMPLETED: eventName="TURN_COMPLETED"; break;
            case MOVES_RECEIVED: eventName="MOVES_RECEIVED"; break;
            case MOVES_CALCULATED: eventName="MOVES_CALCULATED"; break;
            // KEY_PRESSED and DELAY are named here like the other event codes; only the code value
            // is used, never the payload.
            case KEY_PRESSED: eventName="KEY_PRESSED"; break;
            case DELAY: eventName="DELAY"; break;
            case DISMISS_WHO_STARTS_POPUP: eventName="DISMISS_WHO_STARTS_POPUP"; break;
            case DISMISS_MOVE_RECEIVED_POPUP: eventName="DISMISS_MOVE_RECEIVED_POPUP"; break;
            case CLEAN_UP: eventName="CLEAN_UP"; break;
            case DISMISS_CANNOT_MOVE_POPUP: eventName="DISMISS_CANNOT_MOVE_POPUP"; break;
            case DISMISS_CHAT_REQUESTER_POPUP: eventName="DISMISS_CHAT_REQUESTER_POPUP"; break;
            case DISMISS_CHAT_SHOWER_POPUP: eventName="DISMISS_CHAT_SHOWER_POPUP"; break;
            case DISABLE_READY_FOR_NEXT_EVENT: eventName="DISABLE_READY_FOR_NEXT_EVENT"; break;
            case END_GAME_REQUESTED: eventName="END_GAME_REQUESTED"; break;
            case READY_FOR_DICE_ROLL: eventName="READY_FOR_DICE_ROLL"; break;
            case RESEND_MESSAGE_REQUESTED: eventName="RESEND_MESSAGE_REQUESTED"; break;
            case STATISTICS_REQUESTED: eventName="STATISTICS_REQUESTED"; break;
            case DISMISS_INGAME_STATISTICS: eventName="DISMISS_INGAME_STATISTICS"; break;
            case DISMISS_WHO_WON_POPUP: eventName="DISMISS_WHO_WON_POPUP"; break;
            case GAME_TO_CLOSE_SELECTED: eventName="GAME_TO_CLOSE_SELECTED"; break;
            case CANCEL_CLOSE_CURRENT_GAME: eventName="CANCEL_CLOSE_CURRENT_GAME"; break;
            case CLOSE_CURRENT_GAME: eventName="CLOSE_CURRENT_GAME"; break;
            case CLOSE_CURRENT_GAME_REQUESTED: eventName="CLOSE_CURRENT_GAME_REQUESTED"; break;
            // Most cases return the constant name spelled exactly; read each case literally when
            // matching log output to a constant.
            case ERROR_EVENT: eventName="FATAL_ERROR"; break;
            case DISMISS_INMENU_STATISTICS: eventName="DISMISS_INMENU_STATISTICS"; break;
            case MESSAGE_RECEIVED: eventName="MESSAGE_RECEIVED"; break;
            case ILLEGAL_MESSAGE_RECEIVED: eventName="ILLEGAL_MESSAGE_RECEIVED"; break;
            case ACCEPTANCE_MESSAGE_ACCEPTED: eventName="ACCEPTANCE_MESSAGE_ACCEPTED"; break;
            case DISMISS_INVITATION_ACCEPTANCE: eventName="DISMISS_INVITATION_ACCEPTANCE"; break;
            case GAME_CLOSING_MESSAGE_SEND: eventName="GAME_CLOSING_MESSAGE_SEND"; break;
            case GAME_CONTINUES: eventName="GAME_CONTINUES"; break;
            case CLOSING_MESSAGE_RECEIVED: eventName="CLOSING_MESSAGE_RECEIVED"; break;
            case DISMISS_CLOSING_MESSAGE: eventName="DISMISS_CLOSING_MESSAGE"; break;
            case OPPONENT_CHAT_REQUESTED: eventName="OPPONENT_CHAT_REQUESTED"; break;
            case TURN_INFORMED: eventName="TURN_INFORMED"; break;
            case ILLEGAL_MESSAGE_DISMISSED: eventName="ILLEGAL_MESSAGE_DISMISSED"; break;
            case DELETE_GAME_ACCEPTED: eventName="DELETE_GAME_ACCEPTED"; break;
            case INITIAL_CLOSE_GAME: eventName="INITIAL_CLOSE_GAME"; break;
            case GAME_OVER_DELETE_GAME: eventName="GAME_OVER_DELETE_GAME"; break;
            // CANNOT_MOVE is the last regular case; the debug cases that follow cover the 1000
            // range.
            case CANNOT_MOVE: eventName="CANNOT_MOVE"; break;
            // Debugging event codes.
            case DEBUG_ERASE_RMS: eventName="DEBUG_ERASE_RMS"; break;
            // Debug codes are named the same way as regular ones, so logs from debug flows need no
            // special handling.
            case DEBUG_LIST_RMS: eventName="DEBUG_LIST_RMS"; break;
            case DEBUG_SHOW_MODE_MENU: eventName="DEBUG_SHOW_MODE_MENU"; break;
            case DEBUG_KEYPRESS_SIMULATED: eventName="DEBUG_KEYPRESS_SIMULATED"; break;
            case DEBUG_ROBOT_DISABLED_SELECTED: eventName="DEBUG_ROBOT_DISABLED_SELECTED"; break;
            case DEBUG_ROBOT_INVITOR_MODE_SELECTED: eventName="DEBUG_ROBOT_INVITOR_MODE_SELECTED"; break;
            case DEBUG_ROBOT_INVITEE_MODE_SELECTED: eventName="DEBUG_ROBOT_INVITEE_MODE_SELECTED"; break;
            case DEBUG_ROBOT_MIN_DELAY_PROVIDED: eventName="DEBUG_ROBOT_MIN_DELAY_PROVIDED"; break;
            case DEBUG_ROBOT_MAX_DELAY_PROVIDED: eventName="DEBUG_ROBOT_MAX_DELAY_PROVIDED"; break;
                
            // Any code without a case ends up here instead of returning null.
            default:
                // Builds the marker from the raw number. For example, eventName(72) gives
                // "<UNKNOWN EVENT (72)>", because no constant uses 72. A negative code such as -5
                // gives "<UNKNOWN EVENT (-5)>".
                eventName=new StringBuffer("<UNKNOWN EVENT (").append(eventCode).append(")>").toString();
        }
        // Always non-null, so callers can concatenate the result straight into log text.
        return eventName;
    }

}
