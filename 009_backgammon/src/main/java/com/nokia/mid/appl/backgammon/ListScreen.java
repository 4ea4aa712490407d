/*
 * Shows an implicit LCDUI List as a BaseScreen and turns user choices into EventQueue posts. Items
 * and commands are kept in vectors whose positions match the list entries and the order commands
 * were added. Choosing an item posts that item's integer id, and any other added command posts its
 * code; the base class handles each command first.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List menu whose selection posts the chosen item's id.
 */

class ListScreen extends BaseScreen {
    
    private EventQueue eventQueue;
    private List list;

    /**
     * Ids by list position, which stay aligned only because items are always appended.
     */
    private Vector ids;
    private Vector commands;
    private Vector commandCodes;
        
    public ListScreen(String previousScreen, EventQueue eventQueue,
            int titleId) {
        this(previousScreen, eventQueue, Localizer.getString(titleId));
    }
    
    public ListScreen(String previousScreen, EventQueue eventQueue,
            String title) {
        super(previousScreen);
        this.eventQueue = eventQueue;
        this.ids = new Vector();
        commands = new Vector();
        commandCodes = new Vector();
        list = new List(title, List.IMPLICIT);
        setDisplayable(list);
    }
    
    public synchronized int addItemKeyed(int labelId, int id) {
        return(addItem(Localizer.getString(labelId), id));
    }
    
    public synchronized int addItem(String label, int id) {
        ids.addElement(new Integer(id));
        return (list.append(label, null));
    }
    
    public synchronized void addCommand(int labelId, int type, int priority,
            int commandId) {
        
        commandCodes.addElement(new Integer(commandId));
        String label;
        // A labelId of -1 gives the command an empty label instead of a localized one.
        if (labelId == (-1)) {
            label = "";
        } else {
            label = Localizer.getString(labelId);
        }
        Command command = new Command(label, type, priority);
        commands.addElement(command);
        list.addCommand(command);
    }
    
    public synchronized void commandAction(Command command, Displayable settingsMenuScreen) {
        
        super.commandAction(command, settingsMenuScreen);
        // With no queue set, only the base class handles the command.
        if (eventQueue != null) {
            if (command == List.SELECT_COMMAND) {
                int selected = ((Integer) ids.elementAt(list.getSelectedIndex())).intValue();
                eventQueue.postId(selected, true);
            } else {
                // Commands are matched by reference and the first match posts its code; a command
                // not added here posts nothing.
                for (int i = 0; i < commands.size(); i++) {
                    if (command == ((Command) commands.elementAt(i))) {
                        int id = ((Integer) commandCodes.elementAt(i)).intValue();
                        eventQueue.postId(id, true);
                        break;
                    }
                }
            }
        }
    }
    
    public Displayable getDisplayable() {
        return(list);
    }
}
