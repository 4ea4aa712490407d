/*
 * Declares the client calls of the contacts service. The constructor fixes the service address and
 * version for the codec base class, and a subclass supplies every call. Each call declares both
 * IOException and ContactsException, so callers have to handle a transport failure separately from
 * an error the service reports.
 */
package com.nokia.mid.appl.sa.io.contacts;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.contacts.data.Contact;
import com.nokia.mid.appl.sa.io.contacts.data.ContactSource;
import com.nokia.mid.appl.sa.io.contacts.data.FieldsArray;
import com.nokia.mid.appl.sa.io.contacts.data.Filter;
import java.io.IOException;

/**
 * Connection to the phone's contacts service "nokia.contacts" 2.0. The calls are those that
 * FakeContactsConnection answers.
 */
public abstract class ContactsConnection extends ServiceConnectionS40Codec {

    /**
     * Protected, so instances come only from subclasses, and each is bound to this same address
     * and version.
     */
    protected ContactsConnection() {
        super("localmsg://nokia.contacts", "2.0");
    }

    public abstract Contact[] getFirst(ContactSource[] source, int maxCount, Filter filter) throws IOException, ContactsException;

    public abstract Contact[] getLast(ContactSource[] source, int maxCount, Filter filter) throws IOException, ContactsException;

    public abstract Contact getCurrent(String uid) throws IOException, ContactsException;

    /**
     * getNext and getPrevious take a contact as the point to read from, along with the filter and
     * a maximum count, unlike getFirst and getLast, which take no such contact.
     */
    public abstract Contact[] getNext(ContactSource[] source, Contact contactID, Filter filter, boolean includeID, int maxCount) throws IOException, ContactsException;

    public abstract Contact[] getPrevious(ContactSource[] source, Contact contactID, Filter filter, boolean includeID, int maxCount) throws IOException, ContactsException;

    public abstract int getNumEntries(ContactSource[] source, Filter filter) throws IOException, ContactsException;

    public abstract int getEntryIndex(ContactSource[] source, Filter filter, Contact contact) throws IOException, ContactsException;

    public abstract String addContact(ContactSource[] source, Contact fields) throws IOException, ContactsException;

    /**
     * Identifies the contact by a FieldsArray, whereas removeContact takes the id as a String.
     */
    public abstract void udpateContact(FieldsArray contactID, Contact fields) throws IOException, ContactsException;

    public abstract void removeContact(String contactID) throws IOException, ContactsException;

    public abstract Contact getEntriesForOwner() throws IOException, ContactsException;

    public abstract Contact[] getEntriesByIDs(String[] contactID) throws IOException, ContactsException;

    public abstract void notifySubscribe() throws IOException, ContactsException;

    public abstract void notifyUnSubscribe() throws IOException, ContactsException;
}
