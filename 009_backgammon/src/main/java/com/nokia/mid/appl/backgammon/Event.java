/*
 * Event is a small value object that carries an integer identifier and an optional payload through
 * EventQueue. Producers such as ComputerPlayer2 and SplashScreen build an Event and post it. The
 * queue compares identifiers from getId in strict mode, and take hands the same instance to the
 * consumer, which reads getData. Neither field changes after construction. nameOf turns an
 * identifier into a readable label and does not depend on any Event instance.
 */
package com.nokia.mid.appl.backgammon;

/**
 * Event passed through the event queue, with optionally attached data.
 * 
 */
class Event
{
	/** ID of the event. */
	private int id;
	
	/** Data related to the event. */
	private Object data;
	
	/**
	 * Leaves data at its default of null, so getData on an event built this way returns null.
	 * SplashScreen builds its delayed event this way from an identifier alone.
	 */
	public Event(int id)
	{
		this.id = id;
	}
	
    /**
     * The payload is stored by reference, so later changes the producer makes to the object are
     * visible to whoever takes the event. ComputerPlayer2 passes an Object[][] in which each row
     * is {Boolean, Byte, Byte}.
     */
    public Event(int id, Object data)
    {
        this.id = id;
        this.data = data;
    }
    
    /**
     * EventQueue uses this value to skip duplicates in strict mode, both against queued events and
     * against the identifier last returned by take.
     */
    public int getId()
    {
        return this.id;
    }
	
	/**
	 * The result is an untyped Object or null. The receiver must know, from the identifier, which
	 * type to cast it to.
	 */
	public Object getData()
	{
		return this.data;
	}
	
	/**
	 * Returns a string representation of the event identifier.
	 * 
	 * @param event     Event identifier.
	 * @return          String representation.
	 */
	public static String nameOf(int event)
	{
		// Every branch below assigns this local and then breaks, so it is definitely assigned
		// before the return.
		String name;
		// Identifiers run from 0 to 100 for application events and from 1000 to 1008 for debug
		// events. Any other value reaches the default branch.
		switch (event) {
		    case 0:
		        name = "NOOP";
		        break;
		    case 1:
		        name = "SYSTEM__PAUSE";
		        break;
		    case 2:
		        name = "SYSTEM__RESUME";
		        break;
		    case 3:
		        name = "SYSTEM__DESTROY";
		        break;
		    case 4:
		        name = "NAVIGATE_TO_ROOT";
		        break;
		    case 5:
		        name = "POP_SCREEN";
		        break;
		    case 6:
		        name = "START_APPLICATION";
		        break;
		    case 7:
		        name = "SHOW_SPLASHSCREEN";
                break;
		    case 8:
		        name = "DISMISS_SPLASHSCREEN";
		        break;
		    case 9:
		        name = "MAIN_MENU_REQUESTED";
		        break;
		    case 10:
		        name = "SETTINGS_SELECTED";
		        break;
		    case 11:
		        name = "INSTRUCTION_TOPIC_LIST_SELECTED";
		        break;
		    case 12:
		        name = "CONTINUE_GAME_REQUESTED";
		        break;
		    case 13:
		        name = "STATISTICS_LIST_REQUESTED";
		        break;
		    case 14:
		        name = "CLOSE_GAME_REQUESTED";
		        break;
		    case 15:
		        name = "OPPONENT_SELECTION_REQUESTED";
		        break;
		    case 16:
		        name = "INVITATION_REQUESTED";
		        break;
		    case 17:
		        name = "COMPUTER_LEVEL_SELECTOR_REQUESTED";
		        break;
		    case 18:
		        name = "CONTINUE_GAME_TYPE_SELECTED";
		        break;
		    case 19:
		        name = "PLAYER_LEVEL_SELETED";
		        break;
		    case 20:
		        name = "DISMISS_INVITATION";
		        break;
		    case 21:
		        name = "INVITATION_ACCEPTED";
                break;
		    case 22:
		        name = "ACCEPTANCE_TEXT_PROVIDED";
		        break;
		    case 23:
		        name = "INVITOR_NAME_PROVIDED";
		        break;
		    case 24:
		        name = "INVITEE_NAME_PROVIDED";
		        break;
		    case 25:
		        name = "DECLINATION_TEXT_PROVIDED";
                break;
		    case 26:
		        name = "CURRENT_GAME_CLOSE_REQUESTED";
		        break;
		    case 27:
		        name = "CLOSING_TEXT_PROVIDED";
		        break;
		    case 28:
		        name = "CANCELLATION_TEXT_PROVIDED";
                break;
		    case 29:
		        name = "CHAT_TEXT_PROVIDED";
		        break;
		    case 30:
		        name = "STATISTICS_TYPE_SELECTED";
		        break;
		    case 31:
		        name = "INSTRUCTION_TOPIC_SELECTED";
                break;
		    case 32:
		        name = "OPPONENT_TYPE_SELECTED";
		        break;
		    case 33:
		        name = "INVITATION_TEXT_PROVIDED";
		        break;
		    case 34:
		        name = "PHONE_NUMBER_PROVIDED";
		        break;
		    case 35:
		        name = "REPLY_TO_CLOSE_MESSAGE";
                break;
		    case 36:
		        name = "INVITATION_SEND_SUCCESSFULLY";
		        break;
		    case 37:
		        name = "CHECK_FOR_PENDING_MESSAGES";
		        break;
		    case 38:
		        name = "INVITATION_DECLINED";
		        break;
		    case 39:
		        name = "SENDING_MESSAGE_FAILED";
		        break;
		    case 40:
		        name = "CHAT_TEXT_REQUESTED";
		        break;
		    case 41:
		        name = "DISMISS_DECLINATION";
		        break;
		    case 42:
		        name = "IMPORTANT_MESSAGE_SENDING_FAILED";
                break;
		    case 43:
		        name = "PREPARE_NEW_GAME";
		        break;
		    case 44:
		        name = "START_GAME";
		        break;
		    case 45:
		        name = "SHOW_GAME_POPUP";
		        break;
		    case 46:
		        name = "SHOW_GAME_POPUP2";
                break;
		    case 47:
		        name = "DISMISS_CHECKER_IDENTIFICATION_MSG";
		        break;
		    case 48:
		        name = "MOVE_CURSOR_CW";
		        break;
		    case 49:
		        name = "MOVE_CURSOR_CCW";
                break;
		    case 50:
		        name = "JUMP_CURSOR";
		        break;
		    case 51:
		        name = "CHECK_GAME_STATUS";
		        break;
		    case 52:
		        name = "GAME_OVER";
		        break;
		    case 53:
		        name = "UNPLAYED_MOVE_READY";
                break;
		    case 54:
		        name = "UPDATE_GUI";
		        break;
		    case 55:
		        name = "INVITATION_MESSAGE_RECEIVED";
		        break;
		    case 56:
		        name = "DECLINATION_MESSAGE_RECEIVED";
                break;
		    case 57:
		        name = "CHAT_MESSAGE_RECEIVED";
		        break;
		    case 58:
		        name = "ACCEPTANCE_MESSAGE_RECEIVED";
		        break;
		    case 59:
		        name = "CURSOR_PICKUP";
		        break;
		    case 60:
		        name = "CURSOR_RELEASE";
                break;
		    case 61:
		        name = "TURN_COMPLETED";
		        break;
		    case 62:
		        name = "MOVES_RECEIVED";
		        break;
		    // ComputerPlayer2 posts this identifier with its computed moves attached as the
		    // payload.
		    case 63:
		        name = "MOVES_CALCULATED";
		        break;
		    case 64:
		        name = "KEY_PRESSED";
                break;
		    case 65:
		        name = "DELAY";
		        break;
		    case 66:
		        name = "DISMISS_WHO_STARTS_POPUP";
		        break;
		    case 67:
		        name = "DISMISS_MOVE_RECEIVED_POPUP";
                break;
		    case 68:
		        name = "CLEAN_UP";
		        break;
		    case 69:
		        name = "DISMISS_CANNOT_MOVE_POPUP";
		        break;
		    case 70:
		        name = "DISMISS_CHAT_REQUESTER_POPUP";
                break;
		    case 71:
		        name = "DISMISS_CHAT_SHOWER_POPUP";
		        break;
		    // There is no case for 72, so nameOf(72) produces the unknown-event label from the
		    // default branch.
		    case 73:
		        name = "DISABLE_READY_FOR_NEXT_EVENT";
		        break;
		    case 74:
		        name = "END_GAME_REQUESTED";
                break;
		    case 75:
		        name = "READY_FOR_DICE_ROLL";
		        break;
		    case 76:
		        name = "RESEND_MESSAGE_REQUESTED";
		        break;
		    case 77:
		        name = "STATISTICS_REQUESTED";
                break;
		    case 78:
		        name = "DISMISS_INGAME_STATISTICS";
		        break;
		    case 79:
		        name = "DISMISS_WHO_WON_POPUP";
		        break;
		    case 80:
		        name = "GAME_TO_CLOSE_SELECTED";
                break;
		    case 81:
		        name = "CANCEL_CLOSE_CURRENT_GAME";
		        break;
		    case 82:
		        name = "CLOSE_CURRENT_GAME";
		        break;
		    case 83:
		        name = "CLOSE_CURRENT_GAME_REQUESTED";
                break;
		    case 84:
		        // SplashScreen posts this identifier with the caught GameException as the payload
		        // when the splash sound cannot be played.
		        name = "FATAL_ERROR";
		        break;
		    case 85:
		        name = "DISMISS_INMENU_STATISTICS";
		        break;
		    case 86:
		        name = "MESSAGE_RECEIVED";
                break;
		    case 87:
		        name = "ILLEGAL_MESSAGE_RECEIVED";
		        break;
		    case 88:
		        name = "ACCEPTANCE_MESSAGE_ACCEPTED";
		        break;
		    case 89:
		        name = "DISMISS_INVITATION_ACCEPTANCE";
                break;
		    case 90:
		        name = "GAME_CLOSING_MESSAGE_SEND";
		        break;
		    case 91:
		        name = "GAME_CONTINUES";
		        break;
		    case 92:
		        name = "CLOSING_MESSAGE_RECEIVED";
                break;
		    case 93:
		        name = "DISMISS_CLOSING_MESSAGE";
		        break;
		    case 94:
		        name = "OPPONENT_CHAT_REQUESTED";
		        break;
		    case 95:
		        name = "TURN_INFORMED";
                break;
		    case 96:
		        name = "ILLEGAL_MESSAGE_DISMISSED";
		        break;
		    case 97:
		        name = "DELETE_GAME_ACCEPTED";
		        break;
		    case 98:
		        name = "INITIAL_CLOSE_GAME";
                break;
		    case 99:
		        name = "GAME_OVER_DELETE_GAME";
		        break;
		    case 100:
		        name = "CANNOT_MOVE";
		        break;
		    // DEBUG
		    case 1000:
		        // Values from 101 to 999 have no case and fall through to the default label.
		        name = "DEBUG_ERASE_RMS";
		        break;
		    case 1001:
		        name = "DEBUG_LIST_RMS";
		        break;
		    case 1002:
		        name = "DEBUG_SHOW_MODE_MENU";
		        break;
		    case 1003:
		        name = "DEBUG_KEYPRESS_SIMULATED";
		        break;
		    case 1004:
		        name = "DEBUG_ROBOT_DISABLED_SELECTED";
		        break;
		    case 1005:
		        name = "DEBUG_ROBOT_INVITOR_MODE_SELECTED";
		        break;
		    case 1006:
		        name = "DEBUG_ROBOT_INVITEE_MODE_SELECTED";
		        break;
		    case 1007:
		        name = "DEBUG_ROBOT_MIN_DELAY_PROVIDED";
		        break;
		    case 1008:
		        name = "DEBUG_ROBOT_MAX_DELAY_PROVIDED";
		        break;
		    default:
		        // Unknown identifier
		        name = "<UNKNOWN EVENT (" + event + ")>";
		        break;
		}
		// Every path assigns a non-null string, so callers can concatenate or print the result
		// without a null check.
		return name;
	}
}
