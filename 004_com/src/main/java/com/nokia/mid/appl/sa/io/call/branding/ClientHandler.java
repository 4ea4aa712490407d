/*
 * Lists the answers a CallBrandingConnection asks for: one method per ui_mode query, plus one each
 * for IMOperation, GetContact, AttemptCreateCall and AttemptEndCall. Any method may throw
 * CallBrandingException, and the connection sends its status string back instead of OK.
 */
package com.nokia.mid.appl.sa.io.call.branding;

import com.nokia.mid.appl.sa.io.call.CallContact;

public interface ClientHandler {

    /**
     * Values that getSupportedCallType can return. The connection omits supported_call_type when
     * the value is 0.
     */
    byte CS_BASED_CALL = 0x01;
    byte IETF_VOIP_BASED_CALL = 0x02;
    byte PROPRIETARY_SIGNALING_CALL = 0x03;

    int getSupportedCallType() throws CallBrandingException;
    boolean getCallHoldCapability() throws CallBrandingException;
    boolean getCallTransferCapability() throws CallBrandingException;
    boolean getVideoCallCapability() throws CallBrandingException;
    boolean getPhoneCallCapability() throws CallBrandingException;
    String getOptionCallText() throws CallBrandingException;
    /**
     * width and height come from the request's image_size. The returned bytes are written as
     * graphics, and a null return writes nothing.
     */
    byte[] getCallLogIcon(int width, int height) throws CallBrandingException;
    byte[] getWatermark(int width, int height) throws CallBrandingException;
    byte[] getOutgoingCallIcon(int width, int height) throws CallBrandingException;
    String getOutgoingCallText() throws CallBrandingException;
    byte[] getIncomingCallIcon(int width, int height) throws CallBrandingException;
    String getIncomingCallText() throws CallBrandingException;
    byte[] getActiveInCallIcon(int width, int height) throws CallBrandingException;
    byte[] getWaitingInCallIcon(int width, int height) throws CallBrandingException;
    byte[] getHeldInCallIcon(int width, int height) throws CallBrandingException;
    byte[] getRemoteAlertingInCallIcon(int width, int height) throws CallBrandingException;
    byte[] getDisconnectingInCallIcon(int width, int height) throws CallBrandingException;
    Function[] getIncomingCallOptions() throws CallBrandingException;
    Function[] getInCallOptions() throws CallBrandingException;
    Function[] getSupplementaryService() throws CallBrandingException;
    void handleIMOperation(int callId, int imMode, long uid) throws CallBrandingException;
    /**
     * address and uuie may each be null when the request omitted them. Returning null yields an
     * empty get_contact_resp_data list.
     */
    CallContact getContact(String address, byte[] uuie) throws CallBrandingException;
    void callCreationAttempt(long uid, String address, String number) throws CallBrandingException;
    void callTerminationAttempt(int callId) throws CallBrandingException;
}
