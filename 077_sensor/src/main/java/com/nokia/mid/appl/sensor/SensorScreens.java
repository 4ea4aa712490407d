/*
 * Runs the application's screens from one numeric state in screenState. createScreen builds the
 * displayable for a state, commandAction hands each LCDUI command to a single worker thread, and
 * onCommand dispatches it by state. handleEvent receives event codes from the transfer layer and
 * either updates screens at once or appends six-slot records to recordQueue, which the worker
 * drains in onCommandAsync. askQuestion and askChoice save the current state, command and screen
 * and switch to state 16; the answer comes back through onCommand, which sets choiceIndex and
 * editMode and replays the saved command. All of this state lives in static fields shared by the
 * event thread, the worker and the event callbacks.
 */
package com.nokia.mid.appl.sensor;

import com.nokia.mid.appl.sensor.bluetooth.BluetoothDataTransfer;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothPeer;
import com.nokia.mid.appl.sensor.bluetooth.BluetoothSearch;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.ItemHost;
import com.nokia.mid.appl.sensor.customui.ItemListCanvas;
import com.nokia.mid.appl.sensor.customui.ListCustomItem;
import com.nokia.mid.appl.sensor.customui.MenuForm;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.customui.VideoPreviewCanvas;
import com.nokia.mid.appl.sensor.util.AlertScreen;
import com.nokia.mid.appl.sensor.util.FileBrowser;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.SensorUtils;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.DiaryXmlHandler;
import com.nokia.mid.appl.sensor.xml.FolioCodec;
import com.nokia.mid.appl.sensor.xml.MessageListDocHandler;
import com.nokia.mid.appl.sensor.xml.MessageXmlHandler;
import com.nokia.mid.appl.sensor.xml.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SensorScreens implements Runnable, CommandListener, PlayerListener {

    /**
     * Icons loaded by initResources from "/0.png" upward. The array has 29 slots, but only indexes
     * 0 to 27 are filled, so the last slot stays null; any image that failed to load is also null.
     * The help text screen appends several of them by fixed position.
     */
    public static Image images[];
    /**
     * Notification sound player. initResources leaves it closed after probing, and playerUpdate
     * closes it at end of media, so startPlayer rebuilds it from "/sound1.amr" whenever it finds
     * the CLOSED state.
     */
    public static Player player;
    /**
     * Wraps the Display, and every alert, wait message and screen switch goes through it.
     * onCommandAsync and askQuestion compare the current displayable with this object to detect
     * that its own wait screen is showing.
     */
    public static AlertScreen screens;
    /**
     * Folio page to reopen. It is reset to 1 when a folio view is left by stopScanCommand, and set
     * to the canvas page index before the own folio view is rebuilt after Back.
     */
    public static int pendingIndex = 1;

    /** Represents the state of the program */
    protected static int screenState;

    /**
     * Holds screenState while a question or choice list is open. askQuestion and askChoice store
     * it before switching to state 16, and the answer handling in onCommand restores it before
     * replaying returnCommand. askChoice reads it before overwriting it: a value of 24 selects
     * alert kind 5. State values used in this class: 0 main menu, 2 search running, 3 found
     * devices, 4 collection, 5 message box, 7 preferences, 11/12/14 folio views, 15 message view,
     * 16 open question, 19/20 help, 21/22 name search, 23/24 folio naming.
     */
    protected static int savedState;

    /**
     * Tells the message view how it was reached: 0 a diary cell opened by viewMessage, 1 a message
     * started by composeMessage, 6 a stored message opened from the message box, 7 a new message
     * from a list entry, 8 a new message to a stored message's sender. sendReply sets 9 only
     * around its saveMessage call. createScreen treats any value other than 0 and 6 as a new
     * draft.
     */
    protected static int listMode;

    /** Indicates the name of the item operated upon */
    protected static String selectedName;

    /**
     * Key paired with selectedName. Both are set before a question or new-message screen that
     * needs them later. onCommandAsync clears them after every handled record except code 19,
     * because the answer to that question still reads them.
     */
    protected static String selectedKey;

    /** Set while a question answered by the user is being processed */
    public static boolean editMode;

    /** Indicates the choice which was made */
    protected static byte choiceIndex;
    /**
     * Kind of the open question, read by onCommand when the answer arrives. 0 is yes/no where only
     * yes replays. 1 is yes/no where both answers replay, with choiceIndex 1 or 0. 2 is a choice
     * list. 3 is an answer forwarded to the Bluetooth socket. 4 is a subscription request from
     * another device. 5 is a choice list opened during folio naming, when savedState is 24.
     * onCommand sets it to -1 after kind 4.
     */
    protected static byte alertKind;
    /**
     * The MIDlet. It supplies the Display in the constructor, and the quit command destroys it.
     */
    protected static Sensor midlet;
    /**
     * Stack of Integer values. List rows are pushed when a screen is entered and popped on the way
     * back to restore focus, and the message view peeks message indexes from it. popBackStack
     * yields -1 when it is empty, which createScreen reads as no focus.
     */
    protected static Vector backStack;

    /** Flag so that the main worker thread shuts down */
    protected static boolean stopped;
    /**
     * Thread running run(), the loop that executes all command handling and queued records.
     */
    protected static Thread worker;

    /** Records to be processed asynchronously */
    protected static Vector recordQueue;
    /**
     * Runs MonitorTask 3 s after start and then every 10 s; shutdown cancels it.
     */
    protected static Timer timer;
    /**
     * Time of the latest Bluetooth request. resetTimer sets it before searches and requests, and
     * getStartTime reads it.
     */
    protected static long startTime = 0L;
    /**
     * True while onCommand dispatches a command; isBusy exposes it to other code.
     */
    protected static boolean busy;
    /**
     * Folio owner name typed on the name screen (state 23). Null means the device's friendly name
     * is offered instead. It is cleared when naming is abandoned and on reset.
     */
    protected static String customName;
    /**
     * One-slot handoff from commandAction to the worker. A second command arriving before the
     * worker takes the first overwrites it. onCommand clears it when done.
     */
    public static Command pendingCommand;
    /**
     * Command replayed against previousScreen once a question is answered. saveFolio compares it
     * with stopScanCommand to decide whether to go back to the main menu, so callers that must
     * stay on the folio set it to null before saving.
     */
    public static Command returnCommand;
    /**
     * Records whether the open editor was started by renameItemCommand/okCommand or by
     * finishCommand. dismissEditor and closeEditor store to the diary unless it was finishCommand.
     */
    public static Command lastAction;
    /**
     * Displayable that issued pendingCommand; onCommand receives it together with that command.
     */
    private static Displayable currentScreen;
    /**
     * Screen shown before the current question or choice. Answers, cancels and several handleEvent
     * codes return to it.
     */
    private static Displayable previousScreen;
    /**
     * Set by commandAction and cleared by the worker before dispatch. A wake with it set runs a UI
     * command; any other wake processes at most one queued record.
     */
    private static boolean commandPending;
    // counters for keeping track of devices found and saved
    private int addedCount;
    /**
     * addedCount counts devices found and savedCount counts folios received during a search. Both
     * fill the two numbers of progress text 83. Event 0 resets both, and fetchFolios resets
     * savedCount.
     */
    private int savedCount;
    /**
     * initCommands creates each command once, and handlers recognize commands by identity. Two
     * commands with the same label therefore still reach different handlers. commandAction ignores
     * any command whose label is empty.
     */
    public static Command exitCommand;
    public static Command backCommand;
    public static Command selectCommand;
    public static Command quitCommand;
    public static Command dismissCommand;
    public static Command deleteCommand;
    public static Command detailCommand;
    public static Command renameCommand;
    public static Command clearCommand;
    public static Command saveCommand;
    public static Command moveUpCommand;
    public static Command resetCommand;
    public static Command moveDownCommand;
    public static Command importCommand;
    public static Command newCommand;
    public static Command discardCommand;
    public static Command memoryCommand;
    public static Command viewCommand;
    public static Command sendCommand;
    public static Command resumeCommand;
    public static Command removeItemCommand;
    public static Command clearItemsCommand;
    public static Command exportCommand;
    public static Command stopScanCommand;
    public static Command addItemCommand;
    public static Command editCommand;
    public static Command playCommand;
    public static Command searchCommand;
    public static Command frameCommand;
    public static Command selectAllCommand;
    public static Command doneCommand;
    public static Command deselectAllCommand;
    public static Command unlinkCommand;
    public static Command chooseAllCommand;
    public static Command removeFromCollectionCommand;
    public static Command renameItemCommand;
    public static Command okCommand;
    public static Command resendCommand;
    public static Command reconnectCommand;
    public static Command saveAsCommand;
    public static Command finishCommand;
    public static Command stopAllCommand;
    public static Command saveItemsCommand;
    public static Command helpCommand;
    public static Command optionsCommand;
    public static Command deleteRecordCommand;
    public static Command moveItemCommand;
    public static Command openCommand;
    public static Command alertPrimaryCommand;
    public static Command alertSecondaryCommand;
    public static Command unlistCommand;
    public static Command viewAllCommand;
    public static Command submitCommand;
    public static Command openFolderCommand;
    public static Command openFileCommand;
    public static Command cancelCommand;
    public static Command infoCommand;
    public static Command nextCommand;
    public static Command homeCommand;
    public static Command abortCommand;

    /**
     * Construction order matters. screens must exist before anything is shown, commands before any
     * screen, and recordQueue before the worker can read it. Each stored data set is loaded in its
     * own try, and a failed load empties that data and its folder, so startup continues with a
     * consistent empty set. The worker is started near the end, then the timer.
     */
    public SensorScreens(Sensor m) {
        midlet = m;
        screens = new AlertScreen(Display.getDisplay(midlet));
        FileUtils.initDirectories();
        initCommands();
        initResources();
        recordQueue = new Vector();

        try {
            // Message list index. On any error the list and its files in folder 0 are cleared
            // together.
            MessageListDocHandler.load();
        } catch (Exception e) {
            MessageListDocHandler.clear();
            FileUtils.clearDirectory(FileUtils.getFolderPath(0));
        }

        try {
            // Collection entries. A read or parse error clears them and empties folder 5.
            CollectionXmlHandler.loadCollections("collection.txt");
        } catch (Exception e) {
            CollectionXmlHandler.clearItems();
            FileUtils.clearDirectory(FileUtils.getFolderPath(5));
        }

        try {
            // Preferences go through the same loader from a second file; a failure keeps the
            // current settings.
            CollectionXmlHandler.loadCollections("preferences.txt");
        } catch (Exception e) {}

        CollectionXmlHandler.saveSnapshot();
        try {
            // Folder 4 holds the own folio. Its cells are read first to get the name passed to
            // setRemoteAddress. The vector is then emptied and refilled with the diary, so its
            // size gives the saved-entry count. On failure the folder is cleared and the frame
            // image copied back in.
            Vector v = new Vector();
            FolioCodec.loadFolio(FileUtils.getFolderPath(4), v);
            String durianName = FolioCodec.getDurianName(v);
            BluetoothDataTransfer.setRemoteAddress(durianName);
            // Emptied so the size read after loadDiary counts diary cells only.
            v.removeAllElements();
            DiaryXmlHandler.loadDiary(FileUtils.getFolderPath(4), v);
            DiaryXmlHandler.setSavedCount(v.size());
        } catch (Exception e) {
            FileUtils.clearDirectory(FileUtils.getFolderPath(4));
            FileUtils.copyFrameImage();
        }

        // Must be false before the worker starts, since run loops until it becomes true.
        stopped = false;
        worker = new Thread(this);
        worker.start();
        backStack = new Vector();

        setBusy(false);
        timer = new Timer();
        // MonitorTask receives this instance. Its first run is 3000 ms after start, then one every
        // 10000 ms.
        timer.schedule(new MonitorTask(this), 3000L, 10000L);
    }

    /**
     * Builds the displayable for state screen and returns it; it is shown only when activate is
     * true. screenState is set first, so the cases below and later handlers see the new state. d
     * is the parent the new screen returns to. index, when not -1, picks the entry to focus.
     * States 2 and 24 show their own screens, and state 24 returns null. When a folio or message
     * fails to load, the previous state is put back and null is returned.
     */
    public final Displayable createScreen(int screen, Displayable d,
            boolean activate, int index) {

        Displayable screenForm = null;
        // Kept so a failed folio or message load can restore the state that was active before.
        int oldScreen = getScreenState();
        setScreenState(screen);

        switch (screen) {

            // main screen
            case 0: {
                // Main menu rows. The first two rows exist only when a folio exists, so without
                // one the first row is the folio entry. onMenuCommand adds 2 to the selected row
                // to make up for this.
                Vector items = new Vector();
                Vector options = new Vector();
                String info;

                if (FolioCodec.hasFolio()) {

                    // While sharing runs (dataReceived), the sharing row shows the local friendly
                    // name; otherwise it shows fixed texts with another row id.
                    if (SensorSettings.dataReceived) {
                        options.addElement(Messages.get(178));
                        options.addElement(BluetoothDataTransfer.getLocalDevice().getFriendlyName());
                        items.addElement(new ListCustomItem(new MenuItem(0, 0, 0, options, 0)));
                    } else {
                        options.addElement(Messages.get(179));
                        options.addElement(Messages.get(180));
                        items.addElement(new ListCustomItem(new MenuItem(0, 0, 1, options, 0)));
                    }

                    // add visibility info
                    options = new Vector();

                    // While sharing, the second row reports BluetoothPeer.countConnected() through
                    // text 177; otherwise it shows text 176.
                    if (SensorSettings.dataReceived) {
                        info = Messages.format(177,
                                new String[]{String.valueOf(BluetoothPeer.countConnected())});
                        options.addElement(Messages.get(174));
                    } else {
                        options.addElement(Messages.get(175));
                        info = Messages.get(176);
                    }

                    options.addElement(info);
                    items.addElement(new ListCustomItem(new MenuItem(0, 0, 2, options, 0)));
                }

                // add durian info
                options = new Vector();
                // Modification text for folder 4. It is shown only when no diary entries are
                // saved; text 169 replaces it when it is null.
                String durianName = FolioCodec.getLastModifiedText(FileUtils.getFolderPath(4), 1);
                options.addElement(Messages.get(168));

                if (DiaryXmlHandler.getSavedTotal() > 0) {
                    info = Messages.format(170,
                            new String[]{Integer.toString(DiaryXmlHandler.getSavedTotal())});
                } else {
                    info = durianName == null ? Messages.get(169)
                            : Messages.format(234, new String[]{durianName});
                }

                options.addElement(info);
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 3, options, 0)));

                // add collection info
                options = new Vector();
                options.addElement(Messages.get(166));
                options.addElement(Messages.format(167,
                        new String[]{String.valueOf(CollectionXmlHandler.getItemCount())}));
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 4, options, 0)));

                // add messagebox info
                options = new Vector();
                int unread = MessageListDocHandler.getUnreadCount();
                options.addElement(Messages.get(163));

                // 25 is also the limit checked by the new-message commands and startMessage. At 25
                // or more the row shows text 134 instead of counts.
                if (MessageListDocHandler.getCount() >= 25) {
                    info = Messages.get(134);
                } else if (unread > 0) {
                    info = Messages.format(165, new String[]{String.valueOf(unread)});
                } else {
                    info = Messages.format(164,
                            new String[]{String.valueOf(MessageListDocHandler.getCount())});
                }

                options.addElement(info);
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 5, options, 0)));

                // add mode info
                options = new Vector();
                options.addElement(Messages.get(171));

                // Without btReady the row reads "219: 275"; otherwise it shows text 173 or 172,
                // depending on the connecting setting.
                if (!SensorSettings.btReady) {
                    info = Messages.get(219) + ": " + Messages.get(275);
                } else {
                    info = Messages.get(SensorSettings.connecting ? 173 : 172);
                }

                options.addElement(info);
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 6, options, 0)));

                MenuForm form = new MenuForm(null, 96, null, screen, 2, items);
                form.addCommand(quitCommand);
                form.addCommand(selectCommand);
                form.addCommand(optionsCommand);
                form.addCommand(moveItemCommand);
                form.addCommand(deleteRecordCommand);
                form.setCommandListener(this);
                screenForm = form;
                break;
            }

            // device search
            case 2: {
                // The search form is shown at once and stored as the last screen. handleEvent
                // event 1 appends found devices to it through getLastScreen. Text 83 starts with
                // both counters at 0.
                MenuForm form = new MenuForm(null, 213, null, screen, 3, null);
                AlertScreen.showDisplayable(form);
                AlertScreen.setLastScreen(form);
                form.setCommandListener(this);
                form.createAlert(true, 83,
                        new String[]{String.valueOf(0), String.valueOf(0)}, null);
                screenForm = form;
                break;
            }

            // collection
            case 4: {
                // Lists the same vector that getItem(index) reads, so a row index selects the
                // collection item directly.
                MenuForm form = new MenuForm(null, 185, null, screen, 3,
                        CollectionXmlHandler.getItems());
                form.setCommandListener(this);
                form.addCommand(backCommand);
                screenForm = form;
                break;
            }

            // message box
            case 5: {
                // Rows of this list are turned into message indexes with toMessageIndex wherever
                // handlers use them.
                MenuForm form = new MenuForm(null, 181, null, screen, 3,
                        MessageListDocHandler.getMessages(true));
                form.setCommandListener(this);
                form.addCommand(backCommand);
                screenForm = form;
                break;
            }

            // preferences
            case 7: {
                // Four rows whose order matches the state 7 handler. Row 0 opens 8 (sound), row 1
                // opens 9 (btReady), row 2 opens 10 (blocked devices) and row 3 opens 31
                // (subscribed devices). The first two rows show text 277 when the setting is on
                // and 275 when it is off.
                Vector items = new Vector();
                Vector options = new Vector();

                if (SensorSettings.connecting) {
                    options.addElement(Messages.get(281));
                    options.addElement(Messages.get(277));
                    items.addElement(new ListCustomItem(new MenuItem(0, 0, 11, options, 0)));
                } else {
                    options.addElement(Messages.get(281));
                    options.addElement(Messages.get(275));
                    items.addElement(new ListCustomItem(new MenuItem(0, 0, 12, options, 0)));
                }

                options = new Vector();
                if (SensorSettings.btReady) {
                    options.addElement(Messages.get(210));
                    options.addElement(Messages.get(277));
                    items.addElement(new ListCustomItem(new MenuItem(0, 0, 13, options, 0)));
                } else {
                    options.addElement(Messages.get(210));
                    options.addElement(Messages.get(275));
                    items.addElement(new ListCustomItem(new MenuItem(0, 0, 14, options, 0)));
                }

                // The third row counts buddies with FLAG_LOCKED, and the fourth counts those with
                // FLAG_EXPANDED.
                options = new Vector();
                options.addElement(Messages.get(209));
                options.addElement(Messages.format(160, new String[]{
                        String.valueOf(CollectionXmlHandler.countBuddiesWithFlag(MenuItem.FLAG_LOCKED))}));
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 15, options, 0)));

                options = new Vector();
                options.addElement(Messages.get(162));
                options.addElement(Messages.format(161, new String[]{
                        Integer.toString(CollectionXmlHandler.countBuddiesWithFlag(MenuItem.FLAG_EXPANDED))}));
                items.addElement(new ListCustomItem(new MenuItem(0, 0, 0, options, 0)));

                MenuForm form = new MenuForm(null, 211, null, screen, 2, items);
                form.setCommandListener(this);
                form.addCommand(backCommand);
                form.addCommand(selectCommand);
                screenForm = form;
                break;
            }

            // Row 0 (277) means on and row 1 (275) means off. The state 8 handler reads the
            // selected index the same way, and the caller preselects the current value.
            case 8: {
                List subMenu = new List(Messages.get(281), Choice.IMPLICIT);
                subMenu.append(Messages.get(277), null);
                subMenu.append(Messages.get(275), null);
                subMenu.setCommandListener(this);
                subMenu.addCommand(backCommand);
                subMenu.setSelectCommand(selectCommand);
                screenForm = subMenu;
                break;
            }

            // The same two rows, for btReady; the state 9 handler reads them.
            case 9: {
                List subMenu = new List(Messages.get(219), Choice.IMPLICIT);
                subMenu.append(Messages.get(277), null);
                subMenu.append(Messages.get(275), null);
                subMenu.setCommandListener(this);
                subMenu.addCommand(backCommand);
                subMenu.setSelectCommand(selectCommand);
                screenForm = subMenu;
                break;
            }

            // blocked devices
            case 10: {
                // The select-all command is added only when the list has entries, because its
                // handler reads the selected element.
                Vector requestedItems = CollectionXmlHandler.getBuddiesWithFlag((StringBuffer) null,
                        MenuItem.FLAG_LOCKED);
                MenuForm form = new MenuForm(null, 97, null, screen, 3, requestedItems);
                form.setCommandListener(this);
                form.addCommand(backCommand);
                if (requestedItems.size() > 0) {
                    form.addCommand(selectAllCommand);
                }
                screenForm = form;
                break;
            }

            // folio views
            case 11:
            case 12:
            case 14:
            case 29:
                try {
                    Vector v = new Vector();
                    String folioDirName = null;
                    MenuItem selectedItem = null;

                    // The state already equals screen here. 11 and 29 open the own folio in folder
                    // 4, and 29 is changed to 11. 12 opens the collection entry whose row is on
                    // top of backStack. 14 opens the found device at that row, reading temp folder
                    // 12 when its owner is in the collection and folder 11 otherwise.
                    if (screenState != 11 && screenState != 29) {
                        if (screenState == 12) {
                            selectedItem = CollectionXmlHandler.getItem(peekBackStack());
                            String owner = CollectionXmlHandler.getListValue(selectedItem, 4);
                            folioDirName = FileUtils.getTempPath(12, owner);
                        } else if (screenState == 14) {
                            selectedItem = CollectionXmlHandler.getSecondaryItem(peekBackStack());
                            String owner = CollectionXmlHandler.getListValue(selectedItem, 4);
                            int folder = CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), owner) == null
                                    ? 11 : 12;
                            folioDirName = FileUtils.getTempPath(folder, owner);
                        }
                    } else {
                        if (screenState == 29) {
                            setScreenState(11);
                        }
                        folioDirName = FileUtils.getFolderPath(4);
                    }

                    // Folio cells and diary cells share one vector, and cellCount marks where the
                    // diary starts. If the diary adds nothing, one empty diary cell from
                    // createCell is appended. For example, 5 folio cells and no diary give size 5
                    // == cellCount, so a sixth cell is added.
                    FolioCodec.loadFolio(folioDirName, v);
                    int cellCount = v.size();
                    DiaryXmlHandler.loadDiary(folioDirName, v);

                    if (v.size() == cellCount) {
                        v.addElement(DiaryXmlHandler.createCell(v));
                    }

                    // The title depends on the state. All variants open as view type 2, with the
                    // folio folder as base.
                    ItemListCanvas canvas;
                    if (screenState == 11) {
                        canvas = new ItemListCanvas(Messages.get(146), this, screenState, d, v, 2,
                                folioDirName, false);
                    } else if (screenState == 14) {
                        canvas = new ItemListCanvas(Messages.get(213), this, screenState, d, v, 2,
                                folioDirName, false);
                    } else if (screenState == 12) {
                        canvas = new ItemListCanvas(Messages.get(185), this, screenState, d, v, 2,
                                folioDirName, false);
                    } else {
                        canvas = new ItemListCanvas(Messages.get(146), this, screenState, d, v, 2,
                                folioDirName, false);
                    }

                    // selectedItem is null for the own folio and the list entry for the other
                    // views.
                    canvas.rebuildCommands(selectedItem);
                    canvas.setCommandListener(this);
                    screenForm = canvas;
                } catch (Exception e) {
                    // Any load error shows warning 58 over d and restores the old state, and
                    // screenForm stays null.
                    screens.showWarning(Messages.get(58), d);
                    screenState = oldScreen;
                }
                break;

            // message view
            case 15: {
                Vector v = new Vector();
                try {
                    char kind;
                    String key;
                    ItemListCanvas canvas;

                    // Values other than 0 and 6 create a new draft. An entry is put with index -1,
                    // status 'R' and kind 'D', and its content receives default entries for its
                    // folder. The message count read before put is pushed on backStack;
                    // saveMessage, sendReply and the leave handler later peek or pop it as this
                    // message's index.
                    if (listMode != 0 && listMode != 6) {
                        key = selectedKey;
                        String name = selectedName;
                        kind = 'D';
                        int count = MessageListDocHandler.getCount();
                        MenuItem message = MessageListDocHandler.put(-1, "", name, "", key,
                                SensorUtils.getCurrentTimestamp(), 'R', 'D');
                        String folder = MessageListDocHandler.getFolder((ItemDataSource) message);
                        Vector content = MessageXmlHandler.addDefaultEntries((Vector) null, folder,
                                BluetoothDataTransfer.localAddress, name);
                        pushBackStack(count);
                        canvas = new ItemListCanvas(Messages.get(218), this, screenState, d, content, 3,
                                folder, true);
                        // Marked as changed, so leaving asks to save and saveMessage writes it.
                        canvas.dirty = true;
                    } else {
                        // For an existing message the caller has already pushed its index. The
                        // sender name is appended to the type 4 item, and the title numbers
                        // messages from 1: index 0 of 3 messages gives "1" and "3". The canvas is
                        // editable only for kind 'D'.
                        int messageIndex = peekBackStack();
                        MenuItem message = MessageListDocHandler.getMessage(messageIndex);
                        kind = MessageListDocHandler.getKind(message);
                        key = MessageListDocHandler.getField(message, 3);
                        String name = MessageListDocHandler.getField(message, 0);
                        MessageXmlHandler.loadMessage(message, v);
                        MenuItem sender = MessageXmlHandler.findItem(v, 4);
                        sender.options.addElement(name);
                        String title = Messages.format(184, new String[]{
                                "" + (messageIndex + 1),
                                "" + MessageListDocHandler.getCount()});
                        canvas = new ItemListCanvas(title, this, screenState, d, v, 3,
                                MessageListDocHandler.getFolder((ItemDataSource) message), kind == 'D');
                    }

                    // Commands depend on the message kind, on whether the sender key is blocked,
                    // and on listMode.
                    canvas.updateCommands(kind, CollectionXmlHandler.isBlocked(key), listMode);
                    canvas.setCommandListener(this);
                    screenForm = canvas;
                } catch (Exception e) {
                    // Removes the index pushed for this view, so backStack matches the screens
                    // still open.
                    popBackStack();
                    screens.showInfo(Messages.get(70), d);
                    screenState = oldScreen;
                }
                break;
            }

            // The same on/off list as state 8, reached from the main menu's options command; its
            // handler returns to the main menu.
            case 18: {
                List subMenu = new List(Messages.get(281), Choice.IMPLICIT);
                subMenu.append(Messages.get(277), null);
                subMenu.append(Messages.get(275), null);
                subMenu.setCommandListener(this);
                subMenu.addCommand(backCommand);
                subMenu.setSelectCommand(selectCommand);
                screenForm = subMenu;
                break;
            }

            // help topics
            case 19: {
                // Seven topics. The selected row is passed as index to state 20, which chooses the
                // text by it.
                List subMenu = new List(Messages.get(142), Choice.IMPLICIT);
                subMenu.append(Messages.get(135), null);
                subMenu.append(Messages.get(138), null);
                subMenu.append(Messages.get(140), null);
                subMenu.append(Messages.get(139), null);
                subMenu.append(Messages.get(137), null);
                subMenu.append(Messages.get(136), null);
                subMenu.append(Messages.get(141), null);
                subMenu.setCommandListener(this);
                subMenu.addCommand(backCommand);
                subMenu.setSelectCommand(selectCommand);
                screenForm = subMenu;
                break;
            }

            // help text
            case 20: {
                Form form = null;
                // index chooses the topic. Topics 4 to 6 mix text with icons taken from images by
                // fixed position.
                switch (index) {
                    case 0:
                        form = new Form(Messages.get(143));
                        form.append(Messages.get(0));
                        break;
                    case 1:
                        form = new Form(Messages.get(148));
                        form.append(Messages.get(6));
                        break;
                    case 2:
                        form = new Form(Messages.get(147));
                        form.append(Messages.get(9));
                        break;
                    case 3:
                        form = new Form(Messages.get(146));
                        form.append(Messages.get(7));
                        break;
                    case 4:
                        form = new Form(Messages.get(145));
                        form.append(Messages.get(5));
                        form.append("\r\n");
                        form.append("\r\n");
                        form.append(Messages.get(4));
                        form.append(images[24]);
                        form.append("\r\n");
                        form.append(Messages.get(8));
                        form.append(images[21]);
                        form.append("\r\n");
                        form.append(Messages.get(13));
                        form.append(images[23]);
                        break;
                    case 5:
                        form = new Form(Messages.get(144));
                        form.append(Messages.get(2));
                        form.append("\r\n");
                        form.append("\r\n");
                        form.append(Messages.get(3));
                        form.append(images[20]);
                        form.append("\r\n");
                        form.append(Messages.get(1));
                        form.append(images[22]);
                        break;
                    case 6:
                        form = new Form(Messages.get(149));
                        form.append(Messages.get(10));
                        form.append("\r\n");
                        form.append("\r\n");
                        form.append(Messages.get(11));
                        form.append(images[16]);
                        form.append("\r\n");
                        form.append(Messages.get(12));
                        break;
                    default:
                        break;
                }
                form.setCommandListener(this);
                form.addCommand(backCommand);
                screenForm = form;
                break;
            }

            // search by name
            case 21:
            case 22: {
                // Holds up to 20 characters. On submit, the handler searches the list stored with
                // AlertScreen.setLastScreen before this box opened.
                TextBox box = new TextBox(Messages.get(251), "", 20, TextField.ANY);
                box.setCommandListener(this);
                box.addCommand(backCommand);
                box.addCommand(submitCommand);
                screenForm = box;
                break;
            }

            // virtual folio name
            case 23: {
                // A TextBox rejects initial text longer than its maximum size, so the friendly
                // name is cut to 20 characters first.
                String owner = BluetoothDataTransfer.getLocalDevice().getFriendlyName();

                if (owner.length() > 20) {
                    owner = owner.substring(0, 20);
                }

                TextBox virtualFolioName;

                if (customName != null) {
                    virtualFolioName = new TextBox(Messages.get(250), customName, 20, TextField.ANY);
                } else {
                    virtualFolioName = new TextBox(Messages.get(250), owner, 20, TextField.ANY);
                }

                virtualFolioName.setCommandListener(this);
                virtualFolioName.addCommand(backCommand);
                virtualFolioName.addCommand(submitCommand);
                screenForm = virtualFolioName;
                break;
            }

            case 24: {
                // The add-options list (text 112, plus 113 when capture works) is not shown here.
                // It is passed to askQuestion as the screen to return to, so the answer is
                // replayed with this list as its screen. screenForm stays null for this state.
                List list = new List(Messages.get(114), Choice.IMPLICIT);
                list.append(Messages.get(112), null);
                if (SensorSettings.captureSupported) {
                    list.append(Messages.get(113), null);
                }

                list.setCommandListener(this);
                list.addCommand(backCommand);
                list.addCommand(submitCommand);
                askQuestion(Messages.get(225), Messages.get(269), (byte) 1, Messages.get(43),
                        pendingCommand, list);
                break;
            }

            // subscribed devices
            case 31: {
                // Lists buddies with FLAG_EXPANDED. The choose-all command is added only when
                // there is an entry to act on.
                Vector requestedItems = CollectionXmlHandler.getBuddiesWithFlag((StringBuffer) null,
                        MenuItem.FLAG_EXPANDED);
                MenuForm form = new MenuForm(null, 98, null, screen, 2, requestedItems);
                form.setCommandListener(this);
                form.addCommand(backCommand);
                if (requestedItems.size() > 0) {
                    form.addCommand(chooseAllCommand);
                }
                screenForm = form;
                break;
            }

            default:
                break;
        }

        // Lists use setSelectedIndex, while canvases and menu forms use focusItem. -1 leaves the
        // default focus.
        if (index > -1) {
            if (screenForm instanceof List) {
                ((List) screenForm).setSelectedIndex(index, true);
            } else if ((screenForm instanceof ItemListCanvas) || (screenForm instanceof MenuForm)) {
                ((ItemHost) screenForm).focusItem(index);
            }
        }

        // Callers that pass false show the result themselves, usually as the return screen of a
        // confirmation or info alert.
        if (activate) {
            AlertScreen.showDisplayable(screenForm);
        }
        return screenForm;
    }

    /**
     * Called on the LCDUI event thread. It only records the command and wakes the worker, since
     * handlers block in connectPeers, sleep and poll.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getLabel().length() == 0) {
            return;
        }

        // Exit cancels and stops the transfer manager here instead of queuing, so it takes effect
        // even while the worker is blocked on a transfer.
        if (c == exitCommand) {
            cancelTransfer(true);
            return;
        }

        // Commands on a host whose isChanged is true are dropped. Handlers call clearChanged when
        // their long operation ends.
        if (d instanceof ItemHost && ((ItemHost) d).isChanged()) {
            return;
        }

        pendingCommand = c;
        currentScreen = d;
        commandPending = true;
        wakeWorker();
    }

    public final void run() {
        // On a device with the sensor, startup checks whether the serial-port URL is among the
        // push connections. If it is, sharing starts after a short wait; when notifyOnChange is
        // off, text 120 is shown instead.
        if (SensorSettings.sensorAvailable) {
            boolean pushed = false;
            String[] conn;

            // application started by an incoming connection
            if ((conn = PushRegistry.listConnections(false)) != null && conn.length > 0) {

                for (int m = 0; m < conn.length; m++) {
                    if (conn[m].equals(SensorSettings.sppUrl)) {
                        pushed = true;
                        break;
                    }
                }

                if (pushed) {
                    // Wait message 77 stays up for 2 seconds before the BluetoothSearch is created
                    // and stored as Sensor.btSocket.
                    if (!SensorSettings.notifyOnChange) {
                        screens.showTextAlert(Messages.get(120));
                    } else {
                        screens.showMessage(77);

                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {}

                        Sensor.btSocket = new BluetoothSearch(this);
                    }
                }
            }

            // listConnections(true) returns only connections that have input pending.
            String[] conns = PushRegistry.listConnections(true);

            for (int m = 0; m < conns.length; m++) {
                conns[m].equals(SensorSettings.sppUrl);
            }
        }

        // main worker loop to process commands
        while (!stopped) {

            // The worker sleeps until wakeWorker notifies, unless a UI command is already pending.
            // A wake with commandPending set runs the UI command; any other wake processes one
            // queued record. stopped is only checked after a wake, which is why shutdown also
            // notifies.
            synchronized (this) {
                try {
                    if (!commandPending) {
                        this.wait();
                    }
                } catch (InterruptedException ex) {}
            }

            // The flag is cleared before dispatch, so a command that arrives during onCommand is
            // picked up on the next pass.
            if (commandPending) {
                commandPending = false;
                onCommand(pendingCommand, currentScreen);
                continue;
            }
            // Reached on every wake without a pending command. With an empty queue, onCommandAsync
            // does nothing.
            onCommandAsync();
        }
    }

    /**
     * Every wait in this class uses this object's monitor: the worker loop, connectPeers and the
     * search start in onMenuCommand. notify wakes only one waiting thread.
     */
    public final synchronized void wakeWorker() {
        this.notify();
    }

    /**
     * Takes at most one record per call, preferring type 5 over type 4. The record is removed
     * before handling, so it is never processed twice. Type 3 records are taken only on the code
     * 26 path. Nothing runs while screenState is 26. After handling a code above 0, selectedName
     * and selectedKey are cleared unless the code was 19.
     */
    private synchronized void onCommandAsync() {
        if (getScreenState() == 26) {
            return;
        }

        int recordIndex = findRecordByType((byte) 5);
        int resultCode = -1;
        String title = "";
        String name = "";
        String key = "";
        MenuItem item = null;
        Displayable previousDisplayable = null;

        if (recordIndex == -1) {
            // Used only when no type 5 record is queued.
            recordIndex = findRecordByType((byte) 4);
        }

        if (recordIndex > -1) {
            resultCode = getRecordCode(recordIndex);
            title = getRecordTitle(recordIndex);
            name = getRecordDetail(recordIndex);
            key = getRecordSubtitle(recordIndex);
            item = getRecordObject(recordIndex);
            removeRecord(recordIndex);
        }

        // Code 26 stops a client or server whose transfer has been busy without activity for a
        // minute. Then, if no alert, wait screen or question is showing, the oldest type 3 record
        // is taken and handled in the switch instead.
        if (resultCode == 26) {
            if (Sensor.btManager != null && Sensor.btManager.isTimedOut()) {
                Sensor.btManager.stop();
            }

            if (Sensor.btSocket != null && Sensor.btSocket.isTimedOut()) {
                Sensor.btSocket.stop();
            }

            int questionIndex = findRecordByType((byte) 3);

            // previousDisplayable is set only on the code 26 path. Elsewhere it stays null, so
            // cases 9, 11 and 23 rebuild the main menu with no focus.
            if ((previousDisplayable = AlertScreen.getCurrent()) instanceof Alert
                    || previousDisplayable == screens) {
                return;
            }

            // State 16 means a question is already open. Asking another would overwrite
            // savedState, returnCommand and previousScreen.
            if (screenState == 16) {
                return;
            }

            // Nothing to show when no type 3 record waits.
            if (questionIndex <= -1) {
                return;
            }

            resultCode = getRecordCode(questionIndex);
            title = getRecordTitle(questionIndex);
            name = getRecordDetail(questionIndex);
            key = getRecordSubtitle(questionIndex);
            item = getRecordObject(questionIndex);
            removeRecord(questionIndex);
        }

        if (resultCode > 0) {
            switch (resultCode) {
                case 9: {
                    // In the main menu the menu is rebuilt so its counts change, keeping the
                    // focused row when known. In the message box the list is reloaded in place and
                    // the focus reapplied.
                    String message = Messages.format(69, new String[]{name});
                    if (screenState == 0) {
                        int selected = -1;
                        if (previousDisplayable instanceof ItemHost) {
                            selected = ((ItemHost) previousDisplayable).getSelectedIndex();
                        }
                        screens.showInfo(message, createScreen(0, null, false, selected));
                        break;
                    }
                    if (screenState == 15) {
                        screens.showInfo(message, null);
                        break;
                    }
                    if (screenState == 5) {
                        if (previousDisplayable instanceof MenuForm) {
                            MenuForm menu = (MenuForm) previousDisplayable;
                            menu.setItems(MessageListDocHandler.getMessages(true));
                            if (menu.size() > 0) {
                                menu.setSelectedIndex(menu.getSelectedIndex());
                            }
                        }
                        screens.showInfo(message, null);
                        break;
                    }
                    screens.showInfo(message, null);
                    break;
                }

                // message deleted
                case 10: {
                    try {
                        // Marks the current message 'X','O'. Errors, such as an empty backStack,
                        // are ignored.
                        MessageListDocHandler.setStatusAt(peekBackStack(), 'X', 'O');
                    } catch (Exception e) {}

                    // Walks back from the message canvas that was last shown, popping one
                    // backStack entry for each screen closed. If its parent is itself a message
                    // view, two levels are popped and the message box reloaded. From the message
                    // box only one level is popped. Confirmation 66 is shown over the screen
                    // reached.
                    ItemListCanvas c = (ItemListCanvas) AlertScreen.getLastScreen();
                    c.clearChanged();
                    ItemHost items = (ItemHost) c.getParentDisplay();

                    if (items instanceof MenuForm) {
                        setScreenState(items.getType());
                    }

                    listMode = 6;

                    if (screenState == 15) {
                        if (items.getType() == 15) {
                            popBackStack();
                            MenuForm menu = (MenuForm) items.getParentDisplay();
                            popBackStack();
                            setScreenState(menu.getType());
                            menu.setItems(MessageListDocHandler.getMessages(true));
                            if (menu.size() > 0) {
                                menu.setSelectedIndex(menu.getSelectedIndex());
                            }
                            screens.showConfirmation(Messages.get(66), menu);
                            break;
                        }
                        setScreenState(items.getType());
                        popBackStack();
                        screens.showConfirmation(Messages.get(66), (Displayable) items);
                        break;
                    }

                    if (screenState == 5) {
                        MenuForm menu = (MenuForm) items;
                        menu.setItems(MessageListDocHandler.getMessages(true));
                        popBackStack();
                        setScreenState(menu.getType());
                        if (menu.size() > 0) {
                            menu.setSelectedIndex(menu.getSelectedIndex());
                        }
                        screens.showConfirmation(Messages.get(66), menu);
                        break;
                    }

                    popBackStack();
                    setScreenState(items.getType());
                    screens.showConfirmation(Messages.get(66), c.getParentDisplay());
                    break;
                }

                case 11: {
                    // Text 57 names the device. In the main menu the menu is rebuilt with the
                    // focus kept; elsewhere a plain text alert is shown.
                    String message = Messages.format(57, new String[]{name});
                    if (screenState == 0) {
                        int selected = -1;
                        if (previousDisplayable instanceof ItemHost) {
                            selected = ((ItemHost) previousDisplayable).getSelectedIndex();
                        }
                        screens.showInfo(message, createScreen(0, null, false, selected));
                        break;
                    }
                    screens.showTextAlert(message);
                    break;
                }

                case 16:
                    // editMode is cleared first, so the answer starts from a clean flag. The kind
                    // 3 question shows text 99, and onCommand passes its answer to the socket. The
                    // sound plays at the same time.
                    editMode = false;
                    askQuestion(Messages.get(220), Messages.get(222), (byte) 3,
                            Messages.format(99, new String[]{name}), null, AlertScreen.getCurrent());
                    startPlayer();
                    break;

                case 19:
                    // screenState is set back to savedState before askQuestion stores it again, so
                    // the kind 4 answer returns to the state saved by the earlier question.
                    // selectedName and selectedKey keep the requesting device for the answer.
                    setScreenState(savedState);
                    askQuestion(Messages.get(282), Messages.get(274), (byte) 4,
                            Messages.format(36, new String[]{name}), returnCommand, previousScreen);
                    selectedName = name;
                    selectedKey = key;
                    break;

                case 21:
                    // Falls through to code 28, so the text is shown after the sound starts.
                    startPlayer();
                case 28:
                    screens.showTextAlert(title);
                    break;

                case 22: {
                    // Shows confirmation 59. In the own folio it returns to the folio canvas,
                    // skipping a message view (view type 3) in between. In the collection it pops
                    // the entry pushed for the closed view.
                    ItemListCanvas c = (ItemListCanvas) AlertScreen.getLastScreen();
                    c.clearChanged();
                    if (screenState == 11) {
                        ItemHost items = (ItemHost) c.getParentDisplay();
                        if (((ItemListCanvas) items).getViewType() == 3) {
                            items = (ItemHost) items.getParentDisplay();
                        }
                        screens.showConfirmation(Messages.format(59, new String[]{name}),
                                (Displayable) items);
                        break;
                    }
                    if (screenState == 4) {
                        popBackStack();
                    }
                    screens.showConfirmation(Messages.format(59, new String[]{name}), c.getParentDisplay());
                    break;
                }

                case 23: {
                    String message = Messages.format(60, new String[]{name});
                    // The saved-entry counter goes up once for each such record, whatever screen
                    // is open.
                    DiaryXmlHandler.setSavedCount(DiaryXmlHandler.getSavedCount() + 1);
                    if (screenState == 0) {
                        int selected = -1;
                        if (previousDisplayable instanceof ItemHost) {
                            selected = ((ItemHost) previousDisplayable).getSelectedIndex();
                        }
                        screens.showInfo(message, createScreen(0, null, false, selected));
                        break;
                    }
                    if (screenState == 11) {
                        ItemListCanvas c = null;

                        // The canvas is the current display, or the last screen when a TextBox is
                        // on top.
                        if (previousDisplayable instanceof ItemListCanvas) {
                            c = (ItemListCanvas) previousDisplayable;
                        } else if (previousDisplayable instanceof TextBox) {
                            c = (ItemListCanvas) AlertScreen.getLastScreen();
                        }

                        if (c != null && c instanceof ItemListCanvas) {
                            // walk up to the folio view
                            for (; c instanceof ItemListCanvas && c.getViewType() != 2;
                                    c = (ItemListCanvas) c.getParentDisplay()) {}

                            // The received item is added only once. removeCell runs on the folio
                            // before the add, and the list is refreshed afterwards.
                            if (!c.containsItem(item)) {
                                DiaryXmlHandler.removeCell(c);
                                c.addItem(item, -1);
                                c.refreshItems();
                            }
                        }
                        screens.showInfo(message, null);
                        break;
                    }
                    screens.showInfo(message, null);
                    break;
                }

                case 24:
                    screens.showTextAlert(title);
                    break;

                case 25:
                    // Outside the search states, if neither the manager nor the socket accepts
                    // tryCancel(-1), a general search starts through connectPeers with no keys.
                    // Errors are ignored.
                    if (screenState != 2 && screenState != 3) {
                        try {
                            if (!Sensor.btManager.tryCancel(-1) && !Sensor.btSocket.tryCancel(-1)) {
                                connectPeers(null, false, false, false);
                            }
                        } catch (Exception e) {}
                    }
                    break;

                default:
                    break;
            }

            // Code 19 keeps the device identity for the kind 4 answer handled in onCommand.
            if (resultCode != 19) {
                selectedName = null;
                selectedKey = null;
            }
        }
    }

    /**
     * Works in two stages. While a question is open (state 16), the answer becomes choiceIndex and
     * editMode, screenState is restored, and the saved command and screen replace c and d. The
     * command is then dispatched by screenState. Confirmable actions therefore pass through their
     * handler twice: first with editMode false to ask, then replayed with editMode true to act.
     */
    private void onCommand(Command c, Displayable d) {
        if (screenState == 16) {
            editMode = true;

            if (alertKind == 3) {
                // The primary command sends 2 and anything else sends 1. screenState stays 16
                // here; handleEvent events 14 and 33 restore it later.
                int answer = c == alertPrimaryCommand ? 2 : 1;
                Sensor.btSocket.answer(answer);
                return;
            }

            // Subscription request from another device. Yes turns btReady on and saves
            // preferences. Either answer records the device as a buddy with "1" in the sixth field
            // and "1" or "0" in the seventh. The found-device entry gets FLAG_CHECKED with either
            // answer.
            if (alertKind == 4) {
                editMode = true;
                alertKind = -1;
                boolean wasEnabled = SensorSettings.btReady;
                String message;
                String notify;

                if (c == alertPrimaryCommand) {
                    SensorSettings.btReady = true;
                    try {
                        CollectionXmlHandler.saveCollections("preferences.txt");
                    } catch (Exception e) {}
                    message = Messages.format(35, new String[]{selectedName});
                    notify = "1";
                } else {
                    message = Messages.format(34, new String[]{selectedName});
                    notify = "0";
                }

                screens.showConfirmation(message, previousScreen);
                // The extra confirmation 86 appears only when this answer switched btReady on.
                if (!wasEnabled && SensorSettings.btReady) {
                    screens.showConfirmation(Messages.get(86), previousScreen);
                }

                CollectionXmlHandler.addOrUpdateBuddy(selectedName, selectedKey, null, null, null, "1", notify, null);
                MenuItem device;
                if ((device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        selectedKey)) != null) {
                    device.setFlag(true, MenuItem.FLAG_CHECKED);
                }

                try {
                    CollectionXmlHandler.saveCollections("collection.txt");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Restores savedState and points pendingCommand and currentScreen back at the
                // saved command and screen.
                pendingCommand = returnCommand;
                currentScreen = previousScreen;
                setScreenState(savedState);
                return;
            }

            if (alertKind == 2 && c != backCommand) {
                // Choice list: the selected row becomes choiceIndex and the saved command is
                // replayed on the saved screen.
                choiceIndex = (byte) ((List) d).getSelectedIndex();
                setScreenState(savedState);
                c = returnCommand;
                d = previousScreen;
            } else if (alertKind != 5 || c == backCommand) {
                // Back on a kind 5 list reopens the name box (state 23) without replaying
                // anything.
                if (alertKind == 5 && c == backCommand) {
                    createScreen(23, null, true, 0);
                } else {
                    // Only yes, or no on a kind 1 question, counts as an answer. Anything else (no
                    // on kind 0, Back on a list) shows previousScreen again and restores the state
                    // without replay. An answer sets choiceIndex to 1 for yes and 0 for no; for
                    // example, no on kind 1 replays with choiceIndex 0.
                    if (c != alertPrimaryCommand && (c != alertSecondaryCommand || alertKind != 1)) {
                        AlertScreen.showDisplayable(previousScreen);
                        setScreenState(savedState);
                        pendingCommand = returnCommand;
                        currentScreen = previousScreen;
                        return;
                    }
                    choiceIndex = c == alertPrimaryCommand ? (byte) 1 : (byte) 0;
                    setScreenState(savedState);
                    c = returnCommand;
                    d = previousScreen;
                }
            } else {
                // Selection on a kind 5 list forces state 24 and clears editMode. The state 24
                // handler then sees returnCommand, e.g. moveUpCommand, as a fresh command, and
                // that handler sets editMode itself.
                choiceIndex = (byte) ((List) d).getSelectedIndex();
                setScreenState(24);
                c = returnCommand;
                d = previousScreen;
                editMode = false;
            }
        } else {
            // Any command outside a question clears editMode, so handlers take their asking
            // branch.
            editMode = false;
        }

        // busy covers the dispatch. The early returns above never set it, so they need not clear
        // it.
        setBusy(true);

        switch (screenState) {
            case 0:
                onMenuCommand(c, d);
                break;

            case 2:
                // Any command while a search runs cancels the transfer.
                cancelTransfer(true);
                break;

            // device list and collection
            case 3:
            case 4:
                if (c == openCommand) {
                    refreshFolios(c, d);
                } else if (c == openFileCommand) {
                    String[] entry = getSelectedEntry(d);
                    try {
                        MenuItem device;
                        if (screenState == 3
                                && (device = (MenuItem) CollectionXmlHandler.findItemIn(
                                CollectionXmlHandler.getSecondaryItems(), entry[0])) != null) {
                            device.setFlag(false, MenuItem.FLAG_CHECKED);
                        }
                        CollectionXmlHandler.addOrUpdateBuddy(entry[1], entry[0], null, null, null, null, "0", null);
                        CollectionXmlHandler.saveCollections("collection.txt");
                        screens.showConfirmation(Messages.format(34, new String[]{entry[1]}), d);
                    } catch (IOException e) {}
                } else if (c == openFolderCommand) {
                    String[] entry = getSelectedEntry(d);
                    try {
                        MenuItem device;
                        if (screenState == 3
                                && (device = (MenuItem) CollectionXmlHandler.findItemIn(
                                CollectionXmlHandler.getSecondaryItems(), entry[0])) != null) {
                            device.setFlag(true, MenuItem.FLAG_CHECKED);
                        }
                        CollectionXmlHandler.addOrUpdateBuddy(entry[1], entry[0], null, null, null, null, "1", null);
                        CollectionXmlHandler.saveCollections("collection.txt");
                        screens.showConfirmation(Messages.format(37, new String[]{entry[1]}), d);
                        if (!SensorSettings.btReady) {
                            screens.showConfirmation(Messages.get(86), d);
                            SensorSettings.btReady = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (c == viewAllCommand) {
                    // The list is stored as the last screen so the search box (21 for found
                    // devices, 22 for the collection) can find it on submit and on Back.
                    AlertScreen.setLastScreen(d);
                    if (screenState == 3) {
                        setScreenState(21);
                        createScreen(21, d, true, 0);
                    } else {
                        setScreenState(22);
                        createScreen(22, d, true, 0);
                    }
                } else if (c == backCommand) {
                    // Leaving the collection clears FLAG_PINNED, FLAG_MATCH and FLAG_NEW on every
                    // entry. Leaving the found list deletes the tmp_* entries in folder 5. In both
                    // cases the collection is saved and the main menu reopened on the popped row.
                    screens.showMessage(77);
                    if (screenState == 4) {
                        Vector items = CollectionXmlHandler.getItems();
                        int size = items.size();
                        for (int i = 0; i < size; i++) {
                            MenuItem entry = (MenuItem) items.elementAt(i);
                            entry.setFlag(false, MenuItem.FLAG_PINNED);
                            entry.setFlag(false, MenuItem.FLAG_MATCH);
                            entry.setFlag(false, MenuItem.FLAG_NEW);
                        }
                    } else {
                        try {
                            FileConnection connection = (FileConnection) Connector.open(
                                    FileUtils.getFolderPath(5));
                            FileUtils.deleteTree(connection, FileUtils.getFolderPath(5), "tmp_*", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        CollectionXmlHandler.saveCollections("collection.txt");
                    } catch (Exception e) {}
                    createScreen(0, null, true, popBackStack());
                } else if (c == addItemCommand) {
                    // Confirmed delete: the marked entries, or the focused one when none is
                    // marked. The focus is clamped to the new size; for example, 3 entries with
                    // focus 2 and one removed leave size 2, so the focus becomes 1. An emptied
                    // list gets -1.
                    if (editMode) {
                        screens.showMessage(77);
                        int marked = ((ItemHost) d).countMarked();
                        int selected = ((ItemHost) d).getSelectedIndex();
                        Vector indexes;
                        if (marked == 0) {
                            indexes = new Vector(1);
                            indexes.addElement(new Integer(selected));
                            marked = 1;
                        } else {
                            indexes = ((ItemHost) d).getMarkedIndexes();
                        }
                        CollectionXmlHandler.removeCollections(indexes);
                        int size = CollectionXmlHandler.getItems().size();
                        if (size == 0) {
                            selected = -1;
                        } else if (selected >= size) {
                            selected = size - 1;
                        }
                        String message = marked <= 1 ? Messages.get(46)
                                : Messages.format(61, new String[]{String.valueOf(marked)});
                        screens.showConfirmation(message, createScreen(4, null, false, selected));
                    } else {
                        // First pass. With one or no marked entries the question names the entry,
                        // using text 51 or 45 depending on whether findItemIn with a null list
                        // finds its owner. With several marked, text 62 gives the count.
                        int marked = ((ItemHost) d).countMarked();
                        String message;
                        if (marked == 1) {
                            MenuItem entry = CollectionXmlHandler.getItem(
                                    ((Integer) ((ItemHost) d).getMarkedIndexes().elementAt(0)).intValue());
                            String owner = CollectionXmlHandler.getListValue(entry, 4);
                            String entryName = CollectionXmlHandler.getListValue(entry, 0);
                            message = Messages.format((CollectionXmlHandler.findItemIn(null, owner) != null) ? 51 : 45,
                                    new String[]{entryName});
                        } else if (marked == 0) {
                            String[] entry = getSelectedEntry(d);
                            message = Messages.format((CollectionXmlHandler.findItemIn(null, entry[0]) != null) ? 51 : 45,
                                    new String[]{entry[1]});
                        } else {
                            message = Messages.format(62, new String[]{String.valueOf(marked)});
                        }
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, message, c, d);
                    }
                } else if (c == memoryCommand) {
                    // Storage guard shared by the new-message and save commands. The sensor
                    // folders must total less than 1017856 bytes, and more than 30720 bytes must
                    // be free.
                    if (1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
                        startMessage(c, d);
                    } else {
                        screens.showInfo(Messages.get(120), d);
                    }
                } else if (c == unlinkCommand) {
                    removeSubscription(c, d);
                } else if (c == removeFromCollectionCommand) {
                    ListCustomItem entry = (ListCustomItem) ((ItemHost) d).getCurrentItem();
                    // Locked devices cannot be subscribed to. The confirmed replay goes to
                    // addSubscription; the first pass calls requestSubscription, which asks the
                    // other device.
                    if (entry.hasFlag(MenuItem.FLAG_LOCKED)) {
                        screens.showInfo(Messages.get(95), d);
                        break;
                    }
                    if (editMode) {
                        addSubscription(c, d);
                    } else {
                        requestSubscription(c, d);
                    }
                } else if (c == resendCommand) {
                    // A new diary entry is allowed only while fewer than 15 are saved.
                    if (DiaryXmlHandler.getSavedCount() < 15) {
                        postMessage(c, d, true);
                    } else {
                        screens.showInfo(Messages.get(132), d);
                    }
                } else if (c == reconnectCommand) {
                    postMessage(c, d, false);
                } else if (c == selectCommand) {
                    int selected = ((ItemHost) d).getSelectedIndex();
                    // A found device opens only with FLAG_REMOVABLE, which handleEvent sets once a
                    // folio with an owner name has arrived; collection entries always open. The
                    // row is pushed so createScreen can peek it.
                    boolean hasFolio = true;
                    int target;
                    if (screenState == 3) {
                        target = 14;
                        hasFolio = CollectionXmlHandler.getSecondaryItem(selected).hasFlag(MenuItem.FLAG_REMOVABLE);
                    } else {
                        target = 12;
                    }
                    if (hasFolio) {
                        screens.showMessage(77);
                        pushBackStack(selected);
                        createScreen(target, d, true, -1);
                    } else {
                        screens.showInfo(Messages.get(58), d);
                    }
                } else if (c == doneCommand || c == deselectAllCommand) {
                    // On the first pass confirmAddToCollection asks; the confirmed replay runs
                    // toggleBlock.
                    if (editMode) {
                        toggleBlock(c, d);
                    } else {
                        confirmAddToCollection(c, d);
                    }
                } else if (c == moveUpCommand || c == moveDownCommand) {
                    showAddOptions(c, d);
                } else if (c == dismissCommand || c == stopScanCommand) {
                    dismissEditor(c, d);
                } else if (c == stopAllCommand) {
                    closeEditor(c, d);
                } else if (c == viewCommand) {
                    fetchFolios(d);
                } else if (c == unlistCommand) {
                    saveToCollection(d, false);
                } else if (c == resetCommand) {
                    clearFolio(c, d);
                } else if (c == exitCommand) {
                    cancelTransfer(true);
                } else if (d instanceof ItemListCanvas) {
                    ((ItemListCanvas) d).commandAction(c, d);
                } else {
                    // Commands from a file browser or a video preview are handed to the canvas
                    // that opened it.
                    ItemListCanvas canvas = (ItemListCanvas) (d instanceof FileBrowser
                            ? ((FileBrowser) d).getParentDisplay()
                            : d instanceof VideoPreviewCanvas ? ((VideoPreviewCanvas) d).getReturnScreen() : d);
                    canvas.commandAction(c, d);
                }
                break;

            // message box
            case 5:
                if (c == backCommand) {
                    // Leaving the message box clears FLAG_NEW on every message before the main
                    // menu reopens on the popped row.
                    Vector messages = MessageListDocHandler.getMessages(false);
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        ((MenuItem) messages.elementAt(i)).setFlag(false, MenuItem.FLAG_NEW);
                    }
                    createScreen(0, null, true, popBackStack());
                } else if (c == deleteCommand) {
                    if (editMode) {
                        // Confirmed delete. Marked rows are converted to message indexes from last
                        // to first and deleted together. The focus is clamped to the remaining
                        // count, and the list is rebuilt focusing one row above; -1 and below mean
                        // no focus.
                        int marked = ((ItemHost) d).countMarked();
                        int selected = ((ItemHost) d).getSelectedIndex();
                        if (marked == 0) {
                            screens.showMessage(77);
                            MessageListDocHandler.delete(MessageListDocHandler.toMessageIndex(selected));
                            marked = 1;
                        } else {
                            screens.showMessage(77);
                            Vector indexes = ((ItemHost) d).getMarkedIndexes();
                            Vector messageIndexes = new Vector();
                            for (int i = indexes.size() - 1; i >= 0; i--) {
                                selected = ((Integer) indexes.elementAt(i)).intValue();
                                messageIndexes.addElement(new Integer(MessageListDocHandler.toMessageIndex(selected)));
                            }
                            MessageListDocHandler.deleteAll(messageIndexes);
                            int count = MessageListDocHandler.getCount();
                            if (count == 0) {
                                selected = -1;
                            } else if (selected >= count) {
                                selected = count - 1;
                            }
                        }
                        screens.showConfirmation(Messages.format(67, new String[]{String.valueOf(marked)}),
                                createScreen(5, null, false, selected - 1));
                    } else {
                        ((ItemHost) d).countMarked();
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(49), c, d);
                    }
                } else if (c == selectCommand) {
                    // Opening a message sets listMode 6 and status 'R','X', and pushes its message
                    // index for state 15 to peek.
                    screens.showMessage(77);
                    listMode = 6;
                    int selected = ((ItemHost) d).getSelectedIndex();
                    int messageIndex = MessageListDocHandler.toMessageIndex(selected);
                    try {
                        MessageListDocHandler.setStatusAt(messageIndex, 'R', 'X');
                    } catch (Exception e) {}
                    pushBackStack(messageIndex);
                    createScreen(15, d, true, -1);
                } else if (c == newCommand) {
                    // New message to the sender of the focused message. It is checked against the
                    // 25-message limit and the storage guard, and uses listMode 8.
                    if (MessageListDocHandler.getCount() >= 25) {
                        screens.showInfo(Messages.get(134), d);
                    } else if (1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
                        screens.showMessage(77);
                        int selected = ((ItemHost) d).getSelectedIndex();
                        listMode = 8;
                        MenuItem message = MessageListDocHandler.getMessage(
                                MessageListDocHandler.toMessageIndex(selected));
                        selectedKey = MessageListDocHandler.getField(message, 3);
                        selectedName = MessageListDocHandler.getField(message, 0);
                        createScreen(15, d, true, -1);
                    } else {
                        screens.showInfo(Messages.get(120), d);
                    }
                } else if (c == doneCommand || c == deselectAllCommand) {
                    if (editMode) {
                        toggleBlock(c, d);
                    } else {
                        confirmAddToCollection(c, d);
                    }
                }
                break;

            // preferences
            case 7: {
                // Back returns to the main menu on the popped row. Any selection pushes its row so
                // the sub-screen's Back can restore it. The on/off lists open with the current
                // setting preselected: 0 for on, 1 for off.
                if (c.equals(backCommand)) {
                    createScreen(0, null, true, popBackStack());
                    break;
                }
                int selected = ((ItemHost) d).getSelectedIndex();
                pushBackStack(selected);
                switch (selected) {
                    case 0:
                        createScreen(8, null, true, SensorSettings.connecting ? 0 : 1);
                        break;
                    case 1:
                        createScreen(9, null, true, SensorSettings.btReady ? 0 : 1);
                        break;
                    case 2:
                        createScreen(10, null, true, -1);
                        break;
                    case 3:
                        createScreen(31, null, true, -1);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 8:
            case 9:
            case 10:
            case 31: {
                // Back reopens preferences focused on the row pushed when this list was entered.
                if (c == backCommand) {
                    createScreen(7, null, true, popBackStack());
                    break;
                }
                // Rows of states 8 and 9. Turning sound on needs soundSupported; without it the
                // setting stays off and text 88 explains why. The setting is saved, and
                // preferences are rebuilt on the popped row.
                if (c != chooseAllCommand && c != selectAllCommand) {
                    int selected = d instanceof List ? ((List) d).getSelectedIndex()
                            : ((ItemHost) d).getSelectedIndex();
                    String message = null;
                    if (screenState == 8) {
                        if (selected == 0 && SensorSettings.soundSupported) {
                            SensorSettings.connecting = true;
                            message = Messages.get(90);
                        } else if (selected == 0 && !SensorSettings.soundSupported) {
                            SensorSettings.connecting = false;
                            message = Messages.get(88);
                        } else {
                            SensorSettings.connecting = false;
                            message = Messages.get(89);
                        }
                    } else if (screenState == 9) {
                        if (selected == 0) {
                            SensorSettings.btReady = true;
                            message = Messages.get(86);
                        } else {
                            SensorSettings.btReady = false;
                            message = Messages.get(85);
                        }
                    }
                    try {
                        CollectionXmlHandler.saveCollections("preferences.txt");
                    } catch (IOException e) {}
                    screens.showConfirmation(message, createScreen(7, null, false, popBackStack()));
                    break;
                }

                // The list commands of states 10 and 31 act on the focused buddy. When confirmed,
                // list 10 writes "0" into the fifth field (unblock) and list 31 writes "0" into
                // the sixth and seventh (unsubscribe). The list is then rebuilt focusing one row
                // above, and the collection saved. The first pass asks with text 92 or 41.
                boolean blockedList = c == selectAllCommand;
                ItemHost host = (ItemHost) d;
                int selected = host.getSelectedIndex();
                Vector items = host.getItems();
                MenuItem entry = ((ListCustomItem) items.elementAt(selected)).model;

                if (editMode) {
                    String entryName = CollectionXmlHandler.getListValue(entry, 0);
                    String owner = CollectionXmlHandler.getListValue(entry, 4);
                    if (blockedList) {
                        CollectionXmlHandler.addOrUpdateBuddy(null, owner, null, null, "0", null, null, null);
                        screens.showConfirmation(Messages.format(91, new String[]{entryName}),
                                createScreen(10, host.getParentDisplay(), false, selected - 1));
                    } else {
                        CollectionXmlHandler.addOrUpdateBuddy(null, owner, null, null, null, "0", "0", null);
                        screens.showConfirmation(Messages.format(75, new String[]{entryName}),
                                createScreen(31, host.getParentDisplay(), false, selected - 1));
                    }
                    try {
                        CollectionXmlHandler.saveCollections("collection.txt");
                    } catch (IOException e) {}
                    break;
                }

                String entryName = CollectionXmlHandler.getListValue(entry, 0);
                if (blockedList) {
                    askQuestion(Messages.get(282), Messages.get(274), (byte) 0,
                            Messages.format(92, new String[]{entryName}), c, d);
                    break;
                }
                askQuestion(Messages.get(282), Messages.get(274), (byte) 0,
                        Messages.format(41, new String[]{entryName}), c, d);
                break;
            }

            // folio views
            case 11:
            case 12:
            case 14: {
                ItemListCanvas canvas = null;

                // Finds the folio canvas behind the issuing screen: the owner of a file browser or
                // preview, or that owner's parent when the owner is a menu form.
                if (d instanceof FileBrowser) {
                    ItemHost owner = (ItemHost) ((FileBrowser) d).getParentDisplay();
                    canvas = (ItemListCanvas) (owner instanceof MenuForm ? (Object) owner.getParentDisplay() : owner);
                } else if (d instanceof ItemListCanvas) {
                    canvas = (ItemListCanvas) d;
                } else if (d instanceof MenuForm) {
                    canvas = (ItemListCanvas) ((MenuForm) d).getParentDisplay();
                } else if (d instanceof VideoPreviewCanvas) {
                    ItemHost owner = (ItemHost) ((VideoPreviewCanvas) d).getReturnScreen();
                    canvas = (ItemListCanvas) (owner instanceof MenuForm ? (Object) owner.getParentDisplay() : owner);
                }

                Vector items = null;
                if (canvas != null) {
                    items = canvas.getItems();
                }

                // stopScanCommand on a page other than 0 leaves the folio. Unsaved changes first
                // ask question 82 (kind 1). A yes saves, and saveFolio itself then builds the main
                // menu, because returnCommand is this command. Otherwise files in the canvas
                // folder are cleaned up; for the own folio, the folio and diary cells are passed
                // as the entries still in use.
                if (c == stopScanCommand && canvas.getPageIndex() != 0) {
                    if (canvas.dirty && !editMode) {
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, Messages.get(82), c, d);
                        break;
                    }
                    if (canvas.dirty && choiceIndex == 1) {
                        saveFolio(canvas, canvas.getItems(), true);
                        break;
                    }
                    screens.showMessage(77);
                    if (screenState == 11) {
                        Vector used = new Vector();
                        try {
                            FolioCodec.loadFolio(FileUtils.getFolderPath(4), used);
                            DiaryXmlHandler.loadDiary(FileUtils.getFolderPath(6), used);
                        } catch (Exception e) {}
                        SensorUtils.cleanupStaleFiles(used, canvas.baseUrl);
                    }
                    // The own folio returns to the main menu. Folio views of other devices return
                    // to their list (12 to 4, 14 to 3) and pop their row.
                    pendingIndex = 1;
                    if (screenState == 11) {
                        createScreen(0, null, true, popBackStack());
                        break;
                    }
                    AlertScreen.showDisplayable(canvas.getParentDisplay());
                    setScreenState(screenState == 12 ? 4 : 3);
                    popBackStack();
                    break;
                }

                if (c == discardCommand) {
                    // returnCommand is set to null so saveFolio reports and stays on the folio.
                    returnCommand = null;
                    saveFolio(canvas, items, true);
                    break;
                }

                if (c == unlistCommand) {
                    saveToCollection(d, false);
                    break;
                }

                if (c == detailCommand) {
                    ItemListCanvas source = (ItemListCanvas) d;
                    MenuItem current = source.current;
                    // On a type 10 item outside a message view, Detail offers the add options;
                    // otherwise the canvas runs action 5.
                    if (current.type == 10 && source.getViewType() != 3) {
                        showAddOptions(c, d);
                        break;
                    }
                    source.handleAction(5, d);
                    break;
                }

                if (c == renameItemCommand || c == okCommand) {
                    if (DiaryXmlHandler.getSavedCount() < 15) {
                        // Composes an entry for the own diary: folder 4 in the own folio, folder 8
                        // in other folios. lastAction records the command for dismissEditor and
                        // closeEditor.
                        String folder = FileUtils.getFolderPath(screenState != 12 && screenState != 14 ? 4 : 8);
                        lastAction = c;
                        composeMessage(c, d, folder, true);
                        break;
                    }
                    screens.showInfo(Messages.get(132), d);
                    break;
                }

                if (c == finishCommand) {
                    // finishCommand composes a message for the folio owner in folder 8.
                    lastAction = c;
                    composeMessage(c, d, FileUtils.getFolderPath(8), false);
                    break;
                }

                if (c == resendCommand) {
                    // The 15-entry limit applies only to composed canvases (tag 1). An unchanged
                    // canvas shows text 119 instead of saving.
                    if (DiaryXmlHandler.getSavedCount() >= 15 && canvas.tag == 1) {
                        screens.showInfo(Messages.get(132), d);
                        break;
                    }
                    if (canvas.dirty) {
                        postMessage(c, d, true);
                        break;
                    }
                    screens.showInfo(Messages.get(119), d);
                    break;
                }

                if (c == reconnectCommand) {
                    postMessage(c, d, false);
                    break;
                }

                if (c == selectCommand) {
                    screens.showMessage(77);
                    // Only type 3 items, the diary cells, open a message view.
                    MenuItem entry = ((ItemHost) d).getCurrentItem().getModel();
                    if (entry.type == 3) {
                        viewMessage(d);
                    }
                    break;
                }

                if (c == helpCommand) {
                    screens.showMessage(231);
                    canvas.commandAction(c, d);
                    break;
                }

                // use the selected image as folio frame
                if (c == frameCommand) {
                    // The file chosen in the menu form becomes frame.png in folder 4. An Error
                    // while loading, such as running out of memory, falls back to a placeholder
                    // image. The owner canvas is marked dirty and saved without leaving, then the
                    // new background is shown.
                    screens.showMessage(77);
                    MenuForm form = (MenuForm) d;
                    String path = form.getCurrentItem().getText();
                    String framePath = FileUtils.getFolderPath(4) + "frame.png";
                    FileUtils.deleteFile(framePath);
                    Image image;
                    try {
                        image = SensorUtils.loadScaledImage(path, -1, -1);
                    } catch (Error e) {
                        image = SensorUtils.getPlaceholderImage();
                    }
                    SensorUtils.saveImageToFile(image, null, image.getWidth(), image.getHeight(), framePath);
                    ItemListCanvas owner = (ItemListCanvas) form.getParentDisplay();
                    owner.dirty = true;
                    returnCommand = null;
                    saveFolio(owner, owner.getItems(), true);
                    canvas.setBackground(image);
                    AlertScreen.showDisplayable(canvas);
                    break;
                }

                if (c == playCommand) {
                    // When confirmed, the file chosen in the menu form is deleted and its owner
                    // runs action 14. The first pass asks question 47.
                    if (editMode) {
                        screens.showMessage(77);
                        if (d instanceof MenuForm) {
                            MenuForm form = (MenuForm) d;
                            ItemListCanvas owner = (ItemListCanvas) form.getParentDisplay();
                            FileUtils.deleteFile(form.getCurrentItem().getText());
                            owner.handleAction(14, null);
                        }
                        break;
                    }
                    askQuestion(Messages.get(276), Messages.get(269), (byte) 0, Messages.get(47), c, d);
                    break;
                }

                if (c == memoryCommand) {
                    if (1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
                        startMessage(c, d);
                        break;
                    }
                    screens.showInfo(Messages.get(120), d);
                    break;
                }

                if (c == resetCommand) {
                    clearFolio(c, d);
                    break;
                }

                if (c == moveUpCommand || c == moveDownCommand) {
                    showAddOptions(c, d);
                    break;
                }

                if (c == removeItemCommand) {
                    // Confirmed remove. If the page ends up empty, a type 21 placeholder with
                    // texts 247 and 233 is inserted where the item was, on the same page, and
                    // marked dirty.
                    if (editMode) {
                        int position = items.indexOf(canvas.current);
                        canvas.removeItem((ItemDataSource) canvas.current);
                        if (canvas.countItems() == 0) {
                            Vector values = new Vector();
                            values.addElement(null);
                            values.addElement(Messages.get(247));
                            values.addElement(Messages.get(233));
                            MenuItem placeholder = new MenuItem(21, canvas.getPageIndex(), null, values, 0);
                            placeholder.dirty = true;
                            canvas.addItem(placeholder, position);
                        }
                        canvas.dirty = true;
                        canvas.focusItem(0);
                        AlertScreen.showDisplayable(canvas);
                        break;
                    }
                    askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(50), c, d);
                    break;
                }

                if (c == addItemCommand) {
                    // Confirmed delete of the collection entry selected in the folio's parent
                    // list, with the same focus clamp as the list's own delete.
                    if (editMode) {
                        screens.showMessage(77);
                        Vector indexes = new Vector(1);
                        indexes.addElement(new Integer(((ItemHost) canvas.getParentDisplay()).getSelectedIndex()));
                        int selected = ((ItemHost) canvas.getParentDisplay()).getSelectedIndex();
                        CollectionXmlHandler.removeCollections(indexes);
                        int size = CollectionXmlHandler.getItems().size();
                        if (size == 0) {
                            selected = -1;
                        } else if (selected >= size) {
                            selected = size - 1;
                        }
                        screens.showInfo(Messages.get(46), createScreen(4, null, false, selected));
                        if (choiceIndex == 1) {
                            screenState = 4;
                        }
                        break;
                    }
                    ((ItemHost) canvas.getParentDisplay()).countMarked();
                    String[] entry = getSelectedEntry(d);
                    String owner = entry[0];
                    String entryName = entry[1];
                    if ((CollectionXmlHandler.findItemIn(null, owner) != null)) {
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 0,
                                Messages.format(51, new String[]{entryName}), c, d);
                        break;
                    }
                    askQuestion(Messages.get(282), Messages.get(274), (byte) 0,
                            Messages.format(45, new String[]{entryName}), c, d);
                    break;
                }

                if (c == saveAsCommand || c == saveItemsCommand) {
                    // Confirmed delete of a diary cell, acting on the folio even when issued from
                    // its message view. If no type 3 cell remains at that level, a new empty cell
                    // is added; otherwise focus moves to lastIndex. The folio is saved without a
                    // report, and the saved-entry counter is decremented.
                    if (SensorSettings.sensorAvailable) {
                        if (editMode) {
                            if (canvas.getViewType() == 3) {
                                canvas = (ItemListCanvas) canvas.getParentDisplay();
                            }
                            Vector entries = canvas.getItems();
                            canvas.removeItem((ItemDataSource) canvas.current);
                            if (DiaryXmlHandler.findCell(entries, 3, canvas.current.level) < 0) {
                                canvas.addItem(DiaryXmlHandler.createCell(entries), -1);
                            } else {
                                canvas.focusItem(canvas.lastIndex);
                            }
                            canvas.dirty = true;
                            returnCommand = null;
                            saveFolio(canvas, entries, false);
                            screens.showConfirmation(Messages.get(52), canvas);
                            DiaryXmlHandler.setSavedCount(DiaryXmlHandler.getSavedCount() - 1);
                            canvas.refreshItems();
                            break;
                        }
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(48), c, canvas);
                        break;
                    }
                    screens.showInfo(Messages.get(29), d);
                    break;
                }

                if (c == dismissCommand) {
                    dismissEditor(c, d);
                    break;
                }

                if (c == stopAllCommand) {
                    closeEditor(c, d);
                    break;
                }

                if (c == doneCommand || c == deselectAllCommand) {
                    if (editMode) {
                        toggleBlock(c, d);
                        break;
                    }
                    confirmAddToCollection(c, d);
                    break;
                }

                if (c == viewCommand) {
                    fetchFolios(d);
                    break;
                }

                // update the folio of the selected device
                if (c == openCommand) {
                    // Refreshes this owner's folio through connectPeers with refresh. Text 72 is
                    // shown when the peer was found, 73 otherwise.
                    String[] entry = getSelectedEntry(d);
                    String owner = entry[0];
                    Vector keys = new Vector(1);
                    keys.addElement(owner);
                    String entryName = entry[1];
                    ((ItemListCanvas) d).createAlert(true, 63, new String[]{entryName}, null);
                    Vector found;
                    try {
                        found = connectPeers(keys, true, true, false);
                    } catch (Exception e) {
                        found = null;
                    }
                    if (found != null && found.size() != 0) {
                        screens.showInfo(Messages.format(72, new String[]{entryName}), d);
                        break;
                    }
                    screens.showInfo(Messages.format(73, new String[]{entryName}), d);
                    break;
                }

                if (c == cancelCommand) {
                    // Returns from the menu form to the canvas that opened it.
                    AlertScreen.showDisplayable((ItemListCanvas) ((MenuForm) d).getParentDisplay());
                    break;
                }

                // Back on a page other than 0 behaves like stopScanCommand, except that the own
                // folio is rebuilt on the same page through pendingIndex instead of leaving. The
                // other views only clean up files.
                if (c == backCommand && canvas.getPageIndex() != 0) {
                    if (canvas.dirty && !editMode) {
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, Messages.get(82), c, canvas);
                        break;
                    }
                    if (canvas.dirty && choiceIndex == 1) {
                        saveFolio(canvas, canvas.getItems(), true);
                        pendingIndex = canvas.getPageIndex();
                        createScreen(11, null, true, 0);
                        break;
                    }
                    screens.showMessage(77);
                    SensorUtils.cleanupStaleFiles((Vector) null, canvas.baseUrl);
                    if (screenState == 11) {
                        pendingIndex = canvas.getPageIndex();
                        createScreen(11, null, true, 0);
                    }
                    break;
                }

                if (c == unlinkCommand) {
                    removeSubscription(c, d);
                    break;
                }

                if (c == removeFromCollectionCommand) {
                    // Uses the row of the parent list: a found device in state 14 or a collection
                    // entry in state 12. Blocked owners are refused with text 95.
                    int selected = ((ItemHost) ((ItemHost) d).getParentDisplay()).getSelectedIndex();
                    MenuItem entry = screenState == 14 ? CollectionXmlHandler.getSecondaryItem(selected)
                            : CollectionXmlHandler.getItem(selected);
                    String owner = CollectionXmlHandler.getListValue(entry, 4);
                    if (CollectionXmlHandler.isBlocked(owner)) {
                        screens.showInfo(Messages.get(95), d);
                        break;
                    }
                    if (editMode) {
                        addSubscription(c, d);
                        break;
                    }
                    requestSubscription(c, d);
                    break;
                }

                canvas.commandAction(c, d);
                break;
            }

            // message view
            case 15:
                if (c == stopScanCommand) {
                    // Leaving the message view. Unsaved changes ask question 81 first, and a yes
                    // saves.
                    ItemListCanvas canvas = (ItemListCanvas) d;
                    if (canvas.dirty && !editMode) {
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, Messages.get(81), c, d);
                        break;
                    }
                    if (canvas.dirty && choiceIndex == 1) {
                        saveMessage(d);
                        break;
                    }
                    // A draft (listMode not 0 or 6) is deleted on leaving and its parent shown.
                    // listMode becomes 0 after modes 1, 3 or 5, and 6 otherwise.
                    int messageIndex = popBackStack();
                    if (listMode != 6 && listMode != 0) {
                        MessageListDocHandler.delete(messageIndex);
                        ItemHost parent = (ItemHost) ((ItemHost) d).getParentDisplay();
                        AlertScreen.showDisplayable((Displayable) parent);
                        setScreenState(parent.getType());
                        if (listMode != 1 && listMode != 3 && listMode != 5) {
                            listMode = 6;
                            break;
                        }
                        listMode = 0;
                        break;
                    }
                    // For a stored message, files are cleaned up in its folder, an unread 'U'
                    // status becomes 'R' and is saved, and the message box reopens on it.
                    MenuItem message = MessageListDocHandler.getMessage(messageIndex);
                    MessageListDocHandler.getFolder((ItemDataSource) message);
                    SensorUtils.cleanupStaleFiles((Vector) null, MessageListDocHandler.getFolder((ItemDataSource) message));
                    if (MessageListDocHandler.getStatus(message) == 'U') {
                        try {
                            MessageListDocHandler.setStatus(message, 'R', MessageListDocHandler.getKind(message));
                            MessageListDocHandler.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    createScreen(5, null, true, MessageListDocHandler.toMessageIndex(messageIndex));
                } else if (c == renameCommand || c == clearCommand) {
                    sendReply(c, d);
                } else if (c == importCommand) {
                    // Pops the message index, sets status 'U','I', saves, and returns to the list
                    // with info 68.
                    int messageIndex = popBackStack();
                    MenuItem message = MessageListDocHandler.getMessage(messageIndex);
                    MessageListDocHandler.setStatus(message, 'U', 'I');
                    try {
                        MessageListDocHandler.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    screens.showInfo(Messages.get(68),
                            createScreen(5, null, false, MessageListDocHandler.toMessageIndex(messageIndex)));
                } else if (c == saveCommand) {
                    if (1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
                        saveMessage(d);
                    } else {
                        screens.showInfo(Messages.get(120), d);
                    }
                } else if (c == newCommand) {
                    // Reply to the message selected in the parent list, checked against the same
                    // limits as in the message box.
                    if (MessageListDocHandler.getCount() >= 25) {
                        screens.showInfo(Messages.get(134), d);
                    } else if (1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
                        screens.showMessage(77);
                        ItemHost parent = (ItemHost) ((ItemHost) d).getParentDisplay();
                        int messageIndex = MessageListDocHandler.toMessageIndex(parent.getSelectedIndex());
                        listMode = 8;
                        MenuItem message = MessageListDocHandler.getMessage(messageIndex);
                        selectedKey = MessageListDocHandler.getField(message, 3);
                        selectedName = MessageListDocHandler.getField(message, 0);
                        createScreen(15, d, true, -1);
                    } else {
                        screens.showInfo(Messages.get(120), d);
                    }
                } else if (c == moveUpCommand || c == moveDownCommand) {
                    showAddOptions(c, d);
                } else if (c == resetCommand) {
                    clearFolio(c, d);
                } else if (c == exitCommand) {
                    cancelTransfer(true);
                } else if (c == doneCommand || c == deselectAllCommand) {
                    if (editMode) {
                        toggleBlock(c, d);
                    } else {
                        confirmAddToCollection(c, d);
                    }
                } else if (c == deleteCommand) {
                    // Confirmed delete of the message selected in the parent list. This view's
                    // backStack entry is popped first.
                    if (editMode) {
                        screens.showMessage(77);
                        popBackStack();
                        int selected = ((ItemHost) ((ItemHost) d).getParentDisplay()).getSelectedIndex();
                        MessageListDocHandler.delete(MessageListDocHandler.toMessageIndex(selected));
                        screens.showConfirmation(Messages.format(67, new String[]{String.valueOf(1)}),
                                createScreen(5, null, false, selected - 1));
                    } else {
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(49), c, d);
                    }
                } else {
                    ItemListCanvas canvas = (ItemListCanvas) (d instanceof FileBrowser
                            ? ((FileBrowser) d).getParentDisplay()
                            : d instanceof VideoPreviewCanvas ? ((VideoPreviewCanvas) d).getReturnScreen() : d);
                    canvas.commandAction(c, d);
                }
                break;

            case 18: {
                // Sets the sound option from the main menu, saves it, and returns to the main menu
                // on the popped row. Back does the same without changes.
                String message = null;
                if (c == selectCommand) {
                    int selected = ((List) d).getSelectedIndex();
                    if (screenState == 18) {
                        if (selected == 0 && SensorSettings.soundSupported) {
                            SensorSettings.connecting = true;
                            message = Messages.get(90);
                        } else if (selected == 0 && !SensorSettings.soundSupported) {
                            SensorSettings.connecting = false;
                            message = Messages.get(88);
                        } else {
                            SensorSettings.connecting = false;
                            message = Messages.get(89);
                        }
                        try {
                            CollectionXmlHandler.saveCollections("preferences.txt");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    screens.showConfirmation(message, createScreen(0, null, false, popBackStack()));
                    break;
                }
                createScreen(0, null, true, popBackStack());
                break;
            }

            case 19: {
                if (c == selectCommand) {
                    // Pushes the topic row. Back from the topics pops the main menu row pushed by
                    // onMenuCommand.
                    int selected = ((List) d).getSelectedIndex();
                    pushBackStack(selected);
                    switch (selected) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            createScreen(20, null, true, selected);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                createScreen(0, null, true, popBackStack());
                break;
            }

            case 20:
                // Pops the topic row, so the topics reopen focused on it.
                if (c == backCommand) {
                    createScreen(19, null, true, popBackStack());
                }
                break;

            // search by name
            case 21:
            case 22:
                if (c == backCommand) {
                    // The list searched is the last screen stored by viewAllCommand.
                    MenuForm form = (MenuForm) AlertScreen.getLastScreen();
                    setScreenState(form.getType());
                    AlertScreen.showDisplayable(form);
                    break;
                }
                if (c == submitCommand) {
                    MenuForm form = (MenuForm) AlertScreen.getLastScreen();
                    Vector items = form.getItems();
                    int size = items.size();
                    // Old FLAG_MATCH marks are cleared first, then findMatchingIndices gives row
                    // indexes for the text in this state. Locked rows never get FLAG_MATCH. For
                    // example, 3 matches with 1 locked flag 2 rows and report 2 via text 230. If
                    // there is no match, or every match is locked, text 122 names the search text.
                    for (int i = 0; i < size; i++) {
                        ((ItemDataSource) items.elementAt(i)).getModel().setFlag(false, MenuItem.FLAG_MATCH);
                    }
                    String text = ((TextBox) d).getString();
                    screens.showMessage(77);
                    Vector matches = SensorUtils.findMatchingIndices(text, screenState);
                    int unblocked = 0;
                    for (int i = 0; i < matches.size(); i++) {
                        MenuItem entry = ((ItemDataSource) items.elementAt(
                                ((Integer) matches.elementAt(i)).intValue())).getModel();
                        if (!entry.hasFlag(MenuItem.FLAG_LOCKED)) {
                            unblocked++;
                        }
                    }
                    String message;
                    if (matches.size() != 0 && unblocked != 0) {
                        int blocked = 0;
                        Vector entries = form.getItems();
                        for (int i = 0; i < matches.size(); i++) {
                            MenuItem entry = ((ItemDataSource) entries.elementAt(
                                    ((Integer) matches.elementAt(i)).intValue())).getModel();
                            if (entry.hasFlag(MenuItem.FLAG_LOCKED)) {
                                blocked++;
                            } else {
                                entry.setFlag(true, MenuItem.FLAG_MATCH);
                            }
                        }
                        message = Messages.format(230, new String[]{String.valueOf(matches.size() - blocked)});
                    } else {
                        message = Messages.format(122, new String[]{text});
                    }
                    screens.showInfo(message, form);
                    setScreenState(form.getType());
                }
                break;

            // virtual folio name
            case 23:
                // Reached when the question from the main menu is answered. Yes (choiceIndex 1)
                // opens the name box; no returns to the main menu and drops customName.
                if (editMode) {
                    if (choiceIndex == 1) {
                        createScreen(23, null, true, 0);
                        break;
                    }
                    if (choiceIndex == 0) {
                        createScreen(0, null, true, 0);
                        customName = null;
                    }
                    break;
                }
                if (c == backCommand) {
                    createScreen(0, null, false, 0);
                    customName = null;
                    break;
                }
                if (c == submitCommand) {
                    // A blank name falls back to the friendly name cut to 20 characters, then to
                    // text 197.
                    customName = ((TextBox) d).getString();
                    customName = customName.trim();
                    if (customName == null || customName.length() == 0) {
                        customName = BluetoothDataTransfer.getLocalDevice().getFriendlyName();
                        if (customName.length() > 20) {
                            customName = customName.substring(0, 20);
                        }
                        customName = customName.trim();
                    }
                    if (customName == null || customName.length() == 0) {
                        customName = Messages.get(197);
                    }
                    // State 24 is set before question 43, so askQuestion saves 24 and the later
                    // askChoice gets kind 5.
                    setScreenState(24);
                    askQuestion(Messages.get(225), Messages.get(269), (byte) 1, Messages.get(43), c, d);
                }
                break;

            case 24: {
                if (editMode) {
                    // Yes builds the own folio view without showing it and puts customName into
                    // the owner element (type 31 at level 1). It then asks for the add option
                    // through showAddOptions while savedState is still 24. No returns to the name
                    // box.
                    if (choiceIndex == 1) {
                        editMode = false;
                        ItemListCanvas canvas = (ItemListCanvas) createScreen(11, null, false, 0);
                        MenuItem owner = FolioCodec.findElement(canvas.getItems(), 31, 1);
                        owner.text = customName;
                        showAddOptions(moveUpCommand, canvas);
                        break;
                    }
                    if (choiceIndex == 0) {
                        createScreen(23, d, true, 0);
                    }
                    break;
                }
                // The replay from a kind 5 choice arrives here with editMode false. Setting
                // editMode makes showAddOptions apply choiceIndex.
                if (c == moveUpCommand) {
                    editMode = true;
                    showAddOptions(c, d);
                    break;
                }
                if (c == homeCommand) {
                    // Closes a running preview and asks the naming question again.
                    if (d instanceof VideoPreviewCanvas) {
                        ((VideoPreviewCanvas) d).closePlayer();
                    }
                    createScreen(24, d, true, 0);
                    break;
                }
                screenState = 24;
                // Other commands come from a file browser or video preview. The owning canvas
                // handles them in mode 24, and the state is 11 afterwards.
                ItemListCanvas canvas = (ItemListCanvas) (d instanceof FileBrowser
                        ? ((FileBrowser) d).getParentDisplay()
                        : ((VideoPreviewCanvas) d).getReturnScreen());
                canvas.setMode(24);
                canvas.commandAction(c, d);
                setScreenState(11);
                break;
            }

            case 27:
                // Back reopens the collection on the popped row; selecting refreshes folios.
                if (c == backCommand) {
                    createScreen(4, null, true, popBackStack());
                    break;
                }
                if (c == selectCommand) {
                    refreshFolios(c, d);
                }
                break;

            case 30:
                // State set by event 29. Back returns to the main menu, and submit shows the last
                // screen again.
                if (c == backCommand) {
                    createScreen(0, null, true, popBackStack());
                    break;
                }
                if (c == submitCommand) {
                    AlertScreen.showDisplayable(AlertScreen.getLastScreen());
                }
                break;

            default:
                break;
        }

        // Clears the handoff and busy flag once a command has been dispatched.
        pendingCommand = null;
        currentScreen = null;
        setBusy(false);
    }

    private static void pushBackStack(int index) {
        backStack.addElement(new Integer(index));
    }

    /**
     * Returns -1 when the stack is empty; as an index, -1 tells createScreen not to focus
     * anything.
     */
    private static int popBackStack() {
        try {
            int last = backStack.size() - 1;
            int index = ((Integer) backStack.elementAt(last)).intValue();
            backStack.removeElementAt(last);
            return index;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException on an empty stack; some callers wrap it in a try.
     */
    private static int peekBackStack() {
        return ((Integer) backStack.elementAt(backStack.size() - 1)).intValue();
    }

    public final void shutdown() {
        timer.cancel();
        // stopped is set before the notify, so the worker's next check after waking ends its loop.
        stopped = true;
        wakeWorker();
    }

    public static void setScreenState(int state) {
        SensorScreens.screenState = state;
    }

    public static int getScreenState() {
        return screenState;
    }

    /**
     * Callback for the bluetooth layer; the event code selects the action.
     */
    public final synchronized void handleEvent(String name, String key, String message, Object data, int event) {
        screenState = getScreenState();

        // Codes that return are complete here. Code 7 outside the main menu, and codes 10 and 22,
        // break out to the final wakeWorker. Codes 9, 11, 16 and 23, and some 1 and 31 events,
        // queue type 3 records. Codes 10, 17, 18, 19, 22 and 27, and 13 when no list is showing,
        // queue type 5 records through pushRecord.
        switch (event) {
            case 0:
                // Starts the progress counters at 0.
                addedCount = 0;
                savedCount = 0;
                return;

            // device found
            case 1: {
                // During a search the device is added to the found list, and the last element is
                // taken as the one just added. A known buddy's fourth value is copied into option
                // 3. The entry is appended to the search form and the progress text updated.
                if (screenState == 2) {
                    Vector devices = CollectionXmlHandler.getSecondaryItems();
                    CollectionXmlHandler.addOrUpdateItem(devices, name, "", key, SensorUtils.getCurrentTimestamp(), null);
                    MenuItem added = (MenuItem) devices.elementAt(devices.size() - 1);
                    MenuItem known;
                    if ((known = CollectionXmlHandler.findBuddy(key)) != null) {
                        added.options.setElementAt(CollectionXmlHandler.getListValue(known, 3), 3);
                    }
                    ItemHost host = (ItemHost) AlertScreen.getLastScreen();
                    host.addItem(added, host.countItems());
                    addedCount++;
                    AlertScreen.setAlertText(Messages.format(83,
                            new String[]{"" + addedCount, "" + savedCount}));
                } else if (screenState == 4) {
                    // During a collection refresh the key gets "1" in its eighth buddy field.
                    CollectionXmlHandler.addOrUpdateBuddy(null, key, null, null, null, null, null, "1");
                }

                MenuItem entry;
                // Called with only the key, addOrUpdateBuddy returns the existing buddy. If it has
                // FLAG_CHECKED, a type 3 record with code 21 and text 33 is queued, preferring the
                // stored name.
                if ((entry = CollectionXmlHandler.addOrUpdateBuddy(null, key, null, null, null, null, null, null)) != null) {
                    if (entry.hasFlag(MenuItem.FLAG_CHECKED)) {
                        String stored;
                        if ((stored = CollectionXmlHandler.getListValue(entry, 0)) != null) {
                            name = stored;
                        }
                        pushRecordFull(21, (byte) 3, Messages.format(33, new String[]{name}), key, name, null);
                        return;
                    }
                    return;
                }

                MenuItem known;
                if ((known = CollectionXmlHandler.findBuddy(key)).hasFlag(MenuItem.FLAG_CHECKED)) {
                    String stored;
                    if ((stored = CollectionXmlHandler.getListValue(known, 0)) != null) {
                        name = stored;
                    }
                    pushRecordFull(21, (byte) 3, Messages.format(33, new String[]{name}), key, name, null);
                    return;
                }
                return;
            }

            // search finished
            case 2: {
                // Search finished. The search form becomes the found-device list (state 3) with
                // Back. In folio views 12 and 14, the parent list is refreshed and the folio view
                // rebuilt.
                ItemHost host = (ItemHost) AlertScreen.getLastScreen();
                host.clearChanged();
                if (screenState != 14 && screenState != 12) {
                    MenuForm form = (MenuForm) host;
                    if (screenState == 2) {
                        form.addCommand(backCommand);
                        setScreenState(3);
                        form.setType(3);
                    }
                    host.refreshItems();
                    AlertScreen.showDisplayable(form);
                    return;
                }
                ItemHost parent = (ItemHost) host.getParentDisplay();
                parent.refreshItems();
                if (screenState == 14) {
                    AlertScreen.showDisplayable(createScreen(14, (Displayable) parent, true, -1));
                    return;
                }
                AlertScreen.showDisplayable(createScreen(12, (Displayable) parent, true, -1));
                return;
            }

            // folio received
            case 3:
            case 30:
                // Received folios are kept only while the folders are under 946176 bytes and more
                // than 102400 bytes are free. data is read as peer index, path, owner and title in
                // that order; a shorter vector leaves them empty.
                if (946176L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 102400L) {
                    Vector values = (Vector) data;
                    String path = "";
                    String owner = "";
                    String title = "";
                    if (values.size() >= 4) {
                        path = (String) values.elementAt(1);
                        owner = (String) values.elementAt(2);
                        title = (String) values.elementAt(3);
                        BluetoothPeer.deviceAt(((Integer) values.elementAt(0)).intValue()).setLabel(owner);
                    }

                    // Collection states update the collection item. Search states update the found
                    // device and set FLAG_REMOVABLE when an owner name came. When the key is
                    // already collected, they also update the collection item and set FLAG_NOTE;
                    // otherwise they clear it.
                    if (screenState != 2 && screenState != 3 && screenState != 14) {
                        if (screenState == 4 || screenState == 12) {
                            CollectionXmlHandler.addOrUpdateItem(CollectionXmlHandler.getItems(), owner, title, key,
                                    SensorUtils.getCurrentTimestamp(), path);
                        }
                    } else {
                        MenuItem device = CollectionXmlHandler.addOrUpdateItem(CollectionXmlHandler.getSecondaryItems(),
                                owner, title, key, SensorUtils.getCurrentTimestamp(), path);
                        if (owner != null && owner.length() > 0) {
                            device.setFlag(true, MenuItem.FLAG_REMOVABLE);
                        }
                        if (CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), key) != null) {
                            CollectionXmlHandler.addOrUpdateItem(CollectionXmlHandler.getItems(), owner, title, key,
                                    SensorUtils.getCurrentTimestamp(), path);
                            device.setFlag(true, MenuItem.FLAG_NOTE);
                        } else {
                            device.setFlag(false, MenuItem.FLAG_NOTE);
                        }
                    }

                    // Only event 3 counts towards savedCount and updates the progress text.
                    if (event == 3 && (screenState == 2 || screenState == 3 || screenState == 4)) {
                        savedCount++;
                        AlertScreen.setAlertText(Messages.format(83,
                                new String[]{String.valueOf(addedCount), String.valueOf(savedCount)}));
                        return;
                    }
                }
                return;

            case 4:
                // Wakes the worker unless a search is running.
                if (screenState != 2) {
                    wakeWorker();
                    return;
                }
                return;

            case 6:
                // Sharing started, so the main menu is rebuilt to show it.
                SensorSettings.dataReceived = true;
                createScreen(0, null, true, 0);
                return;

            case 7:
                // Sharing stopped. The main menu is rebuilt only if it is showing; otherwise the
                // worker is woken.
                SensorSettings.dataReceived = false;
                if (screenState == 0) {
                    createScreen(0, null, true, 0);
                    return;
                }
                break;

            case 8:
                // Sharing failed. The message defaults to text 29 and is shown over a rebuilt main
                // menu.
                SensorSettings.dataReceived = false;
                if (message == null) {
                    message = Messages.get(29);
                }
                screens.showWarning(message, createScreen(0, null, false, 0));
                return;

            case 9:
            case 11:
            case 23:
                // Queued as type 3, so onCommandAsync shows them only on its code 26 path; the
                // sound plays at once.
                pushRecordFull(event, (byte) 3, null, key, name, data);
                wakeWorker();
                startPlayer();
                return;

            case 10:
            case 22:
                // Queued as type 5; the break leads to the final wakeWorker.
                pushRecord(event, key, name);
                break;

            case 13: {
                Displayable previous;
                // With a list or canvas as the last screen, its change state is cleared and the
                // warning shown over it; otherwise a record is queued.
                if ((previous = AlertScreen.getLastScreen()) instanceof ItemHost) {
                    ((ItemHost) previous).clearChanged();
                    screens.showWarning(message, previous);
                    return;
                }
                pushRecord(event, key, name);
                return;
            }

            case 14:
                // Closes an open question by restoring savedState, then shows warning 117.
                if (screenState == 16) {
                    screenState = savedState;
                }
                screens.showWarning(Messages.format(117, new String[]{name}), null);
                return;

            case 16:
                // Queued for onCommandAsync, which asks the kind 3 question; event 33 removes it
                // if it is still queued.
                pushRecordFull(16, (byte) 3, message, key, name, null);
                return;

            case 17: {
                MenuItem device;
                // 17 means accepted and 18 refused. In found-device views the device gets or loses
                // FLAG_EXPANDED. The type 5 record is what the wait loop in requestSubscription
                // reads.
                if ((screenState == 3 || screenState == 14)
                        && (device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        key)) != null) {
                    device.setFlag(true, MenuItem.FLAG_EXPANDED);
                }
                pushRecord(event, key, name);
                return;
            }

            case 18: {
                MenuItem device;
                if ((screenState == 3 || screenState == 14)
                        && (device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        key)) != null) {
                    device.setFlag(false, MenuItem.FLAG_EXPANDED);
                }
                pushRecord(event, key, name);
                return;
            }

            case 19: {
                MenuItem device;
                // Incoming subscription request. It is queued and the worker woken, so
                // onCommandAsync asks the kind 4 question.
                if ((device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        key)) != null) {
                    device.setFlag(true, MenuItem.FLAG_EXPANDED);
                }
                pushRecord(event, key, name);
                wakeWorker();
                return;
            }

            case 20: {
                // Subscription ended. The sixth and seventh fields are set to "0", the collection
                // saved, and the screen from before the question restored.
                CollectionXmlHandler.addOrUpdateBuddy(name, key, null, null, null, "0", "0", null);
                MenuItem device;
                if ((device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        key)) != null) {
                    device.setFlag(false, MenuItem.FLAG_EXPANDED);
                }
                try {
                    CollectionXmlHandler.saveCollections("collection.txt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setScreenState(savedState);
                AlertScreen.showDisplayable(previousScreen);
                return;
            }

            case 27:
                // requestSubscription treats code 27 as no answer.
                pushRecord(27, key, name);
                return;

            case 29: {
                // Turns the search form into state 30 with Back and shows text 120.
                ItemHost host = (ItemHost) AlertScreen.getLastScreen();
                host.clearChanged();
                MenuForm form = (MenuForm) host;
                form.addCommand(backCommand);
                setScreenState(30);
                form.setType(30);
                screens.showInfo(Messages.get(120), (Displayable) host);
                return;
            }

            case 31: {
                String stored = null;
                MenuItem entry;
                // A collected or buddy entry with FLAG_CHECKED queues notice 21 with text 33.
                if ((entry = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), key)) != null
                        || (entry = CollectionXmlHandler.findBuddy(key)) != null) {
                    stored = CollectionXmlHandler.getListValue(entry, 0);
                }
                if (entry != null && entry.hasFlag(MenuItem.FLAG_CHECKED)) {
                    if (stored == null) {
                        stored = name;
                    }
                    pushRecordFull(21, (byte) 3, Messages.format(33, new String[]{stored}), key, stored, null);
                    return;
                }
                return;
            }

            case 33: {
                int recordIndex;
                // findRecordByValue returns the start of the first record with code 16. That
                // record is removed so its question is never asked; without one, the open question
                // is closed.
                if ((recordIndex = findRecordByValue(16)) > -1) {
                    removeRecord(recordIndex);
                    return;
                }
                setScreenState(savedState);
                AlertScreen.showDisplayable(previousScreen);
                return;
            }

            default:
                return;
        }

        wakeWorker();
    }

    private void onMenuCommand(Command c, Displayable d) {
        // Fixed menu commands are checked first, then the focused row.
        boolean handled = false;

        if (c == quitCommand) {
            screens.showMessage(77);
            // notifyDestroyed does not call destroyApp, so destroyApp is called first.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            handled = true;
        } else if (c == deleteRecordCommand) {
            // Opens the help topics and pushes the row to restore later.
            pushBackStack(((ItemHost) d).getSelectedIndex());
            createScreen(19, null, true, 0);
            handled = true;
        } else if (c == optionsCommand) {
            // The sound list preselects row 0 when sound is on.
            int selected = SensorSettings.connecting ? 0 : 1;
            pushBackStack(((ItemHost) d).getSelectedIndex());
            createScreen(18, null, true, selected);
            handled = true;
        } else if (c == moveItemCommand) {
            resetApplication(c, d);
            handled = true;
        }

        if (handled) {
            return;
        }

        // With notifyOnChange off, every row only shows warning 120.
        if (!SensorSettings.notifyOnChange) {
            screens.showWarning(Messages.get(120), d);
            return;
        }

        int selected = ((ItemHost) d).getSelectedIndex();
        // Example: without a folio, row 0 becomes 0 + 2 = 2, the folio entry.
        int menuItem = selected;

        // without a folio the first two menu entries are missing
        if (!FolioCodec.hasFolio()) {
            menuItem += 2;
        }

        switch (menuItem) {
            case 0:
                // Row 0 toggles sharing. It starts a BluetoothSearch when not sharing and
                // otherwise shuts the socket down; it needs sensorAvailable.
                if (SensorSettings.sensorAvailable) {
                    if (!SensorSettings.dataReceived) {
                        screens.showMessage(25);
                        Sensor.btSocket = new BluetoothSearch(this);
                        return;
                    }
                    screens.showMessage(24);
                    Sensor.btSocket.shutdown(true);
                    return;
                }
                screens.showWarning(Messages.get(29), d);
                return;

            case 1:
                // Device search needs sharing to be running. It polls the socket's tryCancel every
                // 300 ms until that returns false. If the manager accepts a cancel, it is
                // cancelled, and this thread waits for a notify on this object plus 200 ms before
                // the canceled flag is cleared. Then the found list is cleared, the search screen
                // built (it shows itself), and request 161, 162, 1 submitted.
                if (SensorSettings.dataReceived) {
                    screens.showMessage(77);
                    resetTimer();
                    pushBackStack(selected);
                    while (Sensor.btSocket.tryCancel(-1)) {
                        try {
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                    }
                    if (Sensor.btManager.tryCancel(-1)) {
                        Sensor.btManager.setCanceled(true);
                        Sensor.btManager.cancel();
                        synchronized (this) {
                            try {
                                this.wait();
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                        }
                        Sensor.btManager.setCanceled(false);
                    }
                    CollectionXmlHandler.clearSecondaryItems();
                    createScreen(2, null, false, -1);
                    Sensor.btManager.submitRequest(new int[]{161, 162, 1}, null, null, null);
                    return;
                }
                screens.showWarning(Messages.get(87), d);
                return;

            case 2:
                // An existing folio opens directly. Otherwise, with the sensor, state 23 asks
                // question 42 (kind 1), and its yes opens the name box.
                pushBackStack(selected);
                screens.showMessage(77);
                if (FolioCodec.hasFolio()) {
                    createScreen(11, d, true, -1);
                    return;
                }
                if (SensorSettings.sensorAvailable) {
                    setScreenState(23);
                    askQuestion(Messages.get(273), Messages.get(269), (byte) 1, Messages.get(42), c, d);
                    return;
                }
                screens.showInfo(Messages.get(29), d);
                return;

            case 3:
                pushBackStack(selected);
                screens.showMessage(77);
                createScreen(4, null, true, -1);
                return;

            case 4:
                pushBackStack(selected);
                screens.showMessage(77);
                createScreen(5, null, true, -1);
                return;

            case 5:
                pushBackStack(selected);
                createScreen(7, null, true, -1);
                return;

            case 6:
                AlertScreen.getCurrent();
                // Row 6 shows Sensor.mainForm.
                AlertScreen.showDisplayable(Sensor.mainForm);
                break;

            default:
                break;
        }
    }

    private void composeMessage(Command c, Displayable d, String folder, boolean toSelf) {
        // With toSelf, the local address and friendly name are used as the entry, so the text goes
        // to the own diary; otherwise the selected entry is used. Tag 1 marks the canvas as
        // composed, which postMessage and the resend limit read. dirty makes leaving ask to save.
        screens.showMessage(77);
        String[] entry = toSelf
                ? new String[]{BluetoothDataTransfer.localAddress, BluetoothDataTransfer.getLocalDevice().getFriendlyName()}
                : getSelectedEntry(d);
        listMode = 1;

        if (d instanceof MenuForm) {
            // When issued from a menu form, its row is pushed so leaving can pop it.
            pushBackStack(((MenuForm) d).getSelectedIndex());
        }

        Vector content = new Vector(3);
        MessageXmlHandler.addDefaultEntries(content, folder, BluetoothDataTransfer.getLocalDevice().getFriendlyName(), entry[1]);
        ItemListCanvas canvas = new ItemListCanvas(Messages.get(203), this, screenState, d, content, 3, folder, true);
        canvas.tag = 1;
        canvas.applyCommandSet(CollectionXmlHandler.isBlocked(entry[0]), false, toSelf, getScreenState(), listMode);
        canvas.setCommandListener(this);
        canvas.dirty = true;
        AlertScreen.showDisplayable(canvas);
    }

    private void viewMessage(Displayable d) {
        // Opens a diary cell in a message view. In the own folio, an unread cell (field 8 equal to
        // "0") gets markSender and the diary is saved to folder 6. The header comes from fields 2,
        // 0, 7 and 0, the body (type 20) from field 1, and field 3, when present, becomes a type
        // 10 item.
        listMode = 0;
        ItemHost host = (ItemHost) d;
        String folder = host instanceof ItemListCanvas
                ? ((ItemListCanvas) host).baseUrl : FileUtils.getFolderPath(6);
        MenuItem entry = host.getCurrentItem().getModel();
        Vector content = new Vector();
        Vector header = new Vector();
        String read = DiaryXmlHandler.getField(entry, 8);

        if (getScreenState() == 11 && read.equals("0")) {
            DiaryXmlHandler.markSender(entry);
            try {
                DiaryXmlHandler.saveDiary(FileUtils.getFolderPath(6), ((ItemListCanvas) d).getItems());
            } catch (Exception e) {}
        }

        String sender = DiaryXmlHandler.getField(entry, 4);
        header.addElement(DiaryXmlHandler.getField(entry, 2));
        header.addElement(DiaryXmlHandler.getField(entry, 0));
        header.addElement(DiaryXmlHandler.getField(entry, 7));
        header.addElement(DiaryXmlHandler.getField(entry, 0));
        // The view is editable only in the own folio with the sensor, and only when the sender
        // equals the local address; the same flag selects the commands.
        boolean own = screenState == 11 && SensorSettings.sensorAvailable
                ? sender != null && sender.equals(BluetoothDataTransfer.localAddress) : false;
        content.addElement(new MenuItem(2, 4, null, header, false, false, -1, 0));
        content.addElement(new MenuItem(20, 3, DiaryXmlHandler.getField(entry, 1), null, false, false, -1, 0));

        if (DiaryXmlHandler.getField(entry, 3) != null) {
            content.addElement(new MenuItem(10, 2, DiaryXmlHandler.getField(entry, 3), null, false, false, -1, 0));
        }

        ItemListCanvas canvas = new ItemListCanvas(Messages.get(203), this, screenState, d, content, 3, folder, own);
        canvas.tag = 0;
        canvas.applyCommandSet(CollectionXmlHandler.isBlocked(sender), own, false, getScreenState(), listMode);
        canvas.setCommandListener(this);
        AlertScreen.showDisplayable(canvas);
    }

    private void postMessage(Command c, Displayable d, boolean toDiary) {
        // Builds a diary row from the canvas. toDiary stores it in the folio; otherwise it is sent
        // to the folio owner.
        ItemListCanvas canvas = (ItemListCanvas) d;
        Vector content = canvas.getItems();
        SensorUtils.cleanupStaleFiles(content, FileUtils.getFolderPath(8));
        String title = MessageXmlHandler.getText(content);
        // A viewed cell (tag 0) saved to the diary gets a new timestamp; otherwise the sender time
        // from the content is kept.
        String time = toDiary && canvas.tag == 0
                ? SensorUtils.getCurrentTimestamp() : MessageXmlHandler.getSenderTime(content);
        String body = MessageXmlHandler.getText(content);
        String attachment = MessageXmlHandler.getSenderImage(content);
        Vector entry = DiaryXmlHandler.buildRow(title, time, body,
                BluetoothDataTransfer.getLocalDevice().getBluetoothAddress(), attachment,
                BluetoothDataTransfer.getLocalDevice().getFriendlyName());

        // estimate the size the message takes in the folio
        int size = 0;
        // Estimated folio bytes. Example for a type 1 part with values "a.jpg" (a 1000-byte file)
        // and "hi", a 14-character time, a 12-character address and a 6-character name: 1000+5+36
        // = 1041, then 2+14+12+12+287+30 = 357 (plus 273 when no entry is saved), total 1398. A
        // type 10 part adds count+31, and a type 20 part adds count.
        boolean hasText = false;
        for (int i = 0; i < content.size(); i++) {
            MenuItem part = (MenuItem) content.elementAt(i);
            if (part.type == 1) {
                Vector values = part.options;
                for (int j = 0; j < values.size(); j++) {
                    String value = (String) values.elementAt(j);
                    if (j == 0) {
                        int fileSize;
                        if ((fileSize = FileUtils.getFileSize(FileUtils.getFolderPath(toDiary ? 4 : 8) + value)) == -1) {
                            fileSize = 0;
                        }
                        size = size + fileSize + value.length();
                        size += 36;
                    } else if (j == 1) {
                        size = size + SensorUtils.escapeXmlString(value).length() + time.length()
                                + BluetoothDataTransfer.getLocalDevice().getBluetoothAddress().length()
                                + (BluetoothDataTransfer.getLocalDevice().getFriendlyName().length() << 1) + 287;
                        // The first saved entry costs 273 more bytes.
                        if (DiaryXmlHandler.getSavedCount() == 0) {
                            size += 273;
                        }
                        size += 30;
                    }
                }
            } else if (part.type == 10) {
                hasText = true;
                size += part.count;
                size += 31;
            } else if (part.type == 20) {
                size += part.count;
            }
        }

        // 24 bytes are added when there is no type 10 part.
        if (!hasText) {
            size += 24;
        }

        if (toDiary) {
            screens.showMessage(77);
            ItemListCanvas folio;
            // Uses the folio canvas, skipping a message view in between.
            if ((folio = (ItemListCanvas) canvas.getParentDisplay()).getViewType() == 3) {
                folio = (ItemListCanvas) folio.getParentDisplay();
            }
            // Folio limit of 59000 bytes. For example, a sum of 58500 plus a 600-byte entry gives
            // 59100, which triggers warning 115 and nothing is stored.
            if (ItemListCanvas.sumSizes(folio.getItems()) + size > 59000) {
                screens.showWarning(Messages.get(115), canvas);
                return;
            }
            MenuItem cell = new MenuItem(3, folio.pageCount, null, entry, size);
            cell.dirty = true;
            // Editing an existing cell (tag not 1) removes the old cell and decrements the
            // counter, so the increment after saving leaves the count unchanged.
            if (canvas.tag != 1) {
                DiaryXmlHandler.setSavedCount(DiaryXmlHandler.getSavedCount() - 1);
                folio.removeItem((ItemDataSource) folio.current);
            }
            folio.addItem(cell, -1);
            DiaryXmlHandler.removeCell(folio);
            folio.dirty = true;
            returnCommand = null;
            saveFolio(folio, folio.getItems(), false);
            DiaryXmlHandler.setSavedCount(DiaryXmlHandler.getSavedCount() + 1);
            folio.refreshItems();
            screens.showConfirmation(Messages.get(59), folio);
            return;
        }

        // For sending in the own folio, owner and name are options 4 and 5 of the current diary
        // cell, taken from the parent's current item when the current one is not type 3. In other
        // views the selected entry supplies them.
        ItemHost parent = (ItemHost) ((ItemListCanvas) d).getParentDisplay();
        String owner;
        String name;
        if (screenState == 11) {
            MenuItem source;
            if ((source = (MenuItem) parent.getCurrentItem()).type != 3) {
                source = (MenuItem) ((ItemHost) parent.getParentDisplay()).getCurrentItem();
            }
            owner = (String) source.options.elementAt(4);
            name = (String) source.options.elementAt(5);
        } else {
            String[] selection = getSelectedEntry((Displayable) parent);
            owner = selection[0];
            name = selection[1];
        }

        try {
            canvas.createAlert(true, 78, new String[]{name}, null);
            Vector keys = new Vector();
            keys.addElement(owner);
            Vector peers;
            // With the peer found, request 12 goes out with one cell at level 1 and folder 8.
            // Otherwise warning 76 appears if the transfer was cancelled, or 121.
            if ((peers = connectPeers(keys, true, false, false)).size() > 0) {
                MenuItem cell = new MenuItem(3, 1, null, entry, 0);
                Vector cells = new Vector(1);
                cells.addElement(cell);
                Sensor.btManager.setRecipient(name);
                Sensor.btManager.submitRequest(new int[]{12}, peers, cells, FileUtils.getFolderPath(8));
                return;
            }
            canvas.clearChanged();
            String message = Sensor.btManager.isCanceled() ? Messages.get(76)
                    : Messages.format(121, new String[]{name});
            screens.showWarning(message, canvas);
        } catch (Exception e) {
            canvas.clearChanged();
        }
    }

    private String saveToCollection(Displayable d, boolean single) {
        // Moves received folios from temp folder 11 into the collection and returns the temp path
        // 12 for the last key handled.
        screens.showMessage(77);
        ItemHost host = (ItemHost) d;
        Vector indexes = new Vector();
        FileConnection connection = null;
        int count = 0;
        String key = "";
        String name = "";

        // In the found list, the marked rows plus the focused row if it is not marked, or only the
        // focused row when single is set or none is marked. In a folio view, only its device.
        if (host.getType() == 3) {
            if (host.countMarked() != 0 && !single) {
                indexes = host.getMarkedIndexes();
                ListCustomItem current = (ListCustomItem) host.getCurrentItem();
                if (!current.hasFlag(MenuItem.FLAG_MARKED)) {
                    indexes.addElement(new Integer(host.getSelectedIndex()));
                }
            } else {
                indexes.addElement(new Integer(host.getSelectedIndex()));
            }
            count = indexes.size();
        } else if (host.getType() == 14) {
            String[] selection = getSelection(d);
            key = selection[0];
            name = selection[1];
            count = 1;
        }

        int saved = 0;
        Exception error = null;
        try {
            for (int i = 0; i < count; i++) {
                MenuItem device;
                if (host.getType() == 3) {
                    device = CollectionXmlHandler.getSecondaryItem(((Integer) indexes.elementAt(i)).intValue());
                    // Devices without a folio (no FLAG_REMOVABLE) and those already collected
                    // (FLAG_NOTE) are skipped.
                    if (!device.hasFlag(MenuItem.FLAG_REMOVABLE) || device.hasFlag(MenuItem.FLAG_NOTE)) {
                        continue;
                    }
                    key = CollectionXmlHandler.getListValue(device, 4);
                    name = CollectionXmlHandler.getListValue(device, 0);
                } else {
                    device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(), key);
                }

                String target = FileUtils.getTempPath(12, key);
                String source = FileUtils.getTempPath(11, key);

                // move the received folio from the temporary folder into the collection
                if ((connection = (FileConnection) Connector.open(source)).exists() && connection.isDirectory()) {
                    // The owner comes from the type 31 element, the title from type 20 and the
                    // time from the folder. The collection item points at the target path plus the
                    // frame file name. The folder is renamed to the key, and the device gets
                    // FLAG_NOTE and its new path in option 3.
                    Vector folio = new Vector();
                    String owner = "";
                    String title = "";
                    FolioCodec.loadFolio(source, folio);
                    String fileName = FolioCodec.getFrameName(folio);
                    MenuItem ownerItem;
                    if ((ownerItem = FolioCodec.findElement(folio, 31, 1)) != null) {
                        owner = ownerItem.text;
                    }
                    MenuItem titleItem;
                    if ((titleItem = FolioCodec.findElement(folio, 20, 1)) != null) {
                        title = titleItem.text;
                    }
                    String time = FolioCodec.getLastModifiedText(source, 0);
                    CollectionXmlHandler.addOrUpdateItem(CollectionXmlHandler.getItems(), owner, title, key, time,
                            target + fileName);
                    // FileConnection.rename keeps the folder in the same parent directory and
                    // gives it the key as its name.
                    connection.rename(key);
                    saved++;
                    device.setFlag(true, MenuItem.FLAG_NOTE);
                    device.options.setElementAt(target + fileName, 3);
                }
                connection.close();
            }
            CollectionXmlHandler.saveCollections("collection.txt");
        } catch (XmlParseException e) {
            error = e;
            try {
                connection.close();
            } catch (Exception ex) {}
        } catch (IOException e) {
            error = e;
            try {
                connection.close();
            } catch (Exception ex) {}
        }

        // On an error the collection is still saved, the error text shown, and the path returned.
        if (error != null) {
            try {
                CollectionXmlHandler.saveCollections("collection.txt");
            } catch (Exception ex) {}
            screens.showInfo(error.getMessage(), d);
            return FileUtils.getTempPath(12, key);
        }

        // Several saves are reported with a count. A folio view switches its base to the new path
        // and drops the unlist command.
        if (saved > 1) {
            screens.showInfo(Messages.format(64, new String[]{"" + saved}), d);
        } else if (host.getType() == 14) {
            ((ItemListCanvas) d).baseUrl = FileUtils.getTempPath(12, key);
            screens.showConfirmation(Messages.format(26, new String[]{name}), d);
            host.removeCommand(unlistCommand);
        } else {
            screens.showConfirmation(Messages.format(26, new String[]{name}), d);
        }
        return FileUtils.getTempPath(12, key);
    }

    private void removeSubscription(Command c, Displayable d) {
        // Confirmed yes (choiceIndex 1) writes "0" into the sixth and seventh buddy fields, clears
        // the device flags, swaps the folio view commands and shows info 75. Both answers save and
        // return to previousScreen. The first pass asks question 41 (kind 1).
        if (editMode) {
            if (choiceIndex == 1) {
                String[] entry = getSelectedEntry(d);
                CollectionXmlHandler.addOrUpdateBuddy(entry[1], entry[0], null, null, null, "0", "0", null);
                MenuItem device;
                if ((savedState == 3 || screenState == 14)
                        && (device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                        entry[0])) != null) {
                    device.setFlag(false, MenuItem.FLAG_EXPANDED);
                    device.setFlag(false, MenuItem.FLAG_CHECKED);
                }
                if (screenState == 14 || screenState == 12) {
                    ((ItemListCanvas) d).addCommand(removeFromCollectionCommand);
                    ((ItemListCanvas) d).removeCommand(unlinkCommand);
                }
                screens.showInfo(Messages.format(75, new String[]{getSelectedEntry(d)[1]}), d);
            }
            try {
                CollectionXmlHandler.saveCollections("collection.txt");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertScreen.showDisplayable(previousScreen);
            return;
        }
        String[] entry = getSelectedEntry(d);
        String message = Messages.format(41, new String[]{entry[1]});
        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, message, c, d);
    }

    private void addSubscription(Command c, Displayable d) {
        // Runs only on the replay of kind 1 question 36, which requestSubscription asks after the
        // other device accepted. Yes also turns btReady on and saves preferences; the answer sets
        // the device's FLAG_CHECKED and the seventh field.
        if (editMode) {
            String[] entry = getSelectedEntry(d);
            selectedName = entry[1];
            selectedKey = entry[0];
            boolean wasEnabled = SensorSettings.btReady;
            String message;
            String notify;

            if (choiceIndex == 1) {
                SensorSettings.btReady = true;
                try {
                    CollectionXmlHandler.saveCollections("preferences.txt");
                } catch (Exception e) {}
                message = Messages.format(35, new String[]{selectedName});
                notify = "1";
            } else {
                message = Messages.format(34, new String[]{selectedName});
                notify = "0";
            }

            MenuItem device;
            if ((screenState == 3 || screenState == 14)
                    && (device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(),
                    selectedKey)) != null) {
                device.setFlag(choiceIndex == 1, MenuItem.FLAG_CHECKED);
            }

            // In search states, a device not yet in the collection has its folio copied through
            // saveToCollection in single mode, and a folio view takes the new path as its base.
            if ((screenState == 3 || screenState == 14)
                    && CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), selectedKey) == null) {
                String folder = saveToCollection(d, true);
                ((ItemHost) d).removeCommand(unlistCommand);
                if (screenState == 14) {
                    ((ItemListCanvas) d).baseUrl = folder;
                }
            }

            ((ItemHost) d).addCommand(unlinkCommand);
            ((ItemHost) d).removeCommand(removeFromCollectionCommand);
            // The sixth field becomes "1" and the seventh the answer. Confirmation 86 follows only
            // when this answer switched btReady on.
            CollectionXmlHandler.addOrUpdateBuddy(selectedName, selectedKey, null, null, null, "1", notify, null);
            screens.showConfirmation(message, d);
            if (!wasEnabled && SensorSettings.btReady) {
                screens.showConfirmation(Messages.get(86), d);
            }
            try {
                CollectionXmlHandler.saveCollections("collection.txt");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private void requestSubscription(Command c, Displayable d) {
        // Sends request 8 to the device and waits up to 60 seconds for its answer, showing a
        // countdown.
        ItemHost host = (ItemHost) d;
        try {
            String[] entry = getSelectedEntry(d);
            String key = entry[0];
            String name = entry[1];
            Alert alert = host.createAlert(true, 77);
            Vector keys = new Vector();
            keys.addElement(key);
            Vector peers = connectPeers(keys, true, false, false);
            int recordIndex = -1;

            // connectPeers blocks until the device lookup finishes; an empty result means it was
            // not reached.
            if (peers.size() > 0) {
                Sensor.btManager.setRecipient(name);
                Sensor.btManager.submitRequest(new int[]{8}, peers, null, null);
                alert.setTimeout(60000);
                alert.setType(null);
                alert.setIndicator(null);
                alert.setString(Messages.format(100, new String[]{name, String.valueOf(60)}));

                // wait up to a minute for the answer of the other device
                int seconds;
                // This loop runs on the worker thread, so onCommandAsync cannot take the type 5
                // record first. The first type 5 record of any code ends the wait.
                for (seconds = 0; seconds < 60 && (recordIndex = findRecordByType((byte) 5)) <= -1; seconds++) {
                    try {
                        alert.setString(Messages.format(100, new String[]{name, String.valueOf(60 - seconds)}));
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {}
                }

                host.clearChanged();
                int resultCode = -1;
                if (recordIndex > -1) {
                    resultCode = getRecordCode(recordIndex);
                }

                // Code 17 shows confirmation 38 for 3 seconds, then asks question 36 (kind 1),
                // whose yes replays into addSubscription. Code 18 reports the refusal and clears
                // the buddy fields. Code 27 falls through to the no-answer messages.
                if (resultCode > -1 && resultCode != 27) {
                    selectedName = name;
                    selectedKey = key;
                    if (resultCode == 17) {
                        try {
                            CollectionXmlHandler.saveCollections("preferences.txt");
                        } catch (Exception e) {}
                        alert.setType(AlertType.CONFIRMATION);
                        alert.setString(Messages.format(38, new String[]{selectedName}));
                        Thread.sleep(3000L);
                        alert.setType(AlertType.ALARM);
                        askQuestion(Messages.get(282), Messages.get(274), (byte) 1,
                                Messages.format(36, new String[]{selectedName}), c, d);
                    } else if (resultCode == 18) {
                        screens.showInfo(Messages.format(31, new String[]{name}), d);
                        CollectionXmlHandler.addOrUpdateBuddy(selectedName, selectedKey, null, null, null, "0", "0", null);
                        CollectionXmlHandler.saveCollections("collection.txt");
                    }
                    removeRecord(recordIndex);
                    return;
                }

                if (recordIndex > -1) {
                    removeRecord(recordIndex);
                }

                // Example: an answer with code 27 after 10 seconds leaves seconds at 10, which
                // gives text 39; no record within 60 seconds gives text 32.
                if (seconds < 55) {
                    screens.showInfo(Messages.format(39, new String[]{name}), d);
                    return;
                }
                screens.showInfo(Messages.format(32, new String[]{name}), d);
                return;
            }

            host.clearChanged();
            screens.showWarning(Messages.format(73, new String[]{name}), d);
        } catch (Exception e) {
            host.clearChanged();
            screens.showInfo(e.getMessage(), d);
        }
    }

    private void saveMessage(Displayable d) {
        // The message index is on top of backStack, pushed when the view opened.
        int messageIndex = peekBackStack();
        MenuItem message = MessageListDocHandler.getMessage(messageIndex);
        String key = MessageListDocHandler.getField(message, 3);
        String name = MessageListDocHandler.getField(message, 0);
        char kind = MessageListDocHandler.getKind(message);
        String id = MessageListDocHandler.getId((ItemDataSource) message);
        Vector content = ((ItemListCanvas) d).getItems();
        ItemListCanvas canvas = (ItemListCanvas) d;

        // Writes the XML into the message's folder, puts the entry back at the same index with
        // status 'R' and its kind, and saves the list.
        if (canvas.dirty) {
            screens.showMessage(77);
            try {
                SensorUtils.cleanupStaleFiles(content, canvas.baseUrl);
                MessageXmlHandler.saveMessage(MessageListDocHandler.getFolder((ItemDataSource) message),
                        BluetoothDataTransfer.localAddress, BluetoothDataTransfer.localAddress, null, null, content);
                MessageListDocHandler.put(messageIndex, id, name, MessageXmlHandler.getText(content), key,
                        SensorUtils.getCurrentTimestamp(), 'R', kind);
                MessageListDocHandler.save();
                // listMode 9 means sendReply is saving before sending, so the view stays open.
                // Otherwise the index is popped, the parent shown, and the message box reloaded.
                if (listMode != 9) {
                    popBackStack();
                    ItemHost parent = (ItemHost) canvas.getParentDisplay();
                    setScreenState(parent.getType());
                    if (getScreenState() == 5) {
                        ((MenuForm) parent).setItems(MessageListDocHandler.getMessages(true));
                        parent.focusItem(parent.getSelectedIndex());
                    }
                    screens.showConfirmation(Messages.get(55), (Displayable) parent);
                    listMode = 6;
                }
                return;
            } catch (Exception e) {
                screens.showInfo(e.getMessage(), d);
                return;
            }
        }
        screens.showWarning(Messages.get(119), canvas);
    }

    private void sendReply(Command c, Displayable d) {
        // Unless a stored message is being viewed (listMode 6), the content is saved first with
        // listMode 9 so the view stays open, then listMode becomes 7.
        ItemListCanvas canvas = (ItemListCanvas) d;
        if (listMode != 6) {
            listMode = 9;
            saveMessage(d);
            listMode = 7;
        }

        int messageIndex = peekBackStack();
        String key = null;
        String name = null;
        MenuItem message = MessageListDocHandler.getMessage(messageIndex);

        // renameCommand addresses the message's sender, and key and name come from the stored
        // entry. With clearCommand, key and name remain null.
        if (c == renameCommand) {
            key = MessageListDocHandler.getField(message, 3);
            name = MessageListDocHandler.getField(message, 0);
            canvas.createAlert(true, 84, new String[]{name}, null);
        }

        try {
            Vector keys = new Vector();
            keys.addElement(key);
            Vector peers;
            // Request 13 carries the canvas content and the message folder.
            if ((peers = connectPeers(keys, true, false, false)) != null && peers.size() > 0) {
                Vector content = canvas.getItems();
                String folder = MessageListDocHandler.getFolder((ItemDataSource) message);
                Sensor.btManager.setRecipient(name);
                Sensor.btManager.submitRequest(new int[]{13}, peers, content, folder);
                return;
            }
            canvas.clearChanged();
            String text = Sensor.btManager.isCanceled() ? Messages.get(76)
                    : Messages.format(65, new String[]{name});
            screens.showWarning(text, AlertScreen.getLastScreen());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the devices with the given keys, searching for them when needed.
     */
    private synchronized Vector connectPeers(Vector keys, boolean block, boolean refresh, boolean download)
            throws InterruptedException {
        // wait releases the monitor, so handleEvent, which is synchronized on the same object, can
        // run during it.
        if (Sensor.btManager.isSearching()) {
            this.wait();
        }

        Vector found = null;
        int[] operations = new int[5];
        int count = 0;
        resetTimer();

        // Operations by case. With no keys: 163 and 162. When all keys are known: 165 or 162 when
        // refreshing; otherwise 162 only if fewer keys pass the stricter findDevices(keys, true)
        // check. When some keys are unknown: 164, then 165 or 162. For example, two known keys
        // that both pass the check and no refresh leave count at 0, and the found vector returns
        // at once.
        if (keys == null) {
            operations[count++] = 163;
            operations[count++] = 162;
        } else if ((found = BluetoothPeer.findDevices(keys, false)).size() == keys.size()) {
            if (refresh) {
                operations[count++] = download ? 165 : 162;
            } else if ((found = BluetoothPeer.findDevices(keys, true)).size() != keys.size()) {
                operations[count++] = 162;
            }
        } else {
            operations[count++] = 164;
            operations[count++] = download ? 165 : 162;
        }

        // Copies the used part of operations into an array of exact length.
        if (count > 0) {
            int[] request = new int[count];
            for (int i = 0; i < count; i++) {
                request[i] = operations[i];
            }
            Sensor.btManager.submitRequest(request, found, keys, null);
            // When blocking, waits for a notify, then queries the devices again with the stricter
            // check. refreshFolios reads the result as Integer peer indexes.
            if (block) {
                synchronized (this) {
                    this.wait();
                }
                found = BluetoothPeer.findDevices(keys, true);
            }
        }
        return found;
    }

    public final synchronized void saveFolio(ItemListCanvas canvas, Vector content, boolean report) {
        // A folio without changes is not written; warning 119 is shown only when report is set.
        try {
            if (!canvas.dirty) {
                if (report) {
                    screens.showWarning(Messages.get(119), canvas);
                }
                return;
            }

            screens.showMessage(77);
            String fileName = FolioCodec.getFrameName(canvas.getItems());
            FileConnection connection;
            // Saving needs the frame image file in folder 4; without it warning 123 is shown when
            // report is set.
            if ((connection = (FileConnection) Connector.open(FileUtils.getFolderPath(4) + fileName)).exists()) {
                connection.close();
                SensorUtils.cleanupStaleFiles(content, canvas.baseUrl);
                FolioCodec.saveFolio(FileUtils.getFolderPath(4), content);
                DiaryXmlHandler.saveDiary(FileUtils.getFolderPath(4), content);
                canvas.dirty = false;

                // The size check runs after writing. Above 60000 bytes, warning 115 is shown and
                // the name update and publishing are skipped.
                if (FileUtils.getDirectorySize(FileUtils.getFolderPath(4)) > 60000L) {
                    screens.showWarning(Messages.get(115), canvas);
                    return;
                }

                BluetoothDataTransfer.setRemoteAddress(FolioCodec.getDurianName(content));

                if (SensorSettings.dataReceived) {
                    BluetoothSearch.publishFolio(Sensor.btSocket.connections, content);
                }

                // With returnCommand equal to stopScanCommand, the main menu is built (not shown);
                // otherwise confirmation 71 appears when report is set. Errors are ignored.
                if (returnCommand != stopScanCommand) {
                    if (!report) {
                        return;
                    }
                    screens.showConfirmation(Messages.get(71), canvas);
                } else {
                    createScreen(0, null, false, 0);
                }
            } else {
                connection.close();
                if (!report) {
                    return;
                }
                screens.showWarning(Messages.get(123), canvas);
            }
        } catch (Exception e) {}
    }

    private void toggleBlock(Command c, Displayable d) {
        // Toggles the block on the selected device. Unblocking writes "0" to the fifth field.
        // Blocking writes a timestamp, "1" to the fifth field and "0" to the sixth and seventh,
        // using text 93 when the device was subscribed and 94 otherwise.
        String[] entry = getSelectedEntry(d);
        String key = entry[0];
        String name = entry[1];
        boolean blocked = false;
        boolean subscribed = false;
        MenuItem known;

        if ((known = CollectionXmlHandler.findBuddy(key)) != null) {
            blocked = known.hasFlag(MenuItem.FLAG_LOCKED);
            subscribed = known.hasFlag(MenuItem.FLAG_EXPANDED);
        }

        String message;
        if (blocked) {
            message = Messages.format(91, new String[]{name});
            CollectionXmlHandler.addOrUpdateBuddy(name, key, null, null, "0", null, null, null);
        } else {
            message = Messages.format(subscribed ? 93 : 94, new String[]{name});
            CollectionXmlHandler.addOrUpdateBuddy(name, key, null, SensorUtils.getCurrentTimestamp(), "1", "0", "0", null);
        }

        screens.showConfirmation(message, d);
        try {
            CollectionXmlHandler.saveCollections("collection.txt");
        } catch (IOException e) {}

        MenuItem updated = CollectionXmlHandler.findBuddy(key);

        // Refreshes commands for the new lock state: the message view uses the message kind; folio
        // views use applyCommandSet for a message view and rebuildCommands otherwise.
        if (screenState != 14 && screenState != 12 && screenState != 11) {
            if (screenState == 15) {
                ItemListCanvas canvas = (ItemListCanvas) d;
                MenuItem current = MessageListDocHandler.getMessage(peekBackStack());
                MessageListDocHandler.getField(current, 3);
                canvas.updateCommands(MessageListDocHandler.getKind(current), updated.hasFlag(MenuItem.FLAG_LOCKED),
                        listMode);
            }
        } else {
            ItemListCanvas canvas = (ItemListCanvas) d;
            if (screenState == 14) {
                MenuItem device = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getSecondaryItems(), key);
                device.setFlag(device.hasFlag(MenuItem.FLAG_NOTE), MenuItem.FLAG_NOTE);
            }
            if (canvas.getViewType() == 3) {
                canvas.applyCommandSet(updated.hasFlag(MenuItem.FLAG_LOCKED), false, false, getScreenState(), listMode);
            } else {
                canvas.rebuildCommands(updated);
            }
        }

        // In the found lists the row's FLAG_LOCKED is toggled, and blocking also clears
        // FLAG_EXPANDED and FLAG_CHECKED. Collection rows are only laid out again.
        if (screenState == 3 || screenState == 14 || screenState == 4 || screenState == 12) {
            MenuForm form = (MenuForm) (screenState != 3 && screenState != 4 ? ((ItemHost) d).getParentDisplay() : d);
            ListCustomItem current = (ListCustomItem) form.getCurrentItem();
            if (screenState == 3 || screenState == 14) {
                MenuItem item = current.model;
                if (item.hasFlag(MenuItem.FLAG_LOCKED)) {
                    item.setFlag(false, MenuItem.FLAG_LOCKED);
                } else {
                    item.setFlag(true, MenuItem.FLAG_LOCKED);
                    item.setFlag(false, MenuItem.FLAG_EXPANDED);
                    item.setFlag(false, MenuItem.FLAG_CHECKED);
                }
            }
            // The upper 16 bits of the form flags select the layout; for example, flags 0x00030000
            // give 3.
            current.layoutContent((form.getFlags() & ~0xffff) >> 16);
        }
    }

    private void startMessage(Command c, Displayable d) {
        // The list entry is the one in the parent list, except in states 3 and 4 where d is the
        // list.
        Displayable list = screenState != 4 && screenState != 3 ? ((ItemHost) d).getParentDisplay() : d;
        ListCustomItem current = (ListCustomItem) ((ItemHost) list).getCurrentItem();

        if (current.hasFlag(MenuItem.FLAG_LOCKED)) {
            screens.showWarning(Messages.get(95), d);
            return;
        }

        // choiceIndex 0 starts a message stored in the message box (state 15 draft, listMode 7),
        // limited to 25 messages; 1 composes to the owner in folder 8.
        if (editMode) {
            switch (choiceIndex) {
                case 0: {
                    if (MessageListDocHandler.getCount() >= 25) {
                        screens.showInfo(Messages.get(134), d);
                        screenState = savedState;
                        return;
                    }
                    int selected = ((ItemHost) list).getSelectedIndex();
                    String name;
                    if (screenState != 4 && screenState != 12) {
                        String[] entry = getSelectedEntry(d);
                        selectedKey = entry[0];
                        name = entry[1];
                    } else {
                        MenuItem item = CollectionXmlHandler.getItem(selected);
                        selectedKey = CollectionXmlHandler.getListValue(item, 4);
                        name = CollectionXmlHandler.getListValue(item, 0);
                    }
                    selectedName = name;
                    screens.showMessage(77);
                    listMode = 7;
                    createScreen(15, d, true, -1);
                    return;
                }
                case 1:
                    composeMessage(c, d, FileUtils.getFolderPath(8), false);
                    break;
                default:
                    break;
            }
            return;
        }
        // The first pass offers the two message types through askChoice.
        askChoice(Messages.get(217), new String[]{Messages.get(216), Messages.get(215)}, c, d);
    }

    private void refreshFolios(Command c, Displayable d) {
        // Choice 0 refreshes the focused entry, choice 1 every collection entry; both clear
        // FLAG_PINNED on the entries they refresh. The state is set to 4 before connectPeers, so
        // events are applied to the collection.
        if (editMode) {
            Vector keys = new Vector();
            String[] entry = null;

            switch (choiceIndex) {
                case 0: {
                    entry = getSelectedEntry(d);
                    ((ItemHost) d).createAlert(true, 63, new String[]{entry[1]}, AlertType.INFO);
                    MenuItem item = ((ItemHost) d).getCurrentItem().getModel();
                    item.setFlag(false, MenuItem.FLAG_PINNED);
                    keys.addElement(CollectionXmlHandler.getListValue(item, 4));
                    break;
                }
                case 1: {
                    ((ItemHost) d).createAlert(true, 77);
                    Vector items = CollectionXmlHandler.getItems();
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        MenuItem item = (MenuItem) items.elementAt(i);
                        item.setFlag(false, MenuItem.FLAG_PINNED);
                        keys.addElement(CollectionXmlHandler.getListValue(item, 4));
                    }
                    break;
                }
                default:
                    break;
            }

            try {
                setScreenState(4);
                Vector found = connectPeers(keys, true, true, false);
                int count = 0;
                if (found != null) {
                    count = found.size();
                }
                // One peer found gives text 72. When refreshing all, its name is taken from the
                // collection entry matching the peer's address. With choice 0 and nothing found,
                // text 73 is shown; any other result just shows the list again.
                if (count == 1) {
                    if (entry == null) {
                        int peerIndex = ((Integer) found.firstElement()).intValue();
                        MenuItem item = (MenuItem) CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(),
                                BluetoothPeer.deviceAt(peerIndex).getAddress());
                        entry = new String[2];
                        entry[1] = CollectionXmlHandler.getListValue(item, 0);
                    }
                    screens.showInfo(Messages.format(72, new String[]{entry[1]}), d);
                    return;
                }
                if (choiceIndex == 0 && count == 0) {
                    screens.showInfo(Messages.format(73, new String[]{entry[1]}), d);
                    return;
                }
                AlertScreen.showDisplayable(d);
                return;
            } catch (Exception e) {
                AlertScreen.showDisplayable(d);
                return;
            }
        }

        // The first pass offers both choices.
        String[] options = new String[2];
        options[0] = Messages.get(104);
        options[1] = Messages.get(106);
        askChoice(Messages.get(105), options, c, d);
    }

    private void fetchFolios(Displayable d) {
        // Collects the keys of the marked entries, or of the focused entry when none is marked; a
        // name is kept only for a single entry.
        savedCount = 0;
        AlertScreen.setLastScreen(d);
        int marked = ((ItemHost) d).countMarked();
        Vector keys = new Vector();
        String name = "";

        if (marked > 0) {
            Vector indexes = ((ItemHost) d).getMarkedIndexes();
            int size = indexes.size();
            for (int i = 0; i < size; i++) {
                int index = ((Integer) indexes.elementAt(i)).intValue();
                MenuItem item = screenState == 3 ? CollectionXmlHandler.getSecondaryItem(index)
                        : CollectionXmlHandler.getItem(index);
                keys.addElement(CollectionXmlHandler.getListValue(item, 4));
                if (marked == 1) {
                    name = CollectionXmlHandler.getListValue(item, 0);
                }
            }
        } else {
            String[] entry = getSelection(d);
            keys.addElement(entry[0]);
            name = entry[1];
        }

        // Several keys get the generic wait alert; one key gets text 63 with its name.
        if (keys.size() > 1) {
            ((ItemHost) d).createAlert(true, 77);
        } else {
            ((ItemHost) d).createAlert(true, 63, new String[]{name}, null);
        }

        try {
            Vector found;
            // Found peers receive request 20. A cancel shows warning 76; otherwise the list is
            // shown again.
            if ((found = connectPeers(keys, true, true, true)) != null && found.size() > 0) {
                Sensor.btManager.setRecipient(name);
                Sensor.btManager.submitRequest(new int[]{20}, found, null, null);
                return;
            }
            if (Sensor.btManager.isCanceled()) {
                screens.showWarning(Messages.get(76), d);
                return;
            }
            AlertScreen.showDisplayable(d);
        } catch (Exception e) {
            AlertScreen.showDisplayable(AlertScreen.getLastScreen());
        }
    }

    private void askQuestion(String yes, String no, byte kind, String text, Command command, Displayable screen) {
        // wait until no alert is shown any more
        for (int i = 0; i < 10 && (screen instanceof Alert || screen == screens);
                screen = AlertScreen.getCurrent(), i++) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {}
        }

        // The loop above waits up to 10 seconds while the screen, re-read from the display each
        // second, is an Alert or the wait screen. After 10 tries it goes on anyway, storing that
        // screen as previousScreen.
        alertKind = kind;
        savedState = getScreenState();
        returnCommand = command;
        previousScreen = screen;
        setScreenState(16);
        // New answer commands are made for each question. onCommand compares them by identity, so
        // only this alert's buttons count as answers.
        alertPrimaryCommand = new Command(yes, Command.OK, 1);
        alertSecondaryCommand = new Command(no, Command.CANCEL, 1);
        // The alert has no timeout set here and closes only through its two commands.
        Alert alert = new Alert("\n", text, null, null);
        alert.addCommand(alertPrimaryCommand);
        alert.addCommand(alertSecondaryCommand);
        alert.setCommandListener(this);
        screens.showAlert(alert, AlertType.INFO);
    }

    private void askChoice(String title, String[] options, Command command, Displayable screen) {
        // Reads savedState before overwriting it: 24 means the folio naming flow, giving kind 5,
        // and anything else gives kind 2.
        alertKind = savedState == 24 ? (byte) 5 : (byte) 2;
        savedState = getScreenState();
        returnCommand = command;
        previousScreen = screen;
        setScreenState(16);
        List list = new List(title, Choice.IMPLICIT);
        list.addCommand(backCommand);
        list.setSelectCommand(selectCommand);
        list.setCommandListener(this);
        for (int i = 0; i < options.length; i++) {
            list.append(options[i], null);
        }
        AlertScreen.showDisplayable(list);
    }

    private void clearFolio(Command c, Displayable d) {
        // When confirmed, the canvas runs action 10 and focuses its first item; the first pass
        // asks question 53.
        ItemListCanvas canvas = (ItemListCanvas) d;
        if (editMode) {
            canvas.handleAction(10, null);
            canvas.focusItem(0);
            AlertScreen.showDisplayable(canvas);
            return;
        }
        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(53), c, d);
    }

    public final void dismissEditor(Command c, Displayable d) {
        // choiceIndex 0 discards the editor and returns to its parent, popping backStack unless
        // the parent is a canvas. choiceIndex 1 posts the content: the own folio stores it in the
        // diary unless it was started by finishCommand; otherwise it is sent.
        ItemListCanvas canvas = (ItemListCanvas) d;
        if (editMode) {
            if (choiceIndex == 0) {
                if (canvas.getParentDisplay() instanceof ItemListCanvas) {
                    if (canvas.getParentDisplay() instanceof ItemListCanvas) {
                        AlertScreen.showDisplayable(canvas.getParentDisplay());
                        return;
                    }
                    popBackStack();
                    AlertScreen.showDisplayable(canvas.getParentDisplay());
                    return;
                }
                popBackStack();
                AlertScreen.showDisplayable(canvas.getParentDisplay());
                return;
            }
            AlertScreen.showDisplayable(canvas);
            if (screenState == 11 && lastAction != finishCommand) {
                postMessage(c, canvas, true);
                return;
            }
            postMessage(c, canvas, false);
            lastAction = null;
            return;
        }

        // In the own folio the question appears only on page 1 or on the last page; on page 2 of 3
        // the canvas is shown again without asking. Outside the own folio, page and pages are both
        // 0, so the question is always asked.
        int page = 0;
        int pages = 0;
        if (screenState == 11) {
            page = (canvas = (ItemListCanvas) canvas.getParentDisplay()).getPageIndex();
            pages = canvas.pageCount;
        }
        if (page != 1 && page != pages) {
            AlertScreen.showDisplayable(canvas);
            return;
        }
        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, Messages.get(79), c, d);
    }

    private void closeEditor(Command c, Displayable d) {
        // Works like dismissEditor, without the page check.
        ItemListCanvas canvas = (ItemListCanvas) d;
        if (editMode) {
            if (choiceIndex == 0) {
                if (canvas.getParentDisplay() instanceof ItemListCanvas) {
                    AlertScreen.showDisplayable(canvas.getParentDisplay());
                    return;
                }
                popBackStack();
                AlertScreen.showDisplayable(canvas.getParentDisplay());
                return;
            }
            if (screenState == 11 && lastAction != finishCommand) {
                postMessage(c, canvas, true);
                return;
            }
            postMessage(c, canvas, false);
            lastAction = null;
            return;
        }
        askQuestion(Messages.get(282), Messages.get(274), (byte) 1, Messages.get(79), c, d);
    }

    private static void cancelTransfer(boolean cancelled) {
        // Marks the manager cancelled or not, then cancels its request and stops it.
        Sensor.btManager.setCanceled(cancelled);
        Sensor.btManager.cancel();
        Sensor.btManager.stop();
    }

    private void resetApplication(Command c, Displayable d) {
        // Confirmed yes stops sharing in state 25, clears folder 9, recreates the folders, and
        // empties collection, buddies and messages, ignoring errors. It then resets the name and
        // counters and rebuilds the main menu under confirmation 27.
        if (editMode && choiceIndex == 1) {
            try {
                screens.showMessage(77);
                if (SensorSettings.dataReceived) {
                    setScreenState(25);
                    Sensor.btSocket.shutdown(true);
                }
                FileUtils.clearDirectory(FileUtils.getFolderPath(9));
                FileUtils.initDirectories();
                CollectionXmlHandler.clearItems();
                CollectionXmlHandler.clearBuddies();
                MessageListDocHandler.clear();
            } catch (Exception e) {}
            customName = null;
            DiaryXmlHandler.setSavedTotal(0);
            DiaryXmlHandler.setSavedCount(0);
            screens.showConfirmation(Messages.get(27), createScreen(0, null, false, 0));
            return;
        }
        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, Messages.get(44), c, d);
    }

    private void showAddOptions(Command c, Displayable d) {
        // When confirmed, choiceIndex 0 runs canvas action 12 and anything else action 13. With
        // capture unsupported only one option is listed, so choiceIndex is 0.
        ItemListCanvas canvas = (ItemListCanvas) d;
        if (editMode) {
            if (choiceIndex == 0) {
                canvas.handleAction(12, d);
                return;
            }
            canvas.handleAction(13, d);
            return;
        }

        // Option 113 is offered only when capture works.
        String[] options;
        if (SensorSettings.captureSupported) {
            options = new String[2];
            options[0] = Messages.get(112);
            options[1] = Messages.get(113);
        } else {
            options = new String[1];
            options[0] = Messages.get(112);
        }
        askChoice(Messages.get(109), options, c, d);
    }

    private void confirmAddToCollection(Command c, Displayable d) {
        // An unknown key gets a collection entry created before the question with text 28. A known
        // key asks 92 if it is blocked, 28 otherwise. The confirmed replay goes to toggleBlock.
        String[] entry = getSelectedEntry(d);
        String key = entry[0];
        String name = entry[1];
        MenuItem known = CollectionXmlHandler.findBuddy(key);
        String message;
        if (known == null) {
            message = Messages.format(28, new String[]{name});
            CollectionXmlHandler.createItem(name, key, null, SensorUtils.getCurrentTimestamp());
        } else {
            message = Messages.format(CollectionXmlHandler.isBlocked(key) ? 92 : 28, new String[]{name});
        }
        askQuestion(Messages.get(282), Messages.get(274), (byte) 0, message, c, d);
    }

    private String[] getSelection(Displayable d) {
        // Same result as getSelectedEntry.
        return getSelectedEntry(d);
    }

    /**
     * Returns the key and the name of the entry selected on the given screen.
     */
    private String[] getSelectedEntry(Displayable d) {
        String key = "";
        String name = "";
        String[] result = new String[2];

        // State 12 reads the collection entry selected in the parent list, 4 the focused
        // collection entry, 14 the found device selected in the parent list, and 3 the focused
        // found device. In each case the key is value 4 and the name value 0.
        if (getScreenState() == 12) {
            MenuItem item = CollectionXmlHandler.getItem(((ItemHost) ((ItemHost) d).getParentDisplay()).getSelectedIndex());
            key = CollectionXmlHandler.getListValue(item, 4);
            name = CollectionXmlHandler.getListValue(item, 0);
        } else if (getScreenState() == 4) {
            MenuItem item = CollectionXmlHandler.getItem(((ItemHost) d).getSelectedIndex());
            key = CollectionXmlHandler.getListValue(item, 4);
            name = CollectionXmlHandler.getListValue(item, 0);
        } else if (getScreenState() == 14) {
            MenuItem item = CollectionXmlHandler.getSecondaryItem(
                    ((ItemHost) ((ItemListCanvas) d).getParentDisplay()).getSelectedIndex());
            key = CollectionXmlHandler.getListValue(item, 4);
            name = CollectionXmlHandler.getListValue(item, 0);
        } else if (getScreenState() == 3) {
            MenuItem item = CollectionXmlHandler.getSecondaryItem(((ItemHost) d).getSelectedIndex());
            key = CollectionXmlHandler.getListValue(item, 4);
            name = CollectionXmlHandler.getListValue(item, 0);
        } else if (getScreenState() == 11) {
            // In the own folio, the key and name are fields 4 and 5 of the current diary cell,
            // taken from the parent canvas when d is a message view. Otherwise the canvas is
            // switched to view type 2 as a side effect.
            ItemDataSource source;
            if (((ItemListCanvas) d).getViewType() == 3) {
                source = ((ItemListCanvas) ((ItemListCanvas) d).getParentDisplay()).current;
            } else {
                source = ((ItemListCanvas) d).current;
                ((ItemListCanvas) d).setViewType(2);
            }
            MenuItem item = source.getModel();
            key = DiaryXmlHandler.getField(item, 4);
            name = DiaryXmlHandler.getField(item, 5);
        } else {
            Displayable list;
            if (getScreenState() == 5) {
                list = d;
            } else {
                if (getScreenState() != 15) {
                    result[0] = key;
                    result[1] = name;
                    return result;
                }
                list = ((ItemHost) d).getParentDisplay();
            }
            MenuItem message = MessageListDocHandler.getMessage(
                    MessageListDocHandler.toMessageIndex(((ItemHost) list).getSelectedIndex()));
            key = MessageListDocHandler.getField(message, 3);
            name = MessageListDocHandler.getField(message, 0);
        }

        result[0] = key;
        result[1] = name;
        return result;
    }

    private static void initCommands() {
        // Commands sharing a label are still distinct objects, such as back and cancel (268),
        // dismiss and exit (269), and resend and reconnect (226); handlers tell them apart by
        // identity.
        backCommand = new Command(Messages.get(268), Command.BACK, 1);
        cancelCommand = new Command(Messages.get(268), Command.BACK, 1);
        selectCommand = new Command(Messages.get(279), Command.OK, 0);
        detailCommand = new Command(Messages.get(270), Command.OK, 0);
        quitCommand = new Command(Messages.get(271), Command.EXIT, 1);
        dismissCommand = new Command(Messages.get(269), Command.CANCEL, 1);
        exitCommand = new Command(Messages.get(269), Command.CANCEL, 1);
        deleteCommand = new Command(Messages.get(223), Command.ITEM, 3);
        renameCommand = new Command(Messages.get(280), Command.ITEM, 1);
        clearCommand = new Command(Messages.get(194), Command.ITEM, 2);
        saveCommand = new Command(Messages.get(228), Command.ITEM, 2);
        importCommand = new Command(Messages.get(150), Command.ITEM, 4);
        newCommand = new Command(Messages.get(227), Command.ITEM, 2);
        moveUpCommand = new Command(Messages.get(126), Command.ITEM, 5);
        resetCommand = new Command(Messages.get(125), Command.ITEM, 6);
        moveDownCommand = new Command(Messages.get(124), Command.ITEM, 7);
        discardCommand = new Command(Messages.get(207), Command.ITEM, 5);
        memoryCommand = new Command(Messages.get(193), Command.ITEM, 3);
        sendCommand = new Command(Messages.get(198), Command.ITEM, 6);
        resumeCommand = new Command(Messages.get(204), Command.ITEM, 6);
        removeItemCommand = new Command(Messages.get(201), Command.ITEM, 6);
        clearItemsCommand = new Command(Messages.get(196), Command.ITEM, 6);
        stopScanCommand = new Command(Messages.get(221), Command.BACK, 6);
        addItemCommand = new Command(Messages.get(223), Command.ITEM, 4);
        frameCommand = new Command(Messages.get(279), Command.ITEM, 0);
        editCommand = new Command(Messages.get(130), Command.ITEM, 1);
        playCommand = new Command(Messages.get(192), Command.ITEM, 1);
        searchCommand = new Command(Messages.get(129), Command.ITEM, 1);
        selectAllCommand = new Command(Messages.get(229), Command.ITEM, 1);
        doneCommand = new Command(Messages.get(187), Command.ITEM, 5);
        deselectAllCommand = new Command(Messages.get(229), Command.ITEM, 3);
        unlinkCommand = new Command(Messages.get(186), Command.ITEM, 5);
        chooseAllCommand = new Command(Messages.get(101), Command.ITEM, 0);
        removeFromCollectionCommand = new Command(Messages.get(190), Command.ITEM, 5);
        renameItemCommand = new Command(Messages.get(205), Command.ITEM, 2);
        okCommand = new Command(Messages.get(224), Command.OK, 0);
        resendCommand = new Command(Messages.get(226), Command.ITEM, 2);
        reconnectCommand = new Command(Messages.get(226), Command.ITEM, 2);
        saveAsCommand = new Command(Messages.get(200), Command.ITEM, 2);
        saveItemsCommand = new Command(Messages.get(192), Command.ITEM, 2);
        finishCommand = new Command(Messages.get(206), Command.ITEM, 1);
        stopAllCommand = new Command(Messages.get(221), Command.BACK, 6);
        openCommand = new Command(Messages.get(191), Command.ITEM, 4);
        viewCommand = new Command(Messages.get(212), Command.ITEM, 5);
        optionsCommand = new Command(Messages.get(281), Command.ITEM, 2);
        deleteRecordCommand = new Command(Messages.get(272), Command.ITEM, 3);
        moveItemCommand = new Command(Messages.get(199), Command.ITEM, 4);
        new Command(Messages.get(113), Command.ITEM, 2);
        helpCommand = new Command(Messages.get(232), Command.OK, 0);
        unlistCommand = new Command(Messages.get(127), Command.ITEM, 4);
        viewAllCommand = new Command(Messages.get(195), Command.ITEM, 4);
        submitCommand = new Command(Messages.get(276), Command.ITEM, 1);
        openFolderCommand = new Command(Messages.get(188), Command.ITEM, 4);
        openFileCommand = new Command(Messages.get(189), Command.ITEM, 4);
        exportCommand = new Command(Messages.get(202), Command.ITEM, 1);
        infoCommand = new Command(Messages.get(276), Command.OK, 0);
        homeCommand = new Command(Messages.get(268), Command.CANCEL, 0);
        abortCommand = new Command(Messages.get(228), Command.OK, 0);
        nextCommand = new Command(Messages.get(225), Command.OK, 0);
    }

    // check the supported media formats and load the images
    private void initResources() {
        // Capture is counted as supported if a player can be created for captureUrl; the probe
        // player is closed at once and the field cleared.
        try {
            player = Manager.createPlayer(SensorSettings.captureUrl);
            SensorSettings.captureSupported = true;
            player.close();
        } catch (Exception e) {
            SensorSettings.captureSupported = false;
        } finally {
            player = null;
        }

        InputStream is = null;

        // Unless paused, the sound is loaded and realized. Success turns sound support and the
        // connecting setting on, then the player is closed; startPlayer reopens it later.
        if (!SensorSettings.paused) {
            try {
                is = this.getClass().getResourceAsStream("/sound1.amr");
                player = Manager.createPlayer(is, "audio/amr");
                player.addPlayerListener(this);
                player.realize();
                SensorSettings.soundSupported = true;
                SensorSettings.connecting = true;
                player.close();
            } catch (MediaException e) {
                player = null;
            } catch (IOException e) {
                player = null;
            } catch (Exception e) {
                player = null;
            }
        }

        // Fills slots 0 to 27 from "/0.png" to "/27.png"; a failed image leaves null in its slot.
        images = new Image[29];
        for (int i = 0; i < images.length - 1; i++) {
            try {
                images[i] = Image.createImage("/" + i + ".png");
            } catch (Exception e) {
                images[i] = null;
                e.printStackTrace();
            }
        }

        // The stream used by the sound player is closed only after the images load.
        AlertScreen.loadImage(this.getClass(), "/alpha.dat", 300);

        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {}
    }

    public static synchronized void resetTimer() {
        // Static synchronized methods lock the class object, not the instance monitor, so they do
        // not contend with the instance's waits.
        startTime = System.currentTimeMillis();
    }

    public static synchronized long getStartTime() {
        return startTime;
    }

    // event record format is six queue slots:
    // 0 = record type, 1 = event code, 2 = title, 3 = key, 4 = name, 5 = attached object

    private static synchronized void removeRecord(int recordIndex) {
        // A record occupies six consecutive slots. Removing six times at the same index deletes
        // the whole record, because later slots shift down each time.
        recordQueue.removeElementAt(recordIndex);
        recordQueue.removeElementAt(recordIndex);
        recordQueue.removeElementAt(recordIndex);
        recordQueue.removeElementAt(recordIndex);
        recordQueue.removeElementAt(recordIndex);
        recordQueue.removeElementAt(recordIndex);
    }

    public static synchronized int findRecordByType(byte type) {
        // Scans record starts (multiples of 6) from oldest to newest and returns the first slot of
        // the first record of that type, or -1.
        int recordCount = recordQueue.size();

        for (int i = 0; i < recordCount; i += 6) {
            int r = ((Integer) recordQueue.elementAt(i)).intValue();

            if (r == type) {
                return i;
            }
        }

        return -1;
    }

    private static synchronized int findRecordByValue(int recordCode) {
        int recordCount = recordQueue.size();

        // Scans the code slot of each record. For example, with two records, a match at slot 7
        // returns 6, the start of the second record.
        for (int i = 1; i < recordCount; i += 6) {
            int r = ((Integer) recordQueue.elementAt(i)).intValue();

            if (r == recordCode) {
                return i - 1;
            }
        }

        return -1;
    }

    private static synchronized int getRecordCode(int index) {
        // Offsets from a record start: 1 code, 2 title, 3 key, 4 name, 5 object.
        return ((Integer) recordQueue.elementAt(1 + index)).intValue();
    }

    private static synchronized String getRecordTitle(int index) {
        return (String) recordQueue.elementAt(2 + index);
    }

    private static synchronized String getRecordSubtitle(int index) {
        return (String) recordQueue.elementAt(3 + index);
    }

    private static synchronized String getRecordDetail(int index) {
        return (String) recordQueue.elementAt(4 + index);
    }

    private static synchronized MenuItem getRecordObject(int index) {
        // The object slot must hold a MenuItem or null when read here, or the cast fails.
        return (MenuItem) recordQueue.elementAt(5 + index);
    }

    public static synchronized void pushRecord(int eventCode, String key, String name) {
        // Queues a type 5 record, with no title and no object.
        pushRecordFull(eventCode, (byte) 5, null, key, name, null);
    }

    public static synchronized void pushRecordFull(int eventCode, byte recordType, String title,
            String key, String name, Object attribute) {
        // Appends at the end under the class lock, so a record index found earlier stays valid
        // while only appends occur.
        recordQueue.addElement(new Integer(recordType));
        recordQueue.addElement(new Integer(eventCode));
        recordQueue.addElement(title);
        recordQueue.addElement(key);
        recordQueue.addElement(name);
        recordQueue.addElement(attribute);
    }

    private static synchronized void setBusy(boolean t) {
        // Guarded by the class lock like isBusy.
        SensorScreens.busy = t;
    }

    public static synchronized boolean isBusy() {
        return busy;
    }

    private synchronized void startPlayer() {
        // Plays only while the connecting setting is on. The player is moved from its current
        // state through realize and prefetch to started; a closed player is rebuilt from the
        // resource first. Any exception ends the attempt silently.
        if (SensorSettings.connecting) {
            try {
                if (player.getState() == Player.PREFETCHED) {
                    player.start();
                    return;
                }
                if (player.getState() == Player.REALIZED) {
                    player.prefetch();
                    player.start();
                    return;
                }
                if (player.getState() == Player.UNREALIZED) {
                    player.realize();
                    player.prefetch();
                    player.start();
                    return;
                }
                if (player.getState() == Player.CLOSED) {
                    player = null;
                    player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound1.amr"), "audio/amr");
                    player.addPlayerListener(this);
                    player.realize();
                    player.prefetch();
                    player.start();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        // At end of media the player is stopped and closed, so the next startPlayer builds a new
        // one.
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                player.stop();
                player.close();
            } catch (MediaException e) {}
        }
    }
}
