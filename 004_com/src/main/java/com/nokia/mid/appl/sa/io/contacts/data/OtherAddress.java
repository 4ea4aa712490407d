/*
 * Pairs an address string with a kind code, both read and written as named elements kind and
 * address.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class OtherAddress extends ContactDataType {

    public static int PTT = 100;
    public static int VIDEO_SHARING_SIP = 101;
    public static int VOIP_SIP = 102;

    /**
     * Starts at 0, so write emits it unless it is set to -1; the codes defined here start at 100.
     */
    private long kind;
    private String address;

    public long getKind() {
        return kind;
    }

    public void setKind(long kind) {
        this.kind = kind;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // If the next element's type does not match, isExisted returns false and the field keeps
        // its current value.
        if (isExisted(7, "kind", decoder)) {
            kind = decoder.getInteger(7);
        }
        if (isExisted(11, "address", decoder)) {
            address = decoder.getString(11);
        }
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {


        if (kind != -1) {
            encoder.put(7, "kind", kind);
        }
        if (address != null) {
            encoder.put(11, "address", address);
        }
    }
}
