/*
 * Receives phonebook notifications as operation flags plus contact data.
 */
package com.nokia.mid.appl.sa.io.phonebook;

public interface PhonebookListener {

    public void phonebookModified(long operation, ContactData newData);

}
