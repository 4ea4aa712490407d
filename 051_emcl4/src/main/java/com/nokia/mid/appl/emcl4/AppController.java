/*
 * Runs the application's screens as a state machine driven by integer message codes. Codes of 1000
 * or more are screen states recorded on a back stack, and lower codes are actions that are never
 * recorded. A caller can enqueue a message, which the single worker thread takes off a flat Vector
 * queue and passes to handleMessage and then handleImmediate. A caller can also dispatch a
 * message, which runs handleMessage at once on the calling thread and skips handleImmediate. Back
 * navigation pops stored codes and replays the last one with the priority flag, so its screen is
 * rebuilt without being pushed again. restoreStorage must run first: it loads the store, processes
 * the listed record stores, shows the first screen and starts the worker.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.gui.ConfigScreen;
import com.nokia.mid.appl.emcl4.gui.FileBrowser;
import com.nokia.mid.appl.emcl4.gui.FileItem;
import com.nokia.mid.appl.emcl4.gui.ItemEditor;
import com.nokia.mid.appl.emcl4.gui.ItemInfo;
import com.nokia.mid.appl.emcl4.gui.OptionsForms;
import com.nokia.mid.appl.emcl4.gui.RecordItem;
import com.nokia.mid.appl.emcl4.gui.ReorderItem;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;
import com.nokia.mid.appl.emcl4.protocol.TransferController;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.storage.StorageException;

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
 * enqueue and handleMessage are both synchronized on this instance. While the worker is inside a
 * case, including the Thread.sleep pauses in cases 16, 27 and 1504, any other thread calling
 * enqueue blocks until that case returns.
 */
public final class AppController implements Runnable
{
    /**
     * Value of currentState before the first screen is handled. It is below 1000, so handleMessage
     * never pushes it as a screen of its own.
     */
    private static final int STATE_APP_START   = 0;
    /**
     * Main menu state. Handling it ends with clearStack, so the menu sits alone with an empty
     * stack and a later back request has nothing to pop.
     */
    private static final int STATE_APP_MENU    = 1000;
    
    /**
     * Back request for enqueue. It pops one state, or the count given as an Integer in args[0],
     * and the last popped code is then replayed as the message.
     */
    private static final int NAVIGATE_BACK = 3;
    /**
     * Back request that pops exactly one state and ignores any args.
     */
    private static final int NAVIGATE_BACK_ONE = 4;
    
    /**
     * Code of the screen state handled most recently. pushState saves the old value on stateStack
     * before overwriting it, unless the push is suppressed by the priority flag.
     */
    public int currentState = STATE_APP_START;

    private MIDlet midlet;
    /**
     * Shows screens, info screens and alerts. Every case that displays something goes through it
     * rather than through Display directly.
     */
    public AlertController screenManager;
    /**
     * Listens for UI commands and holds the shared Command objects that the cases recreate with
     * makeCommand before attaching them to each new screen.
     */
    public CommandHandler commands;
    
    public SettingsStore store;
    /**
     * Account used for connections and for composing. It is reloaded from a RecordItem's recordId
     * by cases 12, 26 and the editor branch, and set to null by case 16 and on a failed case 12
     * retry.
     */
    public MailAccount currentItem;
    /**
     * Configuration screen created lazily for the 1999–2029 and 2603–2612 message ranges. Cases
     * 1004 and 2600 set it to null so that the next configuration message builds a fresh one.
     */
    public ConfigScreen currentJob;
    public OptionsForms navigator;
    public ItemEditor browser;
    /**
     * Connection controller created lazily by cases 10 and 12. Case 16 sets it to null after
     * disconnecting, so the next operation starts a new one.
     */
    public TransferController connection;
    /**
     * Folder currently open in the list view. Case 1530 sets it, and cases 1000, 1500 and 1501 set
     * it to null. Paging, selection and deletion cases all assume it is set.
     */
    public FolderList folder;
    /**
     * Message currently viewed or being composed. Cases 1504, 1515 and 28–31 reload it when it is
     * null or does not match the focused item, and cases 26 and 27 replace it with a derived copy.
     */
    public MimeMessage document;
    /**
     * Body text read by case 26, capped at 5000 characters, and written into the new document by
     * case 27 through setExtra(2, ...).
     */
    private String text;
    
    /**
     * Arguments of a case 26 call whose account could not be loaded, kept while case 1538 shows
     * its list. Case 26 sets this to null at its start.
     */
    public Object[] pendingArgs;
    private RecordItem selectedItem;
    /**
     * File browser built for messages 1611 and 1612. getHelper prefers the editor's commandMenu
     * whenever an editor exists.
     */
    private FileBrowser helper;
    
    /**
     * False until the main menu is first built. Later menu rebuilds focus its first item through
     * showItem instead of showing the list as a new screen.
     */
    private boolean menuShown;
    /**
     * Result of connection.execute in case 12. It is set back to false when case 12 diverts to the
     * 1301 form.
     */
    boolean pending = false;
    /**
     * Flat sequence of queued entries, each taking at least three elements. run only reads from it
     * when it holds more than two elements.
     */
    private Vector messageQueue;
    /**
     * Set to true by run when the worker starts and to false by destroy, which ends the worker
     * loop after its current pass.
     */
    private boolean running;
    private Thread thread;
    /**
     * True while the worker is about to block or is blocked in wait(). enqueue and destroy check
     * it to decide whether they need to call notify.
     */
    private boolean waiting;
    
    /**
     * Stack of Integer state codes. The top is the state to return to when leaving currentState.
     */
    private Stack stateStack;
    /**
     * Stack size recorded by markStackBase, or -1 when no mark is set. It starts at 0 until
     * resetStackBase or clearStack first sets it to -1.
     */
    private int stackBase;
    
    /**
     * Index of the folder whose name case 1533 offers for editing.
     */
    public int editIndex;
    /**
     * Item index that case 1501 focuses instead of showing the list from the top. Only values
     * above 0 take effect, and the case sets it back to -1 after using it.
     */
    public int focusIndex;
    /**
     * Set to true by the bulk folder operations (1508, 1510, 1512, 1514) while their progress form
     * is shown. It is cleared only by unblock.
     */
    public boolean blocking;
    
    /**
     * Progress screen built by cases 33, 35, 1508, 1510, 1512 and 1514. Each case sets the form
     * field to null afterwards but leaves progressGauge in place, so setProgress can still update
     * that gauge.
     */
    private Form progressForm;
    private Gauge progressGauge;
    
    /**
     * Entry index read by case 1543 to name the target and count its items in the confirmation
     * alert.
     */
    public int selectedIndex = 0;
    /**
     * Code of the last connection command started (9, 10, 12 targets, 13–15, 36, 37).
     */
    public int lastCommand = -1;
    /**
     * Command that case 12 maps to a connection operation. It keeps its value across calls when
     * args[0] is null.
     */
    private int pendingCommand = -1;

    /**
     * Builds the helpers but starts no thread. The worker starts only at the end of
     * restoreStorage, so messages enqueued earlier wait in the queue until then.
     */
    public AppController(MIDlet midlet, SettingsStore store)
    {
        this.midlet = midlet;
        this.store = store;
        this.menuShown = false;
        this.screenManager = new AlertController(Display.getDisplay(midlet));
        this.commands = new CommandHandler(this);
        this.messageQueue = new Vector();
        this.stateStack = new Stack();
    }

    /**
     * Returns the account held by the active ConfigScreen, not the currentItem field. Returns null
     * when no configuration screen exists.
     */
    public final MailAccount getCurrentItem()
    {
        if (this.currentJob != null)
        {
            return this.currentJob.entry;
        }
        
        return null;
    }
    
    /**
     * The editor's commandMenu takes precedence whenever an editor exists. Otherwise the
     * FileBrowser built for messages 1611 and 1612 is returned, which may be null.
     */
    public final FileBrowser getHelper()
    {
        if (this.browser != null)
        {
            return this.browser.commandMenu;
        }
        
        return this.helper;
    }
    
    /**
     * Runs the message synchronously on the caller's thread with the priority flag off, so a
     * screen state is pushed normally. Because it bypasses the queue, handleImmediate does not run
     * for it. That is why failures are enqueued as message 11 rather than dispatched.
     */
    public final void dispatch(int message, Object[] args)
    {
        handleMessage(message, false, args);
    }
    
    /**
     * Clears the mark so that the next markStackBase records a fresh position and goBack falls
     * back to clearing pending commands.
     */
    public final void resetStackBase()
    {
        this.stackBase = -1;
    }
    
    /**
     * Only the first mark counts until the next reset. When several nested operations each mark,
     * goBack still returns to the outermost recorded position.
     */
    public final void markStackBase()
    {
        if (this.stackBase == -1)
        {
            this.stackBase = this.stateStack.size();
        }
    }
    
    /**
     * Unwinds to the state that was current when markStackBase ran, then replays that state with
     * the priority flag so it is rebuilt without a new push. For example, if the mark is taken at
     * size 3 while state S is current, and screens A and B are then pushed (size 5), goBack pops
     * two entries, A and then S, and replays S with the stack back at size 3.
     */
    public final void goBack()
    {
        if (this.stackBase > -1)
        {
            if (this.connection != null)
            {
                // The connection's elapsed time is taken and handed to the store before leaving,
                // so it is counted even when the operation ends by going back.
                long elapsed = this.connection.takeElapsedTime();
                this.store.addBytes(elapsed);
            }
            
            int distance = this.stateStack.size() - this.stackBase;
            // When distance is 0, popStates returns currentState, so the current screen is rebuilt
            // in place.
            int popped = this.popStates(distance);
            handleMessage(popped, true, null);
        }
        else
        {
            // Without a mark there is no target to return to, so only the pending command state is
            // cleared and the screen stays as it is.
            this.commands.clearPending();
        }
        
        this.resetStackBase();
    }
    
    /**
     * Leaves an empty stack, creating one if run has already set it to null, and always clears the
     * mark.
     */
    private void clearStack()
    {
        if (this.stateStack == null)
        {
            this.stateStack = new Stack();
        }
        else
        {
            this.stateStack.removeAllElements();
        }
        this.resetStackBase();
    }
    
    /**
     * Saves the old state unless isReq is true, then makes the given state current. Replays of
     * popped states pass true so that returning to a screen does not grow the stack.
     */
    private void pushState(int state, boolean isReq)
    {
        if (!isReq)
        {
            this.stateStack.push(new Integer(this.currentState));
        }
        this.currentState = state;
    }
    
    /**
     * Pops count entries and returns the last one popped, or currentState when count is 0 or less.
     * count must not exceed the stack size, because Stack.pop throws EmptyStackException on an
     * empty stack. For example, with stack [1000, 1501, 1530] and count 2, it pops 1530 and then
     * 1501 and returns 1501.
     */
    private int popStates(int count)
    {
        Integer popped = null;
        while (count-- > 0)
        {
            popped = (Integer) this.stateStack.pop();
        }
        if (popped == null)
        {
            return this.currentState;
        }
        
        return popped.intValue();
    }
    
    /**
     * Stops the command worker and ends the main loop. If the worker is blocked in wait(), it is
     * woken so that it can see running as false, exit the loop and release its own queue and
     * stack.
     */
    public final void destroy()
    {
        this.commands.stopWorker();
        this.commands = null;
        this.running = false;
        if (this.waiting)
        {
            synchronized (this)
            {
                this.notify();
            }
        }
        this.store = null;
        System.gc();
    }
    
    /**
     * Back messages are turned into the state they return to before queuing. They are marked
     * priority so that the handler redraws that state without pushing again. If the stack is empty
     * the back code is queued unchanged, and it matches no case and shows nothing.
     */
    public final synchronized void enqueue(int message, Object[] args)
    {
		boolean isPriority = false;
		
		if (message == NAVIGATE_BACK || message == NAVIGATE_BACK_ONE)
		{
			if (this.stateStack.size() > 0)
			{
				isPriority = true;
				int amount = 1;
				// Only NAVIGATE_BACK honours a count. For example, args {Integer(2)} with stack
				// [1000, 1501, 1530, 1511] pops 1511 and then 1530, and queues 1530 as a priority
				// message.
				if (message != NAVIGATE_BACK_ONE && args != null && args[0] instanceof Integer)
				{
					amount = ((Integer) args[0]).intValue();
				}
				message = this.popStates(amount);
			}
		}
		
		// A menu request resets the stack as soon as it is queued. pushState then saves
		// currentState on the fresh stack, and the menu handler clears it again after building the
		// menu.
		if (message == STATE_APP_MENU)
		{
			this.clearStack();
			this.pushState(STATE_APP_MENU, false);
		}
		
        // queue layout: message, back flag, argument count, arguments
        this.messageQueue.addElement(new Integer(message));
        this.messageQueue.addElement(new Boolean(isPriority));
        
        // A null args array is queued with a count of 0. run turns a count of 0 back into null
        // args, so handlers never receive an empty array from the queue.
        int len = (args != null) ? args.length : 0;
        this.messageQueue.addElement(new Integer(len));
        int i = 0;
        while (args != null && i < len)
        {
            this.messageQueue.addElement(args[i]);
            ++i;
        }
        // The worker waits on this object's monitor. Since this method already holds the monitor,
        // the nested synchronized block is reentrant and the notify wakes the worker to read the
        // new entry.
        if (this.waiting)
        {
            synchronized (this)
            {
                this.notify();
            }
        }
    }
    
    /**
     * Startup sequence. It loads settings, processes each name returned by
     * RecordStores.listLockFiles, warns about near-full storage, and chooses the first screen.
     * Whatever happens, the finally block shows the menu if nothing else was shown and starts the
     * worker thread.
     */
    public final void restoreStorage()
    {
        boolean screenShown = false;
        Vector keys;
    
        try
        {
            // store.load() returning false marks a first run, which later shows case 1001 instead
            // of the menu or account screens.
            boolean isFirstRun = !this.store.load();
            keys = new Vector();
            RecordStores.listLockFiles(keys);
            for (int i = 0; i < keys.size(); ++i)
            {
                String name = (String)keys.elementAt(i);
                String storeName = RecordStores.stripLockSuffix(name);
                // Each name is handled in its own try, so one failing record does not stop the
                // rest of the list.
                try
                {
                    // Names starting with a digit carry a numeric prefix that
                    // MimeMessage.parseIdPrefix turns into the folder order passed to FolderList
                    // 0.
                    boolean valid = Character.isDigit(name.charAt(0));
                    if (valid)
                    {
                        // Names containing "_idx" take the insertEntry path, which passes a null
                        // message. All other names open the record store, release its lock,
                        // rebuild a MimeMessage from its index, add it to FolderList 0 and commit
                        // it.
                        boolean isNew = name.indexOf("_idx") > -1;
                        if (isNew)
                        {
                            int order = MimeMessage.parseIdPrefix(storeName);
                            FolderList f = new FolderList(0, this.store);
                            f.insertEntry(order, (MimeMessage) null);
                            f.closeStreams();
                            this.store.save(false, false);
                            System.gc();
                        }
                        else
                        {
                            RecordStore rs = RecordStores.open("midlet-rms://" + storeName);
                            rs.releaseLock(true);
                            RecordStores.release(rs);
                            int order = MimeMessage.parseIdPrefix(storeName);
                            MimeMessage m = new MimeMessage(order, -1);
                            m.loadIndex();
                            m.resetParts();
                            RecordItem item = m.toUiItem();
                            FolderList f = new FolderList(0, this.store);
                            f.addEntry(m);
                            f.closeStreams();
                            m.commit();
                            System.gc();
                        }
                    }
                    else if (name.startsWith("acc"))
                    {
                        boolean isNew = name.indexOf("_idx") > -1;
                        if (isNew)
                        {
                            int idHash = MailAccount.parseRecordId(storeName);
                            if (idHash > -1)
                            {
                                MailAccount acc = MailAccount.loadAccount(idHash);
                                acc.loadProperties(MailAccount.toHexId(idHash));
                                acc.save(3, MailAccount.toHexId(idHash));
                            }
                        }
                        else
                        {
                            int idHash = MailAccount.parseRecordId(storeName);
                            int index = this.store.indexOfFolderId(idHash);
                            if (idHash > -1 && index > -1)
                            {
                                MailAccount acc = MailAccount.loadAccount(idHash);
                                acc.deleteRecords(this, false);
                                this.store.removeFolder(index);
                                this.store.save(false, false);
                            }
                        }
                    }
                    else if (!name.startsWith("folder"))
                    {
                        name.startsWith("settings");
                    }
                }
                catch (Exception e) // ignore (keep trying)
                {
                    e.printStackTrace();
                }
                
                // Runs for every name, whether or not the branch above succeeded. It opens the
                // record store and releases its lock, ignoring failures, and the finally block
                // always hands the store back to RecordStores.release, even when it is null.
                RecordStore rs = null;
                try
                {
                    rs = RecordStores.open("midlet-rms://" + storeName);
                    rs.releaseLock(true);
                }
                catch (Exception e) // ignore
                {}
                finally
                {
                    RecordStores.release(rs);
                }
                System.gc();
            }
            
            // Storage usage in percent is the sum of the slot sizes over slot sizes plus free
            // space, and 100 when both are 0. For example, 960 used with 40 available gives 96,
            // which is above 95 and shows the info alert.
            long available = AppUtils.getAvailableStorageSize();
            long used = 0L;
            for (int i = 0; i < SettingsStore.getSlotSizes().length; ++i)
            {
                used += SettingsStore.getSlotSizes()[i];
            }
            long total = available + used;
            int percent = (int) ((total > 0L) ? ((used * 100L) / total) : 100L);
            if (percent > 95)
            {
                Alert a = AppUtils.createTimedInfoAlert(Messages.getString(78, new String[] { String.valueOf(percent) }), 3000);
                this.screenManager.enqueueAlert(a);
            }
            
            // Message count in percent against the configured maximum, and 100 when the maximum is
            // 0. For example, 190 of 200 gives 95, which does not alert because the test is
            // strictly greater than 95.
            percent = (SettingsStore.getMaxMessages() > 0) ? ((SettingsStore.getTotalSlotCount() * 100) / SettingsStore.getMaxMessages()) : 100;
            if (percent > 95)
            {
                Alert a = AppUtils.createTimedInfoAlert(Messages.getString(43, new String[] { String.valueOf(SettingsStore.getTotalSlotCount()), String.valueOf(SettingsStore.getMaxMessages()) }), 3000);
                this.screenManager.enqueueAlert(a);
            }

            if (isFirstRun)
            {
                // Called directly rather than enqueued, because the worker thread does not exist
                // yet at this point.
                this.handleMessage(1001, false, null);
                screenShown = true;
            }
            else
            {
                // On a normal start the store is saved and account slot 0 is read. A load failure
                // is only printed, and the unconfigured account that results then leads to screen
                // 2018.
                this.store.save(false, false);
                MailAccount acc = new MailAccount();
                try
                {
                    acc.load(0, (String) null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                // With no folders, a configured account not yet known by id or by the account list
                // opens 2019 with that account. Every other case with no folders opens 2018.
                if (this.store.folderCount == 0)
                {
                    if (acc.isConfigured())
                    {
                        int existingIndex = this.store.indexOfFolderSize(acc.getIdHash());
                        boolean exists = MailAccount.isInAccountList(acc, this.store);
                        if (existingIndex == -1 && !exists)
                        {
                            this.handleMessage(2019, false, new Object[] { acc } );
                            screenShown = true;
                        }
                        else
                        {
                            this.handleMessage(2018, false, null);
                            screenShown = true;
                        }
                    }
                    else
                    {
                        this.handleMessage(2018, false, null);
                        screenShown = true;
                    }
                }
                else if (this.store.folderCount <= 15 && acc.isConfigured())
                {
                    int existingIndex = this.store.indexOfFolderSize(acc.getIdHash());
                    boolean exists = MailAccount.isInAccountList(acc, this.store);
                    if (existingIndex == -1 && !exists)
                    {
                        this.handleMessage(2024, false, new Object[] { acc } );
                        screenShown = true;
                    }
                }
            }
        }
        catch (Exception exception)
        {
            Alert alert = AppUtils.createTimedErrorAlert(exception.toString(), Alert.FOREVER);
            this.screenManager.showPriorityAlert(alert);
            return;
        }
        finally
        {
            if (!screenShown)
            {
                try
                {
                    this.handleMessage(STATE_APP_MENU, false, null);
                }
                catch (Exception err)
                {
                    Alert alert = AppUtils.createTimedErrorAlert(err.toString(), Alert.FOREVER);
                    this.screenManager.showPriorityAlert(alert);
                }
            }
            // Runs on every exit path, so the worker is started even after a failure.
            this.startThread();
        }
    }
    
    /**
     * Starts the worker only while running is false. running is set to true by run itself once the
     * new thread executes.
     */
    private void startThread()
    {
        if (!this.running)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
    
    /**
     * Updates the gauge only when 0 < max and value <= max and a gauge exists. For example,
     * setProgress(3, 10) shows 3 of 10, while setProgress(11, 10) or any call with max 0 is
     * ignored.
     */
    public final void setProgress(int value, int max)
    {
        if (value <= max && max > 0 && this.progressGauge != null)
        {
            this.progressGauge.setMaxValue(max);
            this.progressGauge.setValue(value);
        }
    }
    
    /**
     * Clears the flag set by the bulk folder operations. Nothing in this class reads the flag.
     */
    public final void unblock()
    {
        this.blocking = false;
    }
    
    /**
     * For a positive result it rebuilds the history as menu, then folder list, then folder view.
     * pushState(1000, true) makes the menu current with nothing saved, and pushState(1501, false)
     * saves 1000 and makes 1501 current. Handling 1530 then saves 1501, giving stack [1000, 1501]
     * with 1530 current. A result of 0 or less just goes back to the marked position.
     */
    public final void navigateHome(int kind)
    {
        if (kind > 0)
        {
            this.resetStackBase();
            this.clearStack();
            this.pushState(STATE_APP_MENU, true);
            this.pushState(1501, false);
            // The folder to open is found by looking up currentItem's uniqueId in the store, so
            // currentItem must be set when kind is positive.
            int entryId = this.store.getEntryIdByKey(this.currentItem.uniqueId);
            this.handleMessage(1530, false, new Object[] { new Integer(entryId) });
            return;
        }
        
        this.goBack();
    }
    
    /**
     * Central dispatcher. The switch runs the action or builds the screen for the message.
     * Afterwards any code of 1000 or more that did not set deferPush becomes currentState, saving
     * the old one unless isPriority is set. Only java.lang.Error is caught here, so other
     * exceptions propagate to the caller and skip the final clearPending.
     */
    private synchronized void handleMessage(int message, boolean isPriority, Object[] args)
    {
        try
        {
            Alert alert = null;

            // An Alert passed as args[0] is kept so that case 2602 can show it before its list.
            if (args != null && args[0] instanceof Alert)
            {
                alert = (Alert)args[0];
            }
            // Set by cases that manage the stack themselves, or that only change the current
            // screen in place, so that the push after the switch is skipped.
            boolean deferPush = false;
            switch (message)
            {
                case 2: 
                    EMCL4.exitApp();
                break;

                // Shows an info screen and clears all stored data, printing any failure. It then
                // queues the menu rather than calling it directly, so the menu is built after this
                // case returns.
                case 5: 
                    this.screenManager.showInfo(Messages.getString(26));
                    
                    try
                    {
                        this.store.clearAll(this);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    this.enqueue(STATE_APP_MENU, null);
                break;
                
                // Paging changes only the folder view, so deferPush is set. Paging is below 1000
                // anyway, so it is never pushed.
                case 6: 
                    this.folder.showNextPage(this.screenManager);
                    deferPush = true;
                break;
                
                case 7: 
                    this.folder.showPreviousPage(this.screenManager);
                    deferPush = true;
                break;
                
                // Redraws the folder list with the priority flag, so it becomes current without
                // its predecessor being saved.
                case 8:
                    this.handleMessage(1501, true, args);
                break;
                
                // Both codes mark the stack position, so that goBack returns to the screen that
                // started the operation. Case 22 runs first with the code, but for 9 and 37 it
                // only performs the memory check, because it forwards only the codes 13, 14, 15
                // and 36.
                case 9:
                case 37:
                    this.lastCommand = message;
                    this.markStackBase();
                    try
                    {
                        String ids = null;
                        if (args != null && args.length > 1 && args[1] != null)
                        {
                            ids = (String)args[1];
                        }
                        this.dispatch(22, new Object[] { new Integer(message) });
                        if (message == 9)
                        {
                            // Message 9 runs connection operation 1 and message 37 runs operation
                            // 5. Both receive the optional id string from args[1] as the second
                            // argument.
                            this.connection.processCommand(1, new Object[] { null, ids } );
                        }
                        else
                        {
                            this.connection.processCommand(5, new Object[] { null, ids } );
                        }
                        // Message 37 chains straight into case 12 with command 36 instead of going
                        // back, keeping the same stack mark.
                        if (message == 37)
                        {
                            this.dispatch(12, new Object[] { new Integer(36) });
                        }
                        else
                        {
                            this.goBack();
                        }
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;
                
                // Sends a single item over a lazily created connection. The item comes from
                // args[0] when it is a RecordItem, otherwise from the current document, after the
                // case 22 memory check.
                case 10: 
                    this.lastCommand = message;
                    
                    try
                    {
                        RecordItem item = null;
                        if (args != null && args.length > 0 && (args[0] instanceof RecordItem))
                        {
                            item = (RecordItem)args[0];
                        }
                        if (this.connection == null)
                        {
                            this.connection = new TransferController(this);
                        }
                        if (item == null)
                        {
                            item = this.document.toUiItem();
                        }
                        this.dispatch(22, new Object[] { new Integer(message) });
                        this.connection.processCommand(0, new Object[] { item });
                        this.goBack();
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;
                
                // Maps the requested command onto a connection operation code, points the
                // connection at currentItem and starts it. It then either asks for the 1301 form
                // or dispatches the command's own case to carry the work on.
                case 12: 
                    try
                    {
                        String ids = "";
                        this.selectedItem = null;
                        // A null args[0] reuses the previous pendingCommand, which is how case 12
                        // can be repeated without the caller naming the command again.
                        if (args[0] != null)
                        {
                            this.pendingCommand = ((Integer)args[0]).intValue();
                            this.lastCommand = this.pendingCommand;
                        }
                        
                        // When a retry of command 14 or 15 follows a connection that did not
                        // succeed, the account is set to null so that it is reloaded from args[1]
                        // below.
                        if ((this.pendingCommand == 14 || this.pendingCommand == 15)
                        &&  this.connection != null && !this.connection.succeeded)
                        {
                            this.currentItem = null;
                        }
                        // args[1] is either a RecordItem, whose recordId selects the account to
                        // load when it differs from the current one, or a String of ids for the
                        // operation.
                        if (args.length > 1 && args[1] != null)
                        {
                            if (args[1] instanceof RecordItem)
                            {
                                this.selectedItem = (RecordItem)args[1];
                                if (this.currentItem == null || (this.currentItem != null && this.currentItem.recordId != this.selectedItem.recordId))
                                {
                                    this.currentItem = MailAccount.loadAccount((int) this.selectedItem.recordId);
                                }
                            }
                            else if (args[1] instanceof String)
                            {
                                ids = (String)args[1];
                            }
                        }
                        
                        // Command to operation mapping: 13 gives 4, 14 gives 2, 15 gives 3, 10
                        // gives 0, 9 gives 1, 37 gives 5 and 36 gives 6. Any other command leaves
                        // op at -1.
                        int op = -1;
                        if (this.pendingCommand == 13)
                        {
                            op = 4;
                        }
                        if (this.pendingCommand == 14)
                        {
                            op = 2;
                        }
                        if (this.pendingCommand == 15)
                        {
                            op = 3;
                        }
                        if (this.pendingCommand == 10)
                        {
                            op = 0;
                        }
                        if (this.pendingCommand == 9)
                        {
                            op = 1;
                        }
                        if (this.pendingCommand == 37)
                        {
                            op = 5;
                        }
                        if (this.pendingCommand == 36)
                        {
                            op = 6;
                        }
                        
                        if (this.connection == null)
                        {
                            this.connection = new TransferController(this);
                        }
                        if (this.currentItem == null)
                        {
                            this.currentItem = this.currentItem;
                        }
                        this.connection.settings = this.currentItem;
                        this.pending = this.connection.execute(op, new Object[]{ new Integer(message), ids });
                        // Both flags are reset immediately after execute, so later tests of
                        // succeeded see only the outcome of this run's follow-up steps.
                        this.connection.finished = false;
                        this.connection.succeeded = false;
                        int index = this.store.indexOfFolderId(this.currentItem.recordId);
                        // A pending result for a folder whose order is 0 stops here and queues the
                        // 1301 form. The flag is cleared so the next case 12 starts fresh.
                        if (this.pending && this.store.getFolderOrder(index) == 0)
                        {
                            this.enqueue(1301, null);
                            this.pending = false;
                        }
                        else if (this.pendingCommand != 10 && this.pendingCommand != 9 && this.pendingCommand != 37)
                        {
                            this.dispatch(6001, null);
                            this.dispatch(this.pendingCommand, null);
                        }
                        else if (this.selectedItem == null)
                        {
                            this.dispatch(this.pendingCommand, null);
                        }
                        else
                        {
                            this.dispatch(this.pendingCommand, new Object[] { this.selectedItem });
                        }
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;

                // The loaded-entry count decides the path. A positive count queues case 22, which
                // through cases 23 and 24 runs the connection operation. A count of 0 or less
                // shows the count in a confirmation alert, finishes the connection and goes back.
                case 13: 
                case 36: 
                    this.lastCommand = message;
                    try
                    {
                        this.currentItem = this.currentItem;
                        int loaded = this.connection.loadEntries(this.currentItem);
                        if (loaded > 0)
                        {
                            this.enqueue(22, new Object[] { new Integer(message) });
                        }
                        else
                        {
                            Alert alert3 = AppUtils.createTimedConfirmationAlert(Messages.getString(28, new String[]{ String.valueOf(loaded), String.valueOf(loaded) }), 1500);
                            this.screenManager.enqueueAlert(alert3);
                            this.connection.finish();
                            this.goBack();
                        }
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;
                
                // Marks the stack and runs operation 2 on the open folder, then goes back to the
                // marked screen.
                case 14: 
                    this.lastCommand = message;
                    this.markStackBase();
                    try
                    {
                        this.connection.processCommand(2, new Object[] { new Integer(message), this.folder });
                        this.goBack();
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;
                
                // Marks the stack and hands the open folder and the optional target string from
                // args[1] to case 22. After the memory check, case 22 forwards all three arguments
                // to case 24.
                case 15: 
                {
                    this.lastCommand = message;

                    this.markStackBase();
                    
                    String target = null;
                    if (args != null && args.length > 1 && args[1] != null)
                    {
                        target = (String)args[1];
                    }
                    try
                    {
                        this.dispatch(22, new Object[] { new Integer(message), this.folder, target });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        this.enqueue(11, new Object[] { e });
                    }
                }
                break;
                
                // Shows an info screen for 1.5 seconds, then disconnects. The finally block
                // records elapsed time and drops both the account and the connection even if
                // disconnect throws, and the menu is always shown afterwards.
                case 16: 
                    try
                    {
                        if (this.connection != null)
                        {
                            this.screenManager.showInfo(Messages.getString(20));
                            try
                            {
                                Thread.sleep(1500L);
                            }
                            catch (InterruptedException interruptedException)
                            {
                                // Empty catch block
                            }
                            this.connection.disconnect();
                        }
                    }
                    catch (Exception exception)
                    {
                        this.enqueue(11, new Object[] { exception });
                    }
                    finally
                    {
                        if (this.connection != null)
                        {
                            long duration = this.connection.takeElapsedTime();
                            this.store.addBytes(duration);
                        }
                        this.currentItem = null;
                        this.connection = null;
                    }
                    this.handleMessage(STATE_APP_MENU, false, null);
                break;
                
                // Opens the document link at the index held in hasSpamFlag through
                // MIDlet.platformRequest, then queues code 2, which exits the application. If the
                // request throws, an error alert is shown and one state is popped instead.
                case 19: 
                {
                    int linkIndex = this.document.hasSpamFlag;
                    String url = this.document.getLink(linkIndex);
                    try
                    {
                        this.midlet.platformRequest(url);
                        this.enqueue(2, null);
                    }
                    catch (Exception exception)
                    {
                        Alert a = AppUtils.createTimedErrorAlert(Messages.getString(297), Alert.FOREVER);
                        this.screenManager.enqueueAlert(a);
                        this.enqueue(NAVIGATE_BACK, null);
                    }
                }
                break;
                
                case 20: 
                {
                    // Cases 20 and 21 differ only in which document form builder they call. Both
                    // attach the cancel command.
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.screenManager.showInfo(Messages.getString(58));
                    Form form = this.document.buildMessageForm(this.folder.folderIndex, this, this.commands.cancelCommand);
                    this.screenManager.showScreen(form);
                }
                break;
                
                case 21: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.screenManager.showInfo(Messages.getString(58));
                    Form form = this.document.buildMessageFormBack(this.folder.folderIndex, this, this.commands.cancelCommand);
                    this.screenManager.showScreen(form);
                }
                break;
                
                // Memory check stage of the connection pipeline. Only when checkMemory passes does
                // it forward the same args: codes 14 and 15 go straight to case 24, and codes 13
                // and 36 go to case 23 for a storage check first.
                case 22: 
                {
                    int op = ((Integer)args[0]).intValue();
                    try
                    {
                        boolean sufficient = this.connection.checkMemory(args);
                        if (sufficient)
                        {
                            if (op == 14 || op == 15)
                            {
                                this.enqueue(24, args);
                            }
                            else if (op == 13 || op == 36)
                            {
                                this.enqueue(23, args);
                            }
                        }
                    }
                    catch (ProtocolException err)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { err } );
                    }
                }
                break;
                
                // Storage check stage. When checkStorage passes, the same args go to case 24. When
                // it fails, nothing further is queued.
                case 23: 
                {
                    ((Integer)args[0]).intValue();
                    boolean sufficient2 = this.connection.checkStorage(args);
                    if (sufficient2)
                    {
                        this.enqueue(24, args);
                    }
                }
                break;
                
                // Runs the connection's current operation. For operations 4, 6, 2, 1 and 5 a
                // positive result opens the affected folder through navigateHome. For other
                // operations a positive result leaves the screen unchanged. A result of 0 or less
                // goes back.
                case 24: 
                    ((Integer)args[0]).intValue();
                    try
                    {
                        int result = this.connection.processCommand(this.connection.operation, args);
                        if (result > 0)
                        {
                            if (this.connection.operation == 4 || this.connection.operation == 6 || this.connection.operation == 2)
                            {
                                this.navigateHome(result);
                            }
                            else if (this.connection.operation == 1 || this.connection.operation == 5)
                            {
                                this.navigateHome(result);
                            }
                        }
                        else
                        {
                            this.goBack();
                        }
                    }
                    catch (Exception e)
                    {
                        // dispatch through the main loop
                        this.enqueue(11, new Object[] { e } );
                    }
                break;

                // First step of preparing a new message. It picks the source document and body
                // text, warns about limits, loads the account, and then queues case 27. If no
                // account can be loaded it queues case 1538 instead. Types 2 and 3 also read a
                // Boolean in args[1] that decides whether body text is copied.
                case 26: 
                    if (args != null && args.length > 0)
                    {
                        int type = ((Integer)args[0]).intValue();
                        try
                        {
                            RecordItem item = null;
                            MimeMessage doc = this.document;
            
                            boolean incEnc = true;
                            if (type == 2 || type == 3)
                            {
                                incEnc = ((Boolean)args[1]).booleanValue();
                            }
                            String replacement = "";
            
                            // Type 1 reloads the focused folder item into a new document. Types 2,
                            // 3 and 4 keep the current document and take the focused item for its
                            // account. Type 5 uses the current document and has no item.
                            if (type == 1)
                            {
                                item = (RecordItem)this.folder.elementAt(this.folder.getFocusIndex());
                                doc = new MimeMessage(item.type, (int) item.recordId);
                                doc.loadIndex();
                            }
                            else
                            if (type != 5)
                            {
                                item = (RecordItem)this.folder.elementAt(this.folder.getFocusIndex());
                                doc = this.document;
                            }
                            
                            // At most 5000 characters are read using the encoding in extra 1. A
                            // result that reaches 5000 triggers an info alert saying the text was
                            // cut.
                            if (type != 5 && incEnc)
                            {
                                replacement = doc.readText(0, 5000, doc.getExtra(1), true, false);
                                if (replacement.length() >= 5000)
                                {
                                    Alert aa = AppUtils.createTimedInfoAlert(Messages.getString(46), 3000);
                                    this.screenManager.enqueueAlert(aa);
                                }
                            }
                            
                            // Type 3 joins headers 4 and 5 and counts the items. Exceeding
                            // getMaxComposingAddresses only shows an alert, and processing
                            // continues.
                            if (type == 3)
                            {
                                String tmp = new StringBuffer().append(doc.getHeader(4)).append(", ")
                                    .append(doc.getHeader(5)).toString();
                                int addressCount = AppUtils.countItems(tmp);
                                if (addressCount > SettingsStore.getMaxComposingAddresses())
                                {
                                    Alert aa = AppUtils.createTimedInfoAlert(Messages.getString(80, new String[] { String.valueOf(SettingsStore.getMaxComposingAddresses()) }), 3000);
                                    this.screenManager.enqueueAlert(aa);
                                }
                            }
                            
                            this.document = doc;
                            this.text = replacement;
            
                            this.selectedItem = item;
                            this.pendingArgs = null;
                            boolean loaded = false;
                            if (item != null && type != 5)
                            {
                                try
                                {
                                    this.currentItem = MailAccount.loadAccount((int) item.recordId);
                                    loaded = true;
                                }
                                catch (Exception e)
                                {
                                    loaded = false;
                                }
                            }
                            // For types other than 5, a missing item or a failed account load
                            // stores args in pendingArgs and queues case 1538. The break leaves
                            // the switch without queuing case 27.
                            if (!loaded && type != 5)
                            {
                                // dispatch through the main loop
                                this.pendingArgs = args;
                                this.enqueue(1538, null);
                                break;
                            }
                        
                            this.enqueue(27, args);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                break;
                
                // Second step of preparing a new message. It builds the document from the current
                // one according to type. It pads the elapsed time to at least one second while the
                // info screen shows, then queues the editor message 1600 with the same args. On
                // failure it shows an error alert and returns to the screen that was showing.
                case 27: 
                    if (args != null && args.length > 0)
                    {
                        int type = ((Integer)args[0]).intValue();
                        Displayable source = this.screenManager.display.getCurrent();
                        try
                        {
                            long startTime = System.currentTimeMillis();
                            MimeMessage doc = this.document;
                        
                            this.screenManager.showInfo(Messages.getString(67));

                            switch (type)
                            {
                                case 1: 
                                    doc.setExtra(2, this.text);
                                    this.document = doc;
                                break;
                                
                                // Types 2 and 3 copy the document. Header 4 is set from the names
                                // in header 0, or from header 1 when that yields nothing. Headers
                                // 1, 5 and 6 are cleared and the parts are dropped.
                                case 2: 
                                case 3:
                                {
                                    MimeMessage m = new MimeMessage(doc);
                                    String sender = doc.getHeader(1);
                                    String replyTo = AppUtils.extractNames(doc.getHeader(0), true);
                                    if (replyTo.length() <= 0)
                                    {
                                        replyTo = sender;
                                    }
                                    m.setHeader(4, replyTo);
                                    m.setHeader(1, "");
                                    m.setHeader(5, "");
                                    m.setHeader(6, "");
                                    // Type 3 combines headers 4 and 5, taking header 5 only when
                                    // it is non-empty and has items. It removes the sender, which
                                    // is the account's address when an account is loaded, and then
                                    // removes the header 4 value from the result, and writes what
                                    // remains to header 5.
                                    if (type == 3)
                                    {
                                        String replyTo2 = doc.getHeader(4);
                                        String replyCc = doc.getHeader(5);
                                        String recipients = replyTo2;
                                        if (replyCc != null && replyCc.length() > 0 && AppUtils.countItems(replyCc) > 0)
                                        {
                                            recipients = new StringBuffer().append(recipients).append(", ").append(replyCc).toString();
                                        }
                                        if (this.currentItem != null)
                                        {
                                            sender = this.currentItem.emailAddress;
                                        }
                                        recipients = AppUtils.removeMatchingItems(recipients, sender);
                                        m.setHeader(5, AppUtils.removeMatchingItems(recipients, replyTo));
                                    }
                                    // Header 10 becomes a localized prefix, a space and the
                                    // original header 10.
                                    m.setHeader(10, new StringBuffer().append(Messages.getString(335))
                                        .append(" ").append(doc.getHeader(10)).toString());
                                    m.setExtra(2, this.text);
                                    m.clearParts();
                                    this.document = m;
                                }
                                break;
                                
                                // Type 4 also copies the document and clears headers 4, 1, 5 and 6
                                // with its own header 10 prefix. It keeps the parts, because
                                // clearParts is not called.
                                case 4: 
                                {
                                    MimeMessage forward = new MimeMessage(doc);
                                    forward.setHeader(4, "");
                                    forward.setHeader(1, "");
                                    forward.setHeader(5, "");
                                    forward.setHeader(6, "");
                                    forward.setHeader(10, new StringBuffer().append(Messages.getString(310)).append(" ").append(doc.getHeader(10)).toString());
                                    forward.setExtra(2, this.text);
                                    this.document = forward;
                                }
                                break;
                                
                                default:
                                break;
                            }
                            
                            System.gc();
                            
                            // For example, if building took 300 ms the thread sleeps 700 ms, so
                            // the info screen stays up for at least one second.
                            long elapsed = System.currentTimeMillis() - startTime;
                            if (elapsed < 1000L)
                            {
                                try
                                {
                                    Thread.sleep(1000L - elapsed);
                                }
                                catch (Exception e) {}
                            }
                            
                            this.enqueue(1600, args);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            this.screenManager.showAlertThen(AppUtils.createTimedErrorAlert(e.toString(), 3000), source);
                        }
                    }
                break;
                
                // Adds the sender of the focused message to the blacklist when the list is below
                // its maximum size, then saves settings and the spam lists. Code 28 reports
                // through the folder view's message fields and redraws the folder. Code 30 shows
                // an alert and returns to the previous screen.
                case 28: 
                case 30: 
                {
                    Displayable prev = this.screenManager.display.getCurrent();
                    if (this.store.blacklist.size() < SettingsStore.getMaxBlacklistSize())
                    {
                        RecordItem item = (RecordItem)this.folder.elementAt(this.folder.getFocusIndex());
                        MimeMessage doc = this.document;
                        // The document is reloaded when none is loaded or when its recordId
                        // differs from the focused item's type field. A failed load is only
                        // printed and the stale document is still used.
                        if (doc == null || (doc != null && doc.recordId != item.type))
                        {
                            doc = new MimeMessage(item.type, (int) item.recordId);
                            try
                            {
                                doc.loadIndex();
                            }
                            catch (Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                        String sender = doc.getHeader(1);
                        // Only the second element returned by parseNameAndUrl for header 1 is
                        // stored.
                        this.store.addToBlacklist(AppUtils.parseNameAndUrl(sender)[1]);
                        this.store.save(false, true);
                        try
                        {
                            this.store.saveSpam();
                            if (message == 28)
                            {
                                this.folder.errorMessage = Messages.getString(82);
                            }
                            else
                            {
                                Alert alert3 = AppUtils.createTimedConfirmationAlert(Messages.getString(82), 1500);
                                this.screenManager.showAlertThen(alert3, prev);
                            }
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                        }
                    }
                    else
                    {
                        if (message == 28)
                        {
                            this.folder.infoMessage = Messages.getString(83);
                        }
                        else
                        {
                            Alert alert3 = AppUtils.createTimedInfoAlert(Messages.getString(83), 3000);
                            this.screenManager.showAlertThen(alert3, prev);
                        }
                    }
                    
                    if (message == 28)
                    {
                        this.folder.show(this.screenManager, -1);
                    }
                }
                break;

                // Same flow as cases 28 and 30, applied to the whitelist with its own size limit
                // and messages. Code 29 reports in the folder view and code 31 through an alert.
                case 29: 
                case 31: 
                {
                    Displayable prev2 = this.screenManager.display.getCurrent();
                    if (this.store.whitelist.size() < SettingsStore.getMaxWhitelistSize())
                    {
                        RecordItem item = (RecordItem)this.folder.elementAt(this.folder.getFocusIndex());
                        MimeMessage doc = this.document;
                        if (doc == null || (doc != null && doc.recordId != item.type))
                        {
                            doc = new MimeMessage(item.type, (int) item.recordId);
                            try
                            {
                                doc.loadIndex();
                            }
                            catch (Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                        String sender = doc.getHeader(1);
                        this.store.addToWhitelist(AppUtils.parseNameAndUrl(sender)[1]);
                        this.store.save(false, true);
                        try
                        {
                            this.store.saveSpam();
                            if (message == 29)
                            {
                                this.folder.errorMessage = Messages.getString(6);
                            }
                            else
                            {
                                Alert alert3 = AppUtils.createTimedConfirmationAlert(Messages.getString(6), 1500);
                                this.screenManager.showAlertThen(alert3, prev2);
                            }
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                        }
                    }
                    else
                    {
                        if (message == 29)
                        {
                            this.folder.infoMessage = Messages.getString(7);
                        }
                        else
                        {
                            Alert alert3 = AppUtils.createTimedInfoAlert(Messages.getString(7), 3000);
                            this.screenManager.showAlertThen(alert3, prev2);
                        }
                    }
                    
                    if (message == 29)
                    {
                        this.folder.show(this.screenManager, -1);
                    }
                }
                break;
                
                // Empties the open folder behind a progress form, and removeAllInFolder receives
                // this controller so it can drive setProgress. The folder's entry is removed only
                // when the removed count reaches the stored count or the folder was already empty.
                case 33: 
                case 35: 
                {
                    final int count = SettingsStore.getSlotCounts()[this.folder.folderIndex];
                    this.progressForm = new Form("\n");
                    this.progressGauge = new Gauge(Messages.getString(226, new String[] { String.valueOf(count) }), false, 1, 0);
                    this.progressForm.append(this.progressGauge);
                    this.screenManager.showScreen(this.progressForm);
                    int length = this.folder.removeAllInFolder(this);
                    // For example, with a stored count of 12, removing 12 drops the entry and
                    // confirms 12, while removing 10 keeps the entry and shows nothing.
                    if (length >= count || count == 0)
                    {
                        int index = this.store.indexOfEntryId(this.folder.folderIndex);
                        this.store.removeEntry(index);
                        if (count > 0)
                        {
                            Alert a = AppUtils.createTimedConfirmationAlert(Messages.getString(15, new String[] { String.valueOf(length) }), 1500);
                            this.screenManager.enqueueAlert(a);
                        }
                    }
                    this.progressForm = null;
                    this.progressGauge = null;
                    
                    // Code 33 goes back afterwards. Code 35 stays on the current screen for
                    // whoever requested it.
                    if (message != 35)
                    {
                        this.goBack();
                    }
                }
                break;

                // Continues the connection's current operation on the open folder and opens the
                // result through navigateHome. A failure is re-wrapped with code 21 for operations
                // 2 and 3 and code 20 otherwise. handleImmediate routes both codes to connection
                // dialog 6007.
                case 34: 
                {
                    int op = this.connection.operation;
                    try
                    {
                        this.commands.clearPending();
                        this.navigateHome(this.connection.processCommand(op, new Object[] { new Integer(op), this.folder }));
                    }
                    catch (Exception e)
                    {
                        String report = e.getMessage();
                        if (e instanceof ProtocolException)
                        {
                            report = ((ProtocolException)e).message;
                        }
                        int errorType = 20;
                        if (op == 3 || op == 2)
                        {
                            errorType = 21;
                        }
                        ProtocolException ex = new ProtocolException(errorType, report);
                        this.enqueue(11, new Object[] { ex });
                    }
                }
                break;
                
                // Saves one document part to the path in args[0] and the part index in args[1]. A
                // failed save is reported as ProtocolException 44, which handleImmediate shows as
                // an info alert before going back.
                case 38: 
                case 39: 
                    // Code 1613 matches no case, so the only effect of this call is the push after
                    // the switch: the current state is saved and 1613 becomes current.
                    this.handleMessage(1613, false, null);
                    this.commands.clearPending();
                    if (args != null)
                    {
                        String path = (String)args[0];
                        Integer partIndex = (Integer)args[1];
                        try
                        {
                            this.document.saveAttachment(path, partIndex.intValue());
                        }
                        catch (Exception e)
                        {
                            ProtocolException ex = new ProtocolException(44, Messages.getString(4));
                            this.enqueue(11, new Object[] { ex });
                            break;
                        }
                        String savedName = "";
                        // Code 38 records the saved file's full path on the document and names it
                        // by the file browser's entry name. Code 39 names it by the last part of
                        // the given path.
                        if (message == 38)
                        {
                            String fileName = AppUtils.getFileName(this.document.getPartName(this.document.unusedCount));
                            this.document.savedFilePath = new StringBuffer().append(this.document.saveDirectory).append(fileName).toString();
                            savedName = this.getHelper().getEntryName(partIndex.intValue());
                        }
                        else if (message == 39)
                        {
                            savedName = AppUtils.getFileName(path);
                        }
                        if (!this.document.cancelled)
                        {
                            Alert a = AppUtils.createTimedConfirmationAlert(Messages.getString(3, new String[] { savedName }), 1500);
                            this.screenManager.enqueueAlert(a);
                        }
                        this.goBack();
                    }
                break;
                
                // Submits the editor and checks whether it was changed. A changed editor in
                // offline mode returns to the menu, and any other changed editor continues with
                // case 1600. An unchanged one goes back. The call to 1616 first shows the progress
                // form and pushes that state.
                case 40: 
                {
                    this.handleMessage(1616, false, null);
                    this.commands.clearPending();
                    ItemEditor editor = this.browser;
                    // Save draft: the first special folder, Drafts.
                    editor.submit();
                    if (editor.dirty)
                    {
                        editor.dirty = false;
                        if (editor.offlineMode)
                        {
                            editor.offlineMode = false;
                            this.handleMessage(STATE_APP_MENU, false, null);
                            break;
                        }
                        this.handleMessage(1600, false, null);
                        break;
                    }
                    this.goBack();
                }
                break;

                // Drops every per-screen helper and rebuilds the main menu from scratch. The push
                // after the switch is followed by clearStack, so the menu ends up current with an
                // empty stack.
                case STATE_APP_MENU: 
                {
                    helper = null;
                    folder = null;
                    currentJob = null;
                    navigator = null;
                    browser = null;
                    document = null;
                    if (connection != null)
                    {
                        connection.finished = false;
                        connection.succeeded = false;
                    }
                    commands.exitCommand = CommandHandler.makeCommand(commands.exitCommand, Messages.getString(372), Command.BACK, 0);
                    commands.openCommand = CommandHandler.makeCommand(commands.openCommand, Messages.getString(376), Command.OK, 0);
                    commands.viewCommand = CommandHandler.makeCommand(commands.viewCommand, Messages.getString(147), Command.OK, 1);
                    commands.editCommand = CommandHandler.makeCommand(commands.editCommand, Messages.getString(146), Command.OK, 2);
                    commands.browseCommand = CommandHandler.makeCommand(commands.browseCommand, Messages.getString(142), Command.OK, 3);
                    commands.settingsCommand = CommandHandler.makeCommand(commands.settingsCommand, Messages.getString(148), Command.OK, 4);
                    commands.aboutCommand = CommandHandler.makeCommand(commands.aboutCommand, Messages.getString(141), Command.OK, 5);

                    Font[] fonts = new Font[] 
                    { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                        
                    final ItemInfo info = new ItemInfo(Messages.getString(295), this.screenManager, 3);
                    
                    // num is the item count of special folder SPECIAL_BASE + 1, and 0 when no
                    // counts are loaded. num2 is the total slot value shown in the third entry.
                    int num = 0;
                    int num2 = 0;
                    if (SettingsStore.getSlotCounts() != null)
                    {
                        num = SettingsStore.getSlotCounts()[FolderList.SPECIAL_BASE + 1];
                    }
                    num2 = SettingsStore.getTotalSlotValue();
                    
                    info.append(new FileItem(
                        new String[]{ Messages.getString(111), "" }, 
                        fonts, AppUtils.getImage(2, -1), this, 
                        info, -1, null, false));
                    
                    info.append(new FileItem(
                        new String[]{ Messages.getString(85), "" }, 
                        fonts, AppUtils.getImage(3, -1), this, 
                        info, -1, null, false));
                    
                    info.append(new FileItem(
                        new String[]{ Messages.getString(96), Messages.getString(97, new String[] { String.valueOf(num2) }) }, 
                        fonts, AppUtils.getImage(4, -1), this, 
                        info, -1, null, false));
                    
                    info.append(new FileItem(
                        new String[]{ Messages.getString(102), Messages.getString(105, new String[]{ String.valueOf(num) }) }, 
                        fonts, AppUtils.getImage(5, -1), this, 
                        info, -1, null, false));

                    // The fifth entry appears only while a connection exists and reports being
                    // connected. It shows the total from SettingsStore.getTotalBytes formatted by
                    // formatDuration.
                    if (this.connection != null && this.connection.connected)
                    {
                        info.append(new FileItem(
                            new String[] { 
                                Messages.getString(88), 
                                AppUtils.formatDuration(SettingsStore.getTotalBytes()) },
                            fonts, AppUtils.getImage(6, -1), this, 
                            info, -1, null, false));
                    }
                    
                    info.addCommand(this.commands.exitCommand);
                    info.addCommand(this.commands.openCommand);
                    info.addCommand(this.commands.viewCommand);
                    info.addCommand(this.commands.editCommand);
                    info.addCommand(this.commands.browseCommand);
                    info.addCommand(this.commands.settingsCommand);
                    info.addCommand(this.commands.aboutCommand);
                    info.setCommandListener(this.commands);
                    // After the first build only the first item is shown through showItem, which
                    // brings the focus back to the top.
                    if (this.menuShown)
                    {
                        this.screenManager.showItem(info.get(0));
                    }
                    else
                    {
                        this.screenManager.showScreen(info);
                    }
                    this.menuShown = true;
                }
                break;

                // Confirmation alert with OK and Back commands. restoreStorage requests it on a
                // first run.
                case 1001: 
                {
                    this.commands.backCommand = CommandHandler.makeCommand(this.commands.backCommand, Messages.getString(373), Command.BACK, 0);
                    this.commands.okCommand = CommandHandler.makeCommand(this.commands.okCommand, Messages.getString(378), Command.OK, 0);
                    final Alert alert4 = AppUtils.createAlert(Messages.getString(31), this.commands, this.commands.okCommand, this.commands.backCommand);
                    this.screenManager.showPriorityAlert(alert4);
                }
                break;
                
                // Lists folder names. Below 15 folders an extra first entry is prepended and names
                // start at index 1. For example, 3 names with 3 folders give 4 items: the extra
                // entry, then the three names. Code 2600 also adds the select command.
                case 1004: 
                case 2600: 
                {
                    this.currentJob = null;
                    int offset = 0;
                    boolean noItems = false;
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String[] names = this.store.getFolderNames();
                    int count = 0;
                    if (this.store.folderCount < 15)
                    {
                        count = (names != null) ? (names.length + 1) : 1;
                        offset = 1;
                    }
                    else
                    {
                        noItems = true;
                        count = (names != null) ? names.length : 0;
                        offset = 0;
                    }
                    String[] items = new String[count];
                    if (!noItems)
                    {
                        items[0] = Messages.getString(246);
                    }
                    if (count > 1)
                    {
                        int x = offset;
                        int y = 0;
                        while (x < items.length)
                        {
                            items[x] = names[y];
                            ++x;
                            ++y;
                        }
                    }
                    Image[] images = new Image[count];
                    List list = AppUtils.createList(Messages.getString(252), items, images, this.commands, this.commands.cancelCommand);
                    if (message == 2600)
                    {
                        this.commands.selectCommand = CommandHandler.makeCommand(this.commands.selectCommand, Messages.getString(139), Command.OK, 2);
                        list.addCommand(this.commands.selectCommand);
                    }
                    this.screenManager.showScreen(list);
                }
                break;
                
                // Lists the store's folder descriptions. When there are none, nothing is shown,
                // but the state is still pushed.
                case 1016: 
                case 1538: 
                case 1541: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String[] langs = this.store.getFolderDescriptions();
                    if (langs != null)
                    {
                        Image[] images = new Image[langs.length];
                        List list = AppUtils.createList(Messages.getString(258), langs, images, this.commands, this.commands.cancelCommand);
                        this.screenManager.showScreen(list);
                    }
                }
                break;
                
                // Storage usage form. It shows a gauge of stored versus maximum messages, the used
                // share of all storage, then one gauge per store entry, per custom folder and for
                // special folders SPECIAL_BASE + 3 and + 2.
                case 1017: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    Form form = new Form(Messages.getString(197));
                    long available = AppUtils.getAvailableStorageSize();
                    long used = 0L;
                    for (int i = 0; i < SettingsStore.getSlotSizes().length; ++i)
                    {
                        used += SettingsStore.getSlotSizes()[i];
                    }
                    // For example, 300 bytes used with 700 available gives total 1000 and 30
                    // percent, and a folder holding 150 of those bytes shows 15 percent.
                    long total = available + used;
                    int percent = 0;
                    if (total != 0L)
                    {
                        percent = (int) ((used * 100L) / total);
                    }
                    Gauge gauge = new Gauge(Messages.getString(230), false, SettingsStore.getMaxMessages(), SettingsStore.getTotalSlotCount());
                    gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(gauge);
                    StringItem sitem = new StringItem(null, Messages.getString(328, new String[] { String.valueOf(SettingsStore.getTotalSlotCount()) }));
                    sitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(sitem);
                    Gauge gauge2 = new Gauge(Messages.getString(236), false, 100, percent);
                    gauge2.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(gauge2);
                    StringItem sitem2 = new StringItem(null, Messages.getString(333, new String[] { String.valueOf(percent) }));
                    sitem2.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(sitem2);
                    int foldercount = this.store.entryCount;
                    for (int i = 0; i < foldercount; ++i)
                    {
                        int currentFolderId = this.store.getEntryId(i);
                        percent = (total > 0L) ? (int) ((SettingsStore.getSlotSizes()[currentFolderId] * 100L) / total) : 100;
                        gauge = new Gauge(FolderList.labelFor(currentFolderId, this.store), false, 100, percent);
                        gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                        form.append(gauge);
                        sitem = new StringItem(null, Messages.getString(325, new String[] { String.valueOf(SettingsStore.getSlotCounts()[currentFolderId]), String.valueOf(percent) }));
                        sitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                        form.append(sitem);
                    }
                    
                    int[] indexes;
                    int foldercount2 = SettingsStore.getFolderIds().length;
                    if (foldercount2 > 0)
                    {
                        indexes = SettingsStore.getFolderIds();
                        for (int i = 0; i < foldercount2; ++i)
                        {
                            percent = 0; 
                            if (total > 0L)
                            {
                                percent = (int) ((SettingsStore.getSlotSizes()[indexes[i]] * 100L) / total);
                            }
                            else
                            {
                                total = 100L;
                            }
                            gauge = new Gauge(FolderList.labelFor(indexes[i], this.store), false, 100, percent);
                            gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                            form.append(gauge);
                            sitem = new StringItem(null, Messages.getString(325, new String[] { String.valueOf(SettingsStore.getSlotCounts()[indexes[i]]), String.valueOf(percent) }));
                            sitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                            form.append(sitem);
                        }
                    }
                     
                    percent = (total > 0L) ? (int) ((SettingsStore.getSlotSizes()[FolderList.SPECIAL_BASE + 3] * 100L) / total) : 100;
                    gauge = new Gauge(FolderList.labelFor(FolderList.SPECIAL_BASE + 3, this.store), false, 100, percent);
                    gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    sitem = new StringItem(null, Messages.getString(325, new String[] { String.valueOf(SettingsStore.getSlotCounts()[FolderList.SPECIAL_BASE + 3]), String.valueOf(percent) }));
                    sitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(gauge);
                    form.append(sitem);

                    percent = (total > 0L) ? (int) ((SettingsStore.getSlotSizes()[FolderList.SPECIAL_BASE + 2] * 100L) / total) : 100;
                    gauge = new Gauge(FolderList.labelFor(FolderList.SPECIAL_BASE + 2, this.store), false, 100, percent);
                    gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    sitem = new StringItem(null, Messages.getString(325, new String[] { String.valueOf(SettingsStore.getSlotCounts()[FolderList.SPECIAL_BASE + 2]), String.valueOf(percent) }));
                    sitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    form.append(gauge);
                    form.append(sitem);

                    form.addCommand(this.commands.cancelCommand);
                    form.setCommandListener(this.commands);
                    this.screenManager.showScreen(form);
                    
                    System.gc();
                }
                break;

                // Password-style text box holding up to 100 characters, with yes and cancel
                // commands.
                case 1300: 
                {
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    TextBox textbox = AppUtils.createTextBox(Messages.getString(345), "", 100, TextField.PASSWORD);
                    textbox.addCommand(this.commands.yesCommand);
                    textbox.addCommand(this.commands.cancelCommand);
                    textbox.setCommandListener(this.commands);
                    this.screenManager.showScreen(textbox);
                }
                break;
                
                case 1301: 
                {
                    this.commands.okCommand = CommandHandler.makeCommand(this.commands.okCommand, Messages.getString(378), Command.OK, 0);
                    this.commands.backCommand = CommandHandler.makeCommand(this.commands.backCommand, Messages.getString(373), Command.BACK, 0);
                    Form form = AppUtils.createForm("\n", Messages.getString(341), this.commands, this.commands.okCommand, this.commands.backCommand);
                    this.screenManager.showScreen(form);
                }
                break;

                case 1302: 
                {
                    this.commands.okCommand = CommandHandler.makeCommand(this.commands.okCommand, Messages.getString(378), Command.OK, 0);
                    this.commands.backCommand = CommandHandler.makeCommand(this.commands.backCommand, Messages.getString(373), Command.BACK, 0);
                    Form form = AppUtils.createForm("\n", Messages.getString(340), this.commands, this.commands.okCommand, this.commands.backCommand);
                    this.screenManager.showScreen(form);
                }
                break;
                
                // Shows the three special folders SPECIAL_BASE + 0, + 1 and + 2, each item
                // carrying its folder id and the open command. Any stack mark, the open folder and
                // the document are cleared first.
                case 1500: 
                {
                    this.resetStackBase();
                    if (this.connection != null)
                    {
                        this.connection.finished = false;
                        this.connection.succeeded = false;
                    }
                    this.folder = null;
                    this.document = null;
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.commands.openCommand = CommandHandler.makeCommand(this.commands.openCommand, Messages.getString(376), Command.OK, 0);
                    Font[] fonts = new Font[] 
                    { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                    
                    final ItemInfo info = new ItemInfo(Messages.getString(210), this.screenManager, 3);
                    
                    info.append(new FileItem(
                    new String[]{
                            FolderList.labelFor(FolderList.SPECIAL_BASE + 0, this.store),
                            FolderList.summaryFor(FolderList.SPECIAL_BASE + 0, this.store)},
                        fonts, AppUtils.getImage(7, -1),
                        this, info, FolderList.SPECIAL_BASE + 0, this.commands.openCommand, false));
                    info.append(new FileItem(
                    new String[]{
                            FolderList.labelFor(FolderList.SPECIAL_BASE + 1, this.store),
                            FolderList.summaryFor(FolderList.SPECIAL_BASE + 1, this.store)},
                        fonts, AppUtils.getImage(5, -1),
                        this, info, FolderList.SPECIAL_BASE + 1, this.commands.openCommand, false));
                    info.append(new FileItem(
                    new String[]{
                            FolderList.labelFor(FolderList.SPECIAL_BASE + 2, this.store),
                            FolderList.summaryFor(FolderList.SPECIAL_BASE + 2, this.store)},
                        fonts, AppUtils.getImage(8, -1),
                        this, info, FolderList.SPECIAL_BASE + 2, this.commands.openCommand, false));
                    
                    info.addCommand(this.commands.cancelCommand);
                    info.setCommandListener(this.commands);
                    this.screenManager.showScreen(info);
                }
                break;
                
                // Folder list. It shows store entries, then custom folders as reorderable items,
                // then special folder SPECIAL_BASE + 3. The store entry items carry their list
                // index i, while the custom and special items carry folder ids.
                case 1501: 
                {
                    this.resetStackBase();
                    if (this.connection != null)
                    {
                        this.connection.finished = false;
                        this.connection.succeeded = false;
                    }
                    this.folder = null;
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.commands.openCommand = CommandHandler.makeCommand(this.commands.openCommand, Messages.getString(376), Command.OK, 0);
                    this.commands.pickCommand = CommandHandler.makeCommand(this.commands.pickCommand, Messages.getString(138), Command.OK, 4);
                    Font[] fonts = new Font[] 
                    { 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
                    
                    final ItemInfo info = new ItemInfo(Messages.getString(201), this.screenManager, 3);
                    int foldercount = this.store.entryCount;
                    for (int i = 0; i < foldercount; ++i)
                    {
                        int folderId = this.store.getEntryId(i);
                        FileItem fileItem = new FileItem(
                            new String[]{
                                FolderList.labelFor(folderId, this.store),
                                FolderList.summaryFor(folderId, this.store)},
                            fonts, AppUtils.getImage(4, -1),
                            this, info, i, this.commands.openCommand, true);
                        long entryKey = this.store.getEntryKey(i);
                        // The pick command is offered only on entries whose key the store's folder
                        // keys do not contain.
                        if (!this.store.containsFolderKey(entryKey))
                        {
                            fileItem.addCommand(this.commands.pickCommand);
                        }
                        info.append(fileItem);
                    }
                    int customCount = SettingsStore.getFolderIds().length;
                    if (customCount > 0)
                    {
                        int[] ids = SettingsStore.getFolderIds();
                        for (int i = 0; i < customCount; ++i)
                        {
                            String[] labels = new String[]{
                                FolderList.labelFor(ids[i], this.store),
                                FolderList.summaryFor(ids[i], this.store)};
                            Image image = AppUtils.getImage(11, -1);
                            info.append(new ReorderItem(labels, fonts, image, this, info, ids[i], this.commands.openCommand));
                        }
                    }
                    info.append(new FileItem(
                    new String[]{
                            FolderList.labelFor(FolderList.SPECIAL_BASE + 3, this.store),
                            FolderList.summaryFor(FolderList.SPECIAL_BASE + 3, this.store)},
                        fonts, AppUtils.getImage(10, -1),
                        this, info, FolderList.SPECIAL_BASE + 3, this.commands.openCommand, false));
                    info.addCommand(this.commands.cancelCommand);
                    info.setCommandListener(this.commands);
                    // A pending focusIndex above 0 focuses that item instead of showing the list
                    // from the top. It is used once, and the state is still pushed after the
                    // switch.
                    if (this.focusIndex > 0)
                    {
                        Item item = info.get(this.focusIndex);
                        this.screenManager.showItem(item);
                        this.focusIndex = -1;
                        break;
                    }
                    this.screenManager.showScreen(info);
                }
                break;
                
                // One folder-name list with a title chosen by code. When there are no names, an
                // info alert returns to the previous screen. isPriority is set so the push after
                // the switch makes this code current without saving the previous one.
                case 1502: 
                case 1503: 
                case 2028: 
                case 2030: 
                {
                    String[] names = this.store.getFolderNames();
                    if (names != null && names.length > 0)
                    {
                        this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                        Image[] images = new Image[names.length];
                        List list = AppUtils.createList(Messages.getString(
                            message == 2030 ? 256 : 
                            message == 1502 ? 269 : 
                            message == 1503 ? 268 : 
                            253), names, images, this.commands, this.commands.cancelCommand);
                            this.screenManager.showScreen(list);
                    }
                    else
                    {
                        isPriority = true;
                        Displayable prev = this.screenManager.display.getCurrent();
                        Alert a = AppUtils.createTimedInfoAlert(Messages.getString(50), 3000);
                        this.screenManager.showAlertThen(a, prev);
                    }
                }
                break;
                
                // Shows a document's information form after at least one second of info screen. If
                // no document is loaded, the one given by args[0] is loaded. A load failure shows
                // an error over the previous screen and sets deferPush, because no new screen was
                // opened.
                case 1504: 
                {
                    long startTime = System.currentTimeMillis();
                    Displayable source = this.screenManager.display.getCurrent();
                    this.screenManager.showInfo(Messages.getString(27));
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    Integer param = (Integer)args[0];
                    if (this.document == null)
                    {
                        this.document = new MimeMessage(param.intValue(), -1);
                        try
                        {
                            this.document.loadIndex();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            this.document = null;
                            this.screenManager.showAlertThen(AppUtils.createTimedErrorAlert(e.toString(), 3000), source);
                            deferPush = true;
                            break;
                        }
                    }
                    Form form10 = this.document.buildInfoForm((CommandListener) this.commands, this.commands.cancelCommand);
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed < 1000L)
                    {
                        try
                        {
                            Thread.sleep(1000L - elapsed);
                        }
                        catch (Exception e) {}
                    }
                    this.screenManager.showScreen(form10);
                }
                break;
                
                case 1506: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(18), this.commands, this.commands.yesCommand, this.commands.helpCommand);
                    this.screenManager.showPriorityAlert(a);
                }
                break;
                
                // Deletes the focused row in place with deferPush set. handleImmediate then queues
                // a single back step, which replays the state that was current before.
                case 1507: 
                    this.folder.deleteFocused();
                    deferPush = true;
                break;

                // The state is pushed explicitly before the work, and deferPush stops a second
                // push. After the flags are applied, the selection is cleared and the folder is
                // redrawn, handleImmediate queues one back step that pops 1508 and replays the
                // state before it.
                case 1508: 
                    this.pushState(1508, false);
                    deferPush = true;
                    this.commands.clearPending();
                    this.commands.saveCommand = CommandHandler.makeCommand(this.commands.saveCommand, Messages.getString(173), Command.BACK, 0);
                    this.blocking = true;
                    this.progressForm = new Form("\n");
                    this.progressGauge = new Gauge((String)args[0], false, 1, 0);
                    this.progressForm.append(this.progressGauge);
                    this.progressForm.addCommand(this.commands.saveCommand);
                    this.progressForm.setCommandListener(this.commands);
                    
                    this.screenManager.showScreen(this.progressForm);
                    this.folder.applyFlagsToSelected(16, 4104);
                    this.folder.selectAll(false);
                    this.folder.clearRowState(3);
                    this.folder.show(this.screenManager, -1);
                    this.progressForm = null;
                break;
                
                // Same sequence as case 1508, with flags 8 and 16 passed to applyFlagsToSelected.
                case 1510: 
                    this.pushState(1510, false);
                    deferPush = true;
                    this.commands.clearPending();
                    this.commands.saveCommand = CommandHandler.makeCommand(this.commands.saveCommand, Messages.getString(173), Command.BACK, 0);
                    this.blocking = true;
                    this.progressForm = new Form("\n");
                    this.progressGauge = new Gauge((String)args[0], false, 1, 0);
                    this.progressForm.append(this.progressGauge);
                    this.progressForm.addCommand(this.commands.saveCommand);
                    this.progressForm.setCommandListener(this.commands);

                    this.screenManager.showScreen(this.progressForm);

                    this.folder.applyFlagsToSelected(8, 16);
                    this.folder.selectAll(false);
                    this.folder.clearRowState(3);
                    this.folder.show(this.screenManager, -1);
                    this.progressForm = null;
                break;
                
                // Lists the folder labels from the open folder's index map, in the order that map
                // returns.
                case 1511: 
                case 1531: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    List list = new List(Messages.getString(260), List.IMPLICIT);
                    int[] indexes = this.folder.buildIndexMap(this.store);
                    for (int i = 0; i < indexes.length; ++i)
                    {
                        list.append(FolderList.labelFor(indexes[i], this.store), null);
                    }
                    list.addCommand(this.commands.cancelCommand);
                    list.setCommandListener(this.commands);
                    
                    this.screenManager.showScreen(list);
                }
                break;
                
                // Moves the selected rows to the folder in args[0] behind a progress form, then
                // handleImmediate pops two states. For example, with stack [1000, 1501, 1530] and
                // 1511 current, 1512 saves 1511. The double pop removes 1511 and then 1530 and
                // replays 1530.
                case 1512: 
                {
                    this.pushState(1512, false);
                    deferPush = true;
                    this.commands.clearPending();
                    this.commands.saveCommand = CommandHandler.makeCommand(this.commands.saveCommand, Messages.getString(173), Command.BACK, 0);
                    this.blocking = true;
                    this.progressForm = new Form("\n");
                    int targetFolder = ((Integer)args[0]).intValue();
                    this.progressGauge = new Gauge(Messages.getString(228, new String[] { String.valueOf(this.folder.selectedCount), FolderList.labelFor(targetFolder, this.store) }), false, 1, 0);
                    this.progressForm.append(this.progressGauge);
                    this.progressForm.addCommand(this.commands.saveCommand);
                    this.progressForm.setCommandListener(this.commands);
                    
                    this.screenManager.showScreen(this.progressForm);
                    this.folder.moveSelectedTo(targetFolder);
                    this.folder.selectAll(false);
                    this.folder.clearRowState(3);
                    
                    this.progressForm = null;
                }
                break;

                // Confirmation alert naming how many rows are selected and the open folder's
                // label.
                case 1513: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(16, new String[] 
                        {
                            String.valueOf(this.folder.selectedCount),
                            FolderList.labelFor(this.folder.folderIndex, this.store)
                        }), this.commands, this.commands.yesCommand, this.commands.helpCommand);

                    this.screenManager.showPriorityAlert(a);
                }
                break;
                    
                // Deletes the selected rows with the same push and progress handling as case 1508.
                // handleImmediate then pops two states, as it does after case 1512.
                case 1514: 
                    this.pushState(1514, false);
                    deferPush = true;
                    this.commands.clearPending();
                    this.commands.saveCommand = CommandHandler.makeCommand(this.commands.saveCommand, Messages.getString(173), Command.BACK, 0);
                    this.blocking = true;
                    this.progressForm = new Form("\n");
                    this.progressGauge = new Gauge((String)args[0], false, 1, 0);
                    this.progressForm.append(this.progressGauge);
                    this.progressForm.addCommand(this.commands.saveCommand);
                    this.progressForm.setCommandListener(this.commands);
                    this.screenManager.showScreen(this.progressForm);
                    this.folder.deleteSelected();
                    folder.selectAll(false);
                    this.folder.clearRowState(3);
                    
                    this.progressForm = null;
                break;
                
                // Opens the focused row of the folder view. The document is reloaded when it is
                // missing or its recordId differs from the row's type. Nothing happens when no
                // folder is open.
                case 1515: 
                    this.browser = null;
                    this.helper = null;
                    if (this.folder != null)
                    {
                        this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                        this.screenManager.showInfo(Messages.getString(58));
                        int selected = this.folder.listView.focusIndex;
                        RecordItem item = (RecordItem)this.folder.listView.get(selected);
                        try
                        {
                            if (this.document == null || (this.document != null && item.type != this.document.recordId))
                            {
                                this.document = new MimeMessage(item.type, -1);
                                this.document.loadIndex();
                            }
                            Form form13 = this.document.buildActionForm(this.folder.folderIndex, this, this.commands.cancelCommand);
                            // A row carrying flag 8 has flags 8 and 4096 replaced by 16. The row
                            // is stored and its commands rebuilt, the folder's slot size is
                            // reduced by one and the store is saved.
                            if (item.hasFlag(8))
                            {
                                item.clearFlag(8);
                                item.clearFlag(4096);
                                item.setFlag(16);
                                this.folder.replaceRecord(item);
                                item.removeCommands();
                                item.addCommands();
                                this.store.adjustSlotSize(this.folder.folderIndex, -1);
                                this.store.save(false, false);
                            }
                            this.screenManager.showScreen(form13);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                break;
                
                // Opens the folder given by args[0] when none is open, and otherwise just
                // deselects and redraws the open one. The editor, file browser and document are
                // released first.
                case 1530: 
                    this.browser = null;
                    this.helper = null;
                    this.document = null;
                    System.gc();
        
                    if (folder == null)
                    {
                        Integer param = (Integer)args[0];
                        int folderIndex = param.intValue();
                        this.screenManager.showInfo(FolderList.detailsFor(folderIndex, store));
                        Alert alert5 = null;
        
                        this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
        
                        folder = new FolderList(folderIndex, this.store);
                        try
                        {
                            folder.reload();
                        }
                        catch (Exception e)
                        {
                            // A StorageException with ERROR_NOT_FOUND gets a localized alert, and
                            // any other exception gets its own message. A StorageException with
                            // any other code produces no alert, so the view is still created.
                            if (e instanceof StorageException)
                            {
                                StorageException storageError = (StorageException)e;
                                if (storageError.errorCode == StorageException.ERROR_NOT_FOUND)
                                {
                                    String msg = Messages.getString(296);
                                    alert5 = AppUtils.createTimedErrorAlert(msg, Alert.FOREVER);
                                }
                            }
                            else
                            {
                                String msg = e.getMessage();
                                alert5 = AppUtils.createTimedErrorAlert(msg, Alert.FOREVER);
                            }
                        }
        
                        if (alert5 != null)
                        {
                            Displayable prev = this.screenManager.display.getCurrent();
                            this.screenManager.showAlertThen(alert5, prev);
                        }
                        else
                        {
                            Displayable view = folder.createView(this, this.screenManager, this.commands, this.commands.cancelCommand, 3);
                            this.screenManager.showScreen(view);
                        }
                    }
                    else
                    {
                        this.document = null;
                        folder.selectAll(false);
                        folder.show(this.screenManager, -1);
                    }
                break;

                // Moves the focused row to the folder in args[0] with deferPush set.
                // handleImmediate then queues one back step.
                case 1532: 
                    this.folder.moveFocusedTo(((Integer)args[0]).intValue());
                    deferPush = true;
                break;
                
                // Text box with the current name of the folder at args[0], up to 50 characters.
                // The index is kept in editIndex for whoever handles the answer.
                case 1533: 
                {
                    Integer param = (Integer)args[0];
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.editIndex = param.intValue();
                    String name = SettingsStore.getFolderName(this.editIndex);
                    TextBox box = AppUtils.createTextBox(Messages.getString(342), name, 50, TextField.ANY);
                    box.addCommand(this.commands.yesCommand);
                    box.addCommand(this.commands.cancelCommand);
                    box.setCommandListener(this.commands);
                    this.screenManager.showScreen(box);
                }
                break;
                
                // Encoding list with the document's extra 1 value preselected. A missing document
                // or value passes null to indexOfEncoding.
                case 1534: 
                {
                    String enc = null;
                    MimeMessage doc = this.document;
                    if (doc != null)
                    {
                        String attr = doc.getExtra(1);
                        enc = (attr != null && attr != "") ? attr : null;
                    }
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String[] names = this.store.getEncodingNames();
                    List list = AppUtils.createList(Messages.getString(261), names, new Image[names.length], this.commands, this.commands.cancelCommand);
                    list.setSelectedIndex(this.store.indexOfEncoding(enc), true);
                    this.screenManager.showScreen(list);
                }
                break;

                // Prefers extra 3 and falls back to extra 1. A value equal to
                // SettingsStore.defaultEncoding, ignoring case, is treated as null before the
                // lookup.
                case 1535: 
                {
                    String enc2 = null;
                    MimeMessage doc = this.document;
                    if (doc != null)
                    {
                        String attr = doc.getExtra(3);
                        if (attr == null || attr.length() == 0)
                        {
                            attr = this.document.getExtra(1);
                        }
                        enc2 = attr;
                        if (attr.equalsIgnoreCase(SettingsStore.defaultEncoding))
                        {
                            enc2 = null;
                        }
                    }
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String[] names = this.store.getEncodingNames();
                    List list = AppUtils.createList(Messages.getString(261), names, new Image[names.length], this.commands, this.commands.cancelCommand);
                    list.setSelectedIndex(this.store.indexOfEncoding(enc2), true);
                    this.screenManager.showScreen(list);
                }
                break;
                
                case 1536: 
                case 1537: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    List list = AppUtils.createList(Messages.getString(266),
                        new String[] { Messages.getString(284), Messages.getString(247) }, new Image[2], this.commands, this.commands.cancelCommand);
                    this.screenManager.showScreen(list);
                }
                break;
                
                // Email text box holding up to 128 characters, with lower-case Latin requested as
                // the initial input mode.
                case 1539: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    TextBox box = new TextBox(Messages.getString(343), "", 128, TextField.EMAILADDR);
                    box.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                    box.addCommand(this.commands.cancelCommand);
                    box.addCommand(this.commands.yesCommand);
                    
                    box.setCommandListener(this.commands);
                    this.screenManager.showScreen(box);
                }
                break;
                
                case 1540: 
                case 1614: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String[] items = new String[] 
                    { 
                        Messages.getString(290),
                        Messages.getString(289) };
                    List list;
                    list = AppUtils.createList(Messages.getString(267), items, new Image[items.length], this.commands, this.commands.cancelCommand);
                    this.screenManager.showScreen(list);
                }
                break;
                
                // Confirmation alert naming the current account's displayName, so currentItem must
                // be set.
                case 1542: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    final Alert alert2 = AppUtils.createAlert(
                        Messages.getString(14, new String[] { this.currentItem.displayName }),
                        this.commands, this.commands.yesCommand, this.commands.helpCommand);
                    
                    this.screenManager.showPriorityAlert(alert2);
                }
                break;
                
                // Confirmation alert for the store entry at selectedIndex, showing its item count
                // and name.
                case 1543: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    int targetFolder = this.store.getEntryId(this.selectedIndex);
                    String targetName = this.store.getEntryNameById(targetFolder);
                    int count = SettingsStore.getSlotCounts()[targetFolder];
                    Alert a = AppUtils.createAlert(Messages.getString(16, new String[] { String.valueOf(count), targetName }), this.commands, this.commands.yesCommand, this.commands.helpCommand);

                    this.screenManager.showPriorityAlert(a);
                }
                break;
                
                case 1609: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(81), this.commands, this.commands.yesCommand, this.commands.helpCommand);

                    this.screenManager.showPriorityAlert(a);
                }
                break;

                case 1610: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    List list = this.document.buildLinkList(this.commands, this.commands.cancelCommand);
                    this.screenManager.showScreen(list);
                }
                break;
                
                // Suggests the file name of document part unusedCount without its extension,
                // records it through setDefaultFileName and offers it for editing.
                case 1615: 
                {
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    String fileName = AppUtils.getFileName(AppUtils.removeExtension(this.document.getPartName(this.document.unusedCount)));
                    this.document.setDefaultFileName(fileName);
                    TextBox box = AppUtils.createTextBox(Messages.getString(344), fileName, 50, TextField.ANY);
                    box.addCommand(this.commands.yesCommand);
                    box.addCommand(this.commands.cancelCommand);
                    box.setCommandListener(this.commands);
                    this.screenManager.showScreen(box);
                }
                break;
                
                case 1616: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    Form form9 = AppUtils.createProgressForm(Messages.getString(223), this.commands, this.commands.helpCommand);
                    this.screenManager.showScreen(form9);
                }
                break;
                
                // Account options list titled with the current account's name. It is shown after
                // the Alert passed in args[0], if one was given.
                case 2602: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    List list1 = AppUtils.createList(this.currentItem.displayName, new String[] 
                        { 
                        Messages.getString(282),
                        Messages.getString(275),
                        Messages.getString(287),
                        Messages.getString(274),
                        Messages.getString(286)
                        }, new Image[5], this.commands, this.commands.cancelCommand);
                    this.screenManager.showAlertThen(alert, list1);
                }
                break;
                
                case 2613: 
                case 2615: 
                {
                    this.commands.helpCommand = CommandHandler.makeCommand(this.commands.helpCommand, Messages.getString(371), Command.BACK, 0);
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(34), this.commands, this.commands.yesCommand, this.commands.helpCommand);
                    this.screenManager.showPriorityAlert(a);
                }
                break;
                
                // Lists unassigned entries when there are any. Otherwise an info alert is queued
                // and the menu is queued, and isPriority is set for this code's own push.
                case 2614:
                case 2616:
                {
                    String[] accounts = this.store.getUnassignedEntryNames();
                    if (accounts != null)
                    {
                        this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                        Image[] images = new Image[accounts.length];
                        List list = AppUtils.createList(Messages.getString(259), accounts, images, this.commands, this.commands.cancelCommand);
                        this.screenManager.showScreen(list);
                    }
                    else
                    {
                        isPriority = true;
                        Alert a = AppUtils.createTimedInfoAlert(Messages.getString(50), 3000);
                        this.screenManager.enqueueAlert(a);
                        this.enqueue(STATE_APP_MENU, null);
                    }
                }
                break;
                
                // Shows connection error text. It starts empty and stays empty unless
                // connection.lastError is a ProtocolException. Then its message field is used,
                // falling back to getMessage() when that field is null or empty.
                case 2701: 
                case 2705: 
                case 2708: 
                case 2709: 
                case 2710: 
                {
                    this.commands.cancelCommand = CommandHandler.makeCommand(this.commands.cancelCommand, Messages.getString(370), Command.BACK, 0);
                    Form form = new Form("\n");
                    String errorText = "";
                    Exception e;
                    if (this.connection != null && (e = this.connection.lastError) != null
                        && e instanceof ProtocolException
                        && ((errorText = ((ProtocolException)e).message) == null
                        || errorText != null && errorText.length() == 0))
                    {
                        errorText = e.getMessage();
                    }
                    form.append(new StringItem(null, errorText));
                    form.addCommand(this.commands.cancelCommand);
                    form.setCommandListener(this.commands);
                    this.screenManager.showScreen(form);
                }
                break;

                case 2707: 
                {
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    this.commands.commitCommand = CommandHandler.makeCommand(this.commands.commitCommand, Messages.getString(156), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(10), this.commands, this.commands.yesCommand, this.commands.commitCommand);
                    a.setCommandListener(this.commands);
                    this.screenManager.showPriorityAlert(a);
                }
                break;
                
                case 2801: 
                {
                    this.commands.yesCommand = CommandHandler.makeCommand(this.commands.yesCommand, Messages.getString(374), Command.OK, 0);
                    this.commands.commitCommand = CommandHandler.makeCommand(this.commands.commitCommand, Messages.getString(156), Command.OK, 0);
                    Alert a = AppUtils.createAlert(Messages.getString(5), this.commands, this.commands.yesCommand, this.commands.commitCommand);
                    a.setCommandListener(this.commands);
                    this.screenManager.showPriorityAlert(a);
                }
                break;
                
                case 2802: 
                {
                    this.commands.okCommand = CommandHandler.makeCommand(this.commands.okCommand, Messages.getString(378), Command.OK, 0);
                    this.commands.backCommand = CommandHandler.makeCommand(this.commands.backCommand, Messages.getString(373), Command.BACK, 0);
                    Form form = AppUtils.createForm("\n", Messages.getString(334), this.commands, this.commands.okCommand, this.commands.backCommand);
                    this.screenManager.showScreen(form);
                }
                break;
                
                // Ranges handed to helper objects, each created on first use. Each helper's return
                // value becomes deferPush, so the helper decides whether its screen is pushed.
                default:
                    if (message >= 1999 && message <= 2016 || message >= 2018 && message <= 2027
                    ||  message == 2029)
                    {
                        // A missing ConfigScreen is created with a new account for 1999, 2000,
                        // 2018 and 2027, and with the account in args[0] for 2019 and 2024. Other
                        // codes in the range require an existing ConfigScreen.
                        if (this.currentJob == null)
                        {
                            if (message == 1999 || message == 2000 || message == 2018)
                            {
                                this.currentJob = new ConfigScreen(new MailAccount(), this);
                            }
                            else if (message == 2019)
                            {
                                this.currentJob = new ConfigScreen((MailAccount)args[0], this);
                            }
                            else if (message == 2024 && this.currentJob == null)
                            {
                                this.currentJob = new ConfigScreen((MailAccount)args[0], this);
                            }
                            else if (message == 2027 && this.currentJob == null)
                            {
                                this.currentJob = new ConfigScreen(new MailAccount(), this);
                            }
                        }
                        deferPush = currentJob.handleCommand(message, args);
                    }
                    else if (message >= 2603 && message <= 2612)
                    {
                        if (this.currentJob == null)
                        {
                            this.currentJob = new ConfigScreen(this.currentItem, this);
                        }
                        deferPush = currentJob.handleCommand(message, args);
                    }
                    else if (message >= 2500 && message <= 2503)
                    {
                        if (this.navigator == null)
                        {
                            this.navigator = new OptionsForms(this, this.commands, this.screenManager, this.store);
                        }
                        deferPush = navigator.showScreen(message);
                    }
                    else
                    if (message >= 1600 && message <= 1610 || 
                        message == 18)
                    {
                        if (this.browser == null)
                        {
                            if (this.document == null)
                            {
                                this.document = new MimeMessage(this.currentItem);
                                this.selectedItem = null;
                            }
                            if (this.currentItem == null)
                            {
                                try
                                {
                                    RecordItem item = (RecordItem)this.folder.elementAt(this.folder.getFocusIndex());
                                    this.currentItem = MailAccount.loadAccount((int) item.recordId);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            this.browser = new ItemEditor(this, this.document, this.selectedItem);
                            if (args != null)
                            {
                                Integer param = (Integer)args[0];
                                this.browser.mode = param.intValue();
                            }
                        }
                        deferPush = this.browser.handleCommand(message, isPriority, args);
                    }
                    else if (message >= 6000 && message <= 6016)
                    {
                        deferPush = connection.showDialog(message, args);
                    }
                    else if (message == 1611 || message == 1612)
                    {
                        if (this.helper == null)
                        {
                            this.helper = new FileBrowser(this, (byte) 2);
                        }
                        deferPush = this.helper.onCommand(message);
                    }
                break;
            }
            
            // Only codes of 1000 and above enter the history, so action codes never need popping.
            if (message >= STATE_APP_MENU && !deferPush)
            {
                this.pushState(message, isPriority);
            }
            // The menu always ends with an empty stack, including the menu state just pushed.
            if (message == STATE_APP_MENU)
            {
                this.clearStack();
            }
        }
        catch (java.lang.Error err)
        {
            err.printStackTrace();
        }
        // Runs after every case unless an Exception escaped, in which case run's outer catch
        // prints it instead.
        this.commands.clearPending();
    }
    
    /**
     * Second stage for queued messages, run after handleMessage for the same code. Message 11
     * turns an exception into a reaction chosen by its ProtocolException code. The bulk folder
     * codes queue the back steps that return from their progress screens.
     */
    private void handleImmediate(int message, Object[] args)
    {
        switch (message)
        {
            case 11: 
                try
                {
                    if (this.connection != null)
                    {
                        this.connection.finish();
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                
                // A non-ProtocolException is wrapped, so the code and message fields are available
                // for routing.
                if (args != null && (args.length > 0))
                {
                    ProtocolException ex = null;
                    if (args[0] instanceof ProtocolException)
                    {
                        ex = (ProtocolException)args[0];
                    }
                    else if (args[0] instanceof Exception)
                    {
                        ex = new ProtocolException((Exception)args[0]);
                    }
                    
                    final int type = ex.code;
                    final String text = ex.message;
                    Alert alert;
                    switch (type)
                    {
                        // These codes store the error on the connection and queue connection
                        // dialog 6007.
                        case 1: 
                        case 20: 
                        case 21: 
                        case 33: 
                        case 37: 
                        case 38: 
                        case 39: 
                            connection.lastError = ex;
                            this.enqueue(6007, null);
                        break;
                        
                        // Code 4 stores the error and queues confirmation case 2801.
                        case 4: 
                            this.connection.lastError = ex;
                            this.enqueue(2801, null);
                        break;
                        
                        // These codes show a persistent error alert and go back.
                        case 6: 
                        case 7: 
                        case 8: 
                        case 10: 
                        case 11: 
                            alert = AppUtils.createTimedErrorAlert(text, Alert.FOREVER);
                            this.screenManager.enqueueAlert(alert);
                            this.goBack();
                        break;

                        // These codes go back without any alert.
                        case 16: 
                        case 17: 
                        case 40: 
                            this.goBack();
                        break;
                        
                        // These codes show a three-second info alert and go back.
                        case 18:
                        case 22:
                        case 26:
                        case 31:
                        case 34:
                        case 35:
                        case 36:
                        case 44:
                            alert = AppUtils.createTimedInfoAlert(text, 3000);
                            this.screenManager.enqueueAlert(alert);
                            this.goBack();
                        break;
                        
                        // Code 24 stores the error and queues connection dialog 6009.
                        case 24:
                            connection.lastError = ex;
                            this.enqueue(6009, null);
                        break;
                        
                        // When the connection's operation is 5, code 25 continues into case 12
                        // with command 36, under a fresh stack mark. For any other operation it
                        // goes back after the alert.
                        case 25:
                            alert = AppUtils.createTimedInfoAlert(text, 3000);
                            this.screenManager.enqueueAlert(alert);
                            if (connection.operation == 5)
                            {
                                this.markStackBase();
                                this.dispatch(12, new Object[] { new Integer(36) });
                            }
                            else
                            {
                                this.goBack();
                            }
                        break;
                        
                        // Codes 28 and 29 store the error and pass the original args to connection
                        // dialog 6010.
                        case 28:
                        case 29:
                            connection.lastError = ex;
                            this.enqueue(6010, args);
                        break;
                        
                        // Code 30 queues the password text box of case 1300.
                        case 30:
                            this.enqueue(1300, null);
                        break;
                        
                        // Unlisted codes only finish the connection and leave the screen as it is.
                        default:
                        break;
                    }
                    
                }
                else
                {
                    // A message 11 without an argument simply returns to the marked screen.
                    this.goBack();
                }
                System.gc();
            break;
            
            // These cases changed the folder view in place or pushed their own state, so one back
            // step replays the previous state.
            case 1507: 
            case 1508:
            case 1510:
            case 1532: 
                this.enqueue(NAVIGATE_BACK, null);
            break;
            
            // These cases pushed their own state after a chooser or confirmation screen, so two
            // states are popped to return to the screen before both.
            case 1512: 
            case 1514: 
                this.enqueue(NAVIGATE_BACK, new Object[] { new Integer(2) });
            break;
            
            default:
            break; // do nothing
        }
    }
    
    /**
     * Worker loop, started once by restoreStorage. It blocks while the queue lacks a full entry,
     * then takes one entry under the monitor and handles it outside the removal block. It exits
     * after destroy sets running to false and releases its queue, stack and references.
     */
    public final void run()
    {
        this.running = true;
        
        int message;
        boolean isPriority;
        Object[] args;
        
        while (this.running)
        {
            try
            {
                // A complete entry takes at least three elements, so two or fewer means there is
                // nothing to read yet.
                if (this.messageQueue == null || this.messageQueue.size() <= 2)
                {
                    synchronized(this)
                    {
                        this.waiting = true;
                        try
                        {
                            // The size is checked again while holding the monitor. An entry queued
                            // between the first check and the wait is then handled instead of
                            // being missed, because enqueue needs the same monitor.
                            if (this.messageQueue == null || this.messageQueue.size() <= 2)
                            {
                                this.wait();
                            }
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    this.waiting = false;
                    // After waking, the loop starts over so it can see whether destroy stopped it
                    // or a full entry has arrived.
                    continue;
                }
                
                // All three header elements and the arguments are removed in one synchronized
                // block, so a concurrent enqueue cannot interleave with a half-read entry.
                synchronized (this)
                {
                    Integer tmp = (Integer)messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    message = tmp.intValue();
                    Boolean tmp2 = (Boolean)messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    isPriority = tmp2.booleanValue();
                    tmp = (Integer)messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    int count = tmp.intValue();
                    args = null;
                    
                    if (count > 0)
                    { 
                        args = new Object[count];
                        int idx = 0;
                        while (idx < count)
                        {
                            args[idx] = messageQueue.elementAt(0);
                            messageQueue.removeElementAt(0);
                            ++idx;
                        }
                    }
                }
                
                try
                {
                    // handleImmediate runs only when handleMessage returns normally. An Exception
                    // from either call skips the rest of the entry and is printed by the outer
                    // catch, and the loop continues.
                    this.handleMessage(message, isPriority, args);
                    this.handleImmediate(message, args);
                }
                catch (java.lang.Error error)
                {
                    error.printStackTrace();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }

        // Runs once the loop ends. The stack and queue are emptied and set to null, so this
        // controller cannot process messages again.
        this.stateStack.removeAllElements();
        this.stateStack = null;
        this.messageQueue.removeAllElements();
        this.messageQueue = null;
        this.screenManager = null;
        this.currentItem = null;
        
        System.gc();
    }
}
