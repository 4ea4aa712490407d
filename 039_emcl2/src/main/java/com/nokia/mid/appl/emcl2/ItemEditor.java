/*
 * Runs a message editor over three LCDUI screens: an address-and-subject form, a text box and a
 * selection list. createScreen builds one of them by mode, dropping the previous one first and
 * recording the mode in screenType and subType. The constructor normalises the document and opens
 * the first screen chosen by launchMode. handleCommand takes each command with its source screen
 * and either moves to another screen, saves the document via Document.save, or goes back to
 * parentScreen. itemStateChanged keeps the document in step with form edits; once handleCommand
 * returns true, clearScreens(true) has dropped the document and every command.
 */
package com.nokia.mid.appl.emcl2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

public class ItemEditor implements ItemStateListener {

    /**
     * Mode of the screen last built by createScreen: 1 address form, 2 single-address box, 3 body
     * text box, 4 confirmation form, 5 two-row choice list, 6 list whose selection sets
     * document.encoding; handleCommand branches on it.
     */
    private byte screenType = 0;

    /**
     * Which address list the mode-2 box appends to: 1 to, 2 cc, 3 bcc.
     */
    private byte subType = 0;

    /**
     * Screen shown when editing ends or is cancelled, and the screen that result and error alerts
     * return to.
     */
    private Displayable parentScreen;

    /**
     * Message being edited; the constructor creates a new Document(true) when given null, and a
     * completed save or clearScreens(true) sets it to null.
     */
    private Document document;

    /**
     * Supplies recordId, timestamp and typeCode, which are copied into the IndexEntry built for
     * each save.
     */
    private IndexEntry options;

    /**
     * On the confirm and save paths, any value but 2 resets the record ids to -1 before saving; on
     * the list path the test is against 4, and 5 is passed on to SyncForm.
     */
    private int sourceType;

    /**
     * Chooses the first screen in the constructor (0 address form, 1 or 3 body box, 2 to-address
     * box); 1 and 2 also make a save flag and rewrite the browser's selected entry.
     */
    private byte launchMode;

    //Command references. See handleCommand.
    protected Command nextCommand;

    /**
     * Rebuilt on every mode 1 or mode 3 screen because its type and priority differ: ITEM priority
     * 4 on the form, OK priority 0 on the body box.
     */
    protected Command selectCommand;

    protected Command refreshCommand;

    protected Command addFirstCommand;

    protected Command addSecondCommand;

    protected Command addThirdCommand;

    /**
     * Built once at construction rather than lazily like the other commands; clearScreens(true)
     * sets it to null.
     */
    private Command addValueCommand = new Command(LangStrings.getString(102),
            Command.OK, 0);

    private Command saveCommand;

    protected Command backCommand;

    private Command confirmCommand;

    private Command cancelCommand;

    private Command deleteCommand;

    private int totalCount;

    /**
     * Number of to fields on the address form, set by updateCounts and lowered by itemStateChanged
     * when a field is deleted; with ccCount and bccCount it defines the form index ranges of each
     * group.
     */
    private int toCount;

    /**
     * Set only for launchMode 2, whose first screen is the to-address box; it sends the first Next
     * back to parentScreen and the first added address on to the body box.
     */
    private boolean firstRun = false;

    private int ccCount;

    private int bccCount;

    //Screen this instance manages: Input form
    private Form form;

    //Screen this instance manages: Text editor
    private TextBox textBox;

    //Screen this instance manages: Selection list
    public List listScreen;

    /**
     * Read as the chosen row when a list command arrives: 0 or 1 on the choice list, an index into
     * MailUtil.labels on the mode 6 list.
     */
    public int selectedIndex;

    /**
     * Mode to rebuild when Back is pressed on the choice list, so the user returns to the form or
     * body box the list was opened from.
     */
    private byte savedMode;

    public ItemEditor(Displayable parent, Document doc, IndexEntry options,
            int source, byte launchMode, String encoding) {
        // The document and options are replaced when null, so the rest of the class can read them
        // without null checks until clearScreens(true) drops them.
        this.parentScreen = parent;
        this.sourceType = source;
        if (doc != null) {
            this.document = doc;
        } else {
            this.document = new Document(true);
        }
        if (options != null) {
            this.options = options;
        } else {
            this.options = new IndexEntry();
        }
        if (encoding == null) {
            // With no encoding given, the document takes MailUtil.localAddress as its encoding.
            this.document.encoding = MailUtil.localAddress;
        } else {
            this.document.encoding = encoding;
        }
        this.launchMode = launchMode;
        // Drops any cached byte form of the document before editing starts.
        document.textBytes = null;
        // The subject is cut to 120 characters because mode 1 puts it in a TextField of maximum
        // size 120, and MIDP rejects initial text longer than the maximum. Example: a
        // 130-character subject keeps its first 120.
        if (document.text != null && 120 < document.text.length()) {
            document.text = document.text.substring(0, 120);
        }
        // Counts are computed before joinShortItems so it receives the capped per-group counts,
        // and again afterwards so they match the rewritten address lists.
        updateCounts();
        Displayable d = null;
        document.to = MailUtil.joinShortItems(document.to, toCount,
                50);
        document.cc = MailUtil.joinShortItems(document.cc,
                ccCount, 50);
        document.bcc = MailUtil.joinShortItems(document.bcc, bccCount, 50);
        updateCounts();
        // Any launchMode other than 0 to 3 leaves d null.
        switch (this.launchMode) {
        case 0:
            d = createScreen((byte) 1, (byte) 0);
            break;
        case 1:
        case 3:
            d = createScreen((byte) 3, (byte) 0);
            break;
        case 2:
            firstRun = true;
            d = createScreen((byte) 2, (byte) 1);
            break;
        }
        // A document with a segment index other than -1 is shown behind an info alert that stays
        // until dismissed; otherwise its first screen appears directly.
        if (document.segmentIndex != -1) {
            MailUtil.showAlert(LangStrings.getString(61), d,
                    AlertType.INFO, Alert.FOREVER);
        } else {
            EMCL2.display.setCurrent(d);
        }
    }

    /** Updates address fields count, chopped to 10 items max. */
    protected void updateCounts() {
        // At least one to field is always counted, and at most 10 fields in total, with
        // to served first, then cc, then bcc. Example: 3, 9 and 4 addresses give counts
        // 3, 7 and 0.
        int mx = MailUtil.countAddresses(document.to);
        toCount = mx < 1 ? 1 : mx;
        toCount = toCount < 10 ? toCount : 10;
        mx = MailUtil.countAddresses(document.cc);
        // 10 - toCount cannot go below zero, since toCount was capped at 10 just above.
        ccCount = mx < 10 - toCount ? mx : 10 - toCount;
        mx = MailUtil.countAddresses(document.bcc);
        bccCount = mx < 10 - toCount - ccCount ? mx : 10 - toCount
                - ccCount;
        totalCount = toCount + ccCount + bccCount;
    }

    /**
     * Returns true only when the document content exists and is empty and every field read is an
     * empty TextField; a null content or document gives false. The loop stops at the first
     * non-empty field, and each item is cast to TextField, so it suits only the address form.
     */
    protected boolean isFormEmpty() {
        boolean empty = (document != null && document.content != null && document.content
                .length() <= 0);
        int index = 0;
        Item field = null;
        for (int i = 0; empty && i < form.size(); i++) {
            field = form.get(index);
            if (field != null) {
                empty = (((TextField) field).getString().length() == 0);
                index++;
            }
        }
        return empty;
    }

    /**
     * Receives notification of command events from the Form, TextBox and List
     * objects.
     *
     * @param command The Command invoked
     * @param d The displayable from which the command was invoked.
     *
     * @return true if the event has been handled
     */
    public boolean handleCommand(Command command, Displayable d) {
        // Set to true whenever editing ends (saved, cancelled or failed); the editor's data is
        // then cleared and the caller learns it has finished.
        boolean clear = false;
        if (d != null && command != null) {
            try {
                // The form may be the address form (mode 1) or the confirmation form (mode 4);
                // only the commands attached to each can arrive from it.
                if (d == form) {
                    // A form with anything entered goes on to the confirmation dialog; an empty
                    // one is abandoned without saving.
                    if (command == nextCommand) {
                        if (!isFormEmpty()) {
                            EMCL2.display.setCurrent(createScreen((byte) 4,
                                    (byte) 0));
                        } else {
                            EMCL2.display.setCurrent(parentScreen);
                            clear = true;
                        }
                    } else if (command == addFirstCommand) {
                        // Subtypes 1, 2 and 3 open the box for to, cc and bcc; createScreen stores
                        // the subtype in subType, which addValueCommand reads.
                        EMCL2.display.setCurrent(createScreen((byte) 2,
                                (byte) 1));
                    } else if (command == addSecondCommand) {
                        EMCL2.display.setCurrent(createScreen((byte) 2,
                                (byte) 2));
                    } else if (command == addThirdCommand) {
                        EMCL2.display.setCurrent(createScreen((byte) 2,
                                (byte) 3));
                    } else if (command == refreshCommand) {
                        // Counts are refreshed from the document strings before the body box
                        // opens.
                        updateCounts();
                        EMCL2.display.setCurrent(createScreen((byte) 3,
                                (byte) 0));
                    } else if (command == confirmCommand) {
                        // The entry to save copies options' identity fields and uses the subject
                        // as its name; unless sourceType is 2, the document and the entry both get
                        // record id -1 instead of their existing ids.
                        IndexEntry entry = new IndexEntry();
                        entry.name = document.text;
                        entry.recordId = options.recordId;
                        entry.timestamp = options.timestamp;
                        entry.typeCode = options.typeCode;
                        if (this.sourceType != 2) {
                            document.recordId = -1L;
                            entry.recordId = -1;
                        }
                        document.name = "";
                        boolean saved = false;
                        try {
                            // Any exception from the save is rethrown as AppException so the outer
                            // handler shows its message over parentScreen.
                            Document.save(document, entry, 2, true,
                                    true);
                            saved = true;
                        } catch (Exception e2) {
                            throw new AppException(e2.getMessage());
                        } finally {
                            // The finally block runs even when the save throws: the browser entry
                            // and list are updated only after a successful save, and the document
                            // is dropped before the wrapped exception reaches the outer catch.
                            if (saved && (this.launchMode == 1 || this.launchMode == 2)) {
                                IndexEntry refreshed = (IndexEntry) EMCL2.viewScreen.items
                                        .elementAt(ItemBrowser.selIndex);
                                refreshed.flagged = true;
                                IndexEntry.writeEntry(refreshed,
                                        EMCL2.viewScreen.mode);
                                ItemBrowser.updateListItem(false, refreshed);
                            }
                            document = null;
                            if (saved && this.parentScreen instanceof List
                                    && this.sourceType == 2) {
                                List tmpList = (List) this.parentScreen;
                                if (EMCL2.viewScreen != null
                                        && tmpList == EMCL2.viewScreen.getMainList()) {
                                    ItemBrowser.updateListItem(false, entry);
                                }
                            }
                        }
                        // Reached only when the save succeeded; a result alert is shown over
                        // parentScreen and the editor ends.
                        MailUtil.showAlert(LangStrings.getString(55),
                                this.parentScreen);
                        clear = true;
                    } else if (command == cancelCommand) {
                        EMCL2.display.setCurrent(parentScreen);
                        clear = true;
                    } else if (command == selectCommand) {
                        // Remembers the current mode so Back on the choice list can rebuild this
                        // screen.
                        savedMode = this.screenType;
                        EMCL2.display.setCurrent(createScreen((byte) 5,
                                (byte) 0));
                    }
                } else if (d == textBox) {
                    if (command == nextCommand) {
                        // Mode 3 stores the body and goes to the confirmation dialog. Any other
                        // mode here is the address box: on the first run of launchMode 2 it
                        // returns to parentScreen and ends, otherwise it returns to the address
                        // form.
                        switch (this.screenType) {
                        case 3:
                            // The old body is released and collection requested before the new
                            // text, up to 5000 characters, is read from the box.
                            document.content = null;
                            System.gc();
                            document.content = textBox.getString();
                            EMCL2.display.setCurrent(createScreen((byte) 4,
                                    (byte) 0));
                            break;
                        default:
                            if (firstRun) {
                                EMCL2.display.setCurrent(parentScreen);
                                clear = true;
                            } else {
                                EMCL2.display.setCurrent(createScreen(
                                        (byte) 1, (byte) 0));
                            }
                        }
                    } else if (command == EMCL2.backCommand) {
                        // Back from the address box returns to the form without adding anything.
                        EMCL2.display.setCurrent(createScreen((byte) 1,
                                (byte) 0));
                    } else if (command == addValueCommand) {
                        // Only the first address typed is used, after extraction. A null or empty
                        // result adds nothing, yet the screen still changes. Example: to "a@x"
                        // plus "b@y" becomes "a@x,b@y".
                        String code = MailUtil.extractAddresses(MailUtil
                                .firstAddress(textBox.getString()), true);
                        if (code != null && code.length() > 0) {
                            switch (this.subType) {
                            case 1:
                                document.to = (document.to.length() == 0 ? code
                                        : document.to + "," + code);
                                break;
                            case 2:
                                document.cc = (document.cc.length() == 0 ? code
                                        : document.cc + "," + code);
                                break;
                            case 3:
                                document.bcc = (document.bcc.length() == 0 ? code
                                        : document.bcc + "," + code);
                                break;
                            }
                        }
                        updateCounts();
                        // The first address in launchMode 2 leads on to the body box; firstRun is
                        // cleared, so later additions return to the address form.
                        if (firstRun && this.launchMode == 2) {
                            firstRun = false;
                            EMCL2.display.setCurrent(createScreen((byte) 3,
                                    (byte) 0));
                        } else {
                            EMCL2.display.setCurrent(createScreen((byte) 1,
                                    (byte) 0));
                        }
                    } else if (command == selectCommand) {
                        // The body is stored before the choice list replaces the box, so the text
                        // is not lost when the box is discarded.
                        savedMode = this.screenType;
                        document.content = null;
                        document.content = textBox.getString();
                        EMCL2.display.setCurrent(createScreen((byte) 5,
                                (byte) 0));
                    } else if (command == nextCommand) {
                        document.content = null;
                        document.content = textBox.getString();
                        EMCL2.display.setCurrent(createScreen((byte) 4,
                                (byte) 0));
                    } else if (command == saveCommand) {
                        // Saves straight from the body box, storing the text first; the entry is
                        // built as on the confirm path.
                        document.content = null;
                        System.gc();
                        document.content = textBox.getString();
                        IndexEntry entry = new IndexEntry();
                        entry.name = document.text;
                        entry.recordId = options.recordId;
                        entry.timestamp = options.timestamp;
                        entry.typeCode = options.typeCode;
                        if (this.sourceType != 2) {
                            document.recordId = -1L;
                            entry.recordId = -1;
                        }
                        document.name = "";
                        try {
                            Document.save(document, entry, 2, true,
                                    true);
                        } catch (Exception e) {
                            throw new AppException(e.getMessage());
                        } finally {
                            if (this.launchMode == 1 || this.launchMode == 2) {
                                IndexEntry refreshed = (IndexEntry) EMCL2.viewScreen.items
                                        .elementAt(ItemBrowser.selIndex);
                                refreshed.flagged = true;
                                IndexEntry.writeEntry(refreshed,
                                        EMCL2.viewScreen.mode);
                                ItemBrowser.updateListItem(false, refreshed);
                            }
                            document = null;
                            if (this.parentScreen instanceof List
                                    && this.sourceType == 2) {
                                List tmpList = (List) this.parentScreen;
                                if (EMCL2.viewScreen != null
                                        && tmpList == EMCL2.viewScreen.getMainList()) {
                                    ItemBrowser.updateListItem(false, entry);
                                }
                            }
                        }
                        MailUtil.showAlert(LangStrings.getString(55),
                                this.parentScreen);
                        clear = true;
                    } else if (command == backCommand) {
                        // Stores the body and returns to the address form.
                        document.content = null;
                        System.gc();
                        document.content = textBox.getString();
                        EMCL2.display.setCurrent(createScreen((byte) 1,
                                (byte) 0));
                    } else if (command == deleteCommand) {
                        // This command exists only when EMCL2.showEncodingMenu is set; it stores
                        // the body and opens the mode 6 list.
                        document.content = null;
                        System.gc();
                        document.content = textBox.getString();
                        EMCL2.display.setCurrent(createScreen((byte) 6,
                                (byte) 0));
                    }
                } else if (d == listScreen) {
                    // Back from the mode 6 list keeps the encoding; any other command sets it from
                    // the row at selectedIndex. Either way the body box reopens and the list is
                    // released.
                    if (this.screenType == 6) {
                        if (command == EMCL2.backCommand) {
                            EMCL2.display.setCurrent(createScreen((byte) 3,
                                    (byte) 0));
                        } else {
                            document.encoding = MailUtil.labels[selectedIndex];
                            EMCL2.display.setCurrent(createScreen((byte) 3,
                                    (byte) 0));
                        }
                        listScreen = null;
                        System.gc();
                    } else if (command == EMCL2.backCommand
                            && this.screenType == 5) {
                        // Back on the choice list rebuilds the screen it was opened from.
                        EMCL2.display.setCurrent(createScreen(savedMode, (byte) 0));
                    } else {
                        // Any other command on the choice list completes the edit. Unless
                        // sourceType is 4, the record ids are reset to -1 and typeCode is set to
                        // 1.
                        IndexEntry entry = new IndexEntry();
                        entry.name = document.text;
                        entry.recordId = options.recordId;
                        entry.timestamp = options.timestamp;
                        entry.typeCode = options.typeCode;
                        if (this.sourceType != 4) {
                            entry.recordId = -1;
                            document.recordId = -1L;
                            entry.typeCode = 1;
                        }
                        document.name = "";
                        // Row 0 saves with type 4, drops the document and starts a SyncForm
                        // operation on the saved entry; srcType is 5 only when sourceType is 5,
                        // otherwise 0.
                        if (selectedIndex == 0) {
                            entry.name = document.text;
                            Document.save(document, entry, 4,
                                    true, true);
                            document = null;
                            int srcType = 0;
                            if (this.sourceType == 5) {
                                srcType = 5;
                            }
                            SyncForm form = new SyncForm((byte) 1,
                                    entry, -1, (byte) srcType);
                            form.startOperation();
                            form = null;
                        } else if (selectedIndex == 1) {
                            entry.name = document.text;
                            Document.save(document, entry, 4,
                                    true, true);
                        }
                        if (this.launchMode == 1 || this.launchMode == 2) {
                            IndexEntry refreshed = (IndexEntry) EMCL2.viewScreen.items
                                    .elementAt(ItemBrowser.selIndex);
                            refreshed.flagged = true;
                            IndexEntry.writeEntry(refreshed, EMCL2.viewScreen.mode);
                            ItemBrowser.updateListItem(false, refreshed);
                        }
                        // The browser's list item for the saved entry is updated only when
                        // parentScreen is the browser's main list, launchMode is neither 1 nor 2,
                        // and sourceType is 4.
                        if (this.parentScreen instanceof List
                                && this.launchMode != 1
                                && this.launchMode != 2
                                && this.sourceType == 4) {
                            List tmpList = (List) this.parentScreen;
                            if (EMCL2.viewScreen != null
                                    && tmpList == EMCL2.viewScreen.getMainList()) {
                                ItemBrowser.updateListItem(false, entry);
                            }
                        }
                        if (selectedIndex == 1) {
                            MailUtil.showAlert(LangStrings
                                    .getString(56),
                                    this.parentScreen);
                        }
                        clear = true;
                    }
                }
            } catch (RecordStoreFullException e0) {
                // A full record store gets its own message; every failure shows an error alert
                // over parentScreen until dismissed and ends the editor.
                MailUtil.showAlert(LangStrings.getString(98),
                        this.parentScreen, AlertType.ERROR, Alert.FOREVER);
                clear = true;
            } catch (AppException e) {
                // Carries the message of any save failure wrapped on the confirm and save paths.
                MailUtil.showAlert(e.getMessage(), this.parentScreen,
                        AlertType.ERROR, Alert.FOREVER);
                clear = true;
            } catch (Exception e1) {
                MailUtil.showAlert(e1.getMessage(), this.parentScreen,
                        AlertType.ERROR, Alert.FOREVER);
                clear = true;
            }
            if (clear) {
                //Delete data objects and strings of current screens.
                clearScreens(true);
            }
            return clear;
        }
        // A null command or displayable is ignored and reported as not handled.
        return clear;
    }

    /**
     * Appends up to count address fields from input, starting at form index first and stopping
     * once 10 fields exist. Only the group's first address gets the group label, and the next free
     * index is returned. Example: count 3 and an input of two addresses add two fields and return
     * first + 2.
     */
    private int appendFields(byte source, int count, int first, String input) {
        int index = first;
        String[] ln = MailUtil.splitAddresses(input);
        for (int i = 0; i < count && index < 10; i++) {
            if (i < ln.length) {
                String label = "";
                if (i == 0) {
                    switch (source) {
                    case 1:
                        label = LangStrings.getString(46);
                        break;
                    case 2:
                        label = LangStrings.getString(45);
                        break;
                    case 3:
                        label = LangStrings.getString(44);
                        break;
                    }
                }
                // Addresses over 50 characters are skipped because the field's maximum size is 50;
                // a skipped one still uses up one of count but leaves index unchanged.
                if (ln[i].length() <= 50) {
                    TextField field = new TextField(label, ln[i], 50,
                            TextField.EMAILADDR);
                    field.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(field);
                    index++;
                }
            }
        }
        ln = null;
        System.gc();
        return index;
    }

    /**
     * Builds the screen for the given mode and registers the command listener.
     *
     * @param mode Screen mode code to be displayed.
     * @param subtype Screen mode secondary code, selects the address input box.
     * @return the screen built
     */
    public Displayable createScreen(byte mode, byte subtype) {
        // clearScreens(false) detaches and drops the previous screen, so only the screen built
        // below is non-null when the tail picks what to return.
        Displayable d = null;
        clearScreens(false);
        switch (mode) {
        case 1:
            form = new Form(LangStrings.getString(27));
            // Commands are created on first use and reused on later rebuilds of the form.
            if (refreshCommand == null) {
                refreshCommand = new Command(LangStrings.getString(28),
                        Command.ITEM, 0);
            }
            if (addFirstCommand == null) {
                addFirstCommand = new Command(
                        LangStrings.getString(29),
                        Command.ITEM, 1);
            }
            if (addSecondCommand == null) {
                addSecondCommand = new Command(LangStrings
                        .getString(43), Command.ITEM, 2);
            }
            if (addThirdCommand == null) {
                addThirdCommand = new Command(LangStrings
                        .getString(42), Command.ITEM, 3);
            }
            if (nextCommand == null) {
                nextCommand = new Command(LangStrings.getString(112),
                        Command.BACK, 1);
            }
            selectCommand = null;
            selectCommand = new Command(LangStrings.getString(118),
                    Command.ITEM, 4);
            // index counts every field appended, the subject included, so the to, cc and bcc
            // fields fill index ranges in that order.
            int index = 0;
            updateCounts();
            index = appendFields((byte) 1, toCount, index,
                    document.to);
            index = appendFields((byte) 2, ccCount, index,
                    document.cc);
            index = appendFields((byte) 3, bccCount, index,
                    document.bcc);
            TextField text = new TextField(
                    LangStrings.getString(60), document.text,
                    120, TextField.ANY);
            text.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
            form.append(text);
            index++;
            form.addCommand(refreshCommand);
            // The add commands appear only while there are fewer than 10 address fields. Example:
            // 10 addresses plus the subject make index 11, so none is added.
            if (index < 11) {
                form.addCommand(addFirstCommand);
                form.addCommand(addSecondCommand);
                form.addCommand(addThirdCommand);
            }
            form.addCommand(nextCommand);
            form.addCommand(selectCommand);
            // Register the itemStateListener
            form.setItemStateListener(this);
            break;
        case 2:
            switch (subtype) {
            case 1:
                textBox = new TextBox(LangStrings.getString(46),
                        "", 50, TextField.EMAILADDR);
                break;
            case 2:
                textBox = new TextBox(LangStrings.getString(45), "",
                        50, TextField.EMAILADDR);
                break;
            case 3:
                textBox = new TextBox(LangStrings.getString(44), "",
                        50, TextField.EMAILADDR);
                break;
            }
            textBox.addCommand(EMCL2.backCommand);
            textBox.addCommand(addValueCommand);
            break;
        case 4:
            //Display command dialog
            form = new Form("");
            form.append(LangStrings.getString(48));
            // Confirm and cancel are created together, so testing confirmCommand covers both.
            if (confirmCommand == null) {
                confirmCommand = new Command(LangStrings.getString(119), Command.ITEM,
                        0);
                cancelCommand = new Command(LangStrings.getString(101),
                        Command.BACK, 1);
            }
            form.addCommand(confirmCommand);
            form.addCommand(cancelCommand);
            break;
        case 3:
            //Display text box for body
            selectCommand = null;
            selectCommand = new Command(LangStrings.getString(118),
                    Command.OK, 0);
            if (saveCommand == null) {
                saveCommand = new Command(LangStrings.getString(54), Command.ITEM,
                        1);
            }
            if (backCommand == null) {
                backCommand = new Command(LangStrings.getString(49), Command.ITEM,
                        2);
            }
            // The command that opens the encoding list exists only when EMCL2.showEncodingMenu is
            // set.
            if (EMCL2.showEncodingMenu && deleteCommand == null) {
                deleteCommand = new Command(LangStrings.getString(72), Command.ITEM,
                        3);
            }
            if (nextCommand == null) {
                nextCommand = new Command(LangStrings.getString(112),
                        Command.BACK, 1);
            }
            // The body box holds up to 5000 characters and has no title.
            textBox = new TextBox(null, document.content, 5000,
                    TextField.ANY);
            textBox.addCommand(selectCommand);
            textBox.addCommand(saveCommand);
            textBox.addCommand(backCommand);
            if (EMCL2.showEncodingMenu) {
                textBox.addCommand(deleteCommand);
            }
            textBox.addCommand(nextCommand);
            break;
        case 5:
            // Row 0 and row 1 match the selectedIndex values handleCommand acts on: save and sync,
            // or save only.
            listScreen = new List(LangStrings.getString(57), List.IMPLICIT);
            listScreen.setFitPolicy(List.TEXT_WRAP_ON);
            listScreen.append(LangStrings.getString(59), null);
            listScreen.append(LangStrings.getString(58), null);
            listScreen.addCommand(EMCL2.backCommand);
            break;
        case 6:
            listScreen = MailUtil.buildLabelList();
            break;
        }
        // Stored so handleCommand and addValueCommand know which screen and which address list are
        // active.
        this.screenType = mode;
        this.subType = subtype;
        // The one screen built above gets the application's command listener and is returned; a
        // mode not handled returns null.
        if (form != null) {
            form.setCommandListener(EMCL2.instance);
            d = form;
        } else if (textBox != null) {
            textBox.setCommandListener(EMCL2.instance);
            d = textBox;
        } else if (listScreen != null) {
            listScreen.setCommandListener(EMCL2.instance);
            d = listScreen;
        }
        return d;
    }

    /**
     * Callback which informs about changes of editable items inside the Form.
     * Updates the document instance and removes address fields that were
     * emptied.
     *
     * @param i item changed
     */
    public void itemStateChanged(Item i) {
        // An item not on the form gives -1, and the text-field handling below is then skipped.
        int index = indexOfItem(form, i);
        boolean cleared = false;
        if (i instanceof TextField) {
            if (index < 0) {
                return;
            }
            String val = ((TextField) i).getString();
            //All fields but the last one hold addresses
            if (index < form.size() - 1) {
                val = MailUtil.extractAddresses(MailUtil.firstAddress(val),
                        true);
            }
            String label = ((TextField) i).getLabel();
            boolean hasLabel = (label != null && label.length() > 0);
            // A field is removed only when it is emptied, is not the subject, leaves more than two
            // items, and is not the only to field.
            boolean canRemove = (index < form.size() - 1 && form.size() > 2);
            // The first field can be removed only when there is more than one to field, so at
            // least one to field remains. Example: to, cc and subject (size 3) with the cc field
            // emptied: index 1, so it is deleted and ccCount drops to 0.
            canRemove = canRemove
                    & (((toCount > 1 && index == 0) || index > 0));
            canRemove = canRemove & (val == null || (val != null && val.length() <= 0));
            if (canRemove) {
                form.delete(index);
                // The group's label moves to the field that shifted into the deleted position.
                // Example: with two to fields, deleting labelled field 0 puts the label on the
                // former field 1.
                if (index < toCount) {
                    // Which group lost a field follows from the index ranges set by toCount,
                    // ccCount and bccCount before the decrement.
                    toCount--;
                    if (hasLabel && toCount > 0) {
                        ((TextField) form.get(0)).setLabel(label);
                    }
                } else if (index >= toCount && index < toCount + ccCount) {
                    ccCount--;
                    if (hasLabel && ccCount > 0) {
                        ((TextField) form.get(toCount)).setLabel(label);
                    }
                } else if (index >= toCount + ccCount
                        && index < toCount + ccCount + bccCount) {
                    bccCount--;
                    if (hasLabel && bccCount > 0) {
                        ((TextField) form.get(toCount + ccCount))
                                .setLabel(label);
                    }
                }
                // A deleted field makes the form rebuild below; otherwise the normalised value
                // replaces what was typed.
                cleared = true;
            } else {
                ((TextField) form.get(index)).setString(val);
            }
            //Update the document instance
            if (form.size() > 2) {
                // Document fields are rebuilt from the group ranges: to 0..toCount-1, then
                // cc, then bcc.
                document.to = joinFieldValues(form, 0,
                        (toCount - 1));
                // A group with no fields gives an empty range, so joinFieldValues returns "" for
                // it.
                document.cc = joinFieldValues(form, toCount,
                        (toCount + ccCount - 1));
                document.bcc = joinFieldValues(form,
                        (toCount + ccCount),
                        (toCount + ccCount + bccCount - 1));
                document.text = ((TextField) form.get(form.size() - 1))
                        .getString();
            } else {
                // With just one address field and the subject left, that field holds the to address
                // and the other lists are emptied.
                String code = MailUtil.extractAddresses(MailUtil
                        .firstAddress(((TextField) form.get(0)).getString()),
                        true);
                document.to = code;
                document.cc = "";
                document.bcc = "";
                document.text = ((TextField) form.get(form.size() - 1))
                        .getString();
            }
        }
        //Update the menu
        if (toCount + ccCount + bccCount + 1 < 11) {
            //Last field + 10 address fields max.
            form.addCommand(addFirstCommand);
            // MIDP ignores adding a command that is already on the screen, so repeating these
            // calls on every edit leaves one copy of each.
            form.addCommand(addSecondCommand);
            form.addCommand(addThirdCommand);
        }
        // The rebuilt form recounts groups from the document strings just updated, so labels and
        // positions match the shortened lists.
        if (cleared) {
            //Display the new form
            EMCL2.display.setCurrent(createScreen((byte) 1, (byte) 0));
        }
    }

    /**
     * Returns "" when the range is empty or reaches the subject field. Example: with toCount 2
     * and ccCount 0, the cc range 2..1 yields "".
     */
    private String joinFieldValues(Form source, int first, int last) {
        // Each address is reduced to its extracted first address, and the results are joined with
        // commas.
        String joined = "";
        if (last < source.size() - 1) {
            //Only when the range stays before the last field
            for (int i = first; i <= last; i++) {
                String code = MailUtil.extractAddresses(MailUtil
                        .firstAddress(((TextField) source.get(i)).getString()),
                        true);
                joined += (joined.length() == 0 ? code : "," + code);
            }
        }
        return joined;
    }

    /**
     * Matches by reference, so only the Item instance itself on the form is found.
     */
    private int indexOfItem(Form form, Item item) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With false, only the current screens are detached and dropped. With true, the document,
     * options, every command and parentScreen are also dropped; handleCommand passes true only
     * when editing has ended.
     */
    private void clearScreens(boolean deleteObjects) {
        if (form != null) {
            // Removing the listeners stops a discarded screen from delivering further events to
            // this editor or to the shared command listener.
            form.setItemStateListener(null);
            form.setCommandListener(null);
            form = null;
        }
        if (textBox != null) {
            textBox.setCommandListener(null);
            textBox = null;
        }
        if (listScreen != null) {
            listScreen.setCommandListener(null);
            listScreen = null;
        }
        if (deleteObjects) {
            document = null;
            options = null;
            form = null;
            textBox = null;
            listScreen = null;
            selectCommand = null;
            refreshCommand = null;
            addFirstCommand = null;
            addSecondCommand = null;
            addThirdCommand = null;
            addValueCommand = null;
            saveCommand = null;
            backCommand = null;
            confirmCommand = null;
            cancelCommand = null;
            deleteCommand = null;
            nextCommand = null;
            parentScreen = null;
        }
        System.gc();
    }
}
