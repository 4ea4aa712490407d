/*
 * Runs one mail session per call: runMode checks the settings for a numbered mode, opens a plain
 * or SSL socket to the outgoing server (modes 0, 1, 5) or the incoming server (other modes), and
 * then starts or logs in the matching transfer client. runAction then does that mode's work, and
 * finishStep releases the clients and records connection time. Incoming modes first list server
 * messages into parallel uid, hash and size arrays (runSync or fetchList), which checkMemory and
 * checkStorage can trim before downloadMessages, fetchAll or the selected-item fetches consume
 * them. showDialog builds progress, query and input screens for numbered dialog ids, the same ids
 * the work passes to controller.post. requestCancel and interrupt set flags that loops and
 * checkpoints poll.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.Document;
import com.nokia.mid.appl.emcl4.data.FolderListModel;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pki.CertificateException;

public final class SyncProtocol
{

    /**
     * Account whose hosts, ports, passwords, size limit and download options drive every
     * connection and fetch; the downloaded list is saved back into it after incoming transfers.
     */
    public Account settings;
    private SettingsStore store;
    private ActionController controller;
    private Navigator screens;
    private CommandSet commands;
    /**
     * Set by dialogs 6010 and 6011 when their first argument is an Exception.
     */
    public Exception error;
    /**
     * Holds an alert only while it is being shown; every path nulls it straight after showing, or
     * in a finally block.
     */
    private Alert currentAlert;
    /**
     * Screen most recently built by showDialog; openConnection adds the cancel command to it, so a
     * form must already exist before a connection is opened.
     */
    private Form form;
    /**
     * Item-count progress: its maximum is the number of items in the run and updateGauge moves it.
     */
    private Gauge gauge;
    /**
     * Shows the "done / total" text during direct download (dialog 6004).
     */
    private StringItem percent;
    /**
     * Progress within the current item or connection; updateProgress rescales it to 0..1000 and
     * setLabel rewrites its caption.
     */
    private Gauge totalGauge;
    /**
     * Status line under the gauges; setItemText, updateCount and hideProgress write to it only
     * while it is non-null.
     */
    private StringItem fileName;
    // transfer client
    private PlainTransfer plainTransfer;
    public BinaryTransfer binaryTransfer;
    private MailTransfer mailTransfer;
    /**
     * Kept across runs so the next openConnection can try to reopen; only closeSocket or a
     * replacement in openConnection closes it.
     */
    private SocketConnection socket;
    private InputStream in;
    private OutputStream out;
    /**
     * True once a socket opens; releaseTransfers resets it to whether the active client still
     * reports alive, and closeSocket clears it.
     */
    public boolean connected;
    /**
     * Checked by the downloadMessages loop, which stops before the next message when it is set.
     */
    public boolean paused = false;
    // state
    private String[] uids = null;
    private int[] sizes = null;
    private int[] hashes = null;
    /**
     * Message count the server reported in the latest listing.
     */
    private int imapCount = 0;
    /**
     * Number of listed entries still to handle; resetSizes lowers it as it clears entries, and the
     * download loops stop once they have processed this many.
     */
    private int scanned = 0;
    /**
     * Full plus header-only messages stored by the last fetchAll.
     */
    private int fetched = 0;
    /**
     * Flat list of pairs: a server uid followed by the local record id as a string. It is loaded
     * from the account and saved back after downloads.
     */
    public Vector results = null;
    /**
     * Byte total that checkMemory last computed as needed for the pending downloads.
     */
    private int free = 0;
    /**
     * Stored items of this account gathered by prepareMode for modes 1 and 5; their count sizes
     * the dialog 6002 gauge.
     */
    public Vector wrapped = null;
    /**
     * Selected items gathered by prepareMode for mode 3; its size sets the dialog 6016 gauge range
     * and the fetchSelected progress maximum.
     */
    private Vector batch = null;
    /**
     * True when BinaryTransfer is the incoming client; writeEntry and fetchList branch on it.
     */
    private boolean binary = false;
    public boolean secure = false;
    /**
     * lastTime is when the connection became ready; lastUsage is the time from then to the first
     * release, handed out once by takeElapsed.
     */
    private long lastUsage = 0;
    private long lastTime = 0;
    /**
     * runMode sets success to true when either failed or retry is already set on return from
     * applyOptions.
     */
    public boolean failed;
    public boolean retry;
    public boolean success;
    /**
     * Per-run counters: success2 counts items handled by the current loop, failed2 non-spam
     * documents stored, filtered spam hits, and deleted the outgoing items fetchItem completed.
     */
    public int success2 = 0;
    private int failed2 = 0;
    public int filtered = 0;
    public int deleted = 0;
    private String lastError;
    /**
     * Mode of the current run, -1 before the first runMode; showDialog and fetchItem branch on it.
     */
    public int mode = -1;
    /**
     * Soft cancel: loops stop before their next item and the result is reported as usual; each
     * loop resets it when it starts.
     */
    public boolean evt = false;
    /**
     * Hard stop: checkpoints throw ProtocolException 16 or 17 when it is set; runMode clears it at
     * the start of each run.
     */
    public boolean postponed = false;

    /**
     * Keeps the controller's store, navigator, command set and account references as they are at
     * construction.
     */
    public SyncProtocol(ActionController actioncontroller)
    {
        controller = actioncontroller;
        store = controller.store;
        screens = controller.screens;
        commands = controller.commands;
        settings = controller.account;
        failed = false;
    }

    /**
     * Asks running loops to stop after the current item without raising an error.
     */
    public final void requestCancel()
    {
        evt = true;
    }

    /**
     * Makes the next checkpoint in runMode, runAction, openConnection, runSync or fetchList throw.
     */
    public final void interrupt()
    {
        postponed = true;
    }

    /**
     * Builds and shows the screen for a dialog id. Every case returns false, and ids without a
     * case show nothing. Cases that read aobj expect the array documented at each case.
     */
    public final boolean showDialog(int dialog, Object aobj[])
    {
        String label;
        switch(dialog)
        {
        // Needs batch from prepareMode mode 3: the first gauge runs from 0 to the number of
        // selected items, and the second starts at one of one.
        case 6016: 
            commands.stopCommand = CommandSet.ensureCommand(commands.stopCommand, StringTable.get(170), 2, 0);
            form = new Form("\n");
            int n4 = batch.size();
            gauge = new Gauge(StringTable.format(236, new String[] {
                String.valueOf(n4), settings.name
            }), false, n4, 0);
            form.append(gauge);
            totalGauge = new Gauge(StringTable.format(226, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(totalGauge);
            fileName = UiFactory.createStringItem(null, "");
            form.append(fileName);
            form.addCommand(commands.stopCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // Text box limited to 100 characters with OK and back commands. prepareMode skips its
        // password checks while controller.currentState equals this same id.
        case 1300: 
            commands.okCommand = CommandSet.ensureCommand(commands.okCommand, StringTable.get(371), 4, 0);
            commands.backCommand = CommandSet.ensureCommand(commands.backCommand, StringTable.get(367), 2, 0);
            TextBox textbox = UiFactory.createTextBox(StringTable.get(342), "", 100, 0x10000);
            textbox.addCommand(commands.okCommand);
            textbox.addCommand(commands.backCommand);
            textbox.setCommandListener(commands);
            screens.show(textbox);
            return false;

        // Connection screen: Gauge with maximum -1 and value 2 is the MIDP indefinite,
        // continuously running style, so it animates without progress values.
        case 6000: 
            form = new Form("\n");
            int j = 221;
            // Modes 0 and 1 test outgoingSsl and the other modes incomingSsl to pick caption 222
            // over 221; modes 0, 1 and 5 show the outgoing host and the rest the incoming host.
            boolean flag = mode == 1 || mode == 0;
            if(flag && settings.outgoingSsl || !flag && settings.incomingSsl)
            {
                j = 222;
            }
            String s;
            if(flag || mode == 5)
            {
                s = settings.outgoingHost;
            } else
            {
                s = settings.incomingHost;
            }
            String s1 = StringTable.format(j, new String[] {
                s
            });
            totalGauge = new Gauge(s1, false, -1, 2);
            form.append(totalGauge);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // Expects two strings in aobj; checkStorage posts 6013 with the stored message count and
        // the trimmed listing count.
        case 6013: 
        case 6015: 
            String s2 = (String)aobj[0];
            String s3 = (String)aobj[1];
            commands.okCommand = CommandSet.ensureCommand(commands.okCommand, StringTable.get(371), 4, 0);
            commands.cancelCommand = CommandSet.ensureCommand(commands.cancelCommand, StringTable.get(368), 2, 0);
            label = StringTable.format(49, new String[] {
                s2, s3
            });
            currentAlert = UiFactory.createQueryAlert(label, commands, commands.okCommand, commands.cancelCommand);
            currentAlert.setCommandListener(commands);
            screens.show(currentAlert);
            currentAlert = null;
            return false;

        // Records aobj[0] in error only when it is an Exception; a null array or another object
        // leaves error unchanged.
        case 6010: 
        case 6011: 
            if(aobj != null && (aobj[0] instanceof Exception))
            {
                error = (Exception)aobj[0];
            }
            commands.okCommand = CommandSet.ensureCommand(commands.okCommand, StringTable.get(371), 4, 0);
            commands.confirmCommand = CommandSet.ensureCommand(commands.confirmCommand, StringTable.get(153), 4, 0);
            currentAlert = UiFactory.createQueryAlert(StringTable.get(71), commands, commands.okCommand, commands.confirmCommand);
            currentAlert.setCommandListener(commands);
            screens.show(currentAlert);
            currentAlert = null;
            return false;

        // Expects one count string; checkMemory posts 6012 with the trimmed listing count and 6014
        // with the remaining selection count.
        case 6012: 
        case 6014: 
            String s4 = (String)aobj[0];
            commands.okCommand = CommandSet.ensureCommand(commands.okCommand, StringTable.get(371), 4, 0);
            commands.cancelCommand = CommandSet.ensureCommand(commands.cancelCommand, StringTable.get(368), 2, 0);
            label = StringTable.format(50, new String[] {
                s4
            });
            currentAlert = UiFactory.createQueryAlert(label, commands, commands.okCommand, commands.cancelCommand);
            currentAlert.setCommandListener(commands);
            screens.show(currentAlert);
            currentAlert = null;
            return false;

        case 6001: 
            commands.cancelCommand = CommandSet.ensureCommand(commands.cancelCommand, StringTable.get(368), 2, 0);
            form = new Form("\n");
            totalGauge = new Gauge(StringTable.get(232), false, -1, 2);
            form.append(totalGauge);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // Needs wrapped from prepareMode mode 1 or 5; the gauge maximum is its size.
        case 6002: 
            commands.stopCommand = CommandSet.ensureCommand(commands.stopCommand, StringTable.get(170), 2, 0);
            form = new Form("\n");
            int i = wrapped.size();
            gauge = new Gauge(StringTable.format(237, new String[] {
                String.valueOf(i), settings.name
            }), false, i, 0);
            form.append(gauge);
            totalGauge = new Gauge(StringTable.format(226, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(totalGauge);
            fileName = UiFactory.createStringItem(null, "");
            form.append(fileName);
            form.addCommand(commands.stopCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        case 6003: 
            form = new Form("\n");
            totalGauge = new Gauge(StringTable.format(238, new String[] {
                String.valueOf(settings.name)
            }), false, 1, 0);
            form.append(totalGauge);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // Direct-download screen: the gauge is resized by updateGauge as messages arrive, and the
        // centred percent item carries the "done / total" text.
        case 6004: 
            commands.stopCommand = CommandSet.ensureCommand(commands.stopCommand, StringTable.get(170), 2, 0);
            form = new Form("\n");
            gauge = new Gauge(StringTable.format(224, new String[] {
                settings.name
            }), false, 1, 0);
            percent = UiFactory.createStringItem(null, "");
            percent.setLayout(16387);
            fileName = UiFactory.createStringItem(null, "");
            form.append(gauge);
            form.append(percent);
            form.append(fileName);
            form.addCommand(commands.stopCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // The item gauge is capped at maxMessages; for example, 40 listed with maxMessages 25
        // gives a gauge of 25.
        case 6005: 
            commands.stopCommand = CommandSet.ensureCommand(commands.stopCommand, StringTable.get(170), 2, 0);
            form = new Form("\n");
            int l = Math.min(scanned, settings.maxMessages);
            gauge = new Gauge(StringTable.format(228, new String[] {
                String.valueOf(l), settings.name
            }), false, l, 0);
            form.append(gauge);
            totalGauge = new Gauge(StringTable.format(226, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(totalGauge);
            fileName = UiFactory.createStringItem(null, "");
            form.append(fileName);
            form.addCommand(commands.stopCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        case 6006: 
            commands.cancelCommand = CommandSet.ensureCommand(commands.cancelCommand, StringTable.get(368), 2, 0);
            form = new Form("\n");
            totalGauge = new Gauge(StringTable.format(235, new String[] {
                settings.name
            }), false, 1, 0);
            form.append(totalGauge);
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);
            screens.show(form);
            return false;

        // Modes 4 and 6 use text 8; all other modes use text 67.
        case 6007: 
        case 6008: 
        case 6009: 
            commands.okCommand = CommandSet.ensureCommand(commands.okCommand, StringTable.get(371), 4, 0);
            commands.confirmCommand = CommandSet.ensureCommand(commands.confirmCommand, StringTable.get(153), 4, 0);
            currentAlert = UiFactory.createQueryAlert(mode != 4 && mode != 6 ? StringTable.get(67) : StringTable.get(8), commands, commands.okCommand, commands.confirmCommand);
            currentAlert.setCommandListener(commands);
            screens.show(currentAlert);
            currentAlert = null;
            return false;
        }
        return false;
    }

    /**
     * Prepares and connects for mode_, then logs in or starts the client. Returns the success
     * field, which can hold its value from an earlier run. flag is true only between a successful
     * connect and the end of applyOptions, so exceptions are mapped by whether the socket was
     * open.
     */
    public final boolean runMode(int mode_, Object aobj[]) throws StorageException, ProtocolException
    {
        boolean flag = false;
        evt = false;
        postponed = false;
        try
        {
            mode = mode_;
            prepareMode(mode);
            // Posted before openConnection because openConnection adds the cancel command to form,
            // and case 6000 is the one that builds that form.
            controller.post(6000, null);
            openConnection(mode);
            flag = true;
            boolean flag2 = applyOptions(mode, aobj);
            // applyOptions returns true or throws, so success becomes true whenever retry or
            // failed was already set.
            if(retry && flag2)
            {
                success = true;
            }
            if(failed && flag2)
            {
                success = true;
            }
            flag = false;
            boolean flag3 = success;
            return flag3;
        }
        catch (IOException ioexception)
        {
            // An IOException after connecting becomes code 4; before connecting (for example
            // during prepareMode) it becomes code 38.
            if(flag)
            {
                throw new ProtocolException(4, ioexception.getMessage());
            } else
            {
                throw new ProtocolException(38, ioexception.getMessage());
            }
        }
        catch (ProtocolException protocolexception)
        {
            protocolexception.printStackTrace();
            // A protocol failure after connecting marks the run failed and rewrites its code to 4,
            // whatever code it carried.
            if(flag)
            {
                failed = true;
                protocolexception.code = 4;
            }
            throw protocolexception;
        }
        finally
        {
            // A throw in finally replaces both the return value and any exception already in
            // flight, so an interrupt always surfaces as code 16.
            if(postponed)
            {
                throw new ProtocolException(16, StringTable.get(9));
            }
        }
    }

    /**
     * aobj[0] is an Integer kind and, for kind 15, aobj[1] is the folder model. Returns true when
     * the needed bytes fit in free space. Otherwise it trims the listing or selection, posts 6012
     * or 6014, and returns false.
     */
    public final boolean checkMemory(Object aobj[])
    {
        int i = ((Integer)aobj[0]).intValue();
        long l = UiFactory.getFreeSpace();
        free = 0;
        // Kind 13 adds the sizes of the first scanned listed entries.
        if(i == 13 && sizes != null)
        {
            for(int k = 0; k < scanned; k++)
            {
                free += sizes[k];
            }
        } else
        if(i == 15 && aobj.length > 1)
        {
            // Kind 15 adds selected items without flag 2; clampTime counts an item over the size
            // limit as the header-retrieval size only.
            FolderListModel model = (FolderListModel)aobj[1];
            for(int k = 0; k < model.size(); k++)
            {
                MessageItem messageitem = (MessageItem)model.elementAt(k);
                if(((BaseItem)messageitem).selected && !messageitem.hasFlag(2))
                {
                    free += clampTime(messageitem.serverSize);
                }
            }
        }
        if(free > l)
        {
            if(i == 13)
            {
                // Drops listed entries that do not fit in the free space l; the gauge count posted
                // afterwards is the reduced scanned.
                resetSizes(l, -1);
                System.gc();
                controller.post(6012, new Object[] {
                    String.valueOf(scanned)
                });
            } else
            if(i == 15 && aobj.length > 1)
            {
                FolderListModel folderlistmodel = (FolderListModel)aobj[1];
                // Unchecks selected items that do not fit, lowering selectedCount, which is then
                // reported.
                folderlistmodel = pruneItems(folderlistmodel, l, -1);
                i = folderlistmodel.selectedCount;
                controller.post(6014, new Object[] {
                    String.valueOf(i)
                });
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * For kinds 13 and 4, trims the listing so stored plus listed messages stay within
     * SettingsStore.getMaxMessages. For example, max 100, stored 95 and scanned 10 keep entries
     * 0..4, leave scanned at 5 and post ("95", "5").
     */
    public final boolean checkStorage(Object aobj[])
    {
        int i = ((Integer)aobj[0]).intValue();
        int j = SettingsStore.getMaxMessages();
        int k = SettingsStore.sumSlotValues();
        if((i == 13 || i == 4) && k + scanned > j)
        {
            // Math.max keeps the limit at 0 or above when the store already holds more than the
            // maximum, which then clears every listed entry.
            resetSizes(-1L, Math.max(0, j - k));
            controller.post(6013, new Object[] {
                String.valueOf(k), String.valueOf(scanned)
            });
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Runs the work for mode_ on the connection opened by runMode and returns the number of
     * messages downloaded; only modes 4 and 6 set a nonzero value. finishStep runs only when no
     * exception escapes.
     */
    public final int runAction(int mode_, Object aobj[]) throws StorageException, ProtocolException, IOException
    {
        int j = 0;
        // Refuses to start if an interrupt arrived after runMode finished.
        if(postponed)
        {
            throw new ProtocolException(17, StringTable.get(67));
        }
        switch(mode_)
        {
        default:
            break;

        // Outgoing batch: processItems pushes every item in wrapped. An error alert appears when
        // fewer than all succeeded; otherwise the gauge is filled and an info alert shows the
        // count.
        case 5:
        case 1:
            controller.post(6002, null);
            processItems();
            int i = wrapped.size();
            if(deleted != wrapped.size())
            {
                currentAlert = UiFactory.createErrorAlert(StringTable.format(73, new String[] {
                    String.valueOf(deleted), String.valueOf(wrapped.size())
                }), 3000);
            } else
            {
                currentAlert = UiFactory.createInfoAlert(StringTable.format(74, new String[] {
                    String.valueOf(deleted)
                }), 1500);
                updateGauge(i, i);
            }
            screens.showAlert(currentAlert);
            currentAlert = null;
            break;

        // Lists the selected messages, shows the batch progress screen and fetches them; the
        // controller receives the number handled.
        case 3:
            if(postponed)
            {
                throw new ProtocolException(17, null);
            }
            fetchList(mode_, (FolderListModel)aobj[1]);
            controller.post(6016, null);
            int k = fetchSelected((FolderListModel)aobj[1]);
            controller.handleResult(k);
            break;

        // Single selected message: fetchSingle works on the model's selected index, and the
        // controller always receives 1.
        case 2:
            if(postponed)
            {
                throw new ProtocolException(17, null);
            }
            fetchList(mode_, (FolderListModel)aobj[1]);
            controller.post(6006, null);
            fetchSingle((FolderListModel)aobj[1]);
            controller.handleResult(1);
            break;

        // Incoming download of the listing: directDownload takes headers only through
        // downloadMessages, otherwise fetchAll fetches full bodies up to the size limit.
        case 4:
        case 6:
            if(settings.directDownload)
            {
                controller.post(6004, null);
                j = downloadMessages(settings);
            } else
            {
                controller.post(6005, null);
                j = fetchAll();
            }
            break;

        // Single outgoing item from aobj[0] with no batch model. A result of false means fetchItem
        // caught code 27 and stored its text in lastError, which is raised as code 29. evt only
        // selects the alert text.
        case 0:
            deleted = 0;
            controller.post(6003, null);
            if(fetchItem(null, (MessageItem)aobj[0], 1, form))
            {
                if(evt)
                {
                    currentAlert = UiFactory.createInfoAlert(StringTable.get(71), 3000);
                } else
                {
                    currentAlert = UiFactory.createInfoAlert(StringTable.get(72), 1500);
                }
                screens.showAlert(currentAlert);
                currentAlert = null;
            } else
            {
                throw new ProtocolException(29, lastError);
            }
            break;
        }
        // Shared teardown for every mode, including unknown ones.
        finishStep();
        return j;
    }

    /**
     * Order matters: releaseTransfers takes the connection time before streams close, and
     * takeElapsed then hands that time to the store's traffic total once.
     */
    public final void finishStep() throws IOException
    {
        releaseTransfers();
        closeStreams();
        store.addTraffic(takeElapsed());
    }

    /**
     * Loads the item lists for modes 1, 5 and 3 and fails early when they are empty. It then
     * prepares the store and, unless the controller is in state 1300, checks that the needed
     * password is present.
     */
    private void prepareMode(int mode_) throws ProtocolException
    {
        int i = controller.currentState;
        if(mode_ == 1 || mode_ == 5)
        {
            wrapped = loadItems();
            if(wrapped.size() == 0)
            {
                throw new ProtocolException(25, StringTable.get(48));
            }
        }
        else
        if(mode_ == 3)
        {
            batch = filterItems(controller.folder);
            if(batch.size() == 0)
            {
                throw new ProtocolException(26, StringTable.get(39));
            }
        }
        // The third argument is true for every mode except 3 and 2.
        UiFactory.prepareStore(store, mode_, mode_ != 3 && mode_ != 2, true, false);
        if(i != 1300)
        {
            // Incoming modes 4, 3, 2 and 6 always need an incoming password.
            if((mode_ == 4 || mode_ == 3 || mode_ == 2 || mode_ == 6) && settings.incomingPassword.length() == 0)
            {
                throw new ProtocolException(30, "");
            }
            // Outgoing modes need a password only when a user name is set and outgoingAuth is
            // nonzero.
            if((mode_ == 1 || mode_ == 0 || mode_ == 5) && settings.outgoingUser.length() > 0 && settings.outgoingPassword.length() == 0 && settings.outgoingAuth != 0)
            {
                throw new ProtocolException(30, "");
            }
        }
    }

    /**
     * Opens the socket and builds the transfer client for mode_. Every connect failure becomes
     * ProtocolException 22, except certificate problems (33). An interrupt seen in finally throws
     * 16 even after a successful open.
     */
    private void openConnection(int mode_) throws ProtocolException, CertificateException, ConnectionNotFoundException, IllegalArgumentException
    {
        lastTime = 0;
        SocketConnection socketconnection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        try
        {
            String s = mode_ == 0 || mode_ == 1 || mode_ == 5 ? (settings.outgoingSsl && SettingsStore.isSslSupported() ? "ssl://" : "socket://") + settings.outgoingHost + ":" + settings.outgoingPort : (settings.incomingSsl && SettingsStore.isSslSupported() ? "ssl://" : "socket://") + settings.incomingHost + ":" + settings.incomingPort;
            // The previous socket is kept here so finally can close it once a new one replaces it.
            socketconnection = socket;
            if(socket != null)
            {
                // one reconnect attempt on an existing socket before opening a fresh one
                try
                {
                    // Connector.open with mode 3 (READ_WRITE) and timeouts requested.
                    socket = (SocketConnection)Connector.open(s, 3, true);
                    connected = true;
                }
                catch (IOException ioexception)
                {
                    socket.close();
                    socket = null;
                    connected = false;
                    Thread.sleep(2500);
                }
                catch (Exception exception)
                {
                    // Certificate errors are rethrown to the outer handler; any other failure
                    // closes the old socket, waits 2.5 seconds and falls through to a fresh open
                    // below.
                    if(exception instanceof CertificateException)
                    {
                        throw exception;
                    }
                    Thread.yield();
                    socket.close();
                    socket = null;
                    connected = false;
                    Thread.sleep(2500);
                }
            }
            // Reached on first use or after a failed reopen; a failure here goes to the outer
            // handlers.
            if(socket == null)
            {
                socket = (SocketConnection)Connector.open(s, 3, true);
                connected = true;
            }
            // Records whether the platform returned a secure connection, whatever the URL scheme
            // was.
            secure = socket == null ? false : socket instanceof SecureConnection;
            commands.cancelCommand = CommandSet.ensureCommand(commands.cancelCommand, StringTable.get(368), 2, 0);
            // Relies on form being non-null; runMode posts 6000 first, whose case creates one.
            form.addCommand(commands.cancelCommand);
            form.setCommandListener(commands);
            commands.onConnected();
            inputstream = socket.openInputStream();
            outputstream = socket.openOutputStream();
            // Option 0 is SocketConnection.DELAY; setting it to 0 asks the socket not to delay
            // small writes.
            if(secure)
            {
                socket.setSocketOption((byte)0, 0);
            }
            // Start time for the connection-time figure taken by releaseTransfers.
            lastTime = System.currentTimeMillis();
        }
        catch (ConnectionNotFoundException connectionnotfoundexception)
        {
            throw new ProtocolException(22, StringTable.get(45));
        }
        catch (CertificateException certificateexception)
        {
            // Reasons 0, 14 and 8 share one message and reason 3 has its own; every other reason
            // uses the default. All of them become code 33.
            int j = certificateexception.getReason();
            String s1 = StringTable.get(11);
            if(j == 0 || j == 14 || j == 8)
            {
                s1 = StringTable.get(12);
            } else
            if(j == 3)
            {
                s1 = StringTable.get(10);
            }
            throw new ProtocolException(33, s1);
        }
        catch (IOException ioexception1)
        {
            throw new ProtocolException(22, StringTable.get(45));
        }
        catch (Exception exception1)
        {
            throw new ProtocolException(22, StringTable.get(45));
        }
        finally
        {
            // Closes the earlier socket only when it was replaced; close errors are ignored.
            if(socketconnection != null && socketconnection != socket)
            {
                try
                {
                    socketconnection.close();
                }
                catch (IOException ioexception5) { }
            }
            // Throwing here discards a result or exception already in flight, so an interrupt
            // during connect always surfaces as code 16.
            if(postponed)
            {
                throw new ProtocolException(16, StringTable.get(9));
            }
        }
        try
        {
            // The streams are handed to the client, which then owns them.
            if(mode_ == 0 || mode_ == 1 || mode_ == 5)
            {
                mailTransfer = new MailTransfer(settings, inputstream, outputstream, this);
            } else
            if(settings.protocolType == 0)
            {
                plainTransfer = new PlainTransfer(settings, inputstream, outputstream, this);
                binary = false;
            } else
            if(settings.protocolType == 1)
            {
                binaryTransfer = new BinaryTransfer(inputstream, outputstream, this);
                binary = true;
            }
            return;
        }
        catch (IOException ioexception2)
        {
            throw new ProtocolException(22, StringTable.get(45));
        }
    }

    /**
     * Reports whether the active client is still alive; clients are checked in the order mail,
     * plain, binary and the first non-null one decides.
     */
    public final boolean hasPending()
    {
        if(mailTransfer != null)
        {
            return mailTransfer.isAlive();
        }
        if(plainTransfer != null)
        {
            return plainTransfer.isAlive();
        }
        if(binaryTransfer != null)
        {
            return binaryTransfer.isAlive();
        } else
        {
            return false;
        }
    }

    /**
     * Samples hasPending before the clients are closed and nulled, since afterwards it could only
     * return false.
     */
    private void releaseTransfers() throws IOException
    {
        if(mailTransfer != null || plainTransfer != null || binaryTransfer != null)
        {
            connected = hasPending();
        }
        if(mailTransfer != null)
        {
            mailTransfer.close();
            mailTransfer = null;
        }
        if(plainTransfer != null)
        {
            plainTransfer.close(true);
            plainTransfer = null;
        }
        if(binaryTransfer != null)
        {
            binaryTransfer.close(true);
            binaryTransfer = null;
        }
        // Only the first release after a connect sets lastUsage; it stays set until takeElapsed
        // reads it, so later releases do not overwrite it.
        if(lastUsage == 0L && lastTime > 0L)
        {
            lastUsage = System.currentTimeMillis() - lastTime;
        }
    }

    /**
     * Whatever close does, the finally block drops the socket reference and clears connected, so
     * the next openConnection opens a fresh socket.
     */
    public final void closeSocket()
    {
        try
        {
            if(socket != null)
            {
                socket.close();
            }
        }
        catch (Exception exception) { }
        finally
        {
            socket = null;
            System.gc();
            connected = false;
        }
    }

    /**
     * Each stream is closed in its own try so a failure on one still lets the other close; both
     * fields end null either way.
     */
    private void closeStreams()
    {
        try
        {
            in.close();
        }
        catch (Exception exception) { }
        finally
        {
            in = null;
        }
        try
        {
            out.close();
        }
        catch (Exception exception1) { }
        finally
        {
            out = null;
        }
    }

    /**
     * Returns the recorded connection time and resets it to zero, so a second call without a new
     * connection returns 0.
     */
    public final long takeElapsed()
    {
        long l = lastUsage;
        if(lastUsage != 0L)
        {
            lastUsage = 0L;
        }
        return l;
    }

    /**
     * A password in aobj[1] replaces the stored one only when it is a non-empty string; otherwise
     * the stored password is kept. Incoming modes then log in, and outgoing modes start
     * MailTransfer on the socket.
     */
    private boolean applyOptions(int mode_, Object aobj[]) throws IOException, ProtocolException
    {
        if(mode_ != 0 && mode_ != 1 && mode_ != 5)
        {
            settings.incomingPassword = aobj == null || aobj.length <= 1 || aobj[1] == null || ((String)aobj[1]).length() <= 0 ? settings.incomingPassword : (String)aobj[1];
            if(settings.protocolType == 1)
            {
                binaryTransfer.login(settings);
            } else
            {
                plainTransfer.login(settings);
            }
        } else
        {
            settings.outgoingPassword = aobj == null || aobj.length <= 1 || aobj[1] == null || ((String)aobj[1]).length() <= 0 ? settings.outgoingPassword : (String)aobj[1];
            mailTransfer.start(socket);
        }
        return true;
    }

    /**
     * Lists up to min(maxMessages, server count) messages into fresh uid and hash arrays, then
     * fetches sizes for the listed entries. Returns scanned, or 0 when the server reports no
     * messages.
     */
    public final int runSync(Account account) throws ProtocolException, IOException, Exception
    {
        long l = Runtime.getRuntime().totalMemory();
        long l1 = Runtime.getRuntime().freeMemory();
        long l2 = System.currentTimeMillis();
        int i = 0;
        success2 = 0;
        filtered = 0;
        failed2 = 0;
        try
        {
            results = account.getDownloadedList();
            if(account.protocolType == 1)
            {
                imapCount = binaryTransfer.messageCount;
                if(imapCount < 1)
                {
                    return i;
                }
                // For example, a server count of 120 with maxMessages 50 allocates 50 entries.
                int max = Math.min(account.maxMessages, imapCount);
                uids = new String[max];
                hashes = new int[max];
                // The last argument is 3 when useUids is set, otherwise 1; the return value is the
                // number of entries filled.
                i = binaryTransfer.listMessages(max, results, uids, hashes, settings.useUids ? 3 : 1);
                if(i > 0)
                {
                    sizes = new int[max];
                    binaryTransfer.listSizes(i, hashes, sizes, false);
                }
                // sizes is allocated only when something was listed, so scanned becomes 0 when
                // nothing was listed.
                scanned = sizes != null ? i : 0;
                if(postponed)
                {
                    throw new ProtocolException(17, null);
                }
            } else
            {
                imapCount = plainTransfer.getMessageCount();
                if(imapCount < 1)
                {
                    return i;
                }
                int max = Math.min(account.maxMessages, imapCount);
                uids = new String[max];
                hashes = new int[max];
                i = plainTransfer.listMessages(max, results, uids, hashes, false);
                if(i > 0)
                {
                    sizes = new int[max];
                    plainTransfer.listSizes(i, hashes, sizes);
                }
                scanned = sizes != null ? i : 0;
                if(postponed)
                {
                    throw new ProtocolException(17, null);
                }
            }
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            throw new ProtocolException(40, null);
        }
        catch (Exception exception)
        {
            // Protocol errors pass through unchanged; other exceptions become code 20 carrying
            // their text, and I/O errors become code 40.
            if(exception instanceof ProtocolException)
            {
                throw exception;
            } else
            {
                exception.printStackTrace();
                throw new ProtocolException(20, exception.toString());
            }
        }
        System.gc();
        l = Runtime.getRuntime().totalMemory();
        l1 = Runtime.getRuntime().freeMemory();
        l2 = System.currentTimeMillis();
        return scanned;
    }

    /**
     * With space l, walks selected items without flag 2 and unchecks each one whose clamped size
     * no longer fits. With l = -1 and a count i, unchecks the first i items. selectedCount drops
     * by one per uncheck.
     */
    private FolderListModel pruneItems(FolderListModel folderlistmodel, long l, int i)
    {
        int j;
        if(l != -1)
        {
            for(j = 0; j < folderlistmodel.size(); j++)
            {
                MessageItem messageitem = (MessageItem)folderlistmodel.elementAt(j);
                if(((BaseItem)messageitem).selected && !messageitem.hasFlag(2))
                {
                    long l1 = clampTime(messageitem.serverSize);
                    // The remaining space must stay above zero, so an exact fit is dropped; for
                    // example, 1000 bytes with items of 600 and 400 keep the first and uncheck the
                    // second.
                    if(l - l1 > 0L)
                    {
                        l -= l1;
                    } else
                    {
                        messageitem.setChecked(false, true);
                        folderlistmodel.selectedCount--;
                    }
                }
            }

        } else
        if(i != -1)
        {
            for(j = 0; j < i; j++)
            {
                MessageItem messageitem1 = (MessageItem)folderlistmodel.elementAt(j);
                messageitem1.setChecked(false, true);
                folderlistmodel.selectedCount--;
            }

        }
        return folderlistmodel;
    }

    // Drops listed messages that exceed the space l, or those past index i when l is -1.
    private void resetSizes(long l, int i)
    {
        int j = scanned;
        if(l != -1)
        {
            free = 0;
            for(int k = 0; k < scanned; k++)
            {
                // Greedy walk: l = 1000 with sizes 400, 500, 300 keeps the first two (100 left)
                // and clears the third, so scanned goes from 3 to 2. An exact fit is also cleared
                // because the remainder must stay above zero.
                if(l - sizes[k] > 0L)
                {
                    l -= sizes[k];
                    continue;
                }
                uids[k] = "";
                hashes[k] = -1;
                sizes[k] = 0;
                j--;
            }

        } else
        if(i != -1 && scanned > i)
        {
            // Clears everything from index i on; for example, scanned 10 and i 4 clear entries
            // 4..9 and leave scanned at 4.
            for(int l1 = i; l1 < scanned; l1++)
            {
                uids[l1] = "";
                hashes[l1] = -1;
                sizes[l1] = 0;
                j--;
            }

        }
        scanned = j;
    }

    /**
     * Direct download: stores the headers of each listed entry with a hash of -1 skipped. It
     * records uid and record id pairs in results and saves the list in finally even when a message
     * fails. Returns how many were stored.
     */
    private int downloadMessages(Account account) throws IOException, ProtocolException, StorageException
    {
        success2 = 0;
        int j = store.getMailIndexById(account.mailboxId);
        FolderListModel folderlistmodel = new FolderListModel(j, store);
        try
        {
            System.gc();
            updateGauge(success2, scanned);
            evt = false;
            int k = hashes.length;
            // Stops when scanned messages are stored, the arrays run out, or paused or evt is set.
            for(int l = 0; success2 < scanned && l < k && !paused && !evt; l++)
            {
                setItemText(percent, (new StringBuffer()).append(success2).append(" / ").append(scanned).toString());
                if(hashes[l] > -1)
                {
                    Document document = new Document(account);
                    // With the last argument true, writeEntry always takes the header-only branch.
                    writeEntry(document, uids[l], hashes[l], sizes[l], true);
                    document.serverSize = sizes[l];
                    document.downloadSize = sizes[l];
                    document.save();
                    storeMessage(document, folderlistmodel);
                    // Passing false never deletes on the server; with protocolType 1 it sets
                    // server flag 1 on the message.
                    markItem(uids[l], hashes[l], false);
                    results.addElement(uids[l]);
                    results.addElement(String.valueOf(document.recordId));
                    success2++;
                    updateGauge(success2, scanned);
                }
            }

            updateGauge(success2, scanned);
            setItemText(percent, (new StringBuffer()).append(success2).append(" / ").append(scanned).toString());
            currentAlert = UiFactory.createInfoAlert(StringTable.format(27, new String[] {
                String.valueOf(success2), String.valueOf(filtered)
            }), 1500);
            screens.showAlert(currentAlert);
            currentAlert = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ProtocolException(20, exception.getMessage());
        }
        finally
        {
            account.setDownloadedList(results);
            clearBuffers();
            folderlistmodel.closeStreams();
        }
        return success2;
    }

    /**
     * Spam goes to folder baseIndex+3 when spamAction is 0, is deleted when it is 1, and is left
     * as is for other values; every spam hit counts in filtered. Other documents join the model
     * and count in failed2.
     */
    private void storeMessage(Document document, FolderListModel folderlistmodel) throws IOException, StorageException
    {
        if(document.isSpam(store.spamFilterEnabled, store.spamLevel, store.whitelist, store.blacklist))
        {
            if(store.spamAction == 0)
            {
                folderlistmodel.addToFolder(FolderListModel.baseIndex + 3, document);
            } else
            if(store.spamAction == 1)
            {
                document.delete();
            }
            filtered++;
        } else
        {
            folderlistmodel.addDocument(document);
            failed2++;
        }
    }

    /**
     * Shows the finished text and removes the stop command and listener, so later key presses on
     * this form reach no handler.
     */
    public final void hideProgress()
    {
        if(fileName != null)
        {
            setItemText(fileName, StringTable.get(306));
            form.removeCommand(controller.commands.stopCommand);
            form.setCommandListener(null);
        }
    }

    /**
     * Writes text 321 formatted with i into the status line.
     */
    private void updateCount(int i)
    {
        if(fileName != null)
        {
            fileName.setText(StringTable.format(321, new String[] {
                String.valueOf(i)
            }));
        }
    }

    /**
     * Writes only to the item currently held in percent or fileName; any other item, or null, is
     * ignored.
     */
    private void setItemText(StringItem stringitem, String s)
    {
        if(stringitem == null)
        {
            return;
        }
        if(stringitem == percent && percent != null)
        {
            percent.setText(s);
        } else
        if(stringitem == fileName && fileName != null)
        {
            fileName.setText(s);
        }
    }

    /**
     * Sets the maximum before the value so the value is never above the maximum; calls with num
     * below old or num of zero or less change nothing.
     */
    private void updateGauge(int old, int num)
    {
        if(gauge != null && num >= old && num > 0)
        {
            gauge.setMaxValue(num);
            gauge.setValue(old);
        }
    }

    /**
     * Scales to 0..1000: 250 of 1000 bytes gives 250, and 3000 of 12000 also gives 250. A part
     * above the total or a total of zero is ignored.
     */
    public final void updateProgress(long part, long total)
    {
        if(totalGauge != null && part <= total && total > 0L)
        {
            long l1 = (part * 1000L) / total;
            totalGauge.setMaxValue(1000);
            totalGauge.setValue((int)l1);
        }
    }

    /**
     * Sets the caption of totalGauge to text 226 formatted with s.
     */
    private void setLabel(String s)
    {
        if(totalGauge != null)
        {
            totalGauge.setLabel(StringTable.format(226, new String[] {
                s
            }));
        }
    }

    /**
     * Loads the first N items of folder baseIndex+1, where N is its stored slot value, and keeps
     * those whose size field equals this account's id. On an exception the items gathered so far
     * are returned.
     */
    private Vector loadItems()
    {
        Vector vector = new Vector();
        try
        {
            FolderListModel folderlistmodel = new FolderListModel(FolderListModel.baseIndex + 1, store);
            folderlistmodel.loadWindow(0, SettingsStore.getSlotValues()[FolderListModel.baseIndex + 1]);
            int i = folderlistmodel.size();
            for(int j = 0; j < i; j++)
            {
                MessageItem messageitem = (MessageItem)folderlistmodel.elementAt(j);
                if(messageitem.size == settings.accountId)
                {
                    vector.addElement(messageitem);
                }
            }

            folderlistmodel.removeAllElements();
            folderlistmodel.closeStreams();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return vector;
    }

    /**
     * Keeps selected items without flag 0x4000 whose size field equals this account's id; the
     * model's streams are closed afterwards.
     */
    private Vector filterItems(FolderListModel folderlistmodel)
    {
        Vector vector = new Vector();
        try
        {
            int i = folderlistmodel.size();
            for(int j = 0; j < i; j++)
            {
                MessageItem messageitem = (MessageItem)folderlistmodel.elementAt(j);
                if(((BaseItem)messageitem).selected && !messageitem.hasFlag(0x4000) && messageitem.size == settings.accountId)
                {
                    vector.addElement(messageitem);
                }
            }

            folderlistmodel.closeStreams();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return vector;
    }

    /**
     * Sends each item of wrapped through fetchItem with a shared baseIndex+2 model, counting
     * successes in deleted. evt stops the loop between items, and the model is closed whatever
     * happens.
     */
    private void processItems() throws ProtocolException
    {
        int i = wrapped.size();
        FolderListModel folderlistmodel = new FolderListModel(FolderListModel.baseIndex + 2, store);
        try
        {
            deleted = 0;
            for(int k = 0; k < i && !evt; k++)
            {
                setLabel(String.valueOf(deleted + 1));
                if(fetchItem(folderlistmodel, (MessageItem)wrapped.elementAt(k), k + 1, form))
                {
                    deleted++;
                }
                if(k < i)
                {
                    updateGauge(k + 1, i);
                }
                System.gc();
            }

        }
        catch (ProtocolException protocolexception)
        {
            throw protocolexception;
        }
        finally
        {
            folderlistmodel.closeStreams();
        }
    }

    /**
     * Pushes one stored item through MailTransfer and then moves its document from folder
     * baseIndex+1 to baseIndex+2. Returns true on success and false when the client reported code
     * 27. If batch is null, a baseIndex+2 model is opened for this call and closed again.
     */
    private boolean fetchItem(FolderListModel batch, MessageItem item, int i, Displayable displayable) throws ProtocolException
    {
        int k = 0;
        boolean flag = false;
        boolean flag1 = false;
        Document document = new Document(item.itemId, (int)item.size);
        try
        {
            if(mode == 1)
            {
                setLabel(String.valueOf(i));
            }
            document.setAccount(settings);
            document.load();
            // Clears flag 4 on the item when the loaded document has no attachments.
            if(document.attachmentCount == 0 && item.hasFlag(4))
            {
                item.clearFlags(4);
            }
            updateProgress(0L, document.getTotalSize());
            mailTransfer.beginMessage(document.getTotalSize());
            // Headers 4 or 5 are sent with false and header 6 with true, each only when non-empty.
            if(document.getHeader(4).length() > 0 || document.getHeader(5).length() > 0)
            {
                mailTransfer.sendRecipients(settings, document, false);
            }
            if(document.getHeader(6).length() > 0)
            {
                mailTransfer.sendRecipients(settings, document, true);
            }
            FolderListModel folderlistmodel = new FolderListModel(FolderListModel.baseIndex + 1, store);
            try
            {
                folderlistmodel.addItem(item);
            }
            finally
            {
                folderlistmodel.closeStreams();
            }
            updateProgress(document.getTotalSize(), document.getTotalSize());
            flag1 = false;
            if(batch == null)
            {
                batch = new FolderListModel(FolderListModel.baseIndex + 2, store);
                flag1 = true;
            }
            document.save();
            batch.moveItem(FolderListModel.baseIndex + 1, FolderListModel.baseIndex + 2, document);
            // Moves the document's stored size from the baseIndex+1 slot total to the baseIndex+2
            // total.
            store.setSlotLong(FolderListModel.baseIndex + 1, SettingsStore.getSlotLongs()[FolderListModel.baseIndex + 1] - document.getStoredSize());
            store.setSlotLong(FolderListModel.baseIndex + 2, SettingsStore.getSlotLongs()[FolderListModel.baseIndex + 2] + document.getStoredSize());
            if(flag1)
            {
                batch.closeStreams();
                flag1 = false;
            }
            flag = true;
        }
        catch (ProtocolException protocolexception)
        {
            // Only code 27 is treated as a failure of this one item: its text is kept in lastError
            // and shown for three seconds over displayable, then the caller continues. Any other
            // code propagates.
            k = protocolexception.code;
            if(k != 27)
            {
                throw protocolexception;
            }
            lastError = protocolexception.detail;
            Alert alert = UiFactory.createErrorAlert(protocolexception.detail, 3000);
            screens.showAlertThen(alert, displayable);
            try
            {
                Thread.sleep(3000L);
            }
            catch (Exception exception) { }
            flag = false;
        }
        catch (IOException ioexception)
        {
            // I/O errors map to 28 and storage errors to 41; anything else is wrapped.
            throw new ProtocolException(28, ioexception.getMessage());
        }
        catch (StorageException storageexception)
        {
            throw new ProtocolException(41, storageexception.getMessage());
        }
        catch (Exception exception1)
        {
            throw new ProtocolException(exception1);
        }
        finally
        {
            // flag1 is still true only if an exception struck before the model created here was
            // closed.
            if(flag1)
            {
                batch.closeStreams();
            }
        }
        return flag;
    }

    /**
     * Fills the arrays for modes 2 and 3 through collectSelection, then asks the incoming client
     * to list with that selection. BinaryTransfer is given the full server count and mode 2,
     * PlainTransfer the selection count. I/O errors become code 40.
     */
    private void fetchList(int mode_, FolderListModel batch) throws IOException, ProtocolException
    {
        if(postponed)
        {
            throw new ProtocolException(17, null);
        }
        try
        {
            scanned = collectSelection(mode_, batch);
            if(binary)
            {
                imapCount = binaryTransfer.messageCount;
                binaryTransfer.listMessages(imapCount, results, uids, hashes, 2);
                if(postponed)
                {
                    throw new ProtocolException(17, null);
                }
            } else
            {
                imapCount = plainTransfer.getMessageCount();
                plainTransfer.listMessages(scanned, results, uids, hashes, true);
                if(postponed)
                {
                    throw new ProtocolException(17, null);
                }
            }
        }
        catch (IOException ioexception)
        {
            throw new ProtocolException(40, null);
        }
    }

    /**
     * Fetches the model's selected item unless it already has flag 0x4000 or evt is set. It does a
     * full fetch when the size limit exceeds the server size, otherwise stores a placeholder.
     * Errors are remapped (24, 38, or 38 with text 67).
     */
    private void fetchSingle(FolderListModel batch) throws IOException, ProtocolException, StorageException
    {
        evt = false;
        success2 = 0;
        try
        {
            int i = batch.selectedCount;
            updateGauge(success2, i);
            if(batch != null)
            {
                MessageItem messageitem = (MessageItem)batch.elementAt(batch.getSelectedIndex());
                if(!messageitem.hasFlag(0x4000) && !evt)
                {
                    long l = settings.getSizeLimit();
                    long l1 = messageitem.serverSize;
                    if(l > messageitem.serverSize)
                    {
                        // The success alert appears only when downloadAtIndex fetched from the
                        // server, not when it wrote its own placeholder.
                        if(downloadAtIndex(batch, messageitem, true, 0))
                        {
                            currentAlert = UiFactory.createInfoAlert(StringTable.get(40), 1500);
                            screens.showAlert(currentAlert);
                        }
                    } else
                    {
                        downloadFallback(batch, messageitem, l1, true);
                        currentAlert = UiFactory.createInfoAlert(StringTable.get(40), 1500);
                        screens.showAlert(currentAlert);
                    }
                }
            }
            batch.closeStreams();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            batch.closeStreams();
            if(exception instanceof ProtocolException)
            {
                throw new ProtocolException(24, exception.getMessage());
            }
            if(exception instanceof IOException)
            {
                throw new ProtocolException(38, exception.getMessage());
            }
            if(exception instanceof StorageException)
            {
                throw new ProtocolException(38, StringTable.get(67));
            }
        }
        finally
        {
            currentAlert = null;
        }
    }

    /**
     * Walks the model in order and, for each selected item without flag 0x4000, uses entry
     * success2-1 of sizes. This works because collectSelection filled those entries in the same
     * order with the same test.
     */
    private int fetchSelected(FolderListModel batch) throws IOException, ProtocolException, StorageException
    {
        evt = false;
        success2 = 0;
        try
        {
            if(evt)
            {
                throw new ProtocolException();
            }
            // this.batch is the vector from prepareMode, not the model parameter; its size is the
            // gauge maximum and must be positive for any work.
            int i = this.batch.size();
            if(batch != null && i > 0)
            {
                int k = 0;
                long l = settings.getSizeLimit();
                while(k < batch.size() && !evt)
                {
                    MessageItem messageitem = (MessageItem)batch.elementAt(k);
                    if(((BaseItem)messageitem).selected && !messageitem.hasFlag(0x4000) && !evt)
                    {
                        success2++;
                        long l1 = sizes[success2 - 1];
                        setLabel(String.valueOf(success2));
                        updateProgress(0L, l1);
                        setItemText(null, StringTable.format(226, new String[] {
                            String.valueOf(success2)
                        }));
                        // Full fetch only when the size limit exceeds the listed size; otherwise a
                        // placeholder is stored.
                        if(l > l1)
                        {
                            downloadAtIndex(batch, messageitem, false, success2 - 1);
                        } else
                        {
                            downloadFallback(batch, messageitem, l1, false);
                        }
                    }
                    k++;
                    updateGauge(success2, i);
                }
                // Unchecks every item once the batch is done.
                batch.checkAll(false);
                batch.closeStreams();
                currentAlert = UiFactory.createInfoAlert(StringTable.format(41, new String[] {
                    String.valueOf(success2)
                }), 1500);
                screens.showAlert(currentAlert);
            }
        }
        catch (Exception exception)
        {
            batch.closeStreams();
            if(exception instanceof ProtocolException)
            {
                throw new ProtocolException(21, StringTable.get(67));
            }
            if(exception instanceof IOException)
            {
                // Protocol errors become code 21 with text 67; an I/O error lowers the count by
                // one for the item that failed and becomes code 39.
                success2--;
                throw new ProtocolException(39, exception.getMessage());
            }
        }
        finally
        {
            currentAlert = null;
        }
        return success2;
    }

    /**
     * Fetches each live listed entry in full, or headers plus a placeholder body (text 296) when
     * it is over the size limit. It stores the message, records its pair in results and clears the
     * entry. The finally block always reports the count and saves the list.
     */
    private int fetchAll() throws ProtocolException, IOException, StorageException
    {
        int j = 0;
        int k = 0;
        int l = 0;
        filtered = 0;
        failed2 = 0;
        int i1 = store.getMailIndexById(settings.mailboxId);
        FolderListModel folderlistmodel = new FolderListModel(i1, store);
        try
        {
            System.gc();
            int j1 = hashes.length;
            // i counts processed entries and j walks the arrays. For example, with scanned 3 and
            // hashes 5, -1, 7, 9, indexes 0, 2 and 3 are fetched and index 1 is skipped.
            for(int i = 0; i < scanned && j < j1 && !evt; j++)
            {
                if(hashes[j] > -1)
                {
                    i++;
                    setLabel(String.valueOf(i));
                    updateProgress(0L, sizes[j]);
                    updateGauge(i, scanned);
                    Document document = new Document(settings);
                    boolean flag = writeEntry(document, uids[j], hashes[j], sizes[j], false);
                    // writeEntry returned true, so only headers arrived; a single UTF-8 text part
                    // with the placeholder is added so the document has a body.
                    if(flag)
                    {
                        l++;
                        byte abyte0[] = StringTable.get(296).getBytes("UTF-8");
                        document.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
                        document.setHeader(13, "8bit");
                        document.addPart("0", "text/plain", "UTF-8", "", "8bit", "", 0L, abyte0.length);
                        document.writeContent(abyte0, 0, abyte0.length, 0);
                    } else
                    {
                        k++;
                    }
                    document.complete();
                    document.save();
                    updateProgress(sizes[j], sizes[j]);
                    storeMessage(document, folderlistmodel);
                    // Only fully fetched messages can be deleted on the server; header-only ones
                    // are kept there.
                    markItem(uids[j], hashes[j], !flag);
                    results.addElement(uids[j]);
                    results.addElement(String.valueOf(document.recordId));
                    // Clearing the entry stops a later pass over the same arrays from fetching it
                    // again.
                    uids[j] = "";
                    hashes[j] = -1;
                    sizes[j] = 0;
                }
            }

        }
        catch (ProtocolException protocolexception)
        {
            protocolexception.printStackTrace();
            if(protocolexception.code == 21)
            {
                throw new ProtocolException(21, StringTable.get(35));
            } else
            {
                throw new ProtocolException(20, StringTable.get(8));
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ProtocolException(20, StringTable.get(8));
        }
        finally
        {
            // Runs even after an exception, so the alert shows what was stored before the failure
            // and the downloaded list is saved.
            fetched = k + l;
            currentAlert = UiFactory.createInfoAlert(StringTable.format(27, new String[] {
                String.valueOf(fetched), String.valueOf(filtered)
            }), 1500);
            screens.showAlert(currentAlert);
            currentAlert = null;
            settings.setDownloadedList(results);
            clearBuffers();
        }
        return fetched;
    }

    // Returns true when only the headers were fetched because the message exceeds the size limit.
    private boolean writeEntry(Document document, String s, int i, int j, boolean flag) throws ProtocolException, IOException, StorageException
    {
        boolean flag1 = false;
        int k = i;
        long l = settings.getSizeLimit();
        // A hash of -1 skips the server entirely and returns false with the document untouched.
        if(k != -1)
        {
            document.clear();
            if(binary)
            {
                // A full fetch needs the size limit above the listed size and flag false;
                // otherwise only headers are retrieved and the result is true.
                if(l > j && !flag)
                {
                    binaryTransfer.fetch(document, String.valueOf(s), j, true, true);
                } else
                {
                    flag1 = true;
                    binaryTransfer.fetchHeaders(document, String.valueOf(s), j, true);
                }
            } else
            if(l > j && !flag)
            {
                plainTransfer.retrieve(document, k, j);
            } else
            {
                flag1 = true;
                plainTransfer.retrieveHeaders(document, k);
            }
        }
        return flag1;
    }

    /**
     * Deletes the message on the server only when deleteOnServer is set and flag is true: by uid
     * or by index for protocolType 1, by index otherwise. Without deletion, protocolType 1 sets
     * server flag 1 instead.
     */
    private void markItem(String s, int i, boolean flag) throws IOException, ProtocolException
    {
        if(settings.deleteOnServer && flag)
        {
            if(settings.protocolType == 1)
            {
                if(settings.useUids)
                {
                    binaryTransfer.deleteByUid(s);
                } else
                {
                    binaryTransfer.delete(i);
                }
            } else
            {
                plainTransfer.delete(i);
            }
        } else
        if(settings.protocolType == 1)
        {
            binaryTransfer.setFlag(i, (byte)1);
        }
    }

    // The vector holds key/value pairs; returns the key whose value equals s.
    private static String findValueByKey(Vector vector, String s)
    {
        int j = -1;
        // Checks only odd positions. For example, u1, 17, u2, 18 searched for 18 matches at index
        // 3 and returns u2, the element before it.
        for(int i = 1; i < vector.size() && j == -1; i += 2)
        {
            if(((String)vector.elementAt(i)).compareTo(s) == 0)
            {
                j = i - 1;
            }
        }

        if(j > -1)
        {
            return vector.elementAt(j).toString();
        } else
        {
            return null;
        }
    }

    /**
     * Checks only even positions and returns the matching index. For example, u1, 17, u2, 18
     * searched for u2 returns 2; a vector with fewer than two elements always gives -1.
     */
    public static int indexOfKey(Vector vector, String s)
    {
        if(vector != null && vector.size() >= 2)
        {
            int j = -1;
            int i = 0;
            while(i < vector.size() && j == -1) 
            {
                if(((String)vector.elementAt(i)).compareTo(s) == 0)
                {
                    j = i;
                }
                i += 2;
            }
            if(j > -1)
            {
                return j;
            } else
            {
                return -1;
            }
        } else
        {
            return -1;
        }
    }

    /**
     * Drops the listing arrays and results after a download; the next run must list again before
     * anything reads them.
     */
    private void clearBuffers()
    {
        results = null;
        uids = null;
        hashes = null;
        sizes = null;
        System.gc();
    }

    /**
     * A size above the account limit counts as the header-retrieval size, since such messages are
     * fetched as headers only.
     */
    private long clampTime(long l)
    {
        if(l > settings.getSizeLimit())
        {
            l = SettingsStore.getRetrievingHeaderSize();
        }
        return l;
    }

    /**
     * Refetches one selected item at listing index i over its stored document. It replaces the
     * stored size in the folder total, deletes the message on the server when allowed and updates
     * the item flags. If the entry has no server hash, it stores placeholder text 320 instead and
     * returns false.
     */
    private boolean downloadAtIndex(FolderListModel batch, MessageItem item, boolean flag, int i) throws IOException, ProtocolException, StorageException
    {
        boolean flag1 = true;
        int j = item.itemId;
        j = hashes[i];
        if(j != -1)
        {
            Document document = null;
            long l = 0L;
            document = new Document(item.itemId, settings);
            document.load();
            long l1 = document.getStoredSize();
            writeEntry(document, uids[i], hashes[i], sizes[i], false);
            document.complete();
            document.save();
            // Subtracting the old stored size and adding the new one keeps the folder total right;
            // an old 2000 and a new 15000 give a net of +13000.
            store.addSlotLong(batch.folderIndex, -l1);
            store.addSlotLong(batch.folderIndex, document.getStoredSize());
            markItem(uids[i], hashes[i], true);
            updateProgress(sizes[i], sizes[i]);
            item.clearFlags(0x2000);
            item.addFlags(2);
            item.addFlags(1);
            item.addFlags(0x4000);
            if(document.attachmentCount > 0)
            {
                item.addFlags(4);
            }
            item.modified = document.getStoredSize();
            batch.addItem(item);
            if(flag)
            {
                item.removeCommands();
                item.addCommands();
            }
        } else
        {
            // No hash for this entry: the placeholder body is written, and an error alert is shown
            // only for the single-item path (flag true).
            flag1 = false;
            updateProgress(sizes[i], sizes[i]);
            updateCount(1);
            Document document1 = new Document(item.itemId, (int)item.size);
            document1.load();
            byte abyte0[] = StringTable.get(320).getBytes("UTF-8");
            document1.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
            document1.setHeader(13, "8bit");
            document1.addPart("0", "text/plain", "UTF-8", "", "8bit", "", 0L, abyte0.length);
            document1.writeContent(abyte0, 0, abyte0.length, 0);
            document1.complete();
            document1.save();
            item.clearFlags(0x2000);
            item.addFlags(1);
            item.addFlags(2);
            batch.addItem(item);
            item.removeCommands();
            item.addCommands();
            if(flag)
            {
                currentAlert = UiFactory.createErrorAlert(StringTable.get(43), 3000);
                screens.showAlert(currentAlert);
                currentAlert = null;
            }
        }
        return flag1;
    }

    /**
     * Stores placeholder text 296 as the item's body and marks it with flags 1 and 0x4000.
     * Exceptions are caught and dropped, so the caller goes on to its next item.
     */
    private void downloadFallback(FolderListModel batch, MessageItem item, long l, boolean flag)
    {
        updateProgress(l, l);
        try
        {
            Document document = new Document(item.itemId, (int)item.size);
            document.load();
            byte abyte0[] = StringTable.get(296).getBytes("UTF-8");
            document.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
            document.setHeader(13, "8bit");
            document.addPart("0", "text/plain", "UTF-8", "", "8bit", "", 0L, abyte0.length);
            document.writeContent(abyte0, 0, abyte0.length, 0);
            document.complete();
            document.save();
            item.clearFlags(0x2000);
            item.addFlags(1);
            item.addFlags(0x4000);
            batch.addItem(item);
            if(flag)
            {
                item.removeCommands();
                item.addCommands();
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Builds the uid, hash and size arrays from the stored pairs for mode 2 (the selected item) or
     * mode 3 (all selected items without flag 0x4000). Mode 2 stores the item only when its uid is
     * known; mode 3 gives every such item the next index, with an empty uid when none is stored.
     * The count is returned. Hashes start at -1.
     */
    private int collectSelection(int mode_, FolderListModel batch)
    {
        // Reloads the downloaded list from the account, because findValueByKey below and
        // fetchList's listing both read results.
        results = settings.getDownloadedList();
        int i = 0;
        if(mode_ == 2)
        {
            MessageItem messageitem = (MessageItem)batch.elementAt(batch.getSelectedIndex());
            uids = new String[1];
            hashes = new int[1];
            sizes = new int[1];
            uids[0] = findValueByKey(results, String.valueOf(messageitem.itemId));
            hashes[0] = -1;
            // In mode 2 the count stays 0 when the item has no stored uid, leaving a null uid and
            // hash -1 at index 0, so the item gets a placeholder.
            if(uids[0] != null)
            {
                sizes[0] = (int)messageitem.serverSize;
                i = 1;
            }
        } else
        if(mode_ == 3)
        {
            int l1 = batch.selectedCount;
            uids = new String[l1];
            hashes = new int[l1];
            sizes = new int[l1];
            int l = batch.size();
            for(int j = 0; j < l; j++)
            {
                Object obj = batch.elementAt(j);
                if(obj instanceof MessageItem)
                {
                    MessageItem messageitem1 = (MessageItem)obj;
                    if(((BaseItem)messageitem1).selected && !messageitem1.hasFlag(0x4000))
                    {
                        uids[i] = findValueByKey(results, String.valueOf(messageitem1.itemId));
                        if(uids[i] == null)
                        {
                            uids[i] = "";
                        }
                        sizes[i] = (int)messageitem1.serverSize;
                        hashes[i] = -1;
                        i++;
                    }
                }
            }

        }
        return i;
    }
	
}
