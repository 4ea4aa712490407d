/*
 * Drives the application's screens from numbered messages. Callers queue a message id with its
 * arguments, and a worker thread takes them off the queue in order. For each one it runs
 * handleMessage, which builds and shows the matching screen or runs a mail session step, and then
 * handleError, which turns reported failures and finished progress operations into follow-up
 * messages. A stack of earlier state ids lets back messages return to previous screens, and goBack
 * can unwind to a marked depth once a session step ends. The fields category, record, account and
 * session carry context from one message to the next. cleanupStorage runs the startup pass: it
 * repairs record stores, picks the first screen and starts the worker.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.Category;
import com.nokia.mid.appl.emcl4.data.DataStore;
import com.nokia.mid.appl.emcl4.data.MessageRecord;
import com.nokia.mid.appl.emcl4.gui.FormController;
import com.nokia.mid.appl.emcl4.gui.ImageListItem;
import com.nokia.mid.appl.emcl4.gui.ListController;
import com.nokia.mid.appl.emcl4.gui.ListEntry;
import com.nokia.mid.appl.emcl4.gui.MenuForm;
import com.nokia.mid.appl.emcl4.gui.OptionsMenu;
import com.nokia.mid.appl.emcl4.gui.SecondaryCommands;
import com.nokia.mid.appl.emcl4.gui.TextListItem;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;
import com.nokia.mid.appl.emcl4.protocol.SyncSession;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import com.nokia.mid.appl.emcl4.storage.StorageManager;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Runs as the worker thread's Runnable. handleMessage is synchronized on this object, so the
 * direct calls that postMessage, goBack and handleSyncResult make from inside a handler re-enter
 * the same monitor on the same thread instead of blocking.
 */
public final class MessageDispatcher implements Runnable {
	// application level stuff
	private MIDlet midlet;
	/**
	 * Shared data store holding accounts, category counts and sender lists; shutdown sets it to
	 * null.
	 */
	public DataStore store;
	/**
	 * Command listener given to every screen built here; its unlock is called at the end of each
	 * handleMessage that returns normally.
	 */
	public AppController commands;
	/**
	 * Set true by run itself once the thread is going and false by shutdown; the worker loop
	 * checks it on each round.
	 */
	private boolean running;

	/**
	 * Flattened message queue. Each message takes three header elements (Integer id, Boolean
	 * history flag, Integer argument count) followed by that many argument objects, so a queue
	 * holding [1530, false, 1, Integer(4)] carries one message with one argument.
	 */
	private Vector queue;
	private Thread worker;
	/**
	 * True only while the worker is blocked in queue.wait; enqueue and shutdown call notify only
	 * in that case.
	 */
	private boolean waiting;
	/**
	 * Stack of Integer state ids for the screens left behind; pushState, the progress cases and
	 * back messages keep it in step with state.
	 */
	private Stack history;
	/**
	 * History depth saved by markHistoryBase for goBack, or -1 when unset. It starts at the int
	 * default 0, so markHistoryBase has no effect until clearHistory or resetHistoryBase has first
	 * set it to -1.
	 */
	private int historyBase;
	/**
	 * After the first main menu display, later 1000 messages move focus to the first item instead
	 * of calling show.
	 */
	private boolean mainMenuShown;

	// UI stuff
	public ScreenNavigator navigator;
	/**
	 * Id of the screen now shown; pushState pushes it onto history before replacing it.
	 */
	public int state = 0;
	/**
	 * Message list that is open; set by 1530 and cleared by the main menu and folder menus.
	 */
	public Category category;
	/**
	 * Message being read, replied to or composed; many cases load it lazily when null or when it
	 * differs from the selected list entry.
	 */
	public MessageRecord record;
	public Account account;
	/**
	 * Mail session shared by the session cases 9 to 34; it is created lazily and dropped by 16.
	 */
	public SyncSession session;
	/**
	 * Settings form controller for the account cases in the default branch; cleared by 1000 and
	 * 1004/2600 so the next settings screen starts fresh.
	 */
	public FormController accountController;
	/**
	 * Compose controller, created lazily by the 1600–1610 and 18 branch and cleared by 1000, 1515
	 * and 1530.
	 */
	public ListController listController;
	public OptionsMenu screenBuilder;
	private SecondaryCommands secondaryCommands;
	/**
	 * Present only while a progress operation runs; updateProgress does nothing while the gauge is
	 * null.
	 */
	private Form progressForm;
	private Gauge progressGauge;

	/**
	 * Id of the last session message started (9, 10, 12, 13, 14 or 17).
	 */
	public int currentCommand = -1;
	/**
	 * When above zero, the next 1501 focuses that item instead of showing the list, then resets it
	 * to -1.
	 */
	public int focusIndex;

	/**
	 * Folder index being renamed by the text box that 1533 opens.
	 */
	public int editIndex;
	/**
	 * Compose arguments that 26 parks here while the user picks an account through 1538.
	 */
	public Object[] pendingArgs;

	/**
	 * Body text taken from the source message by 26 and written into the draft by 27.
	 */
	private String text;
	/**
	 * List entry of the source message, handed to a new ListController when composing.
	 */
	private ListEntry currentItem;
	/**
	 * Set by the progress cases 1508 to 1514 and cleared only through clearBusy.
	 */
	public boolean busy;
	/**
	 * Category position whose folder 1543 asks to empty.
	 */
	public int selectedIndex = 0;

	/**
	 * The worker is not started here; cleanupStorage starts it after picking the first screen.
	 */
	public MessageDispatcher(MIDlet midlet, DataStore store) {
		this.midlet = midlet;
		this.store = store;
		this.mainMenuShown = false;
		navigator = new ScreenNavigator(Display.getDisplay(midlet));
		commands = new AppController(this);
		queue = new Vector();
		history = new Stack();
	}

	/**
	 * Returns the account being edited in the settings forms, or null when no settings controller
	 * exists.
	 */
	public final Account getAccount() {
		if (accountController != null) {
			return accountController.entry;
		}
		return null;
	}

	/**
	 * Prefers the compose controller's secondary commands while composing; otherwise returns the
	 * ones created for 1611–1613, which may be null.
	 */
	public final SecondaryCommands getCommands() {
		if (listController != null) {
			return listController.secondaryCommands;
		}
		return this.secondaryCommands;
	}

	/**
	 * Handles the message at once on the caller's thread, bypassing the queue, with history
	 * recording on. handleError is not run for it, unlike queued messages.
	 */
	public final void postMessage(int message, Object[] args) {
		handleMessage(message, false, args);
	}

	/**
	 * Unsets the goBack depth; after this the next markHistoryBase records a new one.
	 */
	public final void resetHistoryBase() {
		this.historyBase = -1;
	}

	/**
	 * Only the first mark counts until a reset, so nested session steps all return to the screen
	 * that was showing when the outermost one began.
	 */
	public final void markHistoryBase() {
		if (historyBase == -1) {
			historyBase = this.history.size();
		}
	}

	/**
	 * Unwinds to the depth saved by markHistoryBase. With the base at 3 and history grown to 5,
	 * popHistory(2) yields the state that was current when the first screen after the mark was
	 * pushed, and that state is re-shown without recording. With no base, it only unlocks
	 * commands.
	 */
	public final void goBack() {
		if (this.historyBase > -1) {
			if (this.session != null) {
				// Session traffic is added to the store's running total before leaving the session
				// screens.
				long receivedData = this.session.getTransferredBytes();
				store.addTransferredBytes(receivedData);
			}
			handleMessage(popHistory(history.size() - this.historyBase), true,
					null);
		} else {
			commands.unlock();
		}
		resetHistoryBase();
	}

	/**
	 * Recreates the stack if run has dropped it, otherwise empties it; the goBack depth is unset
	 * as well.
	 */
	private void clearHistory() {
		if (history == null) {
			history = new Stack();
		} else {
			history.removeAllElements();
		}
		resetHistoryBase();
	}

	/**
	 * With skipStore false, the outgoing state is pushed so a later back message can return to it.
	 * With skipStore true, the state changes but history is left as it is.
	 */
	private void pushState(int state, boolean skipStore) {
		if (!skipStore) {
			history.push(new Integer(this.state));
		}
		this.state = state;
	}

	/**
	 * Pops count entries and returns the last one popped. For example, with history [1000, 1501,
	 * 1530], a count of 2 pops 1530 then 1501 and returns 1501. A count of 0 or less returns the
	 * current state unchanged. Stack.pop throws EmptyStackException on an empty stack, so count
	 * must not exceed the history size.
	 */
	private int popHistory(int count) {
		Integer next = null;
		while (count-- > 0) {
			next = (Integer) history.pop();
		}
		if (next == null) {
			next = new Integer(state);
		}
		return next.intValue();
	}

	/**
	 * Stops the worker. The notify wakes a worker blocked on the empty queue so it sees running
	 * false, leaves its loop and releases history and queue; a message already being handled
	 * finishes first.
	 */
	public final void shutdown() {
		commands.destroy();
		commands = null;
		running = false;
		synchronized (queue) {
			if (waiting) {
				queue.notify();
			}
		}
		store = null;
		System.gc();
	}

	/**
	 * Queues a message for the worker. Back messages 3 and 4 are turned into the earlier state id
	 * here, on the caller's thread, so the pop happens at enqueue time rather than when the
	 * message is handled.
	 */
	public final void enqueue(int msg, Object[] args) {

		boolean skipHist = false;
		int message = msg;

		// 3 and 4 go back in the history instead of opening a new screen
		if ((msg == 3 || message == 4)
				&& history.size() > 0) {

			// Message 3 may carry an Integer step count in args[0]; message 4 always goes back one
			// step.
			int steps = 1;
			if (message != 4) {
				if (args != null && args[0] instanceof Integer) {
					steps = ((Integer) args[0]).intValue();
				}
			}
			// For example, with history [1000, 1501] and state 1530, enqueue(3, null) pops 1501
			// and queues 1501 with the skip flag. Its handler then sets state 1501 without pushing
			// 1530, leaving history [1000]. With an empty history, 3 or 4 is queued unchanged and
			// handleMessage does nothing with it but unlock.
			msg = popHistory(steps);
			skipHist = true;
		}
		// The main menu starts a fresh history: it is emptied and 1000 becomes the state before
		// the message is even handled.
		if (msg == 1000) {
			clearHistory();
			pushState(1000, false);
		}
		// The header and all arguments of one message are appended inside a single lock, so
		// messages from different threads never interleave element by element.
		synchronized (queue) {
			queue.addElement(new Integer(msg));
			queue.addElement(new Boolean(skipHist));
			// A null args is recorded as a count of 0, and run then hands the handler null again.
			int size = args != null ? args.length : 0;
			queue.addElement(new Integer(size));
			for (int i = 0; args != null && i < size; i++) {
				queue.addElement(args[i]);
			}
			if (waiting) {
				queue.notify();
			}
		}
	}

	/**
	 * Startup pass over every record store. Index stores are rebuilt and data stores recovered.
	 * Known account stores without an index marker are deleted along with their store entry, and
	 * each store is marked converted. The pass then warns when storage or the message count is
	 * above 95 percent, picks the first screen and starts the worker.
	 */
	public final void cleanupStorage() {
		boolean doneShow = false;
		try {
			// False when no index could be loaded; that selects the welcome confirmation 1001
			// further down.
			boolean indexLoaded = store.load();
			Vector rmsList = new Vector();
			StorageManager.listStores(rmsList);
			for (int i = 0; i < rmsList.size(); i++) {
				String fullRsName = (String) rmsList.elementAt(i);
				String rsName = StorageManager.baseName(fullRsName);
				try {
					// message stores
					if (Character.isDigit(fullRsName.charAt(0))) {
						// Store names beginning with a digit are message stores. An index store is
						// rebuilt into a scratch category 0 for its account; a data store is
						// recovered, its message repaired, and its list entry written back into
						// category 0.
						if (fullRsName.indexOf("_idx") > -1) {
							int accKey = MessageRecord.accountKeyOf(rsName);
							Category folder = new Category(0, store);
							folder.rebuildAccount(accKey, (ListEntry) null);
							folder.close();
							store.save(false, false);
							System.gc();
						} else {
							RecordStore rs = StorageManager
									.open(new StringBuffer()
											.append("midlet-rms://")
											.append(rsName).toString());
							try {
								// Recovery runs on the raw store before MessageRecord reads it,
								// and the store is closed even when recovery throws.
								rs.recover();
							} finally {
								StorageManager.close(rs);
							}
							int accKey = MessageRecord.accountKeyOf(rsName);
							MessageRecord msg = new MessageRecord(accKey, -1);
							msg.load();
							msg.repair();
							ListEntry entry = msg.toListEntry();
							Category folder = new Category(0, store);
							folder.put(entry);
							folder.close();
							msg.release();
							System.gc();
						}
					} else if (fullRsName.startsWith("acc")) {
						if (fullRsName.indexOf("_idx") > -1) {
							int accKey = Account.keyOf(rsName);
							if (accKey > -1) {
								Account account = Account.load(accKey);
								account.restoreIndex(Account.recordName(accKey));
								account.rebuild(3, Account.recordName(accKey));
							}
						} else {
							// A data store of an account that the store still lists is deleted
							// through Account.delete and dropped from the store, which is saved at
							// once.
							int accKey = Account.keyOf(rsName);
							int categGlbIdx = store.findAccount(accKey);
							if (accKey > -1 && categGlbIdx > -1) {
								Account account = Account.load(accKey);
								account.delete(this, false);
								store.removeAccountAt(categGlbIdx);
								store.save(false, false);
							}
						}
					} else if (!fullRsName.startsWith("folder")) {
						fullRsName.startsWith("settings");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Every listed store is opened again and marked converted after its pass; failures
				// here are ignored and the store is closed in finally.
				RecordStore rs = null;
				try {
					rs = StorageManager
							.open(new StringBuffer().append("midlet-rms://")
									.append(rsName).toString());
					rs.setConverted(true);
				} catch (Exception e) {
				} finally {
					StorageManager.close(rs);
				}
				System.gc();
			}
			// warn when storage is nearly full
			long freeMemory = ChoiceGroupFactory.getFreeStorage();
			long stores = 0;
			for (int i = 0; i < DataStore.getStoreSizes().length; i++) {
				stores += DataStore.getStoreSizes()[i];
			}
			long totalBytes = freeMemory + stores;
			int freePercent = (int) (totalBytes > 0
					? stores * 100 / totalBytes : 100);
			if (freePercent > 95) {
				navigator.showAlert(ChoiceGroupFactory.warning(
						Messages.format(74,
								new String[] { String.valueOf(freePercent) }),
						3000));
			}
			// Message fill level: 192 of a 200 maximum gives 96 and warning 41, while 190 gives 95
			// and no warning. A maximum of 0 counts as 100 and warns.
			int entryPercent = DataStore.getMaxMessages() > 0
					? (DataStore.getMessageCount() * 100)
							/ DataStore.getMaxMessages()
					: 100;
			if (entryPercent > 95) {
				navigator.showAlert(ChoiceGroupFactory.warning(
						Messages.format(41,
								new String[] {
										String.valueOf(DataStore.getMessageCount()),
										String.valueOf(DataStore.getMaxMessages()) }),
						3000));
			}
			// First-screen choice: no index gives the welcome 1001. With no accounts, a saved
			// account in slot 0 with settings opens the settings form 2019 pre-filled, and
			// otherwise the new-account form 2018 opens.
			if (!indexLoaded) {
				handleMessage(1001, false, null);
				doneShow = true;
			} else {
				store.save(false, false);
				// Scratch account read from slot 0; a read failure is printed and the empty
				// account is still used for the checks below.
				Account tmpMailBox = new Account();
				try {
					tmpMailBox.read(0, (String) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (store.accountCount == 0) {
					if (tmpMailBox.hasSettings()) {
						handleMessage(2019, false, new Object[] { tmpMailBox });
						doneShow = true;
					} else {
						handleMessage(2018, false, null);
						doneShow = true;
					}
				} else {
					int firstAccId = store.findAccountById(tmpMailBox.getId());
					long firstAccFolderId = tmpMailBox.getId();
					tmpMailBox.close();
					boolean isKnown = false;
					// Ids of deleted accounts; a slot-0 account whose id is listed here is not
					// offered for setup again.
					Vector entries = store.deletedAccountIds;
					if (entries != null && entries.size() > 0) {
						for (int i = 0; i < entries.size(); i++) {
							if (((Long) entries.elementAt(i)).longValue() == firstAccFolderId) {
								isKnown = true;
								break;
							}
						}
					}
					// Slot 0 holds settings that match no known account and were not deleted, so
					// the setup form 2023 opens with it; otherwise the main menu opens.
					if (tmpMailBox.hasSettings() && firstAccId == -1 && !isKnown) {
						handleMessage(2023, false, new Object[] { tmpMailBox });
						doneShow = true;
					} else {
						handleMessage(1000, false, null);
						doneShow = true;
					}
				}
			}
		} catch (Exception e) {
			Alert alert = ChoiceGroupFactory.error(e.toString(), -2);
			navigator.show(alert);
			return;
		} finally {
			// Falls back to the main menu whenever no branch above showed a first screen,
			// including after an exception.
			if (!doneShow) {
				try {
					handleMessage(1000, false, null);
				} catch (Exception e) {
					Alert alert = ChoiceGroupFactory.error(e.toString(), -2);
					navigator.show(alert);
				}
			}
			// Starts the queue worker at the end of every cleanupStorage call, whichever screen
			// was shown first.
			startWorker();
		}
	}

	/**
	 * A new thread is created only while running is false; running becomes true only once that
	 * thread enters run.
	 */
	private void startWorker() {
		if (!running) {
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Ignores out-of-range calls. current 3 with max 10 sets the gauge to 3 of 10, while current
	 * 11 with max 10, or max 0, leaves it untouched.
	 */
	public final void updateProgress(int current, int max) {
		if (current <= max && max > 0 && this.progressGauge != null) {
			this.progressGauge.setMaxValue(max);
			this.progressGauge.setValue(current);
		}
	}

	public final void clearBusy() {
		this.busy = false;
	}

	/**
	 * A positive count rebuilds history as [1000, 1501]: clearHistory, then 1000 set without a
	 * push, then 1501 pushed over it. The 1530 handler then pushes 1501 and opens the synced
	 * account's category. Back from that list therefore leads to the folder list and then the main
	 * menu. Zero or less unwinds through goBack instead; this.account must be set for the positive
	 * path.
	 */
	public final void handleSyncResult(int syncResult) {
		if (syncResult > 0) {
			// rebuild the history down to the synced account's folder
			resetHistoryBase();
			clearHistory();
			pushState(1000, true);
			pushState(1501, false);
			int accKey = store.categoryOfAccount(this.account.key);
			handleMessage(1530, false, new Object[] { new Integer(accKey) });
			return;
		}
		goBack();
	}

	/**
	 * Builds the screen or runs the step for one message id. couldShow true means the case managed
	 * history itself or showed nothing new, so no state is recorded afterwards. Only Errors are
	 * caught here; an exception escaping a case skips the final unlock and, when queued, the
	 * handleError call, and run prints it.
	 */
	private synchronized void handleMessage(int msg, boolean skipHist,
			Object[] args) {
		try {
			Alert alert = null;
			// An Alert passed first is kept for 2602, which shows it over the account options
			// list.
			if (args != null && args[0] instanceof Alert) {
				alert = (Alert) args[0];
			}
			boolean couldShow = false;
			switch (msg) {
			// Message 2 asks the application class to quit.
			case 2:
				EMCL4.quit();
				break;
			// Rebuilds the store index under a status title and then queues the main menu, even if
			// the repair threw.
			case 5:
				navigator.showTitle(Messages.get(24));
				try {
					store.repairIndex(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				enqueue(1000, null);
				break;
			// Next and previous only move the selection in the open category and record no
			// history.
			case 6:
				category.selectNext(navigator);
				couldShow = true;
				break;
			case 7:
				category.selectPrevious(navigator);
				couldShow = true;
				break;
			// Shows the folder list 1501 as if it were a back target: the current state is not
			// pushed.
			case 8:
				handleMessage(1501, true, args);
				break;
			// Session operation 1 for the current account, with an optional extra string in
			// args[1]. postMessage(22) connects synchronously, and 22 stops there for id 9.
			// execute then runs here, and goBack returns to the screen marked at entry. Any
			// exception is queued as 11 for handleError.
			case 9:
				currentCommand = msg;
				markHistoryBase();
				try {
					String extra = null;
					if (args != null && args.length > 1 && args[1] != null) {
						extra = (String) args[1];
					}
					if (session == null) {
						session = new SyncSession(this);
					}
					session.account = this.account;
					session.prepare(1, new Object[] { null, extra });
					postMessage(22, new Object[] { new Integer(msg) });
					session.execute(1, new Object[] { null, extra });
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
				break;
			// Operation 0 for one message entry from args[0]. Without an entry it uses the current
			// record's list entry, and without an account it loads the entry's account. After
			// connecting through 22 it runs execute and returns through goBack.
			case 10:
				currentCommand = msg;
				try {
					ListEntry entry = null;
					if (args != null && args.length > 0 && args[0] instanceof ListEntry) {
						entry = (ListEntry) args[0];
					}
					String extra = null;
					if (args != null && args.length > 1 && args[1] != null) {
						extra = (String) args[1];
					}
					if (session == null) {
						session = new SyncSession(this);
					}
					if (entry == null) {
						entry = this.record.toListEntry();
					}
					if (this.account == null) {
						this.account = Account.load((int) entry.accountKey);
					}
					session.account = this.account;
					session.prepare(0, new Object[] { entry, extra });
					postMessage(22, new Object[] { new Integer(msg) });
					session.execute(0, new Object[] { entry });
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
				break;
			// Operation 4: check counts what is waiting for the account. A positive count queues
			// 22 with id 12, which then chains 23 (login) and 24 (execute). Otherwise an info
			// alert shows the count, the session closes and goBack runs. The break here leaves the
			// switch, not only the try.
			case 12:
				currentCommand = msg;
				try {
					if (session == null) {
						session = new SyncSession(this);
					}
					session.account = this.account;
					session.prepare(4, new Object[] { new Integer(msg) });
					int found;
					if ((found = session.check(this.account)) > 0) {
						enqueue(22, new Object[] { new Integer(msg) });
						break;
					}
					Alert notice = ChoiceGroupFactory.info(Messages.format(26,
							new String[] { String.valueOf(found), String.valueOf(found) }), 1500);
					navigator.showAlert(notice);
					session.close();
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
				break;
			// Operation 2 for the account of the selected list entry, which also becomes
			// this.account; it runs execute directly with the category and then goBack.
			case 13: {
				currentCommand = msg;
				markHistoryBase();
				String extra = null;
				if (args != null && args.length > 1 && args[1] != null) {
					extra = (String) args[1];
				}
				try {
					if (session == null) {
						session = new SyncSession(this);
					}
					ListEntry entry = (ListEntry) category.elementAt(category.getSelectedIndex());
					Account selected = Account.load((int) entry.accountKey);
					this.account = selected;
					session.account = selected;
					session.prepare(2, new Object[] { category, extra });
					session.execute(2, new Object[] { new Integer(msg), category });
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
			}
				break;
			// Operation 3 for the selected entry's account. The connect in 22 queues 24 for id 14,
			// so the work continues as a separate queued message.
			case 14: {
				currentCommand = msg;
				markHistoryBase();
				String extra = null;
				if (args != null && args.length > 1 && args[1] != null) {
					extra = (String) args[1];
				}
				try {
					if (session == null) {
						session = new SyncSession(this);
					}
					ListEntry entry = (ListEntry) category.elementAt(category.getSelectedIndex());
					Account selected = Account.load((int) entry.accountKey);
					this.account = selected;
					session.account = selected;
					session.prepare(3, new Object[] { category, extra });
					postMessage(22, new Object[] { new Integer(msg), category });
				} catch (Exception e) {
					e.printStackTrace();
					enqueue(11, new Object[] { e });
				}
			}
				break;
			// Disconnects after a 1.5 second pause under a status title. The finally block adds
			// the session traffic to the store and drops account and session even if the
			// disconnect fails; the main menu is then shown.
			case 16:
				try {
					if (session != null) {
						navigator.showTitle(Messages.get(18));
						try {
							Thread.sleep(1500L);
						} catch (InterruptedException e) {
						}
						session.disconnect();
					}
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				} finally {
					if (session != null) {
						store.addTransferredBytes(session.getTransferredBytes());
					}
					this.account = null;
					session = null;
				}
				handleMessage(1000, false, null);
				break;
			// Two phases on one session: first send (receiving false, operation 5 prepared,
			// execute 1), then receive (receiving true, check, execute 4). A failure in either
			// phase is queued as 11 but does not stop the other. New messages lead to
			// handleSyncResult; otherwise goBack runs.
			case 17: {
				currentCommand = msg;
				int newCount = 0;
				try {
					if (session == null) {
						session = new SyncSession(this);
					}
					session.account = this.account;
					session.receiving = false;
					session.prepare(5, null);
					postMessage(22, new Object[] { new Integer(msg), category });
					try {
						session.execute(1, null);
					} catch (Exception e) {
						e.printStackTrace();
						enqueue(11, new Object[] { e });
					}
					session.receiving = true;
					session.prepare(5, null);
					try {
						session.check(this.account);
						newCount = session.execute(4, null);
					} catch (Exception e) {
						e.printStackTrace();
						enqueue(11, new Object[] { e });
					}
					if (newCount > 0) {
						handleSyncResult(newCount);
						break;
					}
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
			}
				break;
			// Hands the selected link of the current message to the platform and then queues quit
			// 2. If the request throws, an error alert shows and a back message 3 is queued
			// instead.
			case 19: {
				int link = this.record.selectedLink;
				String url = this.record.getLink(link);
				try {
					midlet.platformRequest(url);
					enqueue(2, null);
				} catch (Exception e) {
					Alert failure = ChoiceGroupFactory.error(Messages.get(287), -2);
					navigator.showAlert(failure);
					enqueue(3, null);
				}
			}
				break;
			// Details and headers forms both use the open category's index; the Back command is
			// created again so its label follows Messages.
			case 20: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				navigator.showTitle(Messages.get(54));
				Form form = this.record.createDetailsForm(category.index, this, commands.backCommand);
				navigator.show(form);
			}
				break;
			case 21: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				navigator.showTitle(Messages.get(54));
				Form form = this.record.createHeadersForm(category.index, this, commands.backCommand);
				navigator.show(form);
			}
				break;
			// Connect step; args[0] holds the message id that started it. After a connect, 12 goes
			// on to login 23, 13 and 14 go to execute 24, and any other id stops here because its
			// case continues synchronously after postMessage returns.
			case 22: {
				int requested = ((Integer) args[0]).intValue();
				if (session.connect(args)) {
					if (requested != 13 && requested != 14) {
						if (requested == 12) {
							enqueue(23, args);
						}
						break;
					}
					enqueue(24, args);
				}
			}
				break;
			// Login step; after a successful login the same args go on to execute 24.
			case 23:
				((Integer) args[0]).intValue();
				if (session.login(args)) {
					enqueue(24, args);
				}
				break;
			case 24:
				((Integer) args[0]).intValue();
				try {
					int result;
					// Runs whatever operation the session holds. A positive result goes to
					// handleSyncResult for operations 1, 2 and 4, and for other operations nothing
					// more happens. A result of zero or less unwinds through goBack.
					if ((result = session.execute(session.operation, args)) > 0) {
						if (session.operation != 4 && session.operation != 2) {
							if (session.operation == 1) {
								handleSyncResult(result);
							}
							break;
						}
						handleSyncResult(result);
						break;
					}
					goBack();
				} catch (Exception e) {
					enqueue(11, new Object[] { e });
				}
				break;
			// First compose step. args[0] is the kind and, for kinds 2 and 3, args[1] is a Boolean
			// that decides whether the body is copied. Kind 1 loads the selected message again,
			// kinds 2 to 4 use the current record with the selected entry, and kind 5 uses no
			// source.
			case 26:
				if (args != null && args.length > 0) {
					Integer type = (Integer) args[0];
					try {
						MessageRecord source = this.record;
						ListEntry entry = null;
						boolean withBody = true;
						int kind = type.intValue();
						if (kind == 2 || kind == 3) {
							withBody = ((Boolean) args[1]).booleanValue();
						}
						String body = "";
						if (kind == 1) {
							entry = (ListEntry) category.elementAt(category.getSelectedIndex());
							source = new MessageRecord(entry.recordId, (int) entry.accountKey);
							source.load();
						} else if (kind != 5) {
							entry = (ListEntry) category.elementAt(category.getSelectedIndex());
							source = this.record;
						}
						// At most 5000 characters of body are read; a body that reaches 5000 means
						// text may be cut off, so warning 43 is shown.
						if (kind != 5 && withBody
								&& (body = source.getBodyText(0, 5000, source.getCharset(1), true, false)).length() >= 5000) {
							Alert notice = ChoiceGroupFactory.warning(Messages.get(43), 3000);
							navigator.showAlert(notice);
						}
						// For kind 3, the To and Cc fields (4 and 5) are joined as "To, Cc" and
						// counted; more addresses than the store's recipient limit only raises
						// warning 76.
						if (kind == 3 && ChoiceGroupFactory.countAddresses(new StringBuffer()
								.append(source.getField(4)).append(", ")
								.append(source.getField(5)).toString()) > DataStore.getMaxRecipients()) {
							Alert notice = ChoiceGroupFactory.warning(Messages.format(76,
									new String[] { String.valueOf(DataStore.getMaxRecipients()) }), 3000);
							navigator.showAlert(notice);
						}
						this.record = source;
						text = body;
						this.currentItem = entry;
						this.pendingArgs = null;
						boolean hasAccount = false;
						// An entry whose account cannot be loaded sends the user to the account
						// picker 1538 with args parked in pendingArgs. Otherwise the second
						// compose step 27 is queued with the same args.
						if (entry != null && kind != 5) {
							try {
								this.account = Account.load((int) entry.accountKey);
								hasAccount = true;
							} catch (Exception e) {
								hasAccount = false;
							}
						}
						if (!hasAccount && kind != 5) {
							// no account known yet: let the user pick one first
							this.pendingArgs = args;
							enqueue(1538, null);
							break;
						}
						enqueue(27, args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Second compose step. Kind 1 puts the saved text into content 2 of the record, kinds
			// 2 and 3 build a reply, and kind 4 builds a forward; the draft becomes this.record
			// and 1600 hands it to the compose controller.
			case 27:
				if (args != null && args.length > 0) {
					Integer type = (Integer) args[0];
					Displayable current = this.navigator.display.getCurrent();
					try {
						long startTime = System.currentTimeMillis();
						MessageRecord source = this.record;
						navigator.showTitle(Messages.get(63));
						switch (type.intValue()) {
						case 1:
							source.setContent(2, text);
							this.record = source;
							break;
						case 2:
						case 3: {
							// The reply is addressed to the address parsed from field 0, or to
							// field 1 (read as from) when that parse is empty. Fields 1, 5 and 6
							// start empty, and field 10 gets text 324 as a prefix.
							MessageRecord reply = new MessageRecord(source);
							String from = source.getField(1);
							String replyTo = ChoiceGroupFactory.parseAddress(source.getField(0), true);
							if (replyTo.length() == 0) {
								replyTo = from;
							}
							reply.setField(4, replyTo);
							reply.setField(1, "");
							reply.setField(5, "");
							reply.setField(6, "");
							if (type.intValue() == 3) {
								String to = source.getField(4);
								String cc = source.getField(5);
								String recipients = to;
								// Reply-all Cc: the joined To and Cc list minus the own account
								// address (or field 1 when no account is loaded) and minus the
								// direct reply address.
								if (cc != null && cc.length() > 0 && ChoiceGroupFactory.countAddresses(cc) > 0) {
									recipients = new StringBuffer().append(recipients).append(", ").append(cc).toString();
								}
								if (this.account != null) {
									from = this.account.address;
								}
								// reply-all: drop the own address and the direct recipient from the copies
								reply.setField(5, ChoiceGroupFactory.removeAddress(
										ChoiceGroupFactory.removeAddress(recipients, from), replyTo));
							}
							reply.setField(10, new StringBuffer().append(Messages.get(324)).append(" ")
									.append(source.getField(10)).toString());
							reply.setContent(2, text);
							reply.initReply();
							this.record = reply;
						}
							break;
						case 4: {
							MessageRecord forward = new MessageRecord(source);
							forward.setField(4, "");
							forward.setField(1, "");
							forward.setField(5, "");
							forward.setField(6, "");
							// A forward clears the address fields 4, 1, 5 and 6 and prefixes field
							// 10 with text 298.
							forward.setField(10, new StringBuffer().append(Messages.get(298)).append(" ")
									.append(source.getField(10)).toString());
							forward.setContent(2, text);
							this.record = forward;
						}
							break;
						default:
							break;
						}
						System.gc();
						long elapsed;
						// Pads the step to at least one second: a build taking 300 ms sleeps a
						// further 700 ms before 1600 is queued.
						if ((elapsed = System.currentTimeMillis() - startTime) < 1000L) {
							try {
								Thread.sleep(1000L - elapsed);
							} catch (Exception e) {
							}
						}
						enqueue(1600, args);
					} catch (Exception e) {
						e.printStackTrace();
						this.navigator.showAlertOver(ChoiceGroupFactory.error(e.toString(), -2), current);
					}
				}
				break;
			// Blocks the sender read from field 1 of the selected message, reloading it when the
			// current record is another message. 28 reports the result as category status text and
			// redraws the list; 30 shows an alert over the current screen. Once the block list is
			// full, only the limit message 79 appears.
			case 28:
			case 30: {
				Displayable current = this.navigator.display.getCurrent();
				if (this.store.blockedSenders.size() < DataStore.getMaxBlockedSenders()) {
					ListEntry entry = (ListEntry) category.elementAt(category.getSelectedIndex());
					MessageRecord source;
					if ((source = this.record) == null || source != null && source.recordId != entry.recordId) {
						source = new MessageRecord(entry.recordId, (int) entry.accountKey);
						try {
							source.load();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String subj = source.getField(1);
					this.store.blockSender(ChoiceGroupFactory.splitAddress(subj)[1]);
					this.store.save(false, true);
					try {
						this.store.saveSenderLists();
						if (msg == 28) {
							category.statusText = Messages.get(78);
						} else {
							Alert notice = ChoiceGroupFactory.info(Messages.get(78), 1500);
							this.navigator.showAlertOver(notice, current);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg == 28) {
					category.errorText = Messages.get(79);
				} else {
					Alert notice = ChoiceGroupFactory.warning(Messages.get(79), 3000);
					this.navigator.showAlertOver(notice, current);
				}
				if (msg == 28) {
					category.show(navigator, -1);
				}
			}
				break;
			// Same flow as 28/30 for the trusted sender list, with its own limit and messages 5
			// and 6.
			case 29:
			case 31: {
				Displayable current = this.navigator.display.getCurrent();
				if (this.store.trustedSenders.size() < DataStore.getMaxTrustedSenders()) {
					ListEntry entry = (ListEntry) category.elementAt(category.getSelectedIndex());
					MessageRecord source;
					if ((source = this.record) == null || source != null && source.recordId != entry.recordId) {
						source = new MessageRecord(entry.recordId, (int) entry.accountKey);
						try {
							source.load();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String subj = source.getField(1);
					this.store.trustSender(ChoiceGroupFactory.splitAddress(subj)[1]);
					this.store.save(false, true);
					try {
						this.store.saveSenderLists();
						if (msg == 29) {
							category.statusText = Messages.get(5);
						} else {
							Alert notice = ChoiceGroupFactory.info(Messages.get(5), 1500);
							this.navigator.showAlertOver(notice, current);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg == 29) {
					category.errorText = Messages.get(6);
				} else {
					Alert notice = ChoiceGroupFactory.warning(Messages.get(6), 3000);
					this.navigator.showAlertOver(notice, current);
				}
				if (msg == 29) {
					category.show(navigator, -1);
				}
			}
				break;
			// Deletes every message in the open category behind a progress gauge. The category is
			// reset only when the number removed reaches the stored count or the category was
			// empty, so 10 stored and 10 removed resets it and shows info 13. Message 35 stays on
			// the current screen; 33 unwinds through goBack.
			case 33:
			case 35: {
				int msgAmount = DataStore.getMessageCounts()[category.index];
				progressForm = new Form("\n");
				progressGauge = new Gauge(Messages.format(218, new String[] { String.valueOf(msgAmount) }), false, 1, 0);
				progressForm.append(progressGauge);
				this.navigator.show(progressForm);
				int removed;
				if ((removed = category.deleteAll(this)) >= msgAmount || msgAmount == 0) {
					int position = this.store.positionOf(category.index);
					this.store.resetCategory(position);
					if (msgAmount > 0) {
						Alert notice = ChoiceGroupFactory.info(Messages.format(13,
								new String[] { String.valueOf(removed) }), 1500);
						this.navigator.showAlert(notice);
					}
				}
				progressForm = null;
				progressGauge = null;
				if (msg != 35) {
					goBack();
				}
			}
				break;
			// Resumes the session's stored operation, unlocking commands before the long execute.
			// A failure is rewrapped as ProtocolException code 21 for operations 2 and 3 and code
			// 20 otherwise, keeping the original text, and queued as 11.
			case 34: {
				int operation = session.operation;
				try {
					commands.unlock();
					handleSyncResult(session.execute(operation, new Object[] { new Integer(operation), category }));
				} catch (Exception e) {
					String message = e.getMessage();
					if (e instanceof ProtocolException) {
						message = ((ProtocolException) e).text;
					}
					int code = 20;
					if (operation == 3 || operation == 2) {
						code = 21;
					}
					ProtocolException failure = new ProtocolException(code, message);
					enqueue(11, new Object[] { failure });
				}
			}
				break;
			// Encoding results: 1613 runs first through the secondary commands. args[0] is the
			// formatted text and args[1] the encoding token. 36 appends a style sheet built from
			// the HTML part and names the chosen encoding; 37 reports the detected one. A hint
			// alert appears when the record's encoding was not known, and the step ends with
			// goBack.
			case 36:
			case 37:
				handleMessage(1613, false, null);
				commands.unlock();
				if (args != null) {
					String result = (String) args[0];
					Integer token = (Integer) args[1];
					this.record.setFormattedText(result, token.intValue());
					String notice = "";
					if (msg == 36) {
						String cssContent = ChoiceGroupFactory.buildStyleSheet(this.record.getPart(this.record.htmlPart));
						this.record.displayText = new StringBuffer().append(this.record.htmlText).append(cssContent).toString();
						notice = getCommands().getEncodingName(token.intValue());
					} else if (msg == 37) {
						notice = ChoiceGroupFactory.detectEncoding(result);
					}
					if (!this.record.encodingKnown) {
						Alert hint = ChoiceGroupFactory.info(Messages.format(3, new String[] { notice }), 1500);
						navigator.showAlert(hint);
					}
					goBack();
				}
				break;
			// Main menu. It drops every per-screen controller and the current record and creates
			// the menu commands. After the switch, state 1000 is recorded and history is emptied
			// at once. The unread line reads the count at Category.baseIndex + 1.
			case 1000: {
				secondaryCommands = null;
				category = null;
				accountController = null;
				screenBuilder = null;
				listController = null;
				this.record = null;
				commands.exitCommand = AppController.createCommand(commands.exitCommand, Messages.get(353), 2, 0);
				commands.selectCommand = AppController.createCommand(commands.selectCommand, Messages.get(357), 4, 0);
				commands.optionsCommand = AppController.createCommand(commands.optionsCommand, Messages.get(144), 4, 1);
				commands.storageCommand = AppController.createCommand(commands.storageCommand, Messages.get(143), 4, 2);
				commands.helpCommand = AppController.createCommand(commands.helpCommand, Messages.get(138), 4, 3);
				commands.aboutCommand = AppController.createCommand(commands.aboutCommand, Messages.get(145), 4, 4);
				commands.quitCommand = AppController.createCommand(commands.quitCommand, Messages.get(137), 4, 5);
				Font[] fonts = new Font[] {
						Font.getFont(0, 0, 0),
						Font.getFont(0, 0, 8) };
				MenuForm list = new MenuForm(Messages.get(285), navigator, 3);
				int unreadAmount = 0;
				if (DataStore.getMessageCounts() != null) {
					unreadAmount = DataStore.getMessageCounts()[Category.baseIndex + 1];
				}
				int totalAmount = DataStore.getTotalMessages();
				list.append(new TextListItem(new String[] { Messages.get(107), "" }, fonts,
						ChoiceGroupFactory.getIcon(2, -1), this, list, -1, null, false));
				list.append(new TextListItem(new String[] { Messages.get(81), "" }, fonts,
						ChoiceGroupFactory.getIcon(3, -1), this, list, -1, null, false));
				list.append(new TextListItem(new String[] { Messages.get(92),
						Messages.format(93, new String[] { String.valueOf(totalAmount) }) }, fonts,
						ChoiceGroupFactory.getIcon(4, -1), this, list, -1, null, false));
				list.append(new TextListItem(new String[] { Messages.get(98),
						Messages.format(101, new String[] { String.valueOf(unreadAmount) }) }, fonts,
						ChoiceGroupFactory.getIcon(5, -1), this, list, -1, null, false));
				// The traffic line appears only while a session exists and reports itself
				// connected.
				if (session != null && session.connected) {
					list.append(new TextListItem(new String[] { Messages.get(84),
							ChoiceGroupFactory.formatSize(DataStore.getTrafficTotal()) }, fonts,
							ChoiceGroupFactory.getIcon(6, -1), this, list, -1, null, false));
				}
				list.addCommand(commands.exitCommand);
				list.addCommand(commands.selectCommand);
				list.addCommand(commands.optionsCommand);
				list.addCommand(commands.storageCommand);
				list.addCommand(commands.helpCommand);
				list.addCommand(commands.aboutCommand);
				list.addCommand(commands.quitCommand);
				list.setCommandListener(commands);
				// Later displays of the menu only move focus to its first item instead of calling
				// show.
				if (mainMenuShown) {
					navigator.focusItem(list.get(0));
				} else {
					navigator.show(list);
				}
				mainMenuShown = true;
			}
				break;
			// First-run confirmation with Accept and Decline commands, chosen by cleanupStorage
			// when no index was loaded.
			case 1001: {
				commands.declineCommand = AppController.createCommand(commands.declineCommand, Messages.get(354), 2, 0);
				commands.acceptCommand = AppController.createCommand(commands.acceptCommand, Messages.get(359), 4, 0);
				Alert welcome = ChoiceGroupFactory.confirm(Messages.get(29), commands,
						commands.acceptCommand, commands.declineCommand);
				navigator.show(welcome);
			}
				break;
			// Account list. 2600 sets its commands from the account count: with none, selecting
			// adds an account. Otherwise selecting opens one, Add appears below the account limit
			// and Remove appears with more than one account. Null names give an empty list whose
			// select command adds an account.
			case 1004:
			case 2600: {
				accountController = null;
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String[] values;
				List list;
				if ((values = this.store.getAccountNames()) != null) {
					Image[] icons = new Image[values.length];
					list = ChoiceGroupFactory.createList(Messages.get(242), values, icons, commands, commands.backCommand);
					if (msg == 2600) {
						int accounts;
						if ((accounts = this.store.accountCount) == 0) {
							commands.addAccountCommand = AppController.createCommand(commands.addAccountCommand, Messages.get(139), 4, 1);
							list.setSelectCommand(commands.addAccountCommand);
						} else {
							commands.openAccountCommand = AppController.createCommand(commands.openAccountCommand, Messages.get(136), 4, 0);
							list.setSelectCommand(commands.openAccountCommand);
							if (accounts < DataStore.getMaxAccounts()) {
								commands.addAccountCommand = AppController.createCommand(commands.addAccountCommand, Messages.get(139), 4, 1);
								list.addCommand(commands.addAccountCommand);
							}
							if (accounts > 1) {
								commands.removeAccountCommand = AppController.createCommand(commands.removeAccountCommand, Messages.get(135), 4, 2);
								list.addCommand(commands.removeAccountCommand);
							}
						}
					}
				} else {
					list = new List(Messages.get(242), 3);
					commands.addAccountCommand = AppController.createCommand(commands.addAccountCommand, Messages.get(139), 4, 1);
					list.setSelectCommand(commands.addAccountCommand);
					list.setCommandListener(commands);
					list.addCommand(commands.backCommand);
				}
				navigator.show(list);
			}
				break;
			// Picker of accounts that can send; when the store returns null no screen is shown,
			// but the state is still recorded.
			case 1016:
			case 1538:
			case 1541: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String[] values;
				if ((values = this.store.getOutgoingAccountNames()) != null) {
					Image[] icons = new Image[values.length];
					List list = ChoiceGroupFactory.createList(Messages.get(248), values, icons, commands, commands.backCommand);
					navigator.show(list);
				}
			}
				break;
			// Storage report with a gauge and text for the message count, overall use, each
			// category, each custom folder, and then the categories at baseIndex + 3 and + 2. Free
			// 600000 bytes with 400000 used gives 40 percent overall.
			case 1017: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				Form form = new Form(Messages.get(192));
				long freeSpace = ChoiceGroupFactory.getFreeStorage();
				long used = 0L;
				for (int i = 0; i < DataStore.getStoreSizes().length; i++) {
					used += DataStore.getStoreSizes()[i];
				}
				long total = freeSpace + used;
				int usedPercent = 0;
				if (total != 0L) {
					usedPercent = (int) (used * 100L / total);
				}
				Gauge messagesGauge = new Gauge(Messages.get(222), false, DataStore.getMaxMessages(),
						DataStore.getMessageCount());
				messagesGauge.setLayout(16899);
				form.append(messagesGauge);
				StringItem messagesItem = new StringItem(null,
						Messages.format(317, new String[] { String.valueOf(DataStore.getMessageCount()) }));
				messagesItem.setLayout(16899);
				form.append(messagesItem);
				Gauge usedGauge = new Gauge(Messages.get(228), false, 100, usedPercent);
				usedGauge.setLayout(16899);
				form.append(usedGauge);
				StringItem usedItem = new StringItem(null, Messages.format(322, new String[] { String.valueOf(usedPercent) }));
				usedItem.setLayout(16899);
				form.append(usedItem);
				int categories = this.store.categoryCount;
				for (int i = 0; i < categories; i++) {
					int index = this.store.getCategoryIndex(i);
					int percent = total > 0L ? (int) (DataStore.getStoreSizes()[index] * 100L / total) : 100;
					Gauge gauge = new Gauge(Category.getName(index, this.store), false, 100, percent);
					gauge.setLayout(16899);
					form.append(gauge);
					StringItem item = new StringItem(null, Messages.format(314,
							new String[] { String.valueOf(DataStore.getMessageCounts()[index]), String.valueOf(percent) }));
					item.setLayout(16899);
					form.append(item);
				}
				int customCount;
				if ((customCount = DataStore.getCustomFolderCount()) > 0) {
					int[] folders = DataStore.getCustomFolders();
					for (int i = 0; i < customCount; i++) {
						int percent = 0;
						if (total > 0L) {
							percent = (int) (DataStore.getStoreSizes()[folders[i]] * 100L / total);
						} else {
							total = 100L;
						}
						Gauge gauge = new Gauge(Category.getName(folders[i], this.store), false, 100, percent);
						gauge.setLayout(16899);
						form.append(gauge);
						StringItem item = new StringItem(null, Messages.format(314,
								new String[] { String.valueOf(DataStore.getMessageCounts()[folders[i]]), String.valueOf(percent) }));
						item.setLayout(16899);
						form.append(item);
					}
				}
				int thirdPercent = total > 0L
						? (int) (DataStore.getStoreSizes()[Category.baseIndex + 3] * 100L / total) : 100;
				Gauge thirdGauge = new Gauge(Category.getName(Category.baseIndex + 3, this.store), false, 100, thirdPercent);
				thirdGauge.setLayout(16899);
				StringItem thirdItem = new StringItem(null, Messages.format(314,
						new String[] { String.valueOf(DataStore.getMessageCounts()[Category.baseIndex + 3]),
								String.valueOf(thirdPercent) }));
				thirdItem.setLayout(16899);
				form.append(thirdGauge);
				form.append(thirdItem);
				int secondPercent = total > 0L
						? (int) (DataStore.getStoreSizes()[Category.baseIndex + 2] * 100L / total) : 100;
				Gauge secondGauge = new Gauge(Category.getName(Category.baseIndex + 2, this.store), false, 100, secondPercent);
				secondGauge.setLayout(16899);
				StringItem secondItem = new StringItem(null, Messages.format(314,
						new String[] { String.valueOf(DataStore.getMessageCounts()[Category.baseIndex + 2]),
								String.valueOf(secondPercent) }));
				secondItem.setLayout(16899);
				form.append(secondGauge);
				form.append(secondItem);
				form.addCommand(commands.backCommand);
				form.setCommandListener(commands);
				navigator.show(form);
				System.gc();
			}
				break;
			// Free-text entry box titled by text 331, with OK and Back.
			case 1300: {
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				TextBox box = ChoiceGroupFactory.createTextBox(Messages.get(331), "", 100, 65536);
				box.addCommand(commands.okCommand);
				box.addCommand(commands.backCommand);
				box.setCommandListener(commands);
				navigator.show(box);
			}
				break;
			// Menu of the three fixed categories at Category.baseIndex + 0, + 1 and + 2; it unsets
			// the goBack depth and drops the open category and record.
			case 1500: {
				resetHistoryBase();
				category = null;
				this.record = null;
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				commands.selectCommand = AppController.createCommand(commands.selectCommand, Messages.get(357), 4, 0);
				Font[] fonts = new Font[] {
						Font.getFont(0, 0, 0),
						Font.getFont(0, 0, 8) };
				MenuForm list = new MenuForm(Messages.get(204), navigator, 3);
				list.append(new TextListItem(new String[] {
						Category.getName(Category.baseIndex + 0, this.store),
						Category.getDescription(Category.baseIndex + 0, this.store) },
						fonts, ChoiceGroupFactory.getIcon(7, -1), this, list, Category.baseIndex + 0, commands.selectCommand, false));
				list.append(new TextListItem(new String[] {
						Category.getName(Category.baseIndex + 1, this.store),
						Category.getDescription(Category.baseIndex + 1, this.store) },
						fonts, ChoiceGroupFactory.getIcon(5, -1), this, list, Category.baseIndex + 1, commands.selectCommand, false));
				list.append(new TextListItem(new String[] {
						Category.getName(Category.baseIndex + 2, this.store),
						Category.getDescription(Category.baseIndex + 2, this.store) },
						fonts, ChoiceGroupFactory.getIcon(8, -1), this, list, Category.baseIndex + 2, commands.selectCommand, false));
				list.addCommand(commands.backCommand);
				list.setCommandListener(commands);
				navigator.show(list);
			}
				break;
			// Folder list: one item per store category, then custom folders, with the category at
			// baseIndex + 3 last. Only categories the store does not report as built in get the
			// delete-folder command.
			case 1501: {
				resetHistoryBase();
				category = null;
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				commands.selectCommand = AppController.createCommand(commands.selectCommand, Messages.get(357), 4, 0);
				commands.deleteFolderCommand = AppController.createCommand(commands.deleteFolderCommand, Messages.get(134), 4, 4);
				Font[] fonts = new Font[] {
						Font.getFont(0, 0, 0),
						Font.getFont(0, 0, 8) };
				MenuForm list = new MenuForm(Messages.get(195), navigator, 3);
				int categories = this.store.categoryCount;
				for (int i = 0; i < categories; i++) {
					int accKey = this.store.getCategoryIndex(i);
					TextListItem item = new TextListItem(new String[] {
							Category.getName(accKey, this.store),
							Category.getDescription(accKey, this.store) }, fonts,
							ChoiceGroupFactory.getIcon(4, -1), this, list, i, commands.selectCommand, true);
					long categoryId = this.store.getCategoryId(i);
					if (!this.store.isBuiltInCategory(categoryId)) {
						item.addCommand(commands.deleteFolderCommand);
					}
					list.append(item);
				}
				int customCount;
				if ((customCount = DataStore.getCustomFolderCount()) > 0) {
					int[] folders = DataStore.getCustomFolders();
					for (int i = 0; i < customCount; i++) {
						String[] texts = { Category.getName(folders[i], this.store),
								Category.getDescription(folders[i], this.store) };
						Image image = ChoiceGroupFactory.getIcon(11, -1);
						list.append(new ImageListItem(texts, fonts, image, this, list, folders[i], commands.selectCommand));
					}
				}
				list.append(new TextListItem(new String[] {
						Category.getName(Category.baseIndex + 3, this.store),
						Category.getDescription(Category.baseIndex + 3, this.store) },
						fonts, ChoiceGroupFactory.getIcon(10, -1), this, list, Category.baseIndex + 3, commands.selectCommand, false));
				list.addCommand(commands.backCommand);
				list.setCommandListener(commands);
				// A pending focusIndex focuses that item in place of show and is consumed; the
				// break skips show but history is still recorded after the switch.
				if (this.focusIndex > 0) {
					Item item = list.get(this.focusIndex);
					navigator.focusItem(item);
					this.focusIndex = -1;
					break;
				}
				navigator.show(list);
			}
				break;
			// Account pickers that share one list. The title depends on the id: 2017 uses 246,
			// 1502 uses 259, 1503 uses 258 and 2026 uses 243. With no accounts a warning shows
			// over the current screen and skipHist is set, so the recorded state does not push the
			// screen below.
			case 1502:
			case 1503:
			case 2017:
			case 2026: {
				String[] values;
				if ((values = this.store.getAccountNames()) != null && values.length > 0) {
					commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
					Image[] icons = new Image[values.length];
					String title = Messages.get(msg == 2017 ? 246 : msg == 1502 ? 259 : msg == 1503 ? 258 : 243);
					List list = ChoiceGroupFactory.createList(title, values, icons, commands, commands.backCommand);
					navigator.show(list);
					break;
				}
				skipHist = true;
				Displayable current = this.navigator.display.getCurrent();
				Alert notice = ChoiceGroupFactory.warning(Messages.get(46), 3000);
				navigator.showAlertOver(notice, current);
			}
				break;
			// Opens the editor form. When no record is held, it loads the message whose id is in
			// args[0]; a load failure is printed and the form is still built. Like 27, it waits so
			// that at least one second passes before the form appears.
			case 1504: {
				long startTime = System.currentTimeMillis();
				this.navigator.showTitle(Messages.get(25));
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				Integer in = (Integer) args[0];
				if (this.record == null) {
					this.record = new MessageRecord(in.intValue(), -1);
					try {
						this.record.load();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Form composer = this.record.createEditorForm((CommandListener) commands, commands.backCommand);
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - startTime) < 1000L) {
					try {
						Thread.sleep(1000L - elapsed);
					} catch (Exception e) {
					}
				}
				navigator.show(composer);
			}
				break;
			case 1506: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.get(16), commands, commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			// Toggles the mark on the selected entry; handleError then queues a one-step back.
			case 1507:
				category.toggleMark();
				couldShow = true;
				break;
			// Progress case. The state is pushed here and couldShow set, so nothing more is
			// recorded after the switch. It shows a gauge with a Stop command, applies transfer
			// flags 16 and 4104 to the marked messages, rebuilds and redraws the list. handleError
			// then queues a one-step back.
			case 1508: {
				history.push(new Integer(this.state));
				this.state = 1508;
				couldShow = true;
				commands.unlock();
				commands.stopCommand = AppController.createCommand(commands.stopCommand, Messages.get(170), 2, 0);
				busy = true;
				this.progressForm = new Form("\n");
				progressGauge = new Gauge((String) args[0], false, 1, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(commands.stopCommand);
				progressForm.setCommandListener(commands);
				this.navigator.show(progressForm);
				category.setTransferFlags(16, 4104);
				category.setModified(false);
				category.rebuild(3);
				category.show(this.navigator, -1);
				this.progressForm = null;
			}
				break;
			// Same progress pattern as 1508, with transfer flags 8 and 16.
			case 1510: {
				history.push(new Integer(this.state));
				this.state = 1510;
				couldShow = true;
				commands.unlock();
				commands.stopCommand = AppController.createCommand(commands.stopCommand, Messages.get(170), 2, 0);
				busy = true;
				this.progressForm = new Form("\n");
				progressGauge = new Gauge((String) args[0], false, 1, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(commands.stopCommand);
				progressForm.setCommandListener(commands);
				this.navigator.show(progressForm);
				category.setTransferFlags(8, 16);
				category.setModified(false);
				category.rebuild(3);
				category.show(this.navigator, -1);
				this.progressForm = null;
			}
				break;
			// Lists the folders the open category can move messages to.
			case 1511:
			case 1531: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				List list = new List(Messages.get(250), 3);
				int[] categories = category.getTargetFolders(this.store);
				for (int i = 0; i < categories.length; i++) {
					list.append(Category.getName(categories[i], this.store), null);
				}
				list.addCommand(commands.backCommand);
				list.setCommandListener(commands);
				navigator.show(list);
			}
				break;
			// Moves the selected messages to the folder in args[0]. handleError then queues a
			// two-step back. For example, with history [1000, 1501, 1530] and state 1511, this
			// case pushes 1511, and the back pops 1511 and 1530 and re-shows 1530.
			case 1512: {
				history.push(new Integer(this.state));
				this.state = 1512;
				couldShow = true;
				commands.unlock();
				commands.stopCommand = AppController.createCommand(commands.stopCommand, Messages.get(170), 2, 0);
				busy = true;
				this.progressForm = new Form("\n");
				int target = ((Integer) args[0]).intValue();
				progressGauge = new Gauge(Messages.format(220,
						new String[] { String.valueOf(category.selectedCount),
								Category.getName(target, this.store) }), false, 1, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(commands.stopCommand);
				progressForm.setCommandListener(commands);
				this.navigator.show(progressForm);
				category.moveSelected(target);
				category.setModified(false);
				category.rebuild(3);
				this.progressForm = null;
			}
				break;
			// Confirms deleting the selected messages, naming their count and the open category.
			case 1513: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.format(14,
						new String[] { String.valueOf(category.selectedCount),
								Category.getName(category.index, this.store) }),
						commands, commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			// Deletes the marked messages behind a progress gauge; like 1512, it ends with a
			// two-step back queued by handleError.
			case 1514: {
				history.push(new Integer(this.state));
				this.state = 1514;
				couldShow = true;
				commands.unlock();
				commands.stopCommand = AppController.createCommand(commands.stopCommand, Messages.get(170), 2, 0);
				busy = true;
				this.progressForm = new Form("\n");
				progressGauge = new Gauge((String) args[0], false, 1, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(commands.stopCommand);
				progressForm.setCommandListener(commands);
				this.navigator.show(progressForm);
				category.deleteMarked();
				category.setModified(false);
				category.rebuild(3);
				this.progressForm = null;
			}
				break;
			// Reader. It drops the compose controllers and opens the entry at the list cursor,
			// loading the record again when it holds another message. Nothing happens when no
			// category is open.
			case 1515:
				listController = null;
				secondaryCommands = null;
				if (category != null) {
					commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
					navigator.showTitle(Messages.get(54));
					int position = category.entries.cursor;
					ListEntry entry = (ListEntry) category.entries.get(position);
					try {
						if (this.record == null || this.record != null && entry.recordId != this.record.recordId) {
							this.record = new MessageRecord(entry.recordId, -1);
							this.record.load();
						}
						Form form = this.record.createReaderForm(category.index, this, commands.backCommand);
						// opening an unread message marks it as read
						if (entry.hasFlag(8)) {
							// Flags 8 and 4096 are cleared and 16 set; the entry is written back
							// to the category and to its own record, and the category's unread
							// count drops by one before the store is saved.
							entry.clearFlag(8);
							entry.clearFlag(4096);
							entry.setFlag(16);
							category.put(entry);
							entry.write();
							entry.release();
							this.store.adjustUnreadCount(category.index, -1);
							this.store.save(false, false);
						}
						navigator.show(form);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Opens the category given in args[0] when none is open. An open failure with reason
			// OPEN_FAILED shows text 286, and any other exception that is not a StorageException
			// shows its message. In both cases the alert covers the current screen and no list is
			// built. A StorageException with another reason falls through and the screen is
			// created anyway.
			case 1530:
				listController = null;
				secondaryCommands = null;
				this.record = null;
				System.gc();
				if (category == null) {
					int accKey = ((Integer) args[0]).intValue();
					navigator.showTitle(Category.getLoadingText(accKey, this.store));
					Alert failure = null;
					commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
					category = new Category(accKey, this.store);
					try {
						category.open();
					} catch (Exception e) {
						if (e instanceof StorageException) {
							if (((StorageException) e).reason == StorageException.OPEN_FAILED) {
								failure = ChoiceGroupFactory.error(Messages.get(286), -2);
							}
						} else {
							failure = ChoiceGroupFactory.error(e.getMessage(), -2);
						}
					}
					if (failure != null) {
						Displayable current = this.navigator.display.getCurrent();
						navigator.showAlertOver(failure, current);
						break;
					}
					Displayable screen = category.createScreen(this, navigator, commands, commands.backCommand, 3);
					navigator.show(screen);
					break;
				}
				// With a category already open, the list is redrawn rather than reopened.
				this.record = null;
				category.setModified(false);
				category.show(navigator, -1);
				break;
			// Sorts by the key in args[0]; handleError then queues a one-step back.
			case 1532:
				category.sortBy(((Integer) args[0]).intValue());
				couldShow = true;
				break;
			// Rename box for the folder index in args[0], filled with its current name; the index
			// stays in editIndex for the OK handler.
			case 1533: {
				Integer index = (Integer) args[0];
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				this.editIndex = index.intValue();
				String content = DataStore.getFolderName(this.editIndex);
				TextBox editor = ChoiceGroupFactory.createTextBox(Messages.get(328), content, 50, 0);
				editor.addCommand(commands.okCommand);
				editor.addCommand(commands.backCommand);
				editor.setCommandListener(commands);
				navigator.show(editor);
			}
				break;
			// Encoding picker preselecting the record's charset 1; an empty or missing charset
			// passes null to indexOfEncoding.
			case 1534: {
				String encoding = null;
				MessageRecord source;
				if ((source = this.record) != null) {
					String charset;
					encoding = (charset = source.getCharset(1)) != null && charset.length() > 0 ? charset : null;
				}
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String[] values = this.store.getEncodings();
				List list = ChoiceGroupFactory.createList(Messages.get(251), values, new Image[values.length],
						commands, commands.backCommand);
				list.setSelectedIndex(this.store.indexOfEncoding(encoding), true);
				navigator.show(list);
			}
				break;
			// Picker preselecting charset 3, falling back to charset 1; when the chosen name
			// equals the store's default encoding, null is passed instead.
			case 1535: {
				String encoding = null;
				MessageRecord source;
				String charset;
				if ((source = this.record) != null
						&& (encoding = (charset = source.getCharset(3)) != null && charset.length() > 0 ? charset
								: this.record.getCharset(1)).equalsIgnoreCase(DataStore.defaultEncoding)) {
					encoding = null;
				}
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String[] values = this.store.getEncodings();
				List list = ChoiceGroupFactory.createList(Messages.get(251), values, new Image[values.length],
						commands, commands.backCommand);
				list.setSelectedIndex(this.store.indexOfEncoding(encoding), true);
				navigator.show(list);
			}
				break;
			// Two-choice list with texts 274 and 237.
			case 1536:
			case 1537: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				List list = ChoiceGroupFactory.createList(Messages.get(256),
						new String[] { Messages.get(274), Messages.get(237) }, new Image[2],
						commands, commands.backCommand);
				navigator.show(list);
			}
				break;
			// Text entry of up to 128 characters that starts in lowercase Latin input mode.
			case 1539: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				TextBox box = new TextBox(Messages.get(329), "", 128, 1);
				box.setInitialInputMode("MIDP_LOWERCASE_LATIN");
				box.addCommand(commands.backCommand);
				box.addCommand(commands.okCommand);
				box.setCommandListener(commands);
				navigator.show(box);
			}
				break;
			// Two-choice list with texts 280 and 279.
			case 1540:
			case 1614: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String[] values = { Messages.get(280), Messages.get(279) };
				List list = ChoiceGroupFactory.createList(Messages.get(257), values, new Image[values.length],
						commands, commands.backCommand);
				navigator.show(list);
			}
				break;
			// Confirms an action named with the current account's name, so this.account must be
			// set.
			case 1542: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.format(12, new String[] { this.account.name }),
						commands, commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			// Confirms emptying the folder at selectedIndex, naming its stored message count and
			// its name.
			case 1543: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				int index = store.getCategoryIndex(selectedIndex);
				String title = store.getCategoryName(index);
				int msgAmount = DataStore.getMessageCounts()[index];
				Alert prompt = ChoiceGroupFactory.confirm(Messages.format(14,
						new String[] { String.valueOf(msgAmount), title }), commands,
						commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			case 1609: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.get(77), commands, commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			// Options list built by the current record.
			case 1610: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				List list = this.record.createOptionsList(commands, commands.backCommand);
				navigator.show(list);
			}
				break;
			// Edit box pre-filled with the decoded and trimmed HTML part; the same text is saved
			// as the record's edited text first.
			case 1615: {
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				String content = ChoiceGroupFactory.trimText(ChoiceGroupFactory.decodeText(
						this.record.getPart(this.record.htmlPart)));
				this.record.setEditedText(content);
				TextBox editor = ChoiceGroupFactory.createTextBox(Messages.get(330), content, 50, 0);
				editor.addCommand(commands.okCommand);
				editor.addCommand(commands.backCommand);
				editor.setCommandListener(commands);
				navigator.show(editor);
			}
				break;
			// Account options list for the current account, shown with the Alert from args[0] over
			// it.
			case 2602: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				List list = ChoiceGroupFactory.createList(this.account.name,
						new String[] { Messages.get(272), Messages.get(265), Messages.get(277),
								Messages.get(264), Messages.get(276) },
						new Image[5], commands, commands.backCommand);
				navigator.showAlertOver(alert, list);
			}
				break;
			case 2613: {
				commands.cancelCommand = AppController.createCommand(commands.cancelCommand, Messages.get(352), 2, 0);
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.get(32), commands, commands.okCommand, commands.cancelCommand);
				navigator.show(prompt);
			}
				break;
			// Folder picker. When the store has no folder names, a warning shows, skipHist is set
			// and the main menu is queued.
			case 2614: {
				String[] values;
				if ((values = this.store.getFolderNames()) != null) {
					commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
					Image[] icons = new Image[values.length];
					List list = ChoiceGroupFactory.createList(Messages.get(249), values, icons, commands, commands.backCommand);
					navigator.show(list);
					break;
				}
				skipHist = true;
				Alert notice = ChoiceGroupFactory.warning(Messages.get(46), 3000);
				this.navigator.showAlert(notice);
				enqueue(1000, null);
			}
				break;
			// Error detail form. For a ProtocolException it shows the exception text, or its
			// message when that text is null or empty; for any other stored error the detail stays
			// empty.
			case 2701:
			case 2705:
			case 2708:
			case 2709:
			case 2710: {
				commands.backCommand = AppController.createCommand(commands.backCommand, Messages.get(351), 2, 0);
				Form form = new Form("\n");
				String detail = "";
				Exception lastError;
				if (session != null && (lastError = session.lastError) != null
						&& lastError instanceof ProtocolException
						&& ((detail = ((ProtocolException) lastError).text) == null
								|| detail != null && detail.length() == 0)) {
					detail = lastError.getMessage();
				}
				form.append(new StringItem(null, detail));
				form.addCommand(commands.backCommand);
				form.setCommandListener(commands);
				navigator.show(form);
			}
				break;
			// Both prompts pair OK with a settings command and also set the listener on the alert
			// itself.
			case 2707: {
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				commands.settingsCommand = AppController.createCommand(commands.settingsCommand, Messages.get(153), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.get(8), commands, commands.okCommand, commands.settingsCommand);
				prompt.setCommandListener(commands);
				navigator.show(prompt);
			}
				break;
			case 2801: {
				commands.okCommand = AppController.createCommand(commands.okCommand, Messages.get(355), 4, 0);
				commands.settingsCommand = AppController.createCommand(commands.settingsCommand, Messages.get(153), 4, 0);
				Alert prompt = ChoiceGroupFactory.confirm(Messages.get(4), commands, commands.okCommand, commands.settingsCommand);
				prompt.setCommandListener(commands);
				navigator.show(prompt);
			}
				break;
			// Acceptance form for text 323 with Accept and Decline commands.
			case 2802: {
				commands.acceptCommand = AppController.createCommand(commands.acceptCommand, Messages.get(359), 4, 0);
				commands.declineCommand = AppController.createCommand(commands.declineCommand, Messages.get(354), 2, 0);
				Form form = ChoiceGroupFactory.createMessageForm("\n", Messages.get(323), commands,
						commands.acceptCommand, commands.declineCommand);
				navigator.show(form);
			}
				break;
			default: {
				// account settings screens
				if (msg >= 2000 && msg <= 2014 || msg >= 2018 && msg <= 2025 || msg == 2027) {
					// Account setup forms. A controller is built when none exists: 2000 and 2018
					// start from a new Account, while 2019 and 2023 take the Account in args[0].
					// Other ids in this range reuse the controller already present.
					if (accountController == null) {
						if (msg != 2000 && msg != 2018) {
							if (msg == 2019) {
								accountController = new FormController((Account) args[0], this);
							} else if (msg == 2023 && accountController == null) {
								accountController = new FormController((Account) args[0], this);
							}
						} else {
							accountController = new FormController(new Account(), this);
						}
					}
					couldShow = accountController.showScreen(msg, args);
					break;
				}
				// Settings of the current account.
				if (msg >= 2603 && msg <= 2612) {
					if (accountController == null) {
						accountController = new FormController(this.account, this);
					}
					couldShow = accountController.showScreen(msg, args);
					break;
				}
				// Options screens, built on demand with the shared store.
				if (msg >= 2500 && msg <= 2503) {
					if (screenBuilder == null) {
						screenBuilder = new OptionsMenu(this, commands, navigator, store);
					}
					couldShow = screenBuilder.handle(msg);
					break;
				}
				boolean handled;
				// Compose steps. A missing controller is built with the current record, or a new
				// record for the account, with no source entry. The selected entry's account is
				// loaded when none is set, and args[0], when given, becomes the initial folder.
				if (msg >= 1600 && msg <= 1610 || msg == 18) {
					if (listController == null) {
						if (this.record == null) {
							this.record = new MessageRecord(this.account);
							currentItem = null;
						}
						if (this.account == null) {
							try {
								ListEntry entry = (ListEntry) category.elementAt(category.getSelectedIndex());
								this.account = Account.load((int) entry.accountKey);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						listController = new ListController(this, this.record, currentItem);
						if (args != null) {
							Integer destinationCategory = (Integer) args[0];
							this.listController.initialFolder = destinationCategory.intValue();
						}
					}
					handled = listController.handle(msg, skipHist, args);
				} else if (msg >= 6000 && msg <= 6016) {
					handled = session.handle(msg, args);
				} else {
					// Any id not matched above is ignored apart from the final unlock.
					if (msg != 1611 && msg != 1612 && msg != 1613) {
						break;
					}
					if (secondaryCommands == null) {
						secondaryCommands = new SecondaryCommands(this, (byte) 2);
					}
					handled = secondaryCommands.handle(msg);
				}
				couldShow = handled;
			}
				break;
			}
			// screens that did not manage their own history are recorded here
			if (msg >= 1000 && !couldShow) {
				// For example, showing 1515 from state 1530 pushes 1530 and makes 1515 current. A
				// back target arrives with skipHist true and so only sets the state.
				pushState(msg, skipHist);
			}
			// The main menu always ends with an empty history.
			if (msg == 1000) {
				clearHistory();
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		commands.unlock();
	}

	/**
	 * Runs after every queued message with that message's id and arguments. Id 11 closes the
	 * session and maps the exception's code to a follow-up. The mark, sort and progress ids queue
	 * back messages, and every other id is ignored.
	 */
	private void handleError(int msg, Object[] args) {
		switch (msg) {
		case 11: {
			try {
				if (session != null) {
					session.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Anything other than a ProtocolException in args[0] just unwinds through goBack.
			if (args != null && args.length > 0 && args[0] instanceof ProtocolException) {
				ProtocolException exc = (ProtocolException) args[0];
				int code = exc.code;
				String message = exc.text;
				switch (code) {
				// These codes keep the exception as the session's last error and queue session
				// screen 6007.
				case 1:
				case 20:
				case 21:
				case 33:
				case 37:
				case 38:
				case 39:
					session.lastError = exc;
					enqueue(6007, null);
					break;
				// Code 4 keeps the error and queues the prompt 2801, which offers settings.
				case 4:
					session.lastError = exc;
					enqueue(2801, null);
					break;
				// These codes show the error text as an alert and unwind through goBack.
				case 6:
				case 7:
				case 8:
				case 10:
				case 11: {
					Alert notice = ChoiceGroupFactory.error(message, -2);
					navigator.showAlert(notice);
					goBack();
				}
					break;
				// These codes unwind without any message.
				case 16:
				case 17:
				case 40:
					goBack();
					break;
				// These codes show the text as a warning and unwind.
				case 18:
				case 22:
				case 26:
				case 31:
				case 34:
				case 35:
				case 36: {
					Alert notice = ChoiceGroupFactory.warning(message, 3000);
					navigator.showAlert(notice);
					goBack();
				}
					break;
				// Code 24 keeps the error and queues session screen 6009.
				case 24:
					session.lastError = exc;
					enqueue(6009, null);
					break;
				// Code 25 warns; during operation 5 it runs the check step 12 at once instead of
				// unwinding.
				case 25: {
					Alert notice = ChoiceGroupFactory.warning(message, 3000);
					navigator.showAlert(notice);
					if (session.operation == 5) {
						postMessage(12, null);
						break;
					}
					goBack();
				}
					break;
				// Codes 28 and 29 keep the error and queue session screen 6010 with the original
				// args.
				case 28:
				case 29:
					session.lastError = exc;
					enqueue(6010, args);
					break;
				// Code 30 queues the text entry box 1300.
				case 30:
					enqueue(1300, null);
					break;
				default:
					break;
				}
			} else {
				goBack();
			}
			System.gc();
		}
			break;
		// One step back, resolved in enqueue against the history as it stands now.
		case 1507:
		case 1508:
		case 1510:
		case 1532:
			enqueue(3, null);
			return;
		// Two steps back, which also removes the progress state that 1512 and 1514 pushed
		// themselves.
		case 1512:
		case 1514:
			enqueue(3, new Object[] { new Integer(2) });
			return;
		default:
			break;
		}
	}

	/**
	 * Worker loop: it takes one message at a time, runs handleMessage and then handleError, and
	 * sleeps on the queue monitor when fewer than three elements remain. Once running is false it
	 * empties history and the queue and drops shared references.
	 */
	public final void run() {
		running = true;
		while (running) {
			try {
				// More than two elements means at least one message header is present.
				if (queue != null && queue.size() > 2) {
					// each message is queued as id, history flag, argument count, arguments
					int msg = ((Integer) queue.elementAt(0)).intValue();
					// The header is read in the order enqueue writes it: id, history flag, then
					// count.
					queue.removeElementAt(0);
					boolean skipStore = ((Boolean) queue.elementAt(0))
							.booleanValue();
					queue.removeElementAt(0);
					int count = ((Integer) queue.elementAt(0)).intValue();
					queue.removeElementAt(0);
					Object[] args = null;
					// A count of 0 leaves args null, the same value enqueue was given.
					if (count > 0) {
						args = new Object[count];
						for (int i = 0; i < count; i++) {
							args[i] = queue.elementAt(0);
							queue.removeElementAt(0);
						}
					}
					try {
						handleMessage(msg, skipStore, args);
						handleError(msg, args);
					} catch (Error e) {
						e.printStackTrace();
					}
				} else {
					synchronized (queue) {
						// Re-checked under the lock so a message queued or a shutdown made between
						// the outer test and here is not missed.
						if (running && queue.size() <= 2) {
							waiting = true;
							try {
								queue.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							waiting = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// release all resources
		this.history.removeAllElements();
		history = null;
		queue.removeAllElements();
		queue = null;
		navigator = null;
		account = null;
		System.gc();
	}
}
