package com.nokia.mid.appl.sa.io.contacts;

/**
 * Receives the contacts service's notifications.
 */
public interface ContactsEventListener {
}
