package com.nokia.mid.appl.sa.io.contacts.data;

/**
 * One entry of the contacts service: its ID and first name.
 */
public class Contact {

    private String contactID;
    private String firstName;

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
