/*
 * Runs one mail job as a step machine. It connects to an IMAP, POP3 or SMTP server and logs in,
 * lists the server's message ids and sizes, and then downloads, previews or flags messages, or
 * sends the stored entries of group 5. It also deletes, moves and flags entries already stored on
 * the device. The byte actionType names the current step: createDisplayable sets it to the type of
 * the screen it builds, handleCommand reacts to commands on those screens, and server work starts
 * a new Thread on this same object so that run() dispatches on it. prepare, loadAccount and
 * fetchList must run before any download, because later steps index messageSizes by position in
 * messageIds.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.appl.emcl3.protocol.ImapProtocol;
import com.nokia.mid.appl.emcl3.protocol.Pop3Session;
import com.nokia.mid.appl.emcl3.protocol.SmtpProtocol;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One instance lives for the whole job, and run() is entered again from fresh threads. The fields
 * below are therefore the only memory between steps, and reset(true) clears them only when
 * handleCommand reports the job as handled.
 */
public final class MailTask implements Runnable {
  /**
   * Current step code. createDisplayable overwrites it with the type of the screen it builds, and
   * run sets 125, 126 or 127 to tell the next thread what to do. In handleCommand, 8, 9, 11 and 12
   * mark list, detail and choice screens.
   */
  private byte actionType;
  /**
   * Job requested at construction. It chooses the protocol in prepare and the closing screens in
   * run's finally block. It changes only when a mode 4 run that produced a result alert continues
   * as mode 3.
   */
  private byte startMode;
  /**
   * Summary text set by runSelectionTask. Under start mode 2, run's finally block shows it as a
   * confirmation alert over the list.
   */
  private String statusText;

  /**
   * Entry being built or sent. A non-null value at construction makes deleteMessages work on this
   * single entry instead of on group 5.
   */
  private RecordEntry currentMessage;
  private StoredPage currentPart;

  /**
   * The progress form, gauge and status line built by createDisplayable for the progress screen
   * types. updateProgress writes into them, so they must exist before it is called with a value or
   * text.
   */
  public Form form;
  public Gauge progressGauge;
  public StringItem statusItem;

  /**
   * Multiple-choice list whose rows line up by index with messageEntries and with the
   * selectedFlags array read from it.
   */
  public List messageList;
  public TextBox inputBox;
  public Alert alert;

  /**
   * -1 for server jobs; otherwise the stored group shown by list type 11. handleCommand uses the
   * -1 test to tell a local confirmation from a server one.
   */
  private int folderIndex;
  /**
   * First row of the current page of the stored list. The next and previous commands move it by
   * 50.
   */
  private int listOffset;
  /**
   * Filled with 3 entries by RecordListScreen.createChoiceList. The selected row index picks one
   * of them as the target group.
   */
  private byte[] selectionBytes;
  private int selectedType;
  /**
   * 256 when the markSeen command started the change and 128 for markUnseen. It reaches
   * applyToSelection as param1.
   */
  private int flagMode;

  private ImapProtocol imapProtocol;
  private Pop3Session pop3Session;
  /**
   * True for start mode 3; this selects the SmtpProtocol path in prepare, loadAccount, finish and
   * closeProtocol.
   */
  private boolean isRemoteStore;

  /**
   * True for IMAP, that is, when the job is not SMTP and settings.isPop3 is false.
   */
  private boolean isProtocolStream;
  /**
   * IMAP with settings.stateSaved set. Messages are then addressed by uid string rather than by
   * 1-based sequence number.
   */
  private boolean hasPushConnections;
  /**
   * user@host text built in prepare. It is shown as the gauge label and in the password prompt.
   */
  private String serverTarget;

  /**
   * Server sizes parallel to messageIds. A size that does not parse is stored as -1 by parseSizes.
   */
  private int[] messageSizes = null;
  private int messageCount = 0;
  /**
   * Number of ids queued for download in this run, after any trimming. It is the denominator of
   * the progress text and the gauge maximum.
   */
  private int remainingCount = 0;
  /**
   * Count of messages stored in this run. A positive value makes the exit path of handleCommand
   * rebuild EMCL3.listMenu.
   */
  private int successCount = 0;

  private String[] messageIds = null;
  /**
   * Id list loaded from settings.loadList. It is treated as the ids already known when choosing
   * pending ones, and it is passed back to settings.saveList with the ids finished here.
   */
  private Vector accountFolders = null;
  /**
   * Ids still to fetch. Download loops take element 0 and then remove it, so the vector shrinks as
   * work progresses.
   */
  private Vector pendingUids = null;
  /**
   * Ids finished by downloadSelected, saved through settings.saveList in its finally block.
   */
  private Vector doneUids = null;

  /**
   * Estimated bytes of the pending ids. Messages over 56320 bytes count as 5120, and the total is
   * compared with MailUtils.availableSpace.
   */
  private int pendingBytes = 0;
  /**
   * Set when run catches a non-protocol exception. While it is set, the exit path skips the result
   * alert.
   */
  private boolean errorOccurred = false;
  /**
   * True when the last ProtocolException had errorCode 1. It makes the finally block ask for the
   * password again.
   */
  public boolean reconnectFlag = false;
  /**
   * Set when a password was just typed, so that the next prepare skips the host and user check in
   * checkFields(false).
   */
  private boolean inputSubmitted = false;

  /**
   * RecordEntry objects behind the rows of messageList, in the same order; row removals must be
   * mirrored here.
   */
  private Vector messageEntries = null;
  /**
   * 1 or 2, passed as the flag mode to runSelectionTask action 3 and chosen by the markSeen and
   * markUnseen commands on list type 8.
   */
  private byte markMode;
  private int selectedCount;
  private boolean[] selectedFlags = null;
  /**
   * True while the password TextBox is waiting. It stops the finally block and finish from leaving
   * the job.
   */
  private boolean needsInput;
  /**
   * Outcome alert from downloadSelected. Mode 4 uses it as the signal to go on sending; the
   * handler for result screen 51 shows it when leaving.
   */
  private Alert resultAlert = null;

  /**
   * Opens stored group folder as list job 11. listOffset starts at 0, but start2 replaces it with
   * RecordListScreen.pageStart.
   */
  public MailTask(byte mode, int folder) {
    this(mode);
    this.folderIndex = folder;
    this.listOffset = 0;
  }

  public MailTask(byte mode) {
    this(mode, null);
  }

  /**
   * Clears the shared cancel flag, so a cancel left over from an earlier job does not stop this
   * one at once.
   */
  public MailTask(byte mode, RecordEntry message) {
    this.folderIndex = -1;
    this.currentMessage = message;
    this.startMode = mode;
    this.actionType = mode;
    MailUtils.cancelled = false;
    this.statusText = null;
  }

  /**
   * Shows the first screen. Job types 1 to 4 get a progress form, and job 11 gets the
   * stored-message list with no thread, because its work starts later from list commands.
   */
  public final void start2() {
    switch (this.actionType) {
      case 1:
      case 2:
      case 3:
      case 4:
        this.createDisplayable(this.actionType, "\n");
        break;
      case 11:
        this.listOffset = RecordListScreen.pageStart;
        Displayable screen = this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false));
        EMCL3.app.displayController.showAlertThen(null, screen);
      default:
    }

    // Step 127 makes the new thread begin with prepare, which connects, and then the password
    // check.
    if (this.actionType != 11) {
      this.actionType = 127;
      (new Thread(this)).start();
    }

  }

  public final int getStartMode() {
    return this.startMode;
  }

  /**
   * Each call does one step chosen by actionType, then leaves through the finally block. That
   * block turns the outcome into the next screen and may start a further thread. Cases 5, 6, 7,
   * 10, 13, 14 and 15 run work prepared by handleCommand; 125 runs the queued download; 126 and
   * 127 connect and list.
   */
  public final void run() {
    int index = 0;
    MailUtils.cancelled = false;
    this.errorOccurred = false;
    ProtocolException error = null;
    this.statusText = null;
    this.reconnectFlag = false;

    try {
      switch (this.actionType) {
        case 5:
          this.runSelectionTask(1, this.messageIds, (int[]) null, (Vector) null, (byte) 1);
          return;
        case 6:
          this.applyToSelection(4, this.messageEntries, this.selectedFlags, -1, -1);
          return;
        case 7:
          this.runSelectionTask(3, this.messageIds, (int[]) null, (Vector) null, this.markMode);
          return;
        case 10:
          this.runSelectionTask(2, this.messageIds, this.messageSizes, this.accountFolders, this.markMode);
          return;
        case 13:
          this.applyToSelection(5, this.messageEntries, this.selectedFlags, this.folderIndex, this.selectedType);
          return;
        case 14:
          this.applyToSelection(6, this.messageEntries, this.selectedFlags, this.flagMode, -1);
          return;
        case 15:
          this.runSelectionTask(7, this.messageIds, (int[]) null, (Vector) null, (byte) 0);
          return;
        // Second phase of a download job. It runs only after step 127 has listed ids and any
        // trimming alert was accepted.
        case 125:
          this.actionType = this.startMode;
          // removeResultCommand left a single blank item in the form, so a fresh progress form is
          // built. createDisplayable also resets actionType to startMode.
          if (this.form.size() < 2) {
            this.form = (Form) this.createDisplayable(this.actionType, (String) null);
          }

          if (this.actionType == 2) {
            this.fetchMessages();
          } else if (this.actionType == 1 || this.actionType == 4) {
            this.downloadSelected();
          }
          return;
        // A password was typed for an IMAP connection that is still open, so prepare is skipped
        // and the code goes straight to login.
        case 126:
          break;
        // Connects first, and asks for a password only when the stored one is empty. The prompt
        // (screen 50) returns here through handleCommand as step 126 or 127.
        case 127:
          this.needsInput = false;
          this.prepare();
          this.needsInput = this.checkFields(true);
          if (this.needsInput) {
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 50, Strings.format(173, new String[]{this.serverTarget})));
            return;
          }
          break;
        default:
          return;
      }

      this.needsInput = false;
      this.reconnectFlag = false;
      this.loadAccount();
      this.actionType = this.startMode;
      // Start modes 1, 2 and 4 receive mail; after fetchList, modes 1 and 4 must also fit the
      // pending ids into local storage before downloading.
      if (this.actionType == 2 || this.actionType == 1 || this.actionType == 4) {
        this.fetchList();
        if (this.actionType == 1 || this.actionType == 4) {
          // Sums the entries already held in every stored group, so that the slot check below
          // knows how many free slots remain.
          int sizeSum = 0;
          index = 0;
          while (true) {
            if (index >= RecordEntry.groupSizes.length) {
              // Keeps only the ids whose estimated sizes fit MailUtils.availableSpace, then warns
              // through a confirmation alert (type 52) that the count was reduced.
              if (this.pendingBytes > MailUtils.availableSpace) {
                Vector fitting = this.trimPending(this.pendingUids, MailUtils.availableSpace, -1);
                if (this.startMode == 8) {
                  error = new ProtocolException(Strings.format(58, new String[]{String.valueOf(fitting.size())}));
                  System.gc();
                  return;
                }

                this.pendingUids = null;
                System.gc();
                this.pendingUids = fitting;
                this.remainingCount = this.pendingUids.size();
                this.alert = (Alert) this.createDisplayable((byte) 52, "\n", Strings.format(179, new String[]{String.valueOf(this.pendingUids.size())}), AlertType.CONFIRMATION);
              }

              // Example: slotsPerStore 100, stored groups summing to 90 and 15 ids remaining: 15 >
              // 10, so the first 10 ids are kept. If both checks fire, this second alert replaces
              // the first.
              if (this.remainingCount > RecordEntry.slotsPerStore - sizeSum) {
                Vector fitting = this.trimPending(this.pendingUids, -1L, RecordEntry.slotsPerStore - sizeSum);
                if (this.startMode == 8) {
                  error = new ProtocolException(Strings.format(160, new String[]{String.valueOf(fitting.size())}));
                  System.gc();
                  return;
                }

                this.pendingUids = null;
                System.gc();
                this.pendingUids = fitting;
                this.alert = (Alert) this.createDisplayable((byte) 52, "\n", Strings.format(207, new String[]{String.valueOf(sizeSum), String.valueOf(this.pendingUids.size())}), AlertType.CONFIRMATION);
              }
              break;
            }

            sizeSum = (int) ((long) sizeSum + RecordEntry.groupSizes[index]);
            ++index;
          }
        }

        // Step 125 makes the finally block start the download thread at once, or show the trimming
        // alert and wait for its commands.
        this.remainingCount = this.pendingUids != null ? this.pendingUids.size() : 0;
        this.actionType = 125;
        return;
      }

      // Start mode 3 goes to deleteMessages, which sends entries over SMTP and reports even full
      // success by throwing.
      if (this.actionType == 3) {
        this.deleteMessages();
      }
    } catch (Exception e) {
      error = null;
      ProtocolException protocolError;
      // A full or broken record store gets an info alert that closes after 3000 ms instead of the
      // usual message.
      if (e instanceof RecordStoreFullException || e instanceof InvalidRecordIDException) {
        error = new ProtocolException(Strings.get(141), AlertType.INFO, 3000);
        return;
      }

      if (e instanceof CertificateException) {
        // Certificate failures map to three texts: reason codes 0 and 14 share one, 3 has its own,
        // and all other reasons get the third.
        byte reason = ((CertificateException) e).getReason();
        if (reason == 0 || reason == 14) {
          error = new ProtocolException(Strings.get(8));
          return;
        }

        if (reason == 3) {
          error = new ProtocolException(Strings.get(6));
          return;
        }

        error = new ProtocolException(Strings.get(7));
        return;
      }

      if (!(e instanceof ProtocolException)) {
        if (e instanceof IOException) {
          // Clearing MailUtils.connecting makes finish ask the live connection whether it still
          // stands.
          MailUtils.connecting = false;
        }

        this.errorOccurred = true;
        if (this.startMode == 3) {
          error = new ProtocolException(Strings.get(138));
        } else if (this.startMode == 2) {
          error = new ProtocolException(Strings.get(17));
        } else {
          error = new ProtocolException(Strings.get(137));
        }

        // After a user cancel, no error is shown, and connecting is set so that finish offers the
        // close dialog instead of closing silently.
        if (MailUtils.cancelled) {
          error = null;
          MailUtils.connecting = true;
        }
        return;
      }

      if (e.getMessage() != null) {
        protocolError = (ProtocolException) e;
        // Start mode 2 replaces the general receive-failure text with its own.
        if (protocolError.getMessage().equals(Strings.get(137)) && this.startMode == 2) {
          protocolError = new ProtocolException(Strings.get(17));
        }

        error = protocolError;
        // A send job keeps its message even after cancel, because deleteMessages reports its
        // result through this exception.
        if (MailUtils.cancelled && this.actionType != 3) {
          error = null;
        }
      }

      // errorCode 1 sets reconnectFlag even when the message is null, so the finally block prompts
      // for the password again.
      this.reconnectFlag = ((ProtocolException) e).errorCode == 1;
      return;
    } finally {
      // Step 9 is the detail form built by runSelectionTask action 7; emptying it here would wipe
      // the message just opened.
      if (this.actionType != 9) {
        this.removeResultCommand();
      }

      // Step 50 means the password box is on screen, and handleCommand takes over from here.
      if (this.actionType != 50) {
        if (this.actionType != 127 && this.actionType != 126) {
          // Step 125 continues the download, either at once on a new thread or after the user
          // answers the trimming alert.
          if (this.actionType == 125) {
            if (this.alert == null) {
              (new Thread(this)).start();
            } else {
              EMCL3.app.displayController.showErrorAlert(this.alert);
            }
          } else if (this.startMode == 2) {
            // Under mode 2 the job stays on the header list. Either an error alert and finish, or
            // the list with an optional summary alert; then actionType 8 routes the list's
            // commands.
            if (this.actionType != 9) {
              if (error != null) {
                Alert errorAlert = MailUtils.createInfoAlert(error.getMessage(), 3000);
                EMCL3.app.displayController.showAlert(errorAlert);
                this.finish();
              } else if (!this.needsInput) {
                if (this.statusText != null) {
                  this.messageList = (List) this.createDisplayable((byte) 8, Strings.get(153));
                  Alert doneAlert = MailUtils.createConfirmAlert(this.statusText, 1500);
                  EMCL3.app.displayController.showAlertThen(doneAlert, this.messageList);
                } else {
                  EMCL3.app.displayController.showAlertThen((Alert) null, this.messageList);
                }
              }

              this.actionType = 8;
            }
          } else if (this.startMode == 4) {
            // A mode 4 run that produced a download result continues as a send job. It rebuilds
            // the progress form for mode 3 and restarts at step 127 on a new thread.
            if (this.resultAlert != null) {
              this.actionType = 3;
              this.startMode = 3;
              EMCL3.app.displayController.showAlert(this.resultAlert);
              this.resultAlert = null;
              this.form = (Form) this.createDisplayable(this.actionType, "\n");
              this.actionType = 127;
              (new Thread(this)).start();
            } else {
              if (error != null) {
                Alert errorAlert = MailUtils.createInfoAlert(error.getMessage(), 3000);
                EMCL3.app.displayController.showAlert(errorAlert);
              }

              if (!this.needsInput) {
                this.finish();
              }
            }
          } else if (this.startMode == 1 || this.startMode == 3 || this.startMode != 11) {
            if (error != null) {
              Alert errorAlert;
              if (error.alertType != null && error.alertType == AlertType.CONFIRMATION) {
                errorAlert = MailUtils.createConfirmAlert(error.getMessage(), error.timeout);
              } else {
                errorAlert = MailUtils.createInfoAlert(error.getMessage(), 3000);
              }

              EMCL3.app.displayController.showAlert(errorAlert);
            }

            if (EMCL3.listMenu != null && EMCL3.listMenu.mode == 3) {
              EMCL3.listMenu = new RecordListScreen(3, false);
            }

            if (!this.needsInput) {
              this.finish();
            }
          }
        } else {
          // Failure during connect or login: a reconnect request reopens the password box with the
          // error shown first, and otherwise the job ends.
          Alert errorAlert = null;
          if (error != null) {
            errorAlert = MailUtils.createInfoAlert(error.getMessage(), 3000);
          }

          if (this.reconnectFlag) {
            EMCL3.app.displayController.showAlertThen(errorAlert, this.createDisplayable((byte) 50, Strings.format(173, new String[]{this.serverTarget})));
          } else if (!this.needsInput) {
            EMCL3.app.displayController.showAlert(errorAlert);
            this.finish();
          }
        }
      }

    }

  }

  /**
   * With mode true it only reports whether the needed password is empty; for SMTP this applies
   * only when sendAuth is set. With mode false it reloads the receive or send settings and throws
   * a ProtocolException (info alert, 3000 ms) when the host, user or address needed is empty.
   * Otherwise it returns false.
   */
  private boolean checkFields(boolean mode) throws ProtocolException {
    boolean missing = false;
    if (mode) {
      switch (this.startMode) {
        case 1:
        case 2:
        case 4:
          missing = EMCL3.app.settings.receivePassword.length() == 0;
          break;
        case 3:
          missing = EMCL3.app.settings.sendAuth && EMCL3.app.settings.sendPassword.length() == 0;
          break;
      }

      return missing;
    } else {
      switch (this.startMode) {
        case 1:
        case 2:
        case 4:
          AccountSettings.load(EMCL3.app.settings, false);
          missing = EMCL3.app.settings.receiveHost.length() == 0 || EMCL3.app.settings.receiveUser.length() == 0;
          break;
        case 3:
          AccountSettings.load(EMCL3.app.settings, true);
          missing = EMCL3.app.settings.sendAddress.length() == 0 || EMCL3.app.settings.sendAuth && EMCL3.app.settings.sendUser.length() == 0;
          break;
      }

      if (missing) {
        throw new ProtocolException(Strings.get(136), AlertType.INFO, 3000);
      } else {
        return missing;
      }
    }
  }

  /**
   * Routes a command by the current step, which the last createDisplayable call set. The abort
   * command returns false at once. Other commands return true only for the back command on list 11
   * and the answer to dialog 51; both end the job, and reset(true) then drops every reference.
   */
  public final boolean handleCommand(Command cmd, Displayable displayable) {
    boolean handled = false;
    // The first abort raises the shared cancel flag that the worker loops test, and shows a 30 s
    // progress alert except on the local list; further aborts do nothing more.
    if (cmd == EMCL3.app.abortCommand) {
      if (!MailUtils.cancelled) {
        if (this.startMode != 11) {
          Alert progressAlert = MailUtils.createProgressAlert(Strings.get(49), 30000);
          EMCL3.app.displayController.showAlertThen((Alert) null, progressAlert);
        }

        MailUtils.cancelled = true;
      }

      return false;
    } else {
      switch (this.actionType) {
        case 2:
        case 5:
        case 7:
          if (cmd == EMCL3.app.abortCommand) {
            MailUtils.cancelled = true;
          }
          break;
        case 8:
          if (cmd == EMCL3.app.selectAllCommand) {
            this.selectAll(this.messageList);
          } else if (cmd == EMCL3.app.selectNoneCommand) {
            this.selectNone(this.messageList);
          } else if (cmd == EMCL3.app.sendCommand) {
            this.finish();
          } else {
            // Every action below needs at least one ticked row. The flags array is filled from the
            // list, and its count decides whether the action runs.
            this.selectedFlags = new boolean[this.messageList.size()];
            this.selectedCount = this.countSelected(this.selectedFlags);
            if (this.selectedCount <= 0) {
              Alert noneAlert = MailUtils.createInfoAlert(Strings.get(78), 3000);
              EMCL3.app.displayController.showAlertThen(noneAlert, this.messageList);
            } else if (cmd == EMCL3.app.infoCommand) {
              this.selectedFlags = new boolean[this.messageList.size()];
              this.selectedCount = this.countSelected(this.selectedFlags);
              EMCL3.app.displayController.showErrorAlert((Alert) this.createDisplayable((byte) 52, "", Strings.format(26, new String[]{String.valueOf(this.selectedCount)}), AlertType.CONFIRMATION));
            } else if (cmd == EMCL3.app.downloadCommand) {
              this.selectedFlags = new boolean[this.messageList.size()];
              this.selectedCount = this.countSelected(this.selectedFlags);
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 10, ""));
              (new Thread(this)).start();
            } else if (cmd == EMCL3.app.markSeenCommand) {
              this.selectedFlags = new boolean[this.messageList.size()];
              this.selectedCount = this.countSelected(this.selectedFlags);
              this.markMode = 1;
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 7, ""));
              (new Thread(this)).start();
            } else if (cmd == EMCL3.app.markUnseenCommand) {
              this.selectedFlags = new boolean[this.messageList.size()];
              this.selectedCount = this.countSelected(this.selectedFlags);
              this.markMode = 2;
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 7, ""));
              (new Thread(this)).start();
            } else if (cmd == EMCL3.app.replyCommand) {
              // Only a single message can be opened. selectedCount here comes from the check
              // above; with one row, step 15 fetches it in full and shows its detail form.
              if (this.selectedCount > 1) {
                Alert tooManyAlert = MailUtils.createInfoAlert(Strings.get(79), 3000);
                EMCL3.app.displayController.showAlertThen(tooManyAlert, this.messageList);
              } else {
                this.selectedFlags = new boolean[this.messageList.size()];
                this.selectedCount = this.countSelected(this.selectedFlags);
                EMCL3.app.displayController.showMessage(Strings.get(165));
                this.actionType = 15;
                (new Thread(this)).start();
              }
            }
          }
          break;
        case 9:
          if (cmd == EMCL3.app.backCommand) {
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 8, Strings.get(153)));
          }
          break;
        case 11:
          // Going back from the stored list: when the group still has entries, the list menu is
          // shown again at the saved page. When the group is empty, the list menu is dropped and
          // the main screen is shown.
          if (cmd == EMCL3.app.backCommand) {
            int groupSize = RecordEntry.groupSize(this.folderIndex);
            if (EMCL3.listMenu != null && groupSize > 0) {
              RecordListScreen.mainList = null;
              RecordListScreen.pageStart = this.listOffset;
              EMCL3.app.displayController.showMessage(Strings.get(165));
              EMCL3.dialog = null;
              System.gc();
              EMCL3.app.displayController.showAlertThen((Alert) null, EMCL3.listMenu.createScreen((byte) 1, -1, 0));
            } else {
              if (groupSize == 0 && EMCL3.listMenu != null) {
                EMCL3.listMenu = null;
              }

              EMCL3.dialog = null;
              System.gc();
              EMCL3.app.displayController.showAlertThen((Alert) null, EMCL3.app.getDisplayable());
            }

            handled = true;
          } else if (cmd == EMCL3.app.selectAllCommand) {
            this.selectAll(this.messageList);
          } else if (cmd == EMCL3.app.selectNoneCommand) {
            this.selectNone(this.messageList);
          } else if (cmd == EMCL3.app.nextCommand) {
            // Pages move by 50 rows and previous pages stop at 0; for example, an offset of 30
            // goes back to 0. The list is dropped so createDisplayable builds the new page.
            this.listOffset += 50;
            this.messageList = null;
            System.gc();
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false)));
          } else if (cmd == EMCL3.app.prevCommand) {
            this.listOffset = Math.max(this.listOffset - 50, 0);
            this.messageList = null;
            System.gc();
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false)));
          } else {
            this.selectedFlags = new boolean[this.messageList.size()];
            this.selectedCount = this.countSelected(this.selectedFlags);
            if (this.selectedCount <= 0) {
              Alert noneAlert = MailUtils.createInfoAlert(Strings.get(78), 3000);
              EMCL3.app.displayController.showAlertThen(noneAlert, this.messageList);
            } else if (cmd == EMCL3.app.deleteCommand) {
              this.selectedFlags = new boolean[this.messageList.size()];
              this.selectedCount = this.countSelected(this.selectedFlags);
              EMCL3.app.displayController.showErrorAlert((Alert) this.createDisplayable((byte) 52, "", Strings.format(25, new String[]{String.valueOf(this.selectedCount), String.valueOf(StoredPage.getTypeLabel(this.folderIndex, false))}), AlertType.CONFIRMATION));
            } else if (cmd == EMCL3.app.openCommand) {
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 12, (String) null));
            } else if (cmd == EMCL3.app.markSeenCommand) {
              this.flagMode = 256;
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 14, ""));
              (new Thread(this)).start();
            } else if (cmd == EMCL3.app.markUnseenCommand) {
              this.flagMode = 128;
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 14, ""));
              (new Thread(this)).start();
            }
          }
          break;
        case 12:
          if (cmd == EMCL3.app.backCommand) {
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false)));
          } else if (cmd == EMCL3.app.selectCommand) {
            // The selected row indexes selectionBytes, giving the target group that
            // applyToSelection action 5 receives as param2.
            this.selectedType = this.selectionBytes[this.messageList.getSelectedIndex()];
            EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 13, ""));
            (new Thread(this)).start();
          }
          break;
        case 50:
          // Back from the password box leaves the job.
          if (cmd == EMCL3.app.backCommand) {
            this.alert = null;
            this.finish();
            handled = false;
          } else if (cmd == EMCL3.app.helpCommand) {
            // The typed text becomes the receive password for modes 1, 2 and 4, and the send
            // password otherwise.
            if (this.startMode != 1 && this.startMode != 4 && this.startMode != 2) {
              EMCL3.app.settings.sendPassword = this.inputBox.getString();
            } else {
              EMCL3.app.settings.receivePassword = this.inputBox.getString();
            }

            this.inputSubmitted = true;
            this.inputBox = null;
            this.form = (Form) this.createDisplayable(this.startMode, "");
            // An IMAP connection is still open, so login runs directly (step 126). Other protocols
            // close their streams and reconnect from step 127, while inputSubmitted skips the
            // field check.
            if (this.isProtocolStream) {
              this.actionType = 126;
            } else {
              this.closeStores();
              this.actionType = 127;
            }

            EMCL3.app.displayController.showMessage(Strings.get(139));
            (new Thread(this)).start();
          }
          break;
        case 51:
          // Both answers close the protocol and the streams; only yes also closes the socket
          // through MailUtils.closeSocket.
          if (cmd == EMCL3.app.yesCommand) {
            EMCL3.app.displayController.showMessage(Strings.get(140));
            this.closeProtocol();
            this.closeStores();
            MailUtils.closeSocket(false);
          } else {
            EMCL3.app.displayController.showMessage(Strings.get(165));
            this.closeProtocol();
            this.closeStores();
          }

          EMCL3.dialog = null;
          // A job that stored or sent messages rebuilds the list menu so that it shows the new
          // entries.
          if (this.successCount > 0 && (this.startMode == 1 || this.startMode == 4 || this.startMode == 3 || this.startMode == 2)) {
            EMCL3.listMenu = new RecordListScreen(1, false);
          }

          // The download result alert is shown on leaving, except for mode 4, which showed it
          // already, and after an error.
          if (this.resultAlert != null && this.startMode != 4 && !this.errorOccurred) {
            EMCL3.app.displayController.showAlertThen(this.resultAlert, EMCL3.app.getDisplayable());
            this.resultAlert = null;
          } else {
            EMCL3.app.displayController.showAlertThen((Alert) null, EMCL3.app.getDisplayable());
          }

          this.errorOccurred = false;
          handled = true;
          break;
        case 52:
        case 125:
          // On step 125 this OK accepts the reduced download, and the new thread runs case 125. On
          // a 52 confirmation it builds progress screen 6 for local deletion or 5 for server work,
          // and the thread runs that case.
          if (cmd == EMCL3.app.helpCommand) {
            EMCL3.app.displayController.showMessage(Strings.get(165));
            if (this.actionType != 125) {
              if (this.folderIndex != -1) {
                EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 6, ""));
              } else {
                EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 5, ""));
              }
            }

            (new Thread(this)).start();
          } else if (cmd == EMCL3.app.closeCommand) {
            EMCL3.app.displayController.showMessage(Strings.get(165));
            // Closing the trimming alert (step 125) drops the listed ids, raises cancel and ends
            // the job. Closing a confirmation returns to the list it came from.
            if (this.actionType != 125) {
              if (this.folderIndex != -1) {
                this.alert = null;
                this.selectNone(this.messageList);
                EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false)));
              } else {
                EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 8, Strings.get(153)));
              }
            } else if (this.startMode != 8) {
              this.accountFolders = null;
              this.messageIds = null;
              this.doneUids = null;
              this.pendingUids = null;
              MailUtils.cancelled = true;
              System.gc();
              this.finish();
            } else {
              EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 8, Strings.get(153)));
            }
          }
          break;
        default:
          break;
      }

      // A handled command ended the job, so every reference and listener is released.
      if (handled) {
        this.reset(true);
      }

      return handled;
    }
  }

  /**
   * Fetches headers only for each pending id and adds one row per message to the header list
   * (screen 8), keeping entries in messageEntries. Any failure is rethrown as a ProtocolException
   * with the general receive-failure text. The count alert in the finally block is skipped only
   * after an IOException.
   */
  private void fetchMessages() throws ProtocolException {
    MailUtils.cancelled = false;
    this.successCount = 0;
    int done = 0;
    boolean failed = false;

    try {
      // Makes sure the list exists before rows are added. This also sets actionType to 8.
      this.createDisplayable((byte) 8, Strings.get(153));
      if (this.messageIds != null) {
        this.messageEntries = new Vector();

        try {
          int index = -1;
          EMCL3.app.displayController.showAlertThen((Alert) null, this.form);
          this.updateProgress(this.remainingCount, 0, this.serverTarget, Strings.format(0, new String[]{String.valueOf(0), String.valueOf(this.remainingCount), String.valueOf(this.messageCount)}));
          int size = this.pendingUids.size();

          for (int i = 0; i < size && !MailUtils.cancelled; ++i) {
            // Always element 0, because each pass removes it at the end.
            String uid = (String) this.pendingUids.elementAt(0);
            // In UID mode the header fetch goes by uid and does not read the index, so a running
            // counter replaces the linear search. The index only has to be non-negative.
            if (EMCL3.app.settings.stateSaved && !EMCL3.app.settings.isPop3) {
              ++index;
            } else {
              index = this.indexOf(this.messageIds, uid);
            }

            if (index > -1) {
              this.currentPart = this.openPart(true, uid, index);
              MailUtils.parseDate(this.currentPart.date);
              this.currentMessage = new RecordEntry();
              this.currentMessage.type = 1;
              this.currentPart.compressed = EMCL3.app.settings.isPop3;
              this.currentPart.language = EMCL3.secondaryTitle;
              this.currentPart.prepareLabels(this.currentMessage);
              // A message whose origin text contains "multipart/mixed" gets flag 64 on its list
              // entry.
              if (this.currentPart != null && this.currentPart.origin != null && this.currentPart.origin.indexOf("multipart/mixed") > -1) {
                RecordEntry.addFlag(this.currentMessage, 64);
              }

              this.currentMessage.label = uid;
              this.messageEntries.addElement(this.currentMessage);
              this.currentPart = null;
              RecordListScreen.addItem(this.messageList, false, true, this.currentMessage);
            }

            ++done;
            this.pendingUids.removeElementAt(0);
            System.gc();
            this.updateProgress(this.remainingCount, done, this.serverTarget, Strings.format(0, new String[]{String.valueOf(done), String.valueOf(this.remainingCount), String.valueOf(this.messageCount)}));
          }
        } catch (Exception e) {
          // Only an IOException marks the fetch as failed. It also clears MailUtils.connecting,
          // which makes finish ask the live connection.
          if (e instanceof IOException) {
            failed = true;
            MailUtils.connecting = false;
          }

          throw new ProtocolException(e.getMessage());
        } catch (OutOfMemoryError e) {
          this.messageEntries = null;
          this.currentPart = null;
          this.currentMessage = null;
          System.gc();
          throw new Exception(e.getMessage());
        } finally {
          // The list is rebuilt and pendingUids released whether the loop ended normally, by
          // cancel or by an error.
          this.createDisplayable((byte) 8, Strings.get(153));
          this.pendingUids = null;
          System.gc();
        }
      }
    } catch (Exception e) {
      throw new ProtocolException(Strings.get(137));
    } finally {
      System.gc();
      this.statusText = null;
      if (done >= 0 && !failed) {
        this.actionType = 8;
        Alert doneAlert = MailUtils.createInfoAlert(Strings.format(152, new String[]{String.valueOf(done)}), 3000);
        EMCL3.app.displayController.showAlert(doneAlert);
      }
    }
  }

  /**
   * Applies a local change to the ticked rows of the stored list: action 4 deletes, action 5 moves
   * to group param2 through insertEntry with param1, and action 6 sets the seen or unseen state
   * from param1. Each change is mirrored in the list menu's pending items when that menu exists.
   * It ends by rebuilding list 11 with a result alert.
   */
  private void applyToSelection(int action, Vector entries, boolean[] selected, int param1, int param2) {
    MailUtils.cancelled = false;
    Vector pendingCopy = null;
    List listCopy = null;
    // The list menu's pending vector and main list are read once, so each processed item can be
    // removed from or updated in them by position.
    if (EMCL3.listMenu != null) {
      pendingCopy = MailUtils.pendingItems;
      listCopy = EMCL3.listMenu.getMainList();
    }

    String title = null;
    switch (action) {
      case 4:
        title = Strings.get(23);
        break;
      case 5:
        title = Strings.format(135, new String[]{StoredPage.getTypeLabel(param2, false)});
        break;
      case 6:
        if (param1 == 256) {
          title = Strings.get(189);
        } else if (param1 == 128) {
          title = Strings.get(190);
        }
    }

    this.updateProgress(this.selectedCount, 0, title, Strings.format(172, new String[]{"0", String.valueOf(this.selectedCount)}));
    int done = 0;

    try {
      // Rows are read by index from entries, so entries must be in the same order as the flags
      // taken from messageList.
      for (int index = 0; index < selected.length && !MailUtils.cancelled; ++index) {
        if (selected[index]) {
          RecordEntry item = (RecordEntry) entries.elementAt(index);
          int position;
          switch (action) {
            case 4:
              StoredPage.delete(item, this.folderIndex, false);
              if (EMCL3.listMenu != null && (position = item.indexOf(pendingCopy)) != -1) {
                pendingCopy.removeElementAt(position);
                listCopy.delete(position);
                if (listCopy.size() <= 0) {
                  EMCL3.listMenu.removeCommands();
                }
              }
              break;
            case 5:
              try {
                RecordEntry.insertEntry(param1, param2, item, false);
                if (EMCL3.listMenu != null && (position = item.indexOf(pendingCopy)) != -1) {
                  pendingCopy.removeElementAt(position);
                  listCopy.delete(position);
                  if (listCopy.size() <= 0) {
                    EMCL3.listMenu.removeCommands();
                  }
                }
              } catch (Exception e) {
                // Undoes the increment below, so failed moves are not counted. For example, 3
                // ticked rows with one failure report 2.
                --done;
              }
              break;
            case 6:
              // Clears flags 128, 256 and 131072, then adds param1. 256 (seen) gives type 0;
              // otherwise 131072 is added back and the type becomes 1.
              item.removeFlag(128);
              item.removeFlag(256);
              item.removeFlag(131072);
              item.addFlag(param1);
              int newType = 1;
              if (param1 == 256) {
                newType = 0;
              } else {
                item.addFlag(131072);
              }

              try {
                item.type = (byte) newType;
                RecordEntry.saveEntry(item, this.folderIndex);
                if (EMCL3.listMenu != null && (position = item.indexOf(pendingCopy)) != -1) {
                  RecordEntry stored = (RecordEntry) pendingCopy.elementAt(position);
                  stored.type = (byte) newType;
                  RecordListScreen.addItem(listCopy, false, position, stored);
                }
              } catch (Exception e) {
                --done;
              }
              break;
            default:
              break;
          }

          ++done;
          String progressText = Strings.format(172, new String[]{String.valueOf(done), String.valueOf(this.selectedCount)});
          this.updateProgress(this.selectedCount, done, title, progressText);
        }
      }
    } catch (Exception e) {
      Alert errorAlert = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
      EMCL3.app.displayController.showAlert(errorAlert);
    } finally {
      EMCL3.app.displayController.showMessage(Strings.get(165));
      // Deletes and moves are written out with EMCL3.saveRecords; flag changes were already saved
      // entry by entry through saveEntry.
      if (action != 6) {
        try {
          EMCL3.saveRecords(false, true, true);
        } catch (Exception e) {
          Alert errorAlert = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
          EMCL3.app.displayController.showAlert(errorAlert);
        }
      }

    }

    String resultText = null;
    switch (action) {
      case 4:
        resultText = Strings.format(99, new String[]{String.valueOf(done), String.valueOf(StoredPage.getTypeLabel(this.folderIndex, false))});
        break;
      case 5:
        resultText = Strings.format(100, new String[]{String.valueOf(done), String.valueOf(StoredPage.getTypeLabel(param2, false))});
        break;
      case 6:
        if (param1 == 256) {
          resultText = Strings.format(101, new String[]{String.valueOf(done)});
        } else {
          resultText = Strings.format(142, new String[]{String.valueOf(done)});
        }
    }

    // The group may have shrunk, so RecordEntry.clampIndex adjusts listOffset before the page is
    // rebuilt.
    this.listOffset = RecordEntry.clampIndex(this.folderIndex, this.listOffset);
    this.messageList = null;
    System.gc();
    Alert resultAlert = MailUtils.createConfirmAlert(resultText, 1500);
    EMCL3.app.displayController.showAlertThen(resultAlert, this.createDisplayable((byte) 11, StoredPage.getTypeLabel(this.folderIndex, false)));
    this.form = null;
    System.gc();
  }

  /**
   * Runs a server action on each ticked row of the header list. Action 1 calls markSeen with force
   * set; action 2 downloads and records the id; action 3 stores flag mode on IMAP and updates the
   * row icon; action 7 fetches the full message and shows it. statusText is filled for run's
   * finally block.
   */
  private void runSelectionTask(int action, String[] uids, int[] sizes, Vector folders, byte mode) throws Exception {
    int done = 0;
    Vector saved = null;
    Vector handledIndexes = new Vector();

    try {
      MailUtils.cancelled = false;
      String title = null;
      switch (action) {
        case 1:
          title = Strings.get(27);
          break;
        case 2:
          title = this.serverTarget;
          saved = new Vector();
          break;
        case 3:
          if (mode == 1) {
            title = Strings.get(189);
          } else if (mode == 2) {
            title = Strings.get(190);
          }
      }

      done = 0;
      int total = this.selectedCount;
      String progressText = null;
      switch (action) {
        case 1:
        case 3:
          // Progress screen for the action is shown again, with a 0 of total count in the status
          // line.
          EMCL3.app.displayController.showAlertThen((Alert) null, this.currentDisplayable());
          progressText = Strings.format(172, new String[]{String.valueOf(0), String.valueOf(total)});
          this.updateProgress(this.selectedCount, 0, title, progressText);
          break;
        case 2:
          EMCL3.app.displayController.showAlertThen((Alert) null, this.currentDisplayable());
          progressText = Strings.format(180, new String[]{String.valueOf(0), String.valueOf(this.selectedCount), String.valueOf(total)});
          this.updateProgress(this.selectedCount, 0, title, progressText);
          break;
      }

      // Loops over the flags read when the command was given, and stops early after a cancel.
      for (int i = 0; i < this.selectedFlags.length && !MailUtils.cancelled; ++i) {
        if (this.selectedFlags[i]) {
          RecordEntry entry = (RecordEntry) this.messageEntries.elementAt(i);
          String uid = entry.label;
          RecordEntry result = this.findEntry(this.messageEntries, uid);
          // Position of the uid in the server id list. It indexes messageSizes, and plus one it
          // gives the sequence number.
          int uidIndex = this.indexOf(uids, uid);
          switch (action) {
            case 1:
              // force makes markSeen act even on messages over 51200 bytes.
              this.markSeen(uid, uidIndex, true);
              break;
            case 2:
              this.saveMessage(uid, uidIndex, false);
              RecordEntry.markUnsorted(1);
              saved.addElement(uid);
              ++this.successCount;
              break;
            case 3:
              // In UID mode the flag is stored by uid; otherwise by sequence number, so position 0
              // is message 1.
              if (EMCL3.app.settings.stateSaved) {
                this.imapProtocol.storeFlagsByUid(uid, mode);
              } else {
                this.imapProtocol.storeFlags(uidIndex + 1, mode);
              }

              if (mode == 1) {
                RecordEntry.removeFlag(result, 128);
                RecordEntry.addFlag(result, 256);
                result.type = 0;
              } else if (mode == 2) {
                RecordEntry.removeFlag(result, 256);
                RecordEntry.addFlag(result, 128);
                result.type = 1;
              }

              // The row text stays the same; only the icon is refreshed from the entry's new
              // flags.
              this.messageList.set(i, this.messageList.getString(i), EMCL3.iconFor(result));
              break;
            case 7:
              // Full fetch of the message; the finally block builds detail form 9 from
              // currentPart.
              this.currentPart = this.openPart(true, uid, uidIndex);
          }

          // Rows done are recorded so that actions 1 and 2 can remove them from the list after the
          // loop.
          handledIndexes.addElement(new Integer(i));
          ++done;
          switch (action) {
            case 1:
            case 3:
              progressText = Strings.format(172, new String[]{String.valueOf(done), String.valueOf(total)});
              this.updateProgress(this.selectedCount, done, title, progressText);
              break;
            case 2:
              progressText = Strings.format(180, new String[]{String.valueOf(done), String.valueOf(this.selectedCount), String.valueOf(total)});
              this.updateProgress(this.selectedCount, done, title, progressText);
          }
        }
      }
    } catch (ProtocolException e) {
      // Rethrown so run can turn the message into an alert. The finally block still records the
      // count and cleans up first.
      throw new ProtocolException(e.getMessage());
    } finally {
      if (action != 7) {
        EMCL3.app.displayController.showMessage(Strings.get(165));
      }

      switch (action) {
        case 1:
          this.statusText = Strings.format(24, new String[]{String.valueOf(done)});
          break;
        case 2:
          this.statusText = Strings.format(2, new String[]{String.valueOf(done)});
          break;
        case 3:
          if (mode == 1) {
            this.statusText = Strings.format(101, new String[]{String.valueOf(done)});
          } else {
            this.statusText = Strings.format(142, new String[]{String.valueOf(done)});
          }
          break;
        case 7:
          EMCL3.app.displayController.showAlertThen((Alert) null, this.createDisplayable((byte) 9, (String) null));
          this.currentPart = null;
          System.gc();
      }

      // Removes rows from the end first, so earlier positions stay valid. For handled rows 1 and
      // 3, row 3 goes first and then row 1. messageEntries is trimmed the same way to stay
      // aligned.
      if (action != 3 && action != 7) {
        for (int i = handledIndexes.size() - 1; i >= 0; --i) {
          this.messageList.delete(((Integer) handledIndexes.elementAt(i)).intValue());
          this.messageEntries.removeElementAt(((Integer) handledIndexes.elementAt(i)).intValue());
        }
      }

      System.gc();
      this.selectNone(this.messageList);
      // For IMAP, action 1 ends with an EXPUNGE, the IMAP command that removes messages marked as
      // deleted.
      if (!EMCL3.app.settings.isPop3 && action == 1) {
        this.imapProtocol.expunge();
      }

      // Only action 2 creates the saved vector, so only downloads update the stored id list.
      if (saved != null) {
        EMCL3.app.settings.saveList(folders, saved, uids);
      }

    }
  }

  /**
   * Sends over SMTP either the single entry given at construction or each entry of group 5, last
   * first. It moves each sent entry into group 3 and saves its page. Per-message
   * ProtocolExceptions are shown and counted without stopping the loop. It always ends by
   * throwing: a confirmation when all were sent, otherwise a sent-of-total message or the caught
   * error.
   */
  public final void deleteMessages() throws RecordStoreException, ProtocolException, IOException {
    ProtocolException error = null;
    this.statusText = null;
    boolean fromOutbox = false;
    int failures = 0;
    int sent = 0;
    int processed = 0;
    int total = 1;

    try {
      this.updateProgress(-1, -1, this.serverTarget, (String) null);
      Vector outbox = null;
      // With no current entry, the entries of group 5 are loaded and total becomes their count;
      // otherwise total stays 1 and the loop runs once at index 0.
      if (this.currentMessage == null) {
        fromOutbox = true;
        outbox = new Vector();
        RecordEntry.loadGroup(5, outbox);
        total = outbox.size();
      }

      System.gc();
      this.statusText = Strings.format(1, new String[]{String.valueOf(0), String.valueOf(total)});
      this.updateProgress(total, 0, (String) null, this.statusText);
      EMCL3.app.displayController.showAlertThen((Alert) null, this.form);

      for (int index = total - 1; index >= 0 && !MailUtils.cancelled; --index) {
        if (fromOutbox) {
          this.currentMessage = (RecordEntry) outbox.elementAt(index);
        }

        // Loads the stored page. A cancel during loading stops before anything is sent.
        this.currentPart = StoredPage.load(this.currentMessage, 4, 5);
        if (MailUtils.cancelled) {
          break;
        }

        try {
          if (this.currentPart.subtitle.length() <= 0 && this.currentPart.author.length() <= 0 && this.currentPart.copyright.length() <= 0) {
            throw new ProtocolException(Strings.format(177, new String[]{Strings.get(112)}));
          }

          if (this.currentPart.subtitle.length() > 0 || this.currentPart.author.length() > 0) {
            SmtpProtocol.sendMessage(EMCL3.app.settings, this.currentPart, this.currentMessage, false);
          }

          if (this.currentPart.copyright != null && this.currentPart.copyright.length() > 0) {
            SmtpProtocol.sendMessage(EMCL3.app.settings, this.currentPart, this.currentMessage, true);
          }

          // After sending, the entry is stamped with the current time and inserted into group 3
          // from group 5.
          this.currentPart.prepareLabels(this.currentMessage);
          this.currentMessage.score = System.currentTimeMillis();
          RecordEntry.insertEntry(5, 3, this.currentMessage, true);
          int position;
          // When the list menu is open, the sent entry is removed from its pending items and row,
          // and its commands go once the list is empty.
          if (EMCL3.listMenu != null) {
            List mainList = EMCL3.listMenu.getMainList();
            Vector pending = MailUtils.pendingItems;
            if ((position = this.currentMessage.indexOf(pending)) >= 0 && position < pending.size()) {
              pending.removeElementAt(position);
              mainList.delete(position);
            }

            if (mainList.size() <= 0) {
              EMCL3.listMenu.removeCommands();
            }
          }

          // Saves the sent page under group 3.
          StoredPage.savePage(this.currentPart, this.currentMessage, 3, true, false, -1L, false, null, true);
          ++sent;
        } catch (ProtocolException e) {
          if (e.getMessage() != null) {
            Alert errorAlert = MailUtils.createInfoAlert(e.getMessage(), 3000);
            EMCL3.app.displayController.showAlertThen(errorAlert, this.form);
            ++failures;
          }
        }

        ++processed;
        this.statusText = Strings.format(1, new String[]{String.valueOf(processed), String.valueOf(total)});
        this.updateProgress(total, processed, (String) null, this.statusText);
        System.gc();
      }
    } catch (Exception e) {
      // Failures outside the per-message handler stop the loop. That error replaces the usual
      // summary below.
      error = new ProtocolException(e.getMessage());
    } finally {
      this.statusText = null;
      // The store is closed whatever happened in the loop.
      EMCL3.closeStore();
      System.gc();
    }

    // Some messages failed while the loop completed, so a separate info alert is shown before the
    // summary below.
    if (failures > 0 && error == null) {
      Alert failureAlert = MailUtils.createInfoAlert(Strings.get(138), 3000);
      EMCL3.app.displayController.showAlert(failureAlert);
    }

    // The summary travels as an exception. When every entry was sent it carries a CONFIRMATION
    // alert of 1500 ms, which run's finally block shows as a confirmation.
    if (sent == total && error == null) {
      error = new ProtocolException(Strings.format(103, new String[]{String.valueOf(sent)}), AlertType.CONFIRMATION, 1500);
    } else if (error == null) {
      error = new ProtocolException(Strings.format(1, new String[]{String.valueOf(sent), String.valueOf(total)}));
    }

    if (error != null) {
      throw error;
    }
  }

  /**
   * Counts ids not present in known (all of them when known is null), and throws a plain Exception
   * if cancel was raised during the count.
   */
  public final int countNew(String[] uids, Vector known) throws Exception {
    int count = 0;
    if (uids != null) {
      for (int i = 0; i < uids.length && !MailUtils.cancelled; ++i) {
        if (known == null || !known.contains(uids[i])) {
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

  /**
   * Scans from the last id backwards, skipping known ids, up to settings.fetchLimit. It returns null
   * when ids or sizes are missing and sets pendingBytes as it goes.
   */
  private Vector selectPendingUids(String[] uids, Vector known, int[] sizes) throws Exception {
    this.pendingBytes = 0;
    if (uids != null && sizes != null) {
      Vector result = new Vector();
      // Starts at the last id, so with a limit of 2 over ids a, b and c, and none known, the
      // result is c and then b.
      int index = uids.length - 1;

      for (int taken = 0; index >= 0 && taken < EMCL3.app.settings.fetchLimit && !MailUtils.cancelled; --index) {
        boolean alreadyKnown = known != null && known.contains(uids[index]);

        if (!alreadyKnown) {
          int size;
          // Example: a 60000-byte message counts as 5120, while a 50000-byte one counts in full.
          if ((size = sizes[index]) > 56320) {
            size = 5120;
          }

          this.pendingBytes += size;
          result.addElement(uids[index]);
          ++taken;
        }
      }

      System.gc();
      if (MailUtils.cancelled) {
        throw new Exception();
      } else {
        return result;
      }
    } else {
      return null;
    }
  }

  /**
   * Picks the protocol for the job and opens its connection. Mode 3 uses SMTP, and other modes use
   * IMAP unless isPop3 is set. It first checks that there is something to send, or free local
   * space for a receive job, and then the required fields. On success the gauge shows serverTarget
   * and the connection waits for loadAccount.
   */
  public final void prepare() throws ProtocolException, CertificateException {
    this.isRemoteStore = this.startMode == 3;
    this.isProtocolStream = !this.isRemoteStore && !EMCL3.app.settings.isPop3;
    this.hasPushConnections = EMCL3.app.settings.stateSaved && this.isProtocolStream;
    if (this.isRemoteStore) {
      // A send job needs either the given entry or a non-empty group 5.
      if ((this.currentMessage != null ? 1 : RecordEntry.groupSize(5)) <= 0) {
        throw new ProtocolException(Strings.get(4));
      }
    } else {
      MailUtils.checkFreeSpace();
    }

    // Right after a password was typed, the field check is skipped once, and the flag is cleared
    // for later runs.
    if (!this.inputSubmitted) {
      this.checkFields(false);
    }

    this.inputSubmitted = false;
    EMCL3.app.displayController.showMessage(Strings.get(139));
    // The target text is the receive user passed through MailUtils.cutAt at "@", then "@" and the
    // host. SMTP with auth uses the send user and address, and without auth only the address.
    this.serverTarget = MailUtils.cutAt(EMCL3.app.settings.receiveUser, "@") + "@" + EMCL3.app.settings.receiveHost;
    if (this.isRemoteStore) {
      if (EMCL3.app.settings.sendAuth) {
        this.serverTarget = MailUtils.cutAt(EMCL3.app.settings.sendUser, "@") + "@" + EMCL3.app.settings.sendAddress;
      } else {
        this.serverTarget = EMCL3.app.settings.sendAddress;
      }

      SmtpProtocol.connect(EMCL3.app.settings);
    } else if (this.isProtocolStream) {
      this.imapProtocol = new ImapProtocol(MailUtils.dataBuffer);
      this.imapProtocol.openConnection(EMCL3.app.settings);
    } else {
      // POP3 has no uid mode, so stateSaved is cleared and later steps use sequence numbers.
      EMCL3.app.settings.stateSaved = false;
      this.pop3Session = new Pop3Session(MailUtils.dataBuffer);
      this.pop3Session.connect(EMCL3.app.settings);
    }

    this.updateProgress(-1, -1, this.serverTarget, (String) null);
  }

  /**
   * Logs in on the connection opened by prepare; for SMTP this is authenticate.
   */
  private void loadAccount() throws ProtocolException, IOException {
    if (this.isRemoteStore) {
      // A blank send user under SMTP auth borrows both the receive user and the receive password.
      if (EMCL3.app.settings.sendAuth && EMCL3.app.settings.sendUser.trim().length() == 0) {
        EMCL3.app.settings.sendUser = EMCL3.app.settings.receiveUser;
        EMCL3.app.settings.sendPassword = EMCL3.app.settings.receivePassword;
      }

      SmtpProtocol.authenticate(EMCL3.app.settings);
    } else if (this.isProtocolStream) {
      this.imapProtocol.login(EMCL3.app.settings);
    } else {
      this.pop3Session.login(EMCL3.app.settings);
    }

    this.updateProgress(-1, -1, this.serverTarget, (String) null);
  }

  /**
   * Fills messageCount, messageIds and messageSizes from the server, loads the known id list, and
   * builds pendingUids with the byte estimate. In UID mode sizes are fetched by id and
   * messageCount is then replaced by the search count. IMAP without uids and POP3 fetch ids and
   * sizes for the range 0 to messageCount.
   */
  public final void fetchList() throws Exception, IOException, ProtocolException, RecordStoreException, RecordStoreFullException {
    if (this.isProtocolStream) {
      if (this.hasPushConnections) {
        this.messageCount = this.imapProtocol.getMessageCount();
        this.messageIds = this.imapProtocol.fetchUids(0, this.messageCount, this.messageCount);
        if (this.messageIds != null) {
          this.messageSizes = this.parseSizes(this.imapProtocol.fetchSizesByIds(this.messageIds));
        } else {
          this.messageSizes = null;
        }

        this.messageCount = this.imapProtocol.getSearchCount();
      } else {
        this.messageCount = this.imapProtocol.getMessageCount();
        this.messageIds = this.imapProtocol.fetchUids(0, this.messageCount, this.messageCount);
        this.messageSizes = this.parseSizes(this.imapProtocol.fetchSizeRange(0, this.messageCount));
      }
    } else {
      this.messageCount = this.pop3Session.getMessageCount();
      this.messageIds = this.pop3Session.getListing(0, this.messageCount, true);
      this.messageSizes = this.parseSizes(this.pop3Session.getListing(0, this.messageCount, false));
    }

    this.accountFolders = EMCL3.app.settings.loadList();
    // Outside UID mode the known ids are counted, which throws when cancel was raised meanwhile.
    if (!this.hasPushConnections) {
      this.countNew(this.messageIds, this.accountFolders);
    }

    this.pendingUids = this.selectPendingUids(this.messageIds, this.accountFolders, this.messageSizes);
    this.remainingCount = this.pendingUids != null ? this.pendingUids.size() : 0;
  }

  /**
   * Downloads the ids in pendingUids in order, counting messages stored whole and messages stored
   * as headers only. Whatever happens, the finally block sets successCount, builds resultAlert
   * from the counts, and saves the finished ids through settings.saveList before dropping the id
   * lists.
   */
  public final void downloadSelected() throws RecordStoreFullException, RecordStoreException, ProtocolException, IOException {
    boolean hasErrors = false;
    int stored = 0;
    int truncated = 0;
    int processed = 0;

    try {
      System.gc();
      this.doneUids = new Vector();
      if (this.remainingCount >= 0 && this.remainingCount > 0) {
        this.statusText = Strings.format(180, new String[]{String.valueOf(0), String.valueOf(this.remainingCount), String.valueOf(this.messageCount)});
        this.updateProgress(this.remainingCount, 0, this.serverTarget, this.statusText);
      }

      EMCL3.app.displayController.showAlertThen((Alert) null, this.form);

      boolean wasTruncated;
      // Each pass removes the first id, so cancel or an exception leaves the unfinished ids out of
      // doneUids.
      while (this.pendingUids != null && !this.pendingUids.isEmpty() && !MailUtils.cancelled) {
        String uid = (String) this.pendingUids.firstElement();
        // saveMessage returns true when the message was over 51200 bytes and was stored as headers
        // only.
        wasTruncated = this.saveMessage(uid, this.indexOf(this.messageIds, uid), false);
        this.pendingUids.removeElementAt(0);
        this.doneUids.addElement(uid);
        RecordEntry.markUnsorted(1);
        if (wasTruncated) {
          ++truncated;
        } else {
          ++stored;
        }

        ++processed;
        this.statusText = Strings.format(180, new String[]{String.valueOf(processed), String.valueOf(this.remainingCount), String.valueOf(this.messageCount)});
        this.updateProgress(this.remainingCount, processed, (String) null, this.statusText);
      }
    } catch (IOException e) {
      hasErrors = true;
      throw e;
    } catch (ProtocolException e) {
      hasErrors = true;
      throw new ProtocolException(Strings.get(137));
    } finally {
      this.successCount = stored + truncated;
      // Example: 0 saved gives the no-messages info alert; 5 whole and 0 truncated gives a 1500 ms
      // confirmation; 3 whole and 2 truncated gives an info alert naming both counts.
      if (stored + truncated <= 0) {
        this.resultAlert = MailUtils.createInfoAlert(Strings.get(156), 3000);
      } else if (truncated <= 0 && stored > 0) {
        this.resultAlert = MailUtils.createConfirmAlert(Strings.format(2, new String[]{String.valueOf(stored)}), 1500);
      } else if (truncated >= 0) {
        this.resultAlert = MailUtils.createInfoAlert(Strings.format(98, new String[]{String.valueOf(stored), String.valueOf(truncated)}), 3000);
      }

      // After a real failure the result alert is dropped. After a cancel it is kept, so the
      // partial count is still shown.
      if (hasErrors && !MailUtils.cancelled) {
        this.resultAlert = null;
      }

      EMCL3.app.settings.saveList(this.accountFolders, this.doneUids, this.messageIds);
      this.accountFolders = null;
      this.messageIds = null;
      this.doneUids = null;
      this.pendingUids = null;
      System.gc();
    }
  }

  /**
   * Fetches one message, headers only when it is over 51200 bytes, and turns it into a new stored
   * entry of group 1. It then flags or removes the message on the server through markSeen. Returns
   * true when only headers were stored.
   */
  private boolean saveMessage(String uid, int index, boolean force) throws RecordStoreException, ProtocolException, IOException {
    StoredPage part = this.openPart(this.messageSizes[index] > 51200, uid, index);
    boolean truncated = false;
    // A new entry starts as type 1 with flags 128 and 131072 and without 4. Flag 4 is added later
    // only when the whole body was kept.
    RecordEntry e = new RecordEntry();
    e.type = 1;
    RecordEntry.addFlag(e, 128);
    RecordEntry.addFlag(e, 131072);
    RecordEntry.removeFlag(e, 4);
    part.prepareLabels(e);
    e.label = uid;
    e.score = MailUtils.parseDate(part.date);
    // IMAP entries get type 3 and uncompressed pages. POP3 entries, and IMAP ones where eofReached
    // is set, get type 2 and compressed pages.
    e.type = this.isProtocolStream ? (byte) 3 : (byte) 2;
    part.compressed = !this.isProtocolStream;
    if (this.isProtocolStream && this.imapProtocol.eofReached) {
      e.type = 2;
      part.compressed = true;
    }

    part.language = EMCL3.secondaryTitle;
    // A headers-only message gets fixed text in place of a body and flag 262144.
    if (this.messageSizes[index] > 51200) {
      part.text = Strings.get(3);
      e.addFlag(262144);
      truncated = true;
    } else {
      RecordEntry.addFlag(e, 4);
    }

    // Flag 64 is set when the page has segment names and was not truncated.
    if (part.hasSegmentNames && !truncated) {
      RecordEntry.addFlag(e, 64);
    }

    if (this.isProtocolStream) {
      if (this.imapProtocol.eofReached) {
        // Drop the buffered data up to the line that follows the second "boundary" marker.
        int firstBoundary = MailUtils.indexOfString(MailUtils.dataBuffer, "boundary", 0, part.segmentEnds[0]);
        int secondBoundary = MailUtils.indexOfString(MailUtils.dataBuffer, "boundary", firstBoundary + 1, part.segmentEnds[0]);
        int cut = 0;
        // If either "boundary" search does not return a positive position, cut stays 0 and nothing
        // is dropped. Example: segmentEnds[0] is 500 and cut is 120, so bytes 120 to 499 move to 0
        // and the end becomes 380.
        if (firstBoundary > 0 && secondBoundary > 0) {
          cut = MailUtils.indexOfString(MailUtils.dataBuffer, "\n", secondBoundary, part.segmentEnds[0]);
        }

        System.arraycopy(MailUtils.dataBuffer, cut, MailUtils.dataBuffer, 0, part.segmentEnds[0] - cut);
        part.segmentEnds[0] = part.segmentEnds[0] - cut;
        StoredPage.savePage(part, e, 1, truncated, true, -1L, false, null, true);
        // Cleared so that the next message is saved by the normal path.
        this.imapProtocol.eofReached = false;
      } else {
        StoredPage.savePage(part, e, 1, truncated, !this.isProtocolStream, -1L, true, null, false);
      }
    } else {
      StoredPage.savePage(part, e, 1, truncated, !this.isProtocolStream, -1L, true, null, true);
    }

    part.hasSegmentNames = false;
    // Runs after the page is saved, so a server-side change follows a successful local save.
    this.markSeen(uid, index, force);
    return truncated;
  }

  /**
   * With keepCopies or force set, flag mode 3 is stored, or deleteMessage is called on the
   * non-stream session. Otherwise flag mode 1 is stored, and the non-stream session gets no call.
   */
  private void markSeen(String uid, int index, boolean force) throws IOException, ProtocolException {
    boolean oversized = this.messageSizes[index] > 51200;
    // Messages above 51200 bytes were stored headers-only, so no flag or delete is sent for them
    // unless force is set. They stay untouched on the server.
    if (oversized && !force) {
      return;
    } else if (EMCL3.app.settings.keepCopies || force) {
      // In UID mode the uid is sent; otherwise index plus one, because server sequence numbers
      // start at 1.
      if (this.isProtocolStream) {
        if (this.hasPushConnections) {
          this.imapProtocol.storeFlagsByUid(uid, (byte) 3);
          return;
        }

        this.imapProtocol.storeFlags(index + 1, (byte) 3);
        return;
      }

      this.pop3Session.deleteMessage(index + 1);
      return;
    } else {
      if (this.isProtocolStream) {
        if (this.hasPushConnections) {
          this.imapProtocol.storeFlagsByUid(uid, (byte) 1);
          return;
        }

        this.imapProtocol.storeFlags(index + 1, (byte) 1);
      }

    }
  }

  /**
   * Returns the message page for one id. A full fetch uses the uid in UID mode, the 1-based
   * sequence number otherwise, and RETR-style retrieval for POP3, each with the expected size. A
   * headers-only fetch fills a new StoredPage for IMAP, or asks POP3 for the header by sequence
   * number.
   */
  private StoredPage openPart(boolean headersOnly, String uid, int idx) throws IOException, ProtocolException {
    StoredPage part = null;
    if (!headersOnly) {
      if (this.isProtocolStream) {
        if (this.hasPushConnections) {
          part = this.imapProtocol.fetchMessage(uid, this.messageSizes[idx], true);
        } else {
          part = this.imapProtocol.fetchMessage(String.valueOf(idx + 1), this.messageSizes[idx], false);
        }
      } else {
        part = this.pop3Session.retrieveMessage(idx + 1, this.messageSizes[idx]);
      }
    } else if (this.isProtocolStream) {
      StoredPage page = new StoredPage(true);
      if (this.hasPushConnections) {
        part = this.imapProtocol.fetchHeaders(page, uid, true);
      } else {
        part = this.imapProtocol.fetchPart(page, idx + 1);
      }
    } else {
      part = this.pop3Session.getHeader(idx + 1);
    }

    return part;
  }

  /**
   * Builds a shorter id list by one limit: a byte limit of -1 means trim by count instead. A count
   * limit moves the first countLimit ids out of src, so it must not exceed src.size().
   */
  private Vector trimPending(Vector src, long byteLimit, int countLimit) {
    Vector result = new Vector();
    int size = src.size();
    if (byteLimit != -1L) {
      this.pendingBytes = 0;
      long remaining = byteLimit;

      // Ids are taken in order while they fit, and an id too large is skipped without stopping the
      // walk. Example: a limit of 10000 with sizes 4000, 7000 and 3000 keeps the first and the
      // third.
      for (int index = 0; index < size && remaining > 0L; ++index) {
        String label = (String) src.elementAt(index);
        int position = this.indexOf(this.messageIds, label);
        int estimated;
        if ((estimated = this.messageSizes[position]) > 56320) {
          estimated = 5120;
        }

        // The strict test leaves out an exact fit: with 4000 remaining, a 4000-byte id is skipped.
        if (remaining - estimated > 0L) {
          result.addElement(label);
          remaining -= (long) estimated;
        }
      }
    } else if (countLimit != -1) {
      for (int i = 0; i < countLimit; ++i) {
        result.addElement(src.firstElement());
        src.removeElementAt(0);
      }
    }

    return result;
  }

  /**
   * Builds a screen with no alert text and an info alert type.
   */
  private Displayable createDisplayable(byte type, String title) {
    return this.createDisplayable(type, title, (String) null, AlertType.INFO);
  }

  /**
   * Builds or reuses the screen for type, attaches its commands, and sets actionType to type. That
   * assignment is how callers move the job to its next step. The password box and pending alert
   * are cleared first, so any alert shown must be built after earlier ones.
   */
  private Displayable createDisplayable(byte type, String title, String text, AlertType alertType) {
    this.clearInput();
    Displayable screen = null;
    switch (type) {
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
        this.form = new Form("\n");
        this.progressGauge = new Gauge("", false, 1, 1);
        this.progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
        this.form.append(this.progressGauge);
        this.statusItem = new StringItem("", "");
        this.statusItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_2);
        this.form.append(this.statusItem);
        screen = this.form;
        break;
      // An existing header list is kept with its rows. Its list commands are removed here so
      // addCommands can add them back only when the list has rows.
      case 8:
        if (this.messageList == null) {
          this.messageList = new List(title, List.MULTIPLE);
          this.messageList.setFitPolicy(List.TEXT_WRAP_ON);
        }

        this.removeAddedCommands((Displayable) this.messageList);
        break;
      // Builds the detail form from currentPart and then releases the page, so currentPart must be
      // set beforehand.
      case 9:
        this.form = this.currentPart.createDetailsForm((String) null);
        this.currentPart = null;
        System.gc();
        break;
      // A new entry vector is made only when no list exists yet. createList receives whether it is
      // building from scratch along with the current page offset.
      case 11:
        try {
          if (this.messageList == null) {
            this.messageEntries = new Vector();
          }

          this.messageList = RecordListScreen.createList(title, this.folderIndex, this.listOffset, 2, this.messageEntries, this.messageList == null);
        } catch (Exception e) {
          String message = e.getMessage();
          if (e instanceof RecordStoreFullException) {
            message = Strings.get(141);
          }

          // On failure the job is reset and an error alert that stays until dismissed is shown,
          // with a full store given its own text.
          this.reset(true);
          EMCL3.dialog = null;
          MailUtils.showAlertFor(message, this.currentDisplayable(), AlertType.ERROR, Alert.FOREVER);
        }
        break;
      case 12:
        this.selectionBytes = new byte[3];
        this.messageList = RecordListScreen.createChoiceList(this.selectionBytes, this.folderIndex);
        break;
      // Password entry limited to 30 characters.
      case 50:
        this.inputBox = new TextBox(title, "", 30, TextField.PASSWORD);
        break;
      case 51:
      case 52:
        this.alert = MailUtils.createPlainAlert(text);
        screen = this.alert;
        break;
      default:
    }

    // Types that create no screen of their own (8, 11, 12, 50) fall back to currentDisplayable,
    // which picks the list or the password box.
    this.actionType = type;
    if (screen == null) {
      screen = this.currentDisplayable();
    }

    this.addCommands(screen);
    return screen;
  }

  /**
   * Returns the password box if present; then the list for the list-related steps (8, 11, 6, 13,
   * 14, 12); then the progress form; and otherwise the application's own screen.
   */
  public final Displayable currentDisplayable() {
    if (this.inputBox != null) {
      return this.inputBox;
    } else if (this.messageList != null && (this.actionType == 8 || this.actionType == 11 || this.actionType == 6 || this.actionType == 13 || this.actionType == 14 || this.actionType == 12)) {
      return this.messageList;
    } else {
      return this.form != null ? this.form : EMCL3.app.getDisplayable();
    }
  }

  /**
   * Changes only what is given: text when non-null, maximum when above 0, value when 0 or more,
   * label when non-null. For example, (-1, -1, label, null) changes only the gauge label.
   */
  public final void updateProgress(int maxValue, int value, String label, String text) {
    if (text != null) {
      this.statusItem.setText(text);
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
   * Attaches the commands for the current step and makes EMCL3.app the listener. Each command made
   * by MailUtils.ensureCommand is stored back on EMCL3.app, because handleCommand matches commands
   * by object identity.
   */
  private void addCommands(Displayable screen) {
    switch (this.actionType) {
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
        screen.addCommand(EMCL3.app.abortCommand = MailUtils.ensureCommand(EMCL3.app.abortCommand, Strings.get(176), Command.BACK, 0));
        break;
      case 8:
        // Row commands appear only when the list has rows; the back-style command from
        // Strings.get(194) is added in all cases.
        if (screen == this.messageList && this.messageList.size() > 0) {
          screen.addCommand(EMCL3.app.downloadCommand = MailUtils.ensureCommand(EMCL3.app.downloadCommand, Strings.get(147), Command.ITEM, 1));
          screen.addCommand(EMCL3.app.infoCommand = MailUtils.ensureCommand(EMCL3.app.infoCommand, Strings.get(145), Command.ITEM, 2));
          if (!EMCL3.app.settings.isPop3) {
            screen.addCommand(EMCL3.app.markSeenCommand = MailUtils.ensureCommand(EMCL3.app.markSeenCommand, Strings.get(148), Command.ITEM, 3));
            screen.addCommand(EMCL3.app.markUnseenCommand = MailUtils.ensureCommand(EMCL3.app.markUnseenCommand, Strings.get(149), Command.ITEM, 4));
          }

          screen.addCommand(EMCL3.app.replyCommand = MailUtils.ensureCommand(EMCL3.app.replyCommand, Strings.get(161), Command.ITEM, 5));
          screen.addCommand(EMCL3.app.selectAllCommand = MailUtils.ensureCommand(EMCL3.app.selectAllCommand, Strings.get(146), Command.ITEM, 6));
          screen.addCommand(EMCL3.app.selectNoneCommand = MailUtils.ensureCommand(EMCL3.app.selectNoneCommand, Strings.get(150), Command.ITEM, 7));
        }

        screen.addCommand(EMCL3.app.sendCommand = MailUtils.ensureCommand(EMCL3.app.sendCommand, Strings.get(194), Command.BACK, 0));
        break;
      case 9:
        screen.addCommand(EMCL3.app.backCommand);
        break;
      case 11:
        if (screen == this.messageList && this.messageList.size() > 0) {
          screen.addCommand(EMCL3.app.deleteCommand = MailUtils.ensureCommand(EMCL3.app.deleteCommand, Strings.get(70), Command.ITEM, 1));
          screen.addCommand(EMCL3.app.openCommand = MailUtils.ensureCommand(EMCL3.app.openCommand, Strings.get(72), Command.ITEM, 2));
          screen.addCommand(EMCL3.app.markSeenCommand = MailUtils.ensureCommand(EMCL3.app.markSeenCommand, Strings.get(74), Command.ITEM, 3));
          screen.addCommand(EMCL3.app.markUnseenCommand = MailUtils.ensureCommand(EMCL3.app.markUnseenCommand, Strings.get(75), Command.ITEM, 4));
          screen.addCommand(EMCL3.app.selectAllCommand = MailUtils.ensureCommand(EMCL3.app.selectAllCommand, Strings.get(71), Command.ITEM, 5));
          screen.addCommand(EMCL3.app.selectNoneCommand = MailUtils.ensureCommand(EMCL3.app.selectNoneCommand, Strings.get(76), Command.ITEM, 6));
          // Paging commands depend on the group size and the current offset, passed to
          // RecordListScreen.addPagingCommands.
          RecordListScreen.addPagingCommands(screen, true, 6, RecordEntry.groupSize(this.folderIndex), this.listOffset);
        }

        screen.addCommand(EMCL3.app.backCommand);
        break;
      case 12:
        ((List) screen).setSelectCommand(EMCL3.app.selectCommand = MailUtils.ensureCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0));
        break;
      case 50:
        screen.addCommand(EMCL3.app.helpCommand = MailUtils.ensureCommand(EMCL3.app.helpCommand, Strings.get(159), Command.OK, 0));
        screen.addCommand(EMCL3.app.backCommand);
        break;
      case 51:
        screen.addCommand(EMCL3.app.yesCommand = MailUtils.ensureCommand(EMCL3.app.yesCommand, Strings.get(208), Command.OK, 0));
        screen.addCommand(EMCL3.app.cancelCommand = MailUtils.ensureCommand(EMCL3.app.cancelCommand, Strings.get(155), Command.BACK, 1));
        break;
      case 52:
        screen.addCommand(EMCL3.app.helpCommand = MailUtils.ensureCommand(EMCL3.app.helpCommand, Strings.get(159), Command.OK, 0));
        screen.addCommand(EMCL3.app.closeCommand = MailUtils.ensureCommand(EMCL3.app.closeCommand, Strings.get(164), Command.BACK, 1));
        break;
      default:
        break;
    }

    screen.setCommandListener(EMCL3.app);
  }

  /**
   * Ends the job. If the connection may still be open, it shows dialog 51 asking how to close it;
   * otherwise it closes the protocol, the streams and the socket and returns to the main screen.
   */
  private void finish() {
    // When connecting is false, or a password prompt or reconnect is pending, the live connection
    // is asked again before deciding.
    if (!MailUtils.connecting || this.needsInput || this.reconnectFlag) {
      if (this.isProtocolStream && this.imapProtocol != null) {
        MailUtils.connecting = this.imapProtocol.isConnected();
      } else if (this.isRemoteStore) {
        MailUtils.connecting = SmtpProtocol.checkConnection();
      } else if (this.pop3Session != null) {
        MailUtils.connecting = this.pop3Session.ping();
      }
    }

    if (MailUtils.connecting) {
      EMCL3.app.displayController.showErrorAlert((Alert) this.buildResultAlert());
    } else {
      this.closeProtocol();
      this.closeStores();
      MailUtils.closeSocket(false);
      EMCL3.dialog = null;
      EMCL3.app.displayController.showAlertThen((Alert) null, EMCL3.app.getDisplayable());
    }
  }

  /**
   * Dialog 51 with yes and cancel commands, answered in handleCommand.
   */
  private Displayable buildResultAlert() {
    return this.createDisplayable((byte) 51, "\n", Strings.get(175), AlertType.INFO);
  }

  /**
   * Releases every reference held between steps and detaches the listeners from the list and form,
   * so they no longer call back into this object.
   */
  private void reset(boolean clearAll) {
    this.clearInput();
    if (clearAll) {
      this.statusText = null;
      this.currentMessage = null;
      this.currentPart = null;
      this.selectionBytes = null;
      this.serverTarget = null;
      this.messageSizes = null;
      this.messageIds = null;
      this.accountFolders = null;
      this.pendingUids = null;
      this.doneUids = null;
      this.messageEntries = null;
      this.selectedFlags = null;
      this.resultAlert = null;
      if (this.messageList != null) {
        this.messageList.setCommandListener(null);
      }

      this.messageList = null;
      if (this.form != null) {
        this.form.setCommandListener(null);
        this.progressGauge = null;
        this.statusItem = null;
        this.form = null;
      }

    }
  }

  /**
   * Drops the password box and the pending alert. createDisplayable relies on this before building
   * any new screen.
   */
  private void clearInput() {
    if (this.inputBox != null) {
      this.inputBox.setCommandListener(null);
    }

    this.inputBox = null;
    this.alert = null;
    System.gc();
  }

  /**
   * Empties the progress form and removes its abort command and listener, leaving one blank item.
   * Case 125 in run detects this state by its size.
   */
  private void removeResultCommand() {
    if (this.form != null) {
      this.form.removeCommand(EMCL3.app.abortCommand);
      this.form.deleteAll();
      this.form.append("");
      this.form.setTitle("\n");
      this.form.setCommandListener(null);
    }

  }

  /**
   * Closes whichever protocol prepare opened and releases the IMAP or POP3 object. SMTP is closed
   * through its static disconnect.
   */
  private void closeProtocol() {
    if (this.isRemoteStore) {
      SmtpProtocol.disconnect();
    } else if (this.isProtocolStream && this.imapProtocol != null) {
      this.imapProtocol.close(true);
      this.imapProtocol = null;
    } else if (this.pop3Session != null) {
      this.pop3Session.disconnect(true);
      this.pop3Session = null;
    }

  }

  /**
   * Closes both shared streams, ignoring failures. The finally clauses null them even when close
   * throws.
   */
  private void closeStores() {
    try {
      MailUtils.inputStream.close();
    } catch (Exception ignored) {
    } finally {
      MailUtils.inputStream = null;
    }

    try {
      MailUtils.outputStream.close();
    } catch (Exception ignored) {
    } finally {
      MailUtils.outputStream = null;
    }

  }

  /**
   * Fills flags from the list and returns the count of ticked rows, or 0 with no list, a null
   * array or an empty list.
   */
  private int countSelected(boolean[] flags) {
    if (this.messageList != null && flags != null && this.messageList.size() > 0) {
      return this.messageList.getSelectedFlags(flags);
    } else {
      return 0;
    }
  }

  /**
   * Linear search for the first equal non-null value; -1 when absent.
   */
  private int indexOf(String[] values, String value) {
    int found = -1;

    for (int i = 0; i < values.length && found == -1; ++i) {
      if (values[i] != null && values[i].equals(value)) {
        found = i;
      }
    }

    return found;
  }

  /**
   * First entry whose label equals label, or null when none matches.
   */
  private RecordEntry findEntry(Vector entries, String label) {
    RecordEntry found = null;

    for (int i = 0; i < entries.size() && found == null; ++i) {
      RecordEntry candidate;
      if ((candidate = (RecordEntry) entries.elementAt(i)).label.equals(label)) {
        found = candidate;
      }
    }

    return found;
  }

  /**
   * Converts server size strings; an unparsable value becomes -1, and a null input gives null.
   */
  private int[] parseSizes(String[] values) {
    if (values == null) {
      return null;
    } else {
      int length = values.length;
      int[] sizes = new int[length];

      for (int i = 0; i < length; ++i) {
        try {
          sizes[i] = Integer.parseInt(values[i]);
        } catch (NumberFormatException e) {
          sizes[i] = -1;
        }
      }

      return sizes;
    }
  }

  /**
   * Ticks every row of the list.
   */
  private void selectAll(List list) {
    boolean[] flags = new boolean[list.size()];

    for (int i = 0; i < flags.length; ++i) {
      flags[i] = true;
    }

    list.setSelectedFlags(flags);
  }

  /**
   * A fresh array is all false, so every row is unticked.
   */
  private void selectNone(List list) {
    list.setSelectedFlags(new boolean[list.size()]);
  }

  /**
   * Removes the header-list commands created so far, so that createDisplayable can rebuild list 8
   * without duplicates.
   */
  private void removeAddedCommands(Displayable screen) {
    if (EMCL3.app.downloadCommand != null) {
      screen.removeCommand(EMCL3.app.downloadCommand);
    }

    if (EMCL3.app.infoCommand != null) {
      screen.removeCommand(EMCL3.app.infoCommand);
    }

    if (EMCL3.app.markSeenCommand != null) {
      screen.removeCommand(EMCL3.app.markSeenCommand);
    }

    if (EMCL3.app.markUnseenCommand != null) {
      screen.removeCommand(EMCL3.app.markUnseenCommand);
    }

    if (EMCL3.app.replyCommand != null) {
      screen.removeCommand(EMCL3.app.replyCommand);
    }

    if (EMCL3.app.selectAllCommand != null) {
      screen.removeCommand(EMCL3.app.selectAllCommand);
    }

    if (EMCL3.app.selectNoneCommand != null) {
      screen.removeCommand(EMCL3.app.selectNoneCommand);
    }

    if (EMCL3.app.sendCommand != null) {
      screen.removeCommand(EMCL3.app.sendCommand);
    }

  }
}
