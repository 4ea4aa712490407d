/*
 * Holds the state of one menu row: a type, a level, a count, a bit set of flags, and display text
 * stored either in a field or inside the options Vector. getText, setLabel and getOptions choose
 * where the label lives from the type, so the type and the options layout must agree. getModel
 * returns the object itself, so a MenuItem serves as its own ItemDataSource, and MenuForm compares
 * such models by reference.
 */
package com.nokia.mid.appl.sensor.customui;

import java.util.Vector;

/**
 * Model of a single menu entry, holding its type, text, options and flags.
 */
public final class MenuItem implements ItemDataSource {

    /**
     * Each flag is a distinct power of two, so several can be combined in the flags int with
     * bitwise or.
     */
    public static int FLAG_CURRENT = 1;  // current highlighted item
    public static int FLAG_MARKED = 2;   // selected item
    public static int FLAG_LOCKED = 4;   // item is locked
    public static int FLAG_EXPANDED = 8; // folder item is expanded
    public static int FLAG_CHECKED = 16;
    public static int FLAG_HIDDEN = 32;
    public static int FLAG_PINNED = 64;
    public static int FLAG_REMOVABLE = 128;
    public static int FLAG_NOTE = 256;
    public static int FLAG_NEW = 512;
    public static int FLAG_MATCH = 1024;
    
    /**
     * Bit set of the FLAG_ values, zero after construction.
     */
    private int flags;
    
    public int type;
    public int level;
    public boolean active;
    public boolean modified;
    public int count;
    public String text;
    public Vector options;
    public boolean multiline;
    public boolean numeric;
    /**
     * Caption index, -1 when the row was built with literal text.
     */
    public int index;

    public boolean dirty = false;

    public MenuItem(int item_type, 
                    int item_level, 
                    String item_text, 
                    Vector item_options, 
                    int item_count) {
        
        this(item_type,
                item_level,
                item_text, 
                item_options, 
                false, false, -1, item_count);
        
    }
    
    public MenuItem(int item_type, 
                    int item_level, 
                    int caption_index, 
                    Vector item_options, int item_count) {
        
        // Caption-index rows have null text until a label is set.
        this(item_type,  
                item_level, 
                null, item_options, 
                false, false, caption_index, item_count);
        
    }

    
    public MenuItem(int item_type, 
                    int item_level, 
                    String item_text, 
                    Vector item_options, 
                    boolean item_multiline, 
                    boolean item_numeric, 
                    int caption_index, 
                    int item_count) {
        this.type = item_type;
        this.level = item_level;
        this.text = item_text;
        this.options = item_options;
        this.multiline = item_multiline;
        this.numeric = item_numeric;
        this.index = caption_index;
        this.count = item_count;
        this.active = true;
        this.modified = false;

        flags = 0;  // mark all flags as false on init
    }

    
    public final void setOptions(Vector item_options) {
        if (item_options != null) {
            this.options = item_options;
        }
    }

    
    public final Vector getItems() {
        return this.options;
    }
    
    
    public final int getSubtype() {
        return type;
    }
    
    
    public final String getText() {
        String text = null;

        // Types 0 and 3 keep the label at options element 3, and types 1, 2 and 21 at element 0,
        // so options must be long enough. Types 10, 11 and 33 use the text field, and any other
        // type gives null.
        switch (this.type) {
            case 0:
                text = (String) this.options.elementAt(3);
                break;
            case 1:
            case 2:
            case 21:
                text = (String) this.options.elementAt(0);
                break;
            case 3:
                text = (String) this.options.elementAt(3);
                break;
            case 10:
            case 11:
            case 33:
                text = this.text;
                break;
        }
        return text;
    }
    
    
    public final String[] getOptions() {
        
        // Only type 3 yields options: the non-null ones of elements 3 then 2. For example, element
        // 3 "a" and element 2 null gives {"a"}, and both null gives null.
        if (this.type == 3) {
            String str = (String) this.options.elementAt(3);
            String str2 = (String) this.options.elementAt(2);
            String arr[] = null;
            if (str != null && str2 != null) {
                arr = new String[2];
                arr[0] = str;
                arr[1] = str2;
            } else if (str != null) {
                arr = new String[1];
                arr[0] = str;
            } else if (str2 != null) {
                arr = new String[1];
                arr[0] = str2;
            }

            return arr;
        }
        return null;
    }
    
    
    public final void setLabel(String text) {
        // Writes to the same slot getText reads, except that type 11 and any unlisted type are
        // left unchanged.
        switch (this.type) {
            case 0:
                this.options.setElementAt(text, 3);
                setOptions(this.options);
                break;
            case 1:
            case 2:
            case 21:
                this.options.setElementAt(text, 0);
                setOptions(this.options);
                break;
            case 3:
                this.options.setElementAt(text, 3);
                setOptions(this.options);
                break;
            case 10:
            case 33:
                this.text = text;
                break;
        }
    }

    public final MenuItem getModel() {
        return this;
    }

    public final boolean hasFlag(int flag) {
        // All bits of the mask must be set, so hasFlag(FLAG_CURRENT | FLAG_MARKED) needs both, and
        // a mask of 0 is always true.
        if ((flags & flag) == flag) { 
            return true;
        } else {
            return false;
        }
    }
    
    public final void setFlag(boolean state, int flag) {
        if (state) {
            flags |= flag;
        } else {
            // Clears only the given bits and leaves the others as they were.
            flags = flags & ~flag;
        }
    }
    
    public final int getFlags() {
        return this.flags;
    }
    
    public final void setFlags(int flags) {
        this.flags = flags;
    }
    
    public final void addCount(int delta) {
        // The delta may be negative, and no bound is applied.
        count += delta;
    }
}
