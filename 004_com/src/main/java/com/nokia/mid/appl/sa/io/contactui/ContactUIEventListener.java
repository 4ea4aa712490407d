package com.nokia.mid.appl.sa.io.contactui;

/**
 * Listener for receiving contact UI events.
 *
 */
public interface ContactUIEventListener {

    /**
     * NewContactNotify method
     * @param uiCause - uiCause of the event
     * @param uid - UID of the new contact added
     */
    void handleNewContactNotify(byte uiCause, String uid);

    /**
     * SelectContact notify method
     * @param uiCause
     * @param contactsArray
     */
    void handleSelectContactNotify(byte uiCause, Contact[] contactsArray);

    /**
     * EditContact notify method
     * @param uiCause
     * @param uid
     */
    void handleEditContactNotify(byte uiCause, String uid);

    /**
     * OpenContact notify method
     * @param uiCause
     */
    void handleOpenContactNotify(byte uiCause);
}
// end interface ContactUIEventListener
