package com.nokia.mid.appl.sa.io.activestandby2;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.common.ClientId;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents the ActiveStandby service connection.
 */
public class ActiveStandby2Connection extends ServiceConnection {
	
	/** 
	 * Service URI for this service.
	 * To access this service an application should use this URI:
	 * {@value}
	 */
	public static final String URI = "localmsg://nokia.active-standby";

	/** Service version */
	public static final String VERSION = "2.0";

	// method names
	public static final String REGISTER_METHOD 				= "Register";
	public static final String DEREGISTER_METHOD 			= "Deregister";
	public static final String UPDATE_METHOD 				= "Update";
	public static final String UPDATE_CANVAS_METHOD			= "CanvasUpdate";
	public static final String CHANGE_HIGHLIGHT_METHOD		= "ChangeHightlight";
	public static final String SET_OPTIONS_METHOD 			= "SetOptions";
	public static final String PASSIVE_STATE_KEYS_METHOD 	= "PassiveStateKeysNeeded";
	
	// event names
	public static final String ACTIVATED_METHOD				= "Activated";
	public static final String DEACTIVATED_METHOD 			= "Deactivated";
	public static final String KEY_SELECTED_METHOD 			= "KeySelected";
	public static final String DISPLAY_INFO_METHOD 			= "DisplayInfo";
	public static final String OPTION_SELECTED_METHOD 		= "OptionSelected";
	
	// element names
	public static final String WIDTH	= "width";
	public static final String HEIGHT	= "height";
	
	/** Events supported by this service */
	private static final String [] EVENTS = {
		ACTIVATED_METHOD, 
		DEACTIVATED_METHOD, 
		KEY_SELECTED_METHOD, 
		DISPLAY_INFO_METHOD,
		OPTION_SELECTED_METHOD
	};
	
	/**
	 * Sent in every request header and expected back as client_id in every response and event.
	 */
	private final String clientId;
	/**
	 * Passive-state key modes for orderPassiveKeyPresses; each mode is written to the server as a
	 * single byte.
	 */
	public final int PASSIVE_STATE_KEY_NOT_ACTIVE = 0;
	public final int PASSIVE_STATE_KEY_SCROLL = 1;
	public final int PASSIVE_STATE_KEY_ACTIVATE = 2;
	/**
	 * Static, so all connections share one counter; the first header written gets 1, the next 2,
	 * and so on.
	 */
	private static int nextTransId = 1;
	/**
	 * Set only after a successful Register and cleared only after a successful Deregister; while
	 * it is null, incoming events are dropped unparsed.
	 */
	private ActiveStandbyListener asListener = null; 
	
	/**
	 * Construct and open a new ActiveStandby2Connection.
	 * @param clientId client id
	 * @throws IOException
	 */
	public static ActiveStandby2Connection openConnection(final ClientId clientId) throws IOException
	{
		// The connection is opened before it is returned, so callers only get an opened instance.
		ActiveStandby2Connection asConn = new ActiveStandby2Connection(clientId.getIdString());
		asConn.open();
		return asConn;
	}

	private ActiveStandby2Connection(String clientId) {
		super(URI, VERSION, EVENTS);
		this.clientId = clientId;
	}
	
	/** @see com.nokia.mid.appl.sa.io.ServiceConnection#open() */
	protected void open() throws IOException {
		super.open();
	}

	/**
	 * Close this connection object.
	 */
	public void close() {
		super.close();
	}

	/**
	 * Register a client. To get rid of active state, client should deregister.
	 * @param settings Settings sent to ActiveStandby
	 * @param asListener ActiveStandby listener
	 * @throws NullPointerException if settings or asListener is null
	 * @throws IOException 
	 * @throws ActiveStandby2Exception if server returns an error status
	 */
	public synchronized void register(
			final BasicSettings settings, 
			final ActiveStandbyListener asListener) 
	throws NullPointerException, IOException, ActiveStandby2Exception
	{
		// Checked before anything is built or sent, so a null listener never reaches the server.
		if (asListener == null)
			throw new NullPointerException("AS listener cannot be null");
		BasicSettings.checkValidity(settings);

		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, REGISTER_METHOD, clientId);

			// register part
	        writeBasicSettings(writer, settings);
	        
			// Closes the event struct that writeMessageHeader leaves open; every request ends with
			// it.
			writer.endStruct(); // end of event struct

	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(REGISTER_METHOD, e);
		}

		// Reached only with a built message, since writeRequestError always rethrows. The listener
		// is stored after this returns, so a rejected Register leaves the previous listener in
		// place.
		sendAndReceive(REGISTER_METHOD, outMsg, transId);
		
		// commit
        this.asListener = asListener; 
	}
	
	/**
	 * Sends updated settings and content to ActiveStandby.
	 * @param settings basic settings - must not be null
	 * @param contentIcon Content icon data - can be null
	 * @param mimeType Mime type of icon image data - can be null, in which case an empty string is sent
	 * @param contentText text displayed alongside of icon - can be null
	 * @param middleSkText text displayed in MSK - can be null
	 * @param leftSkText text displayed in LSK - can be null
	 * @throws NullPointerException if settings is null
	 * @throws ActiveStandby2Exception if server returns an error status
	 * @throws IOException 
	 */
	public synchronized void update(
			final BasicSettings settings, 
			final byte [] contentIcon, 
			final String mimeType, 
			final String contentText, 
			final String middleSkText, 
			final String leftSkText) 
	throws NullPointerException, IOException, ActiveStandby2Exception
	{
		
		BasicSettings.checkValidity(settings);
		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, UPDATE_METHOD, clientId);

			// update part
	        writeBasicSettings(writer, settings);
	        
	        writer.writeBinaryArray("content_icon", contentIcon);
	        // A null mime type is sent as an empty string; the other nullable arguments go to the
	        // writer as given.
	        if (mimeType == null)
	        	writer.writeString("mime_type", ""); 
	        else
	        	writer.writeString("mime_type", mimeType);
	        writer.writeWString("content_text", contentText);
	        writer.writeWString("middle_sk_text", middleSkText);
	        writer.writeWString("left_sk_text", leftSkText);
	        
			writer.endStruct();
			
	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(UPDATE_METHOD, e);
		}

		sendAndReceive(UPDATE_METHOD, outMsg, transId);
	}
	
	/**
	 * Updates the content area of ActiveStandby with rendered canvas data of the application.
	 * @param canvasData image data of the canvas
	 * @param x x of update rectangle
	 * @param y y of update rectangle
	 * @param width width of update rectangle
	 * @param height height of update rectangle
	 * @throws ActiveStandby2Exception if server returns an error status
	 * @throws IOException 
	 */
	public synchronized void updateCanvas(
			final byte [] canvasData, final int x, final int y, final int width, final int height)
	throws IOException, ActiveStandby2Exception {
		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		// x, y, width and height are written as unsigned shorts, so they are expected in 0..65535.
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, UPDATE_CANVAS_METHOD, clientId);

	        // update part
	        writer.writeBinaryArray("canvas_data", canvasData);
	        // UShort x
	        writer.writeUShort("x", x);
	        // UShort y
	        writer.writeUShort("y", y);
	        // UShort width
	        writer.writeUShort("width", width);
	        // UShort height
	        writer.writeUShort("height", height);

	        writer.endStruct();
	        
	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(UPDATE_CANVAS_METHOD, e);
		}

		sendAndReceive(UPDATE_CANVAS_METHOD, outMsg, transId);
	}

	
	/**
	 * Highlights a certain rectangle on canvas.
	 * @param startX x coordinate where highlight starts
	 * @param startY y coordinate where highlight starts
	 * @param width width of highlight 
	 * @param height height of highlight
	 * @param moveUp boolean if list should be able to scroll up
	 * @param moveDown boolean if list should be able to scroll down
	 * @throws ActiveStandby2Exception if server returns an error status
	 * @throws IOException 
	 */
	public synchronized void changeHighlight(
		final int startX, final int startY, 
		final int width, final int height, 
		final boolean moveUp, final boolean moveDown)
	throws IOException, ActiveStandby2Exception {
		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			// Coordinates and size are written as unsigned shorts, followed by the two scroll
			// flags in this order.
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, CHANGE_HIGHLIGHT_METHOD, clientId);

	        // highlight part
	        writer.writeUShort("start_x", startX);
	        writer.writeUShort("start_y", startY);
	        writer.writeUShort("width", width);
	        writer.writeUShort("height", height);
	        writer.writeBoolean("move_up", moveUp);
	        writer.writeBoolean("move_down", moveDown);
	        
	        writer.endStruct();

	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(CHANGE_HIGHLIGHT_METHOD, e);
		}

		sendAndReceive(CHANGE_HIGHLIGHT_METHOD, outMsg, transId);
	}
	
	/**
	 * Sends a list of option items. An OptionSelected event is received when the user selects an item.
	 * @param options list of options
	 * @throws IOException 
	 */
	public synchronized void setOptions(
			final String[] options)
	throws IOException, ActiveStandby2Exception {

		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, SET_OPTIONS_METHOD, clientId);

	        // options part
	        writer.startList("option_items");
	        // A null array throws NullPointerException here; it is not an IOException, so it skips
	        // writeRequestError and nothing is sent. An empty array sends an empty option_items
	        // list.
	        for (int i = 0; i < options.length; i++) {
		        writer.writeWString("option_item", options[i]);
			}
	        writer.endList();
			writer.endStruct();
			
	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(SET_OPTIONS_METHOD, e);
		}

		sendAndReceive(SET_OPTIONS_METHOD, outMsg, transId);
		
	}

	/**
	 * Requests key presses in passive state to be delivered to the application.
	 * @param rightScrollKey right scroll key mode
	 * @param leftScrollKey left scroll key mode
	 * @param upScrollKey up scroll key mode
	 * @param downScrollKey down scroll key mode
	 * @param reservedForApplication keys reserved for the application
	 * @param cannotChangeCause text the user sees if cannot set keys
	 * @throws IOException 
	 */
	public synchronized void orderPassiveKeyPresses(
			final int rightScrollKey, final int leftScrollKey, 
			final int upScrollKey, final int downScrollKey, 
			final String reservedForApplication, final String cannotChangeCause)
	throws IOException, ActiveStandby2Exception {
		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, PASSIVE_STATE_KEYS_METHOD, clientId);

	        // key selection part
	        writer.writeByte("right_scroll_key", rightScrollKey);
	        writer.writeByte("left_scroll_key", leftScrollKey);
	        writer.writeByte("up_scroll_key", upScrollKey);
	        writer.writeByte("down_scroll_key", downScrollKey);
	        writer.writeWString("reserved_for_application", reservedForApplication);
	        writer.writeWString("cannot_change_cause", cannotChangeCause);
			
			writer.endStruct();
			
	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(PASSIVE_STATE_KEYS_METHOD, e);
		}

		sendAndReceive(PASSIVE_STATE_KEYS_METHOD, outMsg, transId);
	}
	
	/**
	 * Deregister a client.
	 * @throws IOException 
	 * @throws ActiveStandby2Exception if server has replied some error
	 */
	public synchronized void deregister()
	throws IOException, ActiveStandby2Exception {
		
		checkConnected();
			
		byte [] outMsg = null;
		long transId = 0;
 		try {
			ConvBEBWriter writer = new ConvBEBWriter();

	        transId = writeMessageHeader(writer, DEREGISTER_METHOD, clientId);

			// Deregister carries only the header.
			writer.endStruct();
			
	 		outMsg = writer.getData();
		} catch (IOException e) {
			writeRequestError(DEREGISTER_METHOD, e);
		}

		// The listener is cleared only after the server accepts; on an error status, events keep
		// reaching it.
		sendAndReceive(DEREGISTER_METHOD, outMsg, transId);
		
		// commit
		asListener = null; 
	}
	
	/**
	 * Sends request and parses response ids and checks basic response
	 * @throws ActiveStandby2Exception 
	 */
	private synchronized void sendAndReceive(final String requestName, final byte [] outMsg, final long transId) 
		throws IOException, ActiveStandby2Exception {
		// Held from sending until responseHandled, so sending, reading and releasing the response
		// happen together under this lock.
		synchronized (requestMutex) {
			try {
				ConvBEBReader reader = sendAndReceive(requestName, outMsg);
				parseIds(reader, transId);
				parseBasicResponse(reader);
			} catch (ConvBEBException e) {
				// Malformed responses are reported as IOException naming the request.
				throw new IOException("ActiveStandby2Connection: " + requestName + " failed, " + e);
			} finally {
				// Runs even when sending or parsing fails, so the response is always released.
				responseHandled();
			}
		}
	}
	
	private void parseIds(final ConvBEBReader unpacker, final long transId) 
	throws IOException, ConvBEBException, ActiveStandby2Exception {
		// Responses are read in this order: trans_id, client_id, then status and the end of the
		// event struct in parseBasicResponse.
		long responseTransId = unpacker.readElement("trans_id").getULongValue();
		
		// A response carrying another transaction's id is rejected, not matched later.
		if (responseTransId != transId) {
			String errStr = "[ActiveStandby2Connection.parseTransId] server's response has wrong trans_id=" + responseTransId + ", should be " + transId;
			Log.error(errStr);
			throw new ActiveStandby2Exception(errStr);
		}
		
		// The response's client_id must equal this connection's id.
		unpacker.readElement("client_id", 11, clientId);
	}
	
	private final void parseBasicResponse(final ConvBEBReader unpacker) 
	throws IOException, ConvBEBException, ActiveStandby2Exception {
		String status = unpacker.readElement("status").getStringValue();
		// The end of the event struct is consumed before the status is checked, so the reply is
		// fully read even for an error status.
		unpacker.readElement("event", -2);
		checkStatus(status);
	}
	
	private void parseActivatedNotification(final ConvBEBReader unpacker) throws IOException, ConvBEBException, ActiveStandby2Exception
	{
		Vector mimeTypes = new Vector();
		unpacker.readElement("mime_types", 15);
		// Every element before the closing mime_types element must be type 10 named
		// supported_mime_type; anything else aborts the event. An empty list gives an empty array.
		for (Element element = unpacker.readElement(); !(element.getType() == -2 && element.getName().equals("mime_types")); element = unpacker.readElement())
		{
			if (element.getType() != 10 || (!element.getName().equals("supported_mime_type")))
				throw new ConvBEBException("Invalid Activated event");
			mimeTypes.addElement(element.getStringValue());
		}
		
		String []mimeTypeArray = new String[mimeTypes.size()];
		mimeTypes.copyInto(mimeTypeArray);
		// DisplayInfo fields follow the mime type list in the Activated event.
		DisplayInfo displayInfo = new DisplayInfo(unpacker);
		if (asListener != null)
			asListener.activated(mimeTypeArray, displayInfo);
	}

	private final void parseKeySelectedNotification(final ConvBEBReader unpacker) 
	throws IOException, ConvBEBException, ActiveStandby2Exception {
		String key = unpacker.readElement("key").getStringValue();
		// The index into KEY_EVENTS equals the listener's key constants; for example
		// "leftscrollkey" gives 2, LEFT_SCROLL_KEY. Unknown names abort the event.
		int keyEvent = General.findStringIgnoreCase(key, ActiveStandbyListener.KEY_EVENTS);
		if (keyEvent == -1)
			throw new ConvBEBException("[ActiveStandby2Connection.parseKeySelectedNotification] Invalid key: " + key);
		if (asListener != null)
			asListener.keySelected(keyEvent);
	}

	/** 
	 * Parses a DisplayInfo event and passes it to the listener.
	 */
	private final void parseDisplayInfoNotification(final ConvBEBReader unpacker) 
	throws IOException, ConvBEBException, ActiveStandby2Exception
	{
		DisplayInfo displayInfo = new DisplayInfo(unpacker);
		if (asListener != null)
			asListener.displayInfoChanged(displayInfo);
	}

	private final void parseOptionSelectedNotification(final ConvBEBReader unpacker) 
	throws IOException, ConvBEBException, ActiveStandby2Exception {
		// Passed to the listener as received, with no range check against the options last sent.
		int index = unpacker.readElement("option").getUShortValue();
		if (asListener != null)
			asListener.optionSelected(index);
	}
	
	private final void parseDeactivatedNotification(final ConvBEBReader unpacker) {
		if (asListener != null)
			asListener.deactivated();
	}
	
	/**
	 * Handles an event sent by the server. Parsing errors are logged and the event dropped.
	 */
	protected void handleEvent(byte [] eventData) throws IOException, ConvBEBException {
		
		// Events arriving before Register succeeds or after Deregister are dropped without
		// parsing.
		if (asListener == null) {
			Log.note("[ActiveStandby2Connection.handleEvent] no listener ");
			return;
		}

		ConvBEBReader unpacker = new ConvBEBReader(eventData);
		
		// Any exception in here, including an unknown method, a bad field or one thrown by a
		// listener callback, is logged and the event dropped.
		try {
			// method level
			unpacker.readElement("event", 14);
			
			// Header fields are read in the order writeMessageHeader writes them; the event's
			// trans_id is read but not compared.
			String name = unpacker.readElement("name", 13).getMethodValue();

			unpacker.readElement("trans_id", 7);

			unpacker.readElement("client_id", 11, clientId);
			
			// Method names are matched ignoring case.
			if (ACTIVATED_METHOD.equalsIgnoreCase(name)) {
				parseActivatedNotification(unpacker);
			} 
			else if (KEY_SELECTED_METHOD.equalsIgnoreCase(name)) {
				parseKeySelectedNotification(unpacker);
			} 
			else if (DISPLAY_INFO_METHOD.equalsIgnoreCase(name)) {
				parseDisplayInfoNotification(unpacker);
			} 
			else if (OPTION_SELECTED_METHOD.equalsIgnoreCase(name)) {
				parseOptionSelectedNotification(unpacker);
			} 
			else if (DEACTIVATED_METHOD.equalsIgnoreCase(name)) {
				parseDeactivatedNotification(unpacker); 
			} else
				throw new ActiveStandby2Exception("ActiveStandby server sent an unknown method '" + name + "'");
			
			unpacker.readElement("event", -2);
		} catch (Exception e) {
			Log.error("[ActiveStandby2Connection.handleEvent] event dropped: " + e);
		}
	}
	
	/** Checks a response status and throws exception if needed */
	private static final void checkStatus(String errorName) throws ActiveStandby2Exception {
		// Any status other than OK, in any letter case, becomes an exception whose status code is
		// looked up from this text.
		if (! "OK".equalsIgnoreCase(errorName))
			throw new ActiveStandby2Exception(errorName, null);
	}
	
	private static int getNextTransId() {
		return nextTransId++;
	}

	/**
	 * Writes a struct event header to a ConvBEBWriter
	 * @param packer
	 * @param eventName
	 * @param clientId
	 * @return transId
	 * @throws IOException
	 */
	public static final long writeMessageHeader(
			final ConvBEBWriter packer, final String eventName, final String clientId) 
	throws IOException {
		// S event name:'event'
		packer.startStruct("event");

        // MET nam:'name' val:eventName
        packer.writeMethod("name", eventName);
        // Kept in a local so that the same id is written here and returned for the response check.
        long transId = getNextTransId();
        // ULO nam:'trans_id' val:getNextTransId()
        packer.writeULong("trans_id", transId);
        // WSTR nam:'client_id' val:clientId
        packer.writeWString("client_id", clientId);

        // The event struct stays open; the caller writes its own fields and then calls endStruct.
        return transId;
	}
	
	private final void writeBasicSettings(
			final ConvBEBWriter packer, final BasicSettings basicSettings) 
	throws IOException {
		// Wire names and order are fixed; activate_scroll_events carries the left/right flag.
		packer.writeBoolean("activate_scroll_up_down_events", basicSettings.isActivateScrollUpDownEvents());
		packer.writeBoolean("activate_scroll_events", basicSettings.isActivateScrollLeftRightEvents());
		packer.writeBoolean("activate_scroll_icons", basicSettings.isActivateScrollIcons());
	}

	private final void writeRequestError(final String requestName, final IOException e) 
	throws IOException {
		// Always rethrows after logging, so a request is never sent from a half-built message.
		Log.error("[ActiveStandby2Connection.writeRequestError] Failed to create " + requestName + " request", e);
		throw e;
	}
}
