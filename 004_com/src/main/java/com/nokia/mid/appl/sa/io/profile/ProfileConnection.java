package com.nokia.mid.appl.sa.io.profile;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/**
 * This class implements the profile service API.<br>
 * <p/>
 * It lets clients query, change and subscribe to profile
 * properties such as language, ringing tone, power saving
 * mode, flight mode and application tone setting. The set of
 * supported properties depends on the protocol version of the server.
 */
public final class ProfileConnection extends ServiceConnection {
    /**
     * The name of the <code>Query</code> method.
     */
    private static final String METHOD_QUERY = "Query";
    /**
     * The name of the <code>Change</code> method.
     */
    private static final String METHOD_CHANGE = "Change";
    /**
     * The name of the <code>ChangeNotify</code> method.
     */
    private static final String METHOD_CHANGE_NOTIFY = "ChangeNotify";
    /**
     * The JSR-75 file URI prefix.
     */
    private static final String JSR75_URI_SCHEME = "file:///";

    // the following constants represents the names of the properties
    // in the profile service API.
    private static final String NAME_POWER_SAVING = "power_saving";
    private static final String NAME_SCREEN_SAVER = "screen_saver";
    private static final String NAME_POWER_SAVER = "power_saver";
    private static final String NAME_SLEEP_MODE = "sleep_mode";
    private static final String NAME_LANGUAGE = "language";
    private static final String NAME_CELL_RADIO_MODE = "cellular_radio_mode";
    private static final String NAME_FLIGHT_MODE = "flight_mode";
    private static final String NAME_APPL_TONE = "application_tone";
    private static final String NAME_SUPPORTED_LANGUAGES = "supported_languages";
    private static final String NAME_UI_STATE = "ui_state";
    private static final String NAME_RINGING_TONE = "ringing_tone";

    /**
     * Lists of supported properties in the various versions of the
     * profile protocol.
     */
    private static final String[] SUPPORTED_1_0 =
            {NAME_LANGUAGE, NAME_POWER_SAVING, NAME_FLIGHT_MODE};
    private static final String[] SUPPORTED_1_1 =
            {NAME_LANGUAGE, NAME_POWER_SAVING, NAME_FLIGHT_MODE,
             NAME_APPL_TONE};
    private static final String[] SUPPORTED_1_2 =
            {NAME_LANGUAGE, NAME_POWER_SAVING, NAME_FLIGHT_MODE,
             NAME_APPL_TONE, NAME_RINGING_TONE};
    /**
     * From 1.5 flight_mode is no longer listed, so getProperty returns null for it and subscribe
     * rejects it.
     */
    private static final String[] SUPPORTED_1_5 =
            {NAME_POWER_SAVING, NAME_SCREEN_SAVER, NAME_POWER_SAVER, NAME_SLEEP_MODE, NAME_LANGUAGE,
             NAME_CELL_RADIO_MODE, NAME_APPL_TONE, NAME_SUPPORTED_LANGUAGES, NAME_RINGING_TONE, NAME_UI_STATE};

    /**
     * Workaround name pairs. This array contains the property name
     * as sent by the server followed by the name reported to the user.
     */
    private static final String[] WORKAROUND_PAIRS =
            {"lang", NAME_LANGUAGE};

    /**
     * Change request element name-name pairs.
     * This array contains the JTWI standardized name of the property
     * followed by the name expected by the multic protocol server.
     * This is needed since some property names in the multic diverge
     * from the ones defined in JTWI.
     */
    private static final String[] CHANGE_NAME_MAPPING_1_5 = {
        NAME_RINGING_TONE, "ringing_tone_path",
        NAME_POWER_SAVER, NAME_POWER_SAVER,
        NAME_SCREEN_SAVER, NAME_SCREEN_SAVER,
        NAME_SLEEP_MODE, NAME_SLEEP_MODE,
        NAME_APPL_TONE, "tone_setting",
        NAME_CELL_RADIO_MODE, NAME_CELL_RADIO_MODE
    };

    /**
     * Change request element name-name pairs.
     * This array contains the JTWI standardized name of the property
     * followed by the name expected by the multic protocol server.
     * This is needed since some property names in the multic diverge
     * from the ones defined in JTWI.
     */
    private static final String[] CHANGE_NAME_MAPPING_1_2 = {
        NAME_RINGING_TONE, "ringing_tone_path",
        NAME_POWER_SAVING, "save_mode",
        NAME_CELL_RADIO_MODE, NAME_CELL_RADIO_MODE,
        NAME_APPL_TONE, "tone_setting"
    };

    /**
     * Static, so it is shared by every connection, and each open() overwrites it with the mapping
     * for the server just connected. Below 1.2 it is never assigned here; setProperty returns
     * false before any lookup reaches it.
     */
    private static String[] CHANGE_NAME_MAPPING;

    /**
     * Change request value element types, one per name pair in
     * the change name mapping: 11 is a wide string, 10 a string.
     */
    private static final byte[] CHANGE_ELEMENT_TYPES =
            {11,
             10,
             10,
             10,
             10,
             10};

    /**
     * The profile service local name identifier.
     */
    private static final String LOCAL_NAME = "localmsg://nokia.ui-status";

    /**
     * The supported protocol versions.
     */
    private static final String SUPPORTED_VERSIONS = "1.[0-5]";

    // Methods and other state strings used in multic messages.
    private static final String ENABLE = "Enable";
    private static final String DISABLE = "Disable";
    /**
     * Used for plain queries, and always for supported_languages.
     */
    private static final String CURRENT = "CurrentStateOnly";

    /**
     * The PropertyListener object that should be notified when
     * a property change arrives, or null if not subscribed
     * to any (or all) properties.
     */
    private PropertyListener listener = null;
    /**
     * Null entries are free slots. The array starts with two and grows by one when full.
     */
    private String[] currentSubscription = new String[2];
    /**
     * The number of non-null entries in currentSubscription; the listener is dropped when it
     * reaches zero.
     */
    private int subscriptionAmount = 0;
    private String[] supportedProperties;

    /**
     * Opens the connection to the message multiplexer server
     * and starts server notification listening.
     *
     * @return a ProfileConnection instance
     */
    public static ProfileConnection openConnection()
            throws java.io.IOException {
        ProfileConnection connection = new ProfileConnection();

        connection.open();

        return connection;
    }

    /**
     * @see ServiceConnection#open
     */
    protected synchronized void open() throws java.io.IOException {
        super.open();

        // The property set and change mapping depend on the protocol version, so they must be
        // chosen here, before any request is made.
        setSupportedProperties();
    }

    /**
     * Figures out which set of properties the protocol server
     * version we are connected to supports.
     */
    private final void setSupportedProperties() {
        final double version = getProtocolVersion();

        // Versions between the listed steps take the lower set, so 1.3 and 1.4 behave like 1.2.
        // Below 1.2 no change mapping is chosen because setProperty is refused.
        if (version >= 1.5) {
            supportedProperties = SUPPORTED_1_5;
            CHANGE_NAME_MAPPING = CHANGE_NAME_MAPPING_1_5;
        } else if (version >= 1.2) {
            supportedProperties = SUPPORTED_1_2;
            CHANGE_NAME_MAPPING = CHANGE_NAME_MAPPING_1_2;
        } else if (version >= 1.1) {
            supportedProperties = SUPPORTED_1_1;
        } else {
            supportedProperties = SUPPORTED_1_0;
        }
    }

    private ProfileConnection() {
        // ChangeNotify is the only notification method passed, and handleEvent parses only that
        // method.
        super(LOCAL_NAME, SUPPORTED_VERSIONS,
                new String[]{METHOD_CHANGE_NOTIFY});
    }

    /**
     * @see ServiceConnection#close
     */
    public void close() {
        // The listener is dropped after the base close, so no later event is delivered to it.
        super.close();

        // a bit of extra memory to be freed
        listener = null;
    }

    /**
     * Retrieves the current value of a profile property.<br>
     * <p/>
     * This method is synchronized.
     *
     * @param propertyName the name of the property to query
     * @return the value of property, or null if the property
     *         is not supported
     * @throws NullPointerException  if the propertyName is null
     * @throws java.io.IOException                        if an I/O error occurs
     * @throws IllegalStateException if the connection has been closed
     */
    public synchronized String[] getProperty(String propertyName)
            throws java.io.IOException {
        if (propertyName == null) {
            throw new NullPointerException();
        }

        checkConnected();

        // An unsupported property returns null without contacting the server.
        if (findString(propertyName, supportedProperties, 1) == -1) {
            // unknown property
            return null;
        }

        return query(CURRENT, propertyName);
    }

    /**
     * Figures out if a property could be set, considering
     * the protocol version.
     */
    private final boolean isSetSupported(String property) {
        if (getProtocolVersion() < 1.2) {
            return false;
        }

        return true;
    }

    /**
     * Sets the value of a profile property.<br>
     * <p/>
     * This method is only available in protocol version 1.2
     * and later.
     * <p/>
     * This method is synchronized.
     *
     * @param property the name of the property to change
     * @param value    the new value of the property
     * @return true, if the operation was successful, false otherwise,
     *         including the case when the protocol version does not
     *         support it
     * @throws NullPointerException if the property is null
     * @throws java.io.IOException if an I/O error occurs
     */
    public synchronized boolean setProperty(String property, String value)
            throws java.io.IOException {
        // we trust the server to check if the property is ok to be
        // set and to deny access (i.e. report failure) if not.
        if (property == null) {
            throw new NullPointerException();
        }

        // This is checked before checkConnected, so on servers below 1.2 the call returns false
        // even on a closed connection.
        if (!isSetSupported(property)) {
            return false;
        }

        checkConnected();

        // The ringing tone URI is turned back into a path first. Then the JTWI words "Enabled" and
        // "Disabled" become the protocol's "Enable" and "Disable". A null value passes through
        // unchanged.
        String changeReqValue = processChangeReqValue(property, value);
        byte elementType = getChangeElementType(property);
        String elementName = getChangeElementName(property);

        boolean success = false;

        // prepare the Change method call.
        ConvBEBWriter writer = initWriter(METHOD_CHANGE);

        writer.startList("change");

        switch (elementType) {
            case 11:
                writer.writeWString(elementName, changeReqValue);
                break;
            default:
                writer.writeString(elementName, changeReqValue);
                break;
        }

        writer.endList();
        writer.endStruct();

        String[][] responses = handleResponse(writer.getData(), METHOD_CHANGE,
                true);

        if (responses != null) {
            // A Change reply holds a single status string; only "OK" counts as success.
            if ("OK".equals(responses[0][0])) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Returns the element type id for use in the
     * change request for the given property name.
     */
    private static final byte getChangeElementType(String property) {
        // Only the even slots of the mapping are searched, so the index always lands on a JTWI
        // name. Halving it gives the pair number into CHANGE_ELEMENT_TYPES; for example
        // ringing_tone at index 0 gives type 11 (wide string), and application_tone at index 8 in
        // the 1.5 mapping gives entry 4, type 10.
        int index = findString(property, CHANGE_NAME_MAPPING, 2);

        if (index != -1) {
            return CHANGE_ELEMENT_TYPES[index / 2];
        }

        return 10;
    }

    /**
     * Gets the protocol-defined element name for use in the
     * <code>setProperty</code> method calls.
     */
    private static final String getChangeElementName(String property) {
        int index = findString(property, CHANGE_NAME_MAPPING, 2);

        if (index != -1) {
            // The server-side name sits right after the matched JTWI name. For example
            // application_tone maps to "tone_setting". A property with no pair is sent under its
            // own name.
            return CHANGE_NAME_MAPPING[index + 1];
        }

        return property;
    }

    /**
     * Subscribes to a single profile property.<br>
     * <p/>
     * This method is synchronized.
     *
     * @param property the name of the property to subscribe to
     * @param listener the object that implements the listener interface
     *                 and should be notified when the property changes.
     * @throws NullPointerException     if either argument is null
     * @throws IllegalArgumentException if the property is not supported
     * @throws IllegalStateException    if the listener is not the
     *                                  same object as the previously subscribed listener,
     *                                  or if the connection has already been closed
     * @throws java.io.IOException                           if an I/O error occurs
     * @see PropertyListener#propertyChanged
     */
    public synchronized void subscribe(String property,
                                       PropertyListener listener)
            throws java.io.IOException {
        if (listener == null || property == null) {
            // Both arguments are checked before the connection state.
            throw new NullPointerException();
        }

        checkConnected();

        if (findString(property, supportedProperties, 1) == -1) {
            throw new IllegalArgumentException(
                    "Invalid property 1: " + property);
        }

        // Only one listener serves all subscriptions; a second, different one is refused while any
        // listener is held.
        if ((this.listener != null) && (listener != this.listener)) {
            throw new IllegalStateException("Different listener");
        }

        // The server is asked to enable first. Nothing is recorded and the listener is not stored
        // unless the server returns a result.
        String[] result = query(ENABLE, property);

        if (result == null) {
            throw new IllegalArgumentException("Invalid property");
        }

        // Null slots left by unsubscribe are reused. Subscribing to the same property twice takes
        // two slots and counts twice, so two unsubscribes are needed before the listener is
        // released.
        currentSubscription = addToArray(property, currentSubscription);
        subscriptionAmount++;

        this.listener = listener;
    }

    /**
     * Adds a value into the array replacing
     * the first null pointer with the provided value.
     */
    private static final String[] addToArray(String value, String[] array) {
        // look for an empty space in the array
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == null) {
                array[i] = value;

                return array;
            }
        }

        // no room left; allocate more space
        final String[] tmp = new String[array.length + 1];

        // The old slots are copied and the new value goes in the last slot.
        System.arraycopy(array, 0, tmp, 0, array.length);

        tmp[tmp.length - 1] = value;

        return tmp;
    }

    /**
     * Removes the subscription for the single property.<br>
     * <p/>
     * After this method has been called, the listener will no longer
     * be notified of state transitions of the specified property.
     * It has no effect on subscriptions to other properties.
     * When the last subscription is removed, the listener is released.
     * <br>
     * <p/>
     * This method is synchronized.
     *
     * @param property the name of the property to unsubscribe
     * @throws NullPointerException     if the property is null
     * @throws IllegalArgumentException if the property is not supported
     *                                  or not currently subscribed
     * @throws java.io.IOException                           if an I/O error occurs
     */
    public synchronized void unsubscribe(String property)
            throws java.io.IOException {
        if (property == null) {
            throw new NullPointerException();
        }

        checkConnected();

        if (findString(property, supportedProperties, 1) == -1) {
            throw new IllegalArgumentException("Invalid property");
        }

        boolean unsubscribed = false;

        for (int i = 0; i < currentSubscription.length; ++i) {
            if ((currentSubscription[i] != null) &&
                    currentSubscription[i].equals(property)) {
                currentSubscription[i] = null;

                query(DISABLE, property);

                unsubscribed = true;
                --subscriptionAmount;

                break;
            }
        }

        // This runs before the not-subscribed check. An unsubscribe that throws can still release
        // the listener if no subscriptions remain.
        if (subscriptionAmount == 0) {
            // reset listener, all unsubscribed from
            listener = null;
        }

        if (!unsubscribed) {
            throw new IllegalArgumentException("Invalid property");
        }
    }

    /**
     * @see ServiceConnection#handleEvent
     */
    protected void handleEvent(byte[] data)
            throws java.io.IOException, ConvBEBException {
        final PropertyListener currentListener = listener;

        // nobody to notify
        if (currentListener == null) {
            return;
        }

        ConvBEBReader reader = new ConvBEBReader(data);

        // a top-level event with the ChangeNotify method name
        String[][] parsed = parseResponse(reader, true, METHOD_CHANGE_NOTIFY,
                false);
        String[] atts = (parsed != null) ? parsed[0] : null;

        // With isInvoked true, the reader first consumes the event and ChangeNotify name elements.
        // Only the first item is delivered. Its first entry is the property name, because
        // singleOnly is false; the rest are the values. So {name, v1, v2} becomes
        // propertyChanged(name, {v1, v2}).
        if ((atts != null) && (atts.length != 0)) {
            final String propertyName = atts[0];
            final String[] response = new String[atts.length - 1];

            System.arraycopy(atts, 1, response, 0, response.length);

            currentListener.propertyChanged(propertyName, response);
        }
    }

    /**
     * Queries the service for the state of properties.
     *
     * @return the states of the properties, each prefixed with the
     *         property name, or null if none were returned
     */
    protected String[][] query(String state, String[] properties)
            throws java.io.IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);

        writeReqList(state, properties, writer);
        writer.endStruct();

        String[][] result = null;

        result = query(writer.getData(), false);

        return result;
    }

    /**
     * Performs a query for a single property.
     */
    protected String[] query(String state, String name)
            throws java.io.IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);

        writeReqList(state, name, writer);
        writer.endStruct();

        String[][] result = null;

        // singleOnly is true, so the returned item carries values only, without the property name.
        result = query(writer.getData(), true);

        if (result != null) {
            if (result.length > 0) {
                return result[0];
            }
        }

        return null;
    }

    /**
     * Sends a <code>Query</code> request and returns its response.
     */
    private final String[][] query(byte[] data, boolean singleOnly)
            throws java.io.IOException {
        return handleResponse(data, METHOD_QUERY, singleOnly);
    }

    /**
     * Handles the response to any query or change request.
     */
    private final String[][] handleResponse(byte[] data, String method,
                                            boolean singleOnly)
            throws java.io.IOException {
        String[][] responses = null;

        // Requests are serialized on requestMutex. responseHandled() runs in the finally block, so
        // it runs even when parsing fails. A malformed reply also closes the connection and is
        // rethrown as an IOException.
        synchronized (requestMutex) {
            try {
                // parses also the Change responses.
                responses =
                        parseResponse(sendAndReceive(method, data), false,
                                method, singleOnly);
            } catch (ConvBEBException cbe) {
                close();

                throw new java.io.IOException("Message error: " + cbe);
            } finally {
                // let others through
                responseHandled();
            }
        }

        return responses;
    }

    /**
     * Parses a response message or a top-level notification.
     *
     * @param reader    the multic element reader (completely initialized)
     * @param isInvoked whether the message being read is an invocation,
     *                  i.e. the reader is currently pointing to a method element.
     * @param method    the method the message belongs to
     * @return the response to be delivered to the user, or null
     */
    private final String[][] parseResponse(ConvBEBReader reader,
                                           boolean isInvoked, String method,
                                           boolean singleOnly)
            throws ConvBEBException, java.io.IOException {
        String[][] newResponse = null;

        if (isInvoked) {
            // read the invocation element name, and the name of the
            // method invoked
            reader.readElement("event", 14);
            reader.readElement("name", 13, method);
        }

        if (METHOD_QUERY.equals(method) || METHOD_CHANGE_NOTIFY.equals(method)) {
            newResponse = readRespList(reader, singleOnly);
        } else if (METHOD_CHANGE.equals(method)) {
            Element status = reader.readElement("status");

            newResponse = new String[1][1];
            newResponse[0][0] = status.getStringValue();
        }

        // the user is not interested in the termination of the message;
        // read the last element.
        reader.readElement("event", -2);

        return newResponse;
    }

    /**
     * Helper method to construct the request list element
     * for several properties.
     */
    private final void writeReqList(String state, String[] items,
                                    ConvBEBWriter writer)
            throws java.io.IOException {
        writer.startList("subscriptions");

        for (int i = 0; i < items.length; ++i) {
            // Null entries are free slots and are skipped.
            if (items[i] == null) {
                continue;
            }

            // The supported languages are always requested as the current state, whatever state
            // was asked for, so they are never enabled or disabled.
            if (items[i].equalsIgnoreCase(NAME_SUPPORTED_LANGUAGES)) {
                // always current state for the languages...
                writer.writeString(items[i], CURRENT);
            } else {
                writer.writeString(items[i], state);
            }
        }

        writer.endList();
    }

    /**
     * Writes a single property item into the request, telling
     * whether enable, disable or current value is requested.
     */
    private final void writeReqList(String state, String property,
                                    ConvBEBWriter writer)
            throws java.io.IOException {
        writer.startList("subscriptions");

        writer.writeString(property, state);

        writer.endList();
    }

    /**
     * Parses the response until the end of the status list
     * is encountered. Each response item holds the values of one
     * property, preceded by the property name unless singleOnly is set.
     */
    private final String[][] readRespList(ConvBEBReader reader,
                                          boolean singleOnly)
            throws ConvBEBException, java.io.IOException {
        Vector responseList = new Vector();
        Vector respItemVector = new Vector();

        reader.readElement("statuses", 15);

        Element element = reader.readElement();
        String name = null;
        String val = null;

        // The loop only ends at the type -2 element named statuses. Type -2 elements closing
        // individual items, and any element that is not type 14, are skipped by the read at the
        // bottom.
        while ((element.getType() != -2) ||
                !element.getName().equals("statuses")) {
            // first just check the name of the response item
            if (element.getType() == 14) {
                name = element.getName();

                // do the workaround translations here
                int idx = findString(name, WORKAROUND_PAIRS, 2);

                if (idx != -1) {
                    name = WORKAROUND_PAIRS[idx + 1];
                }

                respItemVector.removeAllElements();

                // With singleOnly the name is left out, so the values start at index 0 instead of
                // 1. The startIndex passed below must match this.
                if (!singleOnly) {
                    // add the name into the item vector
                    respItemVector.addElement(name);
                }

                if (name.equalsIgnoreCase(NAME_SUPPORTED_LANGUAGES)) {
                    respItemVector.addElement(parseSupportedLanguages(reader));
                } else {
                    // read the rest into a vector until the end of the item
                    element = reader.readElement();

                    // Only string (10) and wide string (11) values are kept; other element types
                    // inside an item are dropped.
                    while (element.getType() != -2) {
                        if (element.getType() == 11) {
                            val = element.getWStringValue();

                            respItemVector.addElement(val);
                        } else if (element.getType() == 10) {
                            val = element.getStringValue();

                            respItemVector.addElement(val);
                        }

                        element = reader.readElement();
                    }
                }

                String[] responseItem = new String[respItemVector.size()];

                respItemVector.copyInto(responseItem);

                // allow specialized treatment at any case
                processQueryRespElement(name, responseItem,
                        singleOnly ? 0 : 1);

                responseList.addElement(responseItem);
            }

            element = reader.readElement();
        }

        // An empty statuses list is reported as null rather than an empty array.
        if (responseList.size() == 0) {
            return null;
        }

        String[][] responses = new String[responseList.size()][];

        for (int i = 0; i < responses.length; ++i) {
            responses[i] = (String[]) responseList.elementAt(i);
        }

        return responses;
    }

    // this comes embedded within a response element if the name
    // of the parameter is the supported languages.
    private String parseSupportedLanguages(ConvBEBReader reader)
            throws java.io.IOException, ConvBEBException {
        int numLangs = 0;
        int i = 0;
        Element element = reader.readElement();

        // The count comes first, and the element after it is read and discarded. With two entries
        // en/GB and fi/"" the result is "en-GB, fi". A count of 0 yields "". Any first element
        // other than type 5 is rejected.
        if (element.getType() == 5) {
            // number of language elements
            numLangs = element.getUShortValue();

            reader.readElement();

            StringBuffer langs =
                    new StringBuffer();
            String tmp = null;

            for (i = 0; i < numLangs; ++i) {
                reader.readElement("lang", 14);

                tmp = reader.readElement("language").getStringValue();

                langs.append(tmp);

                tmp = reader.readElement("country").getStringValue();

                reader.readElement("lang", -2);

                // the country may be empty
                if (tmp != null && tmp.length() > 0) {
                    langs.append('-').append(tmp);
                }

                // A separator is placed between entries only, not after the last.
                if (i < (numLangs - 1)) {
                    langs.append(", ");
                }
            }

            return langs.toString();
        } else {
            throw new java.io.IOException("Response for supported languages is invalid");
        }
    }

    /**
     * Modifies the values of some properties to suit the JTWI standard
     * instead of Multic:
     * <ul>
     * <li>change ringing tone path to a JSR-75 URI.
     * </ul>
     */
    private void processQueryRespElement(String name, String[] response,
                                         int startIndex) {
        // Turns a backslash path into a file URI so that queries and notifications use the same
        // form setProperty accepts.
        if (NAME_RINGING_TONE.equals(name)) {
            // change the value into the JTWI standardized form
            response[startIndex] = filePathToUri(response[startIndex]);
        }
    }

    /**
     * Processes the change request values according to the JTWI
     * definitions.
     */
    private String processChangeReqValue(String name, String value) {
        if (NAME_RINGING_TONE.equals(name)) {
            // Do the opposite of what was done for queries;
            // change the value into the Multic form style.
            value = fileUriToPath(value);
        }

        if ("Enabled".equals(value)) {
            value = ENABLE;
        } else if ("Disabled".equals(value)) {
            value = DISABLE;
        }

        return value;
    }

    /**
     * Coverts a file path into a JSR-75 URI.
     *
     * @return the path unchanged, if it is null or empty
     */
    private String filePathToUri(String path) {
        // no conversion required for empty paths.
        if ((path != null) && (path.length() > 0)) {
            // multic uses "\"s in the paths, but JSR-75 is
            // "/" based.
            path = path.replace('\\', '/');

            path = JSR75_URI_SCHEME + path;
        }

        return path;
    }

    /**
     * Converts a JSR-75 file URI back into a file path.
     */
    private String fileUriToPath(String uri) {
        String retVal = uri;

        if ((uri != null) && uri.startsWith(JSR75_URI_SCHEME)) {
            retVal = uri.substring(JSR75_URI_SCHEME.length());
            retVal = retVal.replace('/', '\\');
        }

        return retVal;
    }

    /**
     * Helper method to always add the "event" structure and
     * the given method into the method call message.
     */
    private static final ConvBEBWriter initWriter(String method)
            throws java.io.IOException {
        ConvBEBWriter writer = new ConvBEBWriter();

        writer.startStruct("event");
        writer.writeMethod("name", method);

        return writer;
    }

    /**
     * Returns the index of a String in an array, checking
     * every step-th element.
     *
     * @return -1, if search unsuccessful, otherwise the index
     */
    private static final int findString(String string, String[] array,
                                        int step) {
        // With step 2 only names in even slots are compared; the odd slots hold their mapped
        // values. Entries must not be null.
        for (int i = 0; i < array.length; i += step) {
            if (array[i].equals(string)) {
                return i;
            }
        }

        return -1;
    }
}
