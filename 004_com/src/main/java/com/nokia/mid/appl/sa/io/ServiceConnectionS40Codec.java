package com.nokia.mid.appl.sa.io;

import com.nokia.mid.appl.sa.io.common.CommonMessagesS40Codec;
import com.nokia.mid.appl.sa.tool.AddOrderHashtable;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A base class for service connections. Use,
 * for example, the following derivation pattern for a service connection:
 * <br>
 * <pre>
 * 
 * private static final String[] EVENT_CODS = { ... }
 * 
 * public class XyzSrvConn extends ServiceConnectionS40Codec {
 *   
 *   public static XyzSrvConn openConnection()
 *     throws IOException {
 *         XyzSrvConn newConn = new XyzSrvConn(VERSIONS);
 *         newConn.open();
 *         return newConn;
 *   }
 *   
 *   protected void handleEvent(byte[] data) {
 *     // Override method if any events need to be handled.
 *   }
 *   
 *   private XyzSrvConn(String versions) {
 *     super("inprocess://skinnableUIService", versions, EVENT_CODS);
 *   }
 * }
 * </pre>
 *  
 */

public class ServiceConnectionS40Codec implements Runnable {

	/**
	 * Default maximum time to wait for response from the server, in
	 * milliseconds
	 */
	public static final long DEFAULT_TIMEOUT = 5000;

	public static final String DATA_ENCODING = "Conv-BEB";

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
	// with the response converted from byte[] -> DataDecoder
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
	protected ServiceConnectionS40Codec(String uri, String versions) {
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
	protected ServiceConnectionS40Codec(String uri, String versions,
			String[] eventMethods) {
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
					// Slot i takes the first element, then slot 0 is dropped, so order changes.
					// For example, removing "b" from [a,b,c] gives [a,c].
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

	private final boolean isEventMessage(String eventMethod) throws IOException {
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
			throw new IOException("ServiceConnectionS40Codec closed");
		}
	}

	/**
	 * Connect to the local message protocol connection
	 */
	protected synchronized void open() throws IOException {
		if (conn != null) {
			return;
		}

		conn = General.openLocalMsgConn(uri);

		// With no versions, version stays null and protocolVersion stays 0.0.
		if (versions != null) {
			// negotiate supported version
			try {
				version = CommonMessagesS40Codec.negotiateVersion(conn, versions);
			} catch (IOException ioex) {
				close();
				throw ioex;
			}
			if (version == null) {
				// Closing first leaves conn null so that a later open() retries from scratch.
				close();
				throw new IOException("no supported protocol version found");
			}
			// get supported version in double format
			int index1 = version.indexOf('.');
			// For "1.4.2", the version is cut at the second dot, giving "1.4" and 1.4. "1.3" is
			// unchanged, and "2" parses to 2.0.
			int index2 = version.indexOf('.', index1 + 1);
			if (index2 != -1) {
				version = version.substring(0, index2);
			}
			protocolVersion = Double.parseDouble(version);
		}
		// The receiver starts after negotiation, so negotiateVersion reads its replies without
		// competition.
		new Thread(this).start();
	}

	/**
	 * Disconnect from the local message protocol connection
	 */
	protected void close() {
		if (conn != null) {
			General.closeLocalMsgConn(conn);
			conn = null;
			// conn is nulled before waking waiters so they report a closed connection rather than
			// a timeout. Replies that were stored but not yet collected are discarded.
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
	 * Send the message represented by the byte array on the messaging
	 * connection.
	 * 
	 * This method is used only for one-way messages. For request/response style
	 * messages, use sendAndReceive(byte[], long, long) instead.
	 * 
	 * @param data
	 *            the byte array to send
	 */
	protected void send(byte[] data) throws IOException {
		send(data, 0, data.length);
	}

	/**
	 * Send the message represented by the byte array on the messaging
	 * connection.
	 * 
	 * This method is used only for one-way messages. For request/response style
	 * messages, use sendAndReceive(byte[], long, long) instead.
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
		Log.note("ServiceConnectionS40Codec.send: SEND", data, len);
		c.send(data, start, len);

	}

	/**
	 * Atomically fetches the next sequential message transaction id.
	 */
	protected synchronized long getNextTransactionId() {
		// Synchronized so that concurrent callers never receive the same id; ids restart at 0 for
		// each connection.
		return nextTxId++;
	}

	/**
	 * Method that can be overridden to recieve event messages. Default impl
	 * does nothing.
	 */
	protected void handleEvent(byte[] data) throws IOException {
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
	protected DataDecoder sendAndReceive(byte[] data, long txId)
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
	protected DataDecoder sendAndReceive(byte[] data, long txId, long timeout)
			throws IOException {
		Log.note("[ServiceConnectionS40Codec.sendAndReceive]-->");
		// error checking
		checkConnected();

		// insert the requestWaiter into the hashtable
		// if we get a non-DataDecoder response, these are most likely to be
		// errors
		Object requestWaiter = new Object();
		Long key = new Long(txId);
		// The waiter is registered before the request is sent, so an immediate reply finds its
		// entry.
		responseWaiters.put(key, requestWaiter, true);

		// send the message & wait for the reponse
		synchronized (requestWaiter) {
			// The send happens under the waiter's lock, which handleResponse must also take before
			// storing a response. This stops the notify from arriving before wait() starts.
			send(data);
			try {
				requestWaiter.wait(timeout);
			} catch (InterruptedException e) {
			}
		}

		// no response: main thread was interrupted? timed out and cleaned up?
		Object o = responseWaiters.remove(key);
		// The entry is removed either way. A DataDecoder means a reply was stored. The waiter
		// object means a timeout or interrupt. Null means close() or handleResponse already took
		// the entry.
		if (o != null && o instanceof DataDecoder) {
			Log.note("[ServiceConnectionS40Codec.sendAndReceive]--> exiting");
			return (DataDecoder) o;
		}
		// Null is also not a DataDecoder, so in that case both messages below are logged.
		if (o == null) {
			Log.note("Null value returned");
		}
		if (!(o instanceof DataDecoder)) {
			Log.note("Value not instance of data decoder");
		}
		// report a closed connection rather than a timeout if applicable
		checkConnected();
		throw new IOException("Request timed out");
	}

	/**
	 * Handle incoming request/response response by filling in the next
	 * available DataDecoder in the list for the caller who should still be
	 * waiting.
	 */
	private final void handleResponse(DataDecoder parser, Long txIdKey,
			String methodValue) {
		// With no id, the earliest registered request gets the message. A response whose waiter
		// has already gone is dropped.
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
	private final static Long readTxId(DataDecoder parser) throws IOException {
		long txId = -1;
		try {
			// read the find the trans_id or discovery_id
			int elementType;
			String tag;
			// Only the element right after the method name is examined. An id placed further on is
			// not found, and null is returned.
			elementType = parser.getType();
			tag = parser.getName();
			if ("trans_id".equalsIgnoreCase(tag)
					|| "discovery_id".equalsIgnoreCase(tag)) {
				// take the trans_id | discovery_id as txId

				switch (elementType) {
				case 2:
					txId = parser.getInteger(2);
					break;
				case 4:
					txId = parser.getInteger(4);
					break;
				case 5:
					txId = parser.getInteger(5);
					break;
				case 7:
					txId = parser.getInteger(7);
					break;
				default: // error
					// An unexpected type or a read error gives null, so handleResponse hands the
					// message to the earliest pending request.
					return null;
				}
				return new Long(txId);
			}
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Receiver thread: dispatches incoming messages as events or responses.
	 */
	public void run() {
		// The connection is kept locally because close() may null the field; the field is still
		// checked to end the loop.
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
				// Closing wakes all pending requests and stops the event thread. A
				// RuntimeException from receive ends this thread without closing.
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
				// msg is refilled by every receive, so exactly getLength() bytes are copied for
				// the parser and the event queue to keep.
				System.arraycopy(msg.getData(), 0, rawMsgBytes, 0,
						rawMsgBytes.length);
				Log.note("ServiceConnectionS40Codec: RECV", rawMsgBytes, msg
						.getLength());

				DataDecoder parser = new DataDecoder(DATA_ENCODING, rawMsgBytes, 0, rawMsgBytes.length);

				String methodValue = parseHeader(parser);
				if (conn != null) {

					// if this message is an event, handle it separately
					// and do not handle any further.
					if (eventMethods != null && isEventMessage(methodValue)) {
						// The event thread is created only on the first matching event, and only
						// by the receiver thread.
						if (eventNotifier == null) {
							eventNotifier = new EventNotifier();
							new Thread(eventNotifier).start();
						}
						eventNotifier.addEvent(rawMsgBytes);
						continue;
					}

					// get the transaction id for the message
					Long txIdKey = readTxId(parser);
					// A fresh decoder is positioned just after the header, because readTxId has
					// already read from the old one.
					if (txIdKey == null) {
						parser = new DataDecoder(DATA_ENCODING, rawMsgBytes, 0,
								rawMsgBytes.length);
						parseHeader(parser);
					}

					// assign response
					handleResponse(parser, txIdKey, methodValue);
					continue;
				}
			} catch (Exception ex2) {
				// some mangled incoming message, errors right? just
				// continue...
				continue;
			}
			// Reached only when conn became null during parsing; the message is dropped and the
			// thread exits.
			break;
		}
	}

	// reads the opening composite and returns the method name
	private String parseHeader(DataDecoder parser) throws IOException {
		// This consumes the opening composite and returns the method name that follows it; both
		// must be present or the message is dropped.
		parser.getStart(14);
		return parser.getString(13);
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

		public synchronized void addEvent(byte[] event) {
			if (operational) {
				eventQueue.addElement(event);
				notifyAll();
			}
		}

		public void run() {
			while (operational) {
				synchronized (this) {
					// The check and wait() share addEvent's lock, so no notify is missed.
					if (eventQueue.size() == 0) {
						try {
							wait();
						} catch (InterruptedException iex) {
						}
					}
				}
				// Handling runs outside the lock so that addEvent is not blocked. Only this thread
				// removes items, so the head read is stable.
				while (operational && eventQueue.size() > 0) {
					byte[] event = (byte[]) eventQueue.elementAt(0);
					eventQueue.removeElementAt(0);
					try {
						// Handler failures are ignored so that later events are still delivered.
						handleEvent(event);
					} catch (Exception ex) {
					}
				}
			}
		}

		public void end() {
			// Queued events that were not yet handled are discarded once this is set.
			operational = false;
			synchronized (this) {
				notifyAll();
			}
		}

	}

	/**
	 * Returns null before open() and after close().
	 */
	public LocalMessageProtocolConnection getConnectionObject() {
		return conn;
	}

}
