package com.nokia.mid.appl.sa.io.contacts;

/**
 * A failure the contacts service reports.
 */
public class ContactsException extends Exception {

    public ContactsException(String message) {
        super(message);
    }
}
