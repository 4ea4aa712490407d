/*
 * Drives the MIDlet's screens as a state machine keyed by integer operation codes. performAction
 * builds or updates the screen for one code, and the codes of screens already shown are kept on a
 * stack so that back steps can replay them. Work comes in two ways: dispatch runs an action at
 * once on the caller's thread, while enqueue writes a flat message into a shared Vector that the
 * worker thread in run drains in order, calling performAction and then processMessage for each
 * one. checkStorage must run first, since it repairs storage left locked, picks the first screen
 * and only then starts the worker; destroy stops the loop.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.ItemTransfer;
import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.gui.CommandFileItem;
import com.nokia.mid.appl.emcl4.gui.FileBrowser;
import com.nokia.mid.appl.emcl4.gui.FileItem;
import com.nokia.mid.appl.emcl4.gui.ItemForm;
import com.nokia.mid.appl.emcl4.gui.MenuController;
import com.nokia.mid.appl.emcl4.gui.MessageEditor;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.gui.ScreenController;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;
import com.nokia.mid.appl.emcl4.protocol.ReadListener;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import com.nokia.mid.appl.emcl4.storage.StorageFactory;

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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable so that the same object is the worker thread's body. Its monitor guards performAction
 * and also the wait/notify handshake between enqueue, destroy and run.
 */
public final class CommandDispatcher implements Runnable {

    /**
     * Used only to get the Display at construction and to hand a URL to platformRequest in code
     * 19.
     */
    private MIDlet midlet;
    
    /**
     * Wrapper around the MIDlet's Display through which every screen and alert is shown; run sets
     * it to null once the loop ends.
     */
    public Navigator display;
    /**
     * Holds the shared Command objects and acts as listener for most screens built here.
     * performAction calls its reset after each action, and destroy stops it and sets it to null.
     */
    public CommandDispatcher2 commands;

    /**
     * Code of the screen currently shown. pushState saves the previous value on stateStack before
     * replacing it, and back steps re-run a popped code.
     */
    public int state = 0;

    /**
     * Entry position read by code 1543 to find the folder type whose item count and name go into
     * its confirmation.
     */
    public int selectedIndex = 0;

    /**
     * Code of the last request started; codes 10, 12, 13, 14 and 17 set it, and it stays -1 until
     * one of them runs.
     */
    public int lastAction = -1;

    /**
     * Account that requests run against. Codes 10, 13, 14 and 26 replace it with Account.getById
     * on the chosen item's messageId, and codes 1300, 1542 and 2602 read its name or address.
     */
    public Account account;
    public MailSettings store;
    /**
     * Screen controller for account setup, created lazily in the default branch; codes 1000 and
     * 1004/2600 drop it, and getAccount reads through it.
     */
    public ScreenController accountHandler;
    public MenuController menuController;
    public MessageEditor messageEditor;
    public ReadListener readListener;
    public FolderList folderList;
    /**
     * Message currently loaded. Codes 1515, 28-31 reuse it when its position matches the selected
     * item and load a new one otherwise.
     */
    public ItemTransfer itemTransfer;

    /**
     * Body text read by code 26 and written into the new or edited item by code 27; it carries the
     * text between those two queued messages.
     */
    private String searchText;

    /**
     * Set by code 26 to its own params when no account could be found for the item and the account
     * chooser 1538 is shown instead; null in every other path of 26.
     */
    public Object[] params;
    /**
     * Set true when a progress operation 1508, 1510, 1512 or 1514 begins; cancelOperation sets it
     * back to false.
     */
    public boolean cancelled;
    /**
     * Folder item chosen by code 26, passed to the MessageEditor; set to null when the editor
     * starts from a new ItemTransfer.
     */
    private MessageItem selectedItem;
    /**
     * Progress form and gauge exist only while code 33 or one of the 15xx progress operations is
     * running; setProgress updates the gauge only while it is non-null.
     */
    private Form progressForm;
    private Gauge progressGauge;
    
    /**
     * File browser for codes 1611/1612, created on first use; codes 1000, 1515 and 1530 drop it.
     */
    private FileBrowser fileBrowser;
    /**
     * False until the main screen 1000 has been shown once; afterwards 1000 shows the form's first
     * item instead of the whole form.
     */
    private boolean loaded;

    /**
     * Flat queue of messages: for each, an Integer action, a Boolean back flag, an Integer
     * parameter count, then that many parameters.
     */
    private Vector messageQueue;

    /**
     * Set true by run and false by destroy; the loop checks it once per pass.
     */
    private boolean running;
    private Thread workerThread;

    /**
     * Volatile because enqueue and destroy read it on other threads to decide whether the worker
     * must be woken.
     */
    private volatile boolean waiting;
    /**
     * Integer codes of the screens shown before the current one, newest on top; back steps pop
     * from it.
     */
    private Stack stateStack;

    /**
     * Stack depth that goBack returns to after a request, or -1 when none is marked. It holds 0
     * until the first reset.
     */
    private int stateMarker;

    /**
     * Folder index whose name code 1533 shows for editing, kept for whichever handler reads the
     * text box result.
     */
    public int editIndex;

    /**
     * Only builds the collaborators and empty queue and stack; the worker thread is not started
     * here but at the end of checkStorage.
     */
    public CommandDispatcher(final MIDlet midlet, final MailSettings store) {
        this.midlet = midlet;
        this.store = store;

        loaded = false;
        
        display = new Navigator(Display.getDisplay(midlet));
        commands = new CommandDispatcher2(this);

        messageQueue = new Vector();

        stateStack = new Stack();
    }
    
    /**
     * Account held by the setup controller, or null when no setup controller exists.
     */
    public final Account getAccount() {
        if (accountHandler != null) {
            return accountHandler.account;
        }
        return null;
    }
    
    /**
     * While a message editor exists its picker is returned, otherwise the browser created for
     * codes 1611/1612, which may be null.
     */
    public final FileBrowser getCurrentScreen() {
        if (messageEditor != null) {
            return messageEditor.picker;
        }
        return fileBrowser;
    }

    /**
     * Runs the action synchronously on the caller's thread as a forward step, so the state is
     * pushed as usual; processMessage is not called, so the follow-up steps tied to a code (such
     * as the back step after 1507) do not happen on this path.
     */
    public final void dispatch(final int op, final Object[] params) {
        performAction(op, false, params);
    }

    public final void resetStateMarker() {
        stateMarker = -1;
    }

    /**
     * Only the first call after a reset records the depth, so a request that nests another keeps
     * the outer mark; with a stack of 3 the mark becomes 3, and a later call at depth 5 leaves it
     * at 3.
     */
    public final void markStateDepth() {
        if (stateMarker == -1) {
            stateMarker = stateStack.size();
        }
    }

    /**
     * Ends a request by returning to the marked depth, or, when no depth is marked, only resets
     * the commands and leaves the current screen in place. The mark is cleared either way.
     */
    public final void goBack() {
        if (stateMarker > -1) {
            // The bytes used by the read session are added to the stored total before leaving the
            // request's screens.
            if (readListener != null) {
                long id = readListener.getSessionId();
                store.addUsedBytes(id);
            }
            // The code to re-run is found by popping down to the mark: stack [1000,1501,1530,1515]
            // with mark 2 pops 1515 and 1530 and re-runs 1530 as a back action, so it is not
            // pushed again. When the depth already equals the mark nothing is popped and the
            // current state is re-run.
            performAction(popStates(stateStack.size() - stateMarker), true, null);
        } else {
            commands.reset();
        }

        resetStateMarker();
    }

    /**
     * The stack is recreated when null because run sets it to null after the loop ends; the marker
     * is dropped too, since a depth into a cleared stack means nothing.
     */
    private void clearStateStack() {
        if (stateStack == null) {
            stateStack = new Stack();
        } else {
            stateStack.removeAllElements();
        }

        resetStateMarker();
    }

    /**
     * A back action (fromInput true) replaces the state without saving the old one, so returning
     * to a screen does not grow the stack.
     */
    private void pushState(int newState, boolean fromInput) {
        if (!fromInput) {
            stateStack.push(new Integer(state));
        }

        state = newState;
    }

    /**
     * Pops rewind entries and returns the last one popped: stack [1000,1501] with rewind 1 returns
     * 1501, with rewind 2 returns 1000 and empties it. With rewind 0 the current state comes back
     * unchanged; a rewind larger than the stack throws from Stack.pop.
     */
    private int popStates(int rewind) {
        Integer oldState = null;

        while (rewind-- > 0) {
            oldState = (Integer) stateStack.pop();
        }

        return oldState == null ? state : oldState.intValue();
    }

    /**
     * The command handler is stopped first, then the loop is told to stop; store is set to null
     * only after the worker has been signalled.
     */
    public final void destroy() {

        // stop command handler
        commands.stop();
        commands = null;

        // stop self
        running = false;

        // Wakes a worker blocked in wait so that it sees running false, leaves the loop and frees
        // the queue and stack.
        if (waiting) {
            synchronized (this) {
                notify();
            }
        }

        store = null;

        System.gc();
    }

    /**
     * Turns a request into a queued message. Back codes 3 and 4 are resolved here into the screen
     * code to return to, so the worker only ever sees real screen codes plus the back flag.
     */
    public final void enqueue(int action, Object[] params) {

        boolean backAction = false;

        // actions 3 and 4 step back through the state stack
        if ((action == 3 || action == 4) && stateStack.size() > 0) {
            int rewind = 1;

            // Only code 3 takes a rewind count from params[0]; code 4 always steps back one
            // screen.
            if (action != 4 && params != null) {
                if (params[0] instanceof Integer) {
                    rewind = ((Integer) params[0]).intValue();
                }
            }

            // The action becomes the popped code: stack [1000,1501,1530] with enqueue(3, [2])
            // queues 1501 as a back action. With an empty stack code 3 or 4 is queued unchanged,
            // and performAction has no case for it, so nothing is shown.
            action = popStates(rewind);

            backAction = true;
        }

        // The main screen empties the history up front; pushState then saves the current state and
        // sets 1000, and performAction(1000) clears the stack again once it has run.
        if (action == 1000) {
            clearStateStack();
            pushState(1000, false);
        }

        // One message is written whole, so another thread's message cannot interleave with it.
        synchronized (messageQueue) {
            messageQueue.addElement(new Integer(action));
            messageQueue.addElement(new Boolean(backAction));

            // The count slot is written even when params is null, as 0, so the reader always knows
            // how many parameter slots follow.
            int length = params != null ? params.length : 0;

            messageQueue.addElement(new Integer(length));

            for (int index = 0; params != null && index < length; index++) {
                messageQueue.addElement(params[index]);
            }
        }

        // notify is issued under the same monitor the worker holds while re-checking hasMessage,
        // so a message added just before waiting became true is still found and not slept through.
        if (waiting) {
            synchronized (this) {
                notify();
            }
        }
    }
    
    /**
     * Repairs storage that was left locked, warns when space or the message count is above 95
     * percent, chooses the first screen and finally starts the worker thread. Each performAction
     * here runs on the caller's thread, since the worker does not yet exist.
     */
    public final void checkStorage() {
        boolean started = false;
        
        try {
            // False when not all settings could be loaded; that later selects code 1001 instead of
            // the normal start.
            boolean loadedAll = store.loadAll();

            Vector removeLocks = new Vector();
            // Fills the vector with the names of storages that still carry a lock marker.
            StorageFactory.listLocks(removeLocks);
            
            for (int index = 0; index < removeLocks.size(); index++) {
                String p = (String) removeLocks.elementAt(index);
                // The lock name with its suffix removed is used both as the storage name to open
                // and as the text the id is parsed from.
                String parts = StorageFactory.stripLockSuffix(p);
                
                try {
                    // Names beginning with a digit belong to message items. An "_idx" name removes
                    // the parsed id from the list of folder 0 and saves the settings.
                    if (Character.isDigit(p.charAt(0))) {
                        if (p.indexOf("_idx") > -1) {
                            int id = ItemTransfer.parseId(parts);

                            FolderList f = new FolderList(0, store);
                            f.removeItem(id);
                            f.closeStreams();
                            
                            store.save(false);
                            
                            System.gc();
                        } else {
                            RecordStorage s = null;
                            s = StorageFactory.openStorage("midlet-rms://" + parts);
                            try {
                                s.deleteStorage();
                            } finally {
                                StorageFactory.closeQuietly(s);
                            }
                            
                            int id = ItemTransfer.parseId(parts);
                            ItemTransfer t = new ItemTransfer(id, -1);
                            t.load();
                            t.prepare();
                            
                            MessageItem em = t.getItem();
                            FolderList f = new FolderList(0, store);
                            f.addItem(em);
                            f.closeStreams();
                            
                            t.close();

                            System.gc();
                        }
                    } else if (p.startsWith("acc")) {
                        if (p.indexOf("_idx") > -1) {
                            int id = Account.parseId(parts);
                            
                            if (id > -1) {
                                Account acc = Account.getById(id);
                                
                                acc.setValue(Account.readValue(id));
                                acc.setField(3, Account.readValue(id));
                            }
                        } else {
                            // Any other account name refreshes the account and removes it from the
                            // settings, but only when the id parses and is found in the store.
                            int id = Account.parseId(parts);
                            
                            int index2 = store.findAccountIndexById(id);
                           
                            if (id > -1 && index2 > -1) {
                                Account acc = Account.getById(id);
                                acc.refresh(this, false);
                                store.removeAccount(index2);
                                store.save(false);
                            }
                        }
                    } else if (p.startsWith("folder")) {
                        
                    } else if (p.startsWith("settings")) {
                        
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Each lock is released after its repair whether or not the repair succeeded; a
                // failure to open or release is ignored.
                RecordStorage s = null;
                
                try {
                    s = StorageFactory.openStorage("midlet-rms://" + parts);
                    s.releaseLock(true);
                } catch (Exception e) {
                    // NOP
                } finally {
                    StorageFactory.closeQuietly(s);
                }
                
                System.gc();
            }
            
            // Space use is used over used plus free: used 960 and free 40 gives 960*100/1000 = 96,
            // which is above 95 and shows the warning for key 72.
            long f = Alerts.getFreeSpace();

            long u = 0;
            
            for (int index = 0; index < MailSettings.getFolderSizes().length; index++) {
                u += MailSettings.getFolderSizes()[index];
            }

            long t = f + u;

            // With no free and no used space the share counts as 100 percent, so the warning is
            // shown.
            int percent = (int) (t > 0 ? u * 100 / t : 100);

            if (percent > 95) {
                String warning = Messages.get(72, new String[] { String.valueOf(percent) });
                Alert alert = Alerts.createInfo(warning, 3000);
                
                display.showText(alert);
            }

            // A maximum of 0 also counts as 100 percent; with 97 of 100 messages the warning for
            // key 39 shows both numbers.
            int percent2 = MailSettings.getMaxMessages() > 0 ? 
                (MailSettings.getTotalMessageCount() * 100 / MailSettings.getMaxMessages()) : 100;

            if (percent2 > 95) {
                String warning = Messages.get(39, 
                    new String[] { 
                        String.valueOf(MailSettings.getTotalMessageCount()), 
                        String.valueOf(MailSettings.getMaxMessages()) 
                    });
                
                Alert alert = Alerts.createInfo(warning, 3000);
                display.showText(alert);
            }

            // Incomplete loading shows the confirmation 1001. Otherwise the settings are saved and
            // account 0 is loaded to choose between setup and the main screen.
            if (!loadedAll) {
                performAction(1001, false, null);
                started = true;
            } else {
                store.save(false);

                Account account = new Account();
                
                try {
                    // A failed load is printed and leaves the account as constructed; isValid then
                    // decides which screen comes next.
                    account.load(0, (String) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // With no accounts stored, a valid loaded account is passed to code 2019 and an
                // invalid one leads to code 2018.
                if (store.accountCount == 0) {
                    if (account.isValid()) {
                        performAction(2019, false, new Object[] { account });
                        started = true;
                    } else {
                        performAction(2018, false, null);
                        started = true;
                    }
                } else {
                    // With accounts present, a valid account for which addBlacklistEntry returns
                    // -1 for its uid goes to code 2023; every other case goes to the main screen
                    // 1000.
                    int index = store.addBlacklistEntry(account.getUid());
                    
                    if (account.isValid() && index == -1) {
                        performAction(2023, false, new Object[] { account });
                        started = true;
                    } else {
                        performAction(1000, false, null);
                        started = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is shown as an error alert that stays until dismissed; the finally block
            // then still tries the main screen.
            Alert alert = Alerts.createError(e.toString(), Alert.FOREVER);
            
            display.show(alert);
        } finally {
            // started stays false only when an exception came before a screen was chosen; showing
            // 1000 there keeps the MIDlet from being left without a screen.
            if (!started) {
                try {
                    performAction(1000, false, null);
                } catch (Exception e) {
                    Alert alert = Alerts.createError(e.toString(), Alert.FOREVER);
                    
                    display.show(alert);
                }
            }

            // The worker is started only here, after the first screen has been chosen.
            startWorker();
        }
    }

    /**
     * running is set inside run, so this check only skips starting a second thread once the loop
     * has already begun.
     */
    private void startWorker() {

        if (!running) {
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    /**
     * Progress updates with a current value above the maximum are dropped, and nothing changes
     * unless m is positive and a progress gauge exists; c=3, m=10 sets the gauge to 3 of 10.
     */
    public final void setProgress(final int c, final int m) {
        
        if (c > m) {
            return;
        }
        
        if (m > 0 && progressGauge != null) {
            progressGauge.setMaxValue(m);
            progressGauge.setValue(c);
        }
    }

    /**
     * Only clears the flag that the progress operations set; any code that watches cancelled
     * decides what that means.
     */
    public final void cancelOperation() {
        cancelled = false;
    }

    /**
     * A non-positive result returns through goBack. A positive one rebuilds the history as main
     * screen then folder overview and opens the request's account folder.
     */
    public final void handleResult(final int result) {

        if (result <= 0) {
            goBack();
            return;
        }

        resetStateMarker();
        clearStateStack();
        // With the stack just cleared, pushState(1000, true) sets the state without pushing;
        // pushState(1501, false) then pushes 1000, and performAction(1530) pushes 1501, leaving
        // [1000,1501] under state 1530.
        pushState(1000, true);
        pushState(1501, false);
        
        // The account's index, looked up from its key, is what code 1530 opens as folder index.
        int index = store.getAccountId(account.accountKey);
        
        performAction(1530, false, new Object[] { new Integer(index) });
    }

    /**
     * Builds or updates the screen for one code. After the switch a code of 1000 or more that was
     * not redirected is pushed as the new state, code 1000 empties the history, and the commands
     * are reset. Only Errors are caught here; exceptions reach the caller.
     */
    private synchronized void performAction(final int op, boolean fromInput, final Object[] params) {

        try {
            Alert alert = null;

            // An Alert in params[0] is kept so that code 2602 can show it in front of its list.
            if (params != null && params[0] instanceof Alert) {
                alert = (Alert) params[0];
            }

            // Set true by cases that keep the current state themselves or do not open a new
            // screen, so that the code is not pushed after the switch.
            boolean redirected = false;
            
            switch (op) {
            case 2:
                EMCL4.shutdown();
                break;

            // Refreshes all accounts while text 24 is shown; a failure is printed and the main
            // screen is queued in either case.
            case 5:
                display.show(Messages.get(24));
                
                try {
                    store.refreshAll(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                enqueue(1000, null);

                break;

            // Paging redraws the current list, so redirected keeps the stack unchanged.
            case 6:
                folderList.loadNextPage(display);
                redirected = true;
                break;

            case 7:
                folderList.loadPrevPage(display);
                redirected = true;
                break;

            // Re-runs the folder overview 1501 as a back action, so the nested call does not push;
            // code 8 itself is below 1000 and is not pushed either.
            case 8:
                performAction(1501, true, params);
                break;
            
            // Marks the current depth so the closing goBack returns here, then runs request type 1
            // with the optional body from params[1].
            case 9:
                markStateDepth();
                  
                try {
                    String body = null;
                    
                    if (params != null && params.length > 1 && params[1] != null) {
                        body = (String) params[1];
                    }
                    
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }
                    
                    readListener.account = account;
                    readListener.startRequest(1, null);

                    // The nested call to code 22 runs synchronously on this thread, which already
                    // holds the monitor, before the request itself runs.
                    dispatch(22, new Object[] { new Integer(op) });

                    readListener.runRequest(1, new Object[] { null, body });

                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }
                
                break;
                
            // Runs request type 0 on the loaded item, for the account whose id is the item's
            // messageId value; the body from params[1] goes only to startRequest.
            case 10:
                lastAction = op;

                try {
                    String body = null;
                    
                    if (params != null && params.length > 1 && params[1] != null) {
                        body = (String) params[1];
                    }
                    
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }

                    MessageItem em = itemTransfer.getItem();
                    account = Account.getById((int) em.messageId);
                    readListener.account = account;
                    readListener.startRequest(0, new Object[] { em, body });

                    dispatch(22, new Object[] { new Integer(op) });

                    readListener.runRequest(0, new Object[] { em });

                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }
                
                break;

            // Checks the account first; a positive result queues code 22, and the break leaves the
            // switch without the alert or goBack.
            case 12:
                lastAction = op;

                try {
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }
                    
                    readListener.account = account;
                    readListener.startRequest(4, new Object[] { new Integer(op) });
                    
                    int result = readListener.checkAccount(account);
                    
                    if (result > 0) {
                        enqueue(22, new Object[] { new Integer(op) });
                        break;
                    }

                    // A non-positive result is shown twice in the text for key 26 for 1.5 seconds,
                    // then the request is aborted and the screen goes back.
                    String errorMsg1 = Messages.get(26, 
                            new String[] { String.valueOf(result), String.valueOf(result) });
                    
                    Alert error = Alerts.createTimed(errorMsg1, 1500);
                    
                    display.showText(error);

                    readListener.abort();
                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }

                break;

            // Runs request type 2 on the selected folder item with the account of that item; the
            // mark set here is where goBack returns.
            case 13: {
                lastAction = op;
                markStateDepth();

                String body = null;
                
                if (params != null && params.length > 1 && params[1] != null) {
                    body = (String) params[1];
                }

                try {
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }

                    MessageItem em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                    Account selected = Account.getById((int) em.messageId);
                    account = selected;
                    readListener.account = selected;
                    readListener.startRequest(2, new Object[] { folderList, body });
                    readListener.runRequest(2, new Object[] { new Integer(op), folderList });

                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }

                break;
            }

            // Starts request type 3 but does not run it here; code 22 passes control on to code
            // 24, which runs it once handleResponse accepts.
            case 14: {
                lastAction = op;
                markStateDepth();

                String body = null;
                
                if (params != null && params.length > 1 && params[1] != null) {
                    body = (String) params[1];
                }

                try {
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }

                    MessageItem em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                    Account selected = Account.getById((int) em.messageId);
                    account = selected;
                    readListener.account = selected;
                    readListener.startRequest(3, new Object[] { folderList, body });

                    dispatch(22, new Object[] { new Integer(op), folderList });
                } catch (Exception e) {
                    e.printStackTrace();
                    enqueue(11, new Object[] { e });
                }

                break;
            }

            // With an active read session the text for key 18 stays on screen for 1.5 seconds
            // before the session is stopped.
            case 16:
                try {
                    if (readListener != null) {
                        display.show(Messages.get(18));

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            // NOP
                        }

                        readListener.stop();
                    }
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                } finally {
                    if (readListener != null) {
                        store.addUsedBytes(readListener.getSessionId());
                    }
                    
                    readListener = null;
                }

                // Returns to the main screen directly on this thread, which also empties the
                // history.
                performAction(1000, false, null);

                break;

            // Runs two phases with the same listener: type 1 without forced reload, then an
            // account check and type 4 with forced reload.
            case 17: {
                lastAction = op;

                int result = 0;
                
                try {
                    if (readListener == null) {
                        readListener = new ReadListener(this);
                    }
                    
                    readListener.account = account;
                    readListener.forceReload = false;
                    
                    readListener.startRequest(5, null);
                    
                    dispatch(22, new Object[] { new Integer(op), folderList });

                    // A failure in the first phase is queued as code 11 but the second phase still
                    // runs.
                    try {
                        readListener.runRequest(1, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        enqueue(11, new Object[] { e });
                    }

                    readListener.forceReload = true;

                    readListener.startRequest(5, null);
                    
                    try {
                        readListener.checkAccount(account);
                        result = readListener.runRequest(4, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        enqueue(11, new Object[] { e });
                    }
                    
                    // Only a positive result from the second phase opens the account's folder
                    // through handleResult; otherwise the screen goes back.
                    if (result > 0) {
                        handleResult(result);
                        break;
                    }

                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }
                
                break;
            }

            // Hands the selected URL of the loaded item to the platform and then queues code 2,
            // which shuts the MIDlet down; if platformRequest throws, the exception is printed and
            // the MIDlet keeps running.
            case 19: {
                int urlIndex = itemTransfer.urlIndex;
                String url = itemTransfer.getUrl(urlIndex);

                try {
                    midlet.platformRequest(url);
                    
                    enqueue(2, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }

            // Shows text 52 while the edit form for the current folder is built, then replaces it
            // with the form.
            case 20: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                    Messages.get(347), Command.BACK, 0);
                
                display.show(Messages.get(52));
                
                Form form = itemTransfer.buildEditForm(folderList.folderIndex, this, commands.cmdBack);
                
                display.show(form);

                break;
            }

            case 21: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                    Messages.get(347), Command.BACK, 0);
                
                display.show(Messages.get(52));
                
                Form form = itemTransfer.buildDetailsForm(folderList.folderIndex, this, commands.cmdBack);
                
                display.show(form);

                break;
            }

            // params[0] carries the code of the request that dispatched this step. When
            // handleResponse accepts, codes 13 and 14 go on to run the request (24) and code 12
            // first goes through the callback step (23).
            case 22: {
                int op2 = ((Integer) params[0]).intValue();
                
                if (readListener.handleResponse(params)) {
                    if (op2 == 13 || op2 == 14) {
                        enqueue(24, params);
                    } else if (op2 == 12) {
                        enqueue(23, params);
                    }
                }
                
                break;
            }

            // A callback accepted by handleCallback moves on to running the request in code 24.
            case 23:
                ((Integer) params[0]).intValue();

                if (readListener.handleCallback(params)) {
                    enqueue(24, params);
                }

                break;

            // Runs whichever request type was started last. A positive result of type 1, 2 or 4
            // opens the account's folder; a positive result of other types ends here; a
            // non-positive one goes back.
            case 24:
                ((Integer) params[0]).intValue();

                try {
                    int result = readListener.runRequest(readListener.requestType, params);

                    if (result > 0) {
                        int type = readListener.requestType;

                        if (type == 4 || type == 2 || type == 1) {
                            handleResult(result);
                        }

                        break;
                    }

                    goBack();
                } catch (Exception e) {
                    enqueue(11, new Object[] { e });
                }

                break;

            // Prepares an item for one of the modes in params[0] and queues code 27 to build it.
            // Mode 1 loads a fresh copy of the selected item, mode 5 uses no item, and other modes
            // reuse the loaded itemTransfer.
            case 26:
                if (params != null && params.length > 0) {
                    Integer integerType = (Integer) params[0];
                    
                    try {
                        ItemTransfer t = null;
                        MessageItem em = null;
                        
                        boolean editable = true;

                        int mode = integerType.intValue();
                        
                        // Only modes 2 and 3 read the editable flag from params[1]; every other
                        // mode treats the item as editable.
                        if (mode == 2 || mode == 3) {
                            editable = (Boolean) params[1];
                        }
                        
                        String searchText = "";
                        
                        if (mode == 1) {
                            em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());

                            t = new ItemTransfer(em.position, (int) em.messageId);
                            
                            t.load();
                        } else if (mode != 5) {
                            em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                            t = itemTransfer;
                        }
                        
                        if (mode != 5 && editable) {
                            // The body is read with a limit of 5000; a result of 5000 or more
                            // characters shows the info for key 41 for 3 seconds.
                            searchText = t.read(0, 5000, t.fieldLength(1), true, false);
                    
                            if (searchText.length() >= 5000) {
                                Alert info = Alerts.createInfo(Messages.get(41), 3000);
                                
                                display.showText(info);
                            }
                        }
                        
                        if (mode == 3) {
                            // Mode 3 counts the addresses in fields 4 and 5 together; more than
                            // the composing limit only shows an info, the action continues.
                            int count = Alerts.countRecipients(t.getField(4) + ", " + t.getField(5));
                            
                            if (count > MailSettings.getMaxComposingAddresses()) {
                                Alert info = Alerts.createInfo(Messages.get(74, 
                                        new String[] {
                                                String.valueOf(MailSettings.getMaxComposingAddresses())
                                            }), 3000);

                                display.showText(info);
                            }
                        }
                        
                        // The item, body and selection are kept on fields because the building
                        // step runs later in code 27.
                        itemTransfer = t;
                        this.searchText = searchText;
                        selectedItem = em;
                        this.params = null;
                        
                        boolean accountValid = false;
                        
                        // The account comes from the item's messageId value; a lookup failure
                        // marks it as not found.
                        if (em != null && mode != 5) {
                            try {
                                account = Account.getById((int) em.messageId);
                                accountValid = true;
                            } catch (Exception e) {
                                accountValid = false;
                            }
                        }

                        // Without an account the params are kept and the account chooser 1538 is
                        // queued in place of code 27.
                        if (!accountValid && mode != 5) {
                            this.params = params;
                            enqueue(1538, null);
                            break;
                        }

                        enqueue(27, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                break;

            // Builds the item for the chosen mode while text 61 is shown, stores it as
            // itemTransfer and queues the editor code 1600 with the same params.
            case 27:
                if (params != null && params.length > 0) {
                    Integer modeValue = (Integer) params[0];
                    Displayable parent = display.midletDisplay.getCurrent();

                    try {
                        long t1 = System.currentTimeMillis();
                        
                        ItemTransfer t = itemTransfer;
                        
                        display.show(Messages.get(61));

                        switch (modeValue.intValue()) {
                            case 1:
                                t.setText(2, searchText);
                                break;

                            case 2:
                            // Modes 2 and 3 make a copy of the loaded item, address it to the
                            // original sender, clear fields 1, 5 and 6, prefix field 10 with text
                            // 320, set the body and save the copy.
                            case 3: {
                                ItemTransfer c = new ItemTransfer(t);

                                // The formatted form of field 0 is preferred; an empty result
                                // falls back to field 1.
                                String r = Alerts.formatAddress(t.getField(0), true);
                                
                                if (r.length() > 0) {
                                    c.setField(4, r);
                                } else {
                                    c.setField(4, t.getField(1));
                                }

                                c.setField(1, "");
                                c.setField(5, "");
                                c.setField(6, "");

                                // Mode 3 also copies the original fields 4 and 5 into field 5 of
                                // the copy, joined by a comma.
                                if (modeValue.intValue() == 3) {
                                    c.setField(5, t.getField(4) + ", " + t.getField(5));
                                }

                                c.setField(10, Messages.get(320) + " " + t.getField(10));

                                c.setText(2, searchText);
                                
                                c.save();
                                
                                t = c;
                                break;
                            }

                            // Mode 4 copies the item with fields 4, 1, 5 and 6 cleared and field
                            // 10 prefixed with text 294; this copy is not saved here.
                            case 4: {
                                ItemTransfer d = new ItemTransfer(t);

                                d.setField(4, "");
                                d.setField(1, "");
                                d.setField(5, "");
                                d.setField(6, "");
                                d.setField(10, Messages.get(294) + " " + t.getField(10));
                                
                                d.setText(2, searchText);
                                
                                t = d;
                                break;
                            }

                            default:
                                break;
                        }
                    
                        itemTransfer = t;
                    
                        System.gc();

                        // Keeps the wait text up for at least one second: 300 ms of work is
                        // followed by a 700 ms sleep.
                        long t2 = System.currentTimeMillis();
                        long t3 = t2 - t1;
                    
                        if (t3 < 1000) {
                            try {
                                Thread.sleep(1000 - t3);
                            } catch (Exception e) {
                                // NOP
                            }
                        }

                        enqueue(1600, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure is shown as an error alert in front of the screen that was
                        // current when the step began.
                        display.show(Alerts.createError(e.toString(), Alert.FOREVER), parent);
                    }
                }
                
                break;
                
            // Adds the sender of the selected item to the blacklist when it is below its size
            // limit, reusing the loaded item only when its position matches the selection.
            case 28:
            case 30: {
                Displayable parent = display.midletDisplay.getCurrent();
                
                if (store.blacklist.size() < MailSettings.getMaxBlacklistSize()) {
                    MessageItem em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                    
                    ItemTransfer t = itemTransfer;
                    
                    if (t == null || (t != null && t.position != em.position)) {
                        t = new ItemTransfer(em.position, (int) em.messageId);
                        
                        try {
                            t.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    String spam = t.getField(1);
                    
                    // Only the second part returned by splitEntry for field 1 is stored.
                    store.addBlacklistEntry(Alerts.splitEntry(spam)[1]);
                    store.save(false);
                    
                    try {
                        store.writeSpam();
                        
                        // Code 28 leaves its result text on the folder list and redraws it below;
                        // code 30 shows a timed alert in front of the current screen.
                        if (op == 28) {
                            folderList.infoMessage = Messages.get(76);
                        } else {
                            Alert done = Alerts.createTimed(Messages.get(76), 1500);

                            display.show(done, parent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (op == 28) {
                    folderList.errorMessage = Messages.get(77);
                } else {
                    Alert noSpace = Alerts.createInfo(Messages.get(77), 3000);

                    display.show(noSpace, parent);
                }

                if (op == 28) {
                    folderList.showList(display, -1);
                }
                
                break;
            }
                
            // Same flow as 28/30 for the whitelist: code 29 reports through the folder list and
            // redraws it, code 31 through an alert.
            case 29:
            case 31: {
                Displayable parent2 = display.midletDisplay.getCurrent();

                if (store.whitelist.size() < MailSettings.getMaxWhitelistSize()) {
                    MessageItem em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                    
                    ItemTransfer t = itemTransfer;
                    
                    if (t == null || (t != null && t.position != em.position)) {
                        t = new ItemTransfer(em.position, (int) em.messageId);
                        
                        try {
                            t.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    String ok = t.getField(1);

                    store.addWhitelistEntry(Alerts.splitEntry(ok)[1]);
                    store.save(false);
                    
                    try {
                        store.writeSpam();

                        if (op == 29) {
                            folderList.infoMessage = Messages.get(5);
                        } else {
                            Alert done = Alerts.createTimed(Messages.get(5), 1500);

                            display.show(done, parent2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (op == 29) {
                    folderList.errorMessage = Messages.get(6);
                } else {
                    Alert noSpace = Alerts.createInfo(Messages.get(6), 3000);

                    display.show(noSpace, parent2);
                }

                if (op == 29) {
                    folderList.showList(display, -1);
                }
                
                break;
            }

            // Shows a progress gauge while the items of the current folder are loaded, passing
            // this object so the load can report progress through setProgress.
            case 33: {
                int total = MailSettings.getMessageCounts()[folderList.folderIndex];
                
                progressForm = new Form("\n");
                String message = Messages.get(216, new String[] { String.valueOf(total) });
                
                // The gauge starts at 0 of 1 until setProgress supplies the real maximum.
                progressGauge = new Gauge(message, false, 1, 0);

                progressForm.append(progressGauge);
                display.show(progressForm);
                
                int result2 = folderList.loadItems(this);
                
                // When every item was loaded (12 of 12) or the folder was empty, the folder's
                // entry is removed from the settings; the count alert is shown only when the
                // folder had items.
                if (result2 >= total || total == 0) {
                    int index = store.findEntryIndexByType(folderList.folderIndex);
                    
                    store.removeEntry(index);
                    
                    if (total > 0) {
                        String cleared = Messages.get(13, new String[] { String.valueOf(result2) });
                        Alert success = Alerts.createTimed(cleared, 1500);
                        
                        display.showText(success);
                    }
                }

                progressForm = null;
                progressGauge = null;
                
                // Returns to the marked depth, or only resets the commands when no depth is
                // marked.
                goBack();
                
                break;
            }

            // Re-runs the last request type with the folder list and opens the account folder on
            // success.
            case 34: {
                int resultCode = readListener.requestType;
 
                try {
                    commands.reset();
                    
                    handleResult(readListener.runRequest(resultCode, new Object[] { new Integer(resultCode), folderList }));
                } catch (Exception e) {
                    String errorText = e.getMessage();
                    
                    if (e instanceof ProtocolException) {
                        errorText = ((ProtocolException) e).message;
                    }
                    
                    // A failure is wrapped in a ProtocolException with code 19, or 20 for request
                    // types 2 and 3; processMessage then records it and queues 6007.
                    int errorCode = 19;
                    
                    if (resultCode == 3 || resultCode == 2) {
                        errorCode = 20;
                    }
                    
                    ProtocolException pe = new ProtocolException(errorCode, errorText);
                    
                    enqueue(11, new Object[] { pe });
                }
                
                break;
            }
                
            // Drops all sub-controllers and loaded data, then builds the main menu form; after the
            // switch the history is emptied.
            case 1000: {
                fileBrowser = null;
                folderList = null;
                accountHandler = null;
                menuController = null;
                messageEditor = null;
                itemTransfer = null;
                
                // getOrCreateCommand reuses a command once it has been made, so each label is
                // built only the first time.
                commands.cmdMainBack = CommandDispatcher2.getOrCreateCommand(commands.cmdMainBack, 
                        Messages.get(349), Command.BACK, 0);

                commands.cmdSelect = CommandDispatcher2.getOrCreateCommand(commands.cmdSelect, 
                        Messages.get(353), Command.OK, 0);

                commands.cmdMenuFirst = CommandDispatcher2.getOrCreateCommand(commands.cmdMenuFirst, 
                        Messages.get(142), Command.OK, 1);

                commands.cmdMenuSecond = CommandDispatcher2.getOrCreateCommand(commands.cmdMenuSecond, 
                        Messages.get(141), Command.OK, 2);

                commands.cmdMenuThird = CommandDispatcher2.getOrCreateCommand(commands.cmdMenuThird, 
                        Messages.get(136), Command.OK, 3);

                commands.cmdMenuFourth = CommandDispatcher2.getOrCreateCommand(commands.cmdMenuFourth, 
                        Messages.get(143), Command.OK, 4);

                commands.cmdMenuFifth = CommandDispatcher2.getOrCreateCommand(commands.cmdMenuFifth, 
                        Messages.get(135), Command.OK, 5);

                Font[] fonts = new Font[] { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                
                ItemForm f = new ItemForm(Messages.get(282), display, List.IMPLICIT);

                int messageCount = 0;
                
                // The count read is that of folder FOLDER_BASE + 1; without counts loaded it stays
                // 0.
                if (MailSettings.getMessageCounts() != null) {
                    messageCount = MailSettings.getMessageCounts()[FolderList.FOLDER_BASE + 1];
                }
                
                int unreadCount = MailSettings.getTotalUnreadCount();
                
                f.append(new FileItem(new String[] { Messages.get(105), "" }, fonts, Alerts.loadIcon(1), this, f, -1, null, false));
                f.append(new FileItem(new String[] { Messages.get(79), "" }, fonts, Alerts.loadIcon(2), this, f, -1, null, false));
                f.append(new FileItem(new String[] { Messages.get(90), Messages.get(91, new String[] {String.valueOf(unreadCount)}) }, fonts, Alerts.loadIcon(3), this, f, -1, null, false));
                f.append(new FileItem(new String[] { Messages.get(96), Messages.get(99, new String[] {String.valueOf(messageCount)}) }, fonts, Alerts.loadIcon(4), this, f, -1, null, false));

                // A fifth entry showing the used bytes is added only when a read listener exists
                // and reports extras.
                if (readListener != null) {
                    if (readListener.hasExtras) {
                        f.append(new FileItem(new String[] { Messages.get(82), 
                                Alerts.formatSize(MailSettings.getUsedBytes()) }, fonts, Alerts.loadIcon(5), this, f, -1, null, false));
                    }
                }
                
                f.addCommand(commands.cmdMainBack);

                f.addCommand(commands.cmdSelect);

                f.addCommand(commands.cmdMenuFirst);
                f.addCommand(commands.cmdMenuSecond);
                f.addCommand(commands.cmdMenuThird);
                f.addCommand(commands.cmdMenuFourth);
                f.addCommand(commands.cmdMenuFifth);
                
                f.setCommandListener(commands);
                
                // On the first show the whole form is displayed; later the form's first item is
                // shown.
                if (loaded) {
                    display.show(f.get(0));
                } else {
                    display.show(f);
                }

                loaded = true;

                break;
            }

            // Asks the user to confirm, with the confirm and cancel commands routed to the command
            // handler.
            case 1001: {
                commands.cmdCancel = CommandDispatcher2.getOrCreateCommand(commands.cmdCancel, 
                        Messages.get(350), Command.BACK, 0);

                commands.cmdConfirm = CommandDispatcher2.getOrCreateCommand(commands.cmdConfirm, 
                        Messages.get(355), Command.OK, 0);

                Alert confirm = Alerts.createConfirm(Messages.get(29), commands, commands.cmdConfirm, commands.cmdCancel);
                
                display.show(confirm);
                
                break;
            }

            // Lists account names. Code 2600 sets the select command by account count: none gives
            // the new-account command as select, otherwise select, plus new below the account
            // limit and delete when more than one account exists.
            case 1004:
            case 2600: {
                this.accountHandler = null;
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                String[] accountList = store.getAccountNames();

                List resultList;
                
                if (accountList != null) {
                    Image[] iconList = new Image[accountList.length];
                    resultList = Alerts.createList(Messages.get(240), accountList, iconList, commands, commands.cmdBack);
                    
                    if (op == 2600) {
                        int accountCount = store.accountCount;

                        if (accountCount == 0) {
                            commands.accountNewCommand = CommandDispatcher2.getOrCreateCommand(commands.accountNewCommand, 
                                    Messages.get(137), Command.OK, 1);
                            
                            resultList.setSelectCommand(commands.accountNewCommand);
                        } else {
                            commands.accountSelectCommand = CommandDispatcher2.getOrCreateCommand(commands.accountSelectCommand, 
                                    Messages.get(134), Command.OK, 0);
                            
                            resultList.setSelectCommand(commands.accountSelectCommand);
                            
                            if (accountCount < MailSettings.getMaxAccountsLimit()) {
                                commands.accountNewCommand = CommandDispatcher2.getOrCreateCommand(commands.accountNewCommand, 
                                        Messages.get(137), Command.OK, 1);

                                resultList.addCommand(commands.accountNewCommand);
                            }
                            
                            if (accountCount > 1) {
                                commands.accountDeleteCommand = CommandDispatcher2.getOrCreateCommand(commands.accountDeleteCommand, 
                                        Messages.get(133), Command.OK, 2);
                            
                                resultList.addCommand(commands.accountDeleteCommand);
                            }
                        }
                    }
                } else {
                    resultList = new List(Messages.get(240), List.IMPLICIT);
                    
                    commands.accountNewCommand = CommandDispatcher2.getOrCreateCommand(commands.accountNewCommand, 
                            Messages.get(137), Command.OK, 1);
                    
                    resultList.setSelectCommand(commands.accountNewCommand);
                    resultList.setCommandListener(commands);

                    resultList.addCommand(commands.cmdBack);
                }

                display.show(resultList);
                
                break;
            }

            // Lists account labels for choosing an account. When getAccountLabels returns null
            // nothing is shown, but the code is still pushed as state since redirected stays
            // false.
            case 1016:
            case 1538:
            case 1541: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                String[] accountList = store.getAccountLabels();

                if (accountList != null) {
                    Image[] iconList = new Image[accountList.length];
                    List resultList = Alerts.createList(Messages.get(246), accountList, iconList, commands, commands.cmdBack);

                    display.show(resultList);
                }

                break;
            }

            // Builds a storage report: message count against the maximum, used space in percent,
            // then one gauge and line per folder entry, custom folder and the two fixed folders.
            case 1017: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                Form form = new Form(Messages.get(190));

                long free = Alerts.getFreeSpace();
                long used = 0;

                for (int i = 0; i < MailSettings.getFolderSizes().length; i++) {
                    used += MailSettings.getFolderSizes()[i];
                }

                // Used over used plus free: free 600 and used 400 give 400*100/1000 = 40 percent.
                long total = free + used;

                int percent = 0;

                if (total != 0) {
                    percent = (int) (used * 100 / total);
                }

                Gauge gauge = new Gauge(Messages.get(220), false, MailSettings.getMaxMessages(), 
                        MailSettings.getTotalMessageCount());
                gauge.setLayout(16899);
                form.append(gauge);

                StringItem item = new StringItem(null, 
                        Messages.get(313, new String[] { String.valueOf(MailSettings.getTotalMessageCount()) }));
                item.setLayout(16899);
                form.append(item);

                Gauge gauge1 = new Gauge(Messages.get(226), false, 100, percent);
                gauge1.setLayout(16899);
                form.append(gauge1);

                StringItem item1 = new StringItem(null, Messages.get(318, new String[] { String.valueOf(percent) }));
                item1.setLayout(16899);
                form.append(item1);

                int entryCount = store.entryCount;

                // Each folder's share is its size over the same total, so folders of 100 and 300
                // against 1000 show 10 and 30.
                for (int i = 0; i < entryCount; i++) {
                    int type = store.getEntryType(i);
                    int share = (int) (MailSettings.getFolderSizes()[type] * 100 / total);

                    Gauge entryGauge = new Gauge(FolderList.getTitle(type, store), false, 100, share);
                    entryGauge.setLayout(16899);
                    form.append(entryGauge);

                    StringItem entryItem = new StringItem(null, Messages.get(310, 
                            new String[] { String.valueOf(MailSettings.getMessageCounts()[type]), String.valueOf(share) }));
                    entryItem.setLayout(16899);
                    form.append(entryItem);
                }

                int maxCustom = MailSettings.getMaxCustomFolders();

                if (maxCustom > 0) {
                    int[] folderIndexes = MailSettings.getFolderOrder();

                    for (int i = 0; i < maxCustom; i++) {
                        int share = (int) (MailSettings.getFolderSizes()[folderIndexes[i]] * 100 / total);

                        Gauge folderGauge = new Gauge(FolderList.getTitle(folderIndexes[i], store), false, 100, share);
                        folderGauge.setLayout(16899);
                        form.append(folderGauge);

                        StringItem folderItem = new StringItem(null, Messages.get(310, 
                                new String[] { String.valueOf(MailSettings.getMessageCounts()[folderIndexes[i]]), String.valueOf(share) }));
                        folderItem.setLayout(16899);
                        form.append(folderItem);
                    }
                }

                int share3 = (int) (MailSettings.getFolderSizes()[FolderList.FOLDER_BASE + 3] * 100 / total);

                Gauge gauge2 = new Gauge(FolderList.getTitle(FolderList.FOLDER_BASE + 3, store), false, 100, share3);
                gauge2.setLayout(16899);

                StringItem item2 = new StringItem(null, Messages.get(310, 
                        new String[] { String.valueOf(MailSettings.getMessageCounts()[FolderList.FOLDER_BASE + 3]), String.valueOf(share3) }));
                item2.setLayout(16899);

                form.append(gauge2);
                form.append(item2);

                int share2 = (int) (MailSettings.getFolderSizes()[FolderList.FOLDER_BASE + 2] * 100 / total);

                Gauge gauge3 = new Gauge(FolderList.getTitle(FolderList.FOLDER_BASE + 2, store), false, 100, share2);
                gauge3.setLayout(16899);

                StringItem item3 = new StringItem(null, Messages.get(310, 
                        new String[] { String.valueOf(MailSettings.getMessageCounts()[FolderList.FOLDER_BASE + 2]), String.valueOf(share2) }));
                item3.setLayout(16899);

                form.append(gauge3);
                form.append(item3);

                form.addCommand(commands.cmdBack);
                form.setCommandListener(commands);

                display.show(form);

                System.gc();

                break;
            }

            // Asks for a password for the current account, up to 100 characters, with its name in
            // the prompt.
            case 1300: {
                Account account = this.account;
                
                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, Messages.get(351), Command.OK, 0);
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                    Messages.get(347), Command.BACK, 0);

                TextBox t = Alerts.createTextBox(Messages.get(327, new String[] { account.name }), "", 100, TextField.PASSWORD);
                
                t.addCommand(commands.cmdOk);
                
                t.addCommand(commands.cmdBack);

                t.setCommandListener(commands);
                
                display.show(t);
                
                break;
            }

            // Shows the three fixed folders FOLDER_BASE to FOLDER_BASE + 2, each with its title
            // and count, and drops any open folder and loaded item.
            case 1500: {
                resetStateMarker();
                
                folderList = null;
                itemTransfer = null;
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);
                
                commands.cmdSelect = CommandDispatcher2.getOrCreateCommand(commands.cmdSelect, 
                        Messages.get(353), Command.OK, 0);

                Font[] fonts = new Font[] { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                
                ItemForm f = new ItemForm(Messages.get(202), display, List.IMPLICIT);

                f.append(new FileItem(new String[] {
                        FolderList.getTitle(FolderList.FOLDER_BASE, store), FolderList.getCountText(FolderList.FOLDER_BASE, store) }, fonts, 
                        Alerts.loadIcon(6), this, f, FolderList.FOLDER_BASE, commands.cmdSelect, false));

                f.append(new FileItem(new String[] {
                        FolderList.getTitle(FolderList.FOLDER_BASE + 1, store), FolderList.getCountText(FolderList.FOLDER_BASE + 1, store) }, fonts, 
                        Alerts.loadIcon(4), this, f, FolderList.FOLDER_BASE + 1, commands.cmdSelect, false));

                f.append(new FileItem(new String[] {
                        FolderList.getTitle(FolderList.FOLDER_BASE + 2, store), FolderList.getCountText(FolderList.FOLDER_BASE + 2, store) }, fonts, 
                        Alerts.loadIcon(7), this, f, FolderList.FOLDER_BASE + 2, commands.cmdSelect, false));

                f.addCommand(commands.cmdBack);

                f.setCommandListener(commands);

                display.show(f);

                break;
            }

            // Lists the stored folder entries, then the custom folders in the configured order,
            // then folder FOLDER_BASE + 3.
            case 1501: {
                resetStateMarker();
                
                folderList = null;
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);
                
                commands.cmdSelect = CommandDispatcher2.getOrCreateCommand(commands.cmdSelect, 
                        Messages.get(353), Command.OK, 0);

                commands.cmdFolderOption = CommandDispatcher2.getOrCreateCommand(commands.cmdFolderOption, 
                        Messages.get(132), Command.OK, 4);

                Font[] fonts = new Font[] { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                
                ItemForm f = new ItemForm(Messages.get(193), display, List.IMPLICIT);
                
                int entryCount = store.entryCount;

                for (int i = 0; i < entryCount; i++) {
                    int type = store.getEntryType(i);

                    FileItem item = new FileItem(new String[] {
                            FolderList.getTitle(type, store), FolderList.getCountText(type, store) }, fonts, 
                            Alerts.loadIcon(3), this, f, i, commands.cmdSelect, true);

                    long key = store.getEntryKey(i);

                    // The folder options command is added only to entries whose key is not
                    // reserved.
                    if (!store.isReservedKey(key)) {
                        item.addCommand(commands.cmdFolderOption);
                    }
                    
                    f.append(item);
                }

                int maxCustom = MailSettings.getMaxCustomFolders();
                
                if (maxCustom > 0) {
                    int[] folderIndexes = MailSettings.getFolderOrder();
                    
                    for (int i = 0; i < maxCustom; i++) {
                        String[] texts = new String[] { 
                                FolderList.getTitle(folderIndexes[i], store),
                                FolderList.getCountText(folderIndexes[i], store) 
                            };

                        Image icon = Alerts.loadIcon(10);

                        f.append(new CommandFileItem(texts, fonts, icon, this, f, folderIndexes[i], commands.cmdSelect));
                    }
                }
                
                f.append(new FileItem(new String[] {
                        FolderList.getTitle(FolderList.FOLDER_BASE + 3, store), FolderList.getCountText(FolderList.FOLDER_BASE + 3, store) }, fonts, 
                        Alerts.loadIcon(9), this, f, FolderList.FOLDER_BASE + 3, commands.cmdSelect, false));

                f.setCommandListener(commands);

                f.addCommand(commands.cmdBack);

                display.show(f);
                
                break;
            }

            // Lists account names with a title chosen by code: 2017 uses key 244, 1502 key 256,
            // 1503 key 255 and 2026 key 241.
            case 1502:
            case 1503:
            case 2017:
            case 2026: {
                String[] accountList2 = store.getAccountNames();
                
                if (accountList2 != null && accountList2.length > 0) {
                    commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                            Messages.get(347), Command.BACK, 0);

                    Image[] iconList2 = new Image[accountList2.length];

                    int messageId = op == 2017 ? 244 : op == 1502 ? 256 : op == 1503 ? 255 : 241;
                    
                    List resultList = Alerts.createList(Messages.get(messageId), accountList2, iconList2, commands, commands.cmdBack);
                    
                    display.show(resultList);

                    break;
                }

                // With no accounts an info is shown over the current screen; setting fromInput
                // keeps the previous state off the stack even though the state itself becomes this
                // code.
                fromInput = true;

                Displayable parent4 = display.midletDisplay.getCurrent();
                
                Alert info = Alerts.createInfo(Messages.get(44), 3000);

                display.show(info, parent4);
                
                break;
            }

            // Shows text 25, then the info form of the item at the position in params[0], keeping
            // the wait text up for at least one second.
            case 1504: {
                long t1 = System.currentTimeMillis();
                Displayable parent = display.midletDisplay.getCurrent();

                display.show(Messages.get(25));

                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                Integer position = (Integer) params[0];

                // An existing itemTransfer is used as is. A new one is loaded only when none
                // exists; a failed load is shown as an error over the previous screen.
                if (itemTransfer == null) {
                    itemTransfer = new ItemTransfer(position.intValue(), -1);

                    try {
                        itemTransfer.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                        itemTransfer = null;
                        display.show(Alerts.createError(e.toString(), Alert.FOREVER), parent);
                        redirected = true;
                        break;
                    }
                }

                Form form = itemTransfer.buildInfoForm((CommandListener) commands, commands.cmdBack);

                long t3 = System.currentTimeMillis() - t1;

                if (t3 < 1000) {
                    try {
                        Thread.sleep(1000 - t3);
                    } catch (Exception e) {
                        // NOP
                    }
                }

                display.show(form);

                break;
            }

            // Confirmation whose accept and decline commands go to the command handler.
            case 1506: {
                commands.cmdDecline = CommandDispatcher2.getOrCreateCommand(commands.cmdDecline, 
                        Messages.get(348), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                Alert confirm = Alerts.createConfirm(Messages.get(16), commands, commands.cmdOk, commands.cmdDecline);

                display.show(confirm);

                break;
            }

            // Updates the marked items in place; processMessage then queues a back step of one
            // screen.
            case 1507:
                folderList.updateMarked();
                redirected = true;
                break;

            // Pushes the state by hand and sets redirected so it is not pushed twice.
            // processMessage then queues a back step, so from state 1530 this pushes 1530 and
            // returns to it when done.
            case 1508: {
                stateStack.push(new Integer(state));
                state = 1508;
                redirected = true;

                commands.reset();

                commands.cmdStop = CommandDispatcher2.getOrCreateCommand(commands.cmdStop, 
                        Messages.get(168), Command.BACK, 0);

                // The progress form shows the text from params[0] and a stop command while the
                // list's flags are updated and it is redrawn.
                cancelled = true;

                progressForm = new Form("\n");
                progressGauge = new Gauge((String) params[0], false, 1, 0);
                progressForm.append(progressGauge);
                progressForm.addCommand(commands.cmdStop);
                progressForm.setCommandListener(commands);

                display.show(progressForm);

                folderList.updateFlags(16, 4104);
                folderList.setReload(false);
                folderList.setListMode(3);
                folderList.showList(display, -1);

                progressForm = null;

                break;
            }

            // Same flow as 1508 with the other flag pair; the back step afterwards returns one
            // screen.
            case 1510: {
                stateStack.push(new Integer(state));
                state = 1510;
                redirected = true;

                commands.reset();

                commands.cmdStop = CommandDispatcher2.getOrCreateCommand(commands.cmdStop, 
                        Messages.get(168), Command.BACK, 0);

                cancelled = true;

                progressForm = new Form("\n");
                progressGauge = new Gauge((String) params[0], false, 1, 0);
                progressForm.append(progressGauge);
                progressForm.addCommand(commands.cmdStop);
                progressForm.setCommandListener(commands);

                display.show(progressForm);

                folderList.updateFlags(8, 16);
                folderList.setReload(false);
                folderList.setListMode(3);
                folderList.showList(display, -1);

                progressForm = null;

                break;
            }

            // Lists the titles of the folders returned by buildIndexMap as targets, with a back
            // command.
            case 1511:
            case 1531: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                List list3 = new List(Messages.get(247), List.IMPLICIT);
                
                int[] indexMap = folderList.buildIndexMap(store);
                
                for (int i = 0; i < indexMap.length; i++) {
                    list3.append(FolderList.getTitle(indexMap[i], store), null);
                }
                
                list3.addCommand(commands.cmdBack);
                
                list3.setCommandListener(commands);
                
                display.show(list3);            
                
                break;
            }

            // Moves the selected items to the folder in params[0]. processMessage then steps back
            // two screens: [1000,1501,1530,1511] under 1512 pops 1511 and 1530 and returns to
            // 1530.
            case 1512: {
                stateStack.push(new Integer(state));
                state = 1512;
                redirected = true;

                commands.reset();

                commands.cmdStop = CommandDispatcher2.getOrCreateCommand(commands.cmdStop, 
                        Messages.get(168), Command.BACK, 0);

                cancelled = true;

                progressForm = new Form("\n");

                int target = ((Integer) params[0]).intValue();

                String downloadMsg = Messages.get(218, 
                        new String[] { String.valueOf(folderList.selectedCount), FolderList.getTitle(target, store) });

                progressGauge = new Gauge(downloadMsg, false, 1, 0);
                progressForm.append(progressGauge);
                progressForm.addCommand(commands.cmdStop);
                progressForm.setCommandListener(commands);

                display.show(progressForm);

                folderList.moveSelectedItems(target);
                folderList.setReload(false);
                folderList.setListMode(3);

                progressForm = null;

                break;
            }

            // Asks to confirm an action on the selected items, showing their count and the folder
            // title.
            case 1513: {
                commands.cmdDecline = CommandDispatcher2.getOrCreateCommand(commands.cmdDecline, 
                        Messages.get(348), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                Alert confirm = Alerts.createConfirm(Messages.get(14, 
                        new String[] { String.valueOf(folderList.selectedCount), 
                                FolderList.getTitle(folderList.folderIndex, store) }), 
                        commands, commands.cmdOk, commands.cmdDecline);

                display.show(confirm);

                break;
            }

            // Removes the selected items under a progress form; like 1512 it is followed by a back
            // step of two screens.
            case 1514: {
                stateStack.push(new Integer(state));
                state = 1514;
                redirected = true;

                commands.reset();

                commands.cmdStop = CommandDispatcher2.getOrCreateCommand(commands.cmdStop, 
                        Messages.get(168), Command.BACK, 0);

                cancelled = true;

                progressForm = new Form("\n");
                progressGauge = new Gauge((String) params[0], false, 1, 0);
                progressForm.append(progressGauge);
                progressForm.addCommand(commands.cmdStop);
                progressForm.setCommandListener(commands);

                display.show(progressForm);

                folderList.removeSelected();
                folderList.setReload(false);
                folderList.setListMode(3);

                progressForm = null;

                break;
            }

            // Opens the selected message, loading it only when no item is loaded or the loaded one
            // is at a different position.
            case 1515:
                messageEditor = null;
                fileBrowser = null;

                if (folderList != null) {
                    commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                            Messages.get(347), Command.BACK, 0);

                    display.show(Messages.get(52));

                    int position = folderList.view.selection;
                    MessageItem em = (MessageItem) folderList.view.get(position);

                    try {
                        if (itemTransfer == null || (itemTransfer != null && em.position != itemTransfer.position)) {
                            itemTransfer = new ItemTransfer(em.position, -1);
                            itemTransfer.load();
                        }

                        Form form = itemTransfer.buildMessageForm(folderList.folderIndex, this, commands.cmdBack);

                        // opening an unread message marks it as read
                        if (em.hasFlag(8)) {
                            em.clearFlag(8);
                            em.clearFlag(4096);
                            em.setFlag(16);

                            // The changed flags are written back through the list and the item,
                            // then the folder's unread count drops by one and the settings are
                            // saved.
                            folderList.addItem(em);

                            em.update();
                            em.refresh();

                            store.changeUnreadCount(folderList.folderIndex, -1);
                            store.save(false);
                        }

                        display.show(form);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            // Opens the folder whose index is in params[0] when no list is open; an open list is
            // only redrawn.
            case 1530:
                messageEditor = null;
                fileBrowser = null;
                itemTransfer = null;

                System.gc();

                if (folderList == null) {
                    int index = ((Integer) params[0]).intValue();

                    display.show(FolderList.getLoadingText(index, store));

                    Alert error = null;

                    commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                            Messages.get(347), Command.BACK, 0);

                    folderList = new FolderList(index, store);

                    try {
                        folderList.open();
                    } catch (Exception e) {
                        // Only a StorageException with NOT_FOUND shows text 283; other storage
                        // errors build the screen anyway, and other exceptions show their message.
                        if (e instanceof StorageException) {
                            StorageException se = (StorageException) e;

                            if (se.errorCode == StorageException.NOT_FOUND) {
                                error = Alerts.createError(Messages.get(283), Alert.FOREVER);
                            }
                        } else {
                            error = Alerts.createError(e.getMessage(), Alert.FOREVER);
                        }
                    }

                    // On error the alert is shown in front of the current screen and the list is
                    // not built, though the code is still pushed as state.
                    if (error != null) {
                        Displayable parent3 = display.midletDisplay.getCurrent();

                        display.show(error, parent3);

                        break;
                    }

                    Displayable result = folderList.buildScreen(this, display, commands, commands.cmdBack, 3);

                    display.show(result);

                    break;
                }

                itemTransfer = null;

                folderList.setReload(false);
                folderList.showList(display, -1);

                break;

            // Applies the selection in params[0] in place; processMessage then queues a back step
            // of one screen.
            case 1532:
                folderList.applySelection((Integer) params[0]);
                redirected = true;
                break;

            // Opens a text box with the name of the folder index in params[0], up to 50
            // characters, and keeps that index in editIndex.
            case 1533: {
                Integer index = (Integer) params[0];

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                this.editIndex = index.intValue();

                String name = MailSettings.getFolderName(editIndex);
                
                TextBox f4 = Alerts.createTextBox(Messages.get(324), name, 50, TextField.ANY);
                
                f4.addCommand(commands.cmdOk);
                
                f4.addCommand(commands.cmdBack);
                
                f4.setCommandListener(commands);
                
                display.show(f4);
                
                break;
            }

            // Lists the choices with the one named in params[0] preselected at the index
            // indexOfChoice finds for it.
            case 1534:
            case 1535: {
                String selected = null;

                if (params != null && params.length > 0) {
                    selected = (String) params[0];
                }

                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                String[] choices = store.getChoiceNames();

                List choiceList = Alerts.createList(Messages.get(248), choices, new Image[choices.length], commands, commands.cmdBack);

                choiceList.setSelectedIndex(store.indexOfChoice(selected), true);

                display.show(choiceList);

                break;
            }

            case 1536:
            case 1537: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                List list2 = Alerts.createList(Messages.get(253), 
                        new String[] { Messages.get(271), Messages.get(235) }, new Image[2], commands, commands.cmdBack);

                display.show(list2);

                break;
            }

            // Text box for an email address of up to 128 characters, starting in lowercase Latin
            // input.
            case 1539: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                TextBox box = new TextBox(Messages.get(325), "", 128, TextField.EMAILADDR);
                box.setInitialInputMode("MIDP_LOWERCASE_LATIN");

                box.addCommand(commands.cmdBack);
                box.addCommand(commands.cmdOk);

                box.setCommandListener(commands);

                display.show(box);

                break;
            }

            case 1540:
            case 1613: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                String[] items = new String[] { Messages.get(277), Messages.get(276) };

                List list2 = Alerts.createList(Messages.get(254), items, new Image[items.length], commands, commands.cmdBack);

                display.show(list2);

                break;
            }

            case 1542: {
                commands.cmdDecline = CommandDispatcher2.getOrCreateCommand(commands.cmdDecline, 
                        Messages.get(348), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                Alert alert2 = Alerts.createConfirm(Messages.get(12, 
                        new String[] { account.address }), commands, commands.cmdOk, commands.cmdDecline);
                
                display.show(alert2);
                
                break;
            }

            // The count and name shown are those of the entry at selectedIndex.
            case 1543: {
                commands.cmdDecline = CommandDispatcher2.getOrCreateCommand(commands.cmdDecline, 
                        Messages.get(348), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                int folderIndex = store.getEntryType(selectedIndex);
                String title = store.getEntryNameById(folderIndex);
                
                int itemCount = MailSettings.getMessageCounts()[folderIndex];
                
                Alert alert3 = Alerts.createConfirm(Messages.get(14, 
                        new String[] { String.valueOf(itemCount), title }), commands, commands.cmdOk, commands.cmdDecline);
                
                display.show(alert3);
                
                break;
            }

            case 1609: {
                commands.cmdDecline = CommandDispatcher2.getOrCreateCommand(commands.cmdDecline, 
                        Messages.get(348), Command.BACK, 0);

                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);

                Alert confirm = Alerts.createConfirm(Messages.get(75), commands, commands.cmdOk, commands.cmdDecline);

                display.show(confirm);

                break;
            }

            case 1610: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                List list3 = itemTransfer.buildAttachmentList(commands, commands.cmdBack);

                display.show(list3);

                break;
            }

            // The part at partIndex is normalized, converted for display, stored as the item's
            // edit text and offered in a 50-character text box.
            case 1614: {
                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);
                
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                String text = Alerts.toDisplayText(Alerts.normalize(itemTransfer.getPart(itemTransfer.partIndex)));

                itemTransfer.setEditText(text);
                
                TextBox t2 = Alerts.createTextBox(Messages.get(326), text, 50, TextField.ANY);
                
                t2.addCommand(commands.cmdOk);
                
                t2.addCommand(commands.cmdBack);

                t2.setCommandListener(commands);
                
                display.show(t2);
                
                break;
            }

            // Offers five account actions; when params[0] held an Alert it is shown first, then
            // this list.
            case 2602: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                List list = Alerts.createList(account.address, 
                        new String[] { Messages.get(269), Messages.get(262), Messages.get(274), Messages.get(261), Messages.get(273) }, 
                        new Image[5], commands, commands.cmdBack);

                display.show(alert, list);

                break;
            }

            // Shows the last read error. A ProtocolException's own message is used, its getMessage
            // when that message is empty, and an empty text for any other error.
            case 2701:
            case 2705:
            case 2708:
            case 2709:
            case 2710: {
                commands.cmdBack = CommandDispatcher2.getOrCreateCommand(commands.cmdBack, 
                        Messages.get(347), Command.BACK, 0);

                Form form = new Form("\n");

                String errorText = "";

                Exception lastError;

                if (readListener != null && (lastError = readListener.lastError) instanceof ProtocolException
                        && (errorText = ((ProtocolException) lastError).message).length() == 0) {
                    errorText = lastError.getMessage();
                }

                form.append(new StringItem(null, errorText));

                form.addCommand(commands.cmdBack);
                form.setCommandListener(commands);

                display.show(form);

                break;
            }

            case 2707: {
                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);
                
                commands.cmdSecondary = CommandDispatcher2.getOrCreateCommand(commands.cmdSecondary, 
                        Messages.get(151), Command.OK, 0);
                
                Alert confirm2 = Alerts.createConfirm(Messages.get(8), commands, commands.cmdOk, commands.cmdSecondary);
                confirm2.setCommandListener(commands);
                
                display.show(confirm2);
                
                break;
            }

            case 2801: {
                commands.cmdOk = CommandDispatcher2.getOrCreateCommand(commands.cmdOk, 
                        Messages.get(351), Command.OK, 0);
                
                commands.cmdSecondary = CommandDispatcher2.getOrCreateCommand(commands.cmdSecondary, 
                        Messages.get(151), Command.OK, 0);
                
                Alert confirm2 = Alerts.createConfirm(Messages.get(4), commands, commands.cmdOk, commands.cmdSecondary);
                confirm2.setCommandListener(commands);
                
                display.show(confirm2);
                
                break;
            }

            case 2802: {
                commands.cmdConfirm = CommandDispatcher2.getOrCreateCommand(commands.cmdConfirm, 
                        Messages.get(355), Command.OK, 0);

                commands.cmdCancel = CommandDispatcher2.getOrCreateCommand(commands.cmdCancel, 
                        Messages.get(350), Command.BACK, 0);

                Form ih = Alerts.createForm(null, Messages.get(319), commands, commands.cmdConfirm, commands.cmdCancel);

                display.show(ih);

                break;
            }

            // Sends codes that no case names to the controller that owns their range, creating it
            // on first use; its handle result decides redirected.
            default: {
                // account setup screens
                if (op >= 2000 && op <= 2014 || op >= 2018 && op <= 2025 || op == 2027) {
                    // A handler is created only for 2000/2018 with a blank account and 2019/2023
                    // with the account in params[0]; other codes of the range need one to exist
                    // already.
                    if (accountHandler == null) {
                        if (op == 2000 || op == 2018) {
                            accountHandler = new ScreenController(new Account(), this);
                        } else if (op == 2019) {
                            accountHandler = new ScreenController((Account) params[0], this);
                        } else if (op == 2023) {
                            accountHandler = new ScreenController((Account) params[0], this);
                        }
                    }

                    redirected = accountHandler.handle(op, params);

                    break;
                }

                if (op >= 2603 && op <= 2612) {
                    if (accountHandler == null) {
                        accountHandler = new ScreenController(account, this);
                    }

                    redirected = accountHandler.handle(op, params);

                    break;
                }

                if (op >= 2500 && op <= 2503) {
                    if (menuController == null) {
                        menuController = new MenuController(this, commands, display, store);
                    }

                    redirected = menuController.handle(op);

                    break;
                }

                boolean handled;

                // The editor is created once per editing session with the loaded item, or a new
                // one for the account, and takes its mode from params[0] when params are given.
                if (op >= 1600 && op <= 1610 || op == 18) {
                    if (messageEditor == null) {
                        if (itemTransfer == null) {
                            itemTransfer = new ItemTransfer(account);
                            selectedItem = null;
                        }

                        if (account == null) {
                            try {
                                MessageItem em = (MessageItem) folderList.elementAt(folderList.getSelectedPosition());
                                account = Account.getById((int) em.messageId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        messageEditor = new MessageEditor(this, itemTransfer, selectedItem);

                        if (params != null) {
                            messageEditor.mode = (Integer) params[0];
                        }
                    }

                    handled = messageEditor.handleCommand(op, fromInput, params);
                } else if (op >= 6000 && op <= 6016) {
                    handled = readListener.handle(op, params);
                } else {
                    // Any other code leaves the switch with redirected false, so a code of 1000 or
                    // more is still pushed as state.
                    if (op != 1611 && op != 1612) {
                        break;
                    }

                    if (fileBrowser == null) {
                        fileBrowser = new FileBrowser(this, (byte) 2);
                    }

                    handled = fileBrowser.handle(op);
                }

                redirected = handled;

                break;
            }
            }

            if (op >= 1000 && !redirected) {
                pushState(op, fromInput);
            }

            if (op == 1000) {
                clearStateStack();
            }
        } catch (Error e) {
            e.printStackTrace();
        }

        commands.reset();
    }

    /**
     * Runs after performAction for each queued message. Code 11 chooses the recovery for a failed
     * request from the exception in data; the list and selection codes queue a back step.
     */
    private void processMessage(final int code, final Object[] data) {
        switch (code) {
        case 11:
            // Any running request is aborted first; a failure while aborting is printed and the
            // recovery still runs.
            try {
                if (readListener != null) {
                    readListener.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (data != null && data.length > 0 && data[0] instanceof ProtocolException) {
                // When data[0] is a ProtocolException, its code picks the reaction.
                ProtocolException e = (ProtocolException) data[0];
                
                int errorCode = e.code;
                String message = e.message;
                
                switch (errorCode) {
                // These codes keep the exception as the listener's last error and queue 6007,
                // which the read listener handles.
                case 1:
                case 19:
                case 20:
                case 32:
                case 35:
                case 36:
                case 37:
                    readListener.lastError = e;

                    enqueue(6007, null);

                    break;

                // Code 4 keeps the error and opens the confirmation 2801.
                case 4:
                    readListener.lastError = e;

                    enqueue(2801, null);
                    
                    break;

                // These codes show the message in an error alert that stays until dismissed, then
                // go back.
                case 6:
                case 7:
                case 8:
                case 10:
                case 11: {
                    Alert alert = Alerts.createError(message, Alert.FOREVER);
                    
                    display.showText(alert);

                    goBack();
                    
                    break;
                }

                case 16:
                case 17:
                case 38:
                    goBack();

                    break;

                // These codes show the message for 3 seconds and go back.
                case 18:
                case 21:
                case 25:
                case 30:
                case 33:
                case 34: {
                    Alert alert2 = Alerts.createInfo(message, 3000);

                    display.showText(alert2);

                    goBack();

                    break;
                }

                case 23:
                    readListener.lastError = e;

                    enqueue(6009, null);

                    break;

                // During request type 5 the account check 12 runs again directly instead of going
                // back.
                case 24: {
                    Alert alert3 = Alerts.createInfo(message, 3000);

                    display.showText(alert3);
                    
                    if (readListener.requestType == 5) {
                        dispatch(12, null);
                        break;
                    }

                    goBack();
                    
                    break;
                }

                // Codes 27 and 28 pass the data on to 6010.
                case 27:
                case 28:
                    readListener.lastError = e;

                    enqueue(6010, data);
                    
                    break;
                
                // Code 29 opens the password box 1300 for the current account.
                case 29:
                    enqueue(1300, null);
                    
                    break;
                
                // Any other code leaves the screen as it is, with no back step.
                default:
                    break;
                }
            } else if (data != null && data.length > 0 && data[0] instanceof Exception) {
                // Any other exception is shown as an error alert, then back to the marked depth.
                Alert alert = Alerts.createError(((Exception) data[0]).toString(), Alert.FOREVER);

                display.showText(alert);

                goBack();
            } else {
                goBack();
            }
            
            System.gc();
            
            break;
            
        // These codes updated a list in place, so they step back one screen.
        case 1507:
        case 1508:
        case 1510:
        case 1532:
            enqueue(3, null);
            
            return;

        // These codes step back two screens, past both the progress state and the screen that
        // chose the action.
        case 1512:
        case 1514:
            enqueue(3, new Object[] { new Integer(2) });
            
            return;

        default:
            break;
        }
    }

    /**
     * True when the queue holds a header and all the parameters it counts.
     */
    private boolean hasMessage() {
        // The first message's count is read from slot 2: [1530, false, 1, p] is complete at size
        // 4, while [1530, false, 2, p] needs one more slot.
        return messageQueue != null && messageQueue.size() > 2
                && messageQueue.size() >= 3 + ((Integer) messageQueue.elementAt(2)).intValue();
    }

    /**
     * This method iterates through the message queue.
     */
    public final void run() {

        // Setting running here lets startWorker see that the loop has begun.
        running = true;

        while (running) {
            try {
                    
                // Each queued message is at least three slots (action, back flag, parameter
                // count), followed by that many parameters, in the order enqueue adds them. A
                // message is taken only once its header and all its parameters are present.
                if (hasMessage()) {
                    // Each slot is taken from index 0 in turn, matching the order enqueue wrote
                    // them.
                    Integer integer = (Integer) messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    
                    int action = integer.intValue();

                    Boolean boolValue = (Boolean) messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    
                    boolean fromInput = boolValue.booleanValue();

                    Integer intValue = (Integer) messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    
                    int paramLength = intValue.intValue();
                    Object[] params = null;

                    // A count of 0 yields a null params, which the cases test for, rather than an
                    // empty array.
                    if (paramLength > 0) {
                        params = new Object[paramLength];

                        for (int i = 0; i < paramLength; i++) {
                            params[i] = messageQueue.elementAt(0);
                            messageQueue.removeElementAt(0);
                        }
                    }

                    try {
                        // processMessage runs only for queued messages, after the screen for the
                        // code has been handled.
                        performAction(action, fromInput, params);
                        
                        processMessage(action, params);
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                } else {
                    // The queue is checked again under the monitor after waiting is set, so a
                    // message added in between is processed instead of waiting for a later notify.
                    synchronized (this) {
                        waiting = true;

                        if (!hasMessage()) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    waiting = false;
                }
            }
            catch (Exception e) {
                // won't crash if exception occurs
                // always continue processing
                
                e.printStackTrace();
            }
        }

        // After destroy stops the loop the stack, queue, display and account are released.
        stateStack.removeAllElements();
        stateStack = null;
        
        messageQueue.removeAllElements();
        messageQueue = null;

        display = null;
        account = null;
        
        System.gc();
    }
}
