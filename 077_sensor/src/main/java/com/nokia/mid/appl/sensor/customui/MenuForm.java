/*
 * Builds a MIDP form of list rows and keeps its command set in step with the selected row. Each
 * row is a ListCustomItem wrapping a MenuItem model. addItem inserts each row into the items
 * Vector and into the Form at the same position, then renumbers itemIndex, so Vector position,
 * Form position and itemIndex agree. setItems merges a new model list into the shown rows.
 * setSelectedIndex records the selection and then rebuilds the commands through updateCommands,
 * whose rules depend on the screen type and the selected model's flags. createAlert records this
 * form as the screen to return to, then shows either an alert or a formatted message.
 */
package com.nokia.mid.appl.sensor.customui;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.util.AlertScreen;
import com.nokia.mid.appl.sensor.util.SensorUtils;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.MessageListDocHandler;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * Form that shows a list of ListCustomItem entries and keeps its
 * commands in step with the selected item.
 */
public final class MenuForm extends Form implements ItemHost {
    /**
     * Rows in display order, all ListCustomItem instances once addItem has run. Kept parallel to
     * the Form's own items, so an index means the same row in both.
     */
    Vector items;
    /**
     * Fonts handed to every row: slot 0 holds the title font and the remaining slots the small
     * font.
     */
    Font[] fonts;
    Displayable parentDisplay;
    /**
     * Screen type that selects the rule set in updateCommands. Types 3, 4, 5 and 28 have rules;
     * any other value changes no commands.
     */
    int type;
    String label;
    /**
     * Packed item mode given to the full constructor; here it is only returned by getFlags.
     */
    int flags;
    /**
     * Starts at 0 by field default. A value of -1 means no selection, which getCurrentItem turns
     * into null.
     */
    int selectedIndex;
    boolean changed;
    boolean multiSelect = false;
    String title;
    
    public MenuForm(Displayable parent_display, 
            int title, 
            String label, 
            int item_type, 
            int font_count,
            Vector items) {
        
        // Delegates with a packed zero size as item mode, reaching the full constructor through
        // the private one.
        this(parent_display, title, label, item_type, font_count, items, 
                SensorUtils.packSize(0, 0));
    }
    
    private MenuForm(Displayable parent_display, 
            int title, 
            String label, 
            int item_type,
            int font_count, 
            Vector items, 
            int item_mode) {
        
        // The item_mode argument is not forwarded. This path always passes a packed zero size and
        // multiselect false to the full constructor.
        this (parent_display, title, label, item_type, font_count, items, 
                SensorUtils.packSize(0, 0), false);
    }

    
    public MenuForm(Displayable parent_display, 
            int title, 
            String label, 
            int item_type,
            int font_count, 
            Vector items, 
            int item_mode, 
            boolean multiselect) {
        
        // The Form is created with a placeholder title, which the resolved message replaces right
        // after.
        super("\n");

        this.title = Messages.getMessage(title);
        setTitle(this.title);
        
        this.type = item_type;
        this.parentDisplay = parent_display;
        this.label = label;
        this.flags = item_mode;
        // The list must exist before the loop below, because addItem appends to it.
        this.items = new Vector();
        this.changed = false;
        this.multiSelect = multiselect;

        // font_count must be at least 1; otherwise storing slot 0 throws
        // ArrayIndexOutOfBoundsException.
        fonts = new Font[font_count];
        fonts[0] = SensorSettings.titleFont;

        for (int i = 1; i < font_count; i++) {
            fonts[i] = SensorSettings.smallFont;
        }

        if (items != null) {
            int n = items.size();

            for (int i = 0; i < n; i++) {
                ItemDataSource item = 
                    (ItemDataSource) items.elementAt(i);
                // The list starts empty, so i always equals the current size and each entry is
                // appended in its original order.
                addItem(item, i);
            }
        }
    }

    
    public final Vector getItems() {
        return this.items;
    }
    

    /**
     * Set the items, inserting only those whose model differs from the
     * one already shown at the same position.
     */
    public final synchronized void setItems(Vector items) {
        int new_n = items.size();
        int old_n = this.items.size();
        // With no rows shown, selection restarts at -1 and each inserted row below moves it up by
        // one. For three new rows without FLAG_CURRENT it ends at -1+3 = 2, the last row.
        if (old_n == 0)
            selectedIndex = -1;
        for (int i = 0; i < new_n; i++) {
            ItemDataSource item = (ItemDataSource) items.elementAt(i);
            
            MenuItem new_model = item.getModel();
            MenuItem old_model = null;
            // Models are compared by reference with the row now at position i. Past the old end,
            // the old model stays null and always differs.
            if (i < old_n) {
                old_model = ((ItemDataSource)this.items.elementAt(i)).getModel();
                // Only rows whose model has a caption index of 0 or more get their icon reloaded.
                if (old_model.index > -1) 
                    ((ListCustomItem)this.items.elementAt(i)).refreshIcon();
            }
            // A differing model is inserted at i rather than replacing the row, so the old row
            // shifts right and is compared again at i+1. Example: shown [A,B], new [A,C,B]; at
            // i=1, C is inserted giving [A,C,B], old_n becomes 3, and at i=2 B is found equal.
            // Rows past the end of the new list are never removed here.
            if (new_model != old_model) {
                addItem(new_model, i);
                selectedIndex++;
                old_n++;
            }
            
            // A model flagged current overrides the counted selection, and a later flagged model
            // wins over an earlier one.
            if (new_model.hasFlag(MenuItem.FLAG_CURRENT)) {
                selectedIndex = i;
            }
        }
        
    }
    
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#addItem(com.nokia.mid.appl.sensor.customui.ItemDataSource, int)
     */
    public final synchronized void addItem(ItemDataSource item, int index) {
        
        ListCustomItem item_obj;
        
        // A bare model is wrapped in a new row using this form's label. Anything else must already
        // be a ListCustomItem, or the cast throws ClassCastException.
        if (item instanceof MenuItem) {
            item_obj = new ListCustomItem((MenuItem) item, this.label, this);
        } else {
            item_obj = (ListCustomItem) item;
        }

        item_obj.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VEXPAND);
        item_obj.setFonts(this.fonts);
        item_obj.setPeer(this);

        // Out-of-range or negative positions append. For example, with 3 rows, index -1 or 7 gives
        // itemIndex 3.
        if (index >= this.items.size() || index < 0) {
           item_obj.itemIndex = this.items.size();
           this.items.addElement(item_obj);
           this.append(item_obj);
        } else {
            item_obj.itemIndex = index;
            // The Vector and Form insertions use the same index so both stay parallel; focusItem
            // relies on this when it reads the Form directly.
            this.items.insertElementAt(item_obj, index);
            this.insert(index, item_obj);
        }

        // Renumbers each row after index so that itemIndex equals its Vector position. For an
        // insert at 1 into 3 rows, the new size is 4 and rows 3 and 2 are renumbered. With index
        // -1 every row is rewritten with the value it already had.
        for (int i = this.items.size() - 1; i > index; i--) {
            ListCustomItem j = (ListCustomItem) this.items.elementAt(i);
            j.itemIndex = i;
        }
        
    }

    
    public final synchronized void clearChanged() {
        changed = false;
    }

    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#createAlert(boolean, int)
     */
    public final synchronized Alert createAlert(boolean as_alert, int message_id) {
        return createAlert(as_alert, message_id, null, null);
    }
    
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#createAlert(boolean, int, java.lang.String[], javax.microedition.lcdui.AlertType)
     */
    public final synchronized Alert createAlert(boolean as_alert, 
                                     int message_id, 
                                     String[] params, 
                                     AlertType alert_type) {

        // Recorded before either path, so that the alert or message can return to this form.
        AlertScreen.setLastScreen(this);

        if  (as_alert) {
            Alert alert = new Alert("\n");
            String message = Messages.getMessage(
                    message_id, 
                    params);
            alert.setString(message);
            // Alert.FOREVER keeps the alert up until a command is chosen, and that command is
            // routed to the shared controller.
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(Sensor.controller);
            alert.addCommand(SensorScreens.exitCommand);
            alert.setIndicator(SensorUtils.createGauge());
            SensorScreens.screens.showAlert(alert, alert_type);
            return alert;
        } else {
            // On this path alert_type is not used; the message is shown with the given
            // parameters.
            return SensorScreens.screens.showFormattedMessage(message_id, params);
        }
    }

    
    public final boolean isChanged() {
        return changed;
    }
    
    
    /**
     * refresh icons for all items
     */
    public final void refreshItems() {

        // Each row reloads its image from its model's text, using this form's multi-select
        // setting.
        int n = this.items.size();
        
        for (int i = 0; i < n; i++) {
            ListCustomItem item = (ListCustomItem) this.items.elementAt(i);
            item.loadImage(item.model.getText(), multiSelect);
        }
    }

    
    /**
     * get the index of the selected item
     * 
     * @return the index of the selected item
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    /**
     * set the selected index and update the commands for it
     */
    public final synchronized void setSelectedIndex(int index) {
        // Commands are recomputed from the new index on every call, using whatever screen type is
        // set at that moment.
        this.selectedIndex = index;
        updateCommands();
    }
    
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#focusItem(int)
     */
    public final void focusItem(int index) {
        // Reads the row from the Form rather than the Vector; the two agree because addItem
        // inserts at the same position in both. Form.get throws IndexOutOfBoundsException for an
        // index outside the form.
        AlertScreen.setCurrentItem((ListCustomItem)this.get(index));
    }

    
    public final ItemDataSource getCurrentItem() {
        int index = getSelectedIndex();
        // Only -1 or lower yields null. Any other index must be below the row count, or elementAt
        // throws.
        if (index > -1)
            return (ItemDataSource) items.elementAt(index);
        return null;
    }
    
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#getParentDisplay()
     */
    public final Displayable getParentDisplay() {
        return parentDisplay;
    }
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#getType()
     */
    public final int getType() {
        return this.type;
    }
    
    public final void setType(int type) {
        // Does not refresh commands itself, so a type change only takes effect at the next
        // setSelectedIndex.
        this.type = type;
    }
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#countMarked()
     */
    public final int countMarked () {
        
        int marked_count = 0;
        int n = this.items.size();
        // Tests FLAG_MARKED on each row; getMarkedIndexes applies the same test, so its size
        // equals this count.
        for (int i = 0; i < n; i++) {
            ListCustomItem item = (ListCustomItem) this.items.elementAt(i);
            if (item.hasFlag(MenuItem.FLAG_MARKED))
                marked_count++;
        }
        return marked_count;
    }

    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#getMarkedIndexes()
     */
    public final Vector getMarkedIndexes () {
        
        int n = this.items.size();
        Vector markedIndexes = new Vector();
        for (int i = 0; i < n; i++) {
            ListCustomItem item = (ListCustomItem) this.items.elementAt(i);
            if (item.hasFlag(MenuItem.FLAG_MARKED))
                markedIndexes.addElement(new Integer (i));
        }
        return markedIndexes;
    }
    
    
    public final int getFlags() {
        return this.flags;
    }
    
    /**
     * Adds and removes commands for the selected row. MIDP ignores adding a command already
     * present and removing one that is absent, so each branch can restate the commands it wants
     * without tracking what is shown.
     */
    private void updateCommands() {
        MenuItem item = null;

        // Stays empty for screen types other than 3, 4 and 5.
        String value = "";
        
        int itemIndex = getSelectedIndex(); // get the selected item  
        int currentScreenType = getType();
        
        // look up the model and its address value for the screen type
        if (currentScreenType == 4) {
            // Types 4 and 3 read from the primary and secondary collection lists. Both need a
            // non-null model, because the flag checks below dereference it.
            item = CollectionXmlHandler.getItem(itemIndex);
            value = CollectionXmlHandler.getListValue(item, 4);
            
        } else if (currentScreenType == 3) {
            item = CollectionXmlHandler.getSecondaryItem(itemIndex);
            value = CollectionXmlHandler.getListValue(item, 4);

        } else if (currentScreenType == 5) {
            // Message screens convert the selection to a display index before the lookup, and the
            // converted value replaces itemIndex.
            itemIndex = MessageListDocHandler.toDisplayIndex(itemIndex);
            item = MessageListDocHandler.getMessage(itemIndex);
            value = MessageListDocHandler.getField(item, 3);
        }

        if (currentScreenType == 5) {

            addCommand(SensorScreens.selectCommand);
            addCommand(SensorScreens.deleteCommand);

            // check if the buddy indicated by the address is locked
            boolean locked = false;
            // The address taken from field 3 of the message finds the buddy; no match leaves
            // locked false.
            MenuItem buddy = CollectionXmlHandler.findBuddy(value);
            if (buddy != null)
                locked = buddy.hasFlag(MenuItem.FLAG_LOCKED);
            
            char direction = MessageListDocHandler.getDirection(item);
            
            // New is offered only for incoming messages ('I') after data has arrived, and not when
            // the buddy is locked.
            if (SensorSettings.dataReceived && direction == 'I' && locked != true)
                addCommand(SensorScreens.newCommand);
            else
                removeCommand(SensorScreens.newCommand);
            
            // done and deselect-all are mutually exclusive
            if (locked) {
                addCommand(SensorScreens.deselectAllCommand);
                removeCommand(SensorScreens.doneCommand);
            } else {
                
                addCommand(SensorScreens.doneCommand); 
                removeCommand(SensorScreens.deselectAllCommand);
            }
        } else if (currentScreenType == 4 || currentScreenType == 3) {

            boolean locked = item.hasFlag(MenuItem.FLAG_LOCKED);
            boolean expanded = item.hasFlag(MenuItem.FLAG_EXPANDED);
            // folder reads FLAG_CHECKED and chooses between the open-file and open-folder commands
            // below.
            boolean folder = item.hasFlag(MenuItem.FLAG_CHECKED);
            boolean removable = item.hasFlag(MenuItem.FLAG_REMOVABLE);
            
            // always show these commands
            addCommand(SensorScreens.viewAllCommand);
            addCommand(SensorScreens.selectCommand);
            
            
            // show some commands only when data has been received
            if (SensorSettings.dataReceived) {
                // The locked branch below runs afterwards and removes view again, so a lock
                // overrides this.
                addCommand(SensorScreens.viewCommand);
            } else {
                removeCommand(SensorScreens.viewCommand);
            }
            
            // deselect-all and done are mutually exclusive
            if (locked) {
                addCommand(SensorScreens.deselectAllCommand);
                removeCommand(SensorScreens.doneCommand);
                removeCommand(SensorScreens.memoryCommand);
                removeCommand(SensorScreens.removeFromCollectionCommand);
                removeCommand(SensorScreens.unlinkCommand);
                removeCommand(SensorScreens.openFolderCommand);
                removeCommand(SensorScreens.openFileCommand);
                removeCommand(SensorScreens.viewCommand);
                removeCommand(SensorScreens.openCommand);
            } else {
                removeCommand(SensorScreens.deselectAllCommand);
                // Type 4 screens get done regardless of the removable flag.
                if (removable || currentScreenType == 4) 
                    addCommand(SensorScreens.doneCommand);
                else
                    removeCommand(SensorScreens.doneCommand);

                if (SensorSettings.dataReceived) {
                    addCommand(SensorScreens.memoryCommand);
                    
                    if (currentScreenType == 4) {
                        addCommand(SensorScreens.openCommand);
                    }
                    
                    // Expanded rows offer unlink, and the open command depends on FLAG_CHECKED.
                    // For example, expanded and checked shows open-file and hides open-folder.
                    if (expanded) {     // folder is expanded
                        addCommand(SensorScreens.unlinkCommand);
                        removeCommand(SensorScreens.removeFromCollectionCommand);
                        if (folder) {
                            removeCommand(SensorScreens.openFolderCommand);
                            addCommand(SensorScreens.openFileCommand);
                        } else {
                            removeCommand(SensorScreens.openFileCommand);
                            addCommand(SensorScreens.openFolderCommand);
                        }
                    } else {                   // folder is collapsed
                        if (removable || currentScreenType == 4)
                            addCommand(SensorScreens.removeFromCollectionCommand);
                        else
                            removeCommand(SensorScreens.removeFromCollectionCommand);
                        removeCommand(SensorScreens.unlinkCommand);
                        removeCommand(SensorScreens.openFileCommand);
                        removeCommand(SensorScreens.openFolderCommand);
                    }
                }
            }

            // Runs after the lock branches, so on type 3 the memory command ends up shown exactly
            // when the row is removable and unlocked, whatever the data-received state.
            if (currentScreenType == 3) {
                if (!item.hasFlag(MenuItem.FLAG_NOTE) && removable)
                    addCommand(SensorScreens.unlistCommand);
                else
                    removeCommand(SensorScreens.unlistCommand);
                
                if (removable && !locked) 
                    addCommand(SensorScreens.memoryCommand);
                else        
                    removeCommand(SensorScreens.memoryCommand);
            } else {
                // Type 4 screens always get the add-item command.
                addCommand(SensorScreens.addItemCommand);
            }
        } else if (currentScreenType == 28) {
            // Play is hidden for indexes below the counter. With a counter of 3, index 2 hides it
            // and index 3 shows it.
            if (itemIndex < SensorSettings.counter)
                removeCommand(SensorScreens.playCommand);
            else
                addCommand(SensorScreens.playCommand);
        }
    }

    /* (non-Javadoc)
     * @see com.nokia.mid.appl.sensor.customui.ItemHost#countItems()
     */
    public final int countItems() {
        return this.items.size();
    }
}
