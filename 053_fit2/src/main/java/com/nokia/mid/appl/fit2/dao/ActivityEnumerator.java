/*
 * Walks stored activity records one at a time, loading each into a new Activity whose record type
 * is filterMode. Mode 2 goes through record ids 1 to count and skips ids whose flag is 0. Mode 4
 * goes through a vector of int pairs whose second value is the record id. hasMoreElements loads
 * the candidate at the current 1-based index and keeps it in current. nextElement returns that
 * entry and then advances index, so calling hasMoreElements twice does not load the record again.
 */
package com.nokia.mid.appl.fit2.dao;

import java.util.Enumeration;
import java.util.Vector;

public class ActivityEnumerator implements Enumeration {

    private int index;
    private int count;
    private int filterMode;
    private int filterValue;
    private Vector items = null;
    private Activity current;
    /**
     * Holds one flag per record id, read as flags[id - 1]. Null means every id from 1 to count is
     * loaded.
     */
    private int[] flags = null;

    ActivityEnumerator(int filterMode, int count, int[] flags) {
        this.filterMode = filterMode;
        this.count = count;
        this.index = 1;
        this.filterValue = 0;
        this.flags = flags;
    }

    ActivityEnumerator(int filterMode, Vector items) {
        this.filterMode = filterMode;
        this.items = items;
        this.count = items.size();
        this.index = 1;
        this.filterValue = 0;
    }

    ActivityEnumerator(int filterMode, Vector items, int index, int filterValue) {
        this(filterMode, items);
        this.filterValue = filterValue;
        this.index = index;
    }

    ActivityEnumerator(int filterMode, int count, int[] flags, int index, int filterValue) {
        this(filterMode, count, flags);
        this.index = index;
        this.filterValue = filterValue;
    }

    public boolean hasMoreElements() {
        // record type 2 is walked by record ids, record type 4 by the item list
        if (filterMode == 2) {
            return seekNextFlagMatch();
        } else if (filterMode == 4) {
            return seekNextItemMatch();
        }
        return false;
    }

    /**
     * When filterValue is set, the same value must equal both the id's flag and the loaded
     * record's date. A mismatch returns false, which ends the enumeration rather than skipping
     * that id. A record whose state is -1 after load is not returned.
     */
    public boolean seekNextFlagMatch() {
        if (index > count) {
            return false;
        }
        if (current != null && current.getRecordId() == index) {
            return true;
        }

        // skip ids whose flag is 0
        while (flags != null && flags[ index - 1] == 0 && index++ < count);

        if (flags == null) {
            //ok, full enum
        } else if (index > count) {
            return false;
        } else if (filterValue != 0 && flags[ index - 1] != filterValue) {
            return false;
        }
        current = new Activity(filterMode);
        current.setRecordId(index);
        current.load();
        if (current.getState() != -1 && (filterValue == 0 || current.getDate() == filterValue)) {
            return true;
        }
        return false;
    }

    /**
     * Each vector element is an int[]. Its [0] must equal filterValue when filterValue is
     * positive, and its [1] is the record id to load.
     */
    public boolean seekNextItemMatch() {
        if (index > count) {
            return false;
        }
        if (current != null && current.getRecordId() == ((int[]) items.elementAt(index - 1))[ 1]) {
            return true;
        }
        if (filterValue > 0 && ((int[]) items.elementAt(index - 1))[ 0] != filterValue) {
            return false;
        }
        this.current = new Activity(filterMode);
        current.setRecordId(((int[]) items.elementAt(index - 1))[ 1]);

        current.load();

        if (current.getState() != -1 && (filterValue == 0 || current.getDate() == filterValue)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no element remains. index advances only after a successful check.
     */
    public Object nextElement() {
        if (hasMoreElements()) {
            index++;
            return current;
        }
        return null;
    }
}
