package com.nokia.mid.appl.converter;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One form serves add, edit and delete, chosen by modeCommand. The static current field lets
 * saveCategory report back to the latest form.
 */
public class EntryForm
        extends Form
        implements CommandListener, RateTables {

    /** Alert to show when returning to the entry list.*/
    public Alert errorAlert = null;

    /** The command that opened this form; selects add, edit or delete mode.*/
    private Command modeCommand = null;

    /** The Entry instance under processing.*/
    private Entry entry = null;

    /** Convenience index to track and simplify Entry management.*/
    private short categoryId = -1;

    /** Editable TextField for editing the name of the Entry.*/
    private TextField nameField = new TextField(
            Lifecycle.getText(108), "", 15, TextField.ANY);

    /** Editable TextField for editing the category of the Entry.*/
    private TextField categoryField = new TextField(
            Lifecycle.getText(94), "", 15, TextField.ANY);

    /** Editable TextField for editing the note of the Entry.*/
    private TextField descriptionField = new TextField(
            Lifecycle.getText(65), "", 15, TextField.ANY);

    /** Editable TextField for editing the conversion value of the Entry.*/
    private TextField amountField = new TextField(
            Lifecycle.getText(43), "", 12, TextField.ANY);

    private static EntryForm current = null;


    public EntryForm(Entry entry, Command modeCommand) {
        super(null);
        // This is set first, because saveCategory later reaches this form through getCurrent.
        current = this;
        this.modeCommand = modeCommand;
        this.entry = entry;
        this.categoryId = entry.categoryId;
        // Add and edit share the fields. In these modes cmdHelp triggers validation and saving.
        if (this.modeCommand == EntryList.backCommand
                || this.modeCommand == EntryList.editCommand) {
            setTitle(Lifecycle.getText(29));
            append(nameField);
            append(descriptionField);
            append(categoryField);
            append(amountField);
            append(new StringItem(null,
                    Lifecycle.loadText(78, new String[]{this.entry.dateText})));
            addCommand(ConverterCanvas.cmdHelp);
        }
        if (this.modeCommand == EntryList.editCommand) {
            // Only edit mode prefills the fields; add mode starts empty.
            setTitle(entry.getTitleText());
            nameField.setString(this.entry.getTitleText());
            descriptionField.setString(this.entry.getNoteText());
            categoryField.setString(this.entry.getCategoryText());
            amountField.setString(ConverterCanvas.formatAmount(this.entry.amount));
        } else {
            if (this.modeCommand == EntryList.deleteCommand) {
                setTitle("");
                append(Lifecycle.loadText(39, new String[]{entry.getTitleText()}));
                addCommand(ConverterCanvas.cmdOptions);
            }
        }
        addCommand(ConverterCanvas.cmdReturn);
        setCommandListener(this);
    }

    public static EntryForm getCurrent() {
        return current;
    }

    /**
     * Handles UI events.
     *
     * @param command the activated Command.
     * @param displayable Form for editing.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == ConverterCanvas.cmdReturn) {
            // errorAlert, when set, is shown before the rebuilt list. It holds either the save
            // notice or a failure alert.
            Lifecycle.showScreen(errorAlert, new EntryList(categoryId));
        }
        if (command == ConverterCanvas.cmdHelp) {
            if (!isValid()) {
                Alert alert = buildAlert((short) 106, null);
                Lifecycle.showScreen(alert, this);
            } else {
                // The Entry is changed in place. In edit mode it is already in the store, so only
                // add mode appends it.
                entry.amount = ConverterCanvas.parseAmount(amountField.getString());
                entry.titleText = nameField.getString();
                entry.categoryText = categoryField.getString();
                entry.noteText = descriptionField.getString();
                entry.dateText = entry.formatTimestamp();
                if (modeCommand == EntryList.backCommand ) {
                    EntryStore.getInstance().addElement(entry);
                }
                // saveCategory may replace this with a failure alert before the return.
                errorAlert = buildAlert((short) 30, entry.getTitleText());
                showSavedNotice();
            }
        }
        if (command == ConverterCanvas.cmdOptions) {
            errorAlert = buildAlert((short) 28, entry.getTitleText());
            // The removal is only in memory; SaveTask persists it.
            EntryStore.getInstance().removeElement(entry);
            showSavedNotice();
        }
    }

    /**
     * Displays a notice while scheduling for the entry's category to be
     *  saved to the RecordStore.
     */
    private void showSavedNotice() {
        Form notice = new Form("");
        notice.append(Lifecycle.loadText(114, null));
        // Saving runs 500 ms later on a new Timer thread, so the notice can be displayed first.
        final Timer timer = new Timer();
        final TimerTask saveTask = new SaveTask(this);
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    saveTask.run();
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
        Lifecycle.showScreen(null, notice);
    }

    /**
     * Builds an Alert instance from a template text line.
     *
     * @param text the transformation template.
     * @param string replacement string.
     * @return the Alert instance.
     */
    public Alert buildAlert(short text, String string) {
        Alert alert = new Alert(null);
        alert.setTimeout(3000);
        alert.setString(Lifecycle.loadText(text, new String[]{string}));
        return alert;
    }

    /**
     * Simple error handling when fields are empty or if a number is not
     *  correctly in a valid format.
     *
     * @return true if valid.
     */
    private boolean isValid() {
        // All four fields must be non-empty. The amount is split at the first decimal separator
        // and each part must parse as a long, so "12.5" passes.
        if (nameField.getString().length() < 1) {
            return false;
        }
        if (descriptionField.getString().length() < 1) {
            return false;
        }
        if (categoryField.getString().length() < 1) {
            return false;
        }
        if (amountField.getString().length() < 1) {
            return false;
        }
        String amountstring = amountField.getString().trim();
        String fractionstring = "";

        // The check uses > 0, so a leading separator is not split; ".5" is then parsed whole and
        // fails.
        if (amountstring.indexOf(ConverterCanvas.decimalSeparator) > 0) {
            fractionstring = amountstring.substring(
                    amountstring.indexOf(ConverterCanvas.decimalSeparator) + 1);
            amountstring = amountstring.substring(
                    0, amountstring.indexOf(ConverterCanvas.decimalSeparator));
        }
        try {
            Long.parseLong(amountstring);
            if (fractionstring.length() > 0) {
                Long.parseLong(fractionstring);
            }
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Static accessor that lets SaveTask read the form's category.
     */
    static short getCategoryId(EntryForm form) {
        return form.categoryId;
    }
}
