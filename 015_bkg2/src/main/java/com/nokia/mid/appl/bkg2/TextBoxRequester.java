/*
 * Wraps a TextBox as a UIComponent whose commands turn the entered text into events queued on an
 * EventManager. The built-in OK command fires doneEventId. Each command added through addCommand
 * fires its own list of event ids, found by index in two parallel Vectors. If extraParameters was
 * given, the event data is an array with the text first and the extra values after it; otherwise
 * the data is just the text. Because the super call removes the command listener, the screen
 * ignores further commands after one until enableEvents restores the listener.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * This class represents wrapper for TextBox with additional functionality.
 * 
 * Additional functionality is support for custom commands, each firing
 * one or more events with the entered text.
 * 
 */
class TextBoxRequester
extends UIComponent {
    private EventManager eventManager;
    private int doneEventId;
    
    private TextBox displayable;
    private Command doneCommand;
    /**
     * Commands added by addCommand, in the same index order as customCommandEventIds.
     */
    private Vector customCommands;
    /**
     * One int[] of event ids per custom command, at the same index as its command.
     */
    private Vector customCommandEventIds;
    
    /**
     * When null, the event data is the plain string.
     */
    private Object[] extraParameters;

    public TextBoxRequester(String name, 
                     EventManager eventManager,
                     String title,
                     String string,
                     int maxSize,
                     int constraints,
                     int doneEventId,
            Object[] extraParameters) {
        
        super(name);
        this.eventManager = eventManager;
        this.doneEventId = doneEventId;
        customCommands = new Vector();
        customCommandEventIds = new Vector();
        
        this.extraParameters = extraParameters;

        displayable = new TextBox(title, string, maxSize, constraints);
        //doneCommand has no label
        doneCommand = new Command("", Command.OK , 0);
        displayable.addCommand(doneCommand);
        setDisplayable(displayable);
    }
    
    public TextBoxRequester(String name, 
                     EventManager eventManager,
                     int titleId,
                     String string,
                     int maxSize,
                     int constraints,
                     int doneEventId,
            Object[] extraParameters) {
        
        // The title is resolved from a Local text id.
        this(name, eventManager, Local.getText(titleId), string, maxSize, constraints, doneEventId, extraParameters);
    }
    
    public TextBoxRequester(String name, 
            EventManager eventManager,
            int titleId,
            String string,
            int maxSize,
            int constraints,
            int doneEventId) {

        this(name, eventManager, titleId, string, maxSize, constraints, doneEventId, null);
    }
    
    public void addCommand(int labelId, int type, int priority, int customEventId) {
        // The single id is wrapped in a one-element array.
        int[] customEventIds = new int[1];
        customEventIds[0] = customEventId;
        addCommand(labelId, type, priority, customEventIds);
    }
    
    public synchronized void addCommand(int labelId, int type, int priority, int[] customEventIds) {
        // The id array is added before the command, so both Vectors grow together and index i
        // matches.
        customCommandEventIds.addElement(customEventIds);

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
        // The listener is cleared first, so repeated presses are not handled until enableEvents is
        // called.
        super.commandAction(command, displayable);
        // With a null eventManager the command still disables the listener but fires nothing.
        if(eventManager != null) {
            if(command == doneCommand) {
                if(extraParameters != null) {
                    eventManager.addEvent(doneEventId, buildParameters(this.displayable.getString()), true);
                } else {
                    eventManager.addEvent(doneEventId, this.displayable.getString(), true);
                }
            } else {
                // Custom commands are matched by identity, and only the first match fires its
                // events.
                for(int i=0; i < customCommands.size(); i++) {
                    if(command == (Command) customCommands.elementAt(i)) {
                        int[] customCommandEventIds = (int[]) this.customCommandEventIds.elementAt(i);
                        Object parameters;
                        
                        if(extraParameters != null) {
                            // The same parameters object is shared by all events of this command.
                            parameters = buildParameters(this.displayable.getString());
                        } else {
                            parameters = this.displayable.getString();
                        }
                        
                        for (int j = 0; j < customCommandEventIds.length; j++) {
                        	eventManager.addEvent(customCommandEventIds[j], parameters, true);
                        }
                        
                        break;
                    }
                }
            }
        }
    }
    
    private Object[] buildParameters(String message) {
        // For example, extraParameters {a, b} with the text "x" gives {"x", a, b}.
        Object[] result = new Object[extraParameters.length + 1];
        
        result[0] = message;
        for(int i=1; i < result.length; i++) {
            result[i] = extraParameters[i-1];
        }
        
        return result;
    }
}
