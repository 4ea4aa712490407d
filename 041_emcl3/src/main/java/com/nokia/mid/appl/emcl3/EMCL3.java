/*
 * Runs a MIDlet mail client shell. It probes optional APIs, drains pending push messages, loads
 * account settings and builds a main menu, then hands every user command to one background worker
 * thread. commandAction on the UI thread stores a single pending command and wakes the worker with
 * notify; run() handles it and waits again. The worker routes each command to whichever of the
 * static dialog, menu or listMenu objects is active, or else to the menus built here. A summary
 * record of per-group message counts, byte totals and slot tables is kept in a record store;
 * loadRecords and saveRecords read and write it in a fixed layout.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;

/**
 * Listens for commands on the screens it builds and, as the Runnable, is the body of the single
 * worker thread started in startApp.
 */
public class EMCL3 extends MIDlet implements CommandListener, Runnable {
    /**
     * Set in the constructor before readAppProperties and the command setup, so other code can
     * reach this instance and its displayController.
     */
    public static EMCL3 app;
    /**
     * The worker gives a pending command to this task first, and clears the field once its
     * handleCommand returns true.
     */
    public static MailTask dialog;
    /**
     * Second in the worker's routing order after dialog; cleared once its handleCommand returns
     * true, and also cleared when a command arrives from the main list.
     */
    public static RecordEditor menu;
    /**
     * Third in the routing order after dialog and menu; cleared once its onCommand returns true.
     */
    public static RecordListScreen listMenu;
    public DisplayController displayController;
    public AccountSettings settings;
    /**
     * Loop condition of run(); set by destroyApp and reset to false on each fresh start.
     */
    private static boolean exiting;
    public static List mainList;
    private Form form;
    private Alert alert;
    /**
     * Filled from the resources /0.png to /11.png in the constructor; createDisplayable and
     * iconFor pick entries by index.
     */
    public static Image[] icons = new Image[12];
    public static String version = "";
    /**
     * True when the show_encoding_menu property is missing or reads "true" in any case.
     */
    public static boolean showEncodingMenu;
    public static String secondaryTitle;
    public static String mainTitle;
    /**
     * Id of the screen last built by createDisplayable (1 to 8). run() uses it to decide what a
     * select or back command means.
     */
    private int state = 0;
    /**
     * Row of mainList that commandAction captured for the pending command; createDisplayable also
     * uses it as the preselected row.
     */
    private int selectedIndex = 0;
    public static boolean fileConnectionSupported = false;
    public static boolean customItemSupported = false;
    public Command exitCommand;
    public Command backCommand;
    public Command helpCommand;
    public Command retryCommand;
    public Command cancelCommand;
    public Command refreshCommand;
    public Command selectCommand;
    public Command sendCommand;
    public Command stopCommand;
    public Command reviewCommand;
    public Command shareCommand;
    public Command printCommand;
    public Command moreCommand;
    public Command copyCommand;
    public Command moveCommand;
    public Command pasteCommand;
    public Command editCommand;
    public Command removeCommand;
    public Command archiveCommand;
    public Command restoreCommand;
    public Command dismissCommand;
    public Command sortCommand;
    public Command tagCommand;
    public Command zoomCommand;
    public Command rotateCommand;
    public Command filterCommand;
    public Command searchCommand;
    public Command selectAllCommand;
    public Command clearCommand;
    public Command exportCommand;
    public Command importCommand;
    public Command saveAsCommand;
    public Command openCommand;
    public Command previewCommand;
    public Command confirmCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command resetCommand;
    public Command nextCommand;
    public Command previousCommand;
    public Command firstCommand;
    public Command lastCommand;
    public Command detailsCommand;
    public Command ratingCommand;
    public Command profileCommand;
    public Command abortCommand;
    public Command applyCommand;
    public Command backToListCommand;
    public Command browseCommand;
    public Command closeCommand;
    public Command commitCommand;
    public Command deleteCommand;
    public Command doneCommand;
    public Command downloadCommand;
    public Command homeCommand;
    public Command markReadCommand;
    public Command markSeenCommand;
    public Command markUnseenCommand;
    public Command newCommand;
    public Command okCommand;
    public Command prevCommand;
    public Command replyCommand;
    public Command requestSaveCommand;
    public Command saveCommand;
    public Command selectNoneCommand;
    public Command viewCommand;
    public Command wizardCommand;
    public static StoredPage currentPage;
    protected Command newItemCommand;
    protected Command newFolderCommand;
    protected Command addPageCommand;
    protected Command pagesCommand;
    protected Command infoCommand;
    protected Command optionsCommand;
    /**
     * One-slot mailbox between the UI thread and the worker. Both fields are set together in
     * commandAction and cleared together by run() after handling.
     */
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    /**
     * Non-null only between openStore and closeStore.
     */
    public static RecordStore recordStore;
    /**
     * True once the summary record exists in the store; startApp passes its negation as addNew so
     * that the first save adds the record and later saves overwrite record 1.
     */
    private static boolean stateSaved = false;
    private String[] pushConnections;
    public boolean hasPushConnections;
    /**
     * Holds the failure from loading icons; startApp shows its message instead of the normal start
     * alerts.
     */
    private Exception initError;
    private boolean paused = false;
    /**
     * Screen that was current when pauseApp ran; startApp shows it again on resume and then clears
     * it.
     */
    private Displayable pausedDisplayable = null;

    public EMCL3() {
        this.pausedDisplayable = null;
        this.paused = false;
        this.initError = null;
        // Class.forName is used as a presence test; only the results for the file and custom-item
        // APIs are kept.
        fileConnectionSupported = classExists("javax.microedition.io.file.FileConnection");
        classExists("com.nokia.mid.ui.DeviceControl");
        customItemSupported = classExists("javax.microedition.lcdui.CustomItem");
        classExists("javax.wireless.messaging.MessageConnection");

        this.settings = new AccountSettings();
        this.hasPushConnections = false;
        // listConnections(true) returns only registered push connections that have input waiting.
        if (this.settings.pushEnabled) {
            this.pushConnections = PushRegistry.listConnections(true);
            this.hasPushConnections = this.pushConnections != null && this.pushConnections.length > 0;

            // take one pending message from every push connection
            for (int i = 0; i < this.pushConnections.length; ++i) {
                // For each such connection one message is received and dropped; any failure is
                // swallowed and the connection is closed in finally.
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open(this.pushConnections[i]);
                    connection.receive();
                } catch (Exception ignored) {
                } finally {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        app = this;
        // Must run before the slot arrays below are sized, because it sets
        // RecordEntry.slotsPerStore (1000 unless a property overrides it).
        this.readAppProperties();
        this.backCommand = MailUtils.ensureCommand(this.backCommand, Strings.get(193), Command.BACK, 1);
        // Exit uses the BACK type with priority 0, so it ranks ahead of back, which has priority
        // 1.
        this.exitCommand = MailUtils.ensureCommand(this.exitCommand, Strings.get(62), Command.BACK, 0);
        // Five per-group totals, indexed as group minus one by addToGroup; the count of 5 matches
        // what saveRecords writes.
        RecordEntry.groupSizes = new long[5];
        RecordEntry.entryKeys = new long[5];
        RecordEntry.sorted = new boolean[5];
        RecordEntry.slotOwners = new byte[RecordEntry.slotsPerStore];
        RecordEntry.slotKeys = new short[RecordEntry.slotsPerStore];
        RecordEntry.sortKeys = new long[RecordEntry.slotsPerStore];

        // Every slot starts at -1; loadRecords later overwrites as many slots as the stored record
        // supplies.
        for (int i = 0; i < RecordEntry.slotsPerStore; ++i) {
            RecordEntry.slotOwners[i] = -1;
            RecordEntry.slotKeys[i] = -1;
            RecordEntry.sortKeys[i] = -1L;
        }

        // Fonts and label offsets are computed only while smallFont is still null, so a second
        // construction keeps the earlier values.
        if (MailUtils.smallFont == null) {
            MailUtils.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            MailUtils.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            MailUtils.smallLabelWidth = MailUtils.smallFont.stringWidth(Strings.get(22));
            MailUtils.boldLabelWidth = MailUtils.boldFont.stringWidth(Strings.get(22));
            // Offsets are 102 or 86 minus the width of string 22 in each font; with a width of 30
            // pixels, labelX becomes 72 and labelX2 becomes 56.
            MailUtils.labelX = 102 - MailUtils.smallLabelWidth;
            MailUtils.labelX2 = 86 - MailUtils.smallLabelWidth;
            MailUtils.valueX = 102 - MailUtils.boldLabelWidth;
            MailUtils.valueX2 = 86 - MailUtils.boldLabelWidth;
        }

        try {
            // The first missing image ends the loop. Later entries stay null and the IOException
            // is kept for startApp to report.
            for (int i = 0; i < 12; ++i) {
                icons[i] = Image.createImage("/" + i + ".png");
            }
        } catch (IOException e) {
            this.initError = e;
        }
    }

    /**
     * A fresh start loads settings, builds the main menu, starts the worker, loads the summary
     * record and shows start-up alerts; a resume after pauseApp only shows the saved screen again.
     */
    protected final void startApp() {
        Display display = Display.getDisplay(this);
        if (this.displayController == null) {
            this.displayController = new DisplayController(display);
        } else {
            this.displayController.setDisplay(display);
        }

        try {
            if (!this.paused) {
                exiting = false;
                // Settings are loaded twice with different flags. The title fields are filled from
                // the first load and topped up from the second only where they are still empty.
                AccountSettings.load(this.settings, false);
                if (this.settings != null) {
                    mainTitle = this.settings.appName;
                    if (this.settings.address.length() > 0) {
                        secondaryTitle = this.settings.address;
                    }
                }

                AccountSettings.load(this.settings, true);
                if (this.settings != null) {
                    if (mainTitle == null || mainTitle.length() == 0) {
                        mainTitle = this.settings.appName;
                    }

                    if (secondaryTitle == null || secondaryTitle.length() == 0 && this.settings.address.length() > 0) {
                        secondaryTitle = this.settings.address;
                    }
                }

                // Falls back to string 31 when neither load supplied an app name.
                if (mainTitle == null || mainTitle.length() == 0) {
                    mainTitle = Strings.get(31);
                }

                // The main list is built before the worker starts, so commandAction and run always
                // have a list to read selections from.
                mainList = (List) this.createDisplayable((byte) 1, 0);
                (new Thread(this)).start();
                // Set after the thread starts; createDisplayable has already set state to 1, so
                // this only repeats it.
                this.state = 1;
                this.settings.read();
                this.settings.trimStores();

                // Load failures are ignored, leaving the -1 slot defaults and zero totals in
                // place.
                try {
                    loadRecords();
                } catch (Exception ignored) {
                }

                int storageNearlyFull = 0;
                int usedBytes = 0;
                int messageCount = 0;

                // Adds up the message counts and the byte totals of all five groups.
                for (int i = 0; i < RecordEntry.groupSizes.length; ++i) {
                    messageCount = (int) (messageCount + RecordEntry.groupSizes[i]);
                    usedBytes = (int) (usedBytes + RecordEntry.entryKeys[i]);
                }

                // MailUtils.startTime holds used plus free bytes, as computed by updateSizes.
                long totalSpace = MailUtils.startTime;
                // With 950 bytes used out of a total of 1000, the result is 95 and the storage
                // alert is shown; a total of 0 counts as 100 percent.
                int spacePercent = totalSpace > 0L ? (int) (usedBytes * 100L / totalSpace) : 100;

                Alert infoAlert;
                if (spacePercent >= 95) {
                    storageNearlyFull = 1;
                    infoAlert = MailUtils.createInfoAlert(Strings.get(202), Alert.FOREVER);
                    this.displayController.showAlert(infoAlert);
                }

                // Message fill is measured against slotsPerStore; 960 messages with 1000 slots
                // gives 96, which triggers the second alert.
                int messagePercent = RecordEntry.slotsPerStore > 0 ? messageCount * 100 / RecordEntry.slotsPerStore : 100;

                if (messagePercent >= 95) {
                    storageNearlyFull = 1;
                    infoAlert = MailUtils.createInfoAlert(Strings.format(80, new String[]{String.valueOf(messageCount), String.valueOf(RecordEntry.slotsPerStore)}), Alert.FOREVER);
                    this.displayController.showAlert(infoAlert);
                }

                // Writes the summary back with the store opened and closed here; addNew is true
                // only when no record was loaded or saved before.
                saveRecords(!stateSaved, true, false);
                // Alert priority: an icon-loading error first, then missing account details (any
                // of host, password, user or address empty), and otherwise the push-related
                // prompt.
                if (this.initError != null) {
                    infoAlert = MailUtils.createErrorAlert(this.initError.getMessage(), Alert.FOREVER);
                    this.displayController.showAlertThen(infoAlert, mainList);
                } else if (this.settings != null && this.settings.receiveHost.length() != 0 && this.settings.receivePassword.length() != 0 && this.settings.receiveUser.length() != 0 && this.settings.address.length() != 0) {
                    // After push messages were drained, a nearly full store gets a 3-second info
                    // alert; otherwise the retry/cancel alert from screen 3 is shown.
                    if (this.hasPushConnections) {
                        if (storageNearlyFull == 1) {
                            infoAlert = MailUtils.createInfoAlert(Strings.get(154), 3000);
                            this.displayController.showAlertThen(infoAlert, mainList);
                        } else {
                            this.displayController.showAlert((Alert) this.createDisplayable((byte) 3, 0));
                        }
                    } else {
                        this.displayController.showAlertThen(null, mainList);
                    }
                } else {
                    infoAlert = MailUtils.createInfoAlert(Strings.get(191), Alert.FOREVER);
                    this.displayController.showAlertThen(infoAlert, mainList);
                }
            } else {
                this.displayController.showAlertThen(null, this.pausedDisplayable);
                this.pausedDisplayable = null;
                this.paused = false;
            }
        } catch (RecordStoreFullException e) {
            Alert errorAlert = MailUtils.createErrorAlert(Strings.get(141), Alert.FOREVER);
            this.displayController.showAlertThen(errorAlert, mainList);
        } catch (Exception e) {
            Alert errorAlert = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
            this.displayController.showAlertThen(errorAlert, mainList);
        }

        System.gc();
    }

    protected final void pauseApp() {
        // Remembers the current screen; startApp checks paused to restore it instead of
        // rebuilding.
        this.pausedDisplayable = this.displayController.getDisplay().getCurrent();
        this.paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
        // Setting exiting and then notifying wakes the worker from wait(), so its loop ends.
        exiting = true;
        synchronized (this) {
            this.notify();
        }

        this.paused = false;
        this.pausedDisplayable = null;
        this.displayController = null;

        // Each store is closed separately so one failure does not stop the others; closeStore
        // catches its own errors.
        try {
            StoredPage.closeStore();
        } catch (Exception ignored) {
        }

        closeStore();

        try {
            RecordEntry.closeStore();
        } catch (Exception ignored) {
        }

        if (this.settings != null) {
            this.settings.closeStore();
        }

        MailUtils.closeAll();
    }

    private void readAppProperties() {
        // Reads JAD/manifest properties: the version, the encoding-menu flag, a charset table, the
        // SSL permission flag and the slot limit.
        version = this.getAppProperty("MIDlet-Version");
        String encodingMenuProperty = this.getAppProperty("show_encoding_menu");
        if (encodingMenuProperty == null || encodingMenuProperty.trim().toLowerCase().equals("true")) {
            showEncodingMenu = true;
        } else {
            showEncodingMenu = false;
        }

        String locale;
        // The upper-cased locale picks default charsets. Both baseUrl and fallbackCharset get the
        // same name, except for other locales, which get UTF-8 and ISO-8859-1.
        if ((locale = Strings.locale.toUpperCase()).equals("ZH-CN")) {
            MailUtils.baseUrl = "GB2312";
            MailUtils.fallbackCharset = "GB2312";
        } else if (locale.equals("ZH-HK") || locale.equals("ZH-TW")) {
            MailUtils.baseUrl = "BIG5";
            MailUtils.fallbackCharset = "BIG5";
        } else if (locale.equals("JA-JP")) {
            MailUtils.baseUrl = "ISO-2022-JP";
            MailUtils.fallbackCharset = "ISO-2022-JP";
        } else if (locale.equals("RU-RU")) {
            MailUtils.baseUrl = "Windows-1251";
            MailUtils.fallbackCharset = "Windows-1251";
        } else {
            MailUtils.baseUrl = "UTF-8";
            MailUtils.fallbackCharset = "ISO-8859-1";
        }

        // Entry 0 of the encoding table is always UTF-8; recognised properties are appended after
        // it.
        MailUtils.entryIds[0] = 42;
        MailUtils.entryNames[0] = "UTF-8";
        int count = 1;

        // Checks char_encoding_1 to char_encoding_8. Recognised values are stored with their id
        // and canonical name; "EUCJP", for example, becomes id 36 and "EUC-JP". BIG5 and GB2312
        // keep their text, and unknown values are skipped.
        for (int i = 0; i < 8; ++i) {
            String encoding;
            if ((encoding = this.getAppProperty("char_encoding_" + (i + 1))) != null && encoding.length() > 0) {
                short encodingId = -1;
                if (encoding.equals("ISO88591")) {
                    encodingId = 38;
                    encoding = "ISO-8859-1";
                } else if (encoding.equals("BIG5")) {
                    encodingId = 34;
                } else if (encoding.equals("GB2312")) {
                    encodingId = 37;
                } else if (encoding.equals("EUCJP")) {
                    encodingId = 36;
                    encoding = "EUC-JP";
                } else if (encoding.equals("ISO2022JP")) {
                    encodingId = 40;
                    encoding = "ISO-2022-JP";
                } else if (encoding.equals("SHIFTJIS")) {
                    encodingId = 39;
                    encoding = "Shift-JIS";
                } else if (encoding.equals("KOI8R")) {
                    encodingId = 41;
                    encoding = "KOI8-R";
                } else if (encoding.equals("WINDOWS1251")) {
                    encodingId = 43;
                    encoding = "Windows-1251";
                }

                if (encodingId > -1) {
                    MailUtils.entryIds[count] = encodingId;
                    MailUtils.entryNames[count++] = encoding;
                }
            }
        }

        // The table always ends with id 35 and a null name, so it holds between 2 and 10 entries
        // and entryCount includes this last one.
        MailUtils.entryIds[count] = 35;
        MailUtils.entryNames[count++] = null;
        MailUtils.entryCount = count;
        String sslProperty;
        // True only for the values "true" or "on", in any letter case; createDisplayable and run
        // use it to show or skip the SSL option row.
        AccountSettings.writable = (sslProperty = this.getAppProperty("Nokia-Allow-SSL")) != null && (sslProperty.toLowerCase().equals("true") || sslProperty.toLowerCase().equals("on"));

        String maxMessagesProperty;
        // A valid integer sets the slot limit and returns early; a missing or unparsable value
        // falls through to 1000.
        if ((maxMessagesProperty = this.getAppProperty("Nokia-Debug-Max-Messages-On-Phone")) != null) {
            try {
                RecordEntry.slotsPerStore = Integer.parseInt(maxMessagesProperty);
                return;
            } catch (Throwable ignored) {
            }
        }

        RecordEntry.slotsPerStore = 1000;
    }

    /**
     * Builds screen 1 main menu, 2 submenu, 3 retry alert, 4 storage form, 5 type list, 6 options,
     * 7 and 8 two-way choices. Screens 3 and 4 are returned as they are; every list screen becomes
     * mainList with a preselected row.
     */
    private Displayable createDisplayable(byte screen, int index) {
        List list = null;
        Displayable displayable = null;
        // Drops references to any earlier form or alert before a new screen is built.
        if (this.form != null || this.alert != null) {
            this.form = null;
            this.alert = null;
        }

        if (mainList != null) {
            mainList.getSelectedIndex();
        }

        System.gc();
        switch (screen) {
            case 1:
                (list = new List(mainTitle, List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
                list.append(Strings.get(60), icons[8]);
                list.append(Strings.get(66), icons[9]);
                list.append(Strings.get(110), icons[11]);
                list.append(Strings.get(119), icons[10]);
                list.append(Strings.get(63), icons[10]);
                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.exitCommand);
                list.addCommand(this.newItemCommand = MailUtils.ensureCommand(this.newItemCommand, Strings.get(68), Command.ITEM, 0));
                list.addCommand(this.newFolderCommand = MailUtils.ensureCommand(this.newFolderCommand, Strings.get(67), Command.ITEM, 1));
                list.addCommand(this.addPageCommand = MailUtils.ensureCommand(this.addPageCommand, Strings.get(18), Command.ITEM, 4));
                list.addCommand(this.pagesCommand = MailUtils.ensureCommand(this.pagesCommand, Strings.get(77), Command.ITEM, 6));
                list.addCommand(this.infoCommand = MailUtils.ensureCommand(this.infoCommand, Strings.get(32), Command.ITEM, 7));
                list.addCommand(this.optionsCommand = MailUtils.ensureCommand(this.optionsCommand, Strings.get(45), Command.ITEM, 8));
                break;
            case 2:
                (list = new List(mainTitle, List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
                list.append(Strings.get(30), icons[10]);
                list.append(Strings.get(12), icons[10]);
                list.append(Strings.get(163), icons[10]);
                list.append(Strings.get(131), icons[10]);
                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.pagesCommand = MailUtils.ensureCommand(this.pagesCommand, Strings.get(77), Command.ITEM, 6));
                list.addCommand(this.backCommand);
                break;
            case 3:
                // The alert carries retry and cancel commands with this instance as listener; run
                // rebuilds neither, and clears both fields once one is chosen.
                this.alert = MailUtils.createAlertWithCommands(Strings.get(151), this, this.retryCommand = MailUtils.ensureCommand(this.retryCommand, Strings.get(208), Command.ITEM, 0), this.cancelCommand = MailUtils.ensureCommand(this.cancelCommand, Strings.get(155), Command.BACK, 0));
                displayable = this.alert;
                break;
            case 4:
                this.form = new Form(Strings.get(53));
                int messageCount = 0;

                for (int i = 0; i < RecordEntry.groupSizes.length; ++i) {
                    messageCount = (int) (messageCount + RecordEntry.groupSizes[i]);
                }

                // The gauge maximum is slotsPerStore, so the gauge shows how many message slots
                // are filled.
                Gauge gauge = new Gauge(Strings.format(102, new String[]{String.valueOf(messageCount)}), false, RecordEntry.slotsPerStore, messageCount);
                this.form.append(gauge);
                // Percent of total space in use; with 300 bytes used and a total of 1000 it shows
                // 30. When no free space is left the gauge reads 100.
                int usedPercent = MailUtils.startTime - MailUtils.elapsedTime > 0L ? (int) (MailUtils.elapsedTime * 100L / MailUtils.startTime) : 100;

                gauge = new Gauge(Strings.format(206, new String[]{String.valueOf(usedPercent)}), false, 100, usedPercent);
                this.form.append(gauge);

                for (int i = 0; i < 5; ++i) {
                    long groupBytes = RecordEntry.entryKeys[i];
                    // Each group's bytes as a percent of the total. When the total is 0, used
                    // bytes are the base, and when both are 0 the gauge shows 0 out of a maximum
                    // of 1.
                    int groupPercent = MailUtils.startTime > 0L ? (int) (groupBytes * 100L / MailUtils.startTime) : (MailUtils.elapsedTime == 0L ? 0 : (int) (groupBytes * 100L / MailUtils.elapsedTime));
                    int maxValue = MailUtils.startTime > 0L ? 100 : (MailUtils.elapsedTime == 0L ? 1 : 100);
                    String detail = Strings.format(204, new String[]{String.valueOf(RecordEntry.groupSizes[i]), String.valueOf(groupPercent)});
                    String label = Strings.format(203, new String[]{StoredPage.getTypeLabel(i + 1, false), detail});
                    this.form.append(new Gauge(label, false, maxValue, groupPercent));
                }

                this.form.addCommand(this.backCommand);
                this.form.setCommandListener(this);
                displayable = this.form;
                break;
            case 5:
                (list = new List(Strings.get(77), List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);

                // Rows are types 1 to 5 in order, so run maps a selected row to a type by adding
                // 1.
                for (int type = 1; type <= 5; ++type) {
                    list.append(StoredPage.getTypeHint(type), icons[10]);
                }

                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.backCommand);
                break;
            case 6:
                (list = new List(Strings.get(51), List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
                // The SSL row exists only when writable, which shifts the keep-copies row from
                // index 1 to index 0.
                if (AccountSettings.writable) {
                    list.append(Strings.format(185, new String[]{this.settings.useSsl ? Strings.get(21) : Strings.get(20)}), (Image) null);
                }

                list.append(Strings.format(56, new String[]{this.settings.keepCopies ? Strings.get(20) : Strings.get(21)}), (Image) null);
                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.backCommand);
                break;
            case 7:
                (list = new List(Strings.get(50), List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
                list.append(Strings.get(157), (Image) null);
                list.append(Strings.get(186), (Image) null);
                // Overrides the caller's index so the row matching the current setting is
                // preselected.
                index = this.settings.useSsl ? 1 : 0;
                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.backCommand);
                break;
            case 8:
                (list = new List(Strings.get(52), List.IMPLICIT)).setFitPolicy(List.TEXT_WRAP_ON);
                list.append(Strings.get(55), (Image) null);
                list.append(Strings.get(28), (Image) null);
                index = this.settings.keepCopies ? 1 : 0;
                list.setSelectCommand(this.selectCommand = MailUtils.ensureCommand(this.selectCommand, Strings.get(200), Command.OK, 0));
                list.addCommand(this.backCommand);
                break;
            default:
                break;
        }

        this.state = screen;
        // The alert and the form are returned without changing mainList or selectedIndex.
        if (screen == 3 || screen == 4) {
            return displayable;
        } else {
            System.gc();
            // A negative index keeps the previous selectedIndex. The stored value must fit the new
            // list, because setSelectedIndex rejects rows out of range.
            if (index >= 0) {
                this.selectedIndex = index;
            }

            list.setSelectedIndex(this.selectedIndex, true);
            list.setCommandListener(this);
            mainList = list;
            return mainList;
        }
    }

    /**
     * Runs on the UI thread. A command is taken only when isBusy() is true, which run sets just
     * before waiting, and only when nothing is pending; other commands are dropped.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.displayController.isBusy() && this.pendingCommand == null && this.pendingDisplayable == null && command != null && displayable != null) {
            this.pendingCommand = command;
            this.pendingDisplayable = displayable;
            boolean showBusy = true;
            // A command coming from, or while showing, the main list drops the editor and
            // list-screen objects so the worker routes it here.
            if (displayable.equals(mainList) || mainList.isShown()) {
                menu = null;
                listMenu = null;
                System.gc();
            }

            // Saves the selected row of the source screen now, because the worker runs later and
            // the screen may have changed by then.
            if (menu != null && displayable.equals(menu.list)) {
                menu.selectedIndex = menu.list.getSelectedIndex();
            } else if (listMenu != null && displayable.equals(listMenu.getMainList())) {
                RecordListScreen.currentIndex = listMenu.getMainList().getSelectedIndex();
            } else if (listMenu != null && displayable.equals(listMenu.menuList)) {
                listMenu.selection = listMenu.menuList.getSelectedIndex();
            } else if (mainList != null) {
                this.selectedIndex = mainList.getSelectedIndex();
            }

            // commands that finish quickly need no busy indicator
            if (menu == null && command == this.backCommand || command == this.exitCommand || displayable.equals(mainList) && command.equals(this.selectCommand) && this.state == 1 && (this.selectedIndex == 0 || this.selectedIndex == 2 || this.selectedIndex == 4) || dialog != null && dialog.getStartMode() != 11 || dialog != null && dialog.getStartMode() == 11 && (command == this.selectAllCommand || command == this.selectNoneCommand) || menu != null && command != this.editCommand && command != this.lastCommand && command != this.firstCommand && command != this.backCommand && menu.editorItem != null && displayable != menu.editorItem.editBox && menu.editorItem.subEditor == null && menu.wizard == null || listMenu != null && (command == this.selectCommand && listMenu.getState() == 10 || command == this.dismissCommand || command == this.stopCommand)) {
                // No busy message for back with no editor open, for exit, for main rows 0, 2 and
                // 4, for most task modes and for editor or list commands that finish quickly.
                showBusy = false;
            }

            if (!showBusy) {
                // The message is switched back on while a list worker or an editor wizard is
                // running.
                showBusy = listMenu != null && listMenu.worker != null || menu != null && menu.wizard != null;
            }

            // Also suppressed for main row 1 and the three new-item commands when no task, editor
            // or list screen is active.
            showBusy = showBusy && ((this.state != 1 || this.selectedIndex != 1 || command != this.selectCommand) && command != this.newItemCommand && command != this.newFolderCommand && command != this.addPageCommand || dialog != null || listMenu != null || menu != null);

            // State 3 is the retry alert, which stays on screen without the busy message.
            if (showBusy && this.state != 3) {
                app.displayController.showMessage(Strings.get(165));
            }

            // Wakes the worker waiting in run().
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Worker loop: handles at most one pending command per pass, clears the mailbox, marks the
     * controller ready and waits for the next notify.
     */
    public final void run() {
        while (!exiting) {
            if (this.pendingCommand != null && this.pendingDisplayable != null) {
                long startTime = System.currentTimeMillis();

                try {
                    // Routing order: active task, then editor, then list screen, and only then
                    // this class's own commands and the screen given by state.
                    if (dialog != null) {
                        if (dialog.handleCommand(this.pendingCommand, this.pendingDisplayable)) {
                            dialog = null;
                            System.gc();
                        }
                    } else if (menu != null) {
                        if (menu.handleCommand(this.pendingCommand, this.pendingDisplayable)) {
                            menu = null;
                            System.gc();
                        }
                    } else if (listMenu != null) {
                        if (listMenu.onCommand(this.pendingCommand, this.pendingDisplayable)) {
                            listMenu = null;
                            System.gc();
                        }
                    } else if (this.pendingCommand == this.exitCommand) {
                        // destroyApp wakes this thread; notifyDestroyed then ends the MIDlet.
                        this.destroyApp(false);
                        this.notifyDestroyed();
                    } else if (this.pendingCommand == this.backCommand) {
                        // Back from the submenu reselects main row 4, the row that opened it; back
                        // from other screens keeps the main list's current row.
                        if (this.state == 2) {
                            this.displayController.showAlertThen(null, this.createDisplayable((byte) 1, 4));
                        } else {
                            int index = mainList != null ? mainList.getSelectedIndex() : 0;
                            this.displayController.showAlertThen(null, this.createDisplayable((byte) 1, index));
                        }
                    } else if (this.pendingCommand == this.cancelCommand) {
                        // Cancel on the retry alert returns to the main menu and drops the alert
                        // and both of its commands.
                        this.state = 1;
                        this.displayController.showAlertThen(null, mainList);
                        this.alert = null;
                        this.retryCommand = null;
                        this.cancelCommand = null;
                    } else if (this.pendingCommand == this.retryCommand) {
                        this.displayController.showAlertThen(null, mainList);
                        this.alert = null;
                        this.retryCommand = null;
                        this.cancelCommand = null;
                        dialog = new MailTask((byte) 1);
                        dialog.start2();
                    } else if (this.pendingCommand == this.newItemCommand) {
                        dialog = new MailTask((byte) 3);
                        dialog.start2();
                    } else if (this.pendingCommand == this.newFolderCommand) {
                        dialog = new MailTask((byte) 4);
                        dialog.start2();
                    } else if (this.pendingCommand == this.addPageCommand) {
                        dialog = new MailTask((byte) 2);
                        dialog.start2();
                    } else if (this.pendingCommand == this.pagesCommand) {
                        if (this.state == 1) {
                            this.displayController.showAlertThen(null, this.createDisplayable((byte) 5, 0));
                        } else if (this.state == 2) {
                            // Maps submenu rows to types the same way as the state-2 select: 0
                            // becomes 4, 1 becomes 2, 2 becomes 5, and any other row becomes 3.
                            int type = this.selectedIndex == 0 ? 4 : this.selectedIndex == 1 ? 2 : this.selectedIndex == 2 ? 5 : 3;
                            dialog = new MailTask((byte) 11, type);
                            dialog.start2();
                        }
                    } else if (this.pendingCommand == this.optionsCommand) {
                        this.displayController.showAlertThen(null, this.createDisplayable((byte) 6, 0));
                    } else if (this.pendingCommand == this.infoCommand) {
                        this.displayController.showAlertThen(null, this.createDisplayable((byte) 4, 0));
                    } else {
                        switch (this.state) {
                            case 1:
                                switch (this.selectedIndex) {
                                    case 0:
                                        try {
                                            // Failure to build the editor shows a 3-second alert
                                            // over the main list and leaves no editor active.
                                            menu = new RecordEditor(mainList, null, null, 5, (byte) 0, null);
                                        } catch (ProtocolException e) {
                                            Alert errorAlert = MailUtils.createInfoAlert(e.getMessage(), 3000);
                                            app.displayController.showAlertThen(errorAlert, mainList);
                                            menu = null;
                                            System.gc();
                                        }
                                        break;
                                    case 1:
                                        dialog = new MailTask((byte) 1);
                                        dialog.start2();
                                        break;
                                    case 2:
                                        app.displayController.showMessage(Strings.get(140));
                                        // Shows message 140, then calls closeSocket and returns to
                                        // the main list.
                                        MailUtils.closeSocket(true);
                                        this.displayController.showAlertThen(null, mainList);
                                        break;
                                    case 3:
                                        listMenu = new RecordListScreen(1, false);
                                        this.displayController.showAlertThen(null, listMenu.getMainList());
                                        break;
                                    case 4:
                                        this.displayController.showAlertThen(null, this.createDisplayable((byte) 2, 0));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2: {
                                int type = this.selectedIndex == 0 ? 4 : this.selectedIndex == 1 ? 2 : this.selectedIndex == 2 ? 5 : 3;
                                listMenu = new RecordListScreen(type, false);
                                this.displayController.showAlertThen(null, listMenu.getMainList());
                                break;
                            }
                            case 5:
                                // Row n of the type list (screen 5) means type n+1.
                                dialog = new MailTask((byte) 11, this.selectedIndex + 1);
                                dialog.start2();
                                break;
                            case 6: {
                                // Options row 0 opens screen 7 and row 1 opens screen 8. Without
                                // the SSL row there is one row fewer, so row 0 is the copies row
                                // and opens screen 8.
                                int screen = 7 + this.selectedIndex;
                                if (!AccountSettings.writable) {
                                    ++screen;
                                }

                                this.displayController.showAlertThen(null, this.createDisplayable((byte) screen, 0));
                                break;
                            }
                            case 7:
                                // Row 1 means on. The setting is written at once and the options
                                // screen is rebuilt.
                                this.settings.useSsl = this.selectedIndex == 1;
                                this.settings.write();
                                this.displayController.showAlertThen(null, this.createDisplayable((byte) 6, 0));
                                break;
                            case 8:
                                this.settings.keepCopies = this.selectedIndex == 1;
                                this.settings.write();
                                // Reselects the keep-copies row, which is index 1 only when the
                                // SSL row is present.
                                this.displayController.showAlertThen(null, this.createDisplayable((byte) 6, AccountSettings.writable ? 1 : 0));
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while handling a command ends in an error alert over the main
                    // list, and the loop continues.
                    MailUtils.showAlertFor(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
                }

                // A command handled in under 100 ms is followed by a 50 ms pause.
                if (System.currentTimeMillis() - startTime < 100L) {
                    MailUtils.sleepMillis(50);
                }
            }

            // The mailbox is cleared and the controller marked ready under the same lock that
            // commandAction's notify uses.
            synchronized (this) {
                this.pendingCommand = null;
                this.pendingDisplayable = null;
                DisplayController controller = this.displayController;
                if (controller != null) {
                    controller.setBusy(true);
                }

                try {
                    this.wait();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final Displayable getDisplayable() {
        // Returns the screen on top, using the same priority as run's routing; with nothing active
        // it rebuilds the screen for the current state and row.
        if (dialog != null) {
            return dialog.currentDisplayable();
        } else if (menu != null) {
            return menu.getForm();
        } else {
            return listMenu != null ? listMenu.getMainList() : this.createDisplayable((byte) this.state, this.selectedIndex);
        }
    }

    /** Alpha-blends the overlay image onto the base image; both must have the same size. */
    public static final Image overlayImage(Image base, Image overlay) {
        // Returns null when either image is null or the sizes differ. A fully opaque overlay pixel
        // replaces the base pixel, and a fully transparent one leaves it as it is.
        if (base != null && overlay != null && base.getWidth() == overlay.getWidth() && base.getHeight() == overlay.getHeight()) {
            int[] baseRow = new int[base.getWidth()];
            int[] overlayRow = new int[overlay.getWidth()];
            int[] pixels = new int[base.getWidth() * overlay.getHeight()];

            for (int y = 0; y < base.getHeight(); ++y) {
                base.getRGB(baseRow, 0, base.getWidth(), 0, y, base.getWidth(), 1);
                overlay.getRGB(overlayRow, 0, overlay.getWidth(), 0, y, overlay.getWidth(), 1);

                for (int x = 0; x < base.getWidth(); ++x) {
                    int pixel;
                    int alpha = (overlayRow[x] & 0xff000000) >>> 24;
                    if (alpha == 255) {
                        pixel = overlayRow[x];
                    } else if (alpha == 0) {
                        pixel = baseRow[x];
                    } else {
                        int inverse = 255 - alpha;
                        // Each channel is masked in place, scaled by alpha/256 through >>>8 and
                        // masked again. With alpha 128, overlay red 200 and base red 100:
                        // 200*128>>8 = 100 and 100*127>>8 = 49, giving 149.
                        int red = ((overlayRow[x] & 0xff0000) * alpha >>> 8 & 0xff0000)
                                + ((baseRow[x] & 0xff0000) * inverse >>> 8 & 0xff0000);
                        int green = ((overlayRow[x] & 0xff00) * alpha >>> 8 & 0xff00)
                                + ((baseRow[x] & 0xff00) * inverse >>> 8 & 0xff00);
                        int blue = ((overlayRow[x] & 0xff) * alpha >>> 8 & 0xff)
                                + ((baseRow[x] & 0xff) * inverse >>> 8 & 0xff);
                        // With alpha 128 over an opaque base: 128*128>>8 = 64 plus 255*127>>8 =
                        // 126 gives 190; the clamp keeps the sum within one byte.
                        int resultAlpha = (alpha * alpha >>> 8 & 0xff)
                                + (((baseRow[x] & 0xff000000) >>> 24) * inverse >>> 8);
                        if (resultAlpha > 255) {
                            resultAlpha = 255;
                        }

                        pixel = resultAlpha << 24 | red | green | blue;
                    }

                    pixels[y * base.getWidth() + x] = pixel;
                }
            }

            // Produces a new image with an alpha channel; base and overlay are never changed.
            return Image.createRGBImage(pixels, base.getWidth(), overlay.getHeight(), true);
        } else {
            return null;
        }
    }

    public static final Image iconFor(RecordEntry entry) {
        // The base icon is 2 unless flag 4 is set; then it is 0, or 1 when the type is 0 or flag
        // 256 is set. Up to three overlays are blended on in a fixed order.
        int baseIcon = 2;
        if (RecordEntry.hasFlag(entry, 4)) {
            baseIcon = entry.type != 0 && !RecordEntry.hasFlag(entry, 256) ? 0 : 1;
        }

        // Within each layer the first flag that matches wins; flag 512 gives overlay 5 even when
        // 1024 is also set.
        int firstOverlay = RecordEntry.hasFlag(entry, 512) ? 5 : RecordEntry.hasFlag(entry, 1024) ? 6 : -1;
        int secondOverlay = RecordEntry.hasFlag(entry, 8192) ? 3 : RecordEntry.hasFlag(entry, 2048) ? 4 : -1;
        int thirdOverlay = entry.hasFlag(64) ? 7 : -1;

        // Each overlay step creates a new image, so an entry with three overlays costs three
        // blends.
        Image image = icons[baseIcon];
        if (firstOverlay != -1) {
            image = overlayImage(image, icons[firstOverlay]);
        }

        if (secondOverlay != -1) {
            image = overlayImage(image, icons[secondOverlay]);
        }

        if (thirdOverlay != -1) {
            image = overlayImage(image, icons[thirdOverlay]);
        }

        return image;
    }

    protected final boolean classExists(String className) {
        boolean exists = true;

        try {
            // Throwable is caught so that linkage errors, not only ClassNotFoundException, count
            // as absent.
            Class.forName(className);
        } catch (Throwable e) {
            exists = false;
        }

        return exists;
    }

    /**
     * Record 1 layout: three longs (only the first, lastAccess, is kept), an int group count, then
     * a long, a long and a boolean per group, an int owner count with that many bytes, and an int
     * key count with short and long pairs. The group count must not exceed 5.
     */
    public static final void loadRecords() throws IOException, RecordStoreFullException, RecordStoreException {
        openStore();
        if (recordStore.getNumRecords() > 0) {
            stateSaved = true;
            // Record 1 is copied into MailUtils.dataBuffer; dataInput is reset before parsing.
            recordStore.getRecord(1, MailUtils.dataBuffer, 0);
            MailUtils.dataInput.reset();
            RecordEntry.lastAccess = MailUtils.dataInput.readLong();
            MailUtils.dataInput.readLong();
            MailUtils.dataInput.readLong();
            int groupCount = MailUtils.dataInput.readInt();

            for (int i = 0; i < groupCount; ++i) {
                RecordEntry.groupSizes[i] = MailUtils.dataInput.readLong();
                RecordEntry.entryKeys[i] = MailUtils.dataInput.readLong();
                RecordEntry.sorted[i] = MailUtils.dataInput.readBoolean();
            }

            int ownerCount = MailUtils.dataInput.readInt();
            // Only as many owner bytes and keys are read as the slot arrays can hold, since their
            // length is slotsPerStore; surplus owner bytes are skipped.
            int limit = Math.min(ownerCount, RecordEntry.slotsPerStore);

            for (int i = 0; i < limit; ++i) {
                RecordEntry.slotOwners[i] = MailUtils.dataInput.readByte();
            }

            // Skips owner bytes beyond the slot arrays so that the key count is read from the
            // right position.
            MailUtils.dataInput.skipBytes(ownerCount - limit);
            // Pairs beyond slotsPerStore are left unread; they are the last data in the record.
            int keyCount = Math.min(MailUtils.dataInput.readInt(), RecordEntry.slotsPerStore);

            for (int i = 0; i < keyCount; ++i) {
                RecordEntry.slotKeys[i] = MailUtils.dataInput.readShort();
                RecordEntry.sortKeys[i] = MailUtils.dataInput.readLong();
            }
        } else {
            // An empty store gets a first record built from the current arrays, written into the
            // store that is already open.
            saveRecords(true, false, false);
        }

        closeStore();
        // Runs after the store is closed so the free-space query sees the current state.
        updateSizes();
    }

    public static final void updateSizes() {
        // elapsedTime becomes the total bytes of all groups, and startTime the total plus free
        // space; 300 used and 700 free gives 1000.
        MailUtils.elapsedTime = 0L;

        for (int i = 0; i < RecordEntry.groupSizes.length; ++i) {
            MailUtils.elapsedTime += RecordEntry.entryKeys[i];
        }

        MailUtils.availableSpace = FileBrowser.getFreeSpace();
        MailUtils.startTime = MailUtils.elapsedTime + MailUtils.availableSpace;
    }

    /**
     * Writes the layout loadRecords reads, always with 5 groups and the full slot arrays. addNew
     * adds a record, otherwise record 1 is overwritten. manageStore opens and closes the store
     * here; when it is false, the caller must have the store open.
     */
    public static final void saveRecords(boolean addNew, boolean manageStore, boolean refreshSizes) throws IOException, RecordStoreFullException, RecordStoreException {
        if (manageStore) {
            openStore();
        }

        // The record bytes are taken from MailUtils.dataBuffer with the count from responseStream,
        // so the reset here must come before any write through dataOutput.
        MailUtils.responseStream.reset();
        MailUtils.dataOutput.writeLong(RecordEntry.lastAccess);
        MailUtils.dataOutput.writeLong(0L);
        MailUtils.dataOutput.writeLong(0L);
        MailUtils.dataOutput.writeInt(5);

        for (int i = 0; i < 5; ++i) {
            MailUtils.dataOutput.writeLong(RecordEntry.groupSizes[i]);
            MailUtils.dataOutput.writeLong(RecordEntry.entryKeys[i]);
            MailUtils.dataOutput.writeBoolean(RecordEntry.sorted[i]);
        }

        MailUtils.dataOutput.writeInt(RecordEntry.slotOwners.length);
        MailUtils.dataOutput.write(RecordEntry.slotOwners);
        MailUtils.dataOutput.writeInt(RecordEntry.slotKeys.length);

        for (int i = 0; i < RecordEntry.slotKeys.length; ++i) {
            MailUtils.dataOutput.writeShort(RecordEntry.slotKeys[i]);
            MailUtils.dataOutput.writeLong(RecordEntry.sortKeys[i]);
        }

        if (addNew) {
            recordStore.addRecord(MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount());
        } else {
            recordStore.setRecord(1, MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount());
        }

        // Marks the record as existing, so later saves from startApp overwrite it instead of
        // adding another.
        stateSaved = true;
        if (manageStore) {
            closeStore();
        }

        if (refreshSizes) {
            updateSizes();
        }
    }

    public static final void addToGroup(int group, long size) {
        // group is 1-based. A negative size counts one message fewer and a zero or positive size
        // one more; addToGroup(2, -1500) takes one message and 1500 bytes off index 1.
        int step = 1;
        if (size < 0L) {
            step = -1;
        }

        RecordEntry.groupSizes[group - 1] = RecordEntry.groupSizes[group - 1] + (long) step;
        RecordEntry.entryKeys[group - 1] += size;
    }

    public static final void openStore() throws RecordStoreFullException, RecordStoreException {
        // Closes any store left open before opening again, so only one handle is held at a time.
        if (recordStore != null) {
            closeStore();
        }

        Thread.yield();
        // The store is created if it does not exist.
        recordStore = RecordStore.openRecordStore("s", true);
    }

    public static final void closeStore() {
        // With no store open, the exception is swallowed; in every case the field ends up null.
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            recordStore = null;
        }
    }
}
