package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * Client for the CAM service. Each request opens an "event" block through writeHeader, appends its
 * own fields in a fixed order and closes the block with putEnd(14, "event"). It then sends the
 * bytes with the transaction id it got and reads the reply in the same order, starting with
 * checkStatus. Request methods are synchronized, so one connection carries one request at a time.
 * DataException and CAMException raised inside a request leave it as IOException, so callers see
 * IOException even though both are declared.
 */
public class CAMConnection2 extends ServiceConnectionS40Codec {

	////////////////////////////////////////////////////////////////////////
	//////// PUBLIC CONSTANTS //////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Maximum amount of application parameters that user can launch CAM
	 * connection with.
	 * {@link #launchApplication(ApplicationID, String[], String[], boolean)}
	 */
	public static final int MAX_PARAMETERS = 20;

	/**
	 * Maximum amount of environment variables that mode can be launched with.
	 * {@link #launchApplication(ApplicationID, String[], String[], boolean)}
	 */
	public static final int ENV_VARIABLES = 20;

	
	////////////////////////////////////////////////////////////////////////
	//////// PRIVATE CONSTANTS /////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	private static final int MAX_TRANS_ID = 65535;
	
	/**
	 * Paths longer than 515 characters are rejected by install and validate. The check counts
	 * String characters, not encoded bytes, and a path of exactly 515 characters is accepted.
	 */
	private static final int MAX_PATH_LENGTH = 512 + 3;
	
	private static final String METHOD_LAUNCH = "Launch";
	private static final String METHOD_SIMULATED_LAUNCH = "SimulatedLaunch";
	private static final String METHOD_SUBSCRIBE = "StatusSubscribe";
	private static final String METHOD_UNSUBSCRIBE = "StatusUnsubscribe";
	private static final String METHOD_STATUS_NOTIFICATION = "StatusNotification";
	private static final String METHOD_STATUS = "Status";
	private static final String METHOD_INSTALL = "Install";
	private static final String METHOD_PREDELETE = "PreDelete";
	private static final String METHOD_UNINSTALL = "Uninstall";
	private static final String METHOD_VALIDATE = "Validate";
	private static final String METHOD_TERMINATE = "Terminate";
	private static final String METHOD_INSTALLED_APPS = "InstalledApps";
	private static final String METHOD_APP_INFO = "ApplicationInfo";
	private static final String METHOD_RUNNING_APPS = "RunningApps";
	private static final String METHOD_GET_USER_DEFINED_DATA =
		"GetUserDefinedData";
	private static final String METHOD_CHECK_RESOURCES = "CheckResources";
	
	/**
	 * Event names handed to the superclass. StatusNotification is the only one that handleEvent
	 * decodes.
	 */
	private static final String[] EVENTS =
	{ METHOD_STATUS_NOTIFICATION };
	
	private static final String SUPPORTED_VERSIONS = "2.0";
	private static final String URI = "localmsg://nokia.service-cam";

	/**
	 * Compared case-insensitively in checkStatus, so "ok" or "Ok" from the service also counts as
	 * success.
	 */
	private static final String STATUS_OK = "OK";


	////////////////////////////////////////////////////////////////////////
	//////// PUBLIC CONSTANTS (EVENTS)//////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	/**
	 * Application suspended.
	 * {@link #status(String,String,long,ApplicationID)}.
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_SUSPENDED = "Suspended";

	/**
	 * Application resumed.
	 * {@link #status(String,String,long,ApplicationID)}.
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_RESUMED = "Resumed";

	/**
	 * Application switched to background.
	 * {@link #status(String,String,long,ApplicationID)}.
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_SWITCHED_TO_BACKGROUND =
		"SwitchedToBackground";

	/**
	 * Application switched to foreground.
	 * {@link #status(String,String,long,ApplicationID)}.
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_SWITCHED_TO_FOREGROUND =
		"SwitchedToForeground";

	/**
	 * Application launched.
	 * {@link #status(String,String,long,ApplicationID)}.
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_LAUNCHED = "Launched";

	/**
	 * Application installed.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_INSTALLED = "Installed";

	/**
	 * Applcation uninstalled.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_UNINSTALLED = "Uninstalled";

	/**
	 * Application exited.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_EXITED = "Exited";

	/**
	 * Application updated.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_UPDATED = "Updated";

	/**
	 * Application crashed.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_CRASHED = "Crashed";

	/**
	 * Application running.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_RUNNING = "Running";

	/**
	 * Application instance updated.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_INSTANCE_UPDATED =
		"InstanceUpdated";

	/**
	 * Application details updated.
	 * {@link #status(String,String,long,ApplicationID)}
	 * {@link CAMListener#notifyAppStatus(String,long,long,ApplicationData)}
	 */
	public static final String APP_STATUS_DETAILS_UPDATED =
		"DetailsUpdated";


	////////////////////////////////////////////////////////////////////////
	//////// PUBLIC CONSTANTS (RTE) ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	/**
	 * Java application
	 */
	public static final String RTE_JAVA = "app/java";

	/**
	 * Native application
	 */
	public static final String RTE_NATIVE = "app/native";

	/**
	 * Flash application
	 */
	public static final String RTE_FLASH = "app/flash";

	/**
	 * POSIX application.
	 */
	public static final String RTE_POSIX = "app/posix";

	/**
	 * Web application.
	 */
	public static final String RTE_WEB = "app/web";


	////////////////////////////////////////////////////////////////////////
	//////// PUBLIC CONSTANTS (RESOURCE TYPES) /////////////////////////////
	////////////////////////////////////////////////////////////////////////

	/**
	 * SAPI dependency
	 */
	public static final String RESOURCE_TYPE_SAPI = "SAPI";

	/**
	 * DLL dependency
	 */
	public static final String RESOURCE_TYPE_DLL = "DLL";


	////////////////////////////////////////////////////////////////////////
	//////// FIELDS ////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	private int transactionId;
	/**
	 * Non-null exactly while subscribed. It is set only after a successful subscribe and cleared
	 * only after a successful unsubscribe. handleEvent drops events while it is null.
	 */
	private CAMListener listener;
	/**
	 * Returned by the service on subscribe and sent back on unsubscribe. It is only meaningful
	 * while listener is non-null.
	 */
	private long subscriptionId;


	////////////////////////////////////////////////////////////////////////
	//////// PRIVATE CONSTRUCTORS //////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	/**
	 * Create CAMConnection2 instance.
	 */
	private CAMConnection2() {
		// Private so that instances come only from openConnection, which opens them before handing
		// them out.
		super(URI, SUPPORTED_VERSIONS, EVENTS);
	}


	////////////////////////////////////////////////////////////////////////
	//////// PUBLIC METHODS ////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	/**
	 * Open connection to CAM. Returned connection is ready for use.
	 * @return CAMConnection2 object
	 * @throws IOException if connection can not be opened
	 */
	public static CAMConnection2 openConnection()
	throws IOException {
		// If open throws, the new connection is dropped and the caller gets the IOException.
		CAMConnection2 connection = new CAMConnection2();
		connection.open();
		return connection;
	}

	/**
	 * Close CAM connection.
	 */
	public void close() {
		super.close();
	}



	/**
	 * Launch MIDlet.
	 * @see #status(String,String,long,ApplicationID)
	 * @see #simulatedLaunch(ApplicationID,String[],String[],boolean)
	 * @param id Id of application to be launched
	 * @param appParams application parameters
	 * @param envVariables environment variables
	 * @param userInitLaunch boolean value, true if launched by user
	 * @return LaunchData
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 * @throws IllegalArgumentException if number of application parameters or
	 * environment variables is greater than maximum number
	 * {@link #MAX_PARAMETERS}
	 * {@link #ENV_VARIABLES}
	 */
	public synchronized LaunchData launchApplication(
			ApplicationID id,
			String[] appParams,
			String[] envVariables,
			boolean userInitLaunch)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;
		String appUid;
		long appInstance;
		long pid;
		ApplicationData properties;

		// The argument checks run before writeHeader, so a rejected call does not use up a
		// transaction id. id must be non-null because id.write is called on it below.
		if (id == null) {
			throw new NullPointerException();
		}
		// A null array is accepted and sent as an empty app_params block. 20 entries pass and 21
		// are rejected.
		boolean tooManyParameters =
			((appParams != null) && (appParams.length > MAX_PARAMETERS));
		if (tooManyParameters) {
			throw new IllegalArgumentException("Too many parameters");
		}
		// Same rule for environment variables: null is sent as an empty block, and more than 20
		// entries are rejected.
		boolean tooManyEnv =
			((envVariables != null) && (envVariables.length > ENV_VARIABLES));
		if (tooManyEnv) {
			throw new IllegalArgumentException("Too many parameters");
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_LAUNCH, encoder);
			// The service reads these fields in this order: identifier, parameters, environment,
			// user_init_launch.
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putStart(16, "app_params");
			if (appParams != null) {
				for (int i = 0; i < appParams.length; i++) {
					encoder.put(10, "app_param", appParams[i]);
				}
			}
			encoder.putEnd(16, "app_params");
			encoder.putStart(16, "env_variables");
			if (envVariables != null) {
				for (int i = 0; i < envVariables.length; i++) {
					encoder.put(10,
							"env_variable",
							envVariables[i]);
				}
			}
			encoder.putEnd(16, "env_variables");
			encoder.put(0,
					"user_init_launch",
					userInitLaunch);
			encoder.putEnd(14, "event");
			encoder.getData();
			decoder = sendAndReceive(encoder.getData(), transId);
			// With false, the status string itself becomes the CAMException message, and the
			// payload is read straight after it.
			checkStatus(decoder, false);
			// Reply payload order is uid, instance, pid, then the properties block. Reading these
			// out of order would misparse everything after.
			appUid = decoder.getString(10);
			appInstance = decoder.getInteger(7);
			pid = decoder.getInteger(7);
			decoder.getStart(15);
			properties = new ApplicationData(decoder);
			decoder.getEnd(15);
			decoder.getEnd(14);
			return new LaunchData(appUid, appInstance, pid, properties);

		} catch (DataException de) {
			// Both error types leave as IOException, and the original exception survives only as
			// text in the message.
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Simulated launch MIDlet.
	 * @see #status(String,String,long,ApplicationID)
	 * @param id Id of application to be launched
	 * @param appParams application parameters
	 * @param envVariables environment variables
	 * @param userInitLaunch boolean value, true if launched by user
	 * @return LaunchData
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 * @throws IllegalArgumentException if number of application parameters or
	 * environment variables is greater than maximum number
	 * {@link #MAX_PARAMETERS}
	 * {@link #ENV_VARIABLES}
	 */
	public synchronized LaunchData simulatedLaunch(
			ApplicationID id,
			String[] appParams,
			String[] envVariables,
			boolean userInitLaunch)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;
		String appUid;
		long appInstance;
		long pid;
		ApplicationData properties;

		// Same checks and message layout as launchApplication. Only the method name in the header
		// differs.
		if (id == null) {
			throw new NullPointerException();
		}
		boolean tooManyParameters =
			((appParams != null) && (appParams.length > MAX_PARAMETERS));
		if (tooManyParameters) {
			throw new IllegalArgumentException("Too many parameters");
		}
		boolean tooManyEnv =
			((envVariables != null) && (envVariables.length > ENV_VARIABLES));
		if (tooManyEnv) {
			throw new IllegalArgumentException("Too many parameters");
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_SIMULATED_LAUNCH, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putStart(16, "app_params");
			if (appParams != null) {
				for (int i = 0; i < appParams.length; i++) {
					encoder.put(10, "app_param", appParams[i]);
				}
			}
			encoder.putEnd(16, "app_params");
			encoder.putStart(16, "env_variables");
			if (envVariables != null) {
				for (int i = 0; i < envVariables.length; i++) {
					encoder.put(10,
							"env_variable",
							envVariables[i]);
				}
			}
			encoder.putEnd(16, "env_variables");
			encoder.put(0,
					"user_init_launch",
					userInitLaunch);
			encoder.putEnd(14, "event");
			encoder.getData();
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, false);
			appUid = decoder.getString(10);
			appInstance = decoder.getInteger(7);
			pid = decoder.getInteger(7);
			decoder.getStart(15);
			properties = new ApplicationData(decoder);
			decoder.getEnd(15);
			decoder.getEnd(14);
			return new LaunchData(appUid, appInstance, pid, properties);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Subscribe application status changes.
	 * @param listener
	 * @throws IllegalStateException if already subscribed
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized void subscribe(CAMListener listener)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if (listener == null) {
			throw new NullPointerException();
		}
		// A connection holds at most one listener, so a second subscribe fails before anything is
		// sent.
		if (this.listener != null) {
			throw new IllegalStateException("Already subscribed");
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_SUBSCRIBE, encoder);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, false);
			subscriptionId = decoder.getInteger(7);
			// Stored only after the service answered OK, so a failed subscribe leaves the
			// connection unsubscribed and subscribe can be called again.
			this.listener = listener;
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Unsubscribe application status changes.
	 * @throws IllegalStateException if not subscribed
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized void unsubscribe()
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		// Fails locally when nothing is subscribed, without contacting the service.
		if (this.listener == null) {
			throw new IllegalStateException("Not subscribed");
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_UNSUBSCRIBE, encoder);
			encoder.put(7, "subs_id", subscriptionId);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, false);
			// Cleared only after the service confirms. If the request fails, the listener stays
			// registered and events keep reaching it.
			this.listener = null;
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Get or set the application status.
	 * @see #subscribe(CAMListener)
	 * @param operation
	 * <br>"Get" (status value will be returned)
	 * <br>"Set" (status value will be modified according to new appStatus value)
	 * @param appStatus requested status
	 * @param instanceId the requested instance ID
	 * @param id application identifier
	 * @return Application status: Possible values (constants):
	 * APP_STATUS_SUSPENDED, APP_STATUS_RESUMED,
	 * APP_STATUS_SWITCHED_TO_BACKGROUND, APP_STATUS_SWITCHED_TO_FOREGROUND,
	 * APP_STATUS_LAUNCHED, APP_STATUS_INSTALLED,
	 * APP_STATUS_UNINSTALLED, APP_STATUS_UPDATED, APP_STATUS_EXITED,
	 * APP_STATUS_CRASHED, APP_STATUS_RUNNING, APP_STATUS_INSTANCE_UPDATED
	 * @throws NullPointerException
	 * @throws IllegalArgumentException Either operation or appStatus parameter
	 * are wrong
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException error codes:
	 * CAMException.NOT_ALLOWED
	 * CAMException.NOT_FOUND
	 * CAMException.NOT_SUPPORTED
	 */
	public synchronized String status(
			String operation,
			String appStatus,
			long instanceId,
			ApplicationID id)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;
		String returnStatus;

		if ((id == null) || (operation == null) || (appStatus == null)) {
			throw new NullPointerException();
		}
		//check that operation and appStatus have valid values
		if(!checkApplicationStatus(operation, appStatus)) {
			throw new IllegalArgumentException(
					"Either operation or application status parameter is wrong");
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_STATUS, encoder);
			encoder.put(10, "operation", operation);
			encoder.put(10, "app_status", appStatus);
			encoder.put(7, "instance_id", instanceId);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			// With true, the reply carries a message string after the status. On failure it
			// becomes the CAMException message. On success it is read and skipped.
			checkStatus(decoder, true);
			returnStatus = decoder.getString(10);
			decoder.getEnd(14);
			return returnStatus;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Install an application.
	 * @param source
	 * @param target
	 * @param silent
	 * @return transaction token
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 * @throws IllegalArgumentException if path of the source or target file
	 * length is greaterthat {@link #MAX_PATH_LENGTH}.
	 */
	public synchronized long install(
			String source,
			String target,
			boolean silent)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;
		long token;

		if ((source == null) || (target == null)) {
			throw new NullPointerException();
		}
		// Both paths are bounded by MAX_PATH_LENGTH, and the check runs before a transaction id is
		// taken.
		if(source.length() > MAX_PATH_LENGTH || 
				target.length() > MAX_PATH_LENGTH) {
			throw new IllegalArgumentException(
					"Path length cannot be greater than " + MAX_PATH_LENGTH);
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_INSTALL, encoder);
			encoder.put(11, "source", source);
			encoder.put(11, "target", target);
			encoder.put(0, "silent", silent);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			// The returned token is the integer that follows the status in the reply.
			token = decoder.getInteger(7);
			decoder.getEnd(14);
			return token;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Stop all running application instances for uninstall. This method can be
	 * called before {@link #uninstall(ApplicationID,boolean)}.
	 * @param id
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized void preDelete(ApplicationID id)
	throws IOException, DataException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if (id == null) {
			throw new NullPointerException();
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_PREDELETE, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Uninstall a MIDlet.
	 * @param id ApplicationID
	 * @param silent boolean value indicating whether the uninstalling is
	 * silent or not
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized void uninstall(ApplicationID id, boolean silent)
	throws IOException, DataException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if (id == null) {
			throw new NullPointerException();
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_UNINSTALL, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.put(0, "silent", silent);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Validates the application for install.
	 * @param mrdFile the path of MRD file of MIDlet
	 * @return validation info
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 * @throws IllegalArgumentException if path of the mrd file
	 * length is greaterthat {@link #MAX_PATH_LENGTH}
	 */
	public synchronized ValidateInfo validate(String mrdFile)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if (mrdFile == null) {
			throw new NullPointerException();
		}
		if(mrdFile.length() > MAX_PATH_LENGTH) {
			throw new IllegalArgumentException(
					"Path length cannot be greater than " + MAX_PATH_LENGTH);
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_VALIDATE, encoder);
			encoder.put(11, "mrd_file", mrdFile);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			ValidateInfo vInfo = new ValidateInfo(decoder);
			decoder.getEnd(14);
			return vInfo;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Terminate an instance of an application.
	 * @param id ApplicationID
	 * @param appInstance Instance to be terminated
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized void terminate(
			ApplicationID id,
			long appInstance)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if (id == null) {
			throw new NullPointerException();
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_TERMINATE, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.put(7, "instance_id", appInstance);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Get the list of installed applications.
	 * @param appType application type name space
	 * @param appVisibility application visibility
	 * @param rte The requested RTE (runtime environment) of the items in the
	 * list. <br>Possible values:
	 * <br>RTE_JAVA
	 * <br>RTE_NATIVE
	 * <br>RTE_FLASH
	 * <br>RTE_POSIX
	 * <br>RTE_WEB
	 * @return list of applications
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized InstalledApplication[] installedApps(
			String appType,
			String appVisibility,
			String rte)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		if ((appType == null) || (appVisibility == null) || (rte == null)) {
			throw new NullPointerException();
		}

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_INSTALLED_APPS, encoder);
			encoder.put(10, "app_type", appType);
			encoder.put(10, "app_visibility", appVisibility);
			encoder.put(10, "rte", rte);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getStart(16);
			Vector apps = new Vector();
			int type = decoder.getType();
			// An IOException from getType or from an element constructor ends the loop quietly.
			// Elements read so far are kept, and getEnd(16) still runs after it.
			try {
				// The list ends when the next item has type 16, the same code that opened it. An
				// empty list gives a zero-length array.
				while (type != 16) {
					apps.addElement(new InstalledApplication(decoder));
					type = decoder.getType();
				}
			} catch (IOException ioe) {
			}
			InstalledApplication[] list = new InstalledApplication[apps.size()];
			apps.copyInto(list);
			decoder.getEnd(16);
			decoder.getEnd(14);
			return list;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Search for the details of an application.
	 * @param id app identifier to get details for
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 * @return application details {@link AppDetails}
	 */
	public synchronized AppDetails getDetails(ApplicationID id)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		// id is not checked here. A null id reaches id.write after writeHeader has already taken a
		// transaction id.
		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_APP_INFO, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, false);
			AppDetails info = new AppDetails(decoder);
			decoder.getEnd(14);
			return info;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Get the list of running applications.
	 * @return list of RunningApplication objects running on the device.
	 * @see RunningApplication
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized RunningApplication[] runningApps()
	throws DataException, IOException, CAMException {
		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_RUNNING_APPS, encoder);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			// false as in launchApplication: the list starts right after the status string.
			checkStatus(decoder, false);
			decoder.getStart(16);
			Vector apps = new Vector();
			int type = decoder.getType();
			try {
				while (type != 16) {
					apps.addElement(new RunningApplication(decoder));
					type = decoder.getType();
				}
			} catch (IOException ioe) {
			}
			RunningApplication[] list = new RunningApplication[apps.size()];
			apps.copyInto(list);
			decoder.getEnd(16);
			decoder.getEnd(14);
			return list;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Get an array of user defined allocation data of an application.
	 * @param id App identifier to get user defined data for
	 * @return app user defined data
	 * @throws NullPointerException
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException
	 */
	public synchronized String[] getUserDefinedData(ApplicationID id)
	throws DataException, IOException, CAMException {

		DataEncoder encoder;
		int transId;
		DataDecoder decoder;
		String[] dataArray;

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_GET_USER_DEFINED_DATA, encoder);
			encoder.putStart(15, "app_identifier");
			id.write(encoder);
			encoder.putEnd(15, "app_identifier");
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getStart(16);
			Vector array = new Vector();
			int type = decoder.getType();
			// Each entry is read as a plain string. The loop ends and errors are handled the same
			// way as in installedApps.
			try {
				while (type != 16) {
					array.addElement(decoder.getString(10));
					type = decoder.getType();
				}
			} catch (IOException ioe) {
			}
			decoder.getEnd(16);
			dataArray = new String[array.size()];
			array.copyInto(dataArray);
			decoder.getEnd(14);
			return dataArray;

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}

	/**
	 * Check that a requested resource is available on the device.
	 * Successful return means that resource is available,
	 * otherwise {@link CAMException} is thrown.
	 * @param validationId id of the validation
	 * @param type type
	 * {@link #RESOURCE_TYPE_DLL}
	 * {@link #RESOURCE_TYPE_SAPI}
	 * @param dependencyName the dependency name
	 * @param version the version to compare with the internal version of the
	 * resource
	 * @throws DataException
	 * @throws IOException
	 * @throws CAMException Responded when the check fails.
	 * {@link CAMException#NOT_FOUND}
	 */
	public synchronized void checkResources(
			long validationId,
			String type,
			String dependencyName,
			String version)
	throws DataException, IOException, CAMException {
		DataEncoder encoder;
		int transId;
		DataDecoder decoder;

		try {
			encoder = new DataEncoder("Conv-BEB");
			transId = writeHeader(METHOD_CHECK_RESOURCES, encoder);
			encoder.put(7, "validation_id", validationId);
			encoder.put(10, "type", type);
			encoder.put(10, "dependency_name", dependencyName);
			encoder.put(10, "version", version);
			encoder.putEnd(14, "event");
			decoder = sendAndReceive(encoder.getData(), transId);
			checkStatus(decoder, true);
			decoder.getEnd(14);

		} catch (DataException de) {
			throw deToIo(de);
		} catch (CAMException ce) {
			throw ceToIo(ce);
		}
	}


	////////////////////////////////////////////////////////////////////////
	//////// PROTECTED METHODS /////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	protected void handleEvent(byte[] data)
	throws IOException {

		CAMListener listener;
		DataDecoder decoder;
		String methodName;
		String uid;
		long appInstance;
		long pid;
		ApplicationData properties;
		Vector states;
		String[] statusArray;

		// Read once into a local because handleEvent is not synchronized. An unsubscribe between
		// the check and the callback cannot turn the call into a null dereference. Without a
		// listener the event is not decoded at all.
		listener = this.listener;
		if (listener == null) {
			return;
		}
		decoder = new DataDecoder("Conv-BEB", data, 0, data.length);
		decoder.getStart(14);
		methodName = decoder.getString(13);
		// Events with other names are ignored once the name has been read.
		if (METHOD_STATUS_NOTIFICATION.equalsIgnoreCase(methodName)) {
			uid = decoder.getString(10);
			appInstance = decoder.getInteger(7);
			pid = decoder.getInteger(7);
			// Only the properties block converts DataException. The surrounding reads throw
			// IOException directly.
			try {
				decoder.getStart(15);
				properties = new ApplicationData(decoder);
				decoder.getEnd(15);
			} catch (DataException de) {
				throw CAMConnection2.deToIo(de);
			}
			// The listener is called before the trailing list is read, so an error in that list
			// comes after the callback has already run.
			listener.notifyAppStatus(uid, appInstance, pid, properties);
			states = new Vector();
			decoder.getStart(16);
			int type = decoder.getType();
			try {
				while (type != 16) {
					states.addElement(
							decoder.getString(10));
					type = decoder.getType();
				}
			} catch (IOException ioe) {
			}
			statusArray = new String[states.size()];
			states.copyInto(statusArray);
			decoder.getEnd(16);
		}
	}

	/**
	 * Ids run 1 to 65535 and then wrap to 0. At 65535 the increment gives 65536, which exceeds
	 * MAX_TRANS_ID and becomes 0. Starting from the field's initial 0, the first id is 1.
	 */
	protected synchronized int getTransactionId() {
		transactionId++;
		if (transactionId > MAX_TRANS_ID) {
			transactionId = 0;
		}
		return transactionId;
	}

	/**
	 * Opens the "event" block and leaves it open. Every caller must close it with putEnd(14,
	 * "event") after its own fields. The returned id is what sendAndReceive matches the reply
	 * against.
	 */
	protected int writeHeader(String operationName, DataEncoder encoder)
	throws IOException {
		int transId;

		transId = getTransactionId();
		encoder.putStart(14, "event");
		encoder.put(13, "name", operationName);
		encoder.put(5, "trans_id", transId);
		return transId;
	}


	////////////////////////////////////////////////////////////////////////
	//////// PRIVATE METHODS ///////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	private static final void checkStatus(
			DataDecoder decoder,
			boolean handleError)
	throws DataException, CAMException, IOException {

		String status;
		String resultMessage;

		// The status string always comes first in a reply. When handleError is true, a second
		// string follows. It is read even on success, so the decoder lands on the payload; passing
		// the wrong flag shifts every later read by one field.
		status = decoder.getString(10);

		resultMessage = status;
		if (handleError) {
			resultMessage = decoder.getString(10);
		}
		if (!STATUS_OK.equalsIgnoreCase(status)) {
			// The message is the status string, or the reply's second string when handleError is
			// true.
			throw new CAMException(resultMessage);
		}
	}

	/**
	 * Get accepts ten states and Set accepts seven. Installed, Uninstalled and Updated are allowed
	 * only for Get, and Exited, Crashed and DetailsUpdated are rejected for both. Operation names
	 * are matched case-sensitively, and any other operation returns false.
	 */
	private static final boolean checkApplicationStatus(String operation, String appStatus) {
		
		if ("Get".equals(operation)) {
			if (APP_STATUS_SUSPENDED.equals(appStatus) || 
				APP_STATUS_RESUMED.equals(appStatus)   || 
				APP_STATUS_SWITCHED_TO_BACKGROUND.equals(appStatus) ||
				APP_STATUS_SWITCHED_TO_FOREGROUND.equals(appStatus) ||
				APP_STATUS_LAUNCHED.equals(appStatus)  ||
				APP_STATUS_INSTALLED.equals(appStatus) ||
				APP_STATUS_UNINSTALLED.equals(appStatus) ||
				APP_STATUS_UPDATED.equals(appStatus)    ||
				APP_STATUS_RUNNING.equals(appStatus)    ||
				APP_STATUS_INSTANCE_UPDATED.equals(appStatus)
				){
				return true;
			}
		}
		else if ("Set".equals(operation)) {
			if (APP_STATUS_SUSPENDED.equals(appStatus) || 
				APP_STATUS_RESUMED.equals(appStatus)   || 
				APP_STATUS_SWITCHED_TO_BACKGROUND.equals(appStatus) ||
				APP_STATUS_SWITCHED_TO_FOREGROUND.equals(appStatus) ||
				APP_STATUS_LAUNCHED.equals(appStatus)  ||
				APP_STATUS_RUNNING.equals(appStatus)    ||
				APP_STATUS_INSTANCE_UPDATED.equals(appStatus)
				){
				return true;
			}
		}
		// invalid case
		return false;
	}

	/**
	 * Only the string form of de is kept in the message. The DataException itself is not attached.
	 */
	private static final IOException deToIo(DataException de) {
		return new IOException("Message error: " + de);
	}

	/**
	 * The CAM error code survives only inside the IOException text, through ce's string form.
	 */
	private static final IOException ceToIo(CAMException ce) {
		return new IOException("CAM error: " + ce);
	}
}
