/*
 * Shows a Form of text lines with commands. Each command queues one event id on the EventManager,
 * with no data. The ids are kept as Integers in a Vector parallel to the commands, matched by
 * index.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class TextLister extends UIComponent {
    private EventManager eventManager;
    
    private Form displayable;
    private Vector customCommands;
    private Vector customCommandEventIds;
    
    public TextLister(String name, EventManager eventManager, int titleId) {
        super(name);
        this.eventManager = eventManager;
        customCommands = new Vector();
        customCommandEventIds = new Vector();

        displayable = new Form(Local.getText(titleId));
        setDisplayable(displayable);
    }
    
    public synchronized void append(int textId) {
        append(Local.getText(textId));
    }
    
    public synchronized void append(String string) {
        displayable.append(string);
    }
    
    public synchronized void addCommand(int labelId, int type, int priority, int customEventId) {
        // The id is wrapped as an Integer before the command is added, so index i matches in both
        // Vectors.
        customCommandEventIds.addElement(new Integer(customEventId));
        
        String label;
        // A labelId of -1 gives an empty label.
        if(labelId == -1) {
        	//empty label
        	label = "";
        } else {
        	label = Local.getText(labelId);
        }
        
        Command customCommand = new Command(label, type, priority);
        customCommands.addElement(customCommand);
        displayable.addCommand(customCommand);
    }
    
    public synchronized void commandAction(Command command, Displayable displayable) {
        // The super call clears the listener, so only the first command counts until enableEvents.
        // Commands are matched by identity.
        super.commandAction(command, displayable);
        for(int i=0; i < customCommands.size(); i++) {
            if(command == (Command) customCommands.elementAt(i)) {
                eventManager.addEvent(((Integer) customCommandEventIds.elementAt(i)).intValue(), true);
                break;
            }
        }
    }
}
