/*
 * Turns LCDUI command events into transitions of the controller's state, handling them on a worker
 * thread of its own, off the UI event thread. commandAction records the command, its screen and
 * the selected list or form index, only while nothing is pending, then wakes the worker. run
 * waits, then switches on controller.state and compares the command by reference with the public
 * Command fields. It updates the store, the account handler or the selection list and enqueues the
 * next state or goes back. Recorded commands stay pending until reset() clears them, so commands
 * fired meanwhile are dropped. Unclaimed back, close or cancel commands share one cleanup that
 * enqueues state 3.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.gui.FileBrowser;
import com.nokia.mid.appl.emcl4.gui.FileItem;
import com.nokia.mid.appl.emcl4.gui.ItemForm;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Plays two roles. As the CommandListener it runs on the UI event thread and only records what was
 * pressed. As the Runnable it is the body of its own worker thread, which does the real handling.
 * The object's own monitor guards the signalled flag, and the worker waits on it.
 */
public final class CommandDispatcher2 implements CommandListener, Runnable {

    /**
     * Commands that run() matches by reference with ==, never by label, so a screen must be given
     * these exact instances for its presses to be recognised. cmdClose is also reassigned while
     * running, through getOrCreateCommand, before some alerts are shown.
     */
    public Command cmdBack;
    public Command cmdMain;
    public Command cmdNext;
    public Command cmdDismiss;
    public Command cmdClose;
    public Command cmdOk;
    public Command cmdRetry;
    public Command cmdStart;
    public Command cmdHelp;
    public Command cmdExit;
    public Command cmdDelete;
    public Command cmdEnable;
    public Command cmdDisable;
    public Command cmdReconnect;
    public Command cmdSave;
    public Command cmdEdit;
    public Command cmdView;
    public Command cmdReply;
    public Command cmdReplyAll;
    public Command cmdForward;
    public Command cmdMark;
    public Command cmdUnmark;
    public Command cmdFetch;
    public Command cmdRefresh;
    public Command cmdSettings;
    public Command cmdAbout;
    public Command cmdBrowse;
    public Command cmdAttach;
    public Command cmdClear;
    public Command cmdPrevious;
    public Command cmdSend;
    public Command cmdReceive;
    public Command cmdProfile;
    public Command cmdLog;
    public Command cmdInfo;
    public Command cmdConfirm;
    public Command cmdSkip;
    public Command cmdHome;
    public Command cmdFinish;
    public Command cmdRename;
    public Command cmdEditItem;
    public Command cmdSearch;
    public Command cmdCancel;
    public Command cmdSelectAll;
    public Command cmdDeselectAll;
    public Command cmdDetails;
    public Command cmdInvert;
    public Command cmdPick;
    public Command cmdReload;
    public Command cmdCount;
    public Command cmdSelect;
    public Command cmdRenameItem;
    public Command cmdAdd;
    public Command cmdRemove;
    public Command cmdSort;
    public Command cmdDone;
    public Command cmdOptions;
    public Command cmdMoveUp;
    public Command cmdCopy;
    public Command cmdMove;
    public Command cmdYes;
    public Command cmdUpload;
    public Command cmdNo;

    /**
     * The command captured by commandAction. While it and currentScreen are non-null, further
     * commands are ignored. It stays set after handling until reset() or the end of run() clears
     * it.
     */
    private Command pendingCommand;

    /**
     * The displayable that fired the pending command. Some states cast it to List, Form, TextBox
     * or ItemForm, so the screen shown in each such state must really be of that type, or the cast
     * throws.
     */
    private Displayable currentScreen;

    /**
     * Captured on the UI thread at the moment of the press, so the worker sees the selection the
     * user acted on even if the screen changes later. For displayables that are neither a List nor
     * an ItemForm, it keeps the value from the previous command.
     */
    private int selectedIndex;

    /**
     * Source of the current state, the display, the account and the selection data. Every
     * transition goes through its enqueue or goBack. run() sets it to null on exit.
     */
    private CommandDispatcher controller;

    /**
     * Taken from controller.store once, in the constructor, so later replacement of the
     * controller's store is not seen here.
     */
    private MailSettings store;

    /**
     * The thread that executes run(). It is created and started in the constructor, so the
     * dispatcher is live as soon as it is built.
     */
    private Thread worker;

    /**
     * Loop flag of run(). run() sets it to true, and stop() clears it.
     */
    private boolean running;

    /**
     * Set under the monitor by commandAction and consumed by run(). It keeps a notify that arrives
     * before the worker starts waiting from being lost, because run() checks the flag before
     * calling wait().
     */
    private boolean signalled;

    /**
     * Needs a controller whose store is already set, because the store is copied here before the
     * worker starts.
     */
    public CommandDispatcher2(CommandDispatcher controller) {
        this.controller = controller;
        this.store = this.controller.store;
        // The worker starts immediately. It blocks in run() until the first command or stop()
        // wakes it.
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Reuses cmd only when its label, command type and priority all equal the requested ones;
     * otherwise it builds a new Command. A null cmd always yields a new one. The callers below
     * pass type 2, which is Command.BACK, and priority 0 for cmdClose. Reuse keeps the same
     * instance, so a press on it still matches cmdClose by reference.
     */
    public static Command getOrCreateCommand(Command cmd, String label, int type, int pri) {
        if (cmd != null && cmd.getLabel().equals(label) && cmd.getCommandType() == type && cmd.getPriority() == pri) {
            return cmd;
        }
        return new Command(label, type, pri);
    }

    /**
     * Clears running before notifying. When the waiting worker wakes, its wait loop sees running
     * false and exits, and run() then falls out of the main loop and releases its references.
     */
    public final void stop() {
        running = false;
        // notify() must be called while holding this object's monitor. It wakes the worker if it
        // is waiting.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Called on the UI thread for every command on a screen this object listens to. It only
     * records the press; all decisions happen in run().
     */
    public final void commandAction(Command cmd, Displayable d) {
        // Single-slot queue: a command is taken only when nothing is pending. Presses while the
        // worker is busy, or before reset() clears the slot, are dropped rather than queued.
        if (pendingCommand == null && currentScreen == null) {
            // List.getSelectedIndex() returns -1 for an empty list, and branches that index arrays
            // or lists with selectedIndex receive that value unchanged.
            if (d instanceof List) {
                selectedIndex = ((List) d).getSelectedIndex();
            } else {
                // For ItemForm the focused item's position is used instead, which later branches
                // pass to form.get.
                if (d instanceof ItemForm) {
                    selectedIndex = ((ItemForm) d).focusIndex;
                }
            }
            // The fields are written before the notify, and the synchronized block that follows
            // sets signalled, so the worker, which reads them after leaving its own synchronized
            // block, sees these values.
            pendingCommand = cmd;
            currentScreen = d;
            synchronized (this) {
                signalled = true;
                notify();
            }
        }
    }

    /**
     * Frees the single pending slot so commandAction accepts the next press. Branches call it
     * after showing an error or validation alert, so the user can act on the screen again.
     */
    public final void reset() {
        pendingCommand = null;
        currentScreen = null;
        // Only a request to the VM to collect garbage; nothing here depends on it running.
        System.gc();
    }

    /**
     * Worker loop. Each turn it waits for a signal, then looks at the controller's state and the
     * pending command, applies one transition and loops. Handled branches that don't call reset()
     * leave the command pending, so until reset() is called elsewhere later presses are ignored.
     */
    public final void run() {
        running = true;
        while (running) {
            try {
                synchronized (this) {
                    // The wait loop guards against spurious wakeups. It leaves only once a command
                    // is signalled or stop() has cleared running.
                    while (!signalled && running) {
                        wait();
                    }
                    // The flag is consumed inside the lock, so a second signal that arrives during
                    // handling wakes the next turn instead of being merged into this one.
                    signalled = false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // The handled flag matters only to the fallback after the switch, which acts only for
            // cmdBack, cmdClose or cmdCancel. Leaving it false for any other command therefore has
            // no effect.
            boolean handled = false;
            if (controller != null) {
                // The state is read once. Every branch and the fallback compare against this
                // snapshot, even if a call inside a branch changes controller.state.
                int s = controller.state;
                switch (s) {
                    case 1000:
                        // In state 1000 the start command acts on the highlighted row. Rows 0 and
                        // 1 depend on how many accounts the store holds, and rows 2 to 5 map
                        // straight to other states.
                        if (pendingCommand == cmdStart) {
                            int count = store.accountCount;
                            switch (selectedIndex) {
                                case 0:
                                    controller.markStateDepth();
                                    controller.display.screen.getCurrent();
                                    try {
                                        // A ProtocolException from the connection check skips all
                                        // account handling and goes to the catch below, which
                                        // shows the exception's message and frees the pending
                                        // slot.
                                        Alerts.checkConnection(store, true, false);
                                        // With several accounts the user must pick one first. With
                                        // exactly one, account 0 is loaded and state 26 is
                                        // enqueued directly with Integer 5, so the choice screen
                                        // is skipped.
                                        if (count > 1) {
                                            // select account
                                            controller.enqueue(1016, null);
                                            handled = true;
                                        } else {
                                            if (count == 1) {
                                                try {
                                                    controller.account = Account.of(0, store);
                                                    controller.enqueue(26, new Object[] {new Integer(5)});
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    reset();
                                                }
                                                handled = true;
                                            } else {
                                                // no accounts, show alert
                                                Displayable d = controller.display.screen.getCurrent();
                                                // Shown over the current screen, which the alert
                                                // returns to after 3000 ms, and followed by reset(),
                                                // because no transition happens when there are zero
                                                // accounts.
                                                Alert a = Alerts.createAlert(Messages.get(44), 3000);
                                                controller.display.showAlert(a, d);
                                                reset();
                                                handled = true;
                                            }
                                        }
                                    } catch (ProtocolException pe) {
                                        // alert and return
                                        Displayable d = controller.display.screen.getCurrent();
                                        Alert a = Alerts.createAlert(pe.message, 3000);
                                        controller.display.showAlert(a, d);
                                        reset();
                                        handled = true;
                                    }
                                    break;
                                // Row 1 follows the same account-count rule without a connection
                                // check: more than one account goes to 2017, exactly one loads
                                // account 0 and goes to 12, and none shows message 44.
                                case 1:
                                    controller.markStateDepth();
                                    if (count > 1) {
                                        // select account to send mail
                                        controller.enqueue(2017, null);
                                        handled = true;
                                    } else {
                                        if (count > 0) {
                                            try {
                                                controller.account = Account.of(0, store);
                                                controller.enqueue(12, null);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            handled = true;
                                        } else {
                                            // no accounts, show note
                                            Displayable d = controller.display.screen.getCurrent();
                                            Alert a = Alerts.createAlert(Messages.get(44), 3000);
                                            controller.display.showAlert(a, d);
                                            reset();
                                            handled = true;
                                        }
                                    }
                                    break;
                                // Rows 2 to 5 leave handled false, which is harmless because
                                // cmdStart never triggers the fallback.
                                case 2:
                                    controller.enqueue(1501, null);
                                    break;
                                case 3:
                                    controller.enqueue(1500, null);
                                    break;
                                case 4:
                                    // Row 4 goes to state 16 while the controller still has a
                                    // progress view, and otherwise to 1008, the same target as row
                                    // 5.
                                    if (controller.progressView != null) {
                                        controller.enqueue(16, null);
                                    } else {
                                        controller.enqueue(1008, null);
                                    }
                                    break;
                                case 5:
                                    controller.enqueue(1008, null);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // cmdMain enqueues state 2 from here, as it does in state 2018.
                            if (pendingCommand == cmdMain) {
                                controller.enqueue(2, null);
                                handled = true;
                            } else {
                                // Send follows the count rule with targets 1502 for several
                                // accounts and 9 for one. Account 0 is loaded only in the
                                // single-account case, so state 9 starts with controller.account
                                // already set.
                                if (pendingCommand == cmdSend) {
                                    controller.markStateDepth();
                                    int count = store.accountCount;
                                    if (count > 1) {
                                        controller.enqueue(1502, null);
                                    } else {
                                        if (count > 0) {
                                            try {
                                                controller.account = Account.of(0, store);
                                                controller.enqueue(9, null);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            handled = true;
                                        } else {
                                            // no accounts, show note
                                            Displayable d = controller.display.screen.getCurrent();
                                            Alert a = Alerts.createAlert(Messages.get(44), 3000);
                                            controller.display.showAlert(a, d);
                                            reset();
                                            handled = true;
                                        }
                                    }
                                } else {
                                    // Receive uses the same pattern with targets 1503 and 17.
                                    if (pendingCommand == cmdReceive) {
                                        controller.markStateDepth();
                                        int count = store.accountCount;
                                        if (count > 1) {
                                            controller.enqueue(1503, null);
                                            handled = true;
                                        } else {
                                            if (count > 0) {
                                                try {
                                                    controller.account = Account.of(0, store);
                                                    controller.enqueue(17, null);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                handled = true;
                                            } else {
                                                // no accounts, show note
                                                Displayable d = controller.display.screen.getCurrent();
                                                Alert a = Alerts.createAlert(Messages.get(44), 3000);
                                                controller.display.showAlert(a, d);
                                                reset();
                                                handled = true;
                                            }
                                        }
                                    } else {
                                        if (pendingCommand == cmdProfile) {
                                            // show profiles
                                            controller.enqueue(2600, null);
                                            handled = true;
                                        } else {
                                            if (pendingCommand == cmdLog) {
                                                // show error log
                                                controller.enqueue(2500, null);
                                                handled = true;
                                            } else {
                                                // cmdInfo enqueues 1017 with no further work.
                                                if (pendingCommand == cmdInfo) {
                                                    controller.enqueue(1017, null);
                                                    handled = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // In state 2018, OK clears the state marker before marking the depth again, so
                    // the run of states starting at 2000 is marked afresh rather than nested under
                    // an older mark.
                    case 2018:
                        if (pendingCommand == cmdOk) {
                            controller.resetStateMarker();
                            controller.markStateDepth();
                            controller.enqueue(2000, null);
                            handled = true;
                        } else {
                            if (pendingCommand == cmdMain) {
                                controller.enqueue(2, null);
                                handled = true;
                            }
                        }
                        break;
                    // The new entry is added and saved. If either step throws, the exception is
                    // printed and state 1000 is still enqueued.
                    case 1001:
                        if (pendingCommand == cmdNext) {
                            // add created entry
                            try {
                                // addEntry receives the whole controller, so the entry's data
                                // comes from controller state, not from this class.
                                store.addEntry(controller);
                                store.save(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            controller.enqueue(1000, null);
                            handled = true;
                        } else {
                            if (pendingCommand == cmdDismiss) {
                                controller.enqueue(2, null);
                                handled = true;
                            }
                        }
                        break;
                    // State 11 only claims back, which goes to 16; other commands fall through to
                    // the fallback.
                    case 11:
                        if (pendingCommand == this.cmdBack) {
                            controller.enqueue(16, null);
                            handled = true;
                        }
                        break;
                    case 2500: // error log list
                        // Maps rows to states: 0 to 2502, 1 to 2501 and 2 to 2503. handled is set
                        // for any row, so an out-of-range index does nothing and does not trigger
                        // the fallback.
                        if (pendingCommand == cmdConfirm) {
                            switch (selectedIndex) {
                                case 0:
                                    controller.enqueue(2502, null);
                                    break;
                                case 1:
                                    controller.enqueue(2501, null);
                                    break;
                                case 2:
                                    controller.enqueue(2503, null);
                                    break;
                                default:
                                    break;
                            }
                            handled = true;
                        }
                        break;
                    // Delete in 2501 calls navigator.push(selectedIndex), and in 2503
                    // navigator.pop(selectedIndex). reset() then frees the slot so the same list
                    // can take further deletes.
                    case 2501:
                    case 2503:
                        if (pendingCommand == cmdDelete) {
                            if (s == 2501) {
                                controller.navigator.push(selectedIndex);
                            } else {
                                controller.navigator.pop(selectedIndex);
                            }
                            reset();
                            handled = true;
                        }
                        break;
                    case 2600: { // profile menu
                        // The current screen is captured before any branch, so an error alert from
                        // a failed account load returns to it.
                        Displayable d = controller.display.screen.getCurrent();
                        if (pendingCommand == cmdHome) {
                            // Home from 2600 starts the 2000 sequence with a fresh state marker,
                            // the same as OK in 2018.
                            controller.resetStateMarker();
                            controller.markStateDepth();
                            controller.enqueue(2000, null);
                            handled = true;
                        } else {
                            if (pendingCommand == cmdConfirm) {
                                // select account
                                try {
                                    // The highlighted row's index is used as the account index. On
                                    // any exception an error alert is shown with -2, the value of
                                    // Alert.FOREVER, and the slot is freed.
                                    controller.account = Account.of(selectedIndex, store);
                                    controller.enqueue(2602, null);
                                } catch (Exception ex) {
                                    Alert a = Alerts.createError(ex.toString(), -2);
                                    controller.display.showAlert(a, d);
                                    reset();
                                }
                            } else {
                                // Delete loads the same account but goes to state 1542, whose OK
                                // branch removes that account from the store.
                                if (pendingCommand == cmdDelete) {
                                    try {
                                        controller.account = Account.of(selectedIndex, store);
                                        controller.enqueue(1542, null);
                                    } catch (Exception ex) {
                                        Alert a = Alerts.createError(ex.toString(), -2);
                                        controller.display.showAlert(a, d);
                                        reset();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2602:
                        // The target is computed from the row: row 0 gives 2603, row 2 gives 2605
                        // and row 4 gives 2607. These are the five states handled just below.
                        if (pendingCommand == List.SELECT_COMMAND) {
                            controller.enqueue(2603 + selectedIndex, null);
                        }
                        break;
                    case 2603:
                    case 2604:
                    case 2605:
                    case 2606:
                    case 2607:
                        // OK selects and applies the editor page for the current state. An
                        // IllegalArgumentException from either call counts as rejected input, and
                        // the following enqueue is then skipped.
                        if (pendingCommand == cmdOk) {
                            try {
                                controller.accountHandler.select(s);
                                controller.accountHandler.apply(s);
                                // Each page state moves five states on: 2603 to 2608, 2604 to 2609
                                // and so on up to 2607 to 2612. A missed case would leave the
                                // editor applied but with no transition.
                                switch (s) {
                                    case 2603:
                                        controller.enqueue(2608, null);
                                        break;
                                    case 2604:
                                        controller.enqueue(2609, null);
                                        break;
                                    case 2605:
                                        controller.enqueue(2610, null);
                                        break;
                                    case 2606:
                                        controller.enqueue(2611, null);
                                        break;
                                    case 2607:
                                        controller.enqueue(2612, null);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (IllegalArgumentException ex) {
                                // The alert returns to the accountHandler's item, not to the whole
                                // screen, so focus lands on the field that failed. reset() lets
                                // the user correct it and press OK again.
                                Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                Item focusItem = controller.accountHandler.getItem();
                                controller.display.showAlert(a, focusItem);
                                reset();
                                handled = true;
                            }
                        }
                        break;
                    case 1016: // account list
                    case 1538:
                    case 1541:
                        // All three lists pick an account by row first. Which state follows
                        // depends on the list: 1016 goes to 26 with Integer 5, 1538 to 27 with the
                        // controller's pendingArgs, and 1541 to 10.
                        if (pendingCommand == List.SELECT_COMMAND) {
                            try {
                                controller.account = Account.of(selectedIndex, store);
                                // markStateDepth runs only after Account.of succeeds, so a failed
                                // load leaves no mark behind.
                                controller.markStateDepth();
                                if (s == 1016) {
                                    controller.enqueue(26, new Object[] {
                                        new Integer(5)
                                    });
                                } else {
                                    if (s == 1538) {
                                        controller.enqueue(27, controller.pendingArgs);
                                    } else {
                                        if (s == 1541) {
                                            controller.enqueue(10, null);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Displayable d = controller.display.screen.getCurrent();
                                Alert a = Alerts.createError(ex.toString(), -2);
                                controller.display.showAlert(a, d);
                                reset();
                            }
                            handled = true;
                        }
                        break;
                    case 2000:
                        if (pendingCommand == cmdOk) {
                            controller.enqueue(2001, null);
                            handled = true;
                        }
                        break;
                    case 2001:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The handler's range is set and committed before the row is
                            // inspected, so every path out of 2001 starts from that committed
                            // range.
                            controller.accountHandler.setRange(1, 7);
                            controller.accountHandler.commit();
                            // Row 0 goes to 2002, and the last row goes to 2005 without arguments.
                            // Any row in between goes to 2005 with its index minus one; for
                            // example, in a 5-row list row 2 sends Integer 1, and rows 1 to 3 send
                            // 0 to 2.
                            int size = ((List) currentScreen).size();
                            if (selectedIndex == 0) {
                                controller.enqueue(2002, null);
                            } else {
                                if (selectedIndex == size - 1) {
                                    controller.enqueue(2005, null);
                                } else {
                                    controller.enqueue(2005, new Object[] {
                                        new Integer(selectedIndex - 1)
                                    });
                                }
                            }
                            handled = true;
                        }
                        break;
                    case 2002:
                        if (pendingCommand == cmdOk) {
                            // OK on 2002 switches the handler's range to 2..8 before the list in
                            // 2003 is shown.
                            controller.accountHandler.setRange(2, 8);
                            controller.enqueue(2003, null);
                            handled = true;
                        }
                        break;
                    case 2003:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The chosen row is passed on unchanged as an Integer to 2004.
                            controller.enqueue(2004, new Object[] {
                                new Integer(selectedIndex)
                            });
                            handled = true;
                        }
                        break;
                    case 2004:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The handler is committed before the row is forwarded to 2005.
                            controller.accountHandler.commit();
                            controller.enqueue(2005, new Object[] {
                                new Integer(selectedIndex)
                            });
                            handled = true;
                        } else {
                            // Back here sends state 3 with Integer 3, unlike the fallback, which
                            // sends state 3 without arguments.
                            if (pendingCommand == this.cmdBack) {
                                controller.enqueue(3, new Object[] {
                                    new Integer(3)
                                });
                                handled = true;
                            }
                        }
                        break;
                    case 2008:
                    case 2006:
                        // Both pages go through select, commit and apply in that order. The next
                        // state is 2009 after 2008 and 2007 after 2006. Any
                        // IllegalArgumentException skips the enqueue, points the alert at the
                        // failing item and frees the slot.
                        if (pendingCommand == cmdOk) {
                            try {
                                controller.accountHandler.select(s);
                                int next = 2007;
                                if (s == 2008) {
                                    next = 2009;
                                }
                                controller.accountHandler.commit();
                                controller.accountHandler.apply(s);
                                controller.enqueue(next, null);
                            } catch (IllegalArgumentException ex) {
                                Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                Item focusItem = controller.accountHandler.getItem();
                                controller.display.showAlert(a, focusItem);
                                reset();
                            }
                            handled = true;
                        }
                        break;
                    case 2005:
                        // After the page is applied, the controller's account decides the branch:
                        // type 2 goes to 2008 and any other type to 2006. If account() returns
                        // null nothing is enqueued, but handled is still set.
                        if (pendingCommand == cmdOk) {
                            try {
                                controller.accountHandler.select(s);
                                controller.accountHandler.commit();
                                controller.accountHandler.apply(s);
                                Account account = controller.account();
                                if (account != null) {
                                    if (account.type == 2) {
                                        controller.enqueue(2008, null);
                                    } else {
                                        controller.enqueue(2006, null);
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                Item focusItem = controller.accountHandler.getItem();
                                controller.display.showAlert(a, focusItem);
                                reset();
                            }
                            handled = true;
                        }
                        break;
                    case 2009:
                    case 2007:
                        // The last page of each branch, 2007 or 2009, joins back at 2010 after the
                        // same select, commit and apply sequence.
                        if (pendingCommand == cmdOk) {
                            try {
                                controller.accountHandler.select(s);
                                controller.accountHandler.commit();
                                controller.accountHandler.apply(s);
                                controller.enqueue(2010, null);
                            } catch (IllegalArgumentException ex) {
                                Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                Item focusItem = controller.accountHandler.getItem();
                                controller.display.showAlert(a, focusItem);
                                reset();
                            }
                            handled = true;
                        }
                        break;
                    case 2707:
                        // Yes goes to 2701, and OK goes back one screen. States 6009 and 6007 use
                        // the same Yes target.
                        if (pendingCommand == cmdYes) {
                            handled = true;
                            controller.enqueue(2701, null);
                        } else {
                            if (pendingCommand == cmdOk) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 2801:
                        // Here OK moves on to 2802 instead of going back.
                        if (pendingCommand == cmdYes) {
                            handled = true;
                            controller.enqueue(2701, null);
                        } else {
                            if (pendingCommand == cmdOk) {
                                handled = true;
                                controller.enqueue(2802, null);
                            }
                        }
                        break;
                    case 2802:
                        // Dismiss goes back, and Next continues to 1300.
                        if (pendingCommand == cmdDismiss) {
                            handled = true;
                            controller.goBack();
                        } else {
                            if (pendingCommand == cmdNext) {
                                handled = true;
                                controller.enqueue(1300, null);
                            }
                        }
                        break;
                    case 2010:
                        // Next opens the optional page 2011. Any other command commits and skips
                        // straight to 2012, so handled is true for every command here, back
                        // included, and the fallback never runs for 2010.
                        if (pendingCommand == cmdNext) {
                            controller.enqueue(2011, null);
                        } else {
                            controller.accountHandler.commit();
                            controller.enqueue(2012, null);
                        }
                        handled = true;
                        break;
                    case 2011:
                        if (pendingCommand == cmdOk) {
                            controller.accountHandler.commit();
                            // Passes controller.state rather than the snapshot s. Both are 2011
                            // unless the state changed since the snapshot.
                            controller.accountHandler.apply(controller.state);
                            controller.enqueue(2012, null);
                            handled = true;
                        }
                        break;
                    case 2012:
                        // Same pattern as 2010: Next opens the optional page 2013, and any other
                        // command commits and jumps to 2014.
                        if (pendingCommand == cmdNext) {
                            controller.enqueue(2013, null);
                        } else {
                            controller.accountHandler.commit();
                            controller.enqueue(2014, null);
                        }
                        handled = true;
                        break;
                    case 2013:
                        if (pendingCommand == cmdOk) {
                            controller.accountHandler.commit();
                            controller.accountHandler.apply(controller.state);
                            controller.enqueue(2014, null);
                            handled = true;
                        }
                        break;
                    case 2014:
                    case 2022:
                    case 2024:
                        // Close is traced per state. 2022 always goes to 2018, and 2014 always
                        // goes back because its own test makes the condition true. 2024 goes to
                        // 1000 whether the handler is finished or not, since both branches enqueue
                        // 1000 for it.
                        if (pendingCommand == cmdClose) {
                            if (s == 2022) {
                                controller.enqueue(2018, null);
                            } else {
                                if (controller.accountHandler.finished == false || s == 2014) {
                                    if (s == 2014) {
                                        controller.goBack();
                                    } else {
                                        controller.enqueue(1000, null);
                                    }
                                } else {
                                    controller.enqueue(1000, null);
                                }
                            }
                            handled = true;
                        } else {
                            if (pendingCommand == cmdRetry) {
                                // Retry resets the editor only for 2022 and 2024, then selects,
                                // applies and refreshes. Afterwards 2022, 2024 or a finished
                                // handler go to 1000, and otherwise the flow goes back.
                                try {
                                    if (s == 2022 || s == 2024) {
                                        controller.accountHandler.editor.reset();
                                    }
                                    controller.accountHandler.select(s);
                                    controller.accountHandler.apply(s);
                                    controller.accountHandler.refresh();
                                    if (s == 2022 || s == 2024 || controller.accountHandler.finished) {
                                        controller.enqueue(1000, null);
                                    } else {
                                        controller.goBack();
                                    }
                                } catch (IllegalArgumentException ex) {
                                    Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                    Item focusItem = controller.accountHandler.getItem();
                                    controller.display.showAlert(a, focusItem);
                                    reset();
                                }
                                handled = true;
                            }
                        }
                        break;
                    case 2019:
                    case 2023:
                        if (pendingCommand == cmdNext) {
                            // Clears any index picked earlier, so a later overwrite confirmation
                            // in 2027 cannot act on a stale entry.
                            controller.accountHandler.pendingIndex = -1;
                            int next;
                            if (s == 2019) {
                                // From 2019 the editor decides: if it has more, the flow goes to
                                // 2022, otherwise to 2020 first.
                                if (controller.accountHandler.editor.hasMore()) {
                                    next = 2022;
                                } else {
                                    next = 2020;
                                }
                            } else {
                                // From 2023 the state marker is reset and set again before the
                                // account limit is checked.
                                controller.resetStateMarker();
                                controller.markStateDepth();
                                int count = store.accountCount;
                                // A new account is allowed only while the count is below the
                                // limit. For example, with a limit of 5 and 4 accounts the flow
                                // goes to 2024 or 2021, and at 5 accounts it goes to 2025.
                                if (count < MailSettings.getMaxAccountsLimit()) {
                                    if (controller.accountHandler.editor.hasMore()) {
                                        next = 2024;
                                    } else {
                                        next = 2021;
                                    }
                                } else {
                                    // maximum reached
                                    next = 2025;
                                }
                            }
                            controller.enqueue(next, null);
                            handled = true;
                        } else {
                            if (pendingCommand == cmdDismiss) {
                                // Dismiss returns to 2018 from 2019 and to 1000 from 2023.
                                if (s == 2019) {
                                    controller.enqueue(2018, null);
                                } else {
                                    controller.enqueue(1000, null);
                                }
                                handled = true;
                            }
                        }
                        break;
                    case 2020:
                    case 2021:
                        // OK applies the page and continues: 2020 to 2022 and 2021 to 2024. A
                        // validation failure alerts at the item and frees the slot.
                        if (pendingCommand == cmdOk) {
                            try {
                                controller.accountHandler.select(s);
                                controller.accountHandler.apply(s);
                                int next;
                                if (s == 2020) {
                                    next = 2022;
                                } else {
                                    next = 2024;
                                }
                                controller.enqueue(next, null);
                            } catch (IllegalArgumentException ex) {
                                Alert a = Alerts.createAlert(ex.getMessage(), 3000);
                                Item focusItem = controller.accountHandler.getItem();
                                controller.display.showAlert(a, focusItem);
                                reset();
                            }
                            handled = true;
                        } else {
                            if (pendingCommand == this.cmdBack) {
                                // Back from 2021 goes back one screen, while back from 2020
                                // enqueues state 3 without arguments.
                                if (s == 2021) {
                                    controller.goBack();
                                } else {
                                    controller.enqueue(3, null);
                                }
                                handled = true;
                            }
                        }
                        break;
                    case 2025: // maximum accounts reached
                        // OK goes to 2026 without setting handled, which has no effect because OK
                        // never triggers the fallback. Close goes to 1000.
                        if (pendingCommand == cmdOk) {
                            controller.enqueue(2026, null);
                        }
                        else if (pendingCommand == cmdClose) {
                            controller.enqueue(1000, null);
                            handled = true;
                        }
                        break;
                    case 2027: // overwrite confirmation
                        if (pendingCommand == cmdOk) {
                            // The current screen is captured first so a failure alert can return
                            // to it.
                            Displayable d = controller.display.screen.getCurrent();
                            try {
                                // remove selected account
                                Account acc = Account.of(controller.accountHandler.pendingIndex, controller.store);
                                acc.apply(controller, false);
                                store.removeAccount(controller.accountHandler.pendingIndex);
                                if (controller.accountHandler.editor.hasMore()) {
                                    controller.enqueue(2024, null);
                                } else {
                                    controller.enqueue(2021, null);
                                }
                            } catch (Exception ex) {
                                Alert a = Alerts.createError(ex.toString(), -2);
                                controller.display.showAlert(a, d);
                                reset();
                            }
                            handled = true;
                        }
                        break;
                    case 6009:
                        // Same shape as 2707: Yes goes to 2701 and OK goes back.
                        if (pendingCommand == cmdYes) {
                            handled = true;
                            controller.enqueue(2701, null);
                        } else {
                            if (pendingCommand == cmdOk) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 6010:
                    case 6011:
                        if (pendingCommand == cmdYes) {
                            handled = true;
                            // Yes picks the target by state: 6010 goes to 2709 and 6011 to 2710.
                            controller.enqueue(s == 6010 ? 2709 : 2710, null);
                        } else {
                            if (pendingCommand == cmdOk) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 6005:
                    case 6006:
                    case 6004:
                    case 6003:
                    case 6002:
                    case 6016:
                        // Help and close do the same thing here. Both are removed from the form
                        // first, so they cannot be pressed twice, and then the progress view is
                        // finished and shown again.
                        if (pendingCommand == this.cmdHelp || pendingCommand == cmdClose) {
                            // The screen in these states must be a Form, because removeCommand is
                            // called through the cast.
                            Form form = (Form) currentScreen;
                            form.removeCommand(cmdHelp);
                            form.removeCommand(cmdClose);
                            controller.progressView.finishProgress();
                            controller.progressView.show();
                            handled = true;
                        }
                        break;
                    case 6014:
                    case 6012:
                        if (pendingCommand == cmdOk) {
                            handled = true;
                            // The mode is read before readiness is checked, because the error
                            // chosen when the view is not ready depends on it.
                            int mode = controller.progressView.mode;
                            boolean ok = true;
                            // ok takes the result of isReady(), and the branch runs only when that
                            // is false.
                            if ((ok = controller.progressView.isReady()) == false) {
                                // When not ready, modes 4 and 5 report ProtocolException code 19
                                // with message 7, and modes 2 and 3 report code 20 with message
                                // 64, both through state 11. Other modes enqueue nothing.
                                if (mode == 4 || mode == 5) {
                                    ProtocolException pe = new ProtocolException(19, Messages.get(7));
                                    controller.enqueue(11, new Object[] {
                                        pe
                                    });
                                } else {
                                    if (mode == 3 || mode == 2) {
                                        ProtocolException pe = new ProtocolException(20, Messages.get(64));
                                        controller.enqueue(11, new Object[] {
                                            pe
                                        });
                                    }
                                }
                            } else {
                                // When ready, state 23 gets the mode and the controller's current
                                // folder list as its two arguments.
                                controller.enqueue(23, new Object[] {
                                    new Integer(mode),
                                    controller.folderList
                                });
                            }
                        } else {
                            if (pendingCommand == cmdClose) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 6013:
                    case 6015:
                        if (pendingCommand == cmdOk) {
                            // OK enqueues 34 with no arguments, and close goes back.
                            controller.enqueue(34, null);
                            handled = true;
                        } else {
                            if (pendingCommand == cmdClose) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 6007:
                        if (pendingCommand == cmdYes) {
                            handled = true;
                            controller.enqueue(2701, null);
                        } else {
                            if (pendingCommand == cmdOk) {
                                handled = true;
                                // The notice text depends on the mode. Normally it is message 38
                                // with the total. In mode 4 it is message 26 with the total and
                                // the view's count; for example, total 7 and count 10 give
                                // arguments "7" and "10".
                                int total = controller.progressView.progressValue;
                                int redId = 38;
                                String[] args = new String[1];
                                args[0] = String.valueOf(total);
                                if (controller.progressView.mode == 4) {
                                    redId = 26;
                                    args = new String[2];
                                    args[0] = String.valueOf(total);
                                    args[1] = String.valueOf(controller.progressView.count);
                                }
                                Alert a = Alerts.createNotice(Messages.get(redId, args), 1500);
                                controller.display.showTimedAlert(a);
                                // A positive total is passed on to handleResult. Zero or a
                                // negative total just goes back.
                                if (total > 0) {
                                    controller.handleResult(total);
                                } else {
                                    controller.goBack();
                                }
                            }
                        }
                        break;
                    case 6001:
                    case 6000:
                        if (pendingCommand == cmdClose) {
                            // Close is removed from the form before the progress view is cleared,
                            // so the same screen cannot send close again. The screen must be a
                            // Form.
                            Form form = (Form) currentScreen;
                            form.removeCommand(cmdClose);
                            controller.progressView.clear();
                            handled = true;
                        }
                        break;
                    case 1600: // list of selected messages
                        // handled starts true and is set false only in the last else. Back and
                        // close therefore reach the fallback, while cmdCancel is handled here.
                        handled = true;
                        // Select all, deselect all and invert change the selection list and then
                        // all enqueue state 18.
                        if (pendingCommand == cmdSelectAll) {
                            controller.selectionList.selectAll(true);
                            controller.enqueue(18, null);
                        } else {
                            if (pendingCommand == cmdDeselectAll) {
                                controller.selectionList.deselectAll(true);
                                controller.enqueue(18, null);
                            } else {
                                if (pendingCommand == cmdDetails) {
                                    controller.enqueue(1604, null);
                                } else {
                                    if (pendingCommand == cmdInvert) {
                                        controller.selectionList.invertSelection(true);
                                        controller.enqueue(18, null);
                                    } else {
                                        if (pendingCommand == cmdPick) {
                                            controller.enqueue(1601, null);
                                        } else {
                                            if (pendingCommand == cmdReload) {
                                                // go to account list
                                                controller.enqueue(1016, null);
                                            } else {
                                                if (pendingCommand == cmdCount) {
                                                    // One selected item goes to 1606 with Integer 0.
                                                    // Several go to 1607 so one can be chosen. Zero
                                                    // selected items enqueue nothing.
                                                    int count = controller.selectionList.getSelectedCount();
                                                    if (count == 1) {
                                                        controller.enqueue(1606, new Object[] {
                                                            new Integer(0)
                                                        });
                                                    } else {
                                                        if (count > 1) {
                                                            controller.enqueue(1607, null);
                                                        }
                                                    }
                                                } else {
                                                    if (pendingCommand == cmdSelect) {
                                                        controller.enqueue(1534, null);
                                                    } else {
                                                        if (pendingCommand == cmdRenameItem) {
                                                            // cmdClose is reused or rebuilt as a BACK command
                                                            // with label message 348. The alert is created with
                                                            // this dispatcher as its listener, so closing the
                                                            // alert comes back through commandAction and is
                                                            // matched against cmdClose in whatever state is
                                                            // current by then.
                                                            this.cmdClose = getOrCreateCommand(this.cmdClose, Messages.get(348), 2, 0);
                                                            Alert a = Alerts.createAlert(Messages.get(213), this, this.cmdClose);
                                                            controller.display.showAlert(a);
                                                            controller.selectionList.clearFocus();
                                                            controller.goBack();
                                                        } else {
                                                            if (pendingCommand == cmdCancel) {
                                                                // If reload() returns true the flow goes back,
                                                                // otherwise to 1602.
                                                                boolean reload = controller.selectionList.reload();
                                                                if (reload) {
                                                                    controller.goBack();
                                                                } else {
                                                                    controller.enqueue(1602, null);
                                                                }
                                                            } else {
                                                                if (pendingCommand == cmdFinish) {
                                                                    // If closeStreams() returns true the flow goes to
                                                                    // 1613, otherwise to 1603.
                                                                    boolean finished = controller.selectionList.closeStreams();
                                                                    if (finished) {
                                                                        controller.enqueue(1613, null);
                                                                    } else {
                                                                        controller.enqueue(1603, null);
                                                                    }
                                                                } else {
                                                                    handled = false;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1601:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The chosen row is marked selected before returning through state 3.
                            controller.selectionList.setItemSelectedAt(selectedIndex, true);
                            handled = true;
                            controller.enqueue(3, null);
                        }
                        break;
                    case 1602:
                        // Next shows the same closeable message-213 alert as the rename item
                        // command in 1600, clears the list focus and goes back.
                        if (pendingCommand == cmdNext) {
                            this.cmdClose = getOrCreateCommand(this.cmdClose, Messages.get(348), 2, 0);
                            Alert a = Alerts.createAlert(Messages.get(213), this, this.cmdClose);
                            controller.display.showAlert(a);
                            controller.selectionList.clearFocus();
                            handled = true;
                            controller.goBack();
                        } else {
                            if (pendingCommand == cmdDismiss) {
                                handled = true;
                                controller.goBack();
                            }
                        }
                        break;
                    case 1540:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            try {
                                // A folder list for specialBase + 1 is built and an item moved
                                // from specialBase + 0 into it using the controller's whitelist.
                                // An IOException is only printed, and the row switch below still
                                // runs.
                                FolderList folderList = new FolderList(FolderList.specialBase + 1, store);
                                folderList.moveItem(FolderList.specialBase + 0, FolderList.specialBase + 1, controller.whitelist);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            switch (selectedIndex) {
                                case 0:
                                    // The whitelist's selectedId is cast to int before the lookup.
                                    // A known id goes to state 10, and an unknown one goes to 1541
                                    // so an account can be chosen.
                                    if (store.hasAccountId((int) controller.whitelist.selectedId)) {
                                        controller.enqueue(10, null);
                                    } else {
                                        controller.enqueue(1541, null);
                                    }
                                    handled = true;
                                    break;
                                case 1:
                                    // Row 1 shows notice 59 for 1500 ms and goes back.
                                    Alert a = Alerts.createNotice(Messages.get(59), 1500);
                                    controller.display.showTimedAlert(a);
                                    controller.goBack();
                                    handled = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1604:
                    case 1611:
                        if (pendingCommand == cmdMove || pendingCommand == cmdMoveUp) {
                            // Path and name are read for the highlighted row and stored as the
                            // screen's current location before pushLocation(), so the pushed entry
                            // reflects the folder being entered.
                            String labelName = controller.currentScreen().getPath(selectedIndex, null);
                            String displayName = controller.currentScreen().getName(selectedIndex);
                            controller.currentScreen().currentPath = labelName;
                            controller.currentScreen().currentName = displayName;
                            controller.currentScreen().pushLocation();
                            // 1604 continues into 1605 and 1611 into 1612, each with the chosen
                            // path as the only argument.
                            if (s == 1604) {
                                controller.enqueue(1605, new Object[] {
                                    labelName
                                });
                            } else {
                                controller.enqueue(1612, new Object[] {
                                    labelName
                                });
                            }
                            handled = true;
                        } else {
                            // Copy shows the closeable message-212 alert first. It then stores the
                            // chosen path as the whitelist item at currentIndex and rebuilds
                            // currentName as the prefix plus the formatted item name, before a
                            // notice with message 3 and a step back.
                            if (pendingCommand == cmdCopy) {
                                this.cmdClose = getOrCreateCommand(this.cmdClose, Messages.get(348), 2, 0);
                                Alert a = Alerts.createAlert(Messages.get(212), this, this.cmdClose);
                                controller.display.showAlert(a);
                                String labelName = controller.currentScreen().getPath(selectedIndex, null);
                                String displayName = controller.currentScreen().getName(selectedIndex);
                                int index = controller.whitelist.currentIndex;
                                controller.whitelist.setItemName(labelName, index);
                                String formattedName = Alerts.formatName(controller.whitelist.getItemName(controller.whitelist.currentIndex));
                                controller.whitelist.currentName = controller.whitelist.prefix + formattedName;

                                a = Alerts.createNotice(Messages.get(3, new String[] {
                                    displayName
                                }), 1500);
                                controller.display.showTimedAlert(a);
                                controller.goBack();
                            }
                        }
                        break;
                    case 1613:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            switch (selectedIndex) {
                                case 0:
                                    controller.selectionList.acceptPending();
                                    controller.enqueue(10, null);
                                    handled = true;
                                    break;
                                case 1:
                                    controller.selectionList.discardPending();
                                    handled = true;
                                    controller.goBack();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1614:
                        if (pendingCommand == cmdOk) {
                            String text = ((TextBox) currentScreen).getString();
                            // An empty or null entry keeps the existing prefix, and any other text
                            // is normalised first. For example, blank input leaves the prefix as
                            // it was and only rebuilds currentName.
                            String prefix = text != null && text.length() > 0
                                    ? Alerts.normalizePrefix(text) : controller.whitelist.prefix;
                            controller.whitelist.prefix = prefix;
                            String formattedName = Alerts.formatName(controller.whitelist.getItemName(controller.whitelist.currentIndex));
                            controller.whitelist.currentName = prefix + formattedName;
                            controller.enqueue(1611, null);
                            handled = true;
                        }
                        break;
                    case 1605:
                    case 1612:
                        if (pendingCommand == cmdUpload || pendingCommand == cmdMoveUp || pendingCommand == cmdMove) {
                            try {
                                ItemForm form = (ItemForm) currentScreen;
                                // selectedIndex here is the ItemForm focus index captured in
                                // commandAction. The item at that position must be a FileItem, or
                                // the cast throws and goes to the catch below.
                                FileItem fileItem = (FileItem) form.get(selectedIndex);
                                String path = fileItem.path;
                                System.gc();

                                String labelName = controller.currentScreen().getPath(selectedIndex, path);
                                // Moving into a folder re-enters the same state s with the new
                                // path and a trailing slash, so a path "X" is browsed next as
                                // "X/". The location is pushed first, so it can be restored later.
                                if (pendingCommand == cmdMoveUp || pendingCommand == cmdMove) {
                                    controller.currentScreen().currentPath = labelName;
                                    controller.currentScreen().currentName = path;
                                    controller.currentScreen().pushLocation();
                                    controller.enqueue(s, new Object[] {
                                        labelName + '/'
                                    });
                                } else {
                                    // Upload reads the file's size and adds the file to the
                                    // selection list with 0 and that size. It then enqueues state
                                    // 3 with the browser's current depth.
                                    long size = FileBrowser.getFileSize(labelName);
                                    controller.selectionList.addFile(labelName, 0L, size);
                                    controller.enqueue(3, new Object[] {
                                        new Integer(controller.currentScreen().depth)
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Alert a = Alerts.createError(e.toString(), -2);
                                controller.display.showAlert(a, controller.display.screen.getCurrent());
                                reset();
                            }
                            handled = true;
                        } else if (pendingCommand == cmdCopy) {
                            this.cmdClose = getOrCreateCommand(this.cmdClose, Messages.get(348), 2, 0);
                            Alert a = Alerts.createAlert(Messages.get(212), this, this.cmdClose);
                            controller.display.showAlert(a);
                            ItemForm form = (ItemForm) currentScreen;
                            FileItem fileItem = (FileItem) form.get(selectedIndex);
                            String name = fileItem.getName();
                            System.gc();

                            String labelName = controller.currentScreen().getPath(selectedIndex, name);
                            labelName += '/';
                            int index = controller.whitelist.currentIndex;
                            controller.whitelist.setItemName(labelName, index);
                            String displayName = Alerts.displayName(labelName);
                            a = Alerts.createNotice(Messages.get(3, new String[] {
                                displayName
                            }), 1500);
                            controller.display.showTimedAlert(a);
                            controller.goBack();
                        }
                        break;
                    case 1534:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The row indexes the store's encodings array. An index of -1 from an
                            // empty list would throw here.
                            controller.selectionList.indexInput = store.encodings[selectedIndex];
                            handled = true;
                            controller.enqueue(3, null);
                        }
                        break;
                    case 1535:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The same encodings array feeds the whitelist value at key 3 instead
                            // of the selection list.
                            controller.whitelist.setValue(3, store.encodings[selectedIndex]);
                            handled = true;
                            controller.enqueue(3, null);
                        }
                        break;
                    case 1607: // list of selected items
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The chosen row is passed on to 1606, which state 1600 otherwise
                            // reaches with index 0.
                            controller.enqueue(1606, new Object[] {
                                new Integer(selectedIndex)
                            });
                            handled = true;
                        }
                        break;
                    case 1606:
                        if (pendingCommand == cmdOk) {
                            // The count is read before deleteSelected runs: 0 or 1 selected items
                            // give 1, and any larger count gives 2, passed as the Integer argument
                            // of state 3. For example, 3 selected items send 2.
                            int next = 1;
                            if (controller.selectionList.getSelectedCount() > 1) {
                                next = 2;
                            }
                            controller.selectionList.deleteSelected();
                            controller.enqueue(3, new Object[] {
                                new Integer(next)
                            });
                            handled = true;
                        } else {
                            if (pendingCommand == cmdClose) {
                                // Close enqueues state 3 without the Integer argument.
                                controller.enqueue(3, null);
                                handled = true;
                            }
                        }
                        break;
                    case 1503: // account list
                    case 1502: // account list
                    case 2017: // account list
                    case 2026: // account list
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // 2026 does not load an account. It forwards the row to the overwrite
                            // confirmation 2027. The other lists load the account by row and go to
                            // 9 for 1502, 17 for 1503 and 12 for 2017.
                            if (s != 2026) {
                                try {
                                    controller.account = Account.of(selectedIndex, store);
                                    if (s == 1502) {
                                        controller.enqueue(9, null);
                                    } else {
                                        if (s == 1503) {
                                            controller.enqueue(17, null);
                                        } else {
                                            controller.enqueue(12, null);
                                        }
                                    }
                                    handled = true;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                controller.enqueue(2027, new Object[] {
                                    new Integer(selectedIndex)
                                });
                                handled = true;
                            }
                        }
                        break;
                    case 1542: // remove account
                        if (pendingCommand == cmdOk) {
                            try {
                                // Uses the account chosen earlier in 2600. The store index is
                                // looked up by the account's id instead of trusting a list
                                // position, and the store is saved right after the removal.
                                Account account = controller.account;
                                account.apply(controller, false);
                                int entryId = account.id;
                                int index = store.findAccountIndexById(entryId);
                                store.removeAccount(index);
                                store.save(true);
                                Alert a = Alerts.createNotice(Messages.get(0, new String[] {
                                    account.name
                                }), 1500);
                                controller.display.showTimedAlert(a);
                            } catch (Exception ex) {
                                // Success shows message 0 with the account name. Any failure shows
                                // the error text with Alert.FOREVER, so it stays until dismissed.
                                // Either way state 3 follows.
                                Alert a = Alerts.createError(ex.toString(), Alert.FOREVER);
                                controller.display.showTimedAlert(a);
                            }
                            controller.enqueue(3, null);
                            handled = true;
                        }
                        break;
                    case 1543:
                        if (pendingCommand == cmdOk) {
                            // The folder list is rebuilt from the type of the controller's current
                            // entry before state 33 is entered.
                            int entryType = store.getEntryType(controller.entryIndex);
                            controller.folderList = new FolderList(entryType, store);
                            controller.enqueue(33, null);
                            handled = true;
                        }
                        break;
                    case 1508:
                    case 1510:
                    case 1512:
                    case 1514:
                        // In these states the help command cancels the running operation through
                        // the controller, and no state is enqueued here.
                        if (pendingCommand == this.cmdHelp) {
                            // cancel
                            controller.cancelOperation();
                            handled = true;
                        }
                        break;
                    case 1511:
                    case 1531:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // folderAt maps the list row to a folder index, which goes to 1512
                            // from 1511 or to 1532 from 1531.
                            int folderIndex = controller.folderList.folderAt(selectedIndex);
                            if (s == 1511) {
                                controller.enqueue(1512, new Object[] {
                                    new Integer(folderIndex)
                                });
                            } else {
                                controller.enqueue(1532, new Object[] {
                                    new Integer(folderIndex)
                                });
                            }
                            handled = true;
                        }
                        break;
                    case 1513:
                        if (pendingCommand == cmdOk) {
                            // The argument is message 216, already formatted with the folder
                            // list's item count, so 1514 receives a ready string.
                            controller.enqueue(1514, new Object[] {
                                Messages.get(216, new String[] {
                                    String.valueOf(controller.folderList.itemCount)
                                })
                            });
                            handled = true;
                        }
                        break;
                    case 1515: // account options
                        // handled starts true and is set false only in the final else, so back,
                        // close and cancel reach the fallback. cmdDone is consumed with no action.
                        handled = true;
                        if (pendingCommand == cmdEnable || pendingCommand == cmdDisable) {
                            Displayable d = controller.display.screen.getCurrent();
                            try {
                                // Enable, disable and reconnect all require the connection check
                                // to pass. On a ProtocolException the alert returns to the current
                                // screen, the slot is freed and no depth mark is made.
                                Alerts.checkConnection(store, true, false);
                                controller.markStateDepth();
                                // Enable goes to 1536 and disable to 1537. Both are lists of two
                                // choices handled below.
                                if (pendingCommand == cmdEnable) {
                                    controller.enqueue(1536, null);
                                } else {
                                    if (pendingCommand == cmdDisable) {
                                        controller.enqueue(1537, null);
                                    }
                                }
                            } catch (ProtocolException pe) {
                                // alert and return
                                Alert a = Alerts.createAlert(pe.message, 3000);
                                controller.display.showAlert(a, d);
                                reset();
                            }
                        } else {
                            if (pendingCommand == cmdReconnect) {
                                Displayable d = controller.display.screen.getCurrent();
                                try {
                                    Alerts.checkConnection(store, true, false);
                                    controller.markStateDepth();
                                    // Reconnect reuses state 26 with Integer 4, where state 1000
                                    // passes 5.
                                    controller.enqueue(26, new Object[] {
                                        new Integer(4)
                                    });
                                } catch (ProtocolException pe) {
                                    // alert and return
                                    Alert a = Alerts.createAlert(pe.message, 3000);
                                    controller.display.showAlert(a, d);
                                    reset();
                                }
                            } else {
                                if (pendingCommand == cmdAdd) {
                                    // With exactly one whitelist item there is nothing to choose,
                                    // so sortIndex is set to 0 and the flow goes straight to 1609.
                                    // Otherwise the choice list 1610 is shown first.
                                    if (controller.whitelist.getCount() == 1) {
                                        controller.whitelist.sortIndex = 0;
                                        controller.enqueue(1609, null);
                                    } else {
                                        controller.enqueue(1610, null);
                                    }
                                } else {
                                    if (pendingCommand == cmdSort) {
                                        controller.enqueue(30, null);
                                    } else {
                                        if (pendingCommand == cmdRemove) {
                                            controller.enqueue(31, null);
                                        } else {
                                            if (pendingCommand == cmdSelect) {
                                                // select parameter
                                                controller.enqueue(1535, null);
                                            } else if (pendingCommand == cmdOptions) {
                                                // entry options
                                                controller.enqueue(1504, new Object[] {new Integer(controller.whitelist.entryId)});
                                            } else if (pendingCommand == cmdDone) {
                                                // consumed without further action
                                            } else {
                                                handled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1609:
                        if (pendingCommand == cmdOk) {
                            // OK in 1609 continues to state 19.
                            controller.enqueue(19, null);
                            handled = true;
                        }
                        break;
                    case 1610:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The picked row becomes the whitelist sortIndex, the same field that
                            // 1515 sets to 0 when there is only one item.
                            controller.whitelist.sortIndex = selectedIndex;
                            controller.enqueue(1609, null);
                            handled = true;
                        }
                        break;
                    case 1536:
                    case 1537: {
                        // The first argument is 2 for 1536 and 3 for 1537, and the row supplies
                        // the flag: row 0 gives true, row 1 gives false. For example, row 1 in
                        // 1537 sends {3, false} to state 26. Other rows leave handled false.
                        int next = 3;
                        if (s == 1536) {
                            next = 2;
                        }
                        if (pendingCommand == List.SELECT_COMMAND) {
                            handled = true;
                            switch (selectedIndex) {
                                case 0:
                                    controller.enqueue(26, new Object[] {
                                        new Integer(next),
                                        new Boolean(true)
                                    });
                                    break;
                                case 1:
                                    controller.enqueue(26, new Object[] {
                                        new Integer(next),
                                        new Boolean(false)
                                    });
                                    break;
                                default:
                                    handled = false;
                            }
                        }
                        break;
                    }
                    case 1539:
                    case 1603:
                        if (pendingCommand == cmdOk) {
                            // The screen must be a TextBox. The name is normalised with true
                            // before either use.
                            TextBox box = (TextBox) currentScreen;
                            String name = box.getString();
                            name = Alerts.normalizeName(name, true);
                            if (s == 1603) {
                                // In 1603 the name is added as a folder with false and the flow
                                // returns to 1613.
                                controller.selectionList.addFolder(name, false);
                                controller.enqueue(1613, null);
                            } else {
                                if (s == 1539) {
                                    // In 1539 the name is written to whitelist key 4, the modified
                                    // flag is cleared and the flow goes to 1540.
                                    controller.whitelist.update(4, name);
                                    controller.whitelist.setModified(false);
                                    controller.enqueue(1540, null);
                                }
                            }
                            handled = true;
                        }
                        break;
                    case 1300:
                        if (pendingCommand == cmdOk) {
                            TextBox box = (TextBox) currentScreen;
                            Account account = controller.account;
                            String name = box.getString();
                            // The typed name is stored on the account as newName. The listener is
                            // removed from the text box so further presses on it no longer reach
                            // this dispatcher.
                            account.newName = name;
                            currentScreen.setCommandListener(null);
                            // Hands control back to whichever state the controller records as
                            // lastAction, passing this state's number (1300) and the name.
                            controller.enqueue(controller.lastAction, new Object[] {
                                new Integer(s),
                                name
                            });
                            handled = true;
                        }
                        break;
                    case 1500:
                        if (pendingCommand == cmdStart) {
                            // Rows map to special folders by offset: row 0 is specialBase and row
                            // 2 is specialBase + 2.
                            int index = selectedIndex + FolderList.specialBase;
                            controller.enqueue(1530, new Object[] {
                                new Integer(index)
                            });
                            handled = true;
                        }
                        break;
                    case 1501:
                        if (pendingCommand == cmdStart) {
                            int index = 0;
                            int lastFolder = 3;
                            int total = store.entryCount;
                            // Rows are split into three ranges. Rows below entryCount map to that
                            // entry's type, and the next getMaxCustomFolders() rows index
                            // getFolderOrder(). Any row after that maps to specialBase + 3. For
                            // example, with 4 entries and a maximum of 2 custom folders, row 5
                            // reads getFolderOrder()[1] and row 6 gives specialBase + 3.
                            if (selectedIndex >= (total + MailSettings.getMaxCustomFolders())) {
                                index = FolderList.specialBase + lastFolder;
                            } else {
                                if (selectedIndex >= total) {
                                    // custom folder
                                    index = MailSettings.getFolderOrder()[selectedIndex - total];
                                } else {
                                    index = store.getEntryType(selectedIndex);
                                }
                            }
                            controller.enqueue(1530, new Object[] {
                                new Integer(index)
                            });
                            handled = true;
                        }
                        break;
                    case 1533: // rename folder
                        if (pendingCommand == cmdOk) {
                            TextBox box = (TextBox) currentScreen;
                            String name = box.getString();
                            // An empty name only shows message 21 and changes nothing. A non-empty
                            // name is stored for controller.folderId and saved. Either way state 3
                            // follows.
                            if (name.length() == 0) {
                                Alert a = Alerts.createAlert(Messages.get(21), 3000);
                                controller.display.showTimedAlert(a);
                            } else {
                                store.setFolderName(controller.folderId, name);
                                // save changes to storage
                                store.save(true);
                            }
                            controller.enqueue(3, null);
                            handled = true;
                        }
                        break;
                    case 1506:
                        if (pendingCommand == cmdOk) {
                            // OK in 1506 moves on to 1507 with no other work.
                            controller.enqueue(1507, null);
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
                // unhandled back, close or cancel: clean up and return to the previous screen
                if (pendingCommand != null && handled == false) {
                    if (pendingCommand == this.cmdBack || pendingCommand == cmdClose || pendingCommand == cmdCancel) {
                        // Leaving 2502 clears the navigator before anything else.
                        if (s == 2502) {
                            controller.navigator.clear();
                        }
                        // Leaving any of 2501 to 2503 writes through store.writeSpam(). A failure
                        // there is printed, and the return still happens.
                        if (s >= 2501 && s <= 2503) {
                            try {
                                store.writeSpam();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Abandoning an account page between 2005 and 2009 cancels the handler's
                        // pending edits, so they are not kept for the next run of the pages.
                        if (s >= 2005 && s <= 2009) {
                            controller.accountHandler.cancel();
                        }
                        // Leaving a file browsing state resets the current screen's location data.
                        if (s == 1605 || s == 1604) {
                            controller.currentScreen().reset();
                        }
                        // Every unclaimed back, close or cancel ends here with state 3 and no
                        // arguments.
                        controller.enqueue(3, null);
                    }
                }
            }
        }
        // Runs once the loop ends after stop(). All references are dropped so the dispatcher no
        // longer holds the controller, the store or the last screen.
        store = null;
        currentScreen = null;
        pendingCommand = null;
        controller = null;
        System.gc();
    }
}
