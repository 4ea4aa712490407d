package com.nokia.mid.appl.bkg2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class represents wrapper for UI components.
 * 
 * It gives all screens a common parent holding the
 * displayable and the screen name.
 */
abstract class UIComponent
implements CommandListener {
    private Displayable displayable;
    private String name;
    
    public UIComponent(String name) {
        this.name = name;
    }

    /**
     * Registers this object as the command listener. Must be called before getDisplayable() or
     * enableEvents() is used.
     */
    public void setDisplayable(Displayable displayable) {
        this.displayable = displayable;
        displayable.setCommandListener(this);
    }
    
    public Displayable getDisplayable() {
        return displayable;
    }
    
    public String getName() {
        return name;
    }
    
    /*
     * Called from overriding methods: disables further command events
     * until enableEvents() is called, so a command is not handled twice.
     */
    public void commandAction(Command command, Displayable displayable) {
    	this.displayable.setCommandListener(null);
    }
    
    /**
     * Restores the listener that commandAction removed.
     */
    public void enableEvents() {
        displayable.setCommandListener(this);
    }
}
