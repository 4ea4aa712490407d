/*
 * Builds and runs the compose screen for one mail item: the constructor loads an ItemTransfer into
 * text fields for the To, Cc and Bcc addresses, the body and the notes, plus a list of attachments
 * held in flat triplets. handleCommand reacts to numeric action codes by laying the fields out on
 * a Form that is built once and reused, and by showing the dialogs, lists and text box for
 * priority, addresses and attachments. sendMessage, saveDraft and queueMessage each copy the
 * fields back into the item with saveToRecord and then commit it to a special folder. commit also
 * updates flags on a related MessageItem according to mode.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.ItemTransfer;
import com.nokia.mid.appl.emcl4.data.MailSettings;

/**
 * Editor for composing a mail message: recipients, body, attachments,
 * priority and notes.
 */
public final class MessageEditor {
    
    /** The form for editing the message. */
    private Form form;

    /**
     * Label-and-text item put first on the form; load fills it from field 1 of the item, but
     * layoutForm overwrites its text with the account's display name on every layout.
     */
    private StringItem subjectItem;
    /**
     * One TextField per To address; load always creates at least one, so layoutForm can read it
     * without a null check.
     */
    private Vector toFields;
    /**
     * Created only when load finds a Cc address or a blank Cc field is added, so it may stay null.
     */
    private Vector ccFields;
    /**
     * Created only when load finds a Bcc address or a blank Bcc field is added, so it may stay
     * null.
     */
    private Vector bccFields;
    private TextField bodyField;
    private TextField notesField;
    /**
     * Flat list in groups of three per attachment: the name or path, then the third argument of
     * addAttachment, then the second; set back to null once emptied, so null means no attachments.
     */
    private Vector attachments;
    /**
     * Created on the first layout that has attachments and reused, so removeItem can find the same
     * object later.
     */
    private StringItem attachmentsItem;
    /**
     * Stays null until setPriority is called with a priority other than normal or with
     * forceUpdate; layoutForm shows it only when non-null.
     */
    private StringItem priorityItem;
    /**
     * The address field just added with immediate set to true; the next 1600 or 18 action shows it
     * instead of the form and then clears it.
     */
    private Item pendingItem;
    /**
     * Starts at EDIT; saveToRecord and commit act on values 1 to 4 and leave other values alone.
     */
    public int mode;
    public String accountName;
    private ItemTransfer item;
    /**
     * Entry whose flags commit changes in modes 2, 3 and 4; may be null, and then no flags are
     * updated.
     */
    private MessageItem menuState;
    /**
     * Attachment chosen by action 1606 and used by removeAttachment; -1 means none is chosen.
     */
    private int attachmentIndex;
    private static final int EDIT = 5;
    /**
     * Address fields created so far, checked against MailSettings.getMaxComposingAddresses();
     * layoutForm recounts it from the vector sizes.
     */
    private int itemCount;
    private CommandDispatcher app;
    /**
     * File browser created lazily for actions 1604 and 1605 and dropped on each 1600 action.
     */
    public FileBrowser picker;
    
    /**
     * Leaves form null so the first 1600 action builds it; the mode starts as EDIT until a caller
     * sets it.
     */
    public MessageEditor(CommandDispatcher x, ItemTransfer y, MessageItem xstate) {
        form = null;
        app = x;
        mode = EDIT;
        menuState = xstate;
        load(y);
    }
    
    /**
     * True as soon as any one address field in any of the three groups has text; null groups count
     * as empty.
     */
    public final boolean hasRecipients() {
        int to = anyFilled(toFields) ? 1 : 0;
        int cc = anyFilled(ccFields) ? 1 : 0;
        int bcc = anyFilled(bccFields) ? 1 : 0;
        return to != 0 || cc != 0 || bcc != 0;
    }

    /**
     * A draft is blank only when all four parts are empty: no recipient text, no body, no notes
     * and no attachments.
     */
    public final boolean isBlank() {
        int to = hasRecipients() ? 0 : 1;
        int body = bodyField.getString().length() == 0 ? 1 : 0;
        int notes = notesField.getString().length() == 0 ? 1 : 0;
        int attach = attachments == null ? 1 : 0;
        return to != 0 && body != 0 && notes != 0 && attach != 0;
    }
    
    /**
     * Counts the non-empty fields, but the caller only needs to know whether that count is above
     * zero; a null vector gives false.
     */
    private static boolean anyFilled(Vector which) {
        int n = 0;
        if (which != null) {
            for (int i = 0, L = which.size(); i < L; i += 1) {
                TextField e = (TextField) which.elementAt(i);
                if (e.getString().length() > 0) {
                    n += 1;
                }
            }
        }
        return n != 0;
    }

    /**
     * Set the priority indicator on a draft.
     * @param p new priority (0 == high, 1 == normal, 2 == low)
     * @param forceUpdate whether to update the priority item even for
     * normal priority.
     */
    public final void setPriority(int p, boolean forceUpdate) {
        // The default case leaves s empty and both item fields as they were, so a forced update
        // with an unknown value shows an empty priority text.
        String s = "";
        switch (p) {
        case 0:
            item.setField(16, "1 (Highest)");
            item.setField(15, "High");
            s = Messages.get(304);
            // High and low priority always update the visible item; normal only does so when the
            // caller forces it, so a fresh normal-priority draft shows no priority line.
            forceUpdate = true;
            break;
        case 1:
            item.setField(16, "3 (Normal)");
            item.setField(15, "");
            s = Messages.get(315);
            break;
        case 2:
            item.setField(16, "5 (Lowest)");
            item.setField(15, "Low");
            s = Messages.get(307);
            forceUpdate = true;
            break;
        default:
            break;
        }
        if (forceUpdate) {
            if (priorityItem == null) {
                priorityItem = new StringItem(Messages.get(302), s);
            } else {
                priorityItem.setText(s);
            }
        }
    }
    
    /**
     * Fields 4, 5 and 6 hold the To, Cc and Bcc address strings, and each is split into one text
     * field per address.
     */
    private void load(ItemTransfer x) {
        item = x;

        // The subject item is filled from field 1 here.
        subjectItem = new StringItem(Messages.get(300), item.getField(1));
        String str = item.getField(4);
        String[] to = Alerts.split(Alerts.transform(str, true));
        if (to != null && to.length > 0) {
            for (int i = 0, len = to.length; i < len; i++) {
                str = to[i];
                addTo(str, false);
            }
        }
        else {
            // Ensures there is always at least one To field, even when the stored draft has no To
            // address.
            addBlankTo(false);
        }
        str = item.getField(5);
        String[] cc = Alerts.split(Alerts.transform(str, true));
        // Unlike To, Cc and Bcc get no blank field when empty, so their vectors stay null.
        if (cc != null) {
            for (int i = 0, len = cc.length; i < len; i++) {
                str = cc[i];
                addCc(str, false);
            }
        }
    
        str = item.getField(6);
        String[] bcc = Alerts.split(Alerts.transform(str, true));
        if (bcc != null) {
            for (int i = 0, len = bcc.length; i < len; i++) {
                str = bcc[i];
                addBcc(str, false);
            }
        }
    
        str = item.getField(10);
        // The body is taken from field 10 and limited to 200 characters.
        bodyField = Alerts.createTextField(Messages.get(336), str, 200, TextField.ANY);
        // Passes false, so a normal-priority draft leaves priorityItem null.
        setPriority(item.getPriority(), false);
        int count = item.attachmentCount;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // The size goes in as the second argument and the time as the third, so each
                // triplet is stored as name, time, size.
                addAttachment(item.getAttachmentName(i), item.getAttachmentSize(i), item.getAttachmentTime(i));
            }
    
        }
        accountName = item.getValue(1);
        // Value 1 of the item names the account; if it is empty, MailSettings.defaultCharset is
        // used as it stands.
        if (accountName.length() == 0) {
            accountName = MailSettings.defaultCharset;
        }
        notesField = Alerts.createTextField(Messages.get(334), item.getValue(2), 
                5000, TextField.ANY);
    }

    /**
     * Does nothing once the shared address limit is reached, so a caller gets no signal that the
     * field was not added.
     */
    public final void addTo(String value, boolean immediate) {
        if (itemCount < MailSettings.getMaxComposingAddresses()) {
            if (toFields == null) {
                toFields = new Vector();
                // Only the first To field carries the label; later ones are created with a null
                // label so they read as a continuation of the group.
                pendingItem = Alerts.createTextField(Messages.get(337), value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            else {
                pendingItem = Alerts.createTextField(null, value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            toFields.addElement(pendingItem);
            itemCount += 1;
            // With immediate true the new field is left in pendingItem so the next layout shows it
            // directly.
            if (!immediate) {
                pendingItem = null;
            }
        }
    }

    /**
     * Removes the three slots of the chosen attachment at once; for example, index 1 removes slots
     * 3, 4 and 5, each time at slot 3 because the later slots shift down.
     */
    public final void removeAttachment() {
        int m = attachmentIndex * 3;
        if (attachments != null && m >= 0 && attachments.size() > m) {
            attachments.removeElementAt(m);
            attachments.removeElementAt(m);
            attachments.removeElementAt(m);
            attachmentIndex = -1;
        }
        // Turning an empty vector back into null keeps the rule that null means no attachments,
        // which isBlank, layoutForm and attachCommands depend on.
        if (attachments != null && attachments.size() == 0) {
            attachments = null;
        }
    }

    /**
     * Reads slot i times 3 of the triplet list; returns "none" only when there are no attachments
     * at all.
     */
    private String getAttachmentName(int i) {
        String result = "none";
        if (attachments != null) {
            return (String) attachments.elementAt(i * 3);
        }
        else {
            return result;
        }
    }

    public final int getAttachmentCount() {
        if (attachments != null) {
            return attachments.size()/3;
        }
        else {
            return 0;
        }
    }

    /**
     * The argument order is switched on storage: u goes into slot 1 and t into slot 2 of the
     * triplet.
     */
    public final void addAttachment(String s, long t, long u) {
        if (attachments == null) {
            attachments = new Vector();
        }
        attachments.addElement(s);
        attachments.addElement(new Long(u));
        attachments.addElement(new Long(t));
    }

    public final void addBlankTo(boolean immediate) {
        addTo("", immediate);
    }

    public final void addBlankCc(boolean immediate) {
        addCc("", immediate);
    }

    /**
     * Works like addTo but for the Cc group, with the label only on the first Cc field; it shares
     * the same itemCount limit.
     */
    private void addCc(String value, boolean immediate) {
        if (itemCount < MailSettings.getMaxComposingAddresses()) {
            if (ccFields == null) {
                ccFields = new Vector();
                pendingItem = Alerts.createTextField(Messages.get(335), value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            else {
                pendingItem = Alerts.createTextField(null, value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            ccFields.addElement(pendingItem);
            itemCount += 1;
            if (!immediate) {
                pendingItem = null;
            }
        }
    }
    
    public final void addBlankBcc(boolean immediate) {
        addBcc("", immediate);
    }

    /**
     * Works like addTo but for the Bcc group, with the label only on the first Bcc field; it
     * shares the same itemCount limit.
     */
    private void addBcc(String value, boolean immediate) {
        if (itemCount < MailSettings.getMaxComposingAddresses()) {
            if (bccFields == null) {
                bccFields = new Vector();
                pendingItem = Alerts.createTextField(Messages.get(333), value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            else {
                pendingItem = Alerts.createTextField(null, value, 128, TextField.EMAILADDR);
                ((TextField)pendingItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
            bccFields.addElement(pendingItem);
            itemCount += 1;
            if (!immediate) {
                pendingItem = null;
            }
        }
    }
    
    /**
     * Writes the editor state back into the item; every save path calls it before commit.
     */
    private void saveToRecord() {
        StringBuffer temp = new StringBuffer();
        item.setField(1, subjectItem.getText());
        item.setAccount(app.account);

        // The same buffer is reused for the three address groups and emptied after each one, so
        // the joined text of one group does not leak into the next.
        Alerts.appendAll(temp, toFields);
        item.setField(4, Alerts.transform(temp.toString(), true));
        temp.delete(0, temp.length());
    
        Alerts.appendAll(temp, ccFields);
        item.setField(5, Alerts.transform(temp.toString(), true));
        temp.delete(0, temp.length());
    
        Alerts.appendAll(temp, bccFields);
        item.setField(6, Alerts.transform(temp.toString(), true));
        temp.delete(0, temp.length());

        // Field 3 gets the current timestamp on every save.
        item.setField(3, Alerts.timestamp());

        // Reset is called before the attachments are re-added from the editor's own list.
        item.reset();
        if (attachments != null) {
            int m = attachments.size();
            for (int i = 0; i < m; i += 3) {
                String s = (String)attachments.elementAt(i);
                Long a = (Long)attachments.elementAt(i + 1);
                Long b = (Long)attachments.elementAt(i + 2);
                if (s.startsWith("file://")) {
                    item.addFile(s, a.longValue());
                }
                else {
                    item.addAttachment(s, b.longValue(), a.longValue());
                }
            }
        }
        item.setField(10, bodyField.getString());
        // An empty body is replaced by the text of message 346.
        if (item.getField(10).length() == 0) {
            item.setField(10, Messages.get(346));
        }
        item.setValue(2, notesField.getString());

        item.setValue(1, accountName);
        switch (mode) {
            default: break;
            // Mode 4 empties fields 7, 8 and 9.
            case 4:
                item.setField(9, "");
                item.setField(7, "");
                item.setField(8, "");
                break;
            case 2:
            // Field 7 moves to field 8, and field 9 gets a prefix followed by it; the prefix is
            // the old field 9 if set, otherwise the old field 8. For example, 9 = "A" and 7 = "B"
            // gives 8 = "B", 7 = "" and 9 = "A B"; with 9 and 8 both empty, 9 becomes "B".
            case 3:
                String k = item.getField(7).trim();
                String o = item.getField(9).trim();
                String m1 = item.getField(8).trim();
                item.setField(8, k);
                item.setField(7, "");
                String n = "";
                if (o.length() > 0) {
                    n = o + " " + k;
                }
                else {
                    if (m1.length() > 0) {
                        n = m1 + " " + k;
                    }
                    else {
                        if (k.length() > 0) {
                            n = k;
                        }
                    }
                }
                item.setField(9, n);
                break;
        }
    }

    public final void sendMessage() {
        saveToRecord();
        FolderList target = app.folderList;
        // Sending targets special folder 0, while saveDraft and queueMessage target special folder
        // 1.
        FolderList f = new FolderList(FolderList.specialBase + 0, app.store);

        // When the open folder list is the target folder, that open instance is used, and commit
        // stores a copy of the item in it.
        boolean same = target != null && f.folderIndex == target.folderIndex;
        // Only in mode 1, and only when the item goes to a folder other than the open one, does it
        // get a fresh id from MailSettings.nextId.
        if (!same && mode == 1) {
            item.itemId = MailSettings.nextId();
        }
        commit(same ? target : f, same);
    
        // The alert is shown after commit returns, so it appears even if storing failed, because
        // commit only prints exceptions.
        Alert pleaseWait = Alerts.createAlert(Messages.get(17), 1500);
        app.display.showAlert(pleaseWait);
    }

    public final void saveDraft() {
        saveToRecord();

        FolderList target = app.folderList;
        FolderList f = new FolderList(FolderList.specialBase + 1, app.store);
        boolean same = target != null && f.folderIndex == target.folderIndex;

        if (!same && mode == 1) {
            item.itemId = MailSettings.nextId();
        }
        commit(same ? target : f, same);

        // update the mail
        app.editedItem = item;
    }

    /**
     * Uses the same folder as saveDraft, special folder 1, and differs from it only in showing
     * message 59 instead of recording editedItem.
     */
    public final void queueMessage() {
        saveToRecord();

        FolderList target = app.folderList;
        FolderList f = new FolderList(FolderList.specialBase + 1, app.store);

        boolean same = target != null && f.folderIndex == target.folderIndex;
        if (!same && mode == 1) {
            item.itemId = MailSettings.nextId();
        }
        commit(same ? target : f, same);

        Alert pleaseWait = Alerts.createAlert(Messages.get(59), 1500);
        app.display.showAlert(pleaseWait);
    }
    
    /**
     * Storage errors are printed and not thrown, so callers carry on whether or not the item was
     * stored.
     */
    private void commit(FolderList folder, boolean replace) {
        if (replace) {
            try {
                item.prepare();
                // When the target is the open folder, a copy of the item is added to it, not the
                // editor's own instance.
                folder.addItem(item.copy());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    // The streams are closed in finally so they are released even when prepare or
                    // addItem throws.
                    folder.closeStreams();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            try {
                item.prepare();
                folder.addItem(item);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    folder.closeStreams();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    
        if (menuState != null) {
            switch (mode) {
            case 2:
            case 3:
            case 4:
                // Both flags are cleared first, so only one of them is set afterwards: 32 for
                // modes 2 and 3, and 64 for mode 4.
                menuState.clearFlags(32);
                menuState.clearFlags(64);
                switch (mode) {
                    case 2:
                    case 3: 
                        menuState.addFlags(32);
                        break;
                    case 4:
                        menuState.addFlags(64);
                        break;
                }
                try {
                    FolderList owner = app.folderList;
                    // The flagged entry is stored in the open folder list, or in the target folder
                    // if none is open.
                    if (owner == null) {
                        owner = folder;
                    }
                    owner.addItem(menuState);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }
    
    /**
     * Skips the insert when the item already sits at that index, so running layoutForm again does
     * not duplicate items in place; an index past the end appends.
     */
    private static void insertItem(Form form, int index, Item item) {
        if (index < form.size()) {
            if (form.get(index) != item) {
                form.insert(index, item);
            }
        }
        else {
            form.append(item);
        }
    }
    
    /**
     * Deletes only the first match; if the item is not on the form, nothing changes.
     */
    private static void removeItem(Form form, Item item) {
        for (int i = 0, L = form.size(); i < L; i += 1) {
            if (form.get(i) == item) {
                form.delete(i);
                return;
            }
        }
    }
    
    /**
     * Lay out the editor items on the form.
     */
    private void layoutForm(Form form) {
        // The layout always starts from slot 0. The order is subject, To, Cc, Bcc, body,
        // attachments, priority, then notes.
        int index = form.size();
        index = 0;

        subjectItem.setText(app.account.displayName);
        insertItem(form, index++, subjectItem);
    
        for (int i = 0, L = toFields.size(); i < L; i += 1) {
            insertItem(form, index++, (Item)toFields.elementAt(i));
        }
        // The address count is recomputed from the vectors here, because fields may have been
        // added since the last layout.
        itemCount = toFields.size();
    
        if (ccFields != null) {
            for (int i = 0, L = ccFields.size(); i < L; i += 1) {
                insertItem(form, index++, (Item)ccFields.elementAt(i));
            }
            itemCount += ccFields.size();
        }
    
        if (bccFields != null) {
            for (int i = 0, L = bccFields.size(); i < L; i += 1) {
                insertItem(form, index++, (Item)bccFields.elementAt(i));
            }
            itemCount += bccFields.size();
        }
    
        insertItem(form, index++, bodyField);
    
        if (attachments != null) {
            String s = "";
            for (int i = 0, L = attachments.size(); i < L; i += 3) {
                String fn = (String)attachments.elementAt(i);
                s += Alerts.formatAddress(Alerts.toDisplay(fn));
                // The test i < L - 3 puts a comma after every name except the last. With two
                // attachments, L = 6: at i = 0 a comma is added, and at i = 3 it is not.
                if (i < L - 2 - 1) {
                    s += ", ";
                }
            }
            if (attachmentsItem == null) {
                attachmentsItem = new StringItem(Messages.get(295), s);
            }
            else {
                attachmentsItem.setText(s);
            }
            insertItem(form, index++, attachmentsItem);
        }
        else {
            // With no attachments, a summary item left over from an earlier layout is taken off
            // the form.
            removeItem(form, attachmentsItem);
        }
        if (priorityItem != null) {
            insertItem(form, index++, priorityItem);
        }
        insertItem(form, index, notesField);
    }
    
    /**
     * Commands are created and added, and the listener set, only when add is true. On later calls
     * Reload and Count are removed first and then added back only if they still apply, so they
     * follow the current account count and attachment state.
     */
    private void attachCommands(Form f, CommandDispatcher2 l, boolean add) {
        if (add) {
            l.cmdCancel = CommandDispatcher2.getOrCreateCommand(l.cmdCancel, Messages.get(149), Command.BACK, 0);
            l.cmdFilter = CommandDispatcher2.getOrCreateCommand(l.cmdFilter, Messages.get(354), Command.OK, 0);
            l.cmdSort = CommandDispatcher2.getOrCreateCommand(l.cmdSort, Messages.get(183), Command.OK, 1);
            l.cmdDeselectAll = CommandDispatcher2.getOrCreateCommand(l.cmdDeselectAll, Messages.get(147), Command.OK, 2);
            l.cmdDetails = CommandDispatcher2.getOrCreateCommand(l.cmdDetails, Messages.get(144), Command.OK, 3);
            l.cmdInvert = CommandDispatcher2.getOrCreateCommand(l.cmdInvert, Messages.get(145), Command.OK, 4);
            l.cmdPick = CommandDispatcher2.getOrCreateCommand(l.cmdPick, Messages.get(177), Command.OK, 5);
            l.cmdReload = CommandDispatcher2.getOrCreateCommand(l.cmdReload, Messages.get(148), Command.OK, 6);
            l.cmdCount = CommandDispatcher2.getOrCreateCommand(l.cmdCount, Messages.get(169), Command.OK, 7);
            l.cmdSelect = CommandDispatcher2.getOrCreateCommand(l.cmdSelect, Messages.get(163), Command.OK, 8);
            l.cmdRenameItem = CommandDispatcher2.getOrCreateCommand(l.cmdRenameItem, Messages.get(175), Command.OK, 9);

            f.addCommand(l.cmdCancel);
            f.addCommand(l.cmdFilter);
            f.addCommand(l.cmdSort);
            f.addCommand(l.cmdDeselectAll);
            f.addCommand(l.cmdDetails);
            f.addCommand(l.cmdInvert);
            f.addCommand(l.cmdPick);
            f.addCommand(l.cmdSelect);
            f.addCommand(l.cmdRenameItem);
            f.setCommandListener(l);
        }
        else {
            f.removeCommand(l.cmdReload);
            f.removeCommand(l.cmdCount);
        }
        // Three commands are removed while the address count is at the limit.
        if (itemCount >= MailSettings.getMaxComposingAddresses()) {
            f.removeCommand(l.cmdSort);
            f.removeCommand(l.cmdDeselectAll);
            f.removeCommand(l.cmdInvert);
        }
        if (app.store.accountCount > 1) {
            f.addCommand(l.cmdReload);
        }
        if (attachments != null) {
            f.addCommand(l.cmdCount);
        }
    }
    
    /**
     * Returns true only for action 18 and, for 1604 and 1605, whatever the file browser returns;
     * every other code gives false.
     */
    public final boolean handleCommand(int action, boolean b, Object[] args) {
        boolean q = false;
        Navigator display = app.display;
        CommandDispatcher2 l = app.commands;
        switch (action) {
        case 1600:
            picker = null;
            // Drops the file browser and asks for garbage collection before the form is rebuilt.
            System.gc();
            attachmentIndex = -1;
            /*
             * The form is kept between visits, so its commands are
             * only added when it is first created.
             */
            boolean add = false;
            if (form == null) {
                form = new Form(Messages.get(199));
                add = true;
            }
            layoutForm(form);
            attachCommands(form, l, add);
            // A field just added with immediate true is shown in place of the whole form, and then
            // cleared so the next visit shows the form.
            if (pendingItem != null) {
                display.show(pendingItem);
                pendingItem = null;
            }
            else {
                display.show(form);
            }
            break;
        case 1602:
            l.cmdNext = CommandDispatcher2.getOrCreateCommand(l.cmdNext, Messages.get(355), Command.OK, 0);
            l.cmdDismiss = CommandDispatcher2.getOrCreateCommand(l.cmdDismiss, Messages.get(350), Command.BACK, 0);
            javax.microedition.lcdui.Alert area1;
            // Dialog for message 65, wired to the dismiss and next commands.
            area1 = Alerts.createDialog(Messages.get(65), l, l.cmdDismiss, l.cmdNext);
            display.show(area1);
            break;
        case 1603:
            l.cmdBack = CommandDispatcher2.getOrCreateCommand(l.cmdBack, Messages.get(347), Command.BACK, 0);
            l.cmdOk = CommandDispatcher2.getOrCreateCommand(l.cmdOk, Messages.get(351), Command.OK, 0);
            javax.microedition.lcdui.TextBox area3;
            // Empty address entry box of up to 128 characters, starting in lower-case Latin input.
            area3 = Alerts.createTextBox(Messages.get(325), "", 128, TextField.EMAILADDR);
            ((TextBox)area3).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ((TextBox)area3).addCommand(l.cmdBack);
            ((TextBox)area3).addCommand(l.cmdOk);
            ((TextBox)area3).setCommandListener(l);
            display.show(area3);
            break;
        case 1606:
            // args[0] must be an Integer index of an attachment; it is stored so a later
            // removeAttachment knows which triplet to drop, and without args nothing happens.
            if (args != null) {
                attachmentIndex = ((Integer)args[0]).intValue();
                l.cmdOk = CommandDispatcher2.getOrCreateCommand(l.cmdOk, Messages.get(351), Command.OK, 0);
                l.cmdClose = CommandDispatcher2.getOrCreateCommand(l.cmdClose, Messages.get(348), Command.BACK, 0);
                String[] specs = {
                    Alerts.toDisplay(getAttachmentName(attachmentIndex))
                };
                javax.microedition.lcdui.Alert area7;
                area7 = Alerts.createDialog(Messages.format(63, specs), l, l.cmdOk, l.cmdClose);
                display.show(area7);
            }
            break;
        case 1607:
            {
                l.cmdBack = CommandDispatcher2.getOrCreateCommand(l.cmdBack, Messages.get(347), Command.BACK, 0);
                List list = new List(Messages.get(252), List.IMPLICIT);
                // Lists each attachment by its display name, in stored order.
                for (int n = getAttachmentCount(), j = 0; j < n; j += 1) {
                    String fn = Alerts.toDisplay(getAttachmentName(j));
                    list.append(fn, null);
                }
                list.addCommand(l.cmdBack);
                list.setCommandListener(l);
                display.show(list);
            }
            break;
        case 1601:
            l.cmdBack = CommandDispatcher2.getOrCreateCommand(l.cmdBack, Messages.get(347), Command.BACK, 0);
            String[] e = new String[] {
                Messages.get(260), Messages.get(270), Messages.get(266)
            };
            List priorityList = Alerts.createList(Messages.get(249), e, new Image[e.length], l, l.cmdBack);
            // List positions 0 to 2 match the priority values of setPriority (high, normal, low),
            // so the current priority is preselected.
            priorityList.setSelectedIndex(item.getPriority(), true);
            display.show(priorityList);
            break;
        case 1604:
        case 1605:
            // The browser is kept between calls and is only dropped by action 1600.
            if (picker == null) {
                picker = new FileBrowser(app, (byte) 1);
            }
            return picker.handleCommand(action);
        case 18:
            // Assumes the form was already built by action 1600; it lays out again without adding
            // the fixed commands a second time.
            layoutForm(form);
            attachCommands(form, l, false);
            if (pendingItem != null) {
                display.show(pendingItem);
                pendingItem = null;
            }
            else {
                display.show(form);
            }
            q = true;
            break;
        }
        return q;
    }
}
