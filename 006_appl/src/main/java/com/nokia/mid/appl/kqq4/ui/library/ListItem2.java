package com.nokia.mid.appl.kqq4.ui.library;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A tab of an ItemList: its icon and label, the soft-key labels it shows (the list draws them in its soft-key bar), its own paint and keys. */
public abstract class ListItem2 {
    public Image icon;
    protected String label;
    public String leftLabel = "";
    public String rightLabel = "";
    /** The list this tab is attached to, and the canvas it is shown on. */
    protected ItemList container;
    protected GameCanvas display;

    public ListItem2(Image icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final void attachTo(ItemList list) {
        container = list;
        display = list.screen;
        layout(list);
    }

    /** Sizes the tab to its list (width getEventType(), height getMode()). */
    protected void layout(ItemList list) {
    }

    /** True while the tab takes LEFT and RIGHT itself (a menu of it is open). */
    public boolean handlesKey() {
        return false;
    }

    public abstract void handleKey(int keyCode);

    public abstract void paint(Graphics g);
}
