package com.nokia.mid.appl.coin.misc;

/**
 * Event.
 * 
 */
public class Event {
	// Event id
	private int id;
	// Event name
	private String name;
	// Event data object
	private Object data;

	/**
	 * Instantiates event.
	 * 
	 * @param id
	 *            Event id.
	 */
	public Event(int id) {
		// Set event id
		this.id = id;
		// Data stays null unless the two-argument constructor is used.
		data = null;

        // Set event name
		switch (id) {
		case 0:
			name = "EVENT_START";
			break;
		case 1:
			name = "EVENT_EXIT";
			break;
		case 2:
			name = "EVENT_START_MANY_TIME";
			break;
		case 3:
			name = "EVENT_HISTORY";
			break;
		case 4:
			name = "EVENT_STATISTICS";
			break;
		case 5:
			name = "EVENT_COIN_LIST";
			break;
		case 6:
			name = "EVENT_AUDIO";
			break;
		default:
			break;
		}
	}

	/**
	 * Instantiates event holding data.
	 * 
	 * @param id
	 *            Event id.
	 * @param data
	 *            Event data.
	 */
	public Event(int id, String data) {
		this(id);
		// Data is assigned after this(id), which first cleared it.
		this.data = data;
	}

	/**
	 * Returns event id.
	 * 
	 * @return Event id.
	 */
	public int getType() {
		return id;
	}

	/**
	 * Returns event name.
	 * 
	 * @return Event name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns event data.
	 * 
	 * @return Event data.
	 */
	public Object getData() {
		return data;
	}
}
