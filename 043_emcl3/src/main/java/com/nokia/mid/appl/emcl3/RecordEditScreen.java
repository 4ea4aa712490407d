package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

public class RecordEditScreen implements ItemStateListener {

    private byte state = 0; // current state of editor
    private byte argument = 3; // argument of the current state
    private Displayable previous; // return screen
    private FileState content; // record form values
    private Record header; // record
    private int[] deletedParts; // deleted part indexes
    private int action; // initial message action value
    /**
     * Mode 0 creates a record; modes 1 to 3 work on the record selected in the list.
     */
    private byte mode; // how this editor was opened
    private boolean commandsRemoved;
    private boolean initialEntry = false;
    private Form form; // main form
    private Alert discardAlert; // alert for unsaved record
    private TextBox textBox; // text box
    /**
     * Shared by the settings list (state 6) and the send options list (state 5).
     */
    public List list; // used for selecting various list options...
    public int listSelection; // selected index in list
    private String initialAddress;
    private byte previousState;
    protected TextItem bodyItem;
    private int sectionCount = 7; // # of edit sections of the form
    /**
     * Last form index of each of the seven sections, in form order: To, cc, bcc, subject,
     * attachment lines, settings, body. An empty section ends where the one before it ends, so
     * section s holds items sectionEnds[s-1]+1 to sectionEnds[s]. commit reads the form by these
     * positions, so every insert and delete must go through the helpers that keep them up to date.
     */
    private int[] sectionEnds = null; // last form index of each section
    FileBrowser fileBrowser = null;

    /** Creates a new instance of RecordEditScreen */
    public RecordEditScreen(Displayable before, FileState content, Record header, int action, byte msgType, String defaultRecipient) {
        int r = 0;
        // grab the return value
        previous = before;
        this.action = action;
        // allocate space for the indexes
        sectionEnds = new int[sectionCount];
        // initialize the indexes to -1
        for (int i = 0; i < sectionCount; i++) {
            sectionEnds[i] = -1;
        }
        // when created, no commands are removed
        commandsRemoved = false;
        // if content is null, create a new file state object to avoid null pointers
        if (content != null) {
            this.content = content;
        } else {
            this.content = new FileState(true);
        }
        // grab the header, or create a new one
        if (header != null) {
            this.header = header;
        } else {
            this.header = new Record();
        }
        // Every opened header has flag 2 cleared and flags 4 and 1 set, whatever it held before.
        this.header.unsetFlag(2);
        this.header.setFlag(4);
        this.header.setFlag(1);
        if (defaultRecipient == null) {
            // Without a default recipient, a missing, empty or "nil" (any case) address becomes
            // ConnectionState.defaultAddress. A given recipient always replaces the address.
            if (this.content.address == null || (this.content.address != null && (this.content.address.length() == 0 || this.content.address.toLowerCase().equals("nil")))) {
                this.content.address = ConnectionState.defaultAddress;
            }
        } else {
            // use what was passed instead.
            this.content.address = defaultRecipient;
        }
        // Save for later
        mode = msgType;
        // nullify the file names (not needed to store them)
        this.content.fileNames = null;
        // cut off a subject that is too long
        if (this.content.subject != null && 120 < this.content.subject.length()) {
            // 120 matches the maximum size given to the subject field in createDisplayable.
            this.content.subject = this.content.subject.substring(0, 120);
        }
        Displayable next = null;
        switch (mode) {
            case 0:
                next = createDisplayable((byte)1, (byte)3);
                break;
            case 1:
            case 3:
                if (mode == 1) {
                    // Mode 1 starts with no attachment references and a zero total size, and keeps
                    // only the parts up to lastPartIndex.
                    this.content.totalSize = 0L;
                    this.content.attachments = null;
                    try {
                        // If lastPartIndex throws, r stays 0 and part 0 is kept.
                        r = this.content.lastPartIndex();
                    } catch (Exception exc) {
                        // not fatal
                    }
                    // Example: r = 2 keeps parts 0, 1 and 2 and sets partCount to 3. A negative r
                    // leaves the part arrays as they are.
                    if (0 <= r) {
                        int[] ends = new int[r + 1];
                        String[] names = new String[r + 1];
                        String[] types = new String[r + 1];
                        String[] extras = new String[r + 1];
                        for (int i = 0; i <= r; i++) {
                            ends[i] = this.content.partEnds[i];
                            names[i] = this.content.partNames[i];
                            types[i] = this.content.partTypes[i];
                            extras[i] = this.content.partExtras[i];
                        }
                        // keep only the parts up to the last one
                        this.content.partCount = r + 1;
                        this.content.partEnds = ends;
                        this.content.partNames = names;
                        this.content.partExtras = extras;
                        this.content.partTypes = types;
                    }
                }
                // next step...
                next = createDisplayable((byte)1, (byte)3);
                break;
            case 2:
                // the first address is entered before the form is shown
                initialEntry = true;
                // Mode 2 shows the To address box first. The form is built only after that box is
                // answered.
                next = createDisplayable((byte)2, (byte)0);
                break;
        }
        // When content carries an error code, an info alert is shown first and then leads to the
        // first screen.
        if (this.content.errorCode != -1) {
            ConnectionState.showAlert(Messages.get(89), next,
                AlertType.INFO, -2);
        } else {
            EMCL3.display.setCurrent(next);
        }
    }
    
    public Form getForm() {
        return form;
    }

    /**
     * Routes a command to the screen it came from. Returning true means the editor is finished,
     * and cleanup(true) then releases the form, data and shared commands, so set done only when
     * leaving.
     */
    public boolean handleCommand(Command c, Displayable d) {
        // check if the item changed...
        if (d instanceof List) {
            listSelection = ((List) d).getSelectedIndex();
        }
        // something handled it?
        boolean done = false;
        if (d != null && c != null) {
            try {
                // While a file browser is open it sees every command first. Once it reports the
                // command handled, the form is shown again.
                if (fileBrowser != null) {
                    if (fileBrowser.handleCommand(c, d)) {
                        fileBrowser = null;
                        // give focus back to the form
                        if (EMCL3.display.getCurrent() != form) {
                            EMCL3.display.setCurrentItem(form.get(0));
                            EMCL3.display.setCurrent(form);
                            if (form != null) {
                                int u = form.size();
                                for (int i = 0; i < u; i++) {
                                    // setHighlighted(false, true) makes each TextItem refresh
                                    // itself even while it may still hold focus.
                                    if (form.get(i) instanceof TextItem) {
                                        // this will tell the component, even though it has focus that it can update itself...
                                        ((TextItem) form.get(i)).setHighlighted(false, true);
                                    }
                                }
                            }
                        }
                    }
                } else if (findItemFor(d) != null) {
                    // A TextItem that owns the current alert screen handles that screen's commands
                    // before the form does.
                    done = findItemFor(d).handleCommand(c, d);
                } else if (bodyItem != null && bodyItem.isEditing()) {
                    done = bodyItem.handleCommand(c, d);
                } else if (d == form) {
                    if (c == EMCL3.app.backCommand) {
                        // A form holding any entered content or a non-default setting asks through
                        // the discard alert before leaving.
                        if (!canDiscard()) {
                            EMCL3.display.setCurrent(createDisplayable((byte)4, (byte)3));
                        } else {
                            // need to clear commands
                            clearCommands();
                            // Leave
                            EMCL3.display.setCurrent(previous);
                            done = true;
                            cleanup(true);
                        }
                    } else if (c == EMCL3.app.addToCommand) {
                        EMCL3.display.setCurrent(createDisplayable((byte)2, (byte)0));
                    } else if (c == EMCL3.app.addCcCommand) {
                        EMCL3.display.setCurrent(createDisplayable((byte)2, (byte)1));
                    } else if (c == EMCL3.app.addBccCommand) {
                        EMCL3.display.setCurrent(createDisplayable((byte)2, (byte)2));
                    } else if (c == EMCL3.app.settingsCommand) {
                        previousState = state;
                        EMCL3.display.setCurrent(createDisplayable((byte)6, (byte)3));
                    } else if (c == EMCL3.app.saveCommand) {
                        save();
                        done = true;
                    } else if (c == EMCL3.app.sendCommand) {
                        openEditor();
                    } else if (c == EMCL3.app.attachCommand) {
                        fileBrowser = new FileBrowser((byte)2, content);
                    }
                } else if (d == discardAlert) {
                    // Confirming stores the draft with commit(false). Declining returns without
                    // storing. Either way the editor is finished.
                    if (c == EMCL3.app.confirmCommand) {
                        commit(false);
                    } else if (c == EMCL3.app.declineCommand) {
                        EMCL3.display.setCurrent(previous);
                    }
                    done = true;
                } else if (d == textBox) {
                    if (c == EMCL3.app.backCommand || 
                        c == EMCL3.app.cancelCommand){
                        // ESCAPE/CANCEL not save
                        if (initialEntry) {
                            // Cancelling the first address in mode 2 leaves the editor before any
                            // form exists.
                            EMCL3.display.setCurrent(previous);
                            done = true;
                        } else {
                            EMCL3.display.setCurrent(createDisplayable((byte)1, (byte)3));
                        }
                    } else if (c == EMCL3.app.okCommand) {
                        String a = ConnectionState.trimAddress(textBox.getString());
                        a = ConnectionState.checkAddress(a, true);
                        // valid entry?
                        if (a != null && a.length() > 0 && !initialEntry) {
                            addFieldToForm(a, argument);
                            // up-date commands
                            updateCommands();
                        } else if (initialEntry && mode == 2) {
                            // keep it for the form
                            initialAddress = a;
                            initialEntry = false;
                        }
                        // An address asked for just before sending (state 7) continues to the send
                        // options list.
                        if (state == 7) {
                            EMCL3.display.setCurrent(createDisplayable((byte)5, (byte)3));
                        } else {
                            EMCL3.display.setCurrent(createDisplayable((byte)1, (byte)3));
                        }
                    }
                } else if (d == list) {
                    // Cancel returns to the state saved in previousState.
                    if (c == EMCL3.app.cancelCommand) {
                        // simply switch back...
                        EMCL3.display.setCurrent(createDisplayable(previousState, (byte)3));
                    } else if (state == 6) {
                        // determine result of option listing...
                        updateSettingsForm(modeToLabel(listSelection), modeToAttributes(listSelection), header);
                        EMCL3.display.setCurrent(createDisplayable((byte)1, (byte)3));
                    }  else if (state == 5) {
                        commit(true);
                        done = true;
                    }
                }
            } 
            // need to handle these differently...
            catch (RecordStoreFullException rse) {
                // A full record store gets its own 3 second alert. Every caught failure ends the
                // editor.
                Alert a = ConnectionState.errorAlert(
                    Messages.get(133), 3000);
                EMCL3.display.setCurrent(a, previous);
                done = true;
            } 
            catch (Exception e) {
                ConnectionState.showAlert(e.getMessage(), previous, AlertType.ERROR, -2);
                done = true;
            }
            if (done) {
                cleanup(true);
            }
        }
        // done
        return done;
    }

    /**
     * Based on the state and argument value, create the necessary Displayable
     * 
     * @param newState State
     * @param newArgument Argument (if applicable)
     */
    public Displayable createDisplayable(byte newState, byte newArgument) {
        Displayable d = null;
        // Dropping the previous text box and list first means handleCommand no longer matches
        // commands from those screens.
        cleanup(false);
        switch (newState) {
            case 1:
                try {
                    // create form if necessary
                    if (form == null) {
                        // declare an ordered vector of Items
                        Vector g = new Vector();
                        // first address field
                        insertIntoVector(g, ConnectionState.createTextField(Messages.get(77), "", 50,
                            TextField.EMAILADDR), 0);
                        // subject
                        insertIntoVector(g, ConnectionState.createTextField(
                            Messages.get(124), content.subject, 120,
                            TextField.ANY), 3);
                        // body
                        bodyItem = ConnectionState.createTextItem(Messages.get(114), content.body, 
                                                       this, 5000, TextField.ANY);
                        insertIntoVector(g, bodyItem, 6);
                        // The address from mode 2's first entry is placed only once, into the
                        // empty first To field.
                        if (mode == 2 && initialAddress != null) {
                            addFieldToVector(g, initialAddress, 0);
                            // remove it so it can only be added once
                            initialAddress = null;
                        }
                        // first address section
                        String[] a = ConnectionState.split(content.to);
                        if (a != null) {
                            // addFieldToVector ignores further addresses once the bcc section ends
                            // at index 24, that is, 25 address fields in all.
                            for (int i = 0;
                                 i < a.length &&
                                 sectionEnds[0] < 24; i++) {
                                addFieldToVector(g, a[i], 0);
                            }
                        }
                        // second address section
                        String[] b = ConnectionState.split(content.cc);
                        if (b != null) {
                            for (int i = 0; i < b.length &
                                    sectionEnds[1] < 24; i++) {
                                addFieldToVector(g, b[i], 1);
                            }
                        }
                        // third address section
                        String[] addresses = ConnectionState.split(content.bcc);
                        if (addresses != null) {
                            for (int i = 0; i < addresses.length &&
                                 sectionEnds[2] < 24; i++) {
                                addFieldToVector(g, addresses[i], 2);
                            }
                        }
                        // then add the attachment lines
                        String[] l = content.getPartReferences(127);
                        // Only internal or external attachment references become lines; all others
                        // are dropped.
                        for (int n = 0; l != null && n < l.length; n++) {
                            if (ConnectionState.isInternalAttachment(l[n])) {
                                // continue
                            } else if (ConnectionState.isExternalAttachment(l[n])) {
                                // continue
                            } else {
                                l[n] = null;
                            }
                            if (l[n] != null) {
                                addLineToVector(g, l[n]);
                            }
                        }
                        // The settings line appears only when the record is not at the default
                        // setting, flag 4096.
                        if (!Record.hasFlag(header, 4096)) {
                            // add message settings...
                            addSettingsToVector(g, attributesToLabel(header),
                                attributesToFlags(header), header);
                        }
                        // insert all elements in vector into array based on the order...
                        Item items[] = new Item[g.size()];
                        for (int i = 0; i < g.size(); i++) {
                            items[i] = (Item)g.elementAt(i);
                        }
                        form = new Form(Messages.get(136), items);
                        // create commands
                        EMCL3.app.addToCommand = ConnectionState.createCommand(EMCL3.app.addToCommand,
                            Messages.get(50), Command.ITEM, 0);
                        form.addCommand(EMCL3.app.addToCommand);
                        EMCL3.app.addCcCommand =
                                ConnectionState.createCommand(EMCL3.app.addCcCommand, Messages.get(74),
                                                  Command.ITEM, 1);
                        form.addCommand(EMCL3.app.addCcCommand);
                        EMCL3.app.addBccCommand = ConnectionState.createCommand(EMCL3.app.addBccCommand,
                            Messages.get(73), Command.ITEM, 3);
                        form.addCommand(EMCL3.app.addBccCommand);
                        if (EMCL3.fileBrowsingEnabled) {
                            EMCL3.app.attachCommand = 
                                ConnectionState.createCommand(EMCL3.app.attachCommand, 
                                Messages.get(8), Command.ITEM, 2);
                            form.addCommand(EMCL3.app.attachCommand);
                        }
                        EMCL3.app.settingsCommand =
                                ConnectionState.createCommand(EMCL3.app.settingsCommand, Messages.get(180),
                                                  Command.ITEM, 4);
                        form.addCommand(EMCL3.app.settingsCommand);
                        EMCL3.app.saveCommand =
                                ConnectionState.createCommand(EMCL3.app.saveCommand,
                                                  Messages.get(83),
                                                  Command.ITEM, 5);
                        form.addCommand(EMCL3.app.saveCommand);
                        EMCL3.app.sendCommand =
                                ConnectionState.createCommand(EMCL3.app.sendCommand, Messages.get(193),
                                                  Command.ITEM, 6);
                        form.addCommand(EMCL3.app.sendCommand);
                        EMCL3.app.backCommand = ConnectionState.createCommand(EMCL3.app.backCommand, 
                                                        Messages.get(186),
                            Command.BACK, 0);
                        form.addCommand(EMCL3.app.backCommand);
                        // trap events from the form
                        form.setItemStateListener(this);
                        // add screen commands...
                        form.setCommandListener(EMCL3.app);
                        // need to set the commands state based on content state...
                        updateCommands();
                        // cleanup
                        items = null;
                        // need for full garbage collection
                        System.gc();
                    }
                    // The form is built once and reused. Later calls show the same form until
                    // cleanup(true) releases it.
                    d = form;
                } catch (Exception e) {
                    ConnectionState.showAlert(e.getMessage(), form, AlertType.ERROR, -2);
                }
                break;
            case 2:
            case 7:
                // text box for the address section given as argument
                switch (newArgument) {
                    // Arguments 0, 1 and 2 pick the To, cc and bcc box. The 50-character limit
                    // matches the address fields on the form.
                    case 0:
                        textBox = new TextBox(Messages.get(77), "", 50, 
                            TextField.EMAILADDR);
                        break;
                    case 1:
                        textBox = new TextBox(Messages.get(76), "", 50, 
                            TextField.EMAILADDR);
                        break;
                    case 2:
                        textBox = new TextBox(Messages.get(75), "", 50, 
                            TextField.EMAILADDR);
                        break;
                }
                EMCL3.app.okCommand =
                        ConnectionState.createCommand(EMCL3.app.okCommand, Messages.get(151),
                                          Command.OK, 0);
                textBox.addCommand(EMCL3.app.cancelCommand);
                textBox.addCommand(EMCL3.app.okCommand);
                textBox.setCommandListener(EMCL3.app);
                d = textBox;
                break;
            case 4:
                // create alert
                discardAlert = ConnectionState.createConfirmAlert(Messages.get(78), EMCL3.app, 
                                                       EMCL3.app.confirmCommand =
                    ConnectionState.createCommand(EMCL3.app.confirmCommand, Messages.get(200),
                        Command.OK, 0), EMCL3.app.declineCommand =
                    ConnectionState.createCommand(EMCL3.app.declineCommand, Messages.get(147),
                        Command.BACK, 1));
                d = discardAlert;
                break;
            case 5:
                list = ConnectionState.createSendOptionsList();
                d = list;
                break;
            case 6:
                // create a new list
                list = new List(Messages.get(160), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                // Keep this order in line with modeToLabel and modeToAttributes: indexes 0, 1 and
                // 2 map to flags 8192, 4096 and 2048.
                list.append(Messages.get(161), null);
                list.append(Messages.get(163), null);
                list.append(Messages.get(162), null);
                // link the back command
                list.addCommand(EMCL3.app.cancelCommand);
                // based on current message type, select correct item...
                int b = attributesToMode(header);
                list.setSelectedIndex(b, true);
                list.setCommandListener(EMCL3.app);
                d = list;
                break;
        }
        // Actually set the state...
        state = newState;
        argument = newArgument;
        return d;
    }

    /**
     * Insert an item into a vector at the end of the given section
     * 
     * @param g Vector to manipulate
     * @param item Item to insert
     * @param index Section to add the item to
     */
    public void insertIntoVector(Vector g, Item item, int index) {
        // Example: starting from all -1, inserting the To field, subject and body into sections 0,
        // 3 and 6 gives ends {0,0,0,1,1,1,2}. A cc address then goes in at index 1, and the ends
        // become {0,1,1,2,2,2,3}.
        g.insertElementAt(item, sectionEnds[index] + 1);
        // shift the ends of this and the following sections
        for (int i = index; i < sectionCount; i++) {
            sectionEnds[i]++;
        }
    }

    /**
     * Insert an item into a form at the end of the given section
     * 
     * @param g Form to manipulate
     * @param item Item to insert
     * @param index Section to add the item to
     */
    public void insertIntoForm(Form g, Item item, int index) {
        g.insert(sectionEnds[index] + 1, item);
        // shift the ends of this and the following sections
        for (int i = index; i < sectionCount; i++) {
            sectionEnds[i]++;
        }
    }

    /**
     * Return index of provided where the Item is located.... (if there);
     * otherwise -1
     * 
     * @param g Form to search of...
     * 
     * @param item Item searching for
     */
    public int indexOfItem(Form g, Item item) {
        // set value index to maintain will be default for no index
        int index = -1;
        // traverse through the form until the item is found
        int u = g.size();
        // Stops at the first match found through equals.
        for (int i = 0; i < u && index == -1; i++) {
            // compare the current value against the one provided
            if (item.equals(g.get(i))) {
                // set value
                index = i;
            }
        }
        return index;
    }

    /**
     * Removes an item from the form and updates the section ends
     *
     * @param g Form to remove from
     * @param item Item to remove
     */
    public int removeItem(Form g, Item item) {
        // Returns -1 and leaves the section ends unchanged when the item is not on the form.
        int index = indexOfItem(g, item);
        if (index > -1) {
            g.delete(index);
            // decrement all indexes beyond it
            for (int i = 0; i < sectionEnds.length; i++) {
                // Every section ending at or after the deleted slot shrinks by one, including
                // empty sections that shared that end, so they still end where their predecessor
                // ends. Example: {0,1,1,2,2,2,3} minus index 1 gives {0,0,0,1,1,1,2}.
                if (sectionEnds[i] >= index) {
                    sectionEnds[i]--;
                }
            }
        }
        return index;
    }

    public void itemStateChanged(Item item) {
        // Get the index which describes where the item is in the form
        int index = indexOfItem(form, item);
        // Only text fields on this form are handled. An emptied address field is removed unless it
        // is the only To field. If it headed its section, the next field of the same section takes
        // over its label.
        if (item instanceof TextField) {
            // verification that this item is here?
            if (index < 0) {
                return;
            }
            // Get the content of the item
            String c = ((TextField)item).getString();
            if (index <= sectionEnds[2]) {
                c = ConnectionState.checkAddress(ConnectionState.trimAddress(c), true);
            }
            // check to see if the value is empty
            boolean empty = (c == null || (c != null && c.length() == 0));
            // an emptied address field is removed
            if (empty &&
                index <= sectionEnds[2] &&
                (index > 0 || index == 0 && sectionEnds[0] > 0)) {
                // the next field takes over the label
                String label = item.getLabel();
                if (index <= sectionEnds[0]) {
                    if (index == 0 &&
                        sectionEnds[0] >= 0) {
                        ((TextField)form.get(sectionEnds[0] > 0 ? 1 : 0)).setLabel(label);
                    }
                } else if (index >= sectionEnds[0] && index <= sectionEnds[1]) {
                    // Example: with ends {1,3,...} the first cc field is at index 2, and its label
                    // passes to index 3.
                    if (index == sectionEnds[0] + 1 && sectionEnds[1] >= sectionEnds[0] + 2) {
                        ((TextField)form.get(sectionEnds[0] + 2)).setLabel(label);
                    }
                } else if (index >= sectionEnds[1] && index <= sectionEnds[2]
                        && index == sectionEnds[1] + 1 && sectionEnds[2] >= sectionEnds[1] + 2) {
                    ((TextField)form.get(sectionEnds[1] + 2)).setLabel(label);
                }
                removeItem(getForm(), item);
            } else {
                // set the value to the result
                ((TextField)form.get(index)).setString(c);
            }
        }
        // because NOW the state has changed
        updateCommands();
    }

    /**
     * Removes a form line. For an attachment line (kind 2) its size is first taken off totalSize,
     * and an internal part is recorded in deletedParts for the store.
     */
    public int deleteItem(Item item) {
        // do we have an attachment?
        if (item instanceof TextItem &&
            ((TextItem)item).getKind() == 2) {
            // get info from item...
            String e = ((TextItem)item).getSource();
            long l = 0;
            // internal or external
            if (ConnectionState.isInternalAttachment(e)) {
                // get index for attachment...
                int index = ConnectionState.attachmentIndex(e);
                int dtr = 0;
                if (index > 0) {
                    // A part's size is its end minus the previous part's end, or minus 0 for part
                    // 0. For example, ends {100, 350} give part 1 a size of 250.
                    dtr = content.partEnds[index - 1];
                }
                l = content.partEnds[index] - dtr;
                // add it to deleted indexes...
                int s = 1;
                // deletedParts grows by one slot per deletion and keeps earlier indexes in order.
                if (deletedParts != null) {
                    s = deletedParts.length + 1;
                }
                // create a new array for deleted indexes...
                int[] r = new int[s];
                // copy values over...
                for (int i = 0; deletedParts != null && i < deletedParts.length; i++) {
                    r[i] = deletedParts[i];
                }
                // place new reference at the end
                r[r.length - 1] = index;
                deletedParts = null;
                System.gc();
                deletedParts = r;
            } else {
                l = ConnectionState.attachmentSize(e);
            }
            // reset and assure it never hits a negative value
            content.totalSize = Math.max(0L, content.totalSize - l);
        }
        int index = removeItem(form, item);
        // the next attachment line takes over the label
        if (index - 1 == sectionEnds[3] &&
            sectionEnds[4] > sectionEnds[3]) {
            // If the removed line was the first attachment line, the line now at its index takes
            // the attachments label.
            form.get(index).setLabel(Messages.get(10));
        }
        return index;
    }

    /**
     * Adds an attachment line to the form
     *
     * @param l Line to insert on form
     */
    public void addLineToForm(String l) {
        // Equal ends for the subject and attachment sections mean no attachment line exists yet.
        if (sectionEnds[3] == sectionEnds[4]) {
            // only the first line gets a label
            insertIntoForm(getForm(), ConnectionState.createLineItem(Messages.get(10), l, this,
                                                             EMCL3.canvas.getWidth()), 4);
        } else {
            insertIntoForm(getForm(), ConnectionState.createLineItem("", l, this,
                                                             EMCL3.canvas.getWidth()), 4);
        }
    }

    public void addLineToVector(Vector g, String l) {
        if (sectionEnds[3] == sectionEnds[4]) {
            // only the first line gets a label
            insertIntoVector(g, ConnectionState.createLineItem(Messages.get(10), l, this,
                                                           EMCL3.canvas.getWidth()), 4);
        } else {
            insertIntoVector(g, ConnectionState.createLineItem("", l, this, EMCL3.canvas.getWidth()),
                             4);
        }
    }

    /**
     * Adds an address field to the given section of the vector
     *
     * @param g Vector to add the extra field
     * @param c String to add
     * @param s Section
     */
    public void addFieldToVector(Vector g, String c, int s) {
        // Nothing is added once the bcc section ends at index 24, so the three address sections
        // hold at most 25 fields.
        if (sectionEnds[2] < 24) {
            // A lone empty To field is filled instead of adding a second one, and the value is cut
            // to that field's 50 characters.
            if (s == 0 &&
                sectionEnds[0] == 0 &&
                ((TextField)g.elementAt(0)).getString().equals("")) {
                if (c.length() > 50) {
                    c = c.substring(0, 50);
                }
                // fill the empty first field
                ((TextField)g.elementAt(0)).setString(c);
            } else {
                String l = "";
                // the first field of a section gets a label
                if (s > 0 &&
                    sectionEnds[s] == sectionEnds[s - 1]) {
                    if (s == 1) {
                        l = Messages.get(76);
                    } else {
                        l = Messages.get(75);
                    }
                }
                insertIntoVector(g, ConnectionState.createTextField(l, c, 50, 
                    TextField.EMAILADDR), s);
            }
        }
    }

    /**
     * Adds an address field to the given section of the form
     *
     * @param c String to add
     * @param s Section
     */
    public void addFieldToForm(String c, int s) {
        // Same rules as addFieldToVector, applied to the shown form.
        if (sectionEnds[2] < 24) {
            if (s == 0 &&
                sectionEnds[0] == 0 &&
                ((TextField)getForm().get(0)).getString().equals("")) {
                if (c.length() > 50) {
                    c = c.substring(0, 50);
                }
                // fill the empty first field
                ((TextField)getForm().get(0)).setString(c);
            } else {
                String l = "";
                // the first field of a section gets a label
                if (s > 0 &&
                    sectionEnds[s] == sectionEnds[s - 1]) {
                    if (s == 1) {
                        l = Messages.get(76);
                    } else {
                        l = Messages.get(75);
                    }
                }
                insertIntoForm(getForm(), ConnectionState.createTextField(l, c, 50, 
                    TextField.EMAILADDR), s);
            }
        }
    }

    /**
     * Determines the list index for the flags of the record
     *
     * @param h Record
     * @return List index
     */
    public int attributesToMode(Record h) {
        // Flag 8192 wins over 2048. A record with neither maps to index 1, the default.
        int index = 1;
        if (Record.hasFlag(h, 8192)) {
            index = 0;
        } else if (Record.hasFlag(h, 2048)) {
            index = 2;
        }
        return index;
    }

    /**
     * Based on the index value ... return the matching flag
     *
     * @param index Selection index
     * @return The flag for the provided index value
     */
    public int modeToAttributes(int index) {
        // Any index other than 0 or 2 yields 4096.
        int flags = 4096;
        if (index == 0) {
            flags = 8192;
        } else if (index == 2) {
            flags = 2048;
        }
        return flags;
    }

    /**
     * Reduces a record to exactly one of the three setting flags.
     */
    public int attributesToFlags(Record a) {
        return modeToAttributes(attributesToMode(a));
    }

    public String attributesToLabel(Record a) {
        return modeToLabel(attributesToMode(a));
    }

    /**
     * Based on the index value ... create appropriate message
     *
     * @param index Selection index
     * @return The String version of the provided index value
     */
    public String modeToLabel(int index) {
        String n = Messages.get(163);
        if (index == 0) {
            n = Messages.get(161);
        } else if (index == 2) {
            n = Messages.get(162);
        }
        return n;
    }

    /**
     * Adds form fields for label and settings...
     *
     * @param g Vector to add it to...
     * @param status Label text
     * @param n Flag to set
     * @param a Record to update
     */
    public void addSettingsToVector(Vector g, String status, int n, Record a) {
        // The three setting flags are cleared before n is added, so exactly one remains.
        Record.removeFlag(a, 8192);
        Record.removeFlag(a, 2048);
        Record.removeFlag(a, 4096);
        Record.addFlag(a, n);
        // is it defined???
        if (sectionEnds[5] == sectionEnds[4]) {
            insertIntoVector(g, 
                                 ConnectionState.createStringItem(Messages.get(159),
                                                   status, false), 5);
        } else {
            ((StringItem)g.elementAt(sectionEnds[5])).setText(status);
        }
    }

    /**
     * Updates form fields for label and status...
     *
     * @param status New label status
     * @param n Flag to set
     * @param a Record to update
     */
    public void updateSettingsForm(String status, int n, Record a) {
        Record.removeFlag(a, 8192);
        Record.removeFlag(a, 2048);
        Record.removeFlag(a, 4096);
        Record.addFlag(a, n);
        
        // is it defined???
        if (sectionEnds[5] == sectionEnds[4]) {
            insertIntoForm(getForm(), 
                               ConnectionState.createLabelItem(Messages.get(159),
                                                 status), 5);
        } else {
            ((StringItem)getForm().get(sectionEnds[5])).setText(status);
        }
    }

    /** Asks for an address first if none is filled, else shows the send options */
    public void openEditor() {
        // Saved so that Cancel on the send options list returns to this state.
        previousState = state;
        if (!hasFilledFirstField()) {
            EMCL3.display.setCurrent(createDisplayable((byte)7, (byte)0));
        } else {
            EMCL3.display.setCurrent(createDisplayable((byte)5, (byte)3));
        }
    }

    /**
     * Stores without the send options, the same as confirming the discard alert.
     */
    public void save()
            throws RecordStoreFullException, RecordStoreException,
                   AlertException, IOException {
        commit(false);
    }

    public void setRecordName(String name) {
        content.address = name;
    }

    /**
     * Ensure that if the is at "defaults", quit without a discard form...
     *
     */
    private boolean canDiscard() {
        // assume defaults by default
        boolean defaults = (content != null && content.body != null &&
                            content.body.length() <= 0);
        Item xp = null;
        int s = 0;
        // The result is true only when the stored body is an empty string, every text field and
        // text item checked is empty, and the setting is the default 4096. A null body counts as
        // content.
        for (int i = 0; defaults && i < form.size(); i++) {
            xp = form.get(i);
            // ensure not null
            if (xp == null) {
                continue;
            }
            if (xp instanceof TextField) {
                defaults = (((TextField)xp).getString().length() == 0);
                s++;
            } else if (xp instanceof TextItem) {
                defaults = (((TextItem)xp).getText().length() == 0);
                s++;
            }
        }
        // attempt to check message settings...
        return defaults && Record.hasFlag(header, 4096);
    }

    // easiest simple way to figure out if at least something is filled...
    private boolean hasFilledFirstField() {
        // assume not
        boolean d = false;
        // Items before the subject are the address fields, so this is true once any To, cc or bcc
        // field holds text.
        int z = sectionEnds[3];
        // traverse...
        for (int i = 0; i < z && !d; i++) {
            String c = 
                ((TextField)getForm().get(i)).getString();
            // something there???
            d = c != null && c.length() > 0;
        }
        return d;
    }

    private void updateCommands() {
        // The add-address commands leave the form once the bcc section reaches index 24 and return
        // when fields are removed. commandsRemoved keeps each command from being added or removed
        // twice.
        if (form != null) {
            // remove commands when the address sections are full
            if (sectionEnds[2] >= 24 &&
                !commandsRemoved) {
                form.removeCommand(EMCL3.app.addBccCommand);
                form.removeCommand(EMCL3.app.addCcCommand);
                form.removeCommand(EMCL3.app.addToCommand);
                commandsRemoved = !commandsRemoved;
            }
            // ...OR... ADD THEM??? Indeed add them...
            else if (sectionEnds[2] < 24 &&
                     commandsRemoved) {
                form.addCommand(EMCL3.app.addBccCommand);
                form.addCommand(EMCL3.app.addCcCommand);
                form.addCommand(EMCL3.app.addToCommand);
                commandsRemoved = !commandsRemoved;
            }
        }
    }

    public String getRecordTitle() {
        return content.getTitle();
    }

    /**
     * Collects the form contents and stores the record
     *
     * @param reply Whether the send options were chosen
     */
    private void commit(boolean reply)
            throws AlertException, RecordStoreFullException,
                   RecordStoreException, IOException {
        // general index of subcommand to use
        int subcommand = reply ? 5 : 4;
        // Set when section 4 has lines. It decides flag 64 on the stored header and, in mode 3, on
        // the listed record.
        boolean hasAttachments = false;
        int t = 0;
        int index = -1;
        // clean up...
        this.content.to = "";
        this.content.cc = "";
        this.content.bcc = "";
        this.content.attachments = null;
        this.content.subject = "";
        this.content.body = "";
        // traverse all sections
        for (int i = 0; i < sectionEnds.length; i++) {
            // grab the value
            int v = sectionEnds[i];
            // # of items in this section
            int n = v - index;
            // t is a running form index, so the cases must follow form order. n is the item count
            // of section i. Example: with ends {1,1,...}, the To section has n = 2 (indexes 0 and
            // 1) and cc has n = 0.
            switch (i) {
                case 0:
                    // Fields are joined with commas in form order, so "a@x" and "b@y" become
                    // "a@x,b@y". The first value goes in without a comma because the string starts
                    // empty.
                    for (; t <= v; t++) {
                        String c = ((TextField)getForm().get(t)).getString();
                        // add the element
                        this.content.to =
                                this.content.to +
                                (this.content.to != null && this.content.to.length() > 0 ? "," + c :
                                 c);
                    }
                    break;
                case 1:
                    for (; t <= v; t++) {
                        String c = ((TextField)getForm().get(t)).getString();
                        // add the element
                        this.content.cc =
                                this.content.cc + (this.content.cc != null &&
                                       this.content.cc.length() > 0 ? "," + c : c);
                    }
                    break;
                case 2:
                    for (; t <= v; t++) {
                        String c = ((TextField)getForm().get(t)).getString();
                        // add the element
                        this.content.bcc =
                                this.content.bcc + (this.content.bcc != null &&
                                       this.content.bcc.length() > 0 ? "," + c : c);
                    }
                    break;
                case 3:
                    // The subject section always holds exactly one field.
                    this.content.subject = ((TextField)getForm().get(t++)).getString();
                    break;
                case 4:
                    if (n > 0) {
                        this.content.attachments = new String[n];
                        int j = 0;
                        for (; t <= v; t++, j++) {
                            this.content.attachments[j] = ((TextItem)getForm().get(t)).getSource();
                        }
                        hasAttachments = true;
                    }
                    break;
                case 5:
                    // The settings line is present only when section 5 is non-empty. It carries
                    // nothing to store, but it must be stepped over to reach the body.
                    if (n > 0) {
                        // settings item, nothing to read
                        t++;
                    }
                    break;
                case 6:
                    this.content.body = ((TextItem)getForm().get(t++)).getText();
                    break;
            }
            index = v;
        }
        clearCommands();
        EMCL3.display.setCurrent(getForm());
        // The progress message is shown only when no alert is on screen.
        if (!(EMCL3.display.getCurrent() instanceof Alert)) {
            EMCL3.app.messageDisplay.showMessage(Messages.get(157));
        }
        Record record = null;
        // Every mode except 0 works on the record selected in the list, and that record gets flag
        // 131072 cleared.
        if (mode != 0) {
            // get the selected record
            record = (Record)ConnectionState.records.elementAt(ItemListScreen.selectedIndex);
            record.unsetFlag(131072);
        }
        // Modes 1 and 2 leave the listed record with exactly one of flags 512 and 1024.
        if (mode == 1 || mode == 2) {
            Record.removeFlag(record, 1024);
            Record.removeFlag(record, 512);
            int flag = 0;
            if (mode == 2) {
                flag = 1024;
            } else if (mode == 1) {
                flag = 512;
            }
            Record.addFlag(record, flag);
        }
        if (mode == 3) {
            this.content.applyTo(record);
            record.unsetFlag(64);
            if (hasAttachments) {
                Record.addFlag(record, 64);
            }
        }
        Record h = new Record();
        // take in what was there in the form...
        this.content.applyTo(h);
        // The stored header takes its flags, store id, size and state from the edited header. Flag
        // 64 is then set again to match whether attachment lines are present.
        h.copyFlags(header);
        h.storeId = header.storeId;
        h.size = header.size;
        h.state = header.state;
        h.unsetFlag(64);
        if (hasAttachments) {
            Record.addFlag(h, 64);
        }
        long recordLongId = -1L;
        if (mode == 2) {
            recordLongId = this.content.recordId;
        }
        // The record id is cleared so the store treats the record as new, except when a mode 3
        // record is stored again with the same action. Mode 2 keeps its old id in recordLongId,
        // taken just above.
        if (mode != 3 ||
            (mode == 3 && action != subcommand)) {
            this.content.recordId = -1L;
        }
        // subcommand is 5 when the send options were chosen and 4 for a plain save. When it
        // differs from the action the editor was opened with, the stored copy gets no store id,
        // and a sent copy gets state 1.
        if (action != subcommand) {
            h.storeId = -1;
            if (subcommand == 5) {
                h.state = 1;
            }
        }
        // Only a record without an id gets a fresh timestamp and message id.
        if (this.content.recordId == -1L) {
            h.timestamp = System.currentTimeMillis();
            this.content.messageId = ConnectionState.generateMessageId();
        }
        try {
            FileState.store(this.content, h, subcommand, true, true,
                                    recordLongId, true, deletedParts);
            // Only send option 0 starts sending at once, as a background MessageTask on the stored
            // header.
            if (subcommand == 5 && listSelection == 0) {
                this.content = null;
                // give garbage collector system a nudge
                System.gc();
                EMCL3.currentTask = 
                    new MessageTask((byte)3, h);
                // switch to background screen...
                EMCL3.display.setCurrent(form);
                // activate operation
                EMCL3.currentTask.startOperation();
            }
        } catch (Exception e) {
            // A full record store keeps its own exception type so handleCommand can show the
            // storage-full alert. Any other failure becomes an AlertException with the same
            // message.
            if (e instanceof RecordStoreFullException) {
                throw (RecordStoreFullException) e;
            }
            throw new AlertException(e.getMessage());
        } finally {
            // content is released whether or not storing succeeds, so the editor holds no record
            // data after a commit.
            this.content = null;
        }
        // need to update list state...
        if (mode == 1 || mode == 2 ||
            (mode == 3 && subcommand == EMCL3.folderView.folder)) {
            ItemListScreen.updateCurrentItem(EMCL3.folderView.getList(), true, false, record);
            Record.setFolder(record, EMCL3.folderView.folder);
        }
        Displayable rs = previous;
        // Send option 1 and a plain save each show a 1.5 second notice before returning to the
        // previous screen.
        if (listSelection == 1 && reply) {
            EMCL3.display.setCurrent(form);
            // Provide report of action
            Alert p = ConnectionState.infoAlert(
                Messages.get(85),
                1500);
            EMCL3.display.setCurrent(p, rs);
        }
        else if (!reply) {
            EMCL3.display.setCurrent(form);
            // Provide report of action
            Alert p = ConnectionState.infoAlert(
                Messages.get(84),
                1500);
            EMCL3.display.setCurrent(p, rs);
        }
        else if (listSelection != 0) {
            // Send option 2 returns to the previous screen without a notice; option 0 is left to
            // the sending task.
            EMCL3.display.setCurrent(rs);
        }
        // remove commands
        cleanup(true);
    }

    /**
     * Returns the first TextItem whose alert screen is c, or null.
     */
    private TextItem findItemFor(Displayable c) {
        TextItem xp = null;
        // ensure non- null form
        if (form != null) {
            int u = form.size();
            for (int i = 0; c != null && i < u && xp == null; i++) {
                if (form.get(i) instanceof TextItem) {
                    xp = (TextItem)form.get(i);
                    if (!xp.isAlertDisplayable(c)) {
                        // no match
                        xp = null;
                    }
                }
            }
        }
        return xp;
    }

    /**
     * Detaches the listeners, removes every editor command and sets the shared command fields to
     * null. A form with more than one item is reduced to a single blank StringItem.
     */
    private void clearCommands() {
        if (form != null) {
            form.setCommandListener(null);
            form.setItemStateListener(null);
            form.setTitle("\n");
            // deactivate ALL commands
            if (EMCL3.app.sendCommand != null) {
                form.removeCommand(EMCL3.app.sendCommand);
            }
            if (EMCL3.app.saveCommand != null) {
                form.removeCommand(EMCL3.app.saveCommand);
            }
            if (EMCL3.app.settingsCommand != null) {
                form.removeCommand(EMCL3.app.settingsCommand);
            }
            if (EMCL3.app.addBccCommand != null) {
                form.removeCommand(EMCL3.app.addBccCommand);
            }
            if (EMCL3.app.attachCommand != null) {
                form.removeCommand(EMCL3.app.attachCommand);
            }
            if (EMCL3.app.addCcCommand != null) {
                form.removeCommand(EMCL3.app.addCcCommand);
            }
            if (EMCL3.app.addToCommand != null) {
                form.removeCommand(EMCL3.app.addToCommand);
            }
            if (EMCL3.app.backCommand != null) {
                form.removeCommand(EMCL3.app.backCommand);
            }
            if (form.size() > 1) {
                form.deleteAll();
                form.append(new StringItem("", ""));
            }
            // always clean up after ourselves...
            EMCL3.app.addToCommand = null;
            EMCL3.app.addCcCommand = null;
            EMCL3.app.addBccCommand = null;
            EMCL3.app.attachCommand = null;
            EMCL3.app.settingsCommand = null;
            EMCL3.app.saveCommand = null;
            EMCL3.app.sendCommand = null;
            EMCL3.app.backCommand = null;
        }
    }

    /**
     * Cleans the specified listeners, alerts, and textboxes
     *
     * @param deallocate Whether or not to also release the form, alert and data
     */
    private void cleanup(boolean deallocate) {
        // remove the text box target
        if (textBox != null) {
            textBox.setCommandListener(null);
            textBox = null;
        }
        if (list != null) {
            list.setCommandListener(null);
            list = null;
        }
        // Afterwards header, content and sectionEnds are null, and methods that read them need a
        // new editor.
        if (deallocate) {
            if (form != null) {
                // all commands removed from the content
                clearCommands();
                form = null;
            }
            if (discardAlert != null) {
                discardAlert.setCommandListener(null);
                discardAlert = null;
            }
            header = null;
            content = null;
            sectionEnds = null;
            EMCL3.app.okCommand = null;
            EMCL3.app.confirmCommand = null;
            EMCL3.app.declineCommand = null;
            deletedParts = null;
        }
        System.gc();
    }

}
