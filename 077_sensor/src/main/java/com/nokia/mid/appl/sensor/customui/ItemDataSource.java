/*
 * Exposes a menu item's model, text, subtype, option lines and option strings to list drawing
 * code.
 */
package com.nokia.mid.appl.sensor.customui;

import java.util.Vector;

public interface ItemDataSource {
    public Vector getItems();
    public int getSubtype();
    public String getText();
    public String[] getOptions();
    public MenuItem getModel();
}
