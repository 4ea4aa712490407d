package com.nokia.mid.appl.emcl2;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/*

    Item browser for one folder of stored items.

    The browser shows the items of the folder in a list and offers
    commands to preview, copy, edit, move and delete them.

*/

public class ItemBrowser
{
	/**
	 * The command fields stay null until setupCommands or showScreen creates them, and
	 * clearState(true) nulls them again.
	 */
	private Command cmdRename;
	private Command cmdSave;
	private Command cmdOpen;
	private Command cmdSearch;
	private Command cmdOk;				// Confirms the delete form
	private Command cmdCancel;			// Leaves the delete form
	private Command cmdView;
	private Command cmdEditText;
	private Command cmdCopy;
	private Command cmdInfo;
	private Command cmdRefresh;
	private Command cmdDelete;
	private Command cmdBack;
	private Command cmdPreview;
	private Command cmdSettings;
	private Command cmdExport;			// Shows the previous preview page
	private Command cmdBackToMain;		// Shows the next preview page
	private Command cmdExit;			// Shows the next preview page
	private Command cmdMore;
	private Command cmdProperties;
	private Command cmdOpenItem;		// Select command of the item list

	/**
	 * Element i belongs to row i of mainList. Every item action fetches the entry at selIndex from
	 * here.
	 */
	public Vector items;				// Index entries of all the items in the current folder

	private Document activeRecord;      // Current document or message
	
	public IndexEntry selectedItem;		// Index entry of the item in the middle of the action
	
	private int savedIndex = -1;		// Last selected item of the previous choice list
	
	/**
	 * Static, so it is shared by every browser. All item actions read the entry at this index.
	 */
	public static int selIndex;			// Index of the current selected item in the item browser
	
	public  int mode;					// Identifies the current folder

	/**
	 * Holds one of the Screen constants below. showScreen sets it only after building the target,
	 * so while a screen is being built it still names the previous screen.
	 */
	private byte state;
	private byte lastState;             // Previous browser state
	private byte returnState;           // Step back to this state
	
	private boolean formatted;
	
	private String encoding;            // User-selected text encoding

	private int pageIndex;
	
	/**
	 * Element i holds the record's segmentOffset, segmentIndex and charOffset at the start of
	 * preview page i. All three vectors always have the same length, and they must be set up by
	 * cmdOpenItem before showPage runs.
	 */
	private Vector pageOffsets = null;  // Pagination state of the pages seen so far
	private Vector pageLimits  = null;
	private Vector pageSizes   = null;  

	public List pageList;               // Current choice list
	public int choice;                  // Selected item of a choice list
	
	/**
	 * Static and shared, and reset by each new browser.
	 */
	private static List mainList;       // Main item browser list
	
	private Form detailForm;            // Current form

	/**
	 * The current folder is left out of the choice list, so list positions are mapped back to
	 * folder codes. For example, in folder 3 the list shows folders 1 and 5, and choice 1 yields
	 * code 5.
	 */
	private byte [] choiceCodes;		// Folder codes for the entries of the folder choice list

	/*
	 * This is the constructor for the ItemBrowser class.
	 *
	 * @param mode Folder identifier
	 * @param showMenu True to show the browser list at once, false to only build it
	 */

	public ItemBrowser (int mode, boolean showMenu)
	{
		this.mode = mode;

		// mainList is static, so it is reset here to force the list to be rebuilt for this folder.
		mainList = null;

		try
		{
			if (showMenu)
				EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenBrowse, 0, 0));
			else
				mainList = (List) showScreen (ItemBrowser.ScreenBrowse, 0, -1);
		}

		catch (Exception ex)
		{
		}
	}
	
	/*
	 * This method is called by the event dispatcher in the application class to
	 * run event dispatch from the UI to item browser screens.
	 *
	 * @param command The command object for the Midlet UI command
	 * @param item The Midlet UI object that generated the command
	 * @return True if the browser was closed
	 */

	public boolean dispatchCommand (Command command, Displayable item)
	{
		boolean close = false;

		try
		{
			Thread.yield();

			if (item == mainList)

				if (command == EMCL2.backCommand)
				{
					close = true;

					EMCL2.display.setCurrent (EMCL2.mainList);
				}

				else
					handleCommand (command);

			else

				if (item == pageList)
				{
					if (command == EMCL2.backCommand)
						EMCL2.display.setCurrent (showScreen (lastState, 0, savedIndex));

					else

						switch (state)
						{
							// Open an editor on a new message based on the selected one

							case 6:
							{
								IndexEntry tempEntry;

								// Choice 0 starts the editor with empty content and segmentIndex
								// -1. Any other choice fills the content with the first 4500 bytes
								// of the text.
								if (choice == 0)
								{
									activeRecord.content      = "";

									activeRecord.segmentIndex = -1;
								}

								else				
								{
									activeRecord.segmentIndex = 0;
									
									activeRecord.segmentOffset = activeRecord.charOffset = 0;
									activeRecord.content = null;

									System.gc();

									activeRecord.content = pageText (4500, activeRecord);

									System.gc();
								}
									
								activeRecord.recordId = -1;

								if (formatted)
								{
									if (activeRecord.replyTo.length() > 0)
										activeRecord.from = activeRecord.replyTo;
									
									activeRecord.to = MailUtil.replaceAddress (activeRecord.extra,   activeRecord.to, activeRecord.from);
									activeRecord.cc = MailUtil.replaceAddress (activeRecord.extra, activeRecord.cc, null);
									activeRecord.bcc = MailUtil.replaceAddress (activeRecord.extra,      activeRecord.bcc, null);

									System.gc();
								}

								else
								{
									if (activeRecord.replyTo.length() > 0)
										activeRecord.to = activeRecord.replyTo;

									else
										activeRecord.to = activeRecord.from;

									activeRecord.cc     = "";
									activeRecord.bcc          = "";
								}

								// The from address is cleared only after replaceAddress has read it for
								// the to address, so this line must stay below that call.
								activeRecord.from = "";

								// The prefix is compared case-insensitively, so deriving from an
								// already prefixed text does not add it twice.
								if (!activeRecord.text.toUpperCase().startsWith (LangStrings.getString (86).toUpperCase()))
									activeRecord.text = LangStrings.getString (86) + activeRecord.text;
									
								tempEntry = new IndexEntry();
								tempEntry.typeCode = 0;

								detailForm = null;

								System.gc();

								state = ItemBrowser.ScreenBrowse;

								setupCommands (ItemBrowser.ScreenBrowse, false);

								int formatMode;

								if (mode == 5)
									formatMode = 5;
								else
									formatMode = 4;

								EMCL2.detailScreen = new ItemEditor (mainList, activeRecord, tempEntry, formatMode, (byte) 1, encoding);

								System.gc();

								break;
							}

							// Move the selected item to the chosen folder

							case 7:
							{
								selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								// The chosen position is mapped to a folder code through
								// choiceCodes, because the list omits the current folder.
								deleteEntry (selectedItem, choiceCodes [choice], true);

								choiceCodes = null;

								break;
							}

							// User has selected a text encoding to try out

							case 8:
							{
								encoding = MailUtil.labels [choice];

								// The record is reloaded when one is open, and the preview is
								// rebuilt from page 0 so the text is decoded again with the newly
								// chosen encoding.
								if (activeRecord != null)
									activeRecord = openStore ((IndexEntry) items.elementAt (ItemBrowser.selIndex));

								EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenPreview, 0, -1));

								break;
							}

							// Move the selected item to folder 4 and act on the chosen option

							case 10:
							{
								int moveType = choice;

								selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								// The item is moved to folder 4 whatever is chosen. Only choices 0
								// and 1 add a follow-up, and any other choice just moves the item.
								deleteEntry (selectedItem, 4, false);

								if (moveType == 0)
								{
									state = ItemBrowser.ScreenBrowse;

									setupCommands (ItemBrowser.ScreenBrowse, false);

									new SyncForm ((byte) 1, selectedItem, -1, (byte) 4).startOperation();
								}

								else if (moveType == 1)
								{
									state = ItemBrowser.ScreenBrowse;

									setupCommands (ItemBrowser.ScreenBrowse, false);

									MailUtil.showAlert (LangStrings.getString (56), mainList);
								}

								activeRecord = null;

								selectedItem = null;

								break;
							}

							default:
						
								handleCommand (command);

								break;
						}
				}

				else

					if (item == detailForm)
					{
						if (command == cmdCancel)			// Leave the delete form

							switch (returnState)
							{
								case ItemBrowser.ScreenBrowse:

									activeRecord = null;

									EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenBrowse, 0, -1));

									break;

								// This returns to the first page of the preview, not to the page
								// shown before the form.
								case ItemBrowser.ScreenPreview:

									EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenPreview, 0, -1));

									break;

								default:

									break;
							}

						else if (command == cmdOk)			// Delete the selected item

						{
							// The highlight moves to the preceding row first. The deletion below
							// still uses the unchanged selIndex, and a list of one or more rows
							// keeps a valid highlight after the row goes.
							if (ItemBrowser.selIndex > 0)
								mainList.setSelectedIndex (ItemBrowser.selIndex - 1, true);

							selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

							Document.deleteEntry (selectedItem, mode);

							deleteItem (ItemBrowser.selIndex);

							state = ItemBrowser.ScreenBrowse;

							setupCommands (ItemBrowser.ScreenBrowse, false);

							MailUtil.showAlert (LangStrings.getString (26), mainList);

							selectedItem = null;

							activeRecord = null;
						}

						else if (command == EMCL2.backCommand)

							switch (state)
							{
								case ItemBrowser.ScreenPreview:

									activeRecord = null;

									selectedItem = null;

									System.gc();

									EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenBrowse, 0, -1));

									break;

								case ItemBrowser.ScreenProperties:

									EMCL2.display.setCurrent (showScreen (returnState, 0, savedIndex));

									break;

								default:

									break;
							}

						else

							handleCommand (command);
					}

		}

		catch (Exception ex)
		{
			// Any failure lands on the list screen with its commands restored.
			MailUtil.showAlert (ex.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);

			state = ItemBrowser.ScreenBrowse;

			setupCommands (ItemBrowser.ScreenBrowse, false);
		}

		// Closing releases the list, all commands and the loaded data, so the next browser must
		// rebuild them.
		if (close)
			clearState (true);

		return (close);
	}

	/*
	 * This method builds the requested screen.
	 * 
	 * @param target Screen ID for the target screen
	 * @param data Page to show on the preview screen: 0 = first, -1 = previous, 1 = next
	 * @param saveSelection Index to select in a choice list or -1 for none
	 * @return a new screen to be displayed
	 * @exception java.io.IOException Midlet application exception handling
	 */

	
	private Displayable showScreen (byte target, int data, int saveSelection) throws IOException
	{
		Displayable screen = null;

		// When a choice list is open, its current choice is captured before clearState discards
		// it.
		savedIndex = -1;

		if (pageList != null)
			savedIndex = choice;

		// Only the old list or form is discarded here; the static mainList survives.
		clearState (false);

		lastState = state;

		switch (target)
		{
			case ScreenBrowse:

				// The list is built from storage only when none exists. A listing error leaves a
				// partial list rather than failing.
				if (mainList == null)
				{
					mainList = new List (Document.typeName (mode), List.IMPLICIT);

					mainList.setFitPolicy (Choice.TEXT_WRAP_ON);

					// Read the items of the folder

					try
					{
						items = IndexEntry.listEntries (mode);

						int count = items.size();

						if (count > 0)
							for (int i = 0; i < count; i ++)
							{
								IndexEntry entry;

								entry = (IndexEntry) items.elementAt (i);

								updateListItem (true, entry);

								entry = null;
							}
					}

					catch (Exception ex) {}

					finally { System.gc(); }

					// Initialize and show item browser

					mainList.addCommand (EMCL2.backCommand);
				}

				state = target;

				// An empty folder gets no item commands, since every command acts on the entry at
				// selIndex.
				if (items != null && items.size() > 0)
					setupCommands (ItemBrowser.ScreenBrowse, false);

				else
					clearCommands();

				break;

			case ScreenPreview:

				showPage (data);

				break;

			case ScreenProperties:

				showDetails();

				break;

			case ScreenPreviewType:

				pageList = new List (LangStrings.getString (53), List.IMPLICIT);

				pageList.setFitPolicy (Choice.TEXT_WRAP_ON);

				pageList.append (LangStrings.getString (70), null);

				pageList.append (LangStrings.getString (84), null);

				pageList.addCommand (EMCL2.backCommand);

				break;

			// Choice of another folder for the item

			case ScreenEncoding:

				pageList = new List (LangStrings.getString (83), List.IMPLICIT);

				pageList.setFitPolicy (Choice.TEXT_WRAP_ON);

				int index = 0;

				// Three slots always suffice: folders 1, 3 and 5 are offered, minus the current
				// one if it is among them.
				choiceCodes = new byte [3];

				if (mode != 1)
				{
					pageList.append (LangStrings.getString (77), null);

					choiceCodes [index ++] = 1;
				}

				if (mode != 3)
				{
					pageList.append (LangStrings.getString (30), null);

					choiceCodes [index ++] = 3;
				}

				if (mode != 5)
				{
					pageList.append (LangStrings.getString (89), null);

					choiceCodes [index ++] = 5;
				}

				pageList.addCommand (EMCL2.backCommand);

				break;

			case ScreenExport:

				pageList = MailUtil.buildLabelList();

				break;

			/*
			 * Item browser: delete confirmation form
			 */

			case ScreenOptions:

				detailForm = new Form ("");

				detailForm.append (LangStrings.getString (9));

				// Both commands are created together, so checking one is enough. They are reused
				// until clearState(true) drops them.
				if (cmdOk == null)
				{
					cmdOk     = new Command (LangStrings.getString (119), Command.OK, 0);
					cmdCancel = new Command (LangStrings.getString (101), Command.BACK, 1);
				}

				detailForm.addCommand (cmdOk);

				detailForm.addCommand (cmdCancel);

				break;

			case ScreenSync:

				pageList = new List (LangStrings.getString (57), List.IMPLICIT);

				pageList.setFitPolicy (Choice.TEXT_WRAP_ON);

				pageList.append (LangStrings.getString (59), null);

				pageList.append (LangStrings.getString (58), null);

				pageList.addCommand (EMCL2.backCommand);

				break;

			default:

				break;
		}

		state = target;

		// At most one of pageList and detailForm is set, since clearState nulled both before this
		// screen was built. The main list is the fallback.
		if (pageList != null)
		{
			pageList.setCommandListener (EMCL2.instance);

			// The saved selection applies only to choice lists, never to the main list.
			if (saveSelection >= 0)
				pageList.setSelectedIndex (saveSelection, true);

			screen = pageList;
		}

		else
			if (detailForm != null)
			{
				detailForm.setCommandListener (EMCL2.instance);

				screen = detailForm;
			}

			else
				if (mainList != null)
				{
					mainList.setCommandListener (EMCL2.instance);

					screen = mainList;
				}

		System.gc();

		return (screen);
	}

	/*
	 * This method builds the properties form of the document.
	 */

	private void showDetails() throws IOException
	{
		String charset, fromText, bccText, dateText;

		detailForm = null;

		System.gc();

		// Load the document

		if (state == ItemBrowser.ScreenBrowse)
		{
			// During showScreen the state is still the calling screen. From the list the document
			// is loaded here; from the preview the already loaded record is reused.
			activeRecord = null;

			System.gc();

			activeRecord = openStore ((IndexEntry) items.elementAt (ItemBrowser.selIndex));
		}

		// Only the first 400 bytes of the text are decoded for display.
		activeRecord.text = decodeTextLimited (activeRecord, activeRecord.textBytes, 400);

		fromText     = activeRecord.from;
		// The from string is turned back into bytes so that it passes through the same encoding
		// choice as the text.
		fromText     = decodeText (activeRecord, fromText.getBytes());

		detailForm = new Form (LangStrings.getString (81));

		StringItem fromItem = new StringItem ("", LangStrings.getString (75) + "\n" + fromText);
		fromItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (fromItem);

		StringItem toItem = new StringItem ("", LangStrings.getString (91) + "\n" + activeRecord.to + (activeRecord.hidden ? LangStrings.getString (10) : ""));
		toItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (toItem);

		StringItem ccItem = new StringItem ("", LangStrings.getString (64) + "\n" + activeRecord.cc + (activeRecord.readOnly ? LangStrings.getString (10) : ""));
		ccItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (ccItem);

		bccText = activeRecord.bcc;

		StringItem bccItem = new StringItem ("", LangStrings.getString (63) + "\n" + bccText + (activeRecord.locked ? LangStrings.getString (10) : ""));
		bccItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (bccItem);

		dateText = activeRecord.date;

		StringItem dateItem = new StringItem ("", LangStrings.getString (65) + "\n" + dateText);
		dateItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (dateItem);

		StringItem subjectItem = new StringItem ("", LangStrings.getString (90) + "\n" + activeRecord.text);
		subjectItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (subjectItem);

		// Bits 10 and up are shown counted from 1. For example, flags 3072 >> 10 = 3 is shown as
		// 4, and bits below 10 are ignored.
		StringItem flagsItem = new StringItem ("", LangStrings.getFormattedString (62, new String [] { Integer.toString ((activeRecord.flags >> 10) + 1) }));
		flagsItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (flagsItem);

		// Format character set encoding information

		String prefix = "";
		// Only the first segment's charset is shown. A null, blank or "NIL" value counts as not
		// set.
		charset = activeRecord.segmentEncodings [0];

		String encodingLabel;

		if (charset == null || charset.trim().length() == 0 || charset.startsWith ("NIL"))
		{
			encodingLabel = prefix + LangStrings.getString (69);

			if (encoding != null && encoding.trim().length() != 0)
				encodingLabel += ",(" + encoding + ")";

			else
				encodingLabel += ",(" + MailUtil.fallbackCharset + ")";
		}

		else
		{
			encodingLabel = prefix + charset;

			if (encoding != null && encoding.trim().length() != 0)
				encodingLabel += ",(" + encoding + ")";
		}

		StringItem encodingItem = new StringItem ("", LangStrings.getString (71) + "\n" + encodingLabel);
		encodingItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
		detailForm.append (encodingItem);

		if (!activeRecord.name.equals (""))
		{
			StringItem nameItem = new StringItem ("", activeRecord.name);
			nameItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (nameItem);
		}

		detailForm.addCommand (EMCL2.backCommand);
	}

	/*
	 * This method displays a page of the message.
	 *
	 * @param submode Page to show: 0 = first, -1 = previous, 1 = next
	 */

	private void showPage (int submode)
	{
		boolean hasAttachments;

		detailForm = null;

		System.gc();

		detailForm = new Form (LangStrings.getString (81));

		if (submode == 0)
			pageIndex = 0;

		else
			if (submode == -1 && pageIndex > 0)
				pageIndex --;

			else
				if (submode == 1 && activeRecord.segmentIndex != -1)
					pageIndex ++;

		// Restore the saved position of the page or remember a newly reached one

		if (pageIndex == 0)
		{
			// Page 0 is always restored from entry 0, which cmdOpenItem sets to all zeros, so
			// going back to the first page starts reading the document from the beginning again.
			activeRecord.segmentOffset = ((Integer) pageOffsets.elementAt (pageIndex)).intValue();
			activeRecord.segmentIndex = ((Integer) pageLimits.elementAt (pageIndex)).intValue();
			activeRecord.charOffset = ((Integer) pageSizes.elementAt (pageIndex)).intValue();
		}

		else
			if (submode == 1 && pageOffsets.size() - 1 < pageIndex)
			{
				// The first visit to a page stores, as that page's start, the position where the
				// last pageText call stopped. For example, the vectors hold one entry while page 0
				// is shown, and the first step to page 1 adds a second entry.
				pageOffsets.addElement (new Integer (activeRecord.segmentOffset));
				pageLimits.addElement (new Integer (activeRecord.segmentIndex));
				pageSizes.addElement (new Integer (activeRecord.charOffset));
			}

			else
				if (submode == -1)
				{
					// Stepping back restores the stored start of the earlier page. A forward step
					// to a page seen before needs no restore, because the pageText of the page
					// just shown already left the positions at its end.
					activeRecord.segmentOffset = ((Integer) pageOffsets.elementAt (pageIndex)).intValue();
					activeRecord.segmentIndex = ((Integer) pageLimits.elementAt (pageIndex)).intValue();
					activeRecord.charOffset = ((Integer) pageSizes.elementAt (pageIndex)).intValue();
				}

				else
					if (submode == 1 && activeRecord.segmentIndex == -1)
					{
						// On the last page pageIndex was not advanced, so the current page's start
						// is restored and the same page is read again.
						activeRecord.segmentOffset = ((Integer) pageOffsets.elementAt (pageIndex)).intValue();
						activeRecord.segmentIndex = ((Integer) pageLimits.elementAt (pageIndex)).intValue();
						activeRecord.charOffset = ((Integer) pageSizes.elementAt (pageIndex)).intValue();
					}

		activeRecord.text = decodeTextLimited (activeRecord, activeRecord.textBytes, 400);

		if (pageIndex == 0)
		{
			String heading;

			heading = activeRecord.from;

			heading       = decodeText (activeRecord, heading.getBytes());

			StringItem fromItem = new StringItem ("", LangStrings.getString (75) + "\n" + heading);
			fromItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (fromItem);

			StringItem subjectItem = new StringItem ("", LangStrings.getString (90) + "\n" + activeRecord.text);
			subjectItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (subjectItem);

			System.gc();

			StringItem bodyItem = new StringItem ("", LangStrings.getString (79) + "\n" + pageText (500, activeRecord));
			bodyItem.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (bodyItem);
		}

		else
		{
			System.gc();

			StringItem si = new StringItem ("", pageText (500, activeRecord));
			si.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (si);
		}

		// segmentIndex stays -1 after pageText when no further page exists. Only then is the name
		// shown, and the next-page command left out.
		hasAttachments = true;

		if (activeRecord.segmentIndex != -1)
		{
			StringItem si = new StringItem ("", "\r\n" + LangStrings.getString (51));
			si.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
			detailForm.append (si);
		}

		else
		{
			hasAttachments = false;

			if (!activeRecord.name.equals (""))
			{
				StringItem si = new StringItem ("", "\r\n" + activeRecord.name);
				si.setLayout (Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
				detailForm.append (si);
			}
		}

		// Preview commands are attached to detailForm, so the form must exist before this call.
		setupCommands (ItemBrowser.ScreenPreview, hasAttachments);

		detailForm.addCommand (EMCL2.backCommand);
	}

	/*
	 * This method discards the current screens.
	 *
	 * @param complete If true, also release the main list, the commands and the loaded data
	 */

	private void clearState (boolean complete)
	{
		// Discard old lists and forms

		if (pageList != null)
		{
			// Detaching the listener stops a discarded screen from delivering commands.
			pageList.setCommandListener (null);

			pageList = null;
		}

		if (detailForm != null)
		{
			detailForm.setCommandListener (null);

			detailForm = null;
		}

		// A full clear nulls every command, so the next setupCommands creates fresh ones.
		if (mainList != null && complete)
		{
			mainList.setCommandListener (null);
	
			cmdRename  = null;

			cmdSave = null;

			cmdOpen    = null;
			cmdSearch  = null;

			cmdOk      = null;
			cmdCancel  = null;

			cmdView     = null;
			cmdEditText = null;

			cmdCopy   = null;
			cmdInfo   = null;

			cmdRefresh = null;
			cmdDelete  = null;
			cmdBack    = null;
				
			cmdPreview = null;

			cmdSettings = null;
				
			cmdExport   = null;
			cmdBackToMain = null;
			cmdExit     = null;

			cmdMore       = null;
			cmdProperties = null;
			cmdOpenItem   = null;

			// Release loaded items and pagination state

			items              = null;
			activeRecord       = null;
			selectedItem       = null;
			encoding           = null;
			pageOffsets        = null;
			pageLimits         = null;
			pageSizes          = null;
			choiceCodes        = null;

			// Remove all user interface elements

			mainList = null;
		}

		System.gc();
	}

	/**
	 * This method handles a command from the item list or a form.
	 *
	 * @param command The selected command
	 */

	public void handleCommand (Command command)
	{
		// This records the screen the command came from. cmdCancel and Back on the properties form
		// return to it.
		returnState = state;
		
		// The implicit select action of a list is treated as the open command.
		if (command == List.SELECT_COMMAND)

			command = cmdOpenItem;

		try
		{
			if (command == cmdExport)

				EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenPreview, -1, -1));

			else

				if (command == cmdBackToMain || (cmdExit != null && command == cmdExit))

					EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenPreview, 1, -1));

				else

					if (command == cmdOpen || command == cmdSearch)

						EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenOptions, 0, -1));

					else 

						if (command == cmdView || command == cmdEditText || command == cmdPreview)
						
							{
								selectedItem       = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								activeRecord       = openStore (selectedItem);

								if (activeRecord == null)
									return;

								activeRecord.text  = decodeText (activeRecord, activeRecord.textBytes);

								formatted = (command == cmdPreview);

								Displayable previewScreen = showScreen (ItemBrowser.ScreenPreviewType, 0, 0);

								boolean hasAttachments = (activeRecord.hidden || activeRecord.readOnly || activeRecord.locked);

								// The alert appears before the choice list when the record carries
								// any of the three flags, or when the three address fields
								// together hold more than 10 addresses.
								if (formatted && (hasAttachments || MailUtil.countAddresses (activeRecord.to) + MailUtil.countAddresses (activeRecord.cc) + MailUtil.countAddresses (activeRecord.bcc) > 10))
									MailUtil.showAlert (LangStrings.getString (0), previewScreen);
								else
									EMCL2.display.setCurrent (previewScreen);
							}

							else

								if (command == cmdCopy)

							{
								// Open an editor on a copy of the document

								IndexEntry templItem;

								selectedItem  = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								activeRecord  = openStore (selectedItem);

								if (activeRecord == null)
									return;

								activeRecord.text = decodeText (activeRecord, activeRecord.textBytes);

								activeRecord.recordId = -1;
								activeRecord.to = "";
								activeRecord.cc = "";
								activeRecord.bcc = "";
								activeRecord.from = "";

								// The prefix is compared case-insensitively, so copying a copy
								// does not stack the prefix.
								if (!activeRecord.text.toUpperCase().startsWith (LangStrings.getString (74).toUpperCase()))
									activeRecord.text = LangStrings.getString (74) + activeRecord.text;

								activeRecord.segmentIndex = 0;
								activeRecord.segmentOffset = activeRecord.charOffset = 0;
								activeRecord.content = null;

								System.gc();

								// The text is decoded before the content is paged from the start;
								// only the first 4500 bytes reach the editor.
								activeRecord.content = pageText (4500, activeRecord);

								templItem = new IndexEntry();
								templItem.typeCode = 0;

								System.gc();

								detailForm = null;

								System.gc();

								state = ItemBrowser.ScreenBrowse;

								setupCommands (ItemBrowser.ScreenBrowse, false);

								int formatCode;

								if (mode == 5)

									formatCode = 5;

								else

									formatCode = 4;

								EMCL2.detailScreen = new ItemEditor (mainList, activeRecord, templItem, formatCode, (byte) 2, encoding);
							}

							else

								if (command == cmdInfo)

							{
								selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								// Type code 1 is written to storage, and the row icon switches to
								// the non-zero base of 4.
								selectedItem.typeCode = 1;

								IndexEntry.writeEntry (selectedItem, mode);

								updateListItem (false, selectedItem);

								state = ItemBrowser.ScreenBrowse;

								setupCommands (ItemBrowser.ScreenBrowse, false);

								MailUtil.showAlert (LangStrings.getString (92), mainList, AlertType.INFO);
							}

							else

								if (command == cmdRefresh)

							{
								new SyncForm ((byte) 1, null, -1, (byte) 2).startOperation();
							}

							else

								if (command == cmdDelete || command == cmdBack)

							{
								// Only folders 2 and 4 act on this command; other folders ignore
								// it.
								switch (mode)
								{
									case 2:

										EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenSync, 0, 0));

										break;

									case 4:

										activeRecord = null;

										selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

										new SyncForm ((byte) 1, selectedItem, -1, (byte) 2).startOperation();

										break;

									default:

										break;
								}
							}

							else
		
								if (command == cmdRename || command == cmdSave)

							{
								// Open the item for editing

								selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

								activeRecord = openStore (selectedItem);

								if (activeRecord == null)
									return;

								activeRecord.text = decodeText (activeRecord, activeRecord.textBytes);

								// The editor works on a copy of the index entry, which replaces the old one

								IndexEntry templItem = new IndexEntry ();

								templItem.recordId = selectedItem.recordId;

								templItem.timestamp = selectedItem.timestamp;

								templItem.typeCode = selectedItem.typeCode;

								templItem.name = selectedItem.name;

								activeRecord.segmentIndex = 0;

								activeRecord.segmentOffset = activeRecord.charOffset = 0;

								// The editor gets up to 5000 bytes, starting from the document's
								// first segment.
								activeRecord.content = pageText (5000, activeRecord);
				
								state = ItemBrowser.ScreenBrowse;

								setupCommands (ItemBrowser.ScreenBrowse, false);

								EMCL2.detailScreen = new ItemEditor (mainList, activeRecord, templItem, mode, (byte) 3, encoding);
								
								// The copy replaces the list's entry only after the editor has
								// been created from it. The vector then holds the object the
								// editor works on.
								items.setElementAt (templItem, ItemBrowser.selIndex);

								selectedItem = null;
							}

							else

								if (command == cmdSettings)

								EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenEncoding, 0, 0));

							else

								if (command == cmdMore)

								EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenExport, 0, 0));

							else

								if (command == cmdProperties)

								EMCL2.display.setCurrent (showScreen (ItemBrowser.ScreenProperties, 0, -1));

							else

								if (command == cmdOpenItem)
				
								{
									// Preview the current document

									encoding = null;

									// Any encoding picked for the previous document is dropped, so
									// decoding falls back to the record's own charset or to
									// automatic detection.
									selectedItem = (IndexEntry) items.elementAt (ItemBrowser.selIndex);

									activeRecord = openStore (selectedItem);

									if (activeRecord == null)
										return;

									// Store a flagged document again with the flag cleared

									if (selectedItem.typeCode != 0 && activeRecord.useCompression)
									{
										// Document.load is keyed by timestamp and type code, so
										// after the entry is saved with type code 0 the record
										// must be reloaded under the new code. If the save fails
										// the old code and flag are put back; any error goes on to
										// the outer handler.
										byte oldCode = selectedItem.typeCode;
										boolean oldFlag = activeRecord.useCompression;
										boolean saved = false;

										try
										{
											selectedItem.typeCode = 0;
											activeRecord.useCompression = false;

											Document.save (activeRecord, selectedItem, mode, false, true);

											saved = true;

											activeRecord = null;

											activeRecord = Document.load (selectedItem.timestamp, selectedItem.typeCode, mode);

											updateListItem (false, selectedItem);
										}

										catch (Exception ex)
										{
											if (!saved)
											{
												selectedItem.typeCode = oldCode;
												activeRecord.useCompression = oldFlag;
											}

											throw ex;
										}
									}

									// Initialize pagination offsets for the new document

									activeRecord.segmentIndex = 0;
									// The pagination vectors are reset to a single all-zero entry
									// for page 0. This has to happen before the preview is built,
									// since showPage reads entry 0.
									activeRecord.segmentOffset = activeRecord.charOffset = 0;
									pageOffsets = null;
									pageLimits = null;
									pageSizes = null;

									System.gc();
									pageOffsets = new Vector ();
									pageOffsets.addElement (new Integer (0));
									pageLimits = new Vector ();
									pageLimits.addElement (new Integer (0));
									pageSizes = new Vector ();
									pageSizes.addElement (new Integer (0));

									// Show the preview screen

									Displayable sc = showScreen (ItemBrowser.ScreenPreview, 0, -1);

									// The read mark is written only after the preview has been
									// built. If the write fails, the rollback below runs and the
									// outer handler shows an alert instead of the preview.
									if (selectedItem.typeCode != 0)
									{
										byte oldCode = selectedItem.typeCode;

										try
										{
											selectedItem.typeCode = 0;

											IndexEntry.writeEntry (selectedItem, mode);

											updateListItem (false, selectedItem);
										}

										catch (Exception ex)
										{
											selectedItem.typeCode = oldCode;

											throw ex;
										}
									}

									EMCL2.display.setCurrent (sc);

								}
		}

		catch (Exception ex)
		{
			state = ItemBrowser.ScreenBrowse;

			setupCommands (ItemBrowser.ScreenBrowse, false);

			MailUtil.showAlert (ex.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
		}
	}

	/*
	 * This method updates files or messages in the browser list.
	 *
	 * @param newItem If true, add a new list entry, otherwise update an existing entry
	 * @param entry The attribute record for the document
	 */

	protected static void updateListItem (boolean newItem, IndexEntry entry)
	{
		// Truncate name length to accommodate display size

		String name = entry.name;

		if (name == null)
			name = "";

		// Names longer than 30 characters are cut; a 45-character name shows its first 30.
		if (name.length() > 30)
			name = name.substring (0, 30);

		// Update browser list

		int iconIndex;

		// The icon index is the sum of a base and two flags: 5 for type code 0 or 4 otherwise,
		// plus 2 if selected, plus 4 if flagged. For example, type code 0, selected and flagged
		// gives 5 + 2 + 4 = 11.
		if (entry.typeCode == 0)
		{
			if (entry.selected)
			{
				if (entry.flagged)
					iconIndex = 11;
				else
					iconIndex = 7;
			}

			else
				if (entry.flagged)
					iconIndex = 9;
				else
					iconIndex = 5;
		}

		else
			if (entry.selected)
				if (entry.flagged)
					iconIndex = 10;
				else
					iconIndex = 6;
			else
				if (entry.flagged)
					iconIndex = 8;
				else
					iconIndex = 4;

		// An update always writes the row at selIndex, so the entry passed in must be the selected
		// one.
		if (newItem)
			mainList.append (name, EMCL2.icons [iconIndex]);

		else
			mainList.set (ItemBrowser.selIndex, name, EMCL2.icons [iconIndex]);
	}

	/*
	 * This method is called to load a message or a document from
	 * the item collection from disc to memory.
	 *
	 * @param entry The pointer to the index entry
	 * @return A document reconstructed from the item collection, or null if it is missing
	 */

	private Document openStore (IndexEntry entry) throws IOException
	{
		Document record = null;

		try
		{
			record = Document.load (entry.timestamp, entry.typeCode, mode);
		}

		catch (RecordStoreException rsex)
		{
			// The stored item is gone: drop its entry

			Document.deleteEntry (entry, mode);

			// The missing entry is assumed to be the selected one. It is removed from storage, the
			// vector and the list, and null is returned.
			deleteItem (ItemBrowser.selIndex);

			state = ItemBrowser.ScreenBrowse;

			setupCommands (ItemBrowser.ScreenBrowse, false);

			MailUtil.showAlert (LangStrings.getString (26), mainList);
		}

		return (record);
	}

	/**
	 * This method decodes the text.
	 *
	 * @param rec The database item which has a text attribute
	 * @param binData The bytes to decode
	 * @return The decoded string
	 */

	private String decodeText (Document rec, byte [] binData)
	{
		return decodeTextLimited (rec, binData, -1);
	}

	/**
	 * decodeText passes -1 here, and the preview and properties screens pass 400.
	 */
	private String decodeTextLimited (Document rec, byte [] binData, int byteLimit)
	{
		String retVal = "";

		try
		{
			// The encoding picked in the UI wins, then the record's own charset, then automatic
			// detection. Any decoding error yields an empty string.
			if (encoding != null)

				// Selected via UI

				retVal = MailUtil.decodeHeader (binData, 0, (binData.length - 1), encoding, null, byteLimit);

			else

				if (rec.encoding != null && !rec.encoding.equals (""))

					// Forced charset

					retVal = MailUtil.decodeHeader (binData, 0, (binData.length - 1), null, rec.encoding, byteLimit);

				else

					// Automatic decoding

					retVal = MailUtil.decodeHeader (binData, 0, (binData.length - 1), null, null, byteLimit);
		}

		catch (Exception ex)
		{
			retVal = "";
		}

		return (retVal);
	}

	/*
	 * This method returns a page of a message.
	 *
	 * @param byteLimit Maximum read size in bytes
	 * @param record The document to read from
	 * @return A page of the message
	 */

	private String pageText (int byteLimit, Document record)
	{
		// This decodes with the UI encoding and advances the record's position fields. showPage
		// stores those fields as the start of the next page.
		return (Document.decodeText (byteLimit, record, encoding));
	}

	/**
	 * This method deletes an item from the browser.
	 *
	 * @param selIndex List position of the item to be deleted
	 */

	private void deleteItem (int selIndex)
	{
		// Delete an index entry and the corresponding list element

		mainList.delete (selIndex);

		// The list row and the vector element are removed at the same index, which keeps row i of
		// mainList paired with element i of items.
		items.removeElementAt (selIndex);

		// Remove the commands if no entries are left

		if (items.size() < 1)

			clearCommands();
	}

	/**
	 * This method moves an item to another folder and removes it from the browser.
	 *
	 * @param entry The index entry of the item
	 * @param targetMode The folder the item is moved to
	 * @param showMessage If true, inform the user
	 */

	private void deleteEntry (IndexEntry entry, int targetMode, boolean showMessage)
		throws RecordStoreException, IOException, AppException
	{
		// The storage move happens first. If it throws, the list and the vector stay unchanged.
		IndexEntry.removeEntry (mode, targetMode, entry);

		int oldIndex = selIndex;

		if (showMessage)
		{
			state = ItemBrowser.ScreenBrowse;

			setupCommands (ItemBrowser.ScreenBrowse, false);

			MailUtil.showAlert (LangStrings.getFormattedString (80, new String [] { Document.typeName (targetMode) }), mainList);
		}

		// Rows are removed after any alert. If the folder becomes empty, deleteItem clears the
		// commands that setupCommands just attached.
		deleteItem (oldIndex);

		System.gc();
	}

	/**
	 * This method provides access to the item list.
	 *
	 * @return Main item list
	 */

	public List getMainList()
	{
		return mainList;
	}

	/*
	 * This method ensures that the required command is attached to the screen.
	 * @param cmd Command to be verified and attached
	 * @param label Command label to be displayed on the UI
	 * @param type Command type: OK, Back etc.
	 * @param priority Command priority on the user interface
	 * @param targetScreen Screen the command is attached to
	 * @return The attached command
	 */

	public Command ensureCommand (Command cmd, String label, int type, int priority, byte targetScreen)
	{
		Command ret = cmd;

		// A command is reused only if its type and priority match; the label is not compared.
		// Otherwise it is removed from the main list and replaced.
		if (cmd == null || (cmd != null && (cmd.getPriority() != priority || cmd.getCommandType() != type)))
		{
			if (cmd != null)
			{
				mainList.removeCommand (cmd);

				cmd = null;
			}

			ret = new Command (label, type, priority);
		}

		if (targetScreen == ScreenBrowse)
		{
			// On the main list an OK command becomes the select action of the implicit list.
			if (type == Command.OK)
				mainList.setSelectCommand (ret);

			else 
				mainList.addCommand (ret);
		}

		else
			detailForm.addCommand (ret);

		return (ret);
	}

	/**
	 * This method is used to set up the available commands of a screen.
	 *
	 * @param targetScreen The screen: item list or preview
	 * @param hasAttachments True if the preview has a further page
	 */

	public void setupCommands (byte targetScreen, boolean hasAttachments)
	{
		// An empty list gets no commands, because every command acts on a selected entry.
		if (targetScreen == ScreenBrowse && mainList.size() <= 0)
			return;

		int cmdIndex = 0;
		
		switch (mode)
		{
			case 1:

				if (targetScreen == ScreenBrowse)
				{
					cmdOpenItem = ensureCommand (cmdOpenItem, LangStrings.getString (117), Command.OK, 0, targetScreen);

					cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);

					cmdView = ensureCommand (cmdView, LangStrings.getString (85), Command.ITEM, 2, targetScreen);
				}

				else
				{
					cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);
					
					cmdEditText = null;
					
					// With a further page, OK goes to the next page (cmdExit), so edit drops to
					// ITEM 2. On the last page edit takes OK.
					if (hasAttachments)
						cmdEditText = ensureCommand (cmdEditText, LangStrings.getString (116), Command.ITEM, 2, targetScreen);

					else
						cmdEditText = ensureCommand (cmdEditText, LangStrings.getString (116), Command.OK, 0, targetScreen);
				}

				cmdPreview = ensureCommand (cmdPreview, LangStrings.getString (87), Command.ITEM, 3, targetScreen);

				cmdCopy = ensureCommand (cmdCopy, LangStrings.getString (73), Command.ITEM, 4, targetScreen);

				cmdSettings = ensureCommand (cmdSettings, LangStrings.getString (82), Command.ITEM, 5, targetScreen);

				cmdInfo = ensureCommand (cmdInfo, LangStrings.getString (78), Command.ITEM, 6, targetScreen);

				// The priorities after the fixed commands run on. On the preview with the encoding
				// menu, cmdMore gets 7, properties 8, next page 9 and previous page 10; without
				// the menu each is one lower.
				cmdIndex = 7;
				
				if (EMCL2.showEncodingMenu && targetScreen == ScreenPreview)
					cmdMore = ensureCommand (cmdMore, LangStrings.getString (72), Command.ITEM, cmdIndex ++, targetScreen);

				cmdProperties = ensureCommand (cmdProperties, LangStrings.getString (103), Command.ITEM, cmdIndex ++, targetScreen);

				if (targetScreen == ScreenPreview)
				{
					// Both commands are recreated on each page, because whether cmdExit exists
					// depends on there being a further page.
					cmdBackToMain = cmdExit = null;
					
					if (hasAttachments)					
						cmdExit = ensureCommand (cmdExit, LangStrings.getString (115), Command.OK, 0, targetScreen);

					cmdBackToMain = ensureCommand (cmdBackToMain, LangStrings.getString (50), Command.ITEM, cmdIndex ++, ScreenPreview);

					cmdExport = ensureCommand (cmdExport, LangStrings.getString (52), Command.ITEM, cmdIndex ++, targetScreen);
				}

				break;

			case 3:
				
				if (targetScreen == ScreenBrowse)
				{
					cmdOpenItem = ensureCommand (cmdOpenItem, LangStrings.getString (117), Command.OK, 0, targetScreen);

					cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);

					cmdView = ensureCommand (cmdView, LangStrings.getString (85), Command.ITEM, 2, targetScreen);
				}

				else
					if (hasAttachments)
					{
						cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);

						cmdEditText = ensureCommand (cmdEditText, LangStrings.getString (116), Command.ITEM, 2, targetScreen);
					}

					else
					{
						cmdEditText = ensureCommand (cmdEditText, LangStrings.getString (116), Command.OK, 0, targetScreen);

						cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);
					}
					
				cmdPreview = ensureCommand (cmdPreview, LangStrings.getString (87), Command.ITEM, 3, targetScreen);

				cmdCopy = ensureCommand (cmdCopy, LangStrings.getString (73), Command.ITEM, 4, targetScreen);

				cmdSettings = ensureCommand (cmdSettings, LangStrings.getString (82), Command.ITEM, 5, targetScreen);

				cmdInfo = ensureCommand (cmdInfo, LangStrings.getString (78), Command.ITEM, 6, targetScreen);

				cmdIndex = 7;

				if (EMCL2.showEncodingMenu && targetScreen == ScreenPreview)
					cmdMore = ensureCommand (cmdMore, LangStrings.getString (72), Command.ITEM, cmdIndex ++, targetScreen);

				cmdProperties = ensureCommand (cmdProperties, LangStrings.getString (103), Command.ITEM, cmdIndex ++, targetScreen);

				if (targetScreen == ScreenPreview)
				{
					cmdBackToMain = cmdExit = null;

					if (hasAttachments)
						cmdExit = ensureCommand (cmdExit, LangStrings.getString (115), Command.OK, 0, targetScreen);

					cmdBackToMain = ensureCommand (cmdBackToMain, LangStrings.getString (50), Command.ITEM, cmdIndex ++, targetScreen);

					cmdExport = ensureCommand (cmdExport, LangStrings.getString (52), Command.ITEM, cmdIndex ++, targetScreen);
				}

				break;

				
			case 4:

				if (targetScreen == ScreenBrowse)
				{
					cmdOpenItem = ensureCommand (cmdOpenItem, LangStrings.getString (117), Command.OK, 0, targetScreen);

					cmdDelete = ensureCommand (cmdDelete, LangStrings.getString (57), Command.ITEM, 0, targetScreen);
				}

				else
					cmdBack = ensureCommand (cmdBack, LangStrings.getString (118), Command.OK, 0, targetScreen);

				cmdRefresh = ensureCommand (cmdRefresh, LangStrings.getString (88), Command.ITEM, 1, targetScreen);

				cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 2, targetScreen);

				cmdSettings = ensureCommand (cmdSettings, LangStrings.getString (82), Command.ITEM, 3, targetScreen);

				cmdRename = ensureCommand (cmdRename, LangStrings.getString (68), Command.ITEM, 4, targetScreen);

				cmdIndex = 5;

				if (EMCL2.showEncodingMenu && targetScreen == ScreenPreview)
					cmdMore = ensureCommand (cmdMore, LangStrings.getString (72), Command.ITEM, cmdIndex ++, targetScreen);

				cmdProperties = ensureCommand (cmdProperties, LangStrings.getString (103), Command.ITEM, cmdIndex ++, targetScreen);

				if (targetScreen == ScreenPreview)
				{
					cmdBackToMain = ensureCommand (cmdBackToMain, LangStrings.getString (50), Command.ITEM, cmdIndex ++, targetScreen);

					cmdExport = ensureCommand (cmdExport, LangStrings.getString (52), Command.ITEM, cmdIndex ++, targetScreen);
				}

				break;

			case 2:

				if (targetScreen == ScreenBrowse)
				{
					cmdOpenItem = ensureCommand (cmdOpenItem, LangStrings.getString (117), Command.OK, 0, targetScreen);

					cmdRename = ensureCommand (cmdRename, LangStrings.getString (68), Command.ITEM, 0, targetScreen);
				}

				else
					cmdSave = ensureCommand (cmdSave, LangStrings.getString (113), Command.OK, 0, targetScreen);

				cmdDelete = ensureCommand (cmdDelete, LangStrings.getString (57), Command.ITEM, 1, targetScreen);

				cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 2, targetScreen);

				cmdSettings = ensureCommand (cmdSettings, LangStrings.getString (82), Command.ITEM, 3, targetScreen);

				cmdIndex = 4;

				if (EMCL2.showEncodingMenu && targetScreen == ScreenPreview)
					cmdMore = ensureCommand (cmdMore, LangStrings.getString (72), Command.ITEM, cmdIndex ++, targetScreen);

				cmdProperties = ensureCommand (cmdProperties, LangStrings.getString (103), Command.ITEM, cmdIndex ++, targetScreen);

				if (targetScreen == ScreenPreview)
				{
					cmdBackToMain = ensureCommand (cmdBackToMain, LangStrings.getString (50), Command.ITEM, cmdIndex ++, targetScreen);

					cmdExport = ensureCommand (cmdExport, LangStrings.getString (52), Command.ITEM, cmdIndex ++, targetScreen);
				}

				break;

			case 5:

				if (targetScreen == ScreenBrowse)
				{
					cmdOpenItem = ensureCommand (cmdOpenItem, LangStrings.getString (117), Command.OK, 0, targetScreen);

					cmdOpen = ensureCommand (cmdOpen, LangStrings.getString (66), Command.ITEM, 1, targetScreen);
				}

				else
					cmdSearch = ensureCommand (cmdSearch, LangStrings.getString (114), Command.OK, 0, targetScreen);

				cmdPreview = ensureCommand (cmdPreview, LangStrings.getString (87), Command.ITEM, 2, targetScreen);

				cmdCopy = ensureCommand (cmdCopy, LangStrings.getString (73), Command.ITEM, 3, targetScreen);

				cmdSettings = ensureCommand (cmdSettings, LangStrings.getString (82), Command.ITEM, 4, targetScreen);

				cmdIndex = 5;

				if (EMCL2.showEncodingMenu && targetScreen == ScreenPreview)
					cmdMore = ensureCommand (cmdMore, LangStrings.getString (72), Command.ITEM, cmdIndex ++, targetScreen);

				cmdProperties = ensureCommand (cmdProperties, LangStrings.getString (103), Command.ITEM, cmdIndex ++, targetScreen);

				if (targetScreen == ScreenPreview)
				{
					cmdBackToMain = ensureCommand (cmdBackToMain, LangStrings.getString (50), Command.ITEM, cmdIndex ++, targetScreen);

					cmdExport = ensureCommand (cmdExport, LangStrings.getString (52), Command.ITEM, cmdIndex ++, targetScreen);
				}

				break;

			default:

				break;
		}
	}

	/**
	 * This method removes the item commands from the item list.
	 */

	public void clearCommands()
	{
		// Commands attached only to forms (next and previous page, cmdExit, cmdOk, cmdCancel) are
		// not on the main list and are not removed here.
		mainList.removeCommand (cmdRename);
		mainList.removeCommand (cmdSave);

		mainList.removeCommand (cmdOpen);
		mainList.removeCommand (cmdSearch);

		mainList.removeCommand (cmdView);
		mainList.removeCommand (cmdEditText);

		mainList.removeCommand (cmdCopy);
		mainList.removeCommand (cmdInfo);

		mainList.removeCommand (cmdRefresh);

		mainList.removeCommand (cmdBack);
		mainList.removeCommand (cmdDelete);

		mainList.removeCommand (cmdPreview);
		mainList.removeCommand (cmdSettings);

		mainList.removeCommand (cmdMore);
		mainList.removeCommand (cmdProperties);

		mainList.removeCommand (cmdOpenItem);
	}

	// Screen identifiers

	private static final byte ScreenBrowse = 1;
	/**
	 * These values are also used as literal case labels in dispatchCommand (6, 7, 8 and 10), and
	 * as (byte) 1 in the constructor. Renumbering a screen means changing those literals too.
	 */
	private static final byte ScreenPreview = 3;
	private static final byte ScreenProperties = 5;
	private static final byte ScreenPreviewType = 6;
	private static final byte ScreenExport = 8;
	private static final byte ScreenSync = 10;
	private static final byte ScreenEncoding = 7;
	private static final byte ScreenOptions = 9;

}
