/*
 * Lists the entries of one category from the shared EntryStore and routes each command to
 * conversion, to an add, edit or delete form, or back to CategoryList. The constructor stores the
 * fetched entries and the category in static fields that commandAction reads, so only the most
 * recently built list's data is used. Items are appended in the order of the entries Vector, which
 * lets the selected index address the Entry directly.
 */
package com.nokia.mid.appl.converter;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class EntryList
        extends List
        implements CommandListener, RateTables {

    /** List of entries belonging to one category.*/
    private static Vector entries = null;

    /** Category of this List instance.*/
    private static short category = -1;


    // -- Local commands --

    /** Opens the selected entry for deletion.*/
    public static final Command deleteCommand =
            new Command(Lifecycle.getText(37), Command.SCREEN, 30);

    /** Opens the selected entry for editing.*/
    public static final Command editCommand =
            new Command(Lifecycle.getText(34), Command.SCREEN, 1);

    /** Opens a form for a new entry in this category.*/
    public static final Command backCommand =
            new Command(Lifecycle.getText(5), Command.SCREEN, 2);


    public EntryList(short category) {
        super(Lifecycle.getText(category), List.IMPLICIT);
        entries = EntryStore.getInstance().getEntriesByCategory(category);

        addCommand(ConverterCanvas.cmdReturn);
        addCommand(editCommand);
        addCommand(backCommand);
        addCommand(deleteCommand);

        // With no entries, edit and delete are removed, since both need a selected Entry.
        if (entries.size() > 0) {
            for (Enumeration i = entries.elements(); i.hasMoreElements(); ) {
                Entry entry = (Entry) i.nextElement();
                append(entry.getTitleText(), null);
            }
        } else {
            removeCommand(editCommand);
            removeCommand(deleteCommand);
        }
        
        setCommandListener(this);
        EntryList.category = category;
    }

    /**
     * Handles UI events.
     *
     * @param command the activated Command.
     * @param displayable the source screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == ConverterCanvas.cmdReturn) {
            Lifecycle.showScreen(null, new CategoryList());
        }
        if (command == backCommand) {
            // A -1 text id leaves the title, category and note empty, and passing backCommand as
            // the mode makes EntryForm add the Entry to the store when it is saved.
            EntryForm form = new EntryForm(new Entry(category, (short) -1,
                    (short) -1, (short) -1, 0, 0), command);
            Lifecycle.showScreen(null, form);
        }
        // The branches below need a selected Entry, so an empty list stops here once Return and
        // add have been handled.
        if (size() == 0) {
            return;
        }
        Entry entry = (Entry) entries.elementAt(getSelectedIndex());
        if (command == List.SELECT_COMMAND
                && ConverterCanvas.isLastCommand(ConverterCanvas.cmdMenu)) {
            // Selecting after cmdMenu makes this Entry the converter's active one, resets the
            // converter into mode 1 and saves the active title before showing the converter.
            ConverterCanvas converter = ConverterCanvas.getInstance();
            converter.activeEntry = entry;
            converter.reset();
            converter.mode = 1;
            EntryStore.getInstance().saveActiveStore();
            Lifecycle.showScreen(null, ConverterCanvas.getInstance());
        }
        // && binds tighter than ||, so editCommand always edits, while SELECT edits only when the
        // last command was cmdBack.
        if (command == editCommand
                || command == List.SELECT_COMMAND
                && ConverterCanvas.isLastCommand(ConverterCanvas.cmdBack)) {
            EntryForm form = new EntryForm(entry, editCommand);
            Lifecycle.showScreen(null, form);
        }
        if (command == deleteCommand) {
            EntryForm form = new EntryForm(entry, command);
            Lifecycle.showScreen(null, form);
        }
    }
}
