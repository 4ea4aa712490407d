package com.nokia.mid.appl.sa.io.call.handling;

/**
 * CallHandlingListener is the interface that must be implemented inorder to use callback mechanism.
 * In case notification support was subscribed through <code>CallHandlingConnection.subscribeNotifications()</code>,
 * the application should implement this listener interface in order to receive the notifiers.
 */
public interface CallHandlingListener {
    // CallStatusInfo call status
    /**
     * Indicates the status of the call when there is an incoming call notification.
     */
    public static final int INCOMING_CALL = 1;
    /**
     * Indicates the status of the call when a call is being set up by some other UI component.
     */
    public static final int SETUP_OUTGOING_CALL = 2;
    /**
     * Indicates the status of the call when remote party is being alerted for an incoming call notification.
     */
    public static final int REMOTE_ALERTING_OUTGOING_CALL = 3;
    /**
     * Indicates the status of the call when there is an active call between remote parties.
     */
    public static final int CALL_ACTIVE = 4;
    /**
     * Indicates the status of the call when the call has been put on hold.
     */
    public static final int CALL_HELD = 5;
    /**
     * Indicates the status of the call when the call is terminated.
     */
    public static final int CALL_TERMINATED = 6;

    /**
     * Receives incoming call status information.
     * Received after <code>CallHandlingConnection.subscribeNotifications()</code> has been called with this application.
     * @param callId call id of the call.
     * @param status status code of the call (one of the defined constants in CallHandlingListener).
     */
    public abstract void callStatusChanged(int callId, int status);

    /**
     * Receives voicemailbox information.
     * Received after {@link CallHandlingConnection#subscribeNotifications} has been called with this application.
     * @param status instance containing the vmbx information {@link VmbxInfo}.
     */
    public abstract void vmbxStatusChanged(VmbxInfo status);
}
