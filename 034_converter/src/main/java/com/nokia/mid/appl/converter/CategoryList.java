/*
 * Shows the conversion categories as an implicit list and, on selection, opens an EntryList for
 * the chosen category id. The converter's last command decides whether the first category is
 * offered and which commands the entry list keeps, so one screen serves both picking an entry for
 * conversion and managing entries.
 */
package com.nokia.mid.appl.converter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CategoryList
        extends List
        implements CommandListener, RateTables {

    /** Ids of all conversion categories, also used as their text ids.*/
    private short[] categoryIds = {
        105, 31, 115, 79, 6, 113,
    };

    /** Number of leading categories left out of the list.*/
    private int firstIndex = 0;


    public CategoryList() {
        super(Lifecycle.getText(11), List.IMPLICIT);

        // After cmdBack the first id, 105, is skipped, so list position 0 maps to categoryIds[1].
        if (ConverterCanvas.isLastCommand(ConverterCanvas.cmdBack)) {
            firstIndex = 1;
        }
        for (int i = firstIndex; i < categoryIds.length; i++) {
            append(Lifecycle.getText(categoryIds[i]), null);
        }
        addCommand(ConverterCanvas.cmdReturn);

        setCommandListener(this);
    }

    /**
     * Handles UI events.
     *
     * @param command the activated Command.
     * @param displayable the source screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == ConverterCanvas.cmdReturn) {
            Lifecycle.showScreen(null, ConverterCanvas.getInstance());
        }
        if (command == List.SELECT_COMMAND) {
            // Adding firstIndex maps the list position back onto categoryIds; with firstIndex 1,
            // position 0 gives 31.
            Displayable dialog = new EntryList(categoryIds[
                    getSelectedIndex() + firstIndex]);
            
            // Opened after cmdMenu, the entry list keeps only selection and Return, so choosing an
            // entry activates it instead of editing it.
            if (ConverterCanvas.isLastCommand(ConverterCanvas.cmdMenu)) {
                ((List) dialog).removeCommand(EntryList.editCommand);
                ((List) dialog).removeCommand(EntryList.backCommand);
                ((List) dialog).removeCommand(EntryList.deleteCommand);
            }
            Lifecycle.showScreen(null, dialog);
        }
    }
    
}
