/*
 * Holds a phone number with a kind code from 0 to 7, exchanged with the codec as the elements kind
 * and number.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class PhoneNumber extends ContactDataType {

    public static int UNSPECIFIED = 0;
    public static int HOME = 1;
    public static int OFFICE = 2;
    public static int OTHER = 3;
    public static int MOBILE = 4;
    public static int FAX = 5;
    public static int VIDEO = 6;
    public static int ASSISTANT = 7;

    /**
     * Defaults to UNSPECIFIED (0), so a number whose kind was never set is written with kind 0.
     */
    private long kind = UNSPECIFIED;
    private String number;

    public long getKind() {
        return kind;
    }

    public void setKind(long kind) {
        this.kind = kind;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // The decoded kind is kept without a range check, so an out-of-range value survives read
        // and is then left out by write.
        if (isExisted(7, "kind", decoder)) {
            kind = decoder.getInteger(7);
        }
        if (isExisted(11, "number", decoder)) {
            number = decoder.getString(11);
        }
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        Log.note("[PhoneNumber.write] -->");
        // Here kind is written only inside 0..7, not just when it differs from -1: 4 (MOBILE) is
        // written, while 100 or -1 is left out.
        if (kind >= 0 && kind <= 7) {
            encoder.put(7, "kind", kind);
        }
        if (number != null) {
            encoder.put(11, "number", number);
        }
        Log.note("[PhoneNumber.write] exiting");
    }
}
