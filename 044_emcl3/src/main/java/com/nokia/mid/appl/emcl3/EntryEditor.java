/*
 * Drives the editing of one entry across several MIDP screens: a Form holding the entry's address,
 * body, link, attribute and note items, plus short-lived TextBox, List and Alert screens opened
 * from its commands. showScreen builds the form once from the entry's fields. onCommand and
 * itemStateChanged change it through callbacks, and saveEntry reads it back and writes the entry
 * and its preview through PageRecord.saveTo. All of these share rowCounts, which records where
 * each of seven item groups ends in the form, so every insertion or deletion has to go through the
 * helpers that keep it current. After release(true) the form, entry and group table are gone, so
 * the editor is not reused.
 */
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

/**
 * The EntryEditor class implements the user interface for composing and
 * saving an entry.
 */
public class EntryEditor implements ItemStateListener {
	/**
	 * Last action passed to showScreen. onCommand reads it to tell the menu list (5) from the
	 * attribute list (6), and a text box opened with 7 from one opened with 2.
	 */
	private byte state = 0;

	/**
	 * Group index given with the last showScreen call: 0 to 2 for the address text boxes, 3 for
	 * other screens. The done command adds the typed address to this group.
	 */
	private byte mode = 3;

	/**
	 * Screen shown again when the editor is left, cancelled or has finished saving.
	 */
	private Displayable screen;

	/**
	 * Entry being edited. saveEntry rewrites its address, body, link and note fields from the
	 * form, and the entry is dropped once the save has been attempted.
	 */
	private PageRecord entry;

	/**
	 * Flags edited by the attribute list. The attribute helpers leave exactly one of 8192, 4096
	 * and 2048 set, and saveEntry copies these flags into the saved preview.
	 */
	private StoredEntry attributes;

	/**
	 * Part indices of stored attachments taken off the form. The array grows by one per removal
	 * and is handed to PageRecord.saveTo.
	 */
	private int[] removedIds;

	/**
	 * Folder the entry came from. saveEntry compares it with its target folder, 4 or 5, to decide
	 * whether the stored index and record id are kept.
	 */
	private int initialAction;

	/**
	 * Kind of editing, 0 to 3, given to the constructor. It picks the first screen and decides how
	 * saveEntry updates the stored record.
	 */
	private byte type;

	/**
	 * True while help, more and edit are taken off the form because the address cap has been
	 * reached.
	 */
	private boolean commandsHidden;

	/**
	 * True from a type 2 start until the first text box closes; during that time no form exists
	 * yet.
	 */
	private boolean addingNew = false;

	private Form form;

	private Alert alert;

	private TextBox textBox;

	/**
	 * Menu or attribute list currently shown. Only one exists at a time, and release drops it.
	 */
	public List itemList;

	/**
	 * Row chosen in the last List that issued a command. After the menu, saveEntry uses it to
	 * choose between starting a sync, showing a confirmation alert and a plain return.
	 */
	public int selectedIndex;

	/**
	 * Address typed before the form existed (type 2 start). showScreen puts it into group 0 while
	 * building the form and then clears it.
	 */
	private String pendingValue;

	/**
	 * State to restore when the menu or the attribute list is backed out of.
	 */
	private byte returnState;

	/**
	 * Note editor in group 6. While it reports editing, onCommand hands every command to it.
	 */
	protected TextEditItem noteField;

	/**
	 * Number of item groups in the form: groups 0, 1 and 2 hold address fields, 3 the body field,
	 * 4 link items, 5 the attribute item and 6 the note editor. rowCounts keeps the last form
	 * index of each group. A group is empty when its entry equals the previous group's entry, and
	 * -1 in every slot means an empty form.
	 */
	private int maxRows = 7;

	// Index of the last form item of each row group
	private int[] rowCounts = null;

	/**
	 * While this is set, every command goes to the browser until it reports that it is finished.
	 */
	FileBrowserScreen subEditor = null;

	/**
	 * Constructs an entry editor.
	 *
	 * @param scr
	 *            The screen to return to
	 * @param record
	 *            The entry record
	 * @param preview
	 *            The associated preview object
	 * @param operation
	 *            The folder the entry was opened from
	 * @param phase
	 *            The kind of editing
	 * @param zoneInfo
	 *            Value for the entry's charset, or null to keep or default it
	 */
	public EntryEditor(Displayable scr, PageRecord record,
			StoredEntry preview, int operation, byte phase, String zoneInfo) {
		// Sets up the editor and shows its first screen. When record or preview is null, a fresh
		// object is used instead.
		int arrLen = 0;
		this.screen = scr;
		this.initialAction = operation;
		// All seven groups start empty.
		rowCounts = new int[maxRows];
		for (int i = 0; i < maxRows; i++) {
			rowCounts[i] = -1;
		}
		commandsHidden = false;
		if (record != null) {
			entry = record;
		} else {
			entry = new PageRecord(true);
		}
		if (preview != null) {
			attributes = preview;
		} else {
			attributes = new StoredEntry();
		}
		attributes.clearFlags(2);
		attributes.setFlags(4);
		attributes.setFlags(1);
		// With no zoneInfo, a null, empty or "nil" (any case) charset is replaced by
		// MailUtil.hostName. A given zoneInfo always replaces the charset.
		if (zoneInfo == null) {
			if ((entry.charset == null)
					|| ((entry.charset != null) && ((entry.charset.length() == 0)
							|| entry.charset.toLowerCase().equals("nil")))) {
				entry.charset = MailUtil.hostName;
			}
		} else {
			entry.charset = zoneInfo;
		}
		this.type = phase;
		entry.bodyBytes = null;
		// The body is cut to 120 characters, the size of the body text field that showScreen
		// builds.
		if ((entry.bodyText != null)
				&& (120 < entry.bodyText.length())) {
			entry.bodyText = entry.bodyText.substring(0, 120);
		}
		Displayable panel = null;
		switch (type) {
		case 0: {
			panel = showScreen((byte) 1, (byte) 3);
			break;
		}
		case 1:
		case 3: {
			if (type == 1) {
				entry.totalSize = 0;
				entry.extraLinks = null;
				// For type 1 the part arrays are cut down to parts 0 through findLastTextIndex. If
				// that call throws, arrLen stays 0 and only the first part is kept; a negative
				// result leaves the arrays as they are. Example: a result of 1 copies indices 0
				// and 1 and sets partCount to 2.
				try {
					arrLen = entry.findLastTextIndex();
				} catch (Exception e) {
				}
				if (arrLen >= 0) {
					int[] numbers = new int[arrLen + 1];
					String[] chars = new String[arrLen + 1];
					String[] myStrings = new String[arrLen + 1];
					String[] myStrings1 = new String[arrLen + 1];
					for (int i = 0; i <= arrLen; i++) {
						numbers[i] = entry.partEnds[i];
						chars[i] = entry.partCharsets[i];
						myStrings[i] = entry.partTypes[i];
						myStrings1[i] = entry.partNames[i];
					}
					entry.partCount = arrLen + 1;
					entry.partEnds = numbers;
					entry.partCharsets = chars;
					entry.partNames = myStrings1;
					entry.partTypes = myStrings;
				}
			}
			panel = showScreen((byte) 1, (byte) 3);
			break;
		}
		// A type 2 start opens the group 0 text box first. The form is built only after that box
		// closes, using pendingValue.
		case 2: {
			addingNew = true;
			panel = showScreen((byte) 2, (byte) 0);
			break;
		}
		}
		// When the entry has a current index, an info alert is shown in front of the first screen.
		if (entry.currentIndex != -1) {
			MailUtil.showAlert(Messages.text(88), panel, AlertType.INFO, -2);
		} else {
			EMCL3.display.setCurrent(panel);
		}
	}

	/**
	 * Returns a reference to the editor's form, if it exists.
	 *
	 * @return The form
	 */
	public Form getForm() {
		return form;
	}

	/**
	 * Invoked when a command has been triggered.
	 */
	public boolean onCommand(Command cmd, Displayable screen) {
		// Routes each command by the screen that sent it. The List selection is captured first so
		// that saveEntry can read it. Returns true when the editor has finished; in that case its
		// resources are released before returning.
		if (screen instanceof List) {
			selectedIndex = ((List) screen).getSelectedIndex();
		}
		boolean redraw = false;
		if ((screen != null) && (cmd != null)) {
			try {
				// When the browser finishes and another screen is current, focus moves back to the
				// form's first item.
				if (subEditor != null) {
					if (subEditor.handleCommand(cmd, screen)) {
						subEditor = null;
						if (EMCL3.display.getCurrent() != form) {
							EMCL3.display.setCurrentItem(form.get(0));
						}
					}
				} else {
					if ((noteField != null) && noteField.isEditing()) {
						redraw = noteField.onCommand(cmd, screen);
					} else {
						if (screen == form) {
							// Leaving a form that has content asks for confirmation through the
							// alert; an untouched new entry is dropped at once.
							if (cmd == EMCL3.controller.exitCommand) {
								if (!isEmptyAndNew()) {
									EMCL3.display.setCurrent(showScreen(
											(byte) 4, (byte) 3));
								} else {
									clearCommands();
									EMCL3.display.setCurrent(this.screen);
									redraw = true;
									release(true);
								}
							} else if (cmd == EMCL3.controller.editCommand) {
								// Edit, more and help open text boxes for address groups 0, 1 and
								// 2.
								EMCL3.display.setCurrent(showScreen((byte) 2,
										(byte) 0));
							} else if (cmd == EMCL3.controller.moreCommand) {
								EMCL3.display.setCurrent(showScreen((byte) 2,
										(byte) 1));
							} else if (cmd == EMCL3.controller.helpCommand) {
								EMCL3.display.setCurrent(showScreen((byte) 2,
										(byte) 2));
							} else if (cmd == EMCL3.controller.moveCommand) {
								// Keeps the form state so that Back from the attribute list
								// rebuilds the form.
								returnState = state;
								EMCL3.display.setCurrent(showScreen(
										(byte) 6, (byte) 3));
							} else if (cmd == EMCL3.controller.saveCommand) {
								save();
								redraw = true;
							} else if (cmd == EMCL3.controller.lastCommand) {
								onEdit();
							} else if (cmd == EMCL3.controller.newCommand) {
								subEditor = new FileBrowserScreen(
										(byte) 2, entry);
							}
						} else if (screen == alert) {
							// OK saves the entry as a non-draft, and cancel discards it and
							// returns to the calling screen. Both end the editor.
							if (cmd == EMCL3.controller.okCommand) {
								saveEntry(false);
							} else if (cmd == EMCL3.controller.cancelCommand) {
								EMCL3.display.setCurrent(this.screen);
							}
							redraw = true;
						} else if (screen == textBox) {
							if ((cmd == EMCL3.controller.exitCommand)
									|| (cmd == EMCL3.controller.backCommand)) {
								// With no form yet (type 2 start), leaving the box ends the
								// editor.
								if (addingNew) {
									EMCL3.display.setCurrent(this.screen);
									redraw = true;
								} else {
									EMCL3.display.setCurrent(showScreen(
											(byte) 1, (byte) 3));
								}
							} else if (cmd == EMCL3.controller.doneCommand) {
								// Only the first address in the box is kept, without angle
								// brackets.
								String nickAddress = MailUtil
										.stripAngleBrackets(MailUtil
												.firstAddress(textBox.getString()),
												true);
								// A non-empty address goes into the group chosen by mode. In a
								// type 2 start the form does not exist yet, so whatever was typed
								// is parked in pendingValue instead.
								if ((nickAddress != null)
										&& (nickAddress.length() > 0)
										&& !addingNew) {
									addFieldToForm(nickAddress, mode);
									updateCommands();
								} else if (addingNew
										&& (type == 2)) {
									pendingValue = nickAddress;
									addingNew = false;
								}
								// A box opened by onEdit (state 7) goes on to the menu; any other
								// box returns to the form.
								if (state == 7) {
									EMCL3.display
											.setCurrent(showScreen((byte) 5,
													(byte) 3));
								} else {
									EMCL3.display.setCurrent(showScreen(
											(byte) 1, (byte) 3));
								}
							}
						} else if (screen == itemList) {
							if (cmd == EMCL3.controller.backCommand) {
								EMCL3.display.setCurrent(showScreen(
										returnState, (byte) 3));
							} else if (state == 6) {
								// In the attribute list, the chosen row sets the flag and the
								// attribute item, and then the form returns.
								setAttributeField(
										labelForIndex(selectedIndex),
										attributesFromIndex(selectedIndex),
										attributes);
								EMCL3.display.setCurrent(showScreen((byte) 1,
										(byte) 3));
							} else if (state == 5) {
								// In the menu, any row other than Back saves a draft;
								// selectedIndex then steers what happens after the save.
								saveEntry(true);
								redraw = true;
							}
						}
					}
				}
			} catch (RecordStoreFullException e) {
				// A full record store gets its own message, and other failures show the exception
				// text. Both end the editor.
				MailUtil.showAlert(Messages.text(132), this.screen,
						AlertType.ERROR, -2);
				redraw = true;
			} catch (Exception e) {
				MailUtil.showAlert(e.getMessage(), this.screen, AlertType.ERROR,
						-2);
				redraw = true;
			}
			if (redraw) {
				release(true);
			}
		}
		return redraw;
	}

	/**
	 * Creates and shows a new screen to the user.
	 *
	 * @param action
	 *            The type of screen
	 * @param screenAction
	 *            The field group the screen works on
	 * @return The screen
	 */
	public Displayable showScreen(byte action, byte screenAction) {
		// Drops any open text box or list first, so at most one of them exists at a time. Once
		// built, the form is reused.
		Displayable panel = null;
		release(false);
		switch (action) {
		case 2: // text input
		case 7: // text input
			switch (screenAction) {
			case 0:
				// All three boxes take up to 50 characters under the address constraint. Each
				// title matches the label of the group chosen by screenAction.
				textBox = new TextBox(Messages.text(76), "", 50, TextField.EMAILADDR);
				break;
			case 1:
				textBox = new TextBox(Messages.text(75), "", 50, TextField.EMAILADDR);
				break;
			case 2:
				textBox = new TextBox(Messages.text(74), "", 50, TextField.EMAILADDR);
				break;
			}
			EMCL3.controller.doneCommand = MailUtil.ensureCommand(
					EMCL3.controller.doneCommand, Messages.text(150), Command.OK, 0);
			textBox.addCommand(EMCL3.controller.backCommand);
			textBox.addCommand(EMCL3.controller.doneCommand);
			textBox.setCommandListener(EMCL3.controller);
			panel = textBox;
			break;
		case 1: // entry form
			try {
				// The form is built only once; later calls reuse it with its current items.
				if (form == null) {
					// Items are gathered in a Vector using the same group helpers as the form, so
					// rowCounts is right before the Form exists. The order is the first address
					// field (index 0), then the body field, then the note editor; after these
					// three, rowCounts is {0,0,0,1,1,1,2}.
					Vector nodes = new Vector();
					TextField field = MailUtil.createTextField(
							Messages.text(76), "", 50, TextField.EMAILADDR);
					insertVectorItem(nodes, field, 0);
					field = MailUtil.createTextField(Messages.text(123),
							entry.bodyText, 120,
							TextField.ANY);
					insertVectorItem(nodes, field, 3);
					noteField = MailUtil.createEditor(Messages.text(113),
							entry.pendingText, this,
							5000, 0);
					insertVectorItem(nodes, noteField, 6);
					if ((type == 2)
							&& (pendingValue != null)) {
						addTextField(nodes, pendingValue, 0);
						pendingValue = null;
					}
					// Stored addresses fill groups 0 to 2. Each loop stops once its group's last
					// index reaches 24, and addTextField also refuses once group 2 ends at 24 or
					// more.
					String[] values = MailUtil
							.splitAddresses(entry.author);
					if (values != null) {
						for (int i = 0; (i < values.length)
								&& (rowCounts[0] < 24); i++) {
							addTextField(nodes, values[i], 0);
						}
					}
					values = MailUtil.splitAddresses(entry.keywords);
					if (values != null) {
						for (int i = 0; (i < values.length)
								& (rowCounts[1] < 24); i++) {
							addTextField(nodes, values[i], 1);
						}
					}
					values = MailUtil.splitAddresses(entry.description);
					if (values != null) {
						for (int i = 0; (i < values.length)
								&& (rowCounts[2] < 24); i++) {
							addTextField(nodes, values[i], 2);
						}
					}
					// Links that are neither record-store URLs nor existing files are dropped; the
					// rest become group 4 items.
					String[] links = entry.getPartUrls(127);
					for (int i = 0; (links != null) && (i < links.length); i++) {
						if (!FileItem.isRmsUrl(links[i])
								&& !MailUtil.fileExists(links[i])) {
							links[i] = null;
						}
						if (links[i] != null) {
							addLine(nodes, links[i]);
						}
					}
					// The attribute item is added only when flag 4096 is not set.
					// addAttributeField then sets exactly the flag that matches the label.
					if (!StoredEntry.testFlags(attributes, 4096)) {
						String line = attributeLabel(attributes);
						int id = attributeMask(attributes);
						addAttributeField(nodes, line, id, attributes);
					}
					Item[] itemList = new Item[nodes.size()];
					for (int i = 0; i < nodes.size(); i++) {
						itemList[i] = (Item) nodes.elementAt(i);
					}
					form = new Form(Messages.text(135), itemList);
					// Shared commands live on the controller. ensureCommand's result is stored
					// back, so each command is made once and then reused until clearCommands nulls
					// it.
					form.addCommand(EMCL3.controller.editCommand = MailUtil.ensureCommand(
							EMCL3.controller.editCommand, Messages.text(49), Command.ITEM, 0));
					form.addCommand(EMCL3.controller.moreCommand = MailUtil.ensureCommand(
							EMCL3.controller.moreCommand, Messages.text(73), Command.ITEM, 1));
					form.addCommand(EMCL3.controller.helpCommand = MailUtil.ensureCommand(
							EMCL3.controller.helpCommand, Messages.text(72), Command.ITEM, 3));
					if (EMCL3.composeEnabled) {
						form.addCommand(EMCL3.controller.newCommand = MailUtil.ensureCommand(
								EMCL3.controller.newCommand, Messages.text(8), Command.ITEM, 2));
					}
					form.addCommand(EMCL3.controller.moveCommand = MailUtil.ensureCommand(
							EMCL3.controller.moveCommand, Messages.text(179), Command.ITEM, 4));
					form.addCommand(EMCL3.controller.saveCommand = MailUtil.ensureCommand(
							EMCL3.controller.saveCommand, Messages.text(82), Command.ITEM, 5));
					form.addCommand(EMCL3.controller.lastCommand = MailUtil.ensureCommand(
							EMCL3.controller.lastCommand, Messages.text(192), Command.ITEM, 6));
					form.addCommand(EMCL3.controller.exitCommand = MailUtil.ensureCommand(
							EMCL3.controller.exitCommand, Messages.text(185), Command.BACK, 0));
					// Item changes go to itemStateChanged, and commands go to the controller.
					form.setItemStateListener(this);
					form.setCommandListener(EMCL3.controller);
					// Hides help, more and edit at once if the stored addresses have already
					// reached the cap.
					updateCommands();
					nodes = null;
					System.gc();
				}
				panel = form;
			} catch (Exception e) {
				MailUtil.showAlert(e.getMessage(), form, AlertType.ERROR,
						-2);
			}
			break;
		case 4: // alert
			// Confirmation alert with OK and cancel, handled in the alert branch of onCommand.
			alert = MailUtil.createAlert(Messages.text(77), EMCL3.controller,
					EMCL3.controller.okCommand = MailUtil.ensureCommand(
							EMCL3.controller.okCommand, Messages.text(199), Command.OK, 0),
					EMCL3.controller.cancelCommand = MailUtil.ensureCommand(
							EMCL3.controller.cancelCommand, Messages.text(146), Command.BACK, 1));
			panel = alert;
			break;
		case 5: // menu
			itemList = MailUtil.createMenuList();
			panel = itemList;
			break;
		case 6: // attributes
			// Rows 0, 1 and 2 match labelForIndex and attributesFromIndex, and the current
			// attribute is preselected.
			itemList = new List(Messages.text(159), List.IMPLICIT);
			itemList.setFitPolicy(Choice.TEXT_WRAP_ON);
			itemList.append(Messages.text(160), null);
			itemList.append(Messages.text(162), null);
			itemList.append(Messages.text(161), null);
			itemList.addCommand(EMCL3.controller.backCommand);
			int index = listIndexOf(attributes);
			itemList.setSelectedIndex(index, true);
			itemList.setCommandListener(EMCL3.controller);
			panel = itemList;
			break;
		}
		// Recorded even when no panel was made, as for an unknown action.
		state = action;
		mode = screenAction;
		return panel;
	}

	/**
	 * Inserts item as the last member of group row and moves the end of that group and of every
	 * later group by one. Example: with rowCounts {0,0,0,1,1,1,2}, inserting into group 1 puts the
	 * item at index 1 and gives {0,1,1,2,2,2,3}.
	 */
	public void insertVectorItem(Vector list, Item item, int row) {
		list.insertElementAt(item, rowCounts[row] + 1);
		for (int i = row; i < maxRows; i++) {
			rowCounts[i]++;
		}
	}

	/**
	 * Form counterpart of insertVectorItem, with the same bookkeeping. Every insertion must use
	 * one of these two so that the group ends stay correct.
	 */
	public void insertFormItem(Form mform, Item item, int row) {
		mform.insert(rowCounts[row] + 1, item);
		for (int i = row; i < maxRows; i++) {
			rowCounts[i]++;
		}
	}

	/**
	 * Linear search using equals. Gives the first matching position, or -1 when the item is not on
	 * the form.
	 */
	public int indexOfItem(Form mform, Item item) {
		int index = -1;
		int size = mform.size();
		for (int i = 0; (i < size) && (index == -1); i++) {
			if (item.equals(mform.get(i))) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Deletes item and pulls back every group end at or after its position. Returns that position,
	 * or -1 with nothing changed. Example: {2,4,4,5,...} losing index 3 becomes {2,3,3,4,...}.
	 */
	public int removeFormItem(Form mform, Item item) {
		int index = indexOfItem(mform, item);
		if (index > -1) {
			mform.delete(index);
			for (int i = 0; i < rowCounts.length; i++) {
				if (rowCounts[i] >= index) {
					rowCounts[i]--;
				}
			}
		}
		return index;
	}

	/**
	 * Reacts to edits of form text fields. An address field that becomes empty is removed, unless
	 * it is group 0's only field; before removal, if it was the first field of its group and
	 * another follows, its label moves to the next field. Otherwise the field is rewritten with
	 * the normalised value. Commands are refreshed afterwards because the address count may have
	 * changed.
	 */
	public void itemStateChanged(Item item) {
		int index = indexOfItem(form, item);
		if (item instanceof TextField) {
			if (index < 0) {
				return;
			}
			String value = ((TextField) item).getString();
			// Only address fields are reduced to their first address without
			// angle brackets; the body field keeps its raw text.
			if (index <= rowCounts[2]) {
				value = MailUtil.stripAngleBrackets(MailUtil
						.firstAddress(value), true);
			}
			// compactForm is true only for an emptied address field that is not group 0's sole
			// field. Index 0 qualifies only when group 0 holds another field.
			boolean compactForm = (value == null)
					|| ((value != null) & (value.length() == 0));
			compactForm &= (index <= rowCounts[2]);
			compactForm &= (index > 0) || ((index == 0) && (rowCounts[0] > 0));
			if (compactForm) {
				String label = item.getLabel();
				if (index <= rowCounts[0]) {
					// The label is passed on only when a group's first field goes, so each group
					// keeps one label at its head.
					if (index == 0 && rowCounts[0] >= 0) {
						((TextField) form.get((rowCounts[0] > 0) ? 1 : 0))
								.setLabel(label);
					}
				} else if ((index >= rowCounts[0]) && (index <= rowCounts[1])) {
					if (index == rowCounts[0] + 1 && rowCounts[1] >= rowCounts[0] + 2) {
						((TextField) form.get(rowCounts[0] + 2))
								.setLabel(label);
					}
				} else if ((index >= rowCounts[1]) && (index <= rowCounts[2])) {
					if (index == rowCounts[1] + 1 && rowCounts[2] >= rowCounts[1] + 2) {
						((TextField) form.get(rowCounts[1] + 2)).setLabel(label);
					}
				}
				removeFormItem(getForm(), item);
			} else {
				((TextField) form.get(index)).setString(value);
			}
		}
		updateCommands();
	}

	/**
	 * Removes a form item. For an attachment it also lowers entry.totalSize by the attachment's
	 * size, never below 0. A record-store part's size is its end offset minus the previous part's
	 * end: with partEnds {100, 250, 400} and part 1, that is 150. The part index is appended to
	 * removedIds for saveTo.
	 */
	public int removeField(Item item) {
		if (item instanceof FileItem) {
			String value = ((FileItem) item).getUrl();
			long fileSize = 0;
			if (FileItem.isRmsUrl(value)) {
				int partIndex = FileItem.parseRmsIndex(value);
				int start = 0;
				if (partIndex > 0) {
					start = entry.partEnds[partIndex - 1];
				}
				fileSize = entry.partEnds[partIndex] - start;
				int sz = 1;
				if (removedIds != null) {
					sz = removedIds.length + 1;
				}
				// Copies into an array one element longer and puts the new index last.
				int[] newRemoved = new int[sz];
				for (int j = 0; (removedIds != null)
						&& (j < removedIds.length); j++) {
					newRemoved[j] = removedIds[j];
				}
				newRemoved[newRemoved.length - 1] = partIndex;
				removedIds = null;
				System.gc();
				removedIds = newRemoved;
			} else {
				fileSize = MailUtil.getFileSize(value);
			}
			entry.totalSize = Math.max(0, entry.totalSize - fileSize);
		}
		int index = removeFormItem(form, item);
		// The removed item was the first of group 4. If items remain, the one that moved into its
		// place takes the group label.
		if (index - 1 == rowCounts[3]) {
			if (rowCounts[4] > rowCounts[3]) {
				form.get(index).setLabel(Messages.text(9));
			}
		}
		return index;
	}

	/**
	 * Adds a link item at the end of group 4. Only the group's first item gets the label; later
	 * ones get an empty label.
	 */
	public void appendLine(String value) {
		if (rowCounts[3] == rowCounts[4]) {
			insertFormItem(getForm(), MailUtil.createChoice(
					Messages.text(9), value, this), 4);
		} else {
			insertFormItem(getForm(), MailUtil.createChoice("", value,
					this), 4);
		}
	}

	/**
	 * Vector counterpart of appendLine, used while the form is being built.
	 */
	public void addLine(Vector list, String value) {
		if (rowCounts[3] == rowCounts[4]) {
			insertVectorItem(list, MailUtil.createChoice(Messages
					.text(9), value, this), 4);
		} else {
			insertVectorItem(list, MailUtil.createChoice("", value,
					this), 4);
		}
	}

	/**
	 * Adds an address to the given group while building, unless group 2 already ends at index 24
	 * or later. Group 0's initial empty field is filled, cut to its 50-character limit, before any
	 * new field is made. A new field is labelled only when it is the first of group 1 or group 2.
	 */
	public void addTextField(Vector list, String value, int row) {
		if (rowCounts[2] < 24) {
			if ((row == 0) && (rowCounts[0] == 0)
					&& ((TextField) list.elementAt(0)).getString().equals("")) {
				if (value.length() > 50) {
					value = value.substring(0, 50);
				}
				((TextField) list.elementAt(0)).setString(value);
			} else {
				String label = "";
				if ((row > 0) && (rowCounts[row] == rowCounts[row - 1])) {
					if (row == 1) {
						label = Messages.text(75);
					} else {
						label = Messages.text(74);
					}
				}
				TextField field = MailUtil.createTextField(label, value,
						50, TextField.EMAILADDR);
				insertVectorItem(list, field, row);
			}
		}
	}

	/**
	 * Form counterpart of addTextField, used when an address is typed after the form exists.
	 */
	public void addFieldToForm(String value, int row) {
		if (rowCounts[2] < 24) {
			if ((row == 0) & (rowCounts[0] == 0)
					&& ((TextField) getForm().get(0)).getString().equals("")) {
				if (value.length() > 50) {
					value = value.substring(0, 50);
				}
				((TextField) getForm().get(0)).setString(value);
			} else {
				String label = "";
				if ((row > 0) && (rowCounts[row] == rowCounts[row - 1])) {
					if (row == 1) {
						label = Messages.text(75);
					} else {
						label = Messages.text(74);
					}
				}
				TextField field = MailUtil.createTextField(label, value,
						50, TextField.EMAILADDR);
				insertFormItem(getForm(), field, row);
			}
		}
	}

	/**
	 * Maps attribute flags to list rows: 8192 gives 0, otherwise 2048 gives 2, otherwise 1.
	 */
	public int listIndexOf(StoredEntry preview) {
		int index = 1;
		if (StoredEntry.testFlags(preview, 8192)) {
			index = 0;
		} else if (StoredEntry.testFlags(preview, 2048)) {
			index = 2;
		}
		return index;
	}

	/**
	 * Inverse of listIndexOf: row 0 gives 8192, row 2 gives 2048, and any other row gives 4096.
	 */
	public int attributesFromIndex(int i) {
		int id = 4096;
		if (i == 0) {
			id = 8192;
		} else if (i == 2) {
			id = 2048;
		}
		return id;
	}

	/**
	 * Reduces the flags to the single flag their list row stands for; with neither 8192 nor 2048
	 * set, the result is 4096.
	 */
	public int attributeMask(StoredEntry preview) {
		int index = listIndexOf(preview);
		return attributesFromIndex(index);
	}

	/**
	 * Label for the list row that the flags map to, as shown in the attribute list.
	 */
	public String attributeLabel(StoredEntry preview) {
		int index = listIndexOf(preview);
		return labelForIndex(index);
	}

	/**
	 * Rows 0 and 2 have their own texts; any other index falls back to the text for row 1.
	 */
	public String labelForIndex(int index) {
		String label = Messages.text(162);
		if (index == 0) {
			label = Messages.text(160);
		} else if (index == 2) {
			label = Messages.text(161);
		}
		return label;
	}

	/**
	 * Sets exactly one of the three attribute flags. Then it creates group 5's single item if the
	 * group is empty, or else updates that item's text. Group 5 never holds more than one item, so
	 * its end index is that item.
	 */
	public void addAttributeField(Vector list, String value, int index,
			StoredEntry preview) {
		StoredEntry.removeFlags(preview, 8192);
		StoredEntry.removeFlags(preview, 2048);
		StoredEntry.removeFlags(preview, 4096);
		StoredEntry.addFlags(preview, index);
		if (rowCounts[5] == rowCounts[4]) {
			insertVectorItem(list, MailUtil.createStringItem(Messages
					.text(158), value, false), 5);
		} else {
			((StringItem) list.elementAt(rowCounts[5])).setText(value);
		}
	}

	/**
	 * Form counterpart of addAttributeField, used after a choice in the attribute list.
	 */
	public void setAttributeField(String value, int index, StoredEntry preview) {
		StoredEntry.removeFlags(preview, 8192);
		StoredEntry.removeFlags(preview, 2048);
		StoredEntry.removeFlags(preview, 4096);
		StoredEntry.addFlags(preview, index);
		if (rowCounts[5] == rowCounts[4]) {
			insertFormItem(getForm(), MailUtil.createStringItem(Messages
					.text(158), value), 5);
		} else {
			((StringItem) getForm().get(rowCounts[5])).setText(value);
		}
	}

	/**
	 * User command to edit
	 */
	public void onEdit() {
		// Remembers the form state for Back. With at least one address typed, the menu opens at
		// once. Otherwise a group 0 text box opens first in state 7, and its done command leads on
		// to the menu.
		returnState = state;
		if (hasFilledFields()) {
			EMCL3.display.setCurrent(showScreen((byte) 5, (byte) 3));
		} else {
			EMCL3.display.setCurrent(showScreen((byte) 7, (byte) 0));
		}
	}

	/**
	 * User command to save
	 *
	 * @throws RecordStoreException
	 *             Failed to access the persistent store
	 * @throws AppException
	 *             Failed to save the entry
	 * @throws IOException
	 *             Failed to access a file
	 */
	public void save() throws RecordStoreException,
			AppException, IOException {
		// Non-draft save, the same as the alert's OK.
		saveEntry(false);
	}

	/**
	 * Sets the entry's charset string
	 */
	public void setEntryName(String value) {
		entry.charset = value;
	}

	/**
	 * Checks if all fields are empty and the default attribute is selected
	 *
	 * @return true if all fields are empty/no attributes
	 */
	private boolean isEmptyAndNew() {
		// True when the note the entry came with is empty, every text field, note editor and file
		// item on the form is empty, and the default attribute flag 4096 is set. A null
		// pendingText counts as modified.
		boolean unmodified = (entry != null) && (entry.pendingText != null)
				&& (entry.pendingText.length() <= 0);
		int j = 0;
		Item e = null;
		String value = null;
		for (int i = 0; unmodified && (i < form.size()); i++) {
			e = form.get(i);
			if (e != null) {
				if (e instanceof TextField) {
					unmodified = ((TextField) e).getString().length() == 0;
					j++;
				} else if (e instanceof TextEditItem) {
					unmodified = ((TextEditItem) e).getText().length() == 0;
					j++;
				} else if (e instanceof FileItem) {
					value = ((FileItem) e).getFileName();
					unmodified = value.length() == 0;
					j++;
				}
			}
		}
		return unmodified && (StoredEntry.testFlags(attributes, 4096));
	}

	/**
	 * Checks if one of the text fields has non-empty content
	 *
	 * @return true if a field is filled, false otherwise
	 */
	private boolean hasFilledFields() {
		// Scans the indices below the body field's position, which are exactly the address fields
		// of groups 0 to 2, and stops at the first non-empty one.
		boolean filled = false;
		int len = rowCounts[3];
		String val;
		for (int i = 0; (i < len) && !filled; i++) {
			val = ((TextField) getForm().get(i)).getString();
			filled = (val != null) && (val.length() > 0);
		}
		return filled;
	}

	/**
	 * Updates the commands on the form when required
	 */
	private void updateCommands() {
		// Hides help, more and edit, the commands that add addresses, when group 2 ends at index
		// 24 or more, and adds them back when it drops below. commandsHidden makes each change
		// happen once per crossing.
		if (form != null) {
			if ((rowCounts[2] >= 24) && !commandsHidden) {
				form.removeCommand(EMCL3.controller.helpCommand);
				form.removeCommand(EMCL3.controller.moreCommand);
				form.removeCommand(EMCL3.controller.editCommand);
				commandsHidden = !commandsHidden;
			} else if ((rowCounts[2] < 24) && commandsHidden) {
				form.addCommand(EMCL3.controller.helpCommand);
				form.addCommand(EMCL3.controller.moreCommand);
				form.addCommand(EMCL3.controller.editCommand);
				commandsHidden = !commandsHidden;
			}
		}
	}

	/**
	 * Returns the string provided by the entry
	 */
	public String getEntryText() {
		return entry.getCharset();
	}

	/**
	 * Stores the entry inside the persistent store
	 *
	 * @param draft
	 *            Whether to store the entry as a draft
	 * @throws RecordStoreException
	 *             Failed to store the data
	 * @throws AppException
	 *             Failed to save the entry
	 * @throws IOException
	 *             Failed to access a file
	 */
	private void saveEntry(boolean draft) throws AppException,
			RecordStoreException, IOException {
		// Reads every group of the form back into the entry, then writes the entry and a preview
		// under folder 5 for drafts or folder 4 otherwise. The form has to be read first, because
		// clearCommands, called next, may empty it.
		int target = draft ? 5 : 4;
		int i = 0;
		boolean hasAttachment = false;
		int prev = -1;
		int lastFld = -1;
		int length = 0;
		entry.author = "";
		entry.keywords = "";
		entry.description = "";
		entry.extraLinks = null;
		entry.bodyText = "";
		entry.pendingText = "";
		// i walks the form from index 0, and prev holds the previous group's end, so length is the
		// item count of group j. Address groups are joined with commas: fields "a" and "b" give
		// "a,b", and an empty first field adds nothing.
		for (int j = 0; j < rowCounts.length; j++) {
			lastFld = rowCounts[j];
			length = lastFld - prev;
			switch (j) {
			case 0:
				while (i <= lastFld) {
					String loc = ((TextField) getForm().get(i)).getString();
					entry.author += (entry.author != null)
							&& (entry.author.length() > 0) ? "," + loc : loc;
					i++;
				}
				break;
			case 1:
				while (i <= lastFld) {
					String loc = ((TextField) getForm().get(i)).getString();
					entry.keywords += (entry.keywords != null)
							&& (entry.keywords.length() > 0) ? "," + loc : loc;
					i++;
				}
				break;
			case 2:
				while (i <= lastFld) {
					String loc = ((TextField) getForm().get(i)).getString();
					entry.description += (entry.description != null)
							&& (entry.description.length() > 0) ? "," + loc
							: loc;
					i++;
				}
				break;
			case 3:
				entry.bodyText = ((TextField) getForm().get(i++)).getString();
				break;
			case 4:
				if (length > 0) {
					entry.extraLinks = new String[length];
					for (int k = 0; i <= lastFld; k++, i++) {
						entry.extraLinks[k] = ((FileItem) getForm().get(i))
								.getUrl();
					}
					hasAttachment = true;
				}
				break;
			// The attribute item is skipped, since its value is already held in attributes.
			case 5:
				if (length > 0) {
					i++;
				}
				break;
			case 6:
				entry.pendingText = ((TextEditItem) getForm().get(i++))
						.getText();
				break;
			}
			prev = lastFld;
		}
		clearCommands();
		EMCL3.display.setCurrent(getForm());
		if (!(EMCL3.display.getCurrent() instanceof Alert)) {
			EMCL3.controller.notifier.show(Messages.text(156));
		}
		StoredEntry record = null;
		// For types 1 to 3, the list entry at RecordMenu.recordType is updated too. Type 0 never
		// touches it, so record stays null there.
		if (type != 0) {
			record = (StoredEntry) MailUtil.entries
					.elementAt(RecordMenu.recordType);
			record.clearFlags(131072);
		}
		// Types 1 and 2 clear flags 512 and 1024 on that record, then set 512 for type 1 or 1024
		// for type 2.
		if ((type == 1) || (type == 2)) {
			StoredEntry.removeFlags(record, 1024);
			StoredEntry.removeFlags(record, 512);
			int flag = 0;
			if (type == 2) {
				flag = 1024;
			} else if (type == 1) {
				flag = 512;
			}
			StoredEntry.addFlags(record, flag);
		}
		// Type 3 refreshes the record from the entry, with flag 64 following whether links were
		// saved.
		if (type == 3) {
			entry.fillPreview(record);
			record.clearFlags(64);
			if (hasAttachment) {
				StoredEntry.addFlags(record, 64);
			}
		}
		// The preview takes the entry's fields and then attributes, with index, date, priority and
		// the link flag set explicitly.
		StoredEntry preview = new StoredEntry();
		entry.fillPreview(preview);
		preview.copyFrom(attributes);
		preview.index = attributes.index;
		preview.dateTime = attributes.dateTime;
		preview.priority = attributes.priority;
		preview.clearFlags(64);
		if (hasAttachment) {
			StoredEntry.addFlags(preview, 64);
		}
		// Only type 2 passes the old record id to saveTo.
		long id = -1;
		if (type == 2) {
			id = entry.recordId;
		}
		// The entry keeps its record id only when a type 3 edit is saved back into the folder it
		// came from; in every other case a new record is made.
		if ((type != 3)
				|| ((type == 3) && (initialAction != target))) {
			entry.recordId = -1;
		}
		// Saving to a folder other than the one the entry came from resets the stored index, and
		// drafts saved this way get priority 1.
		if (initialAction != target) {
			preview.index = -1;
			if (target == 5) {
				preview.priority = 1;
			}
		}
		// New records get the current time as their sort value and timestamp.
		if (entry.recordId == -1) {
			preview.sortValue = System.currentTimeMillis();
			entry.timestamp = MailUtil.formatNow();
		}
		try {
			PageRecord.saveTo(entry, preview, target, true, true, id, true,
					removedIds);
			// A draft saved from menu row 0 is handed to a SyncTask right away.
			if (target == 5 && selectedIndex == 0) {
				entry = null;
				System.gc();
				EMCL3.syncTask = new SyncTask((byte) 3, preview);
				EMCL3.display.setCurrent(form);
				EMCL3.syncTask.start2();
			}
		} catch (Exception e) {
			// Full-store errors pass through unchanged; any other failure becomes an AppException
			// with the same message.
			if (e instanceof RecordStoreFullException) {
				throw (RecordStoreFullException) e;
			}
			throw new AppException(e.getMessage());
		} finally {
			// entry is dropped whether or not the save succeeded; a failure reaches the caller as
			// AppException, a full store as RecordStoreFullException.
			entry = null;
		}
		// The list record is written back for types 1 and 2, and for type 3 only when the entry
		// was saved into the folder being viewed.
		if ((type == 1) || (type == 2)
				|| ((type == 3) && (target == EMCL3.folderView.currentFolder))) {
			RecordMenu.writeRecord(EMCL3.folderView.currentSelection(),
					true, false, record);
			StoredEntry.saveEntry(record, EMCL3.folderView.currentFolder);
		}
		// Drafts from row 1 and all non-drafts show a confirmation alert before the calling
		// screen. Drafts from row 0 leave current the form that the sync start showed.
		Displayable scr = screen;
		if ((selectedIndex == 1) && draft) {
			EMCL3.display.setCurrent(form);
			Alert al = MailUtil.createConfirmAlert(
					Messages.text(84), 1500);
			EMCL3.display.setCurrent(al, scr);
		} else if (!draft) {
			EMCL3.display.setCurrent(form);
			Alert al = MailUtil.createConfirmAlert(
					Messages.text(83), 1500);
			EMCL3.display.setCurrent(al, scr);
		} else if (selectedIndex != 0) {
			// Other menu choices return to the calling screen without an alert.
			EMCL3.display.setCurrent(scr);
		}
		scr = null;
		release(true);
	}

	/**
	 * Clears command objects from the displayed screens
	 */
	private void clearCommands() {
		// Detaches the form from its listeners and removes every shared command from it. It then
		// nulls those commands on the controller, so the next form creates fresh ones. A form with
		// more than one item is emptied down to a single blank item.
		if (form != null) {
			form.setCommandListener(null);
			form.setItemStateListener(null);
			form.setTitle("\n");
			if (EMCL3.controller.lastCommand != null) {
				form.removeCommand(EMCL3.controller.lastCommand);
			}
			if (EMCL3.controller.saveCommand != null) {
				form.removeCommand(EMCL3.controller.saveCommand);
			}
			if (EMCL3.controller.moveCommand != null) {
				form.removeCommand(EMCL3.controller.moveCommand);
			}
			if (EMCL3.controller.helpCommand != null) {
				form.removeCommand(EMCL3.controller.helpCommand);
			}
			if (EMCL3.controller.newCommand != null) {
				form.removeCommand(EMCL3.controller.newCommand);
			}
			if (EMCL3.controller.moreCommand != null) {
				form.removeCommand(EMCL3.controller.moreCommand);
			}
			if (EMCL3.controller.editCommand != null) {
				form.removeCommand(EMCL3.controller.editCommand);
			}
			if (EMCL3.controller.exitCommand != null) {
				form.removeCommand(EMCL3.controller.exitCommand);
			}
			if (form.size() > 1) {
				form.deleteAll();
				form.append(new StringItem("", ""));
			}
			EMCL3.controller.editCommand = null;
			EMCL3.controller.moreCommand = null;
			EMCL3.controller.helpCommand = null;
			EMCL3.controller.newCommand = null;
			EMCL3.controller.moveCommand = null;
			EMCL3.controller.saveCommand = null;
			EMCL3.controller.lastCommand = null;
			EMCL3.controller.exitCommand = null;
		}
	}

	/**
	 * Releases GUI components and other class members
	 *
	 * @param includeFields
	 *            Whether the form, alert and entry data are released too
	 */
	private void release(boolean includeFields) {
		// The text box and list are always dropped, which showScreen relies on before making a new
		// screen. With includeFields, the form, alert, entry, attributes, group table, removed ids
		// and shared dialog commands are released too; after that the editor cannot build or edit
		// a form.
		if (textBox != null) {
			textBox.setCommandListener(null);
			textBox = null;
		}
		if (itemList != null) {
			itemList.setCommandListener(null);
			itemList = null;
		}
		if (includeFields) {
			if (form != null) {
				clearCommands();
				form = null;
			}
			if (alert != null) {
				alert.setCommandListener(null);
				alert = null;
			}
			entry = null;
			attributes = null;
			rowCounts = null;
			EMCL3.controller.doneCommand = null;
			EMCL3.controller.okCommand = null;
			EMCL3.controller.cancelCommand = null;
			removedIds = null;
		}
		System.gc();
	}
}
