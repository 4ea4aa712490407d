package com.nokia.mid.appl.sa.io.profile;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/**
 * Implementation of a Mean communication link to the Profile service.
 * 
 */
public final class MeanProfileConnection extends ServiceConnection {

	/** All possible Power modes */
	private static final String[] POWER_MODE_STRINGS = { "Disabled",
			"PowerSaver", "SimplePowerSaver", "ScreenSaver", "DisplayOff" };
	/**
	 * Returned by mapStringToPowerMode when no name matches; -1 can never equal an array index.
	 */
	private static final int UNKNOWN = -1;

	/**
	 * Constant for power mode.
	 */
	public static final int DISABLED = 0;
	/**
	 * Each power mode constant equals the index of its name in POWER_MODE_STRINGS, and
	 * mapStringToPowerMode returns that index, so the constants and the array must be reordered
	 * together.
	 */
	public static final int POWER_SAVER = 1;
	public static final int SIMPLE_POWER_SAVER = 2;
	public static final int SCREEN_SAVER = 3;
	public static final int DISPLAY_OFF = 4;

	/**
	 * Constant for the subscriptions.
	 */
	/** Used when subscribing, unsubscribing, or querying updates */
	public static final int ALL = 0;
	/** Any change in the selected language */
	public static final int LANGUAGE = 1;
	/** Any change in the selected Power Mode */
	public static final int POWER_MODE = 2;

	/** Private parts */
	private static final int MODE_MASK = POWER_MODE | LANGUAGE;
	private static final String LOCAL_NAME = "localmsg://nokia.ui-status";
	private static final String SUPPORTED_VERSIONS = "1.0";

	private static final String ENABLE = "Enable";
	private static final String DISABLE = "Disable";
	private static final String CURRENT = "CurrentStateOnly";
	private static final String POWER_MODE_REQ_ELEM = "power_saving";
	private static final String LANG_REQ_ELEM = "language";

	private static final String POWER_MODE_RESP_ELEM = "power_saving";
	/**
	 * The language request element is "language" but the service answers with "lang"; power mode
	 * uses the same name both ways.
	 */
	private static final String LANG_RESP_ELEM = "lang";

	/**
	 * MODES and MODE_STRINGS are parallel arrays, and their order sets the order of elements in a
	 * request.
	 */
	private static final int[] MODES = { LANGUAGE, POWER_MODE };
	private static final String[] MODE_STRINGS = { LANG_REQ_ELEM,
			POWER_MODE_REQ_ELEM };

	private PropertyListener listener = null;

	/**
	 * Opens a new connection to the Profile service.
	 * 
	 * @return the new connection
	 * @throws IOException
	 *             if some I/O error occurs during opening the connection
	 */
	public static MeanProfileConnection openConnection() throws IOException {
		return openConnection(SUPPORTED_VERSIONS);
	}

	/**
	 * Opens a new connection to the Profile service.
	 * 
	 * @param supportedVersions
	 *            the supported versions
	 * @return the new connection
	 * @throws IOException
	 *             if some I/O error occurs during opening the connection
	 */
	public static MeanProfileConnection openConnection(String supportedVersions)
			throws IOException {
		MeanProfileConnection con = new MeanProfileConnection(
				supportedVersions);
		con.open();
		return con;
	}

	/**
	 * Instantiates a new mean profile connection.
	 * 
	 * @param supportedVersions
	 *            the supported versions
	 */
	private MeanProfileConnection(String supportedVersions) {
		// "ChangeNotify" is also the name handleEvent requires on incoming events.
		super(LOCAL_NAME, supportedVersions, new String[] { "ChangeNotify" });
	}

	/**
	 * Closes the connection to the profile service (MEAN).
	 */
	public void close() {
		super.close();
		// Cleared after closing, so any event still delivered is dropped by the null check in
		// handleEvent.
		listener = null;
	}

	/**
	 * Queries the service for current Power Mode status
	 * 
	 * @return Returns the current Power Mode
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public int getPowerModeStatus() throws IOException {
		String[][] res = query(CURRENT, POWER_MODE);
		boolean invalidResponse = false;
		int powerMode = UNKNOWN;

		// Only the first status is examined; it must be the power mode name followed by exactly
		// one value.
		if (res.length == 0 || !res[0][0].equalsIgnoreCase(POWER_MODE_RESP_ELEM) || res[0].length != 2) {
			invalidResponse = true;
		} else {
			powerMode = mapStringToPowerMode(res[0][1]);
		}

		// A valid shape whose mode name is not in POWER_MODE_STRINGS is also rejected.
		if (powerMode == UNKNOWN || invalidResponse) {
			throw new IOException("Received an invalid response");
		}

		return powerMode;
	}

	/**
	 * Returns a POWER MODE constant
	 * 
	 * @param s
	 *            Name of the power mode.
	 * @return A constant which represents the power mode string, -1 if no match
	 */
	private static final int mapStringToPowerMode(String s) {
		for (int i = 0; i < POWER_MODE_STRINGS.length; ++i) {
			if (POWER_MODE_STRINGS[i].equalsIgnoreCase(s)) {
				return i;
			}
		}

		return UNKNOWN;
	}

	/**
	 * Returns the currently selected language
	 * 
	 * @return String[] containing language and country code.
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public String[] getLanguageSetting() throws IOException {

		String[][] res = query(CURRENT, LANGUAGE);
		boolean invalidResponse = false;
		String[] langCode = null;

		// Expects three entries: the name, the language and the country.
		if (res.length == 0 || !res[0][0].equalsIgnoreCase(LANG_RESP_ELEM)
				|| res[0].length != 3) {
			invalidResponse = true;
		} else {
			langCode = new String[2];
			// Copies entries 1 and 2, so {lang, L, C} becomes {L, C}.
			System.arraycopy(res[0], 1, langCode, 0, langCode.length);
		}

		if (invalidResponse) {
			throw new IOException("Received an invalid response");
		}

		return langCode;
	}

	/**
	 * Subscribes to property changes.
	 * 
	 * @param subScriptionType
	 *            one of LANGUAGE or POWER_MODE (or ALL)
	 * @param i_listener
	 *            a <code>PropertyListener</code> instance to receive the 
	 *        notifications. Only one listener is supported per a connection.
	 * @throws NullPointerException if listener is null
	 * @throws IllegalArgumentException if the subscriptionType is illegal
	 * @throws IllegalStateException if the user tries to register a listener 
	 *                               and one is already registered.
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public void subscribe(int subScriptionType, PropertyListener i_listener)
			throws IOException {
		if (i_listener == null) {
			throw new NullPointerException();
		}

		// The same listener may subscribe again, for example to add a type. The listener is stored
		// only after the request succeeds, so a failed query or an illegal type leaves the
		// previous state.
		if (listener == null || i_listener == listener) {
			query(ENABLE, checkMode(subScriptionType));
			listener = i_listener;
		} else {
			throw new IllegalStateException("Different listener");
		}
	}

	/**
	 * Unsubscribes from property changes.
	 * 
	 * @param type
	 *            Same as registered in <code>subscribe</code>, the constants
	 *            can be ORed together.
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public void unsubscribe(int type) throws IOException {
		// The listener is cleared even when only some types are disabled, so events for types
		// still enabled are then ignored by handleEvent.
		query(DISABLE, checkMode(type));
		listener = null;
	}

	/**
	 * @see ServiceConnection#handleEvent(byte[]).
	 * @param data
	 *            The data to handle.
	 */
	protected void handleEvent(byte[] data) throws IOException,
			ConvBEBException 
	{
		PropertyListener current = listener;
		if (current == null) {
			return;
		}

		ConvBEBReader reader = new ConvBEBReader(data);
		String[][] res = parseResponse(reader, true, "ChangeNotify");

		// Only the first status of a notification is delivered; other names are ignored.
		if (res[0][0].equalsIgnoreCase(POWER_MODE_RESP_ELEM)) 
		{
			// Power mode notifications with an unrecognised mode are dropped rather than passed
			// on.
			if( mapStringToPowerMode( res[0][1] ) == UNKNOWN ) 
			{
				return;
			}
			current.propertyChanged(res[0][0], new String[] { res[0][1] });
		} 
		else if (res[0][0].equalsIgnoreCase(LANG_RESP_ELEM))
		{
			current.propertyChanged(res[0][0], new String[] { res[0][1],
							res[0][2] });
		}
	}

	/**
	 * Requests a property.
	 * 
	 * @param method
	 *            what to do with the subscriptions (ENABLE, DISABLE or
	 *            CURRENT)
	 * @param type
	 *            the type (POWER_MODE or LANGUAGE - ORed together)
	 * @return the returned values in a 2D array, e.g. [SAVE_MODE][mode],
	 *         [LANGUAGE][lang][country] - will always return
	 *         indexed by the requested type.
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public String[][] query(String method, int type) throws IOException 
	{
		// The message is built outside the lock; only the exchange with the service is serialised
		// on requestMutex.
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "QUERY");
		writeReqList(method, type, writer);
		writer.endStruct();

		String[][] res = null;
		byte[] data = writer.getData();
		synchronized (requestMutex) 
		{
			try 
			{
				ConvBEBReader reader = sendAndReceive("QUERY", data);
				res = parseResponse(reader, false, null);
			} 
			catch (ConvBEBException e) 
			{
				throw new IOException("Message error: " + e);
			} 
			finally 
			{
				// Runs even when parsing fails, so the received response is always released.
				responseHandled();
			}
		}

		return res;
	}

	/**
	 * Requests a property.
	 * 
	 * @param subscriptions
	 *            an array of pairs of strings indicating which property to
	 *            register on and how should it be queried.
	 * @return the returned values in a 2D array, e.g. [SAVE_MODE][mode],
	 *         [LANGUAGE][lang][country] - will always return
	 *         indexed by the requested type.
	 * @see query(String, int).
	 * @throws IOException
	 *             if some I/O error occurs during operation
	 */
	public String[][] query(String[] subscriptions) throws IOException {
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "quEry");
		writer.startList("subscriptions");
		// subscriptions holds name and method pairs; an odd length throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < subscriptions.length; i += 2) {
			writer.writeString(subscriptions[i], subscriptions[i + 1]);
		}
		writer.endList();
		writer.endStruct();

		String[][] res = null;
		byte[] data = writer.getData();
		synchronized (requestMutex) {
			try {
				ConvBEBReader reader = sendAndReceive("query", data);
				res = parseResponse(reader, false, null);
			} catch (ConvBEBException e) {
				throw new IOException("Message error: " + e);
			} finally {
				responseHandled();
			}
		}

		return res;
	}

	/**
	 * Parses the response from MEAN
	 * 
	 * @param r
	 *            ConvBEBReader instance
	 * @param hasOuterDataElem
	 *            whether there's an outer data element
	 * @param expectedName
	 *            expected name of the response
	 * @return Value arrays
	 * @see sendAndReceive(java.lang.String, byte[]).
	 * @throws ConvBEBException
	 *             if some <code>convBEB</code> error occurs during the method
	 * @throws IOException
	 *             if some I/O error occurs during the method
	 */
	private String[][] parseResponse(ConvBEBReader r, boolean hasOuterDataElem,
			String expectedName) throws ConvBEBException, IOException {
		// Notifications carry the outer event and name elements; query responses are parsed
		// without them.
		if (hasOuterDataElem) {
			r.readElement("event", 14);
			r.readElement("name", 13, expectedName);
		}

		String[][] res = readRespList(r);
		r.readElement("event", -2);

		return res;
	}

	/**
	 * Writes the request list element
	 * 
	 * @param method
	 *            What to do with the subscriptions
	 * @param subScriptionType
	 *            Which types to do it with
	 * @param writer
	 *            <code>ConvBEBWriter instance to use</code>
	 */
	private void writeReqList(String method, int subScriptionType,
			ConvBEBWriter writer) throws IOException {
		writer.startList("subscriptions");

		for (int i = 0; i < MODES.length; ++i) {
			// Each bit present in the type writes one element naming the property, with the method
			// as its value. For example, 3 writes language then power_saving. A type of 0 (ALL) is
			// not expanded here and gives an empty list.
			if ((subScriptionType & MODES[i]) == MODES[i]) {
				writer.writeString(MODE_STRINGS[i], method);
				subScriptionType ^= MODES[i];
			}
		}

		writer.endList();
	}

	/**
	 * Reads the response list element
	 * 
	 * @param r
	 *            <code>ConvBEBReader</code> instance to use
	 * @return A list of name/value arrays, one per status element.
	 * @see writeReqList(String, int, ConvBEBWriter)
	 */
	private String[][] readRespList(ConvBEBReader r) throws ConvBEBException,
			IOException {
		Vector vee = new Vector();
		r.readElement("statuses", 15);
		String attrName = null;

		Element e = r.readElement();
		// Reads until the end of the statuses list; an empty list yields a zero-length array,
		// which the getters treat as invalid.
		while (e.getType() != -2 || !e.getName().equals("statuses")) {
			// Only struct elements carry status values; others are skipped
			if (e.getType() == 14) {
				String name = e.getName();
				attrName = name;
				String val = null, country = null;

				if (name.equalsIgnoreCase(POWER_MODE_RESP_ELEM)) {

					val = r.readElement("save_mode").getStringValue();
					vee.addElement(new String[] { name, val });
				} else if (name.equalsIgnoreCase(LANG_RESP_ELEM)) {
					val = r.readElement("language").getStringValue();
					country = r.readElement("country").getStringValue();
					vee.addElement(new String[] { name, val, country });
				} else {
					// An unknown status struct fails the whole response instead of being skipped.
					throw new ConvBEBException("Invalid response");
				}

				if (attrName != null) {
					r.readElement(attrName, -2);
				}
			}
			e = r.readElement();
		}

		String[][] res = new String[vee.size()][];
		vee.copyInto(res);

		return res;
	}

	/**
	 * This method makes sure that the given subscriptionType is valid and maps
	 * the ALL to MODE_MASK
	 * 
	 * @param subScriptionType
	 *            subscription type to check
	 * @return Returns mask indicating the value of the registration.
	 */
	private static int checkMode(int subScriptionType) {
		// ALL is expanded to both types, so 0 becomes 3.
		if (subScriptionType == ALL) {
			subScriptionType = MODE_MASK;
		}

		// Rejects any bit outside MODE_MASK: 4 gives (4 | 3) ^ 3 = 4, which is not zero, so it
		// throws.
		if (((subScriptionType | MODE_MASK) ^ MODE_MASK) != 0) {
			throw new IllegalArgumentException("Invalid subscription mode");
		}

		return subScriptionType;
	}

	/*****************************************************************************************************************/
	/* TEST CASE methods */
	/*****************************************************************************************************************/
	/**
	 * TEST CASE: Command from ProFile that MEAN doesn't recognize
	 * 
	 * @throws IOException
	 *             if some I/O error occurs during the method
	 */
	public synchronized void sendUnknownMethod() throws IOException {

		// Succeeds only if the service answers with an Error message whose status is
		// MethodNotRecognized; any other reply surfaces as IOException.
		ConvBEBWriter writer = new ConvBEBWriter();

		writer.startStruct("event");
		writer.writeMethod("name", "UnknownMethodX");
		writer.startList("subscriptions");
		writer.endList();
		writer.endStruct();

		final byte[] data = writer.getData();

		synchronized (requestMutex) {
			try {

				ConvBEBReader r = sendAndReceive("Common", data);

				r.readElement("message", 14);
				r.readElement("name", 13, "Error");
				r.readElement("status", 10, "MethodNotRecognized");
				r.readElement("message", -2);
				r.readElement("event", -2);

			} catch (ConvBEBException e) {
				throw new IOException("Message error: " + e);
			} finally {
				responseHandled();
			}
		}

	}

	/**
	 * TEST CASE: QUERY command before protocol version is set.
	 * 
	 * @throws IOException
	 *             if some I/O error occurs during the method
	 */
	public synchronized void query2() throws IOException {

		// Expects the ProtocolVersionNotNegotiated error, so it is only meaningful before the
		// protocol version has been agreed.
		ConvBEBWriter writer = new ConvBEBWriter();

		writer.startStruct("event");
		writer.writeMethod("name", "QUERY");
		writeReqList(CURRENT, LANGUAGE, writer);
		writer.endStruct();

		byte[] data = writer.getData();

		synchronized (requestMutex) {
			try {

				ConvBEBReader r = sendAndReceive("Common", data);

				r.readElement("message", 14);
				r.readElement("name", 13, "Error");
				r.readElement("status", 10,
						"ProtocolVersionNotNegotiated");
				r.readElement("message", -2);
				r.readElement("event", -2);

			} catch (ConvBEBException e) {
				throw new IOException("Message error: " + e);
			} finally {
				responseHandled();
			}
		}
	}

	public synchronized void sendCorrupt1() throws IOException {
		ConvBEBWriter cw = new ConvBEBWriter();
		cw.startStruct("event");
		// Adds an extra element ahead of the method name.
		cw.writeBoolean("is_today", true);
		cw.writeMethod("name", "Query");
		writeReqList(CURRENT, LANGUAGE, cw);
		cw.endStruct();
		readMsgError(cw.getData());
	}

	public synchronized void sendCorrupt2() throws IOException {
		// A one-byte message that holds no valid structure.
		readMsgError(new byte[1]);
	}

	public synchronized void sendCorrupt3() throws IOException {
		// Leaves out the method name and writes the subscription as a wide string.
		ConvBEBWriter cw = new ConvBEBWriter();
		cw.startStruct("event");
		cw.startList("subscriptions");
		cw.writeWString(POWER_MODE_REQ_ELEM, CURRENT);
		cw.endList();
		cw.endStruct();
		readMsgError(cw.getData());
	}

	public synchronized void sendCorrupt4() throws IOException {
		// Leaves out the subscriptions list.
		ConvBEBWriter cw = new ConvBEBWriter();
		cw.startStruct("event");
		cw.writeMethod("name", "Query");
		cw.endStruct();
		readMsgError(cw.getData());
	}

	/**
	 * Succeeds only if the reply is an Error message with status MessageDataError; any other reply
	 * throws IOException.
	 */
	private void readMsgError(byte[] data) throws IOException {
		synchronized (requestMutex) {
			try {
				ConvBEBReader r = sendAndReceive("Common", data);
				r.readElement("message", 14);
				r.readElement("name", 13, "Error");
				r.readElement("status", 10, "MessageDataError");
				r.readElement("message", -2);
				r.readElement("event", -2);
			} catch (ConvBEBException e) {
				throw new IOException("Message error: " + e);
			} finally {
				responseHandled();
			}
		}
	}

}
