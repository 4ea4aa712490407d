/*
 * Serves profile settings to local clients and broadcasts changes to those settings. Each
 * connection gets its own session, and handleMessage drives it. A Query carries setting/action
 * pairs that subscribe, unsubscribe or ask for the current value, while a Change sets one value.
 * Values live in the static CURRENT_VALUES table that all sessions share. The public static change
 * methods update that table, build a ChangeNotify message and hand it to notifySessions. That
 * method passes it to each open session, which sends it only if its client subscribed to that
 * setting. Sessions join the static list when constructed and leave it on close.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public class ProfileSession extends ClientSession {

    private static final String FLIGHT_MODE_REQ_ELEM = "flight_mode";
    private static final String APPL_TONE_REQ_ELEM = "application_tone";
    private static final String POWER_MODE_REQ_ELEM = "power_saving";
    private static final String LANG_REQ_ELEM = "language";

    private static final String POWER_MODE_RESP_ELEM = "power_saving";
    private static final String LANG_RESP_ELEM = "lang";

    /**
     * Request element names. A name's position here is the type index used by the *_INDEX
     * constants, the subscriptions flags and the CURRENT_VALUES rows, so all four must keep the
     * same order.
     */
    private static final String[] SUBSCRIPTION_TYPES = {
        POWER_MODE_REQ_ELEM, LANG_REQ_ELEM, FLIGHT_MODE_REQ_ELEM, APPL_TONE_REQ_ELEM
    };
    private static final int POWER_INDEX = 0;
    private static final int LANG_INDEX = 1;
    private static final int FLIGHT_INDEX = 2;
    private static final int TONE_INDEX = 3;

    /**
     * Current value of each setting, one row per type index. The language row holds language then
     * country, and the other rows hold a single value. The table is static, so a change made
     * through any session is what every session's query reports.
     */
    private static final String[][] CURRENT_VALUES = {
        { "Disabled" }, { "en", "US" }, { "Disable" }, { "Disable" }
    };

    /**
     * Every live session, added by the constructor and removed by close. notifySessions walks a
     * copy of it.
     */
    private static Vector sessions = new Vector();

    /**
     * Serialises request parsing and query handling with the notifications sent on this session's
     * connection.
     */
    private Object requestLock = new Object();
    /**
     * One flag per type index. True means this client asked for ChangeNotify messages for that
     * setting.
     */
    private boolean[] subscriptions = new boolean[SUBSCRIPTION_TYPES.length];

    public ProfileSession(LocalMessageProtocolConnection connection, ProfileServer server) {
        super(connection, server);
        sessions.addElement(this);
    }

    protected void close() {
        super.close();

        int i;
        // The flags are cleared before the session leaves the list. A notifySessions pass that
        // already copied this session then finds no subscription and sends nothing.
        for (i = 0; i < subscriptions.length; i++) {
            subscriptions[i] = false;
        }

        sessions.removeElement(this);
    }

    protected byte[] handleMessage(LocalMessageProtocolMessage request)
        throws IOException, ConvBEBException, MethodNotRecognizedException
    {
        byte[] response = null;
        ConvBEBReader convBeb;
        boolean change;

        synchronized (requestLock) {
            byte[] reqData = request.getData();
            convBeb = new ConvBEBReader(reqData, 0, request.getLength());

            convBeb.readElement("event", 14);

            String method = convBeb.readElement("name").getMethodValue();
            // Method names match without regard to case. Anything other than Change or Query is
            // rejected before the rest of the message is read.
            change = method.equalsIgnoreCase("Change");
            if (!change && !method.equalsIgnoreCase("Query")) {
                throw new MethodNotRecognizedException();
            }

            // Only a Query is handled inside the lock. A Change is finished after the lock is
            // released, because it ends in notifications that take each session's requestLock,
            // this one included.
            if (!change) {
                String[] notifyRequest = readReqList(convBeb);

                // The 'event' element's end tag
                convBeb.readElement("event", -2);

                response = handleQuery(notifyRequest);
            }
        }

        // handleChange sends any ChangeNotify messages before it builds and returns the Change
        // reply.
        if (change) {
            return handleChange(convBeb);
        }
        return response;
    }

    /**
     * Reads the children of the subscriptions list up to its closing element and flattens them
     * into name/value pairs. For example, power_saving=Enable then language=CurrentStateOnly gives
     * {"power_saving","Enable","language","CurrentStateOnly"}. Each pair is added together, so the
     * length is always even, which handleQuery's step of two relies on.
     */
    private String[] readReqList(ConvBEBReader convBeb) throws ConvBEBException, IOException {
        Vector data = new Vector();
        Element element;

        // 'subscriptions'
        convBeb.readElement("subscriptions", 15);

        while (true) {
            element = convBeb.readElement();
            // Only the closing subscriptions element ends the loop; every other element read is
            // taken as a request.
            if (element.getType() == -2 && element.getName().equals("subscriptions")) {
                break;
            }

            // Now 'element' contains a request element
            data.addElement(element.getName());
            data.addElement(element.getStringValue());
        }

        String[] request = new String[data.size()];
        data.copyInto(request);
        return request;
    }

    // Query methods:

    private byte[] handleQuery(String[] request) throws ConvBEBException, IOException {
        ConvBEBWriter convBeb = new ConvBEBWriter();

        String requested = null;
        String request_string = null;
        int index = -1;

        // ******
        //  Event
        // ******

        convBeb.startStruct("event");

        // ********
        //  'Name'
        // ********

        convBeb.writeMethod("name", "Query");

        // ************
        //  'Statuses'
        // ************

        convBeb.startList("statuses");

        // Pairs are applied in order, so a repeated setting keeps its last Enable or Disable. Each
        // Enable or CurrentStateOnly appends one status entry, while Disable appends nothing. An
        // unknown name or action throws part way through and leaves earlier subscription changes
        // in place.
        for (int i = 0; i < request.length; i += 2) {
            requested = request[i];
            request_string = request[i + 1];
            index = getTypeIndex(requested);

            if (request_string.equalsIgnoreCase("Enable")) {
                subscribe(index, convBeb);
            } else if (request_string.equalsIgnoreCase("Disable")) {
                unsubscribe(index);
            } else if (request_string.equalsIgnoreCase("CurrentStateOnly")) {
                writeCurrentStatus(index, convBeb);
            } else {
                throw new ConvBEBException("Invalid request element string");
            }
        }

        convBeb.endList();

        // *****************
        //  Event's end tag
        // *****************

        convBeb.endStruct();
        return convBeb.getData();
    }

    // Change method: one setting in the 'change' list, under the name the client maps it to;
    // subscribed sessions get the ChangeNotify. The protocol's "Disable" of power saving is kept
    // as the server's own "Disabled", the value a query answers.

    private byte[] handleChange(ConvBEBReader convBeb) throws ConvBEBException, IOException {
        // The change list is expected to hold exactly one child, and that element's own name
        // selects the setting.
        convBeb.readElement("change", 15);
        Element element = convBeb.readElement();
        String name = element.getName();
        // Type 11 elements are read through getWStringValue; all other types go through
        // getStringValue.
        String value = element.getType() == 11 ? element.getWStringValue() : element.getStringValue();
        convBeb.readElement("change", -2);
        convBeb.readElement("event", -2);

        // Two settings use different names here than in a query: save_mode for power saving and
        // tone_setting for application tones. The language and flight_mode names match the query
        // names.
        if (name.equals("save_mode")) {
            changePowerSavingMode(value.equalsIgnoreCase("Disable") ? "Disabled" : value);
        } else if (name.equals(LANG_REQ_ELEM)) {
            // Splits at the first dash only. en-US gives en and US, zh-Hant-TW gives zh and
            // Hant-TW, and fi gives fi with an empty country.
            int dash = value.indexOf('-');
            changeLanguage(dash < 0 ? value : value.substring(0, dash), dash < 0 ? "" : value.substring(dash + 1));
        } else if (name.equals(FLIGHT_MODE_REQ_ELEM)) {
            // Any value other than Enable, compared without regard to case, turns the setting off.
            changeFlightMode(value.equalsIgnoreCase("Enable"));
        } else if (name.equals("tone_setting")) {
            changeApplTones(value.equalsIgnoreCase("Enable"));
        } else {
            throw new ConvBEBException("Invalid change element name");
        }

        // The reply is OK whenever the name was recognised. The power saving and language values
        // are stored as sent.
        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeMethod("name", "Change");
        out.writeString("status", "OK");
        out.endStruct();
        return out.getData();
    }

    /**
     * Writes one status struct for a type index into the open statuses list, taking the row
     * reference under the CURRENT_VALUES lock. The struct for language is named lang, and the
     * field names differ by setting.
     */
    private static void writeCurrentStatus(int index, ConvBEBWriter out)
            throws ConvBEBException, IOException
        {
        String[] values;
        synchronized (CURRENT_VALUES) {
            values = CURRENT_VALUES[index];
        }
        if (index == POWER_INDEX) {
            out.startStruct(POWER_MODE_RESP_ELEM);
            out.writeString("save_mode", values[0]);
            out.endStruct();
        } else if (index == LANG_INDEX) {
            out.startStruct(LANG_RESP_ELEM);
            out.writeString("language", values[0]);
            out.writeString("country", values[1]);
            out.endStruct();
        } else if (index == FLIGHT_INDEX) {
            out.startStruct(FLIGHT_MODE_REQ_ELEM);
            out.writeString("setting", values[0]);
            out.endStruct();
        } else if (index == TONE_INDEX) {
            out.startStruct(APPL_TONE_REQ_ELEM);
            out.writeString("setting", values[0]);
            out.endStruct();
        } else {
            throw new ConvBEBException("Invalid type");
        }
    }

    /**
     * Subscribing also writes the current value, so the client gets a starting state before any
     * ChangeNotify.
     */
    private void subscribe(int type, ConvBEBWriter out) throws ConvBEBException, IOException {
        subscriptions[type] = true;
        writeCurrentStatus(type, out);
    }

    private void unsubscribe(int type) throws ConvBEBException {
        subscriptions[type] = false;
    }

    // Notify methods:

    private void notifyClient(int type, byte[] notifyMsg) {
        // The send holds requestLock so it does not overlap this session's request handling. A
        // failed send is swallowed, so notifySessions still reaches the remaining sessions.
        if (subscriptions[type]) {
            try {
                synchronized (requestLock) {
                    getConnection().send(notifyMsg, 0, notifyMsg.length);
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Name lookup for client input, ignoring case; an unknown name becomes a ConvBEBException.
     * getTypeIndexUnchecked returns -1 instead and is used with the class's own constants.
     */
    private static int getTypeIndex(String str) throws ConvBEBException {
        int index = getTypeIndexUnchecked(str);
        if (index == -1) {
            throw new ConvBEBException("Invalid request element name");
        }
        return index;
    }

    private static int getTypeIndexUnchecked(String str) {
        for (int i = 0; i < SUBSCRIPTION_TYPES.length; i++) {
            if (SUBSCRIPTION_TYPES[i].equalsIgnoreCase(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the whole language row under the CURRENT_VALUES lock. It then builds a ChangeNotify
     * holding a single lang status and offers it to every session. If building the message fails,
     * the new value stays stored but no session is notified.
     */
    public static final void changeLanguage(String language, String country) {
        int index = getTypeIndexUnchecked(ProfileSession.LANG_REQ_ELEM);
        synchronized (CURRENT_VALUES) {
            CURRENT_VALUES[index] = new String[] { language, country };
        }

        byte[] notifyMessage = null;

        try {
            ConvBEBWriter convBeb = new ConvBEBWriter();

            // ******
            //  Event
            // ******

            convBeb.startStruct("event");

            // ********
            //  'Name'
            // ********

            convBeb.writeMethod("name", "ChangeNotify");

            // ************
            //  'Statuses'
            // ************

            convBeb.startList("statuses");

            writeCurrentStatus(ProfileSession.LANG_INDEX, convBeb);

            convBeb.endList();

            // *****************
            //  Event's end tag
            // *****************

            convBeb.endStruct();
            notifyMessage = convBeb.getData();
        } catch (Exception e) {
            return;
        }

        notifySessions(ProfileSession.LANG_INDEX, notifyMessage);
    }
    
    /**
     * Follows the same pattern for power saving, but overwrites element 0 of the existing row. The
     * stored text is what query replies and the notification both report.
     */
    public static final void changePowerSavingMode(String mode) {
        int index = getTypeIndexUnchecked(ProfileSession.POWER_MODE_REQ_ELEM);
        CURRENT_VALUES[index][0] = mode;

        byte[] notifyMessage = null;

        try {
            ConvBEBWriter convBeb = new ConvBEBWriter();

           // ******
          //  Event
         // ******

            convBeb.startStruct("event");

         // ********
        //  'Name' 
         // ********
        
            convBeb.writeMethod("name", "ChangeNotify");

        // ************ 
       //  'Statuses'
        // ************

            convBeb.startList("statuses");
            writeCurrentStatus(ProfileSession.POWER_INDEX, convBeb);
            convBeb.endList();

        // *****************
       //  Event's end tag
        // *****************

            convBeb.endStruct();
            notifyMessage = convBeb.getData();
        } catch (Exception e) {
            return;
        }

        notifySessions(ProfileSession.POWER_INDEX, notifyMessage);
    }
    
    /**
     * Stores Enable or Disable for flight mode, then notifies sessions subscribed to the flight
     * type.
     */
    public static final void changeFlightMode(boolean flightMode) {
        int index = getTypeIndexUnchecked(ProfileSession.FLIGHT_MODE_REQ_ELEM);
        CURRENT_VALUES[index][0] = flightMode ? "Enable" : "Disable";

        byte[] notifyMessage = null;

        try {
            ConvBEBWriter convBeb = new ConvBEBWriter();

            // ******
            //  Event
            // ******

            convBeb.startStruct("event");

            // ********
            //  'Name' 
            // ********

            convBeb.writeMethod("name", "ChangeNotify");

            // ************ 
            //  'Statuses'
            // ************

            convBeb.startList("statuses");
            writeCurrentStatus(ProfileSession.FLIGHT_INDEX, convBeb);
            convBeb.endList();

            // *****************
            //  Event's end tag
            // *****************

            convBeb.endStruct();
            notifyMessage = convBeb.getData();
        } catch (Exception e) {
            return;
        }

        notifySessions(ProfileSession.FLIGHT_INDEX, notifyMessage);
    }

    /**
     * Stores Enable or Disable for application tones, then notifies sessions subscribed to the
     * tone type.
     */
    public static final void changeApplTones(boolean applTonesEnable) {
        int index = getTypeIndexUnchecked(ProfileSession.APPL_TONE_REQ_ELEM);
        CURRENT_VALUES[index][0] = applTonesEnable ? "Enable" : "Disable";

        byte[] notifyMessage = null;

        try {
            ConvBEBWriter convBeb = new ConvBEBWriter();

            // ******
            //  Event
            // ******

            convBeb.startStruct("event");

            // ********
            //  'Name'
            // ********

            convBeb.writeMethod("name", "ChangeNotify");

            // ************ 
            //  'Statuses'
            // ************

            convBeb.startList("statuses");
            writeCurrentStatus(ProfileSession.TONE_INDEX, convBeb);
            convBeb.endList();

            // *****************
            //  Event's end tag
            // *****************

            convBeb.endStruct();
            notifyMessage = convBeb.getData();
        } catch (Exception e) {
            return;
        }

        notifySessions(ProfileSession.TONE_INDEX, notifyMessage);
    }

    /**
     * Copies the session list while holding its monitor, then calls each session outside it.
     * Sessions can therefore open or close during a slow send, and the loop never sees the Vector
     * change under it.
     */
    private static final void notifySessions(int type, byte[] notifyMsg) {
        Object[] snapshot;
        synchronized (sessions) {
            snapshot = new Object[sessions.size()];
            sessions.copyInto(snapshot);
        }
        for (int i = 0; i < snapshot.length; i++) {
            ((ProfileSession) snapshot[i]).notifyClient(type, notifyMsg);
        }
    }

}
