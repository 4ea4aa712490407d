/*
 * Runs the MIDlet: on start it reads descriptor properties, settings, twelve icons and a persisted
 * counter record, then shows a main menu list built by buildScreen. User commands arrive in
 * commandAction on the UI thread. It stores each one in a single pending slot and wakes the worker
 * thread in run. run hands the command to whichever of activeTask, activeCache or activeEditor is
 * set, in that order, or else acts on the menu itself using menuMode and selectedIndex. The static
 * slot arrays in RecordEntry are written into record 1 of the record store by saveState and read
 * back by loadState, with openStore and closeStore managing the one shared recordStore handle.
 * blendImages and buildIcon compose list icons by layering the loaded images.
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

/**
 * Main MIDlet class for the e-mail client application. Controls the menus, commands and screen switching.
 */
public class EMCL3 extends MIDlet implements CommandListener, Runnable {
    /**
     * Set at the end of the constructor so other code can reach the running MIDlet; commandAction
     * and run also go through it to show busy messages.
     */
    public static EMCL3 instance;
    /**
     * run checks activeTask, then activeCache, then activeEditor, and only the first non-null one
     * receives a command; a handler that returns true has its field cleared.
     */
    public static OperationTask activeTask;
    public static RecordEditor activeCache;
    public static RecordListScreen activeEditor;
    /**
     * Created on the first startApp and reused afterwards with the new Display; destroyApp(true)
     * drops it.
     */
    public AlertCanvas displayManager;
    public MailSettings settings;
    /**
     * Cleared by startApp and set by destroyApp; run's loop checks it before each pass.
     */
    private static boolean destroyed;
    /**
     * The List currently shown at menu level; every list-type buildScreen call replaces it, so
     * references to an older list held elsewhere may go stale.
     */
    public static List mainList;
    private Form detailForm;
    private Alert alertDialog;
    /**
     * Filled from /0.png to /11.png in startApp; buildIcon indexes into it.
     */
    public static Image[] icons = new Image[12];
    public static String appVersion = "";
    public static boolean showEncodingMenu;
    public static String fallbackTitle;
    /**
     * Heading of the menu lists, filled from settings in startApp with a localized default when
     * both loads leave it empty.
     */
    public static String title;
    /**
     * Layout number most recently passed to buildScreen; run uses it to decide what a select
     * command means, and startApp sets it to 1 before the first screen shows.
     */
    private int menuMode = 0;
    /**
     * Last focused row of mainList; commandAction refreshes it before each hand-off and
     * buildScreen applies it as the focus.
     */
    private int selectedIndex = 0;
    private int savedIndex = 1;
    public static boolean hasFileConnection = false;
    public static boolean hasCustomItem = false;
    public static boolean hasDeviceControl = false;
    public static boolean hasMessaging = false;
    public Command exitCommand;
    public Command backCommand;
    public Command helpCommand;
    public Command continueCommand;
    public Command cancelCommand;
    public Command retryCommand;
    public Command selectCommand;
    public Command openCommand;
    public Command deleteCommand;
    public Command saveCommand;
    public Command editCommand;
    public Command nextCommand;
    public Command previousCommand;
    public Command sendCommand;
    public Command searchCommand;
    public Command searchAgainCommand;
    public Command refreshCommand;
    public Command copyCommand;
    public Command pasteCommand;
    public Command stopCommand;
    public Command sortCommand;
    public Command filterCommand;
    public Command renameCommand;
    public Command moveCommand;
    public Command zoomInCommand;
    public Command zoomOutCommand;
    public Command printCommand;
    public Command shareCommand;
    public Command infoCommand;
    public Command confirmCommand;
    public Command skipCommand;
    public Command resetCommand;
    public Command applyCommand;
    public Command addCommand;
    public Command closeCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command upCommand;
    public Command downCommand;
    public Command viewCommand;
    public Command homeCommand;
    public Command logCommand;
    public Command connectCommand;
    public Command disconnectCommand;
    protected Command settingsCommand;
    protected Command nextPageCommand;
    protected Command newCommand;
    protected Command menuCommand;
    protected Command aboutCommand;
    protected Command languageCommand;
    /**
     * Single-entry hand-off between commandAction and run: while either field is non-null a
     * command is still being processed, so further commands are dropped until run clears both
     * under the monitor.
     */
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    /**
     * Thread that executes run; startApp starts a new one only when none is alive.
     */
    private Thread worker;
    // Record store holding the persisted counters and slot tables
    public static RecordStore recordStore;
    /**
     * Push connections reported as having input waiting when the MIDlet was constructed.
     */
    private String[] connectionNames;
    /**
     * True when at least one such connection was listed; startApp then offers to process them.
     */
    public boolean hasPendingMessages;
    
    /**
     * Probes optional APIs by class name first, then reads settings; when push is enabled each
     * listed connection is opened and one message received and discarded, with every failure
     * ignored and the connection closed in finally.
     */
    public EMCL3() {
        hasFileConnection = isClassAvailable("javax.microedition.io.file.FileConnection");
        hasDeviceControl = isClassAvailable("com.nokia.mid.ui.DeviceControl");
        hasCustomItem = isClassAvailable("javax.microedition.lcdui.CustomItem");
        hasMessaging = isClassAvailable("javax.wireless.messaging.MessageConnection");
        this.settings = new MailSettings();
        this.hasPendingMessages = false;
        if (this.settings.pushEnabled) {
            // listConnections(true) returns only connections with input waiting, which is why a
            // non-empty result counts as pending messages.
            this.connectionNames = PushRegistry.listConnections(true);
            this.hasPendingMessages = this.connectionNames != null && this.connectionNames.length > 0;
            for (int i = 0; i < this.connectionNames.length; i++) {
                MessageConnection msgConn = null;
                try {
                    msgConn = (MessageConnection)Connector.open(this.connectionNames[i]);
                    msgConn.receive();
                } catch (Exception e) {
                } finally {
                    try {
                        msgConn.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        instance = this;
    }
    
    /**
     * Called at launch and again after a pause, so each call rebuilds the slot tables, reloads
     * state and re-checks storage; any exception ends in an error alert over mainList.
     */
    protected void startApp() {
        Display disp = Display.getDisplay(this);
        // The display manager survives a pause and is only pointed at the new Display.
        if (this.displayManager == null) {
            this.displayManager = new AlertCanvas(disp);
        } else {
            this.displayManager.setDisplay(disp);
        }
        try {
            destroyed = false;
            loadAppProperties();
            // Back and exit are needed by buildScreen(1) below, so they are created before the
            // main list is built.
            this.backCommand = MailUtils.makeCommand(this.backCommand, Strings.get(187), Command.BACK, 1);
            this.exitCommand = MailUtils.makeCommand(this.exitCommand, Strings.get(56), Command.BACK, 0);
            // Two settings fields are loaded in turn: the title from the first load wins, and the
            // second load only fills a title or fallback title that is still empty.
            MailSettings.loadField(this.settings, MailSettings.FIELD_NAME);
            if (this.settings != null) {
                title = this.settings.displayName;
                if (this.settings.fallbackName.length() > 0) {
                    fallbackTitle = this.settings.fallbackName;
                }
            }
            MailSettings.loadField(this.settings, MailSettings.FIELD_TITLE);
            if (this.settings != null) {
                if (title == null || title.length() == 0) {
                    title = this.settings.displayName;
                }
                if (fallbackTitle == null || (fallbackTitle.length() == 0 && this.settings.fallbackName.length() > 0)) {
                    fallbackTitle = this.settings.fallbackName;
                }
            }
            if (title == null || title.length() == 0) {
                title = Strings.get(25);
            }
            // Settings are loaded and validated before the icons and tables, so a failure here
            // skips the rest of startup and goes to the error alert.
            this.settings.load();
            this.settings.validate();
            for (int i = 0; i < 12; i++) {
                icons[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
            }
            // Tables are sized on every start: five per-category counters plus three arrays of
            // recordsPerStore entries, so loadAppProperties must already have set that size.
            RecordEntry.slotCounts = new long[5];
            RecordEntry.slotUnused = new long[5];
            RecordEntry.slotLoaded = new boolean[5];
            RecordEntry.slotOwner = new byte[RecordEntry.recordsPerStore];
            RecordEntry.slotIndex = new short[RecordEntry.recordsPerStore];
            RecordEntry.slotTimes = new long[RecordEntry.recordsPerStore];
            MailUtils.freeSpace = 0L;
            MailUtils.usedSpace = 0L;
            MailUtils.totalSpace = 0L;
            // Every entry starts at -1 so positions that loadState does not fill read as unused.
            for (int idx = 0; idx < RecordEntry.recordsPerStore; idx++) {
                RecordEntry.slotOwner[idx] = -1;
                RecordEntry.slotIndex[idx] = -1;
                RecordEntry.slotTimes[idx] = -1;
            }
            // Reads record 1 into the tables, or creates it from these defaults when the store is
            // empty, and then computes the space totals.
            loadState();
            // The main list is built before the alerts below because they return to it.
            mainList = (List)buildScreen((byte)1, 0);
            // Fonts and label offsets are computed once per process; each offset is a fixed base
            // minus the width of one label, so a 30-pixel label gives labelX 72 and labelX2 56.
            if (MailUtils.smallFont == null) {
                MailUtils.smallFont = Font.getFont(0, 0, 16);
                MailUtils.boldFont = Font.getFont(0, 1, 16);
                MailUtils.smallLabelWidth = MailUtils.smallFont.stringWidth(Strings.get(16));
                MailUtils.boldLabelWidth = MailUtils.boldFont.stringWidth(Strings.get(16));
                MailUtils.labelX = 102 - MailUtils.smallLabelWidth;
                MailUtils.labelX2 = 86 - MailUtils.smallLabelWidth;
                MailUtils.valueX = 102 - MailUtils.boldLabelWidth;
                MailUtils.valueX2 = 86 - MailUtils.boldLabelWidth;
            }
            boolean nearlyFull = false;
            int usedTotal = 0;
            int recordTotal = 0;
            long fileModified = 0L;
            // Sums the record counts and stored sizes across all five categories.
            for (int idx = 0; idx < RecordEntry.slotCounts.length; idx++) {
                recordTotal += RecordEntry.slotCounts[idx];
                usedTotal = (int)(usedTotal + RecordEntry.slotUnused[idx]);
            }
            // Percent of total space taken by stored data, e.g. 1900 of 2000 gives 95 and shows
            // the warning; with no total known, any stored data counts as 100 and none as 0, so
            // the division never sees zero.
            int storagePercent = (MailUtils.totalSpace > 0L) ? ((int)(usedTotal * 100 / MailUtils.totalSpace)) : ((usedTotal == 0) ? 0 : 100);
            if (storagePercent >= 95) {
                nearlyFull = true;
                Alert warning = MailUtils.newAlert(Strings.get(196), -2);
                this.displayManager.showAlert(warning);
                warning = null;
            }
            // Record-count check: 950 records against the default limit of 1000 gives 95 and shows
            // an alert naming both numbers.
            if (recordTotal * 100 / RecordEntry.recordsPerStore >= 95) {
                nearlyFull = true;
                Alert alert = MailUtils.newAlert(Strings.get(74, new String[] {String.valueOf(recordTotal), String.valueOf(RecordEntry.recordsPerStore)}), -2);
                this.displayManager.showAlert(alert);
                alert = null;
            }
            // Writes the tables straight back into record 1, opening and closing the store around
            // the write.
            saveState(false, true, false);
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
            this.menuMode = 1;
            // First screen: a missing server, user, account or fallback name shows a prompt before
            // the main list; otherwise pending push messages get either a 3-second notice when
            // storage is nearly full or the continue/cancel dialog from buildScreen(3); otherwise
            // the main list appears directly.
            if (this.settings == null || this.settings.server.length() == 0 || this.settings.user.length() == 0 || this.settings.account.length() == 0 || this.settings.fallbackName.length() == 0) {
                Alert info = MailUtils.newAlert(Strings.get(185), -2);
                this.displayManager.showAlertThen(info, mainList);
                info = null;
            } else if (this.hasPendingMessages) {
                if (nearlyFull == true) {
                    Alert notice = MailUtils.newAlert(Strings.get(148), 3000);
                    this.displayManager.showAlertThen(notice, mainList);
                } else {
                    Alert proc = (Alert)buildScreen((byte)3, 0);
                    this.displayManager.showFinalAlert(proc);
                }
            } else {
                this.displayManager.showAlertThen(null, mainList);
            }
        } catch (RecordStoreFullException rsfe) {
            Alert err = MailUtils.newErrorAlert(Strings.get(135), -2);
            this.displayManager.showAlertThen(err, mainList);
            err = null;
        } catch (Exception e) {
            Alert err = MailUtils.newErrorAlert(e.getMessage(), -2);
            this.displayManager.showAlertThen(err, mainList);
            err = null;
        }
    }
    
    protected void pauseApp() {
    }
    
    /**
     * Closes the page record, the state store, the entry store and the settings, each failure
     * ignored, then releases shared utilities; setting destroyed lets run's loop end.
     */
    protected void destroyApp(boolean unconditional) {
        if (unconditional) {
            this.displayManager = null;
        }
        destroyed = true;
        try {
            PageRecord.closeRecord();
        } catch (Exception e) {
        }
        closeStore();
        try {
            RecordEntry.closeStore();
        } catch (Exception e) {
        }
        if (this.settings != null) {
            this.settings.close();
        }
        MailUtils.release();
    }
    
    /**
     * Reads the descriptor properties that configure the encoding menu, charsets, SSL and the
     * record limit; startApp calls it before the slot tables are sized.
     */
    private void loadAppProperties() {
        EMCL3.appVersion = getAppProperty("MIDlet-Version");
        String option = getAppProperty("show_encoding_menu");
        // A missing property enables the encoding menu; any value other than true, ignoring case
        // and surrounding spaces, disables it.
        if (option == null || option.trim().toLowerCase().equals("true")) {
            showEncodingMenu = true;
        } else {
            showEncodingMenu = false;
        }
        // Default and fallback charsets follow the locale; any locale not listed gets UTF-8 with
        // ISO-8859-1 as fallback.
        String locale = Strings.locale.toUpperCase();
        if (locale.equals("ZH-CN")) {
            MailUtils.charsetName = "GB2312";
            MailUtils.fallbackCharset = "GB2312";
        } else if (locale.equals("ZH-HK") || locale.equals("ZH-TW")) {
            MailUtils.charsetName = "BIG5";
            MailUtils.fallbackCharset = "BIG5";
        } else if (locale.equals("JA-JP")) {
            MailUtils.charsetName = "ISO-2022-JP";
            MailUtils.fallbackCharset = "ISO-2022-JP";
        } else if (locale.equals("RU-RU")) {
            MailUtils.charsetName = "Windows-1251";
            MailUtils.fallbackCharset = "Windows-1251";
        } else {
            MailUtils.charsetName = "UTF-8";
            MailUtils.fallbackCharset = "ISO-8859-1";
        }
        // Charset choices are rebuilt on every call: entry 0 is always UTF-8, then up to eight
        // char_encoding_N properties in order, then a final entry with a null name, so at most ten
        // slots are written.
        MailUtils.charsetCount = 1;
        MailUtils.charsetCodes[0] = 36;
        MailUtils.charsetNames[0] = "UTF-8";
        for (int idx = 0; idx < 8; idx++) {
            String locLocale = getAppProperty(new StringBuffer().append("char_encoding_").append(idx + 1).toString());
            if (locLocale != null && locLocale.length() > 0) {
                int encoding = -1;
                // Values are matched exactly; most are mapped to their hyphenated names, BIG5 and
                // GB2312 keep theirs, and an unrecognized value leaves encoding at -1 and is
                // skipped without taking a slot.
                if (locLocale.equals("ISO88591")) {
                    encoding = 32;
                    locLocale = "ISO-8859-1";
                } else if (locLocale.equals("BIG5")) {
                    encoding = 28;
                } else if (locLocale.equals("GB2312")) {
                    encoding = 31;
                } else if (locLocale.equals("EUCJP")) {
                    encoding = 30;
                    locLocale = "EUC-JP";
                } else if (locLocale.equals("ISO2022JP")) {
                    encoding = 34;
                    locLocale = "ISO-2022-JP";
                } else if (locLocale.equals("SHIFTJIS")) {
                    encoding = 33;
                    locLocale = "Shift-JIS";
                } else if (locLocale.equals("KOI8R")) {
                    encoding = 35;
                    locLocale = "KOI8-R";
                } else if (locLocale.equals("WINDOWS1251")) {
                    encoding = 37;
                    locLocale = "Windows-1251";
                }
                if (encoding > -1) {
                    MailUtils.charsetCodes[MailUtils.charsetCount] = (short)encoding;
                    MailUtils.charsetNames[MailUtils.charsetCount++] = locLocale;
                }
            }
        }
        MailUtils.charsetCodes[MailUtils.charsetCount] = 29;
        MailUtils.charsetNames[MailUtils.charsetCount++] = null;
        // SSL is allowed only when the property is true or on, in any case; it controls whether
        // the settings list shows its first row.
        String sslSetting = getAppProperty("Nokia-Allow-SSL");
        MailSettings.allowSSL = (sslSetting != null && (sslSetting.toLowerCase().equals("true") || sslSetting.toLowerCase().equals("on")));
        // The record limit defaults to 1000 and falls back to 1000 when the property cannot be
        // parsed; a parsed value is used as is.
        String records = getAppProperty("Nokia-Debug-Max-Messages-On-Phone");
        RecordEntry.recordsPerStore = 1000;
        if (records != null) {
            try {
                RecordEntry.recordsPerStore = Integer.parseInt(records);
            } catch (Throwable t) {
                RecordEntry.recordsPerStore = 1000;
            }
        }
    }
    
    /**
     * Builds the screen for a layout number and records it in menuMode: list layouts become
     * mainList with focus and listener set, while layouts 3 and 4 return the dialog or form and
     * leave mainList untouched. A negative focusIndex keeps the previous selection.
     */
    private Displayable buildScreen(byte mode, int focusIndex) {
        Displayable runtimeObj = null;
        List menuList = null;
        // Drops any earlier form or dialog so only the newest one is referenced.
        if (this.detailForm != null || this.alertDialog != null) {
            this.detailForm = null;
            this.alertDialog = null;
        }
        if (mainList != null) {
            this.savedIndex = mainList.getSelectedIndex();
        }
        System.gc();
        switch (mode) {
            // Layout 1, the five-row main menu; run maps rows 0 to 4 to its actions.
            case 1: {
                menuList = new List(title, Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                menuList.append(Strings.get(54), icons[8]);
                menuList.append(Strings.get(60), icons[9]);
                menuList.append(Strings.get(104), icons[11]);
                menuList.append(Strings.get(113), icons[10]);
                menuList.append(Strings.get(57), icons[10]);
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.exitCommand);
                menuList.addCommand(this.settingsCommand = MailUtils.makeCommand(this.settingsCommand, Strings.get(62), Command.ITEM, 0));
                menuList.addCommand(this.nextPageCommand = MailUtils.makeCommand(this.nextPageCommand, Strings.get(61), Command.ITEM, 1));
                menuList.addCommand(this.newCommand = MailUtils.makeCommand(this.newCommand, Strings.get(12), Command.ITEM, 4));
                menuList.addCommand(this.menuCommand = MailUtils.makeCommand(this.menuCommand, Strings.get(71), Command.ITEM, 6));
                menuList.addCommand(this.aboutCommand = MailUtils.makeCommand(this.aboutCommand, Strings.get(26), Command.ITEM, 7));
                menuList.addCommand(this.languageCommand = MailUtils.makeCommand(this.languageCommand, Strings.get(39), Command.ITEM, 8));
                break;
            }
            // Layout 2, four rows that run maps to record list types 4, 2, 5 and 3.
            case 2: {
                menuList = new List(title, Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                menuList.append(Strings.get(24), icons[10]);
                menuList.append(Strings.get(6), icons[10]);
                menuList.append(Strings.get(157), icons[10]);
                menuList.append(Strings.get(125), icons[10]);
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.menuCommand = MailUtils.makeCommand(this.menuCommand, Strings.get(71), Command.ITEM, 6));
                menuList.addCommand(this.backCommand);
                break;
            }
            // Layout 3 is a dialog whose continue and cancel commands are created here; run clears
            // them after either is chosen.
            case 3: {
                this.alertDialog = MailUtils.makeAlert(Strings.get(145), this, this.continueCommand = MailUtils.makeCommand(this.continueCommand, Strings.get(202), Command.ITEM, 0), this.cancelCommand = MailUtils.makeCommand(this.cancelCommand, Strings.get(149), Command.BACK, 0));
                runtimeObj = this.alertDialog;
                break;
            }
            // Layout 4 is a form of read-only gauges: total records against recordsPerStore, then
            // total storage, then one bar per category.
            case 4: {
                this.detailForm = new Form(Strings.get(47));
                int totalRecords = 0;
                for (int idx = 0; idx < RecordEntry.slotCounts.length; idx++) {
                    totalRecords += RecordEntry.slotCounts[idx];
                }
                Gauge messageBar = new Gauge(Strings.get(96, new String[] {String.valueOf(totalRecords)}), false, RecordEntry.recordsPerStore, totalRecords);
                this.detailForm.append(messageBar);
                // Percent used of total space, e.g. 300 of 1200 gives 25; the gauge maximum falls
                // back to 1 when nothing is stored and no total is known, so it stays positive,
                // and to 100 when data exists.
                int percent = ((MailUtils.totalSpace > 0L) ? ((int)(MailUtils.usedSpace * 100L / MailUtils.totalSpace)) : ((MailUtils.usedSpace == 0L) ? 0 : 100));
                long denom = (MailUtils.totalSpace > 0L) ? MailUtils.totalSpace : ((MailUtils.usedSpace == 0L) ? 1L : 100L);
                Gauge storageBar = new Gauge(Strings.get(200, new String[] {String.valueOf(percent)}), false, (int)denom, (int)MailUtils.usedSpace);
                this.detailForm.append(storageBar);
                for (int idx = 0; idx < 5; idx++) {
                    long unusedSpace = RecordEntry.slotUnused[idx];
                    // Each category's share uses the total when known, otherwise the used space,
                    // so with no total the five shares add up to about 100.
                    percent = (int)((MailUtils.totalSpace > 0L) ? (unusedSpace * 100L / MailUtils.totalSpace) : ((MailUtils.usedSpace == 0L) ? 0 : (unusedSpace * 100L / MailUtils.usedSpace)));
                    denom = (MailUtils.totalSpace > 0L) ? MailUtils.totalSpace : ((MailUtils.usedSpace == 0L) ? 1L : MailUtils.usedSpace);
                    String statusText = Strings.get(198, new String[] {String.valueOf(RecordEntry.slotCounts[idx]), String.valueOf(percent)});
                    String labelText = Strings.get(197, new String[] {PageRecord.getTypeLabelCounted(1 + idx, false), statusText});
                    Gauge slotBar = new Gauge(labelText, false, (int)denom, (int)unusedSpace);
                    this.detailForm.append(slotBar);
                }
                this.detailForm.addCommand(this.backCommand);
                this.detailForm.setCommandListener(this);
                runtimeObj = this.detailForm;
                break;
            }
            // Layout 5 lists the five verb labels 1 to 5; run passes the chosen row plus one to a
            // kind-11 task.
            case 5: {
                menuList = new List(Strings.get(71), Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                int verb = 1;
                while (verb <= 5) {
                    menuList.append(PageRecord.getVerbLabel(verb), icons[10]);
                    verb++;
                }
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.backCommand);
                break;
            }
            // Settings list: the first row appears only when SSL is allowed, so without it every
            // row moves up by one; run corrects for this when mapping a selection.
            case 6: {
                menuList = new List(Strings.get(45), Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                if (MailSettings.allowSSL) {
                    menuList.append(Strings.get(179, new String[] {(this.settings.optionOne ? Strings.get(15) : Strings.get(14))}), null);
                }
                menuList.append(Strings.get(50, new String[] {(this.settings.optionTwo ? Strings.get(14) : Strings.get(15))}), null);
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.backCommand);
                break;
            }
            // Layouts 7 and 8 focus the row matching the current setting, overriding the
            // focusIndex argument.
            case 7: {
                menuList = new List(Strings.get(44), Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                menuList.append(Strings.get(151), null);
                menuList.append(Strings.get(180), null);
                focusIndex = (this.settings.optionOne ? 1 : 0);
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.backCommand);
                break;
            }
            case 8: {
                menuList = new List(Strings.get(46), Choice.IMPLICIT);
                menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
                menuList.append(Strings.get(49), null);
                menuList.append(Strings.get(22), null);
                focusIndex = (this.settings.optionTwo ? 1 : 0);
                menuList.setSelectCommand(this.selectCommand = MailUtils.makeCommand(this.selectCommand, Strings.get(194), Command.OK, 0));
                menuList.addCommand(this.backCommand);
                break;
            }
            default: {
                break;
            }
        }
        this.menuMode = mode;
        // Only list layouts reach here; focus falls back to selectedIndex, which run and
        // commandAction keep in step.
        if (mode != 3 && mode != 4) {
            System.gc();
            if (focusIndex >= 0) {
                this.selectedIndex = focusIndex;
            }
            menuList.setSelectedIndex(this.selectedIndex, true);
            menuList.setCommandListener(this);
            mainList = menuList;
            runtimeObj = mainList;
        }
        return runtimeObj;
    }
    
    /**
     * Runs on the UI thread and only records the command: it drops the call when the display
     * manager is not ready, when a previous command is still pending, or when either argument is
     * null, then stores the pair and wakes run.
     */
    public void commandAction(Command command, Displayable displayed) {
        if (!this.displayManager.isNeedsRedraw()) {
            return;
        }
        if (this.pendingCommand != null || this.pendingDisplayable != null) {
            return;
        }
        if (command == null || displayed == null) {
            return;
        }
        // Returning to the main list discards any open cache or editor so their screens can be
        // collected.
        if (displayed.equals(mainList) || mainList.isShown()) {
            activeCache = null;
            activeEditor = null;
            System.gc();
        }
        // The focused row is saved into whichever object owns the screen that fired, so the worker
        // sees the selection made at the moment of the command.
        if (activeCache != null && displayed.equals(activeCache.list)) {
            activeCache.selectedIndex = activeCache.list.getSelectedIndex();
        } else if (activeEditor != null && displayed.equals(activeEditor.getRecordList())) {
            RecordListScreen.selectedIndex = activeEditor.getRecordList().getSelectedIndex();
        } else if (activeEditor != null && displayed.equals(activeEditor.menuList)) {
            activeEditor.choice = activeEditor.menuList.getSelectedIndex();
        } else if (mainList != null) {
            this.selectedIndex = mainList.getSelectedIndex();
        }
        // Commands that are handled quickly do not show the busy message
        boolean overlayVisible = !(activeCache == null && command == this.backCommand || command == this.exitCommand || (displayed.equals(mainList) && command.equals(this.selectCommand) && this.menuMode == 1 && (this.selectedIndex == 0 || this.selectedIndex == 2 || this.selectedIndex == 4)) || (activeTask != null && activeTask.getKind() != 11) || (activeTask != null && activeTask.getKind() == 11 && (command == this.closeCommand || command == this.yesCommand)) || (activeCache != null && command != this.searchAgainCommand && command != this.homeCommand && command != this.viewCommand && command != this.backCommand && activeCache.pathField != null && displayed != activeCache.pathField.screen && activeCache.subEditor == null) || (activeEditor != null && ((command == this.selectCommand && activeEditor.getState() == 10) || command == this.stopCommand || command == this.deleteCommand)));
        if (!overlayVisible) {
            // An open editor dialog or cache sub-editor turns the flag back on.
            overlayVisible = ((activeEditor != null && activeEditor.pendingDialog != null) || (activeCache != null && activeCache.subEditor != null ? true : false));
        }
        // Even with the flag on, the message is skipped for main-menu row 1 and for the settings,
        // next-page and new commands when nothing is active, and whenever layout 3's dialog is
        // current.
        if (overlayVisible && ((this.menuMode != 1 || this.selectedIndex != 1 || command != this.selectCommand) && command != this.settingsCommand && command != this.nextPageCommand && command != this.newCommand || activeTask != null || activeEditor != null || activeCache != null) && this.menuMode != 3) {
            instance.displayManager.showMessage(Strings.get(159));
        }
        // The pair is set before notify so the woken worker finds it; commands arriving meanwhile
        // are dropped by the check above.
        this.pendingCommand = command;
        this.pendingDisplayable = displayed;
        synchronized (this) {
            this.notify();
        }
    }
    
    /**
     * Worker loop: each pass handles at most one pending command, then clears the slot, marks the
     * display manager ready for the next command and waits for commandAction's notify.
     */
    public void run() {
        long interval = 0L;
        while (!destroyed) {
            if (this.pendingCommand != null && this.pendingDisplayable != null) {
                long startTime = System.currentTimeMillis();
                try {
                    // A running task gets every command first, then an open cache, then an open
                    // editor; a true return means that object is finished and its reference is
                    // dropped.
                    if (activeTask != null) {
                        if (activeTask.handleCommand(this.pendingCommand, this.pendingDisplayable)) {
                            activeTask = null;
                            System.gc();
                        }
                    } else if (activeCache != null) {
                        if (activeCache.handleCommand(this.pendingCommand, this.pendingDisplayable)) {
                            activeCache = null;
                            System.gc();
                        }
                    } else if (activeEditor != null) {
                        if (activeEditor.onCommand(this.pendingCommand, this.pendingDisplayable)) {
                            activeEditor = null;
                            System.gc();
                        }
                    } else if (this.pendingCommand == this.exitCommand) {
                        destroyApp(false);
                        notifyDestroyed();
                    } else if (this.pendingCommand == this.backCommand) {
                        // Back from layout 2 returns to the main menu with row 4 focused, the row
                        // that opened it; from other layouts it keeps the current row.
                        if (this.menuMode == 2) {
                            this.displayManager.showAlertThen(null, buildScreen((byte)1, 4));
                        } else {
                            int listIndex = (mainList != null) ? mainList.getSelectedIndex() : 0;
                            this.displayManager.showAlertThen(null, buildScreen((byte)1, listIndex));
                        }
                    } else if (this.pendingCommand == this.cancelCommand) {
                        this.menuMode = 1;
                        this.displayManager.showAlertThen(null, mainList);
                        this.alertDialog = null;
                        this.continueCommand = null;
                        this.cancelCommand = null;
                    } else if (this.pendingCommand == this.continueCommand) {
                        this.displayManager.showAlertThen(null, mainList);
                        this.alertDialog = null;
                        this.continueCommand = null;
                        this.cancelCommand = null;
                        activeTask = new OperationTask((byte)1);
                        activeTask.startTask();
                    } else if (this.pendingCommand == this.settingsCommand) {
                        activeTask = new OperationTask((byte)3);
                        activeTask.startTask();
                    } else if (this.pendingCommand == this.nextPageCommand) {
                        activeTask = new OperationTask((byte)4);
                        activeTask.startTask();
                    } else if (this.pendingCommand == this.newCommand) {
                        activeTask = new OperationTask((byte)2);
                        activeTask.startTask();
                    } else if (this.pendingCommand == this.menuCommand) {
                        if (this.menuMode == 1) {
                            this.displayManager.showAlertThen(null, buildScreen((byte)5, 0));
                        } else if (this.menuMode == 2) {
                            // Menu from layout 2 maps rows 0 to 3 to 4, 2, 5 and 3, the same
                            // mapping used when a row is selected, and starts a kind-11 task for
                            // it.
                            int index = (this.selectedIndex == 0) ? 4 : ((this.selectedIndex == 1) ? 2 : ((this.selectedIndex == 2) ? 5 : 3));
                            activeTask = new OperationTask((byte)11, index);
                            activeTask.startTask();
                        }
                    } else if (this.pendingCommand == this.languageCommand) {
                        this.displayManager.showAlertThen(null, buildScreen((byte)6, 0));
                    } else if (this.pendingCommand == this.aboutCommand) {
                        this.displayManager.showAlertThen(null, buildScreen((byte)4, 0));
                    } else {
                        // Any other command, in practice the select command, is interpreted by the
                        // current layout and focused row.
                        switch (this.menuMode) {
                            case 1: {
                                switch (this.selectedIndex) {
                                    case 0: {
                                        // Row 0 creates a RecordEditor over mainList; later
                                        // commands go to it until its handler returns true.
                                        activeCache = new RecordEditor(mainList, null, null, 5, (byte)0, null);
                                        break;
                                    }
                                    case 1: {
                                        activeTask = new OperationTask((byte)1);
                                        activeTask.startTask();
                                        break;
                                    }
                                    // Row 2 shows a busy message, calls MailUtils.clearAll(true)
                                    // and returns to the main list.
                                    case 2: {
                                        instance.displayManager.showMessage(Strings.get(134));
                                        MailUtils.clearAll(true);
                                        this.displayManager.showAlertThen(null, mainList);
                                        break;
                                    }
                                    case 3: {
                                        activeEditor = new RecordListScreen(1, false);
                                        this.displayManager.showAlertThen(null, activeEditor.getRecordList());
                                        break;
                                    }
                                    case 4: {
                                        this.displayManager.showAlertThen(null, buildScreen((byte)2, 0));
                                        break;
                                    }
                                    default: {
                                    }
                                }
                                break;
                            }
                            case 2: {
                                int index = (this.selectedIndex == 0) ? 4 : ((this.selectedIndex == 1) ? 2 : ((this.selectedIndex == 2) ? 5 : 3));
                                activeEditor = new RecordListScreen(index, false);
                                this.displayManager.showAlertThen(null, activeEditor.getRecordList());
                                break;
                            }
                            case 5: {
                                activeTask = new OperationTask((byte)11, this.selectedIndex + 1);
                                activeTask.startTask();
                                break;
                            }
                            // Settings rows map to layouts 7 and 8; without SSL only one row
                            // exists, so row 0 is moved up to 8.
                            case 6: {
                                int index = 7 + this.selectedIndex;
                                if (!MailSettings.allowSSL) {
                                    ++index;
                                }
                                this.displayManager.showAlertThen(null, buildScreen((byte)index, 0));
                                break;
                            }
                            case 7: {
                                // Row 1 means true; the value is saved at once and the settings
                                // list rebuilt so its label shows the new value.
                                this.settings.optionOne = (this.selectedIndex == 1);
                                this.settings.save();
                                this.displayManager.showAlertThen(null, buildScreen((byte)6, 0));
                                break;
                            }
                            case 8: {
                                this.settings.optionTwo = (this.selectedIndex == 1);
                                this.settings.save();
                                // Focus returns to the row for this setting, which is row 1 only
                                // when the SSL row is present.
                                this.displayManager.showAlertThen(null, buildScreen((byte)6, MailSettings.allowSSL ? 1 : 0));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from any handler becomes an error alert over mainList and the
                    // loop carries on.
                    MailUtils.showError(e.getMessage(), mainList, AlertType.ERROR, -2);
                }
                // Commands finishing in under 100 ms are followed by a 50 ms pause before the slot
                // is released, so the next command cannot be accepted sooner.
                if (System.currentTimeMillis() - startTime < 100L) {
                    MailUtils.pause(50);
                }
            }
            // Clearing and waiting happen under the same monitor that commandAction notifies on;
            // setNeedsRedraw(true) is what lets commandAction accept input again.
            synchronized (this) {
                this.pendingCommand = null;
                this.pendingDisplayable = null;
                this.displayManager.setNeedsRedraw(true);
                try {
                    // An interrupt or error in wait is ignored and the loop re-checks destroyed.
                    this.wait();
                } catch (Throwable throwable) {
                }
            }
        }
    }
    
    /**
     * Returns the screen the app should show: the active task's, the cache form, the editor list,
     * or else a fresh build of the current layout at the saved row, which also replaces mainList
     * for list layouts.
     */
    public Displayable currentDisplayable() {
        if (activeTask != null) {
            return activeTask.currentDisplayable();
        }
        if (activeCache != null) {
            return activeCache.getForm();
        }
        if (activeEditor != null) {
            return activeEditor.getRecordList();
        }
        return buildScreen((byte)this.menuMode, this.selectedIndex);
    }
    
    // Alpha-blends topLayer over base; returns null unless both images have the same size
    public static Image blendImages(Image base, Image topLayer) {
        Image finalImage = null;
        if (base != null && topLayer != null) {
            if (base.getWidth() != topLayer.getWidth()) {
                return finalImage;
            }
            if (base.getHeight() != topLayer.getHeight()) {
                return finalImage;
            }
            // Pixels are read one row at a time into two row buffers and written into a full-image
            // buffer.
            int[] basePixels = new int[base.getWidth()];
            int[] topPixels = new int[topLayer.getWidth()];
            int[] targetBuffer = new int[base.getWidth() * topLayer.getHeight()];
            for (int y = 0; y < base.getHeight(); y++) {
                base.getRGB(basePixels, 0, base.getWidth(), 0, y, base.getWidth(), 1);
                topLayer.getRGB(topPixels, 0, topLayer.getWidth(), 0, y, topLayer.getWidth(), 1);
                for (int x = 0; x < base.getWidth(); x++) {
                    int out = 0;
                    int topAlpha = (topPixels[x] & 0xFF000000) >>> 24;
                    // Fully opaque or fully clear top pixels are copied without arithmetic.
                    if (topAlpha == 255) {
                        out = topPixels[x];
                    } else if (topAlpha == 0) {
                        out = basePixels[x];
                    } else {
                        // Each channel is weighted by the top alpha and by 255 minus it, then
                        // shifted right by 8, a divide by 256; a pure red top at alpha 128 over
                        // black gives 0x7F0000. Products such as 0xFF0000 times 255 pass
                        // Integer.MAX_VALUE but fit in 32 bits, so the unsigned shift still yields
                        // the right value.
                        int blendFactor = 255 - topAlpha;
                        int red = ((topPixels[x] & 0xFF0000) * topAlpha >>> 8 & 0xFF0000) + ((basePixels[x] & 0xFF0000) * blendFactor >>> 8 & 0xFF0000);
                        int green = ((topPixels[x] & 0xFF00) * topAlpha >>> 8 & 0xFF00) + ((basePixels[x] & 0xFF00) * blendFactor >>> 8 & 0xFF00);
                        int blue = ((topPixels[x] & 0xFF) * topAlpha >>> 8 & 0xFF) + ((basePixels[x] & 0xFF) * blendFactor >>> 8 & 0xFF);
                        // Result alpha is the top alpha squared over 256 plus the base alpha
                        // weighted by the remainder, capped at 255: alpha 128 over an opaque base
                        // gives 64 plus 126, which is 190.
                        int alpha = (topAlpha * topAlpha >>> 8 & 0xFF) + (((basePixels[x] & 0xFF000000) >>> 24) * blendFactor >>> 8);
                        int finalAlpha = (alpha > 255) ? 255 : alpha;
                        out = (finalAlpha << 24 | red | green | blue);
                    }
                    targetBuffer[y * base.getWidth() + x] = out;
                }
            }
            // processAlpha true keeps the computed alpha in the new image.
            return Image.createRGBImage(targetBuffer, base.getWidth(), topLayer.getHeight(), true);
        }
        return finalImage;
    }
    
    /**
     * Starts from icon 2, or icon 0 or 1 when flag 4 is set, then layers up to three overlays in a
     * fixed order: icon 5 or 6, then icon 3 or 4, then icon 7 when flag 64 is set. Within each
     * pair only the first matching flag is used, and a size mismatch in any blend yields null.
     */
    public static Image buildIcon(RecordEntry recEntry) {
        int ord = 2;
        if (RecordEntry.testFlag(recEntry, 4)) {
            // With flag 4 set, icon 0 is used unless the type is 0 or flag 256 is also set, in
            // which case icon 1.
            ord = (recEntry.type != 0 && !RecordEntry.testFlag(recEntry, 256)) ? 0 : 1;
        }
        int overlayIdx = -1;
        if (RecordEntry.testFlag(recEntry, 512)) {
            overlayIdx = 5;
        } else if (RecordEntry.testFlag(recEntry, 1024)) {
            overlayIdx = 6;
        }
        int statusIdx = -1;
        if (RecordEntry.testFlag(recEntry, 8192)) {
            statusIdx = 3;
        } else if (RecordEntry.testFlag(recEntry, 2048)) {
            statusIdx = 4;
        }
        int priorityIdx = -1;
        if (recEntry.hasFlag(64)) {
            priorityIdx = 7;
        }
        Image img = icons[ord];
        if (overlayIdx != -1) {
            img = blendImages(img, icons[overlayIdx]);
        }
        if (statusIdx != -1) {
            img = blendImages(img, icons[statusIdx]);
        }
        if (priorityIdx != -1) {
            img = blendImages(img, icons[priorityIdx]);
        }
        return img;
    }
    
    /**
     * Catches Throwable because a missing class may surface as an error as well as
     * ClassNotFoundException; any failure counts as absent.
     */
    protected boolean isClassAvailable(String name) {
        boolean b = true;
        try {
            Class.forName(name);
        } catch (Throwable t) {
            b = false;
        }
        return b;
    }
    
    /**
     * Reads record 1 in the layout saveState writes: three longs of which only the first is kept,
     * a category count with a long, long and boolean per category, the owner bytes, then
     * short-and-long pairs.
     */
    public static void loadState() throws IOException, RecordStoreException {
        openStore();
        if (recordStore.getNumRecords() > 0) {
            recordStore.getRecord(1, MailUtils.scratch, 0);
            MailUtils.input.reset();
            RecordEntry.sequence = MailUtils.input.readLong();
            MailUtils.input.readLong();
            MailUtils.input.readLong();
            // saveState always writes 5 here, which matches the five-entry category arrays.
            int categoryCount = MailUtils.input.readInt();
            for (int idx = 0; idx < categoryCount; ++idx) {
                RecordEntry.slotCounts[idx] = MailUtils.input.readLong();
                RecordEntry.slotUnused[idx] = MailUtils.input.readLong();
                RecordEntry.slotLoaded[idx] = MailUtils.input.readBoolean();
            }
            int ownerCount = MailUtils.input.readInt();
            // Entries past recordsPerStore are read and skipped, so the later fields stay aligned.
            for (int idx = 0; idx < ownerCount; ++idx) {
                byte owner = MailUtils.input.readByte();
                if (idx < RecordEntry.recordsPerStore) {
                    RecordEntry.slotOwner[idx] = owner;
                }
            }
            // As with owners, a store saved with 1000 pairs read under a 500 limit keeps the first
            // 500 and reads past the rest.
            int slotCount = MailUtils.input.readInt();
            for (int idx = 0; idx < slotCount; ++idx) {
                short slot = MailUtils.input.readShort();
                long time = MailUtils.input.readLong();
                if (idx < RecordEntry.recordsPerStore) {
                    RecordEntry.slotIndex[idx] = slot;
                    RecordEntry.slotTimes[idx] = time;
                }
            }
        } else {
            // An empty store gets record 1 written from the current tables while it is still open,
            // which is why saveState is told not to reopen it.
            saveState(true, false, false);
        }
        // The store is closed before the totals are recomputed; updateTotals does not touch it.
        closeStore();
        updateTotals();
    }
    
    /**
     * Used space is the sum of the five category sizes, and total is used plus the free space
     * FileBrowser reports; startApp's percentages compare stored data against these.
     */
    public static void updateTotals() {
        MailUtils.usedSpace = 0L;
        for (int idx = 0; idx < RecordEntry.slotCounts.length; ++idx) {
            MailUtils.usedSpace += RecordEntry.slotUnused[idx];
        }
        MailUtils.freeSpace = FileBrowser.getFreeSpace();
        MailUtils.totalSpace = MailUtils.usedSpace + MailUtils.freeSpace;
    }
    
    /**
     * Serializes the tables into the shared writer and stores them as record 1: create adds a new
     * record, used only for an empty store, otherwise record 1 is overwritten. reuseCache opens
     * and closes the store around the write; when false the caller must already have it open.
     * updateTotals recomputes the space figures afterwards.
     */
    public static void saveState(boolean create, boolean reuseCache, boolean updateTotals) throws IOException, RecordStoreException {
        if (reuseCache) {
            openStore();
        }
        MailUtils.writer.reset();
        MailUtils.out.writeLong(RecordEntry.sequence);
        // Two zero longs fill the positions loadState reads and discards.
        MailUtils.out.writeLong(0L);
        MailUtils.out.writeLong(0L);
        MailUtils.out.writeInt(5);
        for (int idx = 0; idx < 5; ++idx) {
            MailUtils.out.writeLong(RecordEntry.slotCounts[idx]);
            MailUtils.out.writeLong(RecordEntry.slotUnused[idx]);
            MailUtils.out.writeBoolean(RecordEntry.slotLoaded[idx]);
        }
        MailUtils.out.writeInt(RecordEntry.slotOwner.length);
        // Owner bytes are written raw, one per entry, after their count.
        MailUtils.out.write(RecordEntry.slotOwner);
        MailUtils.out.writeInt(RecordEntry.slotIndex.length);
        for (int idx = 0; idx < RecordEntry.slotIndex.length; ++idx) {
            MailUtils.out.writeShort(RecordEntry.slotIndex[idx]);
            MailUtils.out.writeLong(RecordEntry.slotTimes[idx]);
        }
        if (create) {
            // In a newly created store the first added record gets ID 1, which the setRecord
            // branch and loadState rely on.
            EMCL3.recordStore.addRecord(MailUtils.scratch, 0, MailUtils.writer.size());
        } else {
            EMCL3.recordStore.setRecord(1, MailUtils.scratch, 0, MailUtils.writer.size());
        }
        if (reuseCache) {
            closeStore();
        }
        if (updateTotals) {
            updateTotals();
        }
    }
    
    /**
     * Adjusts one category's counters: a negative amount removes one from the count, anything else
     * adds one, and the amount is added to the size; groupKey 3 with -300 lowers slotCounts[2] by
     * 1 and slotUnused[2] by 300. groupKey must be 1 to 5.
     */
    public static void addTime(int groupKey, long seconds) {
        int countDelta = 1;
        if (seconds < 0L) {
            countDelta = -countDelta;
        }
        final int arrayIndex = groupKey - 1;
        RecordEntry.slotCounts[arrayIndex] += countDelta;
        final int n = groupKey - 1;
        RecordEntry.slotUnused[n] += seconds;
    }
    
    /**
     * Keeps a single open handle by closing any existing one first; the store named s is created
     * if absent, and any failure is swallowed and leaves recordStore null.
     */
    public static void openStore() {
        try {
            if (EMCL3.recordStore != null) {
                closeStore();
            }
            Thread.yield();
            EMCL3.recordStore = RecordStore.openRecordStore("s", true);
        } catch (Exception e) {}
    }
    
    /**
     * The field is nulled in finally, so it is null afterwards even if closing failed or nothing
     * was open.
     */
    public static void closeStore() {
        try {
            EMCL3.recordStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            EMCL3.recordStore = null;
        }
    }
}
