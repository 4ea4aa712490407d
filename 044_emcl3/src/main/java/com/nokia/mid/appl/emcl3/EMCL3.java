/*
 * The MIDlet entry point for a mail client: the constructor probes optional APIs, loads settings
 * and reads one message from each push connection that has input waiting, and startApp reads JAD
 * properties, restores saved counters, builds the main menu and may block on warning alerts.
 * Commands run on two threads: commandAction, on the UI thread, only records the command and
 * screen in the static pendingCommand and pendingDisplayable fields and notifies the worker. The
 * worker in run() then hands the command to the active SyncTask, EntryEditor or RecordMenu, or
 * handles it against the built-in screen numbered by screenType. Counters and slot tables persist
 * in record 1 of record store "S" through loadState and saveState.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

public class EMCL3 extends MIDlet implements CommandListener, Runnable {
    /**
     * Set by the constructor; computeTotals calls sumStoreSizes through it, so loadState and
     * saveState with refresh must not run before the MIDlet is constructed.
     */
    public static EMCL3 instance;

    /**
     * When non-null, run() gives every pending command to this task before currentListScreen or
     * currentPanel, and clears it once handleCommand returns true.
     */
    public static SyncTask currentTask;

    /**
     * Second in run()'s dispatch order; commandAction clears it whenever the command comes from
     * mainList or mainList is showing.
     */
    public static EntryEditor currentListScreen;

    /**
     * Third in run()'s dispatch order; commandAction also clears it on a command from mainList,
     * and uses its screens to record the user's selection.
     */
    public static RecordMenu currentPanel;

    public MailSettings settings;

    public AlertController notifier;

    public static Display display;

    /**
     * Loop condition of the worker in run(); startApp clears it and destroyApp sets it.
     */
    private static boolean destroyed;

    /**
     * The list most recently built by buildScreen for any list type; commandAction and the back
     * handler read its selection.
     */
    public static List mainList;

    /**
     * Set only by buildScreen type 4, and cleared at the start of every buildScreen call.
     */
    public Form form;

    /**
     * Set only by buildScreen type 3; the cancel and confirm handlers in run() also clear it.
     */
    public Alert alert;

    /**
     * Filled from resources "/0.png" to "/11.png" in startApp; the menus and buildIcon use it by
     * index.
     */
    public static Image[] icons = new Image[12];

    public static String version = "";

    /**
     * True when the JAD property show_encoding_menu is absent or equals "true" after trimming,
     * ignoring case.
     */
    public static boolean showEncodingMenu;

    // whether a wait note is shown while a command is being handled
    public static boolean showWaitMessage;

    /**
     * First filled from settings.fromAddress in startApp, and later only if still empty.
     */
    public static String altName;

    /**
     * Title of the main and submenu lists; startApp falls back to message 24 when neither settings
     * parse gives a name.
     */
    public static String appTitle;

    /**
     * Type of the last screen passed to buildScreen (1 to 8), including alert type 3 and form type
     * 4; the default branch of run() dispatches on it.
     */
    private int screenType = 0;

    /**
     * Selection read by commandAction from the active list, and the index buildScreen restores
     * when it rebuilds a list.
     */
    private int selectedIndex = 0;

    /**
     * Written by buildScreen from mainList's selection before each rebuild.
     */
    private int lastIndex = 1;

    /**
     * Set in the constructor by isClassAvailable, together with the three flags below.
     */
    public static boolean hasFileConnection = false;

    public static boolean hasCustomItem = false;

    public static boolean hasDeviceControl = false;

    public static boolean hasMessaging = false;

    public Command exitCommand;
    public Command backCommand;
    public Command helpCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command okCommand;
    public Command selectCommand;
    public Command editCommand;
    public Command refreshCommand;
    public Command deleteCommand;
    public Command saveCommand;
    public Command reloadCommand;
    public Command sendCommand;
    public Command resetCommand;
    public Command viewCommand;
    public Command closeCommand;
    public Command searchCommand;
    public Command nextCommand;
    public Command prevCommand;
    public Command retryCommand;
    public Command listCommand;

    public Command copyCommand;
    public Command pasteCommand;
    public Command renameCommand;
    public Command moveCommand;
    public Command infoCommand;
    public Command shareCommand;
    public Command loginCommand;
    public Command logoutCommand;
    public Command settingsCommand;
    public Command detailCommand;
    public Command dismissCommand;
    public Command openCommand;
    public Command applyCommand;
    public Command skipCommand;
    public Command finishCommand;
    public Command startCommand;
    public Command stopCommand;
    public Command pauseCommand;
    public Command continueCommand;
    public Command homeCommand;
    public Command lastCommand;
    public Command backupCommand;
    public Command exportCommand;

    protected Command toolsCommand;
    protected Command importCommand;
    protected Command deviceCommand;
    protected Command statsCommand;
    protected Command sizeCommand;
    protected Command langCommand;

    /**
     * Set by commandAction and cleared in run()'s finally block; while it is true, commandAction
     * drops each new command, so only one command is handled at a time.
     */
    public static boolean busy = false;

    /**
     * Hand-off slot from the UI thread to the worker; commandAction refuses a new command while
     * this or pendingDisplayable is still set.
     */
    public static Command pendingCommand;

    public static Displayable pendingDisplayable;

    /**
     * Handle to record store "S"; openStore sets it and closeStore always nulls it.
     */
    public static RecordStore recordStore;

    /**
     * Time of the last storage warning in startApp; -1 means none has been shown yet. Saved in
     * record 1.
     */
    private static long lastAlertTime = -1;

    /**
     * Time of the last message-count warning in startApp; -1 means none has been shown yet. Saved
     * in record 1.
     */
    private static long lastStatsTime = -1;

    private String[] connections;

    /**
     * Background thread running run(); startApp starts a new one only when none is alive.
     */
    private Thread worker;

    /**
     * True when PushRegistry lists at least one connection with input available at startup;
     * startApp then shows the confirm alert or a short note.
     */
    public boolean hasPushConnections;

    /**
     * Probes the optional APIs by class lookup, so later code can branch on the has* flags without
     * catching class-loading errors.
     */
    public EMCL3() {
        hasFileConnection = isClassAvailable("javax.microedition.io.file.FileConnection");
        hasDeviceControl = isClassAvailable("com.nokia.mid.ui.DeviceControl");
        hasCustomItem = isClassAvailable("javax.microedition.lcdui.CustomItem");
        hasMessaging = isClassAvailable("javax.wireless.messaging.MessageConnection");

        settings = new MailSettings();

        hasPushConnections = false;
        // Only when settings are active, each push connection that has input waiting is opened and
        // one message is received from it; errors are ignored and each connection is closed in
        // finally.
        if (settings.active) {
            connections = PushRegistry.listConnections(true);
            hasPushConnections = (connections != null && connections.length > 0);
            for (int i = 0; i < connections.length; i++) {
                MessageConnection c = null;
                try {
                    c = (MessageConnection) Connector.open(connections[i]);
                    c.receive();
                } catch (Exception e) {

                } finally {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Display and instance are set after the settings work, so nothing above may rely on them.
        display = Display.getDisplay(this);
        instance = this;

        notifier = new AlertController();
    }

    /**
     * Runs the startup sequence in order: properties, commands, settings, icons, slot tables,
     * saved state, main menu, warnings, worker thread, then the first screen. Any exception ends
     * the sequence with an error alert over mainList.
     */
    protected void startApp() {
        try {
            destroyed = false;
            showWaitMessage = true;
            readAppProperties();

            // Back and exit commands are made before buildScreen, because the list builders add
            // these existing fields rather than creating them.
            backCommand = MailUtil.ensureCommand(backCommand, Messages.text(184), Command.BACK, 1);
            exitCommand = MailUtil.ensureCommand(exitCommand, Messages.text(54), Command.BACK, 0);

            // Settings are parsed from two sources; the first fills appTitle and altName, and the
            // second only fills whichever is still empty.
            MailSettings.parseFrom(settings, MailSettings.settingsEnabled);
            if (settings != null) {
                appTitle = settings.appName;
                if (settings.fromAddress.length() > 0) {
                    altName = settings.fromAddress;
                }
            }
            MailSettings.parseFrom(settings, MailSettings.verbose);
            if (settings != null) {
                if (appTitle == null || appTitle.length() == 0) {
                    appTitle = settings.appName;
                }
                if (altName == null || altName.length() == 0 && settings.fromAddress.length() > 0) {
                    altName = settings.fromAddress;
                }
            }

            if (appTitle == null || appTitle.length() == 0) {
                appTitle = Messages.text(24);
            }

            // load must run before deleteOldStores, and both run before loadState reads store "S".
            settings.load();
            settings.deleteOldStores();

            // A missing image throws out of startApp, and the generic catch below shows its
            // message.
            for (int i = 0; i < icons.length; i++) {
                icons[i] = Image.createImage("/" + i + ".png");
            }

            // These arrays are sized from StoredEntry.slotSize, which readAppProperties has just
            // set, so the order of the two calls matters. The five page entries match the five
            // types written by saveState.
            StoredEntry.pageCounts = new long[5];
            StoredEntry.pageTotals = new long[5];
            StoredEntry.pageLoaded = new boolean[5];
            StoredEntry.slotPages = new byte[StoredEntry.slotSize];
            StoredEntry.orderIndex = new short[StoredEntry.slotSize];
            StoredEntry.sortValues = new long[StoredEntry.slotSize];
            MailUtil.dataLength = 0;
            MailUtil.elapsedMillis = 0;
            MailUtil.startTime = 0;
            // Every slot starts at -1; loadState then overwrites only the slots present in record
            // 1.
            for (int i = 0; i < StoredEntry.slotSize; i++) {
                StoredEntry.slotPages[i] = -1;
                StoredEntry.orderIndex[i] = -1;
                StoredEntry.sortValues[i] = -1;
            }

            // loadState ends with computeTotals, which sets MailUtil.startTime and the page totals
            // that the warnings below depend on.
            loadState();
            mainList = (List) buildScreen((byte) 1, 0);

            // Font-derived layout values are computed once per run. For example, if message 15 is
            // 40 pixels wide in the plain font, retryCount becomes 62 and counter 46.
            if (MailUtil.headerFont == null) {
                MailUtil.headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                MailUtil.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                MailUtil.limit = MailUtil.headerFont.stringWidth(Messages.text(15));
                MailUtil.flags = MailUtil.bodyFont.stringWidth(Messages.text(15));
                MailUtil.retryCount = 102 - MailUtil.limit;
                MailUtil.counter = 86 - MailUtil.limit;
                MailUtil.sizeLimit = 102 - MailUtil.flags;
                MailUtil.readTimeout = 86 - MailUtil.flags;
            }

            // Storage warning: pct is used bytes as a percentage of MailUtil.startTime, and a zero
            // total counts as 100. With 950000 used of 1000000, pct is 95 and the alert shows if
            // none was shown before or the last was over 172800000 ms (two days) ago.
            boolean alertShown = false;
            long now = System.currentTimeMillis();
            int usedSize = 0;
            int messageCount = 0;
            long unused = 0;
            for (int i = 0; i < StoredEntry.pageCounts.length; i++) {
                messageCount += StoredEntry.pageCounts[i];
                usedSize += StoredEntry.pageTotals[i];
            }
            long total = MailUtil.startTime;
            int pct = total > 0 ? (int) (usedSize * 100 / total) : 100;
            if (lastAlertTime == -1 && pct >= 95 || now - lastAlertTime > 86400 * 1000 * 2 && pct >= 95) {
                alertShown = true;
                Alert infoAlert = MailUtil.createInfoAlert(Messages.text(193), Alert.FOREVER);
                lastAlertTime = now;
                display.setCurrent(infoAlert, mainList);
                // The two sleep loops block startApp until the alert becomes current and then
                // until the user dismisses it, so the warnings never overlap.
                while (display.getCurrent() != infoAlert) {
                    MailUtil.sleep(5);
                }
                while (display.getCurrent() == infoAlert) {
                    MailUtil.sleep(5);
                }
            }
            // Count warning against a fixed 1000 messages: 950 messages give pct 95 and trigger
            // the same two-day rule, tracked by lastStatsTime.
            pct = messageCount * 100 / 1000;
            if (lastStatsTime == -1 && pct >= 95 || now - lastStatsTime > 86400 * 1000 * 2 && pct >= 95) {
                alertShown = true;
                Alert infoAlert = MailUtil.createInfoAlert(Messages.text(71, new String[]{String.valueOf(messageCount)}), Alert.FOREVER);
                lastStatsTime = now;
                display.setCurrent(infoAlert, mainList);
                while (display.getCurrent() != infoAlert) {
                    MailUtil.sleep(5);
                }
                while (display.getCurrent() == infoAlert) {
                    MailUtil.sleep(5);
                }
            }
            // Stores the updated warning timestamps by overwriting record 1, opening and closing
            // the store itself, with no recount.
            saveState(false, true, false);

            // A resumed MIDlet whose worker is still alive keeps that thread, so commands are
            // never handled by two workers.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
            screenType = 1;

            // If any required account field is empty, a blocking alert is shown before the first
            // screen.
            if (settings == null || settings.receiveHost.length() == 0 || settings.sendHost.length() == 0 || settings.receiveUser.length() == 0 || settings.fromAddress.length() == 0) {
                Alert infoAlert = MailUtil.createInfoAlert(Messages.text(182), Alert.FOREVER);
                display.setCurrent(infoAlert, mainList);
                while (display.getCurrent() != infoAlert) {
                    MailUtil.sleep(5);
                }
                while (display.getCurrent() == infoAlert) {
                    MailUtil.sleep(5);
                }
            }
            // On a push start, a timed note is shown when a warning has already appeared;
            // otherwise the type 3 confirm alert is shown, and its confirm command makes run()
            // start SyncTask 1.
            if (hasPushConnections) {
                if (alertShown) {
                    Alert infoAlert = MailUtil.createInfoAlert(Messages.text(145), 3000);
                    display.setCurrent(infoAlert, mainList);
                } else {
                    display.setCurrent((Alert) buildScreen((byte) 3, 0), mainList);
                }
            } else {
                display.setCurrent(mainList);
            }
        } catch (RecordStoreFullException e) {
            MailUtil.showAlert(Messages.text(132), mainList, AlertType.ERROR, Alert.FOREVER);
        } catch (Exception e) {
            MailUtil.showAlert(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Closes each store independently and ignores its errors, so one failure does not leave the
     * later stores open. Setting destroyed lets the worker loop end.
     */
    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        try {
            PageRecord.closeStore();
        } catch (Exception e) {
        }
        closeStore();
        try {
            StoredEntry.closeStore();
        } catch (Exception e) {
        }
        if (settings != null) {
            settings.closeStore();
        }
        MailUtil.closeStreams();
    }

    /**
     * Fills static configuration from JAD properties and the UI language; must run before startApp
     * sizes the slot arrays.
     */
    private void readAppProperties() {
        version = getAppProperty("MIDlet-Version");

        String property = getAppProperty("show_encoding_menu");

        if (property == null || property.trim().toLowerCase().equals("true")) {
            showEncodingMenu = true;
        } else {
            showEncodingMenu = false;
        }

        // The UI language chooses both MailUtil.hostName and MailUtil.defaultEncoding; an unlisted
        // language gets UTF-8 and ISO-8859-1.
        property = Messages.language.toUpperCase();
        if (property.equals("ZH-CN")) {
            MailUtil.hostName = "GB2312";
            MailUtil.defaultEncoding = "GB2312";
        } else if (property.equals("ZH-HK") || property.equals("ZH-TW")) {
            MailUtil.hostName = "BIG5";
            MailUtil.defaultEncoding = "BIG5";
        } else if (property.equals("JA-JP")) {
            MailUtil.hostName = "ISO-2022-JP";
            MailUtil.defaultEncoding = "ISO-2022-JP";
        } else if (property.equals("RU-RU")) {
            MailUtil.hostName = "Windows-1251";
            MailUtil.defaultEncoding = "Windows-1251";
        } else {
            MailUtil.hostName = "UTF-8";
            MailUtil.defaultEncoding = "ISO-8859-1";
        }

        // Builds the encoding table: entry 0 is always UTF-8, then up to eight recognised
        // char_encoding_N values, then a final entry with a null name. For
        // char_encoding_1=ISO88591 and char_encoding_2 unrecognised, the table holds UTF-8,
        // ISO-8859-1 and null, and headerCount is 3.
        int j = 0;
        MailUtil.headerIds[j] = 35;
        // UTF-8 always comes first.
        MailUtil.headerNames[j++] = "UTF-8";

        for (int i = 0; i < 8; i++) {
            property = getAppProperty("char_encoding_" + (i + 1));
            if (property != null && property.length() > 0) {
                // converts values like ISO88591 (internal string) to
                // ISO-8859-1 (canonical name) to identify charset
                int encodingId = -1;
                if (property.equals("ISO88591")) {
                    encodingId = 31;
                    // Set canonical name
                    property = "ISO-8859-1";
                } else if (property.equals("BIG5")) {
                    encodingId = 27;
                } else if (property.equals("GB2312")) {
                    encodingId = 30;
                } else if (property.equals("EUCJP")) {
                    encodingId = 29;
                    // Set canonical name
                    property = "EUC-JP";
                } else if (property.equals("ISO2022JP")) {
                    encodingId = 33;
                    // Set canonical name
                    property = "ISO-2022-JP";
                } else if (property.equals("SHIFTJIS")) {
                    encodingId = 32;
                    // Set canonical name
                    property = "Shift-JIS";
                } else if (property.equals("KOI8R")) {
                    encodingId = 34;
                    // Set canonical name
                    property = "KOI8-R";
                } else if (property.equals("WINDOWS1251")) {
                    encodingId = 36;
                    // Set canonical name
                    property = "Windows-1251";
                }

                // Unrecognised names are skipped without taking a slot, so later entries stay
                // contiguous.
                if (encodingId > -1) {
                    MailUtil.headerIds[j] = (short) encodingId;
                    MailUtil.headerNames[j++] = property;
                }
            }
        }
        MailUtil.headerIds[j] = 28;
        // do not specify charset
        MailUtil.headerNames[j++] = null;
        MailUtil.headerCount = j;

        property = getAppProperty("Nokia-Allow-SSL");
        // Accepts "true" or "on" in any case; an absent property means SSL is not offered.
        MailSettings.sslAllowed = property != null && (property.toLowerCase().equals("true") || property.toLowerCase().equals("on"));

        property = getAppProperty("Nokia-Debug-Max-Messages-On-Phone");
        // Defaults to 1000 slots; a value that fails to parse also falls back to 1000.
        StoredEntry.slotSize = 1000;
        if (property != null) {
            try {
                StoredEntry.slotSize = Integer.parseInt(property);
            } catch (Throwable e) {
                StoredEntry.slotSize = 1000;
            }
        }
    }

    /**
     * Builds screen type 1 to 8 and records it in screenType. Type 3 returns an alert and type 4 a
     * form; every other type becomes the new mainList. A negative selectedIndex keeps the previous
     * selection.
     */
    private Displayable buildScreen(byte type, int selectedIndex) {
        Displayable displayable = null;
        List list = null;
        // The old form and alert are dropped before System.gc() so they can be collected.
        if (form != null || alert != null) {
            form = null;
            alert = null;
        }

        if (mainList != null) {
            lastIndex = mainList.getSelectedIndex();
        }
        System.gc();

        switch (type) {
            // Main menu with five entries; run() handles selection index 0 to 4 in its screenType
            // 1 branch.
            case 1:
                list = new List(appTitle, Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(Messages.text(52), icons[8]);
                list.append(Messages.text(58), icons[9]);
                list.append(Messages.text(101), icons[11]);
                list.append(Messages.text(110), icons[10]);
                list.append(Messages.text(55), icons[10]);

                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(exitCommand);
                list.addCommand(toolsCommand = MailUtil.ensureCommand(toolsCommand, Messages.text(60), Command.ITEM, 0));
                list.addCommand(importCommand = MailUtil.ensureCommand(importCommand, Messages.text(59), Command.ITEM, 1));
                list.addCommand(deviceCommand = MailUtil.ensureCommand(deviceCommand, Messages.text(11), Command.ITEM, 4));
                list.addCommand(statsCommand = MailUtil.ensureCommand(statsCommand, Messages.text(69), Command.ITEM, 6));
                list.addCommand(sizeCommand = MailUtil.ensureCommand(sizeCommand, Messages.text(25), Command.ITEM, 7));
                list.addCommand(langCommand = MailUtil.ensureCommand(langCommand, Messages.text(38), Command.ITEM, 8));
                break;

            // Four-entry submenu; run() maps index 0, 1, 2 and 3 to RecordMenu or SyncTask type 4,
            // 2, 5 and 3.
            case 2:
                list = new List(appTitle, Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(Messages.text(23), icons[10]);
                list.append(Messages.text(6), icons[10]);
                list.append(Messages.text(154), icons[10]);
                list.append(Messages.text(122), icons[10]);
                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(statsCommand = MailUtil.ensureCommand(statsCommand, Messages.text(69), Command.ITEM, 6));
                list.addCommand(backCommand);
                break;

            case 3:
                // Confirm alert whose listener is this MIDlet, so its confirm and cancel commands
                // reach run() through commandAction.
                alert = MailUtil.createAlert(Messages.text(142), this, confirmCommand = MailUtil.ensureCommand(confirmCommand, Messages.text(199), Command.ITEM, 0), cancelCommand = MailUtil.ensureCommand(cancelCommand, Messages.text(146), Command.BACK, 0));
                displayable = alert;
                break;

            // Form of read-only gauges: total stored messages out of slotSize, used bytes out of
            // MailUtil.startTime, then one gauge per page type.
            case 4:
                form = new Form(Messages.text(45));
                int messageCount = 0;
                for (int i = 0; i < StoredEntry.pageCounts.length; i++) {
                    messageCount += StoredEntry.pageCounts[i];
                }
                Gauge gauge = new Gauge(Messages.text(93, new String[]{String.valueOf(messageCount)}), false, StoredEntry.slotSize, messageCount);
                form.append(gauge);
                // With elapsedMillis 300 and startTime 1200, the overall gauge shows 25. With
                // startTime 0, it shows 0 of 1 if nothing is used and 100 of 100 otherwise.
                int overallPct = MailUtil.startTime > 0 ? (int) (MailUtil.elapsedMillis * 100 / MailUtil.startTime) : (MailUtil.elapsedMillis == 0 ? 0 : 100);
                long overallMax = MailUtil.startTime > 0 ? MailUtil.startTime : (MailUtil.elapsedMillis == 0 ? 1 : 100);
                gauge = new Gauge(Messages.text(197, new String[]{String.valueOf(overallPct)}), false, (int) overallMax, (int) MailUtil.elapsedMillis);
                form.append(gauge);
                for (int i = 0; i < 5; i++) {
                    long total = StoredEntry.pageTotals[i];
                    // Each type's share is taken against startTime, or against elapsedMillis when
                    // startTime is 0, with max following the same choice.
                    int pct = MailUtil.startTime > 0 ? (int) (total * 100 / MailUtil.startTime) : (MailUtil.elapsedMillis == 0 ? 0 : (int) (total * 100 / MailUtil.elapsedMillis));
                    int max = (int) (MailUtil.startTime > 0 ? MailUtil.startTime : (MailUtil.elapsedMillis == 0 ? 1 : MailUtil.elapsedMillis));
                    String entryStr = String.valueOf(StoredEntry.pageCounts[i]);
                    entryStr = Messages.text(195, new String[]{entryStr, String.valueOf(pct)});
                    entryStr = Messages.text(194, new String[]{PageRecord.describeTypeWithCount(i + 1, false), entryStr});
                    form.append(new Gauge(entryStr, false, max, (int) total));
                }
                form.addCommand(backCommand);
                form.setCommandListener(this);
                displayable = form;
                break;

            // Five levels taken from PageRecord.describeLevel; run() starts SyncTask 11 with the
            // selected index plus one.
            case 5:
                list = new List(Messages.text(69), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                for (int i = 1; i <= 5; i++) {
                    list.append(PageRecord.describeLevel(i), icons[10]);
                }
                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(backCommand);
                break;

            case 6:
                list = new List(Messages.text(43), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);

                // The SSL entry exists only when SSL is allowed, which moves the keep-on-server
                // entry from index 1 to 0; run() adjusts for this in its screenType 6 branch.
                if (MailSettings.sslAllowed) {
                    list.append(Messages.text(176, new String[]{(settings.useSsl) ? Messages.text(14) : Messages.text(13)}), null);
                }
                list.append(Messages.text(48, new String[]{(settings.keepOnServer) ? Messages.text(13) : Messages.text(14)}), null);
                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(backCommand);
                break;

            case 7:
                list = new List(Messages.text(42), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(Messages.text(148), null);
                list.append(Messages.text(177), null);
                // Preselects the current SSL choice: index 1 when useSsl is set, otherwise 0.
                selectedIndex = settings.useSsl ? 1 : 0;
                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(backCommand);
                break;

            case 8:
                list = new List(Messages.text(44), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(Messages.text(47), null);
                list.append(Messages.text(21), null);
                // Preselects index 1 when keepOnServer is set, otherwise 0.
                selectedIndex = settings.keepOnServer ? 1 : 0;
                list.setSelectCommand(selectCommand = MailUtil.ensureCommand(selectCommand, Messages.text(191), Command.OK, 0));
                list.addCommand(backCommand);
                break;

            default:
                break;
        }
        screenType = type;
        // Only list types reach this block, since types 3 and 4 leave list null.
        if (type != 3 && type != 4) {
            System.gc();

            if (selectedIndex >= 0) {
                this.selectedIndex = selectedIndex;
            }

            list.setSelectedIndex(this.selectedIndex, true);
            list.setCommandListener(this);
            mainList = list;
            displayable = mainList;
        }
        return displayable;
    }

    /**
     * Runs on the UI thread and only queues work. It drops the command when one is already being
     * handled or queued, while the notifier is running, or when an argument is null; otherwise it
     * records the selection, decides whether to show the wait note and wakes the worker.
     */
    public void commandAction(Command c, Displayable s) {
        if (busy) {
            return;
        }
        if (notifier.isRunning()) {
            return;
        }
        if (pendingCommand != null) {
            return;
        }
        if (EMCL3.pendingDisplayable != null) {
            return;
        }
        if (c == null || s == null) {
            return;
        }
        busy = true;

        int i = -1;

        // Coming back to the main list releases the list screen and the panel, so the worker
        // handles the command itself.
        if (s.equals(mainList) || mainList.isShown()) {
            currentListScreen = null;
            currentPanel = null;
            System.gc();
        }

        // The selection is captured now, on the UI thread, from whichever screen sent the command,
        // because the worker reads it later.
        if (currentListScreen != null && s.equals(currentListScreen.itemList)) {
            currentListScreen.selectedIndex = currentListScreen.itemList.getSelectedIndex();
        } else if (currentPanel != null && s.equals(currentPanel.currentScreen())) {
            RecordMenu.lastSelectedIndex = currentPanel.currentScreen().getSelectedIndex();
        } else if (currentPanel != null && s.equals(currentPanel.list)) {
            currentPanel.selectedIndex = currentPanel.list.getSelectedIndex();
        } else if (mainList != null) {
            selectedIndex = mainList.getSelectedIndex();
        }

        // Suppresses the wait note for commands that switch screens or start their own progress:
        // back with no list screen, exit, main entries 0, 2 and 4, any running task, list-screen
        // commands outside its note editor, and panel retry, refresh or select with action 10.
        if (currentListScreen == null && c == backCommand || c == exitCommand || (s.equals(mainList) && c.equals(selectCommand) && screenType == 1 && (selectedIndex == 0 || selectedIndex == 2 || selectedIndex == 4)) || currentTask != null || (currentListScreen != null && c != closeCommand && c != homeCommand && c != continueCommand && c != backCommand && currentListScreen.noteField != null && s != currentListScreen.noteField.textBox && currentListScreen.subEditor == null) || (currentPanel != null && (c == selectCommand && currentPanel.actionCode() == 10 || c == retryCommand || c == refreshCommand))) {
            showWaitMessage = false;
        }
        // The note is turned back on when a panel has a pending form or a list screen has a
        // sub-editor open.
        if (!showWaitMessage) {
            showWaitMessage = currentPanel != null && currentPanel.pendingForm != null || currentListScreen != null && currentListScreen.subEditor != null;
        }

        // Also no note for main entry 1 or the tools, import and device commands unless a task,
        // list screen or panel is active, nor on the confirm alert or while an alert or nothing is
        // showing.
        showWaitMessage = showWaitMessage && ((((screenType != 1 || selectedIndex != 1) || c != selectCommand) && (c != toolsCommand && c != importCommand && c != deviceCommand) || currentTask != null || (currentPanel != null || currentListScreen != null)));
        showWaitMessage = showWaitMessage && screenType != 3;
        showWaitMessage = showWaitMessage && (display.getCurrent() != null && !(display.getCurrent() instanceof Alert));
        if (showWaitMessage) {
            notifier.showMessage(Messages.text(156));
        }

        // Publishes the hand-off, then notifies under the same monitor the worker waits on.
        pendingCommand = c;
        pendingDisplayable = s;

        synchronized (this) {
            notify();
        }
    }

    /**
     * Worker loop: handles one queued command, clears the hand-off in finally, throttles, then
     * waits for commandAction's notify. Dispatch order is task, list screen, panel, then the
     * built-in commands and screens.
     */
    public void run() {
        long lastRun = 0;
        int currentSelection;
        int index;
        while (!destroyed) {
            if (pendingCommand != null && pendingDisplayable != null) {
                lastRun = System.currentTimeMillis();
                try {
                    if (currentTask != null) {
                        if (currentTask.handleCommand(pendingCommand, pendingDisplayable)) {
                            currentTask = null;
                            System.gc();
                        }
                    } else if (currentListScreen != null) {
                        if (currentListScreen.onCommand(pendingCommand, pendingDisplayable)) {
                            currentListScreen = null;
                            System.gc();
                        }
                    } else if (currentPanel != null) {
                        if (currentPanel.handleCommand(pendingCommand, pendingDisplayable)) {
                            currentPanel = null;
                            System.gc();
                        }
                    } else if (pendingCommand == exitCommand) {
                        destroyApp(false);
                        notifyDestroyed();
                    } else if (pendingCommand == backCommand) {
                        // Back from the submenu rebuilds the main menu with entry 4 selected, the
                        // entry that opened it; from other screens the current selection is kept.
                        if (screenType == 2) {
                            display.setCurrent(buildScreen((byte) 1, 4));
                        } else {
                            index = mainList != null ? mainList.getSelectedIndex() : 0;
                            display.setCurrent(buildScreen((byte) 1, index));
                        }
                    } else if (pendingCommand == cancelCommand) {
                        // Waits until mainList is really current before clearing the alert
                        // commands, so the next confirm alert is built with fresh commands.
                        display.setCurrent(mainList);
                        while (display.getCurrent() != mainList) {
                            MailUtil.sleep(5);
                        }
                        screenType = 1;
                        alert = null;
                        confirmCommand = null;
                        cancelCommand = null;
                    } else if (pendingCommand == confirmCommand) {
                        // Same return as cancel, then starts SyncTask 1.
                        display.setCurrent(mainList);
                        while (display.getCurrent() != mainList) {
                            MailUtil.sleep(5);
                        }
                        alert = null;
                        confirmCommand = null;
                        cancelCommand = null;
                        currentTask = new SyncTask((byte) 1);
                        currentTask.start2();
                    } else if (pendingCommand == toolsCommand) {
                        currentTask = new SyncTask((byte) 3);
                        currentTask.start2();
                    } else if (pendingCommand == importCommand) {
                        currentTask = new SyncTask((byte) 4);
                        currentTask.start2();
                    } else if (pendingCommand == deviceCommand) {
                        currentTask = new SyncTask((byte) 2);
                        currentTask.start2();
                    } else if (pendingCommand == statsCommand) {
                        if (screenType == 1) {
                            display.setCurrent(buildScreen((byte) 5, 0));
                        } else if (screenType == 2) {
                            // From the submenu, statsCommand maps index 0, 1 and 2 to type 4, 2
                            // and 5, and any other index to 3, then starts SyncTask 11 with that
                            // type.
                            currentSelection = selectedIndex == 0 ? 4 : selectedIndex == 1 ? 2 : selectedIndex == 2 ? 5 : 3;
                            currentTask = new SyncTask((byte) 11, currentSelection);
                            currentTask.start2();
                        }
                    } else if (pendingCommand == langCommand) {
                        display.setCurrent(buildScreen((byte) 6, 0));
                    } else if (pendingCommand == sizeCommand) {
                        display.setCurrent(buildScreen((byte) 4, 0));
                    } else {
                        switch (screenType) {
                            case 1:
                                switch (selectedIndex) {
                                    case 0:
                                        // Creating the editor is enough to open it; later commands
                                        // reach it through the currentListScreen branch.
                                        currentListScreen = new EntryEditor(mainList, null, null, 5, (byte) 0, null);
                                        break;
                                    case 1:
                                        currentTask = new SyncTask((byte) 1);
                                        currentTask.start2();
                                        break;
                                    case 2:
                                        // Shows a 3000 ms note over mainList, then calls
                                        // MailUtil.disconnect.
                                        Alert progressAlert = MailUtil.createProgressAlert(Messages.text(131), 3000);
                                        display.setCurrent(progressAlert, mainList);
                                        MailUtil.disconnect();
                                        break;
                                    case 3:
                                        currentPanel = new RecordMenu(1, true);
                                        break;
                                    case 4:
                                        display.setCurrent(buildScreen((byte) 2, 0));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                int panelType = selectedIndex == 0 ? 4 : selectedIndex == 1 ? 2 : selectedIndex == 2 ? 5 : 3;
                                currentPanel = new RecordMenu(panelType, true);
                                break;
                            case 5:
                                currentTask = new SyncTask((byte) 11, selectedIndex + 1);
                                currentTask.start2();
                                break;
                            case 6:
                                // Maps the option index to screen 7 or 8. With SSL allowed, index
                                // 0 gives 7 and 1 gives 8; without it, index 0 gives 8.
                                index = 7 + selectedIndex;
                                if (!MailSettings.sslAllowed) {
                                    index++;
                                }
                                display.setCurrent(buildScreen((byte) index, 0));
                                break;
                            case 7:
                                // The choice is saved right away, then the options list is rebuilt
                                // to show it.
                                settings.useSsl = selectedIndex == 1;
                                settings.save();
                                display.setCurrent(buildScreen((byte) 6, 0));
                                break;
                            case 8:
                                settings.keepOnServer = selectedIndex == 1;
                                settings.save();
                                // Returns to the keep-on-server entry, which sits at index 1 only
                                // when the SSL entry is present.
                                display.setCurrent(buildScreen((byte) 6, MailSettings.sslAllowed ? 1 : 0));
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure becomes an error alert over mainList, and the worker keeps
                    // running.
                    MailUtil.showAlert(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
                } finally {
                    // Always clears the hand-off and busy, so commandAction accepts the next
                    // command even after an exception.
                    pendingCommand = null;
                    pendingDisplayable = null;
                    busy = false;
                    showWaitMessage = true;
                }

                // When a command finished in under 100 ms, the worker sleeps 50 ms before it can
                // take another.
                if (System.currentTimeMillis() - lastRun < 100) {
                    MailUtil.sleep(50);
                }
            }
            synchronized (this) {
                try {
                    // The check is made inside the monitor that commandAction notifies, so a
                    // command queued while the worker was busy is handled without waiting.
                    if (pendingCommand == null || pendingDisplayable == null) {
                        wait();
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Returns the screen of the active handler in the same order run() uses. Otherwise it rebuilds
     * the built-in screen, which replaces mainList for list types.
     */
    public Displayable currentScreen() {
        Displayable result;
        if (currentTask != null) {
            result = currentTask.currentScreen();
        } else if (currentListScreen != null) {
            result = currentListScreen.getForm();
        } else if (currentPanel != null) {
            result = currentPanel.currentScreen();
        } else {
            result = buildScreen((byte) screenType, selectedIndex);
        }
        return result;
    }

    /**
     * Draws alpha's pixels over foreground's, one row at a time, and returns a new image, or null
     * when either image is null or their sizes differ.
     */
    public static Image overlayImage(Image foreground, Image alpha) {
        Image result = null;
        if (foreground != null && alpha != null) {
            if (foreground.getWidth() == alpha.getWidth() && foreground.getHeight() == alpha.getHeight()) {
                int[] bg = new int[foreground.getWidth()];
                int[] fg = new int[alpha.getWidth()];
                int[] rgb = new int[foreground.getWidth() * alpha.getHeight()];
                for (int y = 0; y < foreground.getHeight(); y++) {
                    foreground.getRGB(bg, 0, foreground.getWidth(), 0, y, foreground.getWidth(), 1);
                    alpha.getRGB(fg, 0, alpha.getWidth(), 0, y, alpha.getWidth(), 1);
                    for (int x = 0; x < foreground.getWidth(); x++) {
                        int color = 0x00000000;
                        int alphaValue = (fg[x] & 0xFF000000) >>> 24;
                        // Opaque top pixels replace the bottom one and fully transparent ones keep
                        // it. Anything else is a per-channel blend of c*a plus c*(255-a), each
                        // shifted right by 8 and masked.
                        if (alphaValue == 0xFF) {
                            color = fg[x];
                        } else if (alphaValue == 0x00) {
                            color = bg[x];
                        } else {
                            int reverseAlpha = 0x000000FF - alphaValue;
                            // Example: alpha 128 over red 0xFF on red 0x00 gives
                            // (0xFF0000*128)>>>8 = 0x7F8000, masked to 0x7F0000, so red 0x7F.
                            // Using >>> keeps the red product right when it passes the int sign
                            // bit.
                            int red = ((fg[x] & 0x00FF0000) * alphaValue >>> 8) & 0x00FF0000;
                            red += ((bg[x] & 0x00FF0000) * reverseAlpha >>> 8) & 0x00FF0000;
                            int green = ((fg[x] & 0x0000FF00) * alphaValue >>> 8) & 0x0000FF00;
                            green += ((bg[x] & 0x0000FF00) * reverseAlpha >>> 8) & 0x0000FF00;
                            int blue = ((fg[x] & 0x000000FF) * alphaValue >>> 8) & 0x000000FF;
                            blue += ((bg[x] & 0x000000FF) * reverseAlpha >>> 8) & 0x000000FF;
                            // The output alpha blends both alphas the same way and is capped at
                            // 255.
                            int alphaOut = ((fg[x] & 0xFF000000) >>> 24) * alphaValue >>> 8;
                            alphaOut += ((bg[x] & 0xFF000000) >>> 24) * reverseAlpha >>> 8;
                            if (alphaOut > 0x000000FF) {
                                alphaOut = 0x000000FF;
                            }
                            color = (alphaOut << 24) | red | green | blue;
                        }
                        rgb[(y * foreground.getWidth()) + x] = color;
                    }
                }
                result = Image.createRGBImage(rgb, foreground.getWidth(), alpha.getHeight(), true);
            }
        }
        return result;
    }

    /**
     * Chooses base icon 2, or 0 or 1 when flag 4 is set: 1 when priority is 0 or flag 256 is set.
     * It then overlays a reply icon (flag 512, else 1024), a state icon (flag 8192, else 2048) and
     * attachment icon 7 (flag 64), in that order.
     */
    public static Image buildIcon(StoredEntry e) {
        int base = 2;
        int replyIcon = -1;
        int stateIcon = -1;
        int attachIcon = -1;
        if (StoredEntry.testFlags(e, 4)) {
            base = e.priority == 0 || StoredEntry.testFlags(e, 256) ? 1 : 0;
        }
        if (StoredEntry.testFlags(e, 512)) {
            replyIcon = 5;
        } else if (StoredEntry.testFlags(e, 1024)) {
            replyIcon = 6;
        }
        if (StoredEntry.testFlags(e, 8192)) {
            stateIcon = 3;
        } else if (StoredEntry.testFlags(e, 2048)) {
            stateIcon = 4;
        }
        if (e.hasFlags(64)) {
            attachIcon = 7;
        }
        Image result = icons[base];
        if (replyIcon != -1) {
            result = overlayImage(result, icons[replyIcon]);
        }
        if (stateIcon != -1) {
            result = overlayImage(result, icons[stateIcon]);
        }
        if (attachIcon != -1) {
            result = overlayImage(result, icons[attachIcon]);
        }
        return result;
    }

    /**
     * Any Throwable from Class.forName, including linkage errors, counts as the class being
     * absent.
     */
    protected boolean isClassAvailable(String className) {
        boolean result = true;
        try {
            Class.forName(className);
        } catch (Throwable t) {
            result = false;
        }
        return result;
    }

    /**
     * Record 1 layout: three longs (lastSaveTime, lastAlertTime, lastStatsTime); then a count
     * followed by that many (long count, long total, boolean loaded); then a count followed by
     * slotPages bytes; then a count followed by (short, long) pairs. This must match saveState
     * field for field. Slots past the arrays' length are read but not kept.
     */
    public static void loadState() throws IOException, RecordStoreException {
        // The store stays open for the whole read, and the initial save below passes close=false
        // for this reason.
        openStore();
        // An empty store gets its first record through saveState with create=true, whose addRecord
        // makes it record 1.
        if (recordStore.getNumRecords() > 0) {
            recordStore.getRecord(1, MailUtil.buffer, 0);
            MailUtil.dataIn.reset();
            StoredEntry.lastSaveTime = MailUtil.dataIn.readLong();
            lastAlertTime = MailUtil.dataIn.readLong();
            lastStatsTime = MailUtil.dataIn.readLong();

            // saveState always writes 5 page entries, which matches the five-element arrays built
            // in startApp.
            int i = MailUtil.dataIn.readInt();
            for (int j = 0; j < i; j++) {
                StoredEntry.pageCounts[j] = MailUtil.dataIn.readLong();
                StoredEntry.pageTotals[j] = MailUtil.dataIn.readLong();
                StoredEntry.pageLoaded[j] = MailUtil.dataIn.readBoolean();
            }
            // A record saved with a larger slot limit is read whole, but only the slots that the
            // current limit holds are kept.
            i = MailUtil.dataIn.readInt();
            for (int j = 0; j < i; j++) {
                byte page = MailUtil.dataIn.readByte();
                if (j < StoredEntry.slotSize) {
                    StoredEntry.slotPages[j] = page;
                }
            }

            i = MailUtil.dataIn.readInt();
            for (int j = 0; j < i; j++) {
                short order = MailUtil.dataIn.readShort();
                long sortValue = MailUtil.dataIn.readLong();
                if (j < StoredEntry.slotSize) {
                    StoredEntry.orderIndex[j] = order;
                    StoredEntry.sortValues[j] = sortValue;
                }
            }
        } else {
            saveState(true, false, false);
        }
        // computeTotals runs after closing, since sumStoreSizes opens every store by name,
        // including this one.
        closeStore();
        computeTotals();
    }

    /**
     * elapsedMillis becomes the sizes of stores whose names do not start with a digit plus all
     * pageTotals, and startTime adds FileBrowserScreen.getPhotoFreeSize(). For example, 20000 +
     * 80000 used and 900000 free give elapsedMillis 100000 and startTime 1000000.
     */
    public static void computeTotals() {
        MailUtil.elapsedMillis = instance.sumStoreSizes();
        for (int i = 0; i < StoredEntry.pageCounts.length; i++) {
            MailUtil.elapsedMillis += StoredEntry.pageTotals[i];
        }
        MailUtil.dataLength = FileBrowserScreen.getPhotoFreeSize();
        MailUtil.startTime = MailUtil.elapsedMillis + MailUtil.dataLength;
    }

    /**
     * Writes record 1 in the layout loadState reads. create chooses addRecord (only for an empty
     * store) or setRecord(1); close opens the store first and closes it after; refresh recomputes
     * the totals. Callers that hold the store open pass close=false.
     */
    public static void saveState(boolean create, boolean close, boolean refresh) throws IOException, RecordStoreException {
        if (close) {
            openStore();
        }
        MailUtil.bufferStream.reset();
        MailUtil.dataOut.writeLong(StoredEntry.lastSaveTime);
        MailUtil.dataOut.writeLong(lastAlertTime);
        MailUtil.dataOut.writeLong(lastStatsTime);
        MailUtil.dataOut.writeInt(5);
        for (int i = 0; i < 5; i++) {
            MailUtil.dataOut.writeLong(StoredEntry.pageCounts[i]);
            MailUtil.dataOut.writeLong(StoredEntry.pageTotals[i]);
            MailUtil.dataOut.writeBoolean(StoredEntry.pageLoaded[i]);
        }

        // The slot arrays are written at their current length, slotSize, so a later start with a
        // smaller limit drops the extra slots on load.
        MailUtil.dataOut.writeInt(StoredEntry.slotPages.length);
        MailUtil.dataOut.write(StoredEntry.slotPages);

        MailUtil.dataOut.writeInt(StoredEntry.orderIndex.length);
        for (int i = 0; i < StoredEntry.orderIndex.length; i++) {
            // A failed pair write is skipped and the loop goes on to the next slot.
            try {
                MailUtil.dataOut.writeShort(StoredEntry.orderIndex[i]);
                MailUtil.dataOut.writeLong(StoredEntry.sortValues[i]);
            } catch (Throwable e) {
            }
        }
        if (create) {
            recordStore.addRecord(MailUtil.buffer, 0, MailUtil.bufferStream.size());
        } else {
            recordStore.setRecord(1, MailUtil.buffer, 0, MailUtil.bufferStream.size());
        }

        if (close) {
            closeStore();
        }
        if (refresh) {
            computeTotals();
        }
    }

    /**
     * count is a page type from 1 to 5. A negative size takes one message off that type and
     * subtracts the bytes: addPartTotal(2, -500) lowers pageCounts[1] by 1 and pageTotals[1] by
     * 500. A zero size counts as an added message.
     */
    public static void addPartTotal(int count, long size) {
        int m = 1;
        if (size < 0) {
            m = -m;
        }
        StoredEntry.pageCounts[count - 1] += m;
        StoredEntry.pageTotals[count - 1] += size;
    }

    /**
     * Closes any open handle before reopening "S", creating the store if needed; if opening fails,
     * the error is ignored and recordStore stays null.
     */
    public static void openStore() {
        try {
            if (recordStore != null) {
                closeStore();
            }
            Thread.yield();
            recordStore = RecordStore.openRecordStore("S", true);
        } catch (Exception e) {
        }
    }

    /**
     * Adds up the sizes of all record stores except those whose names start with a digit. A store
     * that fails to open adds nothing, and every store opened here is closed again.
     */
    public long sumStoreSizes() {
        String names[] = RecordStore.listRecordStores();
        long result = 0;
        if (names != null) {
            if (names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    if (!Character.isDigit(names[i].charAt(0))) {
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore(names[i], false);
                            result += store.getSize();
                        } catch (Exception e) {
                        } finally {
                            try {
                                store.closeRecordStore();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        names = null;
        System.gc();
        return result;
    }

    /**
     * The field is nulled even when closing fails, so openStore always opens a new handle.
     */
    public static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            recordStore = null;
        }
    }
}
