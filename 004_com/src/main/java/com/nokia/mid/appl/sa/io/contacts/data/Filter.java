/*
 * Describes a contact search as a text to match plus the fields to look in, passed through the
 * codec in that order.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Filter extends ContactDataType {

    private String matchingValue;
    private FieldsArray fieldsToSearch;

    public String getMatchingValue() {
        return matchingValue;
    }

    public void setMatchingValue(String matchingValue) {
        Log.note("[Filter.setMatchingValue()]-->");
        this.matchingValue = matchingValue;
    }

    public FieldsArray getFieldsToSearch() {
        return fieldsToSearch;
    }

    public void setFieldsToSearch(FieldsArray fieldsToSearch) {
        this.fieldsToSearch = fieldsToSearch;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // Reads into the existing fieldsToSearch object, so it must be set before read is called;
        // the string is taken without an isExisted check.
        matchingValue = decoder.getString(11);
        fieldsToSearch.read(decoder);
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        Log.note("[Filter.write()]--> ");
        Log.note("[Filter.write()]--> " + "matchingValue" + matchingValue);
        // A null part is left out of the output, so a filter with neither part set writes nothing.
        if (matchingValue != null) {
            encoder.put(11, "matchingValue", matchingValue);
        }
        Log.note("[Filter.write()]--> after writer.put matching value");
        if (fieldsToSearch != null) {
            fieldsToSearch.write(encoder);
        }
        Log.note("[Filter.write()]--> exiting");
    }
}
