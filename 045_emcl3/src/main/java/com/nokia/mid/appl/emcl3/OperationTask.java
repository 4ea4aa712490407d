/*
 * Runs one mail operation as a state machine: fetching messages from the server into local
 * storage, listing server headers for the user to pick from, sending the outbox, or deleting,
 * moving or flagging entries of a local folder. The byte field mode holds the current step, and
 * buildDisplayable sets it whenever a screen is built, so every screen change is also a state
 * change. startTask shows the first screen and usually starts a worker thread. run does the
 * blocking network and record-store work for the current mode, and its finally block picks the
 * next screen or restarts the task on a new thread. handleCommand takes commands with their
 * screen, updates the selection state and mode, and starts further threads; the static flags
 * MailUtils.cancelled and MailUtils.connected carry cancel requests and connection state between
 * these paths.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.appl.emcl3.protocol.ImapSession;
import com.nokia.mid.appl.emcl3.protocol.Pop3Session;
import com.nokia.mid.appl.emcl3.protocol.SmtpSender;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A Runnable that is started again with new Thread(this) for each blocking step, so all working
 * state lives in fields shared by the command handler and whichever worker is running. A step must
 * finish writing mode, alert and the lists before it starts the next thread or shows the prompt
 * that leads to it.
 */
public class OperationTask implements Runnable {

    /**
     * Current step or screen: 127 connect, 126 log in, 125 work through the queue, 1-7, 10, 13 and
     * 14 progress screens, 8 and 11 selection lists, 9 one message, 12 the folder chooser, 50
     * password entry, 51 the end prompt and 52 a confirmation.
     */
    private byte mode;
    /**
     * Operation chosen at construction, kept across steps; run copies it back into mode after
     * login. 1 and 4 fetch the queue into storage, 2 lists headers for selection, 3 sends the
     * outbox, and a finished kind 4 is switched to kind 3 so that sending follows.
     */
    private byte kind;
    /**
     * purgeMessages loads each outbox message into outgoingPage; pendingRecord is the single entry
     * to send, or null to send every entry of folder 5, and purgeMessages reuses it as its loop
     * variable.
     */
    private PageRecord outgoingPage;
    private RecordEntry pendingRecord;

    /**
     * The progress screen's parts; updateProgress writes straight into the gauge and the text
     * item, so it may only run after buildDisplayable has built one of the progress screens.
     */
    public Form form;
    public Gauge progressGauge;
    public StringItem progressText;
    /**
     * Parallel to names, from parseSizes, with -1 where the server's value did not parse; index i
     * is server message number i + 1 wherever a position rather than an id is sent.
     */
    private int[] sizes = null;
    /**
     * totalCount comes from the server session, selectedCount counts names not yet fetched,
     * pendingCount is the queue length shown as the gauge maximum, and doneCount counts messages
     * stored by this run; handleCommand opens a new list screen for it.
     */
    private int totalCount = 0;
    private int selectedCount = 0;
    private int pendingCount = 0;
    private int doneCount = 0;

    /**
     * names lists the server's message ids; selectedNames holds ids recorded as fetched earlier,
     * queue the ids still to fetch, and doneNames those fetched in this run, which are saved back
     * in processQueue.
     */
    private String[] names = null;
    private Vector selectedNames = null;
    private Vector queue = null;
    private Vector doneNames = null;

    /**
     * Screen objects owned by this task; reset detaches their listeners and drops them. folder is
     * -1 unless a local folder is being worked on, and scrollOffset pages that folder's list in
     * steps of 50.
     */
    public List list;
    public TextBox textBox;
    public Alert alert;
    private int folder;
    private int scrollOffset;

    private String statusMessage;
    /**
     * Filled by RecordListScreen.createTypeChooser; handleCommand reads it by the chooser's
     * selected index to get the target folder for a move.
     */
    private byte[] choices;
    private int selectedChoice;
    /**
     * 256 or 128, chosen by the apply or add command on a folder list and passed to
     * applyToSelected as the flag to set.
     */
    private int flagMask;

    /**
     * Estimated sum of the queued sizes, with sizes above 56320 counted as 5120; run compares it
     * with MailUtils.downloadLimit.
     */
    private int totalBytes = 0;
    private ImapSession cacheSession;
    private Pop3Session remoteSession;

    /**
     * localMode is true for sending, useCache selects the ImapSession when the settings don't ask
     * for usePop3, and partialCache adds addressing by id when useUid is set; prepareSession
     * derives all three and the other methods branch on them.
     */
    private boolean localMode;
    private boolean useCache;
    private boolean partialCache;
    private boolean failed = false;
    /**
     * Label shown on the gauge: the part of the user name before '@', then '@' and the server
     * name.
     */
    private String folderKey;
    /**
     * partList holds the PageRecord headers and recordList the RecordEntry items, both parallel to
     * the rows of list, so index k means the same message in all three.
     */
    private Vector partList;
    private Vector recordList;

    /**
     * 1 or 2, the flag action that mode 7 passes to runBatchAction.
     */
    private byte actionType;
    private int checkedCount;
    /**
     * Selection flags taken from list by getSelectedCount; checkedCount is their number of true
     * values.
     */
    private boolean[] checked = null;
    /**
     * Set while the password box is showing, so that run's finally block does not close the
     * operation underneath it.
     */
    private boolean silent;
    /**
     * Result alert from processQueue; for kind 4 its presence makes run go on to sending,
     * otherwise the end prompt shows it.
     */
    private Alert summaryAlert = null;

    /**
     * Used for actions on the local folder named by folder; the list opens at the first page until
     * startTask copies the editor's offset.
     */
    public OperationTask(byte kind, int folder) {
        this(kind);
        this.folder = folder;
        scrollOffset = 0;
    }

    public OperationTask(byte kind) {
        this(kind, null);
    }

    /**
     * kind and mode start equal so startTask dispatches on the requested operation; clearing the
     * shared cancel flag keeps a cancel from an earlier operation from stopping this one.
     */
    public OperationTask(byte kind, RecordEntry entry) {
        folder = -1;
        pendingRecord = entry;
        this.kind = kind;
        this.mode = kind;
        MailUtils.cancelled = false;
        statusMessage = null;
    }

    /**
     * Shows the first screen for the operation; every mode but 11 then becomes 127 and a worker
     * thread starts to connect.
     */
    public void startTask() {
        Displayable screen = null;
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
                buildScreen(mode, "\n");
                EMCL3.instance.displayManager.showStatus(Strings.get(133));
                break;
            case 11:
                // Opens the selection list on the same page the record list screen is showing.
                scrollOffset = RecordListScreen.scrollOffset;
                screen = buildScreen(mode, PageRecord.getTypeLabelCounted(folder, false));
                EMCL3.instance.displayManager.show(null, screen);
                break;
        }
        if (mode == 11) {
            return;
        }
        mode = 127;
        new Thread(this).start();
    }

    public int getKind() {
        return kind;
    }

    /**
     * Performs the blocking work for the current mode, turns any exception into a message to show,
     * and in finally chooses the next screen or starts the next step. Most cases return early; the
     * finally block still runs and reads mode, so a step signals what follows by the value it
     * leaves there.
     */
    public void run() {
        int askPassword = 0;

        AlertException pendingAlert = null;
        MailUtils.cancelled = false;
        failed = false;
        statusMessage = null;
        boolean isSelectionMode;

        try {
            switch (mode) {
                case 127:
                    // checkFields(true) reports a missing password. Building the password box sets
                    // mode to 50, so the finally block only strips the form, and handleCommand
                    // later sets mode 126 and restarts the task past the connect step.
                    silent = false;
                    prepareSession();
                    silent = checkFields(true);
                    if (silent) {
                        // no stored password: ask for it before connecting
                        EMCL3.instance.displayManager.show(null, buildScreen((byte) 50, Strings.format(167, new String[]{folderKey})));
                        return;
                    }
                // Reached by fall-through after connecting, or directly once the user has typed a
                // password.
                case 126:
                    silent = false;
                    commitChanges();
                    mode = kind;
                    if (mode == 2 || mode == 1 || mode == 4) {
                        // Fills names, sizes, selectedNames and queue from the server; the checks
                        // below may shrink queue to what fits.
                        loadSessionLists();
                        if (mode == 1 || mode == 4) {
                            int usedSlots = 0;
                            // Sums used record slots over every store; free room is
                            // recordsPerStore minus this sum.
                            for (int slot = 0; slot < RecordEntry.slotCounts.length; ++slot) {
                                usedSlots += RecordEntry.slotCounts[slot];
                            }
                            isSelectionMode = false;

                            // more bytes than allowed: offer a smaller batch
                            if (totalBytes > MailUtils.downloadLimit) {
                                // Greedy pick of queued items within the limit; for example with
                                // limit 100000 and sizes 40000, 70000 and 30000 it keeps the first
                                // and third, leaving 30000.
                                Vector batch = takeBatch(queue, MailUtils.downloadLimit, -1);
                                if (kind != 8) {
                                    queue = null;
                                    System.gc();
                                    queue = batch;
                                    pendingCount = queue.size();
                                    // buildDisplayable sets mode to 52 as a side effect, which the
                                    // slot check below then overwrites with 125, so the accept
                                    // command of this prompt resumes with the queue processing
                                    // step.
                                    alert = (Alert) buildDisplayable((byte) 52, "\n", Strings.format(173, new String[]{String.valueOf(queue.size())}), AlertType.CONFIRMATION);
                                } else {
                                    isSelectionMode = true;
                                    pendingAlert = new AlertException(Strings.format(52, new String[]{String.valueOf(batch.size())}));
                                    System.gc();
                                    break;
                                }
                            }

                            // more messages than free record slots: offer a smaller batch
                            if (pendingCount <= RecordEntry.recordsPerStore - usedSlots || isSelectionMode) {
                                pendingCount = queue != null ? queue.size() : 0;
                                mode = 125;
                            } else {
                                // In count mode takeBatch removes the items from queue itself,
                                // which must hold at least that many entries.
                                Vector batch = takeBatch(queue, -1L, RecordEntry.recordsPerStore - usedSlots);
                                if (kind != 8) {
                                    queue = null;
                                    System.gc();
                                    queue = batch;
                                    alert = (Alert) buildDisplayable((byte) 52, "\n", Strings.format(201, new String[]{String.valueOf(usedSlots), String.valueOf(queue.size())}), AlertType.CONFIRMATION);
                                    pendingCount = queue != null ? queue.size() : 0;
                                    mode = 125;
                                    // Leaves mode 125 with alert set, so finally shows the prompt
                                    // instead of starting the next thread.
                                    return;
                                }

                                isSelectionMode = true;
                                pendingAlert = new AlertException(Strings.format(154, new String[]{String.valueOf(batch.size())}));
                                System.gc();
                            }
                        } else {
                            // Header listing needs no limits; with alert null, finally starts a
                            // new thread that runs case 125.
                            pendingCount = queue != null ? queue.size() : 0;
                            mode = 125;
                        }
                    } else if (mode == 3) {
                        purgeMessages();
                    }
                    return;
                case 125:
                    mode = kind;
                    // clearForm leaves the form holding one empty item, so a size below 2 means
                    // the progress screen has to be built again.
                    if (form.size() < 2) {
                        form = (Form) buildScreen(mode, null);
                    }

                    if (mode == 2) {
                        buildRecordList();
                    } else if (mode == 1 || mode == 4) {
                        processQueue();
                    }
                    return;
                case 14:
                    // Modes 14, 13 and 6 come from the folder list and edit local entries; 10, 7
                    // and 5 come from the header list and act on the server.
                    applyToSelected(6, recordList, checked, flagMask, -1);
                    return;
                case 13:
                    applyToSelected(5, recordList, checked, folder, selectedChoice);
                    return;
                case 10:
                    runBatchAction(2, names, sizes, selectedNames, actionType);
                    return;
                case 7:
                    runBatchAction(3, names, null, null, actionType);
                    return;
                case 6:
                    applyToSelected(4, recordList, checked, -1, -1);
                    return;
                case 5:
                    runBatchAction(1, names, null, null, (byte) 1);
                    return;
            }
        } catch (Exception ex) {
            pendingAlert = null;
            // A full record store or a bad record id gives message 135 as a short info alert,
            // whatever the kind.
            if (!(ex instanceof RecordStoreFullException) && !(ex instanceof InvalidRecordIDException)) {
                if (ex instanceof AlertException) {
                    if (ex.getMessage() != null) {
                        pendingAlert = (AlertException) ex;
                        // For header listing the general failure text 131 is replaced by message
                        // 11.
                        if (pendingAlert.getMessage().equals(Strings.get(131))
                                && kind == 2) {
                            pendingAlert = new AlertException(Strings.get(11));
                        }
                        // After a cancel the error is dropped, except in mode 3, so the user still
                        // learns which outgoing messages failed.
                        if (MailUtils.cancelled && mode != 3) {
                            pendingAlert = null;
                        }
                    }
                    // errorCode 1 makes finally show the password box again instead of ending.
                    askPassword = ((AlertException) ex).errorCode == 1 ? 1 : 0;
                } else {
                    if (ex instanceof IOException) {
                        // An IOException means the connection is gone; finishOperation then checks
                        // it again before it decides whether to offer the end prompt.
                        MailUtils.connected = false;
                    }
                    failed = true;
                    if (kind == 3) {
                        pendingAlert = new AlertException(Strings.get(132));
                    } else if (kind == 2) {
                        pendingAlert = new AlertException(Strings.get(11));
                    } else {
                        pendingAlert = new AlertException(Strings.get(131));
                    }
                    // A cancel makes any failure silent, and the connection counts as still open
                    // so the user is offered the end prompt.
                    if (MailUtils.cancelled) {
                        pendingAlert = null;
                        MailUtils.connected = true;
                    }
                }
            } else {
                pendingAlert = new AlertException(Strings.get(135), AlertType.INFO, 3000);
            }
        } finally {
            // Strips the progress form in every case; if mode is 125 this also makes the next step
            // rebuild it.
            clearForm();
            if (mode != 50) {
                // Mode is still 127 or 126 only when connecting or logging in failed, since
                // success sets mode to kind.
                if (mode == 127 || mode == 126) {
                    Alert notice = null;
                    if (pendingAlert != null) {
                        notice = MailUtils.errorAlert(pendingAlert.getMessage(), 3000);
                    }
                    if (askPassword != 0) {
                        EMCL3.instance.displayManager.show(notice, buildScreen((byte) 50, Strings.format(167, new String[]{folderKey})));
                    } else if (!silent) {
                        EMCL3.instance.displayManager.showAlert(notice);
                        finishOperation();
                    }
                } else if (mode == 125) {
                    // No prompt pending means the next step runs at once on a new thread;
                    // otherwise the prompt's commands decide.
                    if (alert == null) {
                        new Thread(this).start();
                    } else {
                        EMCL3.instance.displayManager.showPrompt(alert);
                    }
                } else if (kind == 2) {
                    Alert notice = null;
                    if (pendingAlert != null) {
                        notice = MailUtils.errorAlert(pendingAlert.getMessage(), 3000);
                        EMCL3.instance.displayManager.showAlert(notice);
                        finishOperation();
                    } else if (!silent) {
                        if (statusMessage != null) {
                            list = (List) buildScreen((byte) 8, Strings.get(147));
                            notice = MailUtils.infoAlert(statusMessage, 1500);
                            EMCL3.instance.displayManager.show(notice, list);
                        } else {
                            EMCL3.instance.displayManager.show(notice, list);
                        }
                    }
                    mode = 8;
                } else if (kind == 4) {
                    // After fetching, the same task turns into a send: kind and mode become 3, the
                    // summary is shown, a fresh progress form is built, and a new thread runs from
                    // the connect step.
                    if (summaryAlert != null) {
                        // after receiving, go on with sending the outbox
                        mode = 3;
                        kind = 3;
                        EMCL3.instance.displayManager.showStatus(Strings.get(133));
                        EMCL3.instance.displayManager.showAlert(summaryAlert);
                        summaryAlert = null;
                        form = (Form) buildScreen(mode, "\n");
                        mode = 127;
                        new Thread(this).start();
                    } else {
                        if (pendingAlert != null) {
                            Alert notice = MailUtils.errorAlert(pendingAlert.getMessage(), 3000);
                            EMCL3.instance.displayManager.showAlert(notice);
                        }
                        if (!silent) {
                            finishOperation();
                        }
                    }
                } else if (kind == 1 || kind == 3 || kind != 11) {
                    if (pendingAlert != null) {
                        Alert notice;
                        // purgeMessages reports its summary as a CONFIRMATION, shown as an info
                        // alert rather than an error.
                        if (pendingAlert.alertType != null && pendingAlert.alertType == AlertType.CONFIRMATION) {
                            notice = MailUtils.infoAlert(pendingAlert.getMessage(), pendingAlert.timeout);
                        } else {
                            notice = MailUtils.errorAlert(pendingAlert.getMessage(), 3000);
                        }
                        EMCL3.instance.displayManager.showAlert(notice);
                    }
                    // An editor showing mode 3 is replaced by a new RecordListScreen(3, false)
                    // after this step.
                    if (EMCL3.activeEditor != null && EMCL3.activeEditor.mode == 3) {
                        EMCL3.activeEditor = new RecordListScreen(3, false);
                    }
                    if (!silent) {
                        finishOperation();
                    }
                }
            }
        }
    }

    /**
     * With true it only reports a missing password: the incoming one for kinds 1, 2 and 4, or the
     * SMTP one when SMTP authentication is on. With false it loads the settings section for the
     * kind and throws message 130 when the server or account name is missing, so its result is
     * then always false.
     */
    private boolean checkFields(boolean isSelectionMode) throws AlertException {
        boolean missing = false;
        if (isSelectionMode) {
            switch (kind) {
                case 1:
                case 2:
                case 4:
                    missing = EMCL3.instance.settings.password.length() == 0;
                    break;
                case 3:
                    missing = EMCL3.instance.settings.smtpAuth && EMCL3.instance.settings.smtpPassword.length() == 0;
                    break;
            }
        } else {
            switch (kind) {
                case 1:
                case 2:
                case 4:
                    MailSettings.load(EMCL3.instance.settings, MailSettings.INCOMING);
                    missing = EMCL3.instance.settings.incomingServer.length() == 0
                            || EMCL3.instance.settings.userName.length() == 0;
                    break;
                case 3:
                    MailSettings.load(EMCL3.instance.settings, MailSettings.OUTGOING);
                    missing = EMCL3.instance.settings.smtpServer.length() == 0
                            || EMCL3.instance.settings.emailAddress.length() == 0
                            || (EMCL3.instance.settings.smtpAuth && EMCL3.instance.settings.smtpUser.length() == 0);
                    break;
            }
            if (missing) {
                throw new AlertException(Strings.get(130), AlertType.INFO, 3000);
            }
        }
        return missing;
    }

    /**
     * Acts on a command for the screen matching mode and returns true only when the task has
     * ended, after reset has dropped its state.
     */
    public boolean handleCommand(Command command, Displayable displayable) {
        boolean isSelectionMode = false;
        if (command == EMCL3.instance.downCommand) {
            // Only the first press shows the wait alert; the flag is polled by the worker loops,
            // which stop between items.
            if (!MailUtils.cancelled) {
                Alert waitAlert = MailUtils.waitAlert(Strings.get(43), 30000);
                EMCL3.instance.displayManager.show(null, waitAlert);

                MailUtils.cancelled = true;
            }
        } else {
            switch (mode) {
                case 2:
                case 5:
                case 7:
                    if (command == EMCL3.instance.downCommand) {
                        MailUtils.cancelled = true;
                    }
                    break;
                case 8:
                    if (command == EMCL3.instance.closeCommand) {
                        // closeCommand and yesCommand here select all rows and clear the
                        // selection.
                        selectAll(list);
                    } else if (command == EMCL3.instance.yesCommand) {
                        clearSelection(list);
                    } else if (command == EMCL3.instance.openCommand) {
                        finishOperation();
                    } else {
                        // getSelectedCount fills checked from the list; every later action reads
                        // checked and checkedCount.
                        checked = new boolean[list.size()];
                        checkedCount = getSelectedCount(checked);
                        if (checkedCount <= 0) {
                            Alert notice = MailUtils.errorAlert(Strings.get(72), 3000);
                            EMCL3.instance.displayManager.show(notice, list);
                        } else if (command == EMCL3.instance.upCommand) {
                            checked = new boolean[list.size()];
                            checkedCount = getSelectedCount(checked);
                            EMCL3.instance.displayManager
                                    .showPrompt((Alert) buildDisplayable(
                                    (byte) 52, "", Strings.format(20, new String[]{
                                        String.valueOf(checkedCount)
                                    }), AlertType.CONFIRMATION
                                    ));
                        } else if (command == EMCL3.instance.noCommand) {
                            // noCommand runs mode 10, which fetches the selected messages fully
                            // through runBatchAction(2).
                            checked = new boolean[list.size()];
                            checkedCount = getSelectedCount(checked);
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 10, ""));
                            new Thread(this).start();
                        } else if (command == EMCL3.instance.applyCommand) {
                            checked = new boolean[list.size()];
                            checkedCount = getSelectedCount(checked);
                            actionType = 1;
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 7, ""));
                            new Thread(this).start();
                        } else if (command == EMCL3.instance.addCommand) {
                            checked = new boolean[list.size()];
                            checkedCount = getSelectedCount(checked);
                            actionType = 2;
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 7, ""));
                            new Thread(this).start();
                        } else if (command == EMCL3.instance.moveCommand) {
                            // Only one message can be opened; screen 9 shows the form of the
                            // checked entry.
                            if (checkedCount > 1) {
                                Alert notice = MailUtils.errorAlert(Strings.get(73), 3000);
                                EMCL3.instance.displayManager.show(notice, list);
                            } else {
                                EMCL3.instance.displayManager
                                        .show(null, buildScreen((byte) 9, null));
                            }
                        }
                    }
                    break;
                case 9:
                    if (command == EMCL3.instance.backCommand) {
                        EMCL3.instance.displayManager.show(null, buildScreen((byte) 8, Strings.get(147)));
                    }
                    break;
                case 11:
                    if (command == EMCL3.instance.backCommand) {
                        // Back returns to the record list when the folder still has entries,
                        // otherwise to the application's current screen, and ends the task.
                        int storedCount = RecordEntry.slotCount(folder);
                        if (EMCL3.activeEditor != null && storedCount > 0) {
                            RecordListScreen.recordList = null;
                            RecordListScreen.scrollOffset = scrollOffset;
                            EMCL3.instance.displayManager.showStatus(Strings.get(159));
                            EMCL3.activeTask = null;
                            System.gc();
                            EMCL3.instance.displayManager
                                    .show(null, EMCL3.activeEditor.createScreen((byte) 1, -1, 0));
                        } else {
                            if (storedCount == 0 && EMCL3.activeEditor != null) {
                                EMCL3.activeEditor = null;
                            }
                            EMCL3.activeTask = null;
                            System.gc();
                            EMCL3.instance.displayManager
                                    .show(null, EMCL3.instance.currentDisplayable());
                        }
                        isSelectionMode = true;
                    } else if (command == EMCL3.instance.closeCommand) {
                        selectAll(list);
                    } else if (command == EMCL3.instance.yesCommand) {
                        clearSelection(list);
                    } else if (command == EMCL3.instance.resetCommand) {
                        // Pages by 50 entries; list is dropped so buildDisplayable creates it anew
                        // for the new offset.
                        scrollOffset += 50;
                        list = null;
                        System.gc();
                        EMCL3.instance.displayManager
                                .show(null, buildScreen((byte) 11,
                                PageRecord.getTypeLabelCounted(folder, false)));
                    } else if (command == EMCL3.instance.infoCommand) {
                        scrollOffset = Math.max(scrollOffset - 50, 0);
                        list = null;
                        System.gc();
                        EMCL3.instance.displayManager
                                .show(null, buildScreen((byte) 11,
                                PageRecord.getTypeLabelCounted(folder, false)));
                    } else {
                        checked = new boolean[list.size()];
                        checkedCount = getSelectedCount(checked);
                        if (checkedCount <= 0) {
                            Alert notice = MailUtils.errorAlert(Strings.get(72), 3000);
                            EMCL3.instance.displayManager.show(notice, list);
                        } else if (command == EMCL3.instance.connectCommand) {
                            checked = new boolean[list.size()];
                            checkedCount = getSelectedCount(checked);
                            EMCL3.instance.displayManager
                                    .showPrompt((Alert) buildDisplayable(
                                    (byte) 52, "", Strings.format(19, new String[]{
                                        String.valueOf(checkedCount),
                                        String.valueOf(PageRecord
                                        .getTypeLabelCounted(folder, false))
                                    }), AlertType.CONFIRMATION
                                    ));
                        } else if (command == EMCL3.instance.disconnectCommand) {
                            // disconnectCommand opens the folder chooser, whose select command
                            // runs mode 13 to move the entries.
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 12, null));
                        } else if (command == EMCL3.instance.applyCommand) {
                            // 256 and 128 are the two flag values that applyToSelected(6) writes;
                            // the matching action label comes from the string table.
                            flagMask = 256;
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 14, ""));
                            new Thread(this).start();
                        } else if (command == EMCL3.instance.addCommand) {
                            flagMask = 128;
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 14, ""));
                            new Thread(this).start();
                        }
                    }
                    break;
                case 12:
                    if (command == EMCL3.instance.backCommand) {
                        EMCL3.instance.displayManager
                                .show(null, buildScreen((byte) 11,
                                PageRecord.getTypeLabelCounted(folder, false)));
                    } else if (command == EMCL3.instance.selectCommand) {
                        // Maps the chosen row to a folder number through choices; it becomes the
                        // target of applyToSelected(5).
                        selectedChoice = choices[list.getSelectedIndex()];
                        EMCL3.instance.displayManager
                                .show(null, buildScreen((byte) 13, ""));
                        new Thread(this).start();
                    }
                    break;
                case 50:
                    if (command == EMCL3.instance.backCommand) {
                        alert = null;
                        finishOperation();
                    } else if (command == EMCL3.instance.helpCommand) {
                        // Sending stores the SMTP password; the fetching kinds store the account
                        // password. A new progress form is built before mode 126 restarts the
                        // worker at login.
                        if (kind != 1 && kind != 4 && kind != 2) {
                            EMCL3.instance.settings.smtpPassword = textBox.getString();
                        } else {
                            EMCL3.instance.settings.password = textBox.getString();
                        }
                        textBox = null;
                        form = (Form) buildScreen(kind, "");
                        mode = 126;
                        EMCL3.instance.displayManager.showStatus(Strings.get(133));
                        new Thread(this).start();
                    }
                    break;
                case 51:
                    isSelectionMode = true;
                    // Continue also closes the connection; any other command closes only the
                    // session and streams.
                    if (command == EMCL3.instance.continueCommand) {
                        EMCL3.instance.displayManager.showStatus(Strings.get(134));
                        closeSession();
                        closeStreams();
                        MailUtils.closeConnection(false);
                    } else {
                        EMCL3.instance.displayManager.showStatus(Strings.get(159));
                        closeSession();
                        closeStreams();
                    }
                    EMCL3.activeTask = null;
                    // When messages were stored, the editor is replaced by a new
                    // RecordListScreen(1, false).
                    if (doneCount > 0 && (kind == 1 || kind == 4 || kind == 3 || kind == 2)) {
                        EMCL3.activeEditor = new RecordListScreen(1, false);
                    }
                    // For kind 4 the summary was already shown in run, and a failed run shows no
                    // summary.
                    if (summaryAlert != null && kind != 4 && !failed) {
                        EMCL3.instance.displayManager
                                .show(summaryAlert, EMCL3.instance.currentDisplayable());
                        summaryAlert = null;
                    } else {
                        EMCL3.instance.displayManager
                                .show(null, EMCL3.instance.currentDisplayable());
                    }
                    failed = false;
                    break;
                case 52:
                case 125:
                    if (command == EMCL3.instance.helpCommand) {
                        EMCL3.instance.displayManager.showStatus(Strings.get(159));
                        // From a list confirmation (mode 52) the delete runs on screen 6 for a
                        // folder or screen 5 for server headers; from a batch prompt (mode 125)
                        // the thread runs case 125 directly.
                        if (mode != 125) {
                            if (folder != -1) {
                                EMCL3.instance.displayManager
                                        .show(null, buildScreen((byte) 6, ""));
                            } else {
                                EMCL3.instance.displayManager
                                        .show(null, buildScreen((byte) 5, ""));
                            }
                        }
                        new Thread(this).start();
                    } else if (command == EMCL3.instance.retryCommand) {
                        EMCL3.instance.displayManager.showStatus(Strings.get(159));
                        // Declining a list confirmation goes back to the list it came from.
                        if (mode != 125) {
                            if (folder != -1) {
                                alert = null;
                                clearSelection(list);
                                EMCL3.instance.displayManager
                                        .show(null, buildScreen((byte) 11, PageRecord
                                        .getTypeLabelCounted(folder, false)));
                            } else {
                                EMCL3.instance.displayManager
                                        .show(null, buildScreen((byte) 8, Strings.get(147)));
                            }
                        } else if (kind != 8) {
                            selectedNames = null;
                            names = null;
                            doneNames = null;
                            queue = null;
                            MailUtils.cancelled = true;
                            System.gc();
                            finishOperation();
                        } else {
                            EMCL3.instance.displayManager
                                    .show(null, buildScreen((byte) 8, Strings.get(147)));
                        }
                    }
            }
        }
        if (isSelectionMode) {
            reset(true);
        }

        return isSelectionMode;
    }

    /**
     * Fetches the header of each queued message and fills list, recordList and partList in step,
     * for the user to choose from in mode 8. Any failure ends up as message 131.
     */
    private void buildRecordList()
            throws AlertException {
        MailUtils.cancelled = false;
        doneCount = 0;
        int processedCount = 0;
        int ioFailed = 0;
        try {
            // Builds the empty selection list now so rows can be appended while the progress form
            // is on screen.
            buildScreen((byte) 8, Strings.get(147));
            if (names != null) {
                recordList = new Vector();
                partList = new Vector();
                try {
                    int scanIndex = -1;
                    EMCL3.instance.displayManager.show(null, form);
                    updateProgress(pendingCount, processedCount, folderKey,
                            Strings.format(0, new String[]{String.valueOf(processedCount),
                        String.valueOf(pendingCount), String.valueOf(totalCount)
                            }));
                    for (int queueIndex = 0; queueIndex < queue.size() && !MailUtils.cancelled; ++queueIndex) {
                        String statusLabel = (String) queue.elementAt(queueIndex);
                        // with ids on the server the queue order matches the listing
                        if (EMCL3.instance.settings.useUid && !EMCL3.instance.settings.usePop3) {
                            // For example the third queued id reads server position 3, found as
                            // scanIndex 2 plus one.
                            scanIndex++;
                        } else {
                            scanIndex = this.indexOfName(names, statusLabel);
                        }
                        if (scanIndex > -1) {
                            PageRecord pageRecord;
                            if (useCache) {
                                PageRecord header = new PageRecord(true);
                                if (partialCache) {
                                    pageRecord = cacheSession.fetchHeaderById(header, statusLabel, true);
                                } else {
                                    // Without ids the header is fetched by server position,
                                    // scanIndex plus one.
                                    pageRecord = cacheSession.fetchHeader(header, scanIndex + 1);
                                }
                            } else {
                                pageRecord = remoteSession.fetchHeader(scanIndex + 1);
                            }
                            RecordEntry entry = new RecordEntry();
                            entry.kind = 1;
                            // The entry's position is the parsed date from the header source.
                            entry.position = MailUtils.parseDate(pageRecord.source);
                            pageRecord.hidden = EMCL3.instance.settings.usePop3;
                            pageRecord.ownerId = EMCL3.ownerId;
                            pageRecord.fillTitles(entry);
                            if (pageRecord != null && pageRecord.category != null
                                    && pageRecord.category.indexOf("multipart") > -1) {
                                RecordEntry.setFlag(entry, 64);
                            }
                            entry.label = statusLabel;
                            recordList.addElement(entry);
                            partList.addElement(pageRecord);
                            RecordListScreen.appendRecordItem(list, false, true, entry);
                        }
                        // Counts every queued id, including those missing from names.
                        processedCount++;
                        updateProgress(pendingCount, processedCount, folderKey,
                                Strings.format(0, new String[]{String.valueOf(processedCount),
                            String.valueOf(pendingCount), String.valueOf(totalCount)
                                }));
                    }
                } catch (Exception ex) {
                    if (ex instanceof IOException) {
                        // Only an IOException marks the connection lost and suppresses the count
                        // alert below.
                        ioFailed = 1;
                        MailUtils.connected = false;
                    }
                    throw new AlertException(ex.getMessage());
                } finally {
                    // Rebuilding screen 8 puts mode back to 8 and attaches commands to the filled
                    // list.
                    this.buildScreen((byte) 8, Strings.get(147));
                    queue = null;
                    System.gc();
                }
            }
        } catch (Exception ex) {
            // Any failure, including the inner AlertException, becomes message 131.
            throw new AlertException(Strings.get(131));
        } finally {
            System.gc();
            statusMessage = null;
            // Shows how many headers were read unless an IOException stopped the loop.
            if (processedCount >= 0 && ioFailed == 0) {
                mode = 8;
                Alert notice = MailUtils.errorAlert(Strings.format(146, new String[]{String.valueOf(processedCount)}), 3000);
                EMCL3.instance.displayManager.showAlert(notice);
            }
        }
    }

    /**
     * Works through the rows flagged in selectedFlags: op 4 deletes, op 5 moves from folderOrFlag
     * to targetFolder, op 6 sets flag folderOrFlag. Each change is mirrored in the active editor's
     * list, and the folder list is rebuilt at the end.
     */
    private void applyToSelected(int op, Vector records, boolean[] selectedFlags, int folderOrFlag, int targetFolder) {
        MailUtils.cancelled = false;
        Vector recordList = null;
        List somePlace = null;
        // The editor's entries and its List must stay in step; each removal is applied to both at
        // the same position.
        if (EMCL3.activeEditor != null) {
            recordList = MailUtils.entries;
            somePlace = EMCL3.activeEditor.getRecordList();
        }

        String stateKey = null;
        switch (op) {
            case 4:
                stateKey = Strings.get(17);
                break;
            case 5:
                stateKey = Strings.format(129, new String[]{PageRecord.getTypeLabelCounted(targetFolder, false)});
                break;
            case 6:
                if (folderOrFlag == 256) {
                    stateKey = Strings.get(183);
                } else if (folderOrFlag == 128) {
                    stateKey = Strings.get(184);
                }
                break;
            default:
                break;
        }

        // The gauge maximum is checkedCount, so it reaches its end only when every selected row
        // succeeds.
        this.updateProgress(checkedCount, 0, stateKey,
                Strings.format(166, new String[]{"0", String.valueOf(checkedCount)}));
        int processedCount = 0;
        int position = -1;
        try {
            for (int index = 0; index < selectedFlags.length && !MailUtils.cancelled; ++index) {
                if (selectedFlags[index]) {
                    RecordEntry entry = (RecordEntry) records.elementAt(index);
                    switch (op) {
                        case 4:
                            PageRecord.deleteRecord(entry, folder, false);
                            if (EMCL3.activeEditor != null) {
                                position = entry.indexIn(recordList);
                                if (position != -1) {
                                    recordList.removeElementAt(position);
                                    somePlace.delete(position);
                                    // An emptied editor list loses its menu commands.
                                    if (somePlace.size() <= 0) {
                                        EMCL3.activeEditor.removeMenuCommands();
                                    }
                                }
                            }
                            break;
                        case 5:
                            try {
                                RecordEntry.moveEntry(folderOrFlag, targetFolder, entry, false);
                                if (EMCL3.activeEditor != null) {
                                    position = entry.indexIn(recordList);
                                    if (position != -1) {
                                        recordList.removeElementAt(position);
                                        somePlace.delete(position);
                                        if (somePlace.size() <= 0) {
                                            EMCL3.activeEditor.removeMenuCommands();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // a record that cannot be moved is skipped
                                continue;
                            }
                            break;
                        case 6:
                            // Flags 128, 256 and 131072 are cleared first so only the chosen state
                            // remains; 256 sets kind 0, while 128 sets kind 1 together with
                            // 131072.
                            entry.removeFlag(128);
                            entry.removeFlag(256);
                            entry.removeFlag(131072);
                            entry.addFlag(folderOrFlag);
                            int newKind = 1;
                            if (folderOrFlag == 256) {
                                newKind = 0;
                            } else {
                                entry.addFlag(131072);
                            }
                            try {
                                entry.kind = (byte) newKind;
                                RecordEntry.save(entry, folder);
                                if (EMCL3.activeEditor != null) {
                                    position = entry.indexIn(recordList);
                                    if (position != -1) {
                                        RecordEntry record = (RecordEntry) recordList.elementAt(position);
                                        record.kind = (byte) newKind;
                                        // The editor's row is redrawn from its own entry, whose
                                        // kind is updated to match.
                                        RecordListScreen.appendOrSetItem(somePlace, false, position, record);
                                    }
                                }
                            } catch (Exception ex) {
                                // a record that cannot be saved is skipped
                                continue;
                            }
                            break;
                        default:
                            break;
                    }

                    ++processedCount;
                    updateProgress(checkedCount, processedCount, stateKey,
                            Strings.format(166, new String[]{String.valueOf(processedCount), String.valueOf(checkedCount)}));
                }
            }
        } catch (Exception ex) {
            Alert notice = MailUtils.messageAlert(ex.toString(), -2);
            EMCL3.instance.displayManager.showAlert(notice);
        } finally {
            EMCL3.instance.displayManager.showStatus(Strings.get(159));
            // Deletes and moves change folder contents, so state is saved; flag changes were saved
            // entry by entry.
            if (op != 6) {
                try {
                    EMCL3.saveState(false, true, true);
                } catch (Exception ex) {
                    Alert notice = MailUtils.messageAlert(ex.toString(), -2);
                    EMCL3.instance.displayManager.showAlert(notice);
                }
            }

        }

        String summary = null;
        switch (op) {
            case 4:
                summary = Strings.format(93, new String[]{String.valueOf(processedCount), String
                    .valueOf(PageRecord.getTypeLabelCounted(folder, false))});
                break;
            case 5:
                summary = Strings.format(94, new String[]{String.valueOf(processedCount), String
                    .valueOf(PageRecord.getTypeLabelCounted(targetFolder, false))});
                break;
            case 6:
                if (folderOrFlag == 256) {
                    summary = Strings.format(95, new String[]{String.valueOf(processedCount)});
                } else {
                    summary = Strings.format(136, new String[]{String.valueOf(processedCount)});
                }
                break;
            default:
                break;
        }

        // After removals the offset may point past the last page; clampOffset brings it back in
        // range before the list is rebuilt.
        scrollOffset = RecordEntry.clampOffset(folder, scrollOffset);
        list = null;
        System.gc();
        Alert notice = MailUtils.infoAlert(summary, 1500);
        EMCL3.instance.displayManager.showAlert(notice);

        EMCL3.instance.displayManager.show(null, buildScreen((byte) 11, PageRecord.getTypeLabelCounted(folder, false)));
        form = null;
        System.gc();
    }

    /**
     * Acts on server messages picked in the header list: 1 removes them on the server, 2 fetches
     * them fully, 3 sets flag flagAction. The parameter kind shadows the field, and fetchOne and
     * markPart read the field sizes.
     */
    private void runBatchAction(int kind, String[] names, int[] sizes, Vector selectedNames, byte flagAction)
            throws Exception {
        int currentValue = 0;
        Vector processedNames = null;
        Vector removedIndices = new Vector();
        try {
            MailUtils.cancelled = false;
            EMCL3.instance.displayManager.show(null, currentDisplayable());
            String statusLabel = null;
            switch (kind) {
                case 1:
                    statusLabel = Strings.get(21);
                    break;
                case 2:
                    statusLabel = folderKey;
                    processedNames = new Vector();
                    break;
                case 3:
                    if (flagAction == 1) {
                        statusLabel = Strings.get(183);
                    } else if (flagAction == 2) {
                        statusLabel = Strings.get(184);
                    }
                    break;
                default:
                    break;
            }

            currentValue = 0;
            // total equals checkedCount, so message 174 receives the same number twice.
            int total = this.checkedCount;
            switch (kind) {
                case 1:
                case 3:
                    updateProgress(this.checkedCount, currentValue, statusLabel,
                            Strings.format(166, new String[]{String.valueOf(currentValue), String.valueOf(total)}));
                    break;
                case 2:
                    updateProgress(this.checkedCount, currentValue, statusLabel,
                            Strings.format(174, new String[]{String.valueOf(currentValue),
                        String.valueOf(this.checkedCount), String.valueOf(total)
                            }));
                    break;
                default:
                    break;
            }

            for (int index = 0; index < this.checked.length && !MailUtils.cancelled; ++index) {
                if (this.checked[index]) {
                    // Rows, recordList and partList share indices; the label is the server id used
                    // for lookups.
                    String label = ((RecordEntry) this.recordList.elementAt(index)).label;
                    RecordEntry entry = this.findRecord(this.recordList, label);
                    int nameIndex = this.indexOfName(names, label);
                    switch (kind) {
                        case 1:
                            // Passing true makes markPart act even on oversized messages.
                            this.markPart(label, nameIndex, true);
                            break;
                        case 2:
                            this.fetchOne(label, nameIndex, false);
                            // Each fetched message takes one record slot, and its id is added to
                            // processedNames so later runs skip it.
                            RecordEntry.markSlotUnloaded(1);
                            processedNames.addElement(label);
                            ++this.doneCount;
                            break;
                        case 3:
                            if (EMCL3.instance.settings.useUid) {
                                cacheSession.setFlagById(label, flagAction);
                            } else {
                                // Without ids the server is addressed by position, nameIndex plus
                                // one.
                                cacheSession.setFlag(nameIndex + 1, flagAction);
                            }

                            if (flagAction == 1) {
                                RecordEntry.clearFlag(entry, 128);
                                RecordEntry.setFlag(entry, 256);
                                entry.kind = 0;
                            } else if (flagAction == 2) {
                                RecordEntry.clearFlag(entry, 256);
                                RecordEntry.setFlag(entry, 128);
                                entry.kind = 1;
                            }

                            // Flagged rows stay in the list; only their icon is redrawn from the
                            // entry's new flags.
                            this.list.set(index, this.list.getString(index), EMCL3.buildIcon(entry));
                            break;
                        default:
                            break;
                    }
                    removedIndices.addElement(new Integer(index));

                    ++currentValue;
                    switch (kind) {
                        case 1:
                        case 3:
                            this.updateProgress(this.checkedCount, currentValue, statusLabel,
                                    Strings.format(166, new String[]{String.valueOf(currentValue),
                                String.valueOf(total)
                                    }));
                            break;
                        case 2:
                            this.updateProgress(this.checkedCount, currentValue, statusLabel,
                                    Strings.format(174, new String[]{String.valueOf(currentValue),
                                String.valueOf(this.checkedCount), String.valueOf(total)
                                    }));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (AlertException ex) {
            throw new AlertException(ex.getMessage());
        } finally {
            EMCL3.instance.displayManager.showStatus(Strings.get(159));
            switch (kind) {
                case 1:
                    statusMessage = Strings.format(18, new String[]{String.valueOf(currentValue)});
                    break;
                case 2:
                    statusMessage = Strings.format(2, new String[]{String.valueOf(currentValue)});
                    break;
                case 3:
                    if (flagAction == 1) {
                        statusMessage = Strings.format(95, new String[]{String.valueOf(currentValue)});
                    } else {
                        statusMessage = Strings.format(136, new String[]{String.valueOf(currentValue)});
                    }
                    break;
                default:
                    break;
            }

            // handled items leave the list, last index first
            if (kind != 3 && removedIndices != null) {
                // Deleting from the highest index down keeps the lower indices valid; for example
                // rows 1 and 4 are removed as 4, then 1.
                for (int position = removedIndices.size() - 1; position >= 0; --position) {
                    this.list.delete(((Integer) removedIndices.elementAt(position)).intValue());
                    this.recordList.removeElementAt(((Integer) removedIndices.elementAt(position)).intValue());
                    this.partList.removeElementAt(((Integer) removedIndices.elementAt(position)).intValue());
                }
            }

            System.gc();
            this.clearSelection(this.list);
            if (!EMCL3.instance.settings.usePop3 && kind == 1) {
                // Removing on the server through the ImapSession ends with expunge.
                cacheSession.expunge();
            }

            if (processedNames != null) {
                // Saves the ids even after a failure, so what was fetched is not fetched again.
                EMCL3.instance.settings.saveFetchedIds(selectedNames, processedNames, names);
            }
        }

    }

    /**
     * Fetches each queued message in turn until the queue empties or the user cancels, then builds
     * summaryAlert and saves the fetched ids. It runs for kinds 1 and 4 from step 125.
     */
    public void processQueue()
            throws RecordStoreFullException, RecordStoreException, AlertException, IOException {
        int fetchedCount = 0;
        boolean aborted = false;
        int partialCount = 0;
        int fullCount = 0;
        try {
            System.gc();
            this.doneNames = new Vector();
            // Sets the gauge maximum to the queue length before the form appears.
            if (this.pendingCount >= fetchedCount && this.pendingCount > 0) {
                statusMessage = Strings.format(174,
                        new String[]{String.valueOf(fetchedCount),
                    String.valueOf(pendingCount), String.valueOf(totalCount)});
                updateProgress(this.pendingCount, fetchedCount, folderKey, statusMessage);
            }

            EMCL3.instance.displayManager.show(null, form);

            while (queue != null && !queue.isEmpty() && !MailUtils.cancelled) {
                String entryTitle = (String) queue.firstElement();
                boolean partial = fetchOne(entryTitle, indexOfName(names, entryTitle), false);
                // The head is removed only after fetchOne returns; an exception leaves it queued
                // and out of doneNames.
                queue.removeElementAt(0);
                this.doneNames.addElement(entryTitle);
                RecordEntry.markSlotUnloaded(1);
                if (partial) {
                    partialCount++;
                } else {
                    fullCount++;
                }

                fetchedCount++;
                statusMessage = Strings.format(174,
                        new String[]{String.valueOf(fetchedCount),
                    String.valueOf(this.pendingCount), String.valueOf(totalCount)});
                updateProgress(this.pendingCount, fetchedCount, null, statusMessage);
            }
        } catch (AlertException ex) {
            aborted = true;
            throw new AlertException(Strings.get(131));
        } finally {
            // For example 3 fetched with 1 oversized gives fullCount 2 and partialCount 1, and
            // message 92 shows both; none fetched gives 150.
            doneCount = fullCount + partialCount;
            if (fullCount + partialCount <= 0) {
                summaryAlert = MailUtils.errorAlert(Strings.get(150), 3000);
            } else if (partialCount <= 0 && fullCount > 0) {
                summaryAlert = MailUtils.infoAlert(Strings.format(2, new String[]{String.valueOf(fullCount)}), 1500);
            } else if (partialCount >= 0) {
                summaryAlert = MailUtils
                        .errorAlert(Strings.format(92, new String[]{String.valueOf(fullCount), String.valueOf(partialCount)}), 3000);
            }

            // A failure that was not a cancel leaves no summary, so run shows the error alone.
            if (aborted && !MailUtils.cancelled) {
                summaryAlert = null;
            }

            // Records the ids fetched so far, then drops the server lists.
            EMCL3.instance.settings.saveFetchedIds(selectedNames, doneNames, names);
            selectedNames = null;
            names = null;
            doneNames = null;
            queue = null;
            System.gc();
        }

    }

    // Fetches one message; larger messages get only their header. Returns true for those.
    private boolean fetchOne(String pageName, int i, boolean isSelectionMode)
            throws RecordStoreException, AlertException, IOException {
        PageRecord pageRecord;
        // 51200 splits full fetches from header-only ones; for example size 60000 gets only its
        // header and a placeholder from message 3.
        if (sizes[i] <= 51200) {
            if (useCache) {
                if (partialCache) {
                    pageRecord = cacheSession.fetchMessage(pageName, sizes[i], true);
                } else {
                    pageRecord = cacheSession.fetchMessage(String.valueOf(i + 1), sizes[i], false);
                }
            } else {
                pageRecord = remoteSession.fetchMessage(i + 1, sizes[i]);
            }
        } else if (useCache) {
            PageRecord header = new PageRecord(true);
            if (partialCache) {
                pageRecord = cacheSession.fetchHeaderById(header, pageName, true);
            } else {
                pageRecord = cacheSession.fetchHeader(header, i + 1);
            }
        } else {
            pageRecord = remoteSession.fetchHeader(i + 1);
        }

        boolean oversized = false;
        RecordEntry entry = new RecordEntry();
        entry.kind = 1;
        RecordEntry.setFlag(entry, 128);
        RecordEntry.setFlag(entry, 131072);
        RecordEntry.clearFlag(entry, 4);
        pageRecord.fillTitles(entry);
        entry.label = pageName;
        entry.position = MailUtils.parseDate(pageRecord.source);
        // The kind set above is replaced: 3 when stored through the ImapSession, 2 otherwise.
        entry.kind = useCache ? (byte) 3 : (byte) 2;
        pageRecord.hidden = !useCache;
        pageRecord.ownerId = EMCL3.ownerId;
        if (sizes[i] > 51200) {
            pageRecord.pendingContent = Strings.get(3);
            // Header-only entries get flag 262144, full ones flag 4.
            entry.addFlag(262144);
            oversized = true;
        } else {
            RecordEntry.setFlag(entry, 4);
        }

        if (pageRecord.hasLinkNames && !oversized) {
            RecordEntry.setFlag(entry, 64);
        }

        PageRecord.saveTo(pageRecord, entry, 1, oversized, !useCache, -1L, true, null);
        pageRecord.hasLinkNames = false;
        // Marking on the server comes after storing, so a failed save leaves the server copy
        // untouched.
        markPart(pageName, i, isSelectionMode);
        return oversized;
    }

    // Marks a fully fetched message on the server as read or deleted.
    private void markPart(String pageName, int i, boolean isSelectionMode)
            throws IOException, AlertException {
        boolean oversized = false;
        if (sizes[i] > 51200) {
            oversized = true;
        }

        // Messages over 51200 bytes, fetched as header only, are flagged or deleted here only when
        // isSelectionMode is set.
        if (isSelectionMode || !oversized) {
            // Removal on the ImapSession sets flag 3, on the Pop3Session it deletes; otherwise the
            // ImapSession gets flag 1 and the Pop3Session nothing.
            if (EMCL3.instance.settings.deleteFromServer || isSelectionMode) {
                if (useCache) {
                    if (partialCache) {
                        cacheSession.setFlagById(pageName, (byte) 3);
                    } else {
                        cacheSession.setFlag(i + 1, (byte) 3);
                    }
                } else {
                    remoteSession.delete(i + 1);
                }
            } else if (useCache) {
                if (partialCache) {
                    cacheSession.setFlagById(pageName, (byte) 1);
                } else {
                    cacheSession.setFlag(i + 1, (byte) 1);
                }
            }
        }
    }

    /**
     * With maxSize set, copies the queued ids whose estimated sizes fit; with batchSizeCount set,
     * moves that many ids from the head of sourceList into the result. The ids must be in names,
     * since the size lookup indexes sizes with the result of indexOfName.
     */
    private Vector takeBatch(Vector sourceList, long maxSize, int batchSizeCount) {
        Vector resultList = new Vector();
        int baseIndex = sourceList.size();

        if (maxSize != -1L) {
            totalBytes = 0;

            long remainingSpace = maxSize;
            for (int indexCursor = 0; indexCursor < baseIndex && remainingSpace > 0L; ++indexCursor) {
                String itemText = (String) sourceList.elementAt(indexCursor);
                int nameIndex = indexOfName(names, itemText);
                int itemSize = sizes[nameIndex];
                // Sizes above 56320 count as 5120, the same estimate pickNamesWithinQuota uses.
                if (itemSize > 56320) {
                    itemSize = 5120;
                }

                // An item that leaves nothing is skipped, and the loop goes on to smaller items.
                if (remainingSpace - itemSize > 0L) {
                    resultList.addElement(itemText);
                    remainingSpace -= itemSize;
                }
            }
        } else if (batchSizeCount != -1) {
            for (int indexCursor = 0; indexCursor < batchSizeCount; ++indexCursor) {
                resultList.addElement(sourceList.firstElement());
                sourceList.removeElementAt(0);
            }
        }

        return resultList;
    }

    /**
     * Builds a screen and makes it the current mode; no message is needed for non-alert screens.
     */
    private Displayable buildScreen(byte screen, String title) {
        return buildDisplayable(screen, title, null, AlertType.INFO);
    }

    /**
     * Creates the screen for the given code, sets mode to that code, and attaches the matching
     * commands. Screens with no object of their own fall back to currentDisplayable.
     */
    private Displayable buildDisplayable(byte screen, String title, String message, AlertType alertType) {
        boolean withCommands = true;
        // Any open password box or alert is dropped first, so only the screen built here stays
        // reachable.
        clearScreen(screen == 8 || screen == 52 || screen == 51);

        Displayable result = null;
        switch (screen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 13:
            case 14:
                // All progress modes share one form with a non-interactive gauge and a text item.
                form = new Form("\n");
                progressGauge = new Gauge("", false, 1, 1);
                progressGauge.setLayout(16899);
                this.form.append(progressGauge);
                progressText = new StringItem("", "");
                progressText.setLayout(16387);
                form.append(progressText);
                result = form;
                break;
            case 8:
                // The list is kept when it exists so rows appended by buildRecordList survive; old
                // commands are removed and attachCommands adds those that fit its size.
                if (list == null) {
                    list = new List(title, Choice.MULTIPLE);
                    list.setFitPolicy(Choice.TEXT_WRAP_ON);
                }
                removeCommands((Displayable) list);
                break;
            case 9: {
                // Picks the checked row; moveCommand allows this only with one checked entry.
                int selected = 0;
                for (int index = 0; index < checked.length && selected == 0; ++index) {
                    if (checked[index]) {
                        selected = index;
                    }
                }
                form = ((PageRecord) this.partList.elementAt(selected)).buildForm(null);
                break;
            }
            case 11:
                try {
                    // A missing list means a fresh page, so the parallel recordList is restarted
                    // too.
                    if (list == null) {
                        recordList = new Vector();
                    }
                    list = RecordListScreen.createRecordList(title,
                            folder, scrollOffset,
                            Choice.MULTIPLE, recordList, list == null);
                } catch (Exception ex) {
                    String errorText = ex.getMessage();
                    if (ex instanceof RecordStoreFullException) {
                        errorText = Strings.get(135);
                    }
                    // On failure the task ends here and the error is shown over the application's
                    // screen.
                    reset(true);
                    EMCL3.activeTask = null;
                    MailUtils.showAlert(errorText, currentDisplayable(), AlertType.ERROR, -2);
                }
                break;
            case 12:
                choices = new byte[3];
                list = RecordListScreen.createTypeChooser(choices, folder);
                break;
            case 50:
                textBox = new TextBox(title, "", 30, TextField.PASSWORD);
                break;
            case 51:
            case 52:
                alert = MailUtils.confirmAlert(message);
                result = alert;
                break;
            default:
                break;
        }

        // Setting mode here ties each screen to the step that run and handleCommand dispatch on.
        mode = screen;
        if (result == null) {
            result = currentDisplayable();
        }

        if (withCommands) {
            attachCommands(result);
        }

        return result;
    }

    /**
     * The password box wins, then the list in the list and folder modes, then the form, and the
     * application's own screen when nothing is built.
     */
    public Displayable currentDisplayable() {
        if (this.textBox != null) {
            return this.textBox;
        } else if (this.list != null
                && (this.mode == 8 || this.mode == 11 || this.mode == 6 || this.mode == 13 || this.mode == 14
                || this.mode == 12)) {
            return this.list;
        } else {
            return this.form != null ? this.form : EMCL3.instance.currentDisplayable();
        }
    }

    /**
     * Non-positive max, negative current and null texts leave the matching part unchanged, so
     * callers update only what changed.
     */
    public void updateProgress(int maxValue, int currentValue, String title, String message) {
        if (maxValue > 0) {
            this.progressGauge.setMaxValue(maxValue);
        }

        if (currentValue > -1) {
            this.progressGauge.setValue(currentValue);
        }

        if (title != null) {
            this.progressGauge.setLabel(title);
        }

        if (message != null) {
            this.progressText.setText(message);
        }

    }

    /**
     * Adds the commands for mode to the screen; they are kept in EMCL3.instance fields so
     * handleCommand can compare them by identity.
     */
    private void attachCommands(Displayable screen) {
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 13:
            case 14:
                EMCL3.instance.downCommand = MailUtils.createCommand(EMCL3.instance.downCommand, Strings.get(170), 2, 0);
                screen.addCommand(EMCL3.instance.downCommand);
                break;
            case 8:
                // The selection commands appear only on a non-empty list; flag commands need the
                // ImapSession.
                if (screen == list && list.size() > 0) {
                    EMCL3.instance.noCommand = MailUtils.createCommand(EMCL3.instance.noCommand, Strings.get(141), 8, 1);
                    screen.addCommand(EMCL3.instance.noCommand);
                    EMCL3.instance.upCommand = MailUtils.createCommand(EMCL3.instance.upCommand, Strings.get(139), 8, 2);
                    screen.addCommand(EMCL3.instance.upCommand);
                    if (!EMCL3.instance.settings.usePop3) {
                        EMCL3.instance.applyCommand = MailUtils.createCommand(EMCL3.instance.applyCommand, Strings.get(142), 8, 3);
                        screen.addCommand(EMCL3.instance.applyCommand);
                        EMCL3.instance.addCommand = MailUtils.createCommand(EMCL3.instance.addCommand, Strings.get(143), 8, 4);
                        screen.addCommand(EMCL3.instance.addCommand);
                    }

                    EMCL3.instance.moveCommand = MailUtils.createCommand(EMCL3.instance.moveCommand, Strings.get(155), 8, 5);
                    screen.addCommand(EMCL3.instance.moveCommand);
                    EMCL3.instance.closeCommand = MailUtils.createCommand(EMCL3.instance.closeCommand, Strings.get(140), 8, 6);
                    screen.addCommand(EMCL3.instance.closeCommand);
                    EMCL3.instance.yesCommand = MailUtils.createCommand(EMCL3.instance.yesCommand, Strings.get(144), 8, 7);
                    screen.addCommand(EMCL3.instance.yesCommand);
                }

                EMCL3.instance.openCommand = MailUtils.createCommand(EMCL3.instance.openCommand, Strings.get(188), 2, 0);
                screen.addCommand(EMCL3.instance.openCommand);
                break;
            case 9:
                screen.addCommand(EMCL3.instance.backCommand);
                break;
            case 11:
                if (screen == list && list.size() > 0) {
                    EMCL3.instance.connectCommand = MailUtils.createCommand(EMCL3.instance.connectCommand, Strings.get(64), 8, 1);
                    screen.addCommand(EMCL3.instance.connectCommand);
                    EMCL3.instance.disconnectCommand = MailUtils.createCommand(EMCL3.instance.disconnectCommand, Strings.get(66), 8, 2);
                    screen.addCommand(EMCL3.instance.disconnectCommand);
                    EMCL3.instance.applyCommand = MailUtils.createCommand(EMCL3.instance.applyCommand, Strings.get(68), 8, 3);
                    screen.addCommand(EMCL3.instance.applyCommand);
                    EMCL3.instance.addCommand = MailUtils.createCommand(EMCL3.instance.addCommand, Strings.get(69), 8, 4);
                    screen.addCommand(EMCL3.instance.addCommand);
                    EMCL3.instance.closeCommand = MailUtils.createCommand(EMCL3.instance.closeCommand, Strings.get(65), 8, 5);
                    screen.addCommand(EMCL3.instance.closeCommand);
                    EMCL3.instance.yesCommand = MailUtils.createCommand(EMCL3.instance.yesCommand, Strings.get(70), 8, 6);
                    screen.addCommand(EMCL3.instance.yesCommand);
                    RecordListScreen
                            .addPagingCommands(screen, true, 6, RecordEntry.slotCount(folder), scrollOffset);
                }

                screen.addCommand(EMCL3.instance.backCommand);
                break;
            case 12:
                EMCL3.instance.selectCommand = MailUtils.createCommand(EMCL3.instance.selectCommand, Strings.get(194), 4, 0);
                ((List) screen).setSelectCommand(EMCL3.instance.selectCommand);
                break;
            case 50:
                EMCL3.instance.helpCommand = MailUtils.createCommand(EMCL3.instance.helpCommand, Strings.get(153), 4, 0);
                screen.addCommand(EMCL3.instance.helpCommand);
                screen.addCommand(EMCL3.instance.backCommand);
                break;
            case 51:
                EMCL3.instance.continueCommand = MailUtils.createCommand(EMCL3.instance.continueCommand, Strings.get(202), 4, 0);
                screen.addCommand(EMCL3.instance.continueCommand);
                EMCL3.instance.cancelCommand = MailUtils.createCommand(EMCL3.instance.cancelCommand, Strings.get(149), 2, 1);
                screen.addCommand(EMCL3.instance.cancelCommand);
                break;
            case 52:
                EMCL3.instance.helpCommand = MailUtils.createCommand(EMCL3.instance.helpCommand, Strings.get(153), 4, 0);
                screen.addCommand(EMCL3.instance.helpCommand);
                EMCL3.instance.retryCommand = MailUtils.createCommand(EMCL3.instance.retryCommand, Strings.get(158), 2, 1);
                screen.addCommand(EMCL3.instance.retryCommand);
                break;
            default:
                break;
        }

        // Every screen built here sends its commands to EMCL3.instance.
        screen.setCommandListener(EMCL3.instance);
    }

    /**
     * Checks the connection again when it was marked lost; if still open the end prompt asks
     * whether to close it, else the session, streams and connection are closed and the task is
     * released.
     */
    private void finishOperation() {
        if (!MailUtils.connected) {
            MailUtils.connected = MailUtils
                    .isConnectionOpen(MailUtils.connection, MailUtils.input, MailUtils.output, kind);
        }

        if (MailUtils.connected) {
            if (MailUtils.cancelled && kind != 3) {
                EMCL3.instance.displayManager.showPrompt((Alert) createSummaryScreen());
            } else {
                EMCL3.instance.displayManager.show(null, createSummaryScreen());
            }
        } else {
            EMCL3.instance.displayManager.showStatus(Strings.get(159));
            closeSession();
            closeStreams();
            MailUtils.closeConnection(false);
            EMCL3.activeTask = null;
            EMCL3.instance.displayManager
                    .show(null, EMCL3.instance.currentDisplayable());
        }

    }

    /**
     * The end prompt is an alert on mode 51, answered in handleCommand.
     */
    private Displayable createSummaryScreen() {
        return buildDisplayable((byte) 51, "\n", Strings.get(169),
                AlertType.INFO);
    }

    /**
     * With true, drops every per-operation reference and detaches the task's screens so they no
     * longer send commands.
     */
    private void reset(boolean screen) {
        clearScreen(screen);
        if (screen) {
            statusMessage = null;
            pendingRecord = null;
            outgoingPage = null;
            choices = null;
            folderKey = null;
            sizes = null;
            names = null;
            selectedNames = null;
            queue = null;
            doneNames = null;
            partList = null;
            recordList = null;
            checked = null;
            summaryAlert = null;
            if (list != null) {
                list.setCommandListener(null);
            }

            list = null;
            if (form != null) {
                form.setCommandListener(null);
                progressGauge = null;
                progressText = null;
                form = null;
            }

        }
    }

    /**
     * Drops the password box and any alert; the parameter is not read.
     */
    private void clearScreen(boolean screen) {
        if (textBox != null) {
            textBox.setCommandListener(null);
        }

        textBox = null;
        alert = null;
        System.gc();
    }

    /**
     * Leaves the form with one empty item and no listener, which run's case 125 detects by size.
     */
    private void clearForm() {
        if (form != null) {
            form.removeCommand(EMCL3.instance.downCommand);
            form.deleteAll();
            form.append("");
            form.setTitle("\n");
            form.setCommandListener(null);
        }
    }

    /**
     * Closes whichever session prepareSession opened and forgets it.
     */
    private void closeSession() {
        if (localMode) {
            SmtpSender.disconnect();
        } else if (useCache && cacheSession != null) {
            cacheSession.close(true);
            cacheSession = null;
        } else if (remoteSession != null) {
            remoteSession.close(true);
            remoteSession = null;
        }
    }

    /**
     * Each stream is nulled even when closing it fails, so a later step never reuses a broken
     * stream.
     */
    private void closeStreams() {
        try {
            MailUtils.input.close();
        } catch (Exception ex) {
        } finally {
            MailUtils.input = null;
        }

        try {
            MailUtils.output.close();
        } catch (Exception ex) {
        } finally {
            MailUtils.output = null;
        }

    }

    /**
     * Fills selectionFlags from list and returns the selected count, or 0 when the list is missing
     * or empty.
     */
    private int getSelectedCount(boolean[] selectionFlags) {
        int count = 0;
        if (list != null && selectionFlags != null && list.size() > 0) {
            count = list.getSelectedFlags(selectionFlags);
            return count;
        } else {
            return count;
        }
    }

    /**
     * Linear search returning the first match, or -1; null entries never match.
     */
    private int indexOfName(String[] names, String target) {
        int found = -1;
        int index = 0;

        while (index < names.length && found == -1) {
            if (names[index] != null && names[index].equals(target)) {
                found = index;
            }

            ++index;
        }

        return found;
    }

    /**
     * Returns the first entry whose label equals key, or null; every entry must have a label.
     */
    private RecordEntry findRecord(Vector recordList, String key) {
        RecordEntry foundRecord = null;
        int index = 0;

        while (index < recordList.size() && foundRecord == null) {
            RecordEntry currentRecord = (RecordEntry) recordList.elementAt(index);
            if (currentRecord.label.equals(key)) {
                foundRecord = currentRecord;
            }

            ++index;
        }

        return foundRecord;
    }

    /**
     * Entries that do not parse become -1, so ["120", "x"] gives [120, -1].
     */
    private int[] parseSizes(String[] input) {
        if (input == null) {
            return null;
        } else {
            int[] intArray = new int[input.length];

            for (int index = 0; index < intArray.length; ++index) {
                try {
                    intArray[index] = Integer.parseInt(input[index]);
                } catch (NumberFormatException exception) {
                    intArray[index] = -1;
                }
            }

            return intArray;
        }
    }

    /**
     * Selects every row of the list.
     */
    private void selectAll(List list) {
        boolean[] selectionFlags = new boolean[list.size()];

        for (int index = 0; index < selectionFlags.length; ++index) {
            selectionFlags[index] = true;
        }

        list.setSelectedFlags(selectionFlags);
    }

    private void clearSelection(List list) {
        list.setSelectedFlags(new boolean[list.size()]);
    }

    /**
     * Takes the selection-list commands off before attachCommands adds them again, so a list that
     * became empty keeps none.
     */
    private void removeCommands(Displayable screen) {
        if (EMCL3.instance.noCommand != null) {
            screen.removeCommand(EMCL3.instance.noCommand);
        }

        if (EMCL3.instance.upCommand != null) {
            screen.removeCommand(EMCL3.instance.upCommand);
        }

        if (EMCL3.instance.applyCommand != null) {
            screen.removeCommand(EMCL3.instance.applyCommand);
        }

        if (EMCL3.instance.addCommand != null) {
            screen.removeCommand(EMCL3.instance.addCommand);
        }

        if (EMCL3.instance.moveCommand != null) {
            screen.removeCommand(EMCL3.instance.moveCommand);
        }

        if (EMCL3.instance.closeCommand != null) {
            screen.removeCommand(EMCL3.instance.closeCommand);
        }

        if (EMCL3.instance.yesCommand != null) {
            screen.removeCommand(EMCL3.instance.yesCommand);
        }

        if (EMCL3.instance.openCommand != null) {
            screen.removeCommand(EMCL3.instance.openCommand);
        }

    }

    /**
     * Counts ids not yet fetched; a null selectedNames counts all, so ids a, b, c with b fetched
     * gives 2. A cancel throws so run drops the operation.
     */
    public int countMissing(String[] names, Vector selectedNames)
            throws Exception {
        int count = 0;
        if (names != null) {
            for (int index = 0; index < names.length && !MailUtils.cancelled; ++index) {
                if (selectedNames == null || !selectedNames.contains(names[index])) {
                    ++count;
                }
            }
        }

        if (MailUtils.cancelled) {
            throw new Exception();
        } else {
            return count;
        }
    }

    // Picks not yet fetched names, newest first, up to the configured count.
    private Vector pickNamesWithinQuota(String[] names, Vector selectedNames, int[] sizes)
            throws Exception {
        totalBytes = 0;
        if (names != null && sizes != null) {
            Vector resultList = new Vector();
            int count = 0;

            for (int index = names.length - 1; index >= 0 && count < EMCL3.instance.settings.maxMessages && !MailUtils.cancelled; --index) {
                boolean known = false;
                if (selectedNames != null && selectedNames.contains(names[index])) {
                    known = true;
                }

                if (!known) {
                    int itemSize = sizes[index];
                    if (itemSize > 56320) {
                        itemSize = 5120;
                    }

                    totalBytes += itemSize;
                    resultList.addElement(names[index]);
                    ++count;
                }
            }

            System.gc();
            if (MailUtils.cancelled) {
                throw new Exception();
            } else {
                return resultList;
            }
        } else {
            return null;
        }
    }

    /**
     * Sets localMode, useCache and partialCache from the kind and settings, checks the required
     * fields, and opens the connection without logging in. Sending with an empty outbox stops here
     * with message 4.
     */
    public void prepareSession() throws AlertException {
        localMode = kind == 3;
        useCache = !localMode && !EMCL3.instance.settings.usePop3;
        partialCache = EMCL3.instance.settings.useUid && useCache;
        if (localMode) {
            int localCount = 0;
            if (pendingRecord != null) {
                localCount = 1;
            } else {
                localCount = RecordEntry.slotCount(5);
            }

            if (localCount <= 0) {
                throw new AlertException(Strings.get(4));
            }
        } else {
            MailUtils.prepareConnection();
        }

        checkFields(false);
        // The incoming label is built first and replaced when sending.
        folderKey = MailUtils.textBefore(EMCL3.instance.settings.userName, "@") + "@"
                + EMCL3.instance.settings.incomingServer;
        if (localMode) {
            if (EMCL3.instance.settings.smtpAuth) {
                folderKey = MailUtils.textBefore(EMCL3.instance.settings.smtpUser, "@") + "@"
                        + EMCL3.instance.settings.smtpServer;
            } else {
                folderKey = EMCL3.instance.settings.smtpServer;
            }

            SmtpSender.connect(EMCL3.instance.settings);
        } else if (useCache) {
            cacheSession = new ImapSession(MailUtils.connectionParams);
            cacheSession.connect(EMCL3.instance.settings);
        } else {
            // The Pop3Session path turns useUid off in the settings, so partialCache stays false
            // later.
            EMCL3.instance.settings.useUid = false;
            remoteSession = new Pop3Session(MailUtils.connectionParams);
            remoteSession.connect(EMCL3.instance.settings);
        }

        updateProgress(-1, -1, folderKey, null);
    }

    /**
     * Logs in over the session opened by prepareSession; run calls it only after the password
     * check.
     */
    private void commitChanges()
            throws AlertException, IOException {
        if (localMode) {
            // without an own SMTP user the incoming account is used
            if (EMCL3.instance.settings.smtpAuth
                    && EMCL3.instance.settings.smtpUser.trim().length() == 0) {
                // With SMTP authentication on but no SMTP user, the account's user and password
                // are used for sending.
                EMCL3.instance.settings.smtpUser = EMCL3.instance.settings.userName;
                EMCL3.instance.settings.smtpPassword = EMCL3.instance.settings.password;
            }

            SmtpSender.login(EMCL3.instance.settings);
        } else if (useCache) {
            cacheSession.login(EMCL3.instance.settings);
        } else {
            remoteSession.login(EMCL3.instance.settings);
        }

        updateProgress(-1, -1, folderKey, null);
    }

    /**
     * Reads ids and sizes by position, or by id when partialCache is set, then the fetched ids,
     * the not-yet-fetched count and the queue. On the id path totalCount is replaced by
     * newMessageCount.
     */
    public void loadSessionLists()
            throws Exception, IOException, AlertException, RecordStoreException, RecordStoreFullException {
        if (useCache) {
            if (partialCache) {
                totalCount = cacheSession.messageCount();
                names = cacheSession.listIds(0, totalCount, totalCount);
                if (names != null) {
                    sizes = parseSizes(cacheSession.sizesFor(names));
                } else {
                    sizes = null;
                }

                totalCount = cacheSession.newMessageCount();
            } else {
                totalCount = cacheSession.messageCount();
                names = cacheSession.listIds(0, totalCount, totalCount);
                sizes = parseSizes(cacheSession.sizes(0, totalCount));
            }
        } else {
            totalCount = remoteSession.messageCount();
            names = remoteSession.list(0, totalCount, true);
            sizes = parseSizes(remoteSession.list(0, totalCount, false));
        }

        selectedNames = EMCL3.instance.settings.fetchedIds();
        if (!partialCache) {
            selectedCount = countMissing(names, selectedNames);
        } else {
            selectedCount = cacheSession.newMessageCount();
        }

        queue = pickNamesWithinQuota(names, selectedNames, sizes);
        pendingCount = queue != null ? queue.size() : 0;
    }

    /**
     * Sends the outbox entries one by one, last first, moving each sent one to folder 3. A message
     * failure is shown and counted, and the loop goes on. It always ends by throwing its summary,
     * which run's catch turns into the final alert.
     */
    public void purgeMessages()
            throws RecordStoreException, AlertException, IOException {
        AlertException pendingAlert = null;
        statusMessage = null;
        boolean fromStore = false;
        int failedCount = 0;
        int limit = 0;
        int progress = 0;
        int count = 1;

        try {
            updateProgress(-1, -1, folderKey, null);
            Vector sourceRecords = null;
            if (pendingRecord == null) {
                fromStore = true;
                sourceRecords = new Vector();
                RecordEntry.loadAll(5, sourceRecords);
                // Without a single pendingRecord, count is the outbox size; otherwise it stays 1.
                count = sourceRecords.size();
            }

            System.gc();
            statusMessage = Strings.format(1, new String[]{String.valueOf(progress),
                String.valueOf(count)});
            updateProgress(count, progress, null, statusMessage);
            EMCL3.instance.displayManager.show(null, form);

            for (int snapshot = count - 1; snapshot >= 0 && !MailUtils.cancelled; --snapshot) {
                if (fromStore) {
                    pendingRecord = (RecordEntry) sourceRecords.elementAt(snapshot);
                }

                outgoingPage = PageRecord.load(pendingRecord, 4, 5);
                if (MailUtils.cancelled) {
                    break;
                }

                try {
                    if (outgoingPage.to.length() > 0 || outgoingPage.cc.length() > 0 || outgoingPage.bcc.length() > 0) {
                        // Recipients in to or cc get one send; bcc gets a second send with the
                        // last argument true.
                        if (outgoingPage.to.length() > 0 || outgoingPage.cc.length() > 0) {
                            SmtpSender.sendMessage(EMCL3.instance.settings, outgoingPage, pendingRecord, false);
                        }

                        if (outgoingPage.bcc != null && outgoingPage.bcc.length() > 0) {
                            SmtpSender.sendMessage(EMCL3.instance.settings, outgoingPage, pendingRecord, true);
                        }

                        // sent messages move from the outbox to the sent folder
                        outgoingPage.fillTitles(pendingRecord);
                        pendingRecord.position = System.currentTimeMillis();
                        // The sent entry is stamped with the current time and moved from folder 5
                        // to 3, then removed from the editor's lists.
                        RecordEntry.moveEntry(5, 3, pendingRecord, true);
                        if (EMCL3.activeEditor != null) {
                            List recordList = EMCL3.activeEditor.getRecordList();
                            Vector entryList = MailUtils.entries;
                            int position = pendingRecord.indexIn(entryList);
                            if (position >= 0 && position < entryList.size()) {
                                entryList.removeElementAt(position);
                                recordList.delete(position);
                            }

                            if (recordList.size() <= 0) {
                                EMCL3.activeEditor.removeMenuCommands();
                            }
                        }

                        PageRecord.saveTo(outgoingPage, pendingRecord, 3, true, false, -1L, false, null);
                        ++limit;
                    } else {
                        // No recipients throws message 171 with 106, caught below as a failure for
                        // this entry.
                        throw new AlertException(Strings.format(171, new String[]{Strings.get(106)}));
                    }
                } catch (AlertException ex) {
                    if (ex.getMessage() != null) {
                        Alert notice = MailUtils.errorAlert(ex.getMessage(), 3000);
                        EMCL3.instance.displayManager.show(notice, form);
                        ++failedCount;
                    }
                }

                ++progress;
                statusMessage = Strings.format(1,
                        new String[]{String.valueOf(progress),
                    String.valueOf(count)});
                updateProgress(count, progress, null, statusMessage);
                System.gc();
            }
        } catch (Exception ex) {
            pendingAlert = new AlertException(ex.getMessage());
        } finally {
            statusMessage = null;
            EMCL3.updateTotals();
            System.gc();
        }

        // Failures show message 132 only if the loop itself did not end with an error.
        if (failedCount > 0 && pendingAlert == null) {
            Alert notice = MailUtils.errorAlert(Strings.get(132), 3000);
            EMCL3.instance.displayManager.showAlert(notice);
        }

        // For example 3 of 3 sent gives confirmation 97 with 3; 2 of 3 gives message 1 with 2 and
        // 3.
        if (limit == count && pendingAlert == null) {
            pendingAlert = new AlertException(Strings.format(97, new String[]{String.valueOf(limit)}),
                    AlertType.CONFIRMATION, 1500);
        } else if (pendingAlert == null) {
            pendingAlert = new AlertException(Strings.format(1,
                    new String[]{String.valueOf(limit),
                String.valueOf(count)}));
        }

        if (pendingAlert != null) {
            throw pendingAlert;
        }

    }
}
