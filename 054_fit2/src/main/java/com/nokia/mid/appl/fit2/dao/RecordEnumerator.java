/*
 * Iterates ActivityRecords one at a time, loading each through load(), with mode choosing the
 * walk. Mode 2 steps record ids from index up to count and skips ids whose filterFlags entry is
 * zero. Mode 4 steps a Vector of int pairs, each holding a match key in element 0 and a record id
 * in element 1. hasMoreElements loads the candidate into current, and nextElement returns it and
 * advances index. Any other mode yields nothing.
 */
package com.nokia.mid.appl.fit2.dao;

import java.util.Enumeration;
import java.util.Vector;

public class RecordEnumerator implements Enumeration {

    private ActivityRecord current;
    private int mode;
    private Vector items = null;
    private int[] filterFlags = null;
    private int index;
    private int count;
    private int filter;
    
    RecordEnumerator(int mode, int count, int[] filterFlags) {
        this.mode = mode;
        this.count = count;
        index = 1;
        filter = 0;
        this.filterFlags = filterFlags;
    }
    
    RecordEnumerator(int type, Vector ids) {
        mode = type;
        items = ids;
        count = items.size();
        index = 1;
        filter = 0;
    }
        
    RecordEnumerator(int mode, Vector ids, int index, int type) {
        this(mode, ids);
        filter = type;
        this.index = index;
    }
    
    RecordEnumerator(int type, int count, int[] filterFlags, int index, int filter) {
        this(type, count, filterFlags);
        this.index = index;
        this.filter = filter;
        
    }

    public boolean hasMoreElements() {
        if (mode == 2) {
            return seekNextMatch();
        }
        if (mode == 4) {
            return seekNextEntry();
        }
        return false;
    }

    public boolean seekNextMatch() {
        if (index > count) {
            return false;
        }
        // If current already holds the record at index, repeated hasMoreElements calls return true
        // without loading it again.
        if (current != null && current.getRecordId() == index) {
            return true;
        }
        // skip records whose flag is zero
        while (filterFlags != null && filterFlags[index - 1] == 0 && index++ < count);
        if (filterFlags == null || index <= count && (filter == 0 || filterFlags[index - 1] == filter)) {
            current = new ActivityRecord(mode);
            current.setRecordId(index);
            current.load();
            // A status of -1, or a timestamp that differs from a nonzero filter, ends the
            // iteration rather than skipping ahead.
            if (current.getStatus() != -1) {
                if (filter == 0 || current.getTimestamp() == filter) {
                    return true;
                }
            }
        }
        return false;        
    }

    public boolean seekNextEntry() {
        if (index > count) {
            return false;
        }
        if (current != null && current.getRecordId() == ((int[]) items.elementAt(index - 1))[1]) {
            return true;
        }
        // A nonpositive filter accepts every pair; otherwise element 0 must equal it.
        if (filter <= 0 || ((int[]) items.elementAt(index - 1))[0] == filter) {
            current = new ActivityRecord(mode);
            current.setRecordId(((int[]) items.elementAt(index - 1))[1]);
            current.load();
            if (current.getStatus() != -1) {
                if (filter == 0 || current.getTimestamp() == filter) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public Object nextElement() {
        if (hasMoreElements()) {
            index ++;
            return current;
        }
        return null;
    }
}
