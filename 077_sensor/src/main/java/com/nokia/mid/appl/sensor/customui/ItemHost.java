package com.nokia.mid.appl.sensor.customui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A screen holding a list of items. Item positions passed in and returned are positions in
 * getItems().
 */
public interface ItemHost {

    /**
     * get the index of the selected item
     * 
     * @return the index of the selected item, or -1 if none
     */
    int getSelectedIndex();

    
    /**
     * The index is a position in the screen's own item order.
     */
    void focusItem(int index);
    

    /**
     * get all items
     * 
     * @return all items
     */
    Vector getItems();
    
    
    ItemDataSource getCurrentItem();
    
    
    /**
     * refresh icons for all items
     */
    
    void refreshItems();
    
    /**
     * add an item into the screen
     * 
     * @param item - the item to add
     * @param i - insert it into the ith position, -1 for last
     */
    void addItem(ItemDataSource item, int i);

    
    /**
     * This is the same as the four-argument form with no args and no alert type.
     */
    Alert createAlert(boolean as_alert, int resource_id);
    /**
     * create an alert - and set the current screen to return to when it is dismissed
     * 
     * @param resource_id - resource id for the message to display in the alert.
     * @param args - args to message, null if none
     * @param type - alert type
     */
    Alert createAlert(boolean as_alert, int resource_id, String args[], AlertType type);

    
    void clearChanged();

    boolean isChanged();
    
    /**
     * get the parent displayable
     */
    Displayable getParentDisplay();
    
    /**
     * get the screen type of this screen
     */
    int getType();

    /**
     * These match the Displayable methods, so a Form subclass meets them without extra code.
     */
    void removeCommand(Command command);

    void addCommand(Command command);
    
    int countMarked();
    
    /**
     * The Vector holds Integer positions of the items flagged FLAG_MARKED.
     */
    Vector getMarkedIndexes();

    /**
     * count the number of items in the menu
     */
    int countItems();
}
