/*
 * Unlike JSR-75, whose addString throws for an unsupported field, this stub stores any value
 * unchecked; commit() only adds the contact to its list once.
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for JSR-75's Contact (the phone's contacts, which MicroEmulator lacks): the values
 * added, by field, each a Vector of {attribute, value}; commit() adds the contact to its list.
 */
public class Contact {

    public static final int ADDR = 100, EMAIL = 103, FORMATTED_ADDR = 104, FORMATTED_NAME = 105,
            NAME = 106, ORG = 108, TEL = 115, TITLE = 116, URL = 118;
    public static final int ADDR_POBOX = 0, ADDR_EXTRA = 1, ADDR_STREET = 2, ADDR_LOCALITY = 3,
            ADDR_REGION = 4, ADDR_POSTALCODE = 5, ADDR_COUNTRY = 6;
    public static final int NAME_FAMILY = 0, NAME_GIVEN = 1, NAME_OTHER = 2, NAME_PREFIX = 3, NAME_SUFFIX = 4;
    public static final int ATTR_NONE = 0, ATTR_FAX = 4, ATTR_HOME = 8, ATTR_MOBILE = 16;

    private final ContactList list;
    final Hashtable values = new Hashtable();

    Contact(ContactList list) {
        this.list = list;
    }

    private void add(int field, int attributes, Object value) {
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null) {
            values.put(new Integer(field), v = new Vector());
        }
        v.addElement(new Object[] {new Integer(attributes), value});
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value);
    }

    public void commit() throws PIMException {
        if (!list.committed.contains(this)) {
            list.committed.addElement(this);
        }
    }
}
