/*
 * Holds the state of a message being composed as LCDUI items and moves it between a MessageData
 * record, a Form and a folder store. The constructor calls load, which copies header fields,
 * attachment details and body from the record into TextFields, StringItems and an attachment
 * vector, without building any Form. Command 1600 in handleCommand creates the Form once, and
 * fillForm and setupCommands lay out the items and commands on each refresh. saveFieldsToRecord
 * copies the widgets back into the record, and save, send and sendWithAlert then write it through
 * commitRecord into one of two special folders. The mode field, set from outside, decides message
 * ids, header rewriting and action-mask flags on save.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.ClientController;
import com.nokia.mid.appl.emcl4.CommandFactory;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.data.DisplayConfig;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MessageData;

/**
 * Form-based editor for composing a message.
 */

public final class MessageEditor
{


    // Form whose title and fields are Items.
    
    private Form editForm = null;
    /**
     * Its label is Strings.get(302) and load fills it from header field 1, but fillForm overwrites
     * its text with the account's sender name, and saveFieldsToRecord writes that text back to
     * field 1.
     */
    private StringItem titleItem;
    
    /**
     * Each vector holds TextFields in display order. A vector stays null until its first field is
     * added, and only that first field carries a label.
     */
    private Vector toFields, ccFields, bccFields; 
    
    private TextField subjectField; 
    
    /**
     * The vector is either null or holds a whole number of three-element tuples, at least one.
     * removeAttachment sets it back to null when it empties, and isBlank, fillForm and
     * setupCommands treat null as having no attachments.
     */
    private Vector attachmentList; // Vector of information about attachments. For each item
    // there is a 3-tuple in this vector comprised of
    // 0) attachment filename
    // 1) attachment size
    // 2) attachment position 
    
    private StringItem attachmentsItem; 
    /**
     * Created only when a high or low priority is loaded, or when setPriority is called with bInit
     * true. fillForm places it only when it is non-null.
     */
    private StringItem priorityItem;
    private TextField bodyField;
    /**
     * Set by the add methods only when bInit is true. handleCommand scrolls to it with showItem
     * and then clears it, so the next refresh shows the form from the top.
     */
    private Item lastAddedItem;
    
    private MessageData record;
    /**
     * May be null, and commitRecord then skips the flag update.
     */
    private ActionMask commandMask;
    
    /**
     * Created lazily for commands 1604 and 1605, and dropped each time the editor is opened with
     * 1600.
     */
    public CommandSet commandSet;
    /**
     * Holds an attachment number, not a vector slot, and -1 means no selection. Command 1606 sets
     * it and removeAttachment uses it.
     */
    private int selectedIndex;
    /**
     * Counts To, Cc and Bcc fields together against DisplayConfig.maxRecipientFields(). The add
     * methods increment it and fillForm recomputes it from the vector sizes.
     */
    private int fieldCount; // number of recipient fields
    
    /**
     * Starts at 5 in the constructor. On save, mode 1 gives a message a fresh id unless it goes
     * into the open folder. Modes 2 and 3 rewrite header fields 7 to 9, mode 4 clears them, and
     * modes 2 to 4 also update the action mask.
     */
    public int mode;
    private ClientController app;

    /**
     * Creates a new <code>MessageEditor</code> instance by loading in the
     * message data passed in.
     *
     * @param controller
     *            <code>ClientController</code>
     * @param msgData
     *            <code>MessageData</code>
     * @param ctlrdMask
     *            action mask
     */
    public MessageEditor(ClientController controller, MessageData msgData, ActionMask ctlrdMask)
    {
        app = controller;
        this.mode = 5;
        this.commandMask = ctlrdMask;
        // load builds every item but no Form. The Form is created later by command 1600.
        this.load(msgData);
    }

    public final boolean hasRecipients()
    {
        // Stops at the first non-empty field, checking To, then Cc, then Bcc. A field holding only
        // spaces counts as filled, because the length is not trimmed.
        return anyFilled(toFields) || anyFilled(ccFields) || anyFilled(bccFields);
    }

    public final boolean isBlank()
    {
        boolean recipientsBlank = !hasRecipients();
        boolean subjectBlank = subjectField.getString().length() == 0;
        boolean bodyBlank = bodyField.getString().length() == 0;
        // A null list is the only way this class records having no attachments (see
        // removeAttachment).
        boolean noAttachment = attachmentList == null;

        return (recipientsBlank && subjectBlank && bodyBlank && noAttachment);
    }
    
    /**
     * A null vector yields false. Elements are cast to TextField, so the recipient vectors must
     * hold only TextFields.
     */
    private static boolean anyFilled(Vector v)
    {
        boolean anyFilled = false;
        
        if (v != null)
        {
            int size = v.size();
            
            for (int i = 0; i < size; i++)
            {
                if ( ((TextField)v.elementAt(i)).getString().length() > 0 )
                {
                    anyFilled = true;
                    break;
                }
            }
        }
        
        return anyFilled;
    }

    public final void setTitle(String title)
    {
        // Writes text slot 1 of the record, the slot load fills with DisplayConfig.defaultTitle
        // when empty. This is not header field 1, which titleItem shows.
        record.setText(1, title);
    }

    /** Store the chosen priority (0 high, 1 normal, 2 low) in header fields 16 and 15. */
    public final void setPriority(int priority, boolean bInit)
    {
        String s = "";
        int id;
        
        // High and low force bInit to true, so the priority line appears on the form even during
        // load. Normal shows it only if the caller passes true. Any other value sets no field and
        // leaves s empty.
        switch(priority)
        {
            case 0:
                record.setField(16, "1 (Highest)");
                record.setField(15, "High");
                bInit = true;
                id = 306;
                s = Strings.get(id);
                break;
                
            case 1:
                record.setField(16, "3 (Normal)");
                // Normal clears field 15, so an earlier High or Low does not remain in the record.
                record.setField(15, "");
                id = 317;
                s = Strings.get(id);
                break;
                
            case 2:
                record.setField(16, "5 (Lowest)");
                record.setField(15, "Low");
                bInit = true;
                id = 309;
                s = Strings.get(id);
                break;
            default:
        }
        
        if (bInit)
        {
            // Reusing the same StringItem keeps it matched by reference when fillForm places it
            // again.
            if (priorityItem == null)
            {
                priorityItem = new StringItem(Strings.get(304), s);
            }
            else
            {
                priorityItem.setText(s);
            }
        }
    }

    /** Load message data into the screen. */
    private void load(MessageData msgData)
    {
        // Save message data.
        this.record = msgData;

        // Update each of the fields. Then build strings & display them
        titleItem = new StringItem(Strings.get(302), this.record.getField(1));
        
        String s, sTo, sCc, sBcc;
        
        // Header fields 4, 5 and 6 hold the To, Cc and Bcc lists. Each is passed through
        // convertAddresses and split, and each address gets its own field.
        s = this.record.getField(4);
        sTo = Alerts.convertAddresses(s, true);
        String recList[] = null;
        
        // The To group gets a blank field when the header holds no addresses, so there is always
        // somewhere to type (within the recipient limit). Cc and Bcc get fields only when
        // addresses exist.
        if (((recList = Alerts.splitAddresses(sTo)) != null) && recList.length > 0)
        {
            for (int i = 0; i < recList.length; i++)
            {
                addRecipient(recList[i], false);
            }
        }
        else
        {
            addBlankRecipient(false);
        }

        s = this.record.getField(5);
        sCc = Alerts.convertAddresses(s, true);
        recList = Alerts.splitAddresses(sCc);
        
        // splitAddresses may return null, and the loop condition tests that before indexing.
        for (int i = 0; recList != null && i < recList.length; i++)
        {
            this.addCc(recList[i], false);
        }
        
        s = this.record.getField(6);
        sBcc = Alerts.convertAddresses(s, true);
        recList = Alerts.splitAddresses(sBcc);
        
        for (int i = 0; recList != null && i < recList.length; i++)
        {
            this.addBcc(recList[i], false);
        }
        

        // The subject comes from header field 10, with a 200-character limit passed to
        // createTextField.
        subjectField = Alerts.createTextField(Strings.get(338),this.record.getField(10), 200, TextField.ANY);

        // priority
        int priorityVal = this.record.getPriorityIndex();
        // Passing bInit false means a priority item is created here only for high or low.
        setPriority(priorityVal, false);

        // for each attachment, keep the filename, the position and the size;
        // the content itself is not loaded here.
        int numAttachments = this.record.attachmentCount;

        // Only name, position and size are kept for each attachment. saveFieldsToRecord rebuilds
        // the record's attachments from this list.
        if (numAttachments > 0)
        {
            for (int i = 0; i < numAttachments; i++)
            {
                this.addAttachment(this.record.getAttachmentName(i), this.record.getAttachmentPosition(i), this.record.getAttachmentSize(i));
            }
        }

        // An empty text slot 1 is filled with the default title at load time, before any save.
        if (this.record.getText(1).length() == 0)
        {
            this.record.setText(1, DisplayConfig.defaultTitle);
        }

        // body of message
        bodyField = Alerts.createTextField(Strings.get(336), this.record.getText(2),
                5000, TextField.ANY);
    }

    /** Add a filled-in 'To:' field to the message form. */
    public final void addRecipient(String sRecipient, boolean bInit)
    {
        // At the limit the call does nothing, so these methods never push fieldCount past
        // DisplayConfig.maxRecipientFields().
        if (fieldCount < DisplayConfig.maxRecipientFields())
        {
            // Only the first To field gets the label from Strings.get(339). Later ones have a null
            // label, so the group reads as one labelled block.
            if (toFields == null)
            {
                toFields = new Vector();
                // The new field uses a 128-character limit and the EMAILADDR constraint. The
                // lowercase Latin input mode is set on it next.
                lastAddedItem = Alerts.createTextField(Strings.get(339), sRecipient,
                        128, TextField.EMAILADDR);
            }
            else
            {
                lastAddedItem = Alerts.createTextField(null, sRecipient, 128, TextField.EMAILADDR);
            }
            
            
            ((TextField)lastAddedItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            toFields.addElement(lastAddedItem);
            fieldCount++;
            
            // With bInit false, as during load, nothing is remembered, so opening the editor does
            // not jump to the last loaded address.
            if (!bInit)
                lastAddedItem = null;
        }
    }


    /**
     * Remove the selectedIndexed attachment from the message.
     */
    public final void removeAttachment()
    {
        // Tuples are three elements wide, so attachment 1 starts at element 3. Three removals at
        // the same index take out name, size and position, because each removal shifts the rest
        // left. With selectedIndex -1, j is -3 and the block is skipped.
        int j = this.selectedIndex*3;
        
        if (j >= 0 && this.attachmentList != null && this.attachmentList.size() > j)
        {
            this.attachmentList.removeElementAt(j);
            this.attachmentList.removeElementAt(j);
            this.attachmentList.removeElementAt(j);
            // Clearing the selection makes a second call without a new selection do nothing.
            this.selectedIndex = -1;
        }
        
        if (this.attachmentList != null && this.attachmentList.size() == 0)
        {
            // Restores the rule that an empty list is stored as null.
            this.attachmentList = null;
        }
        
    }
    
    /**
     * @param index
     *            <code>int</code>
     * @return <code>String</code> -- attachment name at index
     */
    private String getAttachmentName (int index)
    {
        if (attachmentList != null)
        {
            // The name sits at the first slot of tuple index, for example element 6 for attachment
            // 2.
            return (String) attachmentList.elementAt(index*3);
        }
        else
        {
            return "none";
        }
        
    }
    
    /**
     * @return <code>int</code> -- Number of attachments
     */
    public final int getAttachmentCount()
    {
        if (attachmentList != null)
        {
            // Example: six elements give two attachments.
            return (attachmentList.size() / 3);
        }
        else {
            return 0;
        }
    }
    
    /**
     * Add attachment. We track the filename to be displayed on the screen,
     * the size of the content and its position in the data file.
     * @param name <code>String</code>
     * @param position <code>long</code>
     * @param size <code>long</code>
     */
    public final void addAttachment (String name, long position, long size)
    {
        // Parameters arrive as name, position, size but are stored as name, size, position to
        // match the tuple layout. Readers take size at offset 1 and position at offset 2.
        if (this.attachmentList == null)
            attachmentList = new Vector();

        attachmentList.addElement(name);
        // Sizes and positions are wrapped in Long because a Vector holds only objects.
        attachmentList.addElement(new Long(size));
        attachmentList.addElement(new Long(position));
    }

    /** Add a blank 'To:' field to the message form. */
    public final void addBlankRecipient(boolean bInit)
    {
        addRecipient("", bInit);
    }

    /** Add a blank 'Cc:' field to the message form. */
    public final void addBlankCc(boolean bInit)
    {
        addCc("", bInit);
    }

    /** Add a filled-in 'Cc:' field to the message form. */
    private void addCc(String recipient, boolean bInit)
    {
        // Uses the same limit and labelling as addRecipient, with Strings.get(337) as the label of
        // the first Cc field.
        if (fieldCount < DisplayConfig.maxRecipientFields())
        {
            if (ccFields == null)
            {
                ccFields = new Vector();
                lastAddedItem = Alerts.createTextField(Strings.get(337), recipient,
                128, TextField.EMAILADDR);
            }
            else
            {
                lastAddedItem = Alerts.createTextField(null, recipient, 128, TextField.EMAILADDR);
            }
            
            ((TextField)lastAddedItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ccFields.addElement(lastAddedItem);
            fieldCount++;
            
            if (!bInit)
                lastAddedItem = null;
        }
    }
    
    /** Add a blank 'Bcc:' field to the message form. */
    public final void addBlankBcc( boolean bInit)
    {
        addBcc("", bInit);
    }

    /**
     * Add a filled-in 'Bcc:' field to the message form.
     */
    private void addBcc(String recipient, boolean bInit)
    {
        // Uses the same limit and labelling as addRecipient, with Strings.get(335) as the label of
        // the first Bcc field.
        if (fieldCount < DisplayConfig.maxRecipientFields())
        {
            if (bccFields == null)
            {
                bccFields = new Vector();
                lastAddedItem = Alerts.createTextField(Strings.get(335), recipient,
                        128, TextField.EMAILADDR);
            }
            else
            {
                lastAddedItem = Alerts.createTextField(null, recipient, 128, TextField.EMAILADDR);
            }
            
            ((TextField)lastAddedItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            bccFields.addElement(lastAddedItem);
            fieldCount++;
            
            if (!bInit)
                lastAddedItem = null;
        }
    }

    /**
     * Copies every widget back into the record: title, account, recipients, date, attachments,
     * subject and body. It then rewrites fields 7 to 9 according to mode. save, send and
     * sendWithAlert each call it before storing.
     */
    private void saveFieldsToRecord()
    {
        
        StringBuffer sb = new StringBuffer();
        
        // titleItem holds the sender name placed there by fillForm, so field 1 receives it.
        this.record.setField(1, titleItem.getText());
        this.record.setAccount(app.account);

        // One StringBuffer is reused and emptied with delete before each list, so addresses do not
        // carry over between To, Cc and Bcc.
        Alerts.appendFieldValues(sb, toFields);
        this.record.setField(4, Alerts.convertAddresses(sb.toString(), true));
        
        sb.delete(0, sb.length());
        Alerts.appendFieldValues(sb, ccFields);
        this.record.setField(5, Alerts.convertAddresses(sb.toString(), true));
        
        sb.delete(0, sb.length());
        Alerts.appendFieldValues(sb, bccFields);
        this.record.setField(6, Alerts.convertAddresses(sb.toString(), true));
        sb.delete(0, sb.length());

        // Field 3 gets the current date on every save.
        this.record.setField(3, Alerts.currentDate());
        
        // The record's attachments are cleared and rebuilt from attachmentList, so removals made
        // in the editor reach the stored message.
        this.record.clearAttachments();

        if (attachmentList != null)
        {
            int size = attachmentList.size();

            for (int i = 0; i < size; i += 3)
            {
                String attachmentName = (String) attachmentList.elementAt(i);

                Long contentSize = (Long) attachmentList.elementAt(i + 1);
                Long contentPosition = (Long) attachmentList.elementAt(i + 2);

                if (attachmentName.startsWith("file://"))
                {
                    this.record.addFileAttachment(attachmentName, contentSize.longValue());
                }
                else
                {
                    this.record.addStoredAttachment(attachmentName, contentPosition.longValue(), contentSize.longValue());
                }
            }
        }

        this.record.setField(10, this.subjectField.getString());
        
        // An empty subject is replaced by Strings.get(348) in the record only. subjectField keeps
        // its empty text.
        if (this.record.getField(10).length() == 0)
        {
            this.record.setField(10, Strings.get(348));
        }
        
        this.record.setText(2, this.bodyField.getString());
    	
    	// Modes 2 and 3: trimmed field 7 moves to field 8 and field 7 is emptied. Field 9 becomes
    	// old field 9, else old field 8, followed by a space and the moved value. All three reads
    	// happen before the writes. Example: field 9 "A" and field 7 " b " give 9 = "A b", 8 =
    	// "b", 7 = "". If fields 7, 8 and 9 are all empty, field 9 ends up empty.
    	if ((mode == 2) || (mode == 3))
    	{
 		    String repl = (this.record.getField(7)).trim();
    		String ol = (this.record.getField(9)).trim();
	    	String name = (this.record.getField(8)).trim();
    	
        this.record.setField(8, repl);
        this.record.setField(7, "");
        String combined = "";
		    
        if (ol.length() > 0)
        {
          combined = ol + " " + repl;
        }
		    else if (name.length() > 0)
		    {
		      combined = name + " " + repl;
		    }
		    else if (repl.length() > 0)
		    {
		      combined = repl;
		    }
		    this.record.setField(9, combined);
        
    	}
    	else if (mode == 4)
    	{
    		// Mode 4 empties fields 7, 8 and 9.
    		this.record.setField(9, "");
	    	this.record.setField(7, "");
	    	this.record.setField(8, "");
    	}

    
    }


     /**
     * Save the fields of the editor to the current record and store it. If the
     * current folder is the target folder, the stored message is overwritten.
     */
    public final void save()
    {
        FolderList appMenu = null;

        this.saveFieldsToRecord();

        // save writes to special folder specialBase + 0.
        FolderList save = new FolderList(FolderList.specialBase + 0, app.store);
        appMenu = app.menu; // current menu

        boolean changeFolder = false;

        // If the target is the folder currently open, the open FolderList is reused and a copy of
        // the record is stored. Otherwise, in mode 1 only, the record gets a fresh id from
        // DisplayConfig.nextMessageId().
        if (appMenu != null && save.folderIndex == appMenu.folderIndex)
        {
            save = appMenu;
            changeFolder = true;
        }
        else if (this.mode == 1)
        {
            this.record.messageId = DisplayConfig.nextMessageId();
        }

        // On failure, commitRecord has already shown the error, so the confirmation alert is
        // skipped.
        if (!commitRecord(save, changeFolder))
        {
            return;
        }
        
        // Confirmation shown for 1500 ms.
        Alert saved = Alerts.createTimedAlert(Strings.get(17), 1500);
        app.display.showAlert(saved);


    }


    /**
     * Store the current record for sending and make it the controller's
     * current record.
     */
    public final void send()
    {
        FolderList appMenu = null;

        this.saveFieldsToRecord();
        // send targets special folder specialBase + 1, the same folder sendWithAlert uses.
        FolderList save = new FolderList(FolderList.specialBase + 1, app.store);
        appMenu = app.menu; // current menu
        boolean changeFolder = false;

        if (appMenu != null && save.folderIndex == appMenu.folderIndex)
        {
            save = appMenu;
            changeFolder = true;
        }
        else if (this.mode == 1)
        {
            this.record.messageId = DisplayConfig.nextMessageId();
        }

        // commitRecord shows any store error itself. The controller's current record is then set
        // to this record.
        commitRecord(save, changeFolder);
        
        app.currentRecord = this.record;
    }
    
    /**
     * Runs the same steps as send, but returns early on failure. On success it shows
     * Strings.get(60) for 1500 ms instead of setting app.currentRecord.
     */
    public final void sendWithAlert()
    {
        FolderList appMenu = null;

        this.saveFieldsToRecord();
        FolderList save = new FolderList(FolderList.specialBase + 1, app.store);
        appMenu = app.menu; // current menu
        boolean changeFolder = false;

        if (appMenu != null && save.folderIndex == appMenu.folderIndex)
        {
            save = appMenu;
            changeFolder = true;
        }
        else if (this.mode == 1)
        {
            this.record.messageId = DisplayConfig.nextMessageId();
        }

        if (!commitRecord(save, changeFolder))
        {
            return;
        }
        
        Alert sent = Alerts.createTimedAlert(Strings.get(60), 1500);
        app.display.showAlert(sent);
    }

    /**
     * Write the current record to the folder. When the message is already
     * stored in that folder, the previous version is overwritten. Afterwards
     * the action mask is updated for modes 2, 3 and 4.
     *
     * @param save <code>FolderList</code>
     * @param changeFolder <code>boolean</code>
     * @return false if the store failed, after the error is shown
     */
    private boolean commitRecord(FolderList save, boolean changeFolder)
    {
        // A failed store is shown as an error and ends here, before the action-mask update.
        try
        {
            // When the target is the open folder, a copy made by record.copy() is stored rather
            // than the editor's instance. prepareForSave runs on the editor's record in both
            // branches before writing.
            if (changeFolder)
            {
                record.prepareForSave();
                save.saveItem(record.copy());
            }
            else
            {
                record.prepareForSave();
                save.saveItem(record);
            }
        }
        catch (Exception e)
        {
            // Any exception from preparing or storing ends the commit. Its text is shown in an
            // alert with no timeout and false is returned.
            e.printStackTrace();
            app.display.showAlert(Alerts.errorAlert(e.toString(), Alert.FOREVER));
            return false;
        }
        finally
        {
            // Streams are closed whether or not the store succeeded. A failure while closing is
            // only printed and does not change the result.
            try
            {
                save.closeStreams();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Bits 32 and 64 are handled as a pair: both are cleared, then 32 is set for modes 2 and 3
        // and 64 for mode 4.
        if ((this.commandMask != null) && (mode == 2 || mode == 3 || mode == 4) )
        {
        	this.commandMask.clear(32);
            this.commandMask.clear(64);

            if (mode == 2 || mode == 3)
            {
              this.commandMask.set(32);
            }
            else if (mode == 4)
            {
              this.commandMask.set(64);
            }

            try
            {
                // The mask goes to the open menu when there is one, otherwise to the folder just
                // written. Errors here are printed and the commit still returns true.
                if (app.menu != null)
                {
                    app.menu.saveMask(this.commandMask);
                }
                else
                {
                    save.saveMask(this.commandMask);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Ensures that <code>Item</code> <code>b</code> is the <code>nth</code>
     * item of <code>f</code>. If the form is already sized for the item,
     * insertion is done, otherwise an append operation is performed.
     * @param f <code>Form</code>
     * @param n <code>int</code>
     * @param b <code>Item</code>
     */
    private static void insertItem (Form f, int n, Item b)
    {
        // If the item is already at position n nothing changes, which lets fillForm run
        // repeatedly. Example: with three items and n = 5 the item is appended at position 3, so
        // callers place items in ascending index order.
        if (n < f.size() )
        {
        	if (f.get(n) != b)
        		f.insert(n, b);
        }
        else
        {
            f.append(b);
        }
    }
    
    /**
     * Find <code>Item</code> <code>b</code> in <code>Form</code>
     * <code>f</code>, and remove it.
     * @param f <code>Form</code>
     * @param b <code>Item</code>
     */
     private static void removeItem (Form f, Item b)
     {
     	// Compares by reference and deletes only the first match.
     	for (int i = 0, n = f.size(); i<n; i++)
     	{
     		if (f.get(i) == b)
     		{
     			f.delete(i);
     			break;
     		}
     	}
     }
    
    /**
     * Populate <code>editForm</code> with the fields.
     */
    private void fillForm(Form editForm)
    {
        // Places items in this order: title, To, Cc, Bcc, subject, attachments line, priority
        // line, body. index tracks the next position, so each insertItem call puts its item right
        // after the previous one.
        int index = 0;
        editForm.size();

        // The title line shows the account's sender name, which saveFieldsToRecord later stores in
        // field 1.
        titleItem.setText(app.account.senderName);
        
        insertItem(editForm, index, titleItem);
        index++;

        for (int i = 0; i < toFields.size(); i++)
        {
            insertItem(editForm, index, (Item) toFields.elementAt(i));
            index++;
        }
        
        // fieldCount is recomputed from the vectors so the recipient limit matches what the form
        // holds.
        fieldCount = toFields.size();
        
        if (ccFields != null)
        {
            for (int i = 0; i < ccFields.size(); i++)
            {
                insertItem(editForm, index, (Item) ccFields.elementAt(i));
                index++;
            }
            fieldCount += ccFields.size();
        }
        
        if (bccFields != null)
        {
            for (int i = 0; i < bccFields.size(); i++)
            {
                insertItem(editForm, index, (Item)bccFields.elementAt(i));
                index++;
            }
            fieldCount += bccFields.size();
        }

        insertItem(editForm, index, subjectField);
        index++;

        if (attachmentList != null)
        {
            String names = "";
            int numAttachments = attachmentList.size();

            // build the list of attachments
            for (int i = 0; i < numAttachments; i += 3)
            {
                String attachmentName = (String) attachmentList.elementAt(i);
                names += Alerts.truncate(Alerts.displayName(attachmentName));

                // A comma follows every name except the last. With two attachments numAttachments
                // is 6: at i = 0 the test 0 < 3 passes, and at i = 3 the test 3 < 3 fails.
                if (i < (numAttachments - 2 - 1) )
                {
                    names += ", ";
                }
            }

            // The StringItem is reused so insertItem finds the same object at its position on
            // later refreshes.
            if (attachmentsItem == null)
            {
                attachmentsItem = new StringItem(Strings.get(297), names);
            }
            else
            {
                attachmentsItem.setText(names);
            }

            insertItem(editForm, index, attachmentsItem);
            index++;
        }
        else
        {
            // With no attachments left, the attachments line is taken off the form.
            removeItem(editForm, attachmentsItem);
        }

        if (priorityItem != null)
        {
            insertItem(editForm, index, priorityItem);
            index++;
        }
        
        insertItem(editForm, index, bodyField);
        index++;
    }

    /**
     * Adds the editor commands to a <code>Form</code>.
     * 
     * @param editForm <code>Form</code>
     * @param cf <code>CommandFactory</code>
     */
    private void setupCommands(Form editForm, CommandFactory cf, boolean bFirst)
    {
        // On first setup each command is created through CommandFactory, most are added to the
        // form, and the factory becomes the listener. Attach and attachments are only created here
        // and are added by the conditions below.
        if (bFirst)
        {
            cf.sendCommand = CommandFactory.createCommand(cf.sendCommand, Strings.get(150), 2, 0);
            cf.optionsCommand = CommandFactory.createCommand(cf.optionsCommand, Strings.get(356), 4, 0);
            
            cf.addToCommand = CommandFactory.createCommand(cf.addToCommand, Strings.get(184), 4, 1);
            cf.addCcCommand = CommandFactory.createCommand(cf.addCcCommand, Strings.get(148), 4, 2);
            cf.addBccCommand = CommandFactory.createCommand(cf.addBccCommand, Strings.get(145), 4, 3);
            cf.insertCommand = CommandFactory.createCommand(cf.insertCommand, Strings.get(146), 4, 4);
            cf.detailsCommand = CommandFactory.createCommand(cf.detailsCommand, Strings.get(178), 4, 5);
            cf.attachCommand = CommandFactory.createCommand(cf.attachCommand, Strings.get(149), 4, 6);
            cf.attachmentsCommand = CommandFactory.createCommand(cf.attachmentsCommand, Strings.get(170), 4, 7);
            cf.priorityCommand = CommandFactory.createCommand(cf.priorityCommand, Strings.get(164), 4, 8);
            cf.formatCommand = CommandFactory.createCommand(cf.formatCommand, Strings.get(176), 4, 9);

            editForm.addCommand(cf.sendCommand);
            editForm.addCommand(cf.optionsCommand);
            editForm.addCommand(cf.addToCommand);
            editForm.addCommand(cf.addCcCommand);
            editForm.addCommand(cf.addBccCommand);
            editForm.addCommand(cf.insertCommand);
            editForm.addCommand(cf.detailsCommand);
            editForm.addCommand(cf.priorityCommand);
            editForm.addCommand(cf.formatCommand);

            editForm.setCommandListener(cf);
        }
        else
        {
            // On later refreshes these two are removed so the checks below add them back only
            // while their conditions hold.
            editForm.removeCommand(cf.attachCommand);
            editForm.removeCommand(cf.attachmentsCommand);
        }

        // At the recipient limit the add-To, add-Cc, add-Bcc and insert commands are taken off the
        // form.
        if (fieldCount >= DisplayConfig.maxRecipientFields())
        {
            editForm.removeCommand(cf.addToCommand);
            editForm.removeCommand(cf.addCcCommand);
            editForm.removeCommand(cf.addBccCommand);
            editForm.removeCommand(cf.insertCommand);
        }


        // Attach is offered only when the store holds more than one item.
        if (app.store.itemCount > 1)
        {
            editForm.addCommand(cf.attachCommand);
        }

        // The attachments command appears only while attachmentList is non-null.
        if (attachmentList != null)
        {
            editForm.addCommand(cf.attachmentsCommand);
        }
        
    }

    /**
     * Handles the commands for the regular message editor.
     *
     * @param command     <code>int</code>
     * @param bReturn <code>boolean</code>
     * @param args        <code>Object[]</code>
     * @return <code>boolean</code>
     */
    public final boolean handleCommand(int command, boolean bReturn, Object[] args)
    {
        
        Navigator display = app.display;
        CommandFactory cf = app.commands;
        boolean handled = false;
        // Returns true only for command 18, and for 1604 or 1605 when CommandSet handles them. The
        // other cases show their screen and return false.
        switch (command)
        {
            // Command 18 refreshes the form without creating commands again. It uses editForm, so
            // command 1600 must have run first.
            case 18:
                fillForm(editForm);
                setupCommands(editForm, cf, false);
                
                if (lastAddedItem != null)
                {
                    app.display.showItem(lastAddedItem);
                    lastAddedItem = null;
                }
                else
                {
                    app.display.show(editForm);
                }
                
                handled = true;
                break;
            // Command 1600 opens the editor. It drops any CommandSet, clears the attachment
            // selection and creates the Form only once, so bFirst is true on that first call
            // alone.
            case 1600:
                commandSet = null;
                System.gc();
                
                selectedIndex = -1;
                
                boolean bFirst = false;

                if (editForm == null)
                {
                    editForm = new Form(Strings.get(200));
                    bFirst = true;
                }
                
                fillForm(editForm);
                setupCommands(editForm, cf, bFirst);
                
                // If a field was just added with bInit true, the display moves to it. Otherwise
                // the whole form is shown.
                if (lastAddedItem != null)
                {
                    app.display.showItem(lastAddedItem);
                    lastAddedItem = null;
                }
                else
                {
                    app.display.show(editForm);
                }
                break;
            // Priority picker with three choices and an array of null images. The record's current
            // priority index is preselected.
            case 1601:
            {
                cf.backCommand = CommandFactory.createCommand(cf.backCommand, Strings.get(349),
                2, 0);

                String choices[] =
                    {
                        Strings.get(262), Strings.get(272),
                        Strings.get(268)
                    };

                Image images[] = new Image[choices.length];
                List l = Alerts.createList(Strings.get(251), choices, images, cf, cf.backCommand);
                l.setSelectedIndex(this.record.getPriorityIndex(), true);

                display.show(l);
                break;
            }
            // Shows a dialog with Strings.get(66), and the factory handles its reject and accept
            // commands.
            case 1602:
            	cf.acceptCommand = CommandFactory.createCommand(cf.acceptCommand, Strings.get(357),
            	    4, 0);
                cf.rejectCommand = CommandFactory.createCommand(cf.rejectCommand, Strings.get(352),
                    2, 0);                    

                display.show(Alerts.createDialog(Strings.get(66), cf, cf.rejectCommand, cf.acceptCommand));
                break;
            // Opens an empty text box for one address (128 characters, EMAILADDR, lowercase Latin
            // input), with Back and OK handled by the factory.
            case 1603:

                cf.backCommand = CommandFactory.createCommand(cf.backCommand, Strings.get(349),
                    2, 0);
                cf.okCommand = CommandFactory.createCommand(cf.okCommand, Strings.get(353),
                    4, 0);

                TextBox tb = Alerts.createTextBox(Strings.get(327),
                "", 128, TextField.EMAILADDR);
                tb.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                tb.addCommand(cf.backCommand);
                tb.addCommand(cf.okCommand);
                tb.setCommandListener(cf);

                display.show(tb);
                break;
            // args[0] must be an Integer attachment index. It is kept in selectedIndex so
            // removeAttachment can act on it after the dialog. Null args do nothing.
            case 1606:
                if (args != null)
                {
                    selectedIndex = ((Integer) args[0]).intValue();

                    cf.okCommand = CommandFactory.createCommand(cf.okCommand, Strings.get(353),
                        4, 0);

                    cf.cancelCommand = CommandFactory.createCommand(cf.cancelCommand, Strings.get(350),
                    2, 0);
                    
                    String name = Alerts.displayName(getAttachmentName(selectedIndex));
                    String sDialog = Strings.format(64, new String[]
                    {
                        name
                    });
                    display.show(Alerts.createDialog(sDialog, cf, cf.okCommand,
                    cf.cancelCommand));
                }
                break;
            // Lists attachment display names in stored order, so list position i is attachment i.
            case 1607:
            {
                cf.backCommand = CommandFactory.createCommand(cf.backCommand, Strings.get(349),
                2, 0);
                List l = new List(Strings.get(254), List.IMPLICIT);
                int numItems = getAttachmentCount();

                for (int i = 0; i < numItems; i++)
                {
                    String name = getAttachmentName(i);
                    name = Alerts.displayName(name);
                    l.append(name, null);
                }

                l.addCommand(cf.backCommand);
                l.setCommandListener(cf);
                display.show(l);

                break;
            }
            default:
        }
        // Commands 1604 and 1605 go to a CommandSet created here with byte 1 and kept until 1600
        // clears it.
        if (command == 1604 || command == 1605)
        {
            if (commandSet == null)
            {
                commandSet = new CommandSet(app, (byte) 1);
            }
            handled = commandSet.processCommand(command);
        }
        return handled;
    }
}
