/*
 * Holds five ints and copies them to and from a data stream or another record in the fixed order
 * first to fifth.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class StateRecord {
    int first;
    int second;
    int third;
    int fourth;
    int fifth;

    /**
     * writeTo and readFrom must keep the same field order. Each int is 4 big-endian bytes, so a
     * record is 20 bytes. Errors are swallowed: on a short read, fields read before the failure
     * are updated and the rest keep their old values.
     */
    void writeTo(DataOutputStream out) {
        try {
            out.writeInt(first);
            out.writeInt(second);
            out.writeInt(third);
            out.writeInt(fourth);
            out.writeInt(fifth);
        } catch (Exception e) {}
    }

    void readFrom(DataInputStream in) {
        try {
            first = in.readInt();
            second = in.readInt();
            third = in.readInt();
            fourth = in.readInt();
            fifth = in.readInt();
        } catch (Exception e) {}
    }

    void copyFrom(StateRecord other) {
        first = other.first;
        second = other.second;
        third = other.third;
        fourth = other.fourth;
        fifth = other.fifth;
    }
}
