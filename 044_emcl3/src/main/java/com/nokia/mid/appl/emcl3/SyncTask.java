/*
 * Runs one mail job on a background thread and drives the screens around it. The job may connect
 * and log in through ImapClient, ConnectionProtocol (used when settings.isPop3 is set) or
 * SmtpProtocol. It may then list or download new messages, send stored outgoing entries, or act on
 * entries picked in a folder list. start2 builds the first screen and, except for the folder list,
 * sets state 127 and starts the thread; run works by the state code, and handleCommand moves the
 * state on when a command arrives, often starting run again on a new thread. buildScreen sets
 * state to the code of the screen it builds, so the screen built last decides both the commands
 * shown and how handleCommand reads the next command. Ui.initialized serves as the shared cancel
 * flag: the cancel command sets it and the per-message loops stop once it is true.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import com.nokia.mid.appl.emcl3.protocol.ConnectionProtocol;
import com.nokia.mid.appl.emcl3.protocol.ImapClient;
import com.nokia.mid.appl.emcl3.protocol.SmtpProtocol;

/**
 * Each pass of run reads state once at the top. handleCommand and run's finally block start a
 * fresh Thread on this same object when more work follows, so fields carry ids, sizes and
 * connections from one pass to the next.
 */
public class SyncTask implements Runnable {
  // Background sync and account task driver

    private byte state;
    /**
     * Job kind, fixed at construction, except that job 4 turns into job 3 after its download
     * summary. 2 lists new message headers, 1 and 4 download pending messages, 3 sends stored
     * entries through SmtpProtocol and 11 browses a folder's entries. state starts equal to it and
     * is reset to it after login, so run can branch on the job.
     */
    private byte taskType;
    /**
     * Progress label text and, after a header-list action, the summary that run shows over the
     * list for job 2 as a 1500 ms alert; null there means the list is shown with no alert.
     */
    private String statusText;
    /**
     * Single entry to send when the constructor got one; when null, deleteMessages reads every
     * entry of store page 5 and overwrites this field with each in turn.
     */
    private RecordData record;
    private PageRecord page;
    public Form progressForm;
    public Gauge progressGauge;
    public StringItem progressLabel;
    public List messageList;
    public TextBox textBox;
    /**
     * Confirmation alert waiting for OK or accept. Every buildScreen call clears it first through
     * clearTextBox, so when two screens are built in a row only the alert built last survives.
     */
    public Alert pendingAlert;
    /**
     * -1 unless the folder constructor set it; handleCommand uses -1 versus a folder to pick
     * screen 5 or screen 6 after OK on a confirmation alert.
     */
    private int folderId;
    /**
     * Index of the first folder entry shown. The page commands move it by 50 and never below 0,
     * and applyToSelected clamps it after removals.
     */
    private int pageOffset;
    /**
     * Filled by RecordMenu.createRecordPicker with three values and read at the picker's selected
     * row to give choice.
     */
    private byte[] choiceValues;
    /**
     * Target passed as option to applyToSelected action 5, which moves each chosen entry from
     * folderId to it.
     */
    private int choice;
    /**
     * 256 from the copy command and 128 from move in the folder list; applyToSelected action 6
     * sets this flag on each chosen entry.
     */
    private int flags;
    private ImapClient primaryProtocol;
    private ConnectionProtocol secondaryProtocol;
    /**
     * True for job 3, which only talks to SmtpProtocol; set by prepare.
     */
    private boolean offlineMode;
    /**
     * True when the ImapClient is used: not job 3 and settings.isPop3 clear. Outside job 3 the
     * other case uses ConnectionProtocol.
     */
    private boolean usePrimary;
    /**
     * ImapClient mode that addresses messages by their id string instead of by offset+1, their
     * one-based position in messageIds; only set together with usePrimary.
     */
    private boolean batchMode;
    private String accountLabel;
    /**
     * Server sizes parallel to messageIds, with -1 where parseSizes could not read a number.
     */
    private int[] sizes = null;
    private int totalCount = 0;
    /**
     * Count of server messages reported as new: ids not in selectedIds, or the ImapClient search
     * count in batch mode.
     */
    private int selectedCount = 0;
    /**
     * Number of ids in pendingIds when a listing or download starts; the progress gauge uses it as
     * its maximum.
     */
    private int pendingCount = 0;
    /**
     * Messages stored by this task; a value above 0 makes case 51 of handleCommand rebuild the
     * current RecordMenu.
     */
    private int resultCount = 0;
    private String[] messageIds = null;
    /**
     * Ids from settings.loadList; selectBatch skips them, and saveList receives them back together
     * with the newly handled ids.
     */
    private Vector selectedIds = null;
    /**
     * Ids still to fetch, in the order selectBatch chose them; fetchPendingMessages removes them
     * from the front as it goes.
     */
    private Vector pendingIds = null;
    private Vector processedIds = null;
    /**
     * Byte sum of the ids picked by selectBatch, each size over 56320 counted as 5120; run
     * compares it with Ui.dataLength.
     */
    private int totalSize = 0;
    /**
     * Set when run catches an exception that is neither an AppException nor a record store error;
     * while true, case 51 of handleCommand skips resultAlert.
     */
    private boolean failed = false;
    /**
     * One PageRecord per header row, kept at the same index as messageRecords and the list rows so
     * screen 9 can show one as a form.
     */
    private Vector operations;
    private Vector messageRecords;
    /**
     * Kind passed to processSelected action 3: 1 from the copy command and 2 from move. Kind 1
     * gives flag 256 and priority 0, kind 2 gives flag 128 and priority 1.
     */
    private byte actionType;
    private int selectedTotal;
    /**
     * Row selection read by getSelectedCount just before an action; the action loops walk it by
     * row index.
     */
    private boolean[] selectionFlags = null;
    /**
     * True while the password TextBox waits for input; it stops run's finally block from resuming
     * the controller or leaving that screen.
     */
    private boolean suppressAlerts;
    /**
     * Summary from fetchPendingMessages, shown by run for job 4 or by case 51 of handleCommand for
     * the other jobs.
     */
    private Alert resultAlert = null;
    private AlertController controller = null;

    /**
     * For the folder list (job 11): sets the folder to show; start2 later replaces pageOffset with
     * RecordMenu.returnOffset.
     */
    public SyncTask(byte taskType, int targetFolder) {
        this(taskType);
        folderId = targetFolder;
        pageOffset = 0;
    }

    public SyncTask(byte taskType) {
        this(taskType, (RecordData) null);
    }

    /**
     * state starts as the job kind so start2 can pick the first screen; Ui.initialized is cleared
     * so a cancel left from an earlier task does not stop this one.
     */
    public SyncTask(byte taskType, RecordData data) {
        folderId = -1;
        record = data;
        this.taskType = taskType;
        state = taskType;
        Ui.initialized = false;
        statusText = null;
    }

    /**
     * Jobs 1 to 4 get a progress form with a cancel command and a busy AlertController before the
     * thread starts. Job 11 reopens at the offset RecordMenu kept and only shows the page list.
     */
    public void start2() {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                createScreen(state, "\n");
                controller = new AlertController();
                controller.showBusy();
                Ui.sleep(250);
                break;
            case 11:
                pageOffset = RecordMenu.returnOffset;
                Displayable screen = createScreen(state, PageRecord.describeTypeWithCount(folderId, false));
                EMCL3.display.setCurrent(screen);
                break;
        }

        // Building screen 11 already left state at 11, so the folder list starts no thread; state
        // 127 makes run connect, check for a stored password and log in.
        if (state != 11) {
            state = 127;
            new Thread(this).start();
        }
    }

    /**
     * One pass of the worker thread. The try block does the step for the current state and turns
     * failures into an AppException in error. The finally block always puts a screen up, shows any
     * error, and picks the next step: another pass (state 125), the password prompt, the header
     * list or goBack.
     */
    public void run() {
        Ui.initialized = false;
        failed = false;
        AppException error = null;
        statusText = null;
        int fatal = 0;

        try {
            // set when the task should log in and continue with the account work
            boolean login = false;
            switch (state) {
                // States 5, 6, 7, 10, 13 and 14 are the progress screens handleCommand builds just
                // before it starts this thread, one per list action.
                case 5:
                    processSelected(1, messageIds, null, null, (byte) 1);
                    break;
                case 6:
                    applyToSelected(4, messageRecords, selectionFlags, -1, -1);
                    break;
                case 7:
                    processSelected(3, messageIds, null, null, actionType);
                    break;
                case 10:
                    processSelected(2, messageIds, sizes, selectedIds, actionType);
                    break;
                case 13:
                    applyToSelected(5, messageRecords, selectionFlags, folderId, choice);
                    break;
                case 14:
                    applyToSelected(6, messageRecords, selectionFlags, flags, -1);
                    break;
                // Reached on the pass after login listed the ids: job 2 lists headers, jobs 1 and
                // 4 download.
                case 125:
                    state = taskType;
                    if (state == 2) {
                        fetchNewMessages();
                    } else if (state == 1 || state == 4) {
                        fetchPendingMessages();
                    }
                    break;
                case 126:
                    login = true;
                    break;
                // Connect first, then check for a password. With none stored, validateInput
                // returns true and the password TextBox (state 50) is shown while this thread
                // ends; its OK command sets state 126 so the next pass logs in.
                case 127:
                    suppressAlerts = false;
                    prepare();
                    suppressAlerts = validateInput(true);
                    if (suppressAlerts) {
                        if (controller != null) {
                            controller.pause();
                        }
                        EMCL3.display.setCurrent(createScreen((byte) 50, Messages.getString(164, new String[]{accountLabel})));
                    } else {
                        login = true;
                    }
                    break;
            }

            if (login) {
                if (controller != null) {
                    controller.resume();
                }
                suppressAlerts = false;
                // Logs in on the connection opened by prepare, then lists server ids for the
                // receive jobs or runs the outgoing send for job 3.
                commit();

                state = taskType;
                if (state == 2 || state == 1 || state == 4) {
                    loadMessageIds();

                    if (state == 1 || state == 4) {
                        // Sum of RecordData.pageCounts, compared below with RecordData.slotSize to
                        // get the room left for new entries.
                        int slotBytes = 0;
                        for (int i = 0; i < RecordData.pageCounts.length; i++) {
                            slotBytes += RecordData.pageCounts[i];
                        }

                        boolean truncated = false;

                        // Too many bytes for Ui.dataLength: keep only the ids that fit that budget
                        // and ask through pendingAlert before downloading.
                        if (totalSize > Ui.dataLength) {
                            Vector vector = selectBySize(pendingIds, Ui.dataLength, -1);
                            if (taskType == 8) {
                                truncated = true;
                                error = new AppException(Messages.getString(50, new String[]{String.valueOf(vector.size())}));
                                vector = null;
                                System.gc();
                            } else {
                                pendingIds = null;
                                System.gc();
                                pendingIds = vector;
                                pendingCount = pendingIds.size();

                                pendingAlert = (Alert) buildScreen((byte) 52, "\n", Messages.getString(170, new String[]{String.valueOf(pendingIds.size())}), AlertType.CONFIRMATION);
                            }
                        }

                        if (!truncated) {
                            // Also limit the count to the room left. Example: slotSize 100 and
                            // slotBytes 80 leave 20; with 30 pending ids, selectBySize moves the
                            // first 20 into a new vector that replaces pendingIds, and the other
                            // 10 are not fetched on this login.
                            if (pendingCount > RecordData.slotSize - slotBytes) {
                                Vector vector = selectBySize(pendingIds, -1L, RecordData.slotSize - slotBytes);
                                if (taskType == 8) {
                                    error = new AppException(Messages.getString(151, new String[]{String.valueOf(vector.size())}));
                                    vector = null;
                                    System.gc();
                                } else {
                                    pendingIds = null;
                                    System.gc();
                                    pendingIds = vector;

                                    pendingAlert = (Alert) buildScreen((byte) 52, "\n", Messages.getString(198, new String[]{String.valueOf(slotBytes), String.valueOf(pendingIds.size())}), AlertType.CONFIRMATION);

                                    pendingCount = pendingIds != null ? pendingIds.size() : 0;
                                    // State 125 with pendingAlert set makes the finally block show
                                    // the alert instead of starting the download pass.
                                    state = 125;
                                }
                            } else {
                                pendingCount = pendingIds != null ? pendingIds.size() : 0;
                                state = 125;
                            }
                        }
                    } else {
                        // Job 2 skips both limits; state 125 makes the finally block start the
                        // header-listing pass at once.
                        pendingCount = pendingIds != null ? pendingIds.size() : 0;
                        state = 125;
                    }
                } else if (state == 3) {
                    deleteMessages();
                }
            }
        } catch (Exception e) {
            // Errors become one AppException for the finally block; store-full and
            // invalid-record-id errors get message 132 as an info alert for 3000 ms.
            error = null;
            if (e instanceof RecordStoreFullException || e instanceof InvalidRecordIDException) {
                error = new AppException(Messages.getString(132), AlertType.INFO, 3000);
            } else if (e instanceof AppException) {
                if (e.getMessage() != null) {
                    error = (AppException) e;
                    // A job 2 failure carrying message 128 is shown with message 10 instead, the
                    // same text used below for other job 2 errors.
                    if (error.getMessage().equals(Messages.getString(128)) && taskType == 2) {
                        error = new AppException(Messages.getString(10));
                    }
                    // After the user cancelled, the error is dropped, except in the send job
                    // (state 3), whose summary from deleteMessages is itself an AppException and
                    // so still shows.
                    if (Ui.initialized && state != 3) {
                        error = null;
                    }
                }

                // Level 1 marks the error fatal: the controller stays paused and, for states 127
                // and 126, the finally block shows the password prompt again.
                fatal = ((AppException) e).level == 1 ? 1 : 0;
                if (fatal != 0) {
                    if (controller != null) {
                        controller.pause();
                    }
                }
            } else {
                // An IOException clears Ui.closing so goBack probes the connection again. After a
                // cancel the error is dropped and Ui.closing is set, so goBack shows screen 51
                // without probing.
                if (e instanceof IOException) {
                    Ui.closing = false;
                }
                failed = true;
                if (taskType == 3) {
                    error = new AppException(Messages.getString(129));
                } else if (taskType == 2) {
                    error = new AppException(Messages.getString(10));
                } else {
                    error = new AppException(Messages.getString(128));
                }

                if (Ui.initialized) {
                    error = null;
                    Ui.closing = true;
                }
            }
        } finally {
            // currentScreen picks the text box, the list or the progress form by state. The
            // controller is handed back only when no fatal error and no password prompt keep it
            // paused.
            Displayable current = currentScreen();
            if (controller != null && fatal == 0 && !suppressAlerts) {
                controller.resume();
                controller.restore((Displayable) null);
                controller = null;
            }

            // An alert is not returned to: a pending one is dropped and the screen under it is
            // used, and any other alert gives way to the list or the progress form.
            if (current instanceof Alert) {
                if (current == pendingAlert) {
                    pendingAlert = null;
                    current = currentScreen();
                } else {
                    current = messageList != null ? messageList : progressForm;
                }
            }

            EMCL3.display.setCurrent(current);
            // Display.setCurrent may take effect later, so the thread waits until this screen is
            // current before it stacks an alert on it.
            while (EMCL3.display.getCurrent() != current) {
                Ui.sleep(5);
            }
            // State 50 means the password prompt is up, so the thread just ends.
            if (state != 50) {
                // The connect or login step did not move state on: show the error, then show the
                // password prompt again for a fatal error or call goBack.
                if (state == 127 || state == 126) {
                    if (error != null) {
                        Alert alert = Ui.createInfoAlert(error.getMessage(), 3000);
                        EMCL3.display.setCurrent(alert, EMCL3.notifier.mainScreen());
                        while (EMCL3.display.getCurrent() != alert) {
                            Ui.sleep(5);
                        }
                        long start = System.currentTimeMillis();
                        // Holds the thread until the alert times out or is dismissed, so the next
                        // screen does not replace it early.
                        while (System.currentTimeMillis() - start < alert.getTimeout() && EMCL3.display.getCurrent() == alert) {
                            Ui.sleep(5);
                        }
                    }
                    if (fatal != 0) {
                        EMCL3.display.setCurrent(createScreen((byte) 50, Messages.getString(164, new String[]{accountLabel})));
                    } else {
                        if (!suppressAlerts) {
                            goBack();
                        }
                    }
                } else if (state == 125) {
                    // Login finished for a receive job: start the next pass at once, or show the
                    // size or count confirmation and wait for its command.
                    if (pendingAlert == null) {
                        new Thread(this).start();
                    } else {
                        EMCL3.display.setCurrent(pendingAlert);
                    }
                } else if (taskType == 2) {
                    // After header listing or a list action: an error is shown for 3000 ms and
                    // goBack follows; otherwise the list returns, with statusText as a 1500 ms
                    // alert when an action left one.
                    if (error != null) {
                        Alert alert = Ui.createInfoAlert(error.getMessage(), 3000);
                        EMCL3.display.setCurrent(alert, progressForm);
                        while (EMCL3.display.getCurrent() != alert) {
                            Ui.sleep(5);
                        }
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < 3000 && EMCL3.display.getCurrent() == alert) {
                            Ui.sleep(5);
                        }

                        goBack();
                    } else {
                        if (!suppressAlerts) {
                            if (statusText != null) {
                                createScreen((byte) 8, Messages.getString(144));
                                Alert alert = Ui.createConfirmAlert(statusText, 1500);
                                EMCL3.display.setCurrent(alert, messageList);
                            } else {
                                EMCL3.display.setCurrent(messageList);
                            }
                        }
                    }

                    // Back to the header-list state so handleCommand reads the next command as a
                    // list command.
                    state = 8;

                } else if (taskType == 4) {
                    // Job 4 downloads and then sends: after its download summary it turns itself
                    // into job 3 and runs start2 again on this object, which opens a new
                    // connection pass.
                    if (resultAlert != null) {
                        EMCL3.display.setCurrent(resultAlert, progressForm);
                        while (EMCL3.display.getCurrent() != resultAlert) {
                            Ui.sleep(5);
                        }
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < resultAlert.getTimeout() && EMCL3.display.getCurrent() == resultAlert) {
                            Ui.sleep(5);
                        }
                        resultAlert = null;
                        state = 3;
                        taskType = 3;
                        EMCL3.display.setCurrent(progressForm);
                        while (EMCL3.display.getCurrent() != progressForm) {
                            Ui.sleep(5);
                        }
                        start2();
                    } else {
                        if (error != null) {
                            Alert alert = Ui.createInfoAlert(error.getMessage(), 3000);
                            EMCL3.display.setCurrent(alert, EMCL3.notifier.mainScreen());
                            while (EMCL3.display.getCurrent() != alert) {
                                Ui.sleep(5);
                            }
                            long start = System.currentTimeMillis();
                            while (System.currentTimeMillis() - start < alert.getTimeout() && EMCL3.display.getCurrent() == alert) {
                                Ui.sleep(5);
                            }
                        }
                        if (!suppressAlerts) {
                            goBack();
                        }
                    }
                } else {
                    // Every job other than 11 ends here: the error shows as a confirm alert timed
                    // by its errorCode when its alertType is CONFIRMATION, a RecordMenu of type 3
                    // on show is rebuilt, then goBack. Job 11 needs nothing here because
                    // applyToSelected already put the folder list back.
                    if (taskType == 1 || taskType == 3 || taskType != 11) {
                        if (error != null) {
                            Alert alert;
                            if (error.alertType != null && error.alertType == AlertType.CONFIRMATION) {
                                alert = Ui.createConfirmAlert(error.getMessage(), error.errorCode);
                            } else {
                                alert = Ui.createInfoAlert(error.getMessage(), 3000);
                            }

                            EMCL3.display.setCurrent(alert, EMCL3.notifier.mainScreen());
                            while (EMCL3.display.getCurrent() != alert) {
                                Ui.sleep(5);
                            }
                            long start = System.currentTimeMillis();
                            while (System.currentTimeMillis() - start < alert.getTimeout() && EMCL3.display.getCurrent() == alert) {
                                Ui.sleep(5);
                            }
                        }
                        if (EMCL3.currentPanel != null && EMCL3.currentPanel.panelType == 3) {
                            EMCL3.currentPanel = new RecordMenu(3, false);
                        }
                        if (!suppressAlerts) {
                            goBack();
                        }
                    }
                }
            }
        }
    }

    /**
     * With isReceive true it only checks the password: jobs 1, 2 and 4 need a receive password,
     * and job 3 needs a send password only when sendAuthRequired; it returns true when one is
     * missing and never throws. With false it first applies system properties, then requires host
     * and user (and the from address for job 3), throws message 127 when any is empty, and
     * otherwise returns false.
     */
    private boolean validateInput(boolean isReceive) throws AppException {
        boolean hasError = false;

        if (isReceive) {
            switch (taskType) {
                case 1:
                case 2:
                case 4:
                    hasError = EMCL3.notifier.settings.receivePassword.length() == 0;
                    break;
                case 3:
                    hasError = EMCL3.notifier.settings.sendAuthRequired && EMCL3.notifier.settings.sendPassword.length() == 0;
            }
        } else {
            switch (taskType) {
                case 1:
                case 2:
                case 4:
                    MailSettings.applySystemProperties(EMCL3.notifier.settings, MailSettings.verbose);
                    hasError = EMCL3.notifier.settings.receiveHost.length() == 0 || EMCL3.notifier.settings.receiveUser.length() == 0;
                    break;
                case 3:
                    MailSettings.applySystemProperties(EMCL3.notifier.settings, MailSettings.settingsEnabled);
                    hasError = EMCL3.notifier.settings.sendHost.length() == 0 || EMCL3.notifier.settings.fromAddress.length() == 0 ||
                            (EMCL3.notifier.settings.sendAuthRequired && EMCL3.notifier.settings.sendUser.length() == 0);
            }

            if (hasError) {
                throw new AppException(Messages.getString(127), AlertType.INFO, 3000);
            }
        }

        return hasError;
    }

    /**
     * Handles a command from the task's screens, dispatched on state, the code of the last screen
     * built. Returns true when the task is finished, after clearState has dropped all its fields;
     * release is set only by Back in the folder list and by either command on screen 51.
     */
    public boolean handleCommand(Command command, Displayable displayable) {
        boolean release = false;
        // Cancel from any screen only raises the Ui.initialized flag and reports it; the worker
        // thread sees the flag in its loop and winds down by itself. A second cancel does nothing
        // more.
        if (command == EMCL3.notifier.cancelCommand) {
            if (!Ui.initialized) {
                if (controller != null) {
                    controller.restore((Displayable) null);
                }
                Ui.initialized = true;
                if (taskType != 11) {
                    EMCL3.notifier.statusNotifier.showMessage(Messages.getString(41));
                }
            }
            return release;
        }

        switch (state) {
            case 2:
            case 5:
            case 7:
                if (command == EMCL3.notifier.cancelCommand) {
                    Ui.initialized = true;
                }
                break;
            // Header list (job 2): select all, deselect and close act at once; every other command
            // first needs at least one row selected.
            case 8:
                if (command == EMCL3.notifier.selectAllCommand) {
                    selectAll(messageList);
                    break;
                } else if (command == EMCL3.notifier.deselectCommand) {
                    deselectAll(messageList);
                    break;
                } else if (command == EMCL3.notifier.closeCommand) {
                    goBack();
                    break;
                }

                selectionFlags = new boolean[messageList.size()];
                selectedTotal = getSelectedCount(selectionFlags);
                if (selectedTotal <= 0) {
                    Alert alert = Ui.createInfoAlert(Messages.getString(70), 3000);
                    EMCL3.display.setCurrent(alert, messageList);

                    while (EMCL3.display.getCurrent() != alert) {
                        Ui.sleep(5);
                    }
                } else if (command == EMCL3.notifier.confirmCommand) {
                    // Confirm asks first; OK on that alert builds screen 5 (folderId is -1 here),
                    // which runs processSelected action 1.
                    selectionFlags = new boolean[messageList.size()];
                    selectedTotal = getSelectedCount(selectionFlags);
                    EMCL3.display.setCurrent(buildScreen((byte) 52, "", Messages.getString(19, new String[]{String.valueOf(selectedTotal)}), AlertType.CONFIRMATION));

                } else if (command == EMCL3.notifier.startCommand) {
                    // Start downloads the selected messages through state 10, processSelected
                    // action 2.
                    selectionFlags = new boolean[messageList.size()];
                    selectedTotal = getSelectedCount(selectionFlags);
                    EMCL3.display.setCurrent(createScreen((byte) 10, ""));
                    new Thread(this).start();
                } else if (command == EMCL3.notifier.copyCommand) {
                    // Copy and move run processSelected action 3 through state 7, with kind 1 or 2
                    // in actionType.
                    selectionFlags = new boolean[messageList.size()];
                    selectedTotal = getSelectedCount(selectionFlags);
                    actionType = 1;
                    EMCL3.display.setCurrent(createScreen((byte) 7, ""));
                    new Thread(this).start();
                } else if (command == EMCL3.notifier.moveCommand) {
                    selectionFlags = new boolean[messageList.size()];
                    selectedTotal = getSelectedCount(selectionFlags);
                    actionType = 2;
                    EMCL3.display.setCurrent(createScreen((byte) 7, ""));
                    new Thread(this).start();
                } else if (command == EMCL3.notifier.sortCommand) {
                    // Only one message can be shown as a form; with more than one selected, the
                    // same message as for none appears. Screen 9 shows the kept PageRecord of the
                    // selected row.
                    if (selectedTotal > 1) {
                        Alert alert = Ui.createInfoAlert(Messages.getString(70), 3000);
                        EMCL3.display.setCurrent(alert, messageList);

                        while (EMCL3.display.getCurrent() != alert) {
                            Ui.sleep(5);
                        }
                    } else {
                        EMCL3.display.setCurrent(createScreen((byte) 9, null));
                    }
                }
                break;
            case 9:
                if (command == EMCL3.notifier.backCommand) {
                    EMCL3.display.setCurrent(createScreen((byte) 8, Messages.getString(144)));
                }
                break;

            // Folder page list (job 11). Back returns to the panel at this page offset, or to the
            // main screen when there is none, and ends the task.
            case 11:
                if (command == EMCL3.notifier.backCommand) {
                    if (EMCL3.currentPanel != null) {
                        RecordMenu.lastRecord = null;
                        RecordMenu.returnOffset = pageOffset;
                        EMCL3.display.setCurrent(EMCL3.currentPanel.show((byte) 1, -1, 0));
                    } else {
                        EMCL3.currentTask = null;
                        EMCL3.display.setCurrent(EMCL3.notifier.mainScreen());
                    }

                    release = true;
                } else if (command == EMCL3.notifier.selectAllCommand) {
                    selectAll(messageList);
                } else if (command == EMCL3.notifier.deselectCommand) {
                    deselectAll(messageList);
                } else if (command == EMCL3.notifier.nextPageCommand) {
                    EMCL3.notifier.statusNotifier.showMessage(Messages.getString(156));
                    pageOffset += 50;
                    messageList = null;
                    EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
                } else if (command == EMCL3.notifier.prevPageCommand) {
                    pageOffset = Math.max(pageOffset - 50, 0);
                    messageList = null;
                    EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
                } else {
                    selectionFlags = new boolean[messageList.size()];
                    selectedTotal = getSelectedCount(selectionFlags);
                    if (selectedTotal <= 0) {
                        Alert alert = Ui.createInfoAlert(Messages.getString(70), 3000);
                        EMCL3.display.setCurrent(alert, messageList);

                        while (EMCL3.display.getCurrent() != alert) {
                            Ui.sleep(5);
                        }
                    } else if (command == EMCL3.notifier.saveCommand) {
                        // Save asks first; OK on that alert builds screen 6 (folderId is set),
                        // which runs applyToSelected action 4 and calls PageRecord.delete for each
                        // selected entry.
                        selectionFlags = new boolean[messageList.size()];
                        selectedTotal = getSelectedCount(selectionFlags);
                        EMCL3.display.setCurrent(buildScreen((byte) 52, "", Messages.getString(18, new String[]{String.valueOf(selectedTotal), String.valueOf(PageRecord.describeTypeWithCount(folderId, false))}), AlertType.CONFIRMATION));
                    } else if (command == EMCL3.notifier.deleteCommand) {
                        EMCL3.display.setCurrent(createScreen((byte) 12, null));
                    } else if (command == EMCL3.notifier.copyCommand) {
                        flags = 256;
                        EMCL3.display.setCurrent(createScreen((byte) 14, ""));
                        new Thread(this).start();
                    } else if (command == EMCL3.notifier.moveCommand) {
                        flags = 128;
                        EMCL3.display.setCurrent(createScreen((byte) 14, ""));
                        new Thread(this).start();
                    }
                }
                break;

            case 12:
                if (command == EMCL3.notifier.backCommand) {
                    EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
                } else if (command == EMCL3.notifier.selectCommand) {
                    // choiceValues is indexed by the picker's row, so it must come from the same
                    // createRecordPicker call that built this list.
                    choice = choiceValues[messageList.getSelectedIndex()];
                    EMCL3.display.setCurrent(createScreen((byte) 13, ""));
                    new Thread(this).start();
                }
                break;

            // Password prompt. Back leaves without logging in; OK stores the text as the receive
            // password for jobs 1, 2 and 4 or as the send password otherwise.
            case 50:
                if (command == EMCL3.notifier.backCommand) {
                    if (controller != null) {
                        controller.restore((Displayable) null);
                        controller = null;
                    }
                    pendingAlert = null;
                    goBack();
                    release = false;
                } else if (command == EMCL3.notifier.okCommand) {
                    if (taskType == 1 || taskType == 4 || taskType == 2) {
                        EMCL3.notifier.settings.receivePassword = textBox.getString();
                    } else {
                        EMCL3.notifier.settings.sendPassword = textBox.getString();
                    }

                    textBox = null;
                    // Rebuilding the progress form also sets state to taskType, so state 126 must
                    // be assigned after it for the new pass to log in.
                    progressForm = (Form) createScreen(taskType, "");
                    state = 126;
                    if (controller != null) {
                        controller.resume();
                    }
                    new Thread(this).start();
                }
                break;
            // Screen 51 from goBack. Both commands close the protocol and the socket streams, and
            // retry also shows a 30 s progress alert and calls Ui.disconnect. The task then ends
            // at the main screen, showing resultAlert first except for job 4 or after a failure.
            case 51:
                if (command == EMCL3.notifier.retryCommand) {
                    EMCL3.display.setCurrent(progressForm);
                    Alert alert = Ui.createProgressAlert(Messages.getString(131), 30000);

                    EMCL3.display.setCurrent(alert, progressForm);
                    while (EMCL3.display.getCurrent() != alert) {
                        Ui.sleep(5);
                    }

                    releaseProtocols();
                    closeStores();
                    Ui.disconnect();
                } else {
                    releaseProtocols();
                    closeStores();
                }

                EMCL3.currentTask = null;

                if (resultCount > 0 && (taskType == 1 || taskType == 4 || taskType == 3 || taskType == 2)) {
                    EMCL3.currentPanel = new RecordMenu(1, false);
                }
                if (resultAlert != null && taskType != 4 && !failed) {
                    EMCL3.display.setCurrent(resultAlert, EMCL3.notifier.mainScreen());
                    while (EMCL3.display.getCurrent() != resultAlert) {
                        Ui.sleep(5);
                    }
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < resultAlert.getTimeout() && EMCL3.display.getCurrent() == resultAlert) {
                        Ui.sleep(5);
                    }
                    resultAlert = null;
                } else {
                    EMCL3.display.setCurrent(EMCL3.notifier.mainScreen());
                }

                failed = false;
                release = true;
                break;
            // Confirmation alerts: state 52 for a list action and state 125 for the download
            // limits built in run. OK on 52 goes to the action's progress screen; on 125 it only
            // starts the download pass.
            case 52:
            case 125:
                if (command == EMCL3.notifier.okCommand) {
                    if (state != 125) {
                        if (folderId != -1) {
                            EMCL3.display.setCurrent(createScreen((byte) 6, ""));
                        } else {
                            EMCL3.display.setCurrent(createScreen((byte) 5, ""));
                        }
                    }

                    new Thread(this).start();
                } else if (command == EMCL3.notifier.acceptCommand) {
                    // Accept backs out: from a list action to the folder or header list, from the
                    // download limits by closing the connection, dropping the id lists and calling
                    // goBack.
                    if (state != 125) {
                        if (folderId != -1) {
                            pendingAlert = null;
                            deselectAll(messageList);
                            EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
                        } else {
                            EMCL3.display.setCurrent(createScreen((byte) 8, Messages.getString(144)));
                        }
                    } else if (taskType != 8) {
                        releaseProtocols();
                        selectedIds = null;
                        messageIds = null;
                        processedIds = null;
                        pendingIds = null;
                        System.gc();
                        goBack();
                    } else {
                        EMCL3.display.setCurrent(createScreen((byte) 8, Messages.getString(144)));
                    }
                }
                break;
        }

        // clearState drops every list, screen and id vector of the finished task.
        if (release) {
            clearState(true);
        }

        return release;
    }

    /**
     * Lists headers for job 2. For each id in pendingIds it fetches only the header part, builds a
     * RecordData with preview, label and parsed date, and appends a row to messageList, keeping
     * the PageRecord in operations at the same index. It stops on cancel and always ends in state
     * 8 with an alert giving how many ids were looked at.
     */
    private void fetchNewMessages() throws AppException {
        Ui.initialized = false;
        resultCount = 0;
        int count = 0;
        try {
            createScreen((byte) 8, Messages.getString(144));
            if (messageIds != null) {
                messageRecords = new Vector();
                operations = new Vector();
                try {
                    int lastHit = -1;

                    if (controller != null) {
                        controller.restore(progressForm);
                    } else {
                        EMCL3.display.setCurrent(progressForm);
                    }

                    // The progress text gets the count so far, pendingCount and selectedCount.
                    updateProgress(pendingCount, count, accountLabel, Messages.getString(0, new String[]{String.valueOf(count), String.valueOf(pendingCount), String.valueOf(selectedCount)}));

                    for (int i = 0; i < pendingIds.size() && !Ui.initialized; i++) {
                        String label = (String) pendingIds.elementAt(i);
                        // With retrieveAll set and isPop3 clear this task is in batchMode, which
                        // fetches by label, so lastHit only has to be 0 or more; otherwise the
                        // id's position in messageIds gives the one-based number offset+1 sent to
                        // the server.
                        if (EMCL3.notifier.settings.retrieveAll && !EMCL3.notifier.settings.isPop3) {
                            lastHit++;
                        } else {
                            lastHit = indexOf(messageIds, label);
                        }

                        if (lastHit > -1) {
                            PageRecord chunk = null;
                            if (usePrimary) {
                                PageRecord hold = new PageRecord(true);
                                if (batchMode) {
                                    chunk = primaryProtocol.fetchHeaderFields(hold, label, true);
                                } else {
                                    chunk = primaryProtocol.fetchHeaders(hold, lastHit + 1);
                                }
                            } else {
                                chunk = secondaryProtocol.fetchPart(lastHit + 1);
                            }

                            // The date from the chunk's contact field becomes the row's sort
                            // value.
                            long date = Ui.parseDate(chunk.contact);

                            RecordData data = new RecordData();
                            data.priority = (byte) 1;
                            chunk.compressed = EMCL3.notifier.settings.isPop3;
                            chunk.revision = EMCL3.revision;

                            chunk.fillPreview(data);
                            // Rows whose category contains multipart get flag 64.
                            if (chunk != null && chunk.category != null && chunk.category.indexOf("multipart") > -1) {
                                RecordData.addFlags(data, 64);
                            }

                            data.label = label;
                            data.sortValue = date;
                            messageRecords.addElement(data);
                            operations.addElement(chunk);
                            RecordMenu.addRecordItem(messageList, false, true, data);
                        }

                        count++;
                        updateProgress(pendingCount, count, accountLabel, Messages.getString(0, new String[]{String.valueOf(count), String.valueOf(pendingCount), String.valueOf(selectedCount)}));
                    }

                } catch (Exception e) {
                    // Any failure in the loop ends the listing; the outer catch then replaces its
                    // message with message 128, so run always sees that text.
                    throw new AppException(e.getMessage());
                } finally {
                    createScreen((byte) 8, Messages.getString(144));
                    pendingIds = null;
                    System.gc();
                }
            }
        } catch (Exception e) {
            throw new AppException(Messages.getString(128));
        } finally {
            System.gc();
            statusText = null;

            // The count alert also shows after an error, before run's finally block shows the
            // error itself.
            if (count >= 0) {
                state = 8;
                Alert alert = Ui.createInfoAlert(Messages.getString(143, new String[]{String.valueOf(count)}), 3000);
                EMCL3.display.setCurrent(alert, messageList);
                while (EMCL3.display.getCurrent() != alert) {
                    Ui.sleep(5);
                }
                long start = System.currentTimeMillis();
                while (EMCL3.display.getCurrent() == alert && System.currentTimeMillis() - start < alert.getTimeout()) {
                    Ui.sleep(5);
                }
            }
        }
    }

    /**
     * Folder actions for job 11 on the rows set in selected: 4 deletes, 5 moves from folder value
     * to option, 6 sets flag value (256 or 128). Each handled entry is also removed from, or
     * redrawn in, the open RecordMenu list. Afterwards it shows a 1500 ms summary with the count
     * and rebuilds the page list from the store.
     */
    private void applyToSelected(int action, Vector items, boolean[] selected, int value, int option) {
        Ui.initialized = false;
        EMCL3.display.setCurrent(progressForm);
        int count = 0;
        Vector entries = null;
        List list = null;
        // Ui.entries and the panel's list are kept in step: the same position is removed from
        // both.
        if (EMCL3.currentPanel != null) {
            entries = Ui.entries;
            list = EMCL3.currentPanel.getList();
        }

        String title = null;
        switch (action) {
            case 6:
                if (value == 256) {
                    title = Messages.getString(180);
                } else if (value == 128) {
                    title = Messages.getString(181);
                }
                break;
            case 4:
                title = Messages.getString(16);
                break;
            case 5:
                title = Messages.getString(126, new String[]{PageRecord.describeTypeWithCount(option, false)});
        }

        updateProgress(selectedTotal, 0, title, Messages.getString(163, new String[]{"0", String.valueOf(selectedTotal)}));

        // Stops early on cancel; items is indexed like selected, so both must come from the same
        // list.
        for (int i = 0; i < selected.length && !Ui.initialized; i++) {
            if (selected[i]) {
                RecordData data = (RecordData) items.elementAt(i);
                switch (action) {
                    case 5:
                        try {
                            RecordData.moveEntry(value, option, data);

                            if (EMCL3.currentPanel != null) {
                                int pos = data.indexIn(entries);
                                if (pos != -1) {
                                    entries.removeElementAt(pos);
                                    list.delete(pos);
                                    if (list.size() <= 0) {
                                        EMCL3.currentPanel.clear();
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                            continue;
                        }
                        break;
                    case 4:
                        PageRecord.delete(data, folderId);
                        if (EMCL3.currentPanel != null) {
                            int pos = data.indexIn(entries);
                            if (pos != -1) {
                                entries.removeElementAt(pos);
                                list.delete(pos);
                                if (list.size() <= 0) {
                                    EMCL3.currentPanel.clear();
                                }
                            }
                        }
                        break;
                    // Copy (256) gives priority 0; move (128) gives priority 1 plus flag 131072.
                    // The three flags are cleared first so only the new ones remain.
                    case 6:
                        data.clearFlags(128);
                        data.clearFlags(256);
                        data.clearFlags(131072);
                        data.setFlags(value);
                        int priority = 1;
                        if (value == 256) {
                            priority = 0;
                        } else {
                            data.setFlags(131072);
                        }
                        try {
                            data.priority = (byte) priority;

                            RecordData.saveEntry(data, folderId);

                            if (EMCL3.currentPanel != null) {
                                int pos = data.indexIn(entries);
                                if (pos != -1) {
                                    RecordData existing = (RecordData) entries.elementAt(pos);
                                    existing.priority = (byte) priority;
                                    RecordMenu.replaceRecordItem(list, false, pos, existing);
                                }
                            }
                        } catch (Exception ignore) {
                            continue;
                        }
                        break;
                }

                // Items whose store step threw leave through the continue in their catch, so they
                // are not counted.
                count++;
                updateProgress(selectedTotal, count, title, Messages.getString(163, new String[]{String.valueOf(count), String.valueOf(selectedTotal)}));
            }
        }

        // After deletes or moves the old offset may point past the end; clampOffset brings it back
        // for the rebuilt page.
        pageOffset = RecordData.clampOffset(folderId, pageOffset);

        EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
        String info = null;
        switch (action) {
            case 6:
                if (value == 256) {
                    info = Messages.getString(92, new String[]{String.valueOf(count)});
                } else {
                    info = Messages.getString(133, new String[]{String.valueOf(count)});
                }
                break;
            case 4:
                // Only the delete action calls EMCL3.resetState.
                EMCL3.resetState();
                info = Messages.getString(90, new String[]{String.valueOf(count), String.valueOf(PageRecord.describeTypeWithCount(folderId, false))});
                break;
            case 5:
                info = Messages.getString(91, new String[]{String.valueOf(count), String.valueOf(PageRecord.describeTypeWithCount(option, false))});
        }

        EMCL3.display.setCurrent(progressForm);
        Alert alert = Ui.createConfirmAlert(info, 1500);
        EMCL3.display.setCurrent(alert, progressForm);
        while (EMCL3.display.getCurrent() != alert) {
            Ui.sleep(5);
        }
        long start = System.currentTimeMillis();
        while (EMCL3.display.getCurrent() == alert && System.currentTimeMillis() - start < alert.getTimeout()) {
            Ui.sleep(5);
        }

        // messageList is dropped so screen 11 builds a fresh list and messageRecords from the
        // store after the changes.
        messageList = null;
        EMCL3.display.setCurrent(createScreen((byte) 11, PageRecord.describeTypeWithCount(folderId, false)));
    }

    /**
     * Runs a header-list action over the rows set in selectionFlags. Action 1 calls applyFlags
     * with isDraft true, action 2 downloads through processMessage, and action 3 stores flag kind
     * 1 or 2 on the server and updates the row's flags, priority and icon. ids gives each label's
     * position for the server calls; the finally block removes handled rows (not for action 3),
     * sets statusText and expunges after an ImapClient action 1.
     */
    private void processSelected(int action, String[] ids, int[] idSizes, Vector selected, byte kind) throws Exception {
        int count = 0;
        String title = null;
        Vector sentLabels = null;
        Vector done = new Vector();
        try {
            Ui.initialized = false;
            EMCL3.display.setCurrent(currentScreen());
            switch (action) {
                case 3:
                    if (kind == 1) {
                        title = Messages.getString(180);
                    } else if (kind == 2) {
                        title = Messages.getString(181);
                    }
                    break;
                case 1:
                    title = Messages.getString(20);
                    break;
                case 2:
                    title = accountLabel;
                    sentLabels = new Vector();
                    break;
            }

            count = 0;
            // numSel holds selectedTotal for the progress text.
            int numSel = selectedTotal;

            switch (action) {
                case 1:
                case 3:
                    updateProgress(selectedTotal, count, title, Messages.getString(163, new String[]{String.valueOf(count), String.valueOf(numSel)}));
                    break;
                case 2:
                    updateProgress(selectedTotal, count, title, Messages.getString(171, new String[]{String.valueOf(count), String.valueOf(selectedTotal), String.valueOf(numSel)}));
            }

            for (int i = 0; i < selectionFlags.length && !Ui.initialized; i++) {
                if (selectionFlags[i]) {
                    // The label comes from the row; findByName then gets the first record with
                    // that label, and indexOf its position in ids, or -1 when absent.
                    String label = ((RecordData) messageRecords.elementAt(i)).label;
                    RecordData data = findByName(messageRecords, label);
                    int offset = indexOf(ids, label);

                    switch (action) {
                        case 2:
                            // Each download marks page 1 unloaded and adds one to resultCount.
                            processMessage(label, offset, false);
                            RecordData.markPageUnloaded(1);
                            sentLabels.addElement(label);
                            resultCount++;
                            break;

                        case 1:
                            applyFlags(label, offset, true);
                            break;

                        case 3:
                            // With retrieveAll the server is addressed by label, otherwise by the
                            // one-based position offset+1.
                            if (EMCL3.notifier.settings.retrieveAll) {
                                primaryProtocol.storeFlags(label, kind);
                            } else {
                                primaryProtocol.storeFlagsById(offset + 1, kind);
                            }

                            if (kind == 1) {
                                RecordData.removeFlags(data, 128);
                                RecordData.addFlags(data, 256);
                                data.priority = 0;
                            } else if (kind == 2) {
                                RecordData.removeFlags(data, 256);
                                RecordData.addFlags(data, 128);
                                data.priority = 1;
                            }

                            messageList.set(i, messageList.getString(i), EMCL3.iconFor(data));
                    }
                    // Only a handled row is recorded, so a row whose operation threw stays listed.
                    done.addElement(new Integer(i));

                    count++;

                    switch (action) {
                        case 1:
                        case 3:
                            updateProgress(selectedTotal, count, title, Messages.getString(163, new String[]{String.valueOf(count), String.valueOf(numSel)}));
                            break;

                        case 2:
                            updateProgress(selectedTotal, count, title, Messages.getString(171, new String[]{String.valueOf(count), String.valueOf(selectedTotal), String.valueOf(numSel)}));
                            break;
                    }
                }
            }
        } catch (AppException e) {
            throw new AppException(e.getMessage());
        } finally {
            if (action != 3 && done != null) {
                // Rows go from the highest index down so earlier indexes stay valid: handled rows
                // 1 and 3 are removed as 3, then 1. The list, messageRecords and operations lose
                // the same index each time.
                for (int i = done.size() - 1; i >= 0; i--) {
                    messageList.delete(((Integer) done.elementAt(i)).intValue());
                    messageRecords.removeElementAt(((Integer) done.elementAt(i)).intValue());
                    operations.removeElementAt(((Integer) done.elementAt(i)).intValue());
                }
            }

            System.gc();
            deselectAll(messageList);
            switch (action) {
                case 3:
                    if (kind == 1) {
                        statusText = Messages.getString(92, new String[]{String.valueOf(count)});
                    } else {
                        statusText = Messages.getString(133, new String[]{String.valueOf(count)});
                    }
                    break;
                case 1:
                    statusText = Messages.getString(17, new String[]{String.valueOf(count)});
                    break;

                case 2:
                    statusText = Messages.getString(2, new String[]{String.valueOf(count)});
            }

            // Only the ImapClient has expunge; it runs for action 1 even when the loop stopped
            // early or threw.
            if (!EMCL3.notifier.settings.isPop3 && action == 1) {
                primaryProtocol.expunge();
            }

            // Only action 2 builds sentLabels; they go to settings.saveList with the earlier list
            // and the server ids.
            if (sentLabels != null) {
                EMCL3.notifier.settings.saveList(selected, sentLabels, ids);
            }
        }
    }

    /**
     * Sends stored outgoing entries through SmtpProtocol for job 3: the given record, or every
     * entry read from store page 5, walked from the last one back. Each sent entry is moved from
     * page 5 to page 3 with the current time as its sort value, removed from the open panel list
     * and saved into page 3. A failing entry shows its message for 3000 ms and the loop goes on;
     * the method always ends by throwing an AppException holding the summary, which run shows.
     */
    public void deleteMessages() throws RecordStoreException, AppException, IOException {
        int failCount = 0;
        int totalCount = 1;
        int taskId = 0;
        boolean readAll = false;
        int successCount = 0;
        AppException error = null;
        statusText = null;

        try {
            updateProgress(-1, -1, accountLabel, null);
            Vector vector = null;
            if (record == null) {
                readAll = true;
                vector = new Vector();
                RecordData.readPage(5, vector);
                totalCount = vector.size();
            }
            System.gc();
            statusText = Messages.getString(1, new String[]{String.valueOf(taskId), String.valueOf(totalCount)});
            updateProgress(totalCount, taskId, (String) null, statusText);
            if (controller != null) {
                controller.restore(progressForm);
            } else {
                EMCL3.display.setCurrent(progressForm);
            }

            for (int i = totalCount - 1; i >= 0 && !Ui.initialized; i--) {
                if (readAll) {
                    record = (RecordData) vector.elementAt(i);
                }

                page = PageRecord.open(record, 4, 5);

                if (Ui.initialized) {
                    break;
                }

                try {
                    // An entry with author, keywords and description all empty throws message 168,
                    // which the catch below handles like a send failure.
                    if (page.author.length() <= 0 && page.keywords.length() <= 0 && page.description.length() <= 0) {
                        throw new AppException(Messages.getString(168, new String[]{Messages.getString(103)}));
                    }

                    // One send when author or keywords has text and a separate send, flagged true,
                    // when description has text; one entry can get both.
                    if (page.author.length() > 0 || page.keywords.length() > 0) {
                        SmtpProtocol.sendMessage(EMCL3.notifier.settings, page, record, false);
                    }

                    if (page.description != null && page.description.length() > 0) {
                        SmtpProtocol.sendMessage(EMCL3.notifier.settings, page, record, true);
                    }

                    page.fillPreview(record);
                    record.sortValue = System.currentTimeMillis();
                    RecordData.moveEntry(5, 3, record);
                    if (EMCL3.currentPanel != null) {
                        List list = EMCL3.currentPanel.getList();
                        Vector entries = Ui.entries;
                        int pos = record.indexIn(entries);
                        if (pos >= 0 && pos < entries.size()) {
                            entries.removeElementAt(pos);
                            list.delete(pos);
                        }
                        if (list.size() <= 0) {
                            EMCL3.currentPanel.clear();
                        }
                    }

                    // An exception that is not an AppException skips the catch below and stops the
                    // whole loop through the outer catch.
                    PageRecord.saveTo(page, record, 3, true, false, -1L, false, null);
                    successCount++;
                } catch (AppException e) {
                    // Only failures carrying a message are shown and counted; an AppException
                    // without one is passed over uncounted.
                    if (e.getMessage() != null) {
                        Alert alert = Ui.createInfoAlert(e.getMessage(), 3000);
                        EMCL3.display.setCurrent(alert, progressForm);
                        while (EMCL3.display.getCurrent() != alert) {
                            Ui.sleep(5);
                        }
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < 3000 && EMCL3.display.getCurrent() == alert) {
                            Ui.sleep(5);
                        }

                        failCount++;
                    }
                }

                taskId++;
                statusText = Messages.getString(1, new String[]{String.valueOf(taskId), String.valueOf(totalCount)});
                updateProgress(totalCount, taskId, (String) null, statusText);

                System.gc();
            }
        } catch (Exception e) {
            error = new AppException(e.getMessage());
        } finally {
            statusText = null;
            EMCL3.resetState();
            System.gc();
        }

        if (failCount > 0 && error == null) {
            Alert alert = Ui.createInfoAlert(Messages.getString(129), 3000);
            EMCL3.display.setCurrent(alert, progressForm);

            while (EMCL3.display.getCurrent() != alert) {
                Ui.sleep(5);
            }
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < alert.getTimeout() && EMCL3.display.getCurrent() == alert) {
                Ui.sleep(5);
            }
        }

        // All sent gives a CONFIRMATION result whose errorCode 1500 run uses as the alert timeout;
        // otherwise message 1 reports sent and total, for example 2 and 3.
        if (successCount == totalCount && error == null) {
            error = new AppException(Messages.getString(94, new String[]{String.valueOf(successCount)}), AlertType.CONFIRMATION, 1500);
        } else if (error == null) {
            error = new AppException(Messages.getString(1, new String[]{String.valueOf(successCount), String.valueOf(totalCount)}));
        }

        if (error != null) {
            throw error;
        }
    }

    /**
     * Counts keys not found in delKeys, or all keys when delKeys is null: keys a, b, c with
     * delKeys holding b gives 2. Returns 0 for null keys and throws a plain Exception when the
     * user has cancelled.
     */
    public int countMissing(String[] keys, Vector delKeys) throws Exception {
        int count = 0;

        if (keys != null) {
            for (int i = 0; i < keys.length && !Ui.initialized; i++) {
                if (delKeys == null || !delKeys.contains(keys[i])) {
                    count++;
                }
            }
        }

        if (Ui.initialized) {
            throw new Exception();
        } else {
            return count;
        }
    }

    /**
     * Picks the ids to download: walks messageKeys from the last index down, skips those in
     * excluded and stops at settings.maxMessages. totalSize sums their sizes with any over 56320
     * counted as 5120: sizes 1000, 60000, 2000 with maxMessages 2 pick indexes 2 and 1 for 2000 +
     * 5120 = 7120. Returns null when keys or sizes are null and throws on cancel.
     */
    private Vector selectBatch(String[] messageKeys, Vector excluded, int[] sizes) throws Exception {
        totalSize = 0;
        if (messageKeys != null && sizes != null) {
            Vector vector = new Vector();
            int keys = messageKeys.length;
            int batched = 0;
            for (int i = keys - 1; i >= 0 && batched < EMCL3.notifier.settings.maxMessages && !Ui.initialized; i--) {
                boolean known = excluded != null && excluded.contains(messageKeys[i]);
                if (!known) {
                    int size = sizes[i];
                    if (size > 56320) {
                        size = 5120;
                    }
                    totalSize += size;
                    vector.addElement(messageKeys[i]);
                    batched++;
                }
            }
            System.gc();
            if (Ui.initialized) {
                throw new Exception();
            } else {
                return vector;
            }
        } else {
            return null;
        }
    }

    /**
     * Picks the protocol for the job, checks there is work and settings, builds accountLabel and
     * opens the connection; login follows later in commit. Job 3 needs at least one entry in page
     * 5 or a given record; the other jobs call Ui.verifyChecksum instead.
     */
    public void prepare() throws AppException {

        offlineMode = taskType == 3;
        usePrimary = !offlineMode && !EMCL3.notifier.settings.isPop3;
        batchMode = EMCL3.notifier.settings.retrieveAll && usePrimary;

        if (offlineMode) {
            int count = record != null ? 1 : RecordData.pageCount(5);
            if (count <= 0) {
                throw new AppException(Messages.getString(4));
            }
        } else {
            Ui.verifyChecksum();
        }

        validateInput(false);

        // accountLabel is the receive user cut by Ui.substringBefore at "@", then "@" and the
        // receive host; job 3 uses the send user and host instead, or only the send host without
        // authentication.
        accountLabel = new StringBuffer().append(Ui.substringBefore(EMCL3.notifier.settings.receiveUser, "@")).append("@").append(EMCL3.notifier.settings.receiveHost).toString();

        if (offlineMode) {
            if (EMCL3.notifier.settings.sendAuthRequired) {
                accountLabel = new StringBuffer().append(Ui.substringBefore(EMCL3.notifier.settings.sendUser, "@")).append("@").append(EMCL3.notifier.settings.sendHost).toString();
            } else {
                accountLabel = EMCL3.notifier.settings.sendHost;
            }

            SmtpProtocol.connect(EMCL3.notifier.settings);
        } else if (usePrimary) {
            primaryProtocol = new ImapClient(Ui.buffer);
            primaryProtocol.connect(EMCL3.notifier.settings);
        } else {
            // retrieveAll is turned off in the settings when ConnectionProtocol is used, so a set
            // retrieveAll later implies the ImapClient.
            EMCL3.notifier.settings.retrieveAll = false;
            secondaryProtocol = new ConnectionProtocol(Ui.buffer);
            secondaryProtocol.connect(EMCL3.notifier.settings);
        }

        updateProgress(-1, -1, accountLabel, null);
    }

    /**
     * Second half of the connect, so prepare must run first. For SMTP with authentication but a
     * blank send user, the receive user and password are copied into the send settings before
     * authenticating.
     */
    private void commit() throws AppException, IOException {

        if (offlineMode) {
            if (EMCL3.notifier.settings.sendAuthRequired && EMCL3.notifier.settings.sendUser.trim().length() == 0) {
                EMCL3.notifier.settings.sendUser = EMCL3.notifier.settings.receiveUser;
                EMCL3.notifier.settings.sendPassword = EMCL3.notifier.settings.receivePassword;
            }
            SmtpProtocol.authenticate(EMCL3.notifier.settings);
        } else if (usePrimary) {
            primaryProtocol.login(EMCL3.notifier.settings);
        } else {
            secondaryProtocol.login(EMCL3.notifier.settings);
        }

        updateProgress(-1, -1, accountLabel, null);
    }

    /**
     * Reads every server id and size, then loads the saved list and computes selectedCount,
     * pendingIds and pendingCount. In batch mode sizes are asked for the returned ids and the
     * search count replaces totalCount and selectedCount; otherwise ids and sizes cover positions
     * 0 to the message count.
     */
    public void loadMessageIds() throws Exception, IOException, AppException, RecordStoreException, RecordStoreFullException {
        if (usePrimary) {
            if (batchMode) {
                totalCount = primaryProtocol.getMessageCount();
                messageIds = primaryProtocol.fetchUids(0, totalCount, totalCount);
                if (messageIds != null) {
                    sizes = parseSizes(primaryProtocol.fetchSizes(messageIds));
                } else {
                    sizes = null;
                }

                totalCount = primaryProtocol.getSearchCount();
            } else {
                totalCount = primaryProtocol.getMessageCount();
                messageIds = primaryProtocol.fetchUids(0, totalCount, totalCount);
                sizes = parseSizes(primaryProtocol.fetchSizeRange(0, totalCount));
            }
        } else {
            totalCount = secondaryProtocol.getMessageCount();
            messageIds = secondaryProtocol.fetchRange(0, totalCount, true);
            sizes = parseSizes(secondaryProtocol.fetchRange(0, totalCount, false));
        }

        selectedIds = EMCL3.notifier.settings.loadList();
        if (!batchMode) {
            selectedCount = countMissing(messageIds, selectedIds);
        } else {
            selectedCount = primaryProtocol.getSearchCount();
        }
        pendingIds = selectBatch(messageIds, selectedIds, sizes);
        pendingCount = pendingIds != null ? pendingIds.size() : 0;
    }

    /**
     * Downloads pendingIds one by one from the front, moving each into processedIds, and counts
     * complete versus truncated messages. The finally block picks resultAlert, passes processedIds
     * to settings.saveList and drops the id lists, so a new login is needed before another
     * download.
     */
    public void fetchPendingMessages() throws RecordStoreFullException, RecordStoreException, AppException, IOException {
        int completeCount = 0;
        int truncatedCount = 0;
        int taskId = 0;

        boolean aborted = false;
        try {
            System.gc();
            processedIds = new Vector();
            if (pendingCount >= taskId && pendingCount > 0) {
                statusText = Messages.getString(171, new String[]{String.valueOf(taskId), String.valueOf(pendingCount), String.valueOf(selectedCount)});
                updateProgress(pendingCount, taskId, accountLabel, statusText);
            }

            if (controller != null) {
                controller.restore(progressForm);
            } else {
                EMCL3.display.setCurrent(progressForm);
            }

            while (pendingIds != null && !pendingIds.isEmpty() && !Ui.initialized) {
                String key = (String) pendingIds.firstElement();
                boolean truncated = processMessage(key, indexOf(messageIds, key), false);
                // The id is moved only after processMessage returns, so an id whose fetch threw
                // stays out of processedIds.
                pendingIds.removeElementAt(0);
                processedIds.addElement(key);
                RecordData.markPageUnloaded(1);

                if (truncated) {
                    truncatedCount++;
                } else {
                    completeCount++;
                }

                taskId++;
                statusText = Messages.getString(171, new String[]{String.valueOf(taskId), String.valueOf(pendingCount), String.valueOf(selectedCount)});
                updateProgress(pendingCount, taskId, (String) null, statusText);
            }
        } catch (AppException e) {
            aborted = true;
            throw new AppException(Messages.getString(128));
        } finally {
            // Example: 3 complete and 1 truncated give resultCount 4 and an info alert with 3 and
            // 1; none gives message 147; only complete ones give a 1500 ms confirm alert.
            resultCount = completeCount + truncatedCount;
            if (completeCount + truncatedCount <= 0) {
                resultAlert = Ui.createInfoAlert(Messages.getString(147), 3000);
            } else if (truncatedCount <= 0 && completeCount > 0) {
                resultAlert = Ui.createConfirmAlert(Messages.getString(2, new String[]{String.valueOf(completeCount)}), 1500);
            } else if (truncatedCount >= 0) {
                resultAlert = Ui.createInfoAlert(Messages.getString(89, new String[]{String.valueOf(completeCount), String.valueOf(truncatedCount)}), 3000);
            }
            // An abort that was not a cancel leaves no result alert; run shows the error instead.
            if (aborted && !Ui.initialized) {
                resultAlert = null;
            }
            EMCL3.notifier.settings.saveList(selectedIds, processedIds, messageIds);
            selectedIds = null;
            messageIds = null;
            processedIds = null;
            pendingIds = null;
            System.gc();
        }
    }

    /**
     * Fetches one message and stores it in page 1. A size up to 51200 gets the full body and flag
     * 4; a bigger one gets only its headers, pendingText message 3 and flag 262144, and is
     * reported as truncated. offset must be key's position in messageIds.
     */
    private boolean processMessage(String key, int offset, boolean isDraft) throws RecordStoreException, AppException, IOException {

        PageRecord chunk;

        // large messages only get their headers fetched
        if (sizes[offset] <= 51200) {
            if (usePrimary) {
                if (batchMode) {
                    chunk = primaryProtocol.fetchBody(key, sizes[offset], true);
                } else {
                    chunk = primaryProtocol.fetchBody(String.valueOf(offset + 1), sizes[offset], false);
                }
            } else {
                chunk = secondaryProtocol.fetchPart(offset + 1, sizes[offset]);
            }
        } else if (usePrimary) {
            PageRecord hold = new PageRecord(true);
            if (batchMode) {
                chunk = primaryProtocol.fetchHeaderFields(hold, key, true);
            } else {
                chunk = primaryProtocol.fetchHeaders(hold, offset + 1);
            }
        } else {
            chunk = secondaryProtocol.fetchPart(offset + 1);
        }

        boolean truncated = false;
        RecordData data = new RecordData();
        data.priority = (byte) 1;

        RecordData.addFlags(data, 128);
        RecordData.addFlags(data, 131072);
        RecordData.removeFlags(data, 4);
        chunk.fillPreview(data);
        data.label = key;
        data.sortValue = Ui.parseDate(chunk.contact);
        // Priority 3 for ImapClient messages and 2 for ConnectionProtocol ones replaces the 1 set
        // above.
        data.priority = usePrimary ? (byte) 3 : (byte) 2;

        chunk.compressed = !usePrimary;
        chunk.revision = EMCL3.revision;

        if (sizes[offset] > 51200) {
            chunk.pendingText = Messages.getString(3);
            data.setFlags(262144);
            truncated = true;
        } else {
            RecordData.addFlags(data, 4);
        }

        if (chunk.hasNamedParts && !truncated) {
            RecordData.addFlags(data, 64);
        }

        PageRecord.saveTo(chunk, data, 1, truncated, !usePrimary, -1L, true, null);
        chunk.hasNamedParts = false;

        // The server copy changes only after the local save succeeded; with isDraft false, as both
        // callers pass, truncated messages are left as they are on the server.
        applyFlags(key, offset, isDraft);
        return truncated;
    }

    /**
     * Updates the server copy after a message was stored; messages over 51200 are left alone unless
     * isDraft is set. With
     * keepOnServer or isDraft, IMAP gets flag kind 3 and the other protocol calls expungePart.
     * Otherwise IMAP gets kind 1 and the other protocol does nothing.
     */
    private void applyFlags(String key, int offset, boolean isDraft) throws IOException, AppException {
        // Outside batch mode the server is addressed by offset+1, the one-based position of key in
        // messageIds.
        if (isDraft || !(sizes[offset] > 51200)) {
            if (EMCL3.notifier.settings.keepOnServer || isDraft) {
                if (usePrimary) {
                    if (batchMode) {
                        primaryProtocol.storeFlags(key, (byte) 3);
                    } else {
                        primaryProtocol.storeFlagsById(offset + 1, (byte) 3);
                    }
                } else {
                    secondaryProtocol.expungePart(offset + 1);
                }
            } else {
                if (usePrimary) {
                    if (batchMode) {
                        primaryProtocol.storeFlags(key, (byte) 1);
                    } else {
                        primaryProtocol.storeFlagsById(offset + 1, (byte) 1);
                    }
                }
            }
        }
    }

    /**
     * Two modes. If maxBytes is not -1, it walks ids in order and keeps each id whose counted size
     * leaves the budget above 0; a size over 56320 counts as 5120, for the test and when it is
     * deducted. If maxCount is not -1, it moves the first maxCount ids out of ids into the
     * result. Both -1 gives an empty vector.
     */
    private Vector selectBySize(Vector ids, long maxBytes, int maxCount) {
        // Budget example: maxBytes 10000 with sizes 6000, 5000, 3000 keeps the first (4000 left),
        // skips the second (it would go below 0) and keeps the third (1000 left). Every id must be
        // present in messageIds.
        Vector vector = new Vector();
        int keys = ids.size();

        if (maxBytes != -1L) {
            totalSize = 0;
            long remaining = maxBytes;
            for (int i = 0; i < keys && remaining > 0L; i++) {
                String label = (String) ids.elementAt(i);
                int position = indexOf(messageIds, label);
                int size = sizes[position];
                if (size > 56320) {
                    size = 5120;
                }
                if (remaining - size > 0L) {
                    vector.addElement(label);
                    remaining -= (long) size;
                }
            }
        } else if (maxCount != -1) {
            // ids must hold at least maxCount entries; the moved ids are gone from ids afterwards.
            for (int i = 0; i < maxCount; i++) {
                vector.addElement(ids.firstElement());
                ids.removeElementAt(0);
            }
        }

        return vector;
    }

    private Displayable createScreen(byte screenType, String info) {
        return buildScreen(screenType, info, null, AlertType.INFO);
    }

    /**
     * Builds or reuses the Displayable for screenType, sets state to it, adds that state's
     * commands and sets EMCL3.notifier as listener. Types that leave displayable null (8, 9, 11,
     * 12, 50) get it from currentScreen, which picks it by the new state.
     */
    private Displayable buildScreen(byte screenType, String info, String alertText, AlertType alertType) {
        boolean append = true;
        // Drops any text box and pendingAlert before each build.
        clearTextBox(screenType == 8 || screenType == 52 || screenType == 51);

        Displayable displayable = null;

        switch (screenType) {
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
                // Progress screens: a fresh form with a non-interactive gauge and a status label,
                // which updateProgress writes to.
                progressForm = new Form("\n");
                progressGauge = new Gauge("", false, 1, 1);
                progressGauge.setLayout(16899);
                progressForm.append(progressGauge);
                progressLabel = new StringItem("", "");
                progressLabel.setLayout(16387);
                progressForm.append(progressLabel);
                displayable = progressForm;
                break;
            case 8:
                // The header list is built once as a multiple-choice list and kept; only its
                // commands are reset, so rows added earlier stay.
                if (messageList == null) {
                    messageList = new List(info, 2);
                    messageList.setFitPolicy(1);
                }
                removeCommands(messageList);
                break;

            case 9:
                int offset = 0;
                // Reached from the sort command with exactly one row selected, so the loop finds
                // its index; when that row is 0, offset stays 0, which is still right.
                for (int i = 0; i < selectionFlags.length && offset == 0; i++) {
                    if (selectionFlags[i]) {
                        offset = i;
                    }
                }
                progressForm = ((PageRecord) operations.elementAt(offset)).toForm(null);
                break;

            case 50:
                // Password entry with the PASSWORD constraint and up to 30 characters.
                textBox = new TextBox(info, "", 30, 65536);
                break;
            case 11:
                // A null messageList asks for a new list and a new messageRecords; otherwise the
                // current ones are passed. An AppException leaves the old list in place.
                try {
                    if (messageList == null) {
                        messageRecords = new Vector();
                    }
                    messageList = RecordMenu.createRecordList(info, folderId, pageOffset, 2, messageRecords, messageList == null);
                } catch (AppException ignore) {
                }
                break;

            case 12:
                choiceValues = new byte[3];
                messageList = RecordMenu.createRecordPicker(choiceValues, folderId);
                break;
            case 51:
            case 52:
                pendingAlert = Ui.createAlert(alertText);
                displayable = pendingAlert;
                break;
        }

        // Every build moves the state machine: handleCommand, addCommands and currentScreen all
        // read this value.
        state = screenType;

        if (displayable == null) {
            displayable = currentScreen();
        }
        if (append) {
            addCommands(displayable);
        }
        return displayable;
    }

    /**
     * Order: text box first, then the list in list states 6, 8, 11, 12, 13 and 14, then the
     * progress form, then the main screen.
     */
    public Displayable currentScreen() {
        Displayable displayable;
        if (textBox != null) {
            displayable = textBox;
        } else if (messageList != null && (state == 8 || state == 11 || state == 6 || state == 13 || state == 14 || state == 12)) {
            displayable = (Displayable) messageList;
        } else if (progressForm != null) {
            displayable = progressForm;
        } else {
            displayable = EMCL3.notifier.mainScreen();
        }

        return displayable;
    }

    /**
     * newMax of 0 or less, newVal below 0 or null texts leave that part unchanged, so (-1, -1,
     * label, null) only sets the gauge label. Needs the progress form to have been built.
     */
    public void updateProgress(int newMax, int newVal, String group, String status) {
        if (newMax > 0) {
            progressGauge.setMaxValue(newMax);
        }
        if (newVal > -1) {
            progressGauge.setValue(newVal);
        }
        if (group != null) {
            progressGauge.setLabel(group);
        }
        if (status != null) {
            progressLabel.setText(status);
        }
    }

    /**
     * Commands follow the state just set by buildScreen. Each command object is created once
     * through Ui.ensureCommand and kept in a notifier field, so handleCommand can compare commands
     * by identity.
     */
    private void addCommands(Displayable d) {
        switch (state) {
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
                d.addCommand(EMCL3.notifier.cancelCommand = Ui.ensureCommand(EMCL3.notifier.cancelCommand, Messages.getString(167), Command.BACK, 0));
                break;
            case 8:
                // Action commands go only on a non-empty header list, and close is always added;
                // copy and move are left out when settings.isPop3 is set.
                if (d == messageList && messageList.size() > 0) {
                    d.addCommand(EMCL3.notifier.startCommand = Ui.ensureCommand(EMCL3.notifier.startCommand, Messages.getString(138), Command.ITEM, 1));
                    d.addCommand(EMCL3.notifier.confirmCommand = Ui.ensureCommand(EMCL3.notifier.confirmCommand, Messages.getString(136), Command.ITEM, 2));
                    if (!EMCL3.notifier.settings.isPop3) {
                        d.addCommand(EMCL3.notifier.copyCommand = Ui.ensureCommand(EMCL3.notifier.copyCommand, Messages.getString(139), Command.ITEM, 3));
                        d.addCommand(EMCL3.notifier.moveCommand = Ui.ensureCommand(EMCL3.notifier.moveCommand, Messages.getString(140), Command.ITEM, 4));
                    }
                    d.addCommand(EMCL3.notifier.sortCommand = Ui.ensureCommand(EMCL3.notifier.sortCommand, Messages.getString(152), Command.ITEM, 5));
                    d.addCommand(EMCL3.notifier.selectAllCommand = Ui.ensureCommand(EMCL3.notifier.selectAllCommand, Messages.getString(137), Command.ITEM, 6));
                    d.addCommand(EMCL3.notifier.deselectCommand = Ui.ensureCommand(EMCL3.notifier.deselectCommand, Messages.getString(141), Command.ITEM, 7));
                }

                d.addCommand(EMCL3.notifier.closeCommand = Ui.ensureCommand(EMCL3.notifier.closeCommand, Messages.getString(185), Command.BACK, 0));
                break;
            case 9:
                d.addCommand(EMCL3.notifier.backCommand);
                break;
            case 11:
                if (d == messageList && messageList.size() > 0) {
                    d.addCommand(EMCL3.notifier.saveCommand = Ui.ensureCommand(EMCL3.notifier.saveCommand, Messages.getString(62), Command.ITEM, 1));
                    d.addCommand(EMCL3.notifier.deleteCommand = Ui.ensureCommand(EMCL3.notifier.deleteCommand, Messages.getString(64), Command.ITEM, 2));
                    d.addCommand(EMCL3.notifier.copyCommand = Ui.ensureCommand(EMCL3.notifier.copyCommand, Messages.getString(66), Command.ITEM, 3));
                    d.addCommand(EMCL3.notifier.moveCommand = Ui.ensureCommand(EMCL3.notifier.moveCommand, Messages.getString(67), Command.ITEM, 4));
                    d.addCommand(EMCL3.notifier.selectAllCommand = Ui.ensureCommand(EMCL3.notifier.selectAllCommand, Messages.getString(63), Command.ITEM, 5));
                    d.addCommand(EMCL3.notifier.deselectCommand = Ui.ensureCommand(EMCL3.notifier.deselectCommand, Messages.getString(68), Command.ITEM, 6));
                    // Adds the paging commands for this folder's page count and offset.
                    RecordMenu.addRecordCommands(d, true, 6, RecordData.pageCount(folderId), pageOffset);
                }
                d.addCommand(EMCL3.notifier.backCommand);
                break;
            case 12:
                ((List) d).setSelectCommand(EMCL3.notifier.selectCommand = Ui.ensureCommand(EMCL3.notifier.selectCommand, Messages.getString(191), Command.OK, 0));
                break;
            case 50:
                d.addCommand(EMCL3.notifier.okCommand = Ui.ensureCommand(EMCL3.notifier.okCommand, Messages.getString(150), Command.OK, 0));
                d.addCommand(EMCL3.notifier.backCommand);
                break;
            case 51:
                d.addCommand(EMCL3.notifier.retryCommand = Ui.ensureCommand(EMCL3.notifier.retryCommand, Messages.getString(199), Command.OK, 0));
                d.addCommand(EMCL3.notifier.skipCommand = Ui.ensureCommand(EMCL3.notifier.skipCommand, Messages.getString(146), Command.BACK, 1));
                break;
            case 52:
                d.addCommand(EMCL3.notifier.okCommand = Ui.ensureCommand(EMCL3.notifier.okCommand, Messages.getString(150), Command.OK, 0));
                d.addCommand(EMCL3.notifier.acceptCommand = Ui.ensureCommand(EMCL3.notifier.acceptCommand, Messages.getString(155), Command.BACK, 1));
                break;
        }

        d.setCommandListener(EMCL3.notifier);
    }

    /**
     * Ends the job. When Ui.closing is set, or Ui.probeConnection sets it, screen 51 offers retry
     * or skip first; otherwise the protocol and socket streams are closed, Ui.disconnect runs and
     * the main screen returns.
     */
    private void goBack() {
        if (!Ui.closing) {
            Ui.closing = Ui.probeConnection(Ui.socket, Ui.socketIn, Ui.socketOut, taskType);
        }

        // An alert on show is replaced by the screen under it before screen 51 goes up.
        if (Ui.closing) {
            if (EMCL3.display.getCurrent() instanceof Alert) {
                pendingAlert = null;
                Displayable display = currentScreen();
                EMCL3.display.setCurrent(display);
                while (EMCL3.display.getCurrent() != display) {
                    Ui.sleep(5);
                }
            }
            EMCL3.display.setCurrent(createInfoScreen());
        } else {
            releaseProtocols();
            closeStores();
            Ui.disconnect();
            EMCL3.currentTask = null;
            EMCL3.display.setCurrent(EMCL3.notifier.mainScreen());
        }
    }

    private Displayable createInfoScreen() {
        return buildScreen((byte) 51, "\n", Messages.getString(166), AlertType.INFO);
    }

    /**
     * With all set, drops every list, id vector, screen and the controller and detaches listeners
     * from the list and form; with false only the text box and pendingAlert go.
     */
    private void clearState(boolean all) {
        clearTextBox(all);

        if (all) {
            statusText = null;
            record = null;
            page = null;
            choiceValues = null;
            accountLabel = null;
            sizes = null;
            messageIds = null;
            selectedIds = null;
            pendingIds = null;
            processedIds = null;
            operations = null;
            messageRecords = null;
            selectionFlags = null;
            resultAlert = null;

            if (messageList != null) {
                messageList.setCommandListener(null);
            }

            messageList = null;
            controller = null;
            if (progressForm != null) {
                progressForm.setCommandListener(null);
                progressGauge = null;
                progressLabel = null;
                progressForm = null;
            }
        }
    }

    /**
     * Detaches and drops the text box and also drops pendingAlert.
     */
    private void clearTextBox(boolean all) {
        if (textBox != null) {
            textBox.setCommandListener(null);
        }

        textBox = null;
        pendingAlert = null;
        System.gc();
    }

    /**
     * Closes whichever protocol prepare chose: SMTP through its static disconnect, the others
     * through close(true) and dropping the reference.
     */
    private void releaseProtocols() {
        if (offlineMode) {
            SmtpProtocol.disconnect();
        } else if (usePrimary && primaryProtocol != null) {
            primaryProtocol.close(true);
            primaryProtocol = null;
        } else if (secondaryProtocol != null) {
            secondaryProtocol.close(true);
            secondaryProtocol = null;
        }
    }

    /**
     * Closes Ui.socketIn and Ui.socketOut, ignoring errors and null streams, and clears both
     * fields in every case.
     */
    private void closeStores() {
        try {
            Ui.socketIn.close();
        } catch (Exception ignoreExc) {
        } finally {
            Ui.socketIn = null;
        }
        try {
            Ui.socketOut.close();
        } catch (Exception ignoreExc) {
        } finally {
            Ui.socketOut = null;
        }
    }

    /**
     * Fills flags with the list's selection and returns how many rows are set; 0 without a list or
     * rows.
     */
    private int getSelectedCount(boolean[] flags) {
        int count = 0;
        if (messageList != null && flags != null && messageList.size() > 0) {
            count = messageList.getSelectedFlags(flags);
        }
        return count;
    }

    /**
     * Position of the first equal entry, skipping null entries, or -1.
     */
    private int indexOf(String[] keys, String label) {
        int offset = -1;
        for (int i = 0; i < keys.length && offset == -1; i++) {
            if (keys[i] != null && keys[i].equals(label)) {
                offset = i;
            }
        }
        return offset;
    }

    /**
     * First record whose label equals refName, or null when none does.
     */
    private RecordData findByName(Vector vector, String refName) {
        RecordData found = null;
        for (int i = 0; i < vector.size() && found == null; i++) {
            RecordData data = (RecordData) vector.elementAt(i);
            if (data.label.equals(refName)) {
                found = data;
            }
        }
        return found;
    }

    /**
     * Parses each size; text that is not a number becomes -1, which processMessage treats as small
     * enough for a full fetch.
     */
    private int[] parseSizes(String[] str) {
        if (str == null) {
            return null;
        }
        int len = str.length;
        int[] pences = new int[len];
        for (int i = 0; i < len; i++) {
            try {
                pences[i] = Integer.parseInt(str[i]);
            } catch (NumberFormatException nfe) {
                pences[i] = -1;
            }
        }
        return pences;
    }

    /**
     * Marks every row of the list selected.
     */
    private void selectAll(List list) {
        boolean[] all = new boolean[list.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = true;
        }

        list.setSelectedFlags(all);
    }

    /**
     * A new all-false array clears every selection.
     */
    private void deselectAll(List list) {
        list.setSelectedFlags(new boolean[list.size()]);
    }

    /**
     * Removes the header-list commands before addCommands adds them again, so an emptied list
     * keeps only close.
     */
    private void removeCommands(Displayable d) {
        if (EMCL3.notifier.startCommand != null) {
            d.removeCommand(EMCL3.notifier.startCommand);
        }
        if (EMCL3.notifier.confirmCommand != null) {
            d.removeCommand(EMCL3.notifier.confirmCommand);
        }
        if (EMCL3.notifier.copyCommand != null) {
            d.removeCommand(EMCL3.notifier.copyCommand);
        }
        if (EMCL3.notifier.moveCommand != null) {
            d.removeCommand(EMCL3.notifier.moveCommand);
        }
        if (EMCL3.notifier.sortCommand != null) {
            d.removeCommand(EMCL3.notifier.sortCommand);
        }
        if (EMCL3.notifier.selectAllCommand != null) {
            d.removeCommand(EMCL3.notifier.selectAllCommand);
        }
        if (EMCL3.notifier.deselectCommand != null) {
            d.removeCommand(EMCL3.notifier.deselectCommand);
        }
        if (EMCL3.notifier.closeCommand != null) {
            d.removeCommand(EMCL3.notifier.closeCommand);
        }
    }
}
