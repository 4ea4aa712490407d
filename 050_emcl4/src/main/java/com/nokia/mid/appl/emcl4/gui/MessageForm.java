/*
 * Runs the compose screen for an e-mail message. loadMessage copies a Message's headers,
 * addresses, attachments and body into LCDUI items kept in fields. populateForm lays those items
 * onto a Form in a fixed order, and copyFieldsToMessage writes them back before send, saveDraft or
 * sendLater stores the message in a system folder. Attachments are held as a flat Vector of path,
 * last-modified and size triples, and every address field counts against one shared cap from
 * SettingsStore. handleCommand dispatches numeric command codes that show the form, the priority
 * list, queries and the attachment list.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The graphical user interface class of the "Write New Message" feature.
 */
public final class MessageForm
{
	/**
	 * Created on the first 1600 command and reused afterwards; populateForm and setupCommands work
	 * on this same instance each time.
	 */
	private Form form = null;
	
	private StringItem titleItem;
	/**
	 * Each of the three address vectors holds one TextField per address and stays null until its
	 * first field is added; only that first field gets a label.
	 */
	private Vector toAddresses;
	private Vector ccAddresses;
	private Vector bccAddresses;
	private TextField subjectField;
	/**
	 * Flat triples of path, Long last-modified and Long size, so attachment n starts at element
	 * n*3. Null means no attachments: isBlank and setupCommands test for null, and
	 * removeSelectedAttachment nulls the vector once it is empty.
	 */
	private Vector attachments;
	private StringItem attachmentsItem;
	private StringItem priorityItem;
	private TextField bodyField;
	/**
	 * Field to focus the next time the form is shown. It is set only by an add call with
	 * returnObject true, and handleCommand clears it after focusing.
	 */
	private Item lastItem;
	
	private com.nokia.mid.appl.emcl4.data.Message message;
	
	/**
	 * Message entry whose flags are rewritten after a successful save in reply or forward mode;
	 * may be null.
	 */
	private MessageItem listener;
	
	public FormCommandHandler commandHandler;
	
	/**
	 * Attachment index chosen through command 1606, or -1 for none. removeSelectedAttachment
	 * multiplies it by 3 to find the triple.
	 */
	private int selectedAttachment;
	/**
	 * Number of address fields across To, Cc and Bcc, checked against
	 * SettingsStore.getMaxComposingAddresses. The add methods increment it and populateForm
	 * recounts it from the vectors.
	 */
	private int itemCount;
	
	/** Defines message priority: Highest  */
	public static final int PRIORITY_HIGHEST = 0;
	/** Defines message priority: Normal */
	public static final int PRIORITY_NORMAL = 1;
	/** Defines message priority: Lowest */
	public static final int PRIORITY_LOWEST = 2;
	
	/** Defines shown form mode: new message */
	public static final int MODE_NEW = 1;
	/** Defines shown form mode: reply to message */
	public static final int MODE_REPLY = 2;
	/** Defines shown form mode: reply all to message */
	public static final int MODE_REPLY_ALL = 3;
	/** Defines shown form mode: forwarding a message */
	public static final int MODE_FORWARD = 4;
	/** Defines shown form mode: editing a draft message */
	public static final int MODE_DRAFT = 5;

	/**
	 * Starts as MODE_DRAFT and is public for callers to change. It decides header threading in
	 * copyFieldsToMessage, new sequence ids for MODE_NEW, and listener flags in saveMessage.
	 */
	public int mode;
	private com.nokia.mid.appl.emcl4.ActionController app;
	
	/**
	 * All form items are built here through loadMessage. The form itself is only built later, by
	 * command 1600.
	 */
	public MessageForm(com.nokia.mid.appl.emcl4.ActionController app, com.nokia.mid.appl.emcl4.data.Message document, MessageItem listener)
	{
		this.app = app;
		mode = MODE_DRAFT;
		
		this.listener = listener;
		
		loadMessage(document);
	}
	
	/**
	 * Query whether the message has any recipients (to, cc or bcc) defined.
	 * 
	 * @return True if the message has at least one recipient; false if there are none.
	 */
	public final boolean hasRecipients()
	{
		// A recipient counts only if its field holds text, so a form holding just the blank To
		// field has no recipients.
		return hasText(toAddresses) || hasText(ccAddresses) || hasText(bccAddresses);
	}
	
	/**
	 * Check whether anything has been entered in the form: subject, recipients, body, or attachments.
	 * 
	 * @return true if the form is completely blank; false if anything has been entered.
	 */
	public final boolean isBlank()
	{
		// Attachments are judged only by the vector being null, while the three text checks read
		// the live field contents.
		boolean noRecipients = !hasRecipients(),
		noSubject = subjectField.getString().length() == 0,
		noBody = bodyField.getString().length() == 0,
		noAttachments = (attachments == null);
		
		if (noRecipients && noSubject && noBody && noAttachments)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Counts non-empty fields and returns true for any count above zero. A null vector gives
	 * false, and each element must be a TextField or the cast fails.
	 */
	private static boolean hasText(Vector v)
	{
		int count = 0;
		if (v != null)
		{
			int size = v.size();
			for (int i = 0; i < size; i++)
			{
				TextField field = (TextField)v.elementAt(i);
				if (field.getString().length() > 0)
				{
					count++;
				}
			}
		}
		if (count > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Set the title string of this message.
	 * 
	 * @param title
	 */
	public final void setTitle(String title)
	{
		message.setPart(1, title);
	}
	
	/**
	 * Set the priority of this message.
	 * 
	 * @param priority The message priority: PRIORITY_HIGHEST, PRIORITY_NORMAL, or PRIORITY_LOWEST.
	 * @param refresh True to refresh the GUI, or false to leave it alone.
	 */
	public final void setPriority(int priority, boolean refresh)
	{
		// Highest and lowest write text forms into headers 16 and 15 and force refresh, so
		// priorityItem always exists for them. Normal writes "3 (Normal)" and an empty header 15,
		// and touches the item only when refresh is passed. Example: loadMessage calls this with
		// refresh false, so a normal message gets no priority row, while a lowest one gets a row
		// reading the text from Localization.get(319). An unknown value changes no header and
		// leaves the text empty.
		String priorityText = "";
		switch (priority)
		{
		case PRIORITY_HIGHEST:
			message.setHeader(16, "1 (Highest)");
			message.setHeader(15, "High");
			refresh = true;
			priorityText = com.nokia.mid.appl.emcl4.Localization.get(317);
			break;
		case PRIORITY_LOWEST:
			message.setHeader(16, "5 (Lowest)");
			message.setHeader(15, "Low");
			refresh = true;
			priorityText = com.nokia.mid.appl.emcl4.Localization.get(319);
			break;
		case PRIORITY_NORMAL:
			message.setHeader(16, "3 (Normal)");
			message.setHeader(15, "");
			priorityText = com.nokia.mid.appl.emcl4.Localization.get(327);
			break;
		}
		
		if (refresh)
		{
			if (priorityItem == null)
			{
				priorityItem = new StringItem(com.nokia.mid.appl.emcl4.Localization.get(315), priorityText);
			}
			else
			{
				priorityItem.setText(priorityText);
			}
		}
	}
	
	private void loadMessage(com.nokia.mid.appl.emcl4.data.Message doc)
	{
		message = doc;
		
		// The header 1 text used here is replaced by the account's from address each time
		// populateForm runs.
		titleItem = new StringItem(com.nokia.mid.appl.emcl4.Localization.get(313), message.getHeader(1));
		
		// Addresses are normalised and split; when there are none, one empty To field is added so
		// toAddresses exists, because populateForm reads its size with no null check.
		String toData = message.getHeader(4);
		toData = com.nokia.mid.appl.emcl4.Utils.convertAddresses(toData, true);
		String[] addresses = com.nokia.mid.appl.emcl4.Utils.splitAddresses(toData);
		if (addresses != null && addresses.length > 0)
		{
			for (int i = 0; i < addresses.length; i++)
			{
				addTo(addresses[i], false);
			}
		}
		else
		{
			addEmptyTo(false);
		}
		
		// Cc and Bcc fields are created only for addresses present, leaving their vectors null
		// otherwise. Every add call beyond the address cap is silently dropped.
		String ccData = message.getHeader(5);
		ccData = com.nokia.mid.appl.emcl4.Utils.convertAddresses(ccData, true);
		addresses = com.nokia.mid.appl.emcl4.Utils.splitAddresses(ccData);
		if (addresses != null)
		{
			for (int i = 0; i < addresses.length; i++)
			{
				addCc(addresses[i], false);
			}
		}
		
		String bccData = message.getHeader(6);
		bccData = com.nokia.mid.appl.emcl4.Utils.convertAddresses(bccData, true);
		addresses = com.nokia.mid.appl.emcl4.Utils.splitAddresses(bccData);
		if (addresses != null)
		{
			for (int i = 0; i < addresses.length; i++)
			{
				addBcc(addresses[i], false);
			}
		}

		// Subject field limited to 200 characters with constraint 0, which is TextField.ANY.
		subjectField = com.nokia.mid.appl.emcl4.Utils.createTextField(com.nokia.mid.appl.emcl4.Localization.get(357), message.getHeader(10), 200, 0);
		
		// refresh false, so a priority row is created only for highest or lowest priority.
		setPriority(message.getPriority(), false);
		
		// Stored attachments are copied into this form's triples, so later edits do not touch the
		// message until copyFieldsToMessage rebuilds them.
		int attachCount = message.attachmentCount;
	
		if (attachCount > 0)
		{
			for (int i = 0; i < attachCount; i ++)
			{
				String path = message.getAttachmentPath(i);
				addAttachment(path, message.getAttachmentSize(i), message.getAttachmentModified(i));
			}
		}

		String s = message.getPart(1);
		if (s.length() == 0)
		{
			message.setPart(1, "");
		}
		// Body is read from part 2 and capped at 5000 characters. copyFieldsToMessage writes it
		// back to part 2 and treats part 1 as the charset.
		bodyField = com.nokia.mid.appl.emcl4.Utils.createTextField(com.nokia.mid.appl.emcl4.Localization.get(349),
		message.getPart(2), 5000, 0);
	}
	
	/**
	 * Add a to: address to this form, and if desired, keep the text field item object 
	 * of the added address as the item to focus.
	 * 
	 * @param address The address to add to the form, or empty string to put a blank field.
	 * @param returnObject True to keep the field for focusing, or false to forget it.
	 */
	public final void addTo(String address, boolean returnObject)
	{
		// When the cap is reached the call does nothing and lastItem keeps its previous value.
		// Only the field that creates the vector gets a label, so later To fields appear
		// unlabelled beneath the first.
		if (itemCount < com.nokia.mid.appl.emcl4.data.SettingsStore.getMaxComposingAddresses())
		{
			String label = null;
			if (toAddresses == null)
			{
				toAddresses = new Vector();
				label = com.nokia.mid.appl.emcl4.Localization.get(358);
			}
			lastItem = com.nokia.mid.appl.emcl4.Utils.createTextField(label, address, 128, TextField.EMAILADDR);
			((TextField)lastItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
			toAddresses.addElement(lastItem);
			itemCount++;
			if (!returnObject)
			{
				lastItem = null;
			}
		}
	}
	
	public final void removeSelectedAttachment()
	{
		// The triple for attachment n starts at n*3. Removing three times at the same index works
		// because each removal shifts the rest left. Example: selection 1 removes elements 3, 4
		// and 5. A selection of -1 gives -3 and fails the check. Resetting to -1 makes a second
		// call do nothing.
		int index = selectedAttachment * 3;
		if (index >= 0 && attachments != null && attachments.size() > index)
		{
			attachments.removeElementAt(index);
			attachments.removeElementAt(index);
			attachments.removeElementAt(index);
			selectedAttachment = -1;
		}
		// An empty vector becomes null so the form again counts as having no attachments.
		if (attachments != null && attachments.size() == 0)
		{
			attachments = null;
		}
	}
	
	private String getAttachmentPath(int index)
	{
		// Returns "none" when there are no attachments; an index past the end makes
		// Vector.elementAt throw.
		String path = "none";
		if (attachments != null)
		{
			path = (String)attachments.elementAt(index * 3);
		}
		return path;
	}
	
	public final int getAttachmentCount()
	{
		int count = 0;
		if (attachments != null)
		{
			// Each attachment takes three elements, so 6 elements give 2.
			count = attachments.size() / 3;
		}
		return count;
	}
	
	public final void addAttachment(String path, long size, long lastModified)
	{
		if (attachments == null)
		{
			attachments = new Vector();
		}
		// Stored order is path, lastModified, size, which differs from the parameter order.
		// Readers take i+1 as last-modified and i+2 as size.
		attachments.addElement(path);
		attachments.addElement(new Long(lastModified));
		attachments.addElement(new Long(size));
	}
	
	public final void addEmptyTo(boolean returnObject)
	{
		addTo("", returnObject);
	}
	
	public final void addEmptyCc(boolean returnObject)
	{
		addCc("", returnObject);
	}
	
	private void addCc(String address, boolean returnObject)
	{
		if (itemCount < com.nokia.mid.appl.emcl4.data.SettingsStore.getMaxComposingAddresses())
		{
			String label = null;
			if (ccAddresses == null)
			{
				ccAddresses = new Vector();
				label = com.nokia.mid.appl.emcl4.Localization.get(350);
			}
			lastItem = com.nokia.mid.appl.emcl4.Utils.createTextField(label, address, 128, TextField.EMAILADDR);
			((TextField)lastItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
			ccAddresses.addElement(lastItem);
			itemCount++;
			if (!returnObject)
			{
				lastItem = null;
			}
		}
	}
	
	public final void addEmptyBcc(boolean returnObject)
	{
		addBcc("", returnObject);
	}
	
	private void addBcc(String address, boolean returnObject)
	{
		if (itemCount < com.nokia.mid.appl.emcl4.data.SettingsStore.getMaxComposingAddresses())
		{
			String label = null;
			if (bccAddresses == null)
			{
				bccAddresses = new Vector();
				label = com.nokia.mid.appl.emcl4.Localization.get(348);
			}
			lastItem = com.nokia.mid.appl.emcl4.Utils.createTextField(label, address, 128, TextField.EMAILADDR);
			((TextField)lastItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
			bccAddresses.addElement(lastItem);
			itemCount++;
			if (!returnObject)
			{
				lastItem = null;
			}
		}
	}
	
	/**
	 * Populate a message structure from the form fields. Used for saving a draft, etc.
	 */
	private void copyFieldsToMessage()
	{
		// One buffer is shared by the three address headers and emptied after each, so no header
		// picks up the previous list.
		StringBuffer buffer = new StringBuffer();
		// The title item at this point holds the account's from address, set by populateForm.
		message.setHeader(1, titleItem.getText());
		message.setAccount(app.account);
		
		com.nokia.mid.appl.emcl4.Utils.appendAddresses(buffer, toAddresses);
		message.setHeader(4, com.nokia.mid.appl.emcl4.Utils.convertAddresses(buffer.toString(), true));
		buffer.delete(0, buffer.length());
		
		com.nokia.mid.appl.emcl4.Utils.appendAddresses(buffer, ccAddresses);
		message.setHeader(5, com.nokia.mid.appl.emcl4.Utils.convertAddresses(buffer.toString(), true));
		buffer.delete(0, buffer.length());
		
		com.nokia.mid.appl.emcl4.Utils.appendAddresses(buffer, bccAddresses);
		message.setHeader(6, com.nokia.mid.appl.emcl4.Utils.convertAddresses(buffer.toString(), true));
		buffer.delete(0, buffer.length());
		
		// Header 3 is stamped with the current date on every save.
		message.setHeader(3, com.nokia.mid.appl.emcl4.Utils.getDateString());
		// Attachments are cleared and rebuilt from the triples, so repeated saves do not duplicate
		// them.
		message.clearAttachments();
		
		if (attachments != null)
		{
			int attCount = attachments.size();
			for (int i = 0; i < attCount; i += 3)
			{
				String path = (String)attachments.elementAt(i);
				Long lastMod = (Long)attachments.elementAt(i+1);
				Long size = (Long)attachments.elementAt(i+2);
				if (path.startsWith("file://"))
				{
					message.addFileAttachment(path, size.longValue());
				}
				else
				{
					message.addAttachment(path, lastMod.longValue(), size.longValue());
				}
			}
		}
		
		// An empty subject is replaced with the localized default text.
		message.setHeader(10, subjectField.getString());
		if (message.getHeader(10).length() == 0)
		{
			message.setHeader(10, com.nokia.mid.appl.emcl4.Localization.get(366));
		}
		
		// An empty part 1 falls back to SettingsStore.outputEncoding.
		String charset = message.getPart(1);
		if (charset == null || (charset != null && charset.length() == 0))
		{
			message.setPart(1, com.nokia.mid.appl.emcl4.data.SettingsStore.outputEncoding);
		}
		
		message.setPart(2, bodyField.getString());
		// Reply modes move header 7 (read as messageId) into header 8, clear header 7, and extend
		// header 9. Example: references "<a> <b>" with messageId "<c>" gives "<a> <b> <c>"; with
		// no references but inReplyTo "<x>" it gives "<x> <c>". Forward clears all three headers;
		// other modes leave them as they are.
		switch (mode)
		{
		case MODE_REPLY:
		case MODE_REPLY_ALL:
			String messageId = message.getHeader(7).trim();
			String references = message.getHeader(9).trim();
			String inReplyTo = message.getHeader(8).trim();
			message.setHeader(8, messageId);
			message.setHeader(7, "");
			String newReferences = "";
			if (references.length() > 0)
			{
				newReferences = references + " " + messageId;
			}
			else if (inReplyTo.length() > 0)
			{
				newReferences = inReplyTo + " " + messageId;
			}
			else if (messageId.length() > 0)
			{
				newReferences = messageId;
			}
			message.setHeader(9, newReferences);
			break;
		case MODE_FORWARD:
			message.setHeader(9, "");
			message.setHeader(7, "");
			message.setHeader(8, "");
			break;
		}
	}
	
	public final void send()
	{
		copyFieldsToMessage();
		com.nokia.mid.appl.emcl4.data.Folder folder = app.folder;
		// Outbox is system folder systemFolderBase + 0. If the open folder has the same index, its
		// existing entry is updated; otherwise the message is added to the outbox as a new entry.
		com.nokia.mid.appl.emcl4.data.Folder outbox = new com.nokia.mid.appl.emcl4.data.Folder(com.nokia.mid.appl.emcl4.data.Folder.systemFolderBase + 0, app.store);
		boolean useCurrent = true;
		// reuse the open folder when it is the target folder
		if (folder != null && outbox.folderIndex == folder.folderIndex)
		{
			useCurrent = true;
		}
		else
		{
			folder = outbox;
			useCurrent = false;
			// A new message gets a fresh sequence id only when it is added as a new entry, not
			// when an existing entry is updated.
			if (mode == MODE_NEW)
			{
				message.sequenceId = com.nokia.mid.appl.emcl4.data.SettingsStore.nextSequence();
			}
		}
		
		// saveMessage has already shown an error alert on failure, so returning here skips the
		// success alert.
		if (!saveMessage(folder, useCurrent))
		{
			return;
		}
		
		// Confirmation alert shown for 1500 ms.
		final Alert alert = com.nokia.mid.appl.emcl4.Utils.createAlert(com.nokia.mid.appl.emcl4.Localization.get(18), 1500);
		app.screens.showAlert(alert);
	}
	
	public final void saveDraft()
	{
		copyFieldsToMessage();
		com.nokia.mid.appl.emcl4.data.Folder folder = app.folder;
		// Drafts is systemFolderBase + 1; folder choice and sequence id follow the same rule as
		// send.
		com.nokia.mid.appl.emcl4.data.Folder drafts = new com.nokia.mid.appl.emcl4.data.Folder(com.nokia.mid.appl.emcl4.data.Folder.systemFolderBase + 1, app.store);
		boolean useCurrent = true; 
		// reuse the open folder when it is the target folder
		if (folder != null && drafts.folderIndex == folder.folderIndex)
		{
			useCurrent = true;
		}
		else
		{
			folder = drafts;
			useCurrent = false;
			if (mode == MODE_NEW)
			{
				message.sequenceId = com.nokia.mid.appl.emcl4.data.SettingsStore.nextSequence();
			}
		}
		
		// The save result is ignored here, and app.document is set to this message whether or not
		// saving succeeded.
		saveMessage(folder, useCurrent);
		
		app.document = message;
	}
	
	/**
	 * Save the message and show a confirmation.
	 */
	public final void sendLater()
	{
		copyFieldsToMessage();
		com.nokia.mid.appl.emcl4.data.Folder folder = app.folder;
		// Targets the drafts folder, the same one saveDraft uses, but unlike saveDraft shows an
		// alert after a successful save.
		com.nokia.mid.appl.emcl4.data.Folder drafts = new com.nokia.mid.appl.emcl4.data.Folder(com.nokia.mid.appl.emcl4.data.Folder.systemFolderBase + 1, app.store);
		boolean useCurrent = true; 
		// reuse the open folder when it is the target folder
		if (folder != null && drafts.folderIndex == folder.folderIndex)
		{
			useCurrent = true;
		}
		else
		{
			folder = drafts;
			useCurrent = false;
			if (mode == MODE_NEW)
			{
				message.sequenceId = com.nokia.mid.appl.emcl4.data.SettingsStore.nextSequence();
			}
		}
		
		if (!saveMessage(folder, useCurrent))
		{
			return;
		}
		
		final Alert alert = com.nokia.mid.appl.emcl4.Utils.createAlert(com.nokia.mid.appl.emcl4.Localization.get(62), 1500);
		app.screens.showAlert(alert);
	}
	
	private boolean saveMessage(com.nokia.mid.appl.emcl4.data.Folder folder, boolean updateExisting)
	{
		// If the open folder is the target, the existing list entry is updated. Otherwise the
		// message is added as a new entry. A failure is shown as an error and returns false before
		// the source entry is marked, so the caller shows no alert of its own.
		if (updateExisting)
		{
			try
			{
				message.prepareSave();
				folder.updateEntry(message.getListItem());
				folder.save();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				app.screens.showAlert(com.nokia.mid.appl.emcl4.UiFactory.errorAlert(e.toString(), Alert.FOREVER));
				return false;
			}
		}
		else
		{
			try
			{
				message.prepareSave();
				folder.addMessage(message);
				folder.save();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				app.screens.showAlert(com.nokia.mid.appl.emcl4.UiFactory.errorAlert(ex.toString(), Alert.FOREVER));
				return false;
			}
		}
		
		
		// Flags 32 and 64 are both cleared before one is set, so a reply leaves only 32 and a
		// forward only 64. The entry is written to the open folder if one exists, otherwise to the
		// target folder. A failure here is only printed and the save still returns true.
		if (listener != null)
		{
			if (mode == MODE_REPLY || mode == MODE_REPLY_ALL || mode == MODE_FORWARD)
			{
				listener.clearFlag(32);
				listener.clearFlag(64);
				if (mode == MODE_REPLY || mode == MODE_REPLY_ALL)
				{
					listener.setFlag(32);
				}
				else if (mode == MODE_FORWARD)
				{
					listener.setFlag(64);
				}
				try
				{
					if (app.folder != null)
					{
						app.folder.updateEntry(listener);
					}
					else
					{
						folder.updateEntry(listener);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	private static void insertItem(Form f, int index, Item item)
	{
		// populateForm relies on placing items in the same order on every pass. An item already at
		// the index is left alone, so another item gets inserted before it. Example: after a Cc
		// field is added, the subject field sits at the Cc field's position, so the Cc field is
		// inserted there and the subject is found one step later.
		if (index < f.size())
		{
			if (f.get(index) != item)
			{
				f.insert(index, item);
			}
		}
		else
		{
			f.append(item);
		}
	}
	
	private static void removeItem(Form f, Item item)
	{
		// Deletes only the first item that is the same object; nothing happens if it is absent.
		int size = f.size();
		for (int i = 0; i < size; i++)
		{
			if (f.get(i) == item)
			{
				f.delete(i);
				break;
			}
		}
	}
	
	/**
	 * Order is title, To, Cc and Bcc fields, subject, attachments row, priority row, body. It is
	 * run on every 1600 and 18 command against the same form.
	 */
	private void populateForm(Form form)
	{
		int pos = 0;
		form.size();
		int count = 0;
		
		// The title row always shows the current account's from address, which copyFieldsToMessage
		// then stores in header 1.
		titleItem.setText(app.account.fromAddress);
		insertItem(form, pos++, titleItem);
		
		count = toAddresses.size();
		for (int i = 0; i < count; i++)
		{
			insertItem(form, pos++, (Item)toAddresses.elementAt(i));
		}
		// itemCount is recomputed from the vectors, replacing whatever the add methods
		// accumulated.
		itemCount = count;
		
		if (ccAddresses != null)
		{
			count = ccAddresses.size();
			for (int i = 0; i < count; i++)
			{
				insertItem(form, pos++, (Item)ccAddresses.elementAt(i));
			}
			itemCount += count;
		}
		
		if (bccAddresses != null)
		{
			count = bccAddresses.size();
			for (int i = 0; i < count; i++)
			{
				insertItem(form, pos++, (Item)bccAddresses.elementAt(i));
			}
			itemCount += count;
		}
		
		insertItem(form, pos++, subjectField);
		
		if (attachments != null)
		{
			String filenames = "";
			count = attachments.size();
			for (int i = 0; i < count; i+=3)
			{
				String filePath = (String)attachments.elementAt(i);
				filenames += com.nokia.mid.appl.emcl4.Utils.unescape(com.nokia.mid.appl.emcl4.Utils.getFileName(filePath));
				// i steps by 3 and the last triple starts at count-3, so only the last name gets
				// no comma. Example: count 6 puts a comma after i=0 but not after i=3.
				if (i < count-2-1) /* separator after every name but the last */
				{
					filenames += ", ";
				}
			}
			
			if (attachmentsItem == null)
			{
				attachmentsItem = new StringItem(com.nokia.mid.appl.emcl4.Localization.get(308), filenames);
			}
			else
			{
				attachmentsItem.setText(filenames);
			}
			insertItem(form, pos++, attachmentsItem);
		}
		else
		{
			// With no attachments left the row is taken off the form; the item object is kept for
			// later reuse.
			removeItem(form, attachmentsItem);
		}
		
		if (priorityItem != null)
		{
			insertItem(form, pos++, priorityItem);
		}
		
		// Body goes last, so pos needs no further increment.
		insertItem(form, pos, bodyField);
	}
	
	private void setupCommands(Form form, com.nokia.mid.appl.emcl4.CommandManager commands, boolean setCommandListener)
	{
		// True only when command 1600 has just created the form: all commands are created, added,
		// and the command manager is set as listener. Otherwise only the two state-dependent
		// commands are removed, so the checks below can re-add them to match the current state.
		if (setCommandListener)
		{
			commands.sendCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.sendCommand, com.nokia.mid.appl.emcl4.Localization.get(151), 2, 0);
			commands.menuCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.menuCommand, com.nokia.mid.appl.emcl4.Localization.get(374), 4, 0);
			commands.addToCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.addToCommand, com.nokia.mid.appl.emcl4.Localization.get(185), 4, 1);
			commands.addCcCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.addCcCommand, com.nokia.mid.appl.emcl4.Localization.get(149), 4, 2);
			commands.addBccCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.addBccCommand, com.nokia.mid.appl.emcl4.Localization.get(146), 4, 3);
			commands.addFromCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.addFromCommand, com.nokia.mid.appl.emcl4.Localization.get(147), 4, 4);
			commands.attachmentsCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.attachmentsCommand, com.nokia.mid.appl.emcl4.Localization.get(179), 4, 5);
			commands.nextAccountCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.nextAccountCommand, com.nokia.mid.appl.emcl4.Localization.get(150), 4, 6);
			commands.attachedFilesCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.attachedFilesCommand, com.nokia.mid.appl.emcl4.Localization.get(171), 4, 7);
			commands.priorityCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.priorityCommand, com.nokia.mid.appl.emcl4.Localization.get(165), 4, 8);
			commands.saveAsCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.saveAsCommand, com.nokia.mid.appl.emcl4.Localization.get(177), 4, 9);

			form.addCommand(commands.sendCommand);
			form.addCommand(commands.menuCommand);
			form.addCommand(commands.addToCommand);
			form.addCommand(commands.addCcCommand);
			form.addCommand(commands.addBccCommand);
			form.addCommand(commands.addFromCommand);
			form.addCommand(commands.attachmentsCommand);
			form.addCommand(commands.priorityCommand);
			form.addCommand(commands.saveAsCommand);
			
			form.setCommandListener(commands);
		}
		else
		{
			form.removeCommand(commands.nextAccountCommand);
			form.removeCommand(commands.attachedFilesCommand);
		}
		
		// At the address cap the four add-address commands are removed; only the first-time branch
		// above adds them.
		if (itemCount >= com.nokia.mid.appl.emcl4.data.SettingsStore.getMaxComposingAddresses())
		{
			form.removeCommand(commands.addToCommand);
			form.removeCommand(commands.addCcCommand);
			form.removeCommand(commands.addBccCommand);
			form.removeCommand(commands.addFromCommand);
		}
		// Switching accounts is offered only when more than one account exists.
		if (app.store.accountCount > 1)
		{
			form.addCommand(commands.nextAccountCommand);
		}
	
		// The attached-files command appears only while attachments exist.
		if (attachments != null)
		{
			form.addCommand(commands.attachedFilesCommand);
		}
	}
	
	/**
	 * Returns true for command 18 and for whatever the FormCommandHandler reports on 1604 or 1605;
	 * every other command returns false.
	 */
	public final boolean handleCommand(int command, boolean activateCurrent, Object[] args)
	{
		com.nokia.mid.appl.emcl4.ScreenManager sm = app.screens;
		com.nokia.mid.appl.emcl4.CommandManager commands = app.commands;
		
		boolean activated = false;
		switch (command) {
			
			// Re-lays out an existing form without re-creating commands, so form must already
			// exist from an earlier 1600. A pending lastItem is focused instead of plainly showing
			// the form.
			case 18 :
				this.populateForm(form);
				this.setupCommands(form, commands, false);
				if (lastItem != null)
				{
					app.screens.focus(lastItem);
					lastItem = null;
                } else {
                    app.screens.show(form);
                }
                activated = true;
                break;
			// Drops any FormCommandHandler and the attachment selection, creates the form on the
			// first call, then lays it out and sets up commands.
			case 1600: {
				commandHandler = null;
				System.gc();
				selectedAttachment = -1;
				// flag whether the form needs to be created and commands initialized
				boolean createForm = false;
				if (form == null)
				{
					form = new Form(com.nokia.mid.appl.emcl4.Localization.get(204));
					createForm = true;
				}
				
				populateForm(form);
				setupCommands(form, commands, createForm);
				
				if (lastItem != null)
				{
					app.screens.focus(lastItem);
					lastItem = null;
				}
				else
				{
					app.screens.show(form);
				}
				
			} break;
			case 1601: {
				commands.backCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.backCommand, com.nokia.mid.appl.emcl4.Localization.get(367), 2, 0);
				String[] priorities = new String[3];
				// Entries are placed by PRIORITY constants so list index equals priority value,
				// which lets the message's priority preselect its own row.
				priorities[MessageForm.PRIORITY_HIGHEST] = com.nokia.mid.appl.emcl4.Localization.get(270);
				priorities[MessageForm.PRIORITY_LOWEST] = com.nokia.mid.appl.emcl4.Localization.get(276);
				priorities[MessageForm.PRIORITY_NORMAL] = com.nokia.mid.appl.emcl4.Localization.get(280);
				
				Image[] icons = new Image[priorities.length];
				
				List list = com.nokia.mid.appl.emcl4.Utils.createList(com.nokia.mid.appl.emcl4.Localization.get(259), priorities, icons, commands, commands.backCommand);
				list.setSelectedIndex(message.getPriority(), true);
				sm.show(list);
			} break;
			case 1602: {
				commands.stopCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.stopCommand, com.nokia.mid.appl.emcl4.Localization.get(375), 4, 0);
				commands.hideCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.hideCommand, com.nokia.mid.appl.emcl4.Localization.get(370), 2, 0);
				String text = com.nokia.mid.appl.emcl4.Localization.get(68);
				sm.show(com.nokia.mid.appl.emcl4.Utils.createQuery(text, commands, commands.hideCommand, commands.stopCommand));
			} break;
			case 1603: {
				commands.backCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.backCommand, com.nokia.mid.appl.emcl4.Localization.get(367), 2, 0);
				commands.confirmCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.confirmCommand, com.nokia.mid.appl.emcl4.Localization.get(371), 4, 0);
				
				String label = com.nokia.mid.appl.emcl4.Localization.get(340);
				// Shows an empty text box with back and confirm commands routed to the command
				// manager.
				TextBox filenameTextBox = com.nokia.mid.appl.emcl4.Utils.createTextBox(label, "", 128, 1);
				filenameTextBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
				filenameTextBox.addCommand(commands.backCommand);
				filenameTextBox.addCommand(commands.confirmCommand);
				filenameTextBox.setCommandListener(commands);
				sm.show(filenameTextBox);
			} break;
			// show the list of attachments
			case 1607: {
				commands.backCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.backCommand, com.nokia.mid.appl.emcl4.Localization.get(367), 2, 0);
			
				// Lists attachment file names in stored order, so a list index matches the
				// attachment index used by 1606.
				List attachmentList = new List(com.nokia.mid.appl.emcl4.Localization.get(262), Choice.IMPLICIT);
				int count = this.getAttachmentCount();
				for (int i = 0; i < count; i++)
				{
					String name = com.nokia.mid.appl.emcl4.Utils.getFileName(getAttachmentPath(i));
					attachmentList.append(name, null);
				}
				attachmentList.addCommand(commands.backCommand);
				attachmentList.setCommandListener(commands);
				sm.show(attachmentList);
			} break;
			case 1606: {
				// args[0] must be an Integer attachment index. It is stored so that
				// removeSelectedAttachment can act after the user confirms the query. Null args do
				// nothing.
				if (args != null)
				{
					int index = ((Integer)args[0]).intValue();
					this.selectedAttachment = (index);
					commands.confirmCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.confirmCommand, com.nokia.mid.appl.emcl4.Localization.get(371), 4, 0);
					commands.cancelCommand = com.nokia.mid.appl.emcl4.CommandManager.createCommand(commands.cancelCommand, com.nokia.mid.appl.emcl4.Localization.get(368), 2, 0);
					
					String pathStart = com.nokia.mid.appl.emcl4.Utils.getFileName(this.getAttachmentPath(index));
					String label = com.nokia.mid.appl.emcl4.Localization.format(66, new String[] { pathStart } );
					sm.show(com.nokia.mid.appl.emcl4.Utils.createQuery(label, commands, commands.confirmCommand, commands.cancelCommand));
				}
			} break;
		default:
			break;
		}
		// 1604 and 1605 go to a FormCommandHandler created on first use; command 1600 discards it,
		// so a new one is built afterwards.
		if (command == 1604 || command == 1605)
		{
			if (commandHandler == null)
			{
				commandHandler = new FormCommandHandler(app, (byte) 1);
			}
			activated = commandHandler.handle(command);
		}
		
		return activated;
	} 
}
