/*
 * Runs the mail client's navigation and work as numbered messages. Screens and commands call post
 * to run a message at once, or enqueue to add it to a flat queue. A single worker thread drains
 * that queue, passing each record to handleMessage and then to handleEvent. handleMessage builds
 * screens, starts protocol steps and records each shown state on a stack, so Back (messages 3 and
 * 4) and returnToPrevious can go back to an earlier screen. The fields document, folder, account
 * and protocolClient are shared by every case. cleanUpStorage must run first: it repairs record
 * stores, chooses the first screen and starts the worker.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.Document;
import com.nokia.mid.appl.emcl4.data.FolderListModel;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.gui.FileBrowser;
import com.nokia.mid.appl.emcl4.gui.FileItem;
import com.nokia.mid.appl.emcl4.gui.FileListForm;
import com.nokia.mid.appl.emcl4.gui.MenuScreens;
import com.nokia.mid.appl.emcl4.gui.MessageForm;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.gui.ReorderItem;
import com.nokia.mid.appl.emcl4.gui.WizardFormHandler;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;
import com.nokia.mid.appl.emcl4.protocol.SyncProtocol;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.RecordStoreManager;
import com.nokia.mid.appl.emcl4.storage.StorageException;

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
 * Implements Runnable so that run() can serve as the body of the one worker thread that
 * startWorker creates.
 */
public final class ActionController implements Runnable {
  /**
   * Used only to call platformRequest when an attachment link is opened (message 19).
   */
  private MIDlet midlet;

  /**
   * Holds the commands reused across screens and also acts as their listener. reset() is called at
   * the end of every handleMessage, and shutdown sets this field to null.
   */
  public CommandSet commands;

  public SettingsStore store;

  /**
   * Wraps the Display of this MIDlet; every screen and alert in this class is shown through it.
   */
  public Navigator screens;

  /**
   * Created lazily for messages 1611 and 1612 and dropped on 1000, 1515 and 1530. currentScreen
   * falls back to it when no MessageForm is active.
   */
  private FileBrowser defaultController;

  /**
   * The item that reply, forward and send steps work on. It is set from payloads in cases 12 and
   * 26 and cleared when a new compose Document is made.
   */
  private MessageItem selectedItem;

  /**
   * Holds the quoted body that case 26 renders, up to 5000 characters, and that case 27 writes
   * into field 2 of the new document. It is empty when quoting is off.
   */
  private String searchText;

  /**
   * The state most recently recorded by pushState, which is the message code of the screen now
   * shown. Back navigation returns to the values pushed beneath it.
   */
  public int currentState = 0;

  /**
   * Created lazily for messages 2500 to 2503 and dropped on message 1000.
   */
  public MenuScreens serviceController;

  /**
   * The compose or read form for messages 1600 to 1610 and 18. While it is non-null, those
   * messages reuse it instead of building a new one.
   */
  public MessageForm listController;

  /**
   * The account wizard for messages 2000 to 2029 and 2603 to 2612. It is cleared by 1000, 1004 and
   * 2600, so the next wizard message creates a fresh one.
   */
  public WizardFormHandler accountHandler;

  /**
   * The folder that is open, loaded in case 1530. Paging, selection, move and delete cases use it
   * without a null check, so they need a folder to be open.
   */
  public FolderListModel folder;

  /**
   * The message being viewed or composed. Cases compare its folderId with the selected item's
   * itemId to decide whether it must be reloaded.
   */
  public Document document;

  /**
   * Created lazily by cases 10 and 12 and set to null by case 16 (disconnect). Most protocol cases
   * use it without a null check.
   */
  public SyncProtocol protocolClient;

  /**
   * Row of the mail folder list that confirmation 1543 refers to; it is mapped through
   * store.getMailIndex.
   */
  public int selectedIndex = 0;

  /**
   * The protocol command (9, 10, 13, 14, 15, 36 or 37) that started the current operation.
   */
  public int lastCommand = -1;

  /**
   * The action code that case 12 received in payload[0]. It chooses the connect mode and is run
   * again once the connection is made.
   */
  private int pendingAction = -1;

  /**
   * Holds records laid out as message Integer, restore Boolean, argument count Integer, then that
   * many arguments. enqueue appends one record under this Vector's lock, and run removes one
   * record from the front.
   */
  private Vector messageQueue;

  private Thread worker;

  /**
   * Keeps the run loop going. run sets it on start and shutdown clears it.
   */
  private boolean running;

  /**
   * True only while the worker is parked in wait(). enqueue and shutdown notify only when it is
   * true.
   */
  private boolean waiting;

  /**
   * Set when a progress form with a Stop command is shown (1508, 1510, 1512, 1514) and cleared
   * through clearFormOpen.
   */
  public boolean formOpen;

  /**
   * Progress form that is built only for the length of one long folder operation and set to null
   * once that operation returns.
   */
  private Form progressForm;

  /**
   * Target of updateProgress. Each progress case creates it with maximum 1 and value 0 before the
   * folder operation reports counts.
   */
  private Gauge progressGauge;

  /**
   * False until the home list is first shown. After that, case 1000 shows item 0 of the list
   * instead of the list itself.
   */
  private boolean homeShown;

  /**
   * Stack of Integer message codes, one for each screen that was left for a deeper one.
   */
  private Stack stateStack;

  /**
   * Either -1 (unmarked) or the stack size saved by markStackBase. returnToPrevious pops back to
   * that size.
   */
  private int stackBase;

  /**
   * Index of the folder being renamed, stored by case 1533 for the OK handler of the name box.
   */
  public int editIndex;

  /**
   * When positive, case 1501 focuses that row of the folder list instead of its top, then sets
   * this to -1 so the focus is applied once.
   */
  public int focusIndex;

  /**
   * The account of the current protocol operation or message. It is looked up from an item's size
   * value in cases 12, 26 and the 1600 range, and cleared by case 16.
   */
  public Account account;

  /**
   * Keeps the case 26 payload when no account could be found for the selected item. Case 26 then
   * asks for one through message 1538.
   */
  public Object[] pendingArgs;

  /**
   * The result of protocolClient.connect in case 12. When it is true and the account's folder
   * flags are 0, confirmation 1301 is shown before going on.
   */
  boolean retryPending = false;

  /**
   * Returns the account of the active wizard, or null when no wizard is open.
   */
  public final Account currentAccount() {
    if (this.accountHandler != null)
      return this.accountHandler.account;
    else
      return null;
  }

  /**
   * Prefers the folder screen of the open MessageForm. Without one it returns the standalone
   * FileBrowser, which may also be null.
   */
  public final FileBrowser currentScreen() {
    if (this.listController != null)
      return this.listController.folderScreen;
    else
      return this.defaultController;
  }

  /**
   * stackBase is left at its default 0 here, not -1. clearStack, which message 1000 runs, is the
   * first thing that sets it to -1.
   */
  public ActionController(MIDlet midlet, SettingsStore store) {
    this.midlet = midlet;
    this.store = store;
    this.homeShown = false;
    this.screens = new Navigator(Display.getDisplay(midlet));
    this.commands = new CommandSet(this);
    this.messageQueue = new Vector();
    this.stateStack = new Stack();
  }

  /**
   * Runs the message at once on the caller's thread, with restore false. It skips the queue and
   * the handleEvent follow-up, and blocks while the worker is inside the synchronized
   * handleMessage.
   */
  public final void post(int msg, Object[] args) {
    handleMessage(msg, false, args);
  }

  public final void resetStackBase() {
    this.stackBase = -1;
  }

  /**
   * Only the first mark counts; later calls do nothing until resetStackBase. Example: with 3
   * states on the stack the base becomes 3, and a mark made deeper in the same operation leaves it
   * at 3.
   */
  public final void markStackBase() {
    if (this.stackBase == -1)
      this.stackBase = this.stateStack.size();
  }

  /**
   * Pops back to the marked depth and shows the state that was current at that depth. Example:
   * stack [a,b,c,d,e] with base 2 pops e, d and c, leaves [a,b] and calls handleMessage(c, true).
   * The restore flag stops c from being pushed again. Without a mark, only the commands are reset.
   */
  public final void returnToPrevious() {
    if (this.stackBase > -1) {
      // Before leaving, the time the protocol client has counted since its last read is added to
      // the traffic total in settings.
      if (this.protocolClient != null) {
        long recentElapsed = this.protocolClient.takeElapsed();
        this.store.addTraffic(recentElapsed);
      }

      int targetState = popStates(this.stateStack.size() - this.stackBase);
      handleMessage(targetState, true, null);
    } else {
      this.commands.reset();
    }

    resetStackBase();
  }

  /**
   * Empties the stack, or recreates it if run() has already set it to null, and also clears the
   * base mark.
   */
  private void clearStack() {
    if (this.stateStack == null)
      this.stateStack = new Stack();
    else
      this.stateStack.removeAllElements();

    resetStackBase();
  }

  /**
   * A transient state replaces currentState without saving the old one, so Back skips over it.
   */
  private void pushState(int targetState, boolean isTransient) {
    if (!isTransient)
      this.stateStack.push(new Integer(this.currentState));

    this.currentState = targetState;
  }

  /**
   * Returns the last state popped, or currentState when count is 0 or less. java.util.Stack.pop
   * throws EmptyStackException if count is larger than the stack.
   */
  private int popStates(int count) {
    Integer lastPopped = null;

    while (count-- > 0) {
      lastPopped = (Integer) this.stateStack.pop();
    }

    return (lastPopped == null) ? this.currentState : lastPopped.intValue();
  }

  /**
   * Clears running before the notify, so the woken worker leaves its loop and releases the stack
   * and queue. The settings reference is dropped afterwards.
   */
  public final void shutdown() {
    this.commands.dispose();
    this.commands = null;

    this.running = false;

    if (this.waiting)
      synchronized (this) {
        notify();
      }

    this.store = null;
    System.gc();
  }

  /**
   * Messages 3 and 4 are Back requests, and they are resolved here on the caller's thread before
   * queueing. Example: with stack [1000,1501,1530], enqueue(3, {2}) pops 1530 and 1501 and queues
   * 1501 with restore true. Message 4 always pops one. With an empty stack, 3 and 4 are queued
   * unchanged and match no case.
   */
  public final void enqueue(int message, Object[] payload) {
    boolean restore = false;
    int messageCopy = message;

    if ((messageCopy == 3 || messageCopy == 4) && this.stateStack.size() > 0) {
      int popCount = 1;

      if (messageCopy != 4 && payload != null &&
        (payload[0] instanceof Integer)) {
        popCount = ((Integer) payload[0]).intValue();
      }

      message = popStates(popCount);
      restore = true;
    }

    // Going home clears the stack. The push that follows saves the old current state and makes
    // 1000 current; handleMessage(1000) then clears the stack again when it finishes.
    if (message == 1000) {
      clearStack();
      pushState(1000, false);
    }

    synchronized (this.messageQueue) {
      this.messageQueue.addElement(new Integer(message));
      this.messageQueue.addElement(new Boolean(restore));

      // The count is written even when it is 0, so run can always read three header elements
      // before any arguments.
      int payloadSize = (payload != null) ? payload.length : 0;

      this.messageQueue.addElement(new Integer(payloadSize));

      for (int i = 0;
          (payload != null) && (i < payloadSize);
          i++) {
        this.messageQueue.addElement(payload[i]);
      }
    }

    // The worker only has to be woken when it is parked. Otherwise it finds the new record on its
    // next loop pass.
    if (this.waiting) {
      synchronized (this) {
        notify();
      }
    }
  }

  /**
   * Called at start-up: loads settings, goes through every record store to rebuild indexes and
   * drop leftovers, warns about usage, then picks the first screen. The finally block always
   * starts the worker and, unless a screen was chosen, shows home (1000). This also happens after
   * the catch returns on an error.
   */
  public final void cleanUpStorage() {
    boolean eventFired = false;

    try {
      // The flag returned by load chooses the branch at the end: false shows the first-start
      // confirmation 1001, and true runs the account checks.
      boolean startupMode = this.store.load();

      Vector storesList = new Vector();
      RecordStoreManager.listStores(storesList);

      // Each store is handled inside its own try block, so a failure is printed and the loop goes
      // on to the next store.
      for (int i = 0; i < storesList.size(); i++) {
        String fullStoreName = (String) storesList.elementAt(i);
        String storeName = RecordStoreManager.nameOf(fullStoreName);

        try {
          // Stores whose names start with a digit are message stores. An "_idx" store is
          // registered in the slot-0 folder model with no item. For any other such store, its
          // records are deleted and then a Document for the same id is loaded, refreshed and added
          // to that model as an item.
          if (Character.isDigit(fullStoreName.charAt(0))) {
            if (fullStoreName.indexOf("_idx") > -1) {
              int storeId = Document.idOf(storeName);
              FolderListModel slotIndex = new FolderListModel(0, this.store);
              slotIndex.addItemTo(storeId, (MessageItem) null);
              slotIndex.closeStreams();
              this.store.save(false, false);
              System.gc();
            } else {
              RecordStorage rs = RecordStoreManager.openStore(
                  "midlet-rms://" + storeName);
              try {
                rs.deleteAllRecords();
              } finally {
                RecordStoreManager.closeStore(rs);
              }
              int storeId = Document.idOf(storeName);
              Document tempDoc = new Document(storeId, -1);
              tempDoc.load();
              tempDoc.refresh();
              MessageItem properties = tempDoc.toItem();
              FolderListModel slotIndex = new FolderListModel(0, this.store);
              slotIndex.addItem(properties);
              slotIndex.closeStreams();
              tempDoc.release();
              System.gc();
            }
          } else if (fullStoreName.startsWith("acc")) {
            if (fullStoreName.indexOf("_idx") > -1) {
              int storeId;

              if ((storeId = Account.idOf(storeName)) > -1) {
                Account associatedAccount = Account.findById(storeId);
                associatedAccount.setSlot(Account.slotOf(storeId));
                associatedAccount.setField(3, Account.slotOf(storeId));
              }
            } else {
              int storeId = Account.idOf(storeName);

              int tableIndex = this.store.indexOfFolderKey(storeId);

              if ((storeId > -1) && (tableIndex > -1)) {
                Account associatedAccount = Account.findById(storeId);
                associatedAccount.attach(this, false);
                this.store.removeFolder(tableIndex);
                this.store.save(false, false);
              }
            }
          } else if (!fullStoreName.startsWith("folder")) {
            fullStoreName.startsWith("settings");
          }
        }
        catch (Exception ee) {
          ee.printStackTrace();
        }

        // After the store's own handling, its lock is released. Failures here are ignored, and
        // closeStore is given null when the open failed.
        RecordStorage excluded = null;

        try {
          excluded = RecordStoreManager.openStore(
              "midlet-rms://" + storeName);
          excluded.releaseLock(true);
        } catch (Exception ree) {
        } finally {
          RecordStoreManager.closeStore(excluded);
        }

        System.gc();
      }

      long usedStore = UiFactory.usedStorageSize();

      long usedMessages = 0L;

      for (int i2 = 0; i2 < SettingsStore.getSlotLongs().length; i2++) {
        usedMessages += SettingsStore.getSlotLongs()[i2];
      }

      long sumTotal = usedStore + usedMessages;

      // Share of storage used by messages. Example: 10000 used elsewhere and 250000 by messages
      // gives 25000000 / 260000 = 96, which is above 95, so an alert is shown. When both are 0 the
      // share counts as 100, and the alert is shown then too.
      int storagePercent = (int) ((sumTotal > 0L) ? usedMessages * 100L /
                                  sumTotal :
                                  100L);

      if (storagePercent > 95) {
        this.screens.flashAlert(UiFactory.infoAlert(StringTable.text(75,
            new String[] {
            String.valueOf(storagePercent)}), 3000));
      }

      // Share of the message limit in use, for example 96 of 100 gives 96. When the limit is 0 or
      // less it counts as 100, so this alert is shown as well.
      int mailPercent = (SettingsStore.getMaxMessages() > 0) ?
        SettingsStore.sumSlotValues() * 100 / SettingsStore.getMaxMessages() :
          100;

      if (mailPercent > 95) {
        this.screens.flashAlert(UiFactory.infoAlert(StringTable.text(42,
            new String[] {
            String.valueOf(SettingsStore.sumSlotValues()),
            String.valueOf(SettingsStore.getMaxMessages())}), 3000));
      }

      // Each branch that shows a screen sets eventFired. That stops the finally block from
      // covering the screen with the home list.
      if (!startupMode) {
        handleMessage(1001, false, null);
        eventFired = true;
      } else {
        this.store.save(false, false);

        // set(0, null) is wrapped on its own, so a failure there still leaves the account for the
        // isValid checks below.
        Account initialAccount = new Account();

        try {
          initialAccount.set(0, (String) null);
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // With no folders, a valid account that is not in the table and that persist does not
        // report as done opens wizard 2024 for that account; any other case opens wizard 2018.
        // With 1 to 14 folders, only the 2024 case applies and home is the fallback. With 15 or
        // more, message 2027 is shown.
        if (this.store.folderCount == 0) {
          if (initialAccount.isValid()) {
            int tableIndex = this.store.indexOfFolderId(initialAccount.getId());
            boolean syncStatus = Account.persist(initialAccount, this.store);

            if ((initialAccount.isValid()) && (tableIndex == -1) && !syncStatus) {
              handleMessage(2024, false,
                            new Object[] {initialAccount});

              eventFired = true;
            } else {
              handleMessage(2018, false, null);

              eventFired = true;
            }
          } else {
            handleMessage(2018, false, null);
            eventFired = true;
          }
        } else if (this.store.folderCount < 15) {
          if (initialAccount.isValid()) {
            int tableIndex = this.store.indexOfFolderId(initialAccount.getId());

            boolean syncStatus = Account.persist(initialAccount, this.store);

            if ((initialAccount.isValid()) && (tableIndex == -1) && !syncStatus) {
              handleMessage(2024, false,
                            new Object[] {initialAccount});

              eventFired = true;
            }
          }
        } else {
          handleMessage(2027, false, null);

          eventFired = true;
        }
      }
    }
    catch (Exception e) {
      Alert failure = UiFactory.errorAlert(e.toString(), -2);
      this.screens.showAlert(failure);
      return;
    } finally {
      if (!eventFired) {
        try {
          handleMessage(1000, false, null);
        }
        catch (Exception e) {
          Alert failure = UiFactory.errorAlert(e.toString(), -2);
          this.screens.showAlert(failure);
        }
      }

      startWorker();
    }
  }

  /**
   * Starts a worker only when the run loop is not running. running is set inside run itself.
   */
  private void startWorker() {
    if (!this.running) {
      this.worker = new Thread(this);
      this.worker.start();
    }
  }

  /**
   * setMaxValue comes first because MIDP Gauge.setValue clamps to the current maximum. Example: a
   * gauge created with maximum 1, then updateProgress(5, 10), ends at 5 of 10; in the other order
   * it would show 1. Calls with value above max, max of 0 or less, or no gauge are ignored.
   */
  public final void updateProgress(int value, int max) {
    if ((value <= max) && (max > 0) && (this.progressGauge != null)) {
      this.progressGauge.setMaxValue(max);
      this.progressGauge.setValue(value);
    }
  }

  public final void clearFormOpen() {
    this.formOpen = false;
  }

  /**
   * A positive result rebuilds the path home → folder list → folder. 1000 is made current without
   * a push, 1501 pushes it, and handling 1530 pushes 1501. The stack becomes [1000,1501] with 1530
   * current, so Back goes to the folder list and then home. A result of 0 or less returns to the
   * marked state.
   */
  public final void handleResult(int folderId) {
    if (folderId > 0) {
      resetStackBase();

      clearStack();
      pushState(1000, true);
      pushState(1501, false);

      int tableIndex = this.store.indexOfAccount(this.account.account);

      handleMessage(1530, false, new Object[] {new Integer(tableIndex)});
      return;
    }

    returnToPrevious();
  }

  /**
   * Synchronized, and re-entered by the nested calls made in many cases. restore means the message
   * is a return to an earlier state, so it is not pushed. isValid marks an in-place action that
   * must not become a state. Only java.lang.Error is caught here; an Exception passes to the
   * caller, and the commands.reset at the end is then skipped.
   */
  private synchronized void handleMessage(int message, boolean restore,
                                          Object[] payload)
  {
    try
    {
      Alert payloadAlert = null;
      // An Alert in payload[0] is kept only for case 2602, which shows it over its list.
      if ((payload != null) && ((payload[0] instanceof Alert))) {
        payloadAlert = (Alert) payload[0];
      }

      boolean isValid = false;

      switch (message) {
      case 2:
        EMCL4.quit();

        break;
      // Saves and resets the settings, printing any failure, then queues home rather than showing
      // it directly.
      case 5:
        this.screens.showStatus(StringTable.text(25));
        try {
          this.store.saveAndReset(this);
        } catch (Exception e) {
          e.printStackTrace();
        }
        enqueue(1000, null);

        break;
      case 6:
        this.folder.showNextPage(this.screens);
        isValid = true;

        break;
      case 7:
        this.folder.showPreviousPage(this.screens);
        isValid = true;

        break;
      // Shows the folder list with restore true, so no extra state is pushed for it.
      case 8:
        handleMessage(1501, true, payload);

        break;
      // Runs protocol action 1 (for 9) or 5 (for 37), sending payload[1] as the destination when
      // it is given. Message 9 then returns to the state marked here. Message 37 goes on to
      // connect step 12 with action 36 and does not return. Any failure is queued as event 11,
      // which handleEvent turns into a dialog or a return.
      case 9:
      case 37:
        this.lastCommand = message;
        markStackBase();
        try {
          String selectedDestination = null;

          if ((payload != null) && (payload.length > 1) &&
              (payload[1] != null)) {
            selectedDestination = (String) payload[1];
          }

          // Case 22 is called synchronously only for its memory check. It forwards only codes 13,
          // 14, 15 and 36, so for 9 and 37 nothing further is queued.
          handleMessage(22, false, new Object[] {new Integer(message)});

          if (message == 9)
            this.protocolClient.runAction(1,
                                          new Object[] {null,
                                          selectedDestination});
          else {
            this.protocolClient.runAction(5,
                                          new Object[] {null,
                                          selectedDestination});
          }
          if (message == 37) {
            handleMessage(12, false,
                          new Object[] {new Integer(36)});

            break;
          }

          returnToPrevious();
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        }

        break;
      // Sends payload[0] when it is a MessageItem, and otherwise the current document as an item.
      // No mark is made here, so the returnToPrevious that follows uses a mark made earlier or
      // only resets commands.
      case 10:
        this.lastCommand = message;

        try {
          MessageItem item = null;

          if ((payload != null) && (payload.length > 0) &&
              ((payload[0] instanceof MessageItem))) {
            item = (MessageItem) payload[0];
          }

          if (this.protocolClient == null) {
            this.protocolClient = new SyncProtocol(this);
          }

          if (item == null) {
            item = this.document.toItem();
          }

          handleMessage(22, false, new Object[] {new Integer(message)});

          this.protocolClient.runAction(0, new Object[] {item});
          returnToPrevious();
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        }

        break;
      // Connect step. payload[0] gives the action to run after connecting, and payload[1] is a
      // MessageItem (used for the account) or a destination String. A null payload throws
      // NullPointerException, which the catch turns into event 11.
      case 12:
        try {
          String destination = "";

          this.selectedItem = null;

          if (payload[0] != null) {
            this.pendingAction = ((Integer) payload[0]).intValue();
            this.lastCommand = this.pendingAction;
          }

          if ((payload.length > 1) && (payload[1] != null)) {
            if ((payload[1] instanceof MessageItem)) {
              this.selectedItem = ((MessageItem) payload[1]);

              if (this.account == null) {
                this.account = Account.findById((int) this.selectedItem.size);
              }
            } else if ((payload[1] instanceof String)) {
              destination = (String) payload[1];
            }
          }

          // Maps the action to a connect mode: 13→4, 14→2, 15→3, 10→0, 9→1, 37→5, 36→6. Any other
          // action gives -1.
          int connectMode = -1;

          if (this.pendingAction == 13) {
            connectMode = 4;
          }

          if (this.pendingAction == 14) {
            connectMode = 2;
          }

          if (this.pendingAction == 15) {
            connectMode = 3;
          }

          if (this.pendingAction == 10) {
            connectMode = 0;
          }

          if (this.pendingAction == 9) {
            connectMode = 1;
          }

          if (this.pendingAction == 37) {
            connectMode = 5;
          }

          if (this.pendingAction == 36) {
            connectMode = 6;
          }

          if (this.protocolClient == null) {
            this.protocolClient = new SyncProtocol(this);
          }

          if (this.account == null) {
            this.account = this.account;
          }

          // After connect, the three result flags are cleared so that the next step starts with no
          // result from an earlier run.
          this.protocolClient.account = this.account;
          this.retryPending = this.protocolClient.connect(connectMode,
            new Object[] {
            new Integer(message), destination});

          this.protocolClient.failed = false;
          this.protocolClient.retry = false;
          this.protocolClient.success = false;

          int tableIndex = this.store.indexOfFolderKey(this.account.index);

          // Confirmation 1301 is shown instead of going on, and retryPending is cleared so the
          // next connect sets it again.
          if ((this.retryPending) &&
              (this.store.getFolderFlags(tableIndex) == 0)) {
            enqueue(1301, null);
            this.retryPending = false;
            break;
          }

          // Actions other than 10, 9 and 37 first open protocol dialog 6001, then run the action
          // with no payload.
          if ((this.pendingAction != 10) &&
              (this.pendingAction != 9) &&
              (this.pendingAction != 37))
          {
            handleMessage(6001, false, null);

            handleMessage(this.pendingAction, false, null);
            break;
          }

          if ((this.pendingAction != 10) &&
              (this.pendingAction != 9) &&
              (this.pendingAction != 37)) {
            break;
          }

          // Actions 10, 9 and 37 get a copy of the selected item when there is one. Otherwise they
          // fall back to their own defaults.
          if (this.selectedItem == null) {
            handleMessage(this.pendingAction, false, null);
            break;
          }

          handleMessage(this.pendingAction, false,
                        new Object[] {
                        new MessageItem(this.selectedItem)});
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        }

        break;
      // Filters the account's items. A positive count queues 22 → 23 → 24, which checks memory,
      // then storage, then runs the step. A count of 0 shows a short alert, ends the protocol step
      // and returns.
      case 13:
      case 36:
        this.lastCommand = message;

        try {
          this.account = this.account;

          int itemCount = this.protocolClient.filterItems(this.account);

          if (itemCount > 0) {
            enqueue(22, new Object[] {new Integer(message)});
          }
          else {
            Alert done = UiFactory.timedAlert(StringTable.text(27,
              new String[] {
              String.valueOf(itemCount),
              String.valueOf(itemCount)}), 1500);

            this.screens.flashAlert(done);

            this.protocolClient.finishStep();

            returnToPrevious();
          }
        }

        catch (Exception e)
        {
          enqueue(11, new Object[] {e});
        }

        break;
      // Marks the return point, runs protocol action 2 on the open folder right away, then
      // returns. No memory or storage check is made.
      case 14:
        this.lastCommand = message;
        markStackBase();
        try {
          this.protocolClient.runAction(2,
                                        new Object[] {
                                        new Integer(message),
                                        this.folder});

          returnToPrevious();
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        }

        break;
      // Checks memory through case 22, which for code 15 queues 24 directly and skips the storage
      // check of case 23. The folder and payload[1] target path go along in the payload.
      case 15: {
        this.lastCommand = message;
        markStackBase();

        String targetPath = null;

        if ((payload != null) && (payload.length > 1) &&
            (payload[1] != null)) {
          targetPath = (String) payload[1];
        }
        try
        {
          handleMessage(22, false,
                        new Object[] {
                        new Integer(message),
                        this.folder,
                        targetPath});

        } catch (Exception e) {
          e.printStackTrace();
          enqueue(11, new Object[] {e});
        }
        break;
      }
      // Shows a status text for 1.5 s before closing the socket. The sleep holds this object's
      // lock, so post callers wait meanwhile. The finally block always records traffic and drops
      // the client and account, even when closing fails, and home is shown afterwards.
      case 16:
        try {
          if (this.protocolClient != null) {
            this.screens.showStatus(StringTable.text(19));
            try {
              Thread.sleep(1500L);
            } catch (InterruptedException e) {
            }
            this.protocolClient.closeSocket();
          }
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        } finally {
          if (this.protocolClient != null) {
            this.store.addTraffic(this.protocolClient.takeElapsed());
          }
          this.account = null;
          this.protocolClient = null;
        }

        handleMessage(1000, false, null);

        break;
      // When platformRequest returns without throwing, quit (2) is queued whatever value it
      // returns. When it throws, an error alert is shown and Back (3) is queued.
      case 19: {
        int linkIndex = this.document.linkIndex;
        String url = this.document.attachmentUrl(linkIndex);

        try
        {
          this.midlet.platformRequest(url);

          enqueue(2, null);
        }
        catch (Exception e)
        {
          Alert notFound = UiFactory.errorAlert(StringTable.text(294), -2);
          this.screens.flashAlert(notFound);

          enqueue(3, null);
        }
        break;
      }
      case 20: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.screens.showStatus(StringTable.text(55));
        Form editScreen = this.document.editForm(this.folder.folderIndex,
          this, this.commands.backCommand);

        this.screens.show(editScreen);
        break;
      }
      case 21: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.screens.showStatus(StringTable.text(55));
        Form composeScreen = this.document.viewForm(this.folder.folderIndex,
          this, this.commands.backCommand);
        this.screens.show(composeScreen);
        break;
      }
      // Routes on payload[0] once checkMemory succeeds: 14 and 15 go straight to 24, 13 and 36 go
      // to 23 for a storage check first, and every other code stops here. A failed check also
      // stops here.
      case 22: {
        int messageCode = ((Integer) payload[0]).intValue();
        boolean connectValidated = this.protocolClient.checkMemory(payload);

        if (connectValidated) {
          if ((messageCode != 14) && (messageCode != 15)) {
            if ((messageCode != 13) && (messageCode != 36)) {
              break;
            }
            enqueue(23, payload);
            break;
          }
          enqueue(24, payload);
        }
        break;
      }
      case 23: {
        ((Integer) payload[0]).intValue();
        boolean storageReady = this.protocolClient.checkStorage(payload);

        if (storageReady)
          enqueue(24, payload);

        break;
      }
      // Runs the client's current mode with the queued payload. A positive result for modes 4, 6,
      // 2, 1 or 5 rebuilds navigation through handleResult. A result of 0 or less returns to the
      // marked state. Other modes with a positive result do nothing here.
      case 24:
        ((Integer) payload[0]).intValue();

        try {
          int folderId = this.protocolClient.runAction(this.protocolClient.mode,
            payload);

          if (folderId > 0)
          {
            if ((this.protocolClient.mode == 4) ||
              (this.protocolClient.mode == 6) ||
              (this.protocolClient.mode == 2)) {
              handleResult(folderId);
            }
            else if ((this.protocolClient.mode == 1) ||
              (this.protocolClient.mode == 5))
            {
              handleResult(folderId);
            }
          }
          else returnToPrevious();
        }
        catch (Exception e) {
          enqueue(11, new Object[] {e});
        }

        break;
      // Prepares a derived message. Type 1 loads the selected item's message fresh. Type 5 keeps
      // the current document and uses no item. The other types use the selected item with the
      // current document. For types 2 and 3, payload[1] (a Boolean) turns quoting on or off.
      case 26:
        if ((payload != null) && (payload.length > 0)) {
          Integer actionType = (Integer) payload[0];
          try {
            Document newContent = this.document;

            MessageItem item = null;

            boolean signatureInQuote = true;
            if ((actionType.intValue() == 2) || (actionType.intValue() == 3)) {
              signatureInQuote = ((Boolean) payload[1]).booleanValue();
            }

            String quote = "";

            if (actionType.intValue() == 1) {
              item = (MessageItem) this.folder.elementAt(
                this.folder.getSelectionIndex());

              newContent = new Document(item.itemId, (int) item.size);
              newContent.load();
            } else if (actionType.intValue() != 5) {
              item = (MessageItem) this.folder.elementAt(
                this.folder.getSelectionIndex());

              newContent = this.document;
            }

            // The body is rendered only when quoting applies, capped at 5000 characters. A result
            // that reaches 5000 means the text was cut, so a warning is shown. With quoting off,
            // the quote stays empty.
            if ((actionType.intValue() != 5) && (signatureInQuote) &&
                (quote = newContent.render(0, 5000, newContent.textField(1),
                                           true, false)).length() >= 5000) {
              Alert tooMuch = UiFactory.infoAlert(StringTable.text(44),
                                                  3000);
              this.screens.flashAlert(tooMuch);
            }

            // For type 3, the addresses in fields 4 and 5 are counted, and the user is warned when
            // they exceed the composing limit. The message is still prepared.
            if ((actionType.intValue() == 3) &&
              (UiFactory.countAddresses(newContent.readField(4) +
              ", " +
              newContent.readField(5)) >
              SettingsStore.getMaxComposingAddresses())) {
              Alert tooMuch = UiFactory.infoAlert(StringTable.text(77,
                new String[] {
                String.valueOf(SettingsStore.getMaxComposingAddresses())}),
                3000);

              this.screens.flashAlert(tooMuch);
            }

            this.document = newContent;

            this.searchText = quote;

            this.selectedItem = item;

            this.pendingArgs = null;

            boolean found = false;

            // The item's size value is used as the account id. If the lookup throws, the payload
            // is kept in pendingArgs and picker 1538 is shown, so the step can go on once an
            // account is chosen.
            if ((item != null) && (actionType.intValue() != 5)) {
              try {
                this.account = Account.findById((int) item.size);
                found = true;
              } catch (Exception e) {
                found = false;
              }

            }

            if ((!found) && (actionType.intValue() != 5)) {
              this.pendingArgs = payload;
              enqueue(1538, null);
              break;
            }

            enqueue(27, payload);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      // Builds the new message from the prepared document. It runs for at least one second,
      // sleeping the rest; for example 300 ms of work is followed by a 700 ms sleep. It then
      // queues 1600, which the message form handles. A failure shows an error over the screen that
      // was current.
      case 27:
        if ((payload != null) && (payload.length > 0)) {
          Integer actionType = (Integer) payload[0];
          Displayable source = this.screens.display.getCurrent();
          try {
            long elapsed = System.currentTimeMillis();

            Document newContent = this.document;
            this.screens.showStatus(StringTable.text(64));
            switch (actionType.intValue()) {
            // Type 1 puts the quote into field 2 of the loaded message itself, with no copy.
            case 1:
              newContent.setField(2, this.searchText);
              this.document = newContent;

              break;
            case 2:
            // Types 2 and 3 copy the document. Field 4 gets field 0 after UiFactory.normalize, or
            // field 1 if that comes out empty, and fields 1, 5 and 6 are cleared. Field 10 gets
            // text 332 in front, and the quote goes into field 2. The copy is saved before it
            // replaces document.
            case 3: {
              Document workingContent = new Document(newContent);
              String originalSubject = newContent.readField(1);
              String subject = UiFactory.normalize(newContent.readField(0),
                true);

              if (subject.length() <= 0) {
                subject = originalSubject;
              }
              workingContent.setFieldRaw(4, subject);

              workingContent.setFieldRaw(1, "");
              workingContent.setFieldRaw(5, "");
              workingContent.setFieldRaw(6, "");

              // For type 3, field 5 merges fields 4 and 5 of the source (field 5 only if it has an
              // address). That is merged with the account address, or field 1 without an account,
              // and then with the field-4 value.
              if (actionType.intValue() == 3) {
                String toInfo = newContent.readField(4);

                String ccInfo = newContent.readField(5);

                String deliveryInfo = toInfo;
                if ((ccInfo != null) && (ccInfo.length() > 0) &&
                    (UiFactory.countAddresses(ccInfo) > 0)) {
                  deliveryInfo = deliveryInfo + ", " + ccInfo;
                }

                if (this.account != null) {
                  originalSubject = this.account.address;
                }

                deliveryInfo = UiFactory.mergeAddress(deliveryInfo,
                                                      originalSubject);
                workingContent.setFieldRaw(5, UiFactory.mergeAddress(deliveryInfo,
                                                      subject));
              }

              workingContent.setFieldRaw(10,
                                         StringTable.text(332) +
                                         " " +
                                         newContent.readField(10));

              workingContent.setField(2, this.searchText);
              workingContent.save();
              this.document = workingContent;
              break;
            }
            // Type 4 copies the document, clears fields 4, 1, 5 and 6, puts text 307 in front of
            // field 10 and adds the quote. Unlike types 2 and 3, the copy is not saved here.
            case 4: {
              Document workingContent = new Document(newContent);

              workingContent.setFieldRaw(4, "");
              workingContent.setFieldRaw(1, "");
              workingContent.setFieldRaw(5, "");
              workingContent.setFieldRaw(6, "");
              workingContent.setFieldRaw(10,
                                         StringTable.text(307) +
                                         " " +
                                         newContent.readField(10));

              workingContent.setField(2, this.searchText);
              this.document = workingContent;
              break;
            }
            default:
              break;
            }

            System.gc();

            elapsed = System.currentTimeMillis() - elapsed;

            if (elapsed < 1000L) {
              try {
                Thread.sleep(1000L - elapsed);
              }
              catch (Exception ee) {
              }
            }

            enqueue(1600, payload);
          } catch (Exception e) {
            e.printStackTrace();
            this.screens.showAlertOver(UiFactory.errorAlert(e.toString(), -2), source);
          }
        }
        break;
      // Adds the selected message's sender to the blacklist while it is below its limit. The
      // document is reloaded when it belongs to a different item. The second part of splitAddress
      // is stored, and settings and spam lists are written. Message 28 reports through the
      // folder's info or warning text and repaints the page; 30 shows an alert over the current
      // screen.
      case 28:
      case 30: {
        Displayable source = this.screens.display.getCurrent();

        if (this.store.blacklist.size() < SettingsStore.getMaxBlacklistSize()) {
          MessageItem item = (MessageItem) this.folder.elementAt(
            this.folder.getSelectionIndex());

          Document sender = this.document;
          if ((sender == null) || ((sender != null) &&
            (sender.folderId != item.itemId))) {
            sender = new Document(item.itemId, (int) item.size);
            try {
              sender.load();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          String address = sender.readField(1);
          this.store.addToBlacklist(UiFactory.splitAddress(address)[1]);
          this.store.save(false, true);
          try {
            this.store.writeSpam();
            if (message == 28) {
              this.folder.infoText = StringTable.text(79);
            } else {
              Alert added = UiFactory.timedAlert(StringTable.text(79), 1500);
              this.screens.showAlertOver(added, source);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }

        }
        else if (message == 28) {
          this.folder.warningText = StringTable.text(80);
        } else {
          Alert full = UiFactory.infoAlert(StringTable.text(80), 3000);
          this.screens.showAlertOver(full, source);
        }

        if (message == 28) {
          this.folder.showPage(this.screens, -1);
        }
        break;
      }
      // Same flow as 28 and 30 but for the whitelist and its limit. Message 29 reports in the
      // folder page, and 31 shows an alert over the current screen.
      case 29:
      case 31: {
        Displayable source = this.screens.display.getCurrent();

        if (this.store.whitelist.size() < SettingsStore.getMaxWhitelistSize()) {
          MessageItem item = (MessageItem) this.folder.elementAt(
            this.folder.getSelectionIndex());

          Document sender = this.document;
          if ((sender == null) || ((sender != null) &&
            (sender.folderId != item.itemId))) {
            sender = new Document(item.itemId, (int) item.size);
            try {
              sender.load();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          String address = sender.readField(1);
          this.store.addToWhitelist(UiFactory.splitAddress(address)[1]);
          this.store.save(false, true);
          try {
            this.store.writeSpam();
            if (message == 29) {
              this.folder.infoText = StringTable.text(5);
            } else {
              Alert added = UiFactory.timedAlert(StringTable.text(5), 1500);
              this.screens.showAlertOver(added, source);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }

        }
        else if (message == 29) {
          this.folder.warningText = StringTable.text(6);
        } else {
          Alert full = UiFactory.infoAlert(StringTable.text(6), 3000);
          this.screens.showAlertOver(full, source);
        }

        if (message == 29) {
          this.folder.showPage(this.screens, -1);
        }
        break;
      }
      // Rebuilds the open folder's index behind a progress gauge, which updateProgress fills
      // during rebuildIndex. When the rebuilt count is at least the stored count, or the stored
      // count is 0, the folder's mail index entry is removed. Example: stored 12 and rebuilt 12
      // removes it and shows an alert with 12. Message 33 then returns; 35 stays.
      case 33:
      case 35: {
        int initialMailCount = SettingsStore.getSlotValues()[this.folder.folderIndex];

        this.progressForm = new Form("\n");

        this.progressGauge = new Gauge(StringTable.text(223,
          new String[] {
          String.valueOf(initialMailCount)}), false, 1, 0);

        this.progressForm.append(this.progressGauge);
        this.screens.show(this.progressForm);

        int updatedCount = this.folder.rebuildIndex(this);

        if ((updatedCount >= initialMailCount) || (initialMailCount == 0)) {
          int mailIndex = this.store.indexOfMailIndex(this.folder.folderIndex);
          this.store.removeMail(mailIndex);

          if (initialMailCount > 0) {
            Alert done = UiFactory.timedAlert(StringTable.text(14,
              new String[] {
              String.valueOf(updatedCount)}), 1500);

            this.screens.flashAlert(done);
          }
        }
        this.progressForm = null;
        this.progressGauge = null;
        if (message != 35) {
          returnToPrevious();
        }
        break;
      }
      // Runs the client's current mode again on the open folder. Failures are rewrapped with code
      // 21 for modes 2 and 3 and code 20 otherwise, and handleEvent sends both codes to dialog
      // 6007.
      case 34: {
        int mode = this.protocolClient.mode;
        try {
          this.commands.reset();
          handleResult(this.protocolClient.runAction(mode,
            new Object[] {new Integer(mode), this.folder}));
        }
        catch (Exception e) {
          String failure = e.getMessage();

          if ((e instanceof ProtocolException)) {
            failure = ((ProtocolException) e).message;
          }

          int code = 20;

          if ((mode == 3) || (mode == 2)) {
            code = 21;
          }

          ProtocolException error = new ProtocolException(code, failure);
          enqueue(11, new Object[] {error});
        }
        break;
      }
      // Adds the file at payload[0] with the Integer storage reference in payload[1]. Message 1613
      // first matches no case, so calling it only records 1613 as a state. With no payload,
      // nothing is attached and no return happens.
      case 38:
      case 39:
        handleMessage(1613, false, null);

        this.commands.reset();
        if (payload != null) {
          String sourcePath = (String) payload[0];
          Integer storageRef = (Integer) payload[1];

          this.document.addAttachment(sourcePath, storageRef.intValue());

          String displayName = "";

          // For 38, the document text is set to its prefix plus the storage name of the selected
          // attachment, and the name shown in the alert comes from the current screen's roots. For
          // 39, the name comes from the path.
          if (message == 38) {
            String storageName = UiFactory.toStorageName(this.document.attachmentPath(this.document.selected));

            this.document.text = (this.document.prefix + storageName);

            displayName = currentScreen().indexOfRoot(storageRef.intValue());
          }
          else if (message == 39) {
            displayName = UiFactory.displayName(sourcePath);
          }

          if (!this.document.saved) {
            Alert ack = UiFactory.timedAlert(StringTable.text(3,
              new String[] {displayName}), 1500);

            this.screens.flashAlert(ack);
          }

          returnToPrevious();
        }

        break;
      // Home screen. All screen controllers and the open folder and document are dropped, so the
      // next screens start from scratch. Each command is rebuilt with its label and priority
      // before a new list is made.
      case 1000: {
        this.defaultController = null;
        this.folder = null;
        this.accountHandler = null;
        this.serviceController = null;
        this.listController = null;
        this.document = null;

        this.commands.exitCommand =
          CommandSet.makeCommand(this.commands.exitCommand,
            StringTable.text(369), 2, 0);

        this.commands.selectCommand =
          CommandSet.makeCommand(this.commands.selectCommand,
            StringTable.text(373), 4, 0);

        this.commands.openCommand =
          CommandSet.makeCommand(this.commands.openCommand,
            StringTable.text(144), 4, 1);

        this.commands.viewCommand =
          CommandSet.makeCommand(this.commands.viewCommand,
            StringTable.text(143), 4, 2);

        this.commands.sendCommand =
          CommandSet.makeCommand(this.commands.sendCommand,
            StringTable.text(139), 4, 3);

        this.commands.composeCommand =
          CommandSet.makeCommand(this.commands.composeCommand,
            StringTable.text(145), 4, 4);

        this.commands.infoCommand =
          CommandSet.makeCommand(this.commands.infoCommand,
            StringTable.text(138), 4, 5);

        Font[] font = {
          Font.getFont(0, 0, 0),
          Font.getFont(0, 0, 8)};

        FileListForm list = new FileListForm(StringTable.text(292),
                                             this.screens, 3);

        int totalMessages = 0;

        // The second list entry shows the message count of slot baseIndex + 1 when slot values
        // exist, and 0 otherwise.
        if (SettingsStore.getSlotValues() != null) {
          totalMessages = SettingsStore.getSlotValues()[
                          FolderListModel.baseIndex + 1];
        }

        int customFolderCount = SettingsStore.getMaxCustomFolders();

        list.append(new FileItem(new String[] {StringTable.text(108), ""},
                                 font, UiFactory.icon(1),
          this, list, -1, null, false));

        list.append(new FileItem(new String[] {StringTable.text(82), ""},
                                 font, UiFactory.icon(2),
          this, list, -1, null, false));

        list.append(new FileItem(new String[] {
                                 StringTable.text(93),
                                 StringTable.text(94,
            new String[] {
            String.valueOf(customFolderCount)})}, font,
            UiFactory.icon(3), this, list, -1, null, false));

        list.append(new FileItem(new String[] {
                                 StringTable.text(99),
                                 StringTable.text(102,
            new String[] {
            String.valueOf(totalMessages)})}, font,
            UiFactory.icon(4),
          this, list, -1, null, false));

        // A fifth entry, with the output encoding's display name, appears only while a protocol
        // client is connected.
        if ((this.protocolClient != null) &&
            (this.protocolClient.connected)) {
          list.append(new FileItem(new String[] {
                                   StringTable.text(85),
                                   UiFactory.displayName(SettingsStore.getOutputEncoding())},
                                   font,
                                   UiFactory.icon(5),
            this, list, -1, null, false));
        }

        list.addCommand(this.commands.exitCommand);
        list.addCommand(this.commands.selectCommand);
        list.addCommand(this.commands.openCommand);
        list.addCommand(this.commands.viewCommand);
        list.addCommand(this.commands.sendCommand);
        list.addCommand(this.commands.composeCommand);
        list.addCommand(this.commands.infoCommand);
        list.setCommandListener(this.commands);

        // On later visits item 0 is focused instead of the whole list being shown. The stack is
        // cleared after the switch because this code is 1000.
        if (this.homeShown) {
          this.screens.show(list.get(0));
        } else {
          this.screens.show(list);
        }

        this.homeShown = true; break;
      }
      // First-start question, shown when settings load returned false during cleanUpStorage.
      case 1001: {
        this.commands.noCommand = CommandSet.makeCommand(this.commands.noCommand,
          StringTable.text(370), 2, 0);

        this.commands.yesCommand =
          CommandSet.makeCommand(this.commands.yesCommand,
            StringTable.text(375), 4, 0);

        Alert firstStart = UiFactory.confirmAlert(StringTable.text(30), this.commands,
                                   this.commands.yesCommand,
                                   this.commands.noCommand);

        this.screens.showAlert(firstStart);
        break;
      }
      // Folder picker. With fewer than 15 folders, text 243 comes first and the names follow from
      // index 1; for example 3 names give [243, n0, n1, n2]. With 15 or more, only the names are
      // listed. For 2600, an "all" command is added when there are two or more folders.
      case 1004:
      case 2600: {
        this.accountHandler = null;

        boolean topLevel = false;

        int optionCount;

        int selectedFolder;

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String[] folderNames = this.store.getFolderNames();

        if (this.store.folderCount < 15) {
          optionCount = 1;

          if (folderNames != null) {
            optionCount = folderNames.length + 1;
          }

          selectedFolder = 1;
        } else {
          topLevel = true;

          optionCount = 0;

          if (folderNames != null) {
            optionCount = folderNames.length;
          }

          selectedFolder = 0;
        }
        int folderIndex = selectedFolder;

        String[] options = new String[optionCount];

        if (!topLevel) {
          options[0] = StringTable.text(243);
        }

        if (optionCount > 1) {
          for (int f = folderIndex; f < options.length; f++) {
            options[f] = folderNames[(f - folderIndex)];
          }
        }

        Image[] icons = new Image[optionCount];

        List folders = UiFactory.buildList(StringTable.text(249),
                                           options, icons, this.commands,
                                           this.commands.backCommand);

        if ((message == 2600) && (this.store.folderCount > 1)) {
          this.commands.allCommand =
            CommandSet.makeCommand(this.commands.allCommand,
              StringTable.text(136), 4, 2);

          folders.addCommand(this.commands.allCommand);
        }

        this.screens.show(folders);
        break;
      }
      // Lists the stored folder paths. When there are none, no screen is shown, but the message is
      // still recorded as the current state.
      case 1016:
      case 1538:
      case 1541: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String[] encodings = this.store.getFolderPaths();
        if (encodings != null) {
          Image[] folderIcons = new Image[encodings.length];

          List encoders = UiFactory.buildList(StringTable.text(255),
            encodings, folderIcons, this.commands, this.commands.backCommand);

          this.screens.show(encoders);
        }break;
      }
      // Storage report: a gauge of messages against the limit, then the storage share, then one
      // gauge for each mail folder, custom folder and the slots baseIndex + 3 and + 2. Each
      // folder's percentage is its slot bytes × 100 / total; for example 40000 of 200000 gives 20.
      case 1017: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        Form storage = new Form(StringTable.text(194));

        long usedStore = UiFactory.usedStorageSize();

        long usedMessages = 0L;

        for (int i = 0; i < SettingsStore.getSlotLongs().length; i++) {
          usedMessages += SettingsStore.getSlotLongs()[i];
        }

        long sumTotal = usedStore + usedMessages;

        int storagePercent = 0;
        if (sumTotal != 0L) {
          storagePercent = (int) (usedMessages * 100L / sumTotal);
        }

        Gauge testGauge = new Gauge(StringTable.text(227), false,
                                    SettingsStore.getMaxMessages(),
          SettingsStore.sumSlotValues());

        testGauge.setLayout(16899);
        storage.append(testGauge);

        StringItem info = new StringItem(null, StringTable.text(325,
          new String[] {
          String.valueOf(SettingsStore.sumSlotValues())}));

        info.setLayout(16899);
        storage.append(info);

        testGauge = new Gauge(StringTable.text(233), false, 100,
                              storagePercent);

        testGauge.setLayout(16899);
        storage.append(testGauge);

        info = new StringItem(null, StringTable.text(330,
          new String[] {
          String.valueOf(storagePercent)}));
        info.setLayout(16899);
        storage.append(info);

        int mailCount = this.store.mailCount;
        for (int i = 0; i < mailCount; i++) {
          int folderIndex = this.store.getMailIndex(i);

          // For mail folders, a total of 0 shows 100%, which avoids division by zero.
          int percent = (sumTotal > 0L) ? (int) (SettingsStore.getSlotLongs()[folderIndex] * 100L / sumTotal) : 100;

          testGauge = new Gauge(FolderListModel.itemName(folderIndex, this.store),
                                false, 100, percent);

          testGauge.setLayout(16899);
          storage.append(testGauge);

          info = new StringItem(null, StringTable.text(322,
            new String[] {
            String.valueOf(SettingsStore.getSlotValues()[folderIndex]),
            String.valueOf(percent)}));

          info.setLayout(16899);
          storage.append(info);
        }

        int customFolderCount = SettingsStore.getCustomFolderCount();

        if (customFolderCount > 0)
        {
          int[] folderOrder = SettingsStore.getFolderOrder();

          for (int i = 0; i < customFolderCount; i++) {
            int percent = 0;

            // In the custom-folder loop, a zero total is replaced by 100 the first time. Folders
            // after that divide by 100, and the two fixed gauges below use that value too.
            if (sumTotal > 0L)
              percent = (int) (SettingsStore.getSlotLongs()[folderOrder[i]] * 100L / sumTotal);
            else {
              sumTotal = 100L;
            }
            testGauge = new Gauge(FolderListModel.itemName(folderOrder[i],
              this.store), false, 100, percent);

            testGauge.setLayout(16899);
            storage.append(testGauge);

            info = new StringItem(null, StringTable.text(322,
              new String[] {
              String.valueOf(SettingsStore.getSlotValues()[folderOrder[i]]),
              String.valueOf(percent)}));

            info.setLayout(16899);
            storage.append(info);
          }

        }

        int percent = (int) ((sumTotal > 0L) ? SettingsStore.getSlotLongs()[(FolderListModel.baseIndex + 3)] * 100L / sumTotal :
                             100L);

        testGauge = new Gauge(FolderListModel.itemName(
            FolderListModel.baseIndex + 3, this.store), false, 100,
                              percent);

        testGauge.setLayout(16899);

        info = new StringItem(null, StringTable.text(322, new String[] {
          String.valueOf(SettingsStore.getSlotValues()[(FolderListModel.baseIndex +
          3)]), String.valueOf(percent)}));

        info.setLayout(16899);

        storage.append(testGauge);
        storage.append(info);

        percent = (int) ((sumTotal > 0L) ? SettingsStore.getSlotLongs()[(FolderListModel.baseIndex + 2)] * 100L / sumTotal :
                         100L);

        testGauge = new Gauge(FolderListModel.itemName(
            FolderListModel.baseIndex + 2, this.store), false, 100,
                              percent);

        testGauge.setLayout(16899);

        info = new StringItem(null, StringTable.text(322, new String[] {
          String.valueOf(SettingsStore.getSlotValues()[(FolderListModel.baseIndex +
          2)]), String.valueOf(percent)}));

        info.setLayout(16899);

        storage.append(testGauge);
        storage.append(info);

        storage.addCommand(this.commands.backCommand);
        storage.setCommandListener(this.commands);

        this.screens.show(storage);
        System.gc();

        break;
      }
      // Text box for a path. Its OK and Back commands go to the shared listener, which decides the
      // next message.
      case 1300: {
        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        TextBox path = UiFactory.textBox(StringTable.text(342), "", 100,
                                         65536);

        path.addCommand(this.commands.okCommand);
        path.addCommand(this.commands.backCommand);
        path.setCommandListener(this.commands);

        this.screens.show(path);
        break;
      }
      // Yes/No form with text 338. It is the screen that case 12 shows when the connection asks
      // for this confirmation.
      case 1301: {
        this.commands.yesCommand =
          CommandSet.makeCommand(this.commands.yesCommand,
            StringTable.text(375), 4, 0);

        this.commands.noCommand =
          CommandSet.makeCommand(this.commands.noCommand,
            StringTable.text(370), 2, 0);

        Form confirmForm = UiFactory.buildForm("\n",
          StringTable.text(338), this.commands, this.commands.yesCommand,
          this.commands.noCommand);

        this.screens.show(confirmForm);
        break;
      }
      case 1302: {
        this.commands.yesCommand =
          CommandSet.makeCommand(this.commands.yesCommand,
            StringTable.text(375), 4, 0);

        this.commands.noCommand =
          CommandSet.makeCommand(this.commands.noCommand,
            StringTable.text(370), 2, 0);

        Form confirmForm = UiFactory.buildForm("\n",
          StringTable.text(337), this.commands, this.commands.yesCommand,
          this.commands.noCommand);

        this.screens.show(confirmForm);
        break;
      }
      // Lists the three fixed slots baseIndex + 0 to + 2 with their names and summaries. The base
      // mark, folder and document are dropped first, so nothing from an earlier folder carries
      // over.
      case 1500: {
        resetStackBase();
        this.folder = null;
        this.document = null;

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.commands.selectCommand =
          CommandSet.makeCommand(this.commands.selectCommand,
            StringTable.text(373), 4, 0);

        Font[] font = {
          Font.getFont(0, 0, 0),
          Font.getFont(0, 0, 8)};

        FileListForm list = new FileListForm(StringTable.text(207), this.screens, 3);

        list.append(new FileItem(new String[] {
                                 FolderListModel.itemName(
                                 FolderListModel.baseIndex + 0, this.store),
                                 FolderListModel.itemSummary(
                                 FolderListModel.baseIndex + 0, this.store)},
                                 font,
                                 UiFactory.icon(6),
          this, list, FolderListModel.baseIndex + 0, this.commands.selectCommand,
          false));

        list.append(new FileItem(new String[] {
                                 FolderListModel.itemName(
                                 FolderListModel.baseIndex + 1, this.store),
                                 FolderListModel.itemSummary(
                                 FolderListModel.baseIndex + 1, this.store)},
                                 font,
                                 UiFactory.icon(4),
          this, list, FolderListModel.baseIndex + 1,
          this.commands.selectCommand, false));

        list.append(new FileItem(new String[] {
                                 FolderListModel.itemName(
                                 FolderListModel.baseIndex + 2, this.store),
                                 FolderListModel.itemSummary(
                                 FolderListModel.baseIndex + 2, this.store)},
                                 font,
                                 UiFactory.icon(7),
          this, list, FolderListModel.baseIndex + 2,
          this.commands.selectCommand, false));

        list.addCommand(this.commands.backCommand);
        list.setCommandListener(this.commands);

        this.screens.show(list);
        break;
      }
      // Folder list: one row per mail folder (row index i), the custom folders in stored order as
      // reorderable rows, and slot baseIndex + 3 last. Mail rows whose id is not linked to a
      // folder get the extra item command.
      case 1501: {
        resetStackBase();
        this.folder = null;

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.commands.selectCommand =
          CommandSet.makeCommand(this.commands.selectCommand,
            StringTable.text(373), 4, 0);

        this.commands.itemCommand =
          CommandSet.makeCommand(this.commands.itemCommand,
            StringTable.text(135), 4, 4);

        Font[] font = {
          Font.getFont(0, 0, 0),
          Font.getFont(0, 0, 8)};

        FileListForm inbox = new FileListForm(StringTable.text(198),
                                              this.screens, 3);

        int mailCount = this.store.mailCount;
        for (int i = 0; i < mailCount; i++) {
          int folderIndex = this.store.getMailIndex(i);

          FileItem mailItem = new FileItem(new String[] {
                                           FolderListModel.itemName(
            folderIndex, this.store),
                                           FolderListModel.itemSummary(
            folderIndex, this.store)}, font,
            UiFactory.icon(3), this, inbox, i,
            this.commands.selectCommand, true);

          long mailId = this.store.getMailId(i);

          if (!this.store.isMailInFolder(mailId)) {
            mailItem.addCommand(this.commands.itemCommand);
          }
          inbox.append(mailItem);
        }

        int customFolderCount = SettingsStore.getCustomFolderCount();

        if (customFolderCount > 0)
        {
          int[] folderOrder = SettingsStore.getFolderOrder();

          for (int i = 0; i < customFolderCount; i++) {
            String[] text = {
              FolderListModel.itemName(folderOrder[i], this.store),
              FolderListModel.itemSummary(folderOrder[i], this.store)};

            Image icon = UiFactory.icon(10);
            inbox.append(new ReorderItem(text, font, icon, this,
              inbox, folderOrder[i], this.commands.selectCommand));
          }

        }

        inbox.append(new FileItem(new String[] {
                                  FolderListModel.itemName(
                                  FolderListModel.baseIndex + 3, this.store),
                                  FolderListModel.itemSummary(
                                  FolderListModel.baseIndex + 3, this.store)},
                                  font,
                                  UiFactory.icon(9),
          this, inbox, FolderListModel.baseIndex + 3,
          this.commands.selectCommand, false));

        inbox.addCommand(this.commands.backCommand);
        inbox.setCommandListener(this.commands);

        // A positive focusIndex focuses that row once and is then set to -1, so later visits open
        // at the top.
        if (this.focusIndex > 0) {
          Item focusReset = inbox.get(this.focusIndex);
          this.screens.show(focusReset);
          this.focusIndex = -1;
          break;
        }

        this.screens.show(inbox);
        break;
      }
      // Folder picker whose title depends on the message. When there are no folders, restore is
      // set true so that pushState only replaces currentState without saving the old one, and an
      // info alert is shown over the current screen.
      case 1502:
      case 1503:
      case 2028:
      case 2030: {
        String[] folderNames = this.store.getFolderNames();
        if ((folderNames != null) && (folderNames.length > 0)) {
          this.commands.backCommand = CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

          Image[] folderIcons = new Image[folderNames.length];

          int titleId = 250;

          if (message == 2030)
            titleId = 253;
          else if (message == 1502)
            titleId = 266;
          else if (message == 1503) {
            titleId = 265;
          }
          List folderList = UiFactory.buildList(StringTable.text(titleId),
            folderNames, folderIcons, this.commands, this.commands.backCommand);

          this.screens.show(folderList);
          break;
        }

        restore = true;

        Displayable source = this.screens.display.getCurrent();

        Alert empty = UiFactory.infoAlert(StringTable.text(47), 3000);
        this.screens.showAlertOver(empty, source);
        break;
      }
      // Detail view of the document, loaded from payload[0] when none is open. A load failure
      // drops the document, marks the message as in place so no state is recorded, and shows the
      // error. Otherwise the step lasts at least one second before the form is shown.
      case 1504: {
        long elapsed = System.currentTimeMillis();

        Displayable source = this.screens.display.getCurrent();
        this.screens.showStatus(StringTable.text(26));
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        Integer folderIndex = (Integer) payload[0];

        if (this.document == null) {
          this.document = new Document(folderIndex.intValue(), -1);
          try {
            this.document.load();
          }
          catch (Exception e) {
            e.printStackTrace();
            this.document = null;
            isValid = true;
            this.screens.showAlertOver(UiFactory.errorAlert(e.toString(), -2), source);
            break;
          }
        }

        Form viewForm = this.document.buildDetail((CommandListener) this.commands,
                                                  this.commands.backCommand);

        elapsed = System.currentTimeMillis() - elapsed;

        if (elapsed < 1000L) {
          try {
            Thread.sleep(1000L - elapsed);
          }
          catch (Exception ee) {
          }
        }

        this.screens.show(viewForm);
        break;
      }
      case 1506: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        Alert confirm = UiFactory.confirmAlert(StringTable.text(17), this.commands,
                                   this.commands.okCommand, this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      // Deletes the focused item in place. When it arrives through the queue, handleEvent then
      // queues Back (3).
      case 1507:
        this.folder.deleteFocused();

        isValid = true;

        break;
      // Pushes its own state by hand and sets isValid, so the push at the end is skipped. The
      // progress form with Stop stays up while the folder changes mode, clears its checks and
      // redraws. When queued, handleEvent then queues Back, which pops this entry.
      case 1508:
        this.stateStack.push(new Integer(this.currentState));
        this.currentState = 1508;

        isValid = true;
        this.commands.reset();

        this.commands.stopCommand =
          CommandSet.makeCommand(this.commands.stopCommand,
            StringTable.text(170), 2, 0);

        this.formOpen = true;

        this.progressForm = new Form("\n");

        this.progressGauge = new Gauge((String) payload[0], false, 1, 0);

        this.progressForm.append(this.progressGauge);
        this.progressForm.addCommand(this.commands.stopCommand);
        this.progressForm.setCommandListener(this.commands);

        this.screens.show(this.progressForm);

        this.folder.setMode(16, 4104);

        this.folder.checkAll(false);

        this.folder.clearListItem(3);

        this.folder.showPage(this.screens, -1);

        this.progressForm = null;
        break;
      // Same pattern as 1508, with folder mode arguments 8 and 16. When queued, the follow-up Back
      // pops the pushed entry.
      case 1510:
        this.stateStack.push(new Integer(this.currentState));
        this.currentState = 1510;

        isValid = true;
        this.commands.reset();

        this.commands.stopCommand =
          CommandSet.makeCommand(this.commands.stopCommand,
            StringTable.text(170), 2, 0);

        this.formOpen = true;

        this.progressForm = new Form("\n");

        this.progressGauge = new Gauge((String) payload[0], false, 1, 0);

        this.progressForm.append(this.progressGauge);
        this.progressForm.addCommand(this.commands.stopCommand);
        this.progressForm.setCommandListener(this.commands);

        this.screens.show(this.progressForm);

        this.folder.setMode(8, 16);

        this.folder.checkAll(false);

        this.folder.clearListItem(3);

        this.folder.showPage(this.screens, -1);

        this.progressForm = null;
        break;
      // Lists the folders the open folder can move items to, in the order moveTargets returns
      // them.
      case 1511:
      case 1531: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        List mailList = new List(StringTable.text(257), 3);

        int[] mapping = this.folder.moveTargets(this.store);
        for (int i = 0; i < mapping.length; i++) {
          mailList.append(FolderListModel.itemName(mapping[i], this.store),
                          null);
        }

        mailList.addCommand(this.commands.backCommand);
        mailList.setCommandListener(this.commands);

        this.screens.show(mailList);
        break;
      }
      // Moves the selected items to the folder index in payload[0] behind a gauge naming count and
      // target. When queued, handleEvent queues Back with count 2; for example, with picker 1511
      // opened from folder 1530, it pops 1511 and 1530 and shows 1530 again.
      case 1512: {
        this.stateStack.push(new Integer(this.currentState));
        this.currentState = 1512;

        isValid = true;
        this.commands.reset();

        this.commands.stopCommand =
          CommandSet.makeCommand(this.commands.stopCommand,
            StringTable.text(170), 2, 0);

        this.formOpen = true;

        this.progressForm = new Form("\n");

        int targetFolderIndex = ((Integer) payload[0]).intValue();

        this.progressGauge = new Gauge(StringTable.text(225,
          new String[] {
          String.valueOf(this.folder.selectedCount),
          FolderListModel.itemName(targetFolderIndex,
                                   this.store)}), false, 1, 0);

        this.progressForm.append(this.progressGauge);
        this.progressForm.addCommand(this.commands.stopCommand);
        this.progressForm.setCommandListener(this.commands);

        this.screens.show(this.progressForm);

        this.folder.moveSelectedTo(targetFolderIndex);

        this.folder.checkAll(false);

        this.folder.clearListItem(3);

        this.progressForm = null;

        break;
      }
      // Confirmation naming the selected count and the open folder.
      case 1513: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        Alert confirm = UiFactory.confirmAlert(StringTable.text(15,
          new String[] {
          String.valueOf(this.folder.selectedCount),
          FolderListModel.itemName(this.folder.folderIndex,
                                   this.store)}), this.commands,
                                   this.commands.okCommand, this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      // Deletes the selected items behind a progress form. When queued, the follow-up Back pops
      // two entries, so the picker or confirmation before it is skipped as well.
      case 1514:
        this.stateStack.push(new Integer(this.currentState));
        this.currentState = 1514;

        isValid = true;
        this.commands.reset();

        this.commands.stopCommand =
          CommandSet.makeCommand(this.commands.stopCommand,
            StringTable.text(170), 2, 0);

        this.formOpen = true;

        this.progressForm = new Form("\n");

        this.progressGauge = new Gauge((String) payload[0], false, 1, 0);

        this.progressForm.append(this.progressGauge);
        this.progressForm.addCommand(this.commands.stopCommand);
        this.progressForm.setCommandListener(this.commands);

        this.screens.show(this.progressForm);

        this.folder.deleteSelected();

        this.folder.checkAll(false);

        this.folder.clearListItem(3);

        this.progressForm = null;
        break;
      // Opens the focused message of the folder list, reloading the document when it belongs to
      // another item. When flag 8 is set, flags 8 and 4096 are cleared and 16 added, the item is
      // re-added with fresh commands, and the folder's slot counter is lowered by one and saved.
      case 1515:
        this.listController = null;

        this.defaultController = null;
        if (this.folder != null) {
          this.commands.backCommand =
            CommandSet.makeCommand(this.commands.backCommand,
              StringTable.text(367), 2, 0);

          this.screens.showStatus(StringTable.text(55));

          int itemIndex = this.folder.listScreen.selectedIndex;

          MessageItem item = (MessageItem) this.folder.listScreen.get(
            itemIndex);
          try
          {
            if ((this.document == null) || ((this.document != null) &&
              (item.itemId != this.document.folderId))) {
              this.document = new Document(item.itemId, -1);

              this.document.load();
            }

            Form edit = this.document.openForm(this.folder.folderIndex,
                                               this, this.commands.backCommand);

            if (item.hasFlag(8)) {
              item.clearFlags(8);
              item.clearFlags(4096);
              item.addFlags(16);

              this.folder.addItem(item);

              item.removeCommands();

              item.addCommands();

              this.store.addToSlotCounter(this.folder.folderIndex, -1);
              this.store.save(false, false);
            }

            this.screens.show(edit);
          } catch (Exception e) {
            e.printStackTrace();
          }

        }

        break;
      // Opens the folder in payload[0] when none is loaded. A StorageException with CODE_NOT_FOUND
      // shows text 293, and any other exception type shows its message; a StorageException with
      // another code shows nothing and the screen is still built. With a folder already loaded,
      // its checks are cleared and the page is redrawn.
      case 1530:
        this.listController = null;
        this.defaultController = null;
        this.document = null;
        System.gc();
        if (this.folder == null) {
          Integer folderIndex = (Integer) payload[0];

          this.screens.showStatus(FolderListModel.itemDescription(
            folderIndex.intValue(), this.store));
          Alert failure = null;

          this.commands.backCommand =
            CommandSet.makeCommand(this.commands.backCommand,
              StringTable.text(367), 2, 0);

          this.folder = new FolderListModel(folderIndex.intValue(), this.store);
          try
          {
            this.folder.reload();

          }
          catch (Exception e)
          {
            if ((e instanceof StorageException)) {
              StorageException se = (StorageException) e;
              if (se.errorCode == StorageException.CODE_NOT_FOUND)
                failure = UiFactory.errorAlert(StringTable.text(293), -2);
            } else {
              failure = UiFactory.errorAlert(e.getMessage(), -2);
            }
          }

          if (failure != null) {
            Displayable source = this.screens.display.getCurrent();
            this.screens.showAlertOver(failure, source);
            break;
          }

          Displayable screen = this.folder.createScreen(this, this.screens,
            this.commands, this.commands.backCommand, 3);

          this.screens.show(screen);
          break;
        }

        this.document = null;
        this.folder.checkAll(false);

        this.folder.showPage(this.screens, -1);
        break;
      // Moves the focused item to the folder index in payload[0]. When queued, it is followed by
      // Back.
      case 1532:
        this.folder.moveFocusedTo(((Integer) payload[0]).intValue());

        isValid = true;

        break;
      // Name box filled with the current folder name. The index is kept in editIndex for the OK
      // handler.
      case 1533: {
        Integer folderIndex = (Integer) payload[0];

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.editIndex = folderIndex.intValue();

        String folderName = SettingsStore.getFolderName(this.editIndex);

        TextBox nameBox = UiFactory.textBox(StringTable.text(339),
                                            folderName, 50, 0);

        nameBox.addCommand(this.commands.okCommand);
        nameBox.addCommand(this.commands.backCommand);
        nameBox.setCommandListener(this.commands);

        this.screens.show(nameBox);

        break;
      }
      // Encoding list, preselecting the document's field 1 when it is non-empty and null
      // otherwise, as indexOfEncoding decides.
      case 1534: {
        String activeMailbox = null;
        if (this.document != null) {
          String encoding = this.document.textField(1);
          activeMailbox = ((encoding != null) && (encoding.length() > 0)) ? encoding : null;
        }
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String[] encoders = this.store.getEncodingDisplayNames();

        List encoderList = UiFactory.buildList(StringTable.text(258),
          encoders, new Image[encoders.length], this.commands,
          this.commands.backCommand);
        encoderList.setSelectedIndex(
          this.store.indexOfEncoding(activeMailbox), true);

        this.screens.show(encoderList);

        break;
      }
      // Preselects field 3, or field 1 when field 3 is empty. A value equal to the output
      // encoding, ignoring case, is treated as null.
      case 1535: {
        String activeMailbox = null;
        String activeField;
        if ((this.document != null) &&
            (activeMailbox = ((activeField = this.document.textField(3)) != null &&
              activeField.length() > 0) ? activeField : this.document.textField(1))
              .equalsIgnoreCase(SettingsStore.outputEncoding)) {
          activeMailbox = null;
        }
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String[] encoders = this.store.getEncodingDisplayNames();

        List encoderList = UiFactory.buildList(StringTable.text(258),
          encoders, new Image[encoders.length], this.commands,
          this.commands.backCommand);
        encoderList.setSelectedIndex(
          this.store.indexOfEncoding(activeMailbox), true);

        this.screens.show(encoderList);

        break;
      }
      case 1536:
      case 1537: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        List encoderList = UiFactory.buildList(StringTable.text(263),
                                          new String[] {
                                          StringTable.text(281),
                                          StringTable.text(244)},
                                          new Image[2], this.commands,
                                          this.commands.backCommand);

        this.screens.show(encoderList);

        break;
      }
      case 1539: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        TextBox textBox = new TextBox(StringTable.text(340), "", 128, 1);

        textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        textBox.addCommand(this.commands.backCommand);
        textBox.addCommand(this.commands.okCommand);
        textBox.setCommandListener(this.commands);

        this.screens.show(textBox);
        break;
      }
      case 1540:
      case 1614: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String[] boxOptions = {
          StringTable.text(287),
          StringTable.text(286)};

        List encoderList = UiFactory.buildList(StringTable.text(264),
                                          boxOptions, new Image[boxOptions.length],
          this.commands, this.commands.backCommand);

        this.screens.show(encoderList);

        break;
      }
      case 1542: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        Alert confirm = UiFactory.confirmAlert(StringTable.text(13,
          new String[] {
          this.account.name}), this.commands, this.commands.okCommand,
          this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      // Confirmation for the mail folder at list row selectedIndex, showing its slot count and
      // name.
      case 1543: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        int selected = this.store.getMailIndex(this.selectedIndex);

        String name = this.store.getMailNameAt(selected);
        int idx = SettingsStore.getSlotValues()[selected];
        Alert confirm = UiFactory.confirmAlert(StringTable.text(15,
          new String[] {String.valueOf(idx), name}), this.commands, this.commands.okCommand,
                                   this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      case 1609: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        Alert confirm = UiFactory.confirmAlert(StringTable.text(78), this.commands,
                                   this.commands.okCommand, this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      case 1610: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);
        List msgBody = this.document.buildList(this.commands,
                                                 this.commands.backCommand);

        this.screens.show(msgBody);
        break;
      }
      // The attachment's base name is trimmed and stored on the document before the box opens, so
      // the box starts with that name.
      case 1615: {
        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        String fileName = UiFactory.trimName(UiFactory.baseName(
          this.document.attachmentPath(this.document.selected)));

        this.document.setName(fileName);

        TextBox nameEdit = UiFactory.textBox(StringTable.text(341),
                                             fileName, 50,
                                             0);

        nameEdit.addCommand(this.commands.okCommand);
        nameEdit.addCommand(this.commands.backCommand);
        nameEdit.setCommandListener(this.commands);

        this.screens.show(nameEdit);
        break;
      }
      // Shows the five-option list for the current account under the Alert passed in payload[0].
      case 2602: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        List authSelector = UiFactory.buildList(this.account.name,
          new String[] {
          StringTable.text(279),
          StringTable.text(272),
          StringTable.text(284),
          StringTable.text(271),
          StringTable.text(283)}, new Image[5],
            this.commands, this.commands.backCommand);

        this.screens.showAlertOver(payloadAlert, authSelector);
        break;
      }
      case 2613: {
        this.commands.cancelCommand = CommandSet.makeCommand(this.commands.cancelCommand,
                                                   StringTable.text(368), 2,
                                                   0);

        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        Alert confirm = UiFactory.confirmAlert(StringTable.text(33), this.commands,
                                   this.commands.okCommand, this.commands.cancelCommand);

        this.screens.showAlert(confirm);
        break;
      }
      // Lists unfiled mail names. With none, restore is set so no state is saved, and an alert is
      // shown before home is queued.
      case 2614: {
        String[] folders = this.store.getUnfiledMailNames();
        if (folders != null) {
          this.commands.backCommand =
            CommandSet.makeCommand(this.commands.backCommand,
              StringTable.text(367), 2, 0);

          Image[] inboxIcons = new Image[folders.length];
          List mailScreen = UiFactory.buildList(StringTable.text(256),
            folders, inboxIcons, this.commands, this.commands.backCommand);

          this.screens.show(mailScreen); break;
        }

        restore = true;

        Alert empty = UiFactory.infoAlert(StringTable.text(47), 3000);
        this.screens.flashAlert(empty);

        enqueue(1000, null);

        break;
      }
      // Error page. The assignment inside the condition first gives errorText the
      // ProtocolException's message field. If that field is non-empty the test fails and it is
      // kept; if it is null or empty, getMessage() is used. Without a client or a
      // ProtocolException, the text stays "".
      case 2701:
      case 2705:
      case 2708:
      case 2709:
      case 2710: {
        this.commands.backCommand =
          CommandSet.makeCommand(this.commands.backCommand,
            StringTable.text(367), 2, 0);

        Form errorForm = new Form("\n");

        String errorText = "";

        Exception errorSource;
        if ((this.protocolClient != null) &&
            ((errorSource = this.protocolClient.error) != null) &&
            (errorSource instanceof ProtocolException) &&
            (((errorText = ((ProtocolException) errorSource).message) == null) ||
             ((errorText != null) && (errorText.length() == 0)))) {
          errorText = errorSource.getMessage();
        }
        errorForm.append(new StringItem(null, errorText));

        errorForm.addCommand(this.commands.backCommand);
        errorForm.setCommandListener(this.commands);

        this.screens.show(errorForm);
        break;
      }
      // OK/Close alert with text 9. Its listener is set again after confirmAlert returns.
      case 2707: {
        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        this.commands.closeCommand =
          CommandSet.makeCommand(this.commands.closeCommand,
            StringTable.text(153), 4, 0);

        Alert onServer = UiFactory.confirmAlert(StringTable.text(9),
                                                this.commands, this.commands.okCommand,
                                                this.commands.closeCommand);

        onServer.setCommandListener(this.commands);

        this.screens.showAlert(onServer);
        break;
      }
      case 2801: {
        this.commands.okCommand = CommandSet.makeCommand(this.commands.okCommand,
                                                 StringTable.text(371), 4, 0);

        this.commands.closeCommand =
          CommandSet.makeCommand(this.commands.closeCommand,
            StringTable.text(153), 4, 0);

        Alert fatalError = UiFactory.confirmAlert(StringTable.text(4),
          this.commands, this.commands.okCommand, this.commands.closeCommand);

        fatalError.setCommandListener(this.commands);

        this.screens.showAlert(fatalError);
        break;
      }
      // Yes/No form with text 331.
      case 2802: {
        this.commands.yesCommand =
          CommandSet.makeCommand(this.commands.yesCommand,
            StringTable.text(375), 4, 0);

        this.commands.noCommand =
          CommandSet.makeCommand(this.commands.noCommand,
            StringTable.text(370), 2, 0);

        Form roamingForm = UiFactory.buildForm("\n",
          StringTable.text(331), this.commands, this.commands.yesCommand,
          this.commands.noCommand);

        this.screens.show(roamingForm);
        break;
      }
      default:
        // Wizard messages. A new handler is made only by 2000 and 2018 (new account), 2019 and
        // 2024 (account in payload[0]) and 2027 (new account). Other codes need a handler that
        // already exists. The handler's answer decides whether the message is recorded as a state.
        if (((message >= 2000) && (message <= 2016)) ||
          ((message >= 2018) && (message <= 2027)) ||
          (message == 2029)) {
          if (this.accountHandler == null) {
            if ((message == 2000) || (message == 2018))
              this.accountHandler = new WizardFormHandler(new Account(),
                this);
            else if (message == 2019)
              this.accountHandler = new WizardFormHandler((Account) payload[0],
                this);
            else if ((message == 2024) && (this.accountHandler == null))
              this.accountHandler = new WizardFormHandler((Account) payload[0],
                this);
            else if ((message == 2027) && (this.accountHandler == null)) {
              this.accountHandler = new WizardFormHandler(new Account(), this);
            }
          }
          isValid = this.accountHandler.showScreen(message, payload);
        }
        else if ((message >= 2603) && (message <= 2612)) {
          if (this.accountHandler == null) {
            this.accountHandler = new WizardFormHandler(this.account, this);
          }
          isValid = this.accountHandler.showScreen(message, payload);
        }
        else if ((message >= 2500) && (message <= 2503)) {
          if (this.serviceController == null) {
            this.serviceController = new MenuScreens(this, this.commands,
                                                     this.screens, this.store);
          }
          isValid = this.serviceController.showScreen(message);
        }
        else if ((message >= 1600) && (message <= 1610) ||
                 (message == 18)) {
          if (this.listController == null) {
            if (this.document == null) {
              this.document = new Document(this.account);
              this.selectedItem = null;
            }

            if (this.account == null) {
              try {
                MessageItem item = (MessageItem) this.folder.elementAt(this.folder.getSelectionIndex());

                this.account = Account.findById((int) item.size);
              } catch (Exception e) {
                e.printStackTrace(); } }

            this.listController = new MessageForm(this, this.document,
              this.selectedItem);

            if (payload != null) {
              Integer mode = (Integer) payload[0];
              this.listController.mode = mode.intValue();
            }
          }
          isValid = this.listController.handleCommand(message, restore,
            payload);
        }
        else if ((message >= 6000) && (message <= 6016))
        {
          isValid = this.protocolClient.showDialog(message, payload);
        }
        else if ((message == 1611) || (message == 1612)) {
          if (this.defaultController == null) {
            this.defaultController = new FileBrowser(this, (byte) 2);
          }
          isValid = this.defaultController.handleCommand(message);
        }
        break;
      }

      // Messages of 1000 and above that did not act in place become the current state. Codes below
      // 1000 are never recorded.
      if ((message >= 1000) && (!isValid))
      {
        pushState(message, restore);
      }

      if (message == 1000)
        clearStack();
    }
    catch (Error e)
    {
      e.printStackTrace();
    }

    // Runs after each level of nested handleMessage calls. It is skipped when an Exception leaves
    // the method.
    this.commands.reset();
  }

  /**
   * Follow-up that run calls after each queued message with the same code and payload. Event 11
   * turns a failure into a dialog, alert or return. Move and delete codes queue Back. Messages
   * sent through post never reach here.
   */
  private void handleEvent(int event, Object[] payload) {
    switch (event) {
    case 11:
      try {
        if (this.protocolClient != null)
          this.protocolClient.finishStep();
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      // A payload that is not a ProtocolException is wrapped in one, so that every exception
      // carries a code and a message for the switch below.
      if ((payload != null) && (payload.length > 0))
      {
        ProtocolException error = null;
        if ((payload[0] instanceof ProtocolException))
          error = (ProtocolException) payload[0];
        else if ((payload[0] instanceof Exception)) {
          error = new ProtocolException((Exception) payload[0]);
        }
        int errorCode = error.code;
        String errorMessage = error.message;
        // Codes 1, 20, 21, 33 and 37 to 39 open dialog 6007. Code 4 opens alert 2801, 24 opens
        // 6009, and 28 and 29 open 6010. The three dialog groups first keep the error on the
        // client for the screen to read.
        switch (errorCode) {
        case 1:
        case 20:
        case 21:
        case 33:
        case 37:
        case 38:
        case 39:
          this.protocolClient.error = error;
          enqueue(6007, null);
          break;
        case 4:
          this.protocolClient.error = error;
          enqueue(2801, null);
          break;
        // These codes show an error alert and then return to the marked state.
        case 6:
        case 7:
        case 8:
        case 10:
        case 11: {
          Alert failure = UiFactory.errorAlert(errorMessage, -2);
          this.screens.flashAlert(failure);
          returnToPrevious();
          break;
        }
        // These codes return to the marked state without showing anything.
        case 16:
        case 17:
        case 40:
          returnToPrevious();
          break;
        case 18:
        case 22:
        case 26:
        case 31:
        case 34:
        case 35:
        case 36: {
          Alert warning = UiFactory.infoAlert(errorMessage, 3000);
          this.screens.flashAlert(warning);
          returnToPrevious();
          break;
        }
        case 24:
          this.protocolClient.error = error;
          enqueue(6009, null);
          break;
        // Code 25 shows a warning. In mode 5 it then goes on to connect step 12 with action 36
        // after marking the return point; other modes return.
        case 25: {
          Alert warning = UiFactory.infoAlert(errorMessage, 3000);
          this.screens.flashAlert(warning);
          if (this.protocolClient.mode == 5) {
            markStackBase();
            handleMessage(12, false,
                          new Object[] {
                          new Integer(36)});
            break;
          }
          returnToPrevious();
          break;
        }
        case 28:
        case 29:
          this.protocolClient.error = error;
          enqueue(6010, payload);
          break;
        // Code 30 asks for a path in text box 1300 instead of returning.
        case 30:
          enqueue(1300, null);
          break;
        default:
          break;
        }
      } else {
        returnToPrevious();
      }

      System.gc();
      break;
    // After these in-place folder actions, one Back is queued so the screen left before them is
    // shown again.
    case 1507:
    case 1508:
    case 1510:
    case 1532:
      enqueue(3, null);
      return;
    // After a move or delete, two states are popped so the picker or confirmation in front is
    // skipped too.
    case 1512:
    case 1514:
      enqueue(3, new Object[] {new Integer(2)});
      return;
    default:
      break;
    }
  }

  /**
   * Worker loop. It takes one record from the front of the queue when at least the three header
   * elements are present, then calls handleMessage and handleEvent. Errors are printed and the
   * loop goes on; with an empty queue it waits on this object.
   */
  public final void run()
  {
    this.running = true;
    while (this.running) {
      try {
        if ((this.messageQueue != null) && (this.messageQueue.size() > 2))
        {
          Integer boxId = (Integer) this.messageQueue.elementAt(0);
          this.messageQueue.removeElementAt(0);
          int message = boxId.intValue();
          Boolean boxUsed = (Boolean) this.messageQueue.elementAt(0);

          boolean restore = boxUsed.booleanValue();

          this.messageQueue.removeElementAt(0);

          Integer boxSize = (Integer) this.messageQueue.elementAt(0);
          this.messageQueue.removeElementAt(0);

          int argCount = boxSize.intValue();
          Object[] payload = null;
          if (argCount > 0) {
            payload = new Object[argCount];
            for (int i = 0; i < argCount; i++) {
              payload[i] = this.messageQueue.elementAt(0);

              this.messageQueue.removeElementAt(0);
            }
          }
          // handleEvent runs only after handleMessage returns normally. An Exception skips it and
          // is printed by the outer catch.
          try
          {
            handleMessage(message, restore, payload);
            handleEvent(message, payload);
          } catch (Error e) {
            e.printStackTrace();
          }
          continue;
        }

        // waiting is set inside the lock before the size is checked, so a record added before the
        // check is taken without waiting. A record added after it finds waiting set and notifies.
        synchronized (this) {
          this.waiting = true;
          try {
            if (this.messageQueue.size() <= 2)
              wait();
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        this.waiting = false;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Once shutdown has cleared running, the worker releases the stack, the queue, the screens and
    // the account.
    this.stateStack.removeAllElements();
    this.stateStack = null;

    this.messageQueue.removeAllElements();
    this.messageQueue = null;

    this.screens = null;
    this.account = null;

    System.gc();
  }
}
