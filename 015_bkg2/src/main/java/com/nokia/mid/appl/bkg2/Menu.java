package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A UI presentation of a menu.
 */
class Menu extends UIComponent {


//////////
// private attributes

    private EventManager eventManager;
    /**
     * This is an IMPLICIT list, so choosing an item arrives as List.SELECT_COMMAND.
     */
    private List displayable;
    /**
     * Entry i holds the event id of list item i. Items are only ever appended, which keeps the
     * indices aligned.
     */
    private Vector itemEventIds;
    /**
     * This and customCommandEventIds are parallel: command i posts event i.
     */
    private Vector customCommands;
    private Vector customCommandEventIds;


//////////
// constructors

    /**
     * Creates a new menu
     * @param name name
     * @param eventManager back reference to an event manager
     * (for relaying menu events)
     * @param textId id of the text in the language tables
     * that can be used as a title of the menu
     */
    public Menu(String name, EventManager eventManager, int textId) {
        // The title text is looked up once here and does not change later.
        this(name, eventManager, Local.getText(textId));
    }

    /**
     * Creates a new menu with the given title
     */
    public Menu(String name, EventManager eventManager, String title) {
        super(name);
        this.eventManager = eventManager;
        itemEventIds = new Vector();
        customCommands = new Vector();
        customCommandEventIds = new Vector();
        displayable = new List(title, List.IMPLICIT);

        setDisplayable(displayable);
    }


//////////
// public methods

    /**
     * Appends a new selectable item to list
     * @return ordinal of the item in the list
     */
    synchronized public int append(int textId, final int eventId) {
        return append(Local.getText(textId), eventId);
    }

    /**
     * Appends a new selectable item to list
     * @return ordinal of the item in the list
     */
    synchronized public int append(String text, final int eventId) {
        // The event id is stored before the item is added, so the returned list index is also its
        // position in itemEventIds.
        itemEventIds.addElement(new Integer(eventId));
        return displayable.append(text, null);
    }


    /**
     * Adds a command that posts the given event when invoked.
     * @param textId id of the label text, -1 for an empty label
     */
    synchronized public void addCommand(int textId, final int commandType,
            int priority, int eventId) {
        customCommandEventIds.addElement(new Integer(eventId));
        // -1 gives an empty label without a text lookup.
        String txt = textId == -1 ? "" : Local.getText(textId);
        Command cmd = new Command(txt, commandType, priority);
        customCommands.addElement(cmd);
        displayable.addCommand(cmd);
    }


    synchronized public void commandAction(Command cmd, Displayable d) {
        // The superclass runs first, even when there is no event manager.
        super.commandAction(cmd, d); // let superclass have its say

        if (eventManager != null) {

            if (cmd == List.SELECT_COMMAND) {
                final int eventId =
                    ((Integer) itemEventIds.elementAt(
                            displayable.getSelectedIndex())).intValue();
                eventManager.addEvent(eventId, true);
            } else {
                // no idea who received the command, check custom commands
                for (int i = 0; i < customCommands.size(); i++) {
                    // Commands are compared by identity, and only the first match posts an event.
                    if (cmd == (Command) customCommands.elementAt(i)) {
                        eventManager.addEvent(
                            ((Integer) customCommandEventIds.elementAt(
                                i)).intValue(), true);
                        break;
                    }
                }
            }
        }
    }


    /**
     * @return displayable associated to this component
     */
    public Displayable getDisplayable() {
        return displayable;
    }

} // class Menu
