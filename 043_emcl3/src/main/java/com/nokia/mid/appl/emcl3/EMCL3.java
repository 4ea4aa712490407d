/*
 * Runs a MIDlet that probes optional APIs, reads application properties and a persisted state
 * record, builds numbered menu screens and hands user commands to a worker thread. commandAction
 * runs on the UI thread and only records the command in the static pendingCommand and
 * pendingDisplayable slots, decides whether to show the busy screen, and notifies the instance
 * monitor. run() waits on that monitor, routes each command to the first non-null of messageTask,
 * recordEditor or itemListScreen, or else dispatches on screenId and selectedIndex, then empties
 * the slot so the next command is accepted. startApp must size the Record arrays after
 * loadSettings sets Record.maxRecords and before loadState fills them. loadState and saveState
 * keep those arrays in record 1 of store "S", and iconFor composes list icons by alpha-blending
 * the loaded icon images.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
 * Acting as both CommandListener and Runnable lets one instance receive UI callbacks and run the
 * worker loop, with its own monitor as the hand-off point between the two threads.
 */
public class EMCL3 extends MIDlet implements CommandListener, Runnable {
	/**
	 * Set in the constructor; the static computeTotals calls app.calculateStoreSize, so it must
	 * not run before the MIDlet is constructed.
	 */
	public static EMCL3                       app;
	/**
	 * run offers each command first to messageTask, then recordEditor, then itemListScreen;
	 * whichever handler returns true is set back to null, so control falls to the next owner or to
	 * the menu dispatch.
	 */
	public static MessageTask                 messageTask;
	public static RecordEditScreen            recordEditor;
	public static ItemListScreen              itemListScreen;
	public Connection                         settings;
	public BusyScreen                         busyScreen;
	public static Display                     display;
	/**
	 * Checked by the run loop on each pass; destroyApp sets it so the worker stops looping.
	 */
	private static boolean                    destroyed;
	public static List                        mainList;
	public Form                               infoForm;
	public Alert                              messageAlert;
	/**
	 * Filled from resources "/0.png" to "/11.png" in startApp; createScreen and iconFor index into
	 * it directly.
	 */
	public static Image[]                     icons              = new Image[12];
	public static String                      version            = "";
	public static boolean                     encodingMenuEnabled;
	/**
	 * Reused in commandAction as the decision whether to show the busy screen; run's finally block
	 * and startApp reset it to true.
	 */
	public static boolean                     ready;
	public static String                      fallbackTitle;
	public static String                      title;
	/**
	 * Number of the layout createScreen last built (1 to 8); run's fallback switch dispatches on
	 * it and currentDisplayable rebuilds from it.
	 */
	private int                               screenId           = 0;
	/**
	 * Selection captured from mainList in commandAction before the command is queued, so run reads
	 * the index the user chose even if the list changes meanwhile.
	 */
	private int                               selectedIndex      = 0;
	private int                               lastSelected       = 1;
	public static boolean                     hasFileConnection  = false;
	public static boolean                     hasCustomItem      = false;
	public static boolean                     hasDeviceControl   = false;
	public static boolean                     hasMessaging       = false;
	public Command                            exitCommand;
	public Command                            backCommand;
	public Command                            cancelAllCommand;
	public Command                            newMessageCommand;
	public Command                            cancelDialogCommand;
	public Command                            deleteAllCommand;
	public Command                            selectCommand;
	public Command                            markCommand;
	public Command                            stopCommand;
	public Command                            openCommand;
	public Command                            sendCommand;
	public Command                            renameCommand;
	public Command                            saveCommand;
	public Command                            clearCommand;
	public Command                            restoreCommand;
	public Command                            detailsCommand;
	public Command                            selectAllCommand;
	public Command                            unmarkCommand;
	public Command                            exportCommand;
	public Command                            cancelOperationCommand;
	public Command                            previewCommand;
	public Command                            retryCommand;
	public Command                            sortCommand;
	public Command                            filterCommand;
	public Command                            searchCommand;
	public Command                            importCommand;
	public Command                            shareCommand;
	public Command                            editCommand;
	public Command                            copyCommand;
	public Command                            moveCommand;
	public Command                            uploadCommand;
	public Command                            downloadCommand;
	public Command                            infoCommand;
	public Command                            helpCommand;
	public Command                            nextCommand;
	public Command                            prevCommand;
	public Command                            zoomCommand;
	public Command                            rotateCommand;
	public Command                            printCommand;
	public Command                            viewCommand;
	public Command                            playCommand;
	public Command                            pauseCommand;
	public Command                            resumeCommand;
	public Command                            okCommand;
	protected Command                         sendAllCommand;
	protected Command                         readCommand;
	protected Command                         deleteCommand;
	protected Command                         settingsCommand;
	protected Command                         propsCommand;
	protected Command                         aboutCommand;
	/**
	 * commandAction drops any command while this is set or either pending slot is filled, so only
	 * one command is ever queued; run clears all three in its finally block.
	 */
	public static boolean                     commandBusy        = false;
	public static Command                     pendingCommand;
	public static Displayable                 pendingDisplayable;
	/**
	 * Held open only between openStore and closeStore; closeStore always leaves it null.
	 */
	public static RecordStore                 store;
	private String[]                          connectionUrls;
	private Thread                            worker;
	/**
	 * True only when the push registry reported at least one connection, which makes startApp show
	 * the push dialog or a short alert.
	 */
	public boolean                            hasPushConnections;

	public EMCL3() {
		int i = 0;
		// Each optional API is detected by loading a class by name; classExists treats any
		// Throwable as absence.
		hasFileConnection = classExists("javax.microedition.io.file.FileConnection");
		hasDeviceControl = classExists("com.nokia.mid.ui.DeviceControl");
		hasCustomItem = classExists("javax.microedition.lcdui.CustomItem");
		hasMessaging = classExists("javax.wireless.messaging.MessageConnection");
		settings = new Connection();
		hasPushConnections = false;
		// Push connections are drained only when the settings object reports restrictions enabled.
		if (settings.restrictionsEnabled) {
			// With true, listConnections returns only registered connections that have input
			// waiting.
			connectionUrls = javax.microedition.io.PushRegistry.listConnections(true);
			hasPushConnections = (connectionUrls != null)
					&& (connectionUrls.length > 0);
			// Receive one pending message from each push connection
			for (i = 0; i < connectionUrls.length; i++) {
				MessageConnection conn = null;
				try {
					conn = (MessageConnection) javax.microedition.io.Connector.open(connectionUrls[i]);
					conn.receive();
				} catch (Exception e) {
				} finally {
					// Closing in finally runs even when open or receive failed; the catch absorbs
					// the failure when conn is still null.
					try {
						conn.close();
					} catch (Exception e) {
					}
					conn = null;
				}
			}
		}
		// The display and the static app reference are set last, after settings exist, so later
		// code can reach both through statics.
		display = Display.getDisplay(this);
		app = this;
		busyScreen = new BusyScreen();
	}

	protected void startApp() {
		try {
			// Reset on each start so a worker created below does not exit at once after an earlier
			// destroyApp.
			destroyed = false;
			ready = true;
			loadSettings();
			// Back and exit commands are built before createScreen(1) below, because the main list
			// adds exitCommand and later screens add backCommand.
			backCommand = ConnectionState.makeCommand(backCommand, Messages.get(185), Command.BACK, 1);
			exitCommand = ConnectionState.makeCommand(exitCommand, Messages.get(55), Command.BACK, 0);
			// The title key is loaded first and then the fallback key; a title from the first load
			// is kept unless empty, and Messages.get(25) is the last resort when both loads leave
			// it empty.
			Connection.loadValue(settings, Connection.titleKey);
			if (settings != null) {
				title = settings.title;
				if (settings.storedFallback.length() > 0)
					fallbackTitle = settings.storedFallback;
			}
			Connection.loadValue(settings, Connection.fallbackKey);
			if (settings != null) {
				if (title == null || title.length() == 0) title = settings.title;
				if (fallbackTitle == null || fallbackTitle.length() == 0 && settings.storedFallback.length() > 0)
					fallbackTitle = settings.storedFallback;
			}
			if (title == null || title.length() == 0) {
				title = Messages.get(25);
			}
			// settings.prepare and settings.initialize are called in this order before any screen
			// is built.
			settings.prepare();
			settings.initialize();
			for (int z = 0; z < 12; z++)
				icons[z] = Image.createImage("/" + z + ".png");
			// Five per-folder totals plus three per-record arrays of Record.maxRecords entries,
			// which loadSettings at the start of this method has already set; every per-record
			// entry starts at -1 so slots absent from the stored record stay -1 after loadState.
			Record.counts = new long[5];
			Record.sizes = new long[5];
			Record.flags = new boolean[5];
			Record.types = new byte[Record.maxRecords];
			Record.codes = new short[Record.maxRecords];
			Record.stamps = new long[Record.maxRecords];
			ConnectionState.freeBytes = 0;
			ConnectionState.usedBytes = 0;
			ConnectionState.totalBytes = 0;
			for (int index = 0; index < Record.maxRecords; index++) {
				Record.types[index] = -1;
				Record.codes[index] = -1;
				Record.stamps[index] = -1;
			}
			// loadState also calls computeTotals, which sets ConnectionState.totalBytes used in
			// the percentage checks below.
			loadState();
			mainList = (List) createScreen((byte) 1, 0);
			// Fonts and text offsets are computed once; on a later startApp normalFont is already
			// set and the block is skipped.
			if (ConnectionState.normalFont == null) {
				ConnectionState.normalFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_LARGE);
				ConnectionState.boldFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_LARGE);
				ConnectionState.normalTextWidth = ConnectionState.normalFont.stringWidth(Messages.get(16));
				ConnectionState.boldTextWidth = ConnectionState.boldFont.stringWidth(Messages.get(16));
				// Offsets are fixed widths minus the measured text width, e.g. a text 30 pixels
				// wide gives 72 from 102 and 56 from 86.
				ConnectionState.normalLeftOffset = 102 - ConnectionState.normalTextWidth;
				ConnectionState.normalRightOffset = 86 - ConnectionState.normalTextWidth;
				ConnectionState.boldLeftOffset = 102 - ConnectionState.boldTextWidth;
				ConnectionState.boldRightOffset = 86 - ConnectionState.boldTextWidth;
			}
			boolean showedInfoAlert = false;
			int messageCount = 0;
			int sizeTotal = 0;
			int i;
			// Sums item counts and byte sizes over all five folders for the two fullness checks.
			for (i = 0; i < Record.counts.length; i++) {
				messageCount = (int) (messageCount + Record.counts[i]);
				sizeTotal = (int) (sizeTotal + Record.sizes[i]);
			}
			// Integer percentage of stored bytes against total bytes; e.g. 950 of 1000 gives 95
			// and shows the warning, 949 gives 94 and does not.
			if ((int) (sizeTotal * 100 / ConnectionState.totalBytes) >= 95) {
				showedInfoAlert = true;
				Alert alert = ConnectionState.makeAlert(Messages.get(194), Alert.FOREVER);
				display.setCurrent(alert, mainList);
				while (display.getCurrent() != alert) ConnectionState.sleep(5);
				while (display.getCurrent() == alert) ConnectionState.sleep(5);
			}
			// Same 95 percent rule against the item limit, e.g. 950 items with the default limit
			// of 1000.
			if (messageCount * 100 / Record.maxRecords >= 95) {
				showedInfoAlert = true;
				Alert alert = ConnectionState.makeAlert(Messages.get(72, new String[] { String.valueOf(messageCount) }), Alert.FOREVER);
				display.setCurrent(alert, mainList);
				while (display.getCurrent() != alert) ConnectionState.sleep(5);
				while (display.getCurrent() == alert) ConnectionState.sleep(5);
			}
			// Rewrites record 1 with the freshly loaded state, opening and closing the store
			// itself and skipping the total recomputation.
			saveState(false, true, false);
			// A new worker is started only if none is alive, so a repeated startApp does not run
			// two command loops.
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(this);
				worker.start();
			}
			screenId = 1;
			// Any empty connection field among server URL, login, password or stored fallback
			// triggers the configuration alert.
			if ((settings == null)
					|| (settings.serverUrl.length() == 0)
					|| (settings.login.length() == 0)
					|| (settings.password.length() == 0)
					|| (settings.storedFallback.length() == 0)) {
				Alert alert = ConnectionState.makeAlert(Messages.get(183), Alert.FOREVER);
				display.setCurrent(alert, mainList);
				while (display.getCurrent() != alert) ConnectionState.sleep(5);
				while (display.getCurrent() == alert) ConnectionState.sleep(5);
			}
			// When a warning was already shown, a three-second alert replaces the push dialog that
			// createScreen(3) would build.
			if (hasPushConnections) {
				if (showedInfoAlert == true) {
					Alert alert = ConnectionState.makeAlert(Messages.get(146), 3000);
					display.setCurrent(alert, mainList);
				} else {
					display.setCurrent((Alert) createScreen((byte) 3, 0), mainList);
				}
			} else
				display.setCurrent(mainList);
		} catch (RecordStoreFullException e) {
			ConnectionState.showError(Messages.get(133), mainList, AlertType.ERROR, Alert.FOREVER);
		} catch (Exception e) {
			ConnectionState.showError(e.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
		}
	}

	protected void pauseApp() {
	}

	/**
	 * destroyed is set before anything is closed so the worker loop stops at its next check; each
	 * close is guarded separately so one failure does not skip the rest.
	 */
	protected void destroyApp(boolean bool) {
		destroyed = true;
		try {
			FileState.close();
		} catch (Exception e) {
		}
		closeStore();
		try {
			Record.closeAll();
		} catch (Exception e) {
		}
		if (settings != null)
			settings.close();
		ConnectionState.release();
	}

	/**
	 * Reads application properties into static configuration; startApp calls it before anything
	 * that depends on Record.maxRecords or the encoding table.
	 */
	private void loadSettings() {
		version = getAppProperty("MIDlet-Version");
		String encodingMenuConfig = getAppProperty("show_encoding_menu");
		// The encoding menu stays enabled when the property is absent; only a present value other
		// than "true" (ignoring case and surrounding spaces) disables it.
		if (encodingMenuConfig != null && !encodingMenuConfig.trim().toLowerCase().equals("true")) {
			encodingMenuEnabled = false;
		} else {
			encodingMenuEnabled = true;
		}
		// The language tag picks the default charset pair; every language not listed here gets
		// UTF-8 and ISO-8859-1.
		String appLanguage = Messages.language.toUpperCase();
		if (appLanguage.equals("ZH-CN")) {
			ConnectionState.primaryCharset = "GB2312";
			ConnectionState.secondaryCharset = "GB2312";
		} else if (appLanguage.equals("ZH-HK") || appLanguage.equals("ZH-TW")) {
			ConnectionState.primaryCharset = "BIG5";
			ConnectionState.secondaryCharset = "BIG5";
		} else if (appLanguage.equals("JA-JP")) {
			ConnectionState.primaryCharset = "ISO-2022-JP";
			ConnectionState.secondaryCharset = "ISO-2022-JP";
		} else if (appLanguage.equals("RU-RU")) {
			ConnectionState.primaryCharset = "Windows-1251";
			ConnectionState.secondaryCharset = "Windows-1251";
		} else {
			ConnectionState.primaryCharset = "UTF-8";
			ConnectionState.secondaryCharset = "ISO-8859-1";
		}
		// Slot 0 of the encoding table is UTF-8 with code 36 regardless of properties.
		ConnectionState.encodingCodes[0] = 36;
		ConnectionState.encodingNames[0] = "UTF-8";
		int slot = 1;
		// Up to eight properties, char_encoding_1 to char_encoding_8, are read; recognized names
		// get a code and a canonical charset name, unrecognized or empty ones are skipped without
		// using a slot.
		for (int index = 0; index < 8; index++) {
			String configuredCharsets = getAppProperty("char_encoding_" + (index + 1));
			if (configuredCharsets == null || configuredCharsets.length() <= 0)
				continue;
			int value = -1;
			if (configuredCharsets.equals("ISO88591")) {
				value = 32;
				configuredCharsets = "ISO-8859-1";
			} else if (configuredCharsets.equals("BIG5")) {
				value = 28;
			} else if (configuredCharsets.equals("GB2312")) {
				value = 31;
			} else if (configuredCharsets.equals("EUCJP")) {
				value = 30;
				configuredCharsets = "EUC-JP";
			} else if (configuredCharsets.equals("ISO2022JP")) {
				value = 34;
				configuredCharsets = "ISO-2022-JP";
			} else if (configuredCharsets.equals("SHIFTJIS")) {
				value = 33;
				configuredCharsets = "Shift-JIS";
			} else if (configuredCharsets.equals("KOI8R")) {
				value = 35;
				configuredCharsets = "KOI8-R";
			} else if (configuredCharsets.equals("WINDOWS1251")) {
				value = 37;
				configuredCharsets = "Windows-1251";
			}
			if (value > -1) {
				ConnectionState.encodingCodes[slot] = (short) value;
				ConnectionState.encodingNames[slot++] = configuredCharsets;
			}
		}
		// The table ends with code 29 and a null name, and encodingCount includes it; e.g.
		// char_encoding_1=BIG5 and char_encoding_2=FOO give UTF-8, BIG5, then the null entry, for
		// a count of 3.
		ConnectionState.encodingCodes[slot] = 29;
		ConnectionState.encodingNames[slot++] = null;
		ConnectionState.encodingCount = slot;
		// SSL is allowed only when the property is "true" or "on", ignoring case; absent means
		// off.
		String allowSslSetting = getAppProperty("Nokia-Allow-SSL");
		Connection.allowSsl = (allowSslSetting != null)
				&& ((allowSslSetting.toLowerCase().equals("true")) || (allowSslSetting.toLowerCase().equals("on")));
		// The item limit defaults to 1000, and an unparsable debug property also falls back to
		// 1000.
		String maxMessageCountLimit = getAppProperty("Nokia-Debug-Max-Messages-On-Phone");
		Record.maxRecords = 1000;
		if (maxMessageCountLimit != null) {
			try {
				Record.maxRecords = Integer.parseInt(maxMessageCountLimit);
			} catch (Throwable t) {
				Record.maxRecords = 1000;
			}
		}
	}

	/**
	 * The first argument selects the layout (1 to 8) and becomes screenId; the second is the entry
	 * to preselect on list screens, where a negative value keeps the previous selectedIndex.
	 */
	private Displayable createScreen(byte selectedListLength, int selectedIndex) {
		Displayable targetScreen = null;
		List targetScreenContent = null;
		// Old form and alert references are dropped before building so they can be collected by
		// the gc call below.
		if (this.infoForm != null || this.messageAlert != null) {
			this.infoForm = null;
			this.messageAlert = null;
		}
		if (mainList != null)
			lastSelected = mainList.getSelectedIndex();
		System.gc();
		switch (selectedListLength) {
			case 1: {
				// Main menu: five entries whose positions 0 to 4 are the selectedIndex values
				// run's case 1 dispatches on.
				targetScreenContent = new List(title, Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				targetScreenContent.append(Messages.get(53), icons[8]);
				targetScreenContent.append(Messages.get(59), icons[9]);
				targetScreenContent.append(Messages.get(102), icons[11]);
				targetScreenContent.append(Messages.get(111), icons[10]);
				targetScreenContent.append(Messages.get(56), icons[10]);
				selectCommand = ConnectionState.makeCommand(selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(selectCommand);
				targetScreenContent.addCommand(exitCommand);
				this.sendAllCommand = ConnectionState.makeCommand(this.sendAllCommand, Messages.get(61), Command.ITEM, 0);
				targetScreenContent.addCommand(this.sendAllCommand);
				this.readCommand = ConnectionState.makeCommand(this.readCommand, Messages.get(60), Command.ITEM, 1);
				targetScreenContent.addCommand(this.readCommand);
				this.deleteCommand = ConnectionState.makeCommand(this.deleteCommand, Messages.get(12), Command.ITEM, 4);
				targetScreenContent.addCommand(this.deleteCommand);
				this.settingsCommand = ConnectionState.makeCommand(this.settingsCommand, Messages.get(70), Command.ITEM, 6);
				targetScreenContent.addCommand(this.settingsCommand);
				this.propsCommand = ConnectionState.makeCommand(this.propsCommand, Messages.get(26), Command.ITEM, 7);
				targetScreenContent.addCommand(this.propsCommand);
				this.aboutCommand = ConnectionState.makeCommand(this.aboutCommand, Messages.get(39), Command.ITEM, 8);
				targetScreenContent.addCommand(this.aboutCommand);
				break;
			}
			case 2: {
				// Submenu with four entries; run maps positions 0, 1, 2 and 3 to folders 4, 2, 5
				// and 3.
				targetScreenContent = new List(title, Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				targetScreenContent.append(Messages.get(24), icons[10]);
				targetScreenContent.append(Messages.get(6), icons[10]);
				targetScreenContent.append(Messages.get(155), icons[10]);
				targetScreenContent.append(Messages.get(123), icons[10]);
				this.selectCommand = ConnectionState.makeCommand(this.selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(this.selectCommand);
				this.settingsCommand = ConnectionState.makeCommand(this.settingsCommand, Messages.get(70), Command.ITEM, 6);
				targetScreenContent.addCommand(this.settingsCommand);
				targetScreenContent.addCommand(this.backCommand);
				break;
			}
			case 3: {
				// The dialog is built with new message and cancel commands that run compares by
				// identity; run nulls both after either is chosen.
				this.messageAlert = ConnectionState.makeDialog(Messages.get(143), this,
						this.newMessageCommand = ConnectionState.makeCommand(this.newMessageCommand, Messages.get(200), Command.ITEM, 0),
						this.cancelDialogCommand = ConnectionState.makeCommand(this.cancelDialogCommand, Messages.get(147), Command.BACK, 0));
				targetScreen = this.messageAlert;
				break;
			}
			case 4: {
				// Storage form: one gauge for the total item count against the limit, one for used
				// bytes, and one per folder.
				this.infoForm = new Form(Messages.get(46));
				int totalItemCount = 0;
				for (int i = 0; i < Record.counts.length; i++)
					totalItemCount = (int) (totalItemCount + Record.counts[i]);
				Gauge totalItemCountGauge = new Gauge(Messages.get(94, new String[] { String.valueOf(totalItemCount) }), false, Record.maxRecords, totalItemCount);
				this.infoForm.append(totalItemCountGauge);
				// With a known total the percentage is used*100/total, e.g. 300 of 1200 gives 25;
				// with no total it is 0 when nothing is used and 100 otherwise.
				int usedSpacePercent = ConnectionState.totalBytes > 0 ? (int) (ConnectionState.usedBytes * 100 / ConnectionState.totalBytes)
						: ConnectionState.usedBytes == 0 ? 0 : 100;
				// The gauge maximum falls back to 1 when both totals are zero, so the gauge never
				// gets a maximum of zero.
				int totalAvailableUsageSpace = ConnectionState.totalBytes > 0 ? (int) ConnectionState.totalBytes
						: ConnectionState.usedBytes == 0 ? 1 : 100;
				Gauge usedSpaceGauge = new Gauge(Messages.get(198, new String[] { String.valueOf(usedSpacePercent) }), false, totalAvailableUsageSpace, (int) ConnectionState.usedBytes);
				this.infoForm.append(usedSpaceGauge);
				for (int i = 0; i < 5; i++) {
					long space = Record.sizes[i];
					// Per-folder share of the total, or of used bytes when the total is zero, e.g.
					// 200 of 800 used bytes gives 25.
					int spacePercent = ConnectionState.totalBytes > 0 ? (int) (space * 100 / ConnectionState.totalBytes)
							: ConnectionState.usedBytes == 0 ? 0 : (int) (space * 100 / ConnectionState.usedBytes);
					int availableUsageSpace = ConnectionState.totalBytes > 0 ? (int) ConnectionState.totalBytes
							: ConnectionState.usedBytes == 0 ? 1 : (int) ConnectionState.usedBytes;
					String count = String.valueOf(Record.counts[i]);
					String percent = String.valueOf(spacePercent);
					String status = Messages.get(196, new String[] { count, percent });
					String title = Messages.get(195, new String[] { FileState.describe(i + 1, false), status });
					Gauge spaceGauge = new Gauge(title, false, availableUsageSpace, (int) space);
					this.infoForm.append(spaceGauge);
				}
				this.infoForm.addCommand(this.backCommand);
				this.infoForm.setCommandListener(this);
				targetScreen = this.infoForm;
				break;
			}
			case 5: {
				targetScreenContent = new List(Messages.get(70), Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				// One entry per folder number 1 to 5; run's case 5 passes selectedIndex + 1 back
				// as the folder.
				for (int i = 1; i <= 5; i++)
					targetScreenContent.append(FileState.label(i), icons[10]);
				selectCommand = ConnectionState.makeCommand(selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(selectCommand);
				targetScreenContent.addCommand(this.backCommand);
				break;
			}
			case 6: {
				targetScreenContent = new List(Messages.get(44), Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				// The SSL toggle appears only when SSL is allowed, so this list has one or two
				// entries; run's case 6 shifts the target screen to match.
				if (Connection.allowSsl) {
					targetScreenContent.append(Messages.get(177, new String[] { (settings.sendFlag) ? Messages.get(15) : Messages.get(14) }), null);
				}
				targetScreenContent.append(Messages.get(49, new String[] { (settings.receiveFlag) ? Messages.get(14) : Messages.get(15) }), null);
				selectCommand = ConnectionState.makeCommand(selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(selectCommand);
				targetScreenContent.addCommand(this.backCommand);
				break;
			}
			case 7: {
				targetScreenContent = new List(Messages.get(43), Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				targetScreenContent.append(Messages.get(149), null);
				targetScreenContent.append(Messages.get(178), null);
				// Cases 7 and 8 overwrite the selectedIndex parameter with the stored flag, so the
				// current setting is preselected whatever the caller passed.
				selectedIndex = settings.sendFlag ? 1 : 0;
				selectCommand = ConnectionState.makeCommand(selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(selectCommand);
				targetScreenContent.addCommand(this.backCommand);
				break;
			}
			case 8: {
				targetScreenContent = new List(Messages.get(45), Choice.IMPLICIT);
				targetScreenContent.setFitPolicy(Choice.TEXT_WRAP_ON);
				targetScreenContent.append(Messages.get(48), null);
				targetScreenContent.append(Messages.get(22), null);
				selectedIndex = settings.receiveFlag ? 1 : 0;
				selectCommand = ConnectionState.makeCommand(selectCommand, Messages.get(192), Command.OK, 0);
				targetScreenContent.setSelectCommand(selectCommand);
				targetScreenContent.addCommand(this.backCommand);
				break;
			}
		}
		this.screenId = selectedListLength;
		// Only list layouts get the selection, listener and mainList assignment; the dialog and
		// the form leave mainList untouched so it stays the screen to return to.
		if (this.screenId != 3 && this.screenId != 4) {
			System.gc();
			// A negative argument keeps the field's previous selection instead of overwriting it.
			if (selectedIndex >= 0)
				this.selectedIndex = selectedIndex;
			targetScreenContent.setSelectedIndex(this.selectedIndex, true);
			targetScreenContent.setCommandListener(this);
			mainList = targetScreenContent;
			targetScreen = mainList;
		}
		return targetScreen;
	}

	/**
	 * Runs on the UI thread and does no work itself: it records the selection, decides on the busy
	 * screen and queues the command for run.
	 */
	public void commandAction(Command action, Displayable item) {
		// A command arriving while another is queued or running, or while the busy screen runs, is
		// dropped rather than queued.
		if (!commandBusy && !this.busyScreen.isRunning()
				&& pendingCommand == null && pendingDisplayable == null
				&& action != null && item != null) {
			commandBusy = true;
			// Reaching the main list means any editor or item list screen is finished, so their
			// references are dropped before the selection is read.
			if (item.equals(mainList) || mainList.isShown()) {
				recordEditor = null;
				itemListScreen = null;
				System.gc();
			}
			// The selection is saved into whichever owner holds the list the command came from,
			// falling back to the main list.
			if (recordEditor != null && item.equals(recordEditor.list)) {
				recordEditor.selectedIndex = recordEditor.list.getSelectedIndex();
			} else if (itemListScreen != null && item.equals(itemListScreen.getMainList())) {
				ItemListScreen.currentIndex = itemListScreen.getMainList().getSelectedIndex();
			} else if (itemListScreen != null && item.equals(itemListScreen.detailList)) {
				itemListScreen.selection = itemListScreen.detailList.getSelectedIndex();
			} else if (mainList != null) {
				selectedIndex = mainList.getSelectedIndex();
			}
			// Decide whether the busy screen is shown while the command runs
			if (recordEditor == null && action == backCommand
					|| action == exitCommand
					|| item.equals(mainList) && action.equals(selectCommand)
					&& screenId == 1
					&& (selectedIndex == 0 || selectedIndex == 2 || selectedIndex == 4)
					|| messageTask != null
					|| recordEditor != null && action != detailsCommand
					&& action != playCommand && action != viewCommand
					&& action != backCommand
					&& recordEditor.prompt != null
					&& item != recordEditor.prompt.alert
					&& recordEditor.childEditor == null
					|| itemListScreen != null
					&& (action == selectCommand && itemListScreen.getState() == 10
					|| action == cancelOperationCommand || action == stopCommand)) {
				ready = false;
			}
			// An active subtask or child editor turns the busy screen back on for those cases.
			if (!ready)
				ready = ((itemListScreen != null && itemListScreen.subTask != null) || (recordEditor != null && recordEditor.childEditor != null));
			// The second main menu entry, send all, read and delete skip the busy screen unless a
			// task, editor or item list is already active.
			ready = ready
					&& (!((screenId == 1 && selectedIndex == 1 && action == selectCommand)
					|| action == sendAllCommand || action == readCommand
					|| action == deleteCommand)
					|| (messageTask != null || itemListScreen != null || recordEditor != null));
			// The push dialog screen and any moment when no screen or an alert is current never
			// get the busy screen.
			ready = ready && screenId != 3;
			ready = ready
					&& !(display.getCurrent() == null || display.getCurrent() instanceof Alert);
			if (ready) {
				this.busyScreen.showMessage(Messages.get(157));
			}
			// The slot is filled before notify, and notify must be called while holding the
			// monitor or it throws.
			pendingCommand = action;
			pendingDisplayable = item;
			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Worker loop: handles one queued command, clears the slot, then waits for the next notify
	 * until destroyed is set.
	 */
	public void run() {
		long operationStartTime;
		while (!destroyed) {
			if (pendingCommand != null && pendingDisplayable != null) {
				operationStartTime = System.currentTimeMillis();
				try {
					if (messageTask != null) {
						if (messageTask.handleCommand(pendingCommand, pendingDisplayable)) {
							messageTask = null;
							System.gc();
						}
					} else if (recordEditor != null) {
						if (recordEditor.handleCommand(pendingCommand, pendingDisplayable)) {
							recordEditor = null;
							System.gc();
						}
					} else if (itemListScreen != null) {
						if (itemListScreen.onCommand(pendingCommand, pendingDisplayable)) {
							itemListScreen = null;
							System.gc();
						}
					} else if (pendingCommand == exitCommand) {
						destroyApp(false);
						notifyDestroyed();
					} else if (pendingCommand == backCommand) {
						if (screenId == 2) {
							// Back from the submenu rebuilds the main menu with entry 4 selected,
							// the entry that opened it.
							display.setCurrent(createScreen((byte) 1, 4));
						} else {
							int index = mainList != null ? mainList.getSelectedIndex() : 0;
							display.setCurrent(createScreen((byte) 1, index));
						}
					} else if (pendingCommand == cancelDialogCommand) {
						// Waits until the main list is actually shown before clearing the dialog
						// state.
						display.setCurrent(mainList);
						while (display.getCurrent() != mainList) ConnectionState.sleep(5);
						screenId = 1;
						messageAlert = null;
						newMessageCommand = cancelDialogCommand = null;
					} else if (pendingCommand == newMessageCommand) {
						display.setCurrent(mainList);
						while (display.getCurrent() != mainList) ConnectionState.sleep(5);
						messageAlert = null;
						newMessageCommand = cancelDialogCommand = null;
						// Each task type starts on the worker thread through startOperation; the
						// kind byte is 1 here, 3 for send all, 4 for read and 2 for delete.
						messageTask = new MessageTask((byte) 1);
						messageTask.startOperation();
					} else if (pendingCommand == sendAllCommand) {
						messageTask = new MessageTask((byte) 3);
						messageTask.startOperation();
					} else if (pendingCommand == readCommand) {
						messageTask = new MessageTask((byte) 4);
						messageTask.startOperation();
					} else if (pendingCommand == deleteCommand) {
						messageTask = new MessageTask((byte) 2);
						messageTask.startOperation();
					} else if (pendingCommand == settingsCommand) {
						// Settings on the main menu opens the folder list; on the submenu it
						// starts task kind 11 for the folder mapped from the selection.
						if (screenId == 1) {
							display.setCurrent(createScreen((byte) 5, 0));
						} else if (screenId == 2) {
							// Submenu positions map to folders as 0 to 4, 1 to 2, 2 to 5, and
							// anything else to 3.
							int folder = selectedIndex == 0 ? 4 : selectedIndex == 1 ? 2 : selectedIndex == 2 ? 5 : 3;
							messageTask = new MessageTask((byte) 11, folder);
							messageTask.startOperation();
						}
					} else if (pendingCommand == aboutCommand) {
						display.setCurrent(createScreen((byte) 6, 0));
					} else if (pendingCommand == propsCommand) {
						display.setCurrent(createScreen((byte) 4, 0));
					} else {
						switch (screenId) {
							case 1: {
								switch (selectedIndex) {
									case 0:
										recordEditor = new RecordEditScreen(mainList, null, null, 5, (byte) 0, null);
										break;
									case 1:
										messageTask = new MessageTask((byte) 1);
										messageTask.startOperation();
										break;
									case 2:
										// The busy message is shown before clearing the log and
										// the main list is restored afterwards.
										busyScreen.showMessage(Messages.get(132));
										ConnectionState.clearLog();
										display.setCurrent(mainList);
										break;
									case 3:
										itemListScreen = new ItemListScreen(1, true);
										break;
									case 4:
										display.setCurrent(createScreen((byte) 2, 0));
										break;
								}
								break;
							}
							case 2: {
								int folder = selectedIndex == 0 ? 4 : selectedIndex == 1 ? 2 : selectedIndex == 2 ? 5 : 3;
								itemListScreen = new ItemListScreen(folder, true);
								break;
							}
							case 5: {
								messageTask = new MessageTask((byte) 11, selectedIndex + 1);
								messageTask.startOperation();
								break;
							}
							case 6: {
								// Picks screen 7 or 8 from the position; without the SSL entry the
								// single entry at 0 must reach 8, e.g. index 0 becomes 7 and then
								// 8.
								int target = 7 + selectedIndex;
								if (!Connection.allowSsl) {
									target++;
								}
								display.setCurrent(createScreen((byte) target, 0));
								break;
							}
							case 7: {
								// Position 1 sets the flag, position 0 clears it; the setting is
								// saved before returning to screen 6.
								settings.sendFlag = selectedIndex == 1;
								settings.save();
								display.setCurrent(createScreen((byte) 6, 0));
								break;
							}
							case 8: {
								settings.receiveFlag = selectedIndex == 1;
								settings.save();
								// Returns to screen 6 with the receive entry selected, which is
								// position 1 when the SSL entry is present and 0 otherwise.
								display.setCurrent(createScreen((byte) 6, Connection.allowSsl ? 1 : 0));
								break;
							}
						}
					}
				} catch (Exception ex) {
					ConnectionState.showError(ex.getMessage(), mainList, AlertType.ERROR, Alert.FOREVER);
				} finally {
					// Clearing the slot and both flags in finally lets commandAction accept the
					// next command even after a failure.
					pendingCommand = null;
					pendingDisplayable = null;
					commandBusy = false;
					ready = true;
				}
				if (System.currentTimeMillis() - operationStartTime < 100)
					ConnectionState.sleep(50);
			}
			// The pending check and the wait share the monitor commandAction takes to notify, so a
			// command queued after the check still wakes the loop.
			synchronized (this) {
				try {
					if (pendingCommand == null || pendingDisplayable == null)
						this.wait();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Returns the active owner's screen, else rebuilds the numbered screen with the saved
	 * selection; for screen 3 this builds a new dialog.
	 */
	public Displayable currentDisplayable() {
		if (messageTask != null)
			return messageTask.currentScreen();
		else if (recordEditor != null)
			return recordEditor.getForm();
		else if (itemListScreen != null)
			return itemListScreen.getMainList();
		return createScreen((byte) screenId, selectedIndex);
	}

	// Draws topImage over bottomImage using the alpha channel of topImage
	public static Image overlayImage(Image bottomImage, Image topImage) {
		Image resultImage = null;
		if (bottomImage == null || topImage == null
				|| bottomImage.getWidth() != topImage.getWidth()
				|| bottomImage.getHeight() != topImage.getHeight()) {
			return resultImage;
		}
		int pixelsLengthBuffer = bottomImage.getWidth();
		int[] bottomRgbData = new int[pixelsLengthBuffer];
		int[] topRgbData = new int[pixelsLengthBuffer];
		int[] resultRgbData = new int[pixelsLengthBuffer
				* topImage.getHeight()];
		for (int line = 0; line < bottomImage.getHeight(); line++) {
			bottomImage.getRGB(bottomRgbData, 0, bottomImage.getWidth(),
					0, line, bottomImage.getWidth(), 1);
			topImage.getRGB(topRgbData, 0, topImage.getWidth(), 0, line,
					topImage.getWidth(), 1);
			for (int pos = 0; pos < bottomImage.getWidth(); pos++) {
				int newPixel = 0;
				int alpha = (topRgbData[pos] & 0xFF000000) >>> 24;
				if (alpha == 255) {
					newPixel = topRgbData[pos];
				} else if (alpha == 0) {
					newPixel = bottomRgbData[pos];
				} else {
					int opaque = 255 - alpha;
					// Each channel is scaled in place and masked; e.g. alpha 128, top red 0xFF,
					// bottom red 0 gives (0xFF0000*128)>>>8 masked to 0x7F0000, a red of 0x7F.
					int red = (((topRgbData[pos] & 0x00FF0000) * alpha) >>> 8) & 0x00FF0000;
					red += (((bottomRgbData[pos] & 0x00FF0000) * opaque) >>> 8) & 0x00FF0000;
					int green = (((topRgbData[pos] & 0x0000FF00) * alpha) >>> 8) & 0x0000FF00;
					green += (((bottomRgbData[pos] & 0x0000FF00) * opaque) >>> 8) & 0x0000FF00;
					int blue = (((topRgbData[pos] & 0x000000FF) * alpha) >>> 8) & 0x000000FF;
					blue += (((bottomRgbData[pos] & 0x000000FF) * opaque) >>> 8) & 0x000000FF;
					// Result alpha is alpha squared over 256 plus the bottom alpha scaled by the
					// inverse; e.g. 128 over 255 gives 64 + 126 = 190, clamped to at most 255.
					alpha = (((alpha * alpha) >>> 8) & 0x000000FF);
					alpha += ((((bottomRgbData[pos] & 0xFF000000) >>> 24) * opaque) >>> 8);
					alpha = (alpha > 255) ? 255 : alpha;
					newPixel = (alpha << 24) | red | green | blue;
				}
				resultRgbData[(line * bottomImage.getWidth()) + pos] = newPixel;
			}
		}
		resultImage = Image.createRGBImage(resultRgbData,
				bottomImage.getWidth(), topImage.getHeight(), true);
		return resultImage;
	}

	/**
	 * Picks base icon 2, or 0 or 1 when flag 4 is set, then blends up to three overlays in a fixed
	 * order, each on top of the previous result.
	 */
	public static Image iconFor(Record record) {
		int iconNr = 2;
		if (Record.hasFlag(record, 4)) {
			iconNr = record.typeCode != 0
					&& !Record.hasFlag(record, 256) ? 0
					: 1;
		}
		int overlay1Nr = Record.hasFlag(record, 512) ? 5
				: Record.hasFlag(record, 1024) ? 6
				: -1;
		int overlay2Nr = Record.hasFlag(record, 8192) ? 3
				: Record.hasFlag(record, 2048) ? 4
				: -1;
		int overlay3Nr = record.testFlag(64) ? 7
				: -1;
		Image resultImage = icons[iconNr];
		if (overlay1Nr != -1) {
			resultImage = overlayImage(resultImage, icons[overlay1Nr]);
		}
		if (overlay2Nr != -1) {
			resultImage = overlayImage(resultImage, icons[overlay2Nr]);
		}
		if (overlay3Nr != -1) {
			resultImage = overlayImage(resultImage, icons[overlay3Nr]);
		}
		return resultImage;
	}

	/**
	 * Catching Throwable counts linkage errors as well as ClassNotFoundException as the class
	 * being absent.
	 */
	protected boolean classExists(String name) {
		boolean foundClass = true;
		try {
			Class.forName(name);
		} catch (Throwable t) {
			foundClass = false;
		}
		return foundClass;
	}

	// Record 1 of store "S": stamp, two unused longs, per-folder totals, types, codes and stamps
	public static void loadState() throws IOException, RecordStoreException {
		// Opens the store directly, so the save below for an empty store passes false for opening
		// and relies on this handle.
		openStore();
		if (store.getNumRecords() > 0) {
			store.getRecord(1, ConnectionState.recordName, 0);
			ConnectionState.input.reset();
			// Fields are read in the exact order saveState writes them; the two longs after the
			// stamp are read and discarded.
			Record.stamp = ConnectionState.input.readLong();
			ConnectionState.input.readLong();
			ConnectionState.input.readLong();
			int count = ConnectionState.input.readInt();
			for (int i = 0; i < count; i++) {
				Record.counts[i] = ConnectionState.input.readLong();
				Record.sizes[i] = ConnectionState.input.readLong();
				Record.flags[i] = ConnectionState.input.readBoolean();
			}
			// A record written with a larger limit is read whole; only the entries that fit the
			// arrays are kept.
			count = ConnectionState.input.readInt();
			for (int i = 0; i < count; i++) {
				byte type = ConnectionState.input.readByte();
				if (i < Record.maxRecords)
					Record.types[i] = type;
			}
			count = ConnectionState.input.readInt();
			for (int i = 0; i < count; i++) {
				short code = ConnectionState.input.readShort();
				long stamp = ConnectionState.input.readLong();
				if (i < Record.maxRecords) {
					Record.codes[i] = code;
					Record.stamps[i] = stamp;
				}
			}
		} else {
			// An empty store gets a new record written with addRecord from the -1 defaults, which
			// becomes record 1 for later setRecord calls.
			saveState(true, false, false);
		}
		closeStore();
		// Totals are recomputed after the store is closed, since calculateStoreSize opens stores
		// by name itself.
		computeTotals();
	}

	/**
	 * Used bytes are the size of every record store not starting with a digit plus all folder
	 * sizes; e.g. 20000 + 50000 used and 930000 free give a total of 1000000.
	 */
	public static void computeTotals() {
		ConnectionState.usedBytes = app.calculateStoreSize();
		for (int i = 0; i < Record.counts.length; i++)
			ConnectionState.usedBytes += Record.sizes[i];
		ConnectionState.freeBytes = FileBrowser.getPhotosFreeSize();
		ConnectionState.totalBytes = ConnectionState.usedBytes + ConnectionState.freeBytes;
	}

	/**
	 * createFlag chooses addRecord over overwriting record 1; openFlag makes this call open and
	 * close the store itself, otherwise the caller must hold it open; totalFlag recomputes totals
	 * afterwards.
	 */
	public static void saveState(boolean createFlag, boolean openFlag,
								 boolean totalFlag) throws IOException, RecordStoreException {
		if (openFlag)
			openStore();
		ConnectionState.buffer.clear();
		ConnectionState.output.writeLong(Record.stamp);
		ConnectionState.output.writeLong(0);
		ConnectionState.output.writeLong(0);
		// Five folders are written each time, matching the per-folder arrays startApp allocates.
		ConnectionState.output.writeInt(5);
		for (int i = 0; i < 5; i++) {
			ConnectionState.output.writeLong(Record.counts[i]);
			ConnectionState.output.writeLong(Record.sizes[i]);
			ConnectionState.output.writeBoolean(Record.flags[i]);
		}
		// Array lengths are written before the data so loadState can read a record saved with a
		// different limit.
		ConnectionState.output.writeInt(Record.types.length);
		ConnectionState.output.write(Record.types);
		ConnectionState.output.writeInt(Record.codes.length);
		for (int i = 0; i < Record.codes.length; i++) {
			try {
				ConnectionState.output.writeShort(Record.codes[i]);
				ConnectionState.output.writeLong(Record.stamps[i]);
			} catch (Throwable t) {
			}
		}
		if (createFlag) {
			store.addRecord(ConnectionState.recordName, 0,
					ConnectionState.buffer.toBytes());
		} else {
			store.setRecord(1, ConnectionState.recordName, 0,
					ConnectionState.buffer.toBytes());
		}
		if (openFlag)
			closeStore();
		if (totalFlag)
			computeTotals();
	}

	/**
	 * The folder is 1-based; a negative size removes one item and its bytes, e.g. folder 2 with
	 * -300 lowers counts[1] by 1 and sizes[1] by 300, while zero or positive sizes add one item.
	 */
	public static void addToTotals(int folder, long size) {
		int delta = 1;
		if (size < 0)
			delta = -delta;
		Record.counts[folder - 1] += delta;
		Record.sizes[folder - 1] += size;
	}

	/**
	 * An existing handle is closed first so only one is held; if opening fails, store is left null
	 * because closeStore nulls it.
	 */
	public static void openStore() {
		try {
			if (store != null)
				closeStore();
			Thread.yield();
			store = RecordStore.openRecordStore("S", true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sums the sizes of all record stores whose names do not start with a digit, opening each
	 * read-only without creating it and closing it in finally; stores that fail to open add
	 * nothing.
	 */
	public long calculateStoreSize() {
		String[] storesList = RecordStore.listRecordStores();
		long storesSizeTotal = 0;
		if (storesList != null && storesList.length > 0) {
			for (int index = 0; index < storesList.length; index++) {
				if (Character.isDigit(storesList[index].charAt(0))) {
					continue;
				}
				RecordStore currentStore = null;
				try {
					currentStore = RecordStore.openRecordStore(storesList[index], false);
					storesSizeTotal += currentStore.getSize();
				} catch (Exception ex) {
				} finally {
					try {
						currentStore.closeRecordStore();
					} catch (Exception ex) {
					}
					currentStore = null;
				}
			}
		}
		System.gc();
		return storesSizeTotal;
	}

	/**
	 * store ends up null even when closing throws or no store was open, since the catch absorbs
	 * the failure.
	 */
	public static void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		} finally {
			store = null;
		}
	}
}
