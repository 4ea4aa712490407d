/*
 * Runs one mail session in a MIDP application: it connects over IMAP, POP3 or SMTP, lists and
 * downloads server messages, sends the outbox, and applies batch operations to records in local
 * folders. A numeric state field picks both the screen that buildScreen builds and the step that
 * run performs on a background thread. handleCommand reacts to user commands by changing that
 * state and starting a new Thread on this same object. Server ids, sizes, the pending queue and
 * the header rows live in fields shared by these steps, so a receive session runs prepareSession,
 * finishSession, loadMessageList, then fetchHeaders or downloadBodies. Cancellation and connection
 * status pass through static flags in ConnectionHolder.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.appl.emcl3.protocol.ImapClient;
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

/**
 * Each network or record-store step runs on a fresh Thread built from this object, and one
 * instance is restarted several times per session. Every run reads state to decide what to do, so
 * state must be set before a thread is started.
 */
public final class MailOperation implements Runnable {
    /**
     * Current step code. States 1 to 7, 10, 13 and 14 show the progress form, 8 is the server
     * header list, 9 a single message, 11 a local folder page, 12 the folder choice, 50 the
     * password box, and 51 and 52 alerts. States 125, 126 and 127 tell run to continue
     * downloading, to only log in, or to connect and log in.
     */
    private byte state;
    /**
     * Messages stored during this session by downloadBodies or by the download operation. When
     * positive, closing the session in state 51 rebuilds the record menu.
     */
    private int doneCount = 0;
    /**
     * Byte sizes from the server listing, indexed like messageIds. An entry that did not parse is
     * -1.
     */
    private int[] messageSizes = null;
    /**
     * Flag value for the server flag operation: 1 from the mark command, 2 from the unmark
     * command.
     */
    private byte moveMode;
    /**
     * True for mode 3, where the session sends over SMTP instead of receiving.
     */
    private boolean localMode;
    /**
     * True when receiving over IMAP rather than POP3.
     */
    private boolean remoteMode;
    /**
     * IMAP with retrieveAll set. Messages are then addressed by uid instead of by sequence number.
     */
    private boolean pipelined;
    /**
     * Label of the form user@host built in prepareSession. It is shown as the gauge label and in
     * the password prompt.
     */
    private String accountKey;
    /**
     * Message total reported by the server. In uid mode it is replaced by the search count after
     * the listing.
     */
    private int messageCount = 0;
    /**
     * Queue size when a download starts. It is the gauge maximum while the queue shrinks.
     */
    private int pendingCount = 0;
    /**
     * Server ids in server order. Position i corresponds to message number i + 1.
     */
    private String[] messageIds = null;
    /**
     * Ids stored in earlier sessions, loaded from the settings. New ids are merged back into this
     * list when a download ends.
     */
    private Vector skipIds = null;
    /**
     * Ids still to fetch, newest first, consumed from the front.
     */
    private Vector pendingQueue = null;
    /**
     * Ids fetched by downloadBodies, merged into the saved list in its finally block.
     */
    private Vector completedIds = null;
    /**
     * Estimated bytes of the batch chosen by selectBatch, counting oversized messages as 5120. run
     * compares it with ConnectionHolder.maxBatchCount.
     */
    private int totalBytes = 0;
    /**
     * Set when run caught an unexpected exception. While it is set, closing the session in state
     * 51 does not show the pending result alert.
     */
    private boolean failed = false;
    /**
     * Set from an AlertException whose errorCode is 1. After a failed connect or login it makes
     * run ask for the password again.
     */
    public boolean stopRequested = false;
    /**
     * Record being sent, or the record most recently built while fetching. A non-null value at
     * construction limits deleteMessages to that one record.
     */
    private RecordEntry currentEntry;
    private CachedPage currentPage;
    /**
     * One RecordEntry per row of messageList, in the same order. Row i and headers.elementAt(i)
     * therefore describe the same message, and both must shrink together.
     */
    private Vector headers;
    /**
     * Number of checked rows, read from the list when a command arrives.
     */
    private int selectedCount;
    /**
     * Checked state per row, filled by getSelectedCount and read by runOperation and runBatch.
     */
    private boolean[] selectedFlags = null;
    /**
     * Target folder chosen in state 12, taken from typeValues.
     */
    private int selectedIndex;
    /**
     * Operation chosen at construction. Unlike state it stays fixed, except that mode 4 becomes
     * mode 3 after its download.
     */
    private byte mode;
    /**
     * Local folder being shown. It is -1 when the rows come from the server, which also decides
     * where the OK of a 52 alert leads.
     */
    private int folderIndex;
    /**
     * First record shown on a folder page. It moves in steps of 50.
     */
    private int pageOffset;
    /**
     * Folder values behind the rows of the choice list in state 12.
     */
    private byte[] typeValues;
    /**
     * Flag that runBatch sets on local records: 256 from mark, 128 from unmark.
     */
    private int flagMask;
    /**
     * True while a password is missing and the password box is showing. run then leaves the screen
     * as it is.
     */
    private boolean hasMissing;
    /**
     * Result text of the last step. In mode 2 a non-null value makes run rebuild the list and show
     * this text briefly.
     */
    private String statusText;
    /**
     * Set after the user typed a password, so the next prepareSession skips the host and user
     * check once.
     */
    private boolean settingsChanged = false;
    /**
     * IMAP client while remoteMode holds; closeProtocol logs it out and sets it to null.
     */
    private ImapClient onlineProtocol;
    /**
     * POP3 client while neither localMode nor remoteMode holds.
     */
    private Pop3Client offlineProtocol;
    public Form mainForm;
    public List messageList;
    public TextBox inputBox;
    public Alert alert;
    /**
     * The gauge and the text item exist only after a progress form was built. updateProgress needs
     * both.
     */
    public Gauge progressGauge;
    public StringItem progressText;
    /**
     * Result alert from downloadBodies, shown later. Mode 4 shows it before switching to sending;
     * other modes show it when the session is closed in state 51.
     */
    private Alert pendingAlert = null;

    /**
     * Used for folder screens. The chained constructors set folderIndex to -1, so it is
     * overwritten here afterwards.
     */
    public MailOperation(byte operation, int folderIndex) {
        this(operation);
        this.folderIndex = folderIndex;
        this.pageOffset = 0;
    }

    /**
     * Starts without a record. With mode 3 this makes deleteMessages send every outbox record.
     */
    public MailOperation(byte operation) {
        this(operation, (RecordEntry) null);
    }

    /**
     * state and mode start equal. Clearing the shared cancel flag keeps a cancel left from an
     * earlier session from stopping this one at once.
     */
    public MailOperation(byte operation, RecordEntry entry) {
        this.folderIndex = -1;
        this.currentEntry = entry;
        this.mode = operation;
        this.state = operation;
        ConnectionHolder.cancelled = false;
        this.statusText = null;
    }

    /**
     * Shows the first screen on the calling thread. States 1 to 4 get the progress form. State 11
     * only builds the folder page at the offset RecordMenu last used and starts no thread. Any
     * state other than 11 is then set to 127 and a thread is started to connect, whether or not a
     * screen was built.
     */
    public final void start2() {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4:
                createScreen(this.state, "\n");
                break;
            case 11:
                this.pageOffset = RecordMenu.lastOffset;
                Displayable screen = createScreen(this.state, CachedPage.getTypeLabel(this.folderIndex, false));
                EMCL3.instance.alertDisplay.showAlertThen((Alert) null, screen);
                break;
        }
        if (this.state != 11) {
            this.state = 127;
            new Thread(this).start();
        }
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Runs the step chosen by state, then decides the next screen. States 5 to 15 apply an
     * operation to checked rows, 127 connects and checks the password, 126 only logs in, and 125
     * fetches the queued messages. Any Exception is turned into an AlertException whose text is
     * shown during the routing at the end. That routing may start another thread on this object,
     * as happens after the message list is loaded.
     */
    public final void run() {
        // Each run starts from a clean result: an earlier cancel, failure, status text or stop
        // request is reset.
        ConnectionHolder.cancelled = false;
        this.failed = false;
        AlertException alertException = null;
        this.statusText = null;
        this.stopRequested = false;
        try {
            try {
                boolean openSession = false;
                switch (this.state) {
                    case 5:
                        runOperation(1, this.messageIds, (Vector) null, (byte) 1);
                        break;
                    case 6:
                        runBatch(4, this.headers, this.selectedFlags, -1, -1);
                        break;
                    case 7:
                        runOperation(3, this.messageIds, (Vector) null, this.moveMode);
                        break;
                    case 10:
                        runOperation(2, this.messageIds, this.skipIds, this.moveMode);
                        break;
                    case 13:
                        runBatch(5, this.headers, this.selectedFlags, this.folderIndex, this.selectedIndex);
                        break;
                    case 14:
                        runBatch(6, this.headers, this.selectedFlags, this.flagMask, -1);
                        break;
                    case 15:
                        runOperation(7, this.messageIds, (Vector) null, (byte) 0);
                        break;
                    // Second stage after the list was loaded. clearForm leaves the form with one
                    // empty item, so a size below 2 means the progress form must be built again
                    // before the fetch writes to it.
                    case 125:
                        this.state = this.mode;
                        if (this.mainForm.size() < 2) {
                            this.mainForm = (Form) createScreen(this.state, (String) null);
                        }
                        // Mode 2 fetches only headers into the selection list; modes 1 and 4
                        // download whole messages.
                        if (this.state == 2) {
                            fetchHeaders();
                        } else if (this.state == 1 || this.state == 4) {
                            downloadBodies();
                        }
                        break;
                    case 126:
                        openSession = true;
                        break;
                    // prepareSession opens the connection first. checkFields(true) only reports an
                    // empty password and does not throw, so the connection stays open while the
                    // user types the password.
                    case 127:
                        this.hasMissing = false;
                        prepareSession();
                        this.hasMissing = checkFields(true);
                        if (this.hasMissing) {
                            // the password is empty, ask for it before logging in
                            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 50, ErrorMessages.format(173, new String[]{this.accountKey})));
                        } else {
                            openSession = true;
                        }
                        break;
                }
                // Login happens here both right after connecting and, through state 126, after a
                // password was typed on an IMAP connection that stayed open.
                if (openSession) {
                    this.hasMissing = false;
                    this.stopRequested = false;
                    finishSession();
                    this.state = this.mode;
                    // The receiving modes list the server contents first; mode 3 sends the outbox
                    // instead.
                    if (this.state == 2 || this.state == 1 || this.state == 4) {
                        loadMessageList();
                        if (this.state == 1 || this.state == 4) {
                            // storedCount is the number of records already held across all groups.
                            // Together with RecordEntry.idStride it bounds how many more messages
                            // can be saved.
                            int storedCount = 0;
                            for (int group = 0; group < RecordEntry.groupCounts.length; group++) {
                                storedCount = (int) (storedCount + RecordEntry.groupCounts[group]);
                            }
                            // If the estimated batch exceeds ConnectionHolder.maxBatchCount, the
                            // queue is cut to the ids that fit, in queue order, and an alert with
                            // OK and skip is prepared. For example, a limit of 10000 with queued
                            // sizes 4000, 7000 and 3000 keeps the first and third ids.
                            if (this.totalBytes > ConnectionHolder.maxBatchCount) {
                                Vector selectBySize = selectBySize(this.pendingQueue, ConnectionHolder.maxBatchCount, -1);
                                if (this.mode == 8) {
                                    alertException = new AlertException(ErrorMessages.format(58, new String[]{String.valueOf(selectBySize.size())}));
                                    System.gc();
                                } else {
                                    this.pendingQueue = null;
                                    System.gc();
                                    this.pendingQueue = selectBySize;
                                    this.pendingCount = this.pendingQueue.size();
                                    this.alert = (Alert) buildScreen((byte) 52, "\n", ErrorMessages.format(179, new String[]{String.valueOf(this.pendingQueue.size())}));
                                }
                            }
                            // Second limit: no more ids than free record slots. With idStride 100,
                            // 95 stored records and 8 queued ids, the first 5 ids stay and the
                            // alert reports 95 and 5. State ends at 125, so the routing below
                            // either starts the fetch at once or waits for the alert.
                            if (this.pendingCount > RecordEntry.idStride - storedCount) {
                                Vector selectBySize2 = selectBySize(this.pendingQueue, -1L, RecordEntry.idStride - storedCount);
                                if (this.mode == 8) {
                                    alertException = new AlertException(ErrorMessages.format(160, new String[]{String.valueOf(selectBySize2.size())}));
                                    System.gc();
                                } else {
                                    this.pendingQueue = null;
                                    System.gc();
                                    this.pendingQueue = selectBySize2;
                                    this.alert = (Alert) buildScreen((byte) 52, "\n", ErrorMessages.format(207, new String[]{String.valueOf(storedCount), String.valueOf(this.pendingQueue.size())}));
                                    this.pendingCount = this.pendingQueue != null ? this.pendingQueue.size() : 0;
                                    this.state = 125;
                                }
                            } else {
                                this.pendingCount = this.pendingQueue != null ? this.pendingQueue.size() : 0;
                                this.state = 125;
                            }
                        } else {
                            this.pendingCount = this.pendingQueue != null ? this.pendingQueue.size() : 0;
                            this.state = 125;
                        }
                    } else if (this.state == 3) {
                        deleteMessages();
                    }
                }
            } catch (Exception e) {
                // Maps each failure to the alert text shown later. Record store errors become
                // message 141 as a three-second info alert. Certificate failures are split by
                // reason: 0 and 14 share message 8, 3 gets message 6, and every other reason gets
                // message 7.
                alertException = null;
                if (e instanceof RecordStoreFullException || e instanceof InvalidRecordIDException) {
                    alertException = new AlertException(ErrorMessages.get(141), AlertType.INFO, 3000);
                } else if (e instanceof CertificateException) {
                    byte reason = ((CertificateException) e).getReason();
                    if (reason == 0 || reason == 14) {
                        alertException = new AlertException(ErrorMessages.get(8));
                    } else if (reason == 3) {
                        alertException = new AlertException(ErrorMessages.get(6));
                    } else {
                        alertException = new AlertException(ErrorMessages.get(7));
                    }
                } else if (e instanceof AlertException) {
                    // An AlertException carries its own text. In mode 2 the generic receive
                    // failure 137 is replaced by 17. After a user cancel the text is dropped
                    // unless the step was sending (state 3).
                    if (e.getMessage() != null) {
                        alertException = (AlertException) e;
                        if (alertException.getMessage().equals(ErrorMessages.get(137)) && this.mode == 2) {
                            alertException = new AlertException(ErrorMessages.get(17));
                        }
                        if (ConnectionHolder.cancelled && this.state != 3) {
                            alertException = null;
                        }
                    }
                    this.stopRequested = ((AlertException) e).errorCode == 1;
                } else {
                    // Any other exception counts as a broken step. An IOException clears the
                    // connected flag. After a cancel the message is suppressed and connected is
                    // set to true, so finishOperation asks whether to disconnect instead of
                    // closing at once.
                    if (e instanceof IOException) {
                        ConnectionHolder.connected = false;
                    }
                    this.failed = true;
                    alertException = this.mode == 3 ? new AlertException(ErrorMessages.get(138)) : this.mode == 2 ? new AlertException(ErrorMessages.get(17)) : new AlertException(ErrorMessages.get(137));
                    if (ConnectionHolder.cancelled) {
                        alertException = null;
                        ConnectionHolder.connected = true;
                    }
                }
            }
        } catch (Throwable th) {
            // Reached when a Throwable escapes the handler above. It repeats the screen routing of
            // the normal path that follows and then rethrows the Throwable.
            if (this.state != 9) {
                clearForm();
            }
            if (this.state != 50) {
                if (this.state != 127 && this.state != 126) {
                    if (this.state == 125) {
                        if (this.alert == null) {
                            new Thread(this).start();
                            throw th;
                        }
                        EMCL3.instance.alertDisplay.showErrorAlert(this.alert);
                        throw th;
                    } else if (this.mode == 2) {
                        if (this.state != 9) {
                            if (alertException != null) {
                                EMCL3.instance.alertDisplay.showAlert(ConnectionHolder.createAlert(alertException.getMessage(), 3000));
                                finishOperation();
                            } else if (!this.hasMissing) {
                                Alert doneAlert = null;
                                if (this.statusText != null) {
                                    this.messageList = (List) createScreen((byte) 8, ErrorMessages.get(153));
                                    doneAlert = ConnectionHolder.createTimedAlert(this.statusText, 1500);
                                }
                                EMCL3.instance.alertDisplay.showAlertThen(doneAlert, this.messageList);
                            }
                            this.state = 8;
                        }
                        throw th;
                    } else if (this.mode == 4) {
                        if (this.pendingAlert != null) {
                            this.state = 3;
                            this.mode = 3;
                            EMCL3.instance.alertDisplay.showAlert(this.pendingAlert);
                            this.pendingAlert = null;
                            this.mainForm = (Form) createScreen(this.state, "\n");
                            this.state = 127;
                            new Thread(this).start();
                            throw th;
                        }
                        if (alertException != null) {
                            EMCL3.instance.alertDisplay.showAlert(ConnectionHolder.createAlert(alertException.getMessage(), 3000));
                        }
                        if (this.hasMissing) {
                            throw th;
                        }
                    } else {
                        if (this.mode == 11) {
                            throw th;
                        }
                        if (alertException != null) {
                            Alert resultAlert = alertException.alertType != null && alertException.alertType == AlertType.CONFIRMATION ? ConnectionHolder.createTimedAlert(alertException.getMessage(), alertException.timeout) : ConnectionHolder.createAlert(alertException.getMessage(), 3000);
                            EMCL3.instance.alertDisplay.showAlert(resultAlert);
                        }
                        if (EMCL3.recordMenu != null && EMCL3.recordMenu.listType == 3) {
                            EMCL3.recordMenu = new RecordMenu(3, false);
                        }
                        if (this.hasMissing) {
                            throw th;
                        }
                    }
                } else {
                    Alert errorAlert = null;
                    if (alertException != null) {
                        errorAlert = ConnectionHolder.createAlert(alertException.getMessage(), 3000);
                    }
                    if (this.stopRequested) {
                        EMCL3.instance.alertDisplay.showAlertThen(errorAlert, createScreen((byte) 50, ErrorMessages.format(173, new String[]{this.accountKey})));
                        throw th;
                    }
                    if (this.hasMissing) {
                        throw th;
                    }
                    EMCL3.instance.alertDisplay.showAlert(errorAlert);
                }
                finishOperation();
            }
            throw th;
        }
        // In state 9, mainForm is the message form on screen, so it is kept. Every other state
        // strips the progress form's items and commands.
        if (this.state != 9) {
            clearForm();
        }
        // State 50 means the password box is showing. Nothing more happens until the user answers
        // it.
        if (this.state != 50) {
            if (this.state != 127 && this.state != 126) {
                // With no limit alert, the fetch starts at once on a new thread. Otherwise the
                // alert waits: OK in handleCommand starts the thread, and skip ends the session.
                if (this.state == 125) {
                    if (this.alert == null) {
                        new Thread(this).start();
                        return;
                    }
                    EMCL3.instance.alertDisplay.showErrorAlert(this.alert);
                    return;
                } else if (this.mode == 2) {
                    // The header list of mode 2 keeps the session open, since the user acts on its
                    // rows next. After a row operation statusText is set, so the list is rebuilt
                    // in state 8 and the result shown for 1.5 seconds. State 9 is left alone
                    // because a message form is already showing.
                    if (this.state != 9) {
                        if (alertException != null) {
                            EMCL3.instance.alertDisplay.showAlert(ConnectionHolder.createAlert(alertException.getMessage(), 3000));
                            finishOperation();
                        } else if (!this.hasMissing) {
                            Alert doneAlert = null;
                            if (this.statusText != null) {
                                this.messageList = (List) createScreen((byte) 8, ErrorMessages.get(153));
                                doneAlert = ConnectionHolder.createTimedAlert(this.statusText, 1500);
                            }
                            EMCL3.instance.alertDisplay.showAlertThen(doneAlert, this.messageList);
                        }
                        this.state = 8;
                    }
                    return;
                } else if (this.mode == 4) {
                    // Mode 4 receives and then sends. Once downloadBodies left a result alert, the
                    // object turns into a mode 3 send: it shows that alert, builds a new progress
                    // form and connects again in state 127 on a new thread.
                    if (this.pendingAlert != null) {
                        this.state = 3;
                        this.mode = 3;
                        EMCL3.instance.alertDisplay.showAlert(this.pendingAlert);
                        this.pendingAlert = null;
                        this.mainForm = (Form) createScreen(this.state, "\n");
                        this.state = 127;
                        new Thread(this).start();
                        return;
                    }
                    if (alertException != null) {
                        EMCL3.instance.alertDisplay.showAlert(ConnectionHolder.createAlert(alertException.getMessage(), 3000));
                    }
                    if (this.hasMissing) {
                        return;
                    }
                } else {
                    // A folder page in mode 11 has already shown its result screen from runBatch.
                    if (this.mode == 11) {
                        return;
                    }
                    // A CONFIRMATION alert, as thrown by deleteMessages when every message went
                    // out, keeps its own timeout. Other messages stay up for three seconds.
                    if (alertException != null) {
                        Alert resultAlert = alertException.alertType != null && alertException.alertType == AlertType.CONFIRMATION ? ConnectionHolder.createTimedAlert(alertException.getMessage(), alertException.timeout) : ConnectionHolder.createAlert(alertException.getMessage(), 3000);
                        EMCL3.instance.alertDisplay.showAlert(resultAlert);
                    }
                    // A record menu of list type 3 is replaced by a fresh one after the operation.
                    if (EMCL3.recordMenu != null && EMCL3.recordMenu.listType == 3) {
                        EMCL3.recordMenu = new RecordMenu(3, false);
                    }
                    if (this.hasMissing) {
                        return;
                    }
                }
            } else {
                // A state still at 127 or 126 means connect or login failed. With stopRequested
                // the password box is shown again behind the error alert. Otherwise the error is
                // shown and the session is closed or offered for closing.
                Alert errorAlert = null;
                if (alertException != null) {
                    errorAlert = ConnectionHolder.createAlert(alertException.getMessage(), 3000);
                }
                if (this.stopRequested) {
                    EMCL3.instance.alertDisplay.showAlertThen(errorAlert, createScreen((byte) 50, ErrorMessages.format(173, new String[]{this.accountKey})));
                    return;
                }
                if (this.hasMissing) {
                    return;
                }
                EMCL3.instance.alertDisplay.showAlert(errorAlert);
            }
            // finishOperation either asks whether to disconnect (state 51) or, when the connection
            // is gone, closes everything.
            finishOperation();
        }
    }

    /**
     * With canContinue true, it only reports whether the password for the session's direction is
     * empty; sending needs one only with authentication. With false, it applies
     * EmailSettings.configure and throws an info AlertException with message 136 when the host,
     * user or sender address is missing. Modes other than 1 to 4 neither report nor throw.
     */
    private boolean checkFields(boolean canContinue) throws AlertException {
        boolean f = false;
        if (canContinue) {
            switch (this.mode) {
                case 1:
                case 2:
                case 4:
                    f = EMCL3.instance.settings.receivePassword.length() == 0;
                    break;
                case 3:
                    f = EMCL3.instance.settings.sendAuthRequired && EMCL3.instance.settings.sendPassword.length() == 0;
                    break;
            }
        } else {
            switch (this.mode) {
                case 1:
                case 2:
                case 4:
                    EmailSettings.configure(EMCL3.instance.settings, EmailSettings.verbose);
                    f = EMCL3.instance.settings.receiveHost.length() == 0 || EMCL3.instance.settings.receiveUser.length() == 0;
                    break;
                case 3:
                    EmailSettings.configure(EMCL3.instance.settings, EmailSettings.syncEnabled);
                    f = EMCL3.instance.settings.sendHost.length() == 0 || EMCL3.instance.settings.emailAddress.length() == 0 || (EMCL3.instance.settings.sendAuthRequired && EMCL3.instance.settings.sendUser.length() == 0);
                    break;
            }
            if (f) {
                throw new AlertException(ErrorMessages.get(136), AlertType.INFO, 3000);
            }
        }
        return f;
    }

    /**
     * Handles a user command for the current state. It returns true only when the user left the
     * operation, after clearState(true) has released its data. Commands that start work set the
     * matching state, through createScreen or directly, and start a new thread on this object.
     */
    public final boolean handleCommand(Command command) {
        boolean back = false;
        // Stop only raises the shared cancel flag, which the loops check between messages, so the
        // running step ends by itself. A wait alert of up to 30 seconds is shown except on folder
        // pages.
        if (command == EMCL3.instance.stopCommand) {
            if (!ConnectionHolder.cancelled) {
                if (this.mode != 11) {
                    Alert alert = ConnectionHolder.createWaitAlert(ErrorMessages.get(49), 30000);
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, alert);
                }
                ConnectionHolder.cancelled = true;
            }
            return false;
        }
        switch (this.state) {
            case 2:
            case 5:
            case 7:
                if (command == EMCL3.instance.stopCommand) {
                    ConnectionHolder.cancelled = true;
                }
                break;
            case 8:
                if (command == EMCL3.instance.selectAllCommand) {
                    selectAll(this.messageList);
                } else if (command == EMCL3.instance.deselectAllCommand) {
                    deselectAll(this.messageList);
                } else if (command == EMCL3.instance.closeCommand) {
                    finishOperation();
                } else {
                    // The flag array is rebuilt from the list for each command, because rows may
                    // have been removed since the last one.
                    this.selectedFlags = new boolean[this.messageList.size()];
                    this.selectedCount = getSelectedCount(this.selectedFlags);
                    if (this.selectedCount <= 0) {
                        Alert emptyAlert = ConnectionHolder.createAlert(ErrorMessages.get(78), 3000);
                        EMCL3.instance.alertDisplay.showAlertThen(emptyAlert, this.messageList);
                    } else if (command == EMCL3.instance.countCommand) {
                        // Shows the number of checked rows in an alert with OK and skip. OK then
                        // runs operation 1 through state 5, which sets server flag 3 (or deletes
                        // by number on POP3) and afterwards expunges on IMAP.
                        this.selectedFlags = new boolean[this.messageList.size()];
                        this.selectedCount = getSelectedCount(this.selectedFlags);
                        EMCL3.instance.alertDisplay.showErrorAlert((Alert) buildScreen((byte) 52, "", ErrorMessages.format(26, new String[]{String.valueOf(this.selectedCount)})));
                    } else if (command == EMCL3.instance.downloadCommand) {
                        // Download runs operation 2 through state 10. It stores each checked
                        // message and adds its id to the saved list.
                        this.selectedFlags = new boolean[this.messageList.size()];
                        this.selectedCount = getSelectedCount(this.selectedFlags);
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 10, ""));
                        new Thread(this).start();
                    } else if (command == EMCL3.instance.markCommand) {
                        // Mark and unmark run operation 3 through state 7. moveMode carries the
                        // flag value, 1 or 2, sent to the server.
                        this.selectedFlags = new boolean[this.messageList.size()];
                        this.selectedCount = getSelectedCount(this.selectedFlags);
                        this.moveMode = 1;
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 7, ""));
                        new Thread(this).start();
                    } else if (command == EMCL3.instance.unmarkCommand) {
                        this.selectedFlags = new boolean[this.messageList.size()];
                        this.selectedCount = getSelectedCount(this.selectedFlags);
                        this.moveMode = 2;
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 7, ""));
                        new Thread(this).start();
                    } else if (command == EMCL3.instance.deleteCommand) {
                        // This command needs exactly one checked row; with more, an alert is
                        // shown. State 15 runs operation 7, which fetches that message and shows
                        // it as a form in state 9.
                        if (this.selectedCount > 1) {
                            Alert singleAlert = ConnectionHolder.createAlert(ErrorMessages.get(79), 3000);
                            EMCL3.instance.alertDisplay.showAlertThen(singleAlert, this.messageList);
                        } else {
                            this.selectedFlags = new boolean[this.messageList.size()];
                            this.selectedCount = getSelectedCount(this.selectedFlags);
                            EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
                            this.state = 15;
                            new Thread(this).start();
                        }
                    }
                }
                break;
            // Back from a message form rebuilds the header list. The list object is reused, so its
            // rows stay.
            case 9:
                if (command == EMCL3.instance.backCommand) {
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 8, ErrorMessages.get(153)));
                }
                break;
            case 11:
                // Back from a folder page returns to the record menu when the folder still holds
                // records, remembering the page offset for the next visit. An empty folder drops
                // the menu and returns to the application screen.
                if (command == EMCL3.instance.backCommand) {
                    int groupCount = RecordEntry.groupCount(this.folderIndex);
                    Displayable displayable;
                    if (EMCL3.recordMenu != null && groupCount > 0) {
                        RecordMenu.currentList = null;
                        RecordMenu.lastOffset = this.pageOffset;
                        EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
                        EMCL3.activeStatus = null;
                        System.gc();
                        displayable = EMCL3.recordMenu.showScreen((byte) 1, -1, 0);
                    } else {
                        if (groupCount == 0 && EMCL3.recordMenu != null) {
                            EMCL3.recordMenu = null;
                        }
                        EMCL3.activeStatus = null;
                        System.gc();
                        displayable = EMCL3.instance.currentScreen();
                    }
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, displayable);
                    back = true;
                } else if (command == EMCL3.instance.selectAllCommand) {
                    selectAll(this.messageList);
                } else if (command == EMCL3.instance.deselectAllCommand) {
                    deselectAll(this.messageList);
                } else if (command == EMCL3.instance.nextPageCommand) {
                    // Paging moves by 50 records. The list is dropped so buildList creates a new
                    // one at the new offset. Going back never goes below zero: offset 30 becomes
                    // 0.
                    this.pageOffset += 50;
                    this.messageList = null;
                    System.gc();
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 11, CachedPage.getTypeLabel(this.folderIndex, false)));
                } else if (command == EMCL3.instance.previousPageCommand) {
                    this.pageOffset = Math.max(this.pageOffset - 50, 0);
                    this.messageList = null;
                    System.gc();
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 11, CachedPage.getTypeLabel(this.folderIndex, false)));
                } else {
                    this.selectedFlags = new boolean[this.messageList.size()];
                    this.selectedCount = getSelectedCount(this.selectedFlags);
                    if (this.selectedCount <= 0) {
                        Alert emptyAlert = ConnectionHolder.createAlert(ErrorMessages.get(78), 3000);
                        EMCL3.instance.alertDisplay.showAlertThen(emptyAlert, this.messageList);
                    } else if (command == EMCL3.instance.viewCommand) {
                        // Asks through an alert with OK and skip whether to act on the checked
                        // records. OK runs runBatch operation 4 through state 6, which deletes
                        // their pages from this folder.
                        this.selectedFlags = new boolean[this.messageList.size()];
                        this.selectedCount = getSelectedCount(this.selectedFlags);
                        EMCL3.instance.alertDisplay.showErrorAlert((Alert) buildScreen((byte) 52, "", ErrorMessages.format(25, new String[]{String.valueOf(this.selectedCount), String.valueOf(CachedPage.getTypeLabel(this.folderIndex, false))})));
                    } else if (command == EMCL3.instance.chooseCommand) {
                        // Opens the folder choice. Picking a folder runs operation 5 through state
                        // 13 to move the checked records there.
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 12, (String) null));
                    } else if (command == EMCL3.instance.markCommand) {
                        // Local mark and unmark pass 256 or 128 to runBatch operation 6 through
                        // state 14.
                        this.flagMask = 256;
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 14, ""));
                        new Thread(this).start();
                    } else if (command == EMCL3.instance.unmarkCommand) {
                        this.flagMask = 128;
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 14, ""));
                        new Thread(this).start();
                    }
                }
                break;
            case 12:
                if (command == EMCL3.instance.backCommand) {
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 11, CachedPage.getTypeLabel(this.folderIndex, false)));
                } else if (command == EMCL3.instance.selectItemCommand) {
                    // The chosen row maps to a folder value through typeValues, which
                    // RecordMenu.buildChoiceList filled.
                    this.selectedIndex = this.typeValues[this.messageList.getSelectedIndex()];
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 13, ""));
                    new Thread(this).start();
                }
                break;
            case 50:
                // Back abandons the session. OK stores the typed password in the receive or send
                // settings. An open IMAP connection only needs state 126 to log in; otherwise the
                // streams are closed and state 127 connects again.
                if (command == EMCL3.instance.backCommand) {
                    this.alert = null;
                    finishOperation();
                    back = false;
                } else if (command == EMCL3.instance.okCommand) {
                    if (this.mode != 1 && this.mode != 4 && this.mode != 2) {
                        EMCL3.instance.settings.sendPassword = this.inputBox.getString();
                    } else {
                        EMCL3.instance.settings.receivePassword = this.inputBox.getString();
                    }
                    this.settingsChanged = true;
                    this.inputBox = null;
                    this.mainForm = (Form) createScreen(this.mode, "");
                    if (this.remoteMode) {
                        this.state = 126;
                    } else {
                        closeStreams();
                        this.state = 127;
                    }
                    EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(139));
                    new Thread(this).start();
                }
                break;
            case 51:
                // Answer to the disconnect question. Both answers close the client and the
                // streams; only confirm also resets the connection through ConnectionHolder. If
                // messages were stored, a new record menu is built. The download result is shown
                // unless the mode is 4 or the step failed.
                if (command == EMCL3.instance.confirmCommand) {
                    EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(140));
                    closeProtocol();
                    closeStreams();
                    ConnectionHolder.resetConnection(false);
                } else {
                    EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
                    closeProtocol();
                    closeStreams();
                }
                EMCL3.activeStatus = null;
                if (this.doneCount > 0 && (this.mode == 1 || this.mode == 4 || this.mode == 3 || this.mode == 2)) {
                    EMCL3.recordMenu = new RecordMenu(1, false);
                }
                if (this.pendingAlert != null && this.mode != 4 && !this.failed) {
                    EMCL3.instance.alertDisplay.showAlertThen(this.pendingAlert, EMCL3.instance.currentScreen());
                    this.pendingAlert = null;
                } else {
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, EMCL3.instance.currentScreen());
                }
                this.failed = false;
                back = true;
                break;
            case 52:
            case 125:
                // OK and skip for alert 52 and for the limit alert in state 125. In state 125, OK
                // continues the download in run. In state 52, OK starts the confirmed operation:
                // state 6 for a folder, state 5 for server rows.
                if (command == EMCL3.instance.okCommand) {
                    EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
                    if (this.state != 125) {
                        if (this.folderIndex != -1) {
                            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 6, ""));
                        } else {
                            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 5, ""));
                        }
                    }
                    new Thread(this).start();
                } else if (command == EMCL3.instance.skipCommand) {
                    // Skip in state 52 returns to the list the alert came from. In state 125 it
                    // drops all queues, raises the cancel flag and ends the session.
                    EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
                    if (this.state != 125) {
                        if (this.folderIndex != -1) {
                            this.alert = null;
                            deselectAll(this.messageList);
                            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 11, CachedPage.getTypeLabel(this.folderIndex, false)));
                        } else {
                            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 8, ErrorMessages.get(153)));
                        }
                    } else if (this.mode != 8) {
                        this.skipIds = null;
                        this.messageIds = null;
                        this.completedIds = null;
                        this.pendingQueue = null;
                        ConnectionHolder.cancelled = true;
                        System.gc();
                        finishOperation();
                    } else {
                        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 8, ErrorMessages.get(153)));
                    }
                }
                break;
        }
        // Leaving the operation drops all of its session data and screens.
        if (back) {
            clearState(true);
        }
        return back;
    }

    /**
     * Reads the header of each queued id into a new row of messageList and a RecordEntry in
     * headers, keeping the two in the same order. The gauge is updated after each id. With IMAP
     * retrieveAll, the position is counted up from 0 instead of being looked up in messageIds. Ids
     * that are not found add no row but still count as fetched.
     */
    private void fetchHeaders() throws AlertException {
        ConnectionHolder.cancelled = false;
        this.doneCount = 0;
        int fetched = 0;
        boolean ioFailed = false;
        try {
            createScreen((byte) 8, ErrorMessages.get(153));
            if (this.messageIds != null) {
                this.headers = new Vector();
                try {
                    int index = -1;
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, this.mainForm);
                    updateProgress(this.pendingCount, 0, this.accountKey, ErrorMessages.format(0, new String[]{String.valueOf(0), String.valueOf(this.pendingCount), String.valueOf(this.messageCount)}));
                    int size = this.pendingQueue.size();
                    // Each pass reads the front of the queue and removes it only at the end, so
                    // the loop runs at most the starting queue size.
                    for (int step = 0; step < size && !ConnectionHolder.cancelled; step++) {
                        String uid = (String) this.pendingQueue.elementAt(0);
                        if (EMCL3.instance.settings.retrieveAll && !EMCL3.instance.settings.isPop3) {
                            index++;
                        } else {
                            index = indexOf(this.messageIds, uid);
                        }
                        if (index > -1) {
                            this.currentPage = fetchEntry(true, uid, index);
                            this.currentEntry = new RecordEntry();
                            this.currentEntry.sortKey = ConnectionHolder.toTimestamp(this.currentPage.link);
                            this.currentEntry.type = 1;
                            this.currentPage.pipelined = EMCL3.instance.settings.isPop3;
                            this.currentPage.subject = EMCL3.appName;
                            this.currentPage.prepareSummary(this.currentEntry);
                            // Rows whose content type contains multipart/mixed get flag 64.
                            if (this.currentPage != null && this.currentPage.contentId != null && this.currentPage.contentId.indexOf("multipart/mixed") > -1) {
                                RecordEntry.addFlags(this.currentEntry, 64);
                            }
                            this.currentEntry.name = uid;
                            this.headers.addElement(this.currentEntry);
                            this.currentPage = null;
                            RecordMenu.appendRecordItem(this.messageList, false, true, this.currentEntry);
                        }
                        fetched++;
                        // The id leaves the queue only after its row was added and the page
                        // reference was dropped.
                        this.pendingQueue.removeElementAt(0);
                        System.gc();
                        updateProgress(this.pendingCount, fetched, this.accountKey, ErrorMessages.format(0, new String[]{String.valueOf(fetched), String.valueOf(this.pendingCount), String.valueOf(this.messageCount)}));
                    }
                } catch (Exception e) {
                    // An IOException marks the connection as lost. Every failure becomes an
                    // AlertException, which the outer handler turns into message 137.
                    if (e instanceof IOException) {
                        ioFailed = true;
                        ConnectionHolder.connected = false;
                    }
                    throw new AlertException(e.getMessage());
                } catch (OutOfMemoryError e) {
                    // Running out of memory drops the partial header list and rethrows as a plain
                    // Exception, which also ends as message 137.
                    this.headers = null;
                    this.currentPage = null;
                    this.currentEntry = null;
                    System.gc();
                    throw new Exception(e.getMessage());
                } finally {
                    // The list screen is set up and the rest of the queue dropped, whether or not
                    // the loop completed.
                    createScreen((byte) 8, ErrorMessages.get(153));
                    this.pendingQueue = null;
                    System.gc();
                }
            }
        } catch (Exception e) {
            throw new AlertException(ErrorMessages.get(137));
        } finally {
            // Unless the connection broke, the state moves to 8 and the number of fetched headers
            // is shown. run then shows the list.
            System.gc();
            this.statusText = null;
            if (fetched >= 0 && !ioFailed) {
                this.state = 8;
                EMCL3.instance.alertDisplay.showAlert(ConnectionHolder.createAlert(ErrorMessages.format(152, new String[]{String.valueOf(fetched)}), 3000));
            }
        }
    }

    /**
     * Applies a local operation to the checked records of a folder page: 4 deletes each page, 5
     * passes the current and chosen folders to RecordEntry.placeEntry, and 6 rewrites the record's
     * flags. Where the record menu's cached list holds the same record, that row is removed or
     * redrawn so the menu matches. Afterwards the page is rebuilt with a result alert.
     */
    private void runBatch(int operation, Vector vector, boolean[] selectedItems, int flags, int defaultTargetFolder) {
        ConnectionHolder.cancelled = false;
        Vector cachedEntries = null;
        List list = null;
        if (EMCL3.recordMenu != null) {
            cachedEntries = ConnectionHolder.cachedEntries;
            list = RecordMenu.getCurrentList();
        }
        String label = null;
        switch (operation) {
            case 4:
                label = ErrorMessages.get(23);
                break;
            case 5:
                label = ErrorMessages.format(135, new String[]{CachedPage.getTypeLabel(defaultTargetFolder, false)});
                break;
            case 6:
                if (flags == 256) {
                    label = ErrorMessages.get(189);
                } else if (flags == 128) {
                    label = ErrorMessages.get(190);
                }
                break;
        }
        updateProgress(this.selectedCount, 0, label, ErrorMessages.format(172, new String[]{"0", String.valueOf(this.selectedCount)}));
        int processed = 0;
        try {
            // A failed move or save skips the record without counting it, so processed counts only
            // records that were changed.
            for (int item = 0; item < selectedItems.length && !ConnectionHolder.cancelled; item++) {
                if (selectedItems[item]) {
                    RecordEntry recordEntry = (RecordEntry) vector.elementAt(item);
                    switch (operation) {
                        case 4: {
                            CachedPage.deletePage(recordEntry, this.folderIndex, false);
                            int position;
                            if (EMCL3.recordMenu != null && (position = recordEntry.indexOf(cachedEntries)) != -1) {
                                cachedEntries.removeElementAt(position);
                                list.delete(position);
                                if (list.size() <= 0) {
                                    RecordMenu.removeAllCommands();
                                }
                            }
                            break;
                        }
                        case 5:
                            try {
                                RecordEntry.placeEntry(flags, defaultTargetFolder, recordEntry, false);
                                int position;
                                if (EMCL3.recordMenu != null && (position = recordEntry.indexOf(cachedEntries)) != -1) {
                                    cachedEntries.removeElementAt(position);
                                    list.delete(position);
                                    if (list.size() <= 0) {
                                        RecordMenu.removeAllCommands();
                                    }
                                }
                            } catch (Exception e) {
                                // an entry that cannot be moved is skipped
                                continue;
                            }
                            break;
                        case 6: {
                            // Clears the three state flags, then sets the chosen one: 256 gives
                            // type 0, and 128 gives type 1 plus flag 131072. The cached copy gets
                            // the same type and its row is redrawn.
                            recordEntry.removeFlag(128);
                            recordEntry.removeFlag(256);
                            recordEntry.removeFlag(131072);
                            recordEntry.addFlag(flags);
                            int type = 1;
                            if (flags == 256) {
                                type = 0;
                            } else {
                                recordEntry.addFlag(131072);
                            }
                            try {
                                recordEntry.type = (byte) type;
                                RecordEntry.saveEntry(recordEntry, this.folderIndex);
                                int position;
                                if (EMCL3.recordMenu != null && (position = recordEntry.indexOf(cachedEntries)) != -1) {
                                    RecordEntry cachedEntry = (RecordEntry) cachedEntries.elementAt(position);
                                    cachedEntry.type = (byte) type;
                                    RecordMenu.appendRecord(list, false, position, cachedEntry);
                                }
                            } catch (Exception e) {
                                // an entry that cannot be saved is skipped
                                continue;
                            }
                            break;
                        }
                    }
                    processed++;
                    updateProgress(this.selectedCount, processed, label, ErrorMessages.format(172, new String[]{String.valueOf(processed), String.valueOf(this.selectedCount)}));
                }
            }
        } catch (Exception e) {
            Alert errorAlert = ConnectionHolder.createErrorAlert(e.getMessage(), -2);
            EMCL3.instance.alertDisplay.showAlert(errorAlert);
        } finally {
            // Store release is skipped for flag changes. A release failure is shown as an alert
            // and does not end the method.
            EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
            if (operation != 6) {
                try {
                    EMCL3.releaseStores(false, true, true);
                } catch (Exception e) {
                    Alert errorAlert = ConnectionHolder.createErrorAlert(e.getMessage(), -2);
                    EMCL3.instance.alertDisplay.showAlert(errorAlert);
                }
            }
        }
        String message = null;
        switch (operation) {
            case 4:
                message = ErrorMessages.format(99, new String[]{String.valueOf(processed), String.valueOf(CachedPage.getTypeLabel(this.folderIndex, false))});
                break;
            case 5:
                message = ErrorMessages.format(100, new String[]{String.valueOf(processed), String.valueOf(CachedPage.getTypeLabel(defaultTargetFolder, false))});
                break;
            case 6:
                message = ErrorMessages.format(flags == 256 ? 101 : 142, new String[]{String.valueOf(processed)});
                break;
        }
        // The page offset passes through RecordEntry.adjustOffset before the page is rebuilt,
        // since the folder may now hold fewer records.
        this.pageOffset = RecordEntry.adjustOffset(this.folderIndex, this.pageOffset);
        this.messageList = null;
        System.gc();
        Alert doneAlert = ConnectionHolder.createTimedAlert(message, 1500);
        EMCL3.instance.alertDisplay.showAlertThen(doneAlert, createScreen((byte) 11, CachedPage.getTypeLabel(this.folderIndex, false)));
        this.mainForm = null;
        System.gc();
    }

    /**
     * Applies a server operation to each checked header row. Operation 1 calls updateRemoteFlags
     * with deleteSeen set, 2 stores the whole message, 3 sets flag value flagMode and relabels the
     * row, and 7 fetches one message for display. Rows handled by 1 or 2 are removed from both
     * messageList and headers afterwards. The result count goes to statusText, which run shows
     * over the rebuilt list.
     */
    private void runOperation(int operation, String[] ids, Vector knownIds, byte flagMode) throws Exception {
        int processed = 0;
        Vector savedIds = null;
        Vector handledItems = new Vector();
        try {
            ConnectionHolder.cancelled = false;
            String label = null;
            switch (operation) {
                case 1:
                    label = ErrorMessages.get(27);
                    break;
                case 2:
                    label = this.accountKey;
                    savedIds = new Vector();
                    break;
                case 3:
                    if (flagMode == 1) {
                        label = ErrorMessages.get(189);
                    } else if (flagMode == 2) {
                        label = ErrorMessages.get(190);
                    }
                    break;
            }
            processed = 0;
            int total = this.selectedCount;
            switch (operation) {
                case 1:
                case 3:
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, currentDisplayable());
                    updateProgress(this.selectedCount, 0, label, ErrorMessages.format(172, new String[]{String.valueOf(0), String.valueOf(total)}));
                    break;
                case 2:
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, currentDisplayable());
                    updateProgress(this.selectedCount, 0, label, ErrorMessages.format(180, new String[]{String.valueOf(0), String.valueOf(this.selectedCount), String.valueOf(total)}));
                    break;
            }
            for (int item = 0; item < this.selectedFlags.length && !ConnectionHolder.cancelled; item++) {
                if (this.selectedFlags[item]) {
                    // The uid comes from the row's header. The header object and the server
                    // position are then looked up again by that uid.
                    String uid = ((RecordEntry) this.headers.elementAt(item)).name;
                    RecordEntry header = findHeader(this.headers, uid);
                    int index = indexOf(ids, uid);
                    switch (operation) {
                        case 1:
                            updateRemoteFlags(uid, index, true);
                            break;
                        case 2:
                            downloadMessage(uid, index, false);
                            RecordEntry.markGroupUnsorted(1);
                            savedIds.addElement(uid);
                            this.doneCount++;
                            break;
                        case 3:
                            // With retrieveAll the server call takes the uid; otherwise it takes
                            // the 1-based message number.
                            if (EMCL3.instance.settings.retrieveAll) {
                                this.onlineProtocol.setFlags(uid, flagMode);
                            } else {
                                this.onlineProtocol.setFlagsByNumber(index + 1, flagMode);
                            }
                            if (flagMode == 1) {
                                RecordEntry.removeFlags(header, 128);
                                RecordEntry.addFlags(header, 256);
                                header.type = 0;
                            } else if (flagMode == 2) {
                                RecordEntry.removeFlags(header, 256);
                                RecordEntry.addFlags(header, 128);
                                header.type = 1;
                            }
                            this.messageList.set(item, this.messageList.getString(item), EMCL3.flagsLabel(header));
                            break;
                        case 7:
                            this.currentPage = fetchEntry(true, uid, index);
                            break;
                    }
                    // The row is recorded after the server call, so a row whose call throws stays in
                    // the list.
                    handledItems.addElement(new Integer(item));
                    processed++;
                    switch (operation) {
                        case 1:
                        case 3:
                            updateProgress(this.selectedCount, processed, label, ErrorMessages.format(172, new String[]{String.valueOf(processed), String.valueOf(total)}));
                            break;
                        case 2:
                            updateProgress(this.selectedCount, processed, label, ErrorMessages.format(180, new String[]{String.valueOf(processed), String.valueOf(this.selectedCount), String.valueOf(total)}));
                            break;
                    }
                }
            }
        } catch (AlertException e) {
            throw new AlertException(e.getMessage());
        } finally {
            // Also runs when a server call throws, so the rows handled so far are still reported
            // and removed.
            if (operation != 7) {
                EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(165));
            }
            switch (operation) {
                case 1:
                    this.statusText = ErrorMessages.format(24, new String[]{String.valueOf(processed)});
                    break;
                case 2:
                    this.statusText = ErrorMessages.format(2, new String[]{String.valueOf(processed)});
                    break;
                case 3:
                    if (flagMode == 1) {
                        this.statusText = ErrorMessages.format(101, new String[]{String.valueOf(processed)});
                    } else {
                        this.statusText = ErrorMessages.format(142, new String[]{String.valueOf(processed)});
                    }
                    break;
                case 7:
                    EMCL3.instance.alertDisplay.showAlertThen((Alert) null, createScreen((byte) 9, (String) null));
                    this.currentPage = null;
                    System.gc();
                    break;
            }
            if (operation != 3 && operation != 7) {
                // Rows are deleted from the last handled index back to the first so earlier
                // indexes stay valid. Handled rows 1 and 3 delete row 3 first, then row 1.
                for (int position = handledItems.size() - 1; position >= 0; position--) {
                    this.messageList.delete(((Integer) handledItems.elementAt(position)).intValue());
                    this.headers.removeElementAt(((Integer) handledItems.elementAt(position)).intValue());
                }
            }
            System.gc();
            deselectAll(this.messageList);
            // On IMAP, operation 1 ends with an expunge.
            if (!EMCL3.instance.settings.isPop3 && operation == 1) {
                this.onlineProtocol.expunge();
            }
            // Only the download operation creates savedIds. They are merged with knownIds into the
            // saved id list.
            if (savedIds != null) {
                EMCL3.instance.settings.saveFilteredList(knownIds, savedIds, ids);
            }
        }
    }

    /**
     * Sends the outbox over SMTP: the given currentEntry, or else every record of group 5. Each
     * record's page is sent, moved to group 3 with a new timestamp, stored again and removed from
     * the record menu's cached list. The method ends by throwing an AlertException carrying the
     * result. When every record went out (3 of 3) it is a 1.5-second confirmation; otherwise (2 of
     * 3) it holds the sent and total counts.
     */
    private void deleteMessages() throws RecordStoreException, AlertException, IOException {
        AlertException exc = null;
        this.statusText = null;
        boolean loadOutbox = false;
        int failedCount = 0;
        int sent = 0;
        int processed = 0;
        int total = 1;
        try {
            updateProgress(-1, -1, this.accountKey, (String) null);
            Vector outbox = null;
            if (this.currentEntry == null) {
                loadOutbox = true;
                outbox = new Vector();
                RecordEntry.loadGroup(5, outbox);
                total = outbox.size();
            }
            System.gc();
            this.statusText = ErrorMessages.format(1, new String[]{String.valueOf(0), String.valueOf(total)});
            updateProgress(total, 0, (String) null, this.statusText);
            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, this.mainForm);
            // Records are taken from the last to the first, and the loop stops between records on
            // cancel.
            for (int position = total - 1; position >= 0 && !ConnectionHolder.cancelled; position--) {
                if (loadOutbox) {
                    this.currentEntry = (RecordEntry) outbox.elementAt(position);
                }
                this.currentPage = CachedPage.loadPage(this.currentEntry, 4);
                if (ConnectionHolder.cancelled) {
                    break;
                }
                try {
                    // A page without heading, description and summary is refused with message 177
                    // and counts as failed.
                    if (this.currentPage.heading.length() <= 0 && this.currentPage.description.length() <= 0 && this.currentPage.summary.length() <= 0) {
                        throw new AlertException(ErrorMessages.format(177, new String[]{ErrorMessages.get(112)}));
                    }
                    // A page may be sent twice: once with false when it has a heading or
                    // description, and once with true when it has a summary.
                    if (this.currentPage.heading.length() > 0 || this.currentPage.description.length() > 0) {
                        SmtpProtocol.send(EMCL3.instance.settings, this.currentPage, this.currentEntry, false);
                    }
                    if (this.currentPage.summary != null && this.currentPage.summary.length() > 0) {
                        SmtpProtocol.send(EMCL3.instance.settings, this.currentPage, this.currentEntry, true);
                    }
                    this.currentPage.prepareSummary(this.currentEntry);
                    this.currentEntry.sortKey = System.currentTimeMillis();
                    RecordEntry.placeEntry(5, 3, this.currentEntry, true);
                    if (EMCL3.recordMenu != null) {
                        List currentList = RecordMenu.getCurrentList();
                        Vector cachedEntries = ConnectionHolder.cachedEntries;
                        int index = this.currentEntry.indexOf(cachedEntries);
                        if (index >= 0 && index < cachedEntries.size()) {
                            cachedEntries.removeElementAt(index);
                            currentList.delete(index);
                        }
                        if (currentList.size() <= 0) {
                            RecordMenu.removeAllCommands();
                        }
                    }
                    CachedPage.storePageFor(this.currentPage, this.currentEntry, 3, false, -1L, false, null, true);
                    sent++;
                } catch (AlertException e) {
                    // A failure with a message is shown over the progress form and counted; one
                    // without a message passes silently. Both still advance the count.
                    if (e.getMessage() != null) {
                        Alert failAlert = ConnectionHolder.createAlert(e.getMessage(), 3000);
                        EMCL3.instance.alertDisplay.showAlertThen(failAlert, this.mainForm);
                        failedCount++;
                    }
                }
                processed++;
                this.statusText = ErrorMessages.format(1, new String[]{String.valueOf(processed), String.valueOf(total)});
                updateProgress(total, processed, (String) null, this.statusText);
                System.gc();
            }
        } catch (Exception e) {
            exc = new AlertException(e.getMessage());
        } finally {
            // Record stores are reset whether or not sending succeeded.
            this.statusText = null;
            EMCL3.resetStores();
            System.gc();
        }
        // Any failed record adds a general send-failure alert ahead of the result.
        if (failedCount > 0 && exc == null) {
            Alert failAlert = ConnectionHolder.createAlert(ErrorMessages.get(138), 3000);
            EMCL3.instance.alertDisplay.showAlert(failAlert);
        }
        if (sent == total && exc == null) {
            exc = new AlertException(ErrorMessages.format(103, new String[]{String.valueOf(sent)}), AlertType.CONFIRMATION, 1500);
        } else if (exc == null) {
            exc = new AlertException(ErrorMessages.format(1, new String[]{String.valueOf(sent), String.valueOf(total)}));
        }
        if (exc != null) {
            throw exc;
        }
    }

    /**
     * Counts the ids not in filter, or all ids when filter is null. A cancel during the scan
     * throws a bare Exception, which run then handles as a cancelled step.
     */
    private static int countMissing(String[] ids, Vector filter) throws Exception {
        int count = 0;
        if (ids != null) {
            for (int i = 0; i < ids.length && !ConnectionHolder.cancelled; i++) {
                if (filter == null || !filter.contains(ids[i])) {
                    count++;
                }
            }
        }
        if (ConnectionHolder.cancelled) {
            throw new Exception();
        }
        return count;
    }

    /**
     * Builds the download queue from the newest id backwards, taking at most mailsToRetrieve ids
     * not already in filter. totalBytes sums their sizes and counts any message above 56320 bytes
     * as 5120. For ids a, b, c with sizes 1000, 60000 and 2000, c in filter and a limit of 5, the
     * queue is b, a and totalBytes is 6120.
     */
    private Vector selectBatch(String[] ids, Vector filter, int[] sizes) throws Exception {
        this.totalBytes = 0;
        if (ids == null || sizes == null) {
            return null;
        }
        Vector vector = new Vector();
        int index = ids.length - 1;
        int taken = 0;
        // The cancel flag is checked on every step; a cancel throws after the loop.
        while (index >= 0 && taken < EMCL3.instance.settings.mailsToRetrieve && !ConnectionHolder.cancelled) {
            boolean known = filter != null && filter.contains(ids[index]);
            if (!known) {
                int size = sizes[index];
                // oversized messages only count with their header size
                if (size > 56320) {
                    size = 5120;
                }
                this.totalBytes += size;
                vector.addElement(ids[index]);
                taken++;
            }
            index--;
        }
        System.gc();
        if (ConnectionHolder.cancelled) {
            throw new Exception();
        }
        return vector;
    }

    /**
     * Chooses the protocol from the mode and settings and opens a connection without logging in.
     * Mode 3 uses SMTP and first checks that there is something to send. Receiving uses IMAP, or
     * POP3, for which retrieveAll is switched off so later steps address messages by number.
     */
    private void prepareSession() throws AlertException, CertificateException {
        this.localMode = this.mode == 3;
        this.remoteMode = !this.localMode && !EMCL3.instance.settings.isPop3;
        this.pipelined = EMCL3.instance.settings.retrieveAll && this.remoteMode;
        if (this.localMode) {
            int groupCount;
            if (this.currentEntry != null) {
                groupCount = 1;
            } else {
                groupCount = RecordEntry.groupCount(5);
            }
            if (groupCount <= 0) {
                throw new AlertException(ErrorMessages.get(4));
            }
        } else {
            // Receiving sessions start with cleared shared buffers, which both clients are given
            // below.
            ConnectionHolder.clearBuffers();
        }
        if (!this.settingsChanged) {
            checkFields(false);
        }
        this.settingsChanged = false;
        EMCL3.instance.alertDisplay.showMessage(ErrorMessages.get(139));
        // For sending, the label is sendUser@sendHost, or only the host when no authentication is
        // used.
        this.accountKey = new StringBuffer().append(ConnectionHolder.joinAddress(EMCL3.instance.settings.receiveUser, "@")).append("@").append(EMCL3.instance.settings.receiveHost).toString();
        if (this.localMode) {
            this.accountKey = EMCL3.instance.settings.sendAuthRequired ? new StringBuffer().append(ConnectionHolder.joinAddress(EMCL3.instance.settings.sendUser, "@")).append("@").append(EMCL3.instance.settings.sendHost).toString() : EMCL3.instance.settings.sendHost;
            SmtpProtocol.connect(EMCL3.instance.settings);
        } else if (this.remoteMode) {
            this.onlineProtocol = new ImapClient(ConnectionHolder.buffer);
            this.onlineProtocol.connect(EMCL3.instance.settings);
        } else {
            EMCL3.instance.settings.retrieveAll = false;
            this.offlineProtocol = new Pop3Client(ConnectionHolder.buffer);
            this.offlineProtocol.connect(EMCL3.instance.settings);
        }
        updateProgress(-1, -1, this.accountKey, (String) null);
    }

    /**
     * Logs in on the client that prepareSession opened. For SMTP with authentication and a blank
     * send user, the receive user and password are first copied into the send settings.
     */
    private void finishSession() throws AlertException, IOException {
        if (this.localMode) {
            if (EMCL3.instance.settings.sendAuthRequired && EMCL3.instance.settings.sendUser.trim().length() == 0) {
                EMCL3.instance.settings.sendUser = EMCL3.instance.settings.receiveUser;
                EMCL3.instance.settings.sendPassword = EMCL3.instance.settings.receivePassword;
            }
            SmtpProtocol.login(EMCL3.instance.settings);
        } else if (this.remoteMode) {
            this.onlineProtocol.login(EMCL3.instance.settings);
        } else {
            this.offlineProtocol.login(EMCL3.instance.settings);
        }
        updateProgress(-1, -1, this.accountKey, (String) null);
    }

    /**
     * Reads ids and sizes from the server into two arrays indexed alike, then builds the pending
     * queue. In uid mode the sizes are fetched for the listed ids and messageCount becomes the
     * search count. Otherwise IMAP sizes cover the range 0 to messageCount, and POP3 uses one
     * listing call with true for ids and false for sizes.
     */
    private void loadMessageList() throws Exception, IOException, AlertException, RecordStoreException, RecordStoreFullException {
        if (this.remoteMode) {
            if (this.pipelined) {
                this.messageCount = this.onlineProtocol.getMessageCount();
                this.messageIds = this.onlineProtocol.fetchUids(0, this.messageCount, this.messageCount);
                this.messageSizes = this.messageIds != null ? parseSizes(this.onlineProtocol.fetchUidList(this.messageIds)) : null;
                this.messageCount = this.onlineProtocol.getSearchCount();
            } else {
                this.messageCount = this.onlineProtocol.getMessageCount();
                this.messageIds = this.onlineProtocol.fetchUids(0, this.messageCount, this.messageCount);
                this.messageSizes = parseSizes(this.onlineProtocol.fetchUidRange(0, this.messageCount));
            }
        } else {
            this.messageCount = this.offlineProtocol.getMessageCount();
            this.messageIds = this.offlineProtocol.listMessages(0, this.messageCount, true);
            this.messageSizes = parseSizes(this.offlineProtocol.listMessages(0, this.messageCount, false));
        }
        this.skipIds = EMCL3.instance.settings.loadList();
        if (!this.pipelined) {
            countMissing(this.messageIds, this.skipIds);
        }
        this.pendingQueue = selectBatch(this.messageIds, this.skipIds, this.messageSizes);
        this.pendingCount = this.pendingQueue != null ? this.pendingQueue.size() : 0;
    }

    /**
     * Takes ids from the front of the pending queue until it is empty or the user cancels. Each id
     * is stored through downloadMessage, recorded in completedIds and counted as downloaded or
     * header-only.
     */
    private void downloadBodies() throws RecordStoreFullException, RecordStoreException, AlertException, IOException {
        boolean loadFailed = false;
        int processed = 0;
        int downloaded = 0;
        int skipped = 0;
        try {
            System.gc();
            this.completedIds = new Vector();
            if (this.pendingCount >= 0 && this.pendingCount > 0) {
                this.statusText = ErrorMessages.format(180, new String[]{String.valueOf(0), String.valueOf(this.pendingCount), String.valueOf(this.messageCount)});
                updateProgress(this.pendingCount, 0, this.accountKey, this.statusText);
            }
            EMCL3.instance.alertDisplay.showAlertThen((Alert) null, this.mainForm);
            while (this.pendingQueue != null && !this.pendingQueue.isEmpty() && !ConnectionHolder.cancelled) {
                String uid = (String) this.pendingQueue.firstElement();
                boolean headerOnly = downloadMessage(uid, indexOf(this.messageIds, uid), false);
                this.pendingQueue.removeElementAt(0);
                this.completedIds.addElement(uid);
                RecordEntry.markGroupUnsorted(1);
                if (headerOnly) {
                    skipped++;
                } else {
                    downloaded++;
                }
                processed++;
                this.statusText = ErrorMessages.format(180, new String[]{String.valueOf(processed), String.valueOf(this.pendingCount), String.valueOf(this.messageCount)});
                updateProgress(this.pendingCount, processed, (String) null, this.statusText);
            }
        } catch (IOException e) {
            loadFailed = true;
            throw e;
        } catch (AlertException e) {
            loadFailed = true;
            throw new AlertException(ErrorMessages.get(137));
        } finally {
            // The result alert follows the counts. None stored gives message 156. Only full
            // downloads, such as 3 and 0, give a 1.5-second alert showing 3. Any header-only ones,
            // such as 2 and 1, give message 98 with both counts. A failure not caused by cancel
            // drops the alert. The saved id list read as skipIds is updated in every case.
            this.doneCount = downloaded + skipped;
            if (downloaded + skipped <= 0) {
                this.pendingAlert = ConnectionHolder.createAlert(ErrorMessages.get(156), 3000);
            } else if (skipped <= 0 && downloaded > 0) {
                this.pendingAlert = ConnectionHolder.createTimedAlert(ErrorMessages.format(2, new String[]{String.valueOf(downloaded)}), 1500);
            } else if (skipped >= 0) {
                this.pendingAlert = ConnectionHolder.createAlert(ErrorMessages.format(98, new String[]{String.valueOf(downloaded), String.valueOf(skipped)}), 3000);
            }
            if (loadFailed && !ConnectionHolder.cancelled) {
                this.pendingAlert = null;
            }
            EMCL3.instance.settings.saveFilteredList(this.skipIds, this.completedIds, this.messageIds);
            this.skipIds = null;
            this.messageIds = null;
            this.completedIds = null;
            this.pendingQueue = null;
            System.gc();
        }
    }

    /**
     * Stores one server message through storePageFor with group 1. It returns true when only a
     * summary was kept because the message exceeds 51200 bytes. Oversized messages get the text of
     * message 3 as body and flag 262144; others get flag 4, plus flag 64 when the page has named
     * entries. The record type is 3 on IMAP and 2 on POP3; an IMAP fetch that reached its end also
     * uses type 2.
     */
    private boolean downloadMessage(String uid, int index, boolean deleteSeen) throws RecordStoreException, AlertException, IOException {
        CachedPage fetchEntry = fetchEntry(this.messageSizes[index] > 51200, uid, index);
        boolean skipped = false;
        RecordEntry entry = new RecordEntry();
        entry.type = 1;
        RecordEntry.addFlags(entry, 128);
        RecordEntry.addFlags(entry, 131072);
        RecordEntry.removeFlags(entry, 4);
        fetchEntry.prepareSummary(entry);
        entry.name = uid;
        entry.sortKey = ConnectionHolder.toTimestamp(fetchEntry.link);
        entry.type = this.remoteMode ? (byte) 3 : (byte) 2;
        fetchEntry.pipelined = !this.remoteMode;
        if (this.remoteMode && this.onlineProtocol.endReached) {
            entry.type = 2;
            fetchEntry.pipelined = true;
        }
        fetchEntry.subject = EMCL3.appName;
        if (this.messageSizes[index] > 51200) {
            fetchEntry.body = ErrorMessages.get(3);
            entry.addFlag(262144);
            skipped = true;
        } else {
            RecordEntry.addFlags(entry, 4);
        }
        if (fetchEntry.hasNamedEntries && !skipped) {
            RecordEntry.addFlags(entry, 64);
        }
        if (this.remoteMode) {
            if (this.onlineProtocol.endReached) {
                // drop the multipart preamble before storing the body
                int firstBoundary = ConnectionHolder.indexOfBytes(ConnectionHolder.buffer, "boundary", 0, fetchEntry.offsets[0]);
                int secondBoundary = ConnectionHolder.indexOfBytes(ConnectionHolder.buffer, "boundary", firstBoundary + 1, fetchEntry.offsets[0]);
                int bodyStart = 0;
                // For example, with the first match at 10, the second at 50, the next newline at
                // 60 and offsets[0] at 500, the 440 bytes from the newline on move to the buffer
                // start and offsets[0] becomes 440. If either match is not above 0, bodyStart
                // stays 0 and nothing moves.
                if (firstBoundary > 0 && secondBoundary > 0) {
                    bodyStart = ConnectionHolder.indexOfBytes(ConnectionHolder.buffer, "\n", secondBoundary, fetchEntry.offsets[0]);
                }
                System.arraycopy(ConnectionHolder.buffer, bodyStart, ConnectionHolder.buffer, 0, fetchEntry.offsets[0] - bodyStart);
                fetchEntry.offsets[0] = fetchEntry.offsets[0] - bodyStart;
                CachedPage.storePageFor(fetchEntry, entry, 1, true, -1L, false, null, true);
                this.onlineProtocol.endReached = false;
            } else {
                CachedPage.storePageFor(fetchEntry, entry, 1, !this.remoteMode, -1L, true, null, false);
            }
        } else {
            CachedPage.storePageFor(fetchEntry, entry, 1, !this.remoteMode, -1L, true, null, true);
        }
        fetchEntry.hasNamedEntries = false;
        // Server flags change only after the record was stored, so a failed store leaves the
        // message untouched on the server.
        updateRemoteFlags(uid, index, deleteSeen);
        return skipped;
    }

    /**
     * Messages over 51200 bytes are not touched on the server unless deleteSeen is set. With
     * keepOnServer or deleteSeen, IMAP gets flag value 3 and POP3 deletes by number. Otherwise IMAP
     * gets flag value 1 and POP3 is left alone.
     */
    private void updateRemoteFlags(String uid, int index, boolean deleteSeen) throws IOException, AlertException {
        boolean oversized = this.messageSizes[index] > 51200;
        if (deleteSeen || !oversized) {
            if (EMCL3.instance.settings.keepOnServer || deleteSeen) {
                // index is 0-based in messageIds while the servers number messages from 1, hence
                // index + 1.
                if (this.remoteMode) {
                    if (this.pipelined) {
                        this.onlineProtocol.setFlags(uid, (byte) 3);
                    } else {
                        this.onlineProtocol.setFlagsByNumber(index + 1, (byte) 3);
                    }
                } else {
                    this.offlineProtocol.deleteMessage(index + 1);
                }
            } else if (this.remoteMode) {
                if (this.pipelined) {
                    this.onlineProtocol.setFlags(uid, (byte) 1);
                } else {
                    this.onlineProtocol.setFlagsByNumber(index + 1, (byte) 1);
                }
            }
        }
    }

    /**
     * With maxBytes set, keeps the ids in queue order whose size still leaves a positive budget,
     * skipping larger ones and going on. A budget of 10000 with sizes 4000, 7000 and 3000 keeps
     * the first and third. Sizes above 56320 count as 5120. With maxCount set instead, the first
     * maxCount ids are moved out of vector into the result, so maxCount must not exceed its size.
     */
    private Vector selectBySize(Vector vector, long maxBytes, int maxCount) {
        Vector selected = new Vector();
        int size = vector.size();
        if (maxBytes != -1) {
            this.totalBytes = 0;
            for (int i = 0; i < size && maxBytes > 0; i++) {
                String uid = (String) vector.elementAt(i);
                int index = indexOf(this.messageIds, uid);
                int messageSize = this.messageSizes[index];
                if (messageSize > 56320) {
                    messageSize = 5120;
                }
                if (maxBytes - messageSize > 0) {
                    selected.addElement(uid);
                    maxBytes -= messageSize;
                }
            }
        } else if (maxCount != -1) {
            // Each pass takes the current front, so the ids keep their queue order.
            for (int i = 0; i < maxCount; i++) {
                selected.addElement(vector.firstElement());
                vector.removeElementAt(0);
            }
        }
        return selected;
    }

    /**
     * Builds a screen with no alert message.
     */
    private Displayable createScreen(byte newState, String title) {
        return buildScreen(newState, title, (String) null);
    }

    /**
     * Builds the screen for newState, records newState in state and adds its commands.
     * clearTransientUi runs first, so any password box or alert held from before is released.
     * States without a screen of their own fall back to currentDisplayable.
     */
    private Displayable buildScreen(byte newState, String title, String message) {
        clearTransientUi();
        Displayable form = null;
        switch (newState) {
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
                // All progress states share one form with a gauge and a text item, which
                // updateProgress changes later.
                this.mainForm = new Form("\n");
                this.progressGauge = new Gauge("", false, 1, 1);
                this.progressGauge.setLayout(16899);
                this.mainForm.append(this.progressGauge);
                this.progressText = new StringItem("", "");
                this.progressText.setLayout(16387);
                this.mainForm.append(this.progressText);
                form = this.mainForm;
                break;
            case 8:
                // The header list is created once and reused. Its commands are removed first, and
                // addCommands puts them back only if rows remain.
                if (this.messageList == null) {
                    this.messageList = new List(title, 2);
                    this.messageList.setFitPolicy(1);
                }
                removeCommands(this.messageList);
                break;
            case 9:
                this.mainForm = this.currentPage.toForm((String) null);
                this.currentPage = null;
                System.gc();
                break;
            case 11:
                try {
                    // A new page gets a new headers vector, and buildList fills it alongside the
                    // rows; the last argument tells it whether the list is new. A failure releases
                    // the operation and shows an error alert, with record store full mapped to
                    // message 141.
                    if (this.messageList == null) {
                        this.headers = new Vector();
                    }
                    this.messageList = RecordMenu.buildList(title, this.folderIndex, this.pageOffset, 2, this.headers, this.messageList == null);
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    if (e instanceof RecordStoreFullException) {
                        errorMessage = ErrorMessages.get(141);
                    }
                    clearState(true);
                    EMCL3.activeStatus = null;
                    ConnectionHolder.createPlainAlert(errorMessage, currentDisplayable(), AlertType.ERROR, -2);
                }
                break;
            case 12:
                this.typeValues = new byte[3];
                this.messageList = RecordMenu.buildChoiceList(this.typeValues, this.folderIndex);
                break;
            case 50:
                this.inputBox = new TextBox(title, "", 30, 65536);
                break;
            case 51:
            case 52:
                this.alert = ConnectionHolder.createMessageAlert(message);
                form = this.alert;
                break;
        }
        // addCommands reads state, so the assignment has to come before it.
        this.state = newState;
        if (form == null) {
            form = currentDisplayable();
        }
        addCommands(form);
        return form;
    }

    /**
     * Picks what is on screen now: the password box first, then the list in the list states, then
     * the form, then the application's own screen.
     */
    public final Displayable currentDisplayable() {
        Displayable displayable;
        if (this.inputBox != null) {
            displayable = this.inputBox;
        } else if (this.messageList != null && (this.state == 8 || this.state == 11 || this.state == 6 || this.state == 13 || this.state == 14 || this.state == 12)) {
            displayable = this.messageList;
        } else if (this.mainForm != null) {
            displayable = this.mainForm;
        } else {
            displayable = EMCL3.instance.currentScreen();
        }
        return displayable;
    }

    /**
     * Changes only what is given. A null text or label, a maximum of 0 or below, or a value below
     * 0 leaves that part as it was, so (-1, -1, label, null) only relabels the gauge. The progress
     * form must already exist.
     */
    private void updateProgress(int maxValue, int value, String label, String message) {
        if (message != null) {
            this.progressText.setText(message);
        }
        if (maxValue > 0) {
            this.progressGauge.setMaxValue(maxValue);
        }
        if (value > -1) {
            this.progressGauge.setValue(value);
        }
        if (label != null) {
            this.progressGauge.setLabel(label);
        }
    }

    /**
     * Adds the commands for the current state to displayable and sends its events to
     * EMCL3.instance. The command objects live on EMCL3.instance and pass through
     * ConnectionHolder.createCommand each time. List actions are added only when the list has
     * rows, while close or back is always added.
     */
    private void addCommands(Displayable displayable) {
        switch (this.state) {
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
                EMCL3.instance.stopCommand = ConnectionHolder.createCommand(EMCL3.instance.stopCommand, ErrorMessages.get(176), 2, 0);
                displayable.addCommand(EMCL3.instance.stopCommand);
                break;
            case 8:
                if (displayable == this.messageList && this.messageList.size() > 0) {
                    EMCL3.instance.downloadCommand = ConnectionHolder.createCommand(EMCL3.instance.downloadCommand, ErrorMessages.get(147), 8, 1);
                    displayable.addCommand(EMCL3.instance.downloadCommand);
                    EMCL3.instance.countCommand = ConnectionHolder.createCommand(EMCL3.instance.countCommand, ErrorMessages.get(145), 8, 2);
                    displayable.addCommand(EMCL3.instance.countCommand);
                    if (!EMCL3.instance.settings.isPop3) {
                        EMCL3.instance.markCommand = ConnectionHolder.createCommand(EMCL3.instance.markCommand, ErrorMessages.get(148), 8, 3);
                        displayable.addCommand(EMCL3.instance.markCommand);
                        EMCL3.instance.unmarkCommand = ConnectionHolder.createCommand(EMCL3.instance.unmarkCommand, ErrorMessages.get(149), 8, 4);
                        displayable.addCommand(EMCL3.instance.unmarkCommand);
                    }
                    EMCL3.instance.deleteCommand = ConnectionHolder.createCommand(EMCL3.instance.deleteCommand, ErrorMessages.get(161), 8, 5);
                    displayable.addCommand(EMCL3.instance.deleteCommand);
                    EMCL3.instance.selectAllCommand = ConnectionHolder.createCommand(EMCL3.instance.selectAllCommand, ErrorMessages.get(146), 8, 6);
                    displayable.addCommand(EMCL3.instance.selectAllCommand);
                    EMCL3.instance.deselectAllCommand = ConnectionHolder.createCommand(EMCL3.instance.deselectAllCommand, ErrorMessages.get(150), 8, 7);
                    displayable.addCommand(EMCL3.instance.deselectAllCommand);
                }
                EMCL3.instance.closeCommand = ConnectionHolder.createCommand(EMCL3.instance.closeCommand, ErrorMessages.get(194), 2, 0);
                displayable.addCommand(EMCL3.instance.closeCommand);
                break;
            case 9:
                displayable.addCommand(EMCL3.instance.backCommand);
                break;
            case 11:
                if (displayable == this.messageList && this.messageList.size() > 0) {
                    EMCL3.instance.viewCommand = ConnectionHolder.createCommand(EMCL3.instance.viewCommand, ErrorMessages.get(70), 8, 1);
                    displayable.addCommand(EMCL3.instance.viewCommand);
                    EMCL3.instance.chooseCommand = ConnectionHolder.createCommand(EMCL3.instance.chooseCommand, ErrorMessages.get(72), 8, 2);
                    displayable.addCommand(EMCL3.instance.chooseCommand);
                    EMCL3.instance.markCommand = ConnectionHolder.createCommand(EMCL3.instance.markCommand, ErrorMessages.get(74), 8, 3);
                    displayable.addCommand(EMCL3.instance.markCommand);
                    EMCL3.instance.unmarkCommand = ConnectionHolder.createCommand(EMCL3.instance.unmarkCommand, ErrorMessages.get(75), 8, 4);
                    displayable.addCommand(EMCL3.instance.unmarkCommand);
                    EMCL3.instance.selectAllCommand = ConnectionHolder.createCommand(EMCL3.instance.selectAllCommand, ErrorMessages.get(71), 8, 5);
                    displayable.addCommand(EMCL3.instance.selectAllCommand);
                    EMCL3.instance.deselectAllCommand = ConnectionHolder.createCommand(EMCL3.instance.deselectAllCommand, ErrorMessages.get(76), 8, 6);
                    displayable.addCommand(EMCL3.instance.deselectAllCommand);
                    // Paging commands depend on the folder's record count and the current offset.
                    RecordMenu.addPagingCommands(displayable, true, 6, RecordEntry.groupCount(this.folderIndex), this.pageOffset);
                }
                displayable.addCommand(EMCL3.instance.backCommand);
                break;
            case 12:
                EMCL3.instance.selectItemCommand = ConnectionHolder.createCommand(EMCL3.instance.selectItemCommand, ErrorMessages.get(200), 4, 0);
                ((List) displayable).setSelectCommand(EMCL3.instance.selectItemCommand);
                break;
            case 50:
                EMCL3.instance.okCommand = ConnectionHolder.createCommand(EMCL3.instance.okCommand, ErrorMessages.get(159), 4, 0);
                displayable.addCommand(EMCL3.instance.okCommand);
                displayable.addCommand(EMCL3.instance.backCommand);
                break;
            case 51:
                EMCL3.instance.confirmCommand = ConnectionHolder.createCommand(EMCL3.instance.confirmCommand, ErrorMessages.get(208), 4, 0);
                displayable.addCommand(EMCL3.instance.confirmCommand);
                EMCL3.instance.cancelCommand = ConnectionHolder.createCommand(EMCL3.instance.cancelCommand, ErrorMessages.get(155), 2, 1);
                displayable.addCommand(EMCL3.instance.cancelCommand);
                break;
            case 52:
                EMCL3.instance.okCommand = ConnectionHolder.createCommand(EMCL3.instance.okCommand, ErrorMessages.get(159), 4, 0);
                displayable.addCommand(EMCL3.instance.okCommand);
                EMCL3.instance.skipCommand = ConnectionHolder.createCommand(EMCL3.instance.skipCommand, ErrorMessages.get(164), 2, 1);
                displayable.addCommand(EMCL3.instance.skipCommand);
                break;
        }
        displayable.setCommandListener(EMCL3.instance);
    }

    /**
     * Ends a session step. If the connected flag is false, or a password or stop was pending, the
     * client is asked whether the connection is alive and the flag is updated. A live connection
     * leads to the disconnect question in state 51; otherwise the client and streams are closed
     * and the application screen is shown.
     */
    private void finishOperation() {
        boolean alive;
        if (!ConnectionHolder.connected || this.hasMissing || this.stopRequested) {
            if (this.remoteMode && this.onlineProtocol != null) {
                alive = this.onlineProtocol.isAlive();
                ConnectionHolder.connected = alive;
            } else if (this.localMode) {
                alive = SmtpProtocol.isConnected();
                ConnectionHolder.connected = alive;
            } else if (this.offlineProtocol != null) {
                alive = this.offlineProtocol.checkConnection();
                ConnectionHolder.connected = alive;
            }
        }
        if (ConnectionHolder.connected) {
            EMCL3.instance.alertDisplay.showErrorAlert((Alert) createConfirmScreen());
            return;
        }
        closeProtocol();
        closeStreams();
        ConnectionHolder.resetConnection(false);
        EMCL3.activeStatus = null;
        EMCL3.instance.alertDisplay.showAlertThen((Alert) null, EMCL3.instance.currentScreen());
    }

    /**
     * The disconnect question, answered in handleCommand state 51.
     */
    private Displayable createConfirmScreen() {
        return buildScreen((byte) 51, "\n", ErrorMessages.get(175));
    }

    /**
     * With fullReset, drops all session data and screens and detaches their listeners. Without it,
     * only the password box and the alert go.
     */
    private void clearState(boolean fullReset) {
        clearTransientUi();
        if (fullReset) {
            this.statusText = null;
            this.currentEntry = null;
            this.currentPage = null;
            this.typeValues = null;
            this.accountKey = null;
            this.messageSizes = null;
            this.messageIds = null;
            this.skipIds = null;
            this.pendingQueue = null;
            this.completedIds = null;
            this.headers = null;
            this.selectedFlags = null;
            this.pendingAlert = null;
            if (this.messageList != null) {
                this.messageList.setCommandListener(null);
            }
            this.messageList = null;
            if (this.mainForm != null) {
                this.mainForm.setCommandListener(null);
                this.progressGauge = null;
                this.progressText = null;
                this.mainForm = null;
            }
        }
    }

    /**
     * Releases the password box and the alert, detaching the box's listener first.
     */
    private void clearTransientUi() {
        if (this.inputBox != null) {
            this.inputBox.setCommandListener(null);
        }
        this.inputBox = null;
        this.alert = null;
        System.gc();
    }

    /**
     * Empties the progress form but keeps it with one empty item and a blank title. run's state
     * 125 step recognises this by a size below 2.
     */
    private void clearForm() {
        if (this.mainForm != null) {
            this.mainForm.removeCommand(EMCL3.instance.stopCommand);
            this.mainForm.deleteAll();
            this.mainForm.append("");
            this.mainForm.setTitle("\n");
            this.mainForm.setCommandListener(null);
        }
    }

    /**
     * Closes whichever client this session used and forgets it: SMTP disconnect, IMAP logout or
     * POP3 disconnect.
     */
    private void closeProtocol() {
        if (this.localMode) {
            SmtpProtocol.disconnect();
            return;
        }
        if (!this.remoteMode || this.onlineProtocol == null) {
            if (this.offlineProtocol != null) {
                this.offlineProtocol.disconnect(true);
                this.offlineProtocol = null;
                return;
            }
            return;
        }
        this.onlineProtocol.logout(true);
        this.onlineProtocol = null;
    }

    /**
     * Closes the shared socket streams and ignores close errors, including a stream that is
     * already null. Both fields are set to null in every case.
     */
    private static void closeStreams() {
        try {
            ConnectionHolder.outputStream.close();
        } catch (Exception e) {
            // the stream is dropped anyway
        } finally {
            ConnectionHolder.outputStream = null;
        }
        try {
            ConnectionHolder.inputStream.close();
        } catch (Exception e) {
            // the stream is dropped anyway
        } finally {
            ConnectionHolder.inputStream = null;
        }
    }

    /**
     * Fills flags from the list's checked rows and returns how many are checked. It returns 0 with
     * no list, no array or an empty list. flags must have the list's length.
     */
    private int getSelectedCount(boolean[] flags) {
        int count = 0;
        if (this.messageList != null && flags != null && this.messageList.size() > 0) {
            count = this.messageList.getSelectedFlags(flags);
        }
        return count;
    }

    /**
     * Linear search for the first equal id, returning -1 when there is none. ids must not be null.
     */
    private static int indexOf(String[] ids, String uid) {
        int found = -1;
        int i = 0;
        while (i < ids.length && found == -1) {
            if (ids[i] != null && ids[i].equals(uid)) {
                found = i;
            }
            i++;
        }
        return found;
    }

    /**
     * Fetches one message page. Without large, it reads header fields (by uid in uid mode, else by
     * number) or POP3 headers using the message size. With large, it reads a part into an empty
     * page on IMAP or a summary on POP3. downloadMessage sets large above 51200 bytes;
     * fetchHeaders and the view operation always set it.
     */
    private CachedPage fetchEntry(boolean large, String uid, int index) throws IOException, AlertException {
        CachedPage cachedPage;
        if (!large) {
            cachedPage = this.remoteMode ? this.pipelined ? this.onlineProtocol.fetchHeaderFields(uid, true) : this.onlineProtocol.fetchHeaderFields(String.valueOf(index + 1), false) : this.offlineProtocol.fetchHeaders(index + 1, this.messageSizes[index]);
        } else if (this.remoteMode) {
            CachedPage emptyPage = new CachedPage(true);
            cachedPage = this.pipelined ? this.onlineProtocol.fetchPartByUid(emptyPage, uid, true) : this.onlineProtocol.fetchPart(emptyPage, index + 1);
        } else {
            cachedPage = this.offlineProtocol.fetchSummary(index + 1);
        }
        return cachedPage;
    }

    /**
     * Returns the first header whose name equals uid, or null.
     */
    private static RecordEntry findHeader(Vector vector, String uid) {
        RecordEntry found = null;
        int i = 0;
        while (i < vector.size() && found == null) {
            RecordEntry candidate = (RecordEntry) vector.elementAt(i);
            if (candidate.name.equals(uid)) {
                found = candidate;
            }
            i++;
        }
        return found;
    }

    /**
     * Converts the listed sizes to ints. An entry that does not parse becomes -1, which passes
     * every size check as small.
     */
    private static int[] parseSizes(String[] sizeStrings) {
        if (sizeStrings == null) {
            return null;
        }
        int[] sizes = new int[sizeStrings.length];
        for (int i = 0; i < sizes.length; i++) {
            try {
                sizes[i] = Integer.parseInt(sizeStrings[i]);
            } catch (NumberFormatException e) {
                sizes[i] = -1;
            }
        }
        return sizes;
    }

    /**
     * Checks every row of the list.
     */
    private static void selectAll(List list) {
        boolean[] flags = new boolean[list.size()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        list.setSelectedFlags(flags);
    }

    private static void deselectAll(List list) {
        list.setSelectedFlags(new boolean[list.size()]);
    }

    /**
     * Removes the header-list actions so that a list left with no rows loses them; addCommands
     * adds them back only while rows remain.
     */
    private static void removeCommands(Displayable displayable) {
        if (EMCL3.instance.downloadCommand != null) {
            displayable.removeCommand(EMCL3.instance.downloadCommand);
        }
        if (EMCL3.instance.countCommand != null) {
            displayable.removeCommand(EMCL3.instance.countCommand);
        }
        if (EMCL3.instance.markCommand != null) {
            displayable.removeCommand(EMCL3.instance.markCommand);
        }
        if (EMCL3.instance.unmarkCommand != null) {
            displayable.removeCommand(EMCL3.instance.unmarkCommand);
        }
        if (EMCL3.instance.deleteCommand != null) {
            displayable.removeCommand(EMCL3.instance.deleteCommand);
        }
        if (EMCL3.instance.selectAllCommand != null) {
            displayable.removeCommand(EMCL3.instance.selectAllCommand);
        }
        if (EMCL3.instance.deselectAllCommand != null) {
            displayable.removeCommand(EMCL3.instance.deselectAllCommand);
        }
        if (EMCL3.instance.closeCommand != null) {
            displayable.removeCommand(EMCL3.instance.closeCommand);
        }
    }
}
