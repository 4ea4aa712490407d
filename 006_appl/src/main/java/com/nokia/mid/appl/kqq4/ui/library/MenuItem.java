package com.nokia.mid.appl.kqq4.ui.library;

/** One entry of a PopupMenu: its text, the id handed to its listener, and whether it opens a submenu (flags 1). */
public class MenuItem {
    private final String text;
    private final int id;
    private final ActionListener listener;
    private final int flags;

    public MenuItem(String text, int id, ActionListener listener, int flags) {
        this.text = text;
        this.id = id;
        this.listener = listener;
        this.flags = flags;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public ActionListener getListener() {
        return listener;
    }

    public boolean hasSubMenu() {
        return (flags & 1) != 0;
    }

    public boolean isDisabled() {
        return (flags & 2) != 0;
    }
}
