/*
 * Lists the contact fields a search covers, as an int array of the codes defined here. It moves
 * through the codec as a type-16 container named fieldsToSearch that holds one type-7 entry named
 * field per code. Filter reads and writes it as part of a search.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class FieldsArray extends ContactDataType {

    public static int FIRST_NAME = 1;
    public static int LAST_NAME = 2;
    public static int NICK_NAME = 3;
    public static int DISPLAY_NAME = 4;
    public static int TITLE = 5;
    public static int COMPANY = 6;
    public static int NOTES = 7;
    public static int GROUP_NAMES = 8;
    public static int NUMBERS = 9;
    public static int DEFAULT_NUMBER = 10;
    public static int EMAILS = 11;
    public static int DEFAULT_EMAIL = 12;
    public static int IM_ADDRESSES = 13;
    public static int DEFAULT_IM_ADDRESS = 14;
    public static int POSTAL_ADDRESSES = 15;
    public static int OTHER_ADDRESSES = 16;
    public static int PICTURE_URL = 17;
    public static int WEB_URL = 18;
    public static int RING_TONE_URL = 19;
    public static int ANIMATED_TONE_URL = 20;
    public static int BIRTHDAY = 23;
    public static int ANNIVERSARY = 24;

    /**
     * May be null; write then emits an empty container.
     */
    private int[] fields;

    public int[] getFields() {
        return fields;
    }

    public void setFields(int[] fields) {
        this.fields = fields;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {

        // After opening the container, integers are read until the next type is 16, which marks
        // its close. An IOException, such as a non-integer entry, ends only the loop, and the
        // codes collected so far are kept.
        decoder.getStart(16);
        int type = decoder.getType();
        Vector v = new Vector();
        while (type != 16) {
            try {
                int integer = (int) decoder.getInteger(7);
                v.addElement(new Integer(integer));
                type = decoder.getType();
            } catch (IOException e) {
                break;
            }
        }
        // Copies the Integer objects into an int array sized to the count; an empty container
        // gives a zero-length array, not null.
        fields = new int[v.size()];
        for (int i = 0; i < v.size(); i++) {
            Integer temp = (Integer) v.elementAt(i);
            fields[i] = temp.intValue();
        }
        decoder.getEnd(16);
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        Log.note("[FieldsArray.write()]--> ");
        // Codes are written in array order, and read collects them in stream order.
        encoder.putStart(16, "fieldsToSearch");
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                Log.note("[FieldsArray.write()]--> fields[i] " + fields[i]);
                encoder.put(7, "field", fields[i]);
            }
        }
        encoder.putEnd(16, "fieldsToSearch");
        Log.note("[FieldsArray.write()]--> exiting");
    }
}
