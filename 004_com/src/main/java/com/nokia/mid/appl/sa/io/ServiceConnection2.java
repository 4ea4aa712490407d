package com.nokia.mid.appl.sa.io;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.appl.sa.tool.AddOrderHashtable;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import calrimex.nokia.mid.s40.io.Connector;

/**
 * A base class for service connections. Use,
 * for example, the following derivation pattern for a service connection:
 * <br>
 * <pre>
 * 
 * private static final String[] EVENT_CODS = { ... }
 * 
 * public class XyzSrvConn extends ServiceConnection2 {
 *   
 *   public static XyzSrvConn openConnection()
 *     throws IOException {
 *         XyzSrvConn newConn = new XyzSrvConn(VERSIONS);
 *         newConn.lookupService(SERVICE_NAME, SERVICE_VERSION);
 *         newConn.open();
 *         return newConn;
 *   }
 *   
 *   protected void handleEvent(byte[] data) {
 *     // Overide method if any events need to be handled.
 *   }
 *   
 *   private XyzSrvConn(String versions) {
 *     super(null, versions, EVENT_CODS);
 *   }
 * }
 * </pre>
 *  
 */

public class ServiceConnection2 implements Runnable {

	/**
	 * Default maximum time to wait for response from the server, in
	 * milliseconds
	 */
	public static final long DEFAULT_TIMEOUT = 5000;

	private String uri; // service uri

	private String metadataEncoding; // service metadata encoding

	private byte[] metadata; // service metadata

	private String versions; // a list of acceptable versions, separated by

	// commas

	private String version;

	private double protocolVersion;

	private LocalMessageProtocolConnection conn;

	private EventNotifier eventNotifier;

	// stores a Long tx id -> Object responseWaiter mapping ; will be replaced
	// with the response converted from byte[] -> ConvBEBReader
	private AddOrderHashtable responseWaiters = new AddOrderHashtable();

	private long nextTxId = 0; // sequential transaction id for message
								// proxies to use.

	private String[] eventMethods;

	/**
	 * Constructor. Does not open connection
	 * 
	 * @param versions
	 *            comma-separated list of supported protocol versions
	 */
	protected ServiceConnection2(String uri, String versions) {
		this(uri, versions, null);
	}

	/**
	 * Constructor. Does not open connection
	 * 
	 * @param versions
	 *            comma-separated list of supported protocol versions
	 * @param eventMethods
	 *            array of event method names that this connection will
	 *            recognise as being events; incoming events with method names
	 *            matching one of those in this array will be handled by the
	 *            handleEvent(byte[]) method of this class in a separate
	 *            thread.
	 */
	protected ServiceConnection2(String uri, String versions,
			String[] eventMethods) {
		// uri may be null here when lookupService supplies it before open().
		setUri(uri);
		this.versions = versions;
		this.eventMethods = eventMethods;
	}

	/**
	 * Set the event methods array
	 * 
	 * @param eventMethods
	 *            the set of event methods to use or null to remove the
	 *            currently set event methods
	 */
	protected void setEventMethods(String[] eventMethods) {
		this.eventMethods = eventMethods;
	}

	/**
	 * Add a single event method to the set of event methods
	 * 
	 * @param eventMethod
	 *            the event method to add
	 * @return true if the method was added to the list of event methods, false
	 *         if it was not added (because it was already included)
	 */
	protected boolean addEventMethod(String eventMethod) {
		if (eventMethods == null) {
			eventMethods = new String[1];
			eventMethods[0] = eventMethod;
			return true;
		}
		for (int i = 0; i < eventMethods.length; i++) {
			if (eventMethod.equalsIgnoreCase(eventMethods[i])) {
				return false; // method already included
			}
		}
		String[] methods = new String[eventMethods.length + 1];
		System.arraycopy(eventMethods, 0, methods, 0, eventMethods.length);
		methods[eventMethods.length] = eventMethod;
		eventMethods = methods;
		return true;
	}

	/**
	 * Remove a single event method from the set of event methods
	 * 
	 * @param eventMethod
	 *            the event method to remove
	 * @return true if the method was removed from the list of event methods,
	 *         false if it could not be removed (because it was not present)
	 */
	protected boolean removeEventMethod(String eventMethod) {
		if (eventMethods == null) {
			return false;
		}
		for (int i = 0; i < eventMethods.length; i++) {
			if (eventMethod.equalsIgnoreCase(eventMethods[i])) {
				// remove this method
				if (eventMethods.length == 1) {
					eventMethods = null;
				} else {
					// The first element overwrites slot i, then slot 0 is dropped, so order is not
					// kept. For example, removing "b" from [a,b,c] gives [a,a,c], then [a,c].
					eventMethods[i] = eventMethods[0];
					String[] methods = new String[eventMethods.length - 1];
					System.arraycopy(eventMethods, 1, methods, 0,
							methods.length);
					eventMethods = methods;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Determine whether the currently received message is an event
	 */

	private final boolean isEventMessage(String eventMethod) throws IOException,
			ConvBEBException {
		// Callers test eventMethods for null first. A null method name matches nothing.
		for (int i = 0; i < eventMethods.length; i++) {
			if (eventMethods[i].equalsIgnoreCase(eventMethod)) {
				return true;
			}
		}
		return false;
	}

	protected void setUri(String uri) {
		this.uri = uri;
	}

	protected final byte[] getMetadata() {
		return metadata;
	}

	protected final String getMetadataEncoding() {
		return metadataEncoding;
	}

	/**
	 * Returns the full negotiated 'version identification' including the first
	 * digit, dot, possibly one second digit and a dot, if applicable. For
	 * example, if the version returned in the versions string is 1.4.2 then
	 * "1.4" will be returned; however if the version simply returned 1.3 then
	 * version returned would be 1.3 .
	 */
	public final String getFullVersion() {
		return version;
	}

	/**
	 * Returns the protocol's negotiated version in double format. Only the
	 * major version number and the first minor version (if exists) are
	 * included. For example, if the version returned in the versions string is
	 * 1.4.2 then 1.4 will be returned.
	 */
	public final double getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Returns true if the connection is currently connected.
	 */
	public boolean isConnected() {
		return conn != null;
	}

	/**
	 * Check that connection is currently connected and throw an IOException if
	 * it is not.
	 */
	protected void checkConnected() throws IOException {
		if (!isConnected()) {
			throw new IOException("ServiceConnection closed");
		}
	}

	/**
	 * Finds the service (given name + version) and sets up the metadata &
	 * URI of this service attachment. This method is called by the
	 * openConnection() method of a derived class. If the service is not found,
	 * an IOException is thrown.
	 */
	protected void lookupService(String serviceName, String serviceVersion)
			throws IOException {
		// IOExceptions pass through unchanged, and any other failure becomes an IOException. The
		// registry connection is closed on every path.
		ServiceRegistryConnection discovery = null;
		try {
			discovery = ServiceRegistryConnection.openConnection();
			ServiceData[] services = discovery.discoverServices(serviceName,
					serviceVersion, null, null, null, 1);
			if (services == null) {
				throw new IOException(serviceName + " service not found");
			}
			// An empty array throws an ArrayIndexOutOfBoundsException, which the handler below
			// turns into "Failed to lookup service".
			ServiceData service = services[0];
			setUri(service.uri);
			metadataEncoding = service.metadataEncoding;
			metadata = service.metadata;
		} catch (IOException ioex) {
			throw ioex;
		} catch (Exception ex) {
			Log.note("[ServiceConnection2.lookupService] unknown error occurred",
					ex);
			throw new IOException("Failed to lookup service: " + serviceName);
		} finally {
			if (discovery != null) {
				discovery.close();
			}
		}
	}

	/**
	 * Connect to the local message protocol connection. Uses the s40
	 * Connector if it is available, otherwise General.openLocalMsgConn
	 */
	protected synchronized void open() throws IOException {
		if (conn != null) {
			return;
		}
		try {
			// If the s40 Connector class is absent, the ClassNotFoundException routes the open
			// through General.openLocalMsgConn instead.
			Class.forName("calrimex.nokia.mid.s40.io.Connector");
			conn = (LocalMessageProtocolConnection) Connector.open(uri,
					3, true);
		} catch (ClassNotFoundException cnfe) {
			conn = General.openLocalMsgConn(uri);
		}
		// If versions is null, nothing is negotiated: version stays null and protocolVersion stays
		// 0.0.
		if (versions != null) {
			try {
			// negotiate supported version
			version = CommonMessages.negotiateVersion(conn, versions);
			if (version == null) {
				// Closing before throwing leaves conn null, so a later open() starts over instead
				// of returning early.
				close();
				throw new IOException("no supported protocol version found");
			}
			// get supported version in double format
			int index1 = version.indexOf('.');
			// For "1.4.2", the first dot is at 1 and the second at 3, giving "1.4" and 1.4. "1.3"
			// has no second dot and stays as it is. "2" has no dot at all and parses to 2.0.
			int index2 = version.indexOf('.', index1 + 1);
			if (index2 != -1) {
				version = version.substring(0, index2);
			}
			protocolVersion = Double.parseDouble(version);
			} catch (IOException ioex) {
				close();
				throw ioex;
			} catch (RuntimeException rex) {
				close();
				throw rex;
			}
		}
		// The receiver thread starts only after negotiation, so negotiateVersion reads its own
		// replies without competition.
		new Thread(this).start();
	}

	/**
	 * Disconnect from the local message protocol connection
	 */
	protected void close() {
		if (conn != null) {
			General.closeLocalMsgConn(conn);
			conn = null;
			// conn is set to null before waiters are woken, so each woken sendAndReceive fails
			// checkConnected and reports "closed" rather than "timed out". Any reply already
			// stored but not yet collected is discarded with its entry.
			notifyAllResponseWaiters();
		}
		if (eventNotifier != null) {
			eventNotifier.end();
			eventNotifier = null;
		}
	}

	/**
	 * Notifies all response waiters that the connection is closed
	 */
	private final void notifyAllResponseWaiters() {
		Enumeration e = responseWaiters.keys();
		Object waiter = null;
		while (e.hasMoreElements()) {
			if ((waiter = responseWaiters.remove(e.nextElement())) != null) {
				synchronized (waiter) {
					waiter.notifyAll();
				}
			}
		}
	}

	/**
	 * Send the message represented by the byte array on the messaging connection.
	 * 
	 * This method is used only for one-way messages. For request/response
	 * style messages, use sendAndReceive(byte[], long, long) instead.
	 * 
	 * @param data
	 *            the byte array to send
	 */
	protected void send(byte[] data) throws IOException {
		send(data, 0, data.length);
	}

	/**
	 * Send the message represented by the byte array on the messaging connection.
	 * 
	 * This method is used only for one-way messages. For request/response
	 * style messages, use sendAndReceive(byte[], long, long) instead.
	 * 
	 * @param data
	 *            the byte array to send
	 * @param start
	 *            the offset in the array of the data
	 * @param len
	 *            the number of bytes to send
	 */
	protected synchronized void send(byte[] data, int start, int len)
			throws IOException {
		LocalMessageProtocolConnection c = conn;
		checkConnected();
		Log.note("ServiceConnection2.send: SEND", data, len);
		c.send(data, start, len);

	}

	/**
	 * Atomically fetches the next sequential message transaction id.
	 */
	protected synchronized long getNextTransactionId() {
		// Ids start at 0 and are unique per connection, not across connections.
		return nextTxId++;
	}

	/**
	 * Method that can be overridden to recieve event messages. Default impl
	 * does nothing.
	 */
	protected void handleEvent(byte[] data) throws IOException, ConvBEBException {
	}

	/**
	 * Send and receive a request/response style message. This is a convenience
	 * method that wraps send() and receives the response. Times out in
	 * DEFAULT_TIMEOUT ms
	 * 
	 * @param data
	 *            the data to be sent
	 * @param txId
	 *            the transaction id
	 */
	protected ConvBEBReader sendAndReceive(byte[] data, long txId)
			throws IOException {
		return sendAndReceive(data, txId, DEFAULT_TIMEOUT);
	}

	/**
	 * Send and receive a request/response style message. This is a convenience
	 * method that wraps send() and receives the response.
	 * 
	 * @param data
	 *            the data to be sent
	 * @param txId
	 *            the transaction id
	 * @param timeout
	 *            time to wait for the response, in milliseconds
	 */
	protected ConvBEBReader sendAndReceive(byte[] data, long txId, long timeout)
			throws IOException {

		// error checking
		checkConnected();

		// insert the requestWaiter into the hashtable
		// if we get a non-ConvBEBReader response, these are most likely to be errors
		Object requestWaiter = new Object();
		Long key = new Long(txId);
		// The waiter is registered before sending, so a reply that arrives quickly still finds an
		// entry for its id. txId should come from getNextTransactionId so that two pending calls
		// never share a key.
		responseWaiters.put(key, requestWaiter, true);

		// send the message & wait for the reponse
		synchronized (requestWaiter) {
			// The send happens while holding the waiter's lock, and handleResponse must take that
			// same lock before storing a response. So a reply cannot be posted and notified before
			// wait() starts, and the notify is not lost.
			send(data);
			try {
				requestWaiter.wait(timeout);
			} catch (InterruptedException e) {
			}
		}

		// no response: main thread was interrupted? timed out and cleaned up?
		Object o = responseWaiters.remove(key);
		// The entry is removed in every case. A stored ConvBEBReader means a reply arrived. The
		// bare waiter object means the wait ran out or was interrupted. Null means close() or
		// handleResponse already removed the entry.
		if (o != null && o instanceof ConvBEBReader) {
			return (ConvBEBReader) o;
		}

		// report a closed connection rather than a timeout if applicable
		checkConnected();
		throw new IOException("Request timed out");
	}

	/**
	 * Handle incoming request/response response by filling in the next available
	 * ConvBEBReader in the list for the caller who should still be waiting.
	 */
	private final void handleResponse(ConvBEBReader parser, Long txIdKey,
			String methodValue) {
		// With no id in the message, the earliest registered request is assumed to be the target.
		// If no waiter remains for the key, for example after a timeout, the response is dropped.
		if (txIdKey == null) {
			// tx id hasn't been specified (possibly an error message?)
			// hence, pop the first tx id entry because the errors would
			// usually belong to the first message
			txIdKey = (Long) responseWaiters.popFirstKey();
		}
		Object requestWaiter = responseWaiters.get(txIdKey);
		if (requestWaiter != null) {
			synchronized (requestWaiter) {
				responseWaiters.put(txIdKey, parser, false);
				requestWaiter.notifyAll();
			}
		}
	}

	/**
	 * Read the (optional) trans_id or discovery_id tag.
	 * 
	 * @returns the transaction id of the received message, or null if not
	 *          present (i.e. mangled message, error)
	 */
	private final static Long readTxId(ConvBEBReader parser)
			throws IOException, ConvBEBException {
		Element element = null;
		long txId = -1;

		// skip elements until the trans_id or discovery_id is found
		if ((element = readUntilFound(parser)) == null) {
			return null;
		}

		// take the trans_id | discovery_id as txId
		switch (element.getType()) {
		// Each accepted element type is read with its matching accessor; any other type throws,
		// and the receiver loop drops the message.
		case 2:
			txId = element.getByteValue();
			break;
		case 4:
			txId = element.getShortValue();
			break;
		case 5:
			txId = element.getUShortValue();
			break;
		case 7:
			txId = element.getULongValue();
			break;
		default: // error
			throw new ConvBEBException("Invalid element type");
		}
		return new Long(txId);
	}

	/**
	 * Try to read until trans_id or discovery_id tag is found.
	 */
	private static Element readUntilFound(ConvBEBReader parser)
			throws ConvBEBException, IOException {
		Element e = null;
		while (e == null) {
			e = parser.readElement();
			String tag = e.getName();
			// The end of the enclosing event element means no id is present, and null is returned.
			if ("event".equalsIgnoreCase(tag) && e.getType() == -2) {
				// end of the event element reached: no id present
				e = null;
				break;
			}
			if ("trans_id".equalsIgnoreCase(tag)
					|| "discovery_id".equalsIgnoreCase(tag)) {
				break;
			}
			e = null;
		}
		return e;
	}

	/**
	 * Receiver thread: dispatches incoming messages as events or responses.
	 */
	public void run() {
		// The connection is kept in a local variable because close() nulls the field from other
		// threads. The loop still tests the field to decide when to stop.
		LocalMessageProtocolConnection connection = conn;
		LocalMessageProtocolMessage msg = null;
		if (connection != null) {
			msg = connection.newMessage(null);
		}
		while (true) {
			// if no longer connected, exit the thread
			if (conn == null) {
				return;
			}

			try {
				connection.receive(msg);
			} catch (IOException ioex) {
				// Closing here wakes every pending sendAndReceive and ends the event thread. A
				// RuntimeException from receive instead ends this thread without closing.
				if (conn == connection) {
					close();
				}
				return;
			} catch (RuntimeException rex) {
				throw rex;
			}

			try {
				// copy over the received msg
				byte rawMsgBytes[] = new byte[msg.getLength()];
				// The same msg object is refilled by every receive. Only getLength() bytes are
				// valid, and they are copied so the event queue and parser keep their own data.
				System.arraycopy(msg.getData(), 0, rawMsgBytes, 0,rawMsgBytes.length);
				Log.note("ServiceConnection2: RECV", rawMsgBytes,msg.getLength());

				ConvBEBReader parser = new ConvBEBReader(rawMsgBytes);

				String methodValue = parseHeader(parser);
				if (conn != null) {

					// if this message is an event, handle it separately
					// and do not handle any further.
					if (eventMethods != null && isEventMessage(methodValue)) {
						// The event thread is created lazily, on the first matching event only;
						// only this receiver thread creates it.
						if (eventNotifier == null) {
							eventNotifier = new EventNotifier();
							new Thread(eventNotifier).start();
						}
						// handleEvent receives the whole raw message, header included, not the
						// parsed remainder.
						eventNotifier.addEvent(rawMsgBytes);
						continue;
					}

					// get the transaction id for the message
					Long txIdKey = readTxId(parser);
					// readUntilFound consumed elements while searching, so a fresh parser is built
					// and positioned just past the header. The response handler then receives the
					// body from its start.
					if (txIdKey == null) {
						parser = new ConvBEBReader(rawMsgBytes);
						parseHeader(parser);
					}

					// assign response
					handleResponse(parser, txIdKey, methodValue);
					continue;
				}
			} catch (Exception ex2) {
				// some mangled incoming message, errors right? just continue...
				continue;
			}
			// Reached only when conn became null while a message was being parsed; the message is
			// dropped and the thread exits.
			break;
		}
	}

	private String parseHeader(ConvBEBReader parser) throws IOException,
			ConvBEBException {

		// check for the event field (assume it's present)
		parser.readElement("event", 14);

		// read the method name
		Element e = parser.readElement("name");
		return e.getMethodValue();

	}

	/**
	 * The EventNotifier class implements a blocking queue of events that will
	 * be handled by the handleEvent(byte[]) method in a separate thread.
	 */
	private class EventNotifier implements Runnable {

		private Vector eventQueue;

		private boolean operational = true;

		public EventNotifier() {
			eventQueue = new Vector();
		}

		/**
		 * Events added after end() are silently dropped.
		 */
		public synchronized void addEvent(byte[] event) {
			if (operational) {
				eventQueue.addElement(event);
				notifyAll();
			}
		}

		public void run() {
			while (operational) {
				synchronized (this) {
					// The empty check and wait() share the lock that addEvent holds while
					// notifying, so an event added in between cannot be missed.
					if (eventQueue.size() == 0) {
						try {
							wait();
						} catch (InterruptedException iex) {
						}
					}
				}
				// Events are handled outside the lock so addEvent is never blocked by a slow
				// handleEvent. Only this thread removes items, so elementAt(0) cannot vanish
				// between the size check and the read.
				while (operational && eventQueue.size() > 0) {
					byte[] event = (byte[]) eventQueue.elementAt(0);
					eventQueue.removeElementAt(0);
					try {
						// A failing handler is ignored so that later events still get delivered.
						handleEvent(event);
					} catch (Exception ex) {
					}
				}
			}
		}

		public void end() {
			// Events still queued when end() is called are never handled.
			operational = false;
			synchronized (this) {
				notifyAll();
			}
		}

	}

}
