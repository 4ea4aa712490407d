/*
 * Shows an implicit LCDUI List as a BaseScreen whose entries each carry an arbitrary object and an
 * optional icon from Resources. Choosing an entry posts resultId together with that entry's object
 * through postWithData, so one result id serves every entry; other added commands post their own
 * code with postId. Items and commands live in vectors whose positions match the list and the
 * order of addition, and the base class sees every command first.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * List menu whose selection posts the chosen item's object.
 */

class MenuScreen extends BaseScreen {
    
    private EventQueue eventQueue;
    private List list;
    private Resources resources;
    
    /**
     * Objects by list position, kept in step because every entry is appended through addImageItem.
     */
    private Vector items;
    private Vector commands;
    private Vector commandCodes;
    private int resultId;
    
    
    public MenuScreen(String previousScreen, EventQueue eventQueue,
            int titleId, int resultId) throws GameException {
        super(previousScreen);
        this.eventQueue = eventQueue;
        this.resultId = resultId;
        items = new Vector();
        commands = new Vector();
        commandCodes = new Vector();
        resources = Resources.getInstance();
        list = new List(Localizer.getString(titleId), List.IMPLICIT);
        setDisplayable(list);
    }
    
    public synchronized int addItemKeyed(int labelId, Object object) {
        return(addItem(Localizer.getString(labelId), object));
    }
    
    public synchronized int addItem(String label, Object object) {
        return(addImageItem((byte)-1, label, object));
    }
    
    public synchronized int addImageItem(byte image, String label,
            Object object) {
        
        Image icon;
        // -1 means no icon; any other value is looked up through Resources.
        if (image == (byte)-1) {
            icon = null;
        } else {
            icon = resources.getImage(image);
        }
        items.addElement(object);
        return (list.append(label, icon));
    }
    
    public synchronized void addCommand(int labelId, int type, int priority,
            int commandId) {
        
        commandCodes.addElement(new Integer(commandId));
        String label;
        // A labelId of -1 gives an empty label instead of a localized one.
        if (labelId == (-1)) {
            
            label = "";
        } else {
            
            label = Localizer.getString(labelId);
        }
        Command command = new Command(label, type, priority);
        commands.addElement(command);
        list.addCommand(command);
        
    }
    
    public synchronized void commandAction(Command command,
            Displayable displayable) {
        
        super.commandAction(command, displayable);
        // The index is read before the command is checked and is used only for a selection, which
        // posts the object at that index; eventQueue must be non-null here.
        int selected = list.getSelectedIndex();
        if (command == List.SELECT_COMMAND) {
            
            eventQueue.postWithData(resultId, items.elementAt(selected), true);
        } else {
            // Other commands are matched by reference, and the first match posts its code.
            for (int i = 0; i < commands.size(); i++) {
                if (command == ((Command) commands.elementAt(i))) {
                    int id =
                            ((Integer) commandCodes.elementAt(i)).intValue();
                    
                    eventQueue.postId(id, true);
                    break;
                }
            }
            
        }
        
    }
    
}
