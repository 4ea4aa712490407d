/*
 * Records which store a contact operation targets, defaulting to PHONE, and passes it through the
 * codec as one type-7 integer named source.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Not a ContactDataType subclass, so it has no isExisted check.
 */
public class ContactSource {

    public static int SIM = 1;
    public static int PHONE = 2;
    public static int ACCORDING_TO_USER_SETTING = 3;

    private long source = PHONE;

    public long getContactSource() {
        return source;
    }

    public void setContactSource(int source) {
        this.source = source;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // Takes the next type-7 integer without checking its name.
        source = decoder.getInteger(7);
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        Log.note("[ContactSource.write]--> source: " + source);
        encoder.put(7, "source", source);
    }
}
