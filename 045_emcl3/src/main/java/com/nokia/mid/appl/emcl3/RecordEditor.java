/*
 * Drives the editing of one PageRecord through LCDUI screens. The main screen is a Form whose
 * items hold the record's title, keyword and summary lists, its body, its links, a status line and
 * a path field; text boxes, a confirm alert, a save-choice list and a type-choice list support it.
 * The constructor prepares the record and shows the first screen, and after that the application's
 * command listener passes each command to handleCommand, which returns true once the editor is
 * finished. createScreen builds each screen and records its kind in state, while itemIndexes
 * tracks the form position of each item group and must be kept in step by every insert and delete.
 * saveRecord reads the form back into the record, stores it with PageRecord.saveTo and updates the
 * list entry, and reset(true) then releases everything, including the command objects shared
 * through EMCL3.instance.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Listens to its own form's item changes, so emptied list entries are removed and entered text is
 * normalised as the user types.
 */
public class RecordEditor implements ItemStateListener {

    /**
     * displayable is the screen to return to when the editor ends; pagerecord and recordentry are
     * edited in place, or replaced by fresh objects when null; i is kept as originalAction and
     * later compared with the save action (4 or 5); byte0 is the open mode; s, when non-null,
     * replaces record.encoding.
     */
    public RecordEditor(Displayable displayable, PageRecord pagerecord,
            RecordEntry recordentry, int i, byte byte0, String s) {
        state = 0;
        variant = 3;
        awaitingInput = false;
        slotCount = 7;
        itemIndexes = null;
        subEditor = null;
        baseScreen = displayable;
        originalAction = i;
        // Every group starts empty at -1, so the first insertItem on any group lands at position
        // 0.
        itemIndexes = new int[slotCount];
        for (int j = 0; j < slotCount; j++) {
            itemIndexes[j] = -1;
        }

        commandsRemoved = false;
        if (pagerecord != null) {
            record = pagerecord;
        } else {
            record = new PageRecord(true);
        }
        if (recordentry != null) {
            recordFlags = recordentry;
        } else {
            recordFlags = new RecordEntry();
        }
        // recordFlags is the entry whose type flags the status item edits, and saveRecord copies
        // its flags into the entry written with the record.
        recordFlags.removeFlag(2);
        recordFlags.addFlag(4);
        recordFlags.addFlag(1);
        // A null s keeps an existing encoding unless it is missing, empty or "nil" in any letter
        // case; a non-null s always replaces it.
        if (s == null) {
            if (record.encoding == null || record.encoding != null && (record.encoding.length() == 0 || record.encoding.toLowerCase().equals("nil"))) {
                record.encoding = MailUtils.defaultEncoding;
            }
        } else {
            record.encoding = s;
        }
        openMode = byte0;
        // bodyBytes is dropped and the body is cut to 120 characters, the same 120 passed when the
        // body field is created; a 200-character body keeps its first 120.
        record.bodyBytes = null;
        if (record.body != null && '\u0078' < record.body.length()) {
            record.body = record.body.substring(0, 120);
        }
        Displayable displayable1 = null;
        // Modes 0, 1 and 3 open straight on the form. Mode 2 first asks for a title in a text box
        // and keeps the answer in pendingText until the form is built.
        switch (openMode) {
        case 0: // '\0'
        case 1: // '\001'
        case 3: // '\003'
            // Mode 1 clears timestamp and extra links and trims the per-part arrays to the parts
            // up to lastTextIndex; lastTextIndex 2 keeps entries 0 to 2 and sets linkCount to 3. A
            // failing lastTextIndex leaves k at 0, which keeps only the first part.
            if (openMode == 1) {
                record.timestamp = 0L;
                record.extraLinks = null;
                int k = 0;
                try {
                    k = record.lastTextIndex();
                } catch (Exception ex) {
                }

                if (k >= 0) {
                    int ai[] = new int[k + 1];
                    String as[] = new String[k + 1];
                    String as1[] = new String[k + 1];
                    String as2[] = new String[k + 1];
                    for (int i1 = 0; i1 <= k; i1++) {
                        ai[i1] = record.offsets[i1];
                        as[i1] = record.charsets[i1];
                        as1[i1] = record.mimeTypes[i1];
                        as2[i1] = record.linkNames[i1];
                    }

                    record.linkCount = k + 1;
                    record.offsets = ai;
                    record.charsets = as;
                    record.linkNames = as2;
                    record.mimeTypes = as1;
                }
            }
            displayable1 = createScreen((byte) 1, (byte) 3);
            break;

        case 2: // '\002'
            awaitingInput = true;
            displayable1 = createScreen((byte) 2, (byte) 0);
            break;

        default:
            break;
        }
        // A load error passes an info message to MailUtils.showAlert along with the first screen.
        // An AlertException here shows its message over baseScreen and tears the editor down at
        // once.
        try {
            MailUtils.prepareDisplay();
            if (record.loadError != -1) {
                MailUtils.showAlert(Strings.get(91), displayable1, AlertType.INFO, -2);
            } else {
                EMCL3.instance.displayManager.setCurrent(null, displayable1);
            }
        } catch (AlertException alertexception) {
            Alert alert1 = MailUtils.errorAlert(alertexception.getMessage(), 3000);
            EMCL3.instance.displayManager.setCurrent(alert1, baseScreen);
            reset(true);
            EMCL3.activeCache = null;
        }
    }

    /**
     * Null before the first createScreen(1, ...) and after a full reset.
     */
    public Form getForm() {
        return form;
    }

    /**
     * Routes a command to whichever screen or helper owns displayable and returns true when the
     * editor has finished, in which case reset(true) has already run. Checks run in a fixed order:
     * an active subEditor, a FieldItem on the form that owns the screen, an active pathField, then
     * the form, the alert, the text box and the lists.
     */
    public boolean handleCommand(Command command, Displayable displayable) {
        // The list selection is read before the null checks, so saveRecord and the type-list
        // branch see the choice the user just made.
        if (displayable instanceof List) {
            selectedIndex = ((List) displayable).getSelectedIndex();
        }
        boolean flag = false;
        if (displayable == null || command == null) {
            return flag;
        }
        try {
            // A subEditor that reports completion is dropped, the form is shown again and each
            // FieldItem on it is refreshed. flag stays false, so the editor keeps running.
            if (subEditor != null) {
                if (subEditor.handleCommand(command, displayable)) {
                    subEditor = null;
                    EMCL3.instance.displayManager.setCurrent(null, form);
                    if (form != null) {
                        int j = form.size();
                        for (int k = 0; k < j; k++) {
                            if (form.get(k) instanceof FieldItem) {
                                ((FieldItem) form.get(k)).refresh(false, true);
                            }
                        }

                    }
                }
            } else if (findItemFor(displayable) != null) {
                flag = findItemFor(displayable).handleCommand(command, displayable);
            } else if (pathField != null && pathField.isActive()) {
                flag = pathField.handleCommand(command, displayable);
            } else if (displayable == form) {
                // The open command leaves without saving only when isFormEmpty holds; otherwise
                // the confirm alert (screen kind 4) comes first.
                if (command == EMCL3.instance.openCommand) {
                    if (!isFormEmpty()) {
                        Alert alert1 = (Alert) createScreen((byte) 4, (byte) 3);
                        EMCL3.instance.displayManager.showAlert(alert1);
                    } else {
                        removeCommands();
                        EMCL3.instance.displayManager.setCurrent(null, baseScreen);
                        flag = true;
                        reset(true);
                    }
                } else if (command == EMCL3.instance.editCommand) {
                    // Edit, next and previous open a text box for group 0, 1 or 2; the byte1
                    // passed here becomes variant, the group the entered text is added to.
                    EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 2, (byte) 0));
                } else if (command == EMCL3.instance.nextCommand) {
                    EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 2, (byte) 1));
                } else if (command == EMCL3.instance.previousCommand) {
                    EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 2, (byte) 2));
                } else if (command == EMCL3.instance.searchCommand) {
                    // returnState lets backing out of the type list rebuild the screen it was
                    // opened from.
                    returnState = state;
                    EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 6, (byte) 3));
                } else if (command == EMCL3.instance.searchAgainCommand) {
                    // Saves at once as action 4, skipping the save list, then ends the editor.
                    commit();
                    flag = true;
                } else if (command == EMCL3.instance.logCommand) {
                    openEntry();
                } else if (command == EMCL3.instance.sendCommand) {
                    // The file browser takes over command handling until it reports completion.
                    subEditor = new FileBrowser((byte) 2, record);
                }
            } else if (displayable == alert) {
                // Both alert commands end the editor: continue saves as action 4, and cancel
                // returns to baseScreen without saving.
                if (command == EMCL3.instance.continueCommand) {
                    saveRecord(false);
                } else if (command == EMCL3.instance.cancelCommand) {
                    EMCL3.instance.displayManager.showProgress(Strings.get(159));
                    EMCL3.instance.displayManager.setCurrent(null, baseScreen);
                }
                flag = true;
            } else if (displayable == textBox) {
                if (command == EMCL3.instance.openCommand || command == EMCL3.instance.backCommand) {
                    // awaitingInput is still set only for the title prompt opened by mode 2, where
                    // backing out abandons the whole editor because no form exists yet.
                    if (awaitingInput) {
                        EMCL3.instance.displayManager.setCurrent(null, baseScreen);
                        flag = true;
                    } else {
                        EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                    }
                } else if (command == EMCL3.instance.helpCommand) {
                    // Entered text is filtered and formatted, then added to group variant. At the
                    // mode 2 prompt it is parked in pendingText instead, even when empty, and
                    // becomes the title once the form is built.
                    String s = textBox.getString();
                    s = MailUtils.filterText(s);
                    s = MailUtils.formatText(s, true);
                    if (s != null && s.length() > 0 && !awaitingInput) {
                        addTextItemToForm(s, variant);
                        updateCommands();
                    } else if (awaitingInput && openMode == 2) {
                        pendingText = s;
                        awaitingInput = false;
                    }
                    // State 7 marks the title prompt opened by openEntry, which continues to the
                    // save list rather than to the form.
                    if (state == 7) {
                        EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 5, (byte) 3));
                    } else {
                        EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                    }
                }
            } else if (displayable == list) {
                if (command == EMCL3.instance.backCommand) {
                    EMCL3.instance.displayManager.setCurrent(null, createScreen(returnState, (byte) 3));
                } else if (state == 6) {
                    setStatusItem(labelFor(selectedIndex), flagForType(selectedIndex), recordFlags);
                    EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                } else if (state == 5) {
                    saveRecord(true);
                    flag = true;
                }
            }
        } catch (RecordStoreFullException recordstorefullexception) {
            Alert alert = MailUtils.errorAlert(Strings.get(135), 3000);
            EMCL3.instance.displayManager.setCurrent(alert, baseScreen);
            command = null;
            flag = true;
        } catch (Exception exception) {
            MailUtils.showAlert(exception.getMessage(), baseScreen, AlertType.ERROR, -2);
            flag = true;
        }
        if (flag) {
            reset(true);
        }
        return flag;
    }

    /**
     * Builds the screen for kind byte0 and returns it without showing it; byte1 is the group for
     * text boxes and 3 elsewhere. Both are stored in state and variant at the end, where
     * handleCommand reads them. reset(false) first drops any earlier text box or list but keeps
     * the form, so the form is built once and then reused.
     */
    public Displayable createScreen(byte byte0, byte byte1)
    {
        Displayable displayable = null;
        reset(false);
        switch(byte0){

            case 1: // '\001'
                try {
                    if (form == null) {
                        // Items are gathered in a Vector and the Form is made from the array, with
                        // insertItem keeping itemIndexes in step. The fixed items go in first, the
                        // empty title field in group 0, the body in group 3 and the path field in
                        // group 6, which leaves itemIndexes at [0,0,0,1,1,1,2].
                        Vector vector = new Vector();
                        insertItem(vector, MailUtils.createTextField(Strings.get(79), "", 50, 1), 0);
                        insertItem(vector, MailUtils.createTextField(Strings.get(126), record.body, 120, 0), 3);
                        pathField = MailUtils.createPathField(Strings.get(116), record.pendingContent, this, 5000, 0);
                        insertItem(vector, pathField, 6);
                        // pendingText from the mode 2 prompt fills the empty title field through
                        // addTextItem.
                        if (openMode == 2 && pendingText != null) {
                            addTextItem(vector, pendingText, 0);
                            pendingText = null;
                        }
                        // Each comma list from the record becomes one text field per entry in
                        // groups 0 to 2, and additions stop once those groups hold 25 fields.
                        String as[] = MailUtils.splitList(record.shortTitle);
                        if (as != null) {
                            for (int i = 0; i < as.length && itemIndexes[0] < 24; i++) {
                                addTextItem(vector, as[i], 0);
                            }
                        }
                        as = MailUtils.splitList(record.keywords);
                        if (as != null) {
                            for (int j = 0; j < as.length & itemIndexes[1] < 24; j++) {
                                addTextItem(vector, as[j], 1);
                            }
                        }
                        as = MailUtils.splitList(record.summary);
                        if (as != null) {
                            for (int k = 0; k < as.length && itemIndexes[2] < 24; k++) {
                                addTextItem(vector, as[k], 2);
                            }
                        }
                        as = record.getLinkUrls(127);
                        for (int l = 0; as != null && l < as.length; l++) {
                            if (!MailUtils.isIndexRef(as[l]) && !MailUtils.isExternalLink(as[l])) {
                                as[l] = null;
                            }
                            if (as[l] != null) {
                                addLineItemTo(vector, as[l]);
                            }
                        }

                        // The status item is added only while flag 4096 is clear, and
                        // addStatusItem then sets the flag for the record's current type.
                        if (!RecordEntry.testFlag(recordFlags, 4096)) {
                            addStatusItem(vector, labelOf(recordFlags), typeFlag(recordFlags), recordFlags);
                        }
                        Item aitem[] = new Item[vector.size()];
                        for (int i1 = 0; i1 < vector.size(); i1++) {
                            aitem[i1] = (Item) vector.elementAt(i1);
                        }

                        form = new Form(Strings.get(138), aitem);
                        // Commands live in shared EMCL3.instance fields that handleCommand
                        // compares against; each createCommand call receives the current field
                        // value, and removeCommands nulls them all when the form is torn down.
                        EMCL3.instance.editCommand = MailUtils.createCommand(EMCL3.instance.editCommand, Strings.get(51), 8, 0);
                        form.addCommand(EMCL3.instance.editCommand);
                        EMCL3.instance.nextCommand = MailUtils.createCommand(EMCL3.instance.nextCommand, Strings.get(76), 8, 1);
                        form.addCommand(EMCL3.instance.nextCommand);
                        EMCL3.instance.previousCommand = MailUtils.createCommand(EMCL3.instance.previousCommand, Strings.get(75), 8, 3);
                        form.addCommand(EMCL3.instance.previousCommand);
                        // The send command, which opens a FileBrowser, is offered only when
                        // EMCL3.hasFileConnection is set.
                        if (EMCL3.hasFileConnection) {
                            EMCL3.instance.sendCommand = MailUtils.createCommand(EMCL3.instance.sendCommand, Strings.get(8), 8, 2);
                            form.addCommand(EMCL3.instance.sendCommand);
                        }
                        EMCL3.instance.searchCommand = MailUtils.createCommand(EMCL3.instance.searchCommand, Strings.get(182), 8, 4);
                        form.addCommand(EMCL3.instance.searchCommand);
                        EMCL3.instance.searchAgainCommand = MailUtils.createCommand(EMCL3.instance.searchAgainCommand, Strings.get(85), 8, 5);
                        form.addCommand(EMCL3.instance.searchAgainCommand);
                        EMCL3.instance.logCommand = MailUtils.createCommand(EMCL3.instance.logCommand, Strings.get(195), 8, 6);
                        form.addCommand(EMCL3.instance.logCommand);
                        EMCL3.instance.openCommand = MailUtils.createCommand(EMCL3.instance.openCommand, Strings.get(188), 2, 0);
                        form.addCommand(EMCL3.instance.openCommand);
                        form.setItemStateListener(this);
                        form.setCommandListener(EMCL3.instance);
                        // Called after all commands are added, so a form that starts at the cap
                        // starts without the three add commands.
                        updateCommands();
                        System.gc();
                    }
                    displayable = form;
                } catch (Exception exception) {
                    MailUtils.showAlert(exception.getMessage(), form, AlertType.ERROR, -2);
                }
                break;

            // Kinds 2 and 7 share the text box, and byte1 0, 1 or 2 picks the title that matches
            // the group. The box takes up to 50 characters with constraint 1, TextField.EMAILADDR,
            // like the list fields.
            case 2: // '\002'
            case 7: // '\007'
                switch (byte1) {
                    case 0: // '\0'
                        textBox = new TextBox(Strings.get(79), "", 50, 1);
                        break;

                    case 1: // '\001'
                        textBox = new TextBox(Strings.get(78), "", 50, 1);
                        break;

                    case 2: // '\002'
                        textBox = new TextBox(Strings.get(77), "", 50, 1);
                        break;
                }
                EMCL3.instance.helpCommand = MailUtils.createCommand(EMCL3.instance.helpCommand, Strings.get(153), 4, 0);
                textBox.addCommand(EMCL3.instance.backCommand);
                textBox.addCommand(EMCL3.instance.helpCommand);
                textBox.setCommandListener(EMCL3.instance);
                displayable = textBox;
                break;

            case 4: // '\004'
                // The continue and cancel commands are stored in the shared fields as they are
                // passed in, so handleCommand can recognise them.
                alert = MailUtils.createConfirmAlert(Strings.get(80), EMCL3.instance,
                        EMCL3.instance.continueCommand = MailUtils.createCommand(EMCL3.instance.continueCommand, Strings.get(202), 4, 0),
                        EMCL3.instance.cancelCommand = MailUtils.createCommand(EMCL3.instance.cancelCommand, Strings.get(149), 2, 0));
                displayable = alert;
                break;

            case 5: // '\005'
                list = MailUtils.createSaveList();
                displayable = list;
                break;

            case 6: // '\006'
                // List type 3 is List.IMPLICIT and fit policy 1 is Choice.TEXT_WRAP_ON. The
                // entries follow typeOf order, so indexes 0, 1 and 2 map to flags 8192, 4096 and
                // 2048 in flagForType, and the current type is preselected.
                list = new List(Strings.get(162), 3);
                list.setFitPolicy(1);
                list.append(Strings.get(163), null);
                list.append(Strings.get(165), null);
                list.append(Strings.get(164), null);
                list.addCommand(EMCL3.instance.backCommand);
                int j = typeOf(recordFlags);
                list.setSelectedIndex(j, true);
                list.setCommandListener(EMCL3.instance);
                displayable = list;
                break;
            }
            // state and variant are updated even when form building failed above.
            state = byte0;
            variant = byte1;
            return displayable;
        }

        /**
         * Inserts item as the new last item of group i, one past that group's last position, then
         * moves the end of group i and of every later group up by one. With [0,0,0,1,1,1,2],
         * inserting into group 1 puts the item at 1 and gives [0,1,1,2,2,2,3].
         */
        public void insertItem(Vector vector, Item item, int i)
        {
            vector.insertElementAt(item, itemIndexes[i] + 1);
            for (int j = i; j < slotCount; j++) {
                itemIndexes[j]++;
            }

        }

        /**
         * Same as insertItem, but on a live Form.
         */
        public void insertFormItem(Form form, Item item, int i)
        {
            form.insert(itemIndexes[i] + 1, item);
            for (int j = i; j < slotCount; j++) {
                itemIndexes[j]++;
            }

        }

        /**
         * Linear search using equals; returns -1 when the item is absent.
         */
        public int indexOfItem(Form form, Item item)
        {
            int i = -1;
            int j = form.size();
            for (int k = 0; k < j && i == -1; k++) {
                if (item.equals(form.get(k))) {
                    i = k;
                }
            }

            return i;
        }

        /**
         * Deletes item and moves back every group end at or after its position, so a group whose
         * only item was removed becomes empty again. [0,1,1,2,2,2,3] minus position 1 gives
         * [0,0,0,1,1,1,2]. Returns the old position, or -1 with nothing changed.
         */
        public int deleteItem(Form form, Item item)
        {
            int i = indexOfItem(form, item);
            if (i > -1) {
                form.delete(i);
                for (int j = 0; j < itemIndexes.length; j++) {
                    if (itemIndexes[j] >= i) {
                        itemIndexes[j]--;
                    }
                }

            }
            return i;
        }

        /**
         * Reacts to edits of text fields on the form. A title, keyword or summary field whose
         * filtered text ends up empty is removed, unless it is the sole title field; otherwise the
         * normalised text is written back into the field.
         */
        public void itemStateChanged(Item item)
        {
            int i = indexOfItem(form, item);
            if (item instanceof TextField) {
                if (i < 0) {
                    return;
                }
                String s = ((TextField) item).getString();
                // Positions up to itemIndexes[2] are the title, keyword and summary fields; the
                // body field is written back unfiltered.
                if (i <= itemIndexes[2]) {
                    s = MailUtils.filterText(s);
                    s = MailUtils.formatText(s, true);
                }
                // An emptied title, keyword or summary field is removed and its label passed on
                if ((s == null || s != null && s.length() == 0) && i <= itemIndexes[2] && (i > 0 || i == 0 && itemIndexes[0] > 0)) {
                    // The first field of each group carries the group's label, so before deletion
                    // the label is handed to the next field of the same group when there is one.
                    // With titles at 0 and 1, emptying position 0 moves its label to position 1,
                    // which becomes position 0 after the delete.
                    String s1 = item.getLabel();
                    if (i <= itemIndexes[0]) {
                        if (i == 0 && itemIndexes[0] >= 0) {
                            ((TextField) form.get(itemIndexes[0] > 0 ? 1 : 0)).setLabel(s1);
                        }
                    } else if (i >= itemIndexes[0] && i <= itemIndexes[1]) {
                        if (i == itemIndexes[0] + 1 && itemIndexes[1] >= itemIndexes[0] + 2) {
                            ((TextField) form.get(itemIndexes[0] + 2)).setLabel(s1);
                        }
                    } else if (i >= itemIndexes[1] && i <= itemIndexes[2] && i == itemIndexes[1] + 1 && itemIndexes[2] >= itemIndexes[1] + 2) {
                        ((TextField) form.get(itemIndexes[1] + 2)).setLabel(s1);
                    }
                    deleteItem(getForm(), item);
                } else {
                    ((TextField) form.get(i)).setString(s);
                }
            }
            // Commands are rechecked because a removal can drop groups 0 to 2 below the cap.
            updateCommands();
        }

        /**
         * Removes an item from the form. For a link item (type 2), its size is first taken off
         * record.timestamp, never below zero. An index reference's size is its span in
         * record.offsets: offsets {100, 250} give 150 for index 1 and 100 for index 0. The index
         * is also appended to removedIndexes, which saveRecord passes to PageRecord.saveTo.
         */
        public int discardItem(Item item)
        {
            if (item instanceof FieldItem && ((FieldItem) item).getType() == 2) {
                long l = 0L;
                String s = ((FieldItem) item).getTarget();
                if (MailUtils.isIndexRef(s)) {
                    int i = MailUtils.refIndex(s);
                    int j = 0;
                    if (i > 0) {
                        j = record.offsets[i - 1];
                    }
                    l = record.offsets[i] - j;
                    int k = 1;
                    // removedIndexes grows by one slot per discarded part and keeps earlier
                    // entries in order.
                    if (removedIndexes != null) {
                        k += removedIndexes.length;
                    }
                    int ai[] = new int[k];
                    for (int j1 = 0; removedIndexes != null && j1 < removedIndexes.length; j1++) {
                        ai[j1] = removedIndexes[j1];
                    }

                    ai[ai.length - 1] = i;
                    removedIndexes = null;
                    System.gc();
                    removedIndexes = ai;
                } else {
                    l = MailUtils.sizeOf(s);
                }
                record.timestamp = Math.max(0L, record.timestamp - l);
            }
            int i1 = deleteItem(form, item);
            // When the removed item was first in group 4 and links remain, the new first link gets
            // the group label.
            if (i1 - 1 == itemIndexes[3] && itemIndexes[4] > itemIndexes[3]) {
                form.get(i1).setLabel(Strings.get(10));
            }
            return i1;
        }

        /**
         * Appends a link field to group 4 of the live form. Only the first link of the group gets
         * the label Strings.get(10), and the field width follows EMCL3.mainList.
         */
        public void addLineItem(String s)
        {
            if (itemIndexes[3] == itemIndexes[4]) {
                insertFormItem(getForm(), MailUtils.createLinkField(Strings.get(10), s, this, EMCL3.mainList.getWidth()), 4);
            } else {
                insertFormItem(getForm(), MailUtils.createLinkField("", s, this, EMCL3.mainList.getWidth()), 4);
            }
        }

        /**
         * Same as addLineItem, for the Vector used while the form is being built.
         */
        public void addLineItemTo(Vector vector, String s)
        {
            if (itemIndexes[3] == itemIndexes[4]) {
                insertItem(vector, MailUtils.createLinkField(Strings.get(10), s, this, EMCL3.mainList.getWidth()), 4);
            } else {
                insertItem(vector, MailUtils.createLinkField("", s, this, EMCL3.mainList.getWidth()), 4);
            }
        }

        /**
         * Adds s to group i (0 to 2) while those groups hold fewer than 25 fields in total, and
         * ignores it otherwise. A first title entry fills the empty initial title field, cut to 50
         * characters, instead of adding a field. The first field of group 1 or 2 gets that group's
         * label, and any other field gets an empty label.
         */
        public void addTextItem(Vector vector, String s, int i)
        {
            if (itemIndexes[2] < 24) {
                if (i == 0 && itemIndexes[0] == 0 && ((TextField) vector.elementAt(0)).getString().equals("")) {
                    if (s.length() > 50) {
                        s = s.substring(0, 50);
                    }
                    ((TextField) vector.elementAt(0)).setString(s);
                } else {
                    String s1 = "";
                    if (i > 0 && itemIndexes[i] == itemIndexes[i - 1]) {
                        if (i == 1) {
                            s1 = Strings.get(78);
                        } else {
                            s1 = Strings.get(77);
                        }
                    }
                    insertItem(vector, MailUtils.createTextField(s1, s, 50, 1), i);
                }
            }
        }

        /**
         * Same rules as addTextItem, applied to the live form.
         */
        public void addTextItemToForm(String s, int i)
        {
            if (itemIndexes[2] < 24) {
                if (i == 0 && itemIndexes[0] == 0 && ((TextField) getForm().get(0)).getString().equals("")) {
                    if (s.length() > 50) {
                        s = s.substring(0, 50);
                    }
                    ((TextField) getForm().get(0)).setString(s);
                } else {
                    String s1 = "";
                    if (i > 0 && itemIndexes[i] == itemIndexes[i - 1]) {
                        if (i == 1) {
                            s1 = Strings.get(78);
                        } else {
                            s1 = Strings.get(77);
                        }
                    }
                    insertFormItem(getForm(), MailUtils.createTextField(s1, s, 50, 1), i);
                }
            }
        }

        /**
         * Maps type flags to a list index: 8192 gives 0, otherwise 2048 gives 2, otherwise 1. When
         * both flags are set, 8192 wins.
         */
        public int typeOf(RecordEntry recordentry)
        {
            int i = 1;
            if (RecordEntry.testFlag(recordentry, 8192)) {
                i = 0;
            } else if (RecordEntry.testFlag(recordentry, 2048)) {
                i = 2;
            }
            return i;
        }

        /**
         * Inverse of typeOf: 0 gives 8192, 2 gives 2048, and any other index gives 4096.
         */
        public int flagForType(int i)
        {
            int i1 = 4096;
            if (i == 0) {
                i1 = 8192;
            } else if (i == 2) {
                i1 = 2048;
            }
            return i1;
        }

        /**
         * An entry with neither 8192 nor 2048 set yields 4096.
         */
        public int typeFlag(RecordEntry recordentry)
        {
            return flagForType(typeOf(recordentry));
        }

        public String labelOf(RecordEntry recordentry)
        {
            return labelFor(typeOf(recordentry));
        }

        /**
         * Label for a type index, in the same order as the type list: 0 and 2 have their own
         * strings, and anything else gets Strings.get(165).
         */
        public String labelFor(int i)
        {
            String s = Strings.get(165);
            if (i == 0) {
                s = Strings.get(163);
            } else if (i == 2) {
                s = Strings.get(164);
            }
            return s;
        }

        /**
         * Makes flag i the entry's only type flag among 8192, 2048 and 4096. It then inserts the
         * status item into group 5, or updates its text when the item already exists.
         */
        public void addStatusItem(Vector vector, String s, int i, RecordEntry recordentry)
        {
            RecordEntry.clearFlag(recordentry, 8192);
            RecordEntry.clearFlag(recordentry, 2048);
            RecordEntry.clearFlag(recordentry, 4096);
            RecordEntry.setFlag(recordentry, i);
            if (itemIndexes[5] == itemIndexes[4]) {
                insertItem(vector, MailUtils.createStringItem(Strings.get(161), s, false), 5);
            } else {
                ((StringItem) vector.elementAt(itemIndexes[5])).setText(s);
            }
        }

        /**
         * Same as addStatusItem on the live form; an existing item is updated in place as a
         * StringItem.
         */
        public void setStatusItem(String s, int i, RecordEntry recordentry)
        {
            RecordEntry.clearFlag(recordentry, 8192);
            RecordEntry.clearFlag(recordentry, 2048);
            RecordEntry.clearFlag(recordentry, 4096);
            RecordEntry.setFlag(recordentry, i);
            if (itemIndexes[5] == itemIndexes[4]) {
                insertFormItem(getForm(), MailUtils.createLabelItem(Strings.get(161), s), 5);
            } else {
                ((StringItem) getForm().get(itemIndexes[5])).setText(s);
            }
        }

        public void openEntry()
        {
            // returnState is recorded first so that backing out of the next list returns here.
            // With no title, keyword or summary text, the user is first asked for a title (kind
            // 7); otherwise the save list opens.
            returnState = state;
            if (!hasFilledFields()) {
                EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 7, (byte) 0));
            } else {
                EMCL3.instance.displayManager.setCurrent(null, createScreen((byte) 5, (byte) 3));
            }
        }

        public void commit()
                throws RecordStoreFullException, RecordStoreException, AlertException, IOException
        {
            saveRecord(false);
        }

        /**
         * Sets record.encoding directly, without the defaulting done in the constructor.
         */
        public void setName(String s)
        {
            record.encoding = s;
        }

        /**
         * True only when the path field text is empty, every text field and FieldItem on the form
         * is empty, and flag 4096 is set; other items, such as the status line, are ignored. A
         * null record or a null pendingContent counts as not empty.
         */
        private boolean isFormEmpty()
        {
            boolean flag = record != null && record.pendingContent != null && record.pendingContent.length() <= 0;
            int i = 0;
            Item ai[] = null;
            // Every item is checked once; the pass count is bounded by the form size
            for (int j = 0; flag && j < form.size(); j++) {
                Item item = form.get(j);
                if (item != null) {
                    if (item instanceof TextField) {
                        flag = ((TextField) item).getString().length() == 0;
                        i++;
                    } else if (item instanceof FieldItem) {
                        flag = ((FieldItem) item).getText().length() == 0;
                        i++;
                    }
                }
            }
            return flag && RecordEntry.testFlag(recordFlags, 4096);
        }

        /**
         * Scans the positions before the body field, which are groups 0 to 2, and stops at the
         * first non-empty text.
         */
        private boolean hasFilledFields()
        {
            int i = 0;
            boolean flag = false;
            for (int j = itemIndexes[3]; i < j && !flag; i++) {
                String s = ((TextField) getForm().get(i)).getString();
                flag = s != null && s.length() > 0;
            }

            return flag;
        }

        /**
         * Hides the three add commands once groups 0 to 2 reach position 24 (25 fields) and
         * restores them when the groups fall below it. commandsRemoved makes each change happen
         * once per crossing.
         */
        private void updateCommands()
        {
            if (form != null) {
                if (itemIndexes[2] >= 24 && !commandsRemoved) {
                    form.removeCommand(EMCL3.instance.previousCommand);
                    form.removeCommand(EMCL3.instance.nextCommand);
                    form.removeCommand(EMCL3.instance.editCommand);
                    commandsRemoved = !commandsRemoved;
                } else if (itemIndexes[2] < 24 && commandsRemoved) {
                    form.addCommand(EMCL3.instance.previousCommand);
                    form.addCommand(EMCL3.instance.nextCommand);
                    form.addCommand(EMCL3.instance.editCommand);
                    commandsRemoved = !commandsRemoved;
                }
            }
        }

        /**
         * Returns record.getEncoding(), so record must not yet have been released by a save or a
         * full reset.
         */
        public String getRecordTitle()
        {
            return record.getEncoding();
        }

        /**
         * Writes the form back into the record and stores it; flag is true when coming from the
         * save list, which makes the action 5 instead of 4. Groups are read in order, with j as
         * the running form position, k as the previous group's last position and j1 as the group's
         * size.
         */
        private void saveRecord(boolean flag)
                throws AlertException, RecordStoreFullException, RecordStoreException, IOException
        {
            EMCL3.instance.displayManager.showProgress(Strings.get(159));
            int i = flag ? 5 : 4;
            boolean flag1 = false;
            int j = 0;
            int k = -1;
            byte byte0 = 0;
            byte byte1 = 0;
            // Every form-backed field is cleared first, so entries removed from the form do not
            // survive the save.
            record.shortTitle = "";
            record.keywords = "";
            record.summary = "";
            record.extraLinks = null;
            record.body = "";
            record.pendingContent = "";
            for (int l = 0; l < itemIndexes.length; l++) {
                int i1 = itemIndexes[l];
                int j1 = i1 - k;
                switch (l) {
                    default:
                        break;

                    // Groups 0 to 2 are joined with commas, and a comma is added only after a
                    // non-empty prefix: fields "a", "", "b" give "a,,b", while "", "b" gives "b".
                    case 0: // '\0'
                        for (; j <= i1; j++) {
                            String s = ((TextField) getForm().get(j)).getString();
                            record.shortTitle = (new StringBuffer()).append(record.shortTitle).append(record.shortTitle != null && record.shortTitle.length() > 0 ? (new StringBuffer()).append(",").append(s).toString() : s).toString();
                        }

                        break;

                    case 1: // '\001'
                        for (; j <= i1; j++) {
                            String s1 = ((TextField) getForm().get(j)).getString();
                            record.keywords = (new StringBuffer()).append(record.keywords).append(record.keywords != null && record.keywords.length() > 0 ? (new StringBuffer()).append(",").append(s1).toString() : s1).toString();
                        }

                        break;

                    case 2: // '\002'
                        for (; j <= i1; j++) {
                            String s2 = ((TextField) getForm().get(j)).getString();
                            record.summary = (new StringBuffer()).append(record.summary).append(record.summary != null && record.summary.length() > 0 ? (new StringBuffer()).append(",").append(s2).toString() : s2).toString();
                        }

                        break;

                    case 3: // '\003'
                        record.body = ((TextField) getForm().get(j++)).getString();
                        break;

                    case 4: // '\004'
                        // Links that are index references are dropped and the rest kept in order,
                        // so targets [ref, url1, url2] give extraLinks [url1, url2]. flag1 records
                        // that group 4 had any items, which later sets flag 64.
                        if (j1 > 0) {
                            record.extraLinks = new String[j1];
                            int k1 = 0;
                            int j2 = 0;
                            while (j <= i1) {
                                String s3 = ((FieldItem) getForm().get(j)).getTarget();
                                if (MailUtils.isIndexRef(s3)) {
                                    record.extraLinks[k1] = null;
                                } else {
                                    record.extraLinks[k1] = s3;
                                    j2++;
                                }
                                j++;
                                k1++;
                            }
                            String as[] = new String[j2];
                            for (int k2 = 0, l2 = 0; k2 < record.extraLinks.length; k2++) {
                                if (record.extraLinks[k2] != null) {
                                    as[l2++] = record.extraLinks[k2];
                                }
                            }

                            record.extraLinks = null;
                            record.extraLinks = as;
                            as = null;
                            System.gc();
                            flag1 = true;
                        }
                        break;

                    case 5: // '\005'
                        // The status item holds no record data, so its position is only skipped.
                        if (j1 > 0) {
                            j++;
                        }
                        break;

                    case 6: // '\006'
                        record.pendingContent = ((FieldItem) getForm().get(j++)).getText();
                        break;
                }
                k = i1;
            }

            RecordEntry recordentry = null;
            // For every mode but 0, the list entry selected in RecordListScreen is updated as
            // well; mode 0 leaves recordentry null.
            if (openMode != 0) {
                recordentry = (RecordEntry) MailUtils.recordEntries.elementAt(RecordListScreen.selectedIndex);
                recordentry.removeFlag(0x20000);
            }
            // Modes 1 and 2 mark the entry with 512 or 1024 respectively, after clearing both.
            if (openMode == 1 || openMode == 2) {
                RecordEntry.clearFlag(recordentry, 1024);
                RecordEntry.clearFlag(recordentry, 512);
                int l1 = 0;
                if (openMode == 2) {
                    l1 = 1024;
                } else if (openMode == 1) {
                    l1 = 512;
                }
                RecordEntry.setFlag(recordentry, l1);
            }
            if (openMode == 3) {
                record.fillTitles(recordentry);
                recordentry.removeFlag(64);
                if (flag1) {
                    RecordEntry.setFlag(recordentry, 64);
                }
            }
            // The entry stored with the record takes its titles from the record and its flags,
            // index, lastUsed and kind from recordFlags, with 64 set only when links were kept.
            RecordEntry recordentry1 = new RecordEntry();
            record.fillTitles(recordentry1);
            recordentry1.copyFlags(recordFlags);
            recordentry1.index = recordFlags.index;
            recordentry1.lastUsed = recordFlags.lastUsed;
            recordentry1.kind = recordFlags.kind;
            recordentry1.removeFlag(64);
            if (flag1) {
                RecordEntry.setFlag(recordentry1, 64);
            }
            long l3 = -1L;
            // Only mode 2 passes the record's old id to saveTo; every other mode passes -1.
            if (openMode == 2) {
                l3 = record.recordId;
            }
            // The record keeps its id, and so replaces the stored one, only in mode 3 when the
            // save action matches originalAction; otherwise it is written as new. A differing
            // action also clears the entry index, and action 5 sets kind 1.
            if (openMode != 3 || openMode == 3 && originalAction != i) {
                record.recordId = -1L;
            }
            if (originalAction != i) {
                recordentry1.index = -1;
                if (i == 5) {
                    recordentry1.kind = 1;
                }
            }
            // A record written as new gets the current time as its position and the default
            // source.
            if (record.recordId == -1L) {
                recordentry1.position = System.currentTimeMillis();
                record.source = MailUtils.defaultSource();
            }
            try {
                PageRecord.saveTo(record, recordentry1, i, true, true, l3, true, removedIndexes);
                // Choosing the first save-list entry starts an OperationTask of kind 3 on the new
                // entry after the save.
                if (i == 5 && selectedIndex == 0) {
                    record = null;
                    System.gc();
                    EMCL3.activeTask = new OperationTask((byte) 3, recordentry1);
                    EMCL3.activeTask.startTask();
                }
            } catch (Exception exception) {
                // A full store is rethrown unchanged so handleCommand can show its own message,
                // and anything else becomes an AlertException; record is released either way.
                if (exception instanceof RecordStoreFullException) {
                    throw (RecordStoreFullException) exception;
                }
                throw new AlertException(exception.getMessage());
            } finally {
                record = null;
            }
            // The selected list entry is relabelled and saved for modes 1 and 2, and for mode 3
            // when the action matches the active editor's mode.
            if (openMode == 1 || openMode == 2 || openMode == 3 && i == EMCL3.activeEditor.mode) {
                RecordListScreen.buildItemLabel(EMCL3.activeEditor.getRecordList(), true, false, recordentry);
                RecordEntry.save(recordentry, EMCL3.activeEditor.mode);
            }
            recordentry = null;
            Displayable displayable = baseScreen;
            // Picking the second save-list entry, or saving directly, shows a brief info alert
            // before baseScreen; other save-list choices return without one.
            if (selectedIndex == 1 && flag) {
                Alert alert1 = MailUtils.infoAlert(Strings.get(87), 1500);
                EMCL3.instance.displayManager.setCurrent(alert1, displayable);
                displayable = null;
            } else if (!flag) {
                Alert alert2 = MailUtils.infoAlert(Strings.get(86), 1500);
                EMCL3.instance.displayManager.setCurrent(alert2, displayable);
                displayable = null;
            } else {
                EMCL3.instance.displayManager.setCurrent(null, displayable);
            }
            reset(true);
        }

        /**
         * Returns the first FieldItem on the form that owns displayable, or null when none does or
         * the form is gone.
         */
        private FieldItem findItemFor(Displayable displayable)
        {
            FieldItem fielditem = null;
            if (form != null) {
                int i = form.size();
                for (int j = 0; displayable != null && j < i && fielditem == null; j++) {
                    if (form.get(j) instanceof FieldItem) {
                        fielditem = (FieldItem) form.get(j);
                        if (!fielditem.owns(displayable)) {
                            fielditem = null;
                        }
                    }
                }
            }

            return fielditem;
        }

        /**
         * Detaches the form from both listeners, removes every shared command and then nulls the
         * shared fields, so the next form creates fresh ones. A form with more than one item is
         * emptied down to a single blank StringItem.
         */
        private void removeCommands()
        {
            if (form != null) {
                form.setCommandListener(null);
                form.setItemStateListener(null);
                form.setTitle("\n");
                if (EMCL3.instance.logCommand != null) {
                    form.removeCommand(EMCL3.instance.logCommand);
                }
                if (EMCL3.instance.searchAgainCommand != null) {
                    form.removeCommand(EMCL3.instance.searchAgainCommand);
                }
                if (EMCL3.instance.searchCommand != null) {
                    form.removeCommand(EMCL3.instance.searchCommand);
                }
                if (EMCL3.instance.previousCommand != null) {
                    form.removeCommand(EMCL3.instance.previousCommand);
                }
                if (EMCL3.instance.sendCommand != null) {
                    form.removeCommand(EMCL3.instance.sendCommand);
                }
                if (EMCL3.instance.nextCommand != null) {
                    form.removeCommand(EMCL3.instance.nextCommand);
                }
                if (EMCL3.instance.editCommand != null) {
                    form.removeCommand(EMCL3.instance.editCommand);
                }
                if (EMCL3.instance.openCommand != null) {
                    form.removeCommand(EMCL3.instance.openCommand);
                }
                if (form.size() > 1) {
                    form.deleteAll();
                    form.append(new StringItem("", ""));
                }
                EMCL3.instance.editCommand = null;
                EMCL3.instance.nextCommand = null;
                EMCL3.instance.previousCommand = null;
                EMCL3.instance.sendCommand = null;
                EMCL3.instance.searchCommand = null;
                EMCL3.instance.searchAgainCommand = null;
                EMCL3.instance.logCommand = null;
                EMCL3.instance.openCommand = null;
            }
        }

        /**
         * reset(false) drops only the text box and the list, as happens before each new screen.
         * reset(true) also tears down the form and the alert and releases the record, the flags
         * and itemIndexes, so this instance cannot build or save again.
         */
        private void reset(boolean flag)
        {
            if (textBox != null) {
                textBox.setCommandListener(null);
                textBox = null;
            }
            if (list != null) {
                list.setCommandListener(null);
                list = null;
            }
            if (flag) {
                if (form != null) {
                    removeCommands();
                    form = null;
                }
                if (alert != null) {
                    alert.setCommandListener(null);
                    alert = null;
                }
                record = null;
                recordFlags = null;
                itemIndexes = null;
                EMCL3.instance.helpCommand = null;
                EMCL3.instance.continueCommand = null;
                EMCL3.instance.cancelCommand = null;
                removedIndexes = null;
            }
            System.gc();
        }

        /**
         * Kind of the screen last built by createScreen: 1 form, 2 or 7 text box, 4 confirm alert,
         * 5 save list, 6 type list.
         */
        private byte state;
        /**
         * Group index for the current text box, and 3 for other screens.
         */
        private byte variant;
        /**
         * Screen shown when the editor ends.
         */
        private Displayable baseScreen;
        private PageRecord record;
        private RecordEntry recordFlags;
        /**
         * Record part indexes of discarded index-reference links, in discard order.
         */
        private int removedIndexes[];
        /**
         * Action given at construction, which saveRecord compares with 4 or 5.
         */
        private int originalAction;
        /**
         * Open mode 0 to 3 from the constructor; it steers both the first screen and saveRecord.
         */
        private byte openMode;
        /**
         * True while the three add commands are off the form.
         */
        private boolean commandsRemoved;
        /**
         * True only while the mode 2 title prompt is waiting.
         */
        private boolean awaitingInput;
        private Form form;
        private Alert alert;
        private TextBox textBox;
        public List list;
        /**
         * Last selection read from any List in handleCommand; saveRecord uses it as the save-list
         * choice.
         */
        public int selectedIndex;
        /**
         * Title typed at the mode 2 prompt, consumed when the form is built.
         */
        private String pendingText;
        /**
         * Screen kind rebuilt when a list is backed out of.
         */
        private byte returnState;
        protected FieldItem pathField;
        /**
         * Number of item groups, and the length of itemIndexes.
         */
        private int slotCount;
        // Last form position of each of the seven item groups, -1 while a group is empty
        private int itemIndexes[];
        /**
         * Active FileBrowser while it handles commands, and null otherwise.
         */
        FileBrowser subEditor;


    }
