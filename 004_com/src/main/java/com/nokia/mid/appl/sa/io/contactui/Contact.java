package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import java.io.IOException;

/**
 * A contact as the Contact UI service hands it over: the elements of one contact list, written
 * and read by name (other names are skipped by the list's getEnd).
 */
public class Contact {

    private String contactID;
    private String firstName;
    private String lastName;

    public String getContactID() {
        return contactID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** Reads the elements of the contact list the caller has started, up to its end. */
    public void read(DataDecoder decoder) throws IOException {
        while (decoder.listHasMoreItems()) {
            String name = decoder.getName();
            if (name.equalsIgnoreCase("uid")) {
                contactID = decoder.getString(10);
            } else if (name.equalsIgnoreCase("first_name")) {
                firstName = decoder.getString(11);
            } else if (name.equalsIgnoreCase("last_name")) {
                lastName = decoder.getString(11);
            } else {
                return;
            }
        }
    }

    public void write(DataEncoder encoder) throws IOException {
        if (contactID != null) {
            encoder.put(10, "uid", contactID);
        }
        if (firstName != null) {
            encoder.put(11, "first_name", firstName);
        }
        if (lastName != null) {
            encoder.put(11, "last_name", lastName);
        }
    }
}
