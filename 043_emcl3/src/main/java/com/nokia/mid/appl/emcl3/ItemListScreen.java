/*
 * Drives a paged list of stored records for one mode, together with the screens reached from it: a
 * choice list, a type list, a paged text form, an options form and a confirmation dialog. The
 * constructor builds the first page through showScreen. Every later command arrives at onCommand,
 * which routes by the source screen and by the byte state recorded when that screen was built, and
 * hands item actions to handleListCommand. showScreen is the one place that switches screens: it
 * drops the old secondary screens, records the previous state, builds the next one and sets
 * EMCL3.app as its listener. Menu commands live in shared EMCL3.app fields that updateCommands and
 * removeAllCommands swap; the static mainList, currentIndex and scrollOffset, plus
 * ConnectionState.records, hold the page shown, the chosen row and the window start.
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
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Only one screen of this class drives the display at a time, because the list, index and offset
 * fields are static and shared across instances.
 */
public class ItemListScreen {
	/**
	 * Used as the position of the chosen item in both ConnectionState.records and mainList. This
	 * class reads it but never assigns it.
	 */
	public static int currentIndex;
	/**
	 * A null value means the next showScreen(1, ...) call reads the page from the store again
	 * instead of reusing the list.
	 */
	public static List mainList;
	/**
	 * Index of the first record on the page. It moves in steps of 50 and is reset to 0 when the
	 * list is left with Back.
	 */
	public static int scrollOffset = 0;
	/**
	 * Holds whichever secondary list is built for states 6, 7, 8 or 10. When it is non-null at
	 * showScreen entry, its selection is copied into savedIndex.
	 */
	public List detailList;
	/**
	 * Selects the command set that updateCommands installs and the store used by the Record and
	 * FileState calls; the switches handle values 1 to 5.
	 */
	public int mode;
	/**
	 * Read as the row chosen in detailList; this class never assigns it.
	 */
	public int selection;
	int menuFlags;

	/**
	 * Set by showScreen to the current selection when a detailList exists, and to -1 otherwise;
	 * Back passes it on so the returning screen can reselect that row.
	 */
	private int savedIndex = -1;
	/**
	 * FileState opened for the chosen record by openSession. It is dropped whenever the code
	 * returns to the bare list.
	 */
	private FileState session;
	private Record record;

	/**
	 * Kind of screen last built by showScreen: 1 list, 3 paged form, 5 options form, 6/7/8/10
	 * lists, 9 dialog. onCommand dispatches on it.
	 */
	private byte state;
	/**
	 * State in force before the latest showScreen call; Back on a secondary list returns to it.
	 */
	private byte previousState;
	/**
	 * State in force when handleListCommand last ran; it decides where OK on the dialog and Back
	 * on the options form go.
	 */
	private byte lastState;

	/**
	 * True when the choice list was reached through the open command rather than modify; state 6
	 * then merges the name fields instead of replacing them.
	 */
	private boolean openAction;
	/**
	 * Type name picked in state 8 and passed to page building and text loading. Select resets it
	 * to null.
	 */
	private String selectedName;
	/**
	 * Zero-based page of the paged form, moved by stepHistory.
	 */
	private int pageNumber;

	/**
	 * Flat list of triples (offset, cursor, limit), one per page visited. Select seeds it with a
	 * single triple of zeros for page 0.
	 */
	private Vector pageHistory = null;
	private Form formScreen;
	private Alert alertScreen;
	/**
	 * Browser started by the browse command. While it reports work in progress, onCommand gives it
	 * each command first.
	 */
	protected FileBrowser subTask = null;

	/**
	 * Maps rows of the type list to type codes; filled by createTypeList and read by state 7.
	 */
	private byte[] choiceBuffer;
	private String[] labels;

	protected String title = "";
	private int[] offsets = null;

	/**
	 * A true showNow puts the first page on screen; false only stores it in mainList. Any failure
	 * shows an error over EMCL3.alertDisplay and clears EMCL3.current.
	 */
	public ItemListScreen(int mode, boolean showNow) {
		this.menuFlags = 0;
		this.mode = mode;
		// Clearing the static list forces showScreen to load the page from the store instead of
		// reusing a list left by an earlier instance.
		mainList = null;
		this.menuFlags = Record.flagsFor(mode);
		try {
			if (showNow) {
				EMCL3.display.setCurrent(showScreen((byte) 1, 0, 0));
			} else {
				mainList = (List) showScreen((byte) 1, 0, 0);
			}
		} catch (Exception ex) {
			ConnectionState.showAlert(ex.getMessage(), EMCL3.alertDisplay, AlertType.ERROR, -2);
			EMCL3.current = null;
		}
	}

	/**
	 * Returns true only for Back on the main list. In that case clearState(true) has already torn
	 * down all shared state before the return.
	 */
	public boolean onCommand(Command command, Displayable displayable) {
		boolean destroy = false;
		boolean blocked = false;
		try {
			// If the browser is no longer busy, or it accepts this command, it is dropped and page
			// 1 of the form is rebuilt unless the form is already current. blocked keeps its value
			// from before the call, so a command that ends the browser is not routed any further.
			if (subTask != null) {
				blocked = subTask.isInProgress();
				if (!blocked || subTask.handleCommand(command, displayable)) {
					subTask = null;
					EMCL3.display.getCurrent();
					if (EMCL3.display.getCurrent() != formScreen) {
						EMCL3.display.setCurrent(showScreen((byte) 3, 0, -1));
					}
				}
			}
			if (!blocked) {
				if (displayable == mainList) {
					// Setting destroy makes clearState(true) run after the try block. Resetting
					// scrollOffset makes the next list start at its first page.
					if (command == EMCL3.app.backCommand) {
						destroy = true;
						EMCL3.current = null;
						scrollOffset = 0;
						EMCL3.display.setCurrent(EMCL3.app.getMainMenu());
					} else if (command == EMCL3.app.nextPageCommand) {
						// The offset advances by 50 and the null list forces a reload of that
						// window. Previous page uses Math.max, so 50 goes to 0 and 0 stays at 0.
						scrollOffset += 50;
						mainList = null;
						EMCL3.display.setCurrent(showScreen((byte) 1, 0, -1));
					} else if (command == EMCL3.app.prevPageCommand) {
						scrollOffset = Math.max(scrollOffset - 50, 0);
						mainList = null;
						EMCL3.display.setCurrent(showScreen((byte) 1, 0, -1));
					} else if (command == EMCL3.app.helpCommand) {
						EMCL3.task = new MessageTask((byte) 11, this.mode);
						EMCL3.task.startOperation();
					} else {
						this.handleListCommand(command);
					}
				} else if (displayable == detailList) {
					// previousState and savedIndex are read as arguments before showScreen resets
					// them, so the values from the prior switch are used.
					if (command == EMCL3.app.backCommand) {
						EMCL3.display.setCurrent(showScreen(previousState, 0, savedIndex));
						detailList = null;
					} else {
						// A row picked on a secondary list acts according to the kind of list that
						// was built.
						switch (state) {
							case 6:
								removeAllCommands();
								// Row 0 starts from empty text with cursor -1. The other row loads
								// up to 4500 characters of text, unless the record carries flag
								// 262144.
								if (selection == 0) {
									session.text = "";
									session.cursor = -1;
								} else {
									if (record.hasFlag(262144)) {
										session.text = "";
									} else {
										// Position and old text are cleared before loadText so the
										// previous text can be collected before the new text is
										// read.
										session.cursor = 0;
										session.offset = 0;
										session.limit = 0;
										session.text = null;
										System.gc();
										session.text = session.loadText(4500, selectedName);
									}
									System.gc();
								}
								session.lastModified = -1L;
								// In open mode the input replaces pending only when it is
								// non-empty. The three name fields are then merged with baseName.
								// Modify mode takes the input, or pending when the input is empty,
								// and clears extension and suffix.
								if (openAction) {
									if (session.input.length() > 0) {
										session.pending = session.input;
									}
									session.displayName = ConnectionState.mergeText(session.baseName, session.displayName,
											session.pending);
									session.extension = ConnectionState.mergeText(session.baseName, session.extension, null);
									session.suffix = ConnectionState.mergeText(session.baseName, session.suffix, null);
									System.gc();
								} else {
									if (session.input.length() > 0) {
										session.displayName = session.input;
									} else {
										session.displayName = session.pending;
									}
									session.extension = "";
									session.suffix = "";
								}
								session.pending = "";
								// The comparison ignores case, so a path that already begins with
								// the Messages.get(119) prefix does not receive it twice.
								if (!session.path.toUpperCase().startsWith(Messages.get(119).toUpperCase())) {
									session.path = Messages.get(119) + session.path;
								}
								final Record draft = new Record();
								draft.status = 0;
								formScreen = null;
								System.gc();
								// The list state and its commands are restored before the editor
								// takes over, so the list is ready when the editor returns to
								// mainList.
								state = 1;
								updateCommands((byte) 1, false);
								// Mode 3 passes edit kind 3 and every other mode passes 5; the
								// draft starts with status 0.
								EMCL3.editor = new RecordEditScreen(mainList, session, draft, (this.mode == 3 ? 3 : 5), (byte) 1,
										selectedName);
								System.gc();
								break;
							case 7:
								// choiceBuffer turns the chosen row into a type code. With alert
								// true, deleteRecord removes the record at currentIndex and then
								// shows the reloaded list behind a timed alert.
								record = (Record) ConnectionState.records.elementAt(currentIndex);
								deleteRecord(currentIndex, record, choiceBuffer[selection], true);
								choiceBuffer = null;
								System.gc();
								break;
							case 8:
								// The session is reopened for the chosen type only if one already
								// exists. Page 1 of the form is then rebuilt with the new name.
								selectedName = ConnectionState.typeNames[selection];
								if (session != null) {
									record = (Record) ConnectionState.records.elementAt(currentIndex);
									session = openSession(record);
								}
								EMCL3.display.setCurrent(showScreen((byte) 3, 0, -1));
								break;
							case 10:
								removeAllCommands();
								// The record reference is taken before deleteRecord removes it
								// with code 5 and no alert. Row 0 hands the removed record to a
								// MessageTask; row 1 shows a 1500 ms notice over the list.
								final int choice = selection;
								record = (Record) ConnectionState.records.elementAt(currentIndex);
								deleteRecord(currentIndex, record, 5, false);
								if (choice == 0) {
									EMCL3.task = new MessageTask((byte) 3, record);
									EMCL3.task.startOperation();
									state = 1;
									updateCommands((byte) 1, false);
								} else if (choice == 1) {
									state = 1;
									updateCommands((byte) 1, false);
									EMCL3.display.setCurrent(ConnectionState.alertWithTimeout(Messages.get(85), 1500), mainList);
								}
								session = null;
								record = null;
								System.gc();
								break;
							default:
								this.handleListCommand(command);
						}
					}
				} else if (displayable == alertScreen) {
					if (command == EMCL3.app.okCommand) {
						// OK returns to the screen that opened the dialog. State 1 drops the
						// session; state 3 rebuilds page 1 of the form.
						switch (lastState) {
							case 1:
								session = null;
								EMCL3.display.setCurrent(showScreen((byte) 1, 0, -1));
								break;
							case 3:
								EMCL3.display.setCurrent(showScreen((byte) 3, 0, -1));
								break;
						}
					} else if (command == EMCL3.app.deleteCommand) {
						// The selection moves up one row first, so it lands on the neighbour once
						// the current row is gone.
						if (currentIndex > 0) {
							mainList.setSelectedIndex(currentIndex - 1, true);
						}
						record = (Record) ConnectionState.records.elementAt(currentIndex);
						final Record temp = null;
						// The record is handed to FileState.store and then removed from both
						// mainList and the records vector.
						FileState.store(record, this.mode);
						removeItem(currentIndex);
						final Alert deletedAlert = ConnectionState.alertWithTimeout(Messages.get(38), 1500);
						// When the page is now empty, the window start is recomputed through
						// Record.countFor before the reload. Both branches reload the list and
						// show the deleted notice over it.
						if (mainList.size() == 0) {
							mainList = null;
							scrollOffset = Record.countFor(this.mode, scrollOffset);
							EMCL3.display.setCurrent(deletedAlert, showScreen((byte) 1, 0, -1));
						} else {
							mainList = null;
							EMCL3.display.setCurrent(deletedAlert, showScreen((byte) 1, 0, -1));
						}
						record = null;
						session = null;
						System.gc();
					}
				} else if (displayable == formScreen) {
					if (command == EMCL3.app.backCommand) {
						// Back from page view drops the session and record and returns to the
						// list. Back from the options form returns to lastState with the saved
						// row.
						switch (state) {
							case 3:
								session = null;
								record = null;
								System.gc();
								EMCL3.display.setCurrent(showScreen((byte) 1, 0, -1));
								break;
							case 5:
								EMCL3.display.setCurrent(showScreen(lastState, 0, savedIndex));
								break;
						}
					} else {
						this.handleListCommand(command);
					}
				}
			}
		} catch (Exception ex2) {
			// Any failure shows its message over mainList and puts the list state and list
			// commands back.
			ConnectionState.showAlert(ex2.getMessage(), mainList, AlertType.ERROR, -2);
			state = 1;
			updateCommands((byte) 1, false);
		}
		// Teardown sits outside the try block, so it still runs if showing the main menu threw
		// after destroy was set.
		if (destroy) {
			this.clearState(true);
		}
		return destroy;
	}

	/**
	 * next is the state to build, step is passed to stepHistory for state 3, and a non-negative
	 * idx selects that row in a new detailList. clearState(false) empties every secondary screen
	 * first, so the screen returned is the one built here, or else mainList.
	 */
	protected Displayable showScreen(final byte next, final int step, final int idx) {
		Displayable screen = null;
		// The old selection must be copied before clearState drops detailList.
		this.savedIndex = -1;
		if (detailList != null) {
			this.savedIndex = selection;
		}
		this.clearState(false);
		this.previousState = this.state;
		switch (next) {
			case 1:
				// A null mainList means a reload: records is replaced and the page at scrollOffset
				// is read again. A failure here is passed on to the caller with its message.
				if (mainList == null) {
					try {
						ConnectionState.records = new Vector();
						mainList = createList(FileState.titleFor(this.mode), this.mode, scrollOffset, 3, ConnectionState.records,
								mainList == null);
						mainList.addCommand(EMCL3.app.backCommand);
					} catch (Exception ex) {
						// An empty list with Back stays behind the error, so later commands find a list.
						mainList = new List(FileState.titleFor(this.mode), 3);
						mainList.addCommand(EMCL3.app.backCommand);
						mainList.setCommandListener(EMCL3.app);
						throw new RuntimeException(ex.getMessage());
					}
				}
				this.state = next;
				// Commands are rebuilt only when the page holds records. An empty page keeps only
				// Back.
				this.removeAllCommands();
				if (ConnectionState.records != null && ConnectionState.records.size() > 0) {
					this.updateCommands((byte) 1, false);
				}
				break;
			case 3:
				// stepHistory builds formScreen for the page and installs its commands.
				this.stepHistory(step);
				break;
			case 5:
				formScreen = null;
				// Builds the options form from session, which must already be open;
				// handleListCommand opens it when the command comes from the list.
				formScreen = session.buildForm(selectedName);
				formScreen.addCommand(EMCL3.app.backCommand);
				break;
			case 6:
				detailList = new List(Messages.get(82), 3);
				detailList.setFitPolicy(1);
				detailList.append(Messages.get(105), null);
				detailList.append(Messages.get(117), null);
				// The select command is created or reused and stored back into the shared field,
				// so later comparisons in onCommand see the same object.
				detailList.setSelectCommand(EMCL3.app.selectCommand = ConnectionState.makeCommand(EMCL3.app.selectCommand,
						Messages.get(192), 4, 0));
				detailList.addCommand(EMCL3.app.backCommand);
				break;
			case 7:
				// createTypeList leaves out the current mode's type. For mode 2 the rows map to
				// {1, 3}, leaving the last byte at 0.
				choiceBuffer = new byte[3];
				detailList = createTypeList(choiceBuffer, this.mode);
				break;
			case 8:
				// The list is built for the session's type in upper case, or with null when no
				// session is open.
				final String type = (this.session != null) ? this.session.getType().toUpperCase() : null;
				detailList = ConnectionState.buildList(type);
				break;
			case 9:
				// The delete and OK commands are stored back into EMCL3.app, so onCommand can
				// match the dialog's commands by identity.
				alertScreen = ConnectionState.makeDialog(Messages.get(13), EMCL3.app, EMCL3.app.deleteCommand = ConnectionState
						.makeCommand(EMCL3.app.deleteCommand, Messages.get(151), 4, 0), EMCL3.app.okCommand = ConnectionState
						.makeCommand(EMCL3.app.okCommand, Messages.get(156), 2, 1));
				break;
			case 10:
				detailList = ConnectionState.createMainList();
				break;
		}
		this.state = next;
		// A listener is set every time because clearState removed it from the screens it dropped.
		if (detailList != null) {
			detailList.setCommandListener(EMCL3.app);
			if (idx >= 0) {
				detailList.setSelectedIndex(idx, true);
			}
			screen = detailList;
		} else if (alertScreen != null) {
			alertScreen.setCommandListener(EMCL3.app);
			screen = alertScreen;
		} else if (formScreen != null) {
			formScreen.setCommandListener(EMCL3.app);
			screen = formScreen;
		} else if (mainList != null) {
			mainList.setCommandListener(EMCL3.app);
			screen = mainList;
		}
		System.gc();
		return screen;
	}

	/**
	 * Step 0 returns to page 0. Step -1 goes back one page but never below 0. Step 1 advances only
	 * while session.cursor is not -1.
	 */
	private void stepHistory(final int step) {
		System.gc();
		if (step == 0) {
			pageNumber = 0;
		} else if (step == -1 && pageNumber > 0) {
			pageNumber--;
		} else if (step == 1 && session.cursor != -1) {
			pageNumber++;
		}
		// Page n's triple starts at index n*3 in pageHistory.
		final int base = pageNumber * 3;
		// Page 0 always restores the first triple, which is seeded with three zeros on select.
		if (pageNumber == 0) {
			session.offset = (int) pageHistory.elementAt(base);
			session.cursor = (int) pageHistory.elementAt(base + 1);
			session.limit = (int) pageHistory.elementAt(base + 2);
		} else if (step == 1 && (pageHistory.size() - 3) / 3 < pageNumber) {
			pageHistory.addElement(new Integer(session.offset));
			pageHistory.addElement(new Integer(session.cursor));
			pageHistory.addElement(new Integer(session.limit));
		} else if (step == -1) {
			session.offset = (int) pageHistory.elementAt(base);
			session.cursor = (int) pageHistory.elementAt(base + 1);
			session.limit = (int) pageHistory.elementAt(base + 2);
		} else if (step == 1 && session.cursor == -1) {
			session.offset = (int) pageHistory.elementAt(base);
			session.cursor = (int) pageHistory.elementAt(base + 1);
			session.limit = (int) pageHistory.elementAt(base + 2);
		}
		formScreen = session.buildPage(pageNumber, selectedName);
		// The second argument repeats the cursor test, so the form offers its finish or cancel
		// entry only while more text follows.
		this.updateCommands((byte) 3, session.cursor != -1);
		formScreen.addCommand(EMCL3.app.backCommand);
	}

	/**
	 * With full false, only the three secondary screens are detached and dropped. With full true,
	 * mainList is also detached, the browser is cleaned up, most shared commands are nulled, and
	 * all per-item state, the records vector and mainList are cleared.
	 */
	private void clearState(final boolean full) {
		if (detailList != null) {
			detailList.setCommandListener(null);
			detailList = null;
		}
		if (alertScreen != null) {
			alertScreen.setCommandListener(null);
			alertScreen = null;
		}
		if (formScreen != null) {
			formScreen.setCommandListener(null);
			formScreen = null;
		}
		if (full) {
			if (mainList != null) {
				mainList.setCommandListener(null);
			}
			if (subTask != null) {
				subTask.cleanup(true);
				subTask = null;
			}
			// selectCommand, helpCommand, browseCommand, the paging commands and the dialog's OK
			// command are not reset here.
			EMCL3.app.moveCommand = null;
			EMCL3.app.detailsCommand = null;
			EMCL3.app.sortCommand = null;
			EMCL3.app.extraCommand = null;
			EMCL3.app.modifyCommand = null;
			EMCL3.app.copyCommand = null;
			EMCL3.app.markCommand = null;
			EMCL3.app.syncCommand = null;
			EMCL3.app.settingsCommand = null;
			EMCL3.app.openCommand = null;
			EMCL3.app.renameCommand = null;
			EMCL3.app.upCommand = null;
			EMCL3.app.cancelCommand = null;
			EMCL3.app.finishCommand = null;
			EMCL3.app.exportCommand = null;
			EMCL3.app.optionsCommand = null;
			EMCL3.app.deleteCommand = null;
			ConnectionState.records = null;
			session = null;
			record = null;
			selectedName = null;
			pageHistory = null;
			choiceBuffer = null;
			labels = null;
			title = null;
			offsets = null;
			mainList = null;
		}
		System.gc();
	}

	public void handleListCommand(Command command) {
		// lastState is saved before any screen change so the dialog's OK and the options form's
		// Back can find their way back.
		this.lastState = this.state;
		// The list's implicit select is mapped to the shared select command, so both paths run the
		// same branch below.
		if (command == List.SELECT_COMMAND) {
			command = EMCL3.app.selectCommand;
		}
		try {
			// Up steps the form back one page; cancel or finish steps it forward.
			if (command == EMCL3.app.upCommand) {
				EMCL3.display.setCurrent(this.showScreen((byte) 3, -1, -1));
			} else if (command == EMCL3.app.cancelCommand
					|| (EMCL3.app.finishCommand != null && command == EMCL3.app.finishCommand)) {
				EMCL3.display.setCurrent(this.showScreen((byte) 3, 1, -1));
			} else if (command == EMCL3.app.detailsCommand) {
				EMCL3.display.setCurrent((Alert) this.showScreen((byte) 9, 0, -1), (formScreen != null) ? formScreen : mainList);
			} else if (command == EMCL3.app.markCommand) {
				record = (Record) ConnectionState.records.elementAt(currentIndex);
				// Only a record whose status is not 1 is changed: status becomes 1, flag 256 is
				// set, flags 128 and 131072 are cleared, then its row is redrawn and stored. The
				// 3000 ms notice is shown in either case.
				if (record.status != 1) {
					record.status = 1;
					record.addFlag(256);
					record.removeFlag(128);
					record.removeFlag(131072);
					addItem(mainList, true, currentIndex, record);
					Record.refresh(record, this.mode);
				}
				final Alert markedAlert = ConnectionState.alertWithTimeout(Messages.get(126), 3000);
				EMCL3.display.setCurrent(markedAlert, this.showScreen((byte) 1, 0, 0));
			} else if (command == EMCL3.app.modifyCommand || command == EMCL3.app.openCommand) {
				// The session path is built for the chosen record. The two-row choice list of
				// state 6 then decides how the edit starts, and onCommand handles that choice.
				record = (Record) ConnectionState.records.elementAt(currentIndex);
				session = openSession(record);
				session.path = ConnectionState.buildName(session, session.type, selectedName);
				openAction = (command == EMCL3.app.openCommand);
                final Displayable detailView = this.showScreen((byte) 6, 0, 0);
                EMCL3.display.setCurrent(detailView);
			} else if (command == EMCL3.app.copyCommand) {
				this.removeAllCommands();
				Thread.yield();
				record = (Record) ConnectionState.records.elementAt(currentIndex);
				session = openSession(record);
				session.path = ConnectionState.buildName(session, session.type, selectedName);
				session.displayName = "";
				session.extension = "";
				session.suffix = "";
				session.pending = "";
				// Copy clears the name fields and prefixes the path with Messages.get(109) unless
				// it already starts with it, ignoring case.
				if (!session.path.toUpperCase().startsWith(Messages.get(109).toUpperCase())) {
					session.path = Messages.get(109) + session.path;
				}
				if (record.hasFlag(262144)) {
					session.text = "";
				} else {
					session.cursor = 0;
					session.offset = 0;
					session.limit = 0;
					session.text = null;
					System.gc();
					session.text = session.loadText(4500, selectedName);
				}
				// The editor gets a copy of the record with status 0 and edit kind 2, while the
				// list returns to its normal state underneath.
				final Record draft = new Record(record, true, true);
				draft.status = 0;
				System.gc();
				formScreen = null;
				System.gc();
				EMCL3.editor = new RecordEditScreen(mainList, session, draft, this.mode, (byte) 2, selectedName);
				state = 1;
				this.updateCommands((byte) 1, false);
			} else if (command == EMCL3.app.syncCommand) {
				this.removeAllCommands();
				EMCL3.task = new MessageTask((byte) 3);
				EMCL3.task.startOperation();
				state = 1;
				this.updateCommands((byte) 1, false);
			} else if (command == EMCL3.app.settingsCommand) {
				// Mode 4 opens list state 10 and mode 5 starts a MessageTask with the chosen
				// record; other modes do nothing here.
				switch (this.mode) {
					case 4:
						EMCL3.display.setCurrent(this.showScreen((byte) 10, 0, 0));
						break;
					case 5:
						this.removeAllCommands();
						session = null;
						record = (Record) ConnectionState.records.elementAt(currentIndex);
						EMCL3.task = new MessageTask((byte) 3, record);
						EMCL3.task.startOperation();
						state = 1;
						this.updateCommands((byte) 1, false);
						break;
				}
			} else if (command == EMCL3.app.moveCommand) {
				this.removeAllCommands();
				Thread.yield();
				record = (Record) ConnectionState.records.elementAt(currentIndex);
				session = openSession(record);
				session.path = ConnectionState.buildName(session, session.type, selectedName);
				// Move reads up to 5000 characters and opens the editor with kind 3.
				final Record draft = new Record(record, true, true);
				if (record.hasFlag(262144)) {
					session.text = "";
				} else {
					session.cursor = 0;
					session.offset = 0;
					session.limit = 0;
					session.text = session.loadText(5000, selectedName);
				}
				Thread.yield();
				EMCL3.editor = new RecordEditScreen(mainList, session, draft, this.mode, (byte) 3, selectedName);
				// The draft replaces the original in the records vector, so later commands on this
				// row act on the copy.
				ConnectionState.records.setElementAt(draft, currentIndex);
				record = null;
				state = 1;
				this.updateCommands((byte) 1, false);
				Thread.yield();
			} else if (command == EMCL3.app.renameCommand) {
				EMCL3.display.setCurrent(this.showScreen((byte) 7, 0, 0));
			} else if (command == EMCL3.app.browseCommand) {
				subTask = new FileBrowser((byte) 1, session);
			} else if (command == EMCL3.app.exportCommand) {
				EMCL3.display.setCurrent(this.showScreen((byte) 8, 0, -1));
			} else if (command == EMCL3.app.optionsCommand) {
				// From the list, the session is reopened for the chosen record; from a form, the
				// open session is reused.
				if (state == 1) {
					record = null;
					session = null;
					System.gc();
					record = (Record) ConnectionState.records.elementAt(currentIndex);
					session = openSession(record);
				}
				EMCL3.display.setCurrent(this.showScreen((byte) 5, 0, -1));
			} else if (command == EMCL3.app.selectCommand) {
				// Select opens the record at its start and seeds the page history with page 0 at
				// offset, cursor and limit 0, then builds page 1 of the form.
				selectedName = null;
				record = (Record) ConnectionState.records.elementAt(currentIndex);
				session = openSession(record);
				session.cursor = 0;
				session.offset = 0;
				session.limit = 0;
				pageHistory = null;
				System.gc();
				(pageHistory = new Vector()).addElement(new Integer(0));
				pageHistory.addElement(new Integer(0));
				pageHistory.addElement(new Integer(0));
				EMCL3.display.setCurrent(this.showScreen((byte) 3, 0, -1));
			}
		} catch (Throwable ex) {
			String message = ex.getMessage();
			// An invalid record id means the chosen record is no longer in the store. Its row is
			// dropped and the list is reloaded for the same window. Other errors map a full store
			// to Messages.get(133) and restore the list commands. Every branch ends with an error
			// alert over mainList.
			if (ex instanceof InvalidRecordIDException) {
				message = Messages.get(38);
				FileState.store(record, this.mode);
				this.removeItem(currentIndex);
				final int current = mainList.getSelectedIndex();
				mainList = null;
				mainList = (List) this.showScreen((byte) 1, -1, (current > 0) ? current : 0);
			} else {
				if (ex instanceof RecordStoreFullException) {
					message = Messages.get(133);
				}
				state = 1;
				this.updateCommands((byte) 1, false);
			}
			ConnectionState.showAlert(message, mainList, AlertType.ERROR, -2);
		}
	}

	/**
	 * Rewrites row idx in place and reapplies its font.
	 */
	protected static void addItem(final List list, final boolean isRemote, final int idx, final Record rec) {
		updateItem(list, isRemote, false, idx, rec);
	}

	/**
	 * With append true, a new row is added at the end; otherwise row currentIndex is rewritten.
	 */
	protected static void updateCurrentItem(final List list, final boolean isRemote, final boolean append, final Record rec) {
		updateItem(list, isRemote, append, currentIndex, rec);
	}

	/**
	 * The label is two lines joined by a newline. Fonts are applied only on in-place rewrites;
	 * rows appended by createList get theirs from applyFonts.
	 */
	private static void updateItem(final List list, final boolean isRemote, final boolean append, final int idx, final Record rec) {
		String label = "";
		final boolean marked = Record.hasFlag(rec, 131072);
		final String upper = buildItemLabel(rec, true, marked, isRemote);
		label = label + upper + "\n";
		label += buildItemLabel(rec, false, marked, isRemote);
		if (append) {
			list.append(label, EMCL3.iconFor(rec));
		} else {
			list.set(idx, label, EMCL3.iconFor(rec));
			applyFont(list, rec, idx);
		}
	}

	/**
	 * Indexes into rec.sizes: the top line starts at 0 and the bottom at 5, a marked record adds
	 * 2, and a non-remote list adds 1 more. That entry is the cut length, and entries 10 and 11
	 * are the widths. Example: bottom, marked, not remote gives 5+2+1 = 8, so sizes[8] characters
	 * of subtitle are compared with sizes[11].
	 */
	private static String buildItemLabel(Record rec, boolean top, boolean marked, boolean isRemote) {
		int base = top ? 0 : 5;
		if (marked) {
			base += 2;
		}
		int limit = isRemote ? base : (base + 1);
		final byte width = top ? rec.sizes[10] : rec.sizes[11];
		final String source = top ? rec.title : rec.subtitle;
		String text = source.substring(0, rec.sizes[limit]);
		// An empty cut becomes one space, so the row line is never blank. A line shorter than its
		// width gets Messages.get(16) appended.
		if (text == null || (text != null && text.length() == 0)) {
			text = " ";
		}
		if (text.length() < width) {
			text += Messages.get(16);
		}
		return text;
	}

	/**
	 * Assumes row i of the list shows record i of recs.
	 */
	public static void applyFonts(final List list, final Vector recs) {
		final int size = recs.size();
		for (int i = 0; i < size; ++i) {
			applyFont(list, (Record) recs.elementAt(i), i);
		}
	}

	/**
	 * Records with flag 131072 get the marked font; all others get the normal font.
	 */
	public static void applyFont(final List list, final Record rec, final int idx) {
		if (Record.hasFlag(rec, 131072)) {
			list.setFont(idx, ConnectionState.markedFont);
		} else {
			list.setFont(idx, ConnectionState.normalFont);
		}
	}

	/**
	 * Work beyond FileState.create happens only when the record's status is non-zero or the new
	 * state is dirty. Flag 64 is set, then cleared again if the state is editable or getLines(2)
	 * yields at least one line.
	 */
	private FileState openSession(final Record rec) throws IOException, RecordStoreException, AlertException {
		FileState s = null;
		s = FileState.create(rec, rec.status, this.mode);
		if (rec.status != 0 || s.dirty) {
			Record.setFlag(rec, 64);
			final String[] lines = s.getLines(2);
			if (s.editable || (lines != null && lines.length > 0)) {
				Record.clearFlag(rec, 64);
			}
			// The status is reset and flag 131072 set, so the row is redrawn with the marked font
			// by updateCurrentItem below.
			rec.status = 0;
			Record.setFlag(rec, 131072);
			// The dirty value is kept before it is cleared: a dirty state is reloaded through
			// FileState.load and later prepared, while a clean one is only refreshed.
			final boolean dirty = s.dirty;
			if (s.dirty) {
				s.dirty = false;
				FileState.load(s, rec, this.mode, false, true, -1L, true, null);
			} else {
				Record.refresh(rec, this.mode);
			}
			updateCurrentItem(mainList, true, false, rec);
			if (dirty) {
				s.prepare(0, true);
			}
		}
		return s;
	}

	/**
	 * The list row and the records entry are removed together so their indices stay aligned. The
	 * commands go when no record is left.
	 */
	private void removeItem(final int idx) {
		mainList.delete(idx);
		ConnectionState.records.removeElementAt(idx);
		if (ConnectionState.records.size() < 1) {
			this.removeAllCommands();
		}
	}

	/**
	 * The first parameter is used as the row position for removeItem. idx is passed as a code to
	 * Record.removeRecord and FileState.nameFor: in state 7 it is the chosen type code, in state
	 * 10 it is 5.
	 */
	private void deleteRecord(final int mode, final Record rec, final int idx, final boolean alert) throws RecordStoreException,
			IOException, AlertException {
		if (rec != null) {
			Record.removeRecord(this.mode, idx, rec);
			this.removeItem(mode);
		}
		// The notice is Messages.get(113) filled with the name for that code, shown over a freshly
		// switched list.
		if (alert) {
			final String file = FileState.nameFor(idx);
			final Alert deletedAlert = ConnectionState.alertWithTimeout(Messages.get(113, new String[] { file }), 1500);
			EMCL3.display.setCurrent(deletedAlert, this.showScreen((byte) 1, 0, -1));
            Object dismissTarget = null;
        }System.gc();
	}

	public List getMainList() {
		return mainList;
	}

	/**
	 * The previous command is removed from mainList whatever the target. Target 1 installs the new
	 * command on mainList, where type 4 (Command.OK) becomes the select command. Any other target
	 * adds it to formScreen, which must exist.
	 */
	public Command replaceCommand(final Command previous, final String label, final int type, final int priority, final byte target) {
		final Command fresh = ConnectionState.makeCommand(previous, label, type, priority);
		if (previous != null) {
			mainList.removeCommand(previous);
		}
		if (target == 1) {
			if (type == 4) {
				mainList.setSelectCommand(fresh);
			} else {
				mainList.addCommand(fresh);
			}
		} else {
			formScreen.addCommand(fresh);
		}
		return fresh;
	}

	/**
	 * Target 1 is the list and 3 is the paged form. An empty list gets no commands. Each mode
	 * installs its set in priority order, and seq carries the next priority on to the paging
	 * commands.
	 */
	public void updateCommands(final byte target, final boolean hasItems) {
		if (target == 1 && mainList.size() <= 0) {
			return;
		}
		int seq = 0;
		switch (this.mode) {
			case 1:
				if (target == 1) {
					EMCL3.app.selectCommand = this.replaceCommand(EMCL3.app.selectCommand, Messages.get(192), 4, 0, target);
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 6, target);
					EMCL3.app.modifyCommand = this.replaceCommand(EMCL3.app.modifyCommand, Messages.get(118), 8, 7, target);
				} else {
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 1, target);
					if (hasItems) {
						EMCL3.app.modifyCommand = this.replaceCommand(EMCL3.app.modifyCommand, Messages.get(118), 8, 2, target);
					} else {
						EMCL3.app.modifyCommand = this
								.replaceCommand(EMCL3.app.modifyCommand, Messages.get(191), 4, 0, target);
					}
				}
				// For mode 1 on the list, open, copy, rename, mark, help and options take
				// priorities 8 to 13, and the paging commands start at 14.
				seq = 8;
				EMCL3.app.openCommand = this.replaceCommand(EMCL3.app.openCommand, Messages.get(120), 8, seq++, target);
				EMCL3.app.copyCommand = this.replaceCommand(EMCL3.app.copyCommand, Messages.get(108), 8, seq++, target);
				EMCL3.app.renameCommand = this.replaceCommand(EMCL3.app.renameCommand, Messages.get(115), 8, seq++, target);
				if (target == 3 && session.editable && EMCL3.extended) {
					EMCL3.app.browseCommand = this.replaceCommand(EMCL3.app.browseCommand, Messages.get(173), 8, seq++, target);
				}
				EMCL3.app.markCommand = this.replaceCommand(EMCL3.app.markCommand, Messages.get(141), 8, seq++, target);
				if (target == 1) {
					EMCL3.app.helpCommand = this.replaceCommand(EMCL3.app.helpCommand, Messages.get(70), 8, seq++, target);
				}
				if (EMCL3.exportEnabled && target == 3) {
					EMCL3.app.exportCommand = this.replaceCommand(EMCL3.app.exportCommand, Messages.get(107), 8, seq++, target);
				}
				EMCL3.app.optionsCommand = this.replaceCommand(EMCL3.app.optionsCommand, Messages.get(153), 8, seq++, target);
				// On the form, the cancel and finish fields are cleared first. Finish is added as
				// an OK-type command only while more text follows, and Up only past page 0.
				if (target == 3) {
					EMCL3.app.cancelCommand = null;
					EMCL3.app.finishCommand = null;
					if (hasItems) {
						EMCL3.app.finishCommand = this
								.replaceCommand(EMCL3.app.finishCommand, Messages.get(188), 4, 0, target);
					}
					if (pageNumber > 0) {
						EMCL3.app.upCommand = this.replaceCommand(EMCL3.app.upCommand, Messages.get(81), 8, seq++, target);
					}
				}
				break;
			case 2:
				if (target == 1) {
					EMCL3.app.selectCommand = this.replaceCommand(EMCL3.app.selectCommand, Messages.get(192), 4, 0, target);
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 1, target);
					EMCL3.app.modifyCommand = this.replaceCommand(EMCL3.app.modifyCommand, Messages.get(118), 8, 2, target);
				} else if (hasItems) {
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 1, target);
					EMCL3.app.modifyCommand = this.replaceCommand(EMCL3.app.modifyCommand, Messages.get(118), 8, 2, target);
				} else {
					EMCL3.app.modifyCommand = this.replaceCommand(EMCL3.app.modifyCommand, Messages.get(191), 4, 0, target);
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 1, target);
				}
				EMCL3.app.openCommand = this.replaceCommand(EMCL3.app.openCommand, Messages.get(120), 8, 3, target);
				EMCL3.app.copyCommand = this.replaceCommand(EMCL3.app.copyCommand, Messages.get(108), 8, 4, target);
				EMCL3.app.renameCommand = this.replaceCommand(EMCL3.app.renameCommand, Messages.get(115), 8, 5, target);
				EMCL3.app.markCommand = this.replaceCommand(EMCL3.app.markCommand, Messages.get(141), 8, 6, target);
				seq = 7;
				if (target == 1) {
					EMCL3.app.helpCommand = this.replaceCommand(EMCL3.app.helpCommand, Messages.get(70), 8, seq++, target);
				}
				if (EMCL3.exportEnabled && target == 3) {
					EMCL3.app.exportCommand = this.replaceCommand(EMCL3.app.exportCommand, Messages.get(107), 8, seq++, target);
				}
				EMCL3.app.optionsCommand = this.replaceCommand(EMCL3.app.optionsCommand, Messages.get(153), 8, seq++, target);
				if (target == 3) {
					if (hasItems) {
						EMCL3.app.cancelCommand = this.replaceCommand(EMCL3.app.cancelCommand, Messages.get(79), 8, seq++, target);
					}
					if (pageNumber > 0) {
						EMCL3.app.upCommand = this.replaceCommand(EMCL3.app.upCommand, Messages.get(81), 8, seq++, target);
					}
				}
				break;
			case 3:
				if (target == 1) {
					EMCL3.app.selectCommand = this.replaceCommand(EMCL3.app.selectCommand, Messages.get(192), 4, 0, target);
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 1, target);
				} else {
					EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 4, 0, target);
				}
				EMCL3.app.openCommand = this.replaceCommand(EMCL3.app.openCommand, Messages.get(120), 8, 2, target);
				EMCL3.app.copyCommand = this.replaceCommand(EMCL3.app.copyCommand, Messages.get(108), 8, 3, target);
				EMCL3.app.renameCommand = this.replaceCommand(EMCL3.app.renameCommand, Messages.get(115), 8, 4, target);
				seq = 5;
				if (target == 1) {
					EMCL3.app.helpCommand = this.replaceCommand(EMCL3.app.helpCommand, Messages.get(70), 8, seq++, target);
				}
				if (target == 3 && session.editable && EMCL3.extended) {
					EMCL3.app.browseCommand = this.replaceCommand(EMCL3.app.browseCommand, Messages.get(173), 8, seq++, target);
				}
				if (EMCL3.exportEnabled && target == 3) {
					EMCL3.app.exportCommand = this.replaceCommand(EMCL3.app.exportCommand, Messages.get(107), 8, seq++, target);
				}
				EMCL3.app.optionsCommand = this.replaceCommand(EMCL3.app.optionsCommand, Messages.get(153), 8, seq++, target);
				if (target == 3) {
					if (hasItems) {
						EMCL3.app.cancelCommand = this.replaceCommand(EMCL3.app.cancelCommand, Messages.get(79), 8, seq++, target);
					}
					if (pageNumber > 0) {
						EMCL3.app.upCommand = this.replaceCommand(EMCL3.app.upCommand, Messages.get(81), 8, seq++, target);
					}
				}
				break;
			case 4:
				if (target == 1) {
					EMCL3.app.selectCommand = this.replaceCommand(EMCL3.app.selectCommand, Messages.get(192), 4, 0, target);
					EMCL3.app.moveCommand = this.replaceCommand(EMCL3.app.moveCommand, Messages.get(103), 8, 0, target);
				} else {
					EMCL3.app.moveCommand = this.replaceCommand(EMCL3.app.moveCommand, Messages.get(187), 4, 0, target);
				}
				EMCL3.app.settingsCommand = this.replaceCommand(EMCL3.app.settingsCommand, Messages.get(86), 8, 1, target);
				EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 2, target);
				EMCL3.app.renameCommand = this.replaceCommand(EMCL3.app.renameCommand, Messages.get(115), 8, 3, target);
				seq = 4;
				if (target == 1) {
					EMCL3.app.helpCommand = this.replaceCommand(EMCL3.app.helpCommand, Messages.get(70), 8, seq++, target);
				}
				if (target == 3 && session.editable && EMCL3.extended) {
					EMCL3.app.browseCommand = this.replaceCommand(EMCL3.app.browseCommand, Messages.get(173), 8, seq++, target);
				}
				if (EMCL3.exportEnabled && target == 3) {
					EMCL3.app.exportCommand = this.replaceCommand(EMCL3.app.exportCommand, Messages.get(107), 8, seq++, target);
				}
				EMCL3.app.optionsCommand = this.replaceCommand(EMCL3.app.optionsCommand, Messages.get(153), 8, seq++, target);
				if (target == 3) {
					if (hasItems) {
						EMCL3.app.cancelCommand = this.replaceCommand(EMCL3.app.cancelCommand, Messages.get(79), 8, seq++, target);
					}
					if (pageNumber > 0) {
						EMCL3.app.upCommand = this.replaceCommand(EMCL3.app.upCommand, Messages.get(81), 8, seq++, target);
					}
				}
				break;
			case 5:
				if (target == 1) {
					EMCL3.app.selectCommand = this.replaceCommand(EMCL3.app.selectCommand, Messages.get(192), 4, 0, target);
					EMCL3.app.settingsCommand = this.replaceCommand(EMCL3.app.settingsCommand, Messages.get(86), 8, 0, target);
				} else {
					EMCL3.app.settingsCommand = this.replaceCommand(EMCL3.app.settingsCommand, Messages.get(193), 4, 0, target);
				}
				EMCL3.app.syncCommand = this.replaceCommand(EMCL3.app.syncCommand, Messages.get(122), 8, 1, target);
				EMCL3.app.detailsCommand = this.replaceCommand(EMCL3.app.detailsCommand, Messages.get(101), 8, 2, target);
				EMCL3.app.renameCommand = this.replaceCommand(EMCL3.app.renameCommand, Messages.get(115), 8, 3, target);
				EMCL3.app.moveCommand = this.replaceCommand(EMCL3.app.moveCommand, Messages.get(103), 8, 4, target);
				seq = 5;
				if (target == 1) {
					EMCL3.app.helpCommand = this.replaceCommand(EMCL3.app.helpCommand, Messages.get(70), 8, seq++, target);
				}
				if (target == 3 && session.editable && EMCL3.extended) {
					EMCL3.app.browseCommand = this.replaceCommand(EMCL3.app.browseCommand, Messages.get(173), 8, seq++, target);
				}
				if (EMCL3.exportEnabled && target == 3) {
					EMCL3.app.exportCommand = this.replaceCommand(EMCL3.app.exportCommand, Messages.get(107), 8, seq++, target);
				}
				EMCL3.app.optionsCommand = this.replaceCommand(EMCL3.app.optionsCommand, Messages.get(153), 8, seq++, target);
				if (target == 3) {
					if (hasItems) {
						EMCL3.app.cancelCommand = this.replaceCommand(EMCL3.app.cancelCommand, Messages.get(79), 8, seq++, target);
					}
					if (pageNumber > 0) {
						EMCL3.app.upCommand = this.replaceCommand(EMCL3.app.upCommand, Messages.get(81), 8, seq++, target);
					}
				}
				break;
		}
		// Paging entries are added only when the target is the list.
		addPagingCommands(mainList, target == 1, seq, Record.flagsFor(this.mode), scrollOffset);
	}

	/**
	 * Next is offered while records remain beyond the window. Example: flags 120 at offset 50
	 * leaves 20, so the next label shows 20 and Previous is also added because the offset is above
	 * 0. Flags 40 at offset 0 gives -10, so no Next appears.
	 */
	public static void addPagingCommands(final Displayable screen, final boolean hasItems, int seq, final int flags, final int offset) {
		final int size = (screen instanceof List) ? ((List) screen).size() : -1;
		if (hasItems && size > 0) {
			final int remaining = flags - (offset + 50);
			if (remaining > 0) {
				final int next = Math.min(remaining, 50);
				final String label = Messages.get(66, new String[] { String.valueOf(next) });
				EMCL3.app.nextPageCommand = ConnectionState.makeCommand(EMCL3.app.nextPageCommand, label, 8, seq++);
				screen.addCommand(EMCL3.app.nextPageCommand);
			}
			if (offset > 0) {
				EMCL3.app.prevPageCommand = ConnectionState.makeCommand(EMCL3.app.prevPageCommand, Messages.get(158), 8, seq++);
				screen.addCommand(EMCL3.app.prevPageCommand);
			}
		}
	}

	/**
	 * Creates the store when it is missing, and with reload true fills recs with up to 50 records
	 * from offset. kind 3 (List.IMPLICIT) is passed on as the remote flag that picks the label
	 * widths.
	 */
	public static List createList(final String title, final int mode, final int offset, final int kind, final Vector recs,
			final boolean reload) throws AlertException {
		if (!Record.exists(mode)) {
			Record.ensureStore(mode);
		}
		if (reload) {
			Record.loadRange(mode, offset, 50, recs);
		}
		final List list = new List(title, kind);
		list.setFitPolicy(1);
		if (recs != null && recs.size() > 0) {
			Record rec = null;
			final int size = recs.size();
			for (int i = 0; i < size; ++i) {
				rec = (Record) recs.elementAt(i);
				updateCurrentItem(list, kind == 3, true, rec);
				rec = null;
			}
		}
		// Fonts are applied to the whole page only when EMCL3.showAllItems is set.
		if (EMCL3.showAllItems) {
			applyFonts(list, recs);
		}
		return list;
	}

	/**
	 * Lists the types other than current and writes each row's type code into buf in order. buf
	 * needs room for three codes, because every type is listed when current is none of 1 to 3.
	 */
	public static List createTypeList(final byte[] buf, final int current) {
		final List list = new List(Messages.get(116), 3);
		list.setFitPolicy(1);
		int n = 0;
		if (current != 1) {
			list.append(FileState.labelFor(1), EMCL3.icons[10]);
			buf[n++] = 1;
		}
		if (current != 2) {
			list.append(FileState.labelFor(2), EMCL3.icons[10]);
			buf[n++] = 2;
		}
		if (current != 3) {
			list.append(FileState.labelFor(3), EMCL3.icons[10]);
			buf[n++] = 3;
		}
		list.addCommand(EMCL3.app.backCommand);
		return list;
	}

	/**
	 * Removes each shared command from mainList when its field is set. Back is never removed, so
	 * the list always keeps a way out. mainList must not be null.
	 */
	public void removeAllCommands() {
		if (EMCL3.app.upCommand != null) {
			mainList.removeCommand(EMCL3.app.upCommand);
		}
		if (EMCL3.app.nextPageCommand != null) {
			mainList.removeCommand(EMCL3.app.nextPageCommand);
		}
		if (EMCL3.app.prevPageCommand != null) {
			mainList.removeCommand(EMCL3.app.prevPageCommand);
		}
		if (EMCL3.app.helpCommand != null) {
			mainList.removeCommand(EMCL3.app.helpCommand);
		}
		if (EMCL3.app.browseCommand != null) {
			mainList.removeCommand(EMCL3.app.browseCommand);
		}
		if (EMCL3.app.exportCommand != null) {
			mainList.removeCommand(EMCL3.app.exportCommand);
		}
		if (EMCL3.app.markCommand != null) {
			mainList.removeCommand(EMCL3.app.markCommand);
		}
		if (EMCL3.app.renameCommand != null) {
			mainList.removeCommand(EMCL3.app.renameCommand);
		}
		if (EMCL3.app.optionsCommand != null) {
			mainList.removeCommand(EMCL3.app.optionsCommand);
		}
		if (EMCL3.app.openCommand != null) {
			mainList.removeCommand(EMCL3.app.openCommand);
		}
		if (EMCL3.app.syncCommand != null) {
			mainList.removeCommand(EMCL3.app.syncCommand);
		}
		if (EMCL3.app.copyCommand != null) {
			mainList.removeCommand(EMCL3.app.copyCommand);
		}
		if (EMCL3.app.cancelCommand != null) {
			mainList.removeCommand(EMCL3.app.cancelCommand);
		}
		if (EMCL3.app.moveCommand != null) {
			mainList.removeCommand(EMCL3.app.moveCommand);
		}
		if (EMCL3.app.detailsCommand != null) {
			mainList.removeCommand(EMCL3.app.detailsCommand);
		}
		if (EMCL3.app.modifyCommand != null) {
			mainList.removeCommand(EMCL3.app.modifyCommand);
		}
		if (EMCL3.app.settingsCommand != null) {
			mainList.removeCommand(EMCL3.app.settingsCommand);
		}
		if (EMCL3.app.selectCommand != null) {
			mainList.removeCommand(EMCL3.app.selectCommand);
		}
	}

	/**
	 * Returns the state code of the screen that showScreen last built.
	 */
	protected byte getState() {
		return this.state;
	}
}
