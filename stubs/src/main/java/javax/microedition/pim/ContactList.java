package javax.microedition.pim;

import java.util.Vector;

/**
 * Stand-in for JSR-75's ContactList (the phone's contacts, which MicroEmulator lacks): the
 * contacts committed to it stay in {@code committed}; every field the phone's address book knows
 * (structured name and address, TEL with its attributes, ORG, URL, TITLE, EMAIL) is supported.
 */
public class ContactList implements PIMList {

    final Vector committed = new Vector();

    ContactList() {
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.ADDR || field == Contact.NAME || field == Contact.TEL || field == Contact.ORG
                || field == Contact.URL || field == Contact.TITLE || field == Contact.EMAIL;
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return isSupportedField(field);
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return arrayElement >= 0 && arrayElement < stringArraySize(stringArrayField);
    }

    public int stringArraySize(int stringArrayField) {
        return stringArrayField == Contact.ADDR ? 7 : stringArrayField == Contact.NAME ? 5 : 0;
    }

    /** Committed contacts stay with the phone; the list holds nothing to release. */
    public void close() {
    }
}
