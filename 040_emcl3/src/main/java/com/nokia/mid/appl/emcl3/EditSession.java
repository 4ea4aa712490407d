/*
 * Runs one editing session for a StoredPage and its StoredRecord. The constructor picks the first
 * screen from the edit mode, and createScreen builds the Form, text boxes, confirm alert and lists
 * on demand while handleCommand moves between them. The Form holds seven row groups in fixed
 * order: three groups of single-token TextFields, one 120-character TextField, EditorItem lines
 * for resources, an optional priority StringItem and the body EditorItem. rowIndices records where
 * each group ends, so every insert or delete must go through the helpers here that keep it in
 * step. saveRecord walks the groups in the same order to copy rows back into the page, then stores
 * page and summary record and ends the session with reset(true), which also clears the shared
 * commands held on EMCL3.instance.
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
 * Implements ItemStateListener so edits to Form rows are normalized or removed as they happen.
 * handleCommand expects the commands of the screens built here, whose command listener is
 * EMCL3.instance for the Form, text boxes and priority list.
 */
public class EditSession implements ItemStateListener {
    /**
     * Type of the screen last built by createScreen: 1 Form, 2 and 7 text box, 4 confirm alert, 5
     * choice list, 6 priority list. handleCommand reads it to decide where a text box or list
     * leads next.
     */
    private byte currentState = 0;
    /**
     * Input mode passed with the last screen. For a text box it is the row group (0, 1 or 2) that
     * OK adds the entry to; 3 where no group applies.
     */
    private byte subMode = 3;
    /**
     * Screen restored when the session ends by close, cancel, save or error.
     */
    private Displayable parent;
    private StoredPage page;
    private StoredRecord record;
    /**
     * Record ids of RMS-stored entries whose lines were removed, grown by one per removal and
     * passed to StoredPage.save.
     */
    private int[] pendingIndices;
    /**
     * Caller's type, compared in saveRecord with the target state 4 or 5 to decide whether the
     * page keeps its store id and the summary keeps its index.
     */
    private int sourceType;
    /**
     * Modes 0, 1 and 3 start with the Form, and mode 1 first trims the page entries. Mode 2 starts
     * with an input text box. saveRecord sets list record flags by this value.
     */
    private byte editMode;
    /**
     * True while the three add commands are removed because groups 0 to 2 reached the row limit.
     * updateCommands toggles it so each removal or re-add happens once per crossing.
     */
    private boolean limitReached;
    /**
     * Set only in edit mode 2 until the first text box is answered. While set, OK keeps the entry
     * as pendingValue and Back leaves the session.
     */
    private boolean awaitingInput = false;
    private Form form;
    private Alert alertView;
    private TextBox textBox;
    /**
     * Choice or priority list currently shown; reset nulls it whenever another screen is built.
     */
    public List listView;
    /**
     * Selection of the last List seen by handleCommand. saveRecord uses 0 to start a sync task and
     * 1 to show confirmation 93.
     */
    public int selectedIndex;
    /**
     * Entry from the first text box of edit mode 2, placed into group 0 when the Form is first
     * built and then cleared.
     */
    private String pendingValue;
    /**
     * State rebuilt when Back is pressed on a list, saved before the priority list or the send
     * flow replaces the current screen.
     */
    private byte returnState;
    /**
     * Body EditorItem of group 6. While it is editing, handleCommand hands it the commands not
     * claimed by the browser or an editor-owned screen.
     */
    protected EditorItem editor;
    /**
     * Number of row groups and length of rowIndices.
     */
    private int rowCount = 7;
    // Last form index used by each of the seven item groups; -1 while a group is empty.
    private int[] rowIndices = null;
    /**
     * File browser active after the delete command. While non-null it receives every command and
     * the Form has no command listener.
     */
    FileBrowserScreen browser = null;

    /**
     * Prepares page and record, creating empty ones when null, then picks the encoding, trims the
     * page for the mode and shows the first screen. A non-null data overrides the page encoding.
     */
    public EditSession(Displayable prev, StoredPage pg, StoredRecord s, int replyType, byte mode, String data) throws LimitException {
        int i = 0;
        this.parent = prev;
        this.sourceType = replyType;
        // Every group starts with end -1, so the first row inserted into any group lands at index
        // 0.
        this.rowIndices = new int[this.rowCount];
        for (int i2 = 0; i2 < this.rowCount; i2++) {
            this.rowIndices[i2] = -1;
        }
        this.limitReached = false;
        if (pg != null) {
            this.page = pg;
        } else {
            this.page = new StoredPage(true);
        }
        if (s != null) {
            this.record = s;
        } else {
            this.record = new StoredRecord();
        }
        this.record.clearFlag(2);
        this.record.addFlag(4);
        this.record.addFlag(1);
        if (data == null) {
            boolean hasCharset = false;
            // True only when the encoding is non-null, non-empty and not "nil" in any letter case;
            // otherwise MimeUtil.pendingValue is used. For example "NIL" or "" falls back.
            if (this.page.encoding != null && (this.page.encoding == null || (this.page.encoding.length() != 0 && !this.page.encoding.toLowerCase().equals("nil")))) {
                hasCharset = true;
            }
            if (!hasCharset) {
                this.page.encoding = MimeUtil.pendingValue;
            }
        } else {
            this.page.encoding = data;
        }
        this.editMode = mode;
        // Drops cached bytes. The text is cut to 120 characters, the same maximum its TextField
        // uses in createScreen.
        this.page.textBytes = null;
        if (this.page.text != null && 120 < this.page.text.length()) {
            this.page.text = this.page.text.substring(0, 120);
        }
        Displayable nextScreen = null;
        switch (this.editMode) {
            case 0:
                nextScreen = createScreen((byte) 1, (byte) 3);
                break;
            case 1:
            case 3:
                if (this.editMode == (byte) 1) {
                    this.page.timestamp = 0;
                    this.page.links = null;
                    try {
                        // An exception leaves i at its initial 0, so the first entry is still
                        // kept.
                        i = this.page.findLastTextIndex();
                    } catch (Exception e) {
                    }
                    // Keeps entries 0..i of the four parallel arrays and drops the rest; for
                    // example i = 1 keeps two entries and sets entryCount to 2. A negative i
                    // leaves the arrays as they are.
                    if (i >= 0) {
                        int[] newOffsets = new int[(i + 1)];
                        String[] newCharsets = new String[(i + 1)];
                        String[] newTypes = new String[(i + 1)];
                        String[] newLabels = new String[(i + 1)];
                        for (int i2 = 0; i2 <= i; i2++) {
                            newOffsets[i2] = this.page.offsets[i2];
                            newCharsets[i2] = this.page.charsets[i2];
                            newTypes[i2] = this.page.contentTypes[i2];
                            newLabels[i2] = this.page.labels[i2];
                        }
                        this.page.entryCount = i + 1;
                        this.page.offsets = newOffsets;
                        this.page.charsets = newCharsets;
                        this.page.labels = newLabels;
                        this.page.contentTypes = newTypes;
                    }
                }
                nextScreen = createScreen((byte) 1, (byte) 3);
                break;
            case 2:
                // Mode 2 asks for a group-0 entry before the Form exists; the answer becomes
                // pendingValue.
                this.awaitingInput = true;
                nextScreen = createScreen((byte) 2, (byte) 0);
                break;
            default:
                break;
        }
        MimeUtil.checkLimits();
        // A page with a pending record first shows info alert 97, then the chosen screen.
        if (this.page.pendingRecord != -1) {
            MimeUtil.showAlert(Strings.get(97), nextScreen, AlertType.INFO, -2);
        } else {
            EMCL3.instance.screenManager.setCurrent(null, nextScreen);
        }
    }

    public Form getForm() {
        return this.form;
    }

    /**
     * Routes a command by the screen it came from, in this order: an open file browser, an
     * EditorItem owning the screen, the body editor while editing, then the Form, confirm alert,
     * text box and list. True means the session ended and reset(true) has torn it down; false
     * means it continues or the input was null.
     */
    public synchronized boolean handleCommand(Command c, Displayable d) {
        // Taken before the null check so the list selection is current for saveRecord and the
        // priority handler.
        if (d instanceof List) {
            this.selectedIndex = ((List) d).getSelectedIndex();
        }
        boolean success = false;
        if (d == null || c == null) {
            return success;
        }
        try {
            if (this.browser != null) {
                // When the browser finishes, the Form gets EMCL3.instance back as listener and is
                // shown again, and all EditorItems lose their highlight.
                if (this.browser.onCommand(c, d)) {
                    this.browser = null;
                    this.form.setCommandListener(EMCL3.instance);
                    EMCL3.instance.screenManager.setCurrent(null, this.form);
                    if (this.form != null) {
                        int formSize = this.form.size();
                        for (int i = 0; i < formSize; i++) {
                            if (this.form.get(i) instanceof EditorItem) {
                                ((EditorItem) this.form.get(i)).setHighlighted(false, true);
                            }
                        }
                    }
                }
            } else if (findEditorItem(d) != null) {
                EditorItem item = findEditorItem(d);
                if (item != null) {
                    success = item.handleCommand(c, d);
                }
            } else if (this.editor != null && this.editor.isEditing()) {
                success = this.editor.handleCommand(c, d);
            } else if (d == this.form) {
                if (c == EMCL3.instance.closeCommand) {
                    // A Form with content asks for confirmation through alert state 4. An empty
                    // one is discarded at once.
                    if (!isEmpty()) {
                        EMCL3.instance.screenManager.showAlert((Alert) createScreen((byte) 4, (byte) 3));
                    } else {
                        clearScreen();
                        EMCL3.instance.screenManager.setCurrent(null, this.parent);
                        success = true;
                        reset(true);
                    }
                } else if (c == EMCL3.instance.addPrimaryCommand) {
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 2, (byte) 0));
                } else if (c == EMCL3.instance.addSecondaryCommand) {
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 2, (byte) 1));
                } else if (c == EMCL3.instance.addTertiaryCommand) {
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 2, (byte) 2));
                } else if (c == EMCL3.instance.priorityCommand) {
                    // Remembers the Form state so Back on the priority list rebuilds it.
                    this.returnState = this.currentState;
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 6, (byte) 3));
                } else if (c == EMCL3.instance.saveCommand) {
                    // saveRecord already calls reset(true); success makes the reset below run
                    // again on the emptied session.
                    saveChanges();
                    success = true;
                } else if (c == EMCL3.instance.sendCommand) {
                    confirmDiscard();
                } else if (c == EMCL3.instance.deleteCommand) {
                    // The browser takes over commands until its onCommand returns true; the first
                    // branch above then restores the Form.
                    this.form.setCommandListener(null);
                    this.browser = new FileBrowserScreen((byte) 2, this.page);
                }
            } else if (d == this.alertView) {
                // Confirm saves without the list step (state 4). Cancel shows message 165 and
                // returns to the parent. Both end the session.
                if (c == EMCL3.instance.confirmCommand) {
                    saveRecord(false);
                } else if (c == EMCL3.instance.cancelCommand) {
                    EMCL3.instance.screenManager.showMessage(Strings.get(165));
                    EMCL3.instance.screenManager.setCurrent(null, this.parent);
                }
                success = true;
            } else if (d == this.textBox) {
                if (c != EMCL3.instance.closeCommand && c != EMCL3.instance.backCommand) {
                    if (c == EMCL3.instance.okCommand) {
                        String data = MimeUtil.stripAngleBrackets(MimeUtil.firstToken(this.textBox.getString()), true);
                        // subMode still holds this text box's group here, because the createScreen
                        // call below overwrites it.
                        if (data != null && data.length() > 0 && !this.awaitingInput) {
                            addTextItem(data, this.subMode);
                            updateCommands();
                        } else if (this.awaitingInput && this.editMode == (byte) 2) {
                            this.pendingValue = data;
                            this.awaitingInput = false;
                        }
                        // A text box opened by the send flow (state 7) continues to the choice
                        // list; any other returns to the Form.
                        if (this.currentState == (byte) 7) {
                            EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 5, (byte) 3));
                        } else {
                            EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                        }
                    }
                } else if (this.awaitingInput) {
                    EMCL3.instance.screenManager.setCurrent(null, this.parent);
                    success = true;
                } else {
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                }
            } else if (d == this.listView) {
                if (c == EMCL3.instance.backCommand) {
                    EMCL3.instance.screenManager.setCurrent(null, createScreen(this.returnState, (byte) 3));
                } else if (this.currentState == (byte) 6) {
                    setSummaryText(labelOfPriority(this.selectedIndex), flagOfPriority(this.selectedIndex), this.record);
                    EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 1, (byte) 3));
                    if (this.form != null) {
                        int size = this.form.size();
                        for (int i = 0; i < size; i++) {
                            if (this.form.get(i) instanceof EditorItem) {
                                ((EditorItem) this.form.get(i)).setHighlighted(false, true);
                            }
                        }
                        // Focus moves to the first Form row.
                        EMCL3.instance.screenManager.setCurrentItem(this.form.get(0));
                    }
                } else if (this.currentState == (byte) 5) {
                    saveRecord(true);
                    success = true;
                }
            }
        } catch (RecordStoreFullException rsex) {
            Alert a = MimeUtil.createInfoAlert(Strings.get(141), 3000);
            EMCL3.instance.screenManager.setCurrent(a, this.parent);
            success = true;
        } catch (Exception ex) {
            MimeUtil.showAlert(ex.getMessage(), this.parent, AlertType.ERROR, -2);
            success = true;
        }
        if (success) {
            reset(true);
        }
        return success;
    }

    /**
     * Builds the screen for screenType and records it as currentState, with inputMode as subMode.
     * Returns null for an unknown type or when building the Form fails. Each call first drops any
     * text box or list, so only the Form and alert outlive a screen change.
     */
    public Displayable createScreen(byte screenType, byte inputMode) {
        Displayable nextScreen = null;
        reset(false);
        int i;
        switch (screenType) {
            case 1:
                try {
                    // The Form is built once per session; later calls return the same Form with
                    // its edits.
                    if (this.form == null) {
                        Vector rows = new Vector();
                        // Insertion order sets up the groups. Group 0 at index 0 gives ends
                        // [0,0,0,0,0,0,0], the 120-character field at index 1 gives
                        // [0,0,0,1,1,1,1], and the body editor at index 2 gives [0,0,0,1,1,1,2].
                        // The first group-0 field starts empty so addTextItem can fill it in
                        // place.
                        insertItem(rows, MimeUtil.createTextField(Strings.get(85), "", 50, 1), 0);
                        insertItem(rows, MimeUtil.createTextField(Strings.get(132), this.page.text, 120, 0), 3);
                        this.editor = MimeUtil.createField(Strings.get(122), this.page.pendingText, this, 5000, 0, this.page);
                        insertItem(rows, this.editor, 6);
                        // Fills the empty first field with the initial prompt's entry.
                        if (this.editMode == (byte) 2 && this.pendingValue != null) {
                            addTextItem(rows, this.pendingValue, 0);
                            this.pendingValue = null;
                        }
                        String[] tokens = MimeUtil.splitTokens(this.page.author);
                        if (tokens != null) {
                            // Each group stops taking tokens once its end reaches 24. addTextItem
                            // also refuses once group 2 ends at 24, which caps groups 0 to 2
                            // together at 25 rows.
                            for (i = 0; i < tokens.length && this.rowIndices[0] < 24; i++) {
                                addTextItem(rows, tokens[i], 0);
                            }
                        }
                        String[] urls = MimeUtil.splitTokens(this.page.url);
                        if (urls != null) {
                            i = 0;
                            while (i < urls.length & this.rowIndices[1] < 24) {
                                addTextItem(rows, urls[i], 1);
                                i++;
                            }
                        }
                        tokens = MimeUtil.splitTokens(this.page.name);
                        if (tokens != null) {
                            i = 0;
                            while (i < tokens.length && this.rowIndices[2] < 24) {
                                addTextItem(rows, tokens[i], 2);
                                i++;
                            }
                        }
                        // Resource names from listResources(127) are kept only when they are RMS
                        // URLs or existing files. Each kept one becomes a group-4 line.
                        tokens = this.page.listResources(127);
                        int i2 = 0;
                        while (tokens != null && i2 < tokens.length) {
                            if (!MimeUtil.isRmsUrl(tokens[i2]) && !MimeUtil.fileExists(tokens[i2])) {
                                tokens[i2] = null;
                            }
                            if (tokens[i2] != null) {
                                addLine(rows, tokens[i2]);
                            }
                            i2++;
                        }
                        // The priority row is added only when the record lacks flag 4096, the flag
                        // flagOfPriority gives priority 1. setSummaryItem rewrites the priority
                        // flags from the record's own priority.
                        if (!StoredRecord.hasFlagOf(this.record, 4096)) {
                            setSummaryItem(rows, labelOf(this.record), flagOf(this.record), this.record);
                        }
                        Item[] elements = new Item[rows.size()];
                        for (i = 0; i < rows.size(); i++) {
                            elements[i] = (Item) rows.elementAt(i);
                        }
                        // The Form is built from the ordered rows in one step, so rowIndices
                        // already matches Form indices.
                        this.form = new Form(Strings.get(144), elements);
                        // The shared command objects live on EMCL3.instance; clearScreen nulls
                        // them so the next session obtains them again.
                        EMCL3.instance.addPrimaryCommand = MimeUtil.obtainCommand(EMCL3.instance.addPrimaryCommand, Strings.get(57), 8, 0);
                        this.form.addCommand(EMCL3.instance.addPrimaryCommand);
                        EMCL3.instance.addSecondaryCommand = MimeUtil.obtainCommand(EMCL3.instance.addSecondaryCommand, Strings.get(82), 8, 1);
                        this.form.addCommand(EMCL3.instance.addSecondaryCommand);
                        EMCL3.instance.addTertiaryCommand = MimeUtil.obtainCommand(EMCL3.instance.addTertiaryCommand, Strings.get(81), 8, 3);
                        this.form.addCommand(EMCL3.instance.addTertiaryCommand);
                        if (EMCL3.hasFileConnection) {
                            EMCL3.instance.deleteCommand = MimeUtil.obtainCommand(EMCL3.instance.deleteCommand, Strings.get(14), 8, 2);
                            this.form.addCommand(EMCL3.instance.deleteCommand);
                        }
                        EMCL3.instance.priorityCommand = MimeUtil.obtainCommand(EMCL3.instance.priorityCommand, Strings.get(188), 8, 4);
                        this.form.addCommand(EMCL3.instance.priorityCommand);
                        EMCL3.instance.saveCommand = MimeUtil.obtainCommand(EMCL3.instance.saveCommand, Strings.get(91), 8, 5);
                        this.form.addCommand(EMCL3.instance.saveCommand);
                        EMCL3.instance.sendCommand = MimeUtil.obtainCommand(EMCL3.instance.sendCommand, Strings.get(201), 8, 6);
                        this.form.addCommand(EMCL3.instance.sendCommand);
                        EMCL3.instance.closeCommand = MimeUtil.obtainCommand(EMCL3.instance.closeCommand, Strings.get(194), 2, 0);
                        this.form.addCommand(EMCL3.instance.closeCommand);
                        this.form.setItemStateListener(this);
                        this.form.setCommandListener(EMCL3.instance);
                        // Removes the add commands at once if the loaded tokens already filled the
                        // 25 rows.
                        updateCommands();
                        System.gc();
                    }
                    nextScreen = this.form;
                } catch (Exception e) {
                    MimeUtil.showAlert(e.getMessage(), this.form, AlertType.ERROR, -2);
                }
                break;
            // States 2 and 7 share one text box. inputMode 0, 1 or 2 picks the title that matches
            // the group OK adds to. The box holds up to 50 characters with constraint 1,
            // TextField.EMAILADDR.
            case 2:
            case 7:
                switch (inputMode) {
                    case 0:
                        this.textBox = new TextBox(Strings.get(85), "", 50, 1);
                        break;
                    case 1:
                        this.textBox = new TextBox(Strings.get(84), "", 50, 1);
                        break;
                    case 2:
                        this.textBox = new TextBox(Strings.get(83), "", 50, 1);
                        break;
                    default:
                        break;
                }
                EMCL3.instance.okCommand = MimeUtil.obtainCommand(EMCL3.instance.okCommand, Strings.get(159), 4, 0);
                this.textBox.addCommand(EMCL3.instance.backCommand);
                this.textBox.addCommand(EMCL3.instance.okCommand);
                this.textBox.setCommandListener(EMCL3.instance);
                nextScreen = this.textBox;
                break;
            // Confirm alert shown on close when the Form has content; both of its commands come
            // back through handleCommand.
            case 4:
                this.alertView = MimeUtil.createCommandAlert(Strings.get(86), EMCL3.instance,
                        EMCL3.instance.confirmCommand = MimeUtil.obtainCommand(EMCL3.instance.confirmCommand, Strings.get(208), 4, 0),
                        EMCL3.instance.cancelCommand = MimeUtil.obtainCommand(EMCL3.instance.cancelCommand, Strings.get(155), 2, 0));
                nextScreen = this.alertView;
                break;
            case 5:
                this.listView = MimeUtil.createChoiceList();
                nextScreen = this.listView;
                break;
            // Priority list in List.IMPLICIT mode with text wrapping on. Its entries, labels 169,
            // 171 and 170, match priorities 0, 1 and 2 of labelOfPriority, and the record's
            // priority is preselected.
            case 6:
                this.listView = new List(Strings.get(168), 3);
                this.listView.setFitPolicy(1);
                this.listView.append(Strings.get(169), null);
                this.listView.append(Strings.get(171), null);
                this.listView.append(Strings.get(170), null);
                this.listView.addCommand(EMCL3.instance.backCommand);
                i = priorityOf(this.record);
                this.listView.setSelectedIndex(i, true);
                this.listView.setCommandListener(EMCL3.instance);
                nextScreen = this.listView;
                break;
            default:
                break;
        }
        // Set even when the build failed or the type is unknown.
        this.currentState = screenType;
        this.subMode = inputMode;
        return nextScreen;
    }

    /**
     * Inserts item as the last row of group mode and shifts the end of that group and every later
     * one by one. Example: ends [0,0,0,1,1,1,2] with mode 1 insert at index 1 and become
     * [0,1,1,2,2,2,3].
     */
    public void insertItem(Vector rows, Item item, int mode) {
        rows.insertElementAt(item, this.rowIndices[mode] + 1);
        for (int i = mode; i < this.rowCount; i++) {
            int[] iArr = this.rowIndices;
            iArr[i] = iArr[i] + 1;
        }
    }

    /**
     * Same as insertItem but on the live Form, so rows added after the Form exists keep rowIndices
     * in step.
     */
    public void insertFormItem(Form rows, Item item, int mode) {
        rows.insert(this.rowIndices[mode] + 1, item);
        for (int i = mode; i < this.rowCount; i++) {
            int[] iArr = this.rowIndices;
            iArr[i] = iArr[i] + 1;
        }
    }

    /**
     * Returns the first Form index whose item equals row, or -1.
     */
    public int indexOfItem(Form rows, Item row) {
        int index = -1;
        int len = rows.size();
        for (int i = 0; i < len && index == -1; i++) {
            if (row.equals(rows.get(i))) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Deletes row and moves back every group end at or after its index, so a group that loses its
     * only row ends where the group before it does. Example: ends [0,1,1,2,2,2,3], deleting index
     * 1, become [0,0,0,1,1,1,2]. Returns the deleted index, or -1 when row is not in the Form.
     */
    public int removeFormItem(Form rows, Item row) {
        int index = indexOfItem(rows, row);
        if (index > -1) {
            rows.delete(index);
            for (int i = 0; i < this.rowIndices.length; i++) {
                if (this.rowIndices[i] >= index) {
                    int[] iArr = this.rowIndices;
                    iArr[i] = iArr[i] - 1;
                }
            }
        }
        return index;
    }

    /**
     * Keeps fields of groups 0 to 2 to one token and deletes a field the user emptied, unless it
     * is the only group-0 field. Before a deletion, the label of a group's first field moves to
     * the next field in that group so the group stays labelled.
     */
    public void itemStateChanged(Item row) {
        int index = 0;
        int i = indexOfItem(this.form, row);
        if (row instanceof TextField) {
            if (i < 0) {
                return;
            }
            String value = ((TextField) row).getString();
            // Rows up to rowIndices[2] keep only their first token, without angle brackets.
            if (i <= this.rowIndices[2]) {
                value = MimeUtil.stripAngleBrackets(MimeUtil.firstToken(value), true);
            }
            // The sole group-0 field (index 0 with group 0 ending at 0) is never removed; it stays
            // as the empty first field.
            if ((value == null || (value != null && value.length() == 0)) && i <= this.rowIndices[2] && (i > 0 || (i == 0 && this.rowIndices[0] > 0))) {
                String label = row.getLabel();
                // Group 0: only index 0 carries a label, and it passes to index 1.
                if (i <= this.rowIndices[0]) {
                    if (i == 0 && this.rowIndices[0] >= 0) {
                        if (this.rowIndices[0] > 0) {
                            index = 1;
                        }
                        Item next = this.form.get(index);
                        if (next instanceof TextField) {
                            ((TextField) next).setLabel(label);
                        }
                    }
                } else if (i < this.rowIndices[0] || i > this.rowIndices[1]) {
                    if (i >= this.rowIndices[1] && i <= this.rowIndices[2] && i == this.rowIndices[1] + 1 && this.rowIndices[2] >= this.rowIndices[1] + 2) {
                        Item next = this.form.get(this.rowIndices[1] + 2);
                        if (next instanceof TextField) {
                            ((TextField) next).setLabel(label);
                        }
                    }
                } else if (i == this.rowIndices[0] + 1 && this.rowIndices[1] >= this.rowIndices[0] + 2) {
                    Item next = this.form.get(this.rowIndices[0] + 2);
                    if (next instanceof TextField) {
                        ((TextField) next).setLabel(label);
                    }
                }
                removeFormItem(getForm(), row);
            } else {
                // Writes back the normalized value; rows beyond group 2 get their own value back
                // unchanged.
                Item next = this.form.get(i);
                if (next instanceof TextField) {
                    ((TextField) next).setString(value);
                }
            }
        }
        // Runs for every item so the add commands follow the row count.
        updateCommands();
    }

    /**
     * Removes a row from the Form. A mode-2 EditorItem first has its size taken off
     * page.timestamp, floored at 0, and RMS entries are also queued in pendingIndices.
     */
    public int removeItem(Item row) {
        if (row instanceof EditorItem && ((EditorItem) row).getMode() == 2) {
            String mediaPath = ((EditorItem) row).getRawText();
            long freeSpace;
            if (MimeUtil.isRmsUrl(mediaPath)) {
                // For an RMS entry the size is the gap between its offset and the previous one.
                // For example, id 2 with offsets 10, 40, 100 gives 100 - 40 = 60; id 0 uses start
                // 0.
                int recordId = MimeUtil.parseRmsId(mediaPath);
                int start = 0;
                if (recordId > 0) {
                    start = this.page.offsets[recordId - 1];
                }
                freeSpace = this.page.offsets[recordId] - start;
                int listSize = 1;
                if (this.pendingIndices != null) {
                    listSize = this.pendingIndices.length + 1;
                }
                // Grows pendingIndices by copying into a new array one longer and putting the id
                // last.
                int[] newSet = new int[listSize];
                for (int index = 0; this.pendingIndices != null && index < this.pendingIndices.length; index++) {
                    newSet[index] = this.pendingIndices[index];
                }
                newSet[newSet.length - 1] = recordId;
                this.pendingIndices = null;
                System.gc();
                this.pendingIndices = newSet;
            } else {
                freeSpace = MimeUtil.getFileSize(mediaPath);
            }
            this.page.timestamp = Math.max(0L, this.page.timestamp - freeSpace);
        }
        int deleteIndex = removeFormItem(this.form, row);
        // When the removed line was the first of group 4 and the group still has lines, the line
        // that moved into its place takes label 16.
        if (deleteIndex - 1 == this.rowIndices[3] && this.rowIndices[4] > this.rowIndices[3]) {
            this.form.get(deleteIndex).setLabel(Strings.get(16));
        }
        return deleteIndex;
    }

    /**
     * Appends an EditorItem line to group 4 of the live Form, as wide as EMCL3.mainList. Only a
     * line that opens an empty group gets label 16.
     */
    public void addLine(String data) {
        if (this.rowIndices[3] == this.rowIndices[4]) {
            insertFormItem(getForm(), MimeUtil.createField(Strings.get(16), data, this, EMCL3.mainList.getWidth()), 4);
        } else {
            insertFormItem(getForm(), MimeUtil.createField("", data, this, EMCL3.mainList.getWidth()), 4);
        }
    }

    /**
     * Same rule while the rows are still collected in a Vector before the Form exists.
     */
    public void addLine(Vector rows, String data) {
        if (this.rowIndices[3] == this.rowIndices[4]) {
            insertItem(rows, MimeUtil.createField(Strings.get(16), data, this, EMCL3.mainList.getWidth()), 4);
        } else {
            insertItem(rows, MimeUtil.createField("", data, this, EMCL3.mainList.getWidth()), 4);
        }
    }

    /**
     * Adds value to group mode, doing nothing once group 2 ends at 24. A group-0 value fills the
     * first field in place, cut to 50 characters, while that field is the group's only one and is
     * empty. Otherwise a new 50-character field is inserted, labelled 84 or 83 only when it opens
     * an empty group 1 or 2.
     */
    public void addTextItem(Vector rows, String value, int mode) {
        if (this.rowIndices[2] < 24) {
            if (mode == 0 && this.rowIndices[0] == 0 && ((TextField) rows.elementAt(0)).getString().equals("")) {
                if (value.length() > 50) {
                    value = value.substring(0, 50);
                }
                Object first = rows.elementAt(0);
                if (first instanceof TextField) {
                    ((TextField) first).setString(value);
                }
            } else {
                String label = "";
                if (mode > 0 && this.rowIndices[mode] == this.rowIndices[mode - 1]) {
                    if (mode == 1) {
                        label = Strings.get(84);
                    } else {
                        label = Strings.get(83);
                    }
                }
                insertItem(rows, MimeUtil.createTextField(label, value, 50, 1), mode);
            }
        }
    }

    /**
     * Form counterpart used once the Form exists, for example after a text box's OK. The same
     * limit, in-place fill and labelling apply.
     */
    public void addTextItem(String value, int mode) {
        if (this.rowIndices[2] < 24) {
            if (mode == 0 && this.rowIndices[0] == 0 && ((TextField) getForm().get(0)).getString().equals("")) {
                if (value.length() > 50) {
                    value = value.substring(0, 50);
                }
                Item row = getForm().get(0);
                if (row instanceof TextField) {
                    ((TextField) row).setString(value);
                }
            } else {
                String label = "";
                if (mode > 0 && this.rowIndices[mode] == this.rowIndices[mode - 1]) {
                    if (mode == 1) {
                        label = Strings.get(84);
                    } else {
                        label = Strings.get(83);
                    }
                }
                insertFormItem(getForm(), MimeUtil.createTextField(label, value, 50, 1), mode);
            }
        }
    }

    /**
     * Maps record flags to a list index: 8192 gives 0, else 2048 gives 2, else 1. 8192 wins when
     * both are set.
     */
    public int priorityOf(StoredRecord record) {
        int priority = 1;
        if (StoredRecord.hasFlagOf(record, 8192)) {
            priority = 0;
        } else if (StoredRecord.hasFlagOf(record, 2048)) {
            priority = 2;
        }
        return priority;
    }

    /**
     * Inverse of priorityOf: 0 gives 8192, 2 gives 2048, and any other value 4096.
     */
    public int flagOfPriority(int priority) {
        int result = 4096;
        if (priority == 0) {
            result = 8192;
        } else if (priority == 2) {
            result = 2048;
        }
        return result;
    }

    /**
     * A record with 2048 gives 2048, and one with neither priority flag gives 4096.
     */
    public int flagOf(StoredRecord record) {
        return flagOfPriority(priorityOf(record));
    }

    public String labelOf(StoredRecord record) {
        return labelOfPriority(priorityOf(record));
    }

    /**
     * Any priority other than 0 or 2 gives label 171.
     */
    public String labelOfPriority(int priority) {
        String result = Strings.get(171);
        if (priority == 0) {
            result = Strings.get(169);
        } else if (priority == 2) {
            result = Strings.get(170);
        }
        return result;
    }

    /**
     * Replaces the record's priority flags with exactly flag. It then adds the priority row to the
     * Vector when group 5 is empty, or updates the row's text when present.
     */
    public void setSummaryItem(Vector rows, String summary, int flag, StoredRecord record) {
        StoredRecord.clearFlagOf(record, 8192);
        StoredRecord.clearFlagOf(record, 2048);
        StoredRecord.clearFlagOf(record, 4096);
        StoredRecord.setFlagOf(record, flag);
        // Group 5 is empty when it ends where group 4 ends.
        if (this.rowIndices[5] == this.rowIndices[4]) {
            insertItem(rows, MimeUtil.createStringItem(Strings.get(167), summary, false), 5);
            return;
        }
        ((StringItem) rows.elementAt(this.rowIndices[5])).setText(summary);
    }

    /**
     * Form counterpart used by the priority list: same flag rewrite, inserting or updating the
     * group-5 StringItem on the live Form.
     */
    public void setSummaryText(String summary, int flag, StoredRecord record) {
        StoredRecord.clearFlagOf(record, 8192);
        StoredRecord.clearFlagOf(record, 2048);
        StoredRecord.clearFlagOf(record, 4096);
        StoredRecord.setFlagOf(record, flag);
        if (this.rowIndices[5] == this.rowIndices[4]) {
            insertFormItem(getForm(), MimeUtil.createStringItem(Strings.get(167), summary), 5);
            return;
        }
        Item row = getForm().get(this.rowIndices[5]);
        if (row instanceof StringItem) {
            ((StringItem) row).setText(summary);
        }
    }

    /**
     * Starts the send flow. With an entry in groups 0 to 2 it goes straight to choice list state
     * 5. Otherwise it first asks for a group-0 entry in text box state 7, whose OK then leads to
     * state 5.
     */
    public void confirmDiscard() {
        this.returnState = this.currentState;
        if (hasText()) {
            EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 5, (byte) 3));
            return;
        }
        EMCL3.instance.screenManager.setCurrent(null, createScreen((byte) 7, (byte) 0));
    }

    /**
     * Saves through the confirm path (state 4), without the choice list.
     */
    public void saveChanges() throws RecordStoreFullException, RecordStoreException, LimitException, IOException {
        saveRecord(false);
    }

    public void setEncoding(String hint) {
        this.page.encoding = hint;
    }

    /**
     * True only when the page's body text is non-null and empty, every TextField and EditorItem in
     * the Form is empty, and the record has flag 4096. The loop stops at the first non-empty row;
     * a null body text counts as not empty.
     */
    private boolean isEmpty() {
        boolean empty = this.page != null && this.page.pendingText != null && this.page.pendingText.length() <= 0;
        int entryIndex = 0;
        for (int i = 0; empty && i < this.form.size(); i++) {
            Item entry = this.form.get(entryIndex);
            if (entry != null) {
                if (entry instanceof TextField) {
                    empty = ((TextField) entry).getString().length() == 0;
                } else if (entry instanceof EditorItem) {
                    empty = ((EditorItem) entry).getText().length() == 0;
                }
            }
            entryIndex++;
        }
        return empty && StoredRecord.hasFlagOf(this.record, 4096);
    }

    /**
     * Looks only at rows before group 3's field, which are the fields of groups 0 to 2, and stops
     * at the first non-empty one.
     */
    private boolean hasText() {
        boolean has = false;
        int textEnd = this.rowIndices[3];
        for (int i = 0; i < textEnd && !has; i++) {
            Item row = getForm().get(i);
            if (row instanceof TextField) {
                String text = ((TextField) row).getString();
                has = text != null && text.length() > 0;
            }
        }
        return has;
    }

    /**
     * Removes the three add commands when group 2 ends at 24 or more and puts them back when it
     * drops below. limitReached makes each change happen once per crossing.
     */
    private void updateCommands() {
        if (this.form != null) {
            if (this.rowIndices[2] >= 24 && !this.limitReached) {
                this.form.removeCommand(EMCL3.instance.addTertiaryCommand);
                this.form.removeCommand(EMCL3.instance.addSecondaryCommand);
                this.form.removeCommand(EMCL3.instance.addPrimaryCommand);
                this.limitReached = !this.limitReached;
            } else if (this.rowIndices[2] < 24 && this.limitReached) {
                this.form.addCommand(EMCL3.instance.addTertiaryCommand);
                this.form.addCommand(EMCL3.instance.addSecondaryCommand);
                this.form.addCommand(EMCL3.instance.addPrimaryCommand);
                this.limitReached = !this.limitReached;
            }
        }
    }

    public String getPageCharset() {
        return this.page.getCharset();
    }

    /**
     * Copies the Form back into the page group by group and sets list record flags for the edit
     * mode. It then builds a summary record and stores both through StoredPage.save, with state 5
     * when called from the choice list and 4 otherwise. Finally it updates the current list, shows
     * a confirmation and ends the session.
     */
    private void saveRecord(boolean withPriority) throws LimitException, RecordStoreFullException, RecordStoreException, IOException {
        EMCL3.instance.screenManager.showMessage(Strings.get(165));
        int stateAfterSave = withPriority ? 5 : 4;
        boolean hasLinks = false;
        int rowIndex = 0;
        int previousEnd = -1;
        // Every page field rebuilt below is cleared first, so rows removed from the Form vanish
        // from the page.
        this.page.author = "";
        this.page.url = "";
        this.page.name = "";
        this.page.links = null;
        this.page.text = "";
        this.page.pendingText = "";
        // rowIndex is a cursor each group advances past its own rows, and groupSize is the gap
        // between this group's end and the previous one. Example: ends [1,2,2,3,3,4,5] give group
        // 0 rows 0-1, group 1 row 2, group 2 none, group 3 row 3, group 4 none, group 5 row 4 and
        // group 6 row 5.
        for (int i = 0; i < this.rowIndices.length; i++) {
            int rowEnd = this.rowIndices[i];
            int groupSize = rowEnd - previousEnd;
            switch (i) {
                case 0:
                    // Joins the group's values with commas; fields "a" and "b" give "a,b".
                    for (; rowIndex <= rowEnd; rowIndex++) {
                        String setting = ((TextField) getForm().get(rowIndex)).getString();
                        this.page.author = new StringBuffer().append(this.page.author)
                                .append(this.page.author != null && this.page.author.length() > 0
                                ? new StringBuffer().append(",").append(setting).toString() : setting).toString();
                    }
                    break;
                case 1:
                    for (; rowIndex <= rowEnd; rowIndex++) {
                        String setting = ((TextField) getForm().get(rowIndex)).getString();
                        this.page.url = new StringBuffer().append(this.page.url)
                                .append(this.page.url != null && this.page.url.length() > 0
                                ? new StringBuffer().append(",").append(setting).toString() : setting).toString();
                    }
                    break;
                case 2:
                    for (; rowIndex <= rowEnd; rowIndex++) {
                        String setting = ((TextField) getForm().get(rowIndex)).getString();
                        this.page.name = new StringBuffer().append(this.page.name)
                                .append(this.page.name != null && this.page.name.length() > 0
                                ? new StringBuffer().append(",").append(setting).toString() : setting).toString();
                    }
                    break;
                case 3:
                    // Groups 3 and 6 always hold exactly one row, so they advance the cursor by
                    // one without a size check.
                    this.page.text = ((TextField) getForm().get(rowIndex++)).getString();
                    break;
                case 4:
                    if (groupSize > 0) {
                        this.page.links = new String[groupSize];
                        int index = 0;
                        int setCount = 0;
                        // RMS-stored entries are left out of links. The other lines are packed
                        // without gaps into an array of setCount.
                        while (rowIndex <= rowEnd) {
                            String linkText = ((EditorItem) getForm().get(rowIndex)).getRawText();
                            if (MimeUtil.isRmsUrl(linkText)) {
                                this.page.links[index] = null;
                            } else {
                                this.page.links[index] = linkText;
                                setCount++;
                            }
                            rowIndex++;
                            index++;
                        }
                        String[] actualLinks = new String[setCount];
                        int count = 0;
                        for (int i2 = 0; i2 < this.page.links.length; i2++) {
                            if (this.page.links[i2] != null) {
                                actualLinks[count++] = this.page.links[i2];
                            }
                        }
                        this.page.links = null;
                        this.page.links = actualLinks;
                        System.gc();
                        hasLinks = true;
                    }
                    break;
                case 5:
                    // The priority row holds no page data and is only skipped.
                    if (groupSize > 0) {
                        rowIndex++;
                    }
                    break;
                case 6:
                    this.page.pendingText = ((EditorItem) getForm().get(rowIndex++)).getText();
                    break;
                default:
                    break;
            }
            previousEnd = rowEnd;
        }
        StoredRecord savedRecord = null;
        // For modes other than 0, the edited list entry is the one at
        // RecordListScreen.selectedIndex in MimeUtil.items; it loses flag 131072.
        if (this.editMode != (byte) 0) {
            savedRecord = (StoredRecord) MimeUtil.items.elementAt(RecordListScreen.selectedIndex);
            savedRecord.clearFlag(131072);
        }
        // Mode 2 marks the entry with 1024 and mode 1 with 512, clearing the other.
        if (this.editMode == (byte) 1 || this.editMode == (byte) 2) {
            StoredRecord.clearFlagOf(savedRecord, 1024);
            StoredRecord.clearFlagOf(savedRecord, 512);
            int flag = 0;
            if (this.editMode == (byte) 2) {
                flag = 1024;
            } else if (this.editMode == (byte) 1) {
                flag = 512;
            }
            StoredRecord.setFlagOf(savedRecord, flag);
        }
        // In mode 3 the entry is refreshed from the page and its flag 64 follows hasLinks. The
        // exceptions are a source of 4 saved with state 5 and a source of 5 saved with state 4.
        if (this.editMode == (byte) 3 && (this.sourceType != 4 || stateAfterSave != 5) && (this.sourceType != 5 || stateAfterSave != 4)) {
            this.page.fillSummary(savedRecord);
            savedRecord.clearFlag(64);
            if (hasLinks) {
                StoredRecord.setFlagOf(savedRecord, 64);
            }
        }
        // The summary takes its contents from the page, and its priority, index, weight and level
        // from this session's record. Flag 64 marks that links remain.
        StoredRecord summary = new StoredRecord();
        this.page.fillSummary(summary);
        summary.setPriority(this.record);
        summary.index = this.record.index;
        summary.weight = this.record.weight;
        summary.level = this.record.level;
        summary.clearFlag(64);
        if (hasLinks) {
            StoredRecord.setFlagOf(summary, 64);
        }
        // Only mode 2 passes the page's store id on to save.
        long pageId = -1;
        if (this.editMode == (byte) 2) {
            pageId = this.page.storeId;
        }
        // The page keeps its store id only in mode 3 when saving to the same state it came from;
        // otherwise it is stored as new.
        if (this.editMode != (byte) 3 || (this.editMode == (byte) 3 && this.sourceType != stateAfterSave)) {
            this.page.storeId = -1;
        }
        // Saving into a state other than the source resets the summary: index -1, flag 256
        // cleared, flag 128 set and level 1.
        if (this.sourceType != stateAfterSave) {
            summary.index = -1;
            StoredRecord.clearFlagOf(summary, 256);
            StoredRecord.clearFlagOf(summary, 128);
            StoredRecord.setFlagOf(summary, 128);
            summary.level = 1;
        }
        // A page stored as new gets the current time as position and a fresh date.
        if (this.page.storeId == -1) {
            summary.position = System.currentTimeMillis();
            this.page.date = MimeUtil.formatNow();
        }
        try {
            StoredPage.save(this.page, summary, stateAfterSave, true, true, pageId, true, this.pendingIndices, true);
            // State 5 with choice 0 also starts SyncTask 3 on the summary, after dropping the page
            // and the current detail screen.
            if (stateAfterSave == 5 && this.selectedIndex == 0) {
                this.page = null;
                EMCL3.currentDetailScreen = null;
                System.gc();
                EMCL3.currentTask = new SyncTask((byte) 3, summary);
                EMCL3.currentTask.execute();
            }
        } catch (Exception e1) {
            // A full store propagates unchanged so handleCommand can show its alert; any other
            // failure becomes a LimitException with the same message. The page is dropped either
            // way.
            if (e1 instanceof RecordStoreFullException) {
                throw (RecordStoreFullException) e1;
            }
            throw new LimitException(e1.getMessage());
        } finally {
            this.page = null;
        }
        // The list entry is refreshed and stored again for modes 1 and 2, and for mode 3 only when
        // the target state equals the current sub screen's folder id.
        if (this.editMode == (byte) 1 || this.editMode == (byte) 2 || (this.editMode == (byte) 3 && stateAfterSave == EMCL3.currentSubScreen.folderId)) {
            RecordListScreen.appendRecordItemOrSet(EMCL3.currentSubScreen.getList(), true, false, savedRecord);
            StoredRecord.saveNew(savedRecord, EMCL3.currentSubScreen.folderId);
        }
        Displayable displayable = this.parent;
        // Confirmation 93 follows choice 1 from the list, and 92 follows any save without the
        // list. Other list choices return to the parent without an alert.
        if (this.selectedIndex == 1 && withPriority) {
            Alert al = MimeUtil.createConfirmAlert(Strings.get(93), 1500);
            EMCL3.instance.screenManager.setCurrent(al, displayable);
        } else if (!withPriority) {
            Alert al = MimeUtil.createConfirmAlert(Strings.get(92), 1500);
            EMCL3.instance.screenManager.setCurrent(al, displayable);
        }
        // The session ends here; handleCommand may call reset(true) again afterwards.
        reset(true);
    }

    /**
     * Returns the first EditorItem in the Form whose ownsAlert accepts screen, or null when none
     * does or screen is null.
     */
    private EditorItem findEditorItem(Displayable screen) {
        EditorItem editor = null;
        if (this.form != null) {
            int formSize = this.form.size();
            for (int i = 0; screen != null && i < formSize && editor == null; i++) {
                if (this.form.get(i) instanceof EditorItem) {
                    editor = (EditorItem) this.form.get(i);
                    if (!editor.ownsAlert(screen)) {
                        editor = null;
                    }
                }
            }
        }
        return editor;
    }

    /**
     * Detaches the Form from its listeners, removes every shared command and nulls those fields on
     * EMCL3.instance so the next Form obtains them anew. A Form with more than one row is emptied
     * down to a single blank StringItem.
     */
    private void clearScreen() {
        if (this.form != null) {
            this.form.setCommandListener(null);
            this.form.setItemStateListener(null);
            this.form.setTitle("\n");
            if (EMCL3.instance.sendCommand != null) {
                this.form.removeCommand(EMCL3.instance.sendCommand);
            }
            if (EMCL3.instance.saveCommand != null) {
                this.form.removeCommand(EMCL3.instance.saveCommand);
            }
            if (EMCL3.instance.priorityCommand != null) {
                this.form.removeCommand(EMCL3.instance.priorityCommand);
            }
            if (EMCL3.instance.addTertiaryCommand != null) {
                this.form.removeCommand(EMCL3.instance.addTertiaryCommand);
            }
            if (EMCL3.instance.deleteCommand != null) {
                this.form.removeCommand(EMCL3.instance.deleteCommand);
            }
            if (EMCL3.instance.addSecondaryCommand != null) {
                this.form.removeCommand(EMCL3.instance.addSecondaryCommand);
            }
            if (EMCL3.instance.addPrimaryCommand != null) {
                this.form.removeCommand(EMCL3.instance.addPrimaryCommand);
            }
            if (EMCL3.instance.closeCommand != null) {
                this.form.removeCommand(EMCL3.instance.closeCommand);
            }
            if (this.form.size() > 1) {
                this.form.deleteAll();
                this.form.append(new StringItem("", ""));
            }
            EMCL3.instance.addPrimaryCommand = null;
            EMCL3.instance.addSecondaryCommand = null;
            EMCL3.instance.addTertiaryCommand = null;
            EMCL3.instance.deleteCommand = null;
            EMCL3.instance.priorityCommand = null;
            EMCL3.instance.saveCommand = null;
            EMCL3.instance.sendCommand = null;
            EMCL3.instance.closeCommand = null;
        }
    }

    /**
     * Moves focus to the first non-StringItem after current. When current is the last row or is
     * not in the Form, focus stays where it is.
     */
    protected void focusAfter(Item current) {
        int formSize = getForm().size();
        Item next = null;
        int i = 0;
        while (i < formSize) {
            if (getForm().get(i) != current || i + 1 >= formSize) {
                i++;
                continue;
            }
            int candidate = i;
            // Skip StringItems, which cannot take focus.
            do {
                next = getForm().get(candidate + 1);
                if (next instanceof StringItem) {
                    next = null;
                }
                candidate++;
            } while (next == null || candidate >= formSize);
            break;
        }
        if (next != null) {
            EMCL3.instance.screenManager.setCurrentItem(next);
        }
    }

    /**
     * Moves focus to the nearest non-StringItem before current. If current is not in the Form, the
     * last such row of the whole Form is chosen; with none, nothing happens.
     */
    protected void focusBefore(Item current) {
        Item next = null;
        int formSize = getForm().size();
        for (int i = 0; i < formSize; i++) {
            Item check = getForm().get(i);
            if (check == current) {
                break;
            } else if (!(check instanceof StringItem)) {
                next = check;
            }
        }
        if (next != null) {
            EMCL3.instance.screenManager.setCurrentItem(next);
        }
    }

    /**
     * Always drops the text box and list and detaches their listeners. With removeItems it also
     * clears and drops the Form and alert, the page, record, rowIndices and pendingIndices, and
     * the shared ok, confirm and cancel commands. Afterwards the session holds no page, record or
     * row table.
     */
    private void reset(boolean removeItems) {
        if (this.textBox != null) {
            this.textBox.setCommandListener(null);
            this.textBox = null;
        }
        if (this.listView != null) {
            this.listView.setCommandListener(null);
            this.listView = null;
        }
        if (removeItems) {
            if (this.form != null) {
                clearScreen();
                this.form = null;
            }
            if (this.alertView != null) {
                this.alertView.setCommandListener(null);
                this.alertView = null;
            }
            this.page = null;
            this.record = null;
            this.rowIndices = null;
            EMCL3.instance.okCommand = null;
            EMCL3.instance.confirmCommand = null;
            EMCL3.instance.cancelCommand = null;
            this.pendingIndices = null;
        }
        System.gc();
    }
}
