package com.nokia.mid.appl.kqq4.ui.library;

/** Told the id of the menu item chosen (PopupMenu). */
public interface ActionListener {
    void onCommand(int id);
}
