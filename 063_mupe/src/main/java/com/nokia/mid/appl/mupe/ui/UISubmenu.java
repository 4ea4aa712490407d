package com.nokia.mid.appl.mupe.ui;

import java.util.Vector;

/**
 * A menu command that opens a list of entries.
 */
public class UISubmenu extends UICommand {
    public Vector items = new Vector();

    public UISubmenu(String id, String label, int priority) {
        super(id, label, SCREEN, priority);
    }

    public boolean removeSubmenuItem(String item) {
        return items.removeElement(item);
    }
}
