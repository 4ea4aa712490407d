/*
 * Implements the client side of a local-message "active standby" service, on top of
 * ServiceConnection. The openConnection factories construct and open a connection. register,
 * update and deregister each build a ConvBEB "event" struct outside the lock, then send it under
 * requestMutex and parse the reply's client_id and status. An unsolicited event reaches
 * handleEvent, which reads its header and dispatches on the method name to a parser that feeds the
 * registered ActiveStandbyListener. asListener is shared between the request methods, which set
 * and clear it, and handleEvent, which drops every event while it is null.
 */
package com.nokia.mid.appl.sa.io.activestandby;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/*
* Requests are serialized on requestMutex, so calling register(), update() and
* deregister() may block until responses for all previous calls are received and handled.
* Additionally there may be asynchronous (non-solicited) events coming from server,
* handled by the callback listener's activated(), keySelected() and deactivated() 
* methods.
*/

public class MeanActiveStandbyConnection extends ServiceConnection
{
    public static final String URI = "localmsg://nokia.active-standby";
	/**
	 * VERSION is passed to ServiceConnection by the one-argument constructor; because it is not
	 * final, reassigning it changes the version used by connections created afterwards.
	 */
	public static String VERSION = "1.0";
	
	//Client id, set by the constructor or by setClientId() method
	private String clientId; 
	
	//Listener for asynchronous events from the server	
	private ActiveStandbyListener asListener = null;

	/**
	 * Event names are handed to ServiceConnection at construction; handleEvent decides what to do
	 * from each event's own name element, not from this list.
	 */
	private static final String[] EVENTS = {"Activated", "Deactivate", "KeySelected"};
	
    private static final String REGISTER_METHOD = "Register";
    private static final String UPDATE_METHOD = "Update";
    private static final String DEREGISTER_METHOD = "Deregister";
 
    /**
     * When true, register writes "eevent" and "personalise_text", update writes "naame" and
     * "mimee_type", and deregister leaves its struct open; the flag is read each time a request is
     * built.
     */
    public boolean BREAK_REQUESTS = false;

    public void setClientId(String clientId) {
    	this.clientId = clientId;
    }

	/**
	 * Constructs and opens in one step, so callers only ever receive an opened instance; if open()
	 * throws, the IOException propagates and the instance is discarded.
	 */
	public static MeanActiveStandbyConnection openConnection(String clientId) throws IOException {
		MeanActiveStandbyConnection connection = new MeanActiveStandbyConnection(clientId);
		connection.open();
		return connection;
	}
	
    /**
     * Same as the one-argument factory, but the caller's protocol version replaces VERSION for
     * this connection only.
     */
    public static MeanActiveStandbyConnection openConnection(String clientId, String protoVersion) throws IOException {
        MeanActiveStandbyConnection connection = new MeanActiveStandbyConnection(clientId, protoVersion);
        connection.open();
        return connection;
    }
	
	private MeanActiveStandbyConnection(String clientId) {
		super(URI, VERSION, EVENTS);
		this.clientId = clientId;
	}

    private MeanActiveStandbyConnection(String clientId, String protoVersion) {
        super(URI, protoVersion, EVENTS);
        this.clientId = clientId;
    }

	protected void open() throws IOException {
		super.open();
	}

    protected void openNoNeg() throws IOException {
        super.open();
    }
		
	public void register(String personaliseViewText, boolean activateScrollEvents, 
			ActiveStandbyListener asListener) 
			throws IOException, ActiveStandbyException {
		register(clientId, personaliseViewText, activateScrollEvents, asListener);
	}
	
	/**
	 * Builds the Register struct first, then sends it while holding requestMutex, so encoding
	 * never holds the lock. A reply whose status is not OK throws ActiveStandbyException, and a
	 * ConvBEB parse error becomes an IOException. Events are later checked against the clientId
	 * field, not against the id passed here.
	 */
	public void register(String clientId, String personaliseViewText, boolean activateScrollEvents, 
			ActiveStandbyListener asListener) 
			throws IOException, ActiveStandbyException {
		// Checking the connection before encoding fails fast, so no message is built for a closed
		// connection.
		checkConnected();
		
		ConvBEBWriter writer = null;
		byte[] message = null;

		try {
			writer = new ConvBEBWriter();
            if(BREAK_REQUESTS)
            {
                writer.startStruct("eevent");
            } else {
                writer.startStruct("event");
            }
			writer.writeMethod("name", REGISTER_METHOD);
			writer.writeString("client_id", clientId);
            if(BREAK_REQUESTS)
            {
                writer.writeWString("personalise_text", personaliseViewText);
            } else {
			    writer.writeWString("personalise_view_text", personaliseViewText);
            }
			writer.writeBoolean("activate_scroll_events", activateScrollEvents);
			writer.endStruct();
			message = writer.getData();
		} catch (IOException e) {
			throw e;
		}

		// Holding requestMutex pairs this request with its reply, so concurrent callers wait here
		// until earlier calls are answered.
		synchronized (requestMutex) {
			try { 
				ConvBEBReader reader = sendAndReceive(REGISTER_METHOD, message);
				parseRegisterResponse(reader, clientId);
			} catch (ConvBEBException e) {
				throw new IOException("ActiveStandbyConnection: Register failed, " + e);
			} finally {
				// In finally, so responseHandled runs whether parsing succeeds, the status check
				// throws, or the reader fails.
				responseHandled();
			}
		}
		// The listener is stored only after a successful reply; on any exception it keeps its
		// previous value, and handleEvent goes on ignoring events if it was null.
		this.asListener = asListener;
	}

    /**
     * Sends a fixed Register struct under "Common" and accepts only an Error message whose status
     * is ProtocolVersionNotNegotiated; any other reply makes the reader throw, which surfaces as
     * an IOException.
     */
    public void register2() throws IOException {

        ConvBEBWriter writer = null;
        byte[] message = null;

        writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", REGISTER_METHOD);
        writer.writeString("client_id", clientId);

		writer.writeWString("personalise_view_text", "PersonalizeThis");
        
		writer.writeBoolean("activate_scroll_events", true);

		writer.endStruct();
        
        message = writer.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common", message);

                // The expected reply is a "message" struct holding name Error and the status,
                // followed by the closing elements of "message" and then "event", in exactly that
                // order.
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);

            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                responseHandled();
            }
        }

    }

	public void update(String personaliseViewText, boolean activateScrollEvents,
			byte[] contentIcon, String mimeType, String contentText) 
			throws IOException, ActiveStandbyException {
		update(clientId, personaliseViewText, activateScrollEvents, contentIcon, 
				mimeType, contentText);
	}

	/**
	 * Follows the same build, send and parse sequence as register; it leaves asListener unchanged.
	 */
	public void update(String clientId, String personaliseViewText, boolean activateScrollEvents,
			byte[] contentIcon, String mimeType, String contentText) 
			throws IOException, ActiveStandbyException {
		checkConnected();
		
		ConvBEBWriter writer = null;
		byte[] message = null;

		try {
			writer = new ConvBEBWriter();
			writer.startStruct("event");
            if(BREAK_REQUESTS)
            {
                writer.writeMethod("naame", UPDATE_METHOD);
            } else {
                writer.writeMethod("name", UPDATE_METHOD);
            }
			writer.writeString("client_id", clientId);
			writer.writeWString("personalise_view_text", personaliseViewText);
			writer.writeBoolean("activate_scroll_events", activateScrollEvents);
			// The icon bytes are written as binary next to mime_type and content_text; update2
			// shows that an empty array with an empty mime type is an accepted encoding.
			writer.writeBinaryArray("content_icon", contentIcon);
            if(BREAK_REQUESTS)
            {
                writer.writeString("mimee_type", mimeType);
            } else {
                writer.writeString("mime_type", mimeType);
            }
			
			writer.writeWString("content_text", contentText);
			writer.endStruct();
			message = writer.getData();
		} catch (IOException e) {
			throw e;
		}

		synchronized (requestMutex) {
			try {
				ConvBEBReader reader = sendAndReceive(UPDATE_METHOD, message);
				parseUpdateResponse(reader, clientId);
			} catch (ConvBEBException e) {
				throw new IOException("ActiveStandbyConnection: Update failed, " + e);
			} finally {
				responseHandled();
			}
		}
	}

    /**
     * Like register2, it sends a fixed Update struct under "Common" (empty icon, empty mime type)
     * and requires the ProtocolVersionNotNegotiated error reply.
     */
    public void update2() throws IOException {

        ConvBEBWriter writer = null;
        byte[] message = null;

        writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", UPDATE_METHOD);
        writer.writeString("client_id", clientId);
        writer.writeWString("personalise_view_text", "PersonalizeThis");
        writer.writeBoolean("activate_scroll_events", true);
        writer.writeBinaryArray("content_icon", new byte[0]);
        writer.writeString("mime_type", "");
        writer.writeWString("content_text", "ContentText");
		writer.endStruct();
        message = writer.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common", message);

                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);

            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                responseHandled();
            }
        }
    }

	public void deregister() throws IOException, ActiveStandbyException {
		deregister(clientId);
	}
	
	/**
	 * After a successful reply it clears asListener, so handleEvent drops events from then on; if
	 * the call throws, the listener stays set.
	 */
	public void deregister(String clientId) throws IOException, ActiveStandbyException {
		checkConnected();
		
		ConvBEBWriter writer = null;
		byte[] message = null;

		try {
			writer = new ConvBEBWriter();
			writer.startStruct("event");
			writer.writeMethod("name", DEREGISTER_METHOD);
			writer.writeString("client_id", clientId);
            if(BREAK_REQUESTS)
            {
                // struct is left unterminated to produce a malformed request
            } else {
			    writer.endStruct();
            }
			message = writer.getData();
		} catch (IOException e) {
			throw e;
		}

		synchronized (requestMutex) {
			try {
				ConvBEBReader reader = sendAndReceive(DEREGISTER_METHOD, message);
				parseDeregisterResponse(reader, clientId);
			} catch (ConvBEBException e) {
				throw new IOException("ActiveStandbyConnection: Deregister failed, " + e);
			} finally {
				responseHandled();
			}
		}
		asListener = null;
	}

    /**
     * Like register2, it sends a Deregister struct under "Common" and requires the
     * ProtocolVersionNotNegotiated error reply.
     */
    public void deregister2() throws IOException {

        ConvBEBWriter writer = null;
        byte[] message = null;

        writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", DEREGISTER_METHOD);
        writer.writeString("client_id", clientId);

		writer.endStruct();

        message = writer.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common", message);

                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);

            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                responseHandled();
            }
        }

    }

	public void close() {
		super.close();
	}

	//-----------------------------------------------------------------------------------------
	
	private static void parseRegisterResponse(ConvBEBReader reader, String registrationId) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		// The reply is read strictly in order: client_id (passed the id that was sent), then
		// status, then the closing "event" element.
		reader.readElement("client_id", 10, registrationId);
		Element status = reader.readElement("status");
		String str = status.getStringValue();
		reader.readElement("event", -2);
		// The status is checked only after the whole reply has been read, so a non-OK status still
		// leaves the reader at the end of the event.
		checkStatus(str);
	}
	
	private static void parseUpdateResponse(ConvBEBReader reader, String registrationId) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		// Same layout and ordering as the Register reply.
		reader.readElement("client_id", 10, registrationId);
		Element elem = reader.readElement("status");
		String status = elem.getStringValue();
		reader.readElement("event", -2);
		checkStatus(status);
	}
	
	private static void parseDeregisterResponse(ConvBEBReader reader, String registrationId) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		// Same layout and ordering as the Register reply.
		reader.readElement("client_id", 10, registrationId);
		Element status = reader.readElement("status");
		String str = status.getStringValue();
		reader.readElement("event", -2);
		checkStatus(str);
	}


	//-----------------------------------------------------------------------------------------
	// Events
	//-----------------------------------------------------------------------------------------
	private void parseActivatedMessage(ConvBEBReader reader) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		Element elem;

		String[] supportedMimeTypes = null;
		int rowCount = 0;
		int resolutionWidth = 0;
		int resolutionHeight = 0;
	
		Vector supportedMimeTypesVector = new Vector();
		
		// Activated layout: a mime_types array of supported_mime_type strings, then row_count,
		// resolution_width, resolution_height and the closing "event" element.
		reader.readElement("mime_types", 15);
		elem = reader.readElement();
		// read mime types until the end of the "mime_types" array
		while ((elem.getType() != -2) || (!elem.getName().equals("mime_types"))) {
			// Only supported_mime_type strings may appear inside the array; any other element
			// aborts the event, and handleEvent drops it without calling the listener.
			if ((elem.getType() == 10) && (elem.getName().equals("supported_mime_type"))) {
				supportedMimeTypesVector.addElement(elem.getStringValue());
			} else {
				throw new ConvBEBException("Invalid Activated event");
			}
			elem = reader.readElement();
		}
		// Copying the Vector keeps the server's order: two entries give a two-element array, and
		// an empty array gives a zero-length one, never null.
		supportedMimeTypes = new String[supportedMimeTypesVector.size()];
		supportedMimeTypesVector.copyInto(supportedMimeTypes);

		elem = reader.readElement("row_count");
		rowCount = elem.getByteValue();

		elem = reader.readElement("resolution_width");
		resolutionWidth = elem.getUShortValue();

		elem = reader.readElement("resolution_height");
		resolutionHeight = elem.getUShortValue();
		
		elem = reader.readElement("event", -2);
		
		// The listener gets the connection's clientId field, not an id read from the event.
		asListener.activated(clientId, supportedMimeTypes, rowCount, resolutionWidth,
				resolutionHeight);
	}
	
	private void parseKeySelectedMessage(ConvBEBReader reader) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		Element elem;

		// -1 is never delivered, because every key other than the three handled below throws
		// first.
		int keyCode = -1;
		
		elem = reader.readElement("key");
		String key = elem.getStringValue();
		
		// MSK maps to 1, and LeftScrollKey and RightScrollKey both map to 2; the match is
		// case-sensitive.
		if ("MSK".equals(key)) {	
			keyCode = 1;
		} else if ("LeftScrollKey".equals(key)) {	
			keyCode = 2;
		} else if ("RightScrollKey".equals(key)) {
			keyCode = 2;
		} else {
			throw new ConvBEBException("[ActiveStandbyConnection.parseKeySelectedMessage] Invalid key: " +
					key);
		}
		
		elem = reader.readElement("event", -2);
		
		// The listener is called only after the closing "event" element has been read, so a
		// truncated event never reaches it.
		asListener.keySelected(clientId, keyCode);
	}
	
	private void parseDeactivatedMessage(ConvBEBReader reader) 
		throws IOException, ConvBEBException, ActiveStandbyException {
		Element elem;
		
		// A Deactivated event carries nothing after its header but the closing "event" element.
		elem = reader.readElement("event", -2);
		asListener.deactivated(clientId);
	}
	
	protected void handleEvent(byte[] eventData) throws IOException, ConvBEBException {
		// Without a listener, every incoming event is discarded before it is parsed.
		if (asListener == null) {
			return;
		}
		ConvBEBReader reader = new ConvBEBReader(eventData);
		String methodName = null;
		// Header errors are swallowed and methodName may stay null. A wrong client_id also stops
		// here, but the method name has already been read, so dispatch still runs with the reader
		// left at that point.
		try {
			reader.readElement("event", 14);
			Element methodElement = reader.readElement("name", 13);
			methodName = methodElement.getMethodValue();
	
			// Check Client Id
			reader.readElement("client_id", 10, clientId);
		} catch (IOException ioe) {
			// malformed event header is ignored
		} catch (ConvBEBException e) {
			// malformed event header is ignored
		}
		
		try {
			// Activated and KeySelected are matched ignoring case, while Deactivated must match
			// exactly.
			if ("Activated".equalsIgnoreCase(methodName)) {
				parseActivatedMessage(reader);
			} else if ("KeySelected".equalsIgnoreCase(methodName)) {
				parseKeySelectedMessage(reader);
			} else if ("Deactivated".equals(methodName)) {
				parseDeactivatedMessage(reader);
			} else {
				// A null or unrecognised name ends up here; the exception is caught just below, so
				// unknown events are dropped without notice.
				throw new ActiveStandbyException("ActiveStandby server sent an unknown method '"
						+ methodName + "'");
			}
		} catch (ConvBEBException e) {
			// invalid or unknown events are ignored
		} catch (IOException ioe) {
			// invalid or unknown events are ignored
		} catch (ActiveStandbyException ase) {
			// invalid or unknown events are ignored
		}
	}
    
    /**
     * Synchronized on the instance as well as requestMutex. It sends an unrecognised method name
     * under "Common" and accepts only an Error reply whose status is MethodNotRecognized; any
     * other reply raises IOException.
     */
    public synchronized void sendUnknownMethod() throws IOException {

        ConvBEBWriter writer = null;
        byte[] message = null;

        writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "UnknownMethodX");
        writer.writeString("status", "wuzuuup");

		writer.endStruct();

        message = writer.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common", message);

                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "MethodNotRecognized");
                reader.readElement("message", -2);
                reader.readElement("event", -2);

            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                responseHandled();
            }
        }

    }
    
	//-----------------------------------------------------------------------------------------
    
    private static void checkStatus (String status) throws ActiveStandbyException {
    	// Comparison ignores case, so "ok" passes; a null status fails equalsIgnoreCase and also
    	// throws.
    	if (!"OK".equalsIgnoreCase(status)) {
    		throw new ActiveStandbyException(status, null);
    	}
    }
}
