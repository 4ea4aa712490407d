/*
 * Answers contact queries from an in-memory list of two contacts rather than from a message
 * connection. Most lookup methods call initializeContacts, which rebuilds the contacts array with
 * new Contact objects on each call; getNumEntries builds it only while it is still null. Results
 * depend only on that list, not on the source, filter or count arguments. The lookup methods are
 * synchronized, so a rebuild never interleaves with a read on the same instance. handleEvent
 * decodes an incoming message and hands Notify messages on, but only while the static listener
 * list has entries.
 */
package com.nokia.mid.appl.sa.io.contacts;

import com.nokia.mid.appl.sa.io.contacts.data.Contact;
import com.nokia.mid.appl.sa.io.contacts.data.ContactSource;
import com.nokia.mid.appl.sa.io.contacts.data.FieldsArray;
import com.nokia.mid.appl.sa.io.contacts.data.Filter;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

public class FakeContactsConnection extends ContactsConnection {

    private ContactsConnection contactsConn = null;
    /**
     * Shared by all instances; handleEvent returns at once while this is null or empty.
     */
    protected static Vector listeners;
    private static final String URI = "localmsg://nokia.contacts";
    private static final String VERSION = "2.0";
    /**
     * Stays null until a method that calls initializeContacts runs; each such call replaces it
     * with a new array.
     */
    private Contact[] contacts;

    /**
     * Returns a new instance without calling open(), and the listener argument is not stored.
     */
    public static ContactsConnection openConnection(ContactsEventListener cListener)
            throws IOException {

        ContactsConnection connection = new FakeContactsConnection();

        return connection;

    } // openConnection


    protected FakeContactsConnection() {
        Log.note("[FakeContactsConnection.FakeContactsConnection] created fake connection ");
    }

    protected void open() throws IOException {
        Log.note("[FakeContactsConnection.open] fake connection opened ");
    }

    public void close() {
        super.close();
    }

    public synchronized Contact[] getFirst(ContactSource[] source, int maxCount, Filter filter) throws IOException, ContactsException {
        initializeContacts();
        return contacts;
    }

    /**
     * Builds a separate array in reverse order, so the built list gives Robin (13) then Alex (12);
     * the stored array keeps its order.
     */
    public synchronized Contact[] getLast(ContactSource[] source, int maxCount, Filter filter) throws IOException, ContactsException {
        initializeContacts();
        Contact[] list = new Contact[contacts.length];

        // index counts down from the last element while i counts up, so both walk all
        // contacts.length entries.
        int index = contacts.length - 1;
        for (int i = 0; i < list.length; i++) {
            list[i] = contacts[index--];
        }
        return list;
    }

    /**
     * Linear search after a rebuild: "12" returns Alex, "13" returns Robin, and any other ID,
     * including null (equals(null) is false), returns null.
     */
    public synchronized Contact getCurrent(String uid) throws IOException, ContactsException {
        Log.note("[FakeConnectivityConnection.getCurrent]");
        initializeContacts();
        Log.note("After initializeContacts");

        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].getContactID().equals(uid)) {
                return contacts[i];
            }
        }
        Log.note("[FakeConnectivityConnection.getCurrent] exiting");
        return null;
    }

    /**
     * Returns the array from the most recent initializing call without rebuilding it, which is
     * null if no such call has run yet.
     */
    public synchronized Contact[] getNext(ContactSource[] source,
            Contact contactID,
            Filter filter,
            boolean includeID,
            int maxCount) throws IOException, ContactsException {
        return contacts;
    }

    public synchronized Contact[] getPrevious(ContactSource[] source,
            Contact contactID,
            Filter filter,
            boolean includeID,
            int maxCount) throws IOException, ContactsException {
        return contacts;
    }

    /**
     * Builds the list only when the array is null, so repeated calls count the existing array;
     * once built the count is 2.
     */
    public synchronized int getNumEntries(ContactSource[] source, Filter filter) throws IOException, ContactsException {
        if (contacts == null) {
            initializeContacts();
        }
        return contacts.length;
    }

    public synchronized int getEntryIndex(ContactSource[] source, Filter filter, Contact contact) throws IOException, ContactsException {
        return 1;
    }

    /**
     * Returns the same ID string for any input; the contact is not placed in the list, so
     * getCurrent cannot find it.
     */
    public synchronized String addContact(ContactSource[] source, Contact fields) throws IOException, ContactsException {
        return "contactID 0";
    }

    public synchronized void udpateContact(FieldsArray contactID, Contact fields) throws IOException, ContactsException {
    }

    public synchronized void removeContact(String contactID) throws IOException, ContactsException {
    }

    public synchronized Contact getEntriesForOwner() throws IOException, ContactsException {
        return new Contact();
    }

    /**
     * Returns the whole rebuilt list whatever IDs are requested.
     */
    public synchronized Contact[] getEntriesByIDs(String[] contactID) throws IOException, ContactsException {
        initializeContacts();
        return contacts;
    }


    public synchronized void notifySubscribe() throws IOException, ContactsException {
    }

    public synchronized void notifyUnSubscribe() throws IOException, ContactsException {
    }


    /**
     * The message is read as a type-14 element whose type-13 string, compared ignoring case,
     * selects Notify; getEnd closes that element in both cases. msg must be non-null once
     * listeners has entries, because its length is read.
     */
    public void handleEvent(byte[] msg) throws IOException {
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        // let's make the data available to us
        DataDecoder decoder = new DataDecoder("Conv-BEB", msg, 0, msg.length);
        decoder.getStart(14); // CMessage
        if (decoder.getString(13).equalsIgnoreCase("Notify")) {
            notify(decoder);
        }
        decoder.getEnd(14);
    }

    private byte notify(DataDecoder element) throws IOException {
        return 1;
    }

    /**
     * Each call builds two new contacts, Alex with ID "12" and Robin with ID "13", so any changes
     * made to objects returned earlier are not seen by later calls.
     */
    private void initializeContacts() {
        Contact contact_01 = new Contact();
        contact_01.setFirstName("Alex");

        contact_01.setContactID("12");

        Contact contact_02 = new Contact();
        contact_02.setFirstName("Robin");
        contact_02.setContactID("13");


        contacts = new Contact[2];

        contacts[0] = contact_01;
        contacts[1] = contact_02;

        Log.note("[FakeConnectivityConnection].initializeContacts()  exiting");
    }
}
