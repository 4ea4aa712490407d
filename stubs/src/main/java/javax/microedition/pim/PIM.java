package javax.microedition.pim;

/**
 * Stand-in for JSR-75's PIM (the phone's contacts, which MicroEmulator lacks): one contact list,
 * kept in memory while the phone runs.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1, WRITE_ONLY = 2, READ_WRITE = 3;

    private static final PIM instance = new PIM() {
    };
    private final ContactList contacts = new ContactList();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no such list");
        }
        return contacts;
    }
}
