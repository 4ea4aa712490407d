package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A row of a GroupList: a group (type 0, its children shown while expanded) or an entry (type 1)
 * under its parent group. The data (a contact, a session, a group id) also identifies the row.
 */
public class ListItem {
    public int type;
    public boolean expanded;
    public final Vector children = new Vector();
    public ListItem parent;
    public String label;
    public Image icon;
    public Object data;
    public Object id;

    private ListItem(int type, String label, Image icon, Object data, ListItem parent) {
        this.type = type;
        this.label = label;
        this.icon = icon;
        this.data = data;
        this.id = data;
        this.parent = parent;
    }

    public static ListItem newGroup(String label, Image icon, Object data) {
        return new ListItem(0, label, icon, data, null);
    }

    public static ListItem createGroup(String label, Image icon, Integer groupId) {
        return newGroup(label, icon, groupId);
    }

    public static ListItem newItem(String label, Image icon, Object data, ListItem parent) {
        return new ListItem(1, label, icon, data, parent);
    }

    public static ListItem createEntry(String label, Image icon, Object data, ListItem parent) {
        return newItem(label, icon, data, parent);
    }

    /** A top-level entry (no group). */
    public static ListItem create(String label, Image icon, Object data) {
        return newItem(label, icon, data, null);
    }
}
