/*
 * Base type for contact values that serialize themselves through the codec: subclasses read with a
 * DataDecoder and write with a DataEncoder. Before each optional read a subclass calls isExisted
 * to confirm that the next element has the expected type and name.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public abstract class ContactDataType {

    /**
     * Reads the data type from the input stream
     */
    public abstract void read(DataDecoder decoder) throws IOException;

    /**
     * Writes the data type to the output stream
     */
    public abstract void write(DataEncoder encoder) throws IOException,
            NullPointerException;

    /**
     * Checks if element existed in stream object.
     */
    protected boolean isExisted(int elementType, String elementName, DataDecoder decoder)
            throws IOException {
        // A type mismatch only returns false, so the caller skips that field; a matching type with
        // a missing or different name counts as a broken message.
        int type = decoder.getType();

        if (elementType != type) {
            Log.note("[ContactDataType.isExisted]" +
                    " expected type=" + elementType +
                    ", got type=" + type);
            return false;
        }

        // The catch also traps the IOException thrown just above, so every name failure reaches
        // the caller as the second message, which names only the expected element.
        try {
            String name = decoder.getName();
            if (name == null || !name.equalsIgnoreCase(elementName)) {
                throw new IOException("Message structure is invalid, expected name=" +
                        elementName + ", got name=" + name);
            }
        } catch (IOException err) {

            throw new IOException("Message structure is invalid 1, no attribute name " +
                    elementName + " found.");
        }
        return true;
    }
}
