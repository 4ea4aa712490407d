/*
 * Runs one network session for an account profile, in one of two directions chosen by the action
 * number. Actions 0, 1 and non-rescan 5 write outbox messages through a bulk channel and move them
 * to another folder. Actions 2, 3 and 4 read entries from a plain or SSL-stream channel into local
 * messages. A caller first calls run, which checks preconditions, opens the socket, wraps it in a
 * channel and starts it; execute then performs the action and ends with finish. The parallel entry
 * arrays and the pendingList of (name, id) pairs are shared state: fetchEntries or gatherEntries
 * fill them, checkMemory and checkSpace trim them, and the transfer loops use them up. The stop
 * and abort flags are set from outside and polled between steps.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.ClientController;
import com.nokia.mid.appl.emcl4.CommandFactory;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.data.DisplayConfig;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MessageData;
import com.nokia.mid.appl.emcl4.data.Settings;
import com.nokia.mid.appl.emcl4.gui.ActionMask;
import com.nokia.mid.appl.emcl4.gui.LayoutItem;
import com.nokia.mid.appl.emcl4.storage.RecordStoreException;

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

/**
 * Holds one session's connection, channel, progress screen and entry bookkeeping; the fields are
 * reused from one run to the next rather than rebuilt.
 */
public final class ProtocolTask {
   /**
    * The controller's account object, taken once in the constructor; supplies hosts, ports,
    * security flags, credentials, batch limit and the saved pending list.
    */
   public Settings profile;
   private DisplayConfig dataStore;
   private ClientController host;
   private Navigator displayHandler;
   private CommandFactory commandListener;
   /**
    * Set by buildDialog for ids 6010 and 6011 when the first argument is an Exception; otherwise
    * it keeps its earlier value.
    */
   public Exception lastException;
   private Alert alert;
   private Form form;
   private Gauge progressGauge;
   private StringItem statusItem;
   private Gauge secondaryGauge;
   private StringItem infoItem;
   /**
    * openConnection creates one of these three channels per call, chosen by action and
    * profile.mode; closeChannels closes and clears every one that is set.
    */
   private PlainChannel plainChannel;
   private SslChannel sslChannel;
   private BulkChannel bulkChannel;
   private SocketConnection socket;
   private InputStream inputStream;
   private OutputStream outputStream;
   /**
    * Set when Connector.open succeeds; closeChannels replaces it with the channel's busy state,
    * and closeSocket clears it.
    */
   public boolean connected;
   public boolean cancelled = false;
   /**
    * entryNames, entryStatus and entrySizes are parallel arrays with the same index; a status of
    * -1 marks a slot that was trimmed or has nothing to transfer, and such slots get an empty name
    * and size 0.
    */
   private String[] entryNames = null;
   private int[] entrySizes = null;
   private int[] entryStatus = null;
   /**
    * Total count reported by the active channel, which can be larger than the arrays because
    * fetchEntries caps them at maxBatch.
    */
   private int itemCount = 0;
   /**
    * Number of usable slots in the entry arrays; the trimming methods lower it, and the transfer
    * loops stop once they have handled this many.
    */
   private int selectedCount = 0;
   private int processedCount = 0;
   /**
    * Flat list of alternating name and id strings, loaded from the profile; each handled entry
    * appends its pair, and the list is saved back afterwards.
    */
   public Vector pendingList = null;
   private int resultCount = 0;
   /**
    * Outbox items of this account, gathered by prepare for action 1 and for action 5 when rescan
    * is false.
    */
   public Vector items = null;
   private Vector filteredItems = null;
   /**
    * True only when the SSL-stream channel was chosen; transferEntry and prepareEntries use it to
    * pick which channel to call.
    */
   private boolean useStreamChannel = false;
   public boolean secure = false;
   /**
    * Set when the streams are open; closeChannels turns it into elapsedTime, which takeElapsedTime
    * reads and resets.
    */
   private long startTime = 0L;
   private long elapsedTime = 0L;
   public int doneCount = 0;
   private int failCount = 0;
   /**
    * Incremented by saveMessage when a message matches the store's four rules, and shown with
    * doneCount in the end notice.
    */
   public int errorCount = 0;
   public int matchCount = 0;
   private String errorMessage;
   /**
    * The action of the latest run call, or -1 before the first one; buildDialog and sendItem
    * branch on it.
    */
   public int mode = -1;
   /**
    * When true, action 5 takes the receiving path (alternate host, plain or SSL channel) instead
    * of the sending path.
    */
   public boolean rescan;
   public boolean stopRequested = false;
   public boolean abortRequested = false;

   /**
    * Copies references to the controller's store, navigator, commands and account, so reassigning
    * those controller fields later is not seen here.
    */
   public ProtocolTask(ClientController controller) {
      this.host = controller;
      this.dataStore = controller.store;
      this.displayHandler = controller.navigator;
      this.commandListener = controller.commands;
      this.profile = controller.account;
   }

   /**
    * Polled by the per-item loops, which then end early while keeping what they have done; run and
    * several actions clear it again.
    */
   public final void requestStop() {
      this.stopRequested = true;
   }

   /**
    * Checked before and after each blocking step; when set, those checks throw SyncException with
    * code 16 or 17.
    */
   public final void requestAbort() {
      this.abortRequested = true;
   }

   /**
    * Builds and shows the screen for a dialog id, reusing command objects through
    * CommandFactory.create; every branch returns false.
    */
   public final boolean buildDialog(int id, Object[] args) {
      switch(id) {
      case 1300:
         {
            this.commandListener.okCommand = CommandFactory.create(this.commandListener.okCommand, Strings.get(353), 4, 0);
            this.commandListener.cancelCommand = CommandFactory.create(this.commandListener.cancelCommand, Strings.get(349), 2, 0);
            TextBox textBox;
            (textBox = Alerts.createTextBox(Strings.get(329, new String[]{this.profile.name}), "", 100, 65536)).addCommand(this.commandListener.okCommand);
            textBox.addCommand(this.commandListener.cancelCommand);
            textBox.setCommandListener(this.commandListener);
            this.displayHandler.show(textBox);
            return false;
         }
      // Connecting screen, posted by run just before openConnection, which adds a back command to
      // this same form.
      case 6000:
         {
            this.form = new Form("\n");
            int titleKey = 215;
            boolean sending;
            // sending is true for modes 0 and 1; title key 216 is used when the security flag for
            // that side is set, otherwise 215.
            if ((sending = this.mode == 1 || this.mode == 0) && this.profile.plainSecure || !sending && this.profile.altSecure) {
               titleKey = 216;
            }

            String title;
            // The host named in the title is chosen by the same rule openConnection uses to pick
            // host or altHost.
            if (!sending && (this.mode != 5 || this.rescan)) {
               title = Strings.get(titleKey, new String[]{this.profile.altHost});
            } else {
               title = Strings.get(titleKey, new String[]{this.profile.host});
            }

            // Max -1 with value 2 is Gauge.INDEFINITE with CONTINUOUS_RUNNING, a spinner with no
            // measured progress.
            this.secondaryGauge = new Gauge(title, false, -1, 2);
            this.form.append(this.secondaryGauge);
            this.form.setCommandListener(this.commandListener);
            this.displayHandler.show(this.form);
            return false;
         }
      // Posted by run after the channel has started.
      case 6001:
         this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
         this.form = new Form("\n");
         this.secondaryGauge = new Gauge(Strings.get(226), false, -1, 2);
         this.form.append(this.secondaryGauge);
         this.form.addCommand(this.commandListener.backCommand);
         this.form.setCommandListener(this.commandListener);
         this.displayHandler.show(this.form);
         return false;
      // Progress screen for action 1: the first gauge counts items up to items.size(), and the
      // second shows each item's progress in permille through updateSecondary.
      case 6002:
         {
            this.commandListener.retryCommand = CommandFactory.create(this.commandListener.retryCommand, Strings.get(169), 2, 0);
            this.form = new Form("\n");
            int size = this.items.size();
            this.progressGauge = new Gauge(Strings.get(231, new String[]{String.valueOf(size), this.profile.displayName}), false, size, 0);
            this.form.append(this.progressGauge);
            this.secondaryGauge = new Gauge(Strings.get(220, new String[]{String.valueOf(1)}), false, 1, 0);
            this.form.append(this.secondaryGauge);
            this.infoItem = Alerts.createStringItem((String)null, "");
            this.form.append(this.infoItem);
            this.form.addCommand(this.commandListener.backCommand);
            this.form.setCommandListener(this.commandListener);
            this.displayHandler.show(this.form);
            return false;
         }
      // Single-item send screen for action 0; its only gauge is the secondary one, so updateGauge
      // has nothing to update.
      case 6003:
         this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
         this.form = new Form("\n");
         this.secondaryGauge = new Gauge(Strings.get(232, new String[]{String.valueOf(this.profile.displayName)}), false, 1, 0);
         this.form.append(this.secondaryGauge);
         this.form.addCommand(this.commandListener.backCommand);
         this.form.setCommandListener(this.commandListener);
         this.displayHandler.show(this.form);
         return false;
      // Bulk-mode screen for action 4; statusItem receives "done / total" text from processAll.
      case 6004:
         this.commandListener.retryCommand = CommandFactory.create(this.commandListener.retryCommand, Strings.get(169), 2, 0);
         this.form = new Form("\n");
         this.progressGauge = new Gauge(Strings.get(218, new String[]{this.profile.displayName}), false, 1, 0);
         this.statusItem = Alerts.createStringItem((String)null, "");
         // 16387 is Item.LAYOUT_2 combined with LAYOUT_CENTER.
         this.statusItem.setLayout(16387);
         this.infoItem = Alerts.createStringItem((String)null, "");
         this.form.append(this.progressGauge);
         this.form.append(this.statusItem);
         this.form.append(this.infoItem);
         this.form.addCommand(this.commandListener.retryCommand);
         this.form.setCommandListener(this.commandListener);
         this.displayHandler.show(this.form);
         return false;
      case 6005:
         {
            this.commandListener.retryCommand = CommandFactory.create(this.commandListener.retryCommand, Strings.get(169), 2, 0);
            this.form = new Form("\n");
            // The gauge cannot exceed the batch limit; for example, 30 selected with maxBatch 20
            // gives a gauge of 20.
            int count = Math.min(this.selectedCount, this.profile.maxBatch);
            this.progressGauge = new Gauge(Strings.get(222, new String[]{String.valueOf(count), this.profile.displayName}), false, count, 0);
            this.form.append(this.progressGauge);
            this.secondaryGauge = new Gauge(Strings.get(220, new String[]{String.valueOf(1)}), false, 1, 0);
            this.form.append(this.secondaryGauge);
            this.infoItem = Alerts.createStringItem((String)null, "");
            this.form.append(this.infoItem);
            this.form.addCommand(this.commandListener.retryCommand);
            this.form.setCommandListener(this.commandListener);
            this.displayHandler.show(this.form);
            return false;
         }
      case 6006:
         this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
         this.form = new Form("\n");
         this.secondaryGauge = new Gauge(Strings.get(229, new String[]{this.profile.displayName}), false, 1, 0);
         this.form.append(this.secondaryGauge);
         this.form.addCommand(this.commandListener.backCommand);
         this.form.setCommandListener(this.commandListener);
         this.displayHandler.show(this.form);
         return false;
      // Shared alert for ids 6007 to 6009; modes 4 and 5 get message key 7, all others key 65.
      case 6007:
      case 6008:
      case 6009:
         {
            this.commandListener.okCommand = CommandFactory.create(this.commandListener.okCommand, Strings.get(353), 4, 0);
            this.commandListener.exitCommand = CommandFactory.create(this.commandListener.exitCommand, Strings.get(152), 4, 0);
            int messageKey;
            if (this.mode == 4 || this.mode == 5) {
               messageKey = 7;
            } else {
               messageKey = 65;
            }

            this.alert = Alerts.createAlert(Strings.get(messageKey), this.commandListener, this.commandListener.okCommand, this.commandListener.exitCommand);
            this.alert.setCommandListener(this.commandListener);
            this.displayHandler.show(this.alert);
            // The field is cleared right after showing, as at each alert site here, so it holds
            // nothing between screens.
            this.alert = null;
            return false;
         }
      case 6010:
      case 6011:
         if (args != null && args[0] instanceof Exception) {
            this.lastException = (Exception)args[0];
         }

         this.commandListener.okCommand = CommandFactory.create(this.commandListener.okCommand, Strings.get(353), 4, 0);
         this.commandListener.exitCommand = CommandFactory.create(this.commandListener.exitCommand, Strings.get(152), 4, 0);
         this.alert = Alerts.createAlert(Strings.get(69), this.commandListener, this.commandListener.okCommand, this.commandListener.exitCommand);
         this.alert.setCommandListener(this.commandListener);
         this.displayHandler.show(this.alert);
         this.alert = null;
         return false;
      // Expects args[0] to be a count string; checkMemory posts 6012 and 6014 with the number of
      // entries or items still selected after trimming.
      case 6012:
      case 6014:
         {
            String count = (String)args[0];
            this.commandListener.okCommand = CommandFactory.create(this.commandListener.okCommand, Strings.get(353), 4, 0);
            this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
            this.alert = Alerts.createAlert(Strings.get(48, new String[]{count}), this.commandListener, this.commandListener.okCommand, this.commandListener.backCommand);
            this.alert.setCommandListener(this.commandListener);
            this.displayHandler.show(this.alert);
            this.alert = null;
            return false;
         }
      // Expects two strings; checkSpace posts 6013 with the used count and the selected count left
      // after trimming.
      case 6013:
      case 6015:
         {
            String first = (String)args[0];
            String second = (String)args[1];
            this.commandListener.okCommand = CommandFactory.create(this.commandListener.okCommand, Strings.get(353), 4, 0);
            this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
            this.alert = Alerts.createAlert(Strings.get(47, new String[]{first, second}), this.commandListener, this.commandListener.okCommand, this.commandListener.backCommand);
            this.alert.setCommandListener(this.commandListener);
            this.displayHandler.show(this.alert);
            this.alert = null;
            return false;
         }
      // Progress screen for action 3, sized by the checked items that prepare gathered into
      // filteredItems.
      case 6016:
         {
            this.commandListener.retryCommand = CommandFactory.create(this.commandListener.retryCommand, Strings.get(169), 2, 0);
            this.form = new Form("\n");
            int size = this.filteredItems.size();
            this.progressGauge = new Gauge(Strings.get(230, new String[]{String.valueOf(size), this.profile.displayName}), false, size, 0);
            this.form.append(this.progressGauge);
            this.secondaryGauge = new Gauge(Strings.get(220, new String[]{String.valueOf(1)}), false, 1, 0);
            this.form.append(this.secondaryGauge);
            this.infoItem = Alerts.createStringItem((String)null, "");
            this.form.append(this.infoItem);
            this.form.addCommand(this.commandListener.retryCommand);
            this.form.setCommandListener(this.commandListener);
            this.displayHandler.show(this.form);
            return false;
         }
      default:
         return false;
      }
   }

   /**
    * Prepares, connects and starts the channel for an action; execute must follow for the action's
    * main work.
    */
   public final void run(int action, Object[] args) throws RecordStoreException, SyncException {
      boolean channelStarted = false;
      // Clears requests left over from an earlier session so they cannot cancel this one.
      this.abortRequested = false;
      this.stopRequested = false;

      try {
         this.mode = action;
         this.prepare(action, args);
         this.host.post(6000, (Object[])null);
         this.openConnection(action);
         // Set only once the connection is open, so a failure inside startChannel is reported as
         // code 4 and an earlier IOException as code 37.
         channelStarted = true;
         this.startChannel(action, args);
         channelStarted = false;
      } catch (IOException e) {
         if (channelStarted) {
            throw new SyncException(4, e.getMessage());
         }

         throw new SyncException(37, e.getMessage());
      } catch (SyncException e) {
         e.printStackTrace();
         // A SyncException from openConnection keeps its own code; one from startChannel is
         // changed to 4.
         if (channelStarted) {
            e.code = 4;
         }

         throw e;
      } finally {
         // Throwing from finally replaces any exception in flight, so an abort always surfaces as
         // code 16 and 6001 is not posted.
         if (this.abortRequested) {
            throw new SyncException(16, (String)null);
         }
      }

      this.host.post(6001, (Object[])null);
   }

   /**
    * Returns false and trims the selection when the total size of what is about to be transferred
    * exceeds the budget from Alerts.now(); type 12 counts fetched entries, type 14 counts the
    * selected items of the folder in args[1].
    */
   public final boolean checkMemory(Object[] args) {
      int type = ((Integer)args[0]).intValue();
      long available = Alerts.now();
      this.resultCount = 0;
      // Sums the first selectedCount entry sizes, which are the usable slots after fetchEntries.
      if (type == 12 && this.entrySizes != null) {
         for(int index = 0; index < this.selectedCount; ++index) {
            this.resultCount += this.entrySizes[index];
         }
      } else if (type == 14 && args.length > 1) {
         FolderList folder = (FolderList)args[1];
         for(int index = 0; index < folder.size(); ++index) {
            ActionMask item;
            // Items with flag 2 are skipped, and each timestamp passes through clampTime, so a
            // value above currentTime counts as DisplayConfig.maxTime().
            if (((LayoutItem)(item = (ActionMask)folder.elementAt(index))).selected && !item.hasFlag(2)) {
               this.resultCount += this.clampTime(item.timestamp);
            }
         }
      }
      if (this.resultCount > available) {
         if (type == 12) {
            // Example: sizes 400, 300 and 500 with budget 1000 total 1200; trimEntries keeps 400
            // (600 left), keeps 300 (300 left), clears 500, and selectedCount becomes 2.
            this.trimEntries(available, -1);
            System.gc();
            this.host.post(6012, new Object[]{String.valueOf(this.selectedCount)});
         } else if (type == 14 && args.length > 1) {
            FolderList folder = this.trimToBudget((FolderList)args[1], available, -1);
            this.host.post(6014, new Object[]{String.valueOf(folder.selectedCount)});
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Keeps the stored-message total within DisplayConfig.maxMessages() for types 12 and 4,
    * trimming the tail of the entry arrays when it would overflow.
    */
   public final boolean checkSpace(Object[] args) {
      int type = ((Integer)args[0]).intValue();
      int limit = DisplayConfig.maxMessages();
      int used = DisplayConfig.messageCount();
      if ((type == 12 || type == 4) && used + this.selectedCount > limit) {
         // Example: limit 100, used 95, selected 8 gives 103 > 100, so 5 slots are kept; the
         // dialog then gets "95" and "5", since selectedCount is already lowered.
         this.trimEntries(-1L, Math.max(0, limit - used));
         this.host.post(6013, new Object[]{String.valueOf(used), String.valueOf(this.selectedCount)});
         return false;
      } else {
         return true;
      }
   }

   /**
    * Carries out the action that run prepared; only action 4 returns a nonzero count, and finish
    * is called only when the switch ends normally, so on an exception the caller must close the
    * connection.
    */
   public final int execute(int action, Object[] args) throws RecordStoreException, SyncException, IOException {
      int result = 0;
      if (this.abortRequested) {
         throw new SyncException(17, Strings.get(65));
      } else {
         switch(action) {
         case 0:
            this.matchCount = 0;
            this.host.post(6003, (Object[])null);
            // A null folder makes sendItem open and close its own destination list; false means a
            // code 27 failure was shown, and it becomes code 29 with the saved text.
            if (this.sendItem((FolderList)null, (ActionMask)args[0], 1, this.form)) {
               String text;
               int timeout;
               // A stop during the send gives the longer notice with key 69; otherwise the short
               // notice with key 70.
               if (this.stopRequested) {
                  text = Strings.get(69);
                  timeout = 3000;
               } else {
                  text = Strings.get(70);
                  timeout = 1500;
               }

               this.alert = Alerts.createNotice(text, timeout);
               this.displayHandler.replace(this.alert);
               this.alert = null;
               break;
            }

            throw new SyncException(29, this.errorMessage);
         case 1:
            {
               this.host.post(6002, (Object[])null);
               this.collectSent();
               int size = this.items.size();
               // When fewer items were sent than queued, a 3-second alert shows both counts; when
               // all were sent, the gauge is filled.
               if (this.matchCount != this.items.size()) {
                  this.alert = Alerts.createAlert(Strings.get(71, new String[]{String.valueOf(this.matchCount), String.valueOf(this.items.size())}), 3000);
               } else {
                  this.alert = Alerts.createNotice(Strings.get(72, new String[]{String.valueOf(this.matchCount)}), 1500);
                  this.updateGauge(size, size);
               }

               this.displayHandler.replace(this.alert);
               this.alert = null;
               break;
            }
         case 2:
            if (this.abortRequested) {
               throw new SyncException(17, (String)null);
            }

            // gatherEntries inside prepareEntries reads the folder from args[1], so args must hold
            // at least two elements here.
            this.prepareEntries(action, (FolderList)args[1]);
            this.host.post(6006, (Object[])null);
            this.sendSelected((FolderList)args[1]);
            // Reports 1 whatever sendSelected did, since sendSelected returns nothing.
            this.host.handleResult(1);
            break;
         case 3:
            {
               if (this.abortRequested) {
                  throw new SyncException(17, (String)null);
               }

               this.prepareEntries(action, (FolderList)args[1]);
               this.host.post(6016, (Object[])null);
               int deleted = this.deleteItems((FolderList)args[1]);
               this.host.handleResult(deleted);
               break;
            }
         case 4:
            // bulkMode picks processAll, which saves every remaining entry, or sendBatch, which
            // may put a notice body on some entries.
            if (this.profile.bulkMode) {
               this.host.post(6004, (Object[])null);
               result = this.processAll(this.profile);
               break;
            }

            this.host.post(6005, (Object[])null);
            result = this.sendBatch();
            break;
         default:
            break;
         }

         this.finish();
         return result;
      }
   }

   /**
    * Closes the channel before the streams so the elapsed time is recorded, then hands that time,
    * reset to zero, to the store.
    */
   public final void finish() throws IOException {
      this.closeChannels();
      this.closeStreams();
      this.dataStore.saveItems(this.takeElapsedTime());
   }

   /**
    * Gathers and checks what the action needs before any connection; each empty case throws its
    * own code.
    */
   private void prepare(int action, Object[] args) throws SyncException {
      int state = this.host.state;
      // Action 1 and non-rescan action 5 need outbox items; action 3 needs checked items from
      // args[0]; other actions gather nothing here.
      if (action != 1 && (action != 5 || this.rescan)) {
         if (action == 3) {
            this.filteredItems = this.collectChecked((FolderList)args[0]);
            if (this.filteredItems.size() == 0) {
               throw new SyncException(26, Strings.get(37));
            }
         }
      } else {
         this.items = this.collectItems();
         if (this.items.size() == 0) {
            throw new SyncException(25, Strings.get(46));
         }
      }

      boolean fullConfig;
      // Actions 2 and 3 configure with fullConfig false; every other action with true.
      if (action != 3 && action != 2) {
         fullConfig = true;
      } else {
         fullConfig = false;
      }

      Alerts.configure(this.dataStore, fullConfig, true);
      // While host.state is 1300, the credential dialog built for that id is active, so these
      // emptiness checks are skipped.
      if (state != 1300) {
         // Receiving actions need a non-empty messageText, which startChannel can later replace
         // from args[1].
         if ((action == 4 || action == 3 || action == 2) && this.profile.messageText.length() == 0) {
            throw new SyncException(30, "");
         }

         // Credentials are required but no password has been entered
         if ((action == 1 || action == 0) && this.profile.userName.length() > 0 && this.profile.password.length() == 0 && this.profile.authType != 0) {
            throw new SyncException(30, "");
         }
      }
   }

   private void openConnection(int action) throws SyncException, CertificateException, ConnectionNotFoundException, IllegalArgumentException {
      this.startTime = 0L;
      StringBuffer url;
      int port;
      if (action != 0 && action != 1 && (action != 5 || this.rescan)) {
         String scheme = this.profile.altSecure && DisplayConfig.supportsSsl() ? "ssl://" : "socket://";
         url = (new StringBuffer()).append(scheme).append(this.profile.altHost).append(":");
         port = this.profile.altPort;
      } else {
         String scheme = this.profile.plainSecure && DisplayConfig.supportsSsl() ? "ssl://" : "socket://";
         url = (new StringBuffer()).append(scheme).append(this.profile.host).append(":");
         port = this.profile.port;
      }

      String address = url.append(port).toString();
      // Kept so the finally block can close the old socket once it has been replaced.
      SocketConnection previous = this.socket;
      if (this.abortRequested) {
         throw new SyncException(16, Strings.get(8));
      }

      InputStream in;
      OutputStream out;
      try {
         connect: {
            // With an existing socket, try once and wait before the final attempt
            if (this.socket != null) {
               try {
                  // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
                  this.socket = (SocketConnection)Connector.open(address, 3, true);
                  this.connected = true;
                  break connect;
               } catch (IOException e) {
                  // On failure the old socket is closed and dropped, and the code waits 2.5
                  // seconds before the single further attempt below.
                  this.socket.close();
                  this.socket = null;
                  this.connected = false;
                  Thread.sleep(2500L);
               } catch (Exception e) {
                  // Certificate failures skip the retry so they reach the mapping to code 33.
                  if (e instanceof CertificateException) {
                     throw e;
                  }

                  Thread.yield();
                  this.socket.close();
                  this.socket = null;
                  this.connected = false;
                  Thread.sleep(2500L);
               }
            }

            // The only attempt when there was no earlier socket; failures go to the catch blocks
            // below, nearly all as code 22.
            this.socket = (SocketConnection)Connector.open(address, 3, true);
            this.connected = true;
         }

         if (this.abortRequested) {
            throw new SyncException(16, Strings.get(8));
         }

         // Later steps treat the session as secure only when the opened connection is a
         // SecureConnection, whatever the profile flags say.
         this.secure = this.socket != null && this.socket instanceof SecureConnection;
         this.commandListener.backCommand = CommandFactory.create(this.commandListener.backCommand, Strings.get(350), 2, 0);
         // Needs form to be built already (run posts 6000 before this); if it is null, the
         // resulting exception ends as code 22.
         this.form.addCommand(this.commandListener.backCommand);
         in = this.socket.openInputStream();
         out = this.socket.openOutputStream();
         if (this.secure) {
            // Option 0 is SocketConnection.DELAY; setting it to 0 turns off batching of small
            // writes.
            this.socket.setSocketOption((byte)0, 0);
         }

         this.startTime = System.currentTimeMillis();
      } catch (ConnectionNotFoundException e) {
         throw new SyncException(22, Strings.get(43));
      } catch (CertificateException e) {
         // Reasons 0, 14 and 8 select text key 11, reason 3 selects key 9, and any other reason
         // keeps key 10.
         byte reason = e.getReason();
         String text = Strings.get(10);
         if (reason != 0 && reason != 14 && reason != 8) {
            if (reason == 3) {
               text = Strings.get(9);
            }
         } else {
            text = Strings.get(11);
         }

         throw new SyncException(33, text);
      } catch (IOException e) {
         throw new SyncException(22, Strings.get(43));
      } catch (Exception e) {
         throw new SyncException(22, Strings.get(43));
      } finally {
         // The old socket is closed only when a new one replaced it; a close failure is ignored so
         // it cannot hide the real outcome.
         if (previous != null && previous != this.socket) {
            try {
               previous.close();
            } catch (IOException e) {
            }
         }

         if (this.abortRequested) {
            throw new SyncException(16, Strings.get(8));
         }
      }

      try {
         // Sending actions use the bulk channel; receiving actions use the plain channel for
         // profile.mode 0 and the SSL-stream channel for mode 1.
         if (action == 0 || action == 1 || action == 5 && !this.rescan) {
            this.bulkChannel = new BulkChannel(this.profile, in, out, this);
            return;
         }

         if (this.profile.mode == 0) {
            this.plainChannel = new PlainChannel(this.profile, in, out, this);
            this.useStreamChannel = false;
            return;
         }

         // For any other profile.mode no channel is created, and useStreamChannel keeps its
         // previous value.
         if (this.profile.mode == 1) {
            this.sslChannel = new SslChannel(in, out, this);
            this.useStreamChannel = true;
         }
      } catch (IOException e) {
         throw new SyncException(22, Strings.get(43));
      }
   }

   /**
    * Asks the first channel set, in the order bulk, plain, SSL; with none set it returns false.
    */
   public final boolean isBusy() {
      if (this.bulkChannel != null) {
         return this.bulkChannel.isBusy();
      } else if (this.plainChannel != null) {
         return this.plainChannel.isBusy();
      } else {
         return this.sslChannel != null ? this.sslChannel.isBusy() : false;
      }
   }

   /**
    * Records whether the channel was busy in connected, closes and clears every channel, then
    * measures the session time once.
    */
   private void closeChannels() throws IOException {
      if (this.bulkChannel != null || this.plainChannel != null || this.sslChannel != null) {
         this.connected = this.isBusy();
      }

      if (this.bulkChannel != null) {
         this.bulkChannel.closeQuietly();
         this.bulkChannel = null;
      }

      if (this.plainChannel != null) {
         this.plainChannel.close(true);
         this.plainChannel = null;
      }

      if (this.sslChannel != null) {
         this.sslChannel.close(true);
         this.sslChannel = null;
      }

      // elapsedTime is set only while it is zero, so a second close before takeElapsedTime keeps
      // the first measurement.
      if (this.elapsedTime == 0L && this.startTime > 0L) {
         this.elapsedTime = System.currentTimeMillis() - this.startTime;
      }

   }

   /**
    * Whether close succeeds or throws, the finally block clears the socket reference and the
    * connected flag.
    */
   public final void closeSocket() {
      try {
         if (this.socket != null) {
            this.socket.close();
         }

      } catch (Exception e) {
         return;
      } finally {
         this.socket = null;
         System.gc();
         this.connected = false;
      }

   }

   /**
    * Each stream is closed in its own try, so a failure or null on the input side does not stop
    * the output side; both fields end null.
    */
   private void closeStreams() {
      try {
         this.inputStream.close();
      } catch (Exception e) {
      } finally {
         this.inputStream = null;
      }

      try {
         this.outputStream.close();
      } catch (Exception e) {
         return;
      } finally {
         this.outputStream = null;
      }

   }

   /**
    * Returns the measured time and resets it, so a second call returns 0 until a later session is
    * timed.
    */
   public final long takeElapsedTime() {
      long elapsed = this.elapsedTime;
      if (this.elapsedTime != 0L) {
         this.elapsedTime = 0L;
      }

      return elapsed;
   }

   private void startChannel(int action, Object[] args) throws IOException, SyncException {
      // Receiving actions take an optional new messageText from args[1] and finish the channel's
      // setup; sending actions take an optional password from args[1] and start the bulk channel
      // on the socket.
      if (action != 0 && action != 1 && (action != 5 || this.rescan)) {
         this.profile.messageText = args != null && args.length > 1 && args[1] != null ? (String)args[1] : this.profile.messageText;
         if (this.profile.mode == 1) {
            try {
               this.sslChannel.finish(this.profile);
            } catch (Exception e) {
               // An SSL setup failure of any kind is reported as code 4 with the channel's own
               // error text.
               throw new SyncException(4, this.sslChannel.errorText);
            }
         } else {
            this.plainChannel.finish(this.profile);
         }
      } else {
         this.profile.password = args != null && args.length > 1 && args[1] != null ? (String)args[1] : this.profile.password;
         this.bulkChannel.start(this.socket);
      }

   }

   /**
    * Loads the pending pairs and fills the entry arrays from the active channel, capped at
    * maxBatch, then returns how many entries have sizes.
    */
   public final int fetchEntries(Settings settings) throws SyncException, IOException, Exception {
      Runtime.getRuntime().totalMemory();
      Runtime.getRuntime().freeMemory();
      System.currentTimeMillis();

      try {
         this.pendingList = settings.loadItems();
         // profile.mode 1 reads from the SSL-stream channel, any other mode from the plain
         // channel.
         if (settings.mode == 1) {
            this.itemCount = this.sslChannel.totalCount;
            if (this.itemCount < 1) {
               return 0;
            }

            // Example: 50 entries on the channel with maxBatch 20 gives arrays of length 20.
            int limit = Math.min(settings.maxBatch, this.itemCount);
            this.entryNames = new String[limit];
            this.entryStatus = new int[limit];
            int found;
            // The last collect argument is 3 when profile.useStream is set and 1 otherwise.
            if (this.profile.useStream) {
               found = this.sslChannel.collect(limit, this.pendingList, this.entryNames, this.entryStatus, 3);
            } else {
               found = this.sslChannel.collect(limit, this.pendingList, this.entryNames, this.entryStatus, 1);
            }

            if (found > 0) {
               this.entrySizes = new int[limit];
               this.sslChannel.resolve(found, this.entryStatus, this.entrySizes, false);
            }

            // When entrySizes is still null, nothing was resolved and selectedCount becomes 0.
            this.selectedCount = this.entrySizes != null ? found : 0;
            if (this.abortRequested) {
               throw new SyncException(16, (String)null);
            }
         } else {
            this.itemCount = this.plainChannel.count();
            if (this.itemCount < 1) {
               return 0;
            }

            int limit = Math.min(settings.maxBatch, this.itemCount);
            this.entryNames = new String[limit];
            this.entryStatus = new int[limit];
            int found = this.plainChannel.collect(limit, this.pendingList, this.entryNames, this.entryStatus, false);
            if (found > 0) {
               this.entrySizes = new int[limit];
               this.plainChannel.resolve(found, this.entryStatus, this.entrySizes);
            }

            this.selectedCount = this.entrySizes != null ? found : 0;
            if (this.abortRequested) {
               throw new SyncException(16, (String)null);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
         // Channel I/O failures become code 39; other exceptions are printed and rethrown
         // unchanged.
         throw new SyncException(39, (String)null);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

      System.gc();
      Runtime.getRuntime().totalMemory();
      Runtime.getRuntime().freeMemory();
      System.currentTimeMillis();
      return this.selectedCount;
   }

   /**
    * Deselects folder items that do not fit the budget, or with budget -1 deselects the first
    * count elements, keeping folder.selectedCount in step.
    */
   private FolderList trimToBudget(FolderList folder, long budget, int count) {
      if (budget != -1L) {
         for(int index = 0; index < folder.size(); ++index) {
            ActionMask item;
            if (((LayoutItem)(item = (ActionMask)folder.elementAt(index))).selected && !item.hasFlag(2)) {
               long size = this.clampTime(item.timestamp);
               // An item is kept only when the budget stays strictly above zero; for example,
               // sizes 400 and 600 with budget 1000 keep 400 (600 left) and drop 600, since 600 -
               // 600 is not above zero.
               if (budget - size > 0L) {
                  budget -= size;
               } else {
                  item.setSelected(false, true);
                  --folder.selectedCount;
               }
            }
         }
      } else if (count != -1) {
         for(int index = 0; index < count; ++index) {
            ((ActionMask)folder.elementAt(index)).setSelected(false, true);
            --folder.selectedCount;
         }
      }

      return folder;
   }

   /**
    * Clears entry slots that do not fit a byte budget, or with budget -1 clears every slot from
    * index keep onward, then lowers selectedCount to the slots left.
    */
   private void trimEntries(long budget, int keep) {
      int remaining = this.selectedCount;
      if (budget != -1L) {
         this.resultCount = 0;
         long left = budget;

         // Only the first selectedCount slots are checked; the strictly-positive rule means an
         // entry that uses the budget up exactly is dropped.
         for(int index = 0; index < this.selectedCount; ++index) {
            if (left - this.entrySizes[index] > 0L) {
               left -= (long)this.entrySizes[index];
            } else {
               this.entryNames[index] = "";
               this.entryStatus[index] = -1;
               this.entrySizes[index] = 0;
               --remaining;
            }
         }
      } else if (keep != -1 && this.selectedCount > keep) {
         for(int index = keep; index < this.selectedCount; ++index) {
            this.entryNames[index] = "";
            this.entryStatus[index] = -1;
            this.entrySizes[index] = 0;
            --remaining;
         }
      }

      this.selectedCount = remaining;
   }

   /**
    * Downloads every usable entry in full into the profile's folder, records each (name, id) pair,
    * and returns the number saved.
    */
   private int processAll(Settings settings) throws IOException, SyncException, RecordStoreException {
      this.doneCount = 0;
      this.errorCount = 0;
      this.failCount = 0;
      int folderId = this.dataStore.findFolder(settings.folder);
      FolderList folder = new FolderList(folderId, this.dataStore);

      try {
         System.gc();
         this.updateGauge(this.doneCount, this.selectedCount);
         this.stopRequested = false;
         int length = this.entryStatus.length;

         // Stops once selectedCount entries are done, at the end of the arrays, or on cancel or
         // stop; slots with status -1 are skipped and not counted.
         for(int index = 0; this.doneCount < this.selectedCount && index < length && !this.cancelled && !this.stopRequested; ++index) {
            this.setItemText(this.statusItem, (new StringBuffer()).append(this.doneCount).append(" / ").append(this.selectedCount).toString());
            if (this.entryStatus[index] > -1) {
               MessageData message = new MessageData(settings);
               // full is true, so transferEntry always writes the whole entry here.
               this.transferEntry(message, this.entryNames[index], this.entryStatus[index], this.entrySizes[index], true);
               // Both fields take the entry size as given by the channel.
               message.size = this.entrySizes[index];
               message.timeLimit = this.entrySizes[index];
               message.finish();
               this.saveMessage(message, folder);
               // remove is false, so the SSL-stream channel only marks the entry and the plain
               // channel leaves it alone.
               this.markEntry(this.entryNames[index], this.entryStatus[index], false);
               // The (name, id) pair lets lookup later map the stored message id back to the
               // channel name.
               this.pendingList.addElement(this.entryNames[index]);
               this.pendingList.addElement(String.valueOf(message.id));
               ++this.doneCount;
               this.updateGauge(this.doneCount, this.selectedCount);
            }
         }

         this.updateGauge(this.doneCount, this.selectedCount);
         this.setItemText(this.statusItem, (new StringBuffer()).append(this.doneCount).append(" / ").append(this.selectedCount).toString());
         this.alert = Alerts.createNotice(Strings.get(26, new String[]{String.valueOf(this.doneCount), String.valueOf(this.errorCount)}), 1500);
         this.displayHandler.replace(this.alert);
         this.alert = null;
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure in the loop becomes code 20 with the original message.
         throw new SyncException(20, e.getMessage());
      } finally {
         // Runs on success and on failure, so pairs for messages already saved are persisted
         // before the arrays are dropped.
         settings.saveItems(this.pendingList);
         this.clearTransient();
         folder.closeStreams();
      }

      return this.doneCount;
   }

   /**
    * Sends a message that matches the store's four rules to special folder +3 (sortMode 0) or
    * marks it read (sortMode 1) and counts it in errorCount; any other message is added to the
    * target folder and counted in failCount.
    */
   private void saveMessage(MessageData message, FolderList folder) throws IOException, RecordStoreException {
      if (message.matches(this.dataStore.ruleA, this.dataStore.ruleB, this.dataStore.ruleC, this.dataStore.ruleD)) {
         if (this.dataStore.sortMode == 0) {
            folder.insertMessage(FolderList.specialBase + 3, message);
         } else if (this.dataStore.sortMode == 1) {
            message.markRead();
         }

         ++this.errorCount;
      } else {
         folder.addMessage(message);
         ++this.failCount;
      }

   }

   /**
    * Shows text key 295, removes the retry command and detaches the listener from the current
    * form; does nothing when no info item was built.
    */
   public final void clearInfo() {
      if (this.infoItem != null) {
         this.setItemText(this.infoItem, Strings.get(295));
         this.form.removeCommand(this.host.commands.retryCommand);
         this.form.setCommandListener(null);
      }

   }

   private void setInfoCount(int count) {
      if (this.infoItem != null) {
         this.infoItem.setText(Strings.get(311, new String[]{String.valueOf(count)}));
      }

   }

   /**
    * Only the two known items are updated, so text passed with null or any other item is dropped.
    */
   private void setItemText(StringItem item, String text) {
      if (item != null) {
         if (item == this.statusItem && this.statusItem != null) {
            this.statusItem.setText(text);
         } else if (item == this.infoItem && this.infoItem != null) {
            this.infoItem.setText(text);
         }
      }

   }

   /**
    * Skips the update when there is no gauge, when max is 0, or when value exceeds max, so a bad
    * count cannot throw from Gauge.
    */
   private void updateGauge(int value, int max) {
      if (this.progressGauge != null && max >= value && max > 0) {
         this.progressGauge.setMaxValue(max);
         this.progressGauge.setValue(value);
      }

   }

   /**
    * Scales progress to permille so byte counts larger than an int still fit the gauge; example:
    * 300 of 1200 gives 250. The max > 0 check keeps the division safe.
    */
   public final void updateSecondary(long value, long max) {
      if (this.secondaryGauge != null && value <= max && max > 0L) {
         long permille = value * 1000L / max;
         this.secondaryGauge.setMaxValue(1000);
         this.secondaryGauge.setValue((int)permille);
      }

   }

   private void setLabel(String text) {
      if (this.secondaryGauge != null) {
         this.secondaryGauge.setLabel(Strings.get(220, new String[]{text}));
      }

   }

   /**
    * Loads the outbox page sized from DisplayConfig.getUsed() and keeps this account's items; any
    * failure is printed and the items gathered so far are returned.
    */
   private Vector collectItems() {
      Vector result = new Vector();

      try {
         FolderList outbox = new FolderList(FolderList.specialBase + 1, this.dataStore);
         outbox.loadPage(0, DisplayConfig.getUsed()[FolderList.specialBase + 1]);
         int size = outbox.size();

         for(int index = 0; index < size; ++index) {
            ActionMask item;
            if ((item = (ActionMask)outbox.elementAt(index)).account == this.profile.account) {
               result.addElement(item);
            }
         }

         // The kept items stay referenced in result after the list is emptied and its streams are
         // closed.
         outbox.removeAllElements();
         outbox.closeStreams();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Keeps selected items of this account without flag 16384; a failure returns the items found up
    * to that point.
    */
   private Vector collectChecked(FolderList folder) {
      Vector result = new Vector();

      try {
         int size = folder.size();

         for(int index = 0; index < size; ++index) {
            ActionMask item;
            if (((LayoutItem)(item = (ActionMask)folder.elementAt(index))).selected && !item.hasFlag(16384) && item.account == this.profile.account) {
               result.addElement(item);
            }
         }

         folder.closeStreams();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Sends each queued item through one shared Sent list, counting successes in matchCount; a stop
    * ends the loop and the list is always closed.
    */
   private void collectSent() throws SyncException {
      int size = this.items.size();
      FolderList sent = new FolderList(FolderList.specialBase + 2, this.dataStore);

      try {
         this.matchCount = 0;

         for(int index = 0; index < size && !this.stopRequested; ++index) {
            // The label shows the number of the item about to be sent counted from successes, so
            // it can lag behind index + 1 after a failed item.
            this.setLabel(String.valueOf(this.matchCount + 1));
            if (this.sendItem(sent, (ActionMask)this.items.elementAt(index), index + 1, this.form)) {
               ++this.matchCount;
            }

            if (index < size) {
               this.updateGauge(index + 1, size);
            }

            System.gc();
         }
      } catch (SyncException e) {
         throw e;
      } finally {
         sent.closeStreams();
      }
   }

   /**
    * Writes one message of this account to the bulk channel and moves it to special folder +2;
    * items of other accounts return false without any I/O.
    */
   private boolean sendItem(FolderList folder, ActionMask item, int position, Displayable screen) throws SyncException {
      boolean sent = false;
      if (item.account == this.profile.account) {
         MessageData message = new MessageData(item.id, (int)item.account);

         try {
            if (this.mode == 1) {
               this.setLabel(String.valueOf(position));
            }

            message.open();
            this.updateSecondary(0L, (long)message.getSize());
            this.bulkChannel.open(message.getSize());
            // Writes with false when header 4 or 5 is non-empty, then with true when header 6 is
            // non-empty; either or both writes can be skipped.
            if (message.getHeader(4).length() > 0 || message.getHeader(5).length() > 0) {
               this.bulkChannel.write(this.profile, message, false);
            }

            if (message.getHeader(6).length() > 0) {
               this.bulkChannel.write(this.profile, message, true);
            }

            this.updateSecondary((long)message.getSize(), (long)message.getSize());
            // A folder created here is closed whether or not the move succeeds.
            boolean ownsFolder = false;
            if (folder == null) {
               folder = new FolderList(FolderList.specialBase + 2, this.dataStore);
               ownsFolder = true;
            }

            try {
               message.finish();
               folder.moveMessage(FolderList.specialBase + 1, FolderList.specialBase + 2, message);
               // Each count is adjusted from DisplayConfig.getMax() by the stored size, minus for
               // folder +1 and plus for folder +2.
               this.dataStore.adjustCount(FolderList.specialBase + 1, DisplayConfig.getMax()[FolderList.specialBase + 1] - message.getStoredSize());
               this.dataStore.adjustCount(FolderList.specialBase + 2, DisplayConfig.getMax()[FolderList.specialBase + 2] + message.getStoredSize());
            } finally {
               if (ownsFolder) {
                  folder.closeStreams();
               }
            }

            sent = true;
         } catch (SyncException e) {
            // Only code 27 is treated as an item failure that lets the loop go on; its text is
            // saved for execute and shown for 3 seconds before returning false.
            if (e.code != 27) {
               throw e;
            }

            this.errorMessage = e.message;
            Alert notice = Alerts.createAlert(e.message, 3000);
            this.displayHandler.showAlert(notice, screen);

            try {
               Thread.sleep(3000L);
            } catch (Exception ignored) {
            }

            sent = false;
         } catch (IOException e) {
            throw new SyncException(28, e.getMessage());
         } catch (RecordStoreException e) {
            throw new SyncException(40, e.getMessage());
         } catch (Exception e) {
            throw new SyncException(e);
         }
      }

      return sent;
   }

   /**
    * Builds the entry arrays from the folder and asks the active channel to fill in their names
    * and status; I/O failures become code 39.
    */
   private void prepareEntries(int action, FolderList folder) throws IOException, SyncException {
      if (this.abortRequested) {
         throw new SyncException(17, (String)null);
      } else {
         try {
            this.selectedCount = this.gatherEntries(action, folder);
            if (this.useStreamChannel) {
               // The SSL-stream channel is asked about all itemCount entries with mode 2; the
               // plain channel only about selectedCount entries with true.
               this.itemCount = this.sslChannel.totalCount;
               this.sslChannel.collect(this.itemCount, this.pendingList, this.entryNames, this.entryStatus, 2);
               if (this.abortRequested) {
                  throw new SyncException(17, (String)null);
               }
            } else {
               this.itemCount = this.plainChannel.count();
               this.plainChannel.collect(this.selectedCount, this.pendingList, this.entryNames, this.entryStatus, true);
               if (this.abortRequested) {
                  throw new SyncException(17, (String)null);
               }
            }

         } catch (IOException e) {
            throw new SyncException(39, (String)null);
         }
      }
   }

   /**
    * Handles only the folder item at getVisibleCount(): it downloads the entry when currentTime
    * exceeds the item's timestamp, otherwise writes the notice body through markFailed.
    */
   private void sendSelected(FolderList folder) throws IOException, SyncException, RecordStoreException {
      this.doneCount = 0;
      this.stopRequested = false;

      try {
         int selected = folder.selectedCount;
         this.updateGauge(this.doneCount, selected);
         ActionMask item;
         // Items already carrying flag 16384 are left untouched.
         if (folder != null && !(item = (ActionMask)folder.elementAt(folder.getVisibleCount())).hasFlag(16384) && !this.stopRequested) {
            long limit = this.profile.currentTime();
            long size = item.timestamp;
            if (limit > item.timestamp) {
               // Index 0 is used because gatherEntries builds one-slot arrays for action 2; the
               // notice shows only when sendEntry reports success.
               if (this.sendEntry(folder, item, true, 0)) {
                  this.alert = Alerts.createNotice(Strings.get(38), 1500);
                  this.displayHandler.replace(this.alert);
               }
            } else {
               this.markFailed(folder, item, size, true);
               this.alert = Alerts.createNotice(Strings.get(38), 1500);
               this.displayHandler.replace(this.alert);
            }
         }

         folder.closeStreams();
      } catch (Exception e) {
         e.printStackTrace();
         folder.closeStreams();
         // SyncException becomes code 24 and I/O code 37; other exceptions are printed and not
         // rethrown.
         if (e instanceof SyncException) {
            throw new SyncException(24, e.getMessage());
         }

         if (e instanceof IOException) {
            throw new SyncException(37, e.getMessage());
         }

         if (e instanceof RecordStoreException) {
            throw new SyncException(37, Strings.get(65));
         }
      } finally {
         this.alert = null;
      }

   }

   /**
    * Walks the folder and, for each selected item without flag 16384, downloads or marks it using
    * the entry slot matching its place among selected items, then unchecks all and returns the
    * count.
    */
   private int deleteItems(FolderList folder) throws IOException, SyncException, RecordStoreException {
      this.doneCount = 0;
      this.stopRequested = false;

      try {
         if (this.stopRequested) {
            throw new SyncException();
         }

         int total = this.filteredItems.size();
         if (folder != null && total > 0) {
            int index = 0;
            long limit = this.profile.currentTime();

            while(index < folder.size() && !this.stopRequested) {
               ActionMask item;
               if (((LayoutItem)(item = (ActionMask)folder.elementAt(index))).selected && !item.hasFlag(16384) && !this.stopRequested) {
                  ++this.doneCount;
                  // Relies on gatherEntries having filled the slots in the same folder order, so
                  // the nth matching item uses slot n - 1.
                  long size = this.entrySizes[this.doneCount - 1];
                  this.setLabel(String.valueOf(this.doneCount));
                  this.updateSecondary(0L, size);
                  this.setItemText((StringItem)null, Strings.get(220, new String[]{String.valueOf(this.doneCount)}));
                  // Example: with currentTime 5000, a stored size of 3000 goes to sendEntry, while
                  // 8000 goes to markFailed.
                  if (limit > size) {
                     this.sendEntry(folder, item, false, this.doneCount - 1);
                  } else {
                     this.markFailed(folder, item, size, false);
                  }
               }

               ++index;
               this.updateGauge(this.doneCount, total);
            }

            // Every item is unchecked after the loop, including those not reached because of a
            // stop.
            folder.setAllChecked(false);
            folder.closeStreams();
            this.alert = Alerts.createNotice(Strings.get(39, new String[]{String.valueOf(this.doneCount)}), 1500);
            this.displayHandler.replace(this.alert);
         }
      } catch (Exception e) {
         folder.closeStreams();
         if (e instanceof SyncException) {
            throw new SyncException(21, Strings.get(65));
         }

         if (e instanceof IOException) {
            // The item being handled when I/O failed is taken back out of the count before code 38
            // is thrown.
            --this.doneCount;
            throw new SyncException(38, e.getMessage());
         }
      } finally {
         this.alert = null;
      }

      return this.doneCount;
   }

   /**
    * Transfers each usable entry into a new message in the profile's folder, adding a notice body
    * to entries written whole, and returns how many were handled.
    */
   private int sendBatch() throws SyncException, IOException, RecordStoreException {
      int fetched = 0;
      int complete = 0;
      int noticed = 0;
      this.errorCount = 0;
      this.failCount = 0;
      int folderId = this.dataStore.findFolder(this.profile.folder);
      FolderList folder = new FolderList(folderId, this.dataStore);

      try {
         System.gc();
         int length = this.entryStatus.length;

         // Like processAll it skips slots with status -1 and stops at selectedCount, the end of
         // the arrays, or a stop request, but it does not check cancelled.
         for(int index = 0; fetched < this.selectedCount && index < length && !this.stopRequested; ++index) {
            if (this.entryStatus[index] > -1) {
               ++fetched;
               this.setLabel(String.valueOf(fetched));
               this.updateSecondary(0L, (long)this.entrySizes[index]);
               this.updateGauge(fetched, this.selectedCount);
               MessageData message = new MessageData(this.profile);
               boolean appendNotice;
               // A true result means the entry was written through the full branch; such an entry
               // gets the key-287 text as a UTF-8 plain-text body part.
               if (appendNotice = this.transferEntry(message, this.entryNames[index], this.entryStatus[index], this.entrySizes[index], false)) {
                  ++noticed;
                  byte[] text = Strings.get(287).getBytes("UTF-8");
                  message.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
                  message.setHeader(13, "8bit");
                  message.setEnvelope("0", "text/plain", "UTF-8", "", "8bit", "", 0L, text.length);
                  message.writeBody(text, 0, text.length, 0);
               } else {
                  ++complete;
               }

               message.close();
               message.finish();
               this.updateSecondary((long)this.entrySizes[index], (long)this.entrySizes[index]);
               this.saveMessage(message, folder);
               // Entries written by range are removed when autoSend is set; entries that got the
               // notice are only marked.
               this.markEntry(this.entryNames[index], this.entryStatus[index], !appendNotice);
               this.pendingList.addElement(this.entryNames[index]);
               this.pendingList.addElement(String.valueOf(message.id));
               // The slot is cleared after saving so the entry is not handled a second time.
               this.entryNames[index] = "";
               this.entryStatus[index] = -1;
               this.entrySizes[index] = 0;
            }
         }
      } catch (SyncException e) {
         e.printStackTrace();
         // Code 21 keeps its code with text key 34; every other failure becomes code 20 with key
         // 7.
         if (e.code == 21) {
            throw new SyncException(21, Strings.get(34));
         }

         throw new SyncException(20, Strings.get(7));
      } catch (Exception e) {
         e.printStackTrace();
         throw new SyncException(20, Strings.get(7));
      } finally {
         // This runs on every exit, so the notice and the saved list reflect any partial progress.
         // Other exceptions also end as code 20.
         this.processedCount = complete + noticed;
         this.alert = Alerts.createNotice(Strings.get(26, new String[]{String.valueOf(this.processedCount), String.valueOf(this.errorCount)}), 1500);
         this.displayHandler.replace(this.alert);
         this.alert = null;
         this.profile.saveItems(this.pendingList);
         this.clearTransient();
      }

      return this.processedCount;
   }

   /**
    * Writes one entry into message through the active channel and returns true only when the
    * full-entry branch was used; a status of -1 writes nothing.
    */
   private boolean transferEntry(MessageData message, String name, int status, int size, boolean full) throws SyncException, IOException, RecordStoreException {
      boolean result = false;
      int entry = status;
      long limit = this.profile.currentTime();
      if (entry != -1) {
         message.reset();
         boolean written;
         if (this.useStreamChannel) {
            // A range write is chosen only when currentTime exceeds the size and full is false;
            // example: limit 5000, size 3000 gives a range write and false, size 8000 a full write
            // and true.
            if (limit > size && !full) {
               this.sslChannel.write(message, String.valueOf(name), size, true, true);
               written = false;
            } else {
               this.sslChannel.write(message, String.valueOf(name), size, true);
               written = true;
            }
         } else if (limit > size && !full) {
            this.plainChannel.writeRange(message, entry, size);
            written = false;
         } else {
            this.plainChannel.writeOne(message, entry);
            written = true;
         }

         result = written;
      }

      return result;
   }

   /**
    * With autoSend and remove, deletes the entry from the channel, by name for a stream-mode SSL
    * profile and by status otherwise; without them, only the SSL channel marks the entry with 1.
    */
   private void markEntry(String name, int status, boolean remove) throws IOException, SyncException {
      if (this.profile.autoSend && remove) {
         if (this.profile.mode == 1) {
            if (this.profile.useStream) {
               this.sslChannel.removeName(name);
               return;
            }

            this.sslChannel.remove(status);
         } else {
            this.plainChannel.remove(status);
         }

      } else {
         if (this.profile.mode == 1) {
            this.sslChannel.mark(status, (byte)1);
         }

      }
   }

   // Pairs are stored as (name, id); returns the name stored before the matching id
   private static String lookup(Vector pairs, String id) {
      int found = -1;

      // Example: pairs "a","7","b","9" and id "9" match at index 3, so "b" is returned; with no
      // match the result is null.
      for(int index = 1; index < pairs.size() && found == -1; index += 2) {
         if (((String)pairs.elementAt(index)).compareTo(id) == 0) {
            found = index - 1;
         }
      }

      return found > -1 ? pairs.elementAt(found).toString() : null;
   }

   /**
    * Returns the even index of the first pair whose name equals key, or -1; a list with fewer than
    * two elements is never searched. Example: key "b" in "a","7","b","9" gives 2.
    */
   public static int indexOfKey(Vector pairs, String key) {
      if (pairs != null && pairs.size() >= 2) {
         int found = -1;

         for(int index = 0; index < pairs.size() && found == -1; index += 2) {
            if (((String)pairs.elementAt(index)).compareTo(key) == 0) {
               found = index;
            }
         }

         return found > -1 ? found : -1;
      } else {
         return -1;
      }
   }

   /**
    * Drops the pending list and entry arrays so their memory can be reclaimed; the entry arrays
    * must be rebuilt before the next transfer.
    */
   private void clearTransient() {
      this.pendingList = null;
      this.entryNames = null;
      this.entryStatus = null;
      this.entrySizes = null;
      System.gc();
   }

   /**
    * Values above profile.currentTime() are replaced by DisplayConfig.maxTime(); smaller or equal
    * values pass through unchanged.
    */
   private long clampTime(long value) {
      if (value > this.profile.currentTime()) {
         value = DisplayConfig.maxTime();
      }

      return value;
   }

   /**
    * Downloads the slot's entry into the item's existing message and updates its size and flags,
    * or when the slot has status -1 writes the key-310 notice body instead and returns false.
    */
   private boolean sendEntry(FolderList folder, ActionMask item, boolean notify, int index) throws IOException, SyncException, RecordStoreException {
      boolean sent = true;
      int id = item.id;
      if (this.entryStatus[index] != -1) {
         MessageData message = new MessageData(id, this.profile);
         message.open();
         long oldSize = message.getStoredSize();
         this.transferEntry(message, this.entryNames[index], this.entryStatus[index], this.entrySizes[index], false);
         message.close();
         message.finish();
         // Subtracting the old stored size and adding the new one keeps the folder total right
         // when the body is replaced.
         this.dataStore.adjustSize(folder.folderIndex, -oldSize);
         this.dataStore.adjustSize(folder.folderIndex, message.getStoredSize());
         this.markEntry(this.entryNames[index], this.entryStatus[index], true);
         this.updateSecondary((long)this.entrySizes[index], (long)this.entrySizes[index]);
         // A downloaded item loses flag 8192 and gains 1, 2 and 16384, plus 4 when attachments
         // were found; the 16384 flag keeps it out of later selections.
         item.removeFlag(8192);
         item.addFlag(2);
         item.addFlag(1);
         item.addFlag(16384);
         if (message.attachments > 0) {
            item.addFlag(4);
         }

         item.size = message.getStoredSize();
         folder.saveItem(item);
         // Only when notify is set is the item committed and refreshed here.
         if (notify) {
            item.commit();
            item.refresh();
         }
      } else {
         sent = false;
         this.updateSecondary((long)this.entrySizes[index], (long)this.entrySizes[index]);
         this.setInfoCount(1);
         // The notice body replaces the stored message; this item is always committed, and the
         // alert is shown only when notify is set.
         MessageData message = new MessageData(item.id, (int)item.account);
         message.open();
         byte[] text = Strings.get(310).getBytes("UTF-8");
         message.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
         message.setHeader(13, "8bit");
         message.setEnvelope("0", "text/plain", "UTF-8", "", "8bit", "", 0L, text.length);
         message.writeBody(text, 0, text.length, 0);
         message.close();
         message.finish();
         item.removeFlag(8192);
         item.addFlag(1);
         item.addFlag(2);
         folder.saveItem(item);
         item.commit();
         item.refresh();
         if (notify) {
            this.alert = Alerts.createAlert(Strings.get(41), 3000);
            this.displayHandler.replace(this.alert);
            this.alert = null;
         }
      }

      return sent;
   }

   /**
    * Writes the key-287 notice body into the item's message and flags it 1 and 16384; any failure
    * is silently dropped, so the caller goes on.
    */
   private void markFailed(FolderList folder, ActionMask item, long size, boolean notify) {
      this.updateSecondary(size, size);

      try {
         MessageData message = new MessageData(item.id, (int)item.account);
         message.open();
         byte[] text = Strings.get(287).getBytes("UTF-8");
         message.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
         message.setHeader(13, "8bit");
         message.setEnvelope("0", "text/plain", "UTF-8", "", "8bit", "", 0L, text.length);
         message.writeBody(text, 0, text.length, 0);
         message.close();
         message.finish();
         item.removeFlag(8192);
         item.addFlag(1);
         item.addFlag(16384);
         folder.saveItem(item);
         if (notify) {
            item.commit();
            item.refresh();
         }

      } catch (Exception e) {
      }
   }

   /**
    * Action 2 counts the item only when its id has a stored name. Action 3 gives every selected
    * item the next index, with an empty name when none is stored, so the arrays follow the folder.
    */
   private int gatherEntries(int action, FolderList folder) {
      // Each call reloads the pending pairs from the profile, replacing any list already held.
      this.pendingList = this.profile.loadItems();
      int count = 0;
      if (action == 2) {
         // Action 2 works only on the item at getVisibleCount(), the same item sendSelected
         // handles.
         ActionMask item = (ActionMask)folder.elementAt(folder.getVisibleCount());
         this.entryNames = new String[1];
         this.entryStatus = new int[1];
         this.entrySizes = new int[1];
         this.entryNames[0] = lookup(this.pendingList, String.valueOf(item.id));
         // Status starts at -1 in both branches; prepareEntries then calls the channel's collect
         // with these arrays.
         this.entryStatus[0] = -1;
         if (this.entryNames[0] != null) {
            this.entrySizes[0] = (int)item.timestamp;
            count = 1;
         }
      } else if (action == 3) {
         int selected = folder.selectedCount;
         this.entryNames = new String[selected];
         this.entryStatus = new int[selected];
         this.entrySizes = new int[selected];
         int size = folder.size();

         for(int index = 0; index < size; ++index) {
            Object element;
            ActionMask item;
            // Non-ActionMask elements are skipped, so only real message items take slots.
            if ((element = folder.elementAt(index)) instanceof ActionMask && ((LayoutItem)(item = (ActionMask)element)).selected && !item.hasFlag(16384)) {
               this.entryNames[count] = lookup(this.pendingList, String.valueOf(item.id));
               if (this.entryNames[count] == null) {
                  this.entryNames[count] = "";
               }
               this.entrySizes[count] = (int)item.timestamp;
               this.entryStatus[count] = -1;
               ++count;
            }
         }
      }

      return count;
   }
}
