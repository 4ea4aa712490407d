package com.nokia.mid.appl.sa.io.call.handling;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.call.CallContact;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Call handling client implementation for S40 platform.
 * This class uses other call handling classes:
 * <code>CallHandlingListener</code>, <code>VmbxInfo</code> and <code>CallHandlingException</code>.
 *
 * @see CallHandlingListener
 * @see VmbxInfo
 * @see CallHandlingException
 */
public class CallHandlingConnection extends ServiceConnectionS40Codec {

    public static final String URI = "localmsg://nokia.call-handling";
    public static final String VERSION = "2.0"; ///< VERSION string.

    // Call types
    public static final byte CS_CALL = 0x01; ///< Media / CS based call.
    public static final byte IETF_VOIP_CALL = 0x02; ///< IETF VoIP call.
    public static final byte PROPIETARY_CALL = 0x03; ///< Proprietary VoIP call (not IETF).
    /**
     * createCall accepts call types only as the contiguous range CS_CALL..NORMAL_CALL
     * (0x01..0x04). A new type outside that range must also widen the check in createCall.
     */
    public static final byte NORMAL_CALL = 0x04; ///< Normal call.

    // private member definition
    private final String vendorID; ///< Signifies the vendor that is using this connection.
    /**
     * While null, handleEvent drops every event undecoded. It is set only after
     * subscribeNotifications succeeds, and cleared by unsubscribeNotifications and close.
     */
    private volatile CallHandlingListener listener = null;
    // Events
    public static final String CALL_STATUS_SUBSCRIBE = "CallStatusSubscribe";
    public static final String CALL_STATUS_NOTIFY = "CallStatusNotify";
    public static final String VMBX_INFO_NOTIFY = "VmbxInfoNotify";
    // Methods
    public static final String CREATE_CALL = "CreateCall";
    public static final String END_CALL = "EndCall";
    public static final String GET_VMBX_INFO = "GetVmbxInfo";
    public static final String VOICEMAIL_UI_ON = "VoicemailUIOn";
    public static final String VOICEMAIL_UI_OFF = "VoicemailUIOff";
    public static final String MWI_GET = "MWIGet";
    public static final String MWI_SET = "MWISet";

    /**
     * These are the event names handed to the base connection. handleEvent dispatches exactly
     * these two and logs and drops any other name.
     */
    private final static String[] EVENTS = { CALL_STATUS_NOTIFY, VMBX_INFO_NOTIFY };
    private static int nextTransId = 1;

    /**
     * OpenConnection with the call handling proxy SDK using the Call Handling URI.
     * If connection failes, IOException is thrown i.e the Caller needs to use
     * try{}catch{} to catch the Exception
     * @param vendorID vendor name of the application.
     * @return CallHandlingConnection
     * @throws IOException is thrown if the connection fails
     * @throws NullPointerException if vendorID == null
     */
    public static CallHandlingConnection openConnection(String vendorID)
                                    throws IOException {
        Log.note("[CallHandlingConnection.openConnection] called");
        // Checked here so a null vendorID fails before any base constructor runs. The private
        // constructor checks again only after super().
        if (vendorID == null)
            throw new NullPointerException(
                "CallHandlingConnection.openConnection: vendorID cannot be null");

        CallHandlingConnection instance = new CallHandlingConnection(
                                                                    vendorID);
        // If open throws IOException, the instance is never returned to the caller.
        instance.open();
        return instance;

    }

    /**
     * Constructor. @see <code>openConnection()</code>.
     * @param vendorID vendor name of the application.
     */
    private CallHandlingConnection(String vendorID) {
        super(URI, VERSION, EVENTS);
        // super() must come first in Java, so this check can only follow it.
        if (vendorID == null)
            throw new NullPointerException(
                "CallHandlingConnection.CallHandlingConnection: vendorID cannot be null");
        this.vendorID = vendorID;
    }

    /**
     * Subscribe for notifications from the Call Handling service.
     * Notifications must be subscribed when the application wants to receive call status and voicemail notification.
     * The method throws IOException if there is an error
     * while subscribing to Notifications
     *
     * @param listener          the client listener
     * @throws NullPointerException if listener is null
     * @throws IOException is thrown if there is an error while subscribing to Notification.
     * @throws CallHandlingException if the service returns an error status
     * @see #unsubscribeNotifications
     */
    public synchronized void subscribeNotifications(CallHandlingListener listener)
            throws NullPointerException, IOException,
            CallHandlingException {
        if (listener == null)
            throw new NullPointerException(
                    "CallHandlingConnection.subscribeNotifications(): listener cannot be null");

        // The listener is stored last. If either request throws, the previous listener (or null)
        // stays in place.
        subscribeRequest(true);

        // The returned VmbxInfo is discarded. The call matters for its request, and a non-OK
        // status still throws here.
        getVmbxInfo();

        this.listener = listener;
    }

    /**
     * Unsubscribes the Notification from the service that was initially subscribed.
     * The method throws IOException if there was an error while unsubcribing to Notification
     *
     * @throws IOException is thrown if there is an error while unsubscribing to Notification.
     * @throws CallHandlingException if the service returns an error status
     * @see #subscribeNotifications
     */
    public synchronized void unsubscribeNotifications() throws IOException,
            CallHandlingException {
        // The listener is cleared only after both requests succeed. On an exception, notifications
        // keep reaching the old listener.
        subscribeRequest(false);

        getVmbxInfo();

        listener = null;
    }

    /**
     * Create the call with given Destination Address.
     * A CS_CALL requires the callee to have a non-empty uuie.
     *
     * @param   callType call type as defined in the class.
     * @param   callee the contact to call.
     * @return  call_id created.
     * @throws  IllegalArgumentException if the call type is illegal or a CS call has no uuie.
     * @throws  NullPointerException if callee == null, should not be null.
     * @throws  CallHandlingException
     * @throws  IOException
     * @see     #endCall
     *
     */
    public synchronized int createCall(byte callType, CallContact callee)
            throws IllegalArgumentException, NullPointerException,
            IOException, CallHandlingException {
        // The connection state is checked before the arguments, so a closed connection fails
        // first.
        checkConnected();
        if (callee == null)
            throw new NullPointerException(
                    "CallHandlingConnection.createCall(): callee object must not be null");

        if ((callType < CS_CALL) || callType > NORMAL_CALL)
            throw new IllegalArgumentException(
                    "CallHandlingConnection.createCall(): illegal call type");

        // A CS call needs a non-null, non-empty uuie. Other call types may pass an empty one.
        if ((callType == CS_CALL) && ((callee.getUuie() == null) || (callee.getUuie().length == 0)))
            throw new IllegalArgumentException(
                    "CallHandlingConnection.createCall(): CS based call must have uuid specified");

        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, CREATE_CALL, vendorID);
            encoder.put(2, "call_type", callType);
            encoder.putStart(15, "create_call_req_data");
            // A uid of 0 is treated as unset and left out of the request.
            if (callee.getUid() != 0) {
                encoder.put(
                        7,
                        "uid",
                        callee.getUid());
            }
            if (callee.getAddress() != null) {
                encoder.put(
                        10,
                        "dest_address",
                        callee.getAddress());
            }
            // For non-CS calls an empty uuie is still written, with length 0.
            if (callee.getUuie() != null) {
                encoder.put("uuie", callee.getUuie(), callee.getUuie().length);
            }
            if (callee.getDisplayName() != null) {
                encoder.put(
                        10,
                        "display_name",
                        callee.getDisplayName());
            }
            if (callee.getContactImage() != null) {
                encoder.put(
                        "contact_image",
                        callee.getContactImage(),
                        callee.getContactImage().length);
            }
            // Blocks are closed innermost first: the create_call_req_data block, then the event
            // block opened in writeMessageHeader.
            encoder.putEnd(15, "create_call_req_data");
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            // writeRequestError always rethrows, so the send below never runs with a null msg.
            writeRequestError(CREATE_CALL, ex);
        }

        try {
            DataDecoder reader = sendAndReceive(msg, transId);
            // Reply fields are read in wire order: status, a skipped string, call id, end. The
            // status is checked only after the whole reply is consumed.
            String status = reader.getString(10);
            reader.getString(10);
            // The decoded integer is narrowed to int for the returned call id.
            int callId = (int) reader.getInteger(2);
            reader.getEnd(14);
            checkStatus(status);
            return callId;
        } catch (IOException e) {
            throw new IOException(
                    "CallHandlingConnection: CreateCall failed, " + e);
        }
    }

    /**
     * To end call once the call is established.
     *
     * @param   call_id    call id for which request has to be made to end the call.
     * @throws  CallHandlingException
     * @throws  IOException
     * @see     #createCall
     */
    public synchronized void endCall(int call_id)
            throws IllegalArgumentException, NullPointerException,
            IOException, CallHandlingException {
        checkConnected();

        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, END_CALL, vendorID);
            // call_id is sent as given, with no local range check.
            encoder.put(
                    2,
                    "call_id",
                    call_id);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(END_CALL, ex);
        }

        sendAndReceive(END_CALL, msg, transId);
    }

    /**
     * Function to get the number of messages in Voice MailBox and its number.
     * The VmbxInfo instance contains the information
     * about Voice Mail Box Number
     * @throws  CallHandlingException
     * @throws  IOException
     * @return VmbxInfo instance
     */
    public synchronized VmbxInfo getVmbxInfo() throws IOException,
            CallHandlingException {
        checkConnected();
        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, GET_VMBX_INFO, vendorID);
            // notify_support is always sent as true here, whoever calls this method.
            encoder.put(
                    0,
                    "notify_support",
                    true);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(GET_VMBX_INFO, ex);
        }
        VmbxInfo dda = null;

        try {
            Log.note("[CallHandlingConnection.getVmbxInfo()] inside try");
            DataDecoder reader = sendAndReceive(msg, transId);
            Log.note("[CallHandlingConnection.getVmbxInfo()] sendAndReceive(msg, transId) ");
            String status = reader.getString(10);
            String vendorId = reader.getString(11);
            Log.note("[CallHandlingConnection.getVmbxInfo()]vendorId: " + vendorId);
            // The status is checked before the body is parsed. On an error status no VmbxInfo is
            // built and the end marker is not read.
            checkStatus(status);
            dda = new VmbxInfo(reader);
            reader.getEnd(14);
        } catch (DataException e) {
            throw new IOException(
                "CallHandlingConnection.getVmbxInfo(): GetVmbxInfo failed, "
                                                    + e);
        }
        return dda;
    }

    /**
     * Launches the Voice mail UI view.
     *
     * @throws CallHandlingException
     * @throws IOException
     */
    public synchronized void voicemailUIOn() throws IOException,
            CallHandlingException {
        checkConnected();
        byte[] msg = null;
        short transId = 0;
         try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, VOICEMAIL_UI_ON, vendorID);
            // The request carries only the header; there are no payload fields.
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(VOICEMAIL_UI_ON, ex);
        }

        sendAndReceive(VOICEMAIL_UI_ON, msg, transId);

    }

    /**
     * Exits Voicemail view.
     *
     * @param shortcut_launching value sent as the shortcut_launching flag of the request.
     * @throws CallHandlingException
     * @throws IOException
     */
    public synchronized void voicemailUIOff(boolean shortcut_launching)
            throws IOException, CallHandlingException {
        checkConnected();
        byte[] msg = null;
        short transId = 0;
         try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, VOICEMAIL_UI_OFF, vendorID);
            encoder.put(0, "shortcut_launching",
                                            shortcut_launching);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(VOICEMAIL_UI_OFF, ex);
        }

        sendAndReceive(VOICEMAIL_UI_OFF, msg, transId);

    }

    /**
     * Get the message waiting indicator for voicemail.
     *
     * @param   sim_index not used in the request.
     * @throws  CallHandlingException
     * @throws  IOException
     * @return  boolean
     */
    public synchronized boolean getMessageWaitingStatus(
                                                       boolean sim_index)
                                        throws IOException,
                                               CallHandlingException {
        checkConnected();
        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, MWI_GET, vendorID);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(MWI_GET, ex);
        }
        // Every failure path throws, so this initial false is never returned as a result of an
        // error.
        boolean status = false;
        try {
            DataDecoder reader = sendAndReceive(msg, transId);
            String response = reader.getString(10);
            reader.getString(10);
            // The boolean is read before checkStatus, so the reply must carry it even when the
            // status is not OK.
            status = reader.getBoolean();
            reader.getEnd(14);
            checkStatus(response);
        } catch (IOException e) {
            throw new IOException(
                    "CallHandlingConnection: MWIGet failed, " + e);
        }

        return status;
    }

    /**
     * Set the Voicemail Message Waiting Indicator
     *
     * @param msg_count message waiting count to set.
     * @throws CallHandlingException
     * @throws IOException
     * @return the status string of the response
     */
    public synchronized String setMessageWaitingStatus(int msg_count)
            throws NullPointerException, IOException,
            CallHandlingException {
        checkConnected();
        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, MWI_SET, vendorID);
            encoder.put(
                    2,
                    "message_waiting_count",
                    msg_count);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(MWI_SET, ex);
        }

        String response = null;
        try {
            DataDecoder reader = sendAndReceive(msg, transId);
            // This status is returned without checkStatus. A non-OK reply reaches the caller as a
            // string rather than as a CallHandlingException.
            response = reader.getString(10);
            reader.getString(11);
            reader.getEnd(14);
        } catch (IOException e) {
            throw new IOException(
                    "CallHandlingConnection: MWISet failed, " + e);
        }

        return response;
    }

    /**
     * Enables or disables call status notifications at the service.
     *
     * @param enabled
     * @throws IOException
     * @throws CallHandlingException
     */
    public void subscribeRequest(boolean enabled) throws IOException,
            CallHandlingException {
        // Unlike the other request methods this one is not synchronized. subscribeNotifications
        // and unsubscribeNotifications call it while holding the lock.
        checkConnected();
        byte[] msg = null;
        short transId = 0;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            transId = writeMessageHeader(encoder, CALL_STATUS_SUBSCRIBE,
                    vendorID);
            encoder.put(
                    0,
                    "notify_support",
                    enabled);
            encoder.putEnd(14, "event");
            msg = encoder.getData();
        } catch (IOException ex) {
            writeRequestError(CALL_STATUS_SUBSCRIBE, ex);
        }

        sendAndReceive(CALL_STATUS_SUBSCRIBE, msg, transId);
    }

    /**
     * Closes this <code>CallHandlingConnection</code> and drops the listener.
     */
    public void close() {
        super.close();
        // The listener is cleared after the base connection is closed, so later events are
        // dropped.
        listener = null;
    }

    /**
     * Sends message and waits for response
     * @param method name of the request
     * @param msg
     * @param transId transaction ID
     * @throws IOException
     */
    private synchronized void sendAndReceive(String method,
            byte[] msg, long transId) throws IOException,
            CallHandlingException {
        Log.note("[CallHandlingConnection.sendAndReceive]");
        try {
            // The short transaction id was widened to long with its sign kept, e.g. -25536 stays
            // -25536.
            DataDecoder reader = sendAndReceive(msg, transId);
            parseBasicResponse(reader);
        } catch (DataException e) {
            // The method name is added to the message. A CallHandlingException from
            // parseBasicResponse passes through unwrapped.
            throw new IOException("CallHandlingConnection: " + method + " failed, " + e);
        }
    }

    /**
     *
     * @param reader
     * @throws IOException
     * @throws DataException
     */
    private final void parseBasicResponse(DataDecoder reader) throws IOException,
            DataException, CallHandlingException {
        Log.note("[CallHandlingConnection.parseBasicResponse]");
        // This is the shared reply shape for requests without result data: status, vendor string,
        // end. The status is checked only after the end marker.
        String status = reader.getString(10);
        reader.getString(11);
        reader.getEnd(14);
        checkStatus(status);
    }

    /**
     *
     * @param decoder contains parameters with their values
     * @throws IOException
     */
    private final void parseCallStatusNotification(
                                                DataDecoder decoder)
            throws IOException {
        CallHandlingListener l = listener;
        if (l != null) {
            // The call id is read before the status; the order must match the notification layout.
            int id = (int) decoder.getInteger(2);
            int status = (int) decoder.getInteger(2);
            l.callStatusChanged(id, status);
        }
    }

    /**
     *
     * @param decoder
     * @throws IOException
     * @throws DataException
     */
    private final void parseVmbxNotification(DataDecoder decoder)
            throws IOException, DataException {
        Log.note("[CallHandlingConnection.parseVmbxNotification] -->");
        CallHandlingListener l = listener;
        if (l != null) {
            l.vmbxStatusChanged(new VmbxInfo(decoder));
        }
    }

    /**
     *
     * @param data contains parameters with their values
     * @throws IOException
     */
    protected void handleEvent(byte[] data) throws IOException {
        // Without a listener the payload is not decoded at all.
        if (listener == null)
            return;

        DataDecoder decoder = new DataDecoder("Conv-BEB", data, 0,
                data.length);
        DataDecoder event = null;
        event = decoder;
        event.getStart(14);
        // Event name first, then one string that is skipped, then the event-specific fields.
        String eventName = event.getString(13);
        event.getString(10);
        Log.note("[CallHandlingConnection.handleEvent] received "
                + eventName + " event");
        // Names are matched case-insensitively.
        if (CALL_STATUS_NOTIFY.equalsIgnoreCase(eventName)) {
            parseCallStatusNotification(event);
        } else if (VMBX_INFO_NOTIFY.equalsIgnoreCase(eventName)) {
            try {
                Log.note("[CallHandlingConnection.handleEvent] inside VMBX_INFO_NOTIFY");
                parseVmbxNotification(event);
            } catch (DataException e) {
                // A malformed voicemail notification is logged and swallowed. The end marker is
                // still read below.
                Log.note("[CallHandlingConnection.handleEvent] exception occured when upon calling parseVmbxNotification(reader)");
            }
        } else {
            Log.note("[CallHandlingConnection.handleEvent] call handling server sent an unknown method "
                    + "\'" + eventName + "\'");
            // Unknown events return without reading the end marker.
            return;
        }
        event.getEnd(14);
    }

    /**
     * Checks the status from the transaction reply
     */
    private final static void checkStatus(String status)
            throws CallHandlingException {
        // The comparison ignores case. A null status is not OK and maps to OTHER_ERROR.
        if (!"OK".equalsIgnoreCase(status))
            throw new CallHandlingException(status, null);
    }

    private short writeMessageHeader(DataEncoder encoder,
                            String eventName, String vendorId)
            throws IOException {
        // Every request starts with this event block. The callers must close it with putEnd on the
        // same code.
        encoder.putStart(14, "event");
        encoder.put(
                13,
                "name",
                eventName);
        long transactionId = getNextTransactionId();
        // The id is truncated to 16 bits, e.g. 65537 is sent as 1 and 40000 as -25536.
        encoder.put(
                5,
                "trans_id",
                (short)transactionId);
        encoder.put(
                11,
                "vendor_id",
                vendorId);
        // The same truncated value is returned, so the id awaited by sendAndReceive matches the
        // one sent.
        return (short)transactionId;
    }

    private final void writeRequestError(String request,
                                                    IOException e)
            throws IOException {
        Log.error(
                "[CallHandlingConnection.writeRequestError] Failed to create "
                        + request + " request", e);
        // This always rethrows the original exception after logging it, so callers never continue
        // past it.
        throw e;
    }
}
