package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 *  API class for Nokia Account Service connection.<br>
 *  Close the connection by calling {@link #close()} when you are done.
 */
public class NokiaAccountConnection extends ServiceConnectionS40Codec {
	/**
	 * Endpoint and protocol version handed to the base class; every instance of this class talks
	 * to this one service.
	 */
	private static final String URI = "localmsg://nokia.nokia-account";
	private static final String VERSION = "1.0";
	protected static final String INITIALIZE_INTERFACE = "InitializeInterface";
	protected static final String SIGN_IN = "SignIn";
	protected static final String SIGN_OUT = "SignOut";
	protected static final String SIGN_OUT_NOTIFY = "SignOutNotify"; // event
	protected static final String CREATE_SIGNATURE = "CreateSignature";
	protected static final String CREATE_DIGEST = "CreateDigest";
	protected static final String GET_ACCOUNT = "GetAccount";
	protected static final String EDIT_ACCOUNT = "EditAccount";
	protected static final String REMOVE_ACCOUNT = "RemoveAccount";
	protected static final String UPLOAD_ACCOUNT = "UploadAccount";
	protected static final String DOWNLOAD_ACCOUNT = "DownloadAccount";
	protected static final String CANCEL = "Cancel";
	
	/**
	 * Event names handed to the base class; handleEvent acts only on SIGN_OUT_NOTIFY.
	 */
	protected static final String[] EVENTS = new String[] {
		SIGN_OUT_NOTIFY
	};

	/**
	 * Each status code equals the index of its name in STATUSES, which checkStatus relies on.
	 */
	public static final int OK = 0;
	public static final int INVALID_PARAM = 1;
	public static final int INTERNAL_ERR = 2;
	public static final int CANCELLED = 3;
	public static final int RES_SHORTAGE = 4;
	public static final int AUTH_FAILURE = 5;
	public static final int OAUTH_FAILURE = 6;
	public static final int NO_ACCOUNT = 7;
	public static final int NETWORK_ERR = 8;
	public static final int SECURITY_ERR = 9;
	public static final int ILLEGAL_STATE = 10;

	/**
	 * Order must match the int constants above. checkStatus returns the array index as the code,
	 * so inserting or reordering entries shifts every code.
	 */
	public static final String[] STATUSES = new String[] {
		/* 0 */ "OK",
		/* 1 */ "InvalidParam",
		/* 2 */ "InternalError",
		/* 3 */ "Cancelled",
		/* 4 */ "ResourceShortage",
		/* 5 */ "AuthFailure",
		/* 6 */ "OAuthFailure",
		/* 7 */ "NoAccount",
		/* 8 */ "NetworkError",
		/* 9 */ "SecurityError",
		/* 10 */ "IllegalState"
	};

	/**
	 * Reason codes passed to NokiaAccountListener.notifySignedOut.
	 */
	public static final int TOKEN_DELETED = 0;
	public static final int TOKEN_EXPIRED = 1;
	public static final int ACCOUNT_REMOVED = 2;

	/**
	 * Static, so one list is shared by every connection. It stays null until the first non-null
	 * listener is registered.
	 */
	protected static Vector listeners;

	/**
	 * The listener registered through this connection, or null.
	 */
	private NokiaAccountListener registeredListener;

	/**
	 * Shouldn't be called. Use factory method {@link #openConnection(NokiaAccountListener)}
	 * to make instance.
	 */
	protected NokiaAccountConnection() {
		super(URI, VERSION, EVENTS);
	}

	/**
	 * Should not be called. Use factory method {@link #openConnection(NokiaAccountListener)}
	 * to make instance.
	 */
	protected void open() throws IOException {
		super.open();
	}

	/**
	 * Factory method that opens connection with NokiaAccount service.<br>
	 * Close connection when it is not needed by calling {@link #close()}.
	 * @param signOutListener - the listener object that receives sign out events,
	 * maybe <code>null</code>.
	 * @throws IOException if communication fails.
	 * @see NokiaAccountListener
	 */
	public static NokiaAccountConnection openConnection(NokiaAccountListener signOutListener) throws IOException {
		NokiaAccountConnection connection = new NokiaAccountConnection();
		// The connection opens before the listener is added, so a failed open leaves the listener
		// list unchanged.
		connection.open();
		if (signOutListener != null) {
			if (listeners == null) {
				listeners = new Vector();
			}

			// There is no duplicate check; a listener added twice is notified twice per event.
			listeners.addElement(signOutListener);
			connection.registeredListener = signOutListener;
		}
		return connection;
	}

	/**
	 * Closes this NokiaAccount connection.
	 */
	public void close() {
		// Removes only the listener registered through this connection before the base class
		// closes.
		if (listeners != null && registeredListener != null) {
			listeners.removeElement(registeredListener);
			registeredListener = null;
		}
		super.close();
	}

	/**
	 * Initializes NokiaAccount interface with the given <code>setting</code>.
	 * @param setting - initialization parameters, please refer to {@link Setting}, must not be <code>null</code>.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException if <code>setting</code> is <code>null</code>
	 * or the service returns an error status.
	 * @see Setting
	 * @see NokiaAccountException
	 */
	public synchronized void initializeInterface(Setting setting) throws IOException, NokiaAccountException {
		// Rejected before the header is written, so no request is built for a null setting.
		if (setting == null) {
			throw new NokiaAccountException("Invalid setting");
		}

		String eventName = INITIALIZE_INTERFACE;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		// Every request has the same frame: the header opens the event node, the payload follows,
		// then putEnd(14, "event"). The response is read in the same order: status string,
		// payload, getEnd(14).
		short transId = writeMessageHeader(dataEncoder, eventName);
		// settings
		dataEncoder.putStart(15, "settings");
		// serializable
		setting.write(dataEncoder);
		// Setting.write emits only fields, so the settings node (type 15) is opened and closed
		// here.
		dataEncoder.putEnd(15, "settings");

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		// The decoder is read strictly in sequence, so checkStatus must come before any payload
		// read.
		DataDecoder response = sendAndReceive(data, transId);
		// result
		checkStatus(response, true);

		response.getEnd(14); // event
	}

	/**
	 * Gets user's Nokia Account's token for online.<br>
	 * @param consumerTokens - the ConsumerTokens where token data will put. <code>null</code> is also allowed.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException which contains the error code returned by the service.
	 * @see ConsumerTokens
	 * @see NokiaAccountException
	 */
	public synchronized void signIn(ConsumerTokens consumerTokens) throws IOException, NokiaAccountException {
		String eventName = SIGN_IN;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId, 0L);
		checkStatus(response, true);

		// The tokens are read even when the caller passed null, so the decoder reaches the closing
		// event node. The temporary object is then discarded.
		if (consumerTokens == null) {
			consumerTokens = new ConsumerTokens();
		}
		
		consumerTokens.read(response);

		response.getEnd(14);
	}

	/**
	 * Signs out user from NokiaAccount application.<br>
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException which contains the error code returned by the service.
	 * @see NokiaAccountException
	 */
	public synchronized void signOut() throws IOException, NokiaAccountException {
		String eventName = SIGN_OUT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId);

		checkStatus(response, true);

		response.getEnd(14);
	}
	
	/**
	 * Creates OAuth signature.
	 * @param oAuthData - OAuth request data, must not be <code>null</code>.
	 * @return OAuth signature.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException if <code>oAuthData</code> is <code>null</code>
	 * or the service returns an error status.
	 * @see OAuthData
	 * @see Setting
	 * @see NokiaAccountException
	 */
	public synchronized String createSignature(OAuthData oAuthData) throws IOException, NokiaAccountException {
		if(oAuthData == null) {
			throw new NokiaAccountException("Invalid data");
		}
		
		String data = null;
		
		String eventName = CREATE_SIGNATURE;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);
		
		// oAuth data
		oAuthData.write(dataEncoder);
		
		dataEncoder.putEnd(14, "event");
		
		byte[] info = dataEncoder.getData();
		
		DataDecoder response = sendAndReceive(info, transId);
		
		// result
		checkStatus(response, true);
		
		// component
		data = response.getString(10);
		
		// signature
		data = response.getString(10);
		
		response.getEnd(14);
		return data;
	}
	
	/**
	 * Creates digest.
	 * @param realm - realm for Digest Authentication, must not be <code>null</code>.
	 * @param charset - character set of the realm, "UTF-8" or "ISO-8859-1".
	 * @return digest bytes.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException if <code>realm</code> is <code>null</code>, <code>charset</code>
	 * is not valid or the service returns an error status.
	 * @see NokiaAccountException
	 */
	public synchronized byte[] createDigest(String realm, String charset) throws IOException, NokiaAccountException {
		if (realm == null) {
			throw new NokiaAccountException("Invalid realm");
		}
		// The charset is matched ignoring case but sent as given; "utf-8" goes out lowercase.
		if (charset == null
		 || !("UTF-8".equalsIgnoreCase(charset)
		 	  || "ISO-8859-1".equalsIgnoreCase(charset))) {
			throw new NokiaAccountException("Invalid charset");
		}
		
		String eventName = CREATE_DIGEST;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);
		
		// realm
		dataEncoder.put(10, "realm", realm);
		// character set
		dataEncoder.put(10, "charset", charset);
		
		dataEncoder.putEnd(14, "event");
		
		byte[] info = dataEncoder.getData();
		
		DataDecoder response = sendAndReceive(info, transId);
		
		// result
		checkStatus(response, true);
		
		// digest
		byte[] digest = new byte[16];
		digest = response.getByteArray();
		
		response.getEnd(14);
		return digest;
	}
	
	/**
	 * Gets NokiaAccount account information.
	 * @return created Account.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException which contains the error code returned by the service.
	 * @see Account
	 * @see NokiaAccountException
	 */
	public synchronized Account getAccount() throws IOException, NokiaAccountException {
		String eventName = GET_ACCOUNT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId);
		checkStatus(response, true); // throws

		// Account fields arrive inside their own node (type 15), which is opened and closed around
		// Account.read.
		response.getStart(15);
		Account account = new Account();
		account.read(response);
		response.getEnd(15);
		
		response.getEnd(14);
		return account;
	}

	/**
	 * Edits NokiaAccount account information.
	 * @return response code, the index of the status in {@link #STATUSES}
	 * or <code>-1</code> if the status is unknown.
	 * @throws IOException if communication fails.
	 */
	public synchronized int editAccount() throws IOException {
		String eventName = EDIT_ACCOUNT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId, 0L);
		// Non-throwing variant: returns the code, including -1 for an unknown status, instead of
		// raising.
		int code = checkStatus(response);

		response.getEnd(14);
		return code;
	}

	/**
	 * Removes NokiaAccount account on this device.<br>
	 * @return response code, the index of the status in {@link #STATUSES}
	 * or <code>-1</code> if the status is unknown.
	 * @throws IOException if communication fails.
	 */
	public synchronized int removeAccount() throws IOException {
		String eventName = REMOVE_ACCOUNT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId, 0L);
		int code = checkStatus(response);

		response.getEnd(14);
		return code;
	}

	/**
	 * Uploads NokiaAccount account information.
	 * @param account - the account that will be uploaded.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException which contains the error code returned by the service.
	 * @see NokiaAccountException
	 */
	public synchronized void uploadAccount(Account account) throws IOException, NokiaAccountException {
		String eventName = UPLOAD_ACCOUNT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);
		// account
		dataEncoder.putStart(15, "account");
		// A null account still sends an empty account node.
		if (account != null) {
			account.write(dataEncoder);
		}
		dataEncoder.putEnd(15, "account");
		
		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId);
		checkStatus(response, true); // throws
		
		response.getEnd(14);
	}
	
	/**
	 * Downloads NokiaAccount account information.
	 * @return created Account.
	 * @throws IOException if communication fails.
	 * @throws NokiaAccountException which contains the error code returned by the service.
	 * @see NokiaAccountException
	 */
	public synchronized Account downloadAccount() throws IOException, NokiaAccountException {
		String eventName = DOWNLOAD_ACCOUNT;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);
		
		dataEncoder.putEnd(14, "event");
		
		byte[] data = dataEncoder.getData();
		
		DataDecoder response = sendAndReceive(data, transId);
		checkStatus(response, true); // throws
		
		response.getStart(15);
		Account account = new Account();
		account.read(response);
		response.getEnd(15);
		
		response.getEnd(14);
		return account;
	}
	
	/**
	 * Cancels the ongoing requests for this connection.
	 * @return response code, the index of the status in {@link #STATUSES}
	 * or <code>-1</code> if the status is unknown.
	 * @throws IOException if communication fails.
	 */
	public int cancel() throws IOException {
		Log.note("[NokiaAccountConnection.cancel] -->");
		
		String eventName = CANCEL;
		DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(dataEncoder, eventName);

		dataEncoder.putEnd(14, "event");

		byte[] data = dataEncoder.getData();

		DataDecoder response = sendAndReceive(data, transId, 0L);
		int code = checkStatus(response);

		response.getEnd(14);
		return code;
	}
	
	protected void handleEvent(byte[] eventData) throws IOException {
		// With no listeners the event is dropped without being decoded.
		Vector current = listeners;
		if (current == null || current.size() == 0) {
			return;
		}

		// Event layout: an event node (14) holding a name (13) and one parameter string (10).
		DataDecoder response = new DataDecoder("Conv-BEB", eventData, 0, eventData.length);

		response.getStart(14); // event
		String eventName = response.getString(13); // name
		String param = response.getString(10); // parameter
		response.getEnd(14); // event

		if (SIGN_OUT_NOTIFY.equalsIgnoreCase(eventName)) {
			// An unrecognised parameter leaves reason at 0, the value of TOKEN_DELETED.
			int reason = 0;
			if ("TokenDeleted".equalsIgnoreCase(param)) {
				reason = TOKEN_DELETED;
			} else if ("TokenExpired".equalsIgnoreCase(param)) {
				reason = TOKEN_EXPIRED;
			} else if ("AccountRemoved".equalsIgnoreCase(param)) {
				reason = ACCOUNT_REMOVED;
			}

			for (int i = 0; i < current.size(); i++) {
				((NokiaAccountListener)current.elementAt(i)).notifySignedOut(reason);
			}
		}
	}

	/**
	 * Opens the event node that each caller must close with putEnd(14, "event") after writing its
	 * payload.
	 */
	private short writeMessageHeader(DataEncoder encoder, String messageName) throws IOException {
		checkConnected();

		encoder.putStart(14, "event"); // event
		encoder.put(13, "name", messageName); // name
		// The cast keeps only the low 16 bits; an id of 40000 is sent as -25536. The same short is
		// returned so the caller can pass it to sendAndReceive.
		short transId = (short)this.getNextTransactionId();
		encoder.put(5, "trans_id", transId); // trans_id
		return transId;
	}

	/**
	 * Reads the result string, which comes first after the header in every response. Matching
	 * ignores case. A string not in STATUSES yields -1; with throwOnError this also throws, with
	 * error code -1.
	 */
	private static int checkStatus(DataDecoder response, boolean throwOnError) throws IOException, NokiaAccountException {
		int code = -1;

		String result = response.getString(10);
		for (int i = 0; i < STATUSES.length; i++) {
			if (STATUSES[i].equalsIgnoreCase(result)) {
				code = i;
				break;
			}
		}

		if (code != OK && throwOnError) {
			Log.note("[NokiaAccountConnection.checkStatus] response code=" + code);
			throw new NokiaAccountException(code);
		}

		return code;
	}

	/**
	 * With throwOnError false nothing is thrown. The catch exists only for the checked exception
	 * and maps it to -1.
	 */
	private static int checkStatus(DataDecoder response) throws IOException {
		try {
			return checkStatus(response, false);
		}
		catch (NokiaAccountException ex) {
			return -1;
		}
	}

	/**
	 * Additional check if required properties exist in received response.
	 * @param type - the expected node type.
	 * @param name - the expected node name, compared ignoring case.
	 * @param response - the decoder positioned at the node to check.
	 * @return <code>true</code> if the current node has the expected type and name.
	 * @throws IOException if the node type cannot be read.
	 */
	public static boolean isExisted(int type, String name, DataDecoder response) throws IOException {
		// On a type mismatch the name is never read.
		int receivedType = response.getType();
		if (type != receivedType) {
			Log.note("[NokiaAccountConnection.isExisted] expected type=" + type + ", got type=" + receivedType);
			return false;
		}

		// A failure reading the name counts as absent rather than propagating. Errors from getType
		// still propagate.
		try {
			String receivedName = response.getName();
			return (receivedName != null
					&& receivedName.equalsIgnoreCase(name));
		}
		catch (IOException ex) {
			return false;
		}
	}
}
