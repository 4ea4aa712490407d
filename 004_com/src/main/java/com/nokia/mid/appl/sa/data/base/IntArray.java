package com.nokia.mid.appl.sa.data.base;

import com.nokia.mid.appl.sa.data.Serializable;
import com.nokia.mid.appl.sa.tool.SerializableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The purpose of this class is to provide an easy way to maintain
 * alternative objects that contain one integer value only. Using it can
 * alleviate the memory requirement and garbage collection process in
 * the default java.util.Vector.
 */

public class IntArray implements Serializable {

    /**
     * Capacity may exceed size, and only the first size values are valid. removeAllElements leaves
     * old values in place.
     */
    public int[] array = null;
    private int size = 0;
    /**
     * Capacity grows linearly in steps of 512: 512, 1024, 1536 and so on.
     */
    private static final int GROWTH_FACTOR = 512;

// =============================================================================

    public void setArray(int[] newArray) {
        // The given array becomes the storage itself, and all of its slots count as values.
        array = newArray;
        size = newArray.length;
    }

// =============================================================================

    public final int getSize() {
        return size;
    }

// =============================================================================

    public final void removeAllElements() {
        size = 0;
    }

// =============================================================================

    public final void addValue(int i) {
        if (array == null) {
            array = new int[GROWTH_FACTOR];
        } else if (size >= array.length) {
            int[] tmpArray = new int[array.length + GROWTH_FACTOR];
            System.arraycopy(array, 0, tmpArray, 0, array.length);
            array = tmpArray;
        }
        array[size++] = i;
    }

// =============================================================================

    // returns -1 if value not found
    public final int findValue(int value) {
        if (array == null)
            return -1; // no values stored -> return -1
        for (int i = 0; i < size; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

// =============================================================================

    // Returns false if index was out of bounds (index >= currentSize)
    // else returns true
    public final boolean deleteElement(int index) {
        if (array == null || index >= size) {
            return false;
        }
        size--;
        if (index < size) {
            // Closes the gap. With size 5, deleting index 1 leaves size 4 and moves the 3 values
            // from index 2 down by one.
            System.arraycopy(array, index + 1, array, index, size - index);
        }
        return true;
    }

// =============================================================================

    public final void swapElements(int i, int j) {
        int tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

// =============================================================================

    public void read(DataInput input) throws IOException {
        array = SerializableUtils.readInts(input);
        size = array.length;
    }

// =============================================================================

    public void write(DataOutput output) throws IOException {
        // Only the first size values are written, not the spare capacity.
        SerializableUtils.writeInts(array, 0, size, output);
    }

}
