/*
 * Client for the "profile" service. Each request method builds a message with ConvBEBWriter, sends
 * it through sendAndReceive and parses the reply with ConvBEBReader into Profile, CallGroup or
 * string results. Every request starts with writeMessageHeader, writes its arguments and closes
 * with endStruct before the bytes are sent. Most replies pass through checkStatus before their
 * body is read, and any ConvBEBException met while parsing is rethrown as ProfilesException. The
 * request methods are synchronized, so on one instance they run one at a time. getProfiles stores
 * its list in a field that getActiveProfile then scans, and subscribe sets the listener that
 * handleEvent notifies.
 */
package com.nokia.mid.appl.sa.io.profiles;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Vector;

public class ProfilesConnection extends ServiceConnection2 {

    /**
     * Passed to lookupService in the constructor, together with VERSION.
     */
    private final static String SERVICE_NAME = "profile";

    private final static String VERSION = "1.0";

    private final static String GET_CAPABILITY = "GetCapability";

    private final static String GET_PROFILES = "GetProfiles";

    private final static String GET_CALL_GROUPS = "GetCallGroups";

    private final static String READ_PROFILE = "ReadProfile";

    private final static String MODIFY_PROFILE = "ModifyProfile";

    private final static String ACTIVATE_PROFILE = "ActivateProfile";

    private final static String SUBSCRIBE_FOR_PROFILE_CHANGE = "SubscribeForProfileChange";

    private final static String PROF_CHANGED_NOTIFICATION = "ProfChangedNotification";

    /**
     * Event names handed to the base class constructor; the only entry is the profile change
     * notification.
     */
    private final static String[] EVENTS = {
        PROF_CHANGED_NOTIFICATION
    };

    /**
     * Set or cleared by subscribe and read by handleEvent; while it is null, incoming events are
     * dropped without being parsed.
     */
    private ProfileChangeListener listener;

    /**
     * Replaced by each getProfiles call and scanned by getActiveProfile, so it always holds the
     * list from the most recent call.
     */
    private Vector profiles;


    /**
     * The constructor is protected, so callers outside the package and subclasses get an instance
     * here. The service lookup happens during construction, and open is called before the
     * connection is returned.
     */
    public static ProfilesConnection openConnection() throws IOException {
        ProfilesConnection connection = new ProfilesConnection();
        connection.open();
        return connection;
    }

    /**
     * lookupService runs during construction, so an IOException from it stops creation before open
     * is ever called.
     */
    protected ProfilesConnection() throws IOException {
        super(null, VERSION, EVENTS);
        lookupService(SERVICE_NAME, VERSION);
    }

    protected void open() throws IOException {
        super.open();
    }

    public void close() {
        super.close();
    }

    /**
     * Sends a GetProfiles request with no arguments. It returns one Profile per "profile_data"
     * entry, with only index, name and active set, and also stores that Vector in the profiles
     * field.
     */
    public synchronized Vector getProfiles() throws IOException, ProfilesException {

        String methodName = GET_PROFILES;
        Object arg = null;

        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.endStruct();

        byte[] request = writer.getData();
        ConvBEBReader reader = sendAndReceive(request, id);
        checkStatus(reader);

        // Assigned before parsing starts, so if a ConvBEBException occurs partway, the field keeps
        // the entries read up to that point.
        profiles = new Vector();

        try {
            Element element = reader.readElement("profiles", 15);
            // peekElement inspects the next element without consuming it, so the loop can stop on
            // a closing or differently named element and leave it for the reads after the loop.
            element = reader.peekElement();
            // The loop ends at an element of type -2 or at one not named "profile_data"; with an
            // empty list the first peek already ends it, and an empty Vector is returned.
            while (element.getType() != -2 && element.getName().equalsIgnoreCase("profile_data")) {
                Profile profile = new Profile();

                element = reader.readElement("profile_data", 15);

                // Each entry is read as profile_index, profile_name and active, in that order,
                // followed by its closing profile_data; readElement is given the expected name and
                // type at each step.
                int index = reader.readElement("profile_index", 2).getByteValue();
                String name = reader.readElement("profile_name", 11).getWStringValue();
                boolean active = reader.readElement("active", 0).getBooleanValue();

                element = reader.readElement("profile_data", -2);

                profile.setIndex(index);
                profile.setName(name);
                profile.setActive(active);

                profiles.addElement(profile);

                element = reader.peekElement();
            }

            // Consumes the closing element of the list and then that of the whole reply.
            element = reader.readElement("profiles", -2);
            element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }

        return profiles;
    }

    /**
     * Returns capabilities for a specific Profile.
     *
     * @param profileIndex index of the profile
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized Profile getCapability(int profileIndex) throws IOException, ProfilesException {

        String methodName = GET_CAPABILITY;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.writeByte("profile_index", (byte) profileIndex);

        writer.endStruct();

        byte[] request = writer.getData();
        // The returned Profile carries only this index and the two capability arrays; every other
        // field keeps its default.
        Profile profile = new Profile();
        profile.setIndex(profileIndex);
        
        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);
        checkStatus(reader);

        try {
            // Both lists are read with getArray(10) and cast to String[]; read_only is expected
            // before read_write.
            profile.setReadOnlyCapability((String[]) reader.readElement("read_only", 16).getArray(10));
            profile.setReadWriteCapability((String[]) reader.readElement("read_write", 16).getArray(10));

            Element element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }

        return profile;

    }

    /**
     * Returns all call groups reported by the service.
     *
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized Vector getCallGroups() throws IOException, ProfilesException {

        String methodName = GET_CALL_GROUPS;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.endStruct();

        byte[] request = writer.getData();
        Vector callGroups = new Vector();

        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);
        checkStatus(reader);

        try {
            Element element = reader.readElement("call_groups", 16);

            // Counts every element the loop visits, including those that are not call groups, and
            // is used only for the log line.
            int i = 0;
            element = reader.readElement();

            // Reads one element at a time until it meets one of type -2 or one named
            // "call_groups", either of which ends the list.
            while (!(element.getType() == -2 || element.getName().equalsIgnoreCase("call_groups"))) {

                // Only elements of type 14 named "call_group" produce a CallGroup; any other
                // element is passed over, consuming just that single element.
                if (element.getType() == 14 && element.getName().equalsIgnoreCase("call_group")) {
                    CallGroup group = new CallGroup();

                    // Inside a group the fields are read as index and then name, followed by the
                    // group's closing element.
                    int index = reader.readElement("index", 5).getUShortValue();
                    String name = reader.readElement("name", 11).getWStringValue();

                    element = reader.readElement("call_group", -2); /* is set of name/values end */

                    group.setIndex(index);
                    group.setName(name);
                    callGroups.addElement(group);
                }
                i++;
                element = reader.readElement();

            }

            Log.note("[ProfilesConnection.getCallGroups] number of groups = " + i);

            element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }

        return callGroups;

    }

    /**
     * Returns the profile with the given index. Does NOT return capabilities
     *
     * @param profileIndex index of the profile
     * @return Profile
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized Profile readProfile(int profileIndex) throws IOException, ProfilesException {

        String methodName = READ_PROFILE;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.writeByte("profile_index", (byte) profileIndex);

        writer.endStruct();

        byte[] request = writer.getData();
        Profile profile = null;

        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);
        checkStatus(reader);

        try {

            // parseProfile consumes the whole profile_params block; the index comes from the
            // request argument, because parseProfile never sets it.
            profile = parseProfile(reader);
            profile.setIndex(profileIndex);

            Element element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }
        return profile;
    }

    /**
     * @param profileIndex index of the profile
     * @param vibrationEnabled if true, vibration enabled.
     * @param ringtoneVolume volume of the ringtone
     * @return null on success, otherwise the reported modify failures
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized String[] modifyProfile(int profileIndex, boolean vibrationEnabled, int ringtoneVolume) throws IOException, ProfilesException {
        String methodName = MODIFY_PROFILE;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.writeByte("profile_index", (byte) profileIndex);

        // Vibration and volume are both sent on every call; this method offers no way to send only
        // one of them.
        writer.startList("modifications");
        writer.writeBoolean("vibration_enabled", vibrationEnabled);
        // Cast to a byte, so a volume of 300 is sent as 44 (300 - 256).
        writer.writeByte("ringtone_volume", (byte) ringtoneVolume);
        writer.endList();

        writer.endStruct();

        byte[] request = writer.getData();
        String modifyFailures[] = null;

        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);

        // Unlike the other requests, this one does not call checkStatus, so a "Failed" or
        // "InvalidParams" status does not throw here; the status is read directly instead.
        try {

            String status = reader.readElement("status", 10).getStringValue();
            // The failures list is read before the status is judged, so the reply must contain it
            // even when the status is OK.
            modifyFailures = (String[]) reader.readElement("modify_failures", 16).getArray(10);


            // For any status other than "OK" (case ignored), the failures array is returned, and
            // it may be empty; "OK" returns null even if the list had entries.
            if ("OK".equalsIgnoreCase(status)) {
                modifyFailures = null; // indicates that it was OK

            }

            Element element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }

        return modifyFailures;
    }

    /**
     * Activates the profile with the given index.
     *
     * @param profileIndex index of the profile
     * @param expiration expiration value sent to the service
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized void activateProfile(int profileIndex, String expiration) throws IOException, ProfilesException {
        String methodName = ACTIVATE_PROFILE;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.writeByte("profile_index", (byte) profileIndex);
        writer.writeString("expiration", expiration);

        writer.endStruct();

        byte[] request = writer.getData();

        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);

        try {

            // checkStatus already turns its own ConvBEBException into a ProfilesException, so the
            // catch below only sees errors from reading the closing "event" element.
            checkStatus(reader);

            Element element = reader.readElement("event", -2);

        } catch (ConvBEBException e) {
            throw new ProfilesException("Message structure is invalid: " + e);
        }

    }

    public synchronized void subscribe(ProfileChangeListener listener, boolean flag) throws IOException, ProfilesException {

        // The listener field changes before the request is sent, so it stays changed even if
        // sending or the status check throws. A false flag clears it whatever listener is passed.
        if (flag) {
            this.listener = listener;
        } else {
            this.listener = null;
        }
        String methodName = SUBSCRIBE_FOR_PROFILE_CHANGE;
        Object arg = null;

        /**
         * Write message
         */
        ConvBEBWriter writer = new ConvBEBWriter();
        short id = writeMessageHeader(writer, methodName);

        /**
         * Write arg
         */
        writer.writeBoolean("subscribe", flag);

        writer.endStruct();

        byte[] request = writer.getData();

        /*
         * Receive reply
         */
        ConvBEBReader reader = sendAndReceive(request, id);
        // Only the status is read from the reply; nothing after it is parsed.
        checkStatus(reader);
    }

    /**
     * Does not take the object lock, unlike the request methods. The event is read as an "event"
     * element of type 14 holding a "name" element of type 13, then its closing element. Whatever
     * name it carries, the listener is then called once.
     */
    public void handleEvent(byte[] message) throws IOException, ConvBEBException {

        if (listener == null) {
            return;
        }

        ConvBEBReader reader = new ConvBEBReader(message);

        Element element = reader.readElement("event", 14);
        element = reader.readElement("name", 13);
        String name = element.getMethodValue();

        element = reader.readElement("event", -2);

        listener.handleProfileChange();
    }

    /**
     * Returns the active profile Does NOT return capabilities
     *
     * @return active Profile
     * @throws IOException
     * @throws ProfilesException
     */
    public synchronized Profile getActiveProfile() throws IOException, ProfilesException {
        Profile activeProfile = null;

        // Makes a fresh round trip and replaces the profiles field; if it throws, no search is
        // done.
        getProfiles();

        if (profiles != null && profiles.size() != 0) {
            for (int i = 0; i < profiles.size(); i++) {
                Profile p = (Profile) profiles.elementAt(i);

                // The first profile flagged active wins. Its full parameters come from a second
                // request, so the returned object is the readProfile result, not the summary
                // entry.
                if (p.isActive()) {

                    return readProfile(p.getIndex());
                }
            }
        }
        // Reached when the list is empty or no entry has active set.
        return null;
    }

    /**
     * Reads a profile_params block whose parameters may arrive in any order and any subset. Each
     * one is matched by name, ignoring case, and unknown names are skipped.
     */
    private Profile parseProfile(ConvBEBReader reader) throws IOException, ConvBEBException {
        Profile profile = new Profile();


        Element element = reader.readElement("profile_params", 15);
        int i = 0;
        element = reader.readElement();
        // The loop stops at the first element of type -2, which has already been consumed, so the
        // caller's next read starts after the block.
        while (element.getType() != -2) {

            String name = element.getName();

            if (name.equalsIgnoreCase("profile_name")) {
                profile.setName(element.getWStringValue());
            } else if (name.equalsIgnoreCase("active")) {
                boolean active = element.getBooleanValue();
                profile.setActive(active);

            } else if (name.equalsIgnoreCase("expiration")) {
                profile.setExpiration(element.getStringValue());

            } else if (name.equalsIgnoreCase("keypad_tones")) {
                profile.setKeypadTone(element.getByteValue());

            } else if (name.equalsIgnoreCase("ringing_type")) {
                profile.setRingingType(element.getStringValue());

            } else if (name.equalsIgnoreCase("ringing_tone")) {
                if (element.getType() == 11) {
                    profile.setRingingTone(element.getWStringValue());
                } else if (element.getType() == 10) { // may also arrive as a plain string
                    profile.setRingingTone(element.getStringValue());
                }

            } else if (name.equalsIgnoreCase("ringing_tone_volume")) {
                profile.setRingingToneVolume(element.getByteValue());

            } else if (name.equalsIgnoreCase("message_alert_type")) {
                profile.setMessageAlertType(element.getStringValue());

            } else if (name.equalsIgnoreCase("message_alert_tone")) {
                profile.setMessageAlertTone(element.getWStringValue());

            } else if (name.equalsIgnoreCase("warning_tone_enabled")) {
                profile.setWarningToneEnabled(element.getBooleanValue());

            } else if (name.equalsIgnoreCase("vibration_enabled")) {
                profile.setVibrationEnabled(element.getBooleanValue());

            } else if (name.equalsIgnoreCase("im_alert_type")) {
                profile.setImAlertType(element.getStringValue());

            } else if (name.equalsIgnoreCase("im_alert_tone")) {
                profile.setImAlertTone(element.getWStringValue());

            } else if (name.equalsIgnoreCase("ptt_voice_status")) {
                profile.setPttVoiceStatus(element.getStringValue());

            } else if (name.equalsIgnoreCase("ptt_notification_type")) {
                profile.setPttNotificationType(element.getStringValue());

            } else if (name.equalsIgnoreCase("ptt_notification_tone")) {
                profile.setPttNotificationTone(element.getWStringValue());

            } else if (name.equalsIgnoreCase("ptt_callback_type")) {
                profile.setPttCallbackType(element.getStringValue());

            } else if (name.equalsIgnoreCase("ptt_callback_tone")) {
                profile.setPttCallbackTone(element.getWStringValue());

            } else if (name.equalsIgnoreCase("light_sequence_enabled")) {
                profile.setLightSequenceEnabled(element.getBooleanValue());

            } else if (name.equalsIgnoreCase("incoming_call_video_enabled")) {
                String incomingCallVideoEnabled;

                // A type 0 element is used directly as a boolean. A type 10 string maps "On" to
                // true and any other text, "Off" included, to false. Any other type leaves the
                // field unchanged.
                if (element.getType() == 0) {
                    profile.setIncomingCallVideoEnabled(element.getBooleanValue());
                } else if (element.getType() == 10) {
                    incomingCallVideoEnabled = element.getStringValue();
                    boolean value = false;
                    if (incomingCallVideoEnabled.equalsIgnoreCase("On")) {
                        value = true;
                    } else if (incomingCallVideoEnabled.equalsIgnoreCase("Off")) {
                        value = false;
                    }
                    profile.setIncomingCallVideoEnabled(value);
                }
            } else if (name.equalsIgnoreCase("incoming_call_video")) {
                profile.setIncomingCallVideo(element.getWStringValue());

            } else if (name.equalsIgnoreCase("application_tone_enabled")) {
                profile.setApplicationToneEnabled(element.getBooleanValue());

            } else if (name.equalsIgnoreCase("email_alert_type")) {
                profile.setEmailAlertType(element.getStringValue());

            } else if (name.equalsIgnoreCase("email_alert_tone")) {
                profile.setEmailAlertTone(element.getWStringValue());

            } else if (name.equalsIgnoreCase("list_end_tone_enabled")) {
                profile.setListEndToneEnabled(element.getBooleanValue());

            } else if (name.equalsIgnoreCase("profile_call_groups")) {

                // The array from getArray(5) is cast to int[] and each value is boxed, so {3, 7}
                // becomes a Vector holding Integer 3 and Integer 7.
                int profile_call_groups[] = (int[]) element.getArray(5);
                Vector call_groups = new Vector();
                for (int j = 0; j < profile_call_groups.length; j++) {
                    call_groups.addElement(new Integer(profile_call_groups[j]));
                }
                profile.setProfileCallGroups(call_groups);
            }

            // Counts every parameter seen, known or not, for the log line only.
            i++;
            element = reader.readElement();

        }

        Log.note("[ProfilesConnection.parseProfile] there were " + i + " parameters");

        return profile;
    }

    /**
     * Opens the request struct and writes the method name and transaction id. The caller must then
     * write its arguments and call endStruct before getData, and must pass the returned id to
     * sendAndReceive.
     */
    private short writeMessageHeader(ConvBEBWriter writer, String methodName) throws IOException {
        // Runs before anything is written or any transaction id is requested.
        checkConnected();

        writer.startStruct("event");
        writer.writeMethod("name", methodName);
        // Narrowed to short, so 70000 becomes 4464 (70000 - 65536).
        short id = (short) getNextTransactionId();
        writer.writeUShort("trans_id", id);

        return id;
    }

    /**
     * Reads the status element that the reply parsers here expect first. Only "Failed" and
     * "InvalidParams" (case ignored) throw; any other text, "OK" or unknown, returns with the
     * reader positioned just after the status.
     */
    private static void checkStatus(ConvBEBReader reader) throws IOException, ProfilesException {
        try {
            String status = reader.readElement("status", 10).getStringValue();
            if ("Failed".equalsIgnoreCase(status)) {
                throw new ProfilesException("Message status is " + status);

            } else if ("InvalidParams".equalsIgnoreCase(status)) {
                throw new ProfilesException("One or more illegal arguments, status " + status);
            }
        } catch (ConvBEBException e) {
            // This message leaves out the details of the ConvBEBException.
            throw new ProfilesException("Message structure is invalid");
        }

    }
}
