/*
 * Drives the MIDlet's lifecycle, its top-level menus and the saved per-group storage statistics.
 * The constructor checks for optional APIs, drains pending push messages, reads application
 * properties and sizes the shared slot arrays. startApp then loads the saved statistics record,
 * warns when storage is nearly full and picks the first screen. Commands arrive on the UI thread
 * in commandAction, which only queues one command and wakes the worker thread in run; run passes
 * it to the active SyncTask, EditSession or RecordListScreen, in that order, or handles menu
 * navigation itself. Shared state lives in static fields such as currentTask, mainList and the
 * StoredRecord and MimeUtil arrays, so loadAppProperties must run before those arrays are
 * allocated and before loadState reads into MimeUtil.buffer.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;

/**
 * The constructor publishes the object in the static instance field, so commandAction and other
 * code can reach its commands and screenManager without a reference being passed around.
 */
public class EMCL3 extends MIDlet implements CommandListener, Runnable {
   public static EMCL3 instance;
   /**
    * run checks these three in a fixed order (task, then detail screen, then sub screen) and
    * clears whichever one's handler returns true.
    */
   public static SyncTask currentTask;
   public static EditSession currentDetailScreen;
   public static RecordListScreen currentSubScreen;
   public AlertCanvas screenManager;
   public ConnectionParams settings;
   /**
    * Loop flag for the worker thread in run; destroyApp sets it and startApp clears it on a first
    * start.
    */
   private static boolean isDestroyed;
   public static List mainList;
   private Form progressForm;
   private Alert dialog;
   public static Image[] icons = new Image[17];
   public static String midletVersion = "";
   public static boolean showEncodingMenu;
   public static String accountName;
   public static String listTitle;
   /**
    * The menu createScreen last built: 1 main list, 2 list of record types, 3 confirmation alert,
    * 4 statistics form, 5 per-type list, 6 options list, 7 and 8 two-choice lists. run uses it to
    * decide what a plain select means.
    */
   private int currentMenu = 0;
   /**
    * Index of the highlighted entry. commandAction refreshes it before run works, and createScreen
    * applies it to the next list it builds.
    */
   private int selectedIndex = 0;
   /**
    * Read from mainList at the start of every createScreen call, before mainList is replaced.
    */
   private int lastSelectedIndex = 1;
   public static boolean hasFileConnection = false;
   public static boolean hasCustomItem = false;
   public static boolean hasDeviceControl = false;
   public static boolean hasMessageConnection = false;
   public Command exitCommand;
   public Command backCommand;
   public Command extraCommandU;
   public Command confirmCommand;
   public Command cancelCommand;
   public Command extraCommandM;
   public Command selectCommand;
   public Command extraCommandR;
   public Command extraCommandS;
   public Command extraCommandO;
   public Command extraCommandI3;
   public Command extraCommandY;
   public Command extraCommandA13;
   public Command deleteCommand;
   public Command extraCommandN;
   public Command extraCommandT;
   public Command itemCommandZ;
   public Command allowSslFlag;
   public Command extraCommandL;
   public Command extraCommandE;
   public Command stopCommand;
   public Command itemCommandB5;
   public Command extraCommandE2;
   public Command extraCommandG;
   public Command extraCommandU2;
   public Command extraCommandOo;
   public Command extraCommandII;
   public Command extraCommandJ;
   public Command extraCommandW;
   public Command extraCommandQ;
   public Command extraCommandT2;
   public Command extraCommandX;
   public Command extraCommandD;
   public Command extraCommandJ2;
   public Command extraCommandA;
   public Command helpCommand;
   public Command continueCommand;
   public Command extraCommandZ;
   public Command extraCommandV;
   public Command extraCommandG2;
   public Command infoCommand;
   public Command viewCommand;
   public Command extraCommandD2;
   public Command extraCommandB;
   public Command extraCommandQ2;
   protected Command openCommand;
   protected Command sendCommand;
   protected Command searchCommand;
   protected Command settingsCommand;
   protected Command aboutCommand;
   protected Command helpMenuCommand;
   /**
    * Hand-off between commandAction and run. Both stay non-null while a command is queued or
    * running, so commandAction ignores further commands until run clears them.
    */
   private Command pendingCommand;
   private Displayable pendingDisplayable;
   public static RecordStore recordStore;
   /**
    * True once the statistics record exists; startApp passes its negation to saveState to choose
    * between adding record 1 and overwriting it.
    */
   private static boolean hasSavedState = false;
   private String[] pushConnections;
   public boolean hasPushConnections;
   /**
    * Holds an icon loading failure from the constructor, so startApp can show it once a display is
    * available.
    */
   private Exception startupError;
   /**
    * pauseApp sets these, so the next startApp restores the saved screen instead of repeating the
    * first-start work.
    */
   private boolean isPaused = false;
   private Displayable pausedDisplayable = null;

   public EMCL3() {
      this.pausedDisplayable = null;
      this.isPaused = false;
      this.startupError = null;
      hasFileConnection = this.isClassAvailable("javax.microedition.io.file.FileConnection");
      hasDeviceControl = this.isClassAvailable("com.nokia.mid.ui.DeviceControl");
      hasCustomItem = this.isClassAvailable("javax.microedition.lcdui.CustomItem");
      hasMessageConnection = this.isClassAvailable("javax.wireless.messaging.MessageConnection");
      this.settings = new ConnectionParams();
      this.hasPushConnections = false;
      if (this.settings.pushEnabled) {
         // listConnections(true) returns only connections that have input waiting, so
         // hasPushConnections is true only when some push connection had input at construction.
         this.pushConnections = PushRegistry.listConnections(true);
         this.hasPushConnections = this.pushConnections != null && this.pushConnections.length > 0;
         String[] connections = this.pushConnections;

         // Drain one pending message from each push connection
         for (int index = 0; index < connections.length; ++index) {
            MessageConnection connection = null;

            try {
               // Receiving takes the waiting message and discards it. Any failure, including a
               // ClassCastException for a connection that is not a MessageConnection, is swallowed
               // so the loop moves on to the next entry.
               connection = (MessageConnection)Connector.open(connections[index]);
               connection.receive();
            } catch (Exception e) {
            } finally {
               // Close runs in finally and its exceptions are ignored, including the one raised
               // when open failed and connection is still null.
               try {
                  connection.close();
               } catch (Exception e) {
               }

            }
         }
      }

      // instance is set before the remaining setup, so anything called from here on can already
      // reach this object through it.
      instance = this;
      // Must come before the slot arrays below: it sets StoredRecord.slotsPerBlock, which sizes
      // them, and it allocates MimeUtil.buffer, which loadState later reads into.
      this.loadAppProperties();
      this.backCommand = MimeUtil.obtainCommand(this.backCommand, Strings.get(193), 2, 1);
      this.exitCommand = MimeUtil.obtainCommand(this.exitCommand, Strings.get(62), 2, 0);
      // Five groups, matching the count of 5 that saveState writes and the five types listed in
      // menu 5.
      StoredRecord.groupCounts = new long[5];
      StoredRecord.groupCapacities = new long[5];
      StoredRecord.groupLoaded = new boolean[5];
      StoredRecord.slotOwners = new byte[StoredRecord.slotsPerBlock];
      StoredRecord.slotKeys = new short[StoredRecord.slotsPerBlock];
      StoredRecord.slotOffsets = new long[StoredRecord.slotsPerBlock];
      StoredRecord.slotPriorities = new long[StoredRecord.slotsPerBlock];

      // Every slot starts at -1. loadState overwrites only as many slots as the saved record
      // holds, so any slots beyond that keep -1.
      for (int slot = 0; slot < StoredRecord.slotsPerBlock; ++slot) {
         StoredRecord.slotOwners[slot] = -1;
         StoredRecord.slotKeys[slot] = -1;
         StoredRecord.slotOffsets[slot] = -1L;
         StoredRecord.slotPriorities[slot] = -1L;
      }

      // Fonts and the values derived from them are set only once per process. Both fonts use the
      // system face and medium size and differ only in style, plain or bold. Each derived value is
      // 200 or 170 minus the width of the same string in one of the fonts; for example, a width of
      // 40 gives 160 and 130.
      if (MimeUtil.titleFont == null) {
         MimeUtil.titleFont = Font.getFont(0, 0, 0);
         MimeUtil.bodyFont = Font.getFont(0, 1, 0);
         MimeUtil.retryCount = MimeUtil.titleFont.stringWidth(Strings.get(22));
         MimeUtil.errorCode = MimeUtil.bodyFont.stringWidth(Strings.get(22));
         MimeUtil.position = 200 - MimeUtil.retryCount;
         MimeUtil.mark = 170 - MimeUtil.retryCount;
         MimeUtil.depth = 200 - MimeUtil.errorCode;
         MimeUtil.state = 170 - MimeUtil.errorCode;
      }

      try {
         // Icons are loaded by index from /0.png to /16.png. The first missing or unreadable file
         // ends the loop, leaving later entries null, and the error is reported by startApp.
         for(int iconIndex = 0; iconIndex < icons.length; ++iconIndex) {
            icons[iconIndex] = Image.createImage("/" + iconIndex + ".png");
         }
      } catch (IOException e) {
         this.startupError = e;
      }

   }

   /**
    * Runs on the first start and on every resume; the isPaused flag separates the two paths.
    */
   protected void startApp() {
      Display display = Display.getDisplay(this);
      // The screen manager outlives pause and resume; on later starts it is only bound to the
      // current Display.
      if (this.screenManager == null) {
         this.screenManager = new AlertCanvas(display);
      } else {
         this.screenManager.setDisplay(display);
      }

      try {
         if (!this.isPaused) {
            isDestroyed = false;
            // The default entry is loaded first, so its name sets listTitle and its non-empty
            // account name sets accountName. The account entry then fills only values that are
            // still missing.
            ConnectionParams.loadParam(this.settings, ConnectionParams.defaultKey);
            if (this.settings != null) {
               listTitle = this.settings.defaultName;
               if (this.settings.accountName.length() > 0) {
                  accountName = this.settings.accountName;
               }
            }

            ConnectionParams.loadParam(this.settings, ConnectionParams.accountKey);
            if (this.settings != null) {
               if (listTitle == null || listTitle.length() == 0) {
                  listTitle = this.settings.defaultName;
               }

               // && binds tighter than ||, so a null accountName is always replaced, even by an
               // empty name, while an empty one is replaced only by a non-empty name.
               if (accountName == null || accountName.length() == 0 && this.settings.accountName.length() > 0) {
                  accountName = this.settings.accountName;
               }
            }

            // If neither entry supplied a name, the list title falls back to a fixed string.
            if (listTitle == null || listTitle.length() == 0) {
               listTitle = Strings.get(31);
            }

            // The main list is built before the worker thread starts, because commandAction and
            // run both use mainList.
            mainList = (List)this.createScreen((byte)1, 0);
            (new Thread(this)).start();
            this.currentMenu = 1;
            this.settings.init();
            this.settings.apply();

            // Load errors are ignored, and any counts read before the failure are kept. The
            // statistics otherwise stay at the zeros from the constructor.
            try {
               loadState();
            } catch (Exception e) {
            }

            // Two separate 95% checks, each with its own alert: stored bytes against
            // MimeUtil.startTime, which updateTotals sets to used plus available bytes, and stored
            // messages against slotsPerBlock.
            boolean nearlyFull = false;
            int usedBytes = 0;
            int messageCount = 0;
            long unusedTotal = 0L;

            int group;
            for(group = 0; group < StoredRecord.groupCounts.length; ++group) {
               messageCount += (int)StoredRecord.groupCounts[group];
               usedBytes += (int)StoredRecord.groupCapacities[group];
            }

            long totalBytes = MimeUtil.startTime;
            // For example, 950 bytes used of 1000 gives 95 and triggers the alert. A total that is
            // not positive counts as 100%.
            int percent = totalBytes > 0L ? (int)(usedBytes * 100L / totalBytes) : 100;
            if (percent >= 95) {
               nearlyFull = true;
               Alert alert = MimeUtil.createInfoAlert(Strings.get(202), -2);
               this.screenManager.showAlert(alert);
               alert = null;
            }

            // For example, 950 messages with the default 1000 slots gives 95 and shows the
            // count-based alert.
            percent = StoredRecord.slotsPerBlock > 0 ? messageCount * 100 / StoredRecord.slotsPerBlock : 100;
            if (percent >= 95) {
               nearlyFull = true;
               Alert alert = MimeUtil.createInfoAlert(Strings.get(80, new String[]{String.valueOf(messageCount), String.valueOf(StoredRecord.slotsPerBlock)}), -2);
               this.screenManager.showAlert(alert);
               alert = null;
            }

            // Writes the statistics back at once, adding a new record when none was saved yet and
            // otherwise overwriting record 1.
            saveState(!hasSavedState, true, false);
            // Exactly one first screen is chosen. An icon error comes first; next, a complete
            // setup (server URL, proxy host, proxy port and account name all non-empty); otherwise
            // an info alert over the main list.
            if (this.startupError != null) {
               Alert alert = MimeUtil.createErrorAlert(this.startupError.getMessage(), -2);
               this.screenManager.showAlertFrom(alert, mainList);
               alert = null;
            } else if (this.settings != null && this.settings.serverUrl.length() != 0 && this.settings.proxyHost.length() != 0 && this.settings.proxyPort.length() != 0 && this.settings.accountName.length() != 0) {
               // With push input waiting, a nearly full store shows a notice with 3000 passed as
               // its time. Otherwise the menu-3 confirmation alert is shown, and choosing confirm
               // starts SyncTask kind 1 in run.
               if (this.hasPushConnections) {
                  if (nearlyFull) {
                     Alert alert = MimeUtil.createInfoAlert(Strings.get(154), 3000);
                     this.screenManager.showAlertFrom(alert, mainList);
                  } else {
                     this.screenManager.showErrorAlert((Alert)this.createScreen((byte)3, 0));
                  }
               } else {
                  this.screenManager.showAlertFrom((Alert)null, mainList);
               }
            } else {
               Alert alert = MimeUtil.createInfoAlert(Strings.get(191), -2);
               this.screenManager.showAlertFrom(alert, mainList);
               alert = null;
            }
         } else {
            // Resume path: re-shows the screen saved by pauseApp and clears the pause state.
            this.screenManager.showAlertFrom((Alert)null, this.pausedDisplayable);
            this.pausedDisplayable = null;
            this.isPaused = false;
         }
      } catch (RecordStoreFullException e) {
         // RecordStoreFullException is a subclass of RecordStoreException, so it must be caught
         // before the generic handler to get its own message.
         Alert alert = MimeUtil.createErrorAlert(Strings.get(141), -2);
         this.screenManager.showAlertFrom(alert, mainList);
         alert = null;
      } catch (Exception e) {
         Alert alert = MimeUtil.createErrorAlert(e.getMessage(), -2);
         this.screenManager.showAlertFrom(alert, mainList);
         alert = null;
      }

      System.gc();
   }

   /**
    * Only remembers the visible screen. The stores and the worker thread are left as they are.
    */
   protected void pauseApp() {
      this.pausedDisplayable = this.screenManager.getDisplay().getCurrent();
      this.isPaused = true;
   }

   /**
    * Setting isDestroyed and notifying wakes the worker thread from wait, so its loop ends. The
    * record stores are then closed, with close exceptions ignored, before settings and MimeUtil
    * streams are released.
    */
   protected void destroyApp(boolean unconditional) {
      isDestroyed = true;
      synchronized(this) {
         this.notify();
      }

      this.isPaused = false;
      this.pausedDisplayable = null;
      this.screenManager = null;

      try {
         StoredPage.closeStore();
      } catch (Exception e) {
      }

      closeStore();

      try {
         StoredRecord.closeStore();
      } catch (Exception e) {
      }

      if (this.settings != null) {
         this.settings.release();
      }

      MimeUtil.closeStreams();
   }

   /**
    * Reads JAD properties and the locale into the static MimeUtil, ConnectionParams and
    * StoredRecord settings, and allocates the shared read buffer.
    */
   private void loadAppProperties() {
      midletVersion = this.getAppProperty("MIDlet-Version");
      String encodingMenu = this.getAppProperty("show_encoding_menu");
      // An absent property counts as true. Any value other than "true" (case and surrounding
      // spaces ignored) turns the menu off.
      if (encodingMenu == null || encodingMenu.trim().toLowerCase().equals("true")) {
         showEncodingMenu = true;
      } else {
         showEncodingMenu = false;
      }

      // The locale selects a pair of MimeUtil charsets. ZH-HK and ZH-TW share BIG5, and any other
      // locale pairs UTF-8 with ISO-8859-1.
      String locale = Strings.locale.toUpperCase();
      if (locale.equals("ZH-CN")) {
         MimeUtil.pendingValue = "GB2312";
         MimeUtil.systemCharset = "GB2312";
      } else if (!locale.equals("ZH-HK") && !locale.equals("ZH-TW")) {
         if (locale.equals("JA-JP")) {
            MimeUtil.pendingValue = "ISO-2022-JP";
            MimeUtil.systemCharset = "ISO-2022-JP";
         } else if (locale.equals("RU-RU")) {
            MimeUtil.pendingValue = "Windows-1251";
            MimeUtil.systemCharset = "Windows-1251";
         } else {
            MimeUtil.pendingValue = "UTF-8";
            MimeUtil.systemCharset = "ISO-8859-1";
         }
      } else {
         MimeUtil.pendingValue = "BIG5";
         MimeUtil.systemCharset = "BIG5";
      }

      // Entry 0 is always UTF-8, followed by up to eight recognised char_encoding_N properties and
      // then a closing entry with a null name. For example, char_encoding_1=BIG5 and
      // char_encoding_2=FOO give UTF-8, BIG5, null, with count 3.
      MimeUtil.nameIds[0] = 42;
      MimeUtil.names[0] = "UTF-8";
      int count = 1;

      for(int slot = 0; slot < 8; ++slot) {
         String encoding = this.getAppProperty("char_encoding_" + (slot + 1));
         // Names that are not recognised keep charsetId -1 and are skipped. Recognised spellings
         // without hyphens are rewritten to their hyphenated forms, while BIG5 and GB2312 are
         // stored as given.
         if (encoding != null && encoding.length() > 0) {
            int charsetId = -1;
            if (encoding.equals("ISO88591")) {
               charsetId = 38;
               encoding = "ISO-8859-1";
            } else if (encoding.equals("BIG5")) {
               charsetId = 34;
            } else if (encoding.equals("GB2312")) {
               charsetId = 37;
            } else if (encoding.equals("EUCJP")) {
               charsetId = 36;
               encoding = "EUC-JP";
            } else if (encoding.equals("ISO2022JP")) {
               charsetId = 40;
               encoding = "ISO-2022-JP";
            } else if (encoding.equals("SHIFTJIS")) {
               charsetId = 39;
               encoding = "Shift-JIS";
            } else if (encoding.equals("KOI8R")) {
               charsetId = 41;
               encoding = "KOI8-R";
            } else if (encoding.equals("WINDOWS1251")) {
               charsetId = 43;
               encoding = "Windows-1251";
            }

            if (charsetId > -1) {
               MimeUtil.nameIds[count] = (short)charsetId;
               MimeUtil.names[count++] = encoding;
            }
         }
      }

      MimeUtil.nameIds[count] = 35;
      MimeUtil.names[count++] = null;
      MimeUtil.count = count;
      String sslProperty = this.getAppProperty("Nokia-Allow-SSL");
      // Accepts "true" or "on" in any case; an absent property leaves SSL off.
      ConnectionParams.allowSsl = sslProperty != null && (sslProperty.toLowerCase().equals("true") || sslProperty.toLowerCase().equals("on"));
      String limitProperty = this.getAppProperty("Nokia-Debug-Max-Messages-On-Phone");
      // Defaults to 1000 and falls back to 1000 when the value doesn't parse. The constructor uses
      // it to size the StoredRecord slot arrays, and startApp uses it in the message-count check.
      StoredRecord.slotsPerBlock = 1000;
      if (limitProperty != null) {
         try {
            StoredRecord.slotsPerBlock = Integer.parseInt(limitProperty);
         } catch (Throwable e) {
            StoredRecord.slotsPerBlock = 1000;
         }
      }

      limitProperty = this.getAppProperty("Nokia-Retrieving-Message-Limit");
      // Defaults to 78848 bytes, and a value that doesn't parse falls back to the same number. It
      // becomes both the maximum length and the size of the shared buffer.
      MimeUtil.maxBufferSize = 78848;
      if (limitProperty != null) {
         try {
            MimeUtil.maxBufferSize = Integer.parseInt(limitProperty);
         } catch (Exception e) {
            MimeUtil.maxBufferSize = 78848;
         }
      }

      MimeUtil.maxLength = MimeUtil.maxBufferSize;
      // One byte larger than the limit. dataInput reads through a ByteArrayInputStream over this
      // same array, so bytes copied into MimeUtil.buffer, such as the record in loadState, are
      // what dataInput returns after reset.
      MimeUtil.buffer = new byte[MimeUtil.maxBufferSize + 1];
      MimeUtil.inputBuffer = new ByteArrayInputStream(MimeUtil.buffer);
      MimeUtil.dataInput = new DataInputStream(MimeUtil.inputBuffer);
   }

   /**
    * Builds the screen for a menu number and records it as currentMenu. List menus replace
    * mainList and get this object as listener; menus 3 and 4 return an alert or form and leave
    * mainList unchanged. A non-negative index becomes selectedIndex and is highlighted, and menus
    * 7 and 8 replace it with the current setting.
    */
   private Displayable createScreen(byte menu, int index) {
      Displayable screen = null;
      List list = null;
      // Drops the previous dialog and form before building a new screen, so the gc call below can
      // reclaim them.
      if (this.progressForm != null || this.dialog != null) {
         this.progressForm = null;
         this.dialog = null;
      }

      if (mainList != null) {
         this.lastSelectedIndex = mainList.getSelectedIndex();
      }

      System.gc();
      switch(menu) {
      case 1:
         // Implicit list (type 3) with text wrapping on (fit policy 1). Its five entries, in
         // order, match run's menu-1 cases 0 to 4.
         list = new List(listTitle, 3);
         list.setFitPolicy(1);
         list.append(Strings.get(60), icons[8]);
         list.append(Strings.get(66), icons[9]);
         list.append(Strings.get(110), icons[11]);
         list.append(Strings.get(119), icons[12]);
         list.append(Strings.get(63), icons[10]);
         // As the list's select command, an item choice reaches commandAction as selectCommand,
         // which run handles in its currentMenu switch.
         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         list.addCommand(this.exitCommand);
         this.openCommand = MimeUtil.obtainCommand(this.openCommand, Strings.get(68), 8, 0);
         list.addCommand(this.openCommand);
         this.sendCommand = MimeUtil.obtainCommand(this.sendCommand, Strings.get(67), 8, 1);
         list.addCommand(this.sendCommand);
         this.searchCommand = MimeUtil.obtainCommand(this.searchCommand, Strings.get(18), 8, 4);
         list.addCommand(this.searchCommand);
         this.settingsCommand = MimeUtil.obtainCommand(this.settingsCommand, Strings.get(77), 8, 6);
         list.addCommand(this.settingsCommand);
         this.aboutCommand = MimeUtil.obtainCommand(this.aboutCommand, Strings.get(32), 8, 7);
         list.addCommand(this.aboutCommand);
         this.helpMenuCommand = MimeUtil.obtainCommand(this.helpMenuCommand, Strings.get(45), 8, 8);
         list.addCommand(this.helpMenuCommand);
         break;
      case 2:
         // Four entries. run maps their indexes 0 to 3 to record types 4, 2, 5 and 3, both for a
         // plain select and for the settings command.
         list = new List(listTitle, 3);
         list.setFitPolicy(1);
         list.append(Strings.get(30), icons[13]);
         list.append(Strings.get(12), icons[14]);
         list.append(Strings.get(163), icons[15]);
         list.append(Strings.get(131), icons[16]);
         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         this.settingsCommand = MimeUtil.obtainCommand(this.settingsCommand, Strings.get(77), 8, 6);
         list.addCommand(this.settingsCommand);
         list.addCommand(this.backCommand);
         break;
      case 3:
         // The confirm and cancel commands are stored so run can match them by identity. run sets
         // both fields to null after either one is chosen, so each new dialog gets freshly
         // obtained commands.
         this.dialog = MimeUtil.createCommandAlert(Strings.get(151), this, this.confirmCommand = MimeUtil.obtainCommand(this.confirmCommand, Strings.get(208), 8, 0), this.cancelCommand = MimeUtil.obtainCommand(this.cancelCommand, Strings.get(155), 2, 0));
         screen = this.dialog;
         break;
      case 4:
         this.progressForm = new Form(Strings.get(53));
         int messageCount = 0;

         for(int group = 0; group < StoredRecord.groupCounts.length; ++group) {
            messageCount += (int)StoredRecord.groupCounts[group];
         }

         // Gauge maximum is slotsPerBlock and its value is the message total; for example, 250
         // messages with 1000 slots fills a quarter.
         Gauge gauge = new Gauge(Strings.get(102, new String[]{String.valueOf(messageCount)}), false, StoredRecord.slotsPerBlock, messageCount);
         this.progressForm.append(gauge);
         // The condition holds when the available size from updateTotals is positive. For example,
         // 300 used of a 1200 total gives 25; with no space reported it shows 100.
         int usedPercent = MimeUtil.startTime - MimeUtil.lastTime > 0L ? (int)(MimeUtil.lastTime * 100L / MimeUtil.startTime) : 100;
         Gauge usageGauge = new Gauge(Strings.get(206, new String[]{String.valueOf(usedPercent)}), false, 100, usedPercent);
         this.progressForm.append(usageGauge);

         for(int type = 0; type < 5; ++type) {
            long bytes = StoredRecord.groupCapacities[type];
            // Each group's share of the total; for example, 600 bytes of 2400 gives 25. If the
            // total is not positive it falls back to the share of used bytes, and when nothing is
            // used the gauge shows 0 of 1.
            int percent = MimeUtil.startTime > 0L ? (int)(bytes * 100L / MimeUtil.startTime) : (MimeUtil.lastTime == 0L ? 0 : (int)(bytes * 100L / MimeUtil.lastTime));
            int maxValue = MimeUtil.startTime > 0L ? 100 : (MimeUtil.lastTime == 0L ? 1 : 100);
            gauge = new Gauge(Strings.get(203, new String[]{StoredPage.getTypeLabelWithCount(type + 1, false), Strings.get(204, new String[]{String.valueOf(StoredRecord.groupCounts[type]), String.valueOf(percent)})}), false, maxValue, percent);
            this.progressForm.append(gauge);
         }

         this.progressForm.addCommand(this.backCommand);
         this.progressForm.setCommandListener(this);
         screen = this.progressForm;
         break;
      case 5:
         list = new List(Strings.get(77), 3);
         list.setFitPolicy(1);

         // Lists types 1 to 5. run's menu-5 case passes selectedIndex + 1 back as the type, so the
         // order here must stay in step.
         for(int type = 1; type <= 5; ++type) {
            list.append(StoredPage.getTypeHint(type), icons[10]);
         }

         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         list.addCommand(this.backCommand);
         break;
      case 6:
         list = new List(Strings.get(51), 3);
         list.setFitPolicy(1);
         // The first entry exists only when SSL is allowed, which moves the auto-sync entry from
         // index 1 to index 0; run's menu-6 case adjusts for this.
         if (ConnectionParams.allowSsl) {
            list.append(Strings.get(185, new String[]{this.settings.verboseEnabled ? Strings.get(21) : Strings.get(20)}), (Image)null);
         }

         list.append(Strings.get(56, new String[]{this.settings.autoSyncEnabled ? Strings.get(20) : Strings.get(21)}), (Image)null);
         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         list.addCommand(this.backCommand);
         break;
      case 7:
         list = new List(Strings.get(50), 3);
         list.setFitPolicy(1);
         list.append(Strings.get(157), (Image)null);
         list.append(Strings.get(186), (Image)null);
         // Highlights the current setting. run's menu-7 case writes selectedIndex == 1 back into
         // verboseEnabled.
         index = this.settings.verboseEnabled ? 1 : 0;
         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         list.addCommand(this.backCommand);
         break;
      case 8:
         list = new List(Strings.get(52), 3);
         list.setFitPolicy(1);
         list.append(Strings.get(55), (Image)null);
         list.append(Strings.get(28), (Image)null);
         // Same pattern for autoSyncEnabled, which run's menu-8 case writes back.
         index = this.settings.autoSyncEnabled ? 1 : 0;
         this.selectCommand = MimeUtil.obtainCommand(this.selectCommand, Strings.get(200), 4, 0);
         list.setSelectCommand(this.selectCommand);
         list.addCommand(this.backCommand);
      }

      this.currentMenu = menu;
      // Alerts and forms are returned as built; only lists get the selection, the listener and the
      // mainList assignment.
      if (menu != 3 && menu != 4) {
         System.gc();
         if (index >= 0) {
            this.selectedIndex = index;
         }

         list.setSelectedIndex(this.selectedIndex, true);
         list.setCommandListener(this);
         mainList = list;
         screen = mainList;
      }

      return screen;
   }

   /**
    * Runs on the UI thread and never does the work itself. It accepts a command only while the
    * screen manager is active and nothing is queued, saves the selection of the screen the command
    * came from, may show a busy message, and wakes run.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (this.screenManager.isActive() && this.pendingCommand == null && this.pendingDisplayable == null && command != null && displayable != null) {
         this.pendingCommand = command;
         this.pendingDisplayable = displayable;
         boolean showBusy = true;
         byte unusedIndex = -1;
         // Being on the main list means any detail or sub screen has been left, so the references
         // to them are dropped.
         if (displayable.equals(mainList) || mainList.isShown()) {
            currentDetailScreen = null;
            currentSubScreen = null;
            System.gc();
         }

         // The selection is saved on whichever screen object owns the displayable, so run's
         // handlers can read it later without touching the UI.
         if (currentDetailScreen != null && displayable.equals(currentDetailScreen.choiceList)) {
            currentDetailScreen.selectedIndex = currentDetailScreen.choiceList.getSelectedIndex();
         } else if (currentSubScreen != null && displayable.equals(currentSubScreen.getRootList())) {
            RecordListScreen.selectedIndex = currentSubScreen.getRootList().getSelectedIndex();
         } else if (currentSubScreen != null && displayable.equals(currentSubScreen.listView)) {
            currentSubScreen.choice = currentSubScreen.listView.getSelectedIndex();
         } else if (mainList != null) {
            this.selectedIndex = mainList.getSelectedIndex();
         }

         // Commands that are handled quickly or show their own screen need no busy message
         if (currentDetailScreen == null && command == this.backCommand || command == this.exitCommand || displayable.equals(mainList) && command.equals(this.selectCommand) && this.currentMenu == 1 && (this.selectedIndex == 0 || this.selectedIndex == 2 || this.selectedIndex == 4) || currentTask != null && currentTask.getKind() != 11 || currentTask != null && currentTask.getKind() == 11 && (command == this.helpCommand || command == this.continueCommand) || currentDetailScreen != null && command != this.itemCommandZ && command != this.viewCommand && command != this.infoCommand && command != this.backCommand && currentDetailScreen.currentItem != null && displayable != currentDetailScreen.currentItem.textBox && currentDetailScreen.currentItem.dataEditor == null && currentDetailScreen.pendingEditor == null || currentSubScreen != null && (command == this.selectCommand && currentSubScreen.getState() == 10 || command == this.stopCommand || command == this.extraCommandS)) {
            showBusy = false;
         }

         // A pending dialog on the sub screen or a pending editor on the detail screen turns the
         // busy message back on, even for the quick commands above.
         if (showBusy == false) {
            showBusy = currentSubScreen != null && currentSubScreen.pendingDialog != null || currentDetailScreen != null && currentDetailScreen.pendingEditor != null;
         }

         // With no task or screen object active, open, send, search and select on main entry 1
         // show no message, since run starts a SyncTask for them. No message is shown while
         // currentMenu is the confirmation alert.
         if (showBusy && ((this.currentMenu != 1 || this.selectedIndex != 1 || command != this.selectCommand) && command != this.openCommand && command != this.sendCommand && command != this.searchCommand || currentTask != null || currentSubScreen != null || currentDetailScreen != null) && this.currentMenu != 3) {
            instance.screenManager.showMessage(Strings.get(165));
         }

         // Wakes run, which waits on this same monitor.
         synchronized(this) {
            this.notify();
         }
      }

   }

   /**
    * Worker loop. Each pass handles the queued command if there is one, then clears the queue,
    * re-activates the screen manager and waits for the next notify from commandAction or
    * destroyApp.
    */
   public void run() {
      long started = 0L;

      while(!isDestroyed) {
         if (this.pendingCommand != null && this.pendingDisplayable != null) {
            started = System.currentTimeMillis();

            try {
               // A true result from a handler means that task or screen is finished; clearing it
               // hands later commands to the next owner down or to the menu code.
               if (currentTask != null) {
                  if (currentTask.handleCommand(this.pendingCommand, this.pendingDisplayable)) {
                     currentTask = null;
                     System.gc();
                  }
               } else if (currentDetailScreen != null) {
                  if (currentDetailScreen.onCommand(this.pendingCommand, this.pendingDisplayable)) {
                     currentDetailScreen = null;
                     System.gc();
                  }
               } else if (currentSubScreen != null) {
                  if (currentSubScreen.onCommand(this.pendingCommand, this.pendingDisplayable)) {
                     currentSubScreen = null;
                     System.gc();
                  }
               } else if (this.pendingCommand == this.exitCommand) {
                  this.destroyApp(false);
                  this.notifyDestroyed();
               } else if (this.pendingCommand == this.backCommand) {
                  // From the type list, back rebuilds the main list with entry 4, the one that
                  // opened the type list, highlighted. Otherwise it reuses the index selected in
                  // the list being left.
                  if (this.currentMenu == 2) {
                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)1, 4));
                  } else {
                     int index = 0;
                     if (mainList != null) {
                        index = mainList.getSelectedIndex();
                     }

                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)1, index));
                  }
               } else if (this.pendingCommand == this.cancelCommand) {
                  this.currentMenu = 1;
                  this.screenManager.showAlertFrom((Alert)null, mainList);
                  this.dialog = null;
                  this.confirmCommand = null;
                  this.cancelCommand = null;
               } else if (this.pendingCommand == this.confirmCommand) {
                  this.screenManager.showAlertFrom((Alert)null, mainList);
                  this.dialog = null;
                  this.confirmCommand = null;
                  this.cancelCommand = null;
                  currentTask = new SyncTask((byte)1);
                  currentTask.execute();
               } else if (this.pendingCommand == this.openCommand) {
                  currentTask = new SyncTask((byte)3);
                  currentTask.execute();
               } else if (this.pendingCommand == this.sendCommand) {
                  currentTask = new SyncTask((byte)4);
                  currentTask.execute();
               } else if (this.pendingCommand == this.searchCommand) {
                  currentTask = new SyncTask((byte)2);
                  currentTask.execute();
               } else if (this.pendingCommand == this.settingsCommand) {
                  // On the main menu this opens the per-type list. On the type list it starts a
                  // kind-11 task for the highlighted type, using the same index-to-type mapping as
                  // a plain select there.
                  if (this.currentMenu == 1) {
                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)5, 0));
                  } else if (this.currentMenu == 2) {
                     int type;
                     if (this.selectedIndex == 0) {
                        type = 4;
                     } else if (this.selectedIndex == 1) {
                        type = 2;
                     } else if (this.selectedIndex == 2) {
                        type = 5;
                     } else {
                        type = 3;
                     }

                     currentTask = new SyncTask((byte)11, type);
                     currentTask.execute();
                  }
               } else if (this.pendingCommand == this.helpMenuCommand) {
                  this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)6, 0));
               } else if (this.pendingCommand == this.aboutCommand) {
                  this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)4, 0));
               } else {
                  int type;
                  switch(this.currentMenu) {
                  case 1:
                     switch(this.selectedIndex) {
                     case 0:
                        // EditSession can refuse with LimitException. Its message is shown with
                        // 3000 as its time, and no detail screen is kept.
                        try {
                           currentDetailScreen = new EditSession(mainList, null, null, 5, (byte)0, null);
                        } catch (LimitException limitError) {
                           Alert alert = MimeUtil.createInfoAlert(limitError.getMessage(), 3000);
                           instance.screenManager.showAlertFrom(alert, mainList);
                           currentDetailScreen = null;
                           alert = null;
                           System.gc();
                        }
                        break;
                     case 1:
                        currentTask = new SyncTask((byte)1);
                        currentTask.execute();
                        break;
                     case 2:
                        // Shows a message, calls MimeUtil.closeSocket(true), then returns to the
                        // main list.
                        instance.screenManager.showMessage(Strings.get(140));
                        MimeUtil.closeSocket(true);
                        this.screenManager.showAlertFrom((Alert)null, mainList);
                        break;
                     case 3:
                        currentSubScreen = new RecordListScreen(1, false);
                        this.screenManager.showAlertFrom((Alert)null, currentSubScreen.getRootList());
                        break;
                     case 4:
                        this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)2, 0));
                     }
                     break;
                  case 2:
                     if (this.selectedIndex == 0) {
                        type = 4;
                     } else if (this.selectedIndex == 1) {
                        type = 2;
                     } else if (this.selectedIndex == 2) {
                        type = 5;
                     } else {
                        type = 3;
                     }

                     currentSubScreen = new RecordListScreen(type, false);
                     this.screenManager.showAlertFrom((Alert)null, currentSubScreen.getRootList());
                     break;
                  case 3:
                  case 4:
                  default:
                     break;
                  case 5:
                     currentTask = new SyncTask((byte)11, this.selectedIndex + 1);
                     currentTask.execute();
                     break;
                  case 6:
                     // For example, with SSL allowed, index 0 opens menu 7 and index 1 opens menu
                     // 8; without SSL, the only entry (index 0) opens menu 8.
                     type = 7 + this.selectedIndex;
                     if (!ConnectionParams.allowSsl) {
                        ++type;
                     }

                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)type, 0));
                     break;
                  case 7:
                     // Stores the choice, persists settings, then returns to the options list with
                     // its first entry highlighted.
                     this.settings.verboseEnabled = this.selectedIndex == 1;
                     this.settings.persist();
                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)6, 0));
                     break;
                  case 8:
                     this.settings.autoSyncEnabled = this.selectedIndex == 1;
                     this.settings.persist();
                     // The options list is rebuilt with the auto-sync entry highlighted: index 1
                     // when the SSL entry is shown and 0 otherwise.
                     this.screenManager.showAlertFrom((Alert)null, this.createScreen((byte)6, ConnectionParams.allowSsl ? 1 : 0));
                  }
               }
            } catch (Exception e) {
               // Any exception from a handler becomes an error alert over the main list, and the
               // loop keeps running.
               MimeUtil.showAlert(e.getMessage(), mainList, AlertType.ERROR, -2);
            }

            // A command handled in under 100 ms is followed by a 50 ms pause before the queue
            // reopens, which spaces out accepted commands.
            if (System.currentTimeMillis() - started < 100L) {
               MimeUtil.sleep(50);
            }
         }

         synchronized(this) {
            // Clearing the pending pair lets commandAction accept the next command.
            this.pendingCommand = null;
            this.pendingDisplayable = null;
            AlertCanvas manager = this.screenManager;
            if (manager != null) {
               manager.setActive(true);
            }

            try {
               this.wait();
            } catch (Throwable ignored) {
            }
         }
      }

   }

   /**
    * Uses the same order as run. With no task or screen object it rebuilds the current menu
    * through createScreen, which for menus 3 and 4 makes a new alert or form.
    */
   public Displayable getCurrentScreen() {
      if (currentTask != null) {
         return currentTask.currentDisplayable();
      } else if (currentDetailScreen != null) {
         return currentDetailScreen.getScreen();
      } else {
         return currentSubScreen != null ? currentSubScreen.getRootList() : this.createScreen((byte)this.currentMenu, this.selectedIndex);
      }
   }

   // Alpha-blends overlay onto base; both images must have the same size
   public static Image overlayImage(Image base, Image overlay) {
      Image result = null;
      // Returns null unless both images exist and have the same width and height. In a chain of
      // overlays, one mismatch therefore makes the final result null.
      if (base != null && overlay != null && base.getWidth() == overlay.getWidth() && base.getHeight() == overlay.getHeight()) {
         int[] baseRow = new int[base.getWidth()];
         int[] overlayRow = new int[overlay.getWidth()];
         int[] pixels = new int[base.getWidth() * overlay.getHeight()];

         for(int y = 0; y < base.getHeight(); ++y) {
            base.getRGB(baseRow, 0, base.getWidth(), 0, y, base.getWidth(), 1);
            overlay.getRGB(overlayRow, 0, overlay.getWidth(), 0, y, overlay.getWidth(), 1);

            for(int x = 0; x < base.getWidth(); ++x) {
               int alpha = 0;
               // Top byte of the overlay pixel: 255 copies the overlay pixel, 0 keeps the base
               // pixel, and any other value blends the two.
               alpha = (overlayRow[x] & -16777216) >>> 24;
               int pixel;
               if (alpha == 255) {
                  pixel = overlayRow[x];
               } else if (alpha == 0) {
                  pixel = baseRow[x];
               } else {
                  int inverse = 0;
                  inverse = 255 - alpha;
                  // Each channel is masked in place, weighted, and shifted right by 8, which
                  // approximates dividing by 256. >>> keeps products above 2^31 correct: 0xFF0000
                  // * 254 overflows int but fits in 32 unsigned bits. With alpha 128, red 255 over
                  // red 0 gives 0xFF0000 * 128 >>> 8 = 0x7F8000, masked to 0x7F0000, which is 127.
                  int red = ((overlayRow[x] & 16711680) * alpha >>> 8 & 16711680) + ((baseRow[x] & 16711680) * inverse >>> 8 & 16711680);
                  int green = ((overlayRow[x] & '\uff00') * alpha >>> 8 & '\uff00') + ((baseRow[x] & '\uff00') * inverse >>> 8 & '\uff00');
                  int blue = ((overlayRow[x] & 255) * alpha >>> 8 & 255) + ((baseRow[x] & 255) * inverse >>> 8 & 255);
                  // For alpha 128 over an opaque base: 128 * 128 >>> 8 = 64, plus 255 * 127 >>> 8
                  // = 126, gives 190. The clamp caps the sum at 255.
                  int outAlpha = (alpha * alpha >>> 8 & 255) + (((baseRow[x] & -16777216) >>> 24) * inverse >>> 8);
                  if (outAlpha > 255) {
                     outAlpha = 255;
                  }

                  pixel = outAlpha << 24 | red | green | blue;
               }

               pixels[y * base.getWidth() + x] = pixel;
            }
         }

         // processAlpha is true, so the computed alpha of each pixel is kept in the result.
         result = Image.createRGBImage(pixels, base.getWidth(), overlay.getHeight(), true);
      }

      return result;
   }

   /**
    * Picks a base icon from the record's flags, then stacks up to three overlays on it through
    * overlayImage in a fixed order: state, flag, extra.
    */
   public static Image buildStatusIcon(StoredRecord record) {
      byte baseIndex = 2;
      byte stateOverlay = -1;
      byte flagOverlay = -1;
      byte extraOverlay = -1;
      // Base icon is 2. With flag 4 it becomes 0 when level is non-zero and flag 256 is clear,
      // otherwise 1. Within each overlay pair the first matching flag wins; for example, with both
      // 512 and 1024 set, icon 5 is used.
      if (StoredRecord.hasFlagOf(record, 4)) {
         baseIndex = (byte)(record.level != 0 && !StoredRecord.hasFlagOf(record, 256) ? 0 : 1);
      }

      if (StoredRecord.hasFlagOf(record, 512)) {
         stateOverlay = 5;
      } else if (StoredRecord.hasFlagOf(record, 1024)) {
         stateOverlay = 6;
      }

      if (StoredRecord.hasFlagOf(record, 8192)) {
         flagOverlay = 3;
      } else if (StoredRecord.hasFlagOf(record, 2048)) {
         flagOverlay = 4;
      }

      if (record.hasFlag(64)) {
         extraOverlay = 7;
      }

      Image image = icons[baseIndex];
      if (stateOverlay != -1) {
         image = overlayImage(image, icons[stateOverlay]);
      }

      if (flagOverlay != -1) {
         image = overlayImage(image, icons[flagOverlay]);
      }

      if (extraOverlay != -1) {
         image = overlayImage(image, icons[extraOverlay]);
      }

      return image;
   }

   /**
    * Catching Throwable counts linkage errors as absence too, not just ClassNotFoundException.
    */
   protected boolean isClassAvailable(String className) {
      boolean available = true;

      try {
         Class.forName(className);
      } catch (Throwable e) {
         available = false;
      }

      return available;
   }

   /**
    * Reads the statistics record that saveState writes, field by field in the same order; an empty
    * store gets a first record written instead. Afterwards it closes the store and recomputes the
    * totals.
    */
   public static void loadState() throws IOException, RecordStoreFullException, RecordStoreException {
      openStore();
      if (recordStore.getNumRecords() > 0) {
         hasSavedState = true;
         // Record ID 1 is the first record added to the store, which saveState's add path creates.
         // getRecord copies it to the start of MimeUtil.buffer, and reset moves dataInput back to
         // that start.
         recordStore.getRecord(1, MimeUtil.buffer, 0);
         MimeUtil.dataInput.reset();
         StoredRecord.lastCheck = MimeUtil.dataInput.readLong();
         // saveState writes these two longs as zero, so they are read and discarded.
         MimeUtil.dataInput.readLong();
         MimeUtil.dataInput.readLong();
         int count = MimeUtil.dataInput.readInt();

         int index;
         for(index = 0; index < count; ++index) {
            StoredRecord.groupCounts[index] = MimeUtil.dataInput.readLong();
            StoredRecord.groupCapacities[index] = MimeUtil.dataInput.readLong();
            StoredRecord.groupLoaded[index] = MimeUtil.dataInput.readBoolean();
         }

         // Both slot counts are capped at slotsPerBlock and surplus owner bytes are skipped, so a
         // record saved under a larger JAD limit cannot overrun the slot arrays.
         int stored = MimeUtil.dataInput.readInt();
         count = Math.min(stored, StoredRecord.slotsPerBlock);

         for(index = 0; index < count; ++index) {
            StoredRecord.slotOwners[index] = MimeUtil.dataInput.readByte();
         }

         MimeUtil.dataInput.skipBytes(stored - count);
         count = Math.min(MimeUtil.dataInput.readInt(), StoredRecord.slotsPerBlock);

         for(index = 0; index < count; ++index) {
            StoredRecord.slotKeys[index] = MimeUtil.dataInput.readShort();
            StoredRecord.slotOffsets[index] = MimeUtil.dataInput.readLong();
            StoredRecord.slotPriorities[index] = MimeUtil.dataInput.readLong();
         }
      } else {
         // The store is already open here, so saveState must not reopen it, and addNew true makes
         // this the store's first record.
         saveState(true, false, false);
      }

      closeStore();
      updateTotals();
   }

   /**
    * lastTime becomes the bytes used by all groups, and startTime becomes that plus
    * FileBrowserScreen.getAvailableSize(). For example, 300 used and 900 available give 1200, the
    * total that the startup check and the statistics gauges divide by.
    */
   public static void updateTotals() {
      MimeUtil.lastTime = 0L;

      for(int group = 0; group < StoredRecord.groupCounts.length; ++group) {
         MimeUtil.lastTime += StoredRecord.groupCapacities[group];
      }

      MimeUtil.totalSize = FileBrowserScreen.getAvailableSize();
      MimeUtil.startTime = MimeUtil.lastTime + MimeUtil.totalSize;
   }

   /**
    * Serializes the statistics through MimeUtil.dataOutput, then stores byteSink.getLength() bytes
    * from MimeUtil.buffer, so the sink must write into that shared buffer. Layout: lastCheck, two
    * zero longs, int 5, five groups of (long, long, boolean), int n with n owner bytes, and int m
    * with m slots of (short, long, long). With 1000 slots that is 113 + 4 + 1000 + 4 + 18000 =
    * 19121 bytes.
    */
   public static void saveState(boolean addNew, boolean reopenStore, boolean refreshTotals) throws IOException, RecordStoreFullException, RecordStoreException {
      // reopenStore false means the caller already has recordStore open, as loadState does. When
      // true, the store is opened before the write and closed after it.
      if (reopenStore) {
         openStore();
      }

      MimeUtil.byteSink.reset();
      MimeUtil.dataOutput.writeLong(StoredRecord.lastCheck);
      MimeUtil.dataOutput.writeLong(0L);
      MimeUtil.dataOutput.writeLong(0L);
      MimeUtil.dataOutput.writeInt(5);

      for(int group = 0; group < 5; ++group) {
         MimeUtil.dataOutput.writeLong(StoredRecord.groupCounts[group]);
         MimeUtil.dataOutput.writeLong(StoredRecord.groupCapacities[group]);
         MimeUtil.dataOutput.writeBoolean(StoredRecord.groupLoaded[group]);
      }

      MimeUtil.dataOutput.writeInt(StoredRecord.slotOwners.length);
      MimeUtil.dataOutput.write(StoredRecord.slotOwners);
      MimeUtil.dataOutput.writeInt(StoredRecord.slotKeys.length);

      for(int slot = 0; slot < StoredRecord.slotKeys.length; ++slot) {
         MimeUtil.dataOutput.writeShort(StoredRecord.slotKeys[slot]);
         MimeUtil.dataOutput.writeLong(StoredRecord.slotOffsets[slot]);
         MimeUtil.dataOutput.writeLong(StoredRecord.slotPriorities[slot]);
      }

      // addNew must be true only when the store has no record yet, so the added record gets ID 1;
      // otherwise record 1 is overwritten.
      if (addNew) {
         recordStore.addRecord(MimeUtil.buffer, 0, MimeUtil.byteSink.getLength());
      } else {
         recordStore.setRecord(1, MimeUtil.buffer, 0, MimeUtil.byteSink.getLength());
      }

      hasSavedState = true;
      if (reopenStore) {
         closeStore();
      }

      // Optionally recomputes lastTime and startTime from the groups just saved.
      if (refreshTotals) {
         updateTotals();
      }

   }

   /**
    * group is 1-based. The count drops by one for a negative byte delta and rises by one
    * otherwise, including for 0; for example, addStatistic(2, -500) lowers groupCounts[1] by 1 and
    * groupCapacities[1] by 500. Nothing is persisted until saveState runs.
    */
   public static void addStatistic(int group, long bytes) {
      byte step = 1;
      if (bytes < 0L) {
         step = (byte)(-step);
      }

      StoredRecord.groupCounts[group - 1] += (long)step;
      StoredRecord.groupCapacities[group - 1] += bytes;
   }

   /**
    * Closes any open handle first, so only one handle to store "s" is held at a time. The store is
    * created if it doesn't exist.
    */
   public static void openStore() throws RecordStoreFullException, RecordStoreException {
      if (recordStore != null) {
         closeStore();
      }

      Thread.yield();
      recordStore = RecordStore.openRecordStore("s", true);
   }

   /**
    * Exceptions from closing are ignored, and recordStore is set to null in finally, so the next
    * openStore always opens a new handle.
    */
   public static void closeStore() {
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
      } finally {
         recordStore = null;
      }

   }
}
