/*
 * Runs a multi-screen wizard and a set of edit forms that fill in one MailAccount, held in entry,
 * either from user input or from preset accounts read from the "/wiz.xx" resource. For a numeric
 * state, handleCommand builds a Form, List or Alert and shows it, and leaves the Form in the
 * shared form field. validateForm then checks that same form and applyForm copies its values into
 * entry, both reading items by position. itemStateChanged edits related fields while the user
 * types. loadRecords caches preset data in flat Object arrays, and loadRecord copies one record
 * into entry. saveRecord, and states 2608 to 2612, assign ids where unset and persist entry
 * through SettingsStore.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Manages the retrieval, display and saving of <code>MailAccount</code>
 * related data. A <code>MailAccount</code> instance is run through a
 * sequence of forms and/or lists, each presented in turn
 * to a user, to allow the user to fill in the MailAccount's values.
 *
 * <p>Preset account data is read from an external resource file.</p>
 */
public final class ConfigScreen implements ItemStateListener {

    /**
     * Main application object: supplies the store, command handler and screen manager at
     * construction, and later its currentState (read in itemStateChanged), currentItem and
     * enqueue.
     */
    private AppController midlet;
    /**
     * Shared command handler; every screen built here re-creates the commands it needs through
     * CommandHandler.makeCommand and registers this handler as its command listener.
     */
    private CommandHandler commands;
    /**
     * Settings store that receives saved accounts and supplies folder data such as folderCount,
     * folder names and folder positions.
     */
    private SettingsStore recordStore;
    /**
     * Screen manager used to show each built screen and to queue confirmation alerts after a save.
     */
    private AlertController display;
    /**
     * The form most recently built by handleCommand; validateForm, applyForm, currentItem and
     * itemStateChanged all read its items by position, so every item order used there must match
     * the order in which handleCommand appended them.
     */
    private Form form;
    /**
     * Alert built for states 2027 and 2029; state 2021/2022 uses a local alert of the same name
     * instead of this field.
     */
    private Alert alert;
    /**
     * List built for the preset selection states 2001, 2003, 2004 and 2005.
     */
    private List list;
    /**
     * Scratch reference, reassigned whenever a text field is created or read.
     */
    private TextField textField;
    /**
     * Scratch reference, reassigned whenever a choice group is created or read.
     */
    private ChoiceGroup choiceGroup;
    /**
     * Scratch reference used while building the receive form gauges and when itemStateChanged
     * clamps them.
     */
    private Gauge gauge;
    /**
     * Position in form of the item validateForm was checking when it last threw; each check sets
     * it first, so currentItem can return the field the user must correct.
     */
    private int fieldIndex;

    /**
     * Total page count shown by pageTitle; set to 8 by state 2002 and to -1 by state 2001, or
     * through setPaging.
     */
    private int pageCount = 0;
    /**
     * Current page shown by pageTitle; nextPage and previousPage move it by one without any
     * bounds.
     */
    private int pageNumber = 0;
    /**
     * The MailAccount being configured.
     */
    public MailAccount entry;

    /**
     * Index of the folder the account belongs to, or -1 when not yet known.
     */
    public int etIndex;

    /**
     * <code>true</code> once one of the closing forms of the wizard
     * has been shown.
     */
    public boolean alertShown;

    /**
     * Open resource stream, non-null only while loadRecords runs; the finally block clears it
     * again.
     */
    private DataInputStream input = null;

    /**
     * Format byte read from the resource header; value 2 selects the 11-slot record layout with
     * authentication and port data, any other value the 5-slot layout.
     */
    private byte formatVer = 0;

    /**
     * Default preset accounts (mode 1), stored flat with recordSize() slots per account; filled
     * once and reused by later mode-1 loads.
     */
    private Object[] entries = null;

    /**
     * Names of the preset groups (mode 2); read only while still null, so the group list is loaded
     * once per instance.
     */
    private String[] saved = null;
    /**
     * Ids of the preset groups, parallel to saved; allocated only when formatVer is 2, otherwise
     * left null.
     */
    private int[] legacyIds = null;

    /**
     * Accounts of the currently chosen preset group (mode 3), same flat layout as entries;
     * replaced on every mode-3 load and cleared by state 2001.
     */
    private Object[] modeEntries = null;

    /* Index of the preset group selected, in the array
     * of preset names. */
    private int entryIndex;

    /* Name of mail account as known from the resource file (not
     * from an actual MailAccount instance.) */
    private String entryName;

    /* Index in resource data, of the account data currently
     * being configured. */
    private int offset = -1;

    /**
     * Constructor.
     * @param entry account being configured
     * @param midlet main application instance
     */
    public ConfigScreen(MailAccount entry, AppController midlet) {
        // The collaborators are taken from the application once, so the rest of the class uses
        // these fields rather than asking midlet again.
        this.midlet = midlet;
        recordStore = midlet.store;
        commands = midlet.commands;
        display = midlet.screenManager;
        this.entry = entry;
        // -1 means no folder chosen yet; state 2016/2023/2026 replaces it with folderCount + 1 and
        // state 2029 with the folder index passed in.
        etIndex = -1;
        // Set to true only by the closing states 2018, 2019 and 2024 of handleCommand.
        alertShown = false;
    }

    /*
     * Sets the page numbers used in the title of certain forms.
     */
    public final void setPaging(int current, int total) {
        // Only stores the two values; they take effect the next time pageTitle is called while
        // building a form.
        this.pageNumber = current;
        this.pageCount = total;
    }

    public final void nextPage() {
        // Changes only the counter; the title of the next built form reflects it.
        this.pageNumber++;
    }

    public final void previousPage() {
        // Mirror of nextPage; nothing stops the counter from going below zero.
        this.pageNumber--;
    }

    private String pageTitle() {
        // Formats message 216 with the current and total page as strings, so pageNumber 2 and
        // pageCount 8 pass the arguments "2" and "8".
        return Messages.getMessage(
            216,
            new String[]{String.valueOf(pageNumber),
                         String.valueOf(pageCount)});
    }

    /** 
     * Loads MailAccount related data from the program resource file.
     * 
     * @param mode The type of data to be read. Use 1 to read the default 
     *             preset accounts, 2 to read in the names of the preset 
     *             groups and 3 to read in the accounts of one preset group.
     * @param index In mode 3 index of the preset group to read in
     * @exception IOException Thrown in case of an error reading the resource.
     */
    public final void loadRecords(int mode, int index) throws IOException {
        // The resource is reopened on every call, so each load starts reading from the beginning
        // of the data.
        input = new DataInputStream(getClass().getResourceAsStream("/wiz.xx"));

        // The first four bytes are a header that is read but never inspected.
        byte[] buf = new byte[4];
        input.read(buf);

        // The version byte decides how many slots each preset record takes, both while reading
        // here and in recordSize and loadRecord.
        formatVer = input.readByte();

        // After the header the data holds, in order, the default preset block, the group name
        // block, then one block per preset group, each starting with an int length; mode 3 must
        // skip the first two blocks and then the earlier groups.
        if (mode == 3) {
            int skipped = input.readInt();
            // skip may skip fewer bytes than asked, so the loop subtracts what was skipped until
            // nothing remains; with a length of 100 and a first skip of 60 it skips the remaining
            // 40 on a second pass.
            while ((skipped -= input.skip(skipped)) > 0) {
                ;
            }

            // Second length-prefixed block, the group names, skipped the same way.
            skipped = input.readInt();
            while ((skipped -= input.skip(skipped)) > 0) {
                ;
            }

            // Skip the blocks of the preceding preset groups; each block
            // starts with its length.
            for (int x = 0; x < index; x++) {
                // With index 2 this skips the blocks of groups 0 and 1 and leaves the stream at
                // the length of group 2.
                skipped = input.readInt();
                while ((skipped -= input.skip(skipped)) > 0) {
                    ;
                }
            }
        } else if (mode == 2 && saved == null) {
            int skipped = input.readInt();
            while ((skipped -= input.skip(skipped)) > 0) {
                ;
            }
        }

        // The stream now sits at the length field of the block this mode reads.
        switch (mode) {
        case 1:
        case 3: {
            Object[] meEntries = null; // Local buffer for entries

            input.readInt(); // Block size, used only for skipping
            int n = input.readShort(); // Number of entries
            // When true the read loop below never runs, so an already filled entries array is kept
            // untouched.
            boolean met = false; // Have we read this block already?

            // 11 slots per record for format 2, 5 otherwise; n records therefore need n *
            // fieldCount slots.
            int fieldCount = recordSize();

            if (mode == 1) {
                // Default presets are read only once; a second mode-1 call sets met and reads no
                // records.
                if (this.entries != null) {
                    met = true;
                } else {
                    this.entries = new Object[n * fieldCount];
                    meEntries = this.entries;
                }
            } else if (mode == 3) {
                // A group's accounts always replace the previous group's, so only one group is
                // held at a time.
                this.modeEntries = new Object[n * fieldCount];
                meEntries = this.modeEntries;
            }

            // Each pass fills one record starting at slot i; with n = 3 and format 2 the records
            // start at slots 0, 11 and 22.
            for (int i = 0; !met && i < meEntries.length; i += fieldCount) {
                meEntries[i] = input.readUTF(); // Name
                meEntries[i + 1] = input.readUTF(); // Domain
                meEntries[i + 2] = input.readUTF(); // Receive server
                meEntries[i + 3] = input.readUTF(); // Send server
                // The protocol comes from a signed byte and is boxed so the mixed array can hold
                // it next to the strings.
                meEntries[i + 4] = new Integer(input.readByte()); // Protocol

                // Slots i+5 to i+10 exist only in the 11-slot layout, so the older format stops
                // after the protocol.
                if (formatVer == 2) {
                    // Authentication types
                    meEntries[i + 5] = new Integer(input.readByte());
                    meEntries[i + 6] = new Integer(input.readByte());

                    // Send port
                    int sendPrt = input.readByte();
                    // Send port mode; only mode 2 is followed by an explicit int port, otherwise
                    // slot i+8 stays null.
                    meEntries[i + 7] = new Integer(sendPrt);

                    if (sendPrt == 2) {
                        meEntries[i + 8] = new Integer(input.readInt());
                    }

                    // Receive port
                    int recvPrt = input.readByte();
                    // Receive port mode, with the same rule: an explicit port in slot i+10 only
                    // for mode 2.
                    meEntries[i + 9] = new Integer(recvPrt);
                    if (recvPrt == 2) {
                        meEntries[i + 10] = new Integer(input.readInt());
                    }
                }
            }
            break;
        }
        case 2:
            if (saved == null) {
                input.readInt(); // Block size, used only for skipping
                int n = input.readShort(); // Number of entries

                // The group name array is sized from the short count read just before.
                saved = new String[n];
                if (formatVer == 2) {
                    // Without format 2 legacyIds stays null, and indexOfId then returns -1 for
                    // every id.
                    legacyIds = new int[n];
                }
                for (int i = 0; i < saved.length; i++) {
                    saved[i] = input.readUTF();

                    // The newer format also holds an id for each name
                    if (formatVer == 2) {
                        legacyIds[i] = input.readInt();
                    }
                }
            }
            break;
        default:
            break;
        }
        // All arrays are filled before the stream is closed, so a failure while closing only ends
        // the method early and loses no data.
        try {
            input.close();
        } catch (Exception exc) {
            return;
        } finally {
            // Runs on both the normal and the early-return path, so input is always null again
            // when the method exits.
            input = null;
        }
    }

    // Returns how many fields each preset account record occupies.
    private int recordSize() {
        // Slot order within a record: name, domain, receive server, send server, protocol, and for
        // format 2 the receive and send auth types, send port mode, custom send port, receive port
        // mode and custom receive port.
        return ((formatVer == 2) ? 11 : 5);
    }

    /** Loads preset account data into the account being configured.
     * 
     * @param p The position of the account in the array
     * @param files The stored data to load
     */
    private void loadRecord(int p, Object[] files) {
        // Converts the record number into its first slot; with format 2, record 2 starts at slot
        // 22.
        int filesPer = recordSize();
        int fstart = p * filesPer;

        // A record that would run past the end of the array is ignored and leaves entry and offset
        // unchanged; with 33 slots and 11 per record, p = 3 gives fstart 33, which is above 22.
        if (fstart <= (files.length - filesPer)) {
            // Marks the account as filled from a preset; the value is raised to 4 below when the
            // extra format-2 data is applied.
            this.entry.sourceState = 2;
            // A non-negative offset later makes states 2008, 2013 and 2015 pick their preset
            // titles instead of the plain wizard titles.
            offset = fstart;

            // Kept for the label of state 2010, which names the preset in its user-name prompt.
            this.entryName = (String)files[fstart];
            // Only the domain is known from the preset, so the address starts as "@" plus the
            // domain and the user types the part before it.
            this.entry.emailAddress = "@" + (String)files[fstart + 1];
            // Note the slot order: the send server is in slot 3 and the receive server in slot 2.
            this.entry.sendAddress = (String)files[fstart + 3];
            this.entry.receiveAddress = (String)files[fstart + 2];
            this.entry.protocol = ((Integer)files[fstart + 4]).intValue();

            // Both auth types default to 1; a format-2 record can only lower them to 0.
            this.entry.sendAuthType = 1;
            this.entry.receiveAuthType = 1;

            if (formatVer == 2) {
                this.entry.sourceState = 4;
                // Authentication types
                int token;
                // Only a stored value of 0 changes anything; any other value leaves the auth type
                // at 1.
                if ((token = ((Integer)files[fstart + 5]).intValue()) == 0) {
                    this.entry.receiveAuthType = 0;
                }
                if ((token = ((Integer)files[fstart + 6]).intValue()) == 0) {
                    this.entry.sendAuthType = 0;
                }

                // Send port mode 1 gives a secure connection on 465, mode 2 a secure connection on
                // the stored port, and mode 0 a plain connection on 25; any other mode leaves
                // sendSecure and sendPort as they were.
                if ((token = ((Integer)files[fstart + 7]).intValue()) == 1) {
                    // SSL
                    this.entry.sendSecure = true;
                    this.entry.sendPort = 465;
                } else if (token == 2) {
                    // Custom port
                    this.entry.sendSecure = true;
                    this.entry.sendPort = ((Integer)files[fstart + 8])
                                          .intValue();
                } else if (token == 0) {
                    this.entry.sendSecure = false;
                    this.entry.sendPort = 25;
                }

                // Receive port mode 1 gives SSL on 993 for protocol 1 and 995 otherwise, mode 2
                // SSL on the stored port, and mode 0 plain 143 or 110; any other mode leaves the
                // receive fields as they were.
                if ((token = ((Integer)files[fstart + 9]).intValue()) == 1) {
                    // SSL
                    this.entry.receiveSsl = true;

                    if (this.entry.protocol == 1) {
                        this.entry.receivePort = 993;
                    } else {
                        this.entry.receivePort = 995;
                    }
                } else if (token == 2) {
                    // Custom port
                    this.entry.receiveSsl = true;
                    this.entry.receivePort = ((Integer)files[fstart + 10])
                                             .intValue();
                } else if (token == 0) {
                    this.entry.receiveSsl = false;
                    if (this.entry.protocol == 1) {
                        this.entry.receivePort = 143;
                    } else {
                        this.entry.receivePort = 110;
                    }
                }
            }

            // Called after every preset value has been written, so it sees the loaded values.
            this.entry.backupState();
        }
    }

    /*
     * Actually saves the contents of the current MailAccount
     */
    public final void saveRecord() {
        // Same persistence sequence as states 2608 to 2612 of handleCommand, but without setting
        // midlet.currentItem.
        entry.backupState();

        try {
            // Ids are assigned only when still -1, so saving an existing account again keeps its
            // record id, unique id and record version.
            if (this.entry.recordId == -1) {
                this.entry.recordId = SettingsStore.nextName();
            }
            if (this.entry.uniqueId == -1L) {
                this.entry.uniqueId = SettingsStore.nextKey();
            }
            if (this.entry.recordVersion == -1) {
                this.entry.recordVersion = recordStore.nextFreeId();
            }

            // The account writes itself first, then the store is updated and saved.
            this.entry.save(1, this.entry.getStorageKey());

            // The folder position is looked up by the account's record id and the account is
            // stored at that position.
            int q = this.recordStore
                        .indexOfFolderId(this.entry.recordId);
            recordStore.putFolder(q, this.entry);
            recordStore.putEntry(this.entry);
            recordStore.save(false, false);
        } catch (Exception ex) {
            // Failures are only printed, and no confirmation alert is queued.
            ex.printStackTrace();
            return;
        }

        // Notify the user
        display.enqueueAlert(AppUtils.createTimedConfirmationAlert(
                    Messages.getMessage(2, 
                        new String[] { this.entry.displayName }),
                    1500));
    }

    /**
     * Returns the item of the currently active form that
     * failed the last validation.
     * @return the <code>Item</code>
     */
    public final Item currentItem() {
        // Meaningful after validateForm has thrown, when fieldIndex points at the rejected item of
        // the same form.
        return form.get(this.fieldIndex);
    }

    /**
     * Listens for changes from user, and modifies form as needed.
     *
     * @param item the <code>Item</code> that has changed
     */
    public final synchronized void itemStateChanged(Item item) {
        // The listener is detached while this handler edits items and is attached again at the
        // end.
        form.setItemStateListener(null);

        if (form != null) {

            // Find index of current item in current form
            int itemIndex = -1;
            // Identity search for the changed item; it stops at the first match, and when the item
            // is not on the form itemIndex stays -1 and no branch below acts.
            for (int s = 0, t = form.size();
                    s < t && itemIndex == -1; s++) {
                if (form.get(s) == item) {
                    itemIndex = s;
                }
            }

            // Which adjustments apply is decided by the application's current state, so the same
            // item position means different fields in different states.
            switch (midlet.currentState) {
            case 2006:
                // In the state 2006 form, position 1 holds the email address and position 2 the
                // sender name; every email edit regenerates the sender name and overwrites what
                // the user typed there.
                if (itemIndex == 1) {
                    this.textField = (TextField)form.get(itemIndex);
                    String address = this.textField.getString();

                    this.textField = (TextField)form.get(itemIndex + 1);
                    // Generate a sender name from the email address
                    String n = MailAccount.nameFromAddress(address);
                    // The generated name is cut to the field's maximum size; with a maximum of 100
                    // a 120-character name keeps its first 100 characters.
                    if (n.length() > this.textField.getMaxSize()) {
                        n = n.substring(0, this.textField.getMaxSize());
                    }
                    this.textField.setString(n);
                }
                break;
            case 2013:
            case 2606:
                // Gauges start at zero, so values under the SettingsStore minimum are pushed back up to
                // it. This applies to the message count at index 1 and the size limit at index 2.
                if (itemIndex == 1) {
                    gauge = (Gauge)form.get(itemIndex);
                    if (gauge.getValue() 
                        < SettingsStore.getMinMailsPerSession()) {
                        gauge.setValue(
                            SettingsStore.getMinMailsPerSession());
                    }
                } else if (itemIndex == 2) {
                    gauge = (Gauge)form.get(itemIndex);
                    if (gauge.getValue() 
                        < SettingsStore.getMinMessageSizeKb()) {
                        gauge.setValue(
                            SettingsStore.getMinMessageSizeKb());
                    }
                } else if (itemIndex == 4) {
                    // The SSL checkbox sits at position 4 only when SSL is allowed, with the port
                    // field right after it at position 5.
                    if (SettingsStore.isSslAllowed()) {
                        boolean[] flags = new boolean[1];
                        this.choiceGroup = (ChoiceGroup)item;
                        this.choiceGroup.getSelectedFlags(flags);

                        TextField port = (TextField)this.form.get(itemIndex + 1);
                        String txt = port.getString(); 

                        // Only change the port if it still holds the
                        // standard value or is empty.
                        if (flags[0]) {
                            // The port is switched only if it still holds the other mode's
                            // standard value or is empty; with protocol 0, checking SSL turns
                            // "110" into "995", while a port such as "1234" stays unchanged.
                            if (this.entry.protocol == 0
                                && (txt.equals(String.valueOf(110))
                                    || txt.length() <= 0)) {
                                port.setString(String.valueOf(995));
                            } else if (this.entry.protocol == 1
                                       && (txt.equals(String.valueOf(143))
                                           || txt.length() <= 0)) {
                                port.setString(String.valueOf(993));
                            }
                        } else {
                            if (this.entry.protocol == 0
                                && (txt.equals(String.valueOf(995))
                                    || txt.length() <= 0)) {
                                port.setString(String.valueOf(110));
                            } else if (this.entry.protocol == 1
                                       && (txt.equals(String.valueOf(993))
                                           || txt.length() <= 0)) {
                                port.setString(String.valueOf(143));
                            }
                        }
                    }
                }
                break;
            case 2015:
            case 2607:
                // In the send form, position 4 is the SSL checkbox and position 5 the port, behind
                // reply-to, signature toggle, signature text and auth choice.
                if (itemIndex == 4) {

                    if (SettingsStore.isSslAllowed()) {
                        boolean[] flags = new boolean[1];
                        this.choiceGroup = (ChoiceGroup)item;
                        this.choiceGroup.getSelectedFlags(flags);

                        this.textField 
                            = (TextField)this.form.get(itemIndex + 1);
                        String txt = this.textField.getString();

                        // Checking SSL turns "25" or an empty port into "465"; unchecking turns
                        // "465" or an empty port into "25"; any other port is left alone.
                        if (flags[0]) {
                            if (txt.equals(String.valueOf(25))
                                || txt.length() <= 0) {
                                this.textField.setString(
                                    String.valueOf(465));
                            }
                        } else {
                            if (txt.equals(String.valueOf(465))
                                || txt.length() <= 0) {
                                this.textField.setString(
                                    String.valueOf(25));
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        // The listener is attached again for the next user edit.
        form.setItemStateListener(this);
    }

    /**
     * Finds the index of the preset group with the given <code>id</code>.
     *
     * @param id id of the preset group
     * @return index of the group, or -1 if not found
     */
    public final int indexOfId(int id) {
        // Linear search over the group ids; it keeps the first match and gives -1 when the id is
        // absent or when legacyIds was never loaded.
        int index = -1;
        if (legacyIds != null) {
            for (int u = 0; (index == -1) && (u < legacyIds.length); u++) {
                if (legacyIds[u] == id) {
                    index = u;
                }
            }
        }
        return index;
    }

    /**
     * Finds the country code of the current network.
     *
     * @return first three digits of the network id, or -1
     */
    public static int getNetworkCode() {
        // Uses no instance state; both values come from device system properties, which are null
        // when the device does not define them.
        int val = -1;

        String netId
            = System.getProperty("com.nokia.mid.networkID");
        String altId 
            = System.getProperty("com.nokia.mid.mnc");

        // The first three characters are parsed as a number, so "12345" gives 123; a non-numeric
        // prefix gives -1.
        if (netId != null && netId.length() >= 3) {
            try {
                val = Integer.parseInt(netId.substring(0, 3));
            } catch (NumberFormatException nex) {
                val = -1;
            }
        }
        // The second property is consulted only when the first gave no number.
        if (altId != null
            && val == -1 && altId.length() >= 3) {
            try {
                val = Integer.parseInt(altId.substring(0, 3));
            } catch (NumberFormatException nex) {
                val = -1;
            }
        }
        return val;
    }

    /**
     * Checks the data supplied by the user is valid.
     *
     * @param stateIndex index indicating the current state
     * @throws IllegalArgumentException if value assigned is bad
     */
    public final void validateForm(int stateIndex) throws IllegalArgumentException {

        // Each case sets fieldIndex before every check and throws IllegalArgumentException with a
        // localized message on the first failure; returning normally means the form passed.
        // Positions must match the form built by handleCommand for the same state.
        switch (stateIndex) {

        case 2006: {
            // In state 2006 the email field is at position 1, behind an intro text item.
            fieldIndex = 1;
            TextField txtf = (TextField)form.get(1);
            if (txtf.getString().length() == 0) {
                // An empty address is refilled with the entry's current address, for a preset the
                // "@" plus domain, before the error is raised.
                txtf.setString(this.entry.emailAddress);
                throw new IllegalArgumentException(
                    Messages.getMessage(22));
            }
            break;
        }

        case 2007:
        case 2010:
        case 2604: {
            // Start position of the first checked field: 2007 has an intro text at 0 and protocol
            // at 1, so the server is at 2; 2604 has protocol at 0 and server at 1; 2010 has
            // neither and starts with the user name at 0.
            int e = (stateIndex == 2007) ? 2 : (stateIndex == 2604) ? 1 : 0;

            // State 2010 has no server field, so only the user name and passwords are checked.
            if (stateIndex != 2010) {
                fieldIndex = e;
                TextField txtf = (TextField)form.get(e++);
                if (txtf.getString().length() == 0) {
                    throw new IllegalArgumentException(
                        Messages.getMessage(24));
                }
            }

            // The user name follows the server, or opens the form for state 2010.
            fieldIndex = e;
            TextField txtf = (TextField)form.get(e++);
            if (txtf.getString().length() == 0) {
                throw new IllegalArgumentException(
                    Messages.getMessage(25));
            }

            // The two password fields sit at e and e+1, and fieldIndex points at the first of
            // them.
            fieldIndex = e;

            // Check if passwords match
            TextField pwd1 = (TextField)form.get(e++);
            String password = pwd1.getString();
            TextField pwd2 = (TextField)form.get(e);
            String confirmation = pwd2.getString();

            // A mismatch clears both fields so the user must type both again.
            if (!password.equals(confirmation)) {
                pwd2.setString("");
                pwd1.setString("");
                throw new IllegalArgumentException(
                    Messages.getMessage(66));
            }
            // Two empty passwords are accepted; the fields are already empty, and the method
            // returns.
            if (password.length() == 0 && confirmation.length() == 0) {
                pwd2.setString("");
                pwd1.setString("");
                return;
            }
            break;
        }

        // State 2008 has a fixed layout: 0 text, 1 protocol, 2 receive server, 3 user, 4 and 5
        // passwords, 6 text, 7 send server, 8 send auth choice, 9 send user, 10 and 11 send
        // passwords.
        case 2008: {
            fieldIndex = 2;
            TextField txtf = (TextField)form.get(2);
            if (txtf.getString().length() == 0) {
                throw new IllegalArgumentException(
                    Messages.getMessage(24));
            }

            fieldIndex = 3;
            txtf = (TextField)form.get(3);
            if (txtf.getString().length() == 0) {
                throw new IllegalArgumentException(
                    Messages.getMessage(25));
            }

            fieldIndex = 4;
            TextField pwd1 = (TextField)form.get(4);
            String password = pwd1.getString();
            TextField pwd2 = (TextField)form.get(5);
            if (!password.equals(pwd2.getString())) {
                pwd2.setString("");
                pwd1.setString("");
                throw new IllegalArgumentException(
                    Messages.getMessage(66));
            }
            // An empty receive password is allowed here and the pair is cleared.
            if (password.length() == 0) {
                pwd2.setString("");
                pwd1.setString("");
            }

            fieldIndex = 7;
            txtf = (TextField)form.get(7);
            if (txtf.getString().length() == 0) {
                throw new IllegalArgumentException(
                    Messages.getMessage(24));
            }

            choiceGroup = (ChoiceGroup)form.get(8);
            // Send credentials are checked only for choice 2; unlike the receive pair, this pair
            // must match and must not be empty.
            if (choiceGroup.getSelectedIndex() == 2) { // Separate auth.
                fieldIndex = 9;
                txtf = (TextField)form.get(9);
                if (txtf.getString().length() == 0) {
                    throw new IllegalArgumentException(
                        Messages.getMessage(25));
                }

                fieldIndex = 10;
                pwd1 = (TextField)form.get(10);
                password = pwd1.getString();
                pwd2 = (TextField)form.get(11);
                if (!password.equals(pwd2.getString()) || password.length() == 0) {
                    pwd2.setString("");
                    pwd1.setString("");
                    throw new IllegalArgumentException(
                        Messages.getMessage(66));
                }
            }

            break;
        }

        case 2009:
        case 2011:
        case 2605: {
            // qq is the start position: 2009 has an intro text at 0, so the send server is at 1;
            // 2605 has the server at 0; 2011 has no server, so the auth choice is at 0.
            int qq = (stateIndex == 2009) ? 1 : 0;

            if (stateIndex != 2011) {
                fieldIndex = qq;
                TextField txtf = (TextField)form.get(qq++);
                if (txtf.getString().length() == 0) {
                    throw new IllegalArgumentException(
                        Messages.getMessage(24));
                }
            }

            choiceGroup = (ChoiceGroup)form.get(qq++);
            // For state 2009 the auth choice is at 2, the user at 3 and the passwords at 4 and 5;
            // they are checked only for separate authentication.
            if (choiceGroup.getSelectedIndex() == 2) { // Separate auth.

                fieldIndex = qq;
                TextField txtf = (TextField)form.get(qq++);
                if (txtf.getString().length() == 0) {
                    throw new IllegalArgumentException(
                        Messages.getMessage(25));
                }

                fieldIndex = qq;
                TextField pwd1 = (TextField)form.get(qq++);
                TextField pwd2 = (TextField)form.get(qq);
                // Only equality is required here, so two empty passwords pass.
                if (!pwd1.getString().equals(pwd2.getString())) {
                    pwd2.setString("");
                    pwd1.setString("");
                    throw new IllegalArgumentException(
                        Messages.getMessage(66));
                }
            }

            break;
        }

        case 2016:
        case 2023:
        case 2026: {
            // An empty name is not an error for these states: it is filled in and the method
            // returns normally, so applyForm then stores the filled value.
            fieldIndex = 0;
            TextField txtf = (TextField)form.get(0);

            if (txtf.getString().length() == 0) {
                // Fill in a truncated display name
                String n = this.entry.getDisplayName();
                // Names longer than 20 characters are cut to their first 19, so a 25-character
                // name becomes 19 characters.
                if (n.length() > 20) {
                    n = n.substring(0, 19);
                }
                txtf.setString(n);
                return;
            }

            break;
        }

        case 2021:
        case 2022: {
            // The form for 2021/2022 holds only the groups the entry still lacks, so e advances
            // past each group that is present.
            int e = 0;
            // The same entry checks that decided which items handleCommand added decide here which
            // items to read, as long as entry did not change between building and checking.
            if (this.entry.isEmailAddressEmpty()) {
                fieldIndex = 0;
                e++;
                TextField txtf = (TextField)form.get(0);
                if (txtf.getString().length() == 0) {
                    txtf.setString(this.entry.emailAddress);
                    throw new IllegalArgumentException(
                        Messages.getMessage(22));
                }
            }
            if (this.entry.isReceiveAuthNameEmpty()) {
                fieldIndex = e;
                TextField txtf = (TextField)form.get(e++);
                if (txtf.getString().length() == 0) {
                    throw new IllegalArgumentException(
                        Messages.getMessage(25));
                }

                fieldIndex = e;
                TextField pwd1 = (TextField)form.get(e++);
                // Advancing twice leaves e on the send auth choice that follows the receive
                // passwords.
                TextField pwd2 = (TextField)form.get(e++);
                if (!pwd1.getString().equals(pwd2.getString())) {
                    pwd2.setString("");
                    pwd1.setString("");
                    throw new IllegalArgumentException(
                        Messages.getMessage(66));
                }
            }
            if (this.entry.isSendAuthNameMissing()) {
                // With an email field, the receive group and the send group all present, the send
                // choice sits at position 4 and its user and passwords at 5 to 7.
                choiceGroup = (ChoiceGroup)form.get(e++);
                if (choiceGroup.getSelectedIndex() == 2) {
                    fieldIndex = e;
                    TextField txtf = (TextField)form.get(e++);
                    if (txtf.getString().length() == 0) {
                        throw new IllegalArgumentException(
                            Messages.getMessage(25));
                    }

                    fieldIndex = e;
                    TextField pwd1 = (TextField)form.get(e++);
                    TextField pwd2 = (TextField)form.get(e);
                    if (!pwd1.getString().equals(pwd2.getString())) {
                        pwd2.setString("");
                        pwd1.setString("");
                        throw new IllegalArgumentException(
                            Messages.getMessage(66));
                    }
                }
            }
            break;
        }

        // State 2603 has a fixed layout: 0 display name, 1 sender name, 2 email address; the
        // sender name is not checked.
        case 2603: {
            fieldIndex = 0;
            TextField txtf = (TextField)form.get(0);
            if (txtf.getString().length() == 0) {
                // The empty display name is refilled with the entry's computed display name before
                // the error is raised.
                txtf.setString(this.entry.getDisplayName());
                throw new IllegalArgumentException(
                    Messages.getMessage(21));
            }

            fieldIndex = 2;
            txtf = (TextField)form.get(2);
            if (txtf.getString().length() == 0) {
                txtf.setString(this.entry.emailAddress);
                throw new IllegalArgumentException(
                    Messages.getMessage(22));
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Applies the data entered by the user to the
     * <code>MailAccount</code> currently being worked on.
     */
    public final void applyForm(int stateIndex) {

        // Reads the same item positions as validateForm and should be called after it has passed
        // for the same form, since it assumes the positions and does no checks.
        TextField t;

        switch (stateIndex) {

        case 2006:
            t = (TextField)form.get(1);
            // Position 0 is the intro text, so the address and sender name sit at 1 and 2.
            this.entry.emailAddress = t.getString();

            t = (TextField)form.get(2);
            this.entry.fromName = t.getString();

            // An empty sender name is replaced by one taken from the entry.
            if (this.entry.fromName.length() == 0) {
                this.entry.fromName = this.entry.getSenderName();
            }
            break;

        case 2007:
        case 2010:
        case 2604: {
            /* Counter used for compensating for the fact
             * that forms look different, depending on the state. */
            int n;
            // n is the position of the first field read: 0 for 2010, which has no protocol or
            // server; 1 for 2007, behind its intro text; 0 for 2604.
            if (stateIndex != 2007 && stateIndex != 2604) {
                n = 0;
            } else {
                n = (stateIndex == 2604) ? 0 : 1;

                // Protocol
                choiceGroup = (ChoiceGroup)this.form.get(n++);
                // Choice index 1 gives protocol 1; any other index gives 0.
                this.entry.protocol = (choiceGroup.getSelectedIndex() == 1) ? 1 : 0;

                t = (TextField)form.get(n++);
                this.entry.receiveAddress = t.getString();
            }

            // Set true if the send auth data is the same as the
            // receive auth data
            boolean sendRecEqual
               = this.entry.receiveAuthSecret.equals(
                     this.entry.sendAuthSecret)
                 && this.entry.receiveAuthName.equals(
                     this.entry.sendAuthName);

            t = (TextField)this.form.get(n++);
            this.entry.receiveAuthName = t.getString();

            t = (TextField)this.form.get(n);
            this.entry.receiveAuthSecret = t.getString();
            // Also change send auth data to mirror the receive auth data
            // if they were the same to begin with.
            if (stateIndex == 2604 && sendRecEqual) {
                this.entry.sendAuthName = this.entry.receiveAuthName;
                this.entry.sendAuthSecret
                    = this.entry.receiveAuthSecret;
            }

            // Pick the standard port for the protocol
            if (SettingsStore.isSslAllowed()) {
                if (this.entry.protocol == 1 && this.entry.receiveSsl) {
                    this.entry.receivePort = 993;
                } else if (this.entry.protocol == 1 && !this.entry.receiveSsl) {
                    this.entry.receivePort = 143;
                } else if (this.entry.protocol == 0 && this.entry.receiveSsl) {
                    this.entry.receivePort = 995;
                } else if (this.entry.protocol == 0 && !this.entry.receiveSsl) {
                    this.entry.receivePort = 110;
                }
            } else {
                if (this.entry.protocol == 1) {
                    this.entry.receivePort = 143;
                } else if (this.entry.protocol == 0) {
                    this.entry.receivePort = 110;
                }
            }
            break;
        }

        // Same fixed layout as in validateForm; positions 5 and 6, the confirmation and text, are
        // not read.
        case 2008:
            // Protocol
            choiceGroup = (ChoiceGroup)this.form.get(1);
            this.entry.protocol = (choiceGroup.getSelectedIndex() == 1) ? 1 : 0;

            t = (TextField)form.get(2);
            this.entry.receiveAddress = t.getString();

            t = (TextField)this.form.get(3);
            this.entry.receiveAuthName = t.getString();

            t = (TextField)this.form.get(4);
            this.entry.receiveAuthSecret = t.getString();

            // Pick the standard port for the protocol
            if (SettingsStore.isSslAllowed()) {
                if (this.entry.protocol == 1 && this.entry.receiveSsl) {
                    this.entry.receivePort = 993;
                } else if (this.entry.protocol == 1 && !this.entry.receiveSsl) {
                    this.entry.receivePort = 143;
                } else if (this.entry.protocol == 0 && this.entry.receiveSsl) {
                    this.entry.receivePort = 995;
                } else if (this.entry.protocol == 0 && !this.entry.receiveSsl) {
                    this.entry.receivePort = 110;
                }
            } else {
                if (this.entry.protocol == 1) {
                    this.entry.receivePort = 143;
                } else if (this.entry.protocol == 0) {
                    this.entry.receivePort = 110;
                }
            }

            // The send server is at position 7, after the receive group and the second text item.
            t = (TextField)this.form.get(7);
            this.entry.sendAddress = t.getString();

            choiceGroup = (ChoiceGroup)this.form.get(8);
            // Choice 0 copies the receive credentials and raises auth type 0 to 1, choice 1 clears
            // the credentials and sets type 0, and choice 2 reads positions 9 and 10 and also
            // raises type 0 to 1.
            if (choiceGroup.getSelectedIndex() == 0) { // Same as receive
                this.entry.sendAuthName = this.entry.receiveAuthName;
                this.entry.sendAuthSecret = this.entry.receiveAuthSecret;

                if (this.entry.sendAuthType == 0) {
                    this.entry.sendAuthType = 1;
                }
            } else if (choiceGroup.getSelectedIndex() == 1) { // No auth.
                this.entry.sendAuthName = "";
                this.entry.sendAuthSecret = "";
                this.entry.sendAuthType = 0;
            } else if (choiceGroup.getSelectedIndex() == 2) { // Separate auth.
                t = (TextField)this.form.get(9);
                this.entry.sendAuthName = t.getString();

                t = (TextField)this.form.get(10);
                this.entry.sendAuthSecret = t.getString();
                if (this.entry.sendAuthType == 0) {
                    this.entry.sendAuthType = 1;
                }
            }
            break;

        case 2009:
        case 2011:
        case 2605: {
            int n;
            // n is 0 for 2011, which has no send server field; 1 for 2009, behind its intro text;
            // 0 for 2605.
            if (stateIndex != 2009 && stateIndex != 2605) {
                n = 0;
            } else {
                n = (stateIndex == 2605) ? 0 : 1;
                t = (TextField)this.form.get(n++);
                this.entry.sendAddress = t.getString();
            }

            choiceGroup = (ChoiceGroup)this.form.get(n++);
            if (choiceGroup.getSelectedIndex() == 0) { // Same as receive
                this.entry.sendAuthName = this.entry.receiveAuthName;
                this.entry.sendAuthSecret = this.entry.receiveAuthSecret;

                if (this.entry.sendAuthType == 0) {
                    this.entry.sendAuthType = 1;
                }
            } else if (choiceGroup.getSelectedIndex() == 1) { // No auth.
                this.entry.sendAuthName = "";
                this.entry.sendAuthSecret = "";
                this.entry.sendAuthType = 0;
            } else if (choiceGroup.getSelectedIndex() == 2) { // Separate auth.
                // The confirmation field after the password is never read; validateForm has
                // already compared the two.
                t = (TextField)form.get(n++);
                this.entry.sendAuthName = t.getString();

                t = (TextField)form.get(n);
                this.entry.sendAuthSecret = t.getString();
                if (this.entry.sendAuthType == 0) {
                    this.entry.sendAuthType = 1;
                }
            }
            break;
        }

        case 2013:
        case 2606: {
            int n = 0;
            int flagIndex = 0;
            boolean[] flags;
            // The first checkbox group differs by protocol. IMAP has four boxes in the order
            // retrieveAll, syncEnabled, keepCopies, receiveSecure. POP3 has two, syncEnabled and
            // receiveSecure. flagIndex walks the same order.
            choiceGroup = (ChoiceGroup)this.form.get(n++);
            // The IMAP form has two more checkboxes
            if (this.entry.protocol == 1) {
                flags = new boolean[4];
                choiceGroup.getSelectedFlags(flags);
                this.entry.retrieveAll = flags[flagIndex++];
            } else {
                flags = new boolean[2];
                choiceGroup.getSelectedFlags(flags);
            }

            // With POP3 this reads flags[0]. With IMAP flagIndex has already moved to 1.
            this.entry.syncEnabled = flags[flagIndex++];
            if (this.entry.protocol == 1) {
                this.entry.keepCopies = flags[flagIndex++];
            }
            this.entry.receiveSecure = flags[flagIndex];

            // The two gauges follow the checkbox group at positions 1 and 2.
            gauge = (Gauge)form.get(n++);
            this.entry.maxMessages = gauge.getValue();

            gauge = (Gauge)form.get(n++);
            this.entry.sizeLimit = gauge.getValue();

            // Authentication type
            choiceGroup = (ChoiceGroup)this.form.get(n++);
            // Inverse of the selection switch in handleCommand: index 0 gives 0, 1 gives 1, 2
            // gives 16, 3 gives 15, 4 gives 11, 5 gives 10, and 6 gives 13 only for protocol 0;
            // anything else gives 0.
            int selected = choiceGroup.getSelectedIndex();
            if (selected != 0) {
                if (selected == 1) {
                    this.entry.receiveAuthType = 1;
                } else if (selected == 2) {
                    this.entry.receiveAuthType = 16;
                } else if (selected == 3) {
                    this.entry.receiveAuthType = 15;
                } else if (selected == 4) {
                    this.entry.receiveAuthType = 11;
                } else if (selected == 5) {
                    this.entry.receiveAuthType = 10;
                } else if (selected == 6 && this.entry.protocol == 0) {
                    this.entry.receiveAuthType = 13;
                } else {
                    this.entry.receiveAuthType = 0;
                }
            } else {
                this.entry.receiveAuthType = 0;
            }

            // The SSL checkbox exists only when SSL is allowed, so n advances past it only then
            // and the port position shifts with it.
            if (SettingsStore.isSslAllowed()) {
                choiceGroup = (ChoiceGroup)this.form.get(n++);
                boolean[] ssl = new boolean[choiceGroup.size()];
                choiceGroup.getSelectedFlags(ssl);
                this.entry.receiveSsl = ssl[0];
            } else {
                this.entry.receiveSsl = false;
            }

            t = (TextField)this.form.get(n);
            // The current receive port is passed as the fallback to the parse helper.
            this.entry.receivePort = AppUtils.parseIntOrDefault(t.getString(), 
                                         this.entry.receivePort);
            break;
        }

        case 2015:
        case 2607: {
            int n = 0;

            // Reply address
            t = (TextField)this.form.get(n++);
            this.entry.replyToAddress = t.getString();

            choiceGroup = (ChoiceGroup)this.form.get(n++);
            boolean[] will = new boolean[choiceGroup.size()];
            choiceGroup.getSelectedFlags(will);

            // With the signature box unchecked the signature is cleared and ++n steps over its
            // text field, keeping n aligned for the auth choice at position 3.
            if (will[0]) { // Signature
                t = (TextField)this.form.get(n++);
                this.entry.signature = t.getString();
            } else {
                ++n;
                this.entry.signature = "";
            }

            // Send auth. type
            choiceGroup = (ChoiceGroup)this.form.get(n++);
            // Index 0 gives 0, 1 gives 1, 2 gives 16, 3 gives 15, 4 gives 11 and 5 gives 10; the
            // send form offers exactly six options.
            int selected = choiceGroup.getSelectedIndex();
            if (selected == 0) {
                this.entry.sendAuthType = 0;
            } else if (selected == 1) {
                this.entry.sendAuthType = 1;
            } else if (selected == 2) {
                this.entry.sendAuthType = 16;
            } else if (selected == 3) {
                this.entry.sendAuthType = 15;
            } else if (selected == 4) {
                this.entry.sendAuthType = 11;
            } else if (selected == 5) {
                this.entry.sendAuthType = 10;
            }

            if (SettingsStore.isSslAllowed()) {
                choiceGroup = (ChoiceGroup)this.form.get(n++);
                boolean[] ssl = new boolean[choiceGroup.size()];
                choiceGroup.getSelectedFlags(ssl);
                this.entry.sendSecure = ssl[0];
            } else {
                this.entry.sendSecure = false;
            }

            t = (TextField)this.form.get(n);
            this.entry.sendPort = AppUtils.parseIntOrDefault(t.getString(), this.entry.sendPort);
            break;
        }

        case 2016:
        case 2023:
        case 2026:
            // The name field is the only input on these forms, at position 0.
            t = (TextField)this.form.get(0);
            this.entry.displayName = t.getString();
            break;

        case 2021:
        case 2022: {
            // Walks the same conditional layout as validateForm for 2021/2022.
            int n = 0;

            if (this.entry.isEmailAddressEmpty()) {
                t = (TextField)form.get(n++);
                this.entry.emailAddress = t.getString();
            }
            if (this.entry.isReceiveAuthNameEmpty()) {
                t = (TextField)form.get(n++);
                this.entry.receiveAuthName = t.getString();

                t = (TextField)form.get(n++);
                this.entry.receiveAuthSecret = t.getString();
                // Steps over the password confirmation so n reaches the send auth choice.
                ++n;
            }
            // Unlike states 2008 and 2009, choosing shared or separate credentials here leaves
            // sendAuthType unchanged; only the no-auth choice sets it to 0.
            if (this.entry.isSendAuthNameMissing()) {
                choiceGroup = (ChoiceGroup)form.get(n++);
                if (choiceGroup.getSelectedIndex() == 0) { // Same as receive
                    this.entry.sendAuthName = this.entry.receiveAuthName;
                    this.entry.sendAuthSecret = this.entry.receiveAuthSecret;
                } else if (choiceGroup.getSelectedIndex() == 1) { // No auth.
                    this.entry.sendAuthName = "";
                    this.entry.sendAuthSecret = "";
                    this.entry.sendAuthType = 0;
                } else if (choiceGroup.getSelectedIndex() == 2) { // Separate auth.
                    t = (TextField)this.form.get(n++);
                    this.entry.sendAuthName = t.getString();

                    t = (TextField)this.form.get(n);
                    this.entry.sendAuthSecret = t.getString();
                }
            }
            break;
        }

        case 2603:
            // Positions follow the 2603 form: display name, sender name, email address.
            t = (TextField)form.get(0); // Display name
            this.entry.displayName = t.getString();

            t = (TextField)form.get(1); // Sender name
            this.entry.fromName = t.getString();

            t = (TextField)form.get(2); // Email address
            this.entry.emailAddress = t.getString();

            // An empty sender name is replaced by one taken from the entry, as in state 2006.
            if (this.entry.fromName.length() == 0) {
                this.entry.fromName = this.entry.getSenderName();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Builds and shows the screen of the given state.
     *
     * @return <code>true</code> if the state was completed here
     */
    public final boolean handleCommand(int stateIndex, Object[] arg) {

        // Returned to the caller; set to true only by the save branch for states 2608 to 2612,
        // which also returns true directly when saving fails.
        boolean didAllOnYourOwn = false;

        switch (stateIndex) {

        // Intro screen of the wizard; offset goes back to -1 so later titles do not treat the
        // account as preset-based.
        case 1999:
        case 2000:
            offset = -1;
            // Each screen obtains its commands from makeCommand, passing the previous instance
            // together with the label, type and priority to use now.
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // Here the cancel command is passed ahead of the yes command, the reverse of state
            // 2002.
            form = AppUtils.createForm(
                       Messages.getMessage(194),
                       Messages.getMessage(300),
                       commands, commands.cancelCommand, commands.yesCommand);
            form.append(AppUtils.createStringItem(null, 
                            Messages.getMessage(301)));
            display.showScreen(form);
            break;

        case 2001: {
            // Starting the preset list resets the wizard: no preset offset, no group accounts,
            // paging at -1 and entry back to its defaults.
            offset = -1;
            modeEntries = null;
            pageCount = -1;
            pageNumber = -1;
            this.entry.resetDefaults();
            try {
                // A load failure is only printed; the list is still shown, without presets if
                // entries stayed null.
                loadRecords(1, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);

            // The list opens with a fixed item, then one item per default preset name, then a
            // closing fixed item, so preset k appears at list position k+1.
            list = new List(Messages.getMessage(263), List.IMPLICIT);
            list.append(Messages.getMessage(281), null);
            if (entries != null) {
                int fieldCount = recordSize();
                for (int i = 0; i < entries.length; i += fieldCount) {
                    list.append((String)entries[i], null);
                }
            }
            list.append(Messages.getMessage(285), null);
            list.addCommand(commands.cancelCommand);
            list.setCommandListener(commands);
            display.showScreen(list);
            break;
        }

        case 2002:
            // This screen is always page 2 of 8.
            pageCount = 8;
            pageNumber = 2;
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);
            form = AppUtils.createForm(
                       pageTitle(),
                       Messages.getMessage(306),
                       commands, commands.yesCommand, commands.cancelCommand);
            display.showScreen(form);
            break;

        case 2003:
            try {
                // Group names are loaded once; later visits reuse saved.
                loadRecords(2, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            list = new List(Messages.getMessage(257), List.IMPLICIT);
            if (saved != null) {
                for (int i = 0; i < saved.length; i++) {
                    list.append(saved[i], null);
                }
            }
            list.addCommand(commands.cancelCommand);
            list.setCommandListener(commands);
            display.showScreen(list);
            break;

        case 2004:
        case 2005: {
            // arg[0] holds the chosen group index; with a null arg the previously loaded group and
            // entryIndex are reused.
            if (arg != null) {
                entryIndex = ((Integer)arg[0]).intValue();
                try {
                    loadRecords(3, entryIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            if (stateIndex == 2004) {
                list = new List(Messages.getMessage(264), List.IMPLICIT);
            } else {
                // The 2005 title names the chosen group, so saved must already hold that group's
                // name.
                list = new List(Messages.getMessage(214, new String[] {saved[entryIndex]}),
                                List.IMPLICIT);
            }
            if (modeEntries != null) {
                int fieldCount = recordSize();
                for (int i = 0; i < modeEntries.length; i += fieldCount) {
                    list.append((String)modeEntries[i], null);
                }
                // Only state 2005 appends an extra last item after the group's presets.
                if (stateIndex == 2005) {
                    list.append(Messages.getMessage(245), null);
                }
            }
            list.addCommand(commands.cancelCommand);
            list.setCommandListener(commands);
            display.showScreen(list);
            break;
        }

        case 2006:
            // arg[0] is the preset index; a loaded group takes precedence over the default
            // presets, which state 2001 ensures by clearing modeEntries.
            if (arg != null) {
                Integer selected = (Integer)arg[0];
                if (modeEntries != null) {
                    loadRecord(selected.intValue(), modeEntries);
                } else {
                    loadRecord(selected.intValue(), entries);
                }
            }
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // Layout: 0 intro text, 1 email address (up to 128 characters), 2 sender name (up to
            // 100), matching the positions used by itemStateChanged, validateForm and applyForm.
            form = new Form(pageTitle());

            form.append(
                AppUtils.createStringItem(null, 
                    Messages.getMessage(305)));

            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(348), 
                    this.entry.emailAddress, 
                    128, 
                    TextField.EMAILADDR));
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(349), 
                    this.entry.fromName, 
                    100, 
                    TextField.ANY));

            // The listener lets email edits regenerate the sender name.
            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;

        case 2007:
        case 2010:
        case 2604: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            form = new Form((stateIndex == 2604)
                            ? Messages.getMessage(204)
                            : pageTitle());

            String name = this.entry.receiveAuthName;
            String server = this.entry.receiveAddress;
            String nameLabel;
            // State 2010 shows no protocol or server fields, and its user-name label includes the
            // preset name from loadRecord.
            if (stateIndex != 2007 && stateIndex != 2604) {
                nameLabel = Messages.getMessage(218, new String[] {entryName});
            } else {
                nameLabel = Messages.getMessage(362);
                if (stateIndex == 2007) {
                    form.append(AppUtils.createStringItem(null, 
                                    Messages.getMessage(321)));
                }

                // Protocol choice
                this.choiceGroup 
                    = AppUtils.createExclusiveChoiceGroup(
                            Messages.getMessage(121), 
                            new String[] {Messages.getMessage(132), 
                                          Messages.getMessage(123)});
                if (this.entry.protocol == 1) {
                    this.choiceGroup.setSelectedIndex(1, true);
                }
                form.append(this.choiceGroup);

                // An empty receive server is pre-filled with the domain taken from the entry.
                if (this.entry.receiveAddress != null 
                    && this.entry.receiveAddress.length() == 0) {
                    server = this.entry.getDomain();
                }
                textField = AppUtils.createTextField(
                                Messages.getMessage(367), 
                                server, 
                                100, TextField.EMAILADDR);
                form.append(textField);
            }

            // An empty user name is pre-filled with the local part taken from the entry.
            if (this.entry.receiveAuthName != null
                && this.entry.receiveAuthName.length() == 0) {
                name = this.entry.getLocalPart();
            }
            textField = AppUtils.createTextField(
                            nameLabel, 
                            name, 
                            100, TextField.NON_PREDICTIVE);
            // Requests the MIDP lowercase Latin input mode for the user name.
            textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            form.append(textField);

            // Both password fields start with the stored secret, so an untouched pair passes the
            // match check in validateForm.
            form.append(AppUtils.createTextField(
                            Messages.getMessage(364), 
                            this.entry.receiveAuthSecret, 
                            100, 
                            TextField.PASSWORD));
            form.append(AppUtils.createTextField(
                            Messages.getMessage(366), 
                            this.entry.receiveAuthSecret, 
                            100, 
                            TextField.PASSWORD));

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;
        }

        case 2008: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // The title switches to a preset-specific message once loadRecord has set offset.
            form = new Form(((offset == -1) 
                              ? pageTitle()
                              : Messages.getMessage(196)));

            String name = this.entry.receiveAuthName;
            String server = this.entry.receiveAddress;

            form.append(AppUtils.createStringItem(null, 
                            Messages.getMessage(303))); 

            // Protocol choice
            this.choiceGroup 
                = AppUtils.createExclusiveChoiceGroup(
                        Messages.getMessage(121), 
                        new String[] {Messages.getMessage(132), 
                                      Messages.getMessage(123)});
            if (this.entry.protocol == 1) {
                this.choiceGroup.setSelectedIndex(1, true);
            }
            form.append(this.choiceGroup);

            /* Receive server */
            if (this.entry.receiveAddress != null 
                && this.entry.receiveAddress.length() == 0) {
                server = this.entry.getDomain();
            }
            textField = AppUtils.createTextField(
                            Messages.getMessage(355), 
                            server, 
                            100, 
                            TextField.EMAILADDR);
            form.append(textField);

            /* Auth name on receive server */
            if (this.entry.receiveAuthName != null
                && this.entry.receiveAuthName.length() == 0) {
                name = this.entry.getLocalPart();
            }
            textField = AppUtils.createTextField(
                            Messages.getMessage(356), 
                            name, 
                            100, TextField.NON_PREDICTIVE);
            textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            form.append(textField);
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(354), 
                    this.entry.receiveAuthSecret, 
                    100, 
                    TextField.PASSWORD));
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(366), 
                    this.entry.receiveAuthSecret, 
                    100, 
                    TextField.PASSWORD));

            // Second text item at position 6 separates the receive group from the send group
            // starting at position 7.
            form.append(
                AppUtils.createStringItem(null, 
                    Messages.getMessage(304)));

            String sendName = this.entry.sendAuthName;
            String answer = this.entry.sendAddress;
            if (this.entry.sendAddress != null
                && this.entry.sendAddress.length() == 0) {
                answer = this.entry.getDomain();
            }

            // Send server
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(358),
                    answer,
                    100, TextField.EMAILADDR));

            // Send auth choice
            this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                                   Messages.getMessage(122), 
                                   new String[]{Messages.getMessage(137),
                                                Messages.getMessage(128), 
                                                Messages.getMessage(136)});

            boolean fcsaStarred = false;
            if (this.entry.sendAuthType == 0
                && this.entry.sendAuthName.length() == 0
                && this.entry.sendAuthSecret.length() == 0
                && stateIndex == 2605) {
                this.choiceGroup.setSelectedIndex(1, true);
            } else if (this.entry.sendAuthName.length() == 0) {
                this.choiceGroup.setSelectedIndex(0, true);
            } else if (this.entry.sendAuthName.equals(this.entry.receiveAuthName) 
                       && this.entry.sendAuthSecret.equals(this.entry.receiveAuthSecret)) {
                this.choiceGroup.setSelectedIndex(0, true);
            } else {
                // Separate settings
                fcsaStarred = true;
                // fcsaStarred is set only for separate credentials, and only then are the send
                // fields below pre-filled.
                this.choiceGroup.setSelectedIndex(2, true);
            }

            form.append(this.choiceGroup);

            /* send server auth name */
            if (this.entry.sendAuthName != null
                && this.entry.sendAuthName.length() == 0) {
                sendName = this.entry.getLocalPart();
            }

            // Without separate credentials the send user and password fields start empty.
            textField = AppUtils.createTextField(
                            Messages.getMessage(359), 
                            fcsaStarred ? sendName : "", 
                            100, TextField.NON_PREDICTIVE);
            textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            form.append(textField);

            /* send server pwd 1 */
            textField = AppUtils.createTextField(
                            Messages.getMessage(357), 
                            fcsaStarred ? this.entry.sendAuthSecret : "", 
                            100, TextField.PASSWORD);
            form.append(textField);

            /* send server pwd 2 */
            textField = AppUtils.createTextField(
                            Messages.getMessage(366), 
                            fcsaStarred ? this.entry.sendAuthSecret : "", 
                            100, TextField.PASSWORD);
            form.append(textField);

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;
        }

        case 2009:
        case 2011:
        case 2605: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // State 2605 uses its own title; 2009 and 2011 show the page title.
            form = new Form((stateIndex == 2605)
                            ? Messages.getMessage(213)
                            : pageTitle());

            String sendName = this.entry.sendAuthName;
            String answer = this.entry.sendAddress;
            // The default label includes the send server; it is replaced by message 122 when the
            // server field is on the form.
            String authLabel = Messages.getMessage(242,
                                   new String[] {this.entry.sendAddress});

            if (stateIndex == 2009 || stateIndex == 2605) {
                if (stateIndex == 2009) {
                    form.append(AppUtils.createStringItem(null,
                                    Messages.getMessage(332)));
                }

                if (this.entry.sendAddress != null
                    && this.entry.sendAddress.length() == 0) {
                    answer = this.entry.getDomain();
                }

                form.append(AppUtils.createTextField(
                                Messages.getMessage(367), 
                                answer,
                                100, TextField.EMAILADDR));
                authLabel = Messages.getMessage(122);
            }

            this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                                   authLabel, 
                                   new String[] {Messages.getMessage(137),
                                                 Messages.getMessage(128),
                                                 Messages.getMessage(136)});

            boolean fcsaStarred = false;
            // For 2605, an account with send auth type 0 and no send credentials opens with choice
            // 1, no authentication.
            if (this.entry.sendAuthType == 0
                && this.entry.sendAuthName.length() == 0
                && this.entry.sendAuthSecret.length() == 0
                && stateIndex == 2605) {
                this.choiceGroup.setSelectedIndex(1, true);
            } else if (this.entry.sendAuthName.length() == 0) {
                this.choiceGroup.setSelectedIndex(0, true);
            } else if (this.entry.sendAuthName.equals(this.entry.receiveAuthName) 
                       && this.entry.sendAuthSecret.equals(this.entry.receiveAuthSecret)) {
                this.choiceGroup.setSelectedIndex(0, true);
            } else {
                // Separate settings
                fcsaStarred = true;
                this.choiceGroup.setSelectedIndex(2, true);
            }

            form.append(this.choiceGroup);

            if (this.entry.sendAuthName != null
                && this.entry.sendAuthName.length() == 0) {
                sendName = this.entry.getLocalPart();
            }

            textField = AppUtils.createTextField(
                            Messages.getMessage(363), 
                            fcsaStarred ? sendName : "", 
                            100, 
                            TextField.NON_PREDICTIVE);
            textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            form.append(textField);

            textField = AppUtils.createTextField(
                            Messages.getMessage(364), 
                            fcsaStarred ? this.entry.sendAuthSecret : "", 
                            100, 
                            TextField.PASSWORD);
            form.append(textField);

            textField = AppUtils.createTextField(
                            Messages.getMessage(366), 
                            fcsaStarred ? this.entry.sendAuthSecret : "", 
                            100, TextField.PASSWORD);
            form.append(textField);

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;
        }

        case 2012:
        case 2014: {
            // 2012 and 2014 are info pages with an item-type OK command and a back command instead
            // of yes and cancel.
            commands.okCommand
                = CommandHandler.makeCommand(
                      commands.okCommand, 
                      Messages.getMessage(378), 
                      Command.ITEM, 0);
            commands.backCommand
                = CommandHandler.makeCommand(
                      commands.backCommand, 
                      Messages.getMessage(373), 
                      Command.BACK, 0);

            // 2014 shows text 331 and 2012 shows text 339.
            String text = Messages.getMessage((stateIndex == 2014) ? 331 : 339);
            form = AppUtils.createForm(
                       pageTitle(), 
                       text, 
                       commands, commands.okCommand, commands.backCommand);

            display.showScreen(form);
            break;
        }

        case 2013:
        case 2606: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370),
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand,
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // 2013 uses title 203, or 195 once a preset is loaded; 2606 always uses 202.
            form = new Form(Messages.getMessage((stateIndex == 2013)
                                ? ((offset == -1) ? 203 : 195)
                                : 202));

            this.choiceGroup = null;

            // The IMAP form has two more checkboxes
            boolean[] states;
            // Protocol 1 gets four checkboxes, others two; the order matches the flag order read
            // in applyForm.
            if (this.entry.protocol == 1) {
                states = new boolean[] {
                             this.entry.retrieveAll,
                             this.entry.syncEnabled,
                             this.entry.keepCopies,
                             this.entry.receiveSecure};
                this.choiceGroup = AppUtils.createMultipleChoiceGroup(
                                        Messages.getMessage(119),
                                        new String[] {
                                            Messages.getMessage(130),
                                            Messages.getMessage(125),
                                            Messages.getMessage(133),
                                            Messages.getMessage(116)});
            } else {
                this.choiceGroup = AppUtils.createMultipleChoiceGroup(
                                        Messages.getMessage(119),
                                        new String[] {
                                            Messages.getMessage(125),
                                            Messages.getMessage(116)});
                states = new boolean[] {
                             this.entry.syncEnabled, 
                             this.entry.receiveSecure};
            }

            this.choiceGroup.setSelectedFlags(states);
            form.append(this.choiceGroup);

            // The gauge maximum comes from SettingsStore. Its lower bound is enforced in
            // itemStateChanged.
            gauge = new Gauge(
                        Messages.getMessage(237), 
                        true, 
                        SettingsStore.getMaxMailsPerSession(), 
                        this.entry.maxMessages);
            form.append(gauge);

            gauge = new Gauge(
                        Messages.getMessage(221),
                        true,
                        SettingsStore.getMaxMessageSizeKb(), 
                        this.entry.sizeLimit);
            form.append(gauge);

            if (this.entry.protocol == 1) {
                this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                                        Messages.getMessage(120), 
                                        new String[] {
                                            Messages.getMessage(129), 
                                            Messages.getMessage(113), 
                                            Messages.getMessage(117), 
                                            Messages.getMessage(114),
                                            Messages.getMessage(131), 
                                            Messages.getMessage(126)});
                // Inverse of the mapping in applyForm; an auth type not listed leaves the choice
                // group on its default selection.
                switch (this.entry.receiveAuthType) {
                case 0:
                    this.choiceGroup.setSelectedIndex(0, true);
                    break;
                case 1:
                    this.choiceGroup.setSelectedIndex(1, true);
                    break;
                case 10:
                    this.choiceGroup.setSelectedIndex(5, true);
                    break;
                case 11:
                    this.choiceGroup.setSelectedIndex(4, true);
                    break;
                case 15:
                    this.choiceGroup.setSelectedIndex(3, true);
                    break;
                case 16:
                    this.choiceGroup.setSelectedIndex(2, true);
                    break;
                default:
                    break;
                }
            } else {
                // Only the non-IMAP list has a seventh option, mapped to auth type 13.
                this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                                        Messages.getMessage(120), 
                                        new String[] {
                                            Messages.getMessage(129),
                                            Messages.getMessage(113),
                                            Messages.getMessage(117),
                                            Messages.getMessage(114),
                                            Messages.getMessage(131),
                                            Messages.getMessage(126),
                                            Messages.getMessage(112)});
                switch (this.entry.receiveAuthType) {
                case 0:
                    this.choiceGroup.setSelectedIndex(0, true);
                    break;
                case 1:
                    this.choiceGroup.setSelectedIndex(1, true);
                    break;
                case 10:
                    this.choiceGroup.setSelectedIndex(5, true);
                    break;
                case 11:
                    this.choiceGroup.setSelectedIndex(4, true);
                    break;
                case 13:
                    this.choiceGroup.setSelectedIndex(6, true);
                    break;
                case 15:
                    this.choiceGroup.setSelectedIndex(3, true);
                    break;
                case 16:
                    this.choiceGroup.setSelectedIndex(2, true);
                    break;
                default:
                    break;
                }
            }

            form.append(this.choiceGroup);

            // The SSL checkbox exists only when SSL is allowed; without it the port field moves to
            // position 4.
            if (SettingsStore.isSslAllowed()) {
                this.choiceGroup = AppUtils.createMultipleChoiceGroup(
                                        null, 
                                        new String[] {
                                            Messages.getMessage(135)});
                this.choiceGroup.setSelectedFlags(
                       new boolean[]{this.entry.receiveSsl});
                form.append(this.choiceGroup);
            }

            // Numeric port field limited to 5 characters.
            form.append(AppUtils.createTextField(
                            Messages.getMessage(368), 
                            String.valueOf(this.entry.receivePort), 
                            5, 
                            TextField.NUMERIC));

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;
        }

        case 2015:
        case 2607: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370),
                                         Command.BACK, 0);

            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand,
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // 2015 uses title 212, or 195 once a preset is loaded; 2607 always uses 211.
            form = new Form(Messages.getMessage((stateIndex == 2015)
                                ? ((offset == -1) ? 212 : 195)
                                : 211));

            // Reply-to address
            textField = AppUtils.createTextField(
                            Messages.getMessage(365), 
                            this.entry.replyToAddress, 
                            128, 
                            TextField.EMAILADDR);
            textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            form.append(textField);

            // Signature on/off
            this.choiceGroup = AppUtils.createMultipleChoiceGroup(
                                    null, 
                                    new String[]{Messages.getMessage(124)});
            // The signature box starts checked whenever a signature is stored.
            boolean[] sigs = {this.entry.signature.length() > 0};
            this.choiceGroup.setSelectedFlags(sigs);
            form.append(this.choiceGroup);

            // Signature contents
            textField = AppUtils.createTextField(
                            (String)null, 
                            this.entry.signature, 
                            250, 
                            TextField.ANY);
            form.append(textField);

            this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                                   Messages.getMessage(120), 
                                   new String[] {
                                       Messages.getMessage(129), 
                                       Messages.getMessage(113), 
                                       Messages.getMessage(117), 
                                       Messages.getMessage(114),
                                       Messages.getMessage(131), 
                                       Messages.getMessage(126)});

            // Same auth-type to choice mapping as the receive form, without type 13; unknown types
            // leave the default selection.
            switch (this.entry.sendAuthType) {
            case 0:
                this.choiceGroup.setSelectedIndex(0, true);
                break;
            case 1:
                this.choiceGroup.setSelectedIndex(1, true);
                break;
            case 10:
                this.choiceGroup.setSelectedIndex(5, true);
                break;
            case 11:
                this.choiceGroup.setSelectedIndex(4, true);
                break;
            case 15:
                this.choiceGroup.setSelectedIndex(3, true);
                break;
            case 16:
                this.choiceGroup.setSelectedIndex(2, true);
                break;
            default:
                break;
            }
            // Auth method choicegroup
            form.append(this.choiceGroup);

            if (SettingsStore.isSslAllowed()) {
                this.choiceGroup 
                    = AppUtils.createMultipleChoiceGroup(
                          null, 
                          new String[] {Messages.getMessage(135)});

                this.choiceGroup.setSelectedFlags(
                       new boolean[]{this.entry.sendSecure});

                form.append(this.choiceGroup);
            }

            form.append(AppUtils.createTextField(
                            Messages.getMessage(368), 
                            String.valueOf(this.entry.sendPort), 
                            5, TextField.NUMERIC));

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;
        }

        case 2016:
        case 2023:
        case 2026: {
            commands.noCommand
                = CommandHandler.makeCommand(
                       commands.noCommand, 
                       Messages.getMessage(145), 
                       Command.OK, 0);
            commands.helpCommand
                = CommandHandler.makeCommand(
                       commands.helpCommand, 
                       Messages.getMessage(371), 
                       Command.BACK, 0);

            // When no folder has been chosen, etIndex becomes one past the current folder count.
            if (this.etIndex == -1) {
                this.etIndex = recordStore.folderCount + 1;
            }

            String e = this.entry.getDisplayName();
            String title = Messages.getMessage(198);
            String label = Messages.getMessage(346);
            if (stateIndex == 2023 || stateIndex == 2026) {
                title = Messages.getMessage(199);
            }

            form = new Form(title);
            // The name field holds at most 20 characters, which is why validateForm shortens a
            // longer default name.
            form.append(AppUtils.createTextField(label, e, 20, TextField.ANY));
            // Only the closing text differs between 2016 and the 2023/2026 variants.
            if (stateIndex == 2016) {
                form.append(AppUtils.createStringItem(null, Messages.getMessage(336)));
            } else {
                form.append(AppUtils.createStringItem(null, Messages.getMessage(337)));
            }

            // Here noCommand carries the OK type and helpCommand the BACK type, both with the
            // labels given above.
            form.addCommand(commands.noCommand);
            form.addCommand(commands.helpCommand);
            form.setCommandListener(commands);
            display.showScreen(form);
            break;
        }

        case 2018:
            // Marks that a closing form of the wizard has been shown.
            alertShown = true;

            commands.exitCommand 
                = CommandHandler.makeCommand(
                      commands.exitCommand, 
                      Messages.getMessage(372), 
                      Command.BACK, 0);
            commands.yesCommand
                = CommandHandler.makeCommand(
                      commands.yesCommand, 
                      Messages.getMessage(374), 
                      Command.OK, 0);

            form = AppUtils.createForm(
                       Messages.getMessage(193), 
                       Messages.getMessage(220), 
                       commands, commands.yesCommand, commands.exitCommand);

            display.showScreen(form);
            break;

        case 2019:
        case 2024:
            // Also a closing form; the text names the account through its display name.
            alertShown = true;

            commands.okCommand
                = CommandHandler.makeCommand(
                      commands.okCommand, 
                      Messages.getMessage(378), 
                      Command.ITEM, 0);
            commands.backCommand
                = CommandHandler.makeCommand(
                      commands.backCommand, 
                      Messages.getMessage(373), 
                      Command.BACK, 0);

            form = AppUtils.createForm(
                       Messages.getMessage((stateIndex == 2019) ? 193 : 208), 
                       Messages.getMessage(219, 
                           new String[] {this.entry.displayName}), 
                       commands, commands.okCommand, commands.backCommand);

            display.showScreen(form);
            break;

        case 2020:
        case 2025:
            commands.okCommand
                = CommandHandler.makeCommand(
                      commands.okCommand, 
                      Messages.getMessage(378), 
                      Command.ITEM, 0);
            commands.backCommand
                = CommandHandler.makeCommand(
                      commands.backCommand, 
                      Messages.getMessage(373), 
                      Command.BACK, 0);

            form = AppUtils.createForm(
                       Messages.getMessage((stateIndex == 2020) ? 193 : 208), 
                       Messages.getMessage(200), 
                       commands, commands.okCommand, commands.backCommand);

            display.showScreen(form);
            break;

        case 2021:
        case 2022: {
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // Holds only the groups the entry still lacks: email address, receive credentials,
            // send auth choice with credentials.
            form = new Form(Messages.getMessage(199));

            // Ask only for the data that is still missing
            if (this.entry.isEmailAddressEmpty()) {
                form.append(AppUtils.createTextField(
                                Messages.getMessage(348), 
                                this.entry.emailAddress, 
                                128, 
                                TextField.EMAILADDR));
            }
            if (this.entry.isReceiveAuthNameEmpty()) {
                textField = AppUtils.createTextField(
                                Messages.getMessage(362), 
                                this.entry.receiveAuthName, 
                                100, TextField.NON_PREDICTIVE);
                textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                form.append(textField);

                form.append(AppUtils.createTextField(
                                Messages.getMessage(364), 
                                this.entry.receiveAuthSecret, 
                                100, 
                                TextField.PASSWORD));

                form.append(AppUtils.createTextField(
                                Messages.getMessage(366), 
                                this.entry.receiveAuthSecret, 
                                100,
                                TextField.PASSWORD));
            }

            if (this.entry.isSendAuthNameMissing()) {

                this.choiceGroup = AppUtils.createExclusiveChoiceGroup(
                        Messages.getMessage(122), 
                        new String[] {Messages.getMessage(137),
                                      Messages.getMessage(128),
                                      Messages.getMessage(136)});

                // The send auth choice starts on shared credentials and its fields start empty.
                this.choiceGroup.setSelectedIndex(0, true);

                form.append(this.choiceGroup);

                textField = AppUtils.createTextField(
                                Messages.getMessage(363), 
                                "", 
                                100, 
                                TextField.NON_PREDICTIVE);
                textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                form.append(textField);
                textField = AppUtils.createTextField(
                                Messages.getMessage(364), 
                                "", 
                                100, 
                                TextField.PASSWORD);
                form.append(textField);
                textField = AppUtils.createTextField(
                                Messages.getMessage(366), 
                                "", 
                                100, 
                                TextField.PASSWORD);
                form.append(textField);
            }

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            // The form appears after a 3000 ms info alert instead of being shown directly.
            Alert alert = AppUtils.createTimedInfoAlert(
                              Messages.getMessage(298), 3000);
            display.showAlertThen(alert, form);
            break;
        }

        case 2027:
            commands.helpCommand
                = CommandHandler.makeCommand(
                       commands.helpCommand, 
                       Messages.getMessage(371), 
                       Command.BACK, 0);
            commands.yesCommand
                = CommandHandler.makeCommand(
                      commands.yesCommand, 
                      Messages.getMessage(374), 
                      Command.OK, 0);

            // Alert with yes and help commands; the folder is the one chosen earlier or the
            // default set in state 2016.
            alert = AppUtils.createAlert(
                        Messages.getMessage(33), 
                        commands, commands.yesCommand, commands.helpCommand);
            display.showScreen(alert);
            break;

        case 2029:
            // arg[0] is the folder index; it is stored in etIndex and used to pick the folder name
            // for the question.
            this.etIndex = ((Integer)arg[0]).intValue();
            commands.helpCommand
                = CommandHandler.makeCommand(
                       commands.helpCommand, 
                       Messages.getMessage(371), 
                       Command.BACK, 0);
            commands.yesCommand
                = CommandHandler.makeCommand(
                      commands.yesCommand, 
                      Messages.getMessage(374), 
                      Command.OK, 0);

            alert = AppUtils.createAlert(
                        Messages.getMessage(1, 
                            new String[] {recordStore.getFolderNames()[this.etIndex]}), 
                        commands, commands.yesCommand, commands.helpCommand);
            display.showScreen(alert);
            break;

        case 2603:
            commands.cancelCommand = CommandHandler.makeCommand(
                                         commands.cancelCommand,
                                         Messages.getMessage(370), 
                                         Command.BACK, 0);
            commands.yesCommand = CommandHandler.makeCommand(
                                      commands.yesCommand, 
                                      Messages.getMessage(374), 
                                      Command.OK, 0);

            // Layout: 0 display name (20 characters), 1 sender name, 2 email address, matching
            // validateForm and applyForm.
            form = new Form(Messages.getMessage(209));

            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(347),
                    this.entry.displayName, 
                    20, 
                    TextField.ANY));
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(350), 
                    this.entry.fromName, 
                    100, 
                    TextField.ANY));
            form.append(
                AppUtils.createTextField(
                    Messages.getMessage(348), 
                    this.entry.emailAddress, 
                    128, 
                    TextField.EMAILADDR));

            form.setItemStateListener(this);
            form.addCommand(commands.yesCommand);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);

            display.showScreen(form);
            break;

        case 2608:
        case 2609:
        case 2610:
        case 2611:
        case 2612: {
            // Same save sequence as saveRecord, but on success the saved account also becomes
            // midlet.currentItem, and a failure returns true without any alert.
            this.entry.backupState();
            try {
                if (this.entry.recordId == -1) {
                    this.entry.recordId = SettingsStore.nextName();
                }
                if (this.entry.uniqueId == -1L) {
                    this.entry.uniqueId = SettingsStore.nextKey();
                }
                if (this.entry.recordVersion == -1) {
                    this.entry.recordVersion = recordStore.nextFreeId();
                }

                this.entry.save(1, this.entry.getStorageKey());

                int q = recordStore.indexOfFolderId(this.entry.recordId);
                recordStore.putFolder(q, this.entry);
                recordStore.putEntry(this.entry);
                recordStore.save(false, false);
                midlet.currentItem = this.entry;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }

            // Message 49 is the default for 2608; each of the other four states picks its own
            // confirmation text.
            String st = Messages.getMessage(49);
            if (stateIndex == 2609) {
                st = Messages.getMessage(30);
            } else if (stateIndex == 2610) {
                st = Messages.getMessage(64);
            } else if (stateIndex == 2611) {
                st = Messages.getMessage(29);
            } else if (stateIndex == 2612) {
                st = Messages.getMessage(63);
            }

            Alert done = AppUtils.createTimedConfirmationAlert(st, 1500);
            // Back one state (4) to the account's option list, which shows the confirmation alert.
            midlet.enqueue(4, new Object[] {done});
            // Tells the caller the state has been completed here.
            didAllOnYourOwn = true;
            break;
        }

        default:
            break;
        }
        return didAllOnYourOwn;
    }

}
