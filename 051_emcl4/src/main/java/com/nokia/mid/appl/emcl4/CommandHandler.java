/*
 * Turns LCDUI command events into steps of the controller's state machine, on a worker thread
 * instead of the UI callback. commandAction records the command, its screen and the selected row,
 * then wakes the worker. run reads the controller's currentState and compares the command by
 * reference with the shared Command fields, then queues the next state, goes back or shows an
 * alert. Only one command is held at a time: while pendingCommand or pendingDisplayable is set,
 * new commands are dropped, and clearPending reopens the gate. Cancel, help or next commands that
 * a state leaves unconsumed fall through to a common return to state 3.
 */
package com.nokia.mid.appl.emcl4;

import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.gui.ConfigScreen;
import com.nokia.mid.appl.emcl4.gui.FileBrowser;
import com.nokia.mid.appl.emcl4.gui.FileItem;
import com.nokia.mid.appl.emcl4.gui.ItemInfo;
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
 * A class to handle commands clicked by users
 */
public final class CommandHandler implements CommandListener, Runnable {
    /*
     * Commands that the screens attach and that this handler compares against
     */
    public Command cancelCommand;
    public Command exitCommand;
    public Command okCommand;
    public Command backCommand;
    /**
     * Besides being compared, this field is reassigned through makeCommand in states 1604, 1611,
     * 1605 and 1612 to a BACK command labelled with message 371 for the progress form. Every test
     * here uses ==, so a screen still holding an older instance stops matching it.
     */
    public Command helpCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command openCommand;
    public Command saveCommand;
    public Command deleteCommand;
    /**
     * Distinct from List.SELECT_COMMAND: it is tested only in states 2501, 2503 and 2600, where it
     * removes a list row or opens the delete confirmation.
     */
    public Command selectCommand;
    public Command retryCommand;
    public Command skipCommand;
    public Command confirmCommand;
    public Command reloadCommand;
    public Command resetCommand;
    public Command undoCommand;
    public Command redoCommand;
    public Command copyCommand;
    public Command pasteCommand;
    public Command moveCommand;
    public Command renameCommand;
    public Command sortCommand;
    public Command filterCommand;
    public Command previewCommand;
    public Command printCommand;
    public Command shareCommand;
    public Command sendCommand;
    public Command composeCommand;
    public Command replyCommand;
    public Command viewCommand;
    public Command editCommand;
    public Command browseCommand;
    public Command settingsCommand;
    public Command aboutCommand;
    public Command detailsCommand;
    public Command refreshCommand;
    public Command historyCommand;
    public Command infoCommand;
    public Command addCommand;
    public Command removeCommand;
    /**
     * Besides opening 1602 or going back in state 1600, this is one of the three commands that
     * trigger the back fallback at the end of run when a state leaves it unconsumed.
     */
    public Command nextCommand;
    public Command markCommand;
    public Command unmarkCommand;
    public Command createCommand;
    public Command invertCommand;
    public Command chooseFolderCommand;
    public Command openFolderCommand;
    public Command countCommand;
    public Command pickCommand;
    public Command manageCommand;
    public Command toggleCommand;
    public Command upCommand;
    public Command downCommand;
    public Command doneCommand;
    public Command showCommand;
    public Command applyCommand;
    public Command attachCommand;
    public Command applyAllCommand;
    public Command commitCommand;
    public Command menuCommand;
    public Command nextPageCommand;
    public Command searchCommand;
    public Command closeCommand;
    public Command fetchCommand;
    public Command startMarkingCommand;
    public Command startMarkAllCommand;
    public Command markReadCommand;
    public Command markUnreadCommand;
    public Command restoreCommand;
    public Command markAllCommand;
    public Command unmarkAllCommand;
    public Command sendMarkedCommand;
    public Command deleteMarkedCommand;
    public Command copyMarkedCommand;
    public Command moveMarkedCommand;
    public Command removeMarkedCommand;
    public Command reorderCommand;
    public Command moveUpCommand;
    public Command moveDownCommand;
    /** 
     * The command that invokes handler
     */     
    private Command pendingCommand;
    /** 
     * The displayable that invokes handler
     */     
    private Displayable pendingDisplayable;
    /** 
     * The selected index
     */     
    private int selectedIndex;
    /** 
     * The application's controller
     */     
    private AppController owner;
    /** 
     * the data store
     */     
    private SettingsStore store;
    /** 
     * The worker running in a separated thread
     */     
    private Thread worker;
    /** 
     * Used to indicate to thread when to finish
     */     
    private boolean running;
    /** 
     * Set when a command has been delivered and not yet taken by the worker
     */     
    private boolean commandReady;
    
    /**
     * Creates a new Command Handler
     * @param owner The controller
     */

    public CommandHandler(AppController owner) {
        // The controller must already have its store set, because the next line reads it before
        // the worker starts.
        this.owner = owner;
        // Read once here; run uses this reference everywhere except state 2029, which loads the
        // account through owner.store.
        this.store = this.owner.store;
        // Both fields are assigned before start, so the worker sees owner and store; the thread is
        // already running before this constructor returns.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Utility method to create a command iff the given one does not already match
     * @param cmd The command that might be reused
     * @param label The command label
     * @param type The command type
     * @param priority The priority of the command
     * @return The possibly new command
     */

    public static Command makeCommand(Command cmd, String label, int type, int priority) {
        // Label, type and priority must all match for the instance to be kept. Example: asking
        // again for the same label, Command.BACK and priority 0 returns cmd itself, so ==
        // comparisons keep matching; changing only the priority to 1 gives a new object.
        if (cmd == null || !cmd.getLabel().equals(label) || cmd.getCommandType() != type || 
                cmd.getPriority() != priority) {
            cmd = new Command(label, type, priority);
        }

        return cmd;
    }
    
    /**
     * Stops this command handler
     */
    
    public final void stopWorker() {
        // Cleared before notifying, so the woken worker sees false in its wait condition and
        // leaves the loop instead of waiting again.
        running = false;
        synchronized (this) {
            // notify needs the monitor of this object, which is the one run waits on.
            notify();
        }
    }
    
    /**
     * Handles the command action if the previous was handled
     * @param command the command to handle
     * @param displayable the screen the command came from
     */

    public final void commandAction(Command command, Displayable displayable) {
        // A command that is still held in pendingCommand or pendingDisplayable blocks this one,
        // which is dropped, not queued. The gate reopens only when clearPending runs.
        if (pendingCommand != null || pendingDisplayable != null)
            return;

        // The selection is captured here on the UI thread at the moment the command fires, so run
        // uses this row even if the list changes later. getSelectedIndex gives -1 when nothing is
        // selected, and that -1 is stored as is.
        if (displayable instanceof List) {
            List list = (List) displayable;
            selectedIndex = list.getSelectedIndex();

        } else if (displayable instanceof ItemInfo) {
            // For an ItemInfo screen the row comes from its focusIndex; for any other screen type
            // selectedIndex keeps its value from the previous command.
            ItemInfo itemInfo = (ItemInfo) displayable;
            selectedIndex = itemInfo.focusIndex;
        }

        // Both fields are set before the flag below, so the worker, once woken by the flag, finds
        // them filled in.
        pendingCommand = command;
        pendingDisplayable = displayable;
        // commandReady is set under the same lock run waits on. A command delivered while the
        // worker is busy is not lost, because the worker checks the flag before it waits.
        synchronized (this) {
            commandReady = true;
            notify();
        }
    }
    
    /**
     * Clears the pending command and its related displayable calling the GC
     */
    
    public final void clearPending() {
        // Both fields must be null before commandAction accepts the next command. run calls this
        // on paths that stay on the current screen, such as a failed check or an empty input.
        pendingCommand = null;
        pendingDisplayable = null;
        // This only asks the VM to collect garbage; the fields are null either way.
        System.gc();
    }
    
    /**
     * Main thread task
     */
    
    public final void run() {
        // Set here when the thread starts; stopWorker clears it to end both the wait and the outer
        // loop.
        running = true;

        while (running) {
            try {
                synchronized (this) {
                    // Waiting in a loop on the flag, rather than with a single wait, guards
                    // against wakeups that carry no command and lets a stop request break out.
                    while (running && !commandReady) {
                        wait();
                    }
                    // Consumed under the lock, so the next commandAction must set it again before
                    // the worker passes here a second time.
                    commandReady = false;
                }
            } catch (InterruptedException ex) {
                // An interrupt is only logged, and the pass continues with whatever command is
                // held.
                ex.printStackTrace();
            }
            // quitLoop records whether the state below consumed the command. When it stays false,
            // a cancel, help or next command gets the common back handling after the switch.
            boolean quitLoop = false;
            // With no controller nothing is dispatched, and the held command stays in place.
            if (owner != null) {
                int currentState;
                // currentState is a snapshot of owner.currentState, taken once so every test in
                // this pass sees the same state. The label lets nested switches leave the whole
                // state switch with break states.
                states: switch (currentState = owner.currentState) {
                    case 11:
                        // State 11 reacts only to cancelCommand, which queues state 16.
                        if (pendingCommand == cancelCommand) {
                            owner.enqueue(16, null);
                            quitLoop = true;
                        }
                        break;

                    case 1000:
                        // Rows 0 and 1 of this menu depend on how many accounts are stored; rows 2
                        // to 5 queue a fixed state.
                        if (pendingCommand == openCommand) {
                            // folderCount is read before the space check. No accounts, one account
                            // and more than one each take a different path below.
                            int folderCount = store.folderCount;
                            switch (selectedIndex) {
                                case 0: {
                                    // markStackBase runs before the space check, so the mark is
                                    // made even when the check fails.
                                    owner.markStackBase();
                                    owner.screenManager.display.getCurrent();
                                    try {
                                        // A ProtocolException here stops the step before any state
                                        // is queued; its message is shown below.
                                        AppUtils.checkSpace(store, owner.currentState, true, false, false, false);
                                        // Example: with 3 accounts picker 1016 opens; with 1,
                                        // account 0 is loaded and state 26 runs with argument 5,
                                        // the same pair that picker 1016 queues for a chosen row.
                                        if (folderCount > 1) {
                                            owner.enqueue(1016, null);
                                        } else if (folderCount == 1) {
                                            try {
                                                owner.currentItem = MailAccount.loadAccountAt(0, store);
                                                owner.enqueue(26, new Object[] {new Integer(5)});
                                            } catch (Exception ex) {
                                                owner.enqueue(11, new Object[] {ex});
                                            }
                                        } else {
                                            // With no accounts, message 50 is shown for 3 seconds
                                            // over the current screen, and clearPending lets the
                                            // user pick another row.
                                            Displayable backScreen = owner.screenManager.display.getCurrent();
                                            Alert alert = AppUtils.createTimedErrorAlert(Messages.getMessage(50), 3000);
                                            owner.screenManager.showAlertThen(alert, backScreen);
                                            clearPending();
                                        }
                                        quitLoop = true;
                                    } catch (ProtocolException pex) {
                                        Displayable backScreen = owner.screenManager.display.getCurrent();
                                        Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                        owner.screenManager.showAlertThen(alert, backScreen);
                                        clearPending();
                                        quitLoop = true;
                                    }
                                    // break states leaves the outer switch; a plain break would
                                    // only end the row switch.
                                    break states;
                                }

                                case 1: {
                                    owner.markStackBase();
                                    // The same split as row 0, but without a space check. Several
                                    // accounts open picker 2030, which later queues state 12 with
                                    // operation 13 for the chosen row; a single account gets that
                                    // pair directly.
                                    if (folderCount > 1) {
                                        owner.enqueue(2030, null);
                                    } else if (folderCount > 0) {
                                        try {
                                            owner.currentItem = MailAccount.loadAccountAt(0, store);
                                            owner.markStackBase();
                                            owner.enqueue(12, new Object[] {new Integer(13)});
                                        } catch (Exception ex) {
                                            owner.enqueue(11, new Object[] {ex});
                                        }
                                    } else {
                                        Displayable backScreen = owner.screenManager.display.getCurrent();
                                        Alert alert = AppUtils.createTimedErrorAlert(Messages.getMessage(50), 3000);
                                        owner.screenManager.showAlertThen(alert, backScreen);
                                        clearPending();
                                    }
                                    quitLoop = true;
                                    break states;
                                }

                                // Rows 2 to 5 leave quitLoop false, but openCommand is not one of
                                // the fallback commands, so nothing more happens.
                                case 2:
                                    owner.enqueue(1501, null);
                                    break;

                                case 3:
                                    owner.enqueue(1500, null);
                                    break;

                                case 4:
                                    // With a live connection row 4 queues state 16; without one it
                                    // queues 1008, as row 5 always does.
                                    if (owner.connection != null) {
                                        owner.enqueue(16, null);
                                        break;
                                    }
                                    owner.enqueue(1008, null);
                                    break;

                                case 5:
                                    owner.enqueue(1008, null);
                                    break;

                                default:
                                    break;
                            }
                        } else if (pendingCommand == exitCommand) {
                            // exitCommand queues state 2, as backCommand does in state 1001 and
                            // exitCommand does in state 2018.
                            owner.enqueue(2, null);
                            quitLoop = true;
                        } else if (pendingCommand == viewCommand) {
                            owner.markStackBase();
                            // One account skips picker 1502 and queues operation 9 for account 0
                            // directly; picker 1502 queues the same operation for the row the user
                            // picks.
                            int folderCount = store.folderCount;
                            if (folderCount > 1) {
                                owner.enqueue(1502, null);
                            } else if (folderCount > 0) {
                                try {
                                    owner.currentItem = MailAccount.loadAccountAt(0, store);
                                    owner.enqueue(12, new Object[] {new Integer(9)});
                                } catch (Exception ex) {
                                    owner.enqueue(11, new Object[] {ex});
                                }
                                quitLoop = true;
                            } else {
                                Displayable backScreen = owner.screenManager.display.getCurrent();
                                Alert alert = AppUtils.createTimedErrorAlert(Messages.getMessage(50), 3000);
                                owner.screenManager.showAlertThen(alert, backScreen);
                                clearPending();
                                quitLoop = true;
                            }
                        } else if (pendingCommand == editCommand) {
                            // This uses the same split with picker 1503 and operation 37.
                            owner.markStackBase();
                            int folderCount = store.folderCount;
                            if (folderCount > 1) {
                                owner.enqueue(1503, null);
                            } else if (folderCount > 0) {
                                try {
                                    owner.currentItem = MailAccount.loadAccountAt(0, store);
                                    owner.markStackBase();
                                    owner.enqueue(12, new Object[] {new Integer(37)});
                                } catch (Exception ex) {
                                    owner.enqueue(11, new Object[] {ex});
                                }
                            } else {
                                Displayable backScreen = owner.screenManager.display.getCurrent();
                                Alert alert = AppUtils.createTimedErrorAlert(Messages.getMessage(50), 3000);
                                owner.screenManager.showAlertThen(alert, backScreen);
                                clearPending();
                            }
                            quitLoop = true;
                        } else if (pendingCommand == browseCommand) {
                            // These three commands each queue a fixed state with no arguments.
                            owner.enqueue(2600, null);
                            quitLoop = true;
                        } else if (pendingCommand == settingsCommand) {
                            owner.enqueue(2500, null);
                            quitLoop = true;
                        } else if (pendingCommand == aboutCommand) {
                            owner.enqueue(1017, null);
                            quitLoop = true;
                        }
                        break;
    
                    case 1001:
                        if (pendingCommand == okCommand) {
                            try {
                                // clearAll and save run inside one try. A failure is only logged,
                                // and state 1000 is queued in both cases.
                                store.clearAll(owner);
                                store.save(true, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            owner.enqueue(1000, null);
                            quitLoop = true;
                        } else if (pendingCommand == backCommand) {
                            owner.enqueue(2, null);
                            quitLoop = true;
                        }
                        break;
    
                    case 1016:
                    case 1538:
                    case 1541:
                        // Three pickers share this case: each loads the account at the chosen row
                        // and marks the stack base, then continues according to the state.
                        if (pendingCommand == List.SELECT_COMMAND) {
                            try {
                                owner.currentItem = MailAccount.loadAccountAt(selectedIndex, store);
                                owner.markStackBase();
                                if (currentState == 1016) {
                                    owner.enqueue(26, new Object[] {new Integer(5)});
                                } else if (currentState == 1538) {
                                    // State 1538 passes owner.pendingArgs through unchanged to
                                    // state 27.
                                    owner.enqueue(27, owner.pendingArgs);
                                } else if (currentState == 1541) {
                                    owner.markStackBase();
                                    owner.enqueue(12, new Object[] {new Integer(10)});
                                }
                            } catch (Exception ex) {
                                owner.enqueue(11, new Object[] {ex});
                            }
                            quitLoop = true;
                        }
                        break;

                    case 1300:
                        if (pendingCommand == yesCommand) {
                            // The state 1300 screen must be a TextBox. Its text goes to state 12
                            // as the second argument, with null as the first.
                            String url = ((TextBox) pendingDisplayable).getString();
                            owner.connection.credentialsEntered = true;
                            // Detaching the listener stops further commands from this text box
                            // from reaching the handler once the credentials are taken.
                            pendingDisplayable.setCommandListener(null);
                            owner.markStackBase();
                            owner.enqueue(12, new Object[] {null, url});
                            quitLoop = true;
                        }
                        break;

                    case 1301:
                        if (pendingCommand == okCommand) {
                            try {
                                // The new passwords replace the stored ones (save(1) writes the
                                // incoming one from the copy backupState takes) before the account
                                // is written back at the slot found by its id. runState 6001 runs
                                // synchronously before the return state is queued.
                                MailAccount account = owner.currentItem;
                                account.receiveAuthSecret = account.spareText;
                                account.sendAuthSecret = account.spareLabel;
                                account.computeContentHash();
                                account.backupState();
                                account.save(1, account.getStorageKey());
                                int folderId = store.indexOfFolderId(account.recordId);
                                store.putFolder(folderId, account);
                                store.save(true, false);
                                owner.dispatch(6001, null);
                                owner.enqueue(owner.lastCommand, null);
                            } catch (Exception ex) {
                                owner.enqueue(11, new Object[] {ex});
                            }
                        } else if (pendingCommand == backCommand) {
                            // Back drops one of the two new secrets, stores the account, then
                            // moves to the state 1302 question.
                            MailAccount account = owner.currentItem;
                            int parentState = owner.connection.operation;
                            // Example: connection operation 0, 1 or 5 clears sendAuthSecret;
                            // operation 2 or 3 clears receiveAuthSecret.
                            if (parentState != 0 && parentState != 5 && parentState != 1) {
                                account.receiveAuthSecret = "";
                            } else {
                                account.sendAuthSecret = "";
                            }
                            int folderId = store.indexOfFolderId(account.recordId);
                            store.putFolder(folderId, account);
                            store.save(true, false);
                            owner.enqueue(1302, null);
                        }
                        break;

                    case 1302: {
                        // Whatever the command, the account is written back and saved; only ok and
                        // back change spareInt, to 0 and 1 respectively.
                        MailAccount account = owner.currentItem;
                        if (pendingCommand == okCommand) {
                            account.spareInt = 0;
                        } else if (pendingCommand == backCommand) {
                            account.spareInt = 1;
                        }
                        int folderId = store.indexOfFolderId(account.recordId);
                        store.putFolder(folderId, account);
                        store.save(true, false);
                        // dispatch runs state 6001 in place before lastCommand is queued, as on
                        // the ok path of state 1301.
                        owner.dispatch(6001, null);
                        owner.enqueue(owner.lastCommand, null);
                        break;
                    }

                    case 1500:
                        if (pendingCommand == openCommand) {
                            // Rows map to consecutive folder ids; for example, row 2 opens
                            // FolderList.SPECIAL_BASE + 2.
                            int folderId = selectedIndex + FolderList.SPECIAL_BASE;
                            owner.enqueue(1530, new Object[] {new Integer(folderId)});
                            quitLoop = true;
                        }
                        break;

                    case 1501:
                        if (pendingCommand == openCommand) {
                            // serverCount is store.entryCount. SettingsStore.getFolderIds is read
                            // once for its length and again for the row lookup.
                            int serverCount = store.entryCount;
                            // Row layout is server accounts first, then the default folders, then
                            // one trailing row. With serverCount 2 and defaultCount 3, rows 0-1
                            // use accountIdAt, rows 2-4 use defaultIds()[0..2], and row 5 or later
                            // opens FolderList.SPECIAL_BASE + 3.
                            int folderId = selectedIndex >= serverCount + SettingsStore.getFolderIds().length
                                    ? FolderList.SPECIAL_BASE + 3
                                    : selectedIndex >= serverCount ? SettingsStore.getFolderIds()[selectedIndex - serverCount]
                                    : store.getEntryId(selectedIndex);
                            owner.enqueue(1530, new Object[] {new Integer(folderId)});
                            quitLoop = true;
                        }
                        break;
    
                    case 1502:
                    case 1503:
                    case 2028:
                    case 2030:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // State 2028 does not load an account; the row number itself goes to
                            // state 2029.
                            if (currentState != 2028) {
                                try {
                                    owner.currentItem = MailAccount.loadAccountAt(selectedIndex, store);
                                    int operation;
                                    if (currentState == 1502) {
                                        owner.markStackBase();
                                        operation = 9;
                                    } else if (currentState == 1503) {
                                        owner.markStackBase();
                                        operation = 37;
                                    } else {
                                        owner.markStackBase();
                                        operation = 13;
                                    }
                                    // Example: picker 1503 with row 2 loads account 2 and queues
                                    // state 12 with operation 37.
                                    owner.enqueue(12, new Object[] {new Integer(operation)});
                                    quitLoop = true;
                                } catch (Exception ex) {
                                    // quitLoop stays false when loading fails. SELECT is not a
                                    // fallback command, so only state 11 follows.
                                    owner.enqueue(11, new Object[] {ex});
                                }
                                break;
                            }
                            owner.enqueue(2029, new Object[] {new Integer(selectedIndex)});
                            quitLoop = true;
                        } else if (pendingCommand == cancelCommand && currentState == 2028) {
                            // Cancel in 2028 returns to state 2024 with the current item as its
                            // argument.
                            owner.enqueue(2024, new Object[] {owner.currentItem});
                            quitLoop = true;
                        }
                        break;

                    case 1506:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(1507, null);
                            quitLoop = true;
                        }
                        break;
    
                    case 1508:
                    case 1510:
                    case 1512:
                    case 1514:
                        if (pendingCommand == saveCommand) {
                            // These four states accept only saveCommand, and each goes back.
                            owner.goBack();
                            quitLoop = true;
                        }
                        break;

                    case 1511:
                    case 1531:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The row is turned into an id through owner.folder.itemAt before it
                            // is passed on; 1511 leads to 1512 and 1531 leads to 1532.
                            int folderId = owner.folder.itemAt(selectedIndex);
                            if (currentState == 1511) {
                                owner.enqueue(1512, new Object[] {new Integer(folderId)});
                            } else {
                                owner.enqueue(1532, new Object[] {new Integer(folderId)});
                            }
                        }
                        break;

                    case 1513:
                        if (pendingCommand == yesCommand) {
                            // Message 226 receives one value: the slot count SettingsStore gives
                            // for the current folder's folderIndex.
                            owner.enqueue(1514, new Object[] {Messages.getMessage(226,
                                    new String[] {String.valueOf(SettingsStore.getSlotCounts()[owner.folder.folderIndex])})});
                            quitLoop = true;
                        }
                        break;

                    case 1515:
                        // Set first so that any listed command, doneCommand included, is consumed;
                        // only an unlisted command resets it below.
                        quitLoop = true;
                        if (pendingCommand == retryCommand || pendingCommand == skipCommand) {
                            Displayable currentDisplayable = owner.screenManager.display.getCurrent();
                            try {
                                // Retry and skip share the space check. Only after it passes is
                                // the stack marked and 1536 or 1537 queued.
                                AppUtils.checkSpace(store, owner.currentState, true, false, false, false);
                                owner.markStackBase();
                                if (pendingCommand == retryCommand) {
                                    owner.enqueue(1536, null);
                                } else if (pendingCommand == skipCommand) {
                                    owner.enqueue(1537, null);
                                }
                            } catch (ProtocolException pex) {
                                Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                owner.screenManager.showAlertThen(alert, currentDisplayable);
                                clearPending();
                            }
                        } else if (pendingCommand == confirmCommand) {
                            Displayable currentDisplayable = owner.screenManager.display.getCurrent();
                            try {
                                AppUtils.checkSpace(store, owner.currentState, true, false, false, false);
                                owner.markStackBase();
                                owner.enqueue(26, new Object[] {new Integer(4)});
                            } catch (ProtocolException pex) {
                                Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                owner.screenManager.showAlertThen(alert, currentDisplayable);
                                clearPending();
                            }
                        } else if (pendingCommand == toggleCommand) {
                            // With exactly one link there is nothing to choose, so hasSpamFlag is
                            // set to 0 and 1609 follows. Otherwise picker 1610 stores the chosen
                            // row in hasSpamFlag before moving to 1609.
                            if (owner.document.getLinkCount() == 1) {
                                // only one option available
                                owner.document.hasSpamFlag = 0;
                                owner.enqueue(1609, null);
                            } else {
                                // pick from many
                                owner.enqueue(1610, null);
                            }
                        } else if (pendingCommand == downCommand) {
                            owner.enqueue(30, null);
                        } else if (pendingCommand == upCommand) {
                            owner.enqueue(31, null);
                        } else if (pendingCommand == pickCommand) {
                            owner.enqueue(1535, null);
                        } else if (pendingCommand == showCommand) {
                            // State 1504 receives the document's recordId wrapped in an Integer.
                            owner.enqueue(1504, new Object[] {new Integer(owner.document.recordId)});
                        } else if (pendingCommand != doneCommand) {
                            // This is the only place quitLoop is cleared in this state, so the
                            // fallback can act on cancel, help or next.
                            quitLoop = false;
                        }
                        break;

                    case 1533:
                        if (pendingCommand == yesCommand) {
                            // The state 1533 screen must be a TextBox. owner.editIndex names the
                            // folder slot that is renamed.
                            String name = ((TextBox) pendingDisplayable).getString();
                            // An empty name shows message 23 and leaves the folder unchanged, but
                            // state 3 is still queued below.
                            if (name.length() == 0) {
                                Alert alert = AppUtils.createTimedErrorAlert(Messages.getMessage(23), 3000);
                                owner.screenManager.showPriorityAlert(alert);
                            } else {
                                store.setFolderName(owner.editIndex, name);
                                store.save(true, false);
                            }
                            owner.enqueue(3, null);
                            quitLoop = true;
                        }
                        break;

                    case 1534:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // A null encodings entry becomes an empty name here, whereas state
                            // 1535 falls back to the default encoding.
                            String code = store.encodings[selectedIndex];
                            if (code == null) {
                                code = "";
                            }
                            owner.browser.setName(code);
                            quitLoop = true;
                            owner.enqueue(3, null);
                        }
                        break;

                    case 1535:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            String code = store.encodings[selectedIndex];
                            // Null and empty both fall back to SettingsStore.defaultEncoding before
                            // the document field is set.
                            if (code == null || code.length() == 0) {
                                code = SettingsStore.defaultEncoding;
                            }
                            owner.document.setExtra(3, code);
                            quitLoop = true;
                            owner.enqueue(3, null);
                        }
                        break;

                    case 1536:
                    case 1537: {
                        // State 1536 maps to 2 and state 1537 to 3; this value is the first
                        // argument for state 26.
                        int dest = (currentState == 1536) ? 2 : 3;

                        if (pendingCommand == List.SELECT_COMMAND) {
                            quitLoop = true;
                            // Example: state 1537 with row 1 queues state 26 with 3 and false.
                            // Rows beyond 1 leave quitLoop false.
                            switch (selectedIndex) {
                                case 0:
                                    owner.enqueue(26, new Object[] {
                                            new Integer(dest), new Boolean(true) });
                                    break;

                                case 1:
                                    owner.enqueue(26, new Object[] {
                                            new Integer(dest), new Boolean(false) });
                                    break;

                                default:
                                    quitLoop = false;
                                    break;
                            }
                        }
                        break;
                    }

                    case 1539:
                    case 1603:
                        if (pendingCommand == yesCommand) {
                            TextBox tb = (TextBox) pendingDisplayable;
                            // cleanInput may return null, so null text and blank text are both
                            // treated as no input.
                            String name = AppUtils.cleanInput(tb.getString(), true);
                            if (name != null && name.trim().length() > 0) {
                                if (currentState == 1603) {
                                    owner.browser.addUrlField(name, false);
                                    owner.enqueue(1614, null);
                                } else if (currentState == 1539) {
                                    owner.document.setHeader(4, name);
                                    owner.document.saveToStore(false);
                                    owner.enqueue(1540, null);
                                }
                            } else {
                                // Blank input leaves the text box on screen, and clearPending lets
                                // the user try again.
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;

                    case 1540:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            try {
                                // The document is moved from special folder SPECIAL_BASE + 0 to
                                // SPECIAL_BASE + 1 before either row is handled. An IOException
                                // during the move is only logged.
                                FolderList folder = new FolderList(FolderList.SPECIAL_BASE + 1, store);
                                folder.moveEntry(FolderList.SPECIAL_BASE + 0, FolderList.SPECIAL_BASE + 1, owner.document);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            switch (selectedIndex) {
                                case 0:
                                    // When the document's accountId is a stored folder id, state
                                    // 12 gets operation 10 and the document's UI item; otherwise
                                    // picker 1541 asks for the account.
                                    if (store.hasFolderId((int) owner.document.accountId)) {
                                        owner.markStackBase();
                                        owner.enqueue(12, new Object[] {new Integer(10),
                                                owner.document.toUiItem()});
                                    } else {
                                        owner.enqueue(1541, null);
                                    }
                                    quitLoop = true;
                                    break;

                                case 1: {
                                    // Row 1 confirms with message 65 for 1.5 seconds and goes
                                    // back.
                                    Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(65), 1500);
                                    owner.screenManager.showPriorityAlert(alert);
                                    owner.goBack();
                                    quitLoop = true;
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        break;

                    case 1542:
                        if (pendingCommand == yesCommand) {
                            try {
                                MailAccount account = owner.currentItem;
                                // The account's contents are removed before its store entry, whose
                                // slot is looked up by id. Any failure shows a warning with
                                // timeout Alert.FOREVER, so it stays until dismissed. State 3
                                // is queued regardless.
                                account.deleteRecords(owner, false);
                                int folderId = store.indexOfFolderId(account.recordId);
                                store.removeFolder(folderId);
                                store.save(true, false);
                                // On success, message 0 names the deleted account for 1.5 seconds.
                                Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(0,
                                        new String[] {account.displayName}), 1500);
                                owner.screenManager.showPriorityAlert(alert);
                            } catch (Exception ex) {
                                Alert alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                owner.screenManager.showPriorityAlert(alert);
                            }
                            owner.enqueue(3, null);
                            quitLoop = true;
                        }
                        break;

                    case 1543:
                        if (pendingCommand == yesCommand) {
                            // The folder of the account at owner.selectedIndex becomes the
                            // controller's current folder before state 33.
                            int folderId = store.getEntryId(owner.selectedIndex);
                            owner.folder = new FolderList(folderId, store);
                            owner.enqueue(33, null);
                            quitLoop = true;
                        }
                        break;

                    case 1600:
                        // Set first; only a command that none of the branches below matches clears
                        // it again.
                        quitLoop = true;
                        // In this state markCommand, unmarkCommand and invertCommand add an empty
                        // URL, note and tag field to the browser respectively, each followed by
                        // state 18.
                        if (pendingCommand == markCommand) {
                            owner.browser.addEmptyUrlField(true);
                            owner.enqueue(18, null);
                        } else if (pendingCommand == unmarkCommand) {
                            owner.browser.addEmptyNoteField(true);
                            owner.enqueue(18, null);
                        } else if (pendingCommand == createCommand) {
                            owner.enqueue(1604, null);
                        } else if (pendingCommand == invertCommand) {
                            owner.browser.addEmptyTagField(true);
                            owner.enqueue(18, null);
                        } else if (pendingCommand == chooseFolderCommand) {
                            owner.enqueue(1601, null);
                        } else if (pendingCommand == openFolderCommand) {
                            owner.enqueue(1016, null);
                        } else if (pendingCommand == countCommand) {
                            // Example: one attachment goes straight to 1606 with index 0; several
                            // open picker 1607, which passes the chosen row to 1606. With no
                            // attachments nothing is queued, but the command is still consumed.
                            int fileCount = owner.browser.attachmentCount();
                            if (fileCount == 1) {
                                owner.enqueue(1606, new Object[] {new Integer(0)});
                            } else if (fileCount > 1) {
                                owner.enqueue(1607, null);
                            }
                        } else if (pendingCommand == pickCommand) {
                            owner.enqueue(1534, null);
                        } else if (pendingCommand == manageCommand) {
                            owner.enqueue(40, null);
                        } else if (pendingCommand == nextCommand) {
                            // An empty browser is left by going back; otherwise state 1602 asks
                            // first.
                            if (owner.browser.isEmpty()) { 
                                owner.goBack();
                            } else {
                                owner.enqueue(1602, null);
                            }
                        } else if (pendingCommand == searchCommand) {
                            // Without any text, state 1603 asks for it; accepting there adds it as
                            // a URL field and goes to 1614.
                            if (owner.browser.hasAnyText()) { 
                                owner.enqueue(1614, null);
                            } else {
                                owner.enqueue(1603, null);
                            }
                        } else {
                            quitLoop = false;
                        }
                        break;

                    case 1601:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The chosen row becomes the browser's priority before state 3.
                            owner.browser.setPriority(selectedIndex, true);
                            quitLoop = true;
                            owner.enqueue(3, null);
                        }
                        break;

                    case 1602:
                        if (pendingCommand == okCommand) {
                            // closeConfirmed is set before state 40 receives the browser, so the
                            // flag is already in place when that state runs.
                            owner.browser.closeConfirmed = true;
                            owner.enqueue(40, new Object[] {owner.browser});
                        } else if (pendingCommand == backCommand) {
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    case 1604:
                    case 1611:
                        if (pendingCommand == applyAllCommand || pendingCommand == applyCommand) {
                            // The chosen entry's resolved path becomes currentPath and its name
                            // becomes previousPath, then pushPath saves them. 1604 descends to
                            // 1605 and 1611 to 1612, each with the path as argument.
                            String queryPath = owner.getHelper().resolvePath(selectedIndex, null);
                            String previousPath = owner.getHelper().getEntryName(selectedIndex);
                            owner.getHelper().currentPath = queryPath;
                            owner.getHelper().previousPath = previousPath;
                            // The fallback below calls popPath when leaving 1604 or 1605.
                            owner.getHelper().pushPath();
                            int state = (currentState == 1604) ? 1605 : 1612;
                            owner.enqueue(state, new Object[] {queryPath});
                            quitLoop = true;
                        } else if (pendingCommand == attachCommand) {
                            // makeCommand keeps the existing helpCommand when its label, type and
                            // priority already match, so screens holding it still compare equal.
                            helpCommand = makeCommand(helpCommand, Messages.getMessage(371), Command.BACK, 0);
                            owner.screenManager.showScreen(AppUtils.createProgressForm(Messages.getMessage(222),
                                    this, helpCommand));
                            String filePath = owner.getHelper().resolvePath(selectedIndex, null);
                            String label = owner.getHelper().getEntryName(selectedIndex);
                            // unusedCount is read before saveAttachment and read again afterwards
                            // for the part name.
                            int option = owner.document.unusedCount;
                            try {
                                owner.document.saveAttachment(filePath, option);
                                String suffix = AppUtils.getExtension(owner.document.getPartName(owner.document.unusedCount));
                                // The file name becomes defaultFileName followed by the extension
                                // of the part at unusedCount.
                                owner.document.fileNameSuffix = new StringBuffer().append(owner.document.defaultFileName)
                                        .append(suffix).toString();
                                Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(3, new String[] {label}), 1500);
                                owner.screenManager.showPriorityAlert(alert);
                                owner.goBack();
                            } catch (Exception ex) {
                                // Any failure is reported as a ProtocolException with code 44 and
                                // message 4, not as the original exception.
                                ProtocolException fex = new ProtocolException(44, Messages.getMessage(4));
                                owner.enqueue(11, new Object[] {fex});
                            }
                        }
                        break;

                    case 1605:
                    case 1612:
                        // Commands other than menu, apply and applyAll are handled here. Only
                        // attachCommand acts; the rest leave quitLoop false for the fallback.
                        if (pendingCommand != menuCommand && pendingCommand != applyCommand
                                && pendingCommand != applyAllCommand) {
                            if (pendingCommand == attachCommand) {
                                helpCommand = makeCommand(helpCommand, Messages.getMessage(371), Command.BACK, 0);
                                owner.screenManager.showScreen(AppUtils.createProgressForm(Messages.getMessage(222),
                                        this, helpCommand));
                                // The screen must be an ItemInfo whose row at selectedIndex is a
                                // FileItem. Its label is used to resolve the folder path.
                                FileItem item = (FileItem) ((ItemInfo) pendingDisplayable).get(selectedIndex);
                                String queryPath = item.getLabel();
                                System.gc();
                                String folderPath = owner.getHelper().resolvePath(selectedIndex, queryPath);
                                // A slash is appended to the resolved folder path before saving.
                                String filePath = folderPath + "/";
                                int option = owner.document.unusedCount;
                                try {
                                    owner.document.saveAttachment(filePath, option);
                                } catch (Exception ex) {
                                    ProtocolException fex = new ProtocolException(44, ex.getMessage());
                                    owner.enqueue(11, new Object[] {fex});
                                    // On failure this break leaves the state switch, so no success
                                    // alert or goBack follows.
                                    break;
                                }

                                String label = AppUtils.getFileName(filePath);
                                Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(3, new String[] {label}), 1500);
                                owner.screenManager.showPriorityAlert(alert);
                                owner.goBack();
                            }
                            break;
                        }
                        try {
                            // menu, apply and applyAll read the FileItem's path rather than its
                            // label.
                            FileItem item = (FileItem) ((ItemInfo) pendingDisplayable).get(selectedIndex);
                            String path = item.path;
                            System.gc();
                            String realPath = owner.getHelper().resolvePath(selectedIndex, path);
                            // menuCommand adds the file as an attachment with its size and queues
                            // state 3 with the helper's depth; apply and applyAll descend into the
                            // folder instead.
                            if (pendingCommand != applyCommand && pendingCommand != applyAllCommand) {
                                long size = FileBrowser.getFileSize(realPath);
                                owner.browser.addAttachment(realPath, 0L, size);
                                owner.enqueue(3, new Object[] {new Integer(owner.getHelper().depth)});
                            } else {
                                owner.getHelper().currentPath = realPath;
                                owner.getHelper().previousPath = path;
                                owner.getHelper().pushPath();
                                // Descending requeues the same state with the folder path plus a
                                // slash, so 1605 stays 1605 and 1612 stays 1612.
                                owner.enqueue(currentState, new Object[] {realPath + "/"});
                            }
                        } catch (Exception ex) {
                            owner.enqueue(11, new Object[] {ex});
                        }
                        quitLoop = true;
                        break;

                    case 1606:
                        if (pendingCommand == yesCommand) {
                            // The count is taken before the removal. Example: 3 attachments give
                            // option 2; a single one gives 1.
                            int option = owner.browser.attachmentCount() > 1 ? 2 : 1;
                            owner.browser.removeSelectedAttachment();
                            owner.enqueue(3, new Object[] {new Integer(option)});
                            quitLoop = true;
                        } else if (pendingCommand == helpCommand) {
                            owner.enqueue(3, null);
                            quitLoop = true;
                        }
                        break;

                    case 1607:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            owner.enqueue(1606, new Object[] {new Integer(selectedIndex)});
                            quitLoop = true;
                        }
                        break;

                    case 1609:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(19, null);
                            quitLoop = true;
                        }
                        break;

                    case 1610:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            owner.document.hasSpamFlag = selectedIndex;
                            owner.enqueue(1609, null);
                            quitLoop = true;
                        }
                        break;

                    case 1613:
                        // Cancelling requires a document. Removing helpCommand keeps it from being
                        // pressed again.
                        if (pendingCommand == helpCommand && owner.document != null) {
                            owner.document.cancel();
                            pendingDisplayable.removeCommand(helpCommand);
                        }
                        // Every command is consumed here, so none reaches the fallback.
                        quitLoop = true;
                        break;

                    case 1614:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            switch (selectedIndex) {
                                case 0:
                                    // Send now: the message waits in the Outbox (the second
                                    // special folder) until the send moves it to Sent.
                                    owner.browser.saveDraft();
                                    owner.markStackBase();
                                    owner.enqueue(12, new Object[] {new Integer(10)});
                                    quitLoop = true;
                                    break;

                                case 1:
                                    owner.browser.saveLocally();
                                    quitLoop = true;
                                    owner.goBack();
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                    case 1615:
                        if (pendingCommand == yesCommand) {
                            String newName;
                            // The screen must be a TextBox. Null or empty text falls back to the
                            // document's defaultFileName; anything else is passed through
                            // sanitizeName.
                            String enteredName = ((TextBox) pendingDisplayable).getString();

                            if (enteredName != null && enteredName.length() > 0) {
                                newName = AppUtils.sanitizeName(enteredName);
                            } else {
                                newName = owner.document.defaultFileName;
                            }
                            String suffix = AppUtils.getExtension(owner.document.getPartName(owner.document.unusedCount));
                            // Example: with no name entered, the result is defaultFileName
                            // followed by the extension of the part at unusedCount.
                            owner.document.fileNameSuffix = newName + suffix;
                            owner.enqueue(1611, null);
                            quitLoop = true;
                        }
                        break;

                    case 1616:
                        if (pendingCommand == helpCommand) {
                            // Help only raises the browser's stopRequested flag; no state is
                            // queued.
                            owner.browser.stopRequested = true;
                            quitLoop = true;
                        }
                        break;

                    case 1999:
                    case 2000:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(2001, null);
                            quitLoop = true;
                        } else if (currentState == 2000) {
                            owner.goBack();
                            quitLoop = true;
                        }
                        break;

                    case 2001:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The list size is needed to tell the last row apart from the middle
                            // ones.
                            int size = ((List) pendingDisplayable).size();
                            if (selectedIndex == 0) {
                                // Row 0 sets paging to 1 and 6 and uses the network code from
                                // ConfigScreen when it is positive.
                                owner.currentJob.setPaging(1, 6);
                                int profileId = ConfigScreen.getNetworkCode();
                                if (profileId > 0) {
                                    try {
                                        owner.currentJob.loadRecords(2, profileId);
                                        // A profile that is not found in the loaded records leads
                                        // to 2002, the same as a code of 0 or less.
                                        int itemIndex = owner.currentJob.indexOfId(profileId);
                                        if (itemIndex < 0) {
                                            owner.enqueue(2002, null);
                                        } else {
                                            owner.enqueue(2005, new Object[] {new Integer(itemIndex)});
                                        }
                                    } catch (Exception ex) {
                                        // A load failure is only logged; no state is queued,
                                        // though the command is still consumed.
                                        ex.printStackTrace();
                                    }
                                } else {
                                    owner.enqueue(2002, null);
                                }
                            } else if (selectedIndex == size - 1) {
                                // The last row keeps paging at 1 and 6 and queues 2006 without an
                                // argument.
                                owner.currentJob.setPaging(1, 6);
                                owner.currentJob.nextPage();
                                owner.enqueue(2006, null);
                            } else {
                                // Middle rows use paging 1 and 5 and pass the row minus one.
                                // Example: row 2 of a 5-row list queues 2006 with 1.
                                owner.currentJob.setPaging(1, 5);
                                owner.currentJob.nextPage();
                                owner.enqueue(2006, new Object[] {new Integer(selectedIndex - 1)});
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2002:
                        if (pendingCommand == yesCommand) {
                            // Yes sets paging to 2 and 6 before opening picker 2003.
                            owner.currentJob.setPaging(2, 6);
                            owner.enqueue(2003, null);
                            quitLoop = true;
                        }
                        break;

                    case 2003:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            owner.enqueue(2004, new Object[] {new Integer(selectedIndex)});
                            quitLoop = true;
                        }
                        break;

                    case 2004:
                    case 2005:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            owner.currentJob.nextPage();
                            int length = ((List) pendingDisplayable).size();
                            // Example: in 2005 with 4 rows, row 3 returns to picker 2003, while
                            // row 1 queues 2006 with 1. nextPage has already run in both cases.
                            if (currentState == 2005 && selectedIndex == length - 1) {
                                owner.enqueue(2003, null);
                            } else {
                                owner.enqueue(2006, new Object[] {new Integer(selectedIndex)});
                            }
                            quitLoop = true;
                        } else if (pendingCommand == cancelCommand) {
                            // Cancel queues state 3 with argument 3.
                            owner.enqueue(3, new Object[] {new Integer(3)});
                            quitLoop = true;
                        }
                        break;

                    case 2006:
                        if (pendingCommand == yesCommand) {
                            try {
                                // validateForm runs first, so a rejected form never reaches
                                // nextPage or applyForm.
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.nextPage();
                                owner.currentJob.applyForm(currentState);
                                // MailAccount types 2 and 4 continue in 2010 and every other type in
                                // 2008. When no account is found nothing is queued, but the
                                // command is still consumed.
                                MailAccount account = owner.getCurrentItem();
                                if (account != null) {
                                    if (account.receiveAuthType != 2 && account.receiveAuthType != 4) {
                                        owner.enqueue(2008, null);
                                    } else {
                                        owner.enqueue(2010, null);
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                // The validator's message is shown for 3 seconds, tied to the
                                // job's current item, and clearPending leaves the form open for
                                // correction.
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;   

                    case 2007:
                    case 2010:
                        if (pendingCommand == yesCommand) {
                            try {
                                owner.currentJob.validateForm(currentState);
                                // The next state is chosen before nextPage and applyForm run: 2009
                                // from 2007, 2012 from 2010.
                                int state = 2009;
                                if (currentState == 2010) {
                                    state = 2012;
                                }
                                owner.currentJob.nextPage();
                                owner.currentJob.applyForm(currentState);
                                owner.enqueue(state, null);
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2008:
                        if (pendingCommand == yesCommand) {
                            try {
                                // Unlike its neighbours, 2008 applies the form without calling
                                // nextPage.
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.applyForm(currentState);
                                owner.enqueue(2013, null);
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2009:
                    case 2011:
                        if (pendingCommand == yesCommand) {
                            try {
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.nextPage();
                                owner.currentJob.applyForm(currentState);
                                owner.enqueue(2012, null);
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2012:
                        // Every command is consumed: ok leads to 2008 and any other command to
                        // 2016.
                        if (pendingCommand == okCommand) {
                            owner.enqueue(2008, null);
                        } else {
                            owner.enqueue(2016, null);
                        }
                        quitLoop = true;
                        break;

                    case 2013:
                        if (pendingCommand == yesCommand) {
                            owner.currentJob.nextPage();
                            // applyForm reads owner.currentState again here, not the snapshot
                            // taken at the top of the pass.
                            owner.currentJob.applyForm(owner.currentState);
                            owner.enqueue(2014, null);
                            quitLoop = true;
                        }
                        break;

                    case 2014:
                        // Any command other than ok advances a page and goes to 2016; ok goes to
                        // 2015.
                        if (pendingCommand == okCommand) {
                            owner.enqueue(2015, null);
                        } else {
                            owner.currentJob.nextPage();
                            owner.enqueue(2016, null);
                        }
                        quitLoop = true;
                        break;

                    case 2015:
                        if (pendingCommand == yesCommand) {
                            owner.currentJob.nextPage();
                            owner.currentJob.applyForm(owner.currentState);
                            owner.enqueue(2016, null);
                            quitLoop = true;
                        }
                        break;

                    case 2016:
                    case 2023:
                    case 2026:
                        // Help leaves each of the three states differently: 2023 goes to 2018,
                        // 2026 goes to 2024 with the current item, and 2016 goes back.
                        if (pendingCommand == helpCommand) {
                            if (currentState == 2023) {
                                owner.enqueue(2018, null);
                            } else if (currentState == 2026) {
                                owner.enqueue(2024, new Object[] {owner.currentItem});
                            } else if ((!owner.currentJob.alertShown || currentState == 2016) && currentState == 2016) {
                                owner.goBack();
                            } else {
                                owner.enqueue(1000, null);
                            }
                            quitLoop = true;
                        } else if (pendingCommand == noCommand) {
                            try {
                                // 2023 and 2026 back up the job's entry before validation; 2016
                                // does not.
                                if (currentState == 2023 || currentState == 2026) {
                                    owner.currentJob.entry.backupState();
                                }
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.applyForm(currentState);
                                // etIndex is reset to -1 before saveRecord runs.
                                owner.currentJob.etIndex = -1;
                                owner.currentJob.saveRecord();

                                // Only 2016 with no alert shown goes back; 2023, 2026 or a shown
                                // alert lead to 1000.
                                if (currentState != 2023 && currentState != 2026 && !owner.currentJob.alertShown) {
                                    owner.goBack();
                                } else {
                                    owner.enqueue(1000, null);
                                }
                                quitLoop = true;
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                                quitLoop = true;
                            }
                        }
                        break;

                    case 2018:
                        if (pendingCommand == yesCommand) {
                            // The stack base is reset and marked again before the setup flow
                            // restarts at 1999.
                            owner.resetStackBase();
                            owner.markStackBase();
                            owner.enqueue(1999, null);
                            quitLoop = true;
                        } else if (pendingCommand == exitCommand) {
                            owner.enqueue(2, null);
                            quitLoop = true;
                        }
                        break;

                    case 2019:
                    case 2024:
                        if (pendingCommand == okCommand) {
                            try {
                                // Unlike the checks in states 1000 and 1515, this one passes true
                                // as its fifth argument, as the checks in state 2600 do.
                                AppUtils.checkSpace(store, owner.currentState, true, false, true, false);
                                owner.currentJob.etIndex = -1;
                                int state;
                                // From 2019 a ready entry goes to 2023 and any other entry goes to
                                // 2021.
                                if (currentState == 2019) {
                                    if (owner.currentJob.entry.isReady()) {
                                        state = 2023;
                                    } else {
                                        state = 2021;
                                    }
                                } else {
                                    owner.resetStackBase();
                                    owner.markStackBase();
                                    // Example: folderCount below the maximum with entryCount at it
                                    // leads to 2613; folderCount at the maximum leads to 2027
                                    // whatever entryCount is.
                                    if (store.folderCount < SettingsStore.getMaxAccounts()) {
                                        if (store.entryCount < SettingsStore.getMaxAccounts()) {
                                            if (owner.currentJob.entry.isReady()) {
                                                state = 2026;
                                            } else {
                                                state = 2022;
                                            }
                                        } else {
                                            state = 2613;
                                        }
                                    } else {
                                        state = 2027;
                                    }
                                }
                                owner.enqueue(state, null);
                                quitLoop = true;
                            } catch (ProtocolException pex) {
                                // A failed check shows its message, reopens the gate and returns
                                // to 1000.
                                pendingDisplayable = owner.screenManager.display.getCurrent();
                                Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                owner.screenManager.showPriorityAlert(alert);
                                clearPending();
                                quitLoop = true;
                                owner.enqueue(1000, null);
                            }
                        } else if (pendingCommand == backCommand) {
                            // Back leads to 2020 from 2019 and to 2025 from 2024.
                            if (currentState == 2019) {
                                owner.enqueue(2020, null);
                            } else {
                                owner.enqueue(2025, null);
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2020:
                    case 2025:
                        if (pendingCommand == okCommand) {
                            // From 2020, ok always goes to 2018; from 2025 it goes to 1000 if any
                            // account remains, otherwise to 2018.
                            if (currentState != 2020) {
                                if (store.folderCount > 0) {
                                    owner.enqueue(1000, null);
                                } else {
                                    owner.enqueue(2018, null);
                                }
                            } else {
                                owner.enqueue(2018, null);
                            }
                        } else if (pendingCommand == backCommand) {
                            // Back removes the stored folder found through the entry's id hash,
                            // saves, then picks 1000 or 2018 by the remaining count.
                            long settingsId = owner.currentJob.entry.getIdHash();
                            store.removeFolder(store.indexOfFolderSize(settingsId));
                            store.save(true, false);
                            if (store.folderCount > 0) {
                                owner.enqueue(1000, null);
                            } else {
                                owner.enqueue(2018, null);
                            }
                        }
                        // Every command is consumed in these states.
                        quitLoop = true;
                        break;

                    case 2021:
                    case 2022:
                        if (pendingCommand == yesCommand) {
                            try {
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.applyForm(currentState);
                                if (currentState == 2021) {
                                    owner.enqueue(2023, null);
                                } else {
                                    owner.enqueue(2026, null);
                                }
                                quitLoop = true;
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                                quitLoop = true;
                            }
                        } else if (pendingCommand == cancelCommand) {
                            // Cancel goes back from 2022 but queues state 3 from 2021.
                            if (currentState == 2022) {
                                owner.goBack();
                            } else {
                                owner.enqueue(3, null);
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2027:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(2028, null);
                        } else if (pendingCommand == helpCommand) {
                            owner.enqueue(1000, null);
                        }
                        // Every command is consumed here; only yes and help queue a state.
                        quitLoop = true;
                        break;

                    case 2029:
                        if (pendingCommand == yesCommand) {
                            Displayable current = owner.screenManager.display.getCurrent();
                            try {
                                // currentJob.etIndex serves both as the index the account is
                                // loaded from and as the slot removed from the store. The records
                                // are deleted before the slot is removed.
                                MailAccount account = MailAccount.loadAccountAt(owner.currentJob.etIndex, owner.store);
                                account.deleteRecords(owner, false);
                                store.removeFolder(owner.currentJob.etIndex);
                                // After the removal, the same limit test as in state 2024 picks
                                // 2026, 2022 or 2613.
                                if (store.entryCount < SettingsStore.getMaxAccounts()) {
                                    if (owner.currentJob.entry.isReady()) {
                                        owner.enqueue(2026, null);
                                    } else {
                                        owner.enqueue(2022, null);
                                    }
                                } else {
                                    owner.enqueue(2613, null);
                                }
                            } catch (Exception ex) {
                                // A failure shows the exception text until dismissed, returns to
                                // the screen that was current on entry, and reopens the gate.
                                Alert alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                owner.screenManager.showAlertThen(alert, current);
                                clearPending();
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2500:
                        if (pendingCommand == detailsCommand) {
                            // Rows 0, 1 and 2 open 2502, 2501 and 2503. Any other row queues
                            // nothing, but the command is still consumed.
                            switch (selectedIndex) {
                                case 0:
                                    owner.enqueue(2502, null);
                                    break;

                                case 1:
                                    owner.enqueue(2501, null);
                                    break;

                                case 2:
                                    owner.enqueue(2503, null);
                                    break;

                                default:
                                    break;
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2501:
                    case 2503:
                        if (pendingCommand == selectCommand) {
                            if (currentState == 2501) {
                                // 2501 removes the row from the navigator's first list and 2503
                                // from the second.
                                owner.navigator.removeFromFirstList(selectedIndex);
                            } else {
                                owner.navigator.removeFromSecondList(selectedIndex);
                            }
                            // The screen stays, so the gate is reopened for the next removal.
                            clearPending();
                            quitLoop = true;
                        }
                        break;

                    case 2600: {
                        // The current screen is captured first so that alerts from any branch
                        // return to it.
                        Displayable current = owner.screenManager.display.getCurrent();
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // With fewer than 15 folders, row 0 starts adding an account and every
                            // other row stands for the account at row minus one. At 15 there is no
                            // add row, and rows map to accounts one to one.
                            if (selectedIndex == 0) {
                                // After the space check, adding goes to 1999 when entryCount is
                                // below the maximum and to 2615 otherwise.
                                if (store.folderCount < 15) {
                                    try {
                                        AppUtils.checkSpace(store, owner.currentState, true, false, true, false);
                                        owner.resetStackBase();
                                        owner.markStackBase();
                                        if (store.entryCount < SettingsStore.getMaxAccounts()) {
                                            owner.enqueue(1999, null);
                                        } else {
                                            owner.enqueue(2615, null);
                                        }
                                        quitLoop = true;
                                    } catch (ProtocolException pex) {
                                        Displayable backScreen = owner.screenManager.display.getCurrent();
                                        Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                        owner.screenManager.showAlertThen(alert, backScreen);
                                        clearPending();
                                        quitLoop = true;
                                    }
                                    break;
                                }
                                // At exactly 15 folders, row 0 is account 0.
                                if (store.folderCount == 15) {
                                    try {
                                        AppUtils.checkSpace(store, owner.currentState, true, false, true, false);
                                        MailAccount account = MailAccount.loadAccountAt(selectedIndex, store);
                                        owner.currentItem = account;
                                        owner.enqueue(2602, null);
                                    } catch (ProtocolException pex) {
                                        Displayable backScreen = owner.screenManager.display.getCurrent();
                                        Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                        owner.screenManager.showAlertThen(alert, backScreen);
                                        clearPending();
                                        quitLoop = true;
                                    } catch (Exception ex) {
                                        Alert alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                        owner.screenManager.showAlertThen(alert, current);
                                        clearPending();
                                    }
                                }
                                break;
                            }
                            if (store.folderCount < 15) {
                                try {
                                    AppUtils.checkSpace(store, owner.currentState, true, false, true, false);
                                    // Example: with 4 folders, row 3 loads account 2.
                                    MailAccount account = MailAccount.loadAccountAt(selectedIndex - 1, store);
                                    owner.currentItem = account;
                                    owner.enqueue(2602, null);
                                } catch (ProtocolException pex) {
                                    Displayable backScreen = owner.screenManager.display.getCurrent();
                                    Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                    owner.screenManager.showAlertThen(alert, backScreen);
                                    clearPending();
                                    quitLoop = true;
                                } catch (Exception ex) {
                                    Alert alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                    owner.screenManager.showAlertThen(alert, current);
                                    clearPending();
                                }
                                break;
                            }
                            if (store.folderCount == 15) {
                                try {
                                    AppUtils.checkSpace(store, owner.currentState, true, false, true, false);
                                    MailAccount account = MailAccount.loadAccountAt(selectedIndex, store);
                                    owner.currentItem = account;
                                    owner.enqueue(2602, null);
                                } catch (ProtocolException pex) {
                                    Displayable backScreen = owner.screenManager.display.getCurrent();
                                    Alert alert = AppUtils.createTimedErrorAlert(pex.message, 3000);
                                    owner.screenManager.showAlertThen(alert, backScreen);
                                    clearPending();
                                    quitLoop = true;
                                } catch (Exception ex) {
                                    Alert alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                    owner.screenManager.showAlertThen(alert, current);
                                    clearPending();
                                }
                            }
                            break;
                        }
                        if (pendingCommand == selectCommand) {
                            // selectCommand opens the delete confirmation 1542 for the account
                            // behind the row, using the same offset as SELECT.
                            boolean full = store.folderCount >= 15;
                            Alert alert;
                            // The test reduces to "full or a row above 0". Row 0 while not full is
                            // the add row, which cannot be deleted.
                            if (selectedIndex > 0 && !full || full) {
                                try {
                                    MailAccount account = MailAccount.loadAccountAt(full ? selectedIndex : selectedIndex - 1, store);
                                    owner.currentItem = account;
                                    owner.enqueue(1542, null);
                                    // This break leaves the state switch, skipping the alert
                                    // below.
                                    break;
                                } catch (Exception ex) {
                                    alert = AppUtils.createTimedConfirmationAlert(ex.toString(), Alert.FOREVER);
                                }
                            } else {
                                // Message 8 is shown for 3 seconds when row 0 is chosen while it
                                // is the add row.
                                alert = AppUtils.createTimedErrorAlert(Messages.getMessage(8), 3000);
                            }
                            owner.screenManager.showAlertThen(alert, current);
                            clearPending();
                        }
                        break;
                    }

                    case 2602:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // Example: row 2 queues state 2605.
                            owner.enqueue(2603 + selectedIndex, null);
                        }
                        break;

                    case 2603:
                    case 2604:
                    case 2605:
                    case 2606:
                    case 2607:
                        if (pendingCommand == yesCommand) {
                            try {
                                owner.currentJob.validateForm(currentState);
                                owner.currentJob.applyForm(currentState);
                                // Each form state moves to the state 5 above it, from 2603 to 2608
                                // through 2607 to 2612.
                                switch (currentState) {
                                    case 2603:
                                        owner.enqueue(2608, null);
                                        break;

                                    case 2604:
                                        owner.enqueue(2609, null);
                                        break;

                                    case 2605:
                                        owner.enqueue(2610, null);
                                        break;

                                    case 2606:
                                        owner.enqueue(2611, null);
                                        break;

                                    case 2607:
                                        owner.enqueue(2612, null);
                                        break;

                                    default:
                                        break;
                                }
                            } catch (IllegalArgumentException ex) {
                                Alert alert = AppUtils.createTimedErrorAlert(ex.getMessage(), 3000);
                                Item item = owner.currentJob.currentItem();
                                owner.screenManager.showAlertWithItem(alert, item);
                                clearPending();
                                quitLoop = true;
                            }
                        }
                        break;

                    case 2613:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(2614, null);
                            quitLoop = true;
                        } else if (pendingCommand == helpCommand) {
                            owner.enqueue(2024, new Object[] {owner.currentItem});
                        }
                        break;

                    case 2614:
                    case 2616:
                        if (pendingCommand == List.SELECT_COMMAND) {
                            // The row's entry id becomes the controller's current folder. State 35
                            // runs in place, and the store is saved before the next state is
                            // queued.
                            int folderID = store.getEntryId(selectedIndex);
                            store.getEntryKey(selectedIndex);
                            owner.folder = new FolderList(folderID, store);
                            owner.dispatch(35, null);
                            store.save(false, false);
                            // 2614 continues with the same ready test as 2024; 2616 goes to 2000.
                            if (currentState == 2614) {
                                if (owner.currentJob.entry.isReady()) {
                                    owner.enqueue(2026, null);
                                } else {
                                    owner.enqueue(2022, null);
                                }
                            } else {
                                owner.enqueue(2000, null);
                            }
                            quitLoop = true;
                        }
                        break;

                    case 2615:
                        if (pendingCommand == yesCommand) {
                            owner.enqueue(2616, null);
                            quitLoop = true;
                        } else if (pendingCommand == helpCommand) {
                            owner.goBack();
                        }
                        break;

                    case 2707:
                        // commitCommand queues 2701 here, as it does in states 2801, 6007 and
                        // 6009.
                        if (pendingCommand == commitCommand) {
                            quitLoop = true;
                            owner.enqueue(2701, null);
                        } else if (pendingCommand == yesCommand) {
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    case 2801:
                        if (pendingCommand == commitCommand) {
                            quitLoop = true;
                            owner.enqueue(2701, null);
                        } else if (pendingCommand == yesCommand) {
                            quitLoop = true;
                            owner.enqueue(2802, null);
                        }
                        break;

                    case 2802:
                        if (pendingCommand == backCommand) {
                            quitLoop = true;
                            owner.goBack();
                        } else if (pendingCommand == okCommand) {
                            // In 2802, back goes back and ok queues state 1300.
                            quitLoop = true;
                            owner.enqueue(1300, null);
                        }
                        break;

                    case 6000:
                    case 6001:
                        if (pendingCommand == helpCommand) {
                            Form form = (Form) pendingDisplayable;
                            // helpCommand is removed from the form before the connection is asked
                            // to cancel, so it cannot be sent twice.
                            form.removeCommand(helpCommand);
                            owner.connection.requestCancel();
                            quitLoop = true;
                        }
                        break;

                    case 6002:
                    case 6003:
                    case 6004:
                    case 6005:
                    case 6006:
                    case 6016:
                        if (pendingCommand == saveCommand || pendingCommand == helpCommand) {
                            Form form = (Form) pendingDisplayable;
                            // Both commands are removed whichever one was pressed, then the
                            // connection is stopped and disconnected.
                            form.removeCommand(saveCommand);
                            form.removeCommand(helpCommand);
                            owner.connection.requestStop();
                            owner.connection.disconnect();
                            quitLoop = true;
                        }
                        break;

                    case 6007:
                        if (pendingCommand == commitCommand) {
                            quitLoop = true;
                            owner.enqueue(2701, null);
                        } else if (pendingCommand == yesCommand) {
                            quitLoop = true;
                            // retryDelay holds the connection's successCount. Example: operation 4
                            // with successCount 3 and doneCount 5 fills message 28 with 3 and 5;
                            // other operations use message 42 with 3 alone.
                            int retryDelay = owner.connection.successCount;
                            String message;
                            if (owner.connection.operation == 4) {
                                message = Messages.getMessage(28, new String[] {String.valueOf(retryDelay),
                                        String.valueOf(owner.connection.doneCount)});
                            } else {
                                message = Messages.getMessage(42, new String[] {String.valueOf(retryDelay)});
                            }
                            Alert alert = AppUtils.createTimedInfoAlert(message, 1500);
                            owner.screenManager.showPriorityAlert(alert);
                            // A positive count is passed to navigateHome; 0 or less just goes
                            // back.
                            if (retryDelay > 0) {
                                owner.navigateHome(retryDelay);
                            } else {
                                owner.goBack();
                            }
                        }
                        break;

                    case 6009:
                        if (pendingCommand == commitCommand) {
                            quitLoop = true;
                            owner.enqueue(2701, null);
                        } else if (pendingCommand == yesCommand) {
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    case 6010:
                    case 6011:
                        if (pendingCommand == commitCommand) {
                            quitLoop = true;
                            owner.enqueue(currentState == 6010 ? 2709 : 2710, null);
                        } else if (pendingCommand == yesCommand) {
                            // max stays 0 when there is no item list or the operation is 0.
                            int sentCount = owner.connection.sentCount;
                            int max = 0;
                            if (owner.connection.items != null && owner.connection.operation != 0) {
                                max = owner.connection.items.size();
                            }
                            Alert alert;
                            // Example: operation 2 with 5 items and 3 sent shows message 76 with 3
                            // and 5 for 3 seconds. Operation 0 always shows message 77 with the
                            // sent count.
                            if (sentCount != max && owner.connection.operation != 0) {
                                alert = AppUtils.createTimedErrorAlert(Messages.getMessage(76, new String[] {
                                        String.valueOf(sentCount), String.valueOf(max)}), 3000);
                            } else {
                                alert = AppUtils.createTimedInfoAlert(Messages.getMessage(77,
                                        new String[] {String.valueOf(sentCount)}), 1500);
                            }
                            owner.screenManager.showPriorityAlert(alert);
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    case 6012:
                    case 6014:
                        if (pendingCommand == yesCommand) {
                            quitLoop = true;
                            int parentState = owner.connection.operation;
                            // On failure, operations 4 and 6 report code 20 with message 9,
                            // operations 2 and 3 report code 21 with message 70, and any other
                            // operation queues nothing.
                            if (!owner.connection.succeeded) {
                                if (parentState == 4 || parentState == 6) {
                                    ProtocolException pex = new ProtocolException(20, Messages.getMessage(9));
                                    owner.enqueue(11, new Object[] {pex});
                                } else if (parentState == 3 || parentState == 2) {
                                    ProtocolException pex = new ProtocolException(21, Messages.getMessage(70));
                                    owner.enqueue(11, new Object[] {pex});
                                }
                                // Leaves the state switch, so a failure never reaches state 23.
                                break;
                            }
                            // Success queues state 23 with the operation and the current folder.
                            owner.enqueue(23, new Object[] {new Integer(parentState), owner.folder});
                        } else if (pendingCommand == helpCommand) {
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    case 6013:
                    case 6015:
                        if (pendingCommand == yesCommand) {
                            // Yes queues state 34; help goes back.
                            owner.enqueue(34, null);
                            quitLoop = true;
                        } else if (pendingCommand == helpCommand) {
                            quitLoop = true;
                            owner.goBack();
                        }
                        break;

                    default:
                        break;
                }
                // unhandled back-like commands return to the previous screen
                if (pendingCommand != null && !quitLoop) {
                    // Only these three commands take the fallback; ok, back, yes and the rest do
                    // nothing when a state leaves them unconsumed.
                    if (pendingCommand == cancelCommand 
                            || pendingCommand == helpCommand 
                            || pendingCommand == nextCommand) {
                        
                        // Leaving 2502 saves the navigator's options before the store is loaded.
                        if (currentState == 2502) {
                            owner.navigator.saveOptions();
                        }

                        // Leaving any state from 2501 to 2503 calls store.load; a failure is only
                        // logged.
                        if (currentState >= 2501 && currentState <= 2503) {
                            try {
                                store.load();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Leaving any state from 2006 to 2011 calls the job's previousPage; the
                        // yes handlers of 2006, 2007, 2009, 2010 and 2011 call nextPage.
                        if (currentState >= 2006 && currentState <= 2011) {
                            owner.currentJob.previousPage();
                        }

                        // Leaving 1604 or 1605 pops one helper path, matching the pushPath that
                        // the apply commands of those states made.
                        if (currentState == 1605 || currentState == 1604) {
                            owner.getHelper().popPath();
                        }
                        
                        // State 3 is queued with no argument after the cleanup.
                        owner.enqueue(3, null);
                    }
                }

            }
        }

        // Reached only after running is cleared. The references are dropped so the handler holds
        // no screen or controller; commandAction still records later commands, but nothing acts on
        // them.
        store = null;
        pendingDisplayable = null;
        pendingCommand = null;
        owner = null;
        System.gc();
    }
}
