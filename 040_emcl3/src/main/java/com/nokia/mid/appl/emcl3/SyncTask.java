/*
 * Runs one mail job as a small state machine on a background thread: receiving from an IMAP or POP
 * server, listing server messages for the user to pick, sending queued records through
 * SmtpProtocol, or deleting, moving and flagging records in a local folder. The byte mode picks
 * both the screen createScreen builds and the branch run takes, while kind keeps the job type.
 * execute, run and handleCommand hand control back and forth by setting mode and starting a new
 * Thread on this same object. run opens the session, logs in, loads the list and trims the batch,
 * then a second run fetches, and each run's finally block picks the next screen or chains another
 * run. The shared flag MimeUtil.active is cleared when work starts and set by the stop command,
 * and the fetch, send, flag and folder loops poll it to end early. finishAndReturn probes the
 * connection and either offers the close dialog or tears the session down, and reset drops all
 * held state once handleCommand reports the task done.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.appl.emcl3.protocol.ImapSession;
import com.nokia.mid.appl.emcl3.protocol.Pop3Client;
import com.nokia.mid.appl.emcl3.protocol.SmtpProtocol;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class SyncTask implements Runnable
{
    /**
     * Current state. createScreen overwrites it with the id of every screen it builds, so code
     * that needs another state afterwards, such as 125 or 127, must assign it after that call. 5,
     * 6, 7, 10, 13, 14 and 15 pick a worker step in run; 8, 9, 11 and 12 are list or detail
     * screens; 50 to 52 are prompts; 125 to 127 are run phases.
     */
    private byte mode;
    /**
     * Job type set by the constructor; run copies it back into mode after login, and the kind 4
     * branch of run's finally block changes it to 3 so the same object goes on with a send run.
     */
    private byte kind;
    /**
     * Result or progress line: processSelected leaves a summary here that run's finally block
     * shows over the list for kind 2, and deleteMessages writes its progress text here.
     */
    private String statusText;
    /**
     * Record being built or sent. A null value at the start of deleteMessages means every record
     * of group 5 is sent; a non-null one means only that record.
     */
    private StoredRecord currentEntry;
    /**
     * Message content from openItem or StoredPage.load; screen 9 builds its form from it and then
     * drops it.
     */
    private StoredPage currentItem;
    public Form mainForm;
    public Gauge progressGauge;
    public StringItem statusItem;
    public List itemList;
    public TextBox inputBox;
    public Alert alert;
    /**
     * -1 for server and send jobs, otherwise the local group shown in mode 11. The confirm branch
     * of handleCommand uses it to tell a folder delete (mode 6) from a server delete (mode 5).
     */
    private int folderIndex;
    /**
     * Index of the first folder row on the current page; paging moves it by 50 and never below
     * zero, and applyAction clamps it to the group after deletes or moves.
     */
    private int offset;
    /**
     * Filled by RecordListScreen.createChoiceList and indexed by the selected row in mode 12 to
     * get the target group of a move.
     */
    private byte[] choices;
    private int selectedOption;
    /**
     * Flag value applied to local records in mode 14: 256 marks read and 128 unread.
     */
    private int flags;
    private ImapSession imapSession;
    private Pop3Client popSession;
    /**
     * Session choice made in openSession: isOffline for kind 3, which goes through the static
     * SmtpProtocol; isRemote for an ImapSession; neither means a Pop3Client. useBatch means the
     * IMAP calls address messages by id string instead of by sequence number.
     */
    private boolean isOffline;
    private boolean isRemote;
    private boolean useBatch;
    private String folderPath;
    /**
     * Message sizes parallel to uids, -1 where the server value would not parse. fetchOne compares
     * them with MimeUtil.maxBufferSize - 5120 to choose a whole or a header-only fetch.
     */
    private int sizes[] = null;
    /**
     * Server message count, replaced by the search count when useBatch is on; it only appears in
     * progress text.
     */
    private int total = 0;
    private int count = 0;
    /**
     * Batch size fixed before fetching starts; it stays the gauge maximum while pendingIds
     * shrinks.
     */
    private int pendingCount = 0;
    /**
     * Messages stored by the last fetch; a positive value makes the close dialog rebuild the sub
     * screen.
     */
    private int doneCount = 0;
    /**
     * Server ids in server order; position i corresponds to message number i + 1 in the
     * sequence-number calls.
     */
    private String uids[] = null;
    /**
     * Ids returned by settings.getSelectedIds; selectBatch and countNew skip them, and
     * saveProcessed receives them back together with the ids handled in this run.
     */
    private Vector selectedIds = null;
    /**
     * Ids still to fetch in this batch; the fetch loops take element 0 and then remove it, so the
     * vector shrinks as work proceeds.
     */
    private Vector pendingIds = null;
    private Vector processedIds = null;
    /**
     * Estimated bytes of the batch, summed by selectBatch and compared with MimeUtil.totalSize in
     * run.
     */
    private int bytesCount = 0;
    /**
     * Set when run catches a failure other than a LimitException or a record store error; while
     * set, the close dialog does not show pendingAlert.
     */
    private boolean hadError = false;
    /**
     * True when the caught LimitException carries code 1. It sends run's finally block back to the
     * password prompt and makes finishAndReturn probe the connection.
     */
    public boolean reported = false;
    /**
     * Set once a password has been typed so the next openSession skips checkRequired(false);
     * openSession clears it again.
     */
    private boolean refreshPending = false;
    /**
     * One StoredRecord per row of itemList, in the same order; processSelected and applyAction
     * index it with the selection array.
     */
    private Vector entries;
    /**
     * Server flag request for mode 7: 1 marks read and 2 unread, passed straight to the
     * ImapSession flag calls.
     */
    private byte flagOp;
    private int itemCount;
    /**
     * Snapshot of the list selection taken by getSelectedCount; its length equals the list size at
     * that moment.
     */
    private boolean selected[] = null;
    /**
     * True when run has just shown the password prompt; the finally block and the command handlers
     * then leave the screen alone instead of calling finishAndReturn.
     */
    private boolean cancelled;
    /**
     * Result alert of processPending, held until the kind 4 send run starts or until the close
     * dialog returns to the main screen.
     */
    private Alert pendingAlert = null;

    /**
     * Folder job: folderIndex names the local group, and execute shows the folder list only when
     * the kind is 11.
     */
    public SyncTask(byte kind, int folderIndex)
    {
        this(kind);
        this.folderIndex = folderIndex;
        offset = 0;
    }

    public SyncTask(byte kind)
    {
        this(kind, null);
    }

    /**
     * Shared constructor. folderIndex -1 marks a server or send job, and entry, when given, is the
     * single record for deleteMessages. Clearing MimeUtil.active undoes a stop left over from an
     * earlier job.
     */
    public SyncTask(byte kind, StoredRecord entry)
    {
        folderIndex = -1;
        currentEntry = entry;
        this.kind = kind;
        mode = kind;
        MimeUtil.active = false;
        statusText = null;
    }

    /**
     * Shows the first screen for the job. Kinds 1 to 4 get the progress form and then run on a new
     * thread in phase 127; kind 11 only shows the folder list and waits for commands.
     */
    public void execute()
    {
        switch (mode)
        {
        case 1:
        case 2:
        case 3:
        case 4:
            showScreen(mode, "\n");
            break;

        case 11:
            // Saves the sub screen's scroll offset so Back in mode 11 can restore it.
            offset = RecordListScreen.scrollOffset;
            Displayable displayable = showScreen(mode, StoredPage.getTypeLabelWithCount(folderIndex, false));
            EMCL3.instance.screenManager.show(null, displayable);
            break;
        }
        if (mode != 11)
        {
            mode = 127;
            (new Thread(this)).start();
        }
    }

    public int getKind()
    {
        return kind;
    }

    /**
     * Worker entry point, started anew for each phase. The switch runs the step for the current
     * mode, phases 126 and 127 go on to the shared login and list-loading block, the catch turns
     * any failure into at most one LimitException, and the finally block picks the next screen or
     * starts the next phase.
     */
    public void run()
    {
        // Per-run state is cleared so a result or a stop from an earlier phase does not leak into
        // this one.
        MimeUtil.active = false;
        hadError = false;
        LimitException error = null;
        statusText = null;
        reported = false;
        try
        {
            boolean connect = false;
            switch (mode)
            {
            case 5:
                processSelected(1, uids, null, null, (byte)1);
                break;

            case 6:
                applyAction(4, entries, selected, -1, -1);
                break;

            case 7:
                processSelected(3, uids, null, null, flagOp);
                break;

            case 10:
                processSelected(2, uids, sizes, selectedIds, flagOp);
                break;

            case 13:
                applyAction(5, entries, selected, folderIndex, selectedOption);
                break;

            case 14:
                applyAction(6, entries, selected, flags, -1);
                break;

            case 15:
                processSelected(7, uids, null, null, (byte)0);
                break;

            // Second phase, entered once the trimmed batch is accepted. clearForm leaves a single
            // blank item in mainForm, so fewer than two items means the progress form must be
            // rebuilt before fetching.
            case 125:
                mode = kind;
                if (mainForm.size() < 2)
                    mainForm = (Form)showScreen(mode, null);
                if (mode == 2)
                    fetchMessages();
                else
                if (mode == 1 || mode == 4)
                    processPending();
                break;

            // The session is already open and the password has just been typed, so only login and
            // list loading remain.
            case 126:
                connect = true;
                break;

            case 127:
                cancelled = false;
                openSession();
                // checkRequired(true) is true when the password for this kind is empty; showScreen
                // then builds the password box and sets mode to 50, which makes the finally block
                // show nothing else.
                cancelled = checkRequired(true);
                if (cancelled)
                    EMCL3.instance.screenManager.show(null, showScreen((byte)50, Strings.get(173, new String[] {
                        folderPath
                    })));
                else
                    connect = true;
                break;
            }
            if (connect)
            {
                cancelled = false;
                reported = false;
                // Logs in on the session opened in phase 127; mode goes back to kind so the
                // branches below and the finally block see the job type.
                commitChanges();
                mode = kind;
                if (mode == 2 || mode == 1 || mode == 4)
                {
                    loadList();
                    if (mode == 1 || mode == 4)
                    {
                        // i is the number of records already stored over all groups, so
                        // StoredRecord.slotsPerBlock - i is the room left for new ones.
                        int i = 0;
                        for (int l = 0; l < StoredRecord.groupCounts.length; l++)
                            i += StoredRecord.groupCounts[l];

                        // set when the batch exceeds the size limit and cannot be trimmed
                        boolean overLimit = false;
                        // Size trim: when the estimate is over MimeUtil.totalSize, takeItems keeps
                        // the ids that fit that budget and a confirmation alert reports how many.
                        if (bytesCount > MimeUtil.totalSize)
                        {
                            Vector vector = takeItems(pendingIds, MimeUtil.totalSize, -1);
                            if (kind == 8)
                            {
                                error = new LimitException(Strings.get(58, new String[] {
                                    String.valueOf(vector.size())
                                }));
                                System.gc();
                                overLimit = true;
                            } else
                            {
                                // The old vector is dropped and collected before the trimmed one
                                // takes its place.
                                pendingIds = null;
                                System.gc();
                                pendingIds = vector;
                                pendingCount = pendingIds.size();
                                // createScreen sets mode to 52 here; the slot check below sets it
                                // to 125 again so the finally block shows this alert.
                                alert = (Alert)createScreen((byte)52, "\n", Strings.get(179, new String[] {
                                    String.valueOf(pendingIds.size())
                                }), AlertType.CONFIRMATION);
                            }
                        }
                        if (!overLimit)
                        {
                            // Count trim. Example: slotsPerBlock 100, 90 stored records and 15
                            // pending ids make takeItems move the first 10 ids into a new vector,
                            // and the alert names the stored count and the new batch size.
                            if (pendingCount > StoredRecord.slotsPerBlock - i)
                            {
                                Vector vector1 = takeItems(pendingIds, -1L, StoredRecord.slotsPerBlock - i);
                                if (kind == 8)
                                {
                                    error = new LimitException(Strings.get(160, new String[] {
                                        String.valueOf(vector1.size())
                                    }));
                                    System.gc();
                                } else
                                {
                                    pendingIds = null;
                                    System.gc();
                                    pendingIds = vector1;
                                    alert = (Alert)createScreen((byte)52, "\n", Strings.get(207, new String[] {
                                        String.valueOf(i), String.valueOf(pendingIds.size())
                                    }), AlertType.CONFIRMATION);
                                    pendingCount = pendingIds != null ? pendingIds.size() : 0;
                                    // Must follow createScreen, which left mode at 52; 125 makes
                                    // the finally block show the alert and lets the OK command
                                    // resume in phase 125.
                                    mode = 125;
                                }
                            } else
                            {
                                pendingCount = pendingIds != null ? pendingIds.size() : 0;
                                // Nothing more to trim: with mode 125 the finally block starts the
                                // fetch phase at once, or first shows the size alert if one was
                                // built above.
                                mode = 125;
                            }
                        }
                    } else
                    {
                        pendingCount = pendingIds != null ? pendingIds.size() : 0;
                        mode = 125;
                    }
                } else
                if (mode == 3)
                    deleteMessages();
            }
        }
        catch (Exception exception)
        {
            // Every failure maps to at most one LimitException in error; a null error means no
            // alert.
            error = null;
            if (!(exception instanceof RecordStoreFullException) && !(exception instanceof InvalidRecordIDException))
            {
                if (exception instanceof CertificateException)
                {
                    // Different certificate reason codes select different messages; each reason
                    // not tested here gets Strings.get(7).
                    int reason = ((CertificateException)exception).getReason();
                    if (reason == 0 || reason == 14)
                        error = new LimitException(Strings.get(8));
                    else
                    if (reason == 3)
                        error = new LimitException(Strings.get(6));
                    else
                        error = new LimitException(Strings.get(7));
                } else
                if (exception instanceof LimitException)
                {
                    if (exception.getMessage() != null)
                    {
                        error = (LimitException)exception;
                        // A listing job swaps the generic failure message for its own.
                        if (error.getMessage().equals(Strings.get(137)) && kind == 2)
                            error = new LimitException(Strings.get(17));
                        // After the stop command (MimeUtil.active) the message is dropped, except
                        // in mode 3, where the send summary from deleteMessages is still shown.
                        if (MimeUtil.active && mode != 3)
                            error = null;
                    }
                    // Code 1 sends the finally block of a failed open or login back to the
                    // password prompt.
                    reported = ((LimitException)exception).code == 1;
                } else
                {
                    // A stream failure clears connecting, so finishAndReturn probes the session
                    // instead of assuming it is still up.
                    if (exception instanceof IOException)
                        MimeUtil.connecting = false;
                    hadError = true;
                    if (kind == 3)
                        error = new LimitException(Strings.get(138));
                    else
                    if (kind == 2)
                        error = new LimitException(Strings.get(17));
                    else
                        error = new LimitException(Strings.get(137));
                    // When the user had stopped the job no alert is shown, and connecting is set
                    // to true, which makes finishAndReturn go straight to the close dialog unless
                    // cancelled or reported forces a new probe.
                    if (MimeUtil.active)
                    {
                        error = null;
                        MimeUtil.connecting = true;
                    }
                }
            } else
            {
                // Record store full or a bad record id: a short info alert instead of the
                // connection messages.
                error = new LimitException(Strings.get(141), AlertType.INFO, 3000);
            }
        }
        finally
        {
            // Mode 9 shows the opened message form, which clearForm would empty.
            if (mode != 9)
                clearForm();
            // Mode 50 means the password box is on screen waiting for OK or Back, so nothing else
            // is shown.
            if (mode != 50)
            {
                if (mode != 127 && mode != 126)
                {
                    // Batch ready: without a trim alert the fetch phase starts at once on a new
                    // thread; with one, the dialog's OK command starts it.
                    if (mode == 125)
                    {
                        if (alert == null)
                            (new Thread(this)).start();
                        else
                            EMCL3.instance.screenManager.showDialog(alert);
                    } else
                    if (kind == 2)
                    {
                        if (mode != 9)
                        {
                            if (error != null)
                            {
                                Alert errorAlert = MimeUtil.createInfoAlert(error.getMessage(), 3000);
                                EMCL3.instance.screenManager.showAlert(errorAlert);
                                finishAndReturn();
                            } else
                            if (!cancelled)
                            {
                                if (statusText != null)
                                {
                                    // showScreen(8) reuses the existing list, so rows removed by
                                    // processSelected stay removed.
                                    itemList = (List)showScreen((byte)8, Strings.get(153));
                                    Alert doneAlert = MimeUtil.createConfirmAlert(statusText, 1500);
                                    EMCL3.instance.screenManager.show(doneAlert, itemList);
                                } else
                                {
                                    EMCL3.instance.screenManager.show(null, itemList);
                                }
                            }
                            mode = 8;
                        }
                    } else
                    if (kind == 4)
                    {
                        // When processPending left a result alert, the same object switches to
                        // kind 3, shows that alert and starts a send run in phase 127 on a fresh
                        // progress form.
                        if (pendingAlert != null)
                        {
                            // after sending, continue with the outbox
                            mode = 3;
                            kind = 3;
                            EMCL3.instance.screenManager.showAlert(pendingAlert);
                            pendingAlert = null;
                            // showScreen(3) sets mode to 3, so phase 127 must be assigned after
                            // it.
                            mainForm = (Form)showScreen(mode, "\n");
                            mode = 127;
                            (new Thread(this)).start();
                        } else
                        {
                            if (error != null)
                            {
                                Alert errorAlert = MimeUtil.createInfoAlert(error.getMessage(), 3000);
                                EMCL3.instance.screenManager.showAlert(errorAlert);
                            }
                            if (!cancelled)
                                finishAndReturn();
                        }
                    } else
                    if (kind == 1 || kind == 3 || kind != 11)
                    {
                        if (error != null)
                        {
                            Alert errorAlert;
                            if (error.alertType != null && error.alertType == AlertType.CONFIRMATION)
                                errorAlert = MimeUtil.createConfirmAlert(error.getMessage(), error.timeout);
                            else
                                errorAlert = MimeUtil.createInfoAlert(error.getMessage(), 3000);
                            EMCL3.instance.screenManager.showAlert(errorAlert);
                        }
                        // A sub screen in mode 3 is replaced by a new RecordListScreen(3, false),
                        // so it is rebuilt from the stored records after this run.
                        if (EMCL3.currentSubScreen != null && EMCL3.currentSubScreen.mode == 3)
                            EMCL3.currentSubScreen = new RecordListScreen(3, false);
                        if (!cancelled)
                            finishAndReturn();
                    }
                } else
                {
                    // Failure while opening or logging in (mode still 127 or 126). With code 1 the
                    // password box comes back under the error alert; otherwise the alert is shown
                    // and the session is wound down.
                    Alert errorAlert = null;
                    if (error != null)
                        errorAlert = MimeUtil.createInfoAlert(error.getMessage(), 3000);
                    if (reported)
                        EMCL3.instance.screenManager.show(errorAlert, showScreen((byte)50, Strings.get(173, new String[] {
                            folderPath
                        })));
                    else
                    if (!cancelled)
                    {
                        EMCL3.instance.screenManager.showAlert(errorAlert);
                        finishAndReturn();
                    }
                }
            }
        }
    }

    /**
     * With flag true, only reports whether the password this kind needs is empty and never throws.
     * With flag false, checks the host and user fields through ConnectionParams.requireFields and
     * throws a LimitException when one is blank, so that path can only return false.
     */
    private boolean checkRequired(boolean flag)
        throws LimitException
    {
        boolean flag1 = false;
        if (flag)
        {
            switch (kind)
            {
            case 1:
            case 2:
            case 4:
                flag1 = EMCL3.instance.settings.sendPassword.length() == 0;
                break;

            case 3:
                // Kind 3 asks for the receive password only when settings.separateReceive is set.
                flag1 = EMCL3.instance.settings.separateReceive && EMCL3.instance.settings.receivePassword.length() == 0;
                break;
            }
        } else
        {
            switch (kind)
            {
            case 1:
            case 2:
            case 4:
                ConnectionParams.requireFields(EMCL3.instance.settings, ConnectionParams.SEND_FIELDS);
                flag1 = EMCL3.instance.settings.smtpHost.length() == 0 || EMCL3.instance.settings.smtpUser.length() == 0;
                break;

            case 3:
                ConnectionParams.requireFields(EMCL3.instance.settings, ConnectionParams.RECEIVE_FIELDS);
                flag1 = EMCL3.instance.settings.popHost.length() == 0 || EMCL3.instance.settings.popUser.length() == 0 || EMCL3.instance.settings.separateReceive && EMCL3.instance.settings.mailUser.length() == 0;
                break;
            }
            if (flag1)
                throw new LimitException(Strings.get(136), AlertType.INFO, 3000);
        }
        return flag1;
    }

    /**
     * Handles commands while this task owns the screen. Most branches show the next screen and
     * start a worker thread in the mode that createScreen just set. The return value is true only
     * when the task has ended, and then reset(true) drops all held state.
     */
    public boolean handleCommand(Command command, Displayable displayable)
    {
        boolean flag = false;
        // Stop is handled before the mode switch: it sets MimeUtil.active, which the worker loops
        // poll, and unless this is a folder job shows a progress alert while the loop winds down.
        // A second stop does nothing.
        if (command == EMCL3.instance.stopCommand)
        {
            if (!MimeUtil.active)
            {
                if (kind != 11)
                {
                    Alert alert1 = MimeUtil.createProgressAlert(Strings.get(49), 30000);
                    EMCL3.instance.screenManager.show(null, alert1);
                }
                MimeUtil.active = true;
            }
            return flag;
        }
        switch (mode)
        {
        case 2:
        case 5:
        case 7:
            if (command == EMCL3.instance.stopCommand)
                MimeUtil.active = true;
            break;

        // Server list: helpCommand selects every row, continueCommand clears the selection and
        // finishCommand winds the job down; the other commands need at least one selected row.
        case 8:
            if (command == EMCL3.instance.helpCommand)
            {
                selectAll(itemList);
                break;
            }
            if (command == EMCL3.instance.continueCommand)
            {
                deselectAll(itemList);
                break;
            }
            if (command == EMCL3.instance.finishCommand)
            {
                finishAndReturn();
                break;
            }
            // Selection snapshot; processSelected later reads this array and entries with the same
            // row indexes.
            selected = new boolean[itemList.size()];
            itemCount = getSelectedCount(selected);
            if (itemCount <= 0)
            {
                Alert alert2 = MimeUtil.createInfoAlert(Strings.get(78), 3000);
                EMCL3.instance.screenManager.show(alert2, itemList);
                break;
            }
            // Server delete asks first; OK in the 52 dialog shows the mode 5 form and runs
            // processSelected(1).
            if (command == EMCL3.instance.deleteFromServerCommand)
            {
                selected = new boolean[itemList.size()];
                itemCount = getSelectedCount(selected);
                EMCL3.instance.screenManager.showDialog((Alert)createScreen((byte)52, "", Strings.get(26, new String[] {
                    String.valueOf(itemCount)
                }), AlertType.CONFIRMATION));
                break;
            }
            // Full fetch of the selected rows: mode 10 runs processSelected(2), which stores each
            // message and removes its row.
            if (command == EMCL3.instance.fetchCommand)
            {
                selected = new boolean[itemList.size()];
                itemCount = getSelectedCount(selected);
                EMCL3.instance.screenManager.show(null, showScreen((byte)10, ""));
                (new Thread(this)).start();
                break;
            }
            // Server flag change in mode 7 through ImapSession; these commands are only added when
            // settings.localMode is off.
            if (command == EMCL3.instance.markReadCommand)
            {
                selected = new boolean[itemList.size()];
                itemCount = getSelectedCount(selected);
                flagOp = 1;
                EMCL3.instance.screenManager.show(null, showScreen((byte)7, ""));
                (new Thread(this)).start();
                break;
            }
            if (command == EMCL3.instance.markUnreadCommand)
            {
                selected = new boolean[itemList.size()];
                itemCount = getSelectedCount(selected);
                flagOp = 2;
                EMCL3.instance.screenManager.show(null, showScreen((byte)7, ""));
                (new Thread(this)).start();
                break;
            }
            // Open is allowed for exactly one selected row, since zero rows were rejected above;
            // mode 15 runs processSelected(7), which ends on the detail screen.
            if (command == EMCL3.instance.openCommand)
            {
                if (itemCount <= 1)
                {
                    selected = new boolean[itemList.size()];
                    itemCount = getSelectedCount(selected);
                    EMCL3.instance.screenManager.setStatus(Strings.get(165));
                    mode = 15;
                    (new Thread(this)).start();
                } else
                {
                    Alert alert3 = MimeUtil.createInfoAlert(Strings.get(79), 3000);
                    EMCL3.instance.screenManager.show(alert3, itemList);
                }
                break;
            }
            break;

        case 9:
            if (command == EMCL3.instance.backCommand)
                EMCL3.instance.screenManager.show(null, showScreen((byte)8, Strings.get(153)));
            break;

        // Back from a folder list: a non-empty group returns to the sub screen at its saved scroll
        // offset; an empty group drops the sub screen and returns to the application's current
        // screen. Both end the task.
        case 11:
            if (command == EMCL3.instance.backCommand)
            {
                int k = StoredRecord.groupSize(folderIndex);
                if (EMCL3.currentSubScreen != null && k > 0)
                {
                    RecordListScreen.rootList = null;
                    RecordListScreen.scrollOffset = offset;
                    EMCL3.instance.screenManager.setStatus(Strings.get(165));
                    EMCL3.currentTask = null;
                    System.gc();
                    EMCL3.instance.screenManager.show(null, EMCL3.currentSubScreen.showScreen((byte)1, -1, 0));
                } else
                {
                    if (k == 0 && EMCL3.currentSubScreen != null)
                        EMCL3.currentSubScreen = null;
                    EMCL3.currentTask = null;
                    System.gc();
                    EMCL3.instance.screenManager.show(null, EMCL3.instance.getCurrentScreen());
                }
                flag = true;
                break;
            }
            if (command == EMCL3.instance.helpCommand)
            {
                selectAll(itemList);
                break;
            }
            if (command == EMCL3.instance.continueCommand)
            {
                deselectAll(itemList);
                break;
            }
            // Paging moves by 50 rows; itemList is cleared so screen 11 builds a new list and a
            // new entries vector.
            if (command == EMCL3.instance.nextPageCommand)
            {
                offset += 50;
                itemList = null;
                System.gc();
                EMCL3.instance.screenManager.show(null, showScreen((byte)11, StoredPage.getTypeLabelWithCount(folderIndex, false)));
                break;
            }
            if (command == EMCL3.instance.previousPageCommand)
            {
                offset = Math.max(offset - 50, 0);
                itemList = null;
                System.gc();
                EMCL3.instance.screenManager.show(null, showScreen((byte)11, StoredPage.getTypeLabelWithCount(folderIndex, false)));
                break;
            }
            selected = new boolean[itemList.size()];
            itemCount = getSelectedCount(selected);
            if (itemCount <= 0)
            {
                Alert alert4 = MimeUtil.createInfoAlert(Strings.get(78), 3000);
                EMCL3.instance.screenManager.show(alert4, itemList);
                break;
            }
            // Folder delete asks first; OK in the 52 dialog shows the mode 6 form and runs
            // applyAction(4).
            if (command == EMCL3.instance.deleteCommand)
            {
                selected = new boolean[itemList.size()];
                itemCount = getSelectedCount(selected);
                EMCL3.instance.screenManager.showDialog((Alert)createScreen((byte)52, "", Strings.get(25, new String[] {
                    String.valueOf(itemCount), String.valueOf(StoredPage.getTypeLabelWithCount(folderIndex, false))
                }), AlertType.CONFIRMATION));
                break;
            }
            // Move shows the target choice list of mode 12; its select command starts the worker.
            if (command == EMCL3.instance.moveCommand)
            {
                EMCL3.instance.screenManager.show(null, showScreen((byte)12, null));
                break;
            }
            if (command == EMCL3.instance.markReadCommand)
            {
                flags = 256;
                EMCL3.instance.screenManager.show(null, showScreen((byte)14, ""));
                (new Thread(this)).start();
                break;
            }
            if (command == EMCL3.instance.markUnreadCommand)
            {
                flags = 128;
                EMCL3.instance.screenManager.show(null, showScreen((byte)14, ""));
                (new Thread(this)).start();
            }
            break;

        case 12:
            if (command == EMCL3.instance.backCommand)
            {
                EMCL3.instance.screenManager.show(null, showScreen((byte)11, StoredPage.getTypeLabelWithCount(folderIndex, false)));
            } else
            if (command == EMCL3.instance.selectCommand)
            {
                // The selected row indexes choices, which createChoiceList filled; mode 13 then
                // moves the selected records from folderIndex to that group.
                selectedOption = choices[itemList.getSelectedIndex()];
                EMCL3.instance.screenManager.show(null, showScreen((byte)13, ""));
                (new Thread(this)).start();
            }
            break;

        // Password box: Back ends the job. OK stores the typed text as the send password for kinds
        // 1, 2 and 4 and as the receive password otherwise.
        case 50:
            if (command == EMCL3.instance.backCommand)
            {
                alert = null;
                finishAndReturn();
                flag = false;
            } else
            if (command == EMCL3.instance.okCommand)
            {
                if (kind == 1 || kind == 4 || kind == 2)
                    EMCL3.instance.settings.sendPassword = inputBox.getString();
                else
                    EMCL3.instance.settings.receivePassword = inputBox.getString();
                // refreshPending lets the next openSession skip the host and user check.
                refreshPending = true;
                inputBox = null;
                mainForm = (Form)showScreen(kind, "");
                // An IMAP session stays open, so the run resumes at login (126); other sessions
                // close their streams and are opened again from 127.
                if (isRemote)
                {
                    mode = 126;
                } else
                {
                    closeStreams();
                    mode = 127;
                }
                EMCL3.instance.screenManager.setStatus(Strings.get(139));
                (new Thread(this)).start();
            }
            break;

        // Close dialog from finishAndReturn. Confirm also closes the socket through
        // MimeUtil.closeSocket; the other command closes only the protocol and the streams. Either
        // way the task ends.
        case 51:
            if (command == EMCL3.instance.confirmCommand)
            {
                EMCL3.instance.screenManager.setStatus(Strings.get(140));
                closeProtocol();
                closeStreams();
                MimeUtil.closeSocket(false);
            } else
            {
                EMCL3.instance.screenManager.setStatus(Strings.get(165));
                closeProtocol();
                closeStreams();
            }
            EMCL3.currentTask = null;
            // When the last fetch stored messages, a new RecordListScreen(1, false) replaces the
            // sub screen.
            if (doneCount > 0)
                if (kind == 1 || kind == 4 || kind == 3 || kind == 2)
                    EMCL3.currentSubScreen = new RecordListScreen(1, false);
            // The receive summary is shown only for jobs other than kind 4 and only when no
            // generic failure was caught.
            if (pendingAlert != null && kind != 4 && !hadError)
            {
                EMCL3.instance.screenManager.show(pendingAlert, EMCL3.instance.getCurrentScreen());
                pendingAlert = null;
            } else
            {
                EMCL3.instance.screenManager.show(null, EMCL3.instance.getCurrentScreen());
            }
            hadError = false;
            flag = true;
            break;

        // Confirmation dialogs. In mode 52 OK shows the progress form for the delete and starts
        // it; in mode 125 OK starts the fetch phase with the trimmed batch.
        case 52:
        case 125:
            if (command == EMCL3.instance.okCommand)
            {
                EMCL3.instance.screenManager.setStatus(Strings.get(165));
                // showScreen must not run in phase 125, since it would change mode and lose the
                // phase.
                if (mode != 125)
                {
                    if (folderIndex != -1)
                        EMCL3.instance.screenManager.show(null, showScreen((byte)6, ""));
                    else
                        EMCL3.instance.screenManager.show(null, showScreen((byte)5, ""));
                }
                (new Thread(this)).start();
            } else
            if (command == EMCL3.instance.noCommand)
            {
                EMCL3.instance.screenManager.setStatus(Strings.get(165));
                if (mode != 125)
                {
                    if (folderIndex != -1)
                    {
                        alert = null;
                        deselectAll(itemList);
                        EMCL3.instance.screenManager.show(null, showScreen((byte)11, StoredPage.getTypeLabelWithCount(folderIndex, false)));
                    } else
                    {
                        EMCL3.instance.screenManager.show(null, showScreen((byte)8, Strings.get(153)));
                    }
                } else
                if (kind != 8)
                {
                    selectedIds = null;
                    uids = null;
                    processedIds = null;
                    pendingIds = null;
                    MimeUtil.active = true;
                    System.gc();
                    finishAndReturn();
                } else
                {
                    EMCL3.instance.screenManager.show(null, showScreen((byte)8, Strings.get(153)));
                }
            }
            break;
        }
        if (flag)
            reset(true);
        return flag;
    }

    /**
     * Lists the pending messages for kind 2: each is opened as headers only, turned into a
     * StoredRecord whose title is its server id, added to entries and appended as a row of
     * itemList. Any failure, out-of-memory included, leaves as a LimitException with
     * Strings.get(137).
     */
    private void fetchMessages()
        throws LimitException
    {
        MimeUtil.active = false;
        doneCount = 0;
        int i = 0;
        boolean ioFailed = false;
        try
        {
            showScreen((byte)8, Strings.get(153));
            if (uids != null)
            {
                entries = new Vector();
                try
                {
                    int index = -1;
                    EMCL3.instance.screenManager.show(null, mainForm);
                    updateProgress(pendingCount, i, folderPath, Strings.get(0, new String[] {
                        String.valueOf(i), String.valueOf(pendingCount), String.valueOf(total)
                    }));
                    int k = pendingIds.size();
                    // k is fixed before the loop because each pass removes element 0; the stop
                    // flag can end it early.
                    for (int l = 0; l < k && !MimeUtil.active; l++)
                    {
                        String s = (String)pendingIds.elementAt(0);
                        // With UIDs on a remote server the index just counts up by one per pass;
                        // otherwise it is looked up in uids, and an id not found there (-1) adds
                        // no row.
                        if (EMCL3.instance.settings.useUids && !EMCL3.instance.settings.localMode)
                            index++;
                        else
                            index = indexOf(uids, s);
                        if (index > -1)
                        {
                            currentItem = openItem(true, s, index);
                            MimeUtil.parseDate(currentItem.date);
                            currentEntry = new StoredRecord();
                            currentEntry.level = 1;
                            currentItem.needsRefresh = EMCL3.instance.settings.localMode;
                            currentItem.baseUrl = EMCL3.baseUrl;
                            currentItem.fillSummary(currentEntry);
                            if (currentItem != null && currentItem.version != null && currentItem.version.indexOf("multipart/mixed") > -1)
                                StoredRecord.setFlagOf(currentEntry, 64);
                            currentEntry.title = s;
                            entries.addElement(currentEntry);
                            currentItem = null;
                            RecordListScreen.appendRecordItemOrSet(itemList, false, true, currentEntry);
                        }
                        i++;
                        // Removing the handled id makes the next one element 0 for the following
                        // pass.
                        pendingIds.removeElementAt(0);
                        System.gc();
                        updateProgress(pendingCount, i, folderPath, Strings.get(0, new String[] {
                            String.valueOf(i), String.valueOf(pendingCount), String.valueOf(total)
                        }));
                    }

                }
                catch (Exception exception)
                {
                    if (exception instanceof IOException)
                    {
                        // connecting is cleared on a stream failure so finishAndReturn probes the
                        // session later.
                        ioFailed = true;
                        MimeUtil.connecting = false;
                    }
                    throw new LimitException(exception.getMessage());
                }
                catch (OutOfMemoryError outOfMemory)
                {
                    // On out-of-memory the partial data is dropped and the error is rethrown as an
                    // Exception so the outer catch maps it to the same message.
                    entries = null;
                    currentItem = null;
                    currentEntry = null;
                    System.gc();
                    throw new Exception(outOfMemory.getMessage());
                }
                finally
                {
                    // The list screen is rebuilt (mode 8) whether or not the loop failed, and the
                    // remaining ids are dropped.
                    showScreen((byte)8, Strings.get(153));
                    pendingIds = null;
                    System.gc();
                }
            }
        }
        catch (Exception exception)
        {
            throw new LimitException(Strings.get(137));
        }
        finally
        {
            System.gc();
            statusText = null;
            // i is never negative, so the count alert is shown after any outcome except a stream
            // failure; mode 8 is set so run's finally block shows the list.
            if (i >= 0 && !ioFailed)
            {
                mode = 8;
                Alert alert1 = MimeUtil.createInfoAlert(Strings.get(152, new String[] {
                    String.valueOf(i)
                }), 3000);
                EMCL3.instance.screenManager.showAlert(alert1);
            }
        }
    }

    /**
     * Applies a folder action to the selected records of vector: i = 4 deletes from folderIndex, 5
     * moves from group j to group k, 6 sets flag j. Rows of MimeUtil.items and the sub screen's
     * list that mirror a handled record are removed or redrawn. It then saves state except for 6,
     * clamps offset, rebuilds the folder list and shows a confirmation with the count l.
     */
    private void applyAction(int i, Vector vector, boolean aflag[], int j, int k)
    {
        MimeUtil.active = false;
        int l = 0;
        Vector vector1 = null;
        List list = null;
        if (EMCL3.currentSubScreen != null)
        {
            vector1 = MimeUtil.items;
            list = EMCL3.currentSubScreen.getRootList();
        }
        String s = null;
        switch (i)
        {
        case 4:
            s = Strings.get(23);
            break;

        case 5:
            s = Strings.get(135, new String[] {
                StoredPage.getTypeLabelWithCount(k, false)
            });
            break;

        case 6:
            if (j == 256)
                s = Strings.get(189);
            else
            if (j == 128)
                s = Strings.get(190);
            break;
        }
        updateProgress(itemCount, 0, s, Strings.get(172, new String[] {
            "0", String.valueOf(itemCount)
        }));
        try
        {
            int i1 = -1;
            int j1 = 0;
            do
            {
                // Stops at the end of the selection array or when the stop command set
                // MimeUtil.active.
                if (j1 >= aflag.length || MimeUtil.active)
                    break;
                if (aflag[j1])
                {
                    StoredRecord storedrecord = (StoredRecord)vector.elementAt(j1);
                    switch (i)
                    {
                    case 4:
                        // The record is removed from MimeUtil.items and the sub screen's list at
                        // the same index, so the two stay aligned; an emptied list loses its
                        // commands.
                        StoredPage.delete(storedrecord, folderIndex, false);
                        if (EMCL3.currentSubScreen != null)
                        {
                            i1 = storedrecord.indexIn(vector1);
                            if (i1 != -1)
                            {
                                vector1.removeElementAt(i1);
                                list.delete(i1);
                                if (list.size() <= 0)
                                    EMCL3.currentSubScreen.removeAllCommands();
                            }
                        }
                        break;

                    case 5:
                        // A record that fails to move is not counted: the catch subtracts one
                        // before the shared increment below.
                        try
                        {
                            StoredRecord.moveEntry(j, k, storedrecord, false);
                            if (EMCL3.currentSubScreen != null)
                            {
                                i1 = storedrecord.indexIn(vector1);
                                if (i1 != -1)
                                {
                                    vector1.removeElementAt(i1);
                                    list.delete(i1);
                                    if (list.size() <= 0)
                                        EMCL3.currentSubScreen.removeAllCommands();
                                }
                            }
                        }
                        catch (Exception exception1) { l--; }
                        break;

                    case 6:
                        // Read state is rewritten from scratch: flags 128, 256 and 0x20000 are
                        // cleared, j is added, and for unread (j = 128) 0x20000 is added too.
                        // level becomes 0 for read and 1 otherwise, and the mirrored row is
                        // redrawn in place instead of removed.
                        storedrecord.clearFlag(128);
                        storedrecord.clearFlag(256);
                        storedrecord.clearFlag(0x20000);
                        storedrecord.addFlag(j);
                        byte byte0 = 1;
                        if (j == 256)
                            byte0 = 0;
                        else
                            storedrecord.addFlag(0x20000);
                        try
                        {
                            storedrecord.level = byte0;
                            StoredRecord.saveNew(storedrecord, folderIndex);
                            if (EMCL3.currentSubScreen != null)
                            {
                                i1 = storedrecord.indexIn(vector1);
                                if (i1 != -1)
                                {
                                    StoredRecord storedrecord1 = (StoredRecord)vector1.elementAt(i1);
                                    storedrecord1.level = byte0;
                                    RecordListScreen.appendRecordItem(list, false, i1, storedrecord1);
                                }
                            }
                        }
                        catch (Exception exception2) { l--; }
                        break;
                    }
                    // l counts the selected records handled; one whose move or save threw is
                    // taken back out in its catch.
                    l++;
                    String s1 = Strings.get(172, new String[] {
                        String.valueOf(l), String.valueOf(itemCount)
                    });
                    updateProgress(itemCount, l, s, s1);
                }
                j1++;
            } while (true);
        }
        catch (Exception exception)
        {
            Alert alert = MimeUtil.createErrorAlert(exception.getMessage(), -2);
            EMCL3.instance.screenManager.showAlert(alert);
        }
        finally
        {
            EMCL3.instance.screenManager.setStatus(Strings.get(165));
            // Flag changes are saved record by record through saveNew, so only delete and move
            // save the whole state.
            if (i != 6)
                try
                {
                    EMCL3.saveState(false, true, true);
                }
                catch (Exception exception3)
                {
                    Alert alert2 = MimeUtil.createErrorAlert(exception3.getMessage(), -2);
                    EMCL3.instance.screenManager.showAlert(alert2);
                }
        }
        String s2 = null;
        switch (i)
        {
        case 4:
            s2 = Strings.get(99, new String[] {
                String.valueOf(l), String.valueOf(StoredPage.getTypeLabelWithCount(folderIndex, false))
            });
            break;

        case 5:
            s2 = Strings.get(100, new String[] {
                String.valueOf(l), String.valueOf(StoredPage.getTypeLabelWithCount(k, false))
            });
            break;

        case 6:
            if (j == 256)
                s2 = Strings.get(101, new String[] {
                    String.valueOf(l)
                });
            else
                s2 = Strings.get(142, new String[] {
                    String.valueOf(l)
                });
            break;
        }
        // After deletes or moves the old offset can lie past the end of the group, so it is
        // clamped; itemList is cleared so screen 11 builds a fresh list.
        offset = StoredRecord.clampIndex(folderIndex, offset);
        itemList = null;
        System.gc();
        Alert alert1 = MimeUtil.createConfirmAlert(s2, 1500);
        EMCL3.instance.screenManager.show(alert1, showScreen((byte)11, StoredPage.getTypeLabelWithCount(folderIndex, false)));
        mainForm = null;
        System.gc();
    }

    /**
     * Runs a server action on each selected row of the kind 2 list: i = 1 deletes through markSeen
     * with its force flag, 2 fetches and stores the whole message, 3 sets read or unread flags
     * from byte0 (1 or 2), 7 opens the message for viewing. Each row's server index is found from
     * its title in as. For 1 and 2 handled rows leave itemList and entries, and the count j ends
     * up in statusText for run's finally block.
     */
    private void processSelected(int i, String as[], int ai[], Vector vector, byte byte0)
        throws Exception
    {
        int j = 0;
        Vector vector1 = null;
        String s = null;
        Vector vector2 = new Vector();
        try
        {
            MimeUtil.active = false;
            switch (i)
            {
            case 1:
                s = Strings.get(27);
                break;

            case 2:
                s = folderPath;
                vector1 = new Vector();
                break;

            case 3:
                if (byte0 == 1)
                    s = Strings.get(189);
                else
                if (byte0 == 2)
                    s = Strings.get(190);
                break;
            }
            j = 0;
            int k = itemCount;
            switch (i)
            {
            case 1:
            case 3:
                EMCL3.instance.screenManager.show(null, currentDisplayable());
                updateProgress(itemCount, j, s, Strings.get(172, new String[] {
                    String.valueOf(j), String.valueOf(k)
                }));
                break;

            case 2:
                EMCL3.instance.screenManager.show(null, currentDisplayable());
                updateProgress(itemCount, j, s, Strings.get(180, new String[] {
                    String.valueOf(j), String.valueOf(itemCount), String.valueOf(k)
                }));
                break;
            }
            // Walks the selection snapshot; a stop ends it after the current row, and the finally
            // block still tidies the list.
            for (int l = 0; l < selected.length && !MimeUtil.active; l++)
            {
                if (selected[l])
                {
                    // Rows are matched to the server by title, which holds the server id set when
                    // the list was built.
                    String s1 = ((StoredRecord)entries.elementAt(l)).title;
                    vector2.addElement(new Integer(l));
                    StoredRecord storedrecord = findEntry(entries, s1);
                    int i1 = indexOf(as, s1);
                    switch (i)
                    {
                    case 1:
                        markSeen(s1, i1, true);
                        break;

                    case 2:
                        fetchOne(s1, i1, false);
                        StoredRecord.markGroupUnloaded(1);
                        vector1.addElement(s1);
                        doneCount++;
                        break;

                    case 3:
                        // Mark commands only exist with localMode off, so an ImapSession is open
                        // here. The record's read flags and level are updated to match, and the
                        // row icon is redrawn from them.
                        if (EMCL3.instance.settings.useUids)
                            imapSession.setFlags(s1, byte0);
                        else
                            imapSession.setFlagsById(i1 + 1, byte0);
                        if (byte0 == 1)
                        {
                            StoredRecord.clearFlagOf(storedrecord, 128);
                            StoredRecord.setFlagOf(storedrecord, 256);
                            storedrecord.level = 0;
                        } else
                        if (byte0 == 2)
                        {
                            StoredRecord.clearFlagOf(storedrecord, 256);
                            StoredRecord.setFlagOf(storedrecord, 128);
                            storedrecord.level = 1;
                        }
                        itemList.set(l, itemList.getString(l), EMCL3.buildStatusIcon(storedrecord));
                        break;

                    case 7:
                        // Screen 9, built in the finally block, takes its form from currentItem.
                        currentItem = openItem(true, s1, i1);
                        break;
                    }
                    j++;
                    switch (i)
                    {
                    case 1:
                    case 3:
                        updateProgress(itemCount, j, s, Strings.get(172, new String[] {
                            String.valueOf(j), String.valueOf(k)
                        }));
                        break;

                    case 2:
                        updateProgress(itemCount, j, s, Strings.get(180, new String[] {
                            String.valueOf(j), String.valueOf(itemCount), String.valueOf(k)
                        }));
                        break;
                    }
                }
            }

        }
        catch (LimitException limitexception)
        {
            // Rewrapping keeps only the message, so a code or alert style on the original is not
            // passed on.
            throw new LimitException(limitexception.getMessage());
        }
        finally
        {
            if (i != 7)
                EMCL3.instance.screenManager.setStatus(Strings.get(165));
            switch (i)
            {
            case 1:
                statusText = Strings.get(24, new String[] {
                    String.valueOf(j)
                });
                break;

            case 2:
                statusText = Strings.get(2, new String[] {
                    String.valueOf(j)
                });
                break;

            case 3:
                if (byte0 == 1)
                    statusText = Strings.get(101, new String[] {
                        String.valueOf(j)
                    });
                else
                    statusText = Strings.get(142, new String[] {
                        String.valueOf(j)
                    });
                break;

            case 7:
                // Opening ends on screen 9, which sets mode 9; run's finally block then leaves
                // that form in place.
                EMCL3.instance.screenManager.show(null, showScreen((byte)9, null));
                currentItem = null;
                System.gc();
                break;
            }
            // Rows are deleted from the highest recorded index down, so removing one does not
            // shift indexes still to be removed. Example: with rows 2 and 5 handled, row 5 goes
            // first, then row 2.
            if (i != 3 && i != 7 && vector2 != null)
                for (int i2 = vector2.size() - 1; i2 >= 0; i2--)
                {
                    itemList.delete(((Integer)vector2.elementAt(i2)).intValue());
                    entries.removeElementAt(((Integer)vector2.elementAt(i2)).intValue());
                }

            vector2 = null;
            System.gc();
            deselectAll(itemList);
            // For IMAP deletes the server is told to expunge once, after all rows were handled.
            if (!EMCL3.instance.settings.localMode && i == 1)
                imapSession.expunge();
            // Only the fetch action fills vector1; its ids are recorded through saveProcessed
            // together with the earlier ids and the full id list.
            if (vector1 != null)
                EMCL3.instance.settings.saveProcessed(vector, vector1, as);
            vector1 = null;
        }
    }

    /**
     * Sends outgoing records: the single currentEntry or, when it is null, every record of group
     * 5, walked from last to first. Each page goes through SmtpProtocol, its summary is refreshed
     * and timestamped, the record moves from group 5 to group 3 and leaves the sub screen's
     * mirror, and the page is saved in group 3. A LimitException for one record shows an alert and
     * the loop goes on; any other exception stops it.
     */
    public void deleteMessages()
        throws RecordStoreException, LimitException, IOException
    {
        LimitException limitexception = null;
        statusText = null;
        boolean flag = false;
        int j = 0;
        int sent = 0;
        int i = 0;
        int k = 1;
        try
        {
            updateProgress(-1, -1, folderPath, null);
            Vector vector = null;
            if (currentEntry == null)
            {
                flag = true;
                vector = new Vector();
                StoredRecord.loadGroup(5, vector);
                k = vector.size();
            }
            System.gc();
            // Progress counts records tried (i) out of k, whether or not each was sent.
            statusText = Strings.get(1, new String[] {
                String.valueOf(i), String.valueOf(k)
            });
            updateProgress(k, i, null, statusText);
            EMCL3.instance.screenManager.show(null, mainForm);
            for (int l = k - 1; l >= 0 && !MimeUtil.active; l--)
            {
                if (flag)
                    currentEntry = (StoredRecord)vector.elementAt(l);
                currentItem = StoredPage.load(currentEntry, 4, 5);
                if (MimeUtil.active)
                    break;
                try
                {
                    // A page whose author, url and name fields are all empty is rejected with a
                    // message and counted in j.
                    if (currentItem.author.length() <= 0 && currentItem.url.length() <= 0 && currentItem.name.length() <= 0)
                        throw new LimitException(Strings.get(177, new String[] {
                            Strings.get(112)
                        }));
                    // sendMessage is called with false when author or url is set and again with
                    // true when name is set, so one page can cause two calls.
                    if (currentItem.author.length() > 0 || currentItem.url.length() > 0)
                        SmtpProtocol.sendMessage(EMCL3.instance.settings, currentItem, currentEntry, false);
                    if (currentItem.name != null && currentItem.name.length() > 0)
                        SmtpProtocol.sendMessage(EMCL3.instance.settings, currentItem, currentEntry, true);
                    currentItem.fillSummary(currentEntry);
                    currentEntry.position = System.currentTimeMillis();
                    StoredRecord.moveEntry(5, 3, currentEntry, true);
                    if (EMCL3.currentSubScreen != null)
                    {
                        List list = EMCL3.currentSubScreen.getRootList();
                        Vector vector1 = MimeUtil.items;
                        int i1 = currentEntry.indexIn(vector1);
                        // The index is range-checked because the record may be absent from the
                        // mirrored list; the list's commands go once it is empty.
                        if (i1 >= 0 && i1 < vector1.size())
                        {
                            vector1.removeElementAt(i1);
                            list.delete(i1);
                        }
                        if (list.size() <= 0)
                            EMCL3.currentSubScreen.removeAllCommands();
                    }
                    StoredPage.save(currentItem, currentEntry, 3, true, false, -1L, false, null, true);
                    sent++;
                }
                catch (LimitException limitexception1)
                {
                    // A LimitException without a message is passed over silently and not counted
                    // in j.
                    if (limitexception1.getMessage() != null)
                    {
                        Alert alert = MimeUtil.createInfoAlert(limitexception1.getMessage(), 3000);
                        EMCL3.instance.screenManager.show(alert, mainForm);
                        j++;
                    }
                }
                i++;
                statusText = Strings.get(1, new String[] {
                    String.valueOf(i), String.valueOf(k)
                });
                updateProgress(k, i, null, statusText);
                System.gc();
            }

        }
        catch (Exception exception)
        {
            limitexception = new LimitException(exception.getMessage());
        }
        finally
        {
            statusText = null;
            EMCL3.updateTotals();
            System.gc();
        }
        // Rejected records in a loop that otherwise finished add an info alert before the summary.
        if (j > 0 && limitexception == null)
        {
            Alert alert1 = MimeUtil.createInfoAlert(Strings.get(138), 3000);
            EMCL3.instance.screenManager.showAlert(alert1);
        }
        // limitexception is always set once this point is reached, so the method ends by throwing:
        // a confirmation with the count when all k were sent, otherwise the sent-of-k message, or
        // the wrapped failure. Example: k = 4 with one rejected page gives Strings.get(1) with 3
        // and 4.
        if (sent == k && limitexception == null)
            limitexception = new LimitException(Strings.get(103, new String[] {
                String.valueOf(sent)
            }), AlertType.CONFIRMATION, 1500);
        else
        if (limitexception == null)
            limitexception = new LimitException(Strings.get(1, new String[] {
                String.valueOf(sent), String.valueOf(k)
            }));
        if (limitexception != null)
            throw limitexception;
    }

    /**
     * Counts ids in as that are not in vector; a null vector counts all of them and a null as
     * counts none. A stop while counting throws instead of returning a partial count.
     */
    public int countNew(String as[], Vector vector)
        throws Exception
    {
        int i = 0;
        if (as != null)
        {
            int j = 0;
            do
            {
                if (j >= as.length || MimeUtil.active)
                    break;
                if (vector == null || !vector.contains(as[j]))
                    i++;
                j++;
            } while (true);
        }
        if (MimeUtil.active)
            throw new Exception();
        else
            return i;
    }

    /**
     * Builds the fetch batch from the newest end of as: walking backwards, it skips ids already in
     * vector and takes at most settings.maxItems others, adding each size to bytesCount, with
     * sizes above MimeUtil.maxBufferSize counted as 5120. Example: ids a, b, c, d with sizes 100,
     * 200, 300, 400, d already in vector and maxItems 2 give [c, b] and 500 bytes. null as or ai
     * returns null; a stop throws.
     */
    private Vector selectBatch(String as[], Vector vector, int ai[])
        throws Exception
    {
        bytesCount = 0;
        if (as != null && ai != null)
        {
            Vector vector1 = new Vector();
            int i = as.length - 1;
            int j = 0;
            while (i >= 0 && j < EMCL3.instance.settings.maxItems && !MimeUtil.active)
            {
                boolean flag = vector != null && vector.contains(as[i]);
                if (!flag)
                {
                    int k = ai[i];
                    if (k > MimeUtil.maxBufferSize)
                        k = 5120;
                    bytesCount += k;
                    vector1.addElement(as[i]);
                    j++;
                }
                i--;
            }
            System.gc();
            if (MimeUtil.active)
                throw new Exception();
            else
                return vector1;
        } else
        {
            return null;
        }
    }

    /**
     * Fetch phase for kinds 1 and 4: stores each pending message through fetchOne, counting
     * header-only results in k and full ones in j, and moves each id from pendingIds to
     * processedIds. The finally block builds pendingAlert from those counts and records the
     * processed ids through saveProcessed even when the loop failed.
     */
    public void processPending()
        throws RecordStoreFullException, RecordStoreException, LimitException, IOException
    {
        boolean flag = false;
        int i = 0;
        int j = 0;
        int k = 0;
        try
        {
            System.gc();
            processedIds = new Vector();
            // Progress text is written only for a non-empty batch; i is still 0 here.
            if (pendingCount >= i && pendingCount > 0)
            {
                statusText = Strings.get(180, new String[] {
                    String.valueOf(i), String.valueOf(pendingCount), String.valueOf(total)
                });
                updateProgress(pendingCount, i, folderPath, statusText);
            }
            EMCL3.instance.screenManager.show(null, mainForm);
            // Each pass fetches the first id before removing it, so an exception leaves the failed
            // id at the front and out of processedIds.
            while (pendingIds != null && !pendingIds.isEmpty() && !MimeUtil.active)
            {
                String s = (String)pendingIds.firstElement();
                boolean flag1 = fetchOne(s, indexOf(uids, s), false);
                pendingIds.removeElementAt(0);
                processedIds.addElement(s);
                StoredRecord.markGroupUnloaded(1);
                if (flag1)
                    k++;
                else
                    j++;
                i++;
                statusText = Strings.get(180, new String[] {
                    String.valueOf(i), String.valueOf(pendingCount), String.valueOf(total)
                });
                updateProgress(pendingCount, i, null, statusText);
            }
        }
        catch (IOException ioexception)
        {
            flag = true;
            throw ioexception;
        }
        catch (LimitException limitexception)
        {
            flag = true;
            throw new LimitException(Strings.get(137));
        }
        finally
        {
            // Alert choice: nothing stored gives Strings.get(156); only full messages give a
            // confirmation with j; any header-only message gives an info alert with j and k.
            // Example: j = 3 and k = 1 pick Strings.get(98) with 3 and 1.
            doneCount = j + k;
            if (j + k <= 0)
                pendingAlert = MimeUtil.createInfoAlert(Strings.get(156), 3000);
            else
            if (k <= 0 && j > 0)
                pendingAlert = MimeUtil.createConfirmAlert(Strings.get(2, new String[] {
                    String.valueOf(j)
                }), 1500);
            else
            if (k >= 0)
                pendingAlert = MimeUtil.createInfoAlert(Strings.get(98, new String[] {
                    String.valueOf(j), String.valueOf(k)
                }), 3000);
            // After a failure the alert is dropped unless the user had stopped the job; without
            // it, a kind 4 job does not go on to send.
            if (flag && !MimeUtil.active)
                pendingAlert = null;
            EMCL3.instance.settings.saveProcessed(selectedIds, processedIds, uids);
            selectedIds = null;
            uids = null;
            processedIds = null;
            pendingIds = null;
            System.gc();
        }
    }

    /**
     * Stores one server message as a new record through StoredPage.save with group 1 and returns
     * true when it was stored as headers only; those get the text Strings.get(3) and flag 0x40000,
     * others get flag 4. Each record starts with flags 128 and 0x20000, takes the server id as
     * title and the message date as position, and markSeen then handles the server copy.
     */
    private boolean fetchOne(String s, int i, boolean flag)
        throws RecordStoreException, LimitException, IOException
    {
        // messages too large for the buffer are fetched as headers only
        StoredPage storedpage = openItem(sizes[i] > MimeUtil.maxBufferSize - 5120, s, i);
        boolean flag1 = false;
        StoredRecord storedrecord = new StoredRecord();
        storedrecord.level = 1;
        StoredRecord.setFlagOf(storedrecord, 128);
        StoredRecord.setFlagOf(storedrecord, 0x20000);
        StoredRecord.clearFlagOf(storedrecord, 4);
        storedpage.fillSummary(storedrecord);
        storedrecord.title = s;
        storedrecord.position = MimeUtil.parseDate(storedpage.date);
        // level is 3 for IMAP and 2 otherwise; a POP copy, or an IMAP fetch that hit the end of
        // its stream, is marked needsRefresh and the latter drops to level 2.
        storedrecord.level = isRemote ? (byte)3 : (byte)2;
        storedpage.needsRefresh = !isRemote;
        if (isRemote && imapSession.endOfStream)
        {
            storedrecord.level = 2;
            storedpage.needsRefresh = true;
        }
        storedpage.baseUrl = EMCL3.baseUrl;
        if (sizes[i] > MimeUtil.maxBufferSize - 5120)
        {
            storedpage.pendingText = Strings.get(3);
            storedrecord.addFlag(0x40000);
            flag1 = true;
        } else
        {
            StoredRecord.setFlagOf(storedrecord, 4);
        }
        if (storedpage.hasLabels && !flag1)
            StoredRecord.setFlagOf(storedrecord, 64);
        if (isRemote)
        {
            // When the IMAP fetch reached the end of its stream, the buffer is shifted so the text
            // starts at the newline after the second "boundary" in it. Example: matches at 40 and
            // 120, a newline at 160 and offsets[0] 1000 move 840 bytes to the front and set
            // offsets[0] to 840. With fewer than two matches nothing moves.
            if (imapSession.endOfStream)
            {
                int l = 0;
                int i1 = MimeUtil.indexOfString(MimeUtil.buffer, "boundary", 0, storedpage.offsets[0]);
                int j = MimeUtil.indexOfString(MimeUtil.buffer, "boundary", i1 + 1, storedpage.offsets[0]);
                if (i1 > 0 && j > 0)
                    l = MimeUtil.indexOfString(MimeUtil.buffer, "\n", j, storedpage.offsets[0]);
                System.arraycopy(MimeUtil.buffer, l, MimeUtil.buffer, 0, storedpage.offsets[0] - l);
                storedpage.offsets[0] = storedpage.offsets[0] - l;
                StoredPage.save(storedpage, storedrecord, 1, flag1, true, -1L, false, null, true);
                imapSession.endOfStream = false;
            } else
            {
                StoredPage.save(storedpage, storedrecord, 1, flag1, !isRemote, -1L, true, null, false);
            }
        } else
        {
            StoredPage.save(storedpage, storedrecord, 1, flag1, !isRemote, -1L, true, null, true);
        }
        storedpage.hasLabels = false;
        markSeen(s, i, flag);
        return flag1;
    }

    /**
     * Acts on the server copy of message i (number i + 1). When the message fit the buffer or flag
     * is set: with settings.keepOnServer or flag, IMAP gets flag value 3 and POP deletes the
     * message; otherwise IMAP gets flag value 1 and POP is left alone.
     */
    private void markSeen(String s, int i, boolean flag)
        throws IOException, LimitException
    {
        boolean flag1 = sizes[i] > MimeUtil.maxBufferSize - 5120;
        // flag1 is now true only for messages that fit the buffer. Oversize, header-only messages
        // are left untouched on the server unless flag is set.
        flag1 = !flag1;
        if (flag1 || flag)
            if (EMCL3.instance.settings.keepOnServer || flag)
            {
                if (isRemote)
                    if (useBatch)
                        imapSession.setFlags(s, (byte)3);
                    else
                        imapSession.setFlagsById(i + 1, (byte)3);
                else
                    popSession.deleteMessage(i + 1);
            } else
            if (isRemote)
                if (useBatch)
                    imapSession.setFlags(s, (byte)1);
                else
                    imapSession.setFlagsById(i + 1, (byte)1);
    }

    /**
     * Gets a message page by sequence number i + 1 or, with useBatch, by the id string s. flag
     * false fetches the whole message and passes sizes[i] to the fetch call; flag true uses the
     * header calls, and for IMAP passes them a new StoredPage(true).
     */
    private StoredPage openItem(boolean flag, String s, int i)
        throws IOException, LimitException
    {
        StoredPage storedpage = null;
        if (!flag)
        {
            if (isRemote)
            {
                if (useBatch)
                    storedpage = imapSession.fetchMessage(s, sizes[i], true);
                else
                    storedpage = imapSession.fetchMessage(String.valueOf(i + 1), sizes[i], false);
            } else
            {
                storedpage = popSession.retrieveMessage(i + 1, sizes[i]);
            }
        } else
        if (isRemote)
        {
            storedpage = new StoredPage(true);
            if (useBatch)
                storedpage = imapSession.fetchHeaders(storedpage, s, true);
            else
                storedpage = imapSession.fetchBody(storedpage, i + 1);
        } else
        {
            storedpage = popSession.getHeaders(i + 1);
        }
        return storedpage;
    }

    /**
     * Trims a pending list two ways. With a byte budget l other than -1 it walks vector in order
     * and keeps each id whose capped size is below what remains, skipping ones that do not fit;
     * vector is left as it was and bytesCount is reset to 0. Example: budget 1000 and sizes 400,
     * 700, 500 keep the first and third, leaving 100. With a count i it moves the first i ids out
     * of vector, so i must not exceed vector.size(); zero or less gives an empty vector.
     */
    private Vector takeItems(Vector vector, long l, int i)
    {
        Vector vector1 = new Vector();
        int j = vector.size();
        if (l != -1L)
        {
            bytesCount = 0;
            long l1 = l;
            for (int i1 = 0; i1 < j && l1 > 0L; i1++)
            {
                String s = (String)vector.elementAt(i1);
                int j1 = indexOf(uids, s);
                int k1 = sizes[j1];
                if (k1 > MimeUtil.maxBufferSize)
                    k1 = 5120;
                if (l1 - (long)k1 > 0L)
                {
                    vector1.addElement(s);
                    l1 -= k1;
                }
            }

        } else
        if (i != -1)
        {
            for (int k = 0; k < i; k++)
            {
                vector1.addElement(vector.firstElement());
                vector.removeElementAt(0);
            }

        }
        return vector1;
    }

    /**
     * Builds a screen with no alert text; see createScreen.
     */
    private Displayable showScreen(byte byte0, String s)
    {
        return createScreen(byte0, s, null, AlertType.INFO);
    }

    /**
     * Builds or reuses the displayable for screen id byte0, sets mode to byte0 and attaches that
     * mode's commands. Any earlier password box and alert are released first, so callers keep a
     * new dialog only through the return value. Cases that leave obj1 null fall back to
     * currentDisplayable, which reads mode after it has changed.
     */
    private Displayable createScreen(byte byte0, String s, String s1, AlertType alerttype)
    {
        boolean flag = true;
        clearAlert();
        Object obj1 = null;
        switch (byte0)
        {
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
            // Each progress mode gets a new form with a gauge and a status line; updateProgress
            // writes into both, so they must exist before a worker step reports progress.
            mainForm = new Form("\n");
            progressGauge = new Gauge("", false, 1, 1);
            progressGauge.setLayout(16899);
            mainForm.append(progressGauge);
            statusItem = new StringItem("", "");
            statusItem.setLayout(16387);
            mainForm.append(statusItem);
            obj1 = mainForm;
            break;

        case 8:
            // The kind 2 list is kept across calls so rows already shown survive; its old commands
            // are removed here and addCommands adds back those that fit its size.
            if (itemList == null)
            {
                itemList = new List(s, 2);
                itemList.setFitPolicy(1);
            }
            removeCommands(itemList);
            break;

        case 50:
            // Password entry of at most 30 characters; 0x10000 is TextField.PASSWORD, so the input
            // is masked.
            inputBox = new TextBox(s, "", 30, 0x10000);
            break;

        case 52:
        case 51:
            alert = MimeUtil.createAlert(s1);
            obj1 = alert;
            break;

        case 9:
            // The detail form is built from currentItem, which must be set, and the page is then
            // released.
            mainForm = currentItem.buildForm(null);
            currentItem = null;
            System.gc();
            break;

        case 12:
            choices = new byte[3];
            itemList = RecordListScreen.createChoiceList(choices, folderIndex);
            break;

        case 11:
            try
            {
                // entries restarts only when a new list is built, so it stays aligned with the
                // rows createList appends.
                if (itemList == null)
                    entries = new Vector();
                itemList = RecordListScreen.createList(s, folderIndex, offset, 2, entries, itemList == null);
            }
            catch (Exception exception)
            {
                // A failed build ends the task: state is reset, currentTask cleared, and an error
                // alert shown over the current screen; a full record store gets its own message.
                String s2 = exception.getMessage();
                if (exception instanceof RecordStoreFullException)
                    s2 = Strings.get(141);
                reset(true);
                EMCL3.currentTask = null;
                MimeUtil.showAlert(s2, currentDisplayable(), AlertType.ERROR, -2);
            }
            break;
        }
        mode = byte0;
        if (obj1 == null)
            obj1 = currentDisplayable();
        if (flag)
            addCommands(((Displayable) (obj1)));
        return ((Displayable) (obj1));
    }

    /**
     * Chooses what to show: the password box while one exists, the list in the list and
     * folder-action modes, then the progress form, and last the application's current screen.
     */
    public Displayable currentDisplayable()
    {
        if (inputBox != null)
            return inputBox;
        if (itemList != null && (mode == 8 || mode == 11 || mode == 6 || mode == 13 || mode == 14 || mode == 12))
            return itemList;
        if (mainForm != null)
            return mainForm;
        else
            return EMCL3.instance.getCurrentScreen();
    }

    /**
     * Writes progress without touching unspecified parts: a maximum of 0 or less, a value of -1
     * and null texts leave the gauge and status line as they are. Example: updateProgress(-1, -1,
     * folderPath, null) only relabels the gauge. Needs the progress form built by createScreen.
     */
    public void updateProgress(int i, int j, String s, String s1)
    {
        if (s1 != null)
            statusItem.setText(s1);
        if (i > 0)
            progressGauge.setMaxValue(i);
        if (j > -1)
            progressGauge.setValue(j);
        if (s != null)
            progressGauge.setLabel(s);
    }

    /**
     * Adds the commands for the mode createScreen just set. Progress modes get only Stop; list
     * modes add their action commands only when the list has rows, so an empty list offers just
     * Finish or Back. EMCL3.instance becomes the command listener in every case.
     */
    private void addCommands(Displayable displayable)
    {
        switch (mode)
        {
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
            EMCL3.instance.stopCommand = MimeUtil.obtainCommand(EMCL3.instance.stopCommand, Strings.get(176), 2, 0);
            displayable.addCommand(EMCL3.instance.stopCommand);
            break;

        case 9:
            displayable.addCommand(EMCL3.instance.backCommand);
            break;

        case 8:
            if (displayable == itemList && itemList.size() > 0)
            {
                EMCL3.instance.fetchCommand = MimeUtil.obtainCommand(EMCL3.instance.fetchCommand, Strings.get(147), 8, 1);
                EMCL3.instance.deleteFromServerCommand = MimeUtil.obtainCommand(EMCL3.instance.deleteFromServerCommand, Strings.get(145), 8, 2);
                if (!EMCL3.instance.settings.localMode)
                {
                    EMCL3.instance.markReadCommand = MimeUtil.obtainCommand(EMCL3.instance.markReadCommand, Strings.get(148), 8, 3);
                    EMCL3.instance.markUnreadCommand = MimeUtil.obtainCommand(EMCL3.instance.markUnreadCommand, Strings.get(149), 8, 4);
                }
                EMCL3.instance.openCommand = MimeUtil.obtainCommand(EMCL3.instance.openCommand, Strings.get(161), 8, 5);
                EMCL3.instance.helpCommand = MimeUtil.obtainCommand(EMCL3.instance.helpCommand, Strings.get(146), 8, 6);
                EMCL3.instance.continueCommand = MimeUtil.obtainCommand(EMCL3.instance.continueCommand, Strings.get(150), 8, 7);
                displayable.addCommand(EMCL3.instance.fetchCommand);
                displayable.addCommand(EMCL3.instance.deleteFromServerCommand);
                if (!EMCL3.instance.settings.localMode)
                {
                    displayable.addCommand(EMCL3.instance.markReadCommand);
                    displayable.addCommand(EMCL3.instance.markUnreadCommand);
                }
                displayable.addCommand(EMCL3.instance.openCommand);
                displayable.addCommand(EMCL3.instance.helpCommand);
                displayable.addCommand(EMCL3.instance.continueCommand);
            }
            EMCL3.instance.finishCommand = MimeUtil.obtainCommand(EMCL3.instance.finishCommand, Strings.get(194), 2, 0);
            displayable.addCommand(EMCL3.instance.finishCommand);
            break;

        case 50:
            EMCL3.instance.okCommand = MimeUtil.obtainCommand(EMCL3.instance.okCommand, Strings.get(159), 4, 0);
            displayable.addCommand(EMCL3.instance.okCommand);
            displayable.addCommand(EMCL3.instance.backCommand);
            break;

        case 52:
            EMCL3.instance.okCommand = MimeUtil.obtainCommand(EMCL3.instance.okCommand, Strings.get(159), 4, 0);
            EMCL3.instance.noCommand = MimeUtil.obtainCommand(EMCL3.instance.noCommand, Strings.get(164), 2, 1);
            displayable.addCommand(EMCL3.instance.okCommand);
            displayable.addCommand(EMCL3.instance.noCommand);
            break;

        case 51:
            EMCL3.instance.confirmCommand = MimeUtil.obtainCommand(EMCL3.instance.confirmCommand, Strings.get(208), 4, 0);
            EMCL3.instance.cancelCommand = MimeUtil.obtainCommand(EMCL3.instance.cancelCommand, Strings.get(155), 2, 1);
            displayable.addCommand(EMCL3.instance.confirmCommand);
            displayable.addCommand(EMCL3.instance.cancelCommand);
            break;

        case 11:
            if (displayable == itemList && itemList.size() > 0)
            {
                EMCL3.instance.deleteCommand = MimeUtil.obtainCommand(EMCL3.instance.deleteCommand, Strings.get(70), 8, 1);
                EMCL3.instance.moveCommand = MimeUtil.obtainCommand(EMCL3.instance.moveCommand, Strings.get(72), 8, 2);
                EMCL3.instance.markReadCommand = MimeUtil.obtainCommand(EMCL3.instance.markReadCommand, Strings.get(74), 8, 3);
                EMCL3.instance.markUnreadCommand = MimeUtil.obtainCommand(EMCL3.instance.markUnreadCommand, Strings.get(75), 8, 4);
                EMCL3.instance.helpCommand = MimeUtil.obtainCommand(EMCL3.instance.helpCommand, Strings.get(71), 8, 5);
                EMCL3.instance.continueCommand = MimeUtil.obtainCommand(EMCL3.instance.continueCommand, Strings.get(76), 8, 6);
                displayable.addCommand(EMCL3.instance.deleteCommand);
                displayable.addCommand(EMCL3.instance.moveCommand);
                displayable.addCommand(EMCL3.instance.markReadCommand);
                displayable.addCommand(EMCL3.instance.markUnreadCommand);
                displayable.addCommand(EMCL3.instance.helpCommand);
                displayable.addCommand(EMCL3.instance.continueCommand);
                RecordListScreen.addPagingCommands(displayable, true, 6, StoredRecord.groupSize(folderIndex), offset);
            }
            displayable.addCommand(EMCL3.instance.backCommand);
            break;

        case 12:
            EMCL3.instance.selectCommand = MimeUtil.obtainCommand(EMCL3.instance.selectCommand, Strings.get(200), 4, 0);
            ((List)displayable).setSelectCommand(EMCL3.instance.selectCommand);
            break;
        }
        displayable.setCommandListener(EMCL3.instance);
    }

    /**
     * Ends a run. When connecting is false, or the task was cancelled or reported, the session is
     * probed and connecting updated. A live connection leads to the close dialog (mode 51);
     * otherwise the protocol, streams and socket are closed, currentTask is cleared and the
     * application's current screen returns.
     */
    private void finishAndReturn()
    {
        if (!MimeUtil.connecting || cancelled || reported)
        {
            if (isRemote && imapSession != null)
                MimeUtil.connecting = imapSession.checkConnection();
            else
            if (isOffline)
                MimeUtil.connecting = SmtpProtocol.checkConnection();
            else
            if (popSession != null)
                MimeUtil.connecting = popSession.isAlive();
        }
        if (MimeUtil.connecting)
        {
            EMCL3.instance.screenManager.showDialog((Alert)createInfoAlert());
        } else
        {
            closeProtocol();
            closeStreams();
            MimeUtil.closeSocket(false);
            EMCL3.currentTask = null;
            EMCL3.instance.screenManager.show(null, EMCL3.instance.getCurrentScreen());
        }
    }

    private Displayable createInfoAlert()
    {
        return createScreen((byte)51, "\n", Strings.get(175), AlertType.INFO);
    }

    /**
     * Releases the alert and password box and, with flag set, every list, id vector, record and
     * screen the task holds, detaching command listeners first.
     */
    private void reset(boolean flag)
    {
        clearAlert();
        if (flag)
        {
            statusText = null;
            currentEntry = null;
            currentItem = null;
            choices = null;
            folderPath = null;
            sizes = null;
            uids = null;
            selectedIds = null;
            pendingIds = null;
            processedIds = null;
            entries = null;
            selected = null;
            pendingAlert = null;
            if (itemList != null)
                itemList.setCommandListener(null);
            itemList = null;
            if (mainForm != null)
            {
                mainForm.setCommandListener(null);
                progressGauge = null;
                statusItem = null;
                mainForm = null;
            }
        }
    }

    /**
     * Detaches and drops the password box and the alert; createScreen calls this before building
     * any screen.
     */
    private void clearAlert()
    {
        if (inputBox != null)
            inputBox.setCommandListener(null);
        inputBox = null;
        alert = null;
        System.gc();
    }

    /**
     * Empties the progress form in place and leaves one blank item; phase 125 of run relies on
     * that item count to see that the form must be rebuilt.
     */
    private void clearForm()
    {
        if (mainForm != null)
        {
            mainForm.removeCommand(EMCL3.instance.stopCommand);
            mainForm.deleteAll();
            mainForm.append("");
            mainForm.setTitle("\n");
            mainForm.setCommandListener(null);
        }
    }

    /**
     * Disconnects whichever session openSession chose: the static SmtpProtocol for kind 3,
     * otherwise the IMAP or POP object, which is then dropped.
     */
    private void closeProtocol()
    {
        if (isOffline)
            SmtpProtocol.disconnect();
        else
        if (isRemote && imapSession != null)
        {
            imapSession.disconnect(true);
            imapSession = null;
        } else
        if (popSession != null)
        {
            popSession.disconnect(true);
            popSession = null;
        }
    }

    /**
     * Closes the shared MimeUtil reader and writer, ignoring close errors; each is set to null
     * even when closing fails or it was already null.
     */
    private void closeStreams()
    {
        try
        {
            MimeUtil.reader.close();
        }
        catch (Exception _ex) { }
        finally
        {
            MimeUtil.reader = null;
        }
        try
        {
            MimeUtil.writer.close();
        }
        catch (Exception _ex) { }
        finally
        {
            MimeUtil.writer = null;
        }
    }

    /**
     * Copies the list selection into aflag and returns how many rows are selected; a null array, a
     * missing list or an empty list yields 0 and leaves aflag all false.
     */
    private int getSelectedCount(boolean aflag[])
    {
        int i = 0;
        if (itemList != null && aflag != null && itemList.size() > 0)
            i = itemList.getSelectedFlags(aflag);
        return i;
    }

    /**
     * Linear search for the first element equal to s, skipping null elements; returns -1 when
     * absent. as itself must not be null.
     */
    private int indexOf(String as[], String s)
    {
        int i = -1;
        for (int j = 0; j < as.length && i == -1; j++)
            if (as[j] != null && as[j].equals(s))
                i = j;

        return i;
    }

    /**
     * Returns the first record in vector whose title equals s, or null when none does.
     */
    private StoredRecord findEntry(Vector vector, String s)
    {
        StoredRecord storedrecord = null;
        for (int i = 0; i < vector.size() && storedrecord == null; i++)
        {
            StoredRecord storedrecord1 = (StoredRecord)vector.elementAt(i);
            if (storedrecord1.title.equals(s))
                storedrecord = storedrecord1;
        }

        return storedrecord;
    }

    /**
     * An unparsable entry becomes -1 so positions stay aligned with the id list; a null array
     * gives null.
     */
    private int[] parseSizes(String as[])
    {
        if (as == null)
            return null;
        int ai[] = new int[as.length];
        for (int i = 0; i < as.length; i++)
            try
            {
                ai[i] = Integer.parseInt(as[i]);
            }
            catch (NumberFormatException _ex)
            {
                ai[i] = -1;
            }

        return ai;
    }

    private void selectAll(List list)
    {
        boolean aflag[] = new boolean[list.size()];
        for (int i = 0; i < aflag.length; i++)
            aflag[i] = true;

        list.setSelectedFlags(aflag);
    }

    /**
     * A fresh all-false array clears every selection in one call.
     */
    private void deselectAll(List list)
    {
        list.setSelectedFlags(new boolean[list.size()]);
    }

    /**
     * Strips the kind 2 list commands so that addCommands, which adds the action commands only for
     * a non-empty list, leaves an emptied list with Finish alone.
     */
    private void removeCommands(Displayable displayable)
    {
        if (EMCL3.instance.fetchCommand != null)
            displayable.removeCommand(EMCL3.instance.fetchCommand);
        if (EMCL3.instance.deleteFromServerCommand != null)
            displayable.removeCommand(EMCL3.instance.deleteFromServerCommand);
        if (EMCL3.instance.markReadCommand != null)
            displayable.removeCommand(EMCL3.instance.markReadCommand);
        if (EMCL3.instance.markUnreadCommand != null)
            displayable.removeCommand(EMCL3.instance.markUnreadCommand);
        if (EMCL3.instance.openCommand != null)
            displayable.removeCommand(EMCL3.instance.openCommand);
        if (EMCL3.instance.helpCommand != null)
            displayable.removeCommand(EMCL3.instance.helpCommand);
        if (EMCL3.instance.continueCommand != null)
            displayable.removeCommand(EMCL3.instance.continueCommand);
        if (EMCL3.instance.finishCommand != null)
            displayable.removeCommand(EMCL3.instance.finishCommand);
    }

    /**
     * Opens the connection for this kind and sets isOffline, isRemote and useBatch. A send job
     * with nothing to send fails at once with a LimitException, and other jobs pass through
     * MimeUtil.checkLimits first. folderPath becomes the account label used in progress and in the
     * password prompt title.
     */
    public void openSession()
        throws LimitException, CertificateException
    {
        isOffline = kind == 3;
        isRemote = !isOffline && !EMCL3.instance.settings.localMode;
        useBatch = EMCL3.instance.settings.useUids && isRemote;
        if (isOffline)
        {
            // A given currentEntry counts as one message; otherwise group 5 must not be empty.
            int i = currentEntry != null ? 1 : StoredRecord.groupSize(5);
            if (i <= 0)
                throw new LimitException(Strings.get(4));
        } else
        {
            MimeUtil.checkLimits();
        }
        // The host and user check is skipped once, right after a password was typed in mode 50.
        if (!refreshPending)
            checkRequired(false);
        refreshPending = false;
        EMCL3.instance.screenManager.setStatus(Strings.get(139));
        // Label from the send user text that MimeUtil.substringBefore returns for "@", an "@",
        // then the SMTP host; kind 3 replaces it below with the receive user and popHost, or
        // popHost alone.
        folderPath = (new StringBuffer()).append(MimeUtil.substringBefore(EMCL3.instance.settings.smtpUser, "@")).append("@").append(EMCL3.instance.settings.smtpHost).toString();
        if (isOffline)
        {
            if (EMCL3.instance.settings.separateReceive)
                folderPath = (new StringBuffer()).append(MimeUtil.substringBefore(EMCL3.instance.settings.mailUser, "@")).append("@").append(EMCL3.instance.settings.popHost).toString();
            else
                folderPath = EMCL3.instance.settings.popHost;
            SmtpProtocol.connect(EMCL3.instance.settings);
        } else
        if (isRemote)
        {
            imapSession = new ImapSession(MimeUtil.buffer);
            imapSession.connect(EMCL3.instance.settings);
        } else
        {
            // The POP path has no UID mode, so the setting is switched off, which also affects
            // later runs.
            EMCL3.instance.settings.useUids = false;
            popSession = new Pop3Client(MimeUtil.buffer);
            popSession.connect(EMCL3.instance.settings);
        }
        updateProgress(-1, -1, folderPath, null);
    }

    /**
     * Second half of opening: authenticates on the session from openSession. For kind 3 with
     * separate receive credentials but a blank receive user, the send user and password are copied
     * over first.
     */
    private void commitChanges()
        throws LimitException, IOException
    {
        if (isOffline)
        {
            if (EMCL3.instance.settings.separateReceive && EMCL3.instance.settings.mailUser.trim().length() == 0)
            {
                EMCL3.instance.settings.mailUser = EMCL3.instance.settings.smtpUser;
                EMCL3.instance.settings.receivePassword = EMCL3.instance.settings.sendPassword;
            }
            SmtpProtocol.authenticate(EMCL3.instance.settings);
        } else
        if (isRemote)
            imapSession.login(EMCL3.instance.settings);
        else
            popSession.login(EMCL3.instance.settings);
        updateProgress(-1, -1, folderPath, null);
    }

    /**
     * Loads the server list: ids into uids and sizes into sizes, by UID for IMAP with useBatch, by
     * sequence range for other IMAP sessions, and by listing for POP. It then reads the stored
     * ids, counts new messages and picks the batch into pendingIds, whose size becomes
     * pendingCount.
     */
    public void loadList()
        throws Exception, IOException, LimitException, RecordStoreException, RecordStoreFullException
    {
        if (isRemote)
        {
            if (useBatch)
            {
                total = imapSession.getMessageCount();
                uids = imapSession.fetchMessageList(0, total, total);
                if (uids != null)
                    sizes = parseSizes(imapSession.fetchSizes(uids));
                else
                    sizes = null;
                // With UIDs the count shown is the server's search count instead of the mailbox
                // size.
                total = imapSession.getSearchCount();
            } else
            {
                total = imapSession.getMessageCount();
                uids = imapSession.fetchMessageList(0, total, total);
                sizes = parseSizes(imapSession.fetchSizeRange(0, total));
            }
        } else
        {
            total = popSession.getMessageCount();
            uids = popSession.getListing(0, total, true);
            sizes = parseSizes(popSession.getListing(0, total, false));
        }
        selectedIds = EMCL3.instance.settings.getSelectedIds();
        if (!useBatch)
            count = countNew(uids, selectedIds);
        else
            count = imapSession.getSearchCount();
        pendingIds = selectBatch(uids, selectedIds, sizes);
        pendingCount = pendingIds != null ? pendingIds.size() : 0;
    }

}
