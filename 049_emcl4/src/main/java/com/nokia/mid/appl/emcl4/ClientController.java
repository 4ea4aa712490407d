/*
 * Drives the application's screens and network work through numeric commands. enqueue appends each
 * command to a shared vector together with a history flag and its arguments. The worker thread in
 * run takes entries off one at a time and passes each to handleCommand, which builds the matching
 * screen or calls ProtocolClient, then to processMessage, which queues follow-ups such as error
 * routing or a step back. A stack of earlier state codes gives back navigation, and markHistory
 * with returnToMark return to the screen active when a network operation began. cleanStorage
 * tidies record stores, picks the opening screen and starts the worker.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.DisplayConfig;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MessageData;
import com.nokia.mid.appl.emcl4.data.Settings;
import com.nokia.mid.appl.emcl4.gui.ActionMask;
import com.nokia.mid.appl.emcl4.gui.CommandSet;
import com.nokia.mid.appl.emcl4.gui.FolderRow;
import com.nokia.mid.appl.emcl4.gui.ListRow;
import com.nokia.mid.appl.emcl4.gui.MessageEditor;
import com.nokia.mid.appl.emcl4.gui.MessageListView;
import com.nokia.mid.appl.emcl4.gui.ScreenController;
import com.nokia.mid.appl.emcl4.gui.SettingsScreen;
import com.nokia.mid.appl.emcl4.protocol.ProtocolClient;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;
import com.nokia.mid.appl.emcl4.storage.RecordStoreException;
import com.nokia.mid.appl.emcl4.storage.RecordStoreHandle;
import com.nokia.mid.appl.emcl4.storage.RecordStores;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable so that startWorker can run this instance's queue loop on its own thread;
 * ScreenController, MessageEditor, ProtocolClient, CommandSet and the list rows are all
 * constructed with a reference to it.
 */
public final class ClientController implements Runnable
{
  /**
   * Code of the command whose screen is current; pushState moves the old value onto history before
   * replacing it, and returnToMark or a back step re-runs a stored value.
   */
  public int state = 0;
  /**
   * Used to reach the Display and, in command 19, to pass a URL to the platform.
   */
  private MIDlet midlet;
  public Navigator display;
  public CommandFactory commands;
  /**
   * Persistent configuration used throughout: folder order and counts, accounts, block and allow
   * lists; shutdown sets it to null.
   */
  public DisplayConfig store;
  /**
   * Account the current network or compose operation works for; commands 10, 13, 14 and 26 replace
   * it with the account whose index is stored on the message entry, and ProtocolClient receives it
   * before each start.
   */
  public Settings account;
  /**
   * Account setup controller; built lazily in the default branch for the 2000–2027 and 2603–2612
   * ranges, and dropped by commands 1000, 1004 and 2600.
   */
  public ScreenController session;
  /**
   * Built on first use for commands 2500–2503 and dropped by the home screen.
   */
  public SettingsScreen lookupScreen;
  /**
   * Compose editor, created for commands 1600–1610 and 18; while it is set, getCurrentScreen
   * returns its command set.
   */
  public MessageEditor editController;
  /**
   * Created on demand by network commands 9, 10, 12, 13, 14 and 17, and kept between commands so
   * the result steps 22, 23, 24 and 34 reach the same instance; command 16 drops it after counting
   * its bytes.
   */
  public ProtocolClient protocolClient;
  /**
   * Folder currently open; set by command 1530 and cleared by 1000, 1500 and 1501, so list
   * commands such as 1507 or 1512 expect a folder to have been opened before.
   */
  public FolderList menu;
  /**
   * Message being viewed or composed; 1504 and 1515 load it on demand, 26 and 27 replace it with
   * the record to edit, and 1000, 1500 and 1530 reset it so the next open reloads.
   */
  public MessageData currentRecord;
  /**
   * Body text read by command 26 and copied into the new record by command 27.
   */
  private String currentText;
  /**
   * Arguments of command 26 kept when no account could be resolved from the entry, so they outlive
   * the record name list shown by 1538.
   */
  public Object[] pendingArgs;
  /**
   * List entry command 26 worked from; handed to a new MessageEditor, and set to null when the
   * editor starts from a blank record.
   */
  private ActionMask currentItem;
  private CommandSet listController;
  /**
   * False until the home screen was shown once; it selects between showing the list itself and
   * home.get(0).
   */
  private boolean started;
  /**
   * Flat vector of entries, each made of a command code, a history flag, an argument count and the
   * arguments; its own monitor guards every access and wakes the worker.
   */
  private Vector queue;
  /**
   * Loop condition of run; set true when the loop starts and cleared by shutdown under the queue
   * lock.
   */
  private boolean running;
  private Thread worker;
  /**
   * True only while the worker blocks in queue.wait, so enqueue and shutdown send a notify only
   * when it is needed.
   */
  private boolean waiting;
  /**
   * Stack of Integer state codes; each recorded command pushes the previous state.
   */
  private Stack history;
  /**
   * -1 when unset; otherwise the history size recorded by markHistory, the depth returnToMark pops
   * back to.
   */
  private int historyMark;
  /**
   * Folder number whose title command 1533 offers for editing.
   */
  public int editIndex;
  /**
   * Set by commands 1508, 1510, 1512 and 1514 while their progress form is up; only clearBusy
   * resets it.
   */
  public boolean busy;
  /**
   * Progress screen of the long folder operations; set to null again when each operation returns.
   */
  private Form progressForm;
  private Gauge progressGauge;
  /**
   * Position into the configured folder order used by command 1543.
   */
  public int selectedIndex = 0;
  /**
   * Code of the network command last started (9, 10, 12, 13, 14 or 17); -1 before the first one.
   */
  public int currentCommand = -1;

  /**
   * Builds the navigator over the MIDlet's Display and a CommandFactory bound to this controller;
   * storage is not loaded and the worker not started here, since cleanStorage does that in its
   * finally block, so commands enqueued earlier wait in the queue.
   */
  public ClientController(MIDlet mid, DisplayConfig store)
  {
    midlet = mid;
    this.store = store;
    started = false;
    display = new Navigator(Display.getDisplay(midlet));
    commands = new CommandFactory(this);
    queue = new Vector();
    history = new Stack();
  }

  /**
   * Returns the settings held by the setup controller, or null when no setup session exists; it
   * does not fall back to the account field.
   */
  public final Settings getAccount()
  {
    if (session != null) return session.settings;
    return null;
  }

  /**
   * An open compose editor takes precedence, so the list controller's set is returned only when no
   * editor exists; both may be null.
   */
  public final CommandSet getCurrentScreen()
  {
    if (editController != null) return editController.commandSet;
    return listController;
  }

  /**
   * Runs the command at once on the calling thread instead of queueing it, with the history flag
   * false; because handleCommand is synchronized and Java monitors are reentrant, network commands
   * can post their result step 22 from inside their own handling.
   */
  public final void post(int cmd, Object[] args)
  {
    handleCommand(cmd, false, args);
  }

  /**
   * Clears the mark, so the next markHistory records a fresh depth and returnToMark falls back to
   * a plain command reset.
   */
  public final void resetHistoryMark()
  {
    historyMark = -1;
  }

  /**
   * Only the first call after a reset records the depth, so a nested operation keeps the outer
   * mark; with three states stacked the mark becomes 3 and stays 3 until reset.
   */
  public final void markHistory()
  {
    if (historyMark == -1) historyMark = history.size();
  }

  /**
   * Adds the protocol client's byte count to the stored total, pops history down to the marked
   * depth and re-runs the state found there with the history flag set, so it is not pushed again.
   * Example: mark 3 with five stacked states pops two and re-runs the entry at index 3, the state
   * current when the mark was set if the next recorded command pushed it there. A depth of zero
   * re-runs the current state. Without a mark only the command set is reset; either way the mark
   * is cleared.
   */
  public final void returnToMark()
  {
    if (historyMark > -1)
    {
      if (protocolClient != null)
      {
        long read = protocolClient.bytesSent();
        store.addBytes(read);
      }
      handleCommand(popHistory(history.size() - historyMark), true, null);
    } else commands.reset();
    resetHistoryMark();
  }

  /**
   * Recreates the stack when run has set it to null on exit, otherwise empties it, and drops the
   * mark, since a mark deeper than an empty stack could not be returned to.
   */
  private void clearHistory()
  {
    if (history == null) history = new Stack();
    else history.removeAllElements();
    resetHistoryMark();
  }

  /**
   * Replays from history only change the current state, so moving back does not grow the stack.
   */
  private void pushState(int cmd, boolean fromHistory)
  {
    if (!fromHistory) history.push(new Integer(state));
    state = cmd;
  }

  /**
   * Returns the last popped value, so a depth of two returns the state two levels down, and a
   * depth of zero pops nothing and returns the current state. The depth must not exceed the stack
   * size, as Stack.pop throws EmptyStackException on an empty stack.
   */
  private int popHistory(int depth)
  {
    int old = 0;
    Integer val = null;
    while (depth-- > 0) val = (Integer) history.pop();
    if (val == null) old = state;
    else old = val.intValue();
    return old;
  }

  /**
   * Clears running under the queue lock and wakes the worker if it is blocked in wait, so its loop
   * ends and it releases history and queue itself; commands and store are released here, so
   * nothing should be posted after this call.
   */
  public final void shutdown()
  {
    commands.dispose();
    commands = null;
    synchronized (queue) { running = false; if (waiting) queue.notify(); }
    store = null;
    System.gc();
  }

  /**
   * Runs on the caller's thread and translates navigation before queueing: 3 becomes the state
   * found by popping params[0] levels, or one when no Integer is given, and 4 pops exactly one;
   * both are marked as from history. With an empty history they are queued unchanged. Example:
   * history [1000, 1501, 1530] and command 3 with {2} pops 1530 and 1501 and queues 1501 flagged,
   * so it is replayed without being pushed.
   */
  public final void enqueue(int cmd, Object[] params)
  {
    boolean fromHistory = false;
    if (cmd == 3 || cmd == 4)
    {
      if (history.size() > 0)
      {
        int count = 1;
        if (cmd != 4 && params != null && params[0] instanceof Integer) count = ((Integer) params[0]).intValue();
        cmd = popHistory(count);
        fromHistory = true;
      }
    }
    // Home resets navigation at once, before the queued command runs, so back steps queued
    // afterwards cannot reach older screens; handleCommand clears the stack again once the home
    // screen is built.
    if (cmd == 1000)
    {
      clearHistory();
      pushState(1000, false);
    }
    synchronized (queue)
    {
      // queue entry: command, history flag, argument count, arguments
      queue.addElement(new Integer(cmd));
      // The flag tells handleCommand not to push the current state again for a replayed screen.
      queue.addElement(new Boolean(fromHistory));
      // The count is stored even when zero, so run knows how many argument elements follow each
      // header.
      int count = params != null ? params.length : 0;
      queue.addElement(new Integer(count));
      for (int i = 0; params != null && i < count; i++) queue.addElement(params[i]);
      // Only a worker blocked in wait needs a notify; a busy worker picks the entry up on its next
      // pass.
      if (waiting) queue.notify();
    }
  }

  /**
   * Its finally block starts the worker, so it is meant to run before any queued command is
   * handled; all handleCommand calls here run on the caller's thread. It walks every record store,
   * repairs or removes entries by name, warns when storage is nearly full and shows the opening
   * screen. A failure in one store is printed and the walk goes on; a failure outside that shows
   * an error alert.
   */
  public final void cleanStorage()
  {
    boolean justStart = false;
    try
    {
      // Captured before the walk; the branch at the end chooses between the first-run question and
      // the normal start on this value.
      boolean wasLoaded = store.isLoaded();
      Vector list = new Vector();
      RecordStores.listStores(list);
      for (int i = 0; i < list.size(); i++)
      {
        String name = (String) list.elementAt(i);
        String id = RecordStores.baseName(name);
        try
        {
          // Names starting with a digit are handled as messages, and the presence of "_idx"
          // decides whether the entry is removed from folder list 0 or rebuilt into it.
          if (Character.isDigit(name.charAt(0)))
          {
            // The message with the parsed id is deleted from folder list 0, and the configuration
            // is saved after each such store.
            if (name.indexOf("_idx") > -1)
            {
              int sid = MessageData.parseId(id);
              FolderList fl = new FolderList(0, store);
              fl.deleteMessage(sid);
              fl.closeStreams();
              store.save(false, false);
              System.gc();
            } else
            {
              // Other digit-named stores are opened by base name and deleted, the handle being
              // closed even if delete fails; the message with the parsed id is then loaded, turned
              // into a list entry and saved into folder list 0.
              RecordStoreHandle handle = RecordStores.open("midlet-rms://" + id);
              try { handle.delete(); }
              finally { RecordStores.close(handle); }
              int sid = MessageData.parseId(id);
              MessageData record = new MessageData(sid, -1);
              record.load();
              record.prepare();
              ActionMask mask = record.toMask();
              FolderList fl = new FolderList(0, store);
              fl.saveItem(mask);
              fl.closeStreams();
              record.release();
              System.gc();
            }
          } else if (name.startsWith("acc"))
          {
            // Names starting with "acc" that contain "_idx" reset the account's name and setting 3
            // to the name derived from the index; a negative parsed index is skipped.
            if (name.indexOf("_idx") > -1)
            {
              int index = Settings.parseIndex(id);
              if (index > -1)
              {
                Settings sett = Settings.forIndex(index);
                sett.setName(Settings.nameOf(index));
                sett.setValue(3, Settings.nameOf(index));
              }
            } else
            {
              // Other "acc" stores deactivate the account and remove it from the configuration,
              // but only when both the parsed index and its configuration entry exist.
              int index = Settings.parseIndex(id);
              int find = store.findAccountIndex(index);
              if (index > -1 && find > -1)
              {
                Settings sett = Settings.forIndex(index);
                sett.activate(this, false);
                store.removeAccount(find);
                store.save(false, false);
              }
            }
          } else if (!name.startsWith("folder"))
          {
            name.startsWith("settings");
          }
        } catch (Exception e) { e.printStackTrace(); }
        // Every listed store, whatever its name, is then opened and cleared; failures here are
        // ignored, and close is reached with null when open threw.
        RecordStoreHandle handle = null;
        try
        {
          handle = RecordStores.open("midlet-rms://" + id);
          handle.clear(true);
        } catch (Exception e) { }
        finally { RecordStores.close(handle); }
        System.gc();
      }
      // First space check: used folder bytes against used plus free. Example: 960 used and 40 free
      // give 96, above 95, so an alert shows 96; with nothing used or free the ratio is taken as
      // 100 and the alert shows too.
      long free = Alerts.freeBytes();
      long used = 0L;
      for (int i = 0; i < DisplayConfig.folderBytes().length; i++) used += DisplayConfig.folderBytes()[i];
      long total = free + used;
      int ratio = (int) (total > 0L ? used * 100L / total : 100L);
      if (ratio > 95)
      {
        String delta = String.valueOf(ratio);
        Alert low = Alerts.infoAlert(Strings.text(73, new String[] { delta }), 3000);
        display.showAlert(low);
      }
      // Second space check compares the used count with the capacity, treating a zero capacity as
      // 100 percent; this alert shows both numbers rather than the percentage.
      ratio = DisplayConfig.capacity() > 0 ? (DisplayConfig.used() * 100) / DisplayConfig.capacity() : 100;
      if (ratio > 95)
      {
        String delta = String.valueOf(DisplayConfig.used());
        String total1 = String.valueOf(DisplayConfig.capacity());
        Alert low = Alerts.infoAlert(Strings.text(40, new String[] { delta, total1 }), 3000);
        display.showAlert(low);
      }
      // Without loaded configuration the question of 1001 is shown. Otherwise the configuration is
      // saved and settings slot 0 loaded: with accountType 0 a valid slot goes to 2019 and an
      // invalid one to 2018; with other types a valid slot missing from the configuration goes to
      // 2023, and anything else to the home screen.
      if (!wasLoaded)
      {
        handleCommand(1001, false, null);
        justStart = true;
      } else
      {
        store.save(false, false);
        Settings sett = new Settings();
        try { sett.load(0, (String) null); }
        catch (Exception e) { e.printStackTrace(); }
        if (store.accountType == 0)
        {
          if (sett.isValid())
          {
            handleCommand(2019, false, new Object[] { sett });
            justStart = true;
          } else
          {
            handleCommand(2018, false, null);
            justStart = true;
          }
        } else
        {
          int index = store.findIndex(sett.getId());
          if (sett.isValid() && index == -1)
          {
            handleCommand(2023, false, new Object[] { sett });
            justStart = true;
          } else
          {
            handleCommand(1000, false, null);
            justStart = true;
          }
        }
      }
    } catch (Exception e)
    {
      Alert error = Alerts.errorAlert(e.toString(), Alert.FOREVER);
      display.show(error);
    } finally
    {
      // justStart is set only after a start command returned, so the home screen is the fallback
      // when the walk or the start command threw.
      if (!justStart)
      {
        try { handleCommand(1000, false, null); }
        catch (Exception e)
        {
          Alert error = Alerts.errorAlert(e.toString(), Alert.FOREVER);
          display.show(error);
        }
      }
      // The worker starts here even after an error.
      startWorker();
    }
  }

  /**
   * Creates a thread over this instance unless the queue loop has already marked itself running.
   */
  private void startWorker()
  {
    if (!running)
    {
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Ignores values above the maximum, a maximum of zero or less, and calls while no progress gauge
   * exists; 3 of 10 sets the gauge range to 10 and its value to 3.
   */
  public final void updateProgress(int value, int max)
  {
    if (value <= max && max > 0 && progressGauge != null)
    {
      progressGauge.setMaxValue(max);
      progressGauge.setValue(value);
    }
  }

  /**
   * Resets the flag that commands 1508, 1510, 1512 and 1514 set.
   */
  public final void clearBusy()
  {
    busy = false;
  }

  /**
   * With a positive count the history is rebuilt as home then folder list, and the folder for the
   * account's address is opened: after the pushState calls the stack holds [1000] with state 1501,
   * and handling 1530 pushes 1501, so back leads to the folder list and then home. A count of zero
   * or less returns to the mark.
   */
  public final void handleResult(int count)
  {
    if (count > 0)
    {
      resetHistoryMark();
      clearHistory();
      pushState(1000, true);
      pushState(1501, false);
      int fidx = store.indexOfAddress(account.address);
      handleCommand(1530, false, new Object[] { new Integer(fidx) });
    } else returnToMark();
  }

  /**
   * Central switch run under the controller's lock, from the worker and directly from post,
   * cleanStorage, returnToMark, handleResult and its own cases. Codes below 1000 are never
   * recorded; codes from 1000 up are pushed unless the case marks them sequential or they are
   * replayed. Errors are printed and the command set reset; an exception leaves before that reset
   * and reaches the caller.
   */
  private synchronized void handleCommand(int cmd, boolean fromHistory, Object[] params)
  {
    try
    {
      Alert alert = null;
      // Non-null params must have at least one element, since params[0] is read here; an Alert in
      // that position is shown ahead of the account menu by 2602.
      if (params != null && params[0] instanceof Alert) alert = (Alert) params[0];
      // true when the command must not be recorded in the history
      boolean sequential = false;
      switch (cmd)
      {
        case 2:
          EMCL4.exit();
          break;
        case 5:
          display.showStatus(Strings.text(24));
          // A load failure is only printed, and the home screen is queued either way.
          try { store.load(this); }
          catch (Exception e) { e.printStackTrace(); }
          enqueue(1000, null);
          break;
        case 6:
          // Paging stays on the same folder screen, so it is marked sequential and history does
          // not grow with each page.
          menu.loadNextPage(display);
          sequential = true;
          break;
        case 7:
          menu.loadPreviousPage(display);
          sequential = true;
          break;
        case 8:
          // Re-shows the folder list as a replay, so the state becomes 1501 without pushing the
          // screen it came from.
          handleCommand(1501, true, params);
          break;
        case 9:
          // Network mode 1 with an optional marker in params[1]: the mark is set first so
          // returnToMark can re-run the screen current now; result step 22 is posted synchronously
          // between start and finish, and any failure is queued as command 11 for processMessage.
          currentCommand = cmd;
          markHistory();
          try
          {
            String marker = null;
            if (params != null && params.length > 1 && params[1] != null) marker = (String) params[1];
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            protocolClient.account = account;
            protocolClient.start(1, new Object[] { null, marker });
            post(22, new Object[] { new Integer(cmd) });
            protocolClient.finish(1, new Object[] { null, marker });
            returnToMark();
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        case 10:
          // Sends the current record in mode 0; the account comes from the index on the record's
          // list entry, and no mark is set here, so returnToMark only resets commands unless an
          // earlier command set one.
          currentCommand = cmd;
          try
          {
            String marker = null;
            if (params != null && params.length > 1 && params[1] != null) marker = (String) params[1];
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            ActionMask mask = currentRecord.toMask();
            account = Settings.forIndex((int) mask.index);
            protocolClient.account = account;
            protocolClient.start(0, new Object[] { mask, marker });
            post(22, new Object[] { new Integer(cmd) });
            protocolClient.finish(0, new Object[] { mask });
            returnToMark();
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        case 12:
          // Mode 4 check: with a positive count the result step is queued rather than posted, so
          // it runs after this command; with none a short alert reporting the count is shown, the
          // connection closed and the marked screen restored.
          currentCommand = cmd;
          try
          {
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            protocolClient.account = account;
            protocolClient.start(4, new Object[] { new Integer(cmd) });
            int count = protocolClient.check(account);
            if (count > 0) enqueue(22, new Object[] { new Integer(cmd) });
            else
            {
              Alert info = Alerts.quickAlert(Strings.text(26, new String[] { String.valueOf(count), String.valueOf(count) }), 1500);
              display.showAlert(info);
              protocolClient.close();
              returnToMark();
            }
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        case 13:
        {
          // Mode 2 over the open folder; the account comes from the entry at the index returned by
          // getVisibleCount, and finish runs right after start without a result step.
          currentCommand = cmd;
          markHistory();
          String marker = null;
          if (params != null && params.length > 1 && params[1] != null) marker = (String) params[1];
          try
          {
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            ActionMask mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
            Settings sett = Settings.forIndex((int) mask.index);
            account = sett;
            protocolClient.account = sett;
            protocolClient.start(2, new Object[] { menu, marker });
            protocolClient.finish(2, new Object[] { new Integer(cmd), menu });
            returnToMark();
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        }
        case 14:
        {
          // Mode 3 over the open folder; unlike 13 it does not call finish itself but posts step
          // 22, which queues 24 for origin 14, and 24 calls finish in the client's mode.
          currentCommand = cmd;
          markHistory();
          String marker = null;
          if (params != null && params.length > 1 && params[1] != null) marker = (String) params[1];
          try
          {
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            ActionMask mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
            Settings sett = Settings.forIndex((int) mask.index);
            account = sett;
            protocolClient.account = sett;
            protocolClient.start(3, new Object[] { menu, marker });
            post(22, new Object[] { new Integer(cmd), menu });
          } catch (Exception e)
          {
            e.printStackTrace();
            enqueue(11, new Object[] { e });
          }
          break;
        }
        case 16:
          // Cancel: shows a status text for 1.5 seconds before aborting, then the finally block
          // adds the sent bytes and drops the client so the next network command builds a new one;
          // the home screen follows whether or not abort failed.
          try
          {
            if (protocolClient != null)
            {
              display.showStatus(Strings.text(18));
              try { Thread.sleep(1500L); }
              catch (InterruptedException e) { }
              protocolClient.abort();
            }
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          finally
          {
            if (protocolClient != null) store.addBytes(protocolClient.bytesSent());
            protocolClient = null;
          }
          handleCommand(1000, false, null);
          break;
        case 17:
        {
          // Two passes with the same client: rescan off, mode 5, result posted and finish in mode
          // 1; then rescan on, mode 5 again, check and finish in mode 4, whose count decides the
          // outcome. A failure in the first finish or in the second check and finish is queued as
          // 11 without stopping the code, and a failed second pass leaves the count at 0, which
          // returns to the mark.
          currentCommand = cmd;
          int count = 0;
          try
          {
            if (protocolClient == null) protocolClient = new ProtocolClient(this);
            protocolClient.account = account;
            protocolClient.rescan = false;
            protocolClient.start(5, null);
            post(22, new Object[] { new Integer(cmd), menu });
            try { protocolClient.finish(1, null); }
            catch (Exception e)
            {
              e.printStackTrace();
              enqueue(11, new Object[] { e });
            }
            protocolClient.rescan = true;
            protocolClient.start(5, null);
            try
            {
              protocolClient.check(account);
              count = protocolClient.finish(4, null);
            } catch (Exception e)
            {
              e.printStackTrace();
              enqueue(11, new Object[] { e });
            }
            if (count > 0) handleResult(count);
            else returnToMark();
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        }
        case 19:
        {
          // Opens the record's selected URL through the platform and then queues exit command 2; a
          // failed request is printed and the application stays.
          int selection = currentRecord.urlSelect;
          String addr = currentRecord.urlAt(selection);
          try
          {
            midlet.platformRequest(addr);
            enqueue(2, null);
          } catch (Exception e) { e.printStackTrace(); }
          break;
        }
        case 20:
        {
          // Both cases show a form built by the record for the open folder, with the back command
          // created on first use.
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          display.showStatus(Strings.text(53));
          Form form = currentRecord.buildViewForm(menu.folderIndex, this, commands.backCommand);
          display.show(form);
          break;
        }
        case 21:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          display.showStatus(Strings.text(53));
          Form form = currentRecord.buildEditForm(menu.folderIndex, this, commands.backCommand);
          display.show(form);
          break;
        }
        case 22:
        {
          // params[0] holds the code of the command that started the operation; when the client
          // accepts the result, origins 13 and 14 go on to 24 and origin 12 to 23, while other
          // origins stop here.
          int origin = ((Integer) params[0]).intValue();
          boolean valid = protocolClient.onResult(params);
          if (valid)
          {
            if (origin == 13 || origin == 14) enqueue(24, params);
            else if (origin == 12) enqueue(23, params);
          }
          break;
        }
        case 23:
        {
          ((Integer) params[0]).intValue();
          // Lets the client judge an error result and, if it accepts, moves on to the finishing
          // step 24.
          boolean valid = protocolClient.onError(params);
          if (valid) enqueue(24, params);
          break;
        }
        case 24:
        {
          ((Integer) params[0]).intValue();
          try
          {
            // Finishes in the client's current mode; a positive count in modes 4, 2 or 1 rebuilds
            // history and opens the folder through handleResult, a positive count in any other
            // mode changes nothing, and zero or less returns to the mark.
            int count = protocolClient.finish(protocolClient.mode, params);
            if (count > 0)
            {
              if (protocolClient.mode == 4 || protocolClient.mode == 2) handleResult(count);
              else if (protocolClient.mode == 1) handleResult(count);
            } else returnToMark();
          } catch (Exception e) { enqueue(11, new Object[] { e }); }
          break;
        }
        case 26:
          // Prepares composing from a message, with the action type in params[0]: type 1 loads the
          // focused entry's record, type 5 keeps the current record without entry or body, other
          // types use the current record with the focused entry. Types 2 and 3 take a body flag
          // from params[1], so they need two arguments.
          if (params != null && params.length > 0)
          {
            Integer action = (Integer) params[0];
            try
            {
              MessageData record = currentRecord;
              ActionMask mask = null;
              boolean withText = true;
              int type = action.intValue();
              if (type == 2 || type == 3) withText = ((Boolean) params[1]).booleanValue();
              String fullText = "";
              if (type == 1)
              {
                mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
                record = new MessageData(mask.folderId, (int) mask.index);
                record.load();
              } else if (type != 5)
              {
                mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
                record = currentRecord;
              }
              if (type != 5 && withText)
              {
                // Reads at most 5000 characters of the body; reaching that length is reported as a
                // notice, and the shortened text is still used.
                fullText = record.readText(0, 5000, record.rawField(1), true, false);
                if (fullText.length() >= 5000)
                {
                  Alert info = Alerts.infoAlert(Strings.text(42), 3000);
                  display.showAlert(info);
                }
              }
              if (type == 3)
              {
                // Type 3 shows a notice when the joined recipient fields exceed the configured
                // byte limit, then carries on.
                int bytes = Alerts.byteLength(record.field(4) + ", " + record.field(5));
                if (bytes > DisplayConfig.maxBytes())
                {
                  Alert info = Alerts.infoAlert(Strings.text(75, new String[] { String.valueOf(DisplayConfig.maxBytes()) }), 3000);
                  display.showAlert(info);
                }
              }
              currentRecord = record;
              currentText = fullText;
              currentItem = mask;
              pendingArgs = null;
              boolean skip = false;
              // The account comes from the entry's index; when that lookup throws, the arguments
              // are kept in pendingArgs and 1538 is queued instead of 27. Type 5 has no entry and
              // goes straight to 27.
              if (mask != null && type != 5)
              {
                try
                {
                  account = Settings.forIndex((int) mask.index);
                  skip = true;
                } catch (Exception x) { skip = false; }
              }
              if (!skip && type != 5)
              {
                pendingArgs = params;
                enqueue(1538, null);
              } else enqueue(27, params);
            } catch (Exception e) { e.printStackTrace(); }
          }
          break;
        case 27:
          if (params != null && params.length > 0)
          {
            Integer action = (Integer) params[0];
            // The screen shown before is kept so an error alert can return to it.
            Displayable source = display.lcdDisplay.getCurrent();
            try
            {
              long time = System.currentTimeMillis();
              MessageData record = currentRecord;
              display.showStatus(Strings.text(62));
              switch (action.intValue())
              {
                // Action 1 keeps the loaded record and only sets its body to the saved text.
                case 1:
                  record.setField(2, currentText);
                  currentRecord = record;
                  break;
                case 2:
                case 3:
                {
                  // Actions 2 and 3 copy the record, set field 4 of the copy to field 0 normalized
                  // or, when that is empty, to field 1, clear fields 1, 5 and 6, prefix field 10
                  // with text 322 and save the copy.
                  MessageData tmp = new MessageData(record);
                  String from = record.field(1);
                  String replyTo = Alerts.normalizeText(record.field(0), true);
                  if (replyTo.length() > 0) tmp.setText(4, replyTo);
                  else
                  {
                    replyTo = from;
                    tmp.setText(4, from);
                  }
                  tmp.setText(1, "");
                  tmp.setText(5, "");
                  tmp.setText(6, "");
                  // Action 3 also fills field 5 from field 4, plus field 5 when it has bytes,
                  // passed through joinNames with the account signature and then with the reply
                  // address.
                  if (action.intValue() == 3)
                  {
                    String to = record.field(4);
                    String cc = record.field(5);
                    String rcps = to;
                    if (cc != null && cc.length() > 0 && Alerts.byteLength(cc) > 0) rcps = rcps + ", " + cc;
                    if (account != null) from = account.signature;
                    rcps = Alerts.joinNames(rcps, from);
                    tmp.setText(5, Alerts.joinNames(rcps, replyTo));
                  }
                  tmp.setText(10, Strings.text(322) + " " + record.field(10));
                  tmp.setField(2, currentText);
                  tmp.save();
                  currentRecord = tmp;
                  break;
                }
                case 4:
                {
                  // Action 4 copies the record, clears fields 4, 1, 5 and 6, prefixes field 10
                  // with text 296 and keeps the body; unlike actions 2 and 3 the copy is not saved
                  // here.
                  MessageData tmp = new MessageData(record);
                  tmp.setText(4, "");
                  tmp.setText(1, "");
                  tmp.setText(5, "");
                  tmp.setText(6, "");
                  tmp.setText(10, Strings.text(296) + " " + record.field(10));
                  tmp.setField(2, currentText);
                  currentRecord = tmp;
                  break;
                }
                default:
                  break;
              }
              System.gc();
              // Pads the step to at least one second after the status text was shown; 300 ms of
              // work adds a 700 ms sleep.
              long elapsed = System.currentTimeMillis() - time;
              if (elapsed < 1000L)
              {
                try { Thread.sleep(1000L - elapsed); }
                catch (Exception ex) { }
              }
              // The editor receives the same arguments, so params[0] becomes its mode when a new
              // editor is created in the default branch.
              enqueue(1600, params);
            } catch (Exception e)
            {
              e.printStackTrace();
              display.show(Alerts.errorAlert(e.toString(), Alert.FOREVER), source);
            }
          }
          break;
        case 28:
        case 30:
        {
          // Adds the focused message's sender to the block list while the list is below its
          // configured size. The record is reloaded when none is open or the open one has a
          // different folder id. Command 28 reports through the folder screen's message fields and
          // redisplays it; 30 shows an alert over the current screen instead.
          Displayable current = display.lcdDisplay.getCurrent();
          if (store.blockList.size() < DisplayConfig.maxBlockEntries())
          {
            ActionMask mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
            MessageData record = currentRecord;
            if (record == null || (record != null && record.folderId != mask.folderId))
            {
              record = new MessageData(mask.folderId, (int) mask.index);
              try { record.load(); }
              catch (Exception e) { e.printStackTrace(); }
            }
            String sender = record.field(1);
            // Only the second part returned by splitParts for field 1 is stored; the list is saved
            // and committed before success is reported.
            store.addToBlockList(Alerts.splitParts(sender)[1]);
            store.save(false, true);
            try
            {
              store.commitChanges();
              if (cmd == 28) menu.errorMessage = Strings.text(77);
              else
              {
                Alert info = Alerts.quickAlert(Strings.text(77), 1500);
                display.show(info, current);
              }
            } catch (Exception e) { e.printStackTrace(); }
          } else
          {
            if (cmd == 28) menu.infoMessage = Strings.text(78);
            else
            {
              Alert info = Alerts.infoAlert(Strings.text(78), 3000);
              display.show(info, current);
            }
          }
          if (cmd == 28) menu.show(display, -1);
          break;
        }
        case 29:
        case 31:
        {
          Displayable current = display.lcdDisplay.getCurrent();
          // Same flow as 28 and 30 for the allow list, with its own limit and texts 5 and 6.
          if (store.allowList.size() < DisplayConfig.maxAllowEntries())
          {
            ActionMask mask = (ActionMask) menu.elementAt(menu.getVisibleCount());
            MessageData record = currentRecord;
            if (record == null || (record != null && record.folderId != mask.folderId))
            {
              record = new MessageData(mask.folderId, (int) mask.index);
              try { record.load(); }
              catch (Exception e) { e.printStackTrace(); }
            }
            String sender = record.field(1);
            store.addToAllowList(Alerts.splitParts(sender)[1]);
            store.save(false, true);
            try
            {
              store.commitChanges();
              if (cmd == 29) menu.errorMessage = Strings.text(5);
              else
              {
                Alert info = Alerts.quickAlert(Strings.text(5), 1500);
                display.show(info, current);
              }
            } catch (Exception e) { e.printStackTrace(); }
          } else
          {
            if (cmd == 29) menu.infoMessage = Strings.text(6);
            else
            {
              Alert info = Alerts.infoAlert(Strings.text(6), 3000);
              display.show(info, current);
            }
          }
          if (cmd == 29) menu.show(display, -1);
          break;
        }
        case 33:
        case 35:
        {
          // Shows a progress form labelled with the folder's stored count, calls loadAll on the
          // open folder with this controller, and clears the folder's slot when all were found.
          // Example: count 12 with 12 found clears it and reports 12; 10 found leaves it; count 0
          // clears it without an alert. Only 33 returns to the mark afterwards.
          int count = DisplayConfig.folderCounts()[menu.folderIndex];
          progressForm = new Form("\n");
          progressGauge = new Gauge(Strings.text(217, new String[] { String.valueOf(count) }), false, 1, 0);
          progressForm.append(progressGauge);
          display.show(progressForm);
          int found = menu.loadAll(this);
          if (found >= count || count == 0)
          {
            int slot = store.slotOfFolder(menu.folderIndex);
            store.clearFolder(slot);
            if (count > 0)
            {
              Alert info = Alerts.quickAlert(Strings.text(13, new String[] { String.valueOf(found) }), 1500);
              display.showAlert(info);
            }
          }
          progressForm = null;
          progressGauge = null;
          if (cmd != 35) returnToMark();
          break;
        }
        case 34:
        {
          // Finishes the client's current mode after resetting the commands; a failure is
          // rewrapped as a ProtocolException keeping its message, with code 21 for modes 2 and 3
          // and 20 otherwise, which command 11 sends to 6007.
          int type = protocolClient.mode;
          try
          {
            commands.reset();
            handleResult(protocolClient.finish(type, new Object[] { new Integer(type), menu }));
          } catch (Exception e)
          {
            String u = e.getMessage();
            if (e instanceof ProtocolException) u = ((ProtocolException) e).message;
            int errorType = 20;
            if (type == 3 || type == 2) errorType = 21;
            ProtocolException pe = new ProtocolException(errorType, u);
            enqueue(11, new Object[] { pe });
          }
          break;
        }
        case 1000:
        {
          // Home drops every per-screen object so the next folder, editor or setup starts fresh;
          // commands are created on first use and reused afterwards.
          listController = null;
          menu = null;
          session = null;
          lookupScreen = null;
          editController = null;
          currentRecord = null;
          commands.menuCommand = CommandFactory.getOrCreate(commands.menuCommand, Strings.text(351), Command.BACK, 0);
          commands.selectCommand = CommandFactory.getOrCreate(commands.selectCommand, Strings.text(355), Command.OK, 0);
          commands.composeCommand = CommandFactory.getOrCreate(commands.composeCommand, Strings.text(143), Command.OK, 1);
          commands.inboxCommand = CommandFactory.getOrCreate(commands.inboxCommand, Strings.text(142), Command.OK, 2);
          commands.sentCommand = CommandFactory.getOrCreate(commands.sentCommand, Strings.text(137), Command.OK, 3);
          commands.draftCommand = CommandFactory.getOrCreate(commands.draftCommand, Strings.text(144), Command.OK, 4);
          commands.settingsCommand = CommandFactory.getOrCreate(commands.settingsCommand, Strings.text(136), Command.OK, 5);
          Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
          MessageListView home = new MessageListView(Strings.text(284), display, List.IMPLICIT);
          int unread = 0;
          // The fourth row counts folder FIRST_FOLDER + 1 when counts exist, otherwise 0; the
          // third shows the total message count.
          if (DisplayConfig.folderCounts() != null) unread = DisplayConfig.folderCounts()[FolderList.FIRST_FOLDER + 1];
          int total = DisplayConfig.totalMessages();
          home.append(new ListRow(new String[] { Strings.text(106), "" }, fonts, Alerts.icon(1), this, home, -1, null, false));
          home.append(new ListRow(new String[] { Strings.text(80), "" }, fonts, Alerts.icon(2), this, home, -1, null, false));
          home.append(new ListRow(new String[] { Strings.text(91), Strings.text(92, new String[] { String.valueOf(total) }) }, fonts, Alerts.icon(3), this, home, -1, null, false));
          home.append(new ListRow(new String[] { Strings.text(97), Strings.text(100, new String[] { String.valueOf(unread) }) }, fonts, Alerts.icon(4), this, home, -1, null, false));
          // A fifth row with the total size appears only while a protocol client exists and
          // reports hasMore.
          if (protocolClient != null && protocolClient.hasMore) home.append(new ListRow(new String[] { Strings.text(83), Alerts.formatSize(DisplayConfig.totalSize()) }, fonts, Alerts.icon(5), this, home, -1, null, false));
          home.addCommand(commands.menuCommand);
          home.addCommand(commands.selectCommand);
          home.addCommand(commands.composeCommand);
          home.addCommand(commands.inboxCommand);
          home.addCommand(commands.sentCommand);
          home.addCommand(commands.draftCommand);
          home.addCommand(commands.settingsCommand);
          home.setCommandListener(commands);
          // The first display shows the list itself; later returns show home.get(0), and started
          // stays true from then on.
          if (started) display.show(home.get(0));
          else display.show(home);
          started = true;
          break;
        }
        case 1001:
        {
          // Startup question with confirm and no commands, both handled by the command factory.
          commands.noCommand = CommandFactory.getOrCreate(commands.noCommand, Strings.text(352), Command.BACK, 0);
          commands.confirmCommand = CommandFactory.getOrCreate(commands.confirmCommand, Strings.text(357), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(29), commands, commands.confirmCommand, commands.noCommand);
          display.show(question);
          break;
        }
        case 1004:
        case 2600:
        {
          session = null;
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          List list;
          // Account list; for 2600 the select action depends on accountType: 0 selects with view,
          // otherwise open selects, view is added while the type is below maxAccounts and delete
          // when it is above 1. Example: accountType 2 with a maximum of 3 gets open, view and
          // delete. Without any names an empty list with view as select is shown.
          String[] items = store.getAccountNames();
          if (items != null)
          {
            Image[] icons = new Image[items.length];
            list = Alerts.makeList(Strings.text(241), items, icons, commands, commands.backCommand);
            if (cmd == 2600)
            {
              int accs = store.accountType;
              if (accs == 0)
              {
                commands.viewCommand = CommandFactory.getOrCreate(commands.viewCommand, Strings.text(138), Command.OK, 1);
                list.setSelectCommand(commands.viewCommand);
              } else
              {
                commands.openCommand = CommandFactory.getOrCreate(commands.openCommand, Strings.text(135), Command.OK, 0);
                list.setSelectCommand(commands.openCommand);
                if (accs < DisplayConfig.maxAccounts())
                {
                  commands.viewCommand = CommandFactory.getOrCreate(commands.viewCommand, Strings.text(138), Command.OK, 1);
                  list.addCommand(commands.viewCommand);
                }
                if (accs > 1)
                {
                  commands.deleteCommand = CommandFactory.getOrCreate(commands.deleteCommand, Strings.text(134), Command.OK, 2);
                  list.addCommand(commands.deleteCommand);
                }
              }
            }
          } else
          {
            list = new List(Strings.text(241), List.IMPLICIT);
            commands.viewCommand = CommandFactory.getOrCreate(commands.viewCommand, Strings.text(138), Command.OK, 1);
            list.setSelectCommand(commands.viewCommand);
            list.setCommandListener(commands);
            list.addCommand(commands.backCommand);
          }
          display.show(list);
          break;
        }
        case 1016:
        case 1538:
        case 1541:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          // Shows the record name list; without names nothing is displayed, yet the code is still
          // pushed to history.
          String[] items = store.getRecordNames();
          if (items != null)
          {
            Image[] icons = new Image[items.length];
            List list = Alerts.makeList(Strings.text(247), items, icons, commands, commands.backCommand);
            display.show(list);
          }
          break;
        }
        case 1017:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          Form form = new Form(Strings.text(191));
          // Storage form: a gauge of used against capacity, then the overall percentage computed
          // as in cleanStorage but 0 for an empty total, then a gauge and line per folder, each
          // share being that folder's bytes over the same total; 250 bytes of 1000 give 25.
          long free = Alerts.freeBytes();
          long used = 0L;
          for (int i = 0; i < DisplayConfig.folderBytes().length; i++) used += DisplayConfig.folderBytes()[i];
          long total = free + used;
          int ratio = 0;
          if (total != 0L) ratio = (int) (used * 100L / total);
          int layout = Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2;
          Gauge g = new Gauge(Strings.text(221), false, DisplayConfig.capacity(), DisplayConfig.used());
          g.setLayout(layout);
          form.append(g);
          StringItem si = new StringItem(null, Strings.text(315, new String[] { String.valueOf(DisplayConfig.used()) }));
          si.setLayout(layout);
          form.append(si);
          Gauge g2 = new Gauge(Strings.text(227), false, 100, ratio);
          g2.setLayout(layout);
          form.append(g2);
          StringItem si2 = new StringItem(null, Strings.text(320, new String[] { String.valueOf(ratio) }));
          si2.setLayout(layout);
          form.append(si2);
          // Configured folders come first, then extra folders, then FIRST_FOLDER + 3 and finally
          // FIRST_FOLDER + 2.
          for (int i = 0; i < store.folderCount; i++)
          {
            int folder = store.getFolderAt(i);
            int share = (int) (DisplayConfig.folderBytes()[folder] * 100L / total);
            g2 = new Gauge(FolderList.getFolderName(folder, store), false, 100, share);
            g2.setLayout(layout);
            form.append(g2);
            si2 = new StringItem(null, Strings.text(312, new String[] { String.valueOf(DisplayConfig.folderCounts()[folder]), String.valueOf(share) }));
            si2.setLayout(layout);
            form.append(si2);
          }
          int extra = DisplayConfig.extraFolderCount();
          if (extra > 0)
          {
            int[] ids = DisplayConfig.extraFolderIds();
            for (int i = 0; i < extra; i++)
            {
              int share = (int) (DisplayConfig.folderBytes()[ids[i]] * 100L / total);
              g2 = new Gauge(FolderList.getFolderName(ids[i], store), false, 100, share);
              g2.setLayout(layout);
              form.append(g2);
              si2 = new StringItem(null, Strings.text(312, new String[] { String.valueOf(DisplayConfig.folderCounts()[ids[i]]), String.valueOf(share) }));
              si2.setLayout(layout);
              form.append(si2);
            }
          }
          int share = (int) (DisplayConfig.folderBytes()[FolderList.FIRST_FOLDER + 3] * 100L / total);
          g2 = new Gauge(FolderList.getFolderName(FolderList.FIRST_FOLDER + 3, store), false, 100, share);
          g2.setLayout(layout);
          si2 = new StringItem(null, Strings.text(312, new String[] { String.valueOf(DisplayConfig.folderCounts()[FolderList.FIRST_FOLDER + 3]), String.valueOf(share) }));
          si2.setLayout(layout);
          form.append(g2);
          form.append(si2);
          share = (int) (DisplayConfig.folderBytes()[FolderList.FIRST_FOLDER + 2] * 100L / total);
          g2 = new Gauge(FolderList.getFolderName(FolderList.FIRST_FOLDER + 2, store), false, 100, share);
          g2.setLayout(layout);
          si2 = new StringItem(null, Strings.text(312, new String[] { String.valueOf(DisplayConfig.folderCounts()[FolderList.FIRST_FOLDER + 2]), String.valueOf(share) }));
          si2.setLayout(layout);
          form.append(g2);
          form.append(si2);
          form.addCommand(commands.backCommand);
          form.setCommandListener(commands);
          display.show(form);
          System.gc();
          break;
        }
        case 1300:
        {
          // Password prompt for the current account, up to 100 characters and masked.
          Settings sett = account;
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          TextBox box = Alerts.textBox(Strings.text(329, new String[] { sett.displayName }), "", 100, TextField.PASSWORD);
          box.addCommand(commands.okCommand);
          box.addCommand(commands.backCommand);
          box.setCommandListener(commands);
          display.show(box);
          break;
        }
        case 1500:
        {
          // Picker of the three fixed folders from FIRST_FOLDER; the open folder and record are
          // dropped and the mark reset.
          resetHistoryMark();
          menu = null;
          currentRecord = null;
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          commands.selectCommand = CommandFactory.getOrCreate(commands.selectCommand, Strings.text(355), Command.OK, 0);
          Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
          MessageListView list2 = new MessageListView(Strings.text(203), display, List.IMPLICIT);
          list2.append(new ListRow(new String[] { FolderList.getFolderName(FolderList.FIRST_FOLDER + 0, store), FolderList.getFolderCountText(FolderList.FIRST_FOLDER + 0, store) }, fonts, Alerts.icon(6), this, list2, FolderList.FIRST_FOLDER + 0, commands.selectCommand, false));
          list2.append(new ListRow(new String[] { FolderList.getFolderName(FolderList.FIRST_FOLDER + 1, store), FolderList.getFolderCountText(FolderList.FIRST_FOLDER + 1, store) }, fonts, Alerts.icon(4), this, list2, FolderList.FIRST_FOLDER + 1, commands.selectCommand, false));
          list2.append(new ListRow(new String[] { FolderList.getFolderName(FolderList.FIRST_FOLDER + 2, store), FolderList.getFolderCountText(FolderList.FIRST_FOLDER + 2, store) }, fonts, Alerts.icon(7), this, list2, FolderList.FIRST_FOLDER + 2, commands.selectCommand, false));
          list2.addCommand(commands.backCommand);
          list2.setCommandListener(commands);
          display.show(list2);
          break;
        }
        case 1501:
        {
          // Folder overview: configured folders carry their position i as row value and get the
          // folder command unless protected, extra folders follow as FolderRow with their ids, and
          // FIRST_FOLDER + 3 closes the list. menu is dropped so 1530 loads the chosen folder
          // anew.
          resetHistoryMark();
          menu = null;
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          commands.selectCommand = CommandFactory.getOrCreate(commands.selectCommand, Strings.text(355), Command.OK, 0);
          commands.folderCommand = CommandFactory.getOrCreate(commands.folderCommand, Strings.text(133), Command.OK, 4);
          Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
          MessageListView list2 = new MessageListView(Strings.text(194), display, List.IMPLICIT);
          for (int i = 0; i < store.folderCount; i++)
          {
            int folder = store.getFolderAt(i);
            ListRow row = new ListRow(new String[] { FolderList.getFolderName(folder, store), FolderList.getFolderCountText(folder, store) }, fonts, Alerts.icon(3), this, list2, i, commands.selectCommand, true);
            long key = store.folderKeyAt(i);
            if (!store.isProtectedFolder(key)) row.addCommand(commands.folderCommand);
            list2.append(row);
          }
          int extra = DisplayConfig.extraFolderCount();
          if (extra > 0)
          {
            int[] ids = DisplayConfig.extraFolderIds();
            for (int i = 0; i < extra; i++)
            {
              String[] texts = { FolderList.getFolderName(ids[i], store), FolderList.getFolderCountText(ids[i], store) };
              Image image = Alerts.icon(10);
              list2.append(new FolderRow(texts, fonts, image, this, list2, ids[i], commands.selectCommand));
            }
          }
          list2.append(new ListRow(new String[] { FolderList.getFolderName(FolderList.FIRST_FOLDER + 3, store), FolderList.getFolderCountText(FolderList.FIRST_FOLDER + 3, store) }, fonts, Alerts.icon(9), this, list2, FolderList.FIRST_FOLDER + 3, commands.selectCommand, false));
          list2.addCommand(commands.backCommand);
          list2.setCommandListener(commands);
          display.show(list2);
          break;
        }
        case 1502:
        case 1503:
        case 2017:
        case 2026:
        {
          // Account picker whose title depends on the code: 2017 uses text 245, 1502 text 258,
          // 1503 text 257 and 2026 text 242. With no accounts the flag is set, so the previous
          // state is not pushed though state still becomes this code, and an alert shows over the
          // current screen.
          String[] items = store.getAccountNames();
          if (items != null && items.length > 0)
          {
            commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
            Image[] icons = new Image[items.length];
            String title = Strings.text(cmd == 2017 ? 245 : cmd == 1502 ? 258 : cmd == 1503 ? 257 : 242);
            List list = Alerts.makeList(title, items, icons, commands, commands.backCommand);
            display.show(list);
          } else
          {
            fromHistory = true;
            Displayable current = display.lcdDisplay.getCurrent();
            Alert info = Alerts.infoAlert(Strings.text(45), 3000);
            display.show(info, current);
          }
          break;
        }
        case 1504:
        {
          // Preview of the current record; when none is open, a record for the folder in params[0]
          // with index -1 is loaded. A load failure shows an error over the previous screen, is
          // not recorded and leaves the switch early. The step lasts at least one second.
          long time = System.currentTimeMillis();
          Displayable source = display.lcdDisplay.getCurrent();
          display.showStatus(Strings.text(25));
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          Integer folder = (Integer) params[0];
          if (currentRecord == null)
          {
            currentRecord = new MessageData(folder.intValue(), -1);
            try { currentRecord.load(); }
            catch (Exception e)
            {
              e.printStackTrace();
              currentRecord = null;
              sequential = true;
              display.show(Alerts.errorAlert(e.toString(), Alert.FOREVER), source);
              break;
            }
          }
          Form form = currentRecord.buildPreview((CommandListener) commands, commands.backCommand);
          long elapsed = System.currentTimeMillis() - time;
          if (elapsed < 1000L)
          {
            try { Thread.sleep(1000L - elapsed); }
            catch (Exception x) { }
          }
          display.show(form);
          break;
        }
        case 1506:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(16), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 1507:
          // Deletes the focused entry without recording a screen; processMessage then queues a
          // back step.
          menu.deleteFocused();
          sequential = true;
          break;
        case 1508:
          // Pushes the state by hand and marks the command sequential, so the push at the end of
          // the method does not add it twice; busy stays set until clearBusy. After the checked
          // entries' flags change and the list is redrawn, processMessage queues one back step,
          // which re-runs the screen the command came from.
          history.push(new Integer(state));
          state = 1508;
          sequential = true;
          commands.reset();
          commands.cancelCommand = CommandFactory.getOrCreate(commands.cancelCommand, Strings.text(169), Command.BACK, 0);
          busy = true;
          progressForm = new Form("\n");
          progressGauge = new Gauge((String) params[0], false, 1, 0);
          progressForm.append(progressGauge);
          progressForm.addCommand(commands.cancelCommand);
          progressForm.setCommandListener(commands);
          display.show(progressForm);
          menu.setFlagsOnChecked(16, 4104);
          menu.setAllChecked(false);
          menu.setListStyle(3);
          menu.show(display, -1);
          // Only the form is released; the gauge stays referenced, so updateProgress keeps acting
          // on it.
          progressForm = null;
          break;
        case 1510:
          // Same pattern as 1508 with other flag values.
          history.push(new Integer(state));
          state = 1510;
          sequential = true;
          commands.reset();
          commands.cancelCommand = CommandFactory.getOrCreate(commands.cancelCommand, Strings.text(169), Command.BACK, 0);
          busy = true;
          progressForm = new Form("\n");
          progressGauge = new Gauge((String) params[0], false, 1, 0);
          progressForm.append(progressGauge);
          progressForm.addCommand(commands.cancelCommand);
          progressForm.setCommandListener(commands);
          display.show(progressForm);
          menu.setFlagsOnChecked(8, 16);
          menu.setAllChecked(false);
          menu.setListStyle(3);
          menu.show(display, -1);
          progressForm = null;
          break;
        case 1511:
        case 1531:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          List list = new List(Strings.text(249), List.IMPLICIT);
          // Destination list built from the folder ids returned by buildIndexMap and shown by
          // name.
          int[] folders = menu.buildIndexMap(store);
          for (int i = 0; i < folders.length; i++) list.append(FolderList.getFolderName(folders[i], store), null);
          list.addCommand(commands.backCommand);
          list.setCommandListener(commands);
          display.show(list);
          break;
        }
        case 1512:
        {
          // Moves the checked entries to the folder in params[0], with the count and target name
          // in the gauge label; processMessage then queues a two-level back step. Example: history
          // [..., B] with state C becomes [..., B, C] here, and popping two re-runs B, skipping C.
          history.push(new Integer(state));
          state = 1512;
          sequential = true;
          commands.reset();
          commands.cancelCommand = CommandFactory.getOrCreate(commands.cancelCommand, Strings.text(169), Command.BACK, 0);
          busy = true;
          progressForm = new Form("\n");
          int dest = ((Integer) params[0]).intValue();
          progressGauge = new Gauge(Strings.text(219, new String[] { String.valueOf(menu.selectedCount), FolderList.getFolderName(dest, store) }), false, 1, 0);
          progressForm.append(progressGauge);
          progressForm.addCommand(commands.cancelCommand);
          progressForm.setCommandListener(commands);
          display.show(progressForm);
          menu.moveCheckedTo(dest);
          menu.setAllChecked(false);
          menu.setListStyle(3);
          progressForm = null;
          break;
        }
        case 1513:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          // Confirmation naming the selected count and the open folder.
          Alert question = Alerts.questionAlert(Strings.text(14, new String[] { String.valueOf(menu.selectedCount), FolderList.getFolderName(menu.folderIndex, store) }), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 1514:
          // Same as 1512, but applies the pending action to the checked entries; it is also
          // followed by a two-level back step.
          history.push(new Integer(state));
          state = 1514;
          sequential = true;
          commands.reset();
          commands.cancelCommand = CommandFactory.getOrCreate(commands.cancelCommand, Strings.text(169), Command.BACK, 0);
          busy = true;
          progressForm = new Form("\n");
          progressGauge = new Gauge((String) params[0], false, 1, 0);
          progressForm.append(progressGauge);
          progressForm.addCommand(commands.cancelCommand);
          progressForm.setCommandListener(commands);
          display.show(progressForm);
          menu.applyToChecked();
          menu.setAllChecked(false);
          menu.setListStyle(3);
          progressForm = null;
          break;
        case 1515:
          // Opens the entry at the view's selected row: the record is reloaded when none is open
          // or its folder id differs, and the read form is shown after the flag update. Nothing is
          // shown without an open folder.
          editController = null;
          listController = null;
          if (menu != null)
          {
            commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
            display.showStatus(Strings.text(53));
            int row = menu.view.selectedRow;
            ActionMask mask = (ActionMask) menu.view.get(row);
            try
            {
              if (currentRecord == null || (currentRecord != null && mask.folderId != currentRecord.folderId))
              {
                currentRecord = new MessageData(mask.folderId, -1);
                currentRecord.load();
              }
              Form form = currentRecord.buildReadForm(menu.folderIndex, this, commands.backCommand);
              // first opening of an unread message updates its flags and the folder counter
              if (mask.hasFlag(8))
              {
                mask.clearFlag(8);
                mask.clearFlag(4096);
                mask.setFlag(16);
                menu.saveItem(mask);
                mask.commit();
                mask.refresh();
                store.updateFolderCount(menu.folderIndex, -1);
                store.save(false, false);
              }
              display.show(form);
            } catch (Exception e) { e.printStackTrace(); }
          }
          break;
        case 1530:
          // Opens the folder in params[0] with a loading status when none is loaded; otherwise
          // unchecks all entries of the open folder and redisplays it.
          editController = null;
          listController = null;
          currentRecord = null;
          System.gc();
          if (menu == null)
          {
            int folder = ((Integer) params[0]).intValue();
            display.showStatus(FolderList.getLoadingText(folder, store));
            Alert error = null;
            commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
            menu = new FolderList(folder, store);
            try { menu.load(); }
            catch (Exception e)
            {
              String s;
              // A RecordStoreException with reason REASON_FAILED shows text 285; with any other
              // reason no alert is built, so the view is still shown. Other exceptions show their
              // message over the current screen while menu keeps the new FolderList, and the code
              // is still pushed.
              if (e instanceof RecordStoreException)
              {
                if (((RecordStoreException) e).reason == RecordStoreException.REASON_FAILED)
                {
                  s = Strings.text(285);
                  error = Alerts.errorAlert(s, Alert.FOREVER);
                }
              } else
              {
                s = e.getMessage();
                error = Alerts.errorAlert(s, Alert.FOREVER);
              }
            }
            if (error != null)
            {
              Displayable current = display.lcdDisplay.getCurrent();
              display.show(error, current);
              break;
            }
            Displayable view = menu.buildView(this, display, commands, commands.backCommand, 3);
            display.show(view);
            break;
          }
          currentRecord = null;
          menu.setAllChecked(false);
          menu.show(display, -1);
          break;
        case 1532:
          // Applies the option in params[0] to the open folder; processMessage follows with a back
          // step.
          menu.selectOption(((Integer) params[0]).intValue());
          sequential = true;
          break;
        case 1533:
        {
          Integer folder = (Integer) params[0];
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          // Rename box for the folder in params[0], prefilled with its title and limited to 50
          // characters; editIndex keeps the folder number for later commands.
          editIndex = folder.intValue();
          String title = DisplayConfig.getFolderTitle(editIndex);
          TextBox box = Alerts.textBox(Strings.text(326), title, 50, TextField.ANY);
          box.addCommand(commands.okCommand);
          box.addCommand(commands.backCommand);
          box.setCommandListener(commands);
          display.show(box);
          break;
        }
        case 1534:
        case 1535:
        {
          // Preselects the entry named by field 3 of the current record, or field 1 when field 3
          // is empty; the default entry, matched ignoring case, and a missing record give null,
          // whose index indexOfEntry decides.
          String selected = null;
          MessageData record = currentRecord;
          if (record != null)
          {
            String value = record.rawField(3);
            selected = value != null && value.length() > 0 ? value : currentRecord.rawField(1);
            if (selected.equalsIgnoreCase(DisplayConfig.defaultEntry)) selected = null;
          }
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          String[] items = store.getEntryNames();
          List list = Alerts.makeList(Strings.text(250), items, new Image[items.length], commands, commands.backCommand);
          list.setSelectedIndex(store.indexOfEntry(selected), true);
          display.show(list);
          break;
        }
        case 1536:
        case 1537:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          // Two-choice list of texts 273 and 236.
          List list = Alerts.makeList(Strings.text(255), new String[] { Strings.text(273), Strings.text(236) }, new Image[2], commands, commands.backCommand);
          display.show(list);
          break;
        }
        case 1539:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          // Address box of up to 128 characters, starting in lower-case Latin input.
          TextBox box = new TextBox(Strings.text(327), "", 128, TextField.EMAILADDR);
          box.setInitialInputMode("MIDP_LOWERCASE_LATIN");
          box.addCommand(commands.backCommand);
          box.addCommand(commands.okCommand);
          box.setCommandListener(commands);
          display.show(box);
          break;
        }
        case 1540:
        case 1613:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          String[] items = { Strings.text(279), Strings.text(278) };
          List list = Alerts.makeList(Strings.text(256), items, new Image[items.length], commands, commands.backCommand);
          display.show(list);
          break;
        }
        case 1542:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          // Confirmation naming the current account, so account must be set.
          Alert question = Alerts.questionAlert(Strings.text(12, new String[] { account.accountName }), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 1543:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          // Confirmation for the folder at selectedIndex in configured order, with its stored
          // message count.
          int slot = store.getFolderAt(selectedIndex);
          String title = store.folderLabel(slot);
          int count = DisplayConfig.folderCounts()[slot];
          Alert question = Alerts.questionAlert(Strings.text(14, new String[] { String.valueOf(count), title }), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 1609:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(76), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 1610:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          List list = currentRecord.buildBodyList(commands, commands.backCommand);
          display.show(list);
          break;
        }
        case 1614:
        {
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          // The cleaned name is stored on the record before the box opens, so the record holds it
          // even before the box is confirmed.
          String name = Alerts.sanitize(Alerts.fileNameOf(currentRecord.fieldNameAt(currentRecord.attachmentIndex)));
          currentRecord.setAttachmentName(name);
          TextBox box = Alerts.textBox(Strings.text(328), name, 50, TextField.ANY);
          box.addCommand(commands.okCommand);
          box.addCommand(commands.backCommand);
          box.setCommandListener(commands);
          display.show(box);
          break;
        }
        case 2602:
        {
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          // Account menu with five entries; display.show gets the Alert from params[0] first,
          // which is null when none was passed.
          List list = Alerts.makeList(account.accountName, new String[] { Strings.text(271), Strings.text(264), Strings.text(276), Strings.text(263), Strings.text(275) }, new Image[5], commands, commands.backCommand);
          display.show(alert, list);
          break;
        }
        case 2613:
        {
          commands.closeCommand = CommandFactory.getOrCreate(commands.closeCommand, Strings.text(350), Command.BACK, 0);
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(32), commands, commands.okCommand, commands.closeCommand);
          display.show(question);
          break;
        }
        case 2614:
        {
          // Folder name list; without names the code is not pushed, an alert is shown and home is
          // queued.
          String[] items = store.getFolderNames();
          if (items != null)
          {
            commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
            Image[] icons = new Image[items.length];
            List list = Alerts.makeList(Strings.text(248), items, icons, commands, commands.backCommand);
            display.show(list);
          } else
          {
            fromHistory = true;
            Alert info = Alerts.infoAlert(Strings.text(45), 3000);
            display.showAlert(info);
            enqueue(1000, null);
          }
          break;
        }
        case 2701:
        case 2705:
        case 2708:
        case 2709:
        case 2710:
        {
          // Error text form: the message of the client's last ProtocolException, or its getMessage
          // when that message is empty; the text stays empty without a client or with another
          // exception type.
          commands.backCommand = CommandFactory.getOrCreate(commands.backCommand, Strings.text(349), Command.BACK, 0);
          Form form = new Form("\n");
          String text = "";
          Exception cause;
          if (protocolClient != null && (cause = protocolClient.lastException) instanceof ProtocolException
              && (text = ((ProtocolException) cause).message).length() == 0) text = cause.getMessage();
          form.append(new StringItem(null, text));
          form.addCommand(commands.backCommand);
          form.setCommandListener(commands);
          display.show(form);
          break;
        }
        case 2707:
        {
          // Question with OK and option commands, listening through the command factory.
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          commands.optionCommand = CommandFactory.getOrCreate(commands.optionCommand, Strings.text(152), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(8), commands, commands.okCommand, commands.optionCommand);
          question.setCommandListener(commands);
          display.show(question);
          break;
        }
        case 2801:
        {
          commands.okCommand = CommandFactory.getOrCreate(commands.okCommand, Strings.text(353), Command.OK, 0);
          commands.optionCommand = CommandFactory.getOrCreate(commands.optionCommand, Strings.text(152), Command.OK, 0);
          Alert question = Alerts.questionAlert(Strings.text(4), commands, commands.okCommand, commands.optionCommand);
          question.setCommandListener(commands);
          display.show(question);
          break;
        }
        case 2802:
        {
          // Form with confirm and no commands.
          commands.confirmCommand = CommandFactory.getOrCreate(commands.confirmCommand, Strings.text(357), Command.OK, 0);
          commands.noCommand = CommandFactory.getOrCreate(commands.noCommand, Strings.text(352), Command.BACK, 0);
          Form form = Alerts.makeForm(null, Strings.text(321), commands, commands.confirmCommand, commands.noCommand);
          display.show(form);
          break;
        }
        default:
          // Setup codes: a session is created only for 2000 and 2018 with blank settings and for
          // 2019 and 2023 with the settings in params[0]; the other codes expect an existing
          // session. The session's result decides whether the code is recorded.
          if ((cmd >= 2000 && cmd <= 2014) || (cmd >= 2018 && cmd <= 2025) || cmd == 2027)
          {
            if (session == null)
            {
              if (cmd == 2000 || cmd == 2018) session = new ScreenController(new Settings(), this);
              else if (cmd == 2019) session = new ScreenController((Settings) params[0], this);
              else if (cmd == 2023 && session == null) session = new ScreenController((Settings) params[0], this);
            }
            sequential = session.handleCommand(cmd, params);
          } else if (cmd >= 2603 && cmd <= 2612)
          {
            // Account codes reuse an existing session or open one for the current account.
            if (session == null) session = new ScreenController(account, this);
            sequential = session.handleCommand(cmd, params);
          } else if (cmd >= 2500 && cmd <= 2503)
          {
            // Settings screens are built once and reused until home drops them.
            if (lookupScreen == null) lookupScreen = new SettingsScreen(this, commands, display, store);
            sequential = lookupScreen.showScreen(cmd);
          } else if ((cmd >= 1600 && cmd <= 1610) || cmd == 18)
          {
            // Compose codes, including 18: a new editor gets the current record, or a fresh one
            // for the account with no list entry, and the account is taken from the focused entry
            // when still unset; params[0] becomes the editor's mode only at creation. 1610 has its
            // own case above, so it never reaches this branch.
            if (editController == null)
            {
              if (currentRecord == null)
              {
                currentRecord = new MessageData(account);
                currentItem = null;
              }
              if (account == null)
              {
                try
                {
                  ActionMask focus = (ActionMask) menu.elementAt(menu.getVisibleCount());
                  account = Settings.forIndex((int) focus.index);
                } catch (Exception e) { e.printStackTrace(); }
              }
              editController = new MessageEditor(this, currentRecord, currentItem);
              if (params != null)
              {
                Integer ph = (Integer) params[0];
                editController.mode = ph;
              }
            }
            sequential = editController.handleCommand(cmd, fromHistory, params);
          } else if (cmd >= 6000 && cmd <= 6016)
          {
            // Protocol codes go to the existing client, so a network command must have created
            // one.
            sequential = protocolClient.handle(cmd, params);
          } else if (cmd == 1611 || cmd == 1612)
          {
            // List codes 1611 and 1612 share one CommandSet built on first use.
            if (listController == null) listController = new CommandSet(this, (byte) 2);
            sequential = listController.handleCommand(cmd);
          }
          break;
      }
      // Sequential commands and codes below 1000 leave the stack alone; replayed codes only set
      // state.
      if (cmd >= 1000 && !sequential) pushState(cmd, fromHistory);
      // Home is the root, so the entry pushed for it is removed again and back from home has
      // nothing to pop.
      if (cmd == 1000) clearHistory();
    } catch (Error e) { e.printStackTrace(); }
    // Resets the command set after each handled command, including those that ended in an Error.
    commands.reset();
  }

  /**
   * Second step of each queued command on the worker, after handleCommand has returned; commands
   * run through post skip it. Command 11 closes the client and routes a ProtocolException by its
   * code, and list operations queue their back step here so it follows the finished operation.
   */
  private void processMessage(int cmd, Object[] params)
  {
    switch (cmd)
    {
      case 11:
        // The client is closed first whatever the error; a failed close is only printed.
        try { if (protocolClient != null) protocolClient.close(); }
        catch (Exception e) { e.printStackTrace(); }
        // Without a ProtocolException argument the mark is restored without any message.
        if (params != null && params.length > 0 && params[0] instanceof ProtocolException)
        {
          ProtocolException cause = (ProtocolException) params[0];
          int code = cause.code;
          String message = cause.message;
          switch (code)
          {
            // These codes keep the cause on the client for the error screens and queue 6007.
            case 1:
            case 20:
            case 21:
            case 33:
            case 36:
            case 37:
            case 38:
              protocolClient.lastException = cause;
              enqueue(6007, null);
              break;
            // Code 4 also keeps the cause and opens the question of 2801.
            case 4:
              protocolClient.lastException = cause;
              enqueue(2801, null);
              break;
            // Shown as an alert that stays until dismissed, then back to the mark.
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            {
              Alert alert = Alerts.errorAlert(message, Alert.FOREVER);
              display.showAlert(alert);
              returnToMark();
              break;
            }
            // These codes return to the mark without a message.
            case 16:
            case 17:
            case 39:
              returnToMark();
              break;
            // These codes show a three-second notice and return to the mark.
            case 18:
            case 22:
            case 26:
            case 31:
            case 34:
            case 35:
            {
              Alert alert = Alerts.infoAlert(message, 3000);
              display.showAlert(alert);
              returnToMark();
              break;
            }
            case 24:
              protocolClient.lastException = cause;
              enqueue(6009, null);
              break;
            // Code 25 shows its message and, when the client is in mode 5 as command 17 sets it,
            // posts the check command 12 directly instead of returning.
            case 25:
            {
              Alert alert = Alerts.infoAlert(message, 3000);
              display.showAlert(alert);
              if (protocolClient.mode == 5) post(12, null);
              else returnToMark();
              break;
            }
            // Codes 28 and 29 pass the original arguments on to 6010.
            case 28:
            case 29:
              protocolClient.lastException = cause;
              enqueue(6010, params);
              break;
            // Code 30 asks for the account password through 1300.
            case 30:
              enqueue(1300, null);
              break;
            // Other codes are ignored, leaving the current screen and the mark unchanged.
            default:
              break;
          }
        } else returnToMark();
        System.gc();
        break;
      // Single-level back after the quick list operations.
      case 1507:
      case 1508:
      case 1510:
      case 1532:
        enqueue(3, null);
        return;
      // Two levels back, skipping the screen the operation was started from.
      case 1512:
      case 1514:
        enqueue(3, new Object[] { new Integer(2) });
        return;
      default:
        break;
    }
  }

  /**
   * Worker loop: each pass takes one whole entry off the queue under its lock, then handles it
   * outside the lock so enqueue from other threads or from the command itself does not wait for
   * the lock during handling. The loop ends when shutdown clears running.
   */
  public final void run()
  {
    running = true;
    while (running)
    {
      // Exceptions and Errors from one command are printed and the loop goes on with the next
      // entry.
      try
      {
        int cmd = -1;
        boolean fromHistory = false;
        Object[] params = null;
        synchronized (queue)
        {
          // More than two elements means a header is present; enqueue adds the header and its
          // arguments in one synchronized block, so the arguments are there too.
          if (queue != null && queue.size() > 2)
          {
            Integer value = (Integer) queue.elementAt(0);
            queue.removeElementAt(0);
            cmd = value.intValue();
            Boolean flag = (Boolean) queue.elementAt(0);
            queue.removeElementAt(0);
            fromHistory = flag.booleanValue();
            Integer head = (Integer) queue.elementAt(0);
            queue.removeElementAt(0);
            int count = head.intValue();
            if (count > 0)
            {
              params = new Object[count];
              // Arguments are taken in order from the front, so a command with two arguments
              // consumes five elements in all.
              for (int i = 0; i < count; i++)
              {
                params[i] = queue.elementAt(0);
                queue.removeElementAt(0);
              }
            }
          } else
          {
            // waiting tells enqueue and shutdown that a notify is needed; after waking, continue
            // re-checks running before looking at the queue again.
            waiting = true;
            try { queue.wait(); }
            catch (InterruptedException e) { e.printStackTrace(); }
            waiting = false;
            continue;
          }
        }
        try
        {
          // handleCommand runs first, then processMessage, so follow-ups such as back steps are
          // queued only after the command's own work is done.
          handleCommand(cmd, fromHistory, params);
          processMessage(cmd, params);
        } catch (Error er) { er.printStackTrace(); }
      } catch (Exception ex) { ex.printStackTrace(); }
    }
    // Releases history, queue, display and account once the loop has ended; clearHistory recreates
    // the stack if it is called later.
    history.removeAllElements();
    history = null;
    queue.removeAllElements();
    queue = null;
    display = null;
    account = null;
    System.gc();
  }
}
