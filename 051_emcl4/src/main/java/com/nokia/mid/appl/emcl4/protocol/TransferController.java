/*
 * Runs one mail transfer for an account, from precondition checks through connection, login, the
 * per-operation work and teardown. execute validates the request, opens a plain or SSL socket and
 * logs in: an SmtpSession for operations 0, 1 and 5, otherwise a Pop3Protocol or ImapProtocol
 * session chosen by the account's protocol. processCommand then runs the operation and ends with
 * finish, which closes the sessions and streams and records the connected time in the store.
 * Server listings live in the parallel arrays entryIds, entryNumbers and entrySizes, with
 * selectedCount and pendingBytes. loadEntries or collectIdsForBatch fills them, checkMemory and
 * checkStorage trim them, and the fetch loops consume and clear them. Progress appears on forms
 * and gauges built by showDialog, and requestStop and requestCancel set flags that the loops and
 * execute poll.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.RecordItem;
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
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

public final class TransferController
{
    /**
     * Part of the sendQueued loop condition alongside stopRequested; this class only ever sets it
     * to false, in the constructor.
     */
    public boolean cancelled;
    public MailAccount settings;
    private SettingsStore store;
    private AppController midlet;
    private AlertController displayManager;
    private CommandHandler commands;
    /**
     * Set by showDialog for states 6010 and 6011 when the first parameter is an Exception, so the
     * error stays readable after the alert is shown.
     */
    public Exception lastError;
    private Alert alert;
    private Form form;
    private Gauge progressGauge;
    private StringItem statusItem;
    private Gauge stepGauge;
    private StringItem detailItem;
    /**
     * At most one session kind is created per connect: receiver for operations 0, 1 and 5,
     * sequentialSender when the account protocol is 0, streamingSender when it is 1.
     */
    private Pop3Protocol sequentialSender;
    public ImapProtocol streamingSender;
    private SmtpSession receiver;
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * True after a socket opens and false after a failed reopen or disconnect; releaseSenders
     * overwrites it with the session's liveness answer just before closing it.
     */
    public boolean connected;
    /**
     * Parallel arrays indexed together. A number of -1 marks an entry dropped or not yet numbered by
     * the server.
     */
    private String[] entryIds;
    private int[] entrySizes;
    private int[] entryNumbers;
    /**
     * Message count the server reported in the last listing; the arrays are sized to at most the
     * account's maxMessages, not to this count.
     */
    private int entryCount;
    /**
     * Number of entries still kept in the parallel arrays; the fetch loops stop once they have
     * processed this many entries whose number is above -1.
     */
    private int selectedCount;
    private int processedCount;
    /**
     * Flat vector of string pairs, server id then local record id, which lookupValue, indexOfKey
     * and the fetch loops rely on; it is loaded from and saved back to the account's properties.
     */
    public Vector results;
    /**
     * Sum of entrySizes in bytes, compared by checkMemory with free storage minus the cache
     * reserve.
     */
    private int pendingBytes;
    public Vector items;
    private Vector filteredItems;
    /**
     * True when the ImapProtocol session is active; sendBatch and sendEntry use it to pick IMAP or
     * POP calls.
     */
    private boolean streaming;
    public boolean secure;
    /**
     * Time the socket streams became ready; releaseSenders turns it into elapsedTime once, and
     * takeElapsedTime hands that on and resets it.
     */
    private long connectTime;
    private long elapsedTime;
    public boolean finished;
    public boolean succeeded;
    public int doneCount;
    private int failedCount;
    public int sentCount;
    public int successCount;
    private String lastMessage;
    /**
     * Operation code of the current execute call, -1 before any call; codes 0, 1 and 5 use the
     * send server and the others use the receive server.
     */
    public int operation;
    /**
     * stopRequested ends item loops before the next item, while cancelRequested makes execute
     * throw code 16 and the checkpoints throw code 17; execute clears both at its start.
     */
    public boolean stopRequested;
    public boolean cancelRequested;
    public boolean credentialsEntered;

    /**
     * Takes the store, screen manager, command handler and current account from the midlet once,
     * so settings stays the account that was current at construction.
     */
    public TransferController(AppController midlet)
    {
        cancelled = false;
        entryIds = null;
        entrySizes = null;
        entryNumbers = null;
        entryCount = 0;
        selectedCount = 0;
        processedCount = 0;
        results = null;
        pendingBytes = 0;
        items = null;
        filteredItems = null;
        streaming = false;
        secure = false;
        connectTime = 0L;
        elapsedTime = 0L;
        doneCount = 0;
        failedCount = 0;
        sentCount = 0;
        successCount = 0;
        operation = -1;
        stopRequested = false;
        cancelRequested = false;
        this.midlet = midlet;
        store = midlet.store;
        displayManager = midlet.screenManager;
        commands = midlet.commands;
        settings = midlet.currentItem;
        finished = false;
    }

    public final void requestStop()
    {
        stopRequested = true;
    }

    public final void requestCancel()
    {
        cancelRequested = true;
    }

    /**
     * Builds and shows the screen or alert for a state code and always returns false. Cases that
     * create gauges or status items store them in fields so the progress helpers can update them
     * later. Unknown codes do nothing.
     */
    public final boolean showDialog(int state, Object[] params)
    {
        switch(state)
        {
        // Password prompt with OK and back commands; execute's validation skips the
        // missing-password check while the midlet is in this state.
        case 1300: 
            commands.yesCommand = CommandHandler.makeCommand(commands.yesCommand, Messages.get(374), Command.OK, 0);
            commands.cancelCommand = CommandHandler.makeCommand(commands.cancelCommand, Messages.get(370), Command.BACK, 0);
            TextBox textBox = AppUtils.createTextBox(Messages.get(345), "", 100, TextField.PASSWORD);
            textBox.addCommand(commands.yesCommand);
            textBox.addCommand(commands.cancelCommand);
            textBox.setCommandListener(commands);
            displayManager.showScreen(textBox);
            return false;

        case 6000: 
            form = new Form("\n");
            int entryIcon = 224;
            // Local flag, shadowing the field, that is true for the send operations 0, 1 and 5; it
            // picks the secure setting and the server address shown in the connecting label.
            boolean connected = operation == 0 || operation == 1 || operation == 5;
            if(connected && settings.sendSecure || !connected && settings.receiveSsl)
                entryIcon = 225;
            // Resolves to sendAddress for operations 0, 1 and 5 and to receiveAddress for every
            // other operation.
            String connectAddress = !connected && operation != 5 ? settings.receiveAddress : settings.sendAddress;
            stepGauge = new Gauge(Messages.get(entryIcon, new String[] {
                connectAddress
            }), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            form.append(stepGauge);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6001: 
            commands.helpCommand = CommandHandler.makeCommand(commands.helpCommand, Messages.get(371), Command.BACK, 0);
            form = new Form("\n");
            stepGauge = new Gauge(Messages.get(235), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            form.append(stepGauge);
            form.addCommand(commands.helpCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6002: 
            commands.saveCommand = CommandHandler.makeCommand(commands.saveCommand, Messages.get(173), Command.BACK, 0);
            form = new Form("\n");
            // The overall gauge runs from 0 to the number of outgoing items gathered by
            // validateOperation, so items must be filled before this state is shown.
            int totalTasks = items.size();
            progressGauge = new Gauge(Messages.get(240, new String[] {
                String.valueOf(totalTasks), settings.displayName
            }), false, totalTasks, 0);
            form.append(progressGauge);
            stepGauge = new Gauge(Messages.get(229, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(stepGauge);
            detailItem = AppUtils.createStringItem(null, "");
            form.append(detailItem);
            form.addCommand(commands.saveCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6003: 
            form = new Form("\n");
            stepGauge = new Gauge(Messages.get(241, new String[] {
                String.valueOf(settings.displayName)
            }), false, 1, 0);
            form.append(stepGauge);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6004: 
            commands.saveCommand = CommandHandler.makeCommand(commands.saveCommand, Messages.get(173), Command.BACK, 0);
            form = new Form("\n");
            progressGauge = new Gauge(Messages.get(227, new String[] {
                settings.displayName
            }), false, 1, 0);
            statusItem = AppUtils.createStringItem(null, "");
            statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            detailItem = AppUtils.createStringItem(null, "");
            form.append(progressGauge);
            form.append(statusItem);
            form.append(detailItem);
            form.addCommand(commands.saveCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6005: 
            commands.saveCommand = CommandHandler.makeCommand(commands.saveCommand, Messages.get(173), Command.BACK, 0);
            form = new Form("\n");
            // The overall gauge is capped at the account limit: 12 selected entries with
            // maxMessages 10 give a gauge of 0 to 10.
            int max = Math.min(selectedCount, settings.maxMessages);
            progressGauge = new Gauge(Messages.get(231, new String[] {
                String.valueOf(max), settings.displayName
            }), false, max, 0);
            form.append(progressGauge);
            stepGauge = new Gauge(Messages.get(229, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(stepGauge);
            detailItem = AppUtils.createStringItem(null, "");
            form.append(detailItem);
            form.addCommand(commands.saveCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6006: 
            commands.helpCommand = CommandHandler.makeCommand(commands.helpCommand, Messages.get(371), Command.BACK, 0);
            form = new Form("\n");
            stepGauge = new Gauge(Messages.get(238, new String[] {
                settings.displayName
            }), false, 1, 0);
            form.append(stepGauge);
            form.addCommand(commands.helpCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;

        case 6007: 
        case 6008: 
        case 6009: 
            commands.yesCommand = CommandHandler.makeCommand(commands.yesCommand, Messages.get(374), Command.OK, 0);
            commands.confirmCommand = CommandHandler.makeCommand(commands.confirmCommand, Messages.get(156), Command.OK, 0);
            // The message text depends only on whether the operation is 4 or 6; the three state
            // codes otherwise share one alert.
            alert = AppUtils.createAlert(Messages.get(operation != 4 && operation != 6 ? 70 : 9), commands, commands.yesCommand, commands.confirmCommand);
            alert.setCommandListener(commands);
            displayManager.showScreen(alert);
            alert = null;
            return false;

        case 6010: 
        case 6011: 
            // Only a first parameter that is an Exception replaces lastError; null or other
            // parameters leave the previous error in place.
            if(params != null && (params[0] instanceof Exception))
                lastError = (Exception)params[0];
            commands.yesCommand = CommandHandler.makeCommand(commands.yesCommand, Messages.get(374), Command.OK, 0);
            commands.confirmCommand = CommandHandler.makeCommand(commands.confirmCommand, Messages.get(156), Command.OK, 0);
            alert = AppUtils.createAlert(Messages.get(74), commands, commands.yesCommand, commands.confirmCommand);
            alert.setCommandListener(commands);
            displayManager.showScreen(alert);
            alert = null;
            return false;

        case 6012: 
        case 6014: 
            // params[0] must be a String count, as checkMemory passes after trimming; a null array
            // or another type throws here.
            String total = (String)params[0];
            commands.yesCommand = CommandHandler.makeCommand(commands.yesCommand, Messages.get(374), Command.OK, 0);
            commands.helpCommand = CommandHandler.makeCommand(commands.helpCommand, Messages.get(371), Command.BACK, 0);
            alert = AppUtils.createAlert(Messages.get(53, new String[] {
                total
            }), commands, commands.yesCommand, commands.helpCommand);
            alert.setCommandListener(commands);
            displayManager.showScreen(alert);
            alert = null;
            return false;

        case 6013: 
        case 6015: 
            // Expects two strings, which checkStorage supplies as the current total and the
            // selected count after trimming.
            String limit = (String)params[0];
            String excess = (String)params[1];
            commands.yesCommand = CommandHandler.makeCommand(commands.yesCommand, Messages.get(374), Command.OK, 0);
            commands.helpCommand = CommandHandler.makeCommand(commands.helpCommand, Messages.get(371), Command.BACK, 0);
            alert = AppUtils.createAlert(Messages.get(52, new String[] {
                limit, excess
            }), commands, commands.yesCommand, commands.helpCommand);
            alert.setCommandListener(commands);
            displayManager.showScreen(alert);
            alert = null;
            return false;

        case 6016: 
            commands.saveCommand = CommandHandler.makeCommand(commands.saveCommand, Messages.get(173), Command.BACK, 0);
            form = new Form("\n");
            // Gauge size comes from filteredItems, which validateOperation fills only for
            // operation 3.
            int pending = filteredItems.size();
            progressGauge = new Gauge(Messages.get(239, new String[] {
                String.valueOf(pending), settings.displayName
            }), false, pending, 0);
            form.append(progressGauge);
            stepGauge = new Gauge(Messages.get(229, new String[] {
                String.valueOf(1)
            }), false, 1, 0);
            form.append(stepGauge);
            detailItem = AppUtils.createStringItem(null, "");
            form.append(detailItem);
            form.addCommand(commands.saveCommand);
            form.setCommandListener(commands);
            displayManager.showScreen(form);
            return false;
        }
        return false;
    }

    /**
     * Runs validation, the connecting screen, the socket opening and the login in that order,
     * translating failures into ProtocolException codes. Returns succeeded or finished; the
     * operation itself is run later by processCommand.
     */
    public final boolean execute(int eventType, Object[] params)
        throws StorageException, ProtocolException
    {
        cancelRequested = false;
        stopRequested = false;
        boolean connectivityIssue = false;
        try
        {
            operation = eventType;
            validateOperation(eventType);
            midlet.dispatch(6000, null);
            connect(eventType);
            // From here until login finishes, failures count as connectivity problems: an
            // IOException becomes code 4 instead of 38, and a ProtocolException is recoded to 4
            // with finished set.
            connectivityIssue = true;
            updateSettings(eventType, params);
            connectivityIssue = false;
            return succeeded || finished;
        }
        catch(IOException e)
        {
            if(connectivityIssue)
                throw new ProtocolException(4, e.getMessage());
            throw new ProtocolException(38, e.getMessage());
        }
        catch(ProtocolException e)
        {
            e.printStackTrace();
            if(connectivityIssue)
            {
                finished = true;
                e.code = 4;
            }
            throw e;
        }
        finally
        {
            // A cancel request seen at exit replaces any return value or exception with code 16,
            // because an exception thrown in finally discards the pending outcome.
            if(cancelRequested)
                throw new ProtocolException(16, Messages.get(10));
        }
    }

    /**
     * params[0] is an Integer code that selects the reaction when pendingBytes exceeds free
     * storage minus the cache reserve. Code 13 trims the arrays, code 15 deselects folder items,
     * code 14 fails at once, and any other code just returns false. Returns true when everything
     * fits.
     */
    public final boolean checkMemory(Object params[])
        throws ProtocolException
    {
        int code = ((Integer)params[0]).intValue();
        long limit = AppUtils.getAvailableStorageSize() - SettingsStore.getMaxCacheBytes();
        boolean fits = true;
        if(pendingBytes > limit)
        {
            if(code == 13)
            {
                // Example: limit 50000 with entry sizes 20000, 25000 and 10000 keeps the first two
                // (5000 left) and drops the third, so selectedCount goes from 3 to 2 before the
                // alert.
                trimEntries(limit, -1);
                System.gc();
                if(selectedCount == 0)
                    throw new ProtocolException(34, Messages.get(79));
                midlet.dispatch(6012, new Object[] {
                    String.valueOf(selectedCount)
                });
            } else
            if(code == 15)
            {
                // The folder to prune is optional; without params[1], code 15 only reports that
                // the data does not fit.
                if(params.length > 1)
                {
                    FolderList folder = pruneByQuota((FolderList)params[1], limit, -1);
                    if(folder.selectedCount == 0)
                        throw new ProtocolException(34, Messages.get(79));
                    midlet.dispatch(6014, new Object[] {
                        String.valueOf(folder.selectedCount)
                    });
                }
            } else
            if(code == 14)
                throw new ProtocolException(34, Messages.get(79));
            fits = false;
        }
        return fits;
    }

    /**
     * For codes 13 and 4, checks whether the selected entries would push the stored message total
     * past the global maximum. Returns false after trimming to the free slots and raising alert
     * 6013.
     */
    public final boolean checkStorage(Object params[])
    {
        int code = ((Integer)params[0]).intValue();
        int maxTotal = SettingsStore.getMaxMessages();
        int currentTotal = SettingsStore.getTotalSlotCount();
        if((code == 13 || code == 4) && currentTotal + selectedCount > maxTotal)
        {
            // Example: maximum 100, 95 stored, 8 selected keeps the first 5 entries. The alert
            // receives "95" and "5", since trimming has already updated selectedCount. Math.max
            // keeps the count at 0 when more than the maximum are already stored.
            trimEntries(-1L, Math.max(0, maxTotal - currentTotal));
            midlet.dispatch(6013, new Object[] {
                String.valueOf(currentTotal), String.valueOf(selectedCount)
            });
            return false;
        }
        return true;
    }

    /**
     * Runs the operation recorded by execute and returns a count of the items handled: 0 for
     * operations 0, 1, 2 and unknown codes, the fetched count for 3, 4 and 6. finish runs only on
     * normal completion; an exception leaves sessions and streams open.
     */
    public final int processCommand(int opcode, Object[] context)
        throws StorageException, ProtocolException, IOException
    {
        // Local count that shadows the field of the same name; storeEntry's spam tally in the
        // field is not what this method returns.
        int sentCount = 0;
        if(cancelRequested)
            throw new ProtocolException(17, Messages.get(70));
        switch(opcode)
        {
        case 0: 
            successCount = 0;
            midlet.dispatch(6003, null);
            // Sends the single record in context[0] with no shared sent folder, so sendItem opens
            // and closes its own; a false result means the server rejected it with code 27.
            boolean rangeOk = sendItem(null, (RecordItem)context[0], 1, form);
            if(rangeOk)
            {
                alert = AppUtils.createTimedConfirmationAlert(stopRequested ? Messages.get(74) : Messages.get(75), stopRequested ? 3000 : 1500);
                displayManager.enqueueAlert(alert);
                alert = null;
            } else
            {
                throw new ProtocolException(29, lastMessage);
            }
            break;

        case 1: 
        case 5: 
            midlet.dispatch(6002, null);
            loadEntriesForRetrieve();
            int totalProcessed = items.size();
            // Partial success shows a longer info alert; the gauge is forced to full only when
            // every item went out.
            if(successCount != items.size())
                alert = AppUtils.createTimedInfoAlert(Messages.get(76, new String[] {
                    String.valueOf(successCount), String.valueOf(items.size())
                }), 3000);
            else
            {
                alert = AppUtils.createTimedConfirmationAlert(Messages.get(77, new String[] {
                    String.valueOf(successCount)
                }), 1500);
                updateGauge(totalProcessed, totalProcessed);
            }
            displayManager.enqueueAlert(alert);
            alert = null;
            break;

        case 2: 
            if(cancelRequested)
                throw new ProtocolException(17, null);
            // Resolves server message numbers for the focused item before moveSelected fetches it;
            // context[1] must be the folder the user is viewing.
            sendBatch(opcode, (FolderList)context[1]);
            midlet.dispatch(6006, null);
            moveSelected((FolderList)context[1]);
            midlet.navigateHome(1);
            break;

        case 3: 
            if(cancelRequested)
                throw new ProtocolException(17, null);
            sendBatch(opcode, (FolderList)context[1]);
            midlet.dispatch(6016, null);
            // sendBatch must run first so the arrays line up with the visible, unfetched items
            // that sendSelected walks.
            sentCount = sendSelected((FolderList)context[1]);
            midlet.navigateHome(sentCount);
            break;

        case 4://fall through 
        case 6: 
            // Accounts with sync enabled always take header-only fetches into the account folder;
            // the other path fetches full bodies where the account estimate allows.
            if(settings.syncEnabled)
            {
                midlet.dispatch(6004, null);
                sentCount = sendQueued(settings);
            } else
            {
                midlet.dispatch(6005, null);
                sentCount = sendQueuedItems();
            }
            break;

        default:
            break;
        }
        finish();
        return sentCount;
    }

    /**
     * releaseSenders must run before takeElapsedTime, since it is what computes elapsedTime from
     * connectTime; the result is then added to the store.
     */
    public final void finish()
        throws IOException
    {
        releaseSenders();
        closeIo();
        store.addBytes(takeElapsedTime());
    }

    /**
     * Loads the item lists that later screens size their gauges from, checks storage through
     * AppUtils.checkSpace, and demands a stored password before connecting. Empty lists throw code
     * 25 for operations 1 and 5 and code 26 for operation 3.
     */
    private void validateOperation(int operation)
        throws ProtocolException
    {
        int context = midlet.currentState;
        boolean checkLayout = true;
        if(operation == 5 || operation == 1)
        {
            items = collectMatching();
            if(items.size() == 0)
                throw new ProtocolException(25, Messages.get(51));
        } else
        if(operation == 3)
        {
            filteredItems = collectVisible(midlet.folder);
            if(filteredItems.size() == 0)
                throw new ProtocolException(26, Messages.get(40));
        }
        // Operations 2 and 3 pass false as checkSpace's layout argument; every other operation
        // passes true.
        if(operation == 3 || operation == 2)
            checkLayout = false;
        AppUtils.checkSpace(store, operation, checkLayout, true, false, false);
        // The missing-password checks apply only when the password prompt state is not active.
        // Receive operations need a receive secret; send operations need a send secret only when
        // an auth name is set and the auth type is not 0.
        if(context != 1300)
            if((operation == 6 || operation == 3 || operation == 2 || operation == 4) && settings.receiveAuthSecret.length() == 0)
                throw new ProtocolException(30, "");
            else
            if((operation == 1 || operation == 0 || operation == 5) && settings.sendAuthName.length() > 0 && settings.sendAuthSecret.length() == 0 && settings.sendAuthType != 0)
                throw new ProtocolException(30, "");
    }

    /**
     * Builds the address from the operation's host and port and opens the socket, retrying once
     * after a pause when an old socket is still held. It adds a help command to form, so a form
     * must already exist, then opens the streams and creates the matching protocol session. Every
     * connection failure becomes code 22, and certificate failures become code 33.
     */
    private void connect(int operation)
        throws ProtocolException, CertificateException, ConnectionNotFoundException, IllegalArgumentException
    {
        connectTime = 0L;
        SocketConnection previous = null;
        InputStream inStream;
        OutputStream outStream;
        boolean sender = operation == 0 || operation == 1 || operation == 5;
        try
        {
            String protocol = "socket://";
            int port;
            String host;
            if(sender)
            {
                // SSL is used only when both the account setting and the global SettingsStore
                // switch allow it; otherwise the plain socket scheme stays.
                if(settings.sendSecure && SettingsStore.isSslAllowed())
                    protocol = "ssl://";
                host = settings.sendAddress;
                port = settings.sendPort;
            } else
            {
                if(settings.receiveSsl && SettingsStore.isSslAllowed())
                    protocol = "ssl://";
                host = settings.receiveAddress;
                port = settings.receivePort;
            }
            String address = new StringBuffer().append(protocol).append(host).append(":").append(port).toString();
            previous = socket;
            boolean reopened = false;
            // With a connection still open, a failed reopen drops it and waits before trying once more
            if(socket != null)
            {
                try
                {
                    socket = (SocketConnection)Connector.open(address, Connector.READ_WRITE, true);
                    connected = true;
                    reopened = true;
                }
                catch(IOException socketE)
                {
                    // After a failed reopen the socket is closed and nulled, so the open below
                    // runs as a fresh second attempt after 2.5 seconds.
                    socket.close();
                    socket = null;
                    connected = false;
                    Thread.sleep(2500L);
                }
                catch(Exception e)
                {
                    // Certificate errors are passed straight on so the outer handler can map them
                    // to code 33 instead of retrying.
                    if(e instanceof CertificateException)
                        throw (CertificateException)e;
                    Thread.yield();
                    socket.close();
                    socket = null;
                    connected = false;
                    Thread.sleep(2500L);
                }
            }
            if(!reopened)
            {
                socket = (SocketConnection)Connector.open(address, Connector.READ_WRITE, true);
                connected = true;
            }
            // The secure flag follows the connection type actually opened, not the account
            // setting.
            secure = socket != null && (socket instanceof SecureConnection);
            commands.helpCommand = CommandHandler.makeCommand(commands.helpCommand, Messages.get(371), Command.BACK, 0);
            form.addCommand(commands.helpCommand);
            form.setCommandListener(commands);
            commands.clearPending();
            inStream = socket.openInputStream();
            outStream = socket.openOutputStream();
            if(secure)
                socket.setSocketOption((byte)0, 0);
            connectTime = System.currentTimeMillis();
        }
        catch(ConnectionNotFoundException e)
        {
            throw new ProtocolException(22, Messages.get(48));
        }
        catch(CertificateException ce)
        {
            // The certificate failure reason selects one of three message texts, and all of them
            // are raised as code 33.
            byte code = ce.getReason();
            String info = Messages.get(12);
            if(code == 0 || code == 14 || code == 8)
                info = Messages.get(13);
            else
            if(code == 3)
                info = Messages.get(11);
            throw new ProtocolException(33, info);
        }
        catch(IOException e)
        {
            throw new ProtocolException(22, Messages.get(48));
        }
        catch(Exception e)
        {
            throw new ProtocolException(22, Messages.get(48));
        }
        finally
        {
            // Closes the replaced socket once a new one exists; close errors are ignored, and a
            // pending cancel then overrides success with code 16.
            if(previous != null && previous != socket)
                try
                {
                    previous.close();
                }
                catch(IOException ioe) { }
            if(cancelRequested)
                throw new ProtocolException(16, Messages.get(10));
        }
        try
        {
            // Receive accounts with a protocol other than 0 or 1 get no session, and the later
            // login would then fail on a null session.
            if(sender)
                receiver = new SmtpSession(settings, inStream, outStream, this);
            else
            if(settings.protocol == 0)
            {
                sequentialSender = new Pop3Protocol(settings, inStream, outStream, this);
                streaming = false;
            } else
            if(settings.protocol == 1)
            {
                streamingSender = new ImapProtocol(inStream, outStream, this);
                streaming = true;
            }
        }
        catch(IOException e)
        {
            throw new ProtocolException(22, Messages.get(48));
        }
    }

    /**
     * Asks whichever session exists whether the connection still answers, checking receiver first,
     * then the POP and IMAP sessions; with no session it returns false.
     */
    public final boolean hasPendingData()
    {
        if(receiver != null)
            return receiver.isAlive();
        if(sequentialSender != null)
            return sequentialSender.ping();
        if(streamingSender != null)
            return streamingSender.noop();
        else
            return false;
    }

    private void releaseSenders()
        throws IOException
    {
        // Liveness is sampled before closing, so connected reflects the state just before
        // teardown.
        if(receiver != null || sequentialSender != null || streamingSender != null)
            connected = hasPendingData();
        if(receiver != null)
        {
            receiver.close();
            receiver = null;
        }
        if(sequentialSender != null)
        {
            sequentialSender.close(true);
            sequentialSender = null;
        }
        if(streamingSender != null)
        {
            streamingSender.close(true);
            streamingSender = null;
        }
        // Elapsed time is set only once per connection; a later call keeps the first value until
        // takeElapsedTime clears it.
        if(elapsedTime == 0L && connectTime > 0L)
            elapsedTime = System.currentTimeMillis() - connectTime;
    }

    /**
     * Closes the socket and ignores any error; the finally block always clears the reference and
     * the connected flag.
     */
    public final void disconnect()
    {
        try
        {
            if(socket != null)
                socket.close();
        }
        catch(Exception exception) { }
        finally
        {
            socket = null;
            System.gc();
            connected = false;
        }
    }

    /**
     * Each stream is closed in its own try block so a failure or a null on one still lets the
     * other close and both references clear.
     */
    private void closeIo()
    {
        try
        {
            inputStream.close();
        }
        catch(Exception exception) { }
        finally
        {
            inputStream = null;
        }
        try
        {
            outputStream.close();
        }
        catch(Exception exception) { }
        finally
        {
            outputStream = null;
        }
    }

    /**
     * Returns the elapsed milliseconds and resets them to zero, so a second call without a new
     * connection returns 0.
     */
    public final long takeElapsedTime()
    {
        long time = elapsedTime;
        if(elapsedTime != 0L)
            elapsedTime = 0L;
        return time;
    }

    /**
     * Logs in with the password from params[1] when it is a non-empty String, otherwise with the
     * stored one, and mirrors both secrets into spareText and spareLabel. When send and receive
     * names and secrets matched beforehand, the password just used is copied into both mirrors.
     */
    private void updateSettings(int eventType, Object[] params)
        throws IOException, ProtocolException
    {
        // Compared before any secret is replaced, so the match reflects the stored credentials
        // rather than the newly typed one.
        boolean sync = settings.receiveAuthSecret.equals(settings.sendAuthSecret) && settings.receiveAuthName.equals(settings.sendAuthName);
        settings.spareText = settings.receiveAuthSecret;
        settings.spareLabel = settings.sendAuthSecret;
        if(eventType == 0 || eventType == 1 || eventType == 5)
        {
            settings.sendAuthSecret = params != null && params.length > 1 && params[1] != null && ((String)params[1]).length() > 0 ? (String)params[1] : settings.sendAuthSecret;
            // Send operations greet the SMTP server over the socket; receive operations instead
            // log in through the IMAP or POP session chosen by the account protocol.
            receiver.greet(socket);
            settings.spareLabel = settings.sendAuthSecret;
            if(sync)
                settings.spareText = settings.sendAuthSecret;
        } else
        {
            settings.receiveAuthSecret = params != null && params.length > 1 && params[1] != null && ((String)params[1]).length() > 0 ? (String)params[1] : settings.receiveAuthSecret;
            if(settings.protocol == 1)
                streamingSender.login(settings);
            else
                sequentialSender.login(settings);
            settings.spareText = settings.receiveAuthSecret;
            if(sync)
                settings.spareLabel = settings.receiveAuthSecret;
        }
    }

    /**
     * Lists the server's messages, skipping ids already in the account's results, into freshly
     * allocated arrays and returns how many were listed. An empty mailbox returns 0 before any
     * array is allocated. IO failures become code 40, cancel becomes code 17, and other errors
     * become code 20.
     */
    public final int loadEntries(MailAccount target)
        throws ProtocolException, IOException, Exception
    {
        doneCount = 0;
        sentCount = 0;
        failedCount = 0;
        try
        {
            results = target.getProperties();
            if(target.protocol == 1)
            {
                Vector identifiers = results;
                entryCount = streamingSender.messageCount;
                if(entryCount < 1)
                    return 0;
                // Arrays are sized to the smaller of the account limit and the server count: limit
                // 20 with 50 messages gives arrays of 20.
                int maxItems = Math.min(target.maxMessages, entryCount);
                entryIds = new String[maxItems];
                entryNumbers = new int[maxItems];
                int itemCount;
                if(settings.retrieveAll)
                    itemCount = streamingSender.fetchUids(maxItems, identifiers, entryIds, entryNumbers, 3);
                else
                    itemCount = streamingSender.fetchUids(maxItems, identifiers, entryIds, entryNumbers, 1);
                // Sizes are fetched only when some ids came back; otherwise selectedCount is 0 and
                // the sizes array stays unset or left from an earlier run.
                if(itemCount > 0)
                {
                    entrySizes = new int[maxItems];
                    streamingSender.fetchSizes(itemCount, entryNumbers, entrySizes, false);
                }
                selectedCount = entrySizes != null ? itemCount : 0;
                if(cancelRequested)
                    throw new ProtocolException(17, null);
            } else
            {
                entryCount = sequentialSender.getMessageCount();
                if(entryCount < 1)
                    return 0;
                int maxItems = Math.min(target.maxMessages, entryCount);
                entryIds = new String[maxItems];
                entryNumbers = new int[maxItems];
                int offset = sequentialSender.uidl(maxItems, results, entryIds, entryNumbers, false);
                if(offset > 0)
                {
                    entrySizes = new int[maxItems];
                    sequentialSender.list(offset, entryNumbers, entrySizes);
                }
                selectedCount = entrySizes != null ? offset : 0;
                if(cancelRequested)
                    throw new ProtocolException(17, null);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new ProtocolException(40, null);
        }
        catch(Exception e)
        {
            if(e instanceof ProtocolException)
                throw e;
            throw new ProtocolException(20, e.toString());
        }
        finally
        {
            // pendingBytes is re-summed over the whole sizes array even when the listing failed,
            // so checkMemory always sees the current arrays.
            pendingBytes = 0;
            if(entrySizes != null)
            {
                for(int index = 0; index < entrySizes.length; index++)
                    pendingBytes += entrySizes[index];

            }
        }
        System.gc();
        return selectedCount;
    }

    /**
     * With a byte limit, walks the selected items without flag 2 and deselects each one whose
     * clamped size no longer fits, decrementing the folder's selectedCount. With a count,
     * deselects the first max items instead.
     */
    private FolderList pruneByQuota(FolderList folder, long limit, int max)
    {
        if(limit != -1L)
        {
            for(int index = 0; index < folder.size(); index++)
            {
                RecordItem item = (RecordItem)folder.elementAt(index);
                if(((BaseItem)item).iconVisible && !item.hasFlag(2))
                {
                    // Sizes above the account estimate count only as a header fetch, matching
                    // sendEntry, which fetches just headers for them.
                    long clamped = clampSize(item.endTime);
                    if(limit - clamped > 0L)
                        limit -= clamped;
                    else
                    {
                        item.setIconVisible(false, true);
                        folder.selectedCount--;
                    }
                }
            }

        } else
        if(max != -1)
        {
            for(int i = 0; i < max; i++)
            {
                RecordItem item = (RecordItem)folder.elementAt(i);
                item.setIconVisible(false, true);
                folder.selectedCount--;
            }

        }
        return folder;
    }

    /**
     * Drops entries by overwriting them in place (id "", number -1, size 0) rather than compacting,
     * so kept entries need not be contiguous. Later loops walk the whole array and skip number -1.
     */
    private void trimEntries(long storageLimit, int maxMessages)
    {
        int newSelected = selectedCount;
        if(storageLimit != -1L)
        {
            pendingBytes = 0;
            // Example: limit 50000 and sizes 20000, 25000, 10000: keep (30000 left), keep (5000
            // left), drop. An entry exactly equal to the remainder is also dropped, since the test
            // needs a positive result.
            for(int i = 0; i < selectedCount; i++)
                if(storageLimit - entrySizes[i] > 0L)
                    storageLimit -= entrySizes[i];
                else
                {
                    entryIds[i] = "";
                    entryNumbers[i] = -1;
                    entrySizes[i] = 0;
                    newSelected--;
                }

        } else
        if(maxMessages != -1 && selectedCount > maxMessages)
        {
            // Keeps the first maxMessages entries and blanks the rest; maxMessages 0 blanks every
            // entry.
            for(int i = maxMessages; i < selectedCount; i++)
            {
                entryIds[i] = "";
                entryNumbers[i] = -1;
                entrySizes[i] = 0;
                newSelected--;
            }

        }
        selectedCount = newSelected;
    }

    /**
     * Fetches headers only for each kept entry into the account's folder, records the server id
     * and the new record id pair, and marks the entry on the server. The alert reports fetched
     * entries and spam count. Any failure becomes code 20, and the finally block saves results to
     * the account and clears the arrays either way.
     */
    private int sendQueued(MailAccount target)
        throws IOException, ProtocolException, StorageException
    {
        doneCount = 0;
        int messageId = store.getEntryIdByKey(target.uniqueId);
        FolderList receiveFolder = new FolderList(messageId, store);
        try
        {
            System.gc();
            updateGauge(doneCount, selectedCount);
            stopRequested = false;
            int total = entryNumbers.length;
            // Counts only kept entries (number > -1) toward selectedCount. The loop ends at that
            // count, at the end of the array, or on a cancel or stop.
            for(int i = 0; doneCount < selectedCount && i < total && !cancelled && !stopRequested; i++)
            {
                setItemText(statusItem, doneCount + " / " + selectedCount);
                if(entryNumbers[i] > -1)
                {
                    MimeMessage message = new MimeMessage(target);
                    // compact is true, so sendEntry always fetches headers only here, whatever the
                    // message size.
                    sendEntry(message, entryIds[i], entryNumbers[i], entrySizes[i], true);
                    message.encodedSize = entrySizes[i];
                    message.totalPartBytes = entrySizes[i];
                    message.commit();
                    storeEntry(message, receiveFolder);
                    // Passing false never deletes on the server; IMAP accounts get the seen flag
                    // and POP accounts are left unchanged.
                    markOnServer(entryIds[i], entryNumbers[i], false);
                    results.addElement(entryIds[i]);
                    results.addElement(String.valueOf(message.recordId));
                    doneCount++;
                    updateGauge(doneCount, selectedCount);
                }
            }

            updateGauge(doneCount, selectedCount);
            setItemText(statusItem, doneCount + " / " + selectedCount);
            alert = AppUtils.createTimedConfirmationAlert(Messages.get(28, new String[] {
                String.valueOf(doneCount), String.valueOf(sentCount)
            }), 1500);
            displayManager.enqueueAlert(alert);
            alert = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new ProtocolException(20, e.getMessage());
        }
        finally
        {
            target.setPendingProperties(results);
            clearBuffers();
            receiveFolder.closeStreams();
        }
        return doneCount;
    }

    /**
     * Spam goes to special folder 3 in mode 0, is deleted in mode 1 and is left as is in other
     * modes, adding one to sentCount each time; other entries go to the given folder and add one
     * to failedCount.
     */
    private void storeEntry(MimeMessage entry, FolderList receiveFolder)
        throws IOException, StorageException
    {
        if(entry.isSpam(store.spamEnabled, store.spamThreshold, store.whitelist, store.blacklist))
        {
            if(store.spamMode == 0)
                receiveFolder.insertEntry(FolderList.SPECIAL_BASE + 3, entry);
            else
            if(store.spamMode == 1)
                entry.deleteStore();
            sentCount++;
        } else
        {
            receiveFolder.addEntry(entry);
            failedCount++;
        }
    }

    /**
     * Shows the final text and detaches the save command and the listener so the finished form no
     * longer reacts; it does nothing when no detail item was built.
     */
    public final void updateProgressDone()
    {
        if(detailItem != null)
        {
            setItemText(detailItem, Messages.get(309));
            form.removeCommand(midlet.commands.saveCommand);
            form.setCommandListener(null);
        }
    }

    private void updateDetail(int value)
    {
        if(detailItem != null)
            detailItem.setText(Messages.get(324, new String[] {
                String.valueOf(value)
            }));
    }

    /**
     * Writes only to the current status or detail item; any other item, including null, is
     * ignored.
     */
    private void setItemText(StringItem item, String content)
    {
        if(item == null)
            return;
        if(item == statusItem && statusItem != null)
            statusItem.setText(content);
        else
        if(item == detailItem && detailItem != null)
            detailItem.setText(content);
    }

    /**
     * Resizes the overall gauge to total before setting the value; calls with value above total or
     * a total of 0 or less are ignored.
     */
    private void updateGauge(int value, int total)
    {
        if(progressGauge != null && total >= value && total > 0)
        {
            progressGauge.setMaxValue(total);
            progressGauge.setValue(value);
        }
    }

    /**
     * Scales to a 0 to 1000 gauge in long arithmetic to avoid int overflow: 3000 of 12000 bytes
     * gives 250.
     */
    public final void updateProgress(long value, long total)
    {
        if(stepGauge != null && value <= total && total > 0L)
        {
            long ratio = value * 1000L / total;
            stepGauge.setMaxValue(1000);
            stepGauge.setValue((int)ratio);
        }
    }

    private void setStepLabel(String value)
    {
        if(stepGauge != null)
            stepGauge.setLabel(Messages.get(229, new String[] {
                value
            }));
    }

    /**
     * Loads every record of special folder 1 and keeps those whose record id equals the account's;
     * any error is only printed, so the result may be partial or empty.
     */
    private Vector collectMatching()
    {
        Vector matches = new Vector();
        try
        {
            FolderList outgoing = new FolderList(FolderList.SPECIAL_BASE + 1, store);
            outgoing.loadRange(0, SettingsStore.getSlotCounts()[FolderList.SPECIAL_BASE + 1]);
            int total = outgoing.size();
            for(int i = 0; i < total; i++)
            {
                RecordItem item = (RecordItem)outgoing.elementAt(i);
                if(item.recordId == settings.recordId)
                    matches.addElement(item);
            }

            outgoing.removeAllElements();
            outgoing.closeStreams();
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return matches;
    }

    /**
     * Keeps selected items without flag 16384 that belong to the account, then closes the source
     * folder's streams.
     */
    private Vector collectVisible(FolderList source)
    {
        Vector results = new Vector();
        try
        {
            int size = source.size();
            for(int i = 0; i < size; i++)
            {
                RecordItem item = (RecordItem)source.elementAt(i);
                if(((BaseItem)item).iconVisible && !item.hasFlag(16384) && item.recordId == settings.recordId)
                    results.addElement(item);
            }

            source.closeStreams();
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Sends each gathered outgoing item in order through one shared sent folder, counting
     * successes; a stop request ends the loop before the next item.
     */
    private void loadEntriesForRetrieve()
        throws ProtocolException
    {
        int total = items.size();
        FolderList sentFolder = new FolderList(FolderList.SPECIAL_BASE + 2, store);
        try
        {
            successCount = 0;
            for(int i = 0; i < total && !stopRequested; i++)
            {
                // The step label shows the success count plus one, so after a rejected item it
                // repeats the previous number.
                setStepLabel(String.valueOf(successCount + 1));
                if(sendItem(sentFolder, (RecordItem)items.elementAt(i), i + 1, form))
                    successCount++;
                if(i < total)
                    updateGauge(i + 1, total);
                System.gc();
            }

        }
        catch(ProtocolException pe)
        {
            throw pe;
        }
        finally
        {
            sentFolder.closeStreams();
        }
    }

    /**
     * Loads the stored message, sends it over SMTP, rewrites the outgoing record and moves the
     * message to special folder 2, returning true. A code 27 rejection keeps the message, shows
     * its text for three seconds and returns false. IO failures become code 28, storage failures
     * code 41, and everything else is wrapped.
     */
    private boolean sendItem(FolderList sentFolder, RecordItem item, int pos, Displayable form)
        throws ProtocolException
    {
        boolean moved = true;
        MimeMessage message = new MimeMessage(item.type, (int)item.recordId);
        try
        {
            if(operation == 1)
                setStepLabel(String.valueOf(pos));
            message.setAccountId(settings);
            message.loadIndex();
            // A message with no parts loses flag 4, the same flag moveEntry sets when parts exist.
            if(message.partCount == 0 && item.hasFlag(4))
                item.clearFlag(4);
            updateProgress(0L, message.getEncodedSize());
            receiver.resetProgress(message.getEncodedSize());
            // The first send call runs when header 4 or 5 is non-empty, the second when header 6
            // is; a message with all three empty is still moved as sent.
            if(message.getHeader(4).length() > 0 || message.getHeader(5).length() > 0)
                receiver.sendMessage(settings, message, false);
            if(message.getHeader(6).length() > 0)
                receiver.sendMessage(settings, message, true);
            FolderList outgoing = new FolderList(FolderList.SPECIAL_BASE + 1, store);
            outgoing.replaceRecord(item);
            outgoing.closeStreams();
            updateProgress(message.getEncodedSize(), message.getEncodedSize());
            boolean renew = false;
            if(sentFolder == null)
            {
                sentFolder = new FolderList(FolderList.SPECIAL_BASE + 2, store);
                renew = true;
            }
            message.commit();
            sentFolder.moveEntry(FolderList.SPECIAL_BASE + 1, FolderList.SPECIAL_BASE + 2, message);
            // The message's encoded length is moved from slot 1's stored value to slot 2's,
            // keeping the per-folder totals in step with the move.
            store.setSlotTimestamp(FolderList.SPECIAL_BASE + 1, SettingsStore.getSlotTimestamps()[FolderList.SPECIAL_BASE + 1] - message.getEncodedLength());
            store.setSlotTimestamp(FolderList.SPECIAL_BASE + 2, SettingsStore.getSlotTimestamps()[FolderList.SPECIAL_BASE + 2] + message.getEncodedLength());
            if(renew)
                sentFolder.closeStreams();
        }
        catch(ProtocolException pe)
        {
            if(pe.code != 27)
                throw pe;
            lastMessage = pe.message;
            Alert notice = AppUtils.createTimedInfoAlert(pe.message, 3000);
            displayManager.showAlertThen(notice, form);
            try
            {
                Thread.sleep(3000L);
            }
            catch(Exception e) { }
            moved = false;
        }
        catch(IOException ioe)
        {
            throw new ProtocolException(28, ioe.getMessage());
        }
        catch(StorageException stoE)
        {
            throw new ProtocolException(41, stoE.getMessage());
        }
        catch(Exception e)
        {
            throw new ProtocolException(e);
        }
        return moved;
    }

    /**
     * Fills the arrays from the folder through collectIdsForBatch, then asks the server for the
     * current message numbers of those ids. IMAP uses fetch mode 2 and POP uses the list-only
     * flag. IO failures become code 40.
     */
    private void sendBatch(int type, FolderList source)
        throws IOException, ProtocolException
    {
        if(cancelRequested)
            throw new ProtocolException(17, null);
        try
        {
            selectedCount = collectIdsForBatch(type, source);
            if(streaming)
            {
                entryCount = streamingSender.messageCount;
                streamingSender.fetchUids(entryCount, results, entryIds, entryNumbers, 2);
                if(cancelRequested)
                    throw new ProtocolException(17, null);
            } else
            {
                entryCount = sequentialSender.getMessageCount();
                sequentialSender.uidl(selectedCount, results, entryIds, entryNumbers, true);
                if(cancelRequested)
                    throw new ProtocolException(17, null);
            }
        }
        catch(IOException e)
        {
            throw new ProtocolException(40, null);
        }
    }

    /**
     * Fetches only the focused item of the folder. A full fetch happens when the account estimate
     * exceeds the item size; otherwise a placeholder body is written. Protocol errors become code
     * 24, IO and storage errors code 38, and other exceptions are swallowed after the folder is
     * closed.
     */
    private void moveSelected(FolderList searchFolder)
        throws IOException, ProtocolException, StorageException
    {
        RecordItem current;
        stopRequested = false;
        doneCount = 0;
        try
        {
            int total = searchFolder.selectedCount;
            updateGauge(doneCount, total);
            if(searchFolder != null)
            {
                current = (RecordItem)searchFolder.elementAt(searchFolder.getFocusIndex());
                if(!current.hasFlag(16384) && !stopRequested)
                {
                    long registerSize = settings.estimateStorageSize();
                    long itemSize = current.endTime;
                    // The item must fit in free storage with 5 bytes to spare; otherwise code 34
                    // is raised before anything is written.
                    long remaining = AppUtils.getAvailableStorageSize() - 5L;
                    if(remaining - itemSize <= 0L)
                        throw new ProtocolException(34, Messages.get(79));
                    if(registerSize > current.endTime)
                    {
                        boolean ok = moveEntry(searchFolder, current, true, 0);
                        if(ok)
                        {
                            alert = AppUtils.createTimedConfirmationAlert(Messages.get(41), 1500);
                            displayManager.enqueueAlert(alert);
                        }
                    } else
                    {
                        discardEntry(searchFolder, current, itemSize, true);
                        alert = AppUtils.createTimedConfirmationAlert(Messages.get(41), 1500);
                        displayManager.enqueueAlert(alert);
                    }
                }
            }
            searchFolder.closeStreams();
        }
        catch(Exception e)
        {
            searchFolder.closeStreams();
            if(e instanceof ProtocolException)
                throw new ProtocolException(24, e.getMessage());
            if(e instanceof IOException)
                throw new ProtocolException(38, e.getMessage());
            if(e instanceof StorageException)
                throw new ProtocolException(38, Messages.get(70));
        }
        finally
        {
            alert = null;
        }
    }

    /**
     * Walks the folder rows and handles each selected item without flag 16384, fetching or writing
     * a placeholder by size, then clears the selection and reports the count. A stop request ends
     * the walk between rows.
     */
    private int sendSelected(FolderList searchFolder)
        throws IOException, ProtocolException, StorageException
    {
        stopRequested = false;
        doneCount = 0;
        try
        {
            if(stopRequested)
                throw new ProtocolException();
            int total = filteredItems.size();
            if(searchFolder != null && total > 0)
            {
                int position = 0;
                long poolSize = settings.estimateStorageSize();
                while(position < searchFolder.size() && !stopRequested)
                {
                    RecordItem current = (RecordItem)searchFolder.elementAt(position);
                    if(((BaseItem)current).iconVisible && !current.hasFlag(16384) && !stopRequested)
                    {
                        doneCount++;
                        // doneCount minus one indexes the arrays because collectIdsForBatch filled
                        // them in the same row order with the same filter.
                        long itemSize = entrySizes[doneCount - 1];
                        long remaining = AppUtils.getAvailableStorageSize() - 5L;
                        if(remaining - itemSize <= 0L)
                            throw new ProtocolException(34, Messages.get(79));
                        setStepLabel(String.valueOf(doneCount));
                        updateProgress(0L, itemSize);
                        setItemText(null, Messages.get(229, new String[] {
                            String.valueOf(doneCount)
                        }));
                        // Because sizes were copied from the items themselves, this choice matches
                        // the full-fetch test sendEntry applies inside moveEntry.
                        if(poolSize > itemSize)
                            moveEntry(searchFolder, current, false, doneCount - 1);
                        else
                            discardEntry(searchFolder, current, itemSize, false);
                    }
                    position++;
                    updateGauge(doneCount, total);
                }
                searchFolder.selectAll(false);
                searchFolder.closeStreams();
                alert = AppUtils.createTimedConfirmationAlert(Messages.get(42, new String[] {
                    String.valueOf(doneCount)
                }), 1500);
                displayManager.enqueueAlert(alert);
            }
        }
        catch(Exception e)
        {
            searchFolder.closeStreams();
            // Storage-full errors keep their text under code 21, other protocol errors get a
            // generic message. IO failures undo the count for the item in progress and raise code
            // 39.
            if(e instanceof ProtocolException)
            {
                if(((ProtocolException)e).code == 34)
                    throw new ProtocolException(21, e.getMessage());
                throw new ProtocolException(21, Messages.get(70));
            }
            if(e instanceof IOException)
            {
                doneCount--;
                throw new ProtocolException(39, e.getMessage());
            }
            if(e instanceof StorageException)
                throw (StorageException)e;
        }
        finally
        {
            alert = null;
        }
        return doneCount;
    }

    /**
     * Fetches each kept entry into the account's folder, fully where the estimate allows and as
     * headers plus a placeholder body otherwise, then marks or deletes it on the server. Each
     * processed slot is blanked so it is not handled again. The finally block always alerts with
     * the counts, saves results and clears the arrays.
     */
    private int sendQueuedItems()
        throws ProtocolException, IOException, StorageException
    {
        int fullCount = 0;
        int headerCount = 0;
        sentCount = 0;
        failedCount = 0;
        int messageId = store.getEntryIdByKey(settings.uniqueId);
        FolderList sentFolder = new FolderList(messageId, store);
        try
        {
            int i = 0;
            System.gc();
            int total = entryNumbers.length;
            for(int index = 0; i < selectedCount && index < total && !stopRequested; index++)
            {
                if(entryNumbers[index] > -1)
                {
                    i++;
                    setStepLabel(String.valueOf(i));
                    updateProgress(0L, entrySizes[index]);
                    updateGauge(i, selectedCount);
                    MimeMessage message = new MimeMessage(settings);
                    // The number is the server message number used by the fetch. sent true
                    // means only headers arrived.
                    boolean sent = sendEntry(message, entryIds[index], entryNumbers[index], entrySizes[index], false);
                    // A header-only fetch gets a one-part UTF-8 text body so the stored message
                    // has content to show.
                    if(sent)
                    {
                        headerCount++;
                        String content = Messages.get(299);
                        byte bytes[] = content.getBytes("UTF-8");
                        message.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
                        message.setHeader(13, "8bit");
                        message.addPartRecord("0", "text/plain", "UTF-8", "", "8bit", "", 0L, bytes.length);
                        message.writeChunk(bytes, 0, bytes.length, 0);
                    } else
                    {
                        fullCount++;
                    }
                    message.finishParts();
                    message.commit();
                    updateProgress(entrySizes[index], entrySizes[index]);
                    storeEntry(message, sentFolder);
                    // Only fully fetched messages may be deleted from the server; header-only ones
                    // are just marked seen on IMAP.
                    markOnServer(entryIds[index], entryNumbers[index], !sent);
                    results.addElement(entryIds[index]);
                    results.addElement(String.valueOf(message.recordId));
                    entryIds[index] = "";
                    entryNumbers[index] = -1;
                    entrySizes[index] = 0;
                }
            }

        }
        catch(ProtocolException e)
        {
            e.printStackTrace();
            if(e.code == 21)
                throw new ProtocolException(21, Messages.get(36));
            throw new ProtocolException(20, Messages.get(9));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new ProtocolException(20, Messages.get(9));
        }
        finally
        {
            // processedCount counts every entry handled, full or header-only, and is the value
            // returned.
            processedCount = fullCount + headerCount;
            alert = AppUtils.createTimedConfirmationAlert(Messages.get(28, new String[] {
                String.valueOf(processedCount), String.valueOf(sentCount)
            }), 1500);
            displayManager.enqueueAlert(alert);
            alert = null;
            settings.setPendingProperties(results);
            clearBuffers();
        }
        return processedCount;
    }

    /**
     * POP follows the same rule as the IMAP branch: RETR-style retrieve for a full fetch and top
     * for headers, with the same true and false results.
     */
    private boolean sendEntry(MimeMessage hdr, String id, int messageNumber, int size, boolean compact)
        throws ProtocolException, IOException, StorageException
    {
        boolean result = false;
        int msgIndex = messageNumber;
        long registerSize = settings.estimateStorageSize();
        if(msgIndex != -1)
        {
            hdr.resetHeaders();
            if(streaming)
            {
                // compact forces a header-only fetch. Otherwise the full message is fetched only
                // when the account's storage estimate exceeds the server size. Returns true for
                // header only and false for a full fetch. Number -1 fetches nothing and returns
                // false.
                if(registerSize > size && !compact)
                {
                    streamingSender.fetchUids(hdr, String.valueOf(id), size, true, true);
                    result = false;
                } else
                {
                    streamingSender.fetchHeaders(hdr, String.valueOf(id), size, true);
                    result = true;
                }
            } else
            if(registerSize > size && !compact)
            {
                sequentialSender.retrieve(hdr, msgIndex, size);
                result = false;
            } else
            {
                sequentialSender.top(hdr, msgIndex);
                result = true;
            }
        }
        return result;
    }

    /**
     * The flag means the server copy may go: when the account keeps no copies, IMAP deletes by uid
     * when retrieveAll is set and by number otherwise, and POP deletes by number. Otherwise IMAP
     * sets the seen flag and POP does nothing.
     */
    private void markOnServer(String id, int messageNumber, boolean hasErrors)
        throws IOException, ProtocolException
    {
        if(!settings.keepCopies && hasErrors)
        {
            if(settings.protocol == 1)
            {
                if(settings.retrieveAll)
                    streamingSender.deleteUid(id);
                else
                    streamingSender.deleteMessage(messageNumber);
            } else
            {
                sequentialSender.delete(messageNumber);
            }
        } else
        if(settings.protocol == 1)
            streamingSender.setSeenFlag(messageNumber, (byte)1);
    }

    /**
     * Matches s against the values at odd positions and returns the key just before it. For
     * ["u1","7","u2","9"] and "9" it returns "u2"; no match returns null.
     */
    private static String lookupValue(Vector v, String s)
    {
        int index = -1;
        for(int i = 1; i < v.size() && index == -1; i += 2)
            if(((String)v.elementAt(i)).compareTo(s) == 0)
                index = i - 1;

        if(index > -1)
            return v.elementAt(index).toString();
        return null;
    }

    /**
     * Matches s against keys at even positions and returns that index. For ["u1","7","u2","9"] and
     * "u2" it returns 2; null, short vectors and misses return -1.
     */
    public static int indexOfKey(Vector v, String s)
    {
        if(v != null && v.size() >= 2)
        {
            int index;
            index = -1;
            for(int i = 0; i < v.size() && index == -1; i += 2)
                if(((String)v.elementAt(i)).compareTo(s) == 0)
                    index = i;

            if(index > -1)
                return index;
            return -1;
        }
        return -1;
    }

    /**
     * After this, the fetch loops need a fresh loadEntries or collectIdsForBatch before they can
     * run again.
     */
    private void clearBuffers()
    {
        results = null;
        entryIds = null;
        entryNumbers = null;
        entrySizes = null;
        System.gc();
    }

    /**
     * Example: an estimate of 4000 and a size of 9000 count as the header size, because such an
     * entry is fetched as headers only.
     */
    private long clampSize(long size)
    {
        if(size > settings.estimateStorageSize())
            size = SettingsStore.getRetrievingHeaderSize();
        return size;
    }

    private boolean moveEntry(FolderList searchFolder, RecordItem current, boolean redraw, int index)
        throws IOException, ProtocolException, StorageException
    {
        boolean needsRetrieval = true;
        int messageId = current.type;
        // A number of -1 means the server listing gave no number for this entry, so only a
        // placeholder body is written and false is returned.
        if(entryNumbers[index] != -1)
        {
            MimeMessage hdr = new MimeMessage(messageId, settings);
            hdr.loadIndex();
            // The old length is kept so the folder's slot total can be moved from the old encoded
            // length to the new one after the fetch.
            long oldLength = hdr.getEncodedLength();
            sendEntry(hdr, entryIds[index], entryNumbers[index], entrySizes[index], false);
            hdr.finishParts();
            hdr.commit();
            store.addToSlotTimestamp(searchFolder.folderIndex, -oldLength);
            store.addToSlotTimestamp(searchFolder.folderIndex, hdr.getEncodedLength());
            // true allows deletion on the server when the account keeps no copies, as after any
            // full fetch.
            markOnServer(entryIds[index], entryNumbers[index], true);
            updateProgress(entrySizes[index], entrySizes[index]);
            current.clearFlag(8192);
            current.setFlag(2);
            current.setFlag(1);
            // Flag 16384 is what collectVisible, collectIdsForBatch and sendSelected skip, so a
            // fetched item is not picked again; startTime receives the new encoded length.
            current.setFlag(16384);
            if(hdr.partCount > 0)
                current.setFlag(4);
            current.startTime = hdr.getEncodedLength();
            searchFolder.replaceRecord(current);
            if(redraw)
            {
                current.removeCommands();
                current.addCommands();
            }
        } else
        {
            needsRetrieval = false;
            updateProgress(entrySizes[index], entrySizes[index]);
            updateDetail(1);
            MimeMessage header = new MimeMessage(current.type, (int)current.recordId);
            header.loadIndex();
            String content = Messages.get(323);
            byte bytes[] = content.getBytes("UTF-8");
            header.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
            header.setHeader(13, "8bit");
            header.addPartRecord("0", "text/plain", "UTF-8", "", "8bit", "", 0L, bytes.length);
            header.writeChunk(bytes, 0, bytes.length, 0);
            header.finishParts();
            header.commit();
            current.clearFlag(8192);
            current.setFlag(1);
            current.setFlag(2);
            searchFolder.replaceRecord(current);
            current.removeCommands();
            current.addCommands();
            if(redraw)
            {
                alert = AppUtils.createTimedInfoAlert(Messages.get(44), 3000);
                displayManager.enqueueAlert(alert);
                alert = null;
            }
        }
        return needsRetrieval;
    }

    /**
     * Writes a one-part placeholder text body over the stored message without touching the server,
     * sets flag 16384 so the item is not picked again, and fills the step gauge. Any exception is
     * ignored, leaving the item as it was.
     */
    private void discardEntry(FolderList searchFolder, RecordItem current, long deductAmount, boolean redraw)
    {
        updateProgress(deductAmount, deductAmount);
        try
        {
            MimeMessage dummy = new MimeMessage(current.type, (int)current.recordId);
            dummy.loadIndex();
            String content = Messages.get(299);
            byte bytes[] = content.getBytes("UTF-8");
            dummy.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
            dummy.setHeader(13, "8bit");
            dummy.addPartRecord("0", "text/plain", "UTF-8", "", "8bit", "", 0L, bytes.length);
            dummy.writeChunk(bytes, 0, bytes.length, 0);
            dummy.finishParts();
            dummy.commit();
            current.clearFlag(8192);
            current.setFlag(1);
            current.setFlag(16384);
            searchFolder.replaceRecord(current);
            if(redraw)
            {
                current.removeCommands();
                current.addCommands();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Builds the parallel id, size and number arrays for a move (type 2, focused item only) or a
     * send (type 3, selected items without flag 16384). Type 2 stores the item only when its
     * record id has a server id in results; type 3 gives every such item the next index, with an
     * empty id when none is stored. Flags stay -1 until sendBatch fills them.
     */
    private int collectIdsForBatch(int type, FolderList searchFolder)
    {
        int count = 0;
        results = settings.getProperties();
        pendingBytes = 0;
        if(type == 2)
        {
            RecordItem current = (RecordItem)searchFolder.elementAt(searchFolder.getFocusIndex());
            entryIds = new String[1];
            entryNumbers = new int[1];
            entrySizes = new int[1];
            // The item's type serves as the record id key looked up in results; no stored server
            // id leaves count at 0, and sendBatch then has nothing to resolve.
            entryIds[0] = lookupValue(results, String.valueOf(current.type));
            entryNumbers[0] = -1;
            if(entryIds[0] != null)
            {
                entrySizes[0] = (int)current.endTime;
                count = 1;
                pendingBytes += entrySizes[0];
            }
        } else
        if(type == 3)
        {
            // Arrays are sized to the folder's selectedCount, so that count must be at least the
            // number of selected items without flag 16384, or the loop writes past the end.
            int total = searchFolder.selectedCount;
            entryIds = new String[total];
            entryNumbers = new int[total];
            entrySizes = new int[total];
            int size = searchFolder.size();
            for(int index = 0; index < size; index++)
            {
                Object entry = searchFolder.elementAt(index);
                if(!(entry instanceof RecordItem))
                    continue;
                RecordItem current = (RecordItem)entry;
                if(((BaseItem)current).iconVisible && !current.hasFlag(16384))
                {
                    entryIds[count] = lookupValue(results, String.valueOf(current.type));
                    if(entryIds[count] == null)
                        entryIds[count] = "";
                    entrySizes[count] = (int)current.endTime;
                    entryNumbers[count] = -1;
                    pendingBytes += entrySizes[count];
                    count++;
                }
            }

        }
        return count;
    }
}
