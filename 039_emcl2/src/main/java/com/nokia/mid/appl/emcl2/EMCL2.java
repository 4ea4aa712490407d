/*
 * A MIDlet that drives the mail client's menus. startApp reads the JAD properties and the stored
 * account settings, loads the icons, builds the main list and starts a worker thread running
 * run(). commandAction runs on the UI thread: it records the command and its screen, saves the
 * selection of any open sub-screen, decides whether to show a ProgressDialog, and then notifies
 * the worker. run() waits for that notification and hands the command first to an open ItemEditor
 * or ItemBrowser, and otherwise to its own menu logic. The preferences path goes from the main or
 * view menu to a sync list, then a confirmation form, then a SyncForm; buildScreen swaps mainList
 * at each step.
 */
package com.nokia.mid.appl.emcl2;

import com.nokia.mid.ui.DeviceControl;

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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The eMailClient's main controller. The job is to create a display and a
 * GUI. If the account settings are incomplete, a warning is shown.
 */

public class EMCL2 extends MIDlet implements CommandListener, Runnable {
    /**
     * ProgressDialog reads this to register its form's command listener, so commands on the gauge
     * form also reach commandAction.
     */
    public static EMCL2 instance;
    /**
     * While non-null, run() sends every command here first; commandAction clears it once the menu
     * list is shown again.
     */
    public static ItemEditor detailScreen;

    /**
     * Gets commands after detailScreen and before EMCL2's own handling; it is dropped once
     * dispatchCommand returns true.
     */
    public static ItemBrowser viewScreen;
    public static Display display; // Shared display object. Initialized when the midlet is created (*not* started)
    private static boolean destroyed; // APP-WIDE variable. This is set to true when destroyApp() is called.
    public static List mainList; // The currently shown menu list
    public static List subList;
    private Form settingsForm; // Confirmation form of the sync menu.
    private Command exitCommand;
    public static Command backCommand;
    private Command acceptCommand;
    private Command cancelCommand;
    private Command selectCommand;
    private Command optionsCommand;
    private Command helpCommand;
    private Command prefsCommand;
    private Command infoCommand;
    /**
     * Holds /0.png to /11.png, loaded once in startApp before any buildScreen call; the menus use
     * indices 0 to 3.
     */
    public static Image[] icons = new Image[12];
    public static String appTitle;
    public static String version = "";
    public static boolean showEncodingMenu;
    /**
     * run() resets this to true before each wait, and commandAction clears it for commands that
     * show their own screen; if it is still true, a ProgressDialog is created for the command.
     */
    public static boolean reuseScreen;
    public static String subtitle;
    public static String title;
    /**
     * Holds one of the byte screen constants; buildScreen sets it, and the cancel path in run()
     * sets it directly back to SUBSYNC_SCREEN.
     */
    private int screenType = 0;
    /**
     * Set in run() from the list the command came from; buildScreen(SUBCONFIRM_SCREEN) reads it to
     * name the chosen folder.
     */
    private int selectedIndex = 0;
    /**
     * The screen and row to rebuild when leaving the sync list or the confirmation form.
     */
    private byte prevScreenType = 0;
    private int prevSelectedIndex = 0;
    /**
     * Maps sync-list rows 1 to 5 to folder numbers at index row-1; row 0 has no entry and stands
     * for folder 0.
     */
    private int[] subIndexMap = null;
    private ProgressDialog progressDialog = null;
    /**
     * True from the moment commandAction accepts a command until the worker is waiting again;
     * commands that arrive in between are ignored.
     */
    public static boolean eventPending = false;
    /**
     * These two hand the command from the UI thread to the worker thread.
     */
    public static Command lastCommand;
    public static Displayable lastDisplayable;

    // Screen types for buildScreen()
    private static final byte MAIN_SCREEN = 1;
    private static final byte VIEW_SCREEN = 2;
    private static final byte SUBSYNC_SCREEN = 4;
    /**
     * The only screen that is a Form rather than a List, so buildScreen leaves mainList unchanged
     * for it.
     */
    private static final byte SUBCONFIRM_SCREEN = 5;


    /**
     * The display is fetched here, before startApp, so static code such as ProgressDialog can use
     * it as soon as the MIDlet exists.
     */
    public EMCL2() {
        display = Display.getDisplay(this); // Save the static reference to the Display object
        instance = this;
    }

    /**
     * The order matters: the commands and icons must exist before buildScreen attaches them, and
     * mainList must be built before the worker thread starts, since run() dereferences it.
     */
    protected void startApp() {
        try {
            destroyed = false;
            reuseScreen = true;
            readSettings();
            appTitle = LangStrings.getString(102);
            backCommand = new Command(LangStrings.getString(111),
                    Command.BACK, 1);
            exitCommand = new Command(LangStrings.getString(34),
                    Command.BACK, 3);
            selectCommand = new Command(LangStrings.getString(117),
                    Command.OK, 0);
            optionsCommand = new Command(LangStrings.getString(40),
                    Command.ITEM, 0);
            helpCommand = new Command(LangStrings.getString(39),
                    Command.ITEM, 1);
            prefsCommand = new Command(LangStrings.getString(32),
                    Command.ITEM, 2);
            infoCommand = new Command(LangStrings.getString(67), Command.ITEM, 3);

            // Load the stored account settings


            MailSettings square = new MailSettings();
            // The first settings set; its appName and fromAddress win over the second set below.
            MailSettings.loadProtocolProperty(square, MailSettings.debugEnabled);


            // Retrieve persistent subtitle and title
            if (square != null) {
                title = square.appName;
                if (square.fromAddress.length() > 0)
                    subtitle = square.fromAddress;
            }

            // Fill in whatever is still missing from the second set
            MailSettings.loadProtocolProperty(square, MailSettings.trace);
            // The second set only fills a title or subtitle that is still empty; the account check
            // further down uses square as it stands after both loads.
            if (square != null) {
                if (title == null || title.length() == 0) {
                    title = square.appName;
                }
                // Because && binds tighter than ||, a null subtitle always takes the address, even
                // an empty one; a non-null empty subtitle takes it only when it is non-empty.
                if (subtitle == null || subtitle.length() == 0 && square.fromAddress.length() > 0) {
                    subtitle = square.fromAddress;
                }
            }

            // Fall back to the default title
            if (title == null || title.length() == 0) {
                title = LangStrings.getString(16);
            }

            // Load images bundled in this application JAR
            // (Do this once and reuse every time as appropriate.)
            for (int i = 0; i < 12; i++) {
                // A missing image makes createImage throw an IOException, which the general catch
                // below reports in an alert.
                icons[i] = Image.createImage("/" + i + ".png"); // e.g. "/0.png"
            }

            // Build the main menu.
            mainList = (List) buildScreen(MAIN_SCREEN, 0);

            // This runs after mainList is built, so the catch blocks below pass a built menu to
            // their alerts.
            Document.loadSettings();

            IndexEntry.pruneOldEntries();

            try {
                // Turn on the backlight where the Nokia UI API is available.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                // Class.forName throws ClassNotFoundException where the Nokia UI API is missing,
                // so this line is reached only when DeviceControl exists.
                DeviceControl.setLights(0, 100);
            } catch (ClassNotFoundException cnfe) {
                // Nokia UI API not available. Do nothing.
            }

            // The worker blocks in wait() until the first commandAction.
            Thread th = new Thread(this);
            th.start();
            screenType = MAIN_SCREEN;
            // All four account fields must be non-empty; otherwise a warning alert (string 47) is
            // shown, which leads on to the main list.
            if (square != null && square.host.length() != 0 &&
                    square.sendHost.length() != 0 &&
                    square.userName.length() != 0 && square.fromAddress.length() != 0) {
                display.setCurrent(mainList);
            } else {
                MailUtil.showAlert(LangStrings.getString(47), mainList, AlertType.WARNING, Alert.FOREVER);
            }
        } catch (RecordStoreFullException rsfe) {
            // The subclass must be caught before RecordStoreException, since a catch for a
            // subclass placed after its superclass does not compile.
            MailUtil.showAlert(LangStrings.getString(98), mainList, AlertType.ERROR, Alert.FOREVER);
        } catch (javax.microedition.rms.RecordStoreException rse) {
            MailUtil.showAlert(rse.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
        } catch (Exception e) {
            MailUtil.showAlert(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
        }

    } // startApp

    protected void pauseApp() {
    } // pauseApp

    /**
     * Each close sits in its own try so that one failure does not skip the rest; setting destroyed
     * makes run() leave its loop after the current pass.
     */
    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        // Close the stores and the connection; errors are ignored
        try {
            Document.closeStore();
        } catch (Exception e) {
        }
        try {
            Document.closeSettings();
        } catch (Exception e) {
        }
        try {
            IndexEntry.closeIndex();
        } catch (Exception e) {
        }
        try {
            IndexEntry.closeNamed();
        } catch (Exception e) {
        }
        try {
            // If the connection is null or close throws, the catch swallows it and the field is
            // left unchanged.
            MailUtil.connection.close();
            MailUtil.connection = null;
        } catch (Exception e) {
        }

    } // destroyapp

    public void readSettings() {
        // The shared version string comes from the MIDlet-Version attribute.
        version = getAppProperty("MIDlet-Version");
        String show_encoding_menu = getAppProperty("show_encoding_menu");
        // A missing property counts as true, and the value is trimmed and compared
        // case-insensitively, so " TRUE" also enables the menu.
        if (show_encoding_menu == null || show_encoding_menu.trim().toLowerCase().equals("true")) {
            showEncodingMenu = true;
        } else {
            showEncodingMenu = false;
        }//if
        // Pick the default charsets from the locale
        String s = LangStrings.locale.toUpperCase();

        // The locale is upper-cased first, so "zh-cn" matches as well; any other locale gets UTF-8
        // with an ISO-8859-1 fallback.
        if (s.equals("ZH-CN")) {
            MailUtil.localAddress = "GB2312";
            MailUtil.fallbackCharset = "GB2312";
        } else if (s.equals("ZH-HK") || s.equals("ZH-TW")) {
            MailUtil.localAddress = "BIG5";
            MailUtil.fallbackCharset = "BIG5";
        } else if (s.equals("JA-JP")) {
            MailUtil.localAddress = "ISO-2022-JP";
            MailUtil.fallbackCharset = "ISO-2022-JP";
        } else {
            MailUtil.localAddress = "UTF-8";
            MailUtil.fallbackCharset = "ISO-8859-1";
        }

        //Fill in the list of selectable encodings ...
        MailUtil.labelIds[0] = 25;
        // Slot 0 of the encoding table is always UTF-8.
        MailUtil.labels[0] = "UTF-8";
        int position = 1;
        // Reads char_encoding_1 to char_encoding_6 in order. For example, char_encoding_1=BIG5 and
        // char_encoding_2=FOO give labels [UTF-8, BIG5, null] and count 3.
        for (int i = 0; i < 6; i++) {
            String charset = getAppProperty("char_encoding_" + (i + 1));
            // A missing or empty property is skipped without using a slot.
            if (charset == null || charset.length() <= 0) continue;
            short languageId = -1;
            if (charset.equals("ISO88591")) {
                languageId = 22;
                charset = "ISO-8859-1";
            } else if (charset.equals("BIG5")) {
                languageId = 18;
            } else if (charset.equals("GB2312")) {
                languageId = 21;
            } else if (charset.equals("EUCJP")) {
                languageId = 20;
                charset = "EUC-JP";
            } else if (charset.equals("ISO2022JP")) {
                languageId = 24;
                charset = "ISO-2022-JP";
            } else if (charset.equals("SHIFTJIS")) {
                languageId = 23;
                charset = "Shift-JIS";
            }//if
            // An unrecognised name keeps languageId at -1 and is left out of the table.
            if (languageId > -1) {
                MailUtil.labelIds[position] = languageId;
                MailUtil.labels[position++] = charset;
            }//if
        }//for

        //Last entry has no fixed charset ...
        MailUtil.labelIds[position] = 19;
        // The last slot has a null label; at most 1 + 6 + 1 slots are filled, so the table must
        // hold at least 8 entries.
        MailUtil.labels[position++] = null;
        MailUtil.count = position;
    }

    /**
     * Builds the given screen. Every screen except the sync confirmation form
     * is a List that becomes the new mainList.
     */
    private Displayable buildScreen(byte screen, int selectedIndex) {
        List list = null;
        Displayable d = null;
        // The old confirmation form loses its listener, so stale commands from it can no longer
        // reach commandAction.
        if (settingsForm != null) {
            settingsForm.setCommandListener(null);
            settingsForm = null;
        }
        System.gc();
        switch (screen) {
            case MAIN_SCREEN:
                // The row order 0 to 4 must match the selectedIndex cases under MAIN_SCREEN in
                // run().
                list = new List(title, Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(LangStrings.getString(31), icons[0]);
                list.append(LangStrings.getString(38), icons[1]);
                list.append(LangStrings.getString(67), icons[3]);
                list.append(LangStrings.getString(36), icons[2]);
                list.append(LangStrings.getString(35), icons[2]);
                // With this select command set, choosing a row delivers selectCommand rather than
                // List.SELECT_COMMAND, which the reuseScreen checks in commandAction compare
                // against.
                list.setSelectCommand(selectCommand);
                list.addCommand(selectCommand);
                list.addCommand(exitCommand);
                list.addCommand(optionsCommand);
                list.addCommand(helpCommand);
                list.addCommand(prefsCommand);
                list.addCommand(infoCommand);
                break;
            case VIEW_SCREEN:
                list = new List(title, Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(LangStrings.getString(33), icons[2]);
                list.append(LangStrings.getString(30), icons[2]);
                list.append(LangStrings.getString(37), icons[2]);
                list.append(LangStrings.getString(41), icons[2]);
                list.setSelectCommand(selectCommand);
                list.addCommand(selectCommand);
                list.addCommand(optionsCommand);
                list.addCommand(helpCommand);
                list.addCommand(prefsCommand);
                list.addCommand(infoCommand);
                list.addCommand(backCommand);
                break;
            case SUBSYNC_SCREEN:
                subIndexMap = null;
                subIndexMap = new int[5];
                // No select command is set here, so choosing a row delivers List.SELECT_COMMAND,
                // which run() handles in its final else branch.
                list = new List(LangStrings.getString(15), Choice.IMPLICIT);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                list.append(LangStrings.getString(11), null);
                list.append(LangStrings.getString(36), null);
                // The folder numbers for rows 1 to 5 are 1, 4, 5, 2 and 3.
                subIndexMap[0] = 1;

                list.append(LangStrings.getString(37), null);
                subIndexMap[1] = 4;

                list.append(LangStrings.getString(41), null);
                subIndexMap[2] = 5;

                list.append(LangStrings.getString(33), null);
                subIndexMap[3] = 2;

                list.append(LangStrings.getString(30), null);
                subIndexMap[4] = 3;

                list.addCommand(backCommand);
                break;
            case SUBCONFIRM_SCREEN:
            {
                // This uses the field this.selectedIndex, set by run() from the sync list, and not
                // the parameter. For example, row 2 gives subIndexMap[1] = 4, so the prompt names
                // Document.typeName(4); row 0 uses string 12.
                settingsForm = new Form("");
                String[] s = new String[1];
                if (this.selectedIndex == 0) {
                    s[0] = LangStrings.getString(12);
                } else {
                    s[0] = Document.typeName(subIndexMap[this.selectedIndex - 1]);
                }
                settingsForm.append(LangStrings.getFormattedString(14, s));

                // New command objects are made each time, and run() compares them by identity, so
                // only the latest form's commands match.
                acceptCommand = new Command(LangStrings.getString(119), Command.ITEM, 0);
                cancelCommand = new Command(LangStrings.getString(101), Command.CANCEL, 0);

                settingsForm.addCommand(acceptCommand);
                settingsForm.addCommand(cancelCommand);
                settingsForm.setCommandListener(this);
                d = settingsForm;
                break;
            }
        }
        this.screenType = screen;

        // Every screen but the confirmation form is a list
        if (screen != SUBCONFIRM_SCREEN) {
            // The old list is released before gc so that it can be collected before the new one is
            // installed.
            mainList = null;
            System.gc();
            mainList = list;
            // A negative argument keeps the previous row.
            if (selectedIndex >= 0) {
                this.selectedIndex = selectedIndex;
            }
            // The row must exist in the new list (main has 5 rows, view 4, sync 6), or
            // setSelectedIndex throws IndexOutOfBoundsException.
            mainList.setSelectedIndex(this.selectedIndex, true);
            mainList.setCommandListener(this);
            d = mainList;
        }
        return d;
    }

    /**
     * Called when a command is selected. Records the command and wakes the
     * worker thread in run().
     *
     * @param c The selected command.
     * @param d The screen the command came from.
     */
    public void commandAction(Command c, Displayable d) {
        // Only one command is handed over at a time; the worker clears eventPending just before it
        // waits, while holding the lock that the notify below needs.
        if (!eventPending) {
            // The previous dialog's active flag is cleared and the reference dropped before a new
            // one may be made below.
            if ((progressDialog != null) && progressDialog.active) {
                progressDialog.active = false;
            }//if
            progressDialog = null;
            eventPending = true;
            lastCommand = c;
            lastDisplayable = d;
            int selectedScreenIndex = -1;

            // ----
            // Clean up needed ?
            // ----
            if (
                    d.equals(mainList) ||
                            mainList.isShown()
                    ) {
                // Dropping the sub-screens here makes run() handle the command with EMCL2's own
                // menu logic instead of passing it to a stale editor or browser.
                detailScreen = null;
                viewScreen = null;
                System.gc();
            }//if

            // ----
            // Save active screen state
            // ----
            if (detailScreen != null && d.equals(detailScreen.listScreen)) {
                // The row is stored so that the sub-screen can restore its selection when it is
                // rebuilt.
                detailScreen.selectedIndex = detailScreen.listScreen.getSelectedIndex();
            } else {
                if (viewScreen != null && d.equals(viewScreen.getMainList())) {
                    ItemBrowser.selIndex = viewScreen.getMainList().getSelectedIndex();
                } else {
                    if (viewScreen != null && d.equals(viewScreen.pageList)) {
                        viewScreen.choice = viewScreen.pageList.getSelectedIndex();
                    }//if
                }//if
            }//if

            // ---
            // Commands that get no progress dialog
            // ---
            if (
                    c == backCommand ||
                            c == exitCommand ||
                            c == infoCommand ||
                            c == prefsCommand
                    ) {
                // These commands show their own screen or alert, so no progress feedback is
                // created for them.
                reuseScreen = false;
            }//if
            if (detailScreen != null &&
                    (c != detailScreen.refreshCommand &&
                            c != detailScreen.backCommand &&
                            c != detailScreen.selectCommand)
                    ) {
                // Any detail-screen command other than refresh, back or select suppresses the
                // progress feedback.
                reuseScreen = false;
            }//if
            if (
                    d.equals(mainList) &&
                            d instanceof List &&
                            c == selectCommand
                    ) {
                int index = mainList.getSelectedIndex();
                if (
                        screenType == MAIN_SCREEN &&
                                (index == 0 || index == 2 || index == 4)
                        ) {
                    // Main rows 0, 2 and 4 open the editor, the info alert or the view menu
                    // directly.
                    reuseScreen = false;
                }//if
            }//if

            if (
                    d.equals(subList) ||
                            screenType == SUBCONFIRM_SCREEN
                    ) {
                // The sync list and the confirmation form switch screens themselves.
                reuseScreen = false;
            }//if
            if (detailScreen != null &&
                            (c == detailScreen.backCommand ||
                                    c == detailScreen.refreshCommand ||
                                    c == detailScreen.addFirstCommand ||
                                    c == detailScreen.addThirdCommand ||
                                    c == detailScreen.addSecondCommand ||
                                    c == backCommand)
                    ) {
                // Together with the check above, while a detail screen exists only its
                // selectCommand can keep reuseScreen true.
                reuseScreen = false;
            }//if

            // Show an alert or a progress gauge while the command runs
            if (reuseScreen) {
                int curMain = -1;
                if (
                        d.equals(mainList) &&
                                d instanceof List
                        ) {
                    curMain = mainList.getSelectedIndex();
                }
                if (
                        (screenType == MAIN_SCREEN && curMain == 1 && c == selectCommand) ||
                                c == optionsCommand ||
                                c == helpCommand
                        ) {
                    // INFINITE as the gauge maximum makes ProgressDialog show an alert (string 96)
                    // instead of a gauge; this is used for main row 1, options and help.
                    progressDialog = new ProgressDialog(ProgressDialog.INFINITE);
                } else {
                    // Shows a gauge with maximum 10 that moves back and forth every 50 ms; the
                    // one-argument constructor passes an INFINITE timeout, so it stops only when
                    // another screen replaces its form.
                    progressDialog = new ProgressDialog(ProgressDialog.MIDDLE_TIME);
                }//if
            }//if

            // The actual transfer of control to the action thread
            synchronized (this) {
                // Wake the worker thread
                notify();
            }
        }
    } // commandAction

    /**
     * Worker loop: waits for commandAction() and handles the recorded command.
     *
     */

    public void run() {
        // The loop ends only after destroyed is set and the thread wakes once more.
        while (!destroyed) {
            try {
                // The actual wait for new commands
                synchronized (this) {
                    // Wait until the next event
                    eventPending = false;
                    // Both flags are reset while the lock is held, so a commandAction cannot
                    // notify until wait() has released it; an InterruptedException goes to the
                    // catch at the bottom.
                    reuseScreen = true;
                    wait();
                }//synchronized

                // Let's start the actions
                // If the detail view is active
                if (
                        detailScreen != null
                        ) {
                    // A true result means the editor is finished, so later commands go to the
                    // branches below.
                    if (detailScreen.handleCommand(lastCommand, lastDisplayable)) {
                        detailScreen = null;
                        System.gc();
                    }//if
                } else if (
                        viewScreen != null
                        ) {
                    if (viewScreen.dispatchCommand(lastCommand, lastDisplayable)) {
                        viewScreen = null;
                        System.gc();
                    }//if
                } // end if "viewScreen != null"

                else if (lastCommand == exitCommand) {
                    // destroyApp sets destroyed, so the loop stops after this pass.
                    destroyApp(false);
                    notifyDestroyed();
                } else if (lastCommand == backCommand) {
                    // Back on MAIN_SCREEN has no case; the main list carries exitCommand instead.
                    switch (screenType) {
                        case VIEW_SCREEN:
                            // Returns to the main list with row 4 selected, the row that opened
                            // the view menu.
                            display.setCurrent(buildScreen(
                                    MAIN_SCREEN,
                                    4));
                            break;
                        case SUBSYNC_SCREEN:
                        case SUBCONFIRM_SCREEN:
                            subList = null;
                            display.setCurrent(buildScreen(
                                    prevScreenType,
                                    prevSelectedIndex));
                            break;
                    }
                } // end if lastCommand is back
                else if (lastCommand == acceptCommand) {
                    // The row is read from the sync list before it is dropped. For example, row 3
                    // gives folder subIndexMap[2] = 5, and row 0 gives folder 0.
                    int sel = subList.getSelectedIndex();
                    subList = null;
                    // The previous menu is rebuilt before the sync starts, so mainList is no
                    // longer the sync list.
                    mainList = (List) buildScreen(
                            prevScreenType,
                            prevSelectedIndex);
                    int folder = 0;
                    if (sel > 0) {
                        folder = subIndexMap[sel - 1];
                    }
                    SyncForm sy = new SyncForm(
                            (byte) 3,
                            null,
                            folder,
                            (byte) 1);
                    sy.startOperation();
                    sy = null;
                } // end if acceptCommand
                else if (lastCommand ==
                        cancelCommand) {
                    // Only the confirmation form has a cancel command; the sync list is still held
                    // in subList, so it is shown again with its listener restored.
                    switch (screenType) {
                        case SUBCONFIRM_SCREEN:
                            screenType = SUBSYNC_SCREEN;
                            subList.setCommandListener(this);
                            display.setCurrent(subList);
                            break;
                        default:
                            break;
                    }

                } // end if cancelCommand
                else if (lastCommand == optionsCommand) {
                    // Options and help use SyncForm modes 1 and 2 with folder -1.
                    SyncForm options = new SyncForm(
                            (byte) 1,
                            null,
                            -1,
                            (byte) 0);
                    options.startOperation();
                    options = null;
                } // end if optionsCommand
                else if (lastCommand == helpCommand) {
                    SyncForm help = new SyncForm(
                            (byte) 2,
                            null,
                            -1,
                            (byte) 0);
                    help.startOperation();
                    help = null;
                } // end if help command
                else if (lastCommand == prefsCommand) {
                    // The screen and row are saved so that back or accept can rebuild them.
                    prevScreenType = (byte) screenType;
                    prevSelectedIndex = mainList.getSelectedIndex();
                    // buildScreen makes the sync list the new mainList as well, so showing
                    // mainList on the next line shows it.
                    subList = (List) buildScreen(SUBSYNC_SCREEN, 0);
                    display.setCurrent(mainList);
                } // end if prefsCommand
                else if (lastCommand == infoCommand) {
                    // Shows info string 97 over the menu and then closes the mail connection.
                    MailUtil.showAlert(LangStrings.getString(97), mainList);
                    MailUtil.closeConnection();
                }//if
                else {
                    // For the sync list this row is read later by buildScreen(SUBCONFIRM_SCREEN)
                    // through the selectedIndex field.
                    selectedIndex = mainList.getSelectedIndex();

                    // Now based on the displayed screen
                    switch (screenType) {
                        case MAIN_SCREEN:
                            // Handle commands on main menu
                            switch (selectedIndex) {
                                case 0:
                                    // Once detailScreen is set, run() sends it every later command
                                    // until its handleCommand returns true.
                                    detailScreen = new ItemEditor(mainList, null, null, 4, (byte) 0, null);
                                    break;

                                case 1:
                                    // Main row 1 starts SyncForm mode 0; commandAction showed an
                                    // alert instead of a gauge for this row.
                                    new SyncForm(
                                            (byte) 0,
                                            null,
                                            -1,
                                            (byte) 0).startOperation();
                                    break;

                                case 2: // Same as infoCommand
                                    MailUtil.showAlert(LangStrings.getString(97),
                                            mainList);
                                    MailUtil.closeConnection();
                                    break;

                                case 3:
                                    viewScreen = new ItemBrowser(1, true);
                                    break;
                                case 4:
                                    // Opens the view menu with row 0 selected; back returns to
                                    // main row 4.
                                    display.setCurrent(buildScreen(VIEW_SCREEN, 0));
                                    break;
                            }
                            break;

                        // Handle Prefs menu
                        case SUBSYNC_SCREEN:
                            display.setCurrent(buildScreen(
                                    SUBCONFIRM_SCREEN,
                                    0));
                            break;

                        // Handle View menu
                        case VIEW_SCREEN:
                            // View rows 0 to 3 open an ItemBrowser with arguments 2 to 5, while
                            // main row 3 uses 1; any other row is ignored.
                            if (selectedIndex >= 0 && selectedIndex <= 3) {
                                viewScreen = new ItemBrowser(selectedIndex + 2,
                                        true);
                            }
                            break;
                    }
                }

            } catch (Exception e) {
                // Errors while handling a command are shown in an error alert.
                MailUtil.showAlert(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
            }
        }//while
    }

}
