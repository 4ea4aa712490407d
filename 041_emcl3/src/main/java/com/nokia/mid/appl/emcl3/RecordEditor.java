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
 * Editor for one record, driven through handleCommand by the shared command listener in EMCL3.app.
 * Its form items fall into seven contiguous groups tracked by slotCounts. One instance serves one
 * edit: commit and release(true) discard its data.
 */
public final class RecordEditor implements ItemStateListener
{
	/**
	 * Screen mode that was created last
	 */
	private byte mode = 0;

	/**
	 * Submode of the screen mode
	 */
	private byte subMode = 3;

	/**
	 * Displayed before this editor instance, shown again when the editor is left
	 */
	private Displayable previous;

	/**
	 * Page data that feeds the editor.
	 */
	private StoredPage storedPage;

	/**
	 * Attributes of the record.
	 */
	private RecordEntry attributes;

	/**
	 * Segment indexes of removed stored attachments.
	 */
	private int[] selectedIndexes;

	/**
	 * The store the record came from. Compared with the target store when
	 * saving.
	 */
	private int originalMode;

	/**
	 * Identifies the mode of editor usage.
	 */
	private byte kind;

	// Forms
	/**
	 * Form to display the entries for the different categories.
	 */
	private Form form;

	/**
	 * Alert asking for confirmation before saving.
	 */
	private Alert confirmAlert;

	/**
	 * Textbox for textual input.
	 */
	private TextBox textBox;

	// Lists
	/**
	 * Menu list to display.
	 */
	public List list;

	/**
	 * The index of the list item the user has selected.
	 */
	public int selectedIndex;

	/**
	 * Text entered before the form was created, added to the form later.
	 */
	private String pendingText;

	/**
	 * Set for kind 2 until the first text box is answered.
	 */
	private boolean awaitingText = false;

	/**
	 * True while view, edit and delete are off the form because the address cap is reached.
	 */
	private boolean commandsRemoved;

	/**
	 * Screen mode restored when the option or attribute list is left with back.
	 */
	private byte savedMode;

	// ITEMS
	/**
	 * EditableTextItem holding the main text content.
	 */
	protected EditableTextItem editorItem;

	/**
	 * Number of field groups in the form.
	 */
	private int slotCount = 7;

	/**
	 * Form index of the last item of each field group.
	 */
	private int[] slotCounts = null;

	// Components
	/**
	 * Active while the file connection workflow is running.
	 */
	FileBrowser wizard = null;

	///////////////////////////////////////////////////
	// Constructors ///////////////////////////////////
	///////////////////////////////////////////////////
	/**
	 * Default constructor for the editor screen.
	 * 
	 * @param previous
	 *            the displayed before this editor instance was displayed
	 * @param storedPage
	 *            the page data to be used to populate the editor fields
	 * @param attributes
	 *            the attributes of the record
	 * @param originalMode
	 *            the store the record came from
	 * @param kind
	 *            identifies the mode of editor usage
	 * @param charset
	 *            the character set to be set if provided
	 */
	public RecordEditor(Displayable previous, StoredPage storedPage,
			RecordEntry attributes, int originalMode, byte kind, String charset)
			throws ProtocolException
	{
		this.previous = previous;
		this.originalMode = originalMode;

		// Build the group indexing, all groups start empty
		slotCounts = new int[slotCount];
		// Group i covers form indexes slotCounts[i-1]+1 through slotCounts[i]. An empty group has
		// the same value as the group before it, and -1 means nothing comes before it. Groups 0 to
		// 2 hold addresses, 3 the subject, 4 attachments, 5 the attribute item and 6 the body
		// text. This table must exist before any item is added.
		for (int i = 0; i < slotCount; i++)
			slotCounts[i] = -1;

		commandsRemoved = false;
		if (storedPage != null)
			this.storedPage = storedPage;
		else
			this.storedPage = new StoredPage(true);

		if (attributes != null)
			this.attributes = attributes;
		else
			this.attributes = new RecordEntry();

		// attributes is kept by reference, so these flag changes also reach the caller's object.
		this.attributes.removeFlag(2);
		this.attributes.addFlag(4);
		this.attributes.addFlag(1);

		// A given charset wins. Otherwise a null, empty or "nil" (any case) charset is replaced by
		// MailUtils.baseUrl.
		if (charset != null)
			this.storedPage.charset = charset;
		else if (this.storedPage.charset == null
				|| this.storedPage.charset != null
				&& (this.storedPage.charset.length() == 0 || this.storedPage.charset
						.toLowerCase().equals("nil")))
			this.storedPage.charset = MailUtils.baseUrl;

		// Store the type of the editor instance
		this.kind = kind;
		this.storedPage.encodedBody = null;

		// Limit the subject length
		if (this.storedPage.content != null
				&& 120 < this.storedPage.content.length())
			this.storedPage.content = this.storedPage.content.substring(0,
					120);

		Displayable displayable = null;
		switch (this.kind)
		{
		case 0:
			// Create the form
			displayable = createScreen((byte) 1, (byte) 3);
			break;
		case 1:
		case 3:
			// Drop the attachment list and keep only the segments up to the
			// last text segment
			if (this.kind == 1)
			{
				this.storedPage.timestamp = 0;
				this.storedPage.attachmentNames = null;
				int lastSegment = 0;
				try
				{
					// If lastTextIndex throws, lastSegment stays 0 and only the first segment is
					// kept. A negative result leaves the segments untouched.
					lastSegment = this.storedPage.getLastTextPart();
				}
				catch(Exception e)
				{
				}

				if(lastSegment >= 0)
				{
					// Keeps segments 0 through lastSegment; a result of 2 keeps three segments.
					int[] segmentEnds = new int[lastSegment+1];
					String[] segmentCharsets = new String[lastSegment+1];
					String[] segmentTypes = new String[lastSegment+1];
					String[] segmentNames = new String[lastSegment+1];
					
					for(int i = 0; i <= lastSegment; i++)
					{
						segmentEnds[i] = this.storedPage.segmentEnds[i];
						segmentCharsets[i] = this.storedPage.segmentCharsets[i];
						segmentTypes[i] = this.storedPage.segmentTypes[i];
						segmentNames[i] = this.storedPage.segmentNames[i];
					}

					// Reduce to the copied segments
					this.storedPage.segmentCount = lastSegment+1;
					this.storedPage.segmentEnds = segmentEnds;
					this.storedPage.segmentCharsets = segmentCharsets;
					this.storedPage.segmentNames = segmentNames;
					this.storedPage.segmentTypes = segmentTypes;
				}
			}

			displayable = createScreen((byte) 1, (byte) 3);
			break;
		case 2:
			// Ask for a text entry first
			awaitingText = true;
			displayable = createScreen((byte) 2, (byte) 0);
			break;
		default:
			break;
		}

		MailUtils.checkFreeSpace();

		// Show a notice before the editor when a segment index is set
		if (this.storedPage.segmentIndex != -1)
		{
			// With a segment index set, the notice is shown first with the editor screen behind
			// it.
			MailUtils.showAlertFor(
					Strings.get(97), displayable,
					AlertType.INFO, Alert.FOREVER);
		}
		else
			EMCL3.app.displayController.showAlertThen(null, displayable);
	}

	///////////////////////////////////////////////
	// PUBLIC /////////////////////////////////////
	///////////////////////////////////////////////
	/**
	 * Fetch the resulting form.
	 * 
	 * @return the edit screen form
	 */
	public final Form getForm()
	{
		return form;
	}

	/**
	 * Handle commands. Each screen has its own handling routines. The return
	 * value indicates if the editor was left.
	 * 
	 * @param command
	 *            the command issued on the submenu
	 * @param displayable
	 *            the displayable the command was issued on
	 * @return true if the editor was left
	 */
	public final synchronized boolean handleCommand(Command command,
			Displayable displayable)
	{
		// Store the selected index
		if (displayable instanceof List)
			selectedIndex = ((List) displayable).getSelectedIndex();

		// Set when the editor is left. release(true) at the end then frees everything, and the
		// caller learns it from the return value.
		boolean forward = false;
		try
		{
			// The order of the checks matters. A running file workflow gets every command first,
			// then screens owned by an editable item, then the body item while it is editing. Only
			// then do the editor's own screens handle the command.
			if (displayable != null && command != null)
			{
				// Handler for file connection screen
				if (wizard != null)
				{
					if (wizard.handleCommand(command, displayable))
					{
						// Means exit the file connection workflow
						wizard = null;
						form.setCommandListener(EMCL3.app);
						EMCL3.app.displayController.showAlertThen(null, form);
						if (form != null)
						{
							// Unselect the form for now
							int limit = form.size();
							for (int i = 0; i < limit; i++)
							{
								if (form.get(i) instanceof EditableTextItem)
								{
									((EditableTextItem) form.get(i))
											.setFocused(false, true);
								}
							}
						}
					}
				}
				// Screens owned by an editable item
				else if (findEditor(displayable) != null)
				{
					EditableTextItem item;
					if ((item = findEditor(displayable)) != null)
						forward = item.handleCommand(command, displayable);
				}
				else if (editorItem != null && editorItem.isEditing())
					forward = editorItem.handleCommand(command, displayable);
				else if (displayable == form)
				{
					if (command == EMCL3.app.saveCommand)
					{
						if (!isBlank())
							// Ask whether the entry should be saved
							EMCL3.app.displayController.showAlert((Alert) createScreen((byte) 4, (byte) 3));
						else
						{
							// Nothing entered, just return to the previous screen
							resetForm();
							EMCL3.app.displayController.showAlertThen(null, previous);

							forward = true;
							release(true);
						}
					}
					else if (command == EMCL3.app.viewCommand)
						EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 2, (byte) 0));
					else if (command == EMCL3.app.editCommand)
						EMCL3.app.displayController.showAlertThen(null, createScreen(
								(byte) 2, (byte) 1));
					else if (command == EMCL3.app.deleteCommand)
						EMCL3.app.displayController.showAlertThen(null, createScreen(
								(byte) 2, (byte) 2));
					else if (command == EMCL3.app.copyCommand)
					{
						// Show the attribute selection list
						savedMode = mode;
						EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 6, (byte) 3));
					}
					else if (command == EMCL3.app.commitCommand)
					{
						save();
						forward = true;
					}
					else if (command == EMCL3.app.requestSaveCommand)
						requestSave();
					else if (command == EMCL3.app.wizardCommand)
					{
						// Start the file connection workflow
	                	form.setCommandListener(null);
	                	wizard = new FileBrowser((byte) 2, storedPage);            	
					}
				}
				else if (displayable == confirmAlert)
				{
					if (command == EMCL3.app.yesCommand)
					{
						commit(false);
					}
					else if (command == EMCL3.app.noCommand)
					{
						// Go back without saving the entry
						EMCL3.app.displayController.showMessage(Strings.get(165)); 
						EMCL3.app.displayController.showAlertThen(null, previous);
					}
					// Exit the menu for both commands
					forward = true;
				}
				else if (displayable == textBox)
				{
					if (command == EMCL3.app.saveCommand
							|| command == EMCL3.app.backCommand)
					{
						if (awaitingText)
						{
							// Exit the editor without committing
							EMCL3.app.displayController.showAlertThen(null, previous);
							forward = true;
						}
						else
							// Just return to the normal screen
							EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, (byte) 3));
					}
					else if (command == EMCL3.app.helpCommand)
					{
						// Take the entered text
						String text = MailUtils.stripAngleBrackets(
								MailUtils.stripAngleBracketsOf(textBox.getString()),
								true);
						if (text != null && text.length() > 0 && !awaitingText)
						{
							// subMode is the address group of the command that opened the text box
							// (0, 1 or 2).
							insertTextItem(text, subMode);
							updateCommands();
						}
						else if (awaitingText && kind == 2)
						{
							// For kind 2 the first entry is kept until the form exists;
							// createScreen then puts it into group 0.
							pendingText = text;
							awaitingText = false;
						}

						// Mode 7 means the text box came from requestSave, so the flow goes on to
						// the option list instead of the form.
						if (mode == 7)
							EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 5, (byte) 3));
						else
							EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, (byte) 3));
					}
				}
				else if (displayable == list)
				{
					if (command == EMCL3.app.backCommand)
					{
						// Return to the screen shown before the list
						EMCL3.app.displayController.showAlertThen(null, createScreen(savedMode, (byte) 3));
					}
					else if (mode == 6)
					{
						// Replace the exclusive attribute by the selected one
						setAttributeItem(indexLabel(selectedIndex),
								indexToAttr(selectedIndex), attributes);
						EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 1, (byte) 3));
						if (form != null)
						{
							// Unselect the form for now
							int limit = form.size();
							for (int i = 0; i < limit; i++)
							{
								if (form.get(i) instanceof EditableTextItem)
								{
									((EditableTextItem) form.get(i))
											.setFocused(false, true);
								}
							}
							EMCL3.app.displayController.showItem(form.get(0));
						}

					}
					else if (mode == 5)
					{
						// Targets store 5; commit reads selectedIndex to pick the follow-up.
						commit(true);

						forward = true;
					}
				}
			}
		}
		catch(RecordStoreFullException e)
		{
			// A full record store leaves the editor and shows the notice over the previous screen.
			Alert alert = MailUtils.createInfoAlert(Strings.get(141),
					3000);
			EMCL3.app.displayController.showAlertThen(alert, previous);

			forward = true;
		}
		catch(Exception e)
		{
			// Report the error to the user
			MailUtils.showAlertFor(e.getMessage(), previous, AlertType.ERROR, Alert.FOREVER);

			forward = true;
		}

		if (forward)
			release(true);

		return forward;
	}

	///////////////////////////////////////////////////////
	// BUILDERS ///////////////////////////////////////////
	///////////////////////////////////////////////////////
	/**
	 * Create mode and submode dependent screen.
	 * 
	 * @param mode
	 *            the action mode to select the screen
	 * @param sub
	 *            the form type submode
	 * @return a suitable displayable corresponding to the parameters
	 */
	public final Displayable createScreen(byte mode, byte sub)
	{
		Displayable screen = null;
		// Release all screens for any new mode
		release(false);
		switch (mode)
		{
		case 1:
			try
			{
				// Create the form
				if (form == null)
				{
					// The form is built only once; later mode 1 calls return the same instance.
					Vector items = new Vector();

					// Add fields depending on the record data
					addItem(
							items,
							MailUtils.createTextField(Strings.get(85), "",
									50,
									TextField.EMAILADDR), 0);
					addItem(
							items,
							MailUtils.createTextField(Strings.get(132),
									storedPage.content,
									120,
									TextField.ANY), 3);

					// Add the body entry
					editorItem = MailUtils.createSelectableField(Strings.get(122), storedPage.text, this,
							5000, 0, this.storedPage);
					addItem(items, editorItem, 6);

					// Text entered before the form existed
					if (kind == 2 && pendingText != null)
					{
						addTextItem(items, pendingText, 0);
						pendingText = null;
					}

					String list[];
					// Add the addresses of the first group
					if ((list = MailUtils.splitAddresses(storedPage.subtitle)) != null)
					{
						// Stops when the address groups reach the 24 index cap that addTextItem
						// also checks.
						for (int i = 0; i < list.length && slotCounts[0] < 24; i++)
						{
							addTextItem(items, list[i], 0);
						}
					}

					// Add the addresses of the second group
					if ((list = MailUtils.splitAddresses(storedPage.author)) != null)
					{
						for (int i = 0; i < list.length
								& slotCounts[1] < 24; i++)
						{
							addTextItem(items, list[i], 1);
						}
					}

					// Add the addresses of the third group
					if ((list = MailUtils.splitAddresses(storedPage.copyright)) != null)
					{
						for (int i = 0; i < list.length
								&& slotCounts[2] < 24; i++)
						{
							addTextItem(items, list[i], 2);
						}
					}

					if ((list = storedPage
							.getAttachmentUrls(127)) != null)
					{
						// Add the attachments that still exist
						for (int i = 0; i < list.length; i++)
						{
							// Attachments that are neither stored segments nor existing files are
							// left out.
							if (!MailUtils.isRmsUrl(list[i])
									&& !MailUtils.fileExists(list[i]))
								list[i] = null;
							if (list[i] != null)
								addFileNameTo(items, list[i]);
						}
					}

					// Display the attribute unless flag 4096 is set
					if (!RecordEntry.hasFlag(attributes,
							4096))
						addAttributeItem(items, attrLabel(attributes),
								attrToFlag(attributes), attributes);

					// Collect the fields
					Item itemArray[] = new Item[items.size()];
					for (int i = 0; i < items.size(); i++)
						itemArray[i] = (Item) items.elementAt(i);
					form = new Form(Strings.get(144), itemArray);

					// The commands are kept in EMCL3.app so its shared listener can compare them
					// by identity and resetForm can remove them.
					form.addCommand(EMCL3.app.viewCommand = MailUtils.ensureCommand(
							EMCL3.app.viewCommand, Strings.get(57),
							Command.ITEM, 0));
					form.addCommand(EMCL3.app.editCommand = MailUtils.ensureCommand(
							EMCL3.app.editCommand, Strings.get(82),
							Command.ITEM, 1));
					form.addCommand(EMCL3.app.deleteCommand = MailUtils
							.ensureCommand(EMCL3.app.deleteCommand,
									Strings.get(81), Command.ITEM, 3));
					if (EMCL3.fileConnectionSupported)
						form.addCommand(EMCL3.app.wizardCommand = MailUtils
								.ensureCommand(EMCL3.app.wizardCommand,
										Strings.get(14), Command.ITEM, 2));

					form.addCommand(EMCL3.app.copyCommand = MailUtils
							.ensureCommand(EMCL3.app.copyCommand,
									Strings.get(188), Command.ITEM, 4));
					form.addCommand(EMCL3.app.commitCommand = MailUtils
							.ensureCommand(EMCL3.app.commitCommand,
									Strings.get(91), Command.ITEM, 5));
					form.addCommand(EMCL3.app.requestSaveCommand = MailUtils
							.ensureCommand(EMCL3.app.requestSaveCommand,
									Strings.get(201), Command.ITEM, 6));

					form.addCommand(EMCL3.app.saveCommand = MailUtils.ensureCommand(
							EMCL3.app.saveCommand, Strings.get(194),
							Command.BACK, 0));
					form.setItemStateListener(this);
					form.setCommandListener(EMCL3.app);

					// Adjust the command visibility
					updateCommands();

					System.gc();
				}
				screen = form;
			}
			catch(Exception e)
			{
				// Report the error to the user
				MailUtils.showAlertFor(e.getMessage(), form, AlertType.ERROR, Alert.FOREVER);
			}
			break;
		case 2:
		case 7:
			// Create the text box for the selected group
			switch (sub)
			{
			case 0:
				textBox = new TextBox(Strings.get(85), "", 50,
						TextField.EMAILADDR);
				break;
			case 1:
				textBox = new TextBox(Strings.get(84), "", 50,
						TextField.EMAILADDR);
				break;
			case 2:
				textBox = new TextBox(Strings.get(83), "", 50,
						TextField.EMAILADDR);
				break;
			default:
				break;
			}
			
			EMCL3.app.helpCommand = MailUtils.ensureCommand(
					EMCL3.app.helpCommand, Strings.get(159),
					Command.OK, 0);
			textBox.addCommand(EMCL3.app.backCommand);
			textBox.addCommand(EMCL3.app.helpCommand);

			textBox.setCommandListener(EMCL3.app);
			screen = textBox;
			break;
		case 4:
			// Confirm saving the entry
			confirmAlert = MailUtils.createAlertWithCommands(Strings.get(86),
					EMCL3.app,
					EMCL3.app.yesCommand = MailUtils.ensureCommand(
							EMCL3.app.yesCommand,
							Strings.get(208), Command.OK, 0),
					EMCL3.app.noCommand = MailUtils.ensureCommand(
							EMCL3.app.noCommand,
							Strings.get(155), Command.BACK, 0));

			screen = confirmAlert;
			break;
		case 5:
			list = MailUtils.createOptionList();
			screen = list;
			break;
		case 6:
			// Display the attribute selection screen
			list = new List(Strings.get(168), List.IMPLICIT);
			list.setFitPolicy(List.TEXT_WRAP_ON);
			// The append order 169, 171, 170 matches indexes 0, 1 and 2 of attrToIndex and
			// indexLabel.
			list.append(Strings.get(169), null);
			list.append(Strings.get(171), null);
			list.append(Strings.get(170), null);

			list.addCommand(EMCL3.app.backCommand);
			int index = attrToIndex(attributes);
			list.setSelectedIndex(index, true);

			list.setCommandListener(EMCL3.app);
			screen = list;
			break;
		default:
			break;
		}

		// Store the mode and return
		this.mode = mode;
		subMode = sub;

		return screen;
	}

	/**
	 * Insert an item behind the last item of a field group, update group limits.
	 * 
	 * @param items
	 *            a list of items to insert the item into
	 * @param item
	 *            the item to be added
	 * @param field
	 *            the field group to insert the item into
	 */
	public final void addItem(Vector items, Item item, int field)
	{
		// The group ends at slotCounts[field], so the new item goes right after it and every later
		// group shifts by one. Example: starting from all -1, adding to group 0 gives
		// [0,0,0,0,0,0,0]. The subject in group 3 then goes to index 1, giving [0,0,0,1,1,1,1].
		// The body in group 6 goes to index 2, giving [0,0,0,1,1,1,2].
		int index = slotCounts[field] + 1;

		items.insertElementAt(item, index);
		for (int i = field; i < slotCount; i++)
			slotCounts[i]++;
	}

	/**
	 * Insert an item to form at the desired location, update group sizes.
	 * 
	 * @param form
	 *            the form to add an item to
	 * @param item
	 *            the item to be added
	 * @param field
	 *            the field the item should be inserted to
	 */
	public final void insertItem(Form form, Item item, int field)
	{
		int index = slotCounts[field] + 1;

		form.insert(index, item);
		for (int i = field; i < slotCount; i++)
			slotCounts[i]++;
	}

	/**
	 * Identify the index in form for item.
	 * 
	 * @param form
	 *            the form to look through
	 * @param item
	 *            the item to look for
	 * @return either -1 if item cannot be found in the form or form index of
	 *         the item
	 */
	public final int indexOfItem(Form form, Item item)
	{
		int result = -1;

		for (int i = 0, limit = form.size(); i < limit && result == -1; i++)
		{
			if (item.equals(form.get(i)))
				result = i;
		}

		return result;
	}

	/**
	 * Remove an item from the form. Adapt slot indexer.
	 * 
	 * @param form
	 *            the form to delete the item from
	 * @param item
	 *            the item to be deleted
	 * @return -1 if no item to delete is found on form, form index otherwise
	 */
	public final int removeItem(Form form, Item item)
	{
		int result = -1;

		if ((result = indexOfItem(form, item)) > -1)
		{
			// Every group ending at or after the removed index shrinks or shifts by one. Example:
			// [0,2,2,3,3,3,4] with index 1 removed gives [0,1,1,2,2,2,3], leaving group 1 with the
			// single item at index 1.
			form.delete(result);

			// Adjust the slot indexer.
			for (int i = 0; i < slotCounts.length; i++)
				if (slotCounts[i] >= result)
					slotCounts[i]--;
		}

		return result;
	}

	/**
	 * Handle item state changed events. Emptied address fields are removed.
	 * 
	 * @param item
	 *            the item that was edited.
	 */
	public final void itemStateChanged(Item item)
	{
		// Get the form item
		int index = indexOfItem(form, item);
		Item field;
		if (item instanceof TextField)
		{
			if (index < 0)
				return;

			String value = ((TextField) item).getString();

			// Address fields keep only the first address
			if (index <= slotCounts[2])
			{
				value = MailUtils.stripAngleBrackets(MailUtils
						.stripAngleBracketsOf(value), true);
			}

			// An empty address item is deleted, except a single first field
			boolean deleteItem;
			// Only empty items inside the address groups are deleted. Index 0 is kept when it is
			// the only item of group 0, so the form always keeps one address field.
			if (deleteItem = (value == null || value != null && value.length() == 0)
					&& index <= slotCounts[2]
					&& (index > 0 || index == 0 && slotCounts[0] > 0))
			{

				String text = item.getLabel();

				// Hand the label over to the next field of the group
				if (index <= slotCounts[0])
				{
					// When the labelled first item of a group is deleted, the next item of the
					// same group inherits the label.
					if (index == 0 && slotCounts[0] >= 0
							&& (field = form
									.get(slotCounts[0] > 0 ? 1 : 0)) instanceof TextField)
						((TextField) field).setLabel(text);
				}
				else if (index >= slotCounts[0] && index <= slotCounts[1])
				{
					if (index == slotCounts[0] + 1
							&& slotCounts[1] >= slotCounts[0] + 2
							&& (field = form.get(slotCounts[0] + 2)) instanceof TextField)
					{
						((TextField) field).setLabel(text);
					}
				}
				else if (index >= slotCounts[1]
						&& index <= slotCounts[2])
				{
					if (index == slotCounts[1] + 1
							&& slotCounts[2] >= slotCounts[1] + 2
							&& (field = form.get(slotCounts[1] + 2)) instanceof TextField)
					{
						((TextField) field).setLabel(text);
					}
				}

				// Also delete the item from the editor
				removeItem(getForm(), item);
			}
			else
			{
				// Modify contents
				if ((field = form.get(index)) instanceof TextField)
					((TextField) field).setString(value);
			}
		}

		// Update command states
		updateCommands();
	}

	/**
	 * Remove the item from the form and update the attachment data.
	 * 
	 * @param item
	 *            the item to be removed
	 * @return the form index the item had
	 */
	public final int removeEntry(Item item)
	{
		// An attachment item reduces the total size; stored segments are
		// remembered for removal
		if (item instanceof EditableTextItem
				&& ((EditableTextItem) item).getMode() == 2)
		{
			EditableTextItem attachment = (EditableTextItem) item;

			// Get the filename of the item to delete
			String text = attachment.getOriginalText();

			long size = 0;

			// A stored segment's size is the distance to the previous segment end. Example:
			// segmentEnds {100, 250, 400} and index 1 give 250 - 100 = 150.
			if (MailUtils.isRmsUrl(text))
			{
				// Get the segment
				int lastIndex = MailUtils.parseRmsIndex(text);

				// Get the prior segment end
				int begin = 0;
				if (lastIndex > 0)
					begin = storedPage.segmentEnds[lastIndex - 1];

				// Get the size of the segment
				size = (long) (storedPage.segmentEnds[lastIndex] - begin);

				// The array grows by one per removed segment; saveTo receives the collected
				// indexes.
				int[] indexes = new int[selectedIndexes == null ? 1
						: selectedIndexes.length + 1];
				for (int i = 0; selectedIndexes != null
						&& i < selectedIndexes.length; i++)
					indexes[i] = selectedIndexes[i];

				// Add this segment
				indexes[indexes.length - 1] = lastIndex;

				selectedIndexes = null;
				System.gc();

				selectedIndexes = indexes;
			}
			else
			{
				// Get the file size
				size = MailUtils.getFileSize(text);
			}

			// Clamped at 0 so the value never turns negative.
			storedPage.timestamp = Math.max(0, storedPage.timestamp - size);
		}

		// Find and delete the item
		int limit = removeItem(form, item);

		// If the first attachment was removed, the next one takes the group label
		if (limit - 1 == slotCounts[3]
				&& slotCounts[4] > slotCounts[3])
		{
			// removeItem returned the old index, so limit now holds the following item. The
			// removed item sat at slotCounts[3]+1, the first attachment slot, and the group is
			// still non-empty.
			form.get(limit).setLabel(Strings.get(16));
		}

		return limit;
	}

	/**
	 * Add a filename item to the form, the first one gets the group label.
	 * 
	 * @param filename
	 *            the filename to be added
	 */
	public final void addFileName(String filename)
	{
		// Group 4 is empty while its end equals the subject's index; only the first attachment
		// gets the label.
		if (slotCounts[3] == slotCounts[4])
			insertItem(getForm(), MailUtils.createFormField(Strings.get(16),
					filename, this, EMCL3.menu.getForm().getWidth()),
					4);
		else
			insertItem(getForm(), MailUtils.createFormField("", filename, this,
					EMCL3.menu.getForm().getWidth()), 4);
	}

	/**
	 * Add a filename item to the item list, the first one gets the group label.
	 * 
	 * @param filename
	 *            the filename to be added
	 */
	public final void addFileNameTo(Vector items, String filename)
	{
		if (slotCounts[3] == slotCounts[4])
			addItem(items, MailUtils.createFormField(Strings.get(16),
					filename, this, EMCL3.menu.getForm().getWidth()),
					4);
		else
			addItem(items, MailUtils.createFormField("", filename, this, EMCL3.menu
					.getForm().getWidth()), 4);
	}

	/**
	 * Add a text item to a category together with the label when necessary.
	 * 
	 * @param items
	 *            the vector to add the item to
	 * @param address
	 *            the string to be added to the item
	 * @param field
	 *            the category field index
	 */
	public final void addTextItem(Vector items, String address, int field)
	{
		// Check for maximum count, do not exceed
		if (slotCounts[2] < 24)
		{
			// Fill the empty first field or add a new one
			if (field == 0 && slotCounts[0] == 0
					&& ((TextField) items.elementAt(0)).getString().equals(""))
			{
				// Cut to 50 characters, the size the address fields are created with;
				// TextField.setString throws when the text exceeds the field's maximum size.
				if (address.length() > 50)
					address = address.substring(0, 50);

				Object firstField = null;
				if ((firstField = items.elementAt(0)) instanceof TextField)
					((TextField) firstField).setString(address);
			}
			else
			{
				// The first item of a group gets the group label
				String text = "";
				// A group whose end equals the previous group's end is empty, so this item is its
				// first and takes the group label. Group 0 is never labelled here because its
				// labelled first field always exists.
				if (field > 0 && slotCounts[field] == slotCounts[field - 1])
				{
					if (field == 1)
						text = Strings.get(84);
					else
						text = Strings.get(83);
				}

				addItem(items, MailUtils.createTextField(text, address,
						50, TextField.EMAILADDR), field);
			}
		}
	}

	/**
	 * Add an item to a category of the form. The first item of a category gets
	 * a label.
	 * 
	 * @param address
	 *            the string item to be added
	 * @param field
	 *            the field the item should be added to.
	 */
	public final void insertTextItem(String address, int field)
	{
		// Check for maximum count, do not exceed
		if (slotCounts[2] < 24)
		{
			// slotCounts[2] is the form index of the last address, so the three address groups
			// together hold at most 25 items (indexes 0 to 24). Further entries are dropped
			// without notice.
			Item firstField;
			if (field == 0
					&& slotCounts[0] == 0
					&& ((TextField) getForm().get(0)).getString().equals(""))
			{
				// Fill text item in place
				if (address.length() > 50)
					address = address.substring(0, 50);
				if ((firstField = getForm().get(0)) instanceof TextField)
					((TextField) firstField).setString(address);
			}
			else
			{
				// The first item of a group gets the group label
				String text = "";
				if (field > 0 && slotCounts[field] == slotCounts[field - 1])
				{
					if (field == 1)
						text = Strings.get(84);
					else
						text = Strings.get(83);
				}
				insertItem(getForm(), MailUtils.createTextField(text, address,
						50, TextField.EMAILADDR), field);
			}
		}
	}

	/**
	 * Convert the record attributes to the list index.
	 * 
	 * @param entry
	 *            the record
	 * @return the list index for the attribute
	 */
	public final int attrToIndex(RecordEntry entry)
	{
		// 8192 maps to index 0 and 2048 to index 2; everything else, including no flag, maps to 1.
		int index = 1;

		if (RecordEntry.hasFlag(entry, 8192))
			index = 0;
		else if (RecordEntry.hasFlag(entry, 2048))
			index = 2;

		return index;
	}

	/**
	 * Convert a list index to the attribute flag.
	 * 
	 * @param index
	 *            the index value
	 * @return the attr value
	 */
	public final int indexToAttr(int index)
	{
		// Inverse of attrToIndex: 0 gives 8192, 2 gives 2048, any other index gives 4096.
		int attr = 4096;
		if (index == 0)
			attr = 8192;
		else if (index == 2)
			attr = 2048;

		return attr;

	}

	/**
	 * Get the attribute flag of the record.
	 * 
	 * @param entry
	 *            the record entry attribute
	 * @return the attribute flag
	 */
	public final int attrToFlag(RecordEntry entry)
	{
		return indexToAttr(attrToIndex(entry));
	}

	/**
	 * Get the item attribute label
	 * 
	 * @param entry
	 *            the item to be examined for its label
	 * @return the attribute label as a string
	 */
	public final String attrLabel(RecordEntry entry)
	{
		return indexLabel(attrToIndex(entry));
	}

	/**
	 * Convert to label from index
	 * 
	 * @param index
	 *            the index to convert
	 * @return the corresponding label to the index
	 */
	public final String indexLabel(int index)
	{
		String result = Strings.get(171);
		if (index == 0)
			result = Strings.get(169);
		else if (index == 2)
			result = Strings.get(170);

		return result;
	}

	/**
	 * Add the attribute item to the item list.
	 * 
	 * @param items
	 *            the vector to add the item to
	 * @param label
	 *            the label of the attribute item
	 * @param attr
	 *            the attribute value to be set
	 * @param entry
	 *            the record to set the attribute flag of
	 */
	public final void addAttributeItem(Vector items, String label, int attr,
			RecordEntry entry)
	{
		// The attributes are exclusive
		RecordEntry.removeFlag(entry, 8192);
		RecordEntry.removeFlag(entry, 2048);
		RecordEntry.removeFlag(entry, 4096);

		// Now add the requested flag
		RecordEntry.addFlag(entry, attr);

		// Add the attribute item if missing, otherwise update its text
		if (slotCounts[5] == slotCounts[4])
		{
			addItem(
					items,
					MailUtils.createHintStringItem(Strings.get(167), label, false),
					5);
		}
		else
		{
			// The item vector is in form order, so the attribute item sits at index slotCounts[5].
			StringItem attributeItem = (StringItem) items.elementAt(slotCounts[5]);
			attributeItem.setText(label);
		}
	}

	/**
	 * Set the attribute and show it on the form.
	 * 
	 * @param label
	 *            the label that is added to the label field
	 * @param attr
	 *            the attribute value to be set
	 * @param entry
	 *            the record to set the attribute flag of
	 */
	public final void setAttributeItem(String label, int attr,
			RecordEntry entry)
	{
		// The attributes are exclusive
		RecordEntry.removeFlag(entry, 8192);
		RecordEntry.removeFlag(entry, 2048);
		RecordEntry.removeFlag(entry, 4096);

		// Now add the requested flag
		RecordEntry.addFlag(entry, attr);

		// Add the attribute item if missing, otherwise update its text
		if (slotCounts[5] == slotCounts[4])
		{
			insertItem(getForm(), MailUtils.createStringItem(
					Strings.get(167), label), 5);
		}
		else
		{
			Item attributeItem;
			if ((attributeItem = getForm().get(slotCounts[5])) instanceof StringItem)
			{
				((StringItem) attributeItem).setText(label);
			}
		}
	}

	/**
	 * Ask for a text entry if no address field has text, otherwise show the
	 * option list.
	 */
	public final void requestSave()
	{
		savedMode = mode;

		// Without any address text the user is asked for one first (mode 7); the help command then
		// continues to the option list.
		if (!hasText())
			EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 7, (byte) 0));
		else
			EMCL3.app.displayController.showAlertThen(null, createScreen((byte) 5, (byte) 3));
	}

	/**
	 * Save the edit form and exit the screen.
	 * 
	 * @throws Exception
	 *             if the storing of the record fails.
	 */
	public final void save() throws RecordStoreFullException, RecordStoreException, ProtocolException,
			IOException
	{
		commit(false);
	}

	/**
	 * Set the character set of the page.
	 * 
	 * @param name
	 *            the name of the encoding character set
	 */
	public final void setName(String name)
	{
		storedPage.charset = name;
	}

	/**
	 * Check if all fields are blank.
	 * 
	 * @return true if the form is blank
	 */
	private boolean isBlank()
	{
		// The page body must be an empty string, not null, for the form to count as blank. A
		// record whose attribute flag is not 4096 is never blank.
		boolean blank = storedPage != null && storedPage.text != null
				&& storedPage.text.length() <= 0;
		for (int i = 0, index = 0; blank && i < form.size(); i++)
		{
			Item item;
			if ((item = form.get(i)) != null)
			{
				if (item instanceof TextField)
				{
					blank = ((TextField) item).getString().length() == 0;
					index++;
				}
				else if (item instanceof EditableTextItem)
				{
					blank = ((EditableTextItem) item).getText().length() == 0;
					index++;
				}
			}
		}

		return blank && RecordEntry.hasFlag(attributes, 4096);
	}

	/**
	 * Check if one of the text fields in front of the subject group has text.
	 * 
	 * @return true if at least one text field has text
	 */
	private boolean hasText()
	{
		Item item;
		boolean found = false;
		int limit = slotCounts[3];
		// Indexes below slotCounts[3] are the address fields. found turns true at the first
		// non-empty one and ends the loop.
		for (int i = 0; i < limit && !found; i++)
		{
			if ((item = getForm().get(i)) instanceof TextField)
			{
				String testValue;
				found = (testValue = ((TextField) item).getString()) != null
						&& testValue.length() > 0;
			}
		}

		return found;
	}

	/**
	 * Update menu commands. The add commands are removed when the address
	 * fields reach their limit.
	 */
	private void updateCommands()
	{
		if (form != null)
		{
			// Uses the same limit as addTextItem; commandsRemoved makes each transition remove or
			// add the commands only once.
			if (slotCounts[2] >= 24
					&& !commandsRemoved)
			{
				form.removeCommand(EMCL3.app.deleteCommand);
				form.removeCommand(EMCL3.app.editCommand);
				form.removeCommand(EMCL3.app.viewCommand);

				commandsRemoved = !commandsRemoved;
			}
			else if (slotCounts[2] < 24
					&& commandsRemoved)
			{
				form.addCommand(EMCL3.app.deleteCommand);
				form.addCommand(EMCL3.app.editCommand);
				form.addCommand(EMCL3.app.viewCommand);

				commandsRemoved = !commandsRemoved;
			}
		}
	}

	/**
	 * Get the character set of the page.
	 * 
	 * @return the character set name
	 */
	public final String getRecordName()
	{
		return storedPage.getBodyCharset();
	}

	/**
	 * Save the form data to the stored page and store the record.
	 * 
	 * @param saved
	 *            selects target store 5 if true, store 4 otherwise
	 */
	private void commit(boolean saved) throws ProtocolException, RecordStoreFullException,
			RecordStoreException, IOException
	{
		EMCL3.app.displayController.showMessage(Strings.get(165));

		// Target store
		int type = saved ? 5 : 4;

		// Set when attachments are present
		boolean updateIndex = false;
		int index = 0;
		int lastLimit = -1;
		int currentLimit;
		String text;
		StringBuffer buffer;

		// Delete the text buffers
		storedPage.subtitle = "";
		storedPage.author = "";
		storedPage.copyright = "";
		storedPage.attachmentNames = null;
		storedPage.content = "";
		storedPage.text = "";

		// Walks the groups in form order with one shared index, so the form must hold exactly the
		// items slotCounts describes. Groups 3 and 6 are read as a single item, and group 5 is
		// skipped when present. groupSize is the item count: slotCounts[3]=2 and slotCounts[4]=4
		// give two attachments.
		for (int field = 0; field < slotCounts.length; field++)
		{
			currentLimit = slotCounts[field];
			// Number of items in the group
			int groupSize = currentLimit - lastLimit;
			switch (field)
			{
			case 0:
				for (; index <= currentLimit; index++)
				{
					text = ((TextField) getForm().get(index)).getString();

					buffer = new StringBuffer();
					// Joins the group with commas and no leading comma, so fields "a" and "b" give
					// "a,b". An empty field after a filled one still adds a comma.
					storedPage.subtitle = buffer
							.append(storedPage.subtitle)
							.append(
									storedPage.subtitle != null
											&& storedPage.subtitle.length() > 0 ? new StringBuffer()
											.append(",").append(text).toString()
											: text).toString();
				}
				break;
			case 1:
				for (; index <= currentLimit; index++)
				{
					text = ((TextField) getForm().get(index)).getString();

					buffer = new StringBuffer();
					storedPage.author = buffer
							.append(storedPage.author)
							.append(
									storedPage.author != null
											&& storedPage.author.length() > 0 ? new StringBuffer()
											.append(",").append(text).toString()
											: text).toString();
				}
				break;
			case 2:
				for (; index <= currentLimit; index++)
				{
					text = ((TextField) getForm().get(index)).getString();

					buffer = new StringBuffer();
					storedPage.copyright = buffer
							.append(storedPage.copyright)
							.append(
									storedPage.copyright != null
											&& storedPage.copyright.length() > 0 ? new StringBuffer()
											.append(",").append(text).toString()
											: text).toString();
				}
				break;
			case 3:
				// The subject field
				storedPage.content = ((TextField) getForm().get(index++))
						.getString();
				break;
			case 4:
				if (groupSize > 0)
				{
					// Store the attachments
					storedPage.attachmentNames = new String[groupSize];

					int attachments = 0;
					int attachmentLength = 0;

					while (index <= currentLimit)
					{
						text = ((EditableTextItem) getForm().get(index)).getOriginalText();

						// Stored segments are not listed as files
						if (MailUtils.isRmsUrl(text))
						{
							// Null marks a stored segment so only file names survive the
							// compaction below; attachmentLength counts those names.
							storedPage.attachmentNames[attachments++] = null;
						}
						else
						{
							storedPage.attachmentNames[attachments++] = text;

							attachmentLength++;
						}

						index++;
					}

					// Compact the array
					String nameArray[] = new String[attachmentLength];

					for (int j = 0, k = 0; j < storedPage.attachmentNames.length; j++)
					{
						if (storedPage.attachmentNames[j] != null)
							nameArray[k++] = storedPage.attachmentNames[j];
					}

					storedPage.attachmentNames = null;

					storedPage.attachmentNames = nameArray;
					System.gc();
					updateIndex = true;
				}

				break;
			case 5:
				// The attribute item carries no data, skip it
				if (groupSize > 0)
				{
					index++;
				}
				break;
			case 6:
				// Body text
				storedPage.text = ((EditableTextItem) getForm().get(index++))
						.getText();
				break;
			default:
				break;
			}

			// Update the last limit
			lastLimit = currentLimit;
		}

		// The entry currently selected in the record list
		RecordEntry oldItem = null;
		if (kind != 0)
		{
			// The entry at RecordListScreen.currentIndex is taken as the record being edited, so
			// only kind 0 runs without it.
			oldItem = (RecordEntry) MailUtils.pendingItems
					.elementAt(RecordListScreen.currentIndex);
			oldItem.removeFlag(131072);
		}

		if (kind == 1 || kind == 2)
		{
			RecordEntry.removeFlag(oldItem, 1024);
			RecordEntry.removeFlag(oldItem, 512);

			int oldFlag = 0;
			// Kinds 1 and 2 leave exactly one of 1024 and 512 set on the old entry.
			if (kind == 2)
				oldFlag = 1024;
			else if (kind == 1)
				oldFlag = 512;

			RecordEntry.addFlag(oldItem, oldFlag);
		}

		// Update the existing entry unless it moves between stores 4 and 5
		if (kind == 3
				&& (originalMode != 4 || type != 5) && (originalMode != 5 || type != 4))
		{
			storedPage.prepareLabels(oldItem);

			oldItem.removeFlag(64);
			if (updateIndex)
				RecordEntry.addFlag(oldItem, 64);
		}

		// Create the descriptor of the stored record
		RecordEntry newItem = new RecordEntry();

		storedPage.prepareLabels(newItem);

		newItem.assignFlags(attributes);

		newItem.slot = attributes.slot;
		newItem.time = attributes.time;
		newItem.type = attributes.type;
		newItem.removeFlag(64);
		if (updateIndex)
			RecordEntry.addFlag(newItem, 64);

		long oldId = -1;
		if (kind == 2)
			oldId = storedPage.storeId;
		// The store id is kept only when kind 3 saves back into its own store; in every other case
		// a new record is written.
		if (kind != 3 || kind == 3
				&& originalMode != type)
		{
			storedPage.storeId = -1;
		}

		// A record stored to another store starts fresh
		if (originalMode != type)
		{
			newItem.slot = -1;
			RecordEntry.removeFlag(newItem, 256);
			RecordEntry.removeFlag(newItem, 128);
			RecordEntry.addFlag(newItem, 128);
			newItem.type = 1;
		}

		// Add a timestamp and a date for new records
		if (storedPage.storeId == -1)
		{
			newItem.score = System.currentTimeMillis();

			storedPage.date = MailUtils.currentRfcDate();
		}

		try
		{
			StoredPage.savePage(storedPage, newItem, type, true, true, oldId, true, selectedIndexes,
					true);

			// Start the task for the stored record
			if (type == 5 && selectedIndex == 0)
			{
				storedPage = null;
				EMCL3.currentPage = null;
				System.gc();

				EMCL3.dialog = new MailTask((byte) 3, newItem);
				EMCL3.dialog.start2();
			}
		}
		catch(Exception e)
		{
			// A full store is rethrown unchanged so handleCommand can show its own notice; any
			// other failure becomes a ProtocolException with the message.
			if (e instanceof RecordStoreFullException)
				throw (RecordStoreFullException) e;
			else
				throw new ProtocolException(e.getMessage());
		}
		finally
		{
			// The page data is dropped even when saving failed.
			storedPage = null;
		}

		// Update the list entry
		if (kind == 1 || kind == 2
				|| kind == 3 && type == EMCL3.listMenu.mode)
		{
			RecordListScreen.addItem(EMCL3.listMenu.getMainList(), true,
					false, oldItem);
			RecordEntry.saveEntry(oldItem, EMCL3.listMenu.mode);
		}

		Displayable next = previous;

		// Show the result
		if (selectedIndex == 1 && saved)
		{
			Alert result = MailUtils.createConfirmAlert(
					Strings.get(93), 1500);

			EMCL3.app.displayController.showAlertThen(result, next);
		}
		else if (!saved)
		{
			Alert result = MailUtils.createConfirmAlert(
					Strings.get(92), 1500);

			EMCL3.app.displayController.showAlertThen(result, next);
		}

		release(true);
	}

	/**
	 * Find the editable item of the form that owns the displayable.
	 * 
	 * @param displayable
	 *            the displayable the command was issued on
	 * @return the owning item or null
	 */
	private EditableTextItem findEditor(Displayable displayable)
	{
		EditableTextItem result = null;

		if (form != null)
		{
			for (int i = 0, limit = form.size(); displayable != null && i < limit && result == null; i++)
			{
				if (form.get(i) instanceof EditableTextItem)
				{
					if ((result = (EditableTextItem) form.get(i)).isOwnAlert(displayable))
						break;
					else
						result = null;
				}
			}
		}

		return result;
	}

	/**
	 * Clears the editors form.
	 */
	private void resetForm()
	{
		if (form != null)
		{
			// The shared commands are taken off the form before their fields are set to null
			// below, because removeCommand finds a command by instance.
			form.setCommandListener(null);
			form.setItemStateListener(null);

			form.setTitle("\n");

			// Remove all commands
			if (EMCL3.app.requestSaveCommand != null)
				form.removeCommand(EMCL3.app.requestSaveCommand);

			if (EMCL3.app.commitCommand != null)
				form.removeCommand(EMCL3.app.commitCommand);

			if (EMCL3.app.copyCommand != null)
				form.removeCommand(EMCL3.app.copyCommand);

			if (EMCL3.app.deleteCommand != null)
				form.removeCommand(EMCL3.app.deleteCommand);

			if (EMCL3.app.wizardCommand != null)
				form.removeCommand(EMCL3.app.wizardCommand);

			if (EMCL3.app.editCommand != null)
				form.removeCommand(EMCL3.app.editCommand);

			if (EMCL3.app.viewCommand != null)
				form.removeCommand(EMCL3.app.viewCommand);

			if (EMCL3.app.saveCommand != null)
				form.removeCommand(EMCL3.app.saveCommand);

			// Delete all and add a single item
			if (form.size() > 1)
			{
				form.deleteAll();

				form.append(new StringItem("", ""));
			}

			// Now set the commands to null
			EMCL3.app.viewCommand = null;

			EMCL3.app.editCommand = null;

			EMCL3.app.deleteCommand = null;

			EMCL3.app.wizardCommand = null;

			EMCL3.app.copyCommand = null;

			EMCL3.app.commitCommand = null;

			EMCL3.app.requestSaveCommand = null;

			EMCL3.app.saveCommand = null;
		}
	}

	/**
	 * Free the screen components used by the current editor mode.
	 * 
	 * @param all
	 *            if true the form, the alert and the data are released too
	 */
	private void release(boolean all)
	{
		// The text box and list always go. The form, alert, page data, slotCounts and the shared
		// help, yes and no commands go only with all; after that no form can be built.
		if (textBox != null)
		{
			textBox.setCommandListener(null);
			textBox = null;
		}

		if (list != null)
		{
			list.setCommandListener(null);
			list = null;
		}

		if (all)
		{
			if (form != null)
			{
				resetForm();

				form = null;
			}

			if (confirmAlert != null)
			{
				confirmAlert.setCommandListener(null);
				confirmAlert = null;
			}

			storedPage = null;
			attributes = null;
			slotCounts = null;

			// Release commands
			EMCL3.app.helpCommand = null;
			EMCL3.app.yesCommand = null;
			EMCL3.app.noCommand = null;
			selectedIndexes = null;
		}

		System.gc();
	}
}
