package com.nokia.mid.appl.sa.tool;

import com.nokia.mid.appl.sa.data.Serializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Put this class into any object that needs to be sent/otherwise disposed
 * multiple times. A new counter starts with one reference; after
 * deserialization the counter holds the value that was serialized.
 * The reference count value can be changed either through <tt>addReference</tt>
 * or <tt>removeReference</tt>. It is not synchronized.
 */
public class ReferenceCounter implements Serializable {

    /**
     * A counter to track how many times objects containing
     * ReferenceCounter are referred to. If the counter reaches
     * zero, no objects refer to this one and it can be safely destroyed.
     */
    private short references = 1;

    /**
     * Increments number of references to this object by one.
     */
    public final void addReference() {
        // The counter is a short with no upper bound; past 32767 it wraps to -32768.
        references++;
    }

    /**
     * Decrements number of references to this object by one, unless it is
     * already zero.
     *
     * @return true if references to the object remain after the decrement;
     * false if the last reference was removed or the counter was already zero.
     */
    public final boolean removeReference() {
        // Short-circuit: at zero nothing is decremented, so the count never goes below zero. 2
        // becomes 1 and returns true; 1 becomes 0 and returns false.
        return (references != 0 && --references != 0);
    }

    /**
     * Reads the counter value from the given input.
     *
     * @param aReader
     * @throws java.io.IOException
     */
    public void read(DataInput aReader) throws IOException {
        // Replaces the count with whatever was stored, including zero or negative values.
        references = aReader.readShort();
    }

    /**
     * Writes the counter value to the given output.
     *
     * @param aWriter
     * @throws java.io.IOException
     */
    public void write(DataOutput aWriter) throws IOException {
        // Writes two bytes, the same shape that read expects.
        aWriter.writeShort(references);
    }
}
