package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceData2;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceRegistryConnectionS40Codec;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

/**
 * Interface to the Contacts_UI service. Use this interface to subscribe to
 * contact UI events, or to use the service's methods to add new additional
 * details to existing contacts, or add the whole new contacts from midlet.
 */
public class ContactUIConnection extends ServiceConnectionS40Codec {

    private static final String SERVICE_NAME = "Contacts_UI";
    private static final String VERSION = "2.0";
    private static final String OPEN_ALL_CONTACTS = "OpenAllContacts";
    private static final String OPEN_CONTACT = "OpenContact";
    private static final String NEW_CONTACT = "NewContact";
    private static final String NEW_CONTACT_NOTIFY = "NewContactNotify";
    private static final String ADD_TO_CONTACT = "AddToContact";
    private static final String SELECT_CONTACT = "SelectContact";
    private static final String SELECT_CONTACT_NOTIFY = "SelectContactNotify";
    private static final String EDIT_CONTACT = "EditContact";
    private static final String EDIT_CONTACT_NOTIFY = "EditContactNotify";
    private static final String OPEN_CONTACT_NOTIFY = "OpenContactNotify";
    protected static final byte OK = 0;
    protected static final byte CONTACT_NOT_FOUND = 1;
    protected static final byte FAILED = 2;
    protected static final String[] statuses = {
        "OK",
        "Contact not found",
        "Failed"
    };

    /**
     * Contact UI cause code.
     */
    public static final byte UI_CAUSE_OK = 0;
    /**
     * Contact UI cause code.
     */
    public static final byte UI_CAUSE_BACK = 1;
    /**
     * Contact UI cause code.
     */
    public static final byte UI_CAUSE_EXIT = 2;
    /**
     * Contact UI cause code.
     */
    public static final byte UI_CAUSE_CONTACT_ERASED = 3;
    /**
     * Contact UI cause code.
     */
    public static final byte UI_CAUSE_CONTACT_MOVED = 4;
    /**
     * Index order must match the UI_CAUSE_* values, because getUiCauseCode returns the array
     * position as the cause code.
     */
    protected static final String[] uiCauses = {
        "OK",
        "Back",
        "Exit",
        "ContactErased",
        "ContactMoved"
    };
    /**
     * These are the notification names registered with the base connection. handleEvent dispatches
     * on the same names.
     */
    protected static final String[] EVENTS = {
        NEW_CONTACT_NOTIFY,
        SELECT_CONTACT_NOTIFY,
        EDIT_CONTACT_NOTIFY,
        OPEN_CONTACT_NOTIFY
    };
    protected Vector listeners;

    /**
     * Initialization of the connection.
     */
    protected ContactUIConnection() throws IOException {
        // The URI is null at this point. openConnection sets it from the service lookup before
        // open() is called.
        super(null, VERSION, EVENTS);
    }

    /**
     * Obtain a new, already opened connection to the Contact UI service.
     * @return a new ContactUIConnection instance
     * @throws IOException if looking up the service, getting service URI or connection can not be established.
     */
    public static ContactUIConnection openConnection() throws IOException {
        ContactUIConnection con = new ContactUIConnection();
        // lookupService throws unless it found at least one entry, so index 0 always exists. The
        // URI must be set before open().
        con.setUri(con.lookupService(SERVICE_NAME, VERSION)[0].getUri());
        con.open();
        return con;
    }

    /**
     * Subscribe to the events, and receive them using provided listener.
     * @param listener the listener
     */
    public void subscribe(ContactUIEventListener listener) {
        Log.note("[ContactUIConnection.subscribe]-->");
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null!");
        }
        // The vector is created on first subscribe. The same listener added twice is notified
        // twice per event.
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    /**
     * Establish the connection.
     * @throws IOException if connection could not be established
     */
    protected void open() throws IOException {
        super.open();
    }

    /**
     * Close the Contact UI connection.
     */
    public void close() {
        super.close();
    }

// --- methods of the service ---
    /**
     * Opens a contact list UI.
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void openAllContacts() throws IOException, ContactUIException {
        Log.note("[ContactUIConnection.newContact]-->");
        checkConnected();
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, OPEN_ALL_CONTACTS);
        writer.putEnd(14, "event");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        // The status must be read before getEnd(14) because it is the first field of the reply.
        // Passing false lets each method build its own exception from the code.
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        if (status != OK) {
            throw new ContactUIException("Failed to open all contacts.");
        }
    }

    /**
     * Opens a contact list with a contact (defined by means of arguments) in focus.
     * @param uid UID of the contact
     * @param name Name of the contact
     * @param number Number of the contact
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void openContact(String uid, String name, String number) throws ContactUIException, IOException {
        Log.note("[ContactUIConnection.openContact]-->");
        checkConnected();
        // At least one identifier is required. Null ones are left out of the "identifier" group.
        if (uid == null && name == null && number == null) {
            throw new IllegalArgumentException("All arguments are null");
        }
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, OPEN_CONTACT);
        writer.putStart(15, "identifier");
        if (uid != null) {
            writer.put(11, "uid", uid);
        }
        if (name != null) {
            writer.put(11, "name", name);
        }
        if (number != null) {
            writer.put(11, "number", number);
        }
        writer.putEnd(15, "identifier");
        writer.putEnd(14, "event");
        Log.note("[ContactUIConnection.openContact]--> before reader");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        Log.note("[ContactUIConnection.openContact]--> after reader.getEnd");
        switch (status) {
            case OK:
                break;
            case CONTACT_NOT_FOUND:
                throw new ContactUIException("Contact not found");
            default:
                throw new ContactUIException("Failed to open a contact.");
        }
    }

    /**
     * Opens contact creation screen and create a new contact, based on the Contact defined by the attributes.
     * Only given field values are stored to the new contact.
     * @param contact the new contact
     * @param showContactWhenComplete if true, then newly created contact is shown after saving
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void newContact(Contact contact, boolean showContactWhenComplete) throws IOException, ContactUIException {
        Log.note("[ContactUIConnection.newContact]-->");
        checkConnected();
        if (contact == null) {
            throw new IllegalArgumentException("Contact cannot be null.");
        }
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, NEW_CONTACT);
        writer.putStart(15, "contact_elements");
        contact.write(writer);
        writer.putEnd(15, "contact_elements");
        writer.putStart(15, "ui_options");
        writer.put(0, "show_contact_when_complete",
                showContactWhenComplete);
        writer.putEnd(15, "ui_options");
        writer.putEnd(14, "event");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        if (status != OK) {
            Log.note("[ContactUIConnection.newContact]--> status not ok");
            throw new ContactUIException("Failed to add new contact.");
        }
    }

    /**
     * Opens a contact selection screen containing the contact cards where given number is already.
     * The UI allows the user either to add the number into existing contact card or
     * to create completely new contact card.
     * @param number number
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void addToContact(String number) throws IOException, ContactUIException {
        Log.note("[ContactUIConnection.selectContact]-->");
        checkConnected();
        // An empty number is rejected as well as null.
        if (number == null || number.length() <= 0) {
            throw new IllegalArgumentException("Number not defined.");
        }
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, ADD_TO_CONTACT);
        writer.put(11, "number", number);
        writer.putEnd(14, "event");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        if (status != OK) {
            throw new ContactUIException("Failed to add number to contact.");
        }
    }

    /**
     * Opens a contact selection screen.
     * @param field_filter is a list of contact fields to search from
     * @param allow_multiple_contacts true if contact selection can be changed and multiple contacts selected, false if only one contact can be selected
     * @param detail_selection determines what is the minimum information requested for the contact.
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void selectContact(FieldsArray field_filter, boolean allow_multiple_contacts, String detail_selection) throws IOException, ContactUIException {
        Log.note("[ContactUIConnection.selectContact]-->");
        checkConnected();
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, SELECT_CONTACT);
        writer.putStart(15, "select_options");
        writer.put(0, "allow_multiple_contacts", allow_multiple_contacts);
        writer.put(10, "detail_selection", detail_selection);
        writer.putEnd(15, "select_options");

        writer.putStart(16, "fields_to_filter");
        // A null filter still writes the list markers, sending an empty filter list.
        if (field_filter != null) {
            field_filter.write(writer);
        }
        writer.putEnd(16, "fields_to_filter");

        writer.putEnd(14, "event");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        if (status != OK) {
            throw new ContactUIException("Failed to select contact.");
        }
    }

    /**
     * Opens the contact edit view UI for the contact specified by the individual UID.
     * @param uid of the contact
     * @param select_image if true, image selection is started after the edit view is opened
     * @param show_contact_when_complete if true, then the contact is shown after saving
     * @throws IOException In the case of IO errors
     * @throws ContactUIException In the case of service errors
     */
    public synchronized void editContact(String uid, boolean select_image, boolean show_contact_when_complete) throws IOException, ContactUIException {
        Log.note("[ContactUIConnection.editContact]-->");
        checkConnected();
        DataEncoder writer = new DataEncoder("Conv-BEB");
        short trans_id = writeMessageHeader(writer, EDIT_CONTACT);
        // The uid is written as given, without a null check.
        writer.put(11, "uid", uid);
        writer.putStart(15, "edit_options");
        writer.put(0, "select_image", select_image);
        writer.put(0, "show_contact_when_complete",
                show_contact_when_complete);
        writer.putEnd(15, "edit_options");
        writer.putEnd(14, "event");
        DataDecoder reader = sendAndReceive(writer.getData(), trans_id);
        int status = checkStatus(reader, false);
        reader.getEnd(14);
        if (status != OK) {
            throw new ContactUIException("Failed to select contact.");
        }
    }

// --- methods handling events received from the service ---
    /**
     * Handle the event received from the service.
     * @param event the event
     * @throws IOException when an invalid event received
     */
    public void handleEvent(byte[] event) throws IOException {
        Log.note("[ContactUIConnection.handleEvent]-->");
        // With no listeners the event is dropped without being decoded, so a malformed event goes
        // unnoticed here.
        if (listeners == null || (listeners.size() == 0)) {
            return; //ignore notify when there is no listeners
        }
        DataDecoder reader = new DataDecoder("Conv-BEB", event, 0, event.length);
        // The decoder is sequential, so the name and transaction id must be read before the
        // payload handlers run.
        reader.getStart(14);
        String name = reader.getString(13);
        // transaction id is read but not used
        reader.getInteger(5);
        if (name.equalsIgnoreCase(NEW_CONTACT_NOTIFY)) {
            notifyNewContact(reader);
        } else if (name.equalsIgnoreCase(SELECT_CONTACT_NOTIFY)) {
            notifySelectContact(reader);
        } else if (name.equalsIgnoreCase(EDIT_CONTACT_NOTIFY)) {
            notifyEditContact(reader);
        } else if (name.equalsIgnoreCase(OPEN_CONTACT_NOTIFY)) {
            notifyOpenContact(reader);
        } else {
            // An unknown event name returns before getEnd, so the rest of the event is never read.
            Log.note("[ContactUIConnection.notifyNewContact]-->");
            return;
        }
        reader.getEnd(14);
    }

    private void notifyNewContact(DataDecoder reader) throws IOException {
        Log.note("[ContactUIConnection.notifyNewContact]-->");
        // Payload order is fixed: status first, then the uid.
        String status = reader.getString(10);
        String uid = reader.getString(10);
        byte cause = getUiCauseCode(status);
        for (int i = 0; i < listeners.size(); i++) {
            ((ContactUIEventListener) listeners.elementAt(i)).handleNewContactNotify(cause, uid);
        }
    }

    private void notifySelectContact(DataDecoder reader) throws IOException {
        Log.note("[ContactUIConnection.notifySelectContact]-->");
        String status = reader.getString(10);
        byte cause = getUiCauseCode(status);
        Contact[] contactsArray = null;
        // Only an OK cause carries contacts. For any other cause the list is still consumed so
        // that the event end can be read, and listeners receive a null array instead of an empty
        // one.
        if (cause == UI_CAUSE_OK) {
            reader.getStart(16);
            Vector contacts = new Vector();
            int nextType = reader.getType();
            // Reads one group per contact until the next element has the list's own type, 16. An
            // IOException inside a contact stops the loop, and the contacts read so far are still
            // delivered.
            while (nextType != 16) {
                try {
                    Log.note("[ContactUIConnection.notifySelectContact]-->reader.getType" + reader.getType());
                    reader.getStart(15);
                    Contact contact = new Contact();
                    Log.note("[ContactUIConnection.notifySelectContact]-->before contact.read(reader)");
                    contact.read(reader);
                    Log.note("[ContactUIConnection.notifySelectContact]-->reader.getType" + reader.getType());
                    reader.getEnd(15);
                    Log.note("[ContactUIConnection.notifySelectContact]-->before addElement");
                    Log.note("[ContactUIConnection.notifySelectContact]-->contactID" + contact.getContactID());
                    contacts.addElement(contact);
                    Log.note("[ContactUIConnection.notifySelectContact]--> after contacts.addElement(contact)");
                    Log.note("[ContactUIConnection.notifySelectContact]-->reader.getName" + reader.getType());
                    nextType = reader.getType();
                    Log.note("[ContactUIConnection.notifySelectContact]--> after nextType = reader.getType();");
                } catch (IOException e) {
                    Log.note("[ContactUIConnection.notifySelectContact]-->IOException occured");
                    break;
                }
            }
            //now build the array
            contactsArray = new Contact[contacts.size()];
            contacts.copyInto(contactsArray);
            reader.getEnd(16);
            Log.note("[ContactUIConnection.notifySelectContact]-->contactsArray size;" + contactsArray.length);
        } else {
            Log.note("[ContactUIConnection.notifySelectContact]-->empty array");
            reader.getStart(16);
            reader.getEnd(16);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((ContactUIEventListener) listeners.elementAt(i)).handleSelectContactNotify(cause, contactsArray);
        }
    }

    private void notifyEditContact(DataDecoder reader) throws IOException {
        Log.note("[ContactUIConnection.notifyEditContact]-->");
        String status = reader.getString(10);
        // Here the uid is read with type 11, unlike NewContactNotify, which uses type 10.
        String uid = reader.getString(11);
        byte cause = getUiCauseCode(status);
        for (int i = 0; i < listeners.size(); i++) {
            ((ContactUIEventListener) listeners.elementAt(i)).handleEditContactNotify(cause, uid);
        }
    }

    private void notifyOpenContact(DataDecoder reader) throws IOException {
        Log.note("[ContactUIConnection.notifyOpenContact]-->");
        String status = reader.getString(10);
        byte cause = getUiCauseCode(status);
        for (int i = 0; i < listeners.size(); i++) {
            ((ContactUIEventListener) listeners.elementAt(i)).handleOpenContactNotify(cause);
        }
    }

// --- private stuff for handling connection ---
    private short writeMessageHeader(DataEncoder writer, String command) throws IOException {
        // Opens the "event" group and writes the name and transaction id. Every caller must add
        // its payload and then close the group with putEnd(14, "event").
        checkConnected();
        writer.putStart(14, "event");
        writer.put(13, "name", command);
        // The id is narrowed to short. The same value must be passed to sendAndReceive so the
        // reply is matched to this request.
        short transactionId = (short) getNextTransactionId();
        writer.put(5, "trans_id", transactionId);
        Log.note("[ContactUIConnection.checkStatus] >>>>> sending request: " + command);

        return transactionId;
    }

    /**
     * Reads the first field of a reply as the status string. Its position in statuses becomes the
     * code, so statuses must stay in the same order as OK, CONTACT_NOT_FOUND and FAILED. The match
     * ignores case. A string not in the table leaves -1, which every caller treats as not OK.
     */
    private static int checkStatus(DataDecoder reader, boolean throwException) throws IOException,
            ContactUIException {
        Log.note("[ContactUIConnection.checkStatus] next type = " + reader.getType() + " next name = " + reader.getName());
        Log.note("[ContactUIConnection.checkStatus] next type = " + reader.getType());
        int status = -1;
        String responseString =
                reader.getString(10);
        Log.note("[ContactUIConnection.checkStatus] status = " + responseString);
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i].equalsIgnoreCase(responseString)) {
                status = i;
                break;
            }
        }
        if (status != OK && throwException) {
            Log.note("[ContactUIConnection.checkStatus] response code=" + status);
            throw new ContactUIException(statuses[status], status);
        }
        return status;
    }

    private static int checkStatus(DataDecoder reader) throws IOException {
        try {
            return checkStatus(reader, false);
        } catch (ContactUIException e) {
            Log.note("[ContactUIConnection.checkStatus] an unexpected exception: "
                    + e);
        }
        return -1;
    }

    /**
     * Maps a cause string to its index in uiCauses, ignoring case. An unrecognised or null string
     * yields UI_CAUSE_OK, so listeners cannot tell it apart from a real "OK".
     */
    private static byte getUiCauseCode(String uiCause) {
        Log.note("[ContactUIConnection.uiCauseCode]-->");
        byte ui_cause_code = UI_CAUSE_OK;
        for (byte i = 0; i < uiCauses.length; i++) {
            if ((uiCauses[i]).equalsIgnoreCase(uiCause)) {
                ui_cause_code = i;
                break;
            }
        }
        return ui_cause_code;
    }

// --- methods for service discovery ---
    protected ServiceData2[] lookupService(final String service,
            final String version) throws IOException {
        Log.note("[ContactUIConnection.lookupService]-->");
        ServiceData2[] sd = null;
        ServiceRegistryConnectionS40Codec ec = null;
        // The registry connection is closed on every path. An IOException passes through
        // unchanged, and any other exception becomes an IOException naming the service.
        try {
            ec = ServiceRegistryConnectionS40Codec.openConnection();
            Log.note("[ContactUIConnection.lookupService] registry connection opened");
            sd = ec.discoverServices(1, null, service, version, null,
                                     null);

            Log.note("[ContactUIConnection.lookupService] service discovered");
            // An empty result is reported as an IOException, so callers never receive a null or
            // empty array.
            if (sd == null || sd.length == 0) {
                throw new IOException(service + " service not found");
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.note("[ContactUIConnection.lookupService] unknown error occurred", ex);
            throw new IOException("Failed to lookup service: " + service);
        } finally {
            if (ec != null) {
                ec.close();
            }
        }
        return sd;
    }
    // end methods for service discovery
}
