/*
 * Runs one folder view of stored entries. It shows a paged List holding a 50-entry window, a
 * detail Form that presents an opened entry part by part, and small sub-lists plus a confirmation
 * Alert for reply mode, move target, charset, send choice and delete. buildScreen builds whatever
 * screen a numeric state code asks for and records the previous state. handleCommand routes each
 * command by the displayable that raised it, and runCommand acts on list and form commands. The
 * static recordList, entryIndex and scrollOffset, together with MailUtil.entries, are shared
 * state, and list rows must stay index-aligned with that vector. Soft-key commands are fields of
 * EMCL3.controller; setCommands rebuilds them after each transition, and clearScreens(true) drops
 * everything when the view closes.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

public class RecordMenu {
	/**
	 * Body of the entry that is open, or being replied to, forwarded or edited. Set to null
	 * whenever the view goes back to the list after back, delete or send.
	 */
	private PageRecord page;
	private StoredEntry entry;
	/**
	 * Selected row of the sub-list that was showing when buildScreen last ran, or -1. Back from a
	 * sub-list passes it on so the earlier selection comes back.
	 */
	private int savedIndex;
	/**
	 * Row acted on by every entry command below. It is used as an index into both recordList and
	 * MailUtil.entries, so it must be valid for both.
	 */
	public static int entryIndex;
	/**
	 * Chosen row of the current sub-list; the sub-list cases in handleCommand read it.
	 */
	public int selectedIndex;
	/**
	 * Folder kind. It selects the command set in setCommands and is passed to every storage call.
	 */
	public int screenType;
	/**
	 * Current screen code as set by buildScreen: 1 record list, 3 detail form, 5 details form, 6
	 * reply choice, 7 move target, 8 charset, 9 delete alert, 10 send choice.
	 */
	private byte state;
	/**
	 * State before the last buildScreen call; Back from a sub-list returns to it.
	 */
	private byte prevState;
	/**
	 * State when runCommand last ran. Cancel on the delete alert and Back from the details form
	 * use it to return to the screen the command came from.
	 */
	private byte lastState;
	/**
	 * True when the reply choice was reached through replyAll. Case 6 then recomputes the
	 * addresses with replaceAddress instead of replacing them with the sender.
	 */
	private boolean isEditing;
	private String headerName;
	private int pageIndex;
	/**
	 * Read-position triples for the detail view, one per shown part. Open seeds it with zeros for
	 * part 0.
	 */
	private Vector historyStack;
	protected FileBrowserScreen fileBrowser;
	/**
	 * Target folder type for each row of the move list, filled in row order by createChoiceList.
	 */
	private byte[] choiceValues;
	private String[] choiceLabels;
	protected String statusText;
	private int[] indices;
	/**
	 * Position of the first entry in the current window. It moves in steps of 50, is static so it
	 * outlives an instance, and Back on the list resets it to 0.
	 */
	public static int scrollOffset = 0;
	/**
	 * Taken once from StoredEntry.pageCount(type) at construction and not updated afterwards.
	 */
	int pageCount;
	/**
	 * Static list of the current window. Null means buildScreen(1) must reload the entries and
	 * rebuild it.
	 */
	public static List recordList;
	private Form form;
	private Alert alertScreen;
	public List subList;

	/**
	 * Builds the list screen (state 1) at once, and shows it only when useDisplay is true;
	 * otherwise it is only stored in recordList. A failure shows an error alert over
	 * EMCL3.mainList and clears EMCL3.currentPanel.
	 */
	public RecordMenu(int type, boolean useDisplay) {
		savedIndex = -1;
		historyStack = null;
		fileBrowser = null;
		statusText = "";
		indices = null;
		pageCount = 0;
		screenType = type;
		// The static list is reset so that buildScreen(1) reloads the entries instead of reusing a
		// list left by an earlier instance.
		recordList = null;
		pageCount = StoredEntry.pageCount(type);

		try {
			if (useDisplay) {
				EMCL3.display.setCurrent(this.buildScreen((byte) 1, 0, 0));
			} else {
				recordList = (List) this.buildScreen((byte) 1, 0, 0);
			}
		} catch (Exception e) {
			MailUtil.showAlert(e.getMessage(), EMCL3.mainList,
					AlertType.ERROR, -2);
			EMCL3.currentPanel = null;
		}

	}

	/**
	 * Tries the sources in order: an open file browser first, then the record list, the sub-list,
	 * the alert and the form. Returns true only when Back on the record list closes the view,
	 * after which clearScreens(true) releases all state. Any exception shows an error alert over
	 * recordList and resets to list state and commands.
	 */
	public boolean handleCommand(Command command, Displayable displayable) {
		boolean closed = false;

		try {
			int editorType;
			// While a file browser is open it takes every command, and returns true once it is
			// done. If the display then no longer shows this form, the detail view is rebuilt from
			// its first part, because step 0 sets pageIndex to 0.
			if (this.fileBrowser != null) {
				if (!this.fileBrowser.handleCommand(command, displayable)) {
					return false;
				}

				this.fileBrowser = null;
				EMCL3.display.getCurrent();
				if (EMCL3.display.getCurrent() != this.form) {
					EMCL3.display.setCurrent(this.buildScreen((byte) 3, 0, -1));
					return false;
				}
			} else if (displayable == recordList) {
				if (command == EMCL3.controller.backCommand) {
					closed = true;
					EMCL3.currentPanel = null;
					scrollOffset = 0;
					EMCL3.display.setCurrent(EMCL3.controller.getMainScreen());
				} else if (command == EMCL3.controller.nextPageCommand) {
					// Moves the window by 50 entries; for example, from offset 100 the previous
					// page goes to 50, and from 30 Math.max clamps it to 0. Nulling recordList
					// makes buildScreen load the new window.
					scrollOffset += 50;
					recordList = null;
					EMCL3.display.setCurrent(this.buildScreen((byte) 1, 0, -1));
				} else if (command == EMCL3.controller.previousPageCommand) {
					scrollOffset = Math.max(scrollOffset - 50, 0);
					recordList = null;
					EMCL3.display.setCurrent(this.buildScreen((byte) 1, 0, -1));
				} else if (command == EMCL3.controller.folderCommand) {
					// Starts SyncTask code 11 for this folder type and leaves the list as it is.
					EMCL3.currentTask = new SyncTask((byte) 11,
							this.screenType);
					EMCL3.currentTask.execute();
				} else {
					this.runCommand(command);
				}
			} else if (displayable == this.subList) {
				Object notice;
				// Returns to the screen that was showing before the sub-list and restores its
				// selection through savedIndex.
				if (command == EMCL3.controller.backCommand) {
					EMCL3.display.setCurrent(this.buildScreen(this.prevState,
							0, this.savedIndex));
					this.subList = null;
				} else {
					int choice;
					switch (this.state) {
					// Reply choice. Row 0 leaves pendingText empty with currentIndex -1. Any other
					// row resets the read position to the start and reads text with
					// readTextAt(4500, headerName), unless the entry has flag 262144, in which
					// case pendingText stays empty.
					case 6:
						this.removeCommands();
						if (this.selectedIndex == 0) {
							this.page.pendingText = "";
							this.page.currentIndex = -1;
						} else {
							if (this.entry.hasFlags(262144)) {
								this.page.pendingText = "";
							} else {
								this.page.currentIndex = 0;
								this.page.pendingFlags = 0;
								this.page.readOffset = 0;
								// The old text is released before System.gc() so it can be
								// collected before the new read allocates.
								this.page.pendingText = null;
								System.gc();
								this.page.pendingText = this.page.readTextAt(
										4500, this.headerName);
							}

							System.gc();
						}

						this.page.recordId = -1L;
						// Reply-all: a non-empty summary replaces title, then author, keywords and
						// description go through replaceAddress with page.revision. Plain reply:
						// author becomes summary, or title when summary is empty, and keywords and
						// description are emptied.
						if (this.isEditing) {
							if (this.page.summary.length() > 0) {
								this.page.title = this.page.summary;
							}

							this.page.author = MailUtil.replaceAddress(
									this.page.revision, this.page.author,
									this.page.title);
							this.page.keywords = MailUtil.replaceAddress(
									this.page.revision, this.page.keywords,
									(String) null);
							this.page.description = MailUtil.replaceAddress(
									this.page.revision,
									this.page.description, (String) null);
							System.gc();
						} else {
							if (this.page.summary.length() > 0) {
								this.page.author = this.page.summary;
							} else {
								this.page.author = this.page.title;
							}

							this.page.keywords = "";
							this.page.description = "";
						}

						this.page.title = "";
						// Prefixes Messages.get(118) only once. The case-insensitive startsWith
						// check stops the prefix from piling up when a reply is answered again.
						if (!this.page.bodyText.toUpperCase().startsWith(
								Messages.get(118).toUpperCase())) {
							this.page.bodyText = Messages.get(118)
									+ this.page.bodyText;
						}

						// A fresh entry with priority 0 goes to EntryEditor with mode byte 1,
						// editor type 3 for folder type 3 and 5 otherwise. List state and commands
						// are restored before the editor is created.
						StoredEntry draft = new StoredEntry();
						draft.priority = 0;
						this.form = null;
						System.gc();
						this.state = 1;
						this.setCommands((byte) 1, false);
						if (this.screenType == 3) {
							editorType = 3;
						} else {
							editorType = 5;
						}

						EMCL3.currentListScreen = new EntryEditor(recordList,
								this.page, draft, editorType, (byte) 1, this.headerName);
						System.gc();
						break;
					// Move: choiceValues maps the chosen row to a target type. deleteEntry moves
					// the entry there, removes its row and shows a confirmation over a rebuilt
					// list.
					case 7:
						boolean showConfirm = true;
						this.entry = (StoredEntry) MailUtil.entries.elementAt(entryIndex);
						this.deleteEntry(entryIndex, this.entry, this.choiceValues[this.selectedIndex], showConfirm);
						this.choiceValues = null;
						System.gc();
						break;
					// Charset: headerName is taken from MailUtil.headerNames at the chosen row. If
					// an entry is open, its page is reloaded with that header, and the detail view
					// is rebuilt from part 0.
					case 8:
						this.headerName = MailUtil.headerNames[this.selectedIndex];
						if (this.page != null) {
							this.entry = (StoredEntry) MailUtil.entries.elementAt(entryIndex);
							this.page = this.loadPage(this.entry);
						}

						EMCL3.display.setCurrent(this.buildScreen((byte) 3, 0, -1));
						break;
					// Send choice, reached from sendCommand in folder type 4. The entry is first
					// moved to type 5 with no confirmation. Row 0 then starts SyncTask 3 for it;
					// row 1 only shows notice Messages.get(84) over the list.
					case 10:
						this.removeCommands();
						choice = this.selectedIndex;
						this.entry = (StoredEntry) MailUtil.entries.elementAt(entryIndex);
						this.deleteEntry(entryIndex, this.entry, 5, false);
						if (choice == 0) {
							EMCL3.currentTask = new SyncTask((byte) 3, this.entry);
							EMCL3.currentTask.execute();
							this.state = 1;
							this.setCommands((byte) 1, false);
						} else if (choice == 1) {
							this.state = 1;
							this.setCommands((byte) 1, false);
							notice = MailUtil.createConfirmAlert(Messages.get(84),
									1500);
							EMCL3.display.setCurrent((Alert) notice,
									recordList);
						}

						this.page = null;
						this.entry = null;
						System.gc();
						break;
					default:
						this.runCommand(command);
						break;
					}
				}
			} else if (displayable == this.alertScreen) {
				if (command == EMCL3.controller.cancelCommand) {
					switch (this.lastState) {
					case 1:
						this.page = null;
						EMCL3.display.setCurrent(this.buildScreen((byte) 1, 0, -1));
						break;
					case 3:
						EMCL3.display.setCurrent(this.buildScreen((byte) 3, 0, -1));
					}
				} else if (command == EMCL3.controller.confirmDeleteCommand) {
					// Selects the row above before removal so the selection stays in range; for
					// example, deleting row 3 leaves row 2 selected. Row 0 keeps its selection.
					if (entryIndex > 0) {
						recordList.setSelectedIndex(entryIndex - 1, true);
					}

					this.entry = (StoredEntry) MailUtil.entries.elementAt(entryIndex);
					PageRecord.delete(this.entry, this.screenType);
					this.removeEntry(entryIndex);
					Alert deletedAlert = MailUtil.createConfirmAlert(Messages.get(37),
							1500);
					// When the deleted row was the last in the window, scrollOffset is recomputed
					// from the folder with StoredEntry.pageCount(screenType, scrollOffset) before
					// the list is rebuilt.
					if (recordList.size() == 0) {
						scrollOffset = StoredEntry.pageCount(this.screenType,
								scrollOffset);
						recordList = null;
						EMCL3.display.setCurrent(deletedAlert,
								this.buildScreen((byte) 1, 0, -1));
					} else {
						recordList = null;
						EMCL3.display.setCurrent(deletedAlert,
								this.buildScreen((byte) 1, 0, -1));
					}

					String released = null;
					this.entry = null;
					this.page = null;
					System.gc();
				}
			} else if (displayable == this.form) {
				// Back from the detail form (3) drops the page and entry and returns to the list.
				// From the details form (5) it returns to the lastState screen with savedIndex.
				if (command == EMCL3.controller.backCommand) {
					switch (this.state) {
					case 3:
						this.page = null;
						this.entry = null;
						System.gc();
						EMCL3.display.setCurrent(this.buildScreen((byte) 1, 0,
								-1));
						break;
					case 5:
						EMCL3.display.setCurrent(this.buildScreen(
								this.lastState, 0, this.savedIndex));
					case 4:
					}
				} else {
					this.runCommand(command);
				}
			}
		} catch (Exception e) {
			MailUtil.showAlert(e.getMessage(), recordList,
					AlertType.ERROR, -2);
			this.state = 1;
			this.setCommands((byte) 1, false);
		}

		if (closed) {
			this.clearScreens(true);
		}

		return closed;
	}

	/**
	 * First releases the previous sub-list, alert and form via clearScreens(false), then builds
	 * the screen for the code and sets state. It returns the first non-null of subList,
	 * alertScreen, form and recordList, with the controller attached as listener. A selection of 0
	 * or more preselects that row in a new sub-list.
	 */
	protected Displayable buildScreen(byte screen, int step, int selection) {
		Object result = null;
		// savedIndex holds the sub-list selection only while a sub-list is showing; otherwise it
		// stays -1.
		this.savedIndex = -1;
		if (this.subList != null) {
			this.savedIndex = this.selectedIndex;
		}

		this.clearScreens(false);
		this.prevState = this.state;
		switch (screen) {
		case 1:
			try {
				// The list is reused unless it is null. On rebuild, MailUtil.entries gets a fresh
				// Vector that createList fills, which keeps rows and entries aligned; the load
				// flag is true on this path.
				if (recordList == null) {
					MailUtil.entries = new Vector();
					recordList = createList(
							PageRecord.describeStatus(this.screenType),
							this.screenType, scrollOffset, 3, MailUtil.entries,
							recordList == null);
					recordList.addCommand(EMCL3.controller.backCommand);
				}
			} catch (Exception e) {
				// On failure, an empty titled list with Back is installed so the view still has a
				// screen, and the error is rethrown as a RuntimeException carrying its message.
				if (recordList == null) {
					recordList = new List(PageRecord.describeStatus(this.screenType), 3);
					recordList.addCommand(EMCL3.controller.backCommand);
					recordList.setCommandListener(EMCL3.controller);
				}
				throw new RuntimeException(e.getMessage());
			}

			this.state = screen;
			this.removeCommands();
			// Entry commands are added only when the window holds entries; setCommands also checks
			// the list size.
			if (MailUtil.entries != null && MailUtil.entries.size() > 0) {
				this.setCommands((byte) 1, false);
				break;
			}
			break;
		case 3:
			this.showPage(step);
			break;
		case 5:
			this.showEntryForm();
			break;
		case 6:
			// Two-row reply choice, with openCommand as the select command, so choosing a row
			// fires it.
			this.subList = new List(Messages.get(81), 3);
			this.subList.setFitPolicy(1);
			this.subList.append(Messages.get(104), null);
			this.subList.append(Messages.get(116), null);
			EMCL3.controller.openCommand = MailUtil
					.ensureCommand(EMCL3.controller.openCommand, Messages.get(191), 4, 0);
			this.subList.setSelectCommand(EMCL3.controller.openCommand);
			this.subList.addCommand(EMCL3.controller.backCommand);
			break;
		case 7:
			// Three slots are enough, because createChoiceList adds at most one row for each of
			// types 1, 2 and 3.
			this.choiceValues = new byte[3];
			this.subList = createChoiceList(this.choiceValues, this.screenType);
			break;
		case 8:
			this.subList = MailUtil
					.createSelectionList(this.page != null ? this.page
							.getCharset() : null);
			break;
		case 9:
			// Ensures the confirm and cancel commands exist, then builds the alert that carries
			// both.
			EMCL3.controller.confirmDeleteCommand = MailUtil.ensureCommand(
					EMCL3.controller.confirmDeleteCommand, Messages.get(150), 4, 0);
			EMCL3.controller.cancelCommand = MailUtil.ensureCommand(
					EMCL3.controller.cancelCommand, Messages.get(155), 2, 1);
			this.alertScreen = MailUtil.createAlert(Messages.get(12), EMCL3.controller,
					EMCL3.controller.confirmDeleteCommand, EMCL3.controller.cancelCommand);
			break;
		case 10:
			this.subList = MailUtil.createMenuList();
		case 4:
		}

		// state changes only after the switch, so showEntryForm still sees the caller's state.
		// From the list (1) it loads the selected entry; from the detail form it reuses the open
		// page.
		this.state = screen;
		if (this.subList != null) {
			this.subList.setCommandListener(EMCL3.controller);
			if (selection >= 0) {
				this.subList.setSelectedIndex(selection, true);
			}

			result = this.subList;
		} else if (this.alertScreen != null) {
			this.alertScreen.setCommandListener(EMCL3.controller);
			result = this.alertScreen;
		} else if (this.form != null) {
			this.form.setCommandListener(EMCL3.controller);
			result = this.form;
		} else if (recordList != null) {
			recordList.setCommandListener(EMCL3.controller);
			result = recordList;
		}

		System.gc();
		return (Displayable) result;
	}

	/**
	 * Builds the details form from page.toForm(headerName). When reached from the list (state
	 * still 1), it first loads the page of the entry at entryIndex. Load errors are rethrown as a
	 * RuntimeException.
	 */
	private void showEntryForm() {
		this.form = null;
		System.gc();
		if (this.state == 1) {
			this.page = null;
			System.gc();
			StoredEntry selected = (StoredEntry) MailUtil.entries
					.elementAt(entryIndex);

			try {
				this.page = this.loadPage(selected);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		this.form = this.page.toForm(this.headerName);
		this.form.addCommand(EMCL3.controller.backCommand);
	}

	/**
	 * step 0 restarts at part 0. step -1 goes back one part when possible. step 1 advances only
	 * while currentIndex is not -1, meaning more text remains. The read position is then restored
	 * from or saved into historyStack before the part is rendered.
	 */
	private void showPage(int step) {
		System.gc();
		if (step == 0) {
			this.pageIndex = 0;
		} else if (step == -1 && this.pageIndex > 0) {
			--this.pageIndex;
		} else if (step == 1 && this.page.currentIndex != -1) {
			++this.pageIndex;
		}

		// the history keeps three read positions per page
		int base = this.pageIndex * 3;
		// Example after open: the stack holds 3 zeros. Stepping forward to part 1 gives (3-3)/3 =
		// 0 < 1, so the current position is pushed as elements 3..5. Going back to part 0 restores
		// elements 0..2. If step 1 was refused because currentIndex is -1, the current part's
		// triple is restored and the same part is rendered again. Otherwise the page's current
		// read position is used unchanged.
		if (this.pageIndex == 0) {
			this.page.pendingFlags = (Integer) this.historyStack
					.elementAt(base);
			this.page.currentIndex = (Integer) this.historyStack
					.elementAt(base + 1);
			this.page.readOffset = (Integer) this.historyStack
					.elementAt(base + 2);
		} else if (step == 1
				&& (this.historyStack.size() - 3) / 3 < this.pageIndex) {
			this.historyStack.addElement(new Integer(this.page.pendingFlags));
			this.historyStack.addElement(new Integer(this.page.currentIndex));
			this.historyStack.addElement(new Integer(this.page.readOffset));
		} else if (step == -1) {
			this.page.pendingFlags = (Integer) this.historyStack
					.elementAt(base);
			this.page.currentIndex = (Integer) this.historyStack
					.elementAt(base + 1);
			this.page.readOffset = (Integer) this.historyStack
					.elementAt(base + 2);
		} else if (step == 1 && this.page.currentIndex == -1) {
			this.page.pendingFlags = (Integer) this.historyStack
					.elementAt(base);
			this.page.currentIndex = (Integer) this.historyStack
					.elementAt(base + 1);
			this.page.readOffset = (Integer) this.historyStack
					.elementAt(base + 2);
		}

		this.form = this.page.toDetailForm(this.pageIndex, this.headerName);
		// A next-part command is offered only while currentIndex is not -1.
		this.setCommands((byte) 3, this.page.currentIndex != -1);
		this.form.addCommand(EMCL3.controller.backCommand);
	}

	/**
	 * Detaches listeners and drops the sub-list, alert and form. With releaseAll it also detaches
	 * the record list, releases any file browser, nulls the controller commands listed below and
	 * drops the entries and per-view state. System.gc() then runs in both cases.
	 */
	private void clearScreens(boolean releaseAll) {
		if (this.subList != null) {
			this.subList.setCommandListener(null);
			this.subList = null;
		}

		if (this.alertScreen != null) {
			this.alertScreen.setCommandListener(null);
			this.alertScreen = null;
		}

		if (this.form != null) {
			this.form.setCommandListener(null);
			this.form = null;
		}

		if (releaseAll) {
			if (recordList != null) {
				recordList.setCommandListener(null);
			}

			if (this.fileBrowser != null) {
				this.fileBrowser.release(true);
				this.fileBrowser = null;
			}

			// Commands outside this chain, such as back, open, cancel, folder, attachment and the
			// page commands, keep their objects.
			EMCL3.controller.editCommand = EMCL3.controller.deleteCommand = EMCL3.controller.auxiliaryCommand = EMCL3.controller.secondaryCommand = EMCL3.controller.replyCommand = EMCL3.controller.forwardCommand = EMCL3.controller.markUnreadCommand = EMCL3.controller.sendAllCommand = EMCL3.controller.sendCommand = EMCL3.controller.replyAllCommand = EMCL3.controller.moveCommand = EMCL3.controller.previousPartCommand = EMCL3.controller.nextPartCommand = EMCL3.controller.nextPartSelectCommand = EMCL3.controller.charsetCommand = EMCL3.controller.detailsCommand = EMCL3.controller.confirmDeleteCommand = null;
			MailUtil.entries = null;
			this.page = null;
			this.entry = null;
			this.headerName = null;
			this.historyStack = null;
			this.choiceValues = null;
			this.choiceLabels = null;
			this.statusText = null;
			this.indices = null;
			recordList = null;
		}

		System.gc();
	}

	/**
	 * Saves the current state as lastState so the delete alert and details form can return to it.
	 * On any exception it resets to list state and commands and shows an error alert over
	 * recordList.
	 */
	public void runCommand(Command command) {
		this.lastState = this.state;
		// Selecting a row in the implicit list arrives as List.SELECT_COMMAND and is handled as
		// open.
		if (command == List.SELECT_COMMAND) {
			command = EMCL3.controller.openCommand;
		}

		try {
			// Previous part renders with step -1. Next part, and the next-part select command,
			// fall to the final branch, which renders with step 1.
			if (command == EMCL3.controller.previousPartCommand) {
				EMCL3.display.setCurrent(this.buildScreen((byte) 3, -1, -1));
			} else if (command != EMCL3.controller.nextPartCommand
					&& (EMCL3.controller.nextPartSelectCommand == null || command != EMCL3.controller.nextPartSelectCommand)) {
				// Opens the delete confirmation alert (state 9); its commands come back through
				// handleCommand.
				if (command == EMCL3.controller.deleteCommand) {
					EMCL3.display.setCurrent(
							(Alert) this.buildScreen((byte) 9, 0, -1),
							this.form != null ? this.form : recordList);
				} else if (command == EMCL3.controller.markUnreadCommand) {
					// Marks the entry: priority 1, flag 256 cleared, flags 128 and 131072 set, its
					// row rewritten and the entry saved. This is skipped when priority is already
					// 1. The list is then rebuilt under a 3000 ms notice.
					this.entry = (StoredEntry) MailUtil.entries
							.elementAt(entryIndex);
					if (this.entry.priority != 1) {
						this.entry.priority = 1;
						this.entry.clearFlags(256);
						this.entry.setFlags(128);
						this.entry.setFlags(131072);
						updateEntry(recordList, true, entryIndex, this.entry);
						StoredEntry.saveEntry(this.entry, this.screenType);
					}

					Alert markedAlert = MailUtil.createConfirmAlert(Messages.get(125),
							3000);
					EMCL3.display.setCurrent(markedAlert,
							this.buildScreen((byte) 1, 0, 0));
				} else if (command == EMCL3.controller.replyCommand || command == EMCL3.controller.replyAllCommand) {
					this.entry = (StoredEntry) MailUtil.entries
							.elementAt(entryIndex);
					this.page = this.loadPage(this.entry);
					this.page.bodyText = MailUtil.decodeBytes(this.page,
							this.page.bodyBytes, this.headerName);
					this.isEditing = command == EMCL3.controller.replyAllCommand;
					Displayable choiceScreen = this.buildScreen((byte) 6, 0, 0);
					EMCL3.display.setCurrent(choiceScreen);
				} else if (command == EMCL3.controller.forwardCommand) {
					this.removeCommands();
					Thread.yield();
					this.entry = (StoredEntry) MailUtil.entries
							.elementAt(entryIndex);
					this.page = this.loadPage(this.entry);
					this.page.bodyText = MailUtil.decodeBytes(this.page,
							this.page.bodyBytes, this.headerName);
					this.page.author = "";
					this.page.keywords = "";
					this.page.description = "";
					this.page.title = "";
					if (!this.page.bodyText.toUpperCase().startsWith(
							Messages.get(108).toUpperCase())) {
						this.page.bodyText = Messages.get(108)
								+ this.page.bodyText;
					}

					if (this.entry.hasFlags(262144)) {
						this.page.pendingText = "";
					} else {
						this.page.currentIndex = 0;
						this.page.pendingFlags = 0;
						this.page.readOffset = 0;
						this.page.pendingText = null;
						System.gc();
						this.page.pendingText = this.page.readTextAt(4500,
								this.headerName);
					}

					StoredEntry forwarded = new StoredEntry(this.entry, true, true);
					forwarded.priority = 0;
					System.gc();
					this.form = null;
					System.gc();
					EMCL3.currentListScreen = new EntryEditor(recordList,
							this.page, forwarded, this.screenType, (byte) 2,
							this.headerName);
					this.state = 1;
					this.setCommands((byte) 1, false);
				} else if (command == EMCL3.controller.sendAllCommand) {
					this.removeCommands();
					EMCL3.currentTask = new SyncTask((byte) 3);
					EMCL3.currentTask.execute();
					this.state = 1;
					this.setCommands((byte) 1, false);
				} else if (command == EMCL3.controller.sendCommand) {
					switch (this.screenType) {
					case 4:
						EMCL3.display
								.setCurrent(this.buildScreen((byte) 10, 0, 0));
						break;
					case 5:
						this.removeCommands();
						this.page = null;
						this.entry = (StoredEntry) MailUtil.entries
								.elementAt(entryIndex);
						EMCL3.currentTask = new SyncTask((byte) 3, this.entry);
						EMCL3.currentTask.execute();
						this.state = 1;
						this.setCommands((byte) 1, false);
					}
				} else if (command == EMCL3.controller.editCommand) {
					this.removeCommands();
					Thread.yield();
					this.entry = (StoredEntry) MailUtil.entries
							.elementAt(entryIndex);
					this.page = this.loadPage(this.entry);
					this.page.bodyText = MailUtil.decodeBytes(this.page,
							this.page.bodyBytes, this.headerName);
					StoredEntry edited = new StoredEntry(this.entry, true, true);
					if (this.entry.hasFlags(262144)) {
						this.page.pendingText = "";
					} else {
						this.page.currentIndex = 0;
						this.page.pendingFlags = 0;
						this.page.readOffset = 0;
						this.page.pendingText = this.page.readTextAt(5000,
								this.headerName);
					}

					Thread.yield();
					EMCL3.currentListScreen = new EntryEditor(recordList,
							this.page, edited, this.screenType, (byte) 3,
							this.headerName);
					// The copy replaces the original in MailUtil.entries, so the row at entryIndex
					// now refers to the entry being edited.
					MailUtil.entries.setElementAt(edited, entryIndex);
					this.entry = null;
					this.state = 1;
					this.setCommands((byte) 1, false);
					Thread.yield();
				} else if (command == EMCL3.controller.moveCommand) {
					EMCL3.display
							.setCurrent(this.buildScreen((byte) 7, 0, 0));
				} else if (command == EMCL3.controller.attachmentCommand) {
					this.fileBrowser = new FileBrowserScreen((byte) 1, this.page);
				} else if (command == EMCL3.controller.charsetCommand) {
					EMCL3.display
							.setCurrent(this.buildScreen((byte) 8, 0, -1));
				} else if (command == EMCL3.controller.detailsCommand) {
					EMCL3.display
							.setCurrent(this.buildScreen((byte) 5, 0, -1));
				} else if (command == EMCL3.controller.openCommand) {
					this.headerName = null;
					this.entry = (StoredEntry) MailUtil.entries
							.elementAt(entryIndex);
					this.page = this.loadPage(this.entry);
					this.page.currentIndex = 0;
					this.page.pendingFlags = 0;
					this.page.readOffset = 0;
					this.historyStack = null;
					System.gc();
					this.historyStack = new Vector();
					this.historyStack.addElement(new Integer(0));
					this.historyStack.addElement(new Integer(0));
					this.historyStack.addElement(new Integer(0));
					// An entry with priority 0 and no flag 131072 is shown directly. Otherwise it
					// is first set to priority 0 with the flag cleared, its row is rewritten at
					// entryIndex and it is saved; if that fails, priority is restored and the
					// error goes on to the outer handler.
					if (this.entry.priority == 0
							&& !this.entry.hasFlags(131072)) {
						EMCL3.display.setCurrent(this.buildScreen((byte) 3, 0,
								-1));
					} else {
						byte oldPriority = this.entry.priority;
						try {
							this.entry.priority = 0;
							this.entry.clearFlags(131072);
							addEntry(recordList, true, false, this.entry);
							StoredEntry.saveEntry(this.entry, this.screenType);
						} catch (Exception e) {
							this.entry.priority = oldPriority;
							throw e;
						}

						EMCL3.display.setCurrent(this.buildScreen((byte) 3, 0,
								-1));
					}
				}
			} else {
				EMCL3.display.setCurrent(this.buildScreen((byte) 3, 1, -1));
			}
		} catch (Exception e) {
			this.state = 1;
			this.setCommands((byte) 1, false);
			MailUtil.showAlert(e.getMessage(), recordList,
					AlertType.ERROR, -2);
		}

	}

	/**
	 * Rewrites the row at index in place, including its font.
	 */
	protected static void updateEntry(List list, boolean implicitList, int index,
			StoredEntry item) {
		writeEntry(list, implicitList, false, index, item);
	}

	/**
	 * With append true, adds a new last row. With append false, it overwrites the row at the
	 * static entryIndex, not at a given index.
	 */
	protected static void addEntry(List list, boolean implicitList, boolean append,
			StoredEntry item) {
		writeEntry(list, implicitList, append, entryIndex, item);
	}

	/**
	 * A row holds two lines: the cut name, a newline, then the cut note. The icon comes from
	 * EMCL3.getIcon. The font is set only when a row is overwritten; createList sets fonts for
	 * appended rows when EMCL3.useFonts is on.
	 */
	private static void writeEntry(List list, boolean implicitList, boolean append,
			int index, StoredEntry item) {
		String text = "";
		boolean unread = StoredEntry.testFlags(item, 131072);
		String firstLine = entryText(item, true, unread, implicitList);
		text = firstLine + "\n";
		text = text + entryText(item, false, unread, implicitList);
		if (append) {
			list.append(text, EMCL3.getIcon(item));
		} else {
			list.set(index, text, EMCL3.getIcon(item));
			setEntryFont(list, item, index);
		}

	}

	/**
	 * Cuts name or note to a length stored in item.extra. It appends Messages.get(15) when the cut
	 * is shorter than the full length held in extra[10] for the first line or extra[11] for the
	 * second.
	 */
	private static String entryText(StoredEntry item, boolean firstLine,
			boolean unread, boolean implicitList) {
		// picks the stored length for this line, variant and list type
		int offset = firstLine ? 0 : 5;
		// Example: second line, flag 131072 set, non-implicit list gives 5 + 2 + 1 = 8, so
		// extra[8] is read. The stored length must not exceed the string length, or substring
		// throws.
		if (unread) {
			offset += 2;
		}

		if (!implicitList) {
			++offset;
		}

		byte fullLength = firstLine ? item.extra[10] : item.extra[11];
		String text = (firstLine ? item.name : item.note).substring(0,
				item.extra[offset]);
		// An empty cut becomes a single space so the line still has content.
		if (text == null || text != null && text.length() == 0) {
			text = " ";
		}

		if (text.length() < fullLength) {
			text = text + Messages.get(15);
		}

		return text;
	}

	/**
	 * Sets fonts row by row, so items must be aligned with the list rows.
	 */
	public static void setEntryFonts(List list, Vector items) {
		int count = items.size();

		for (int i = 0; i < count; ++i) {
			setEntryFont(list, (StoredEntry) items.elementAt(i), i);
		}

	}

	/**
	 * Entries with flag 131072 use MailUtil.bodyFont; all others use MailUtil.headerFont.
	 */
	public static void setEntryFont(List list, StoredEntry item, int index) {
		if (StoredEntry.testFlags(item, 131072)) {
			list.setFont(index, MailUtil.bodyFont);
		} else {
			list.setFont(index, MailUtil.headerFont);
		}

	}

	/**
	 * Opens the entry's page with its priority. A non-zero priority on a compressed page is
	 * rewritten uncompressed with priority 0 and flag 131072 removed, then reopened, and the row
	 * at entryIndex is refreshed, so item must be the entry at entryIndex.
	 */
	private PageRecord loadPage(StoredEntry item) throws IOException,
			RecordStoreException {
		Object pending = null;
		PageRecord loaded = PageRecord.open(item, item.priority, this.screenType);
		if (item.priority != 0 && loaded.compressed) {
			byte oldPriority = item.priority;
			boolean oldCompressed = loaded.compressed;
			PageRecord original = loaded;

			try {
				item.priority = 0;
				StoredEntry.removeFlags(item, 131072);
				loaded.compressed = false;
				PageRecord
						.saveTo(loaded, item, this.screenType, false, true, -1L,
								true, (String) null);
				loaded = null;
				loaded = PageRecord.open(item, item.priority, this.screenType);
				addEntry(recordList, true, false, item);
			} catch (Exception e) {
				item.priority = oldPriority;
				loaded = original;
				loaded.compressed = oldCompressed;
			}
		}

		return loaded;
	}

	/**
	 * Removes the row and the entry at the same index so both stay aligned. Entry commands are
	 * removed once the window is empty.
	 */
	private void removeEntry(int index) {
		recordList.delete(index);
		MailUtil.entries.removeElementAt(index);
		if (MailUtil.entries.size() < 1) {
			this.removeCommands();
		}

	}

	/**
	 * Moves the stored entry from this folder type to targetType and removes its row. With
	 * showConfirm, it shows an alert naming the target via describeTypeName over a rebuilt list.
	 */
	private void deleteEntry(int index, StoredEntry entry, int targetType,
			boolean showConfirm) throws RecordStoreException, IOException,
			AppException {
		if (entry != null) {
			StoredEntry.moveEntry(this.screenType, targetType, entry);
			this.removeEntry(index);
		}

		if (showConfirm) {
			String desc = Messages.format(112, new String[] { PageRecord
					.describeTypeName(targetType) });
			Alert confirm = MailUtil.createConfirmAlert(desc, 1500);
			EMCL3.display.setCurrent(confirm,
					this.buildScreen((byte) 1, 0, -1));
			Object released = null;
		}

		System.gc();
	}

	public List getList() {
		return recordList;
	}

	/**
	 * Gets the command from MailUtil.ensureCommand and removes existing from recordList. Target 1
	 * installs it on the list, where type 4 (Command.OK in MIDP numbering) becomes the select
	 * command; any other target adds it to the form.
	 */
	public Command ensureCommand(Command existing, String label, int type,
			int priority, byte target) {
		Command created = MailUtil
				.ensureCommand(existing, label, type, priority);
		if (existing != null) {
			recordList.removeCommand(existing);
		}

		if (target == 1) {
			if (type == 4) {
				recordList.setSelectCommand(created);
			} else {
				recordList.addCommand(created);
			}
		} else {
			this.form.addCommand(created);
		}

		return created;
	}

	/**
	 * listType 1 builds the list menu and 3 builds the detail-form menu; hasExtra means more text
	 * remains. Nothing is added while the list is empty. order counts up the priorities and then
	 * goes to addScrollCommands.
	 */
	public void setCommands(byte listType, boolean hasExtra) {
		if (listType != 1 || recordList.size() > 0) {
			int order = 0;

			switch (this.screenType) {
			// Example, folder type 1 list: open 0, delete 6, reply 7, replyAll 8, forward 9, move
			// 10, markUnread 11, folder 12, details 13, then page commands from 14. On the form,
			// next part is the OK-type command when more text remains; otherwise reply takes that
			// role.
			case 1:
				if (listType == 1) {
					EMCL3.controller.openCommand = this.ensureCommand(EMCL3.controller.openCommand,
							Messages.get(191), 4, 0, listType);
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 6, listType);
					EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
							Messages.get(117), 8, 7, listType);
				} else {
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 1, listType);
					if (hasExtra) {
						EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
								Messages.get(117), 8, 2, listType);
					} else {
						EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
								Messages.get(190), 4, 0, listType);
					}
				}

				// Priorities restart at 8 here whatever the branch above used.
				order = 8;
				EMCL3.controller.replyAllCommand = this.ensureCommand(EMCL3.controller.replyAllCommand,
						Messages.get(119), 8, order++, listType);
				EMCL3.controller.forwardCommand = this.ensureCommand(EMCL3.controller.forwardCommand,
						Messages.get(107), 8, order++, listType);
				EMCL3.controller.moveCommand = this.ensureCommand(EMCL3.controller.moveCommand,
						Messages.get(114), 8, order++, listType);
				if (listType == 3 && this.page.hasAttachments && EMCL3.fileApiSupported) {
					EMCL3.controller.attachmentCommand = this.ensureCommand(EMCL3.controller.attachmentCommand,
							Messages.get(172), 8, order++, listType);
				}

				EMCL3.controller.markUnreadCommand = this.ensureCommand(EMCL3.controller.markUnreadCommand,
						Messages.get(140), 8, order++, listType);
				if (listType == 1) {
					EMCL3.controller.folderCommand = this.ensureCommand(EMCL3.controller.folderCommand,
							Messages.get(69), 8, order++, listType);
				}

				if (EMCL3.charsetSelectable && listType == 3) {
					EMCL3.controller.charsetCommand = this.ensureCommand(EMCL3.controller.charsetCommand,
							Messages.get(106), 8, order++, listType);
				}

				EMCL3.controller.detailsCommand = this.ensureCommand(EMCL3.controller.detailsCommand,
						Messages.get(152), 8, order++, listType);
				if (listType == 3) {
					EMCL3.controller.nextPartCommand = null;
					EMCL3.controller.nextPartSelectCommand = null;
					if (hasExtra) {
						EMCL3.controller.nextPartSelectCommand = this.ensureCommand(EMCL3.controller.nextPartSelectCommand,
								Messages.get(187), 4, 0, listType);
					}

					if (this.pageIndex > 0) {
						EMCL3.controller.previousPartCommand = this.ensureCommand(EMCL3.controller.previousPartCommand,
								Messages.get(80), 8, order++, listType);
					}
				}
				break;
			// Folder type 2 uses the same commands as type 1, except that next part is an
			// ITEM-type command after details and markUnread follows move.
			case 2:
				if (listType == 1) {
					EMCL3.controller.openCommand = this.ensureCommand(EMCL3.controller.openCommand,
							Messages.get(191), 4, 0, listType);
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 1, listType);
					EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
							Messages.get(117), 8, 2, listType);
					order = 3;
				} else if (hasExtra) {
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 1, listType);
					EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
							Messages.get(117), 8, 2, listType);
					order = 3;
				} else {
					EMCL3.controller.replyCommand = this.ensureCommand(EMCL3.controller.replyCommand,
							Messages.get(190), 4, 0, listType);
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 1, listType);
					order = 3;
				}

				EMCL3.controller.replyAllCommand = this.ensureCommand(EMCL3.controller.replyAllCommand,
						Messages.get(119), 8, order++, listType);
				EMCL3.controller.forwardCommand = this.ensureCommand(EMCL3.controller.forwardCommand,
						Messages.get(107), 8, order++, listType);
				EMCL3.controller.moveCommand = this.ensureCommand(EMCL3.controller.moveCommand,
						Messages.get(114), 8, order++, listType);
				EMCL3.controller.markUnreadCommand = this.ensureCommand(EMCL3.controller.markUnreadCommand,
						Messages.get(140), 8, order++, listType);
				if (listType == 1) {
					EMCL3.controller.folderCommand = this.ensureCommand(EMCL3.controller.folderCommand,
							Messages.get(69), 8, order++, listType);
				}

				if (EMCL3.charsetSelectable && listType == 3) {
					EMCL3.controller.charsetCommand = this.ensureCommand(EMCL3.controller.charsetCommand,
							Messages.get(106), 8, order++, listType);
				}

				EMCL3.controller.detailsCommand = this.ensureCommand(EMCL3.controller.detailsCommand,
						Messages.get(152), 8, order++, listType);
				if (listType == 3) {
					if (hasExtra) {
						EMCL3.controller.nextPartCommand = this.ensureCommand(EMCL3.controller.nextPartCommand,
								Messages.get(78), 8, order++, listType);
					}

					if (this.pageIndex > 0) {
						EMCL3.controller.previousPartCommand = this.ensureCommand(EMCL3.controller.previousPartCommand,
								Messages.get(80), 8, order++, listType);
					}
				}
				break;
			// Folder type 3 has no reply or markUnread; delete is the OK-type command on the form.
			case 3:
				if (listType == 1) {
					EMCL3.controller.openCommand = this.ensureCommand(EMCL3.controller.openCommand,
							Messages.get(191), 4, 0, listType);
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 8, 1, listType);
					order = 2;
				} else {
					EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
							Messages.get(100), 4, 0, listType);
					order = 2;
				}

				EMCL3.controller.replyAllCommand = this.ensureCommand(EMCL3.controller.replyAllCommand,
						Messages.get(119), 8, order++, listType);
				EMCL3.controller.forwardCommand = this.ensureCommand(EMCL3.controller.forwardCommand,
						Messages.get(107), 8, order++, listType);
				EMCL3.controller.moveCommand = this.ensureCommand(EMCL3.controller.moveCommand,
						Messages.get(114), 8, order++, listType);
				if (listType == 1) {
					EMCL3.controller.folderCommand = this.ensureCommand(EMCL3.controller.folderCommand,
							Messages.get(69), 8, order++, listType);
				}

				if (listType == 3 && this.page.hasAttachments && EMCL3.fileApiSupported) {
					EMCL3.controller.attachmentCommand = this.ensureCommand(EMCL3.controller.attachmentCommand,
							Messages.get(172), 8, order++, listType);
				}

				if (EMCL3.charsetSelectable && listType == 3) {
					EMCL3.controller.charsetCommand = this.ensureCommand(EMCL3.controller.charsetCommand,
							Messages.get(106), 8, order++, listType);
				}

				EMCL3.controller.detailsCommand = this.ensureCommand(EMCL3.controller.detailsCommand,
						Messages.get(152), 8, order++, listType);
				if (listType == 3) {
					if (hasExtra) {
						EMCL3.controller.nextPartCommand = this.ensureCommand(EMCL3.controller.nextPartCommand,
								Messages.get(78), 8, order++, listType);
					}

					if (this.pageIndex > 0) {
						EMCL3.controller.previousPartCommand = this.ensureCommand(EMCL3.controller.previousPartCommand,
								Messages.get(80), 8, order++, listType);
					}
				}
				break;
			// Folder type 4 puts edit first (OK-type on the form), then send, delete and move.
			case 4:
				if (listType == 1) {
					EMCL3.controller.openCommand = this.ensureCommand(EMCL3.controller.openCommand,
							Messages.get(191), 4, 0, listType);
					EMCL3.controller.editCommand = this.ensureCommand(EMCL3.controller.editCommand,
							Messages.get(102), 8, 0, listType);
					order = 1;
				} else {
					EMCL3.controller.editCommand = this.ensureCommand(EMCL3.controller.editCommand,
							Messages.get(186), 4, 0, listType);
					order = 1;
				}

				EMCL3.controller.sendCommand = this.ensureCommand(EMCL3.controller.sendCommand,
						Messages.get(85), 8, order++, listType);
				EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
						Messages.get(100), 8, order++, listType);
				EMCL3.controller.moveCommand = this.ensureCommand(EMCL3.controller.moveCommand,
						Messages.get(114), 8, order++, listType);
				if (listType == 1) {
					EMCL3.controller.folderCommand = this.ensureCommand(EMCL3.controller.folderCommand,
							Messages.get(69), 8, order++, listType);
				}

				if (listType == 3 && this.page.hasAttachments && EMCL3.fileApiSupported) {
					EMCL3.controller.attachmentCommand = this.ensureCommand(EMCL3.controller.attachmentCommand,
							Messages.get(172), 8, order++, listType);
				}

				if (EMCL3.charsetSelectable && listType == 3) {
					EMCL3.controller.charsetCommand = this.ensureCommand(EMCL3.controller.charsetCommand,
							Messages.get(106), 8, order++, listType);
				}

				EMCL3.controller.detailsCommand = this.ensureCommand(EMCL3.controller.detailsCommand,
						Messages.get(152), 8, order++, listType);
				if (listType == 3) {
					if (hasExtra) {
						EMCL3.controller.nextPartCommand = this.ensureCommand(EMCL3.controller.nextPartCommand,
								Messages.get(78), 8, order++, listType);
					}

					if (this.pageIndex > 0) {
						EMCL3.controller.previousPartCommand = this.ensureCommand(EMCL3.controller.previousPartCommand,
								Messages.get(80), 8, order++, listType);
					}
				}
				break;
			// Folder type 5 puts send first (OK-type on the form), then sendAll, delete, move and
			// edit.
			case 5:
				if (listType == 1) {
					EMCL3.controller.openCommand = this.ensureCommand(EMCL3.controller.openCommand,
							Messages.get(191), 4, 0, listType);
					EMCL3.controller.sendCommand = this.ensureCommand(EMCL3.controller.sendCommand,
							Messages.get(85), 8, 0, listType);
					order = 1;
				} else {
					EMCL3.controller.sendCommand = this.ensureCommand(EMCL3.controller.sendCommand,
							Messages.get(192), 4, 0, listType);
					order = 1;
				}

				EMCL3.controller.sendAllCommand = this.ensureCommand(EMCL3.controller.sendAllCommand,
						Messages.get(121), 8, order++, listType);
				EMCL3.controller.deleteCommand = this.ensureCommand(EMCL3.controller.deleteCommand,
						Messages.get(100), 8, order++, listType);
				EMCL3.controller.moveCommand = this.ensureCommand(EMCL3.controller.moveCommand,
						Messages.get(114), 8, order++, listType);
				EMCL3.controller.editCommand = this.ensureCommand(EMCL3.controller.editCommand,
						Messages.get(102), 8, order++, listType);
				if (listType == 1) {
					EMCL3.controller.folderCommand = this.ensureCommand(EMCL3.controller.folderCommand,
							Messages.get(69), 8, order++, listType);
				}

				if (listType == 3 && this.page.hasAttachments && EMCL3.fileApiSupported) {
					EMCL3.controller.attachmentCommand = this.ensureCommand(EMCL3.controller.attachmentCommand,
							Messages.get(172), 8, order++, listType);
				}

				if (EMCL3.charsetSelectable && listType == 3) {
					EMCL3.controller.charsetCommand = this.ensureCommand(EMCL3.controller.charsetCommand,
							Messages.get(106), 8, order++, listType);
				}

				EMCL3.controller.detailsCommand = this.ensureCommand(EMCL3.controller.detailsCommand,
						Messages.get(152), 8, order++, listType);
				if (listType == 3) {
					if (hasExtra) {
						EMCL3.controller.nextPartCommand = this.ensureCommand(EMCL3.controller.nextPartCommand,
								Messages.get(78), 8, order++, listType);
					}

					if (this.pageIndex > 0) {
						EMCL3.controller.previousPartCommand = this.ensureCommand(EMCL3.controller.previousPartCommand,
								Messages.get(80), 8, order++, listType);
					}
				}
			}

			// Page commands are considered only for the list menu, because isList is false for the
			// form.
			addScrollCommands(recordList, listType == 1, order,
					StoredEntry.pageCount(this.screenType), scrollOffset);
		}

	}

	/**
	 * Adds next-page and previous-page commands to a non-empty List only. Next page appears only
	 * when entries remain past the window, and its label shows how many the next window holds.
	 */
	public static void addScrollCommands(Displayable screen,
			boolean isList, int order, int total, int offset) {
		int size = -1;
		if (screen instanceof List) {
			size = ((List) screen).size();
		}

		if (isList && size > 0) {
			// Example: total 120, offset 50 gives 120 - 100 = 20, so the label says 20. At offset
			// 0 it gives 70, capped to 50.
			int remaining = total - (offset + 50);
			if (remaining > 0) {
				remaining = Math.min(remaining, 50);
				EMCL3.controller.nextPageCommand = MailUtil.ensureCommand(EMCL3.controller.nextPageCommand,
						Messages.format(65, new String[] { String.valueOf(remaining) }),
						8, order++);
				screen.addCommand(EMCL3.controller.nextPageCommand);
			}

			// Previous page is offered only when the window does not start at the first entry.
			if (offset > 0) {
				EMCL3.controller.previousPageCommand = MailUtil.ensureCommand(EMCL3.controller.previousPageCommand,
						Messages.get(157), 8, order++);
				screen.addCommand(EMCL3.controller.previousPageCommand);
			}
		}

	}

	/**
	 * Sorts the folder first when StoredEntry reports it not loaded. With load, it collects up to
	 * a 50-entry window from offset into items. It then appends one row per item, treating
	 * listType 3 (List.IMPLICIT) as implicit for the row text.
	 */
	public static List createList(String title, int type, int offset,
			int listType, Vector items, boolean load) throws AppException {
		if (!StoredEntry.isPageLoaded(type)) {
			StoredEntry.sortPage(type);
		}

		if (load) {
			StoredEntry.collectRange(type, offset, 50, items);
		}

		List list = new List(title, listType);
		list.setFitPolicy(1);
		// With a null or empty items the list stays empty. The font pass below still reads
		// items.size(), so items must not be null when fonts are on.
		if (items != null && items.size() > 0) {
			Object current = null;
			int count = items.size();

			for (int i = 0; i < count; ++i) {
				addEntry(list, listType == 3, true,
						(StoredEntry) items.elementAt(i));
				Object released = null;
			}
		}

		// Fonts are applied in a second pass by row index, matching items order.
		if (EMCL3.useFonts) {
			setEntryFonts(list, items);
		}

		return list;
	}

	/**
	 * Lists levels 1 to 3 except the current type and records each row's target at the same
	 * position. For example, currentType 2 gives rows for 1 and 3 and targets {1, 3, 0}. targets
	 * needs room for three values.
	 */
	public static List createChoiceList(byte[] targets, int currentType) {
		List list = new List(Messages.get(115), 3);
		list.setFitPolicy(1);
		int count = 0;
		if (currentType != 1) {
			list.append(PageRecord.describeLevel(1), EMCL3.icons[10]);
			targets[count++] = 1;
		}

		if (currentType != 2) {
			list.append(PageRecord.describeLevel(2), EMCL3.icons[10]);
			targets[count++] = 2;
		}

		if (currentType != 3) {
			list.append(PageRecord.describeLevel(3), EMCL3.icons[10]);
			targets[count++] = 3;
		}

		list.addCommand(EMCL3.controller.backCommand);
		return list;
	}

	/**
	 * Removes each non-null controller command from recordList; the back command stays. The
	 * command objects are kept so ensureCommand can replace them later.
	 */
	public void removeCommands() {
		if (EMCL3.controller.previousPartCommand != null) {
			recordList.removeCommand(EMCL3.controller.previousPartCommand);
		}

		if (EMCL3.controller.nextPageCommand != null) {
			recordList.removeCommand(EMCL3.controller.nextPageCommand);
		}

		if (EMCL3.controller.previousPageCommand != null) {
			recordList.removeCommand(EMCL3.controller.previousPageCommand);
		}

		if (EMCL3.controller.folderCommand != null) {
			recordList.removeCommand(EMCL3.controller.folderCommand);
		}

		if (EMCL3.controller.attachmentCommand != null) {
			recordList.removeCommand(EMCL3.controller.attachmentCommand);
		}

		if (EMCL3.controller.charsetCommand != null) {
			recordList.removeCommand(EMCL3.controller.charsetCommand);
		}

		if (EMCL3.controller.markUnreadCommand != null) {
			recordList.removeCommand(EMCL3.controller.markUnreadCommand);
		}

		if (EMCL3.controller.moveCommand != null) {
			recordList.removeCommand(EMCL3.controller.moveCommand);
		}

		if (EMCL3.controller.detailsCommand != null) {
			recordList.removeCommand(EMCL3.controller.detailsCommand);
		}

		if (EMCL3.controller.replyAllCommand != null) {
			recordList.removeCommand(EMCL3.controller.replyAllCommand);
		}

		if (EMCL3.controller.sendAllCommand != null) {
			recordList.removeCommand(EMCL3.controller.sendAllCommand);
		}

		if (EMCL3.controller.forwardCommand != null) {
			recordList.removeCommand(EMCL3.controller.forwardCommand);
		}

		if (EMCL3.controller.nextPartCommand != null) {
			recordList.removeCommand(EMCL3.controller.nextPartCommand);
		}

		if (EMCL3.controller.editCommand != null) {
			recordList.removeCommand(EMCL3.controller.editCommand);
		}

		if (EMCL3.controller.deleteCommand != null) {
			recordList.removeCommand(EMCL3.controller.deleteCommand);
		}

		if (EMCL3.controller.replyCommand != null) {
			recordList.removeCommand(EMCL3.controller.replyCommand);
		}

		if (EMCL3.controller.sendCommand != null) {
			recordList.removeCommand(EMCL3.controller.sendCommand);
		}

		if (EMCL3.controller.openCommand != null) {
			recordList.removeCommand(EMCL3.controller.openCommand);
		}

	}

	/**
	 * Returns the screen code that buildScreen last set.
	 */
	protected byte getState() {
		return this.state;
	}

}
