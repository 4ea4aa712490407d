/*
 * The app's MIDlet, which builds every shared service once and publishes it through public static
 * fields. It picks the phone type and server address from JAD properties, shows a splash screen,
 * then a login form whose account and password it checks locally before passing them to
 * NetworkClient. Login replies come back through onHttpResponse or onHttpError, gated by the
 * loggingIn flag, and on success event handling moves to ChatManager. A periodic onTick drives a
 * delayed return to the login form and the login progress gauge. It also plays two bundled MIDI
 * sounds and, after a pause, chooses which screen to bring back.
 */
package com.nokia.mid.appl.adreply;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * One instance answers soft-key commands on every form it builds, network login callbacks, and
 * end-of-media events from both sound players.
 */
public class KQQMIDlet extends MIDlet implements CommandListener, ConnectionListener, PlayerListener {

	// variables for product id
	public static final String[] productKeys = { "PRODUCT-KEY-PLACEHOLDER", "PRODUCT-KEY-PLACEHOLDER", "PRODUCT-KEY-PLACEHOLDER" };
	/**
	 * detectMobileType stores the index of the matching entry in mobileType, so the order here
	 * defines the meaning of 0, 1 and 2.
	 */
	public static final String[] mobileTypes = { "NOKIA", "MOTO", "SE" };

	// public:
	// reference to midlet itself
	public static KQQMIDlet midlet;
	// reference to the Display object of midlet
	public static Display display;
	// reference to sound settings
	public static SoundSettings soundSettings;
	// reference to the connection instance
	public static NetworkClient networkClient;
	// reference to local storage
	public static DataStore dataStore;
	public static ListCanvas appConfig;
	public static MessageDialog contactList;
	public static ChatInput chatInput;
	public static CacheStore cacheStore;

	public static AdReplyDialog viewFactory;
	public static MessageQueue messageQueue;
	public static EmoticonSet emoticonSet;
	public static ChatManager chatManager;
	// reference to Strings
	public static Strings strings;
	// reference to ActionHandler
	public static ActionHandler actionHandler;
	// reference to SplashScreen
	public static SplashScreen splashScreen;
	public static AckAdMessageHandler resourceLoader;
	// the same objects under the names their callers use
	public static DataStore friends;
	public static ListCanvas mainCanvas;
	public static ListCanvas config;
	public static ChatManager friendList;
	public static NetworkClient userInfo;
	public static NetworkClient messageFetcher;
	public static AckAdMessageHandler adHandler;
	// message fetch every pollInterval * 2 ticks
	public static int pollInterval = 10;
	// addressable items start
	// server url
	public static String serverUrl = "socket://203.0.113.10:4701";
	public static String homePageUrl = "http://mobile.example/";
	// 手机类型: 0:nokia 1:摩托罗拉 2:索爱
	public static int mobileType = 0;
	// addressable items end
	// methods start
	public KQQMIDlet() {
		// midlet must be set before detectMobileType runs, because that method reads properties
		// through the static reference rather than through this.
		midlet = this;
		display = Display.getDisplay(this);

		// 检测手机类型
		mobileType = detectMobileType();
		// JAD property Server-Url points the client at a server of the user's choice
		if (getAppProperty("Server-Url") != null) {
			serverUrl = getAppProperty("Server-Url");
		}

		strings = new Strings();
		networkClient = new NetworkClient();
		actionHandler = new ActionHandler();
		soundSettings = new SoundSettings();
		dataStore = new DataStore();
		appConfig = new ListCanvas();
		chatManager = new ChatManager();
		// The alias fields only copy references, so they must be assigned after the instances
		// above exist; set earlier, they would stay null.
		friends = dataStore;
		mainCanvas = appConfig;
		config = appConfig;
		friendList = chatManager;
		userInfo = networkClient;
		messageFetcher = networkClient;
		contactList = new MessageDialog();
		chatInput = new ChatInput();
		cacheStore = new CacheStore();
		viewFactory = new AdReplyDialog();
		messageQueue = new MessageQueue();
		emoticonSet = new EmoticonSet();
		resourceLoader = new AckAdMessageHandler();
		adHandler = resourceLoader;
		StringUtil.init();

		// initialize all commands here
		loginCommand = new Command(strings.login, Command.SCREEN, 1);
		backCommand = new Command(strings.back, Command.BACK, 2);
		exitCommand = new Command(strings.exit, Command.BACK, 2);
		retryCommand = new Command(strings.retry, Command.SCREEN, 1);
		registerCommand = new Command(strings.register, Command.SCREEN, 2);
		webCommand = new Command(strings.web, Command.SCREEN, 1);
		// Several commands share a label (ok, cancel, back), so commandAction tells them apart by
		// object identity, never by label.
		infoCommand = new Command(strings.ok, Command.SCREEN, 1);
		noticeCommand = new Command(strings.ok, Command.SCREEN, 1);
		recoverCommand = new Command(strings.cancel, Command.BACK, 1);
		registerAltCommand = new Command(strings.cancel, Command.BACK, 1);
		cancelCommand = new Command(strings.ok, Command.SCREEN, 1);
		settingsCommand = new Command(strings.cancel, Command.BACK, 1);
		backToLoginCommand = new Command(strings.back, Command.BACK, 1);
		reloginCommand = new Command(strings.cancel, Command.BACK, 1);
	}

	/**
	 * Returns the index in mobileTypes that exactly matches the Mobile-Type property, case
	 * included; for example "MOTO" gives 1, while "moto", an unknown value or a missing property
	 * gives 0.
	 */
	private int detectMobileType() {
		int currentMobileType = 0;
		String currentMobileTypeStr = midlet.getAppProperty("Mobile-Type");

		if (currentMobileTypeStr != null) {
			for (int i = 0; i < 3; ++i) {
				if (mobileTypes[i].equals(currentMobileTypeStr)) {
					currentMobileType = i;
					break;
				}
			}
		}
		StringUtil.log("Mobile-Type=" + currentMobileType);
		return currentMobileType;
	}

	/**
	 * The first call loads sound settings, shows the splash screen and starts chatManager. Later
	 * calls after a pause choose the screen from state saved by pauseApp.
	 */
	public void startApp() {
		if (this.paused) {
			this.paused = false;

			// wasLoggedIn records whether a login was in progress at pause time, while loggingIn
			// may have changed since through network callbacks. Not-ready chat shows chatManager,
			// an attempt that has since ended reopens the login form, and otherwise the saved
			// screen returns.
			if (this.wasLoggedIn && !chatManager.ready) {
				chatManager.show();
			}
			else if (this.wasLoggedIn && !this.loggingIn) {
				showLoginForm();
			}
			else {
				display.setCurrent(this.pausedScreen);
			}

		} else {
			soundSettings.load();
			this.splashScreen = new SplashScreen();
			display.setCurrent(this.splashScreen);
			this.splashScreen.start();
			chatManager.start();
		}
	}

	private boolean paused = false;
	/**
	 * Snapshot of loggingIn taken by pauseApp and read only by startApp on resume.
	 */
	private boolean wasLoggedIn = false;
	/**
	 * Screen that was current at pause, with an alert replaced by its return screen (see
	 * getCurrentScreen).
	 */
	private Displayable pausedScreen;

	/**
	 * Only records state for startApp; the network connection and players keep running while
	 * paused.
	 */
	public void pauseApp() {
		if (this.loggingIn) {
			this.wasLoggedIn = true;
		} else {
			this.wasLoggedIn = false;
		}

		this.pausedScreen = getCurrentScreen();

		this.paused = true;
	}

	/**
	 * Set once a login or reconnect passes local checks. It is cleared on any failure, back,
	 * cancel or a fresh login form, and while it is false onHttpResponse drops replies.
	 * onLoginSuccess does not clear it.
	 */
	public boolean loggingIn = false;

	/**
	 * unconditional is ignored; the data store is always saved before it is closed.
	 */
	public void destroyApp(boolean unconditional) {
		dataStore.save();

		dataStore.close();
	}

	/**
	 * notifyDestroyed does not make the platform call destroyApp, so it is called here first,
	 * after the network is closed and chat state is saved.
	 */
	public void exitApp() {
		networkClient.close();
		chatManager.save();

		destroyApp(false);

		notifyDestroyed();
	}

	// save login data section
	private String savedAccount;
	private String savedPassword;
	// login controls
	private TextField accountField;
	private TextField passwordField;
	private ChoiceGroup rememberChoice;

	// login form
	protected void showLoginForm() {
		// A new form is built on every call, after the flag is cleared and any connection dropped,
		// so a stale login reply is neither accepted nor delivered.
		this.loggingIn = false;

		networkClient.disconnect();

		this.splashScreen = null;

		TextField phoneField = null;

		String phone = null;
		String password = null;
		// 获取默认的保存的手机号和密码
		if (this.savedAccount != null && this.savedPassword != null) {
			phone = this.savedAccount;
			password = this.savedPassword;
		} else {
			// Stored credentials are read only when no login attempt has filled savedAccount and
			// savedPassword this session; otherwise the last typed values are shown.
			StringUtil.loadLogin();
			phone = StringUtil.getSavedAccount();
			password = StringUtil.getSavedPassword();
		}

		// NUMERIC with at most 10 characters keeps the account digits only, which login then
		// parses as a long.
		phoneField = new TextField(strings.account, phone, 10, TextField.NUMERIC);
		this.accountField = phoneField;

		this.passwordField = new TextField(strings.password, password, 16,
				TextField.PASSWORD);

		this.rememberChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		this.rememberChoice.append(strings.rememberPassword, null);
		// 获取保存的记住密码的标志
		boolean[] flags = { StringUtil.isPasswordRemembered() };
		// One flag for the single choice appended above; it starts checked when StringUtil reports
		// the password as remembered.
		this.rememberChoice.setSelectedFlags(flags);

		this.loginForm = new Form(strings.login);
		this.loginForm.append(accountField);
		this.loginForm.append(passwordField);
		this.loginForm.append(rememberChoice);
		this.loginForm.append(new StringBuffer().append(strings.registerInfo).append("\n")
				.append(strings.recoverInfo).toString());
		this.loginForm.addCommand(loginCommand);
		this.loginForm.addCommand(webCommand);
		this.loginForm.addCommand(registerCommand);
		this.loginForm.addCommand(exitCommand);
		this.loginForm.setCommandListener(this);

		display.setCurrent(this.loginForm);
	}

	// onTick actions
	private int pendingAction = 0;
	private int actionCounter = 0;

	/**
	 * The counter is reset so every action counts its ticks from zero; 0 means no pending action.
	 */
	public void setPendingAction(int action) {
		this.actionCounter = 0;
		this.pendingAction = action;
	}

	public void resetPendingAction() {
		this.pendingAction = 0;
	}

	private int loginStage = 0;

	/**
	 * Each call advances the pending action by one tick; unknown actions, including 0, do nothing.
	 */
	public void onTick() {
		switch (this.pendingAction) {
		case 1: // show the login form on the third tick
			++this.actionCounter;

			if (this.actionCounter == 3) {
				resetPendingAction();
				showLoginForm();
			}

			break;
		case 2: // animation for logging in
			++this.actionCounter;

			// While loginStage is 0 the gauge (maximum 20) stops at 10. After onLoginSuccess sets
			// stage 1 it climbs again and holds at 19, so the bar never fills. Example: tick 12 at
			// stage 0 shows 10, and the following ticks at stage 1 show 11 up to 19.
			if (this.loginStage < 1) {
				if (this.actionCounter > 10){
					this.actionCounter = 10;
				}
			} else if (this.actionCounter >= 19) {
				this.actionCounter = 19;
			}
			this.progressGauge.setValue(this.actionCounter);

			break;
		}
	}

	// infrastructure methods start
	public void showReconnectDialog(boolean retry) {
		// All session state is dropped before the form appears, so retry rebuilds from scratch.
		// Only the retry variant offers retryCommand next to exit.
		networkClient.disconnect();
		chatManager.reset();
		contactList.clear();
		dataStore.clear();

		if (retry) {
			showForm(strings.reconnectTitle, strings.reconnectInfo, this, retryCommand, exitCommand);
		} else {
			showForm(strings.reconnectTitle, strings.reconnectInfo, this, exitCommand, null);
		}
	}

	private Alert alert = null;
	private Displayable alertReturnScreen = null;

	/**
	 * With a destination the alert lasts 3 s and returns there, and that screen is remembered for
	 * getCurrentScreen. Without one it lasts 5 s and the display goes back to the screen that was
	 * current. Exceptions are only logged.
	 */
	public void showAlert(String title, String content, AlertType atype,
			Displayable dest) {
		try {
			this.alert = new Alert(title, content, null, atype);
			if (dest != null) {
				this.alertReturnScreen = dest;
				alert.setTimeout(3000);
				display.setCurrent(this.alert, this.alertReturnScreen);
			} else {
				alert.setTimeout(5000);
				display.setCurrent(this.alert);
			}
		} catch (java.lang.Exception e) {
			StringUtil.log("error in kqqmidlet-showAlert");
			StringUtil.logError(e);
		}
	}

	// infrastructure methods end

	// --------------- Midlet 登陆界面元素 开始---------------
	// commands on login view
	private Command loginCommand;

	private Command backCommand;

	private Command exitCommand;

	private Command retryCommand;

	private Command registerCommand;

	private Command webCommand;

	// cancel command on the reconnect progress form
	private Command reloginCommand;

	private Command infoCommand;

	private Command noticeCommand;

	private Command recoverCommand;

	private Command registerAltCommand;

	private Command settingsCommand;

	private Command cancelCommand;

	private Command backToLoginCommand;

	// --------------- Midlet 登陆界面元素 结束---------------

	// 登录界面
	private Form loginForm;

	// form for progress and dialog screens
	private Form resultForm;

	// progress bar for login
	private Gauge progressGauge;

	// infrastructure methods start
	public void showForm(String title, String content, CommandListener listener,
			Command mapleft, Command mapright) {
		// A new resultForm replaces the old one on every call, so anything appended to it, such as
		// the login gauge, must be added after this call.
		this.resultForm = new Form(title);
		this.resultForm.append(content);

		if (mapleft != null) {
			this.resultForm.addCommand(mapleft);
		}

		if (mapright != null) {
			this.resultForm.addCommand(mapright);
		}

		this.resultForm.setCommandListener(listener);

		display.setCurrent(this.resultForm);
	}

	// infrastructure methods end

	// background methods start
	private Player midiPlayer;
	private InputStream midiStream;

	private Player globalPlayer;
	private InputStream globalStream;

	public static int defaultFlags = 65;

	/**
	 * Closes both streams and players and nulls each field, so the next playSound builds fresh
	 * players; an exception is only logged.
	 */
	private void stopMedia() {
		try {

			if (this.midiStream != null) {
				this.midiStream.close();
				this.midiStream = null;
			}

			if (this.midiPlayer != null) {
				this.midiPlayer.close();
				this.midiPlayer = null;
			}

			if (this.globalStream != null) {
				this.globalStream.close();
				this.globalStream = null;
			}

			if (this.globalPlayer != null) {
				this.globalPlayer.close();
				this.globalPlayer = null;
			}
		} catch (Exception localException) {
			StringUtil.logError(localException);
		}
	}

	/**
	 * Option 1 plays msg.mid and option 2 plays Global.mid, only when the sound mode is 0. Both
	 * players are stopped and deallocated first, so at most one sound plays; any other option just
	 * silences playback.
	 */
	public void playSound(int option) {
		try {
			if (soundSettings.getSoundMode() == 0) {
				if (this.midiPlayer != null) {
					this.midiPlayer.stop();
					this.midiPlayer.deallocate();
				}

				if (this.globalPlayer != null) {
					this.globalPlayer.stop();
					this.globalPlayer.deallocate();
				}

				switch (option) {
				case 1:
					// Players are created once and then reused; after a failure stopMedia nulls
					// them so the next call recreates them.
					if (this.midiPlayer == null) {
						this.midiStream = getClass()
								.getResourceAsStream("/msg.mid");
						this.midiPlayer = Manager.createPlayer(this.midiStream,
								"audio/midi");
						this.midiPlayer.addPlayerListener(this);
					}

					// Prefetch is needed again because the player was deallocated above.
					this.midiPlayer.prefetch();
					this.midiPlayer.start();
					return;
				case 2:
					if (this.globalPlayer == null) {
						this.globalStream = getClass().getResourceAsStream(
								"/Global.mid");
						this.globalPlayer = Manager.createPlayer(
								this.globalStream, "audio/midi");

						this.globalPlayer.addPlayerListener(this);
					}

					this.globalPlayer.prefetch();
					this.globalPlayer.start();
					return;
				}
			}
		} catch (Exception localException1) {
			StringUtil.logError(localException1);
			stopMedia();
		}
	}

	/**
	 * An alert is replaced by alertReturnScreen, the last destination passed to showAlert, so
	 * callers see the underlying screen.
	 */
	public Displayable getCurrentScreen() {
		Displayable res = display.getCurrent();
		return (res == alert ? this.alertReturnScreen : res);
	}

	// infrastructure methods end

	// UI controls section
	public void showRegister() {
		// Register, recover, settings and notice forms make a chain in which each left command
		// opens the next: info to recover, cancel to settings, notice to the notice screen.
		// backToLoginCommand returns to the login form from any of them.
		showForm(strings.registerTitle, strings.registerInfo, this, infoCommand, backToLoginCommand);
	}

	private void showRecoverDialog() {
		showForm(strings.recoverTitle, strings.recoverInfo, this, cancelCommand,
				backToLoginCommand);
	}

	private void showSettings() {
		showForm(strings.settingsTitle, strings.settingsInfo, this, noticeCommand, backToLoginCommand);
	}

	private void showNotice() {
		showForm(strings.noticeTitle, strings.noticeInfo, this, backToLoginCommand, null);
	}

	// UI controls section end

	// login session
	public void login() {
		// Typed values are kept even when rejected, so a rebuilt login form shows them again.
		this.savedAccount = this.accountField.getString();
		this.savedPassword = this.passwordField.getString();

		try {
			// Accepted accounts have at least 5 characters and a value of at least 10001. "1234"
			// fails on length, "10000" fails on value, and "10001" passes. Text that does not
			// parse as a long throws and is rejected the same way.
			if ((this.savedAccount.length() < 5)
					|| (Long.parseLong(this.savedAccount) < 10001L)) {
				this.loggingIn = false;
				showAlert(strings.errorTitle, strings.invalidAccount, AlertType.ERROR,
						this.loginForm);
				return;
			}
		} catch (Exception e) {
			StringUtil.log("error in KQQMIDlet.login():wrong numberformat");
			StringUtil.logError(e);
			this.loggingIn = false;
			showAlert(strings.errorTitle, strings.invalidAccount, AlertType.ERROR, this.loginForm);
			return;
		}

		// loggingIn is set before the request starts, so onHttpResponse will accept the reply.
		this.loggingIn = true;
		showForm(strings.progressTitle, strings.loggingInText, this, null, this.backCommand);

		// A non-interactive gauge with maximum 20 goes on the resultForm just made by showForm,
		// and pending action 2 lets onTick animate it.
		this.progressGauge = new Gauge("", false, 20, 0);
		this.resultForm.append(this.progressGauge);
		setPendingAction(2);
		this.progressGauge.setValue(0);
		this.loginStage = 0;

		// The client is started, then given the credentials and this object as the listener for
		// onHttpResponse and onHttpError.
		networkClient.start();
		networkClient.setLogin(this.savedAccount, this.savedPassword, this);
	}

	// reconnect
	public void reconnect(String acctTemp, String pwdTemp) {
		// Null arguments fall back to the stored credentials. Checks match login, but cancel uses
		// reloginCommand, which reopens the reconnect dialog instead of the login form.
		if (acctTemp == null || pwdTemp == null) {
			acctTemp = StringUtil.getSavedAccount();
			pwdTemp = StringUtil.getSavedPassword();
		}

		try {
			if ((acctTemp.length() < 5)
					|| (Long.parseLong(acctTemp) < 10001L)) {
				this.loggingIn = false;
				showAlert(strings.errorTitle, strings.invalidAccount, AlertType.ERROR,
						this.loginForm);
				return;
			}
		} catch (Exception e) {
			StringUtil
					.log("error in KQQMIDlet.login():wrong numberformat");
			StringUtil.logError(e);
			this.loggingIn = false;
			showAlert(strings.errorTitle, strings.invalidAccount, AlertType.ERROR, this.loginForm);
			return;
		}

		this.loggingIn = true;
		showForm(strings.progressTitle, strings.loggingInText, this, null, this.reloginCommand);

		this.progressGauge = new Gauge("", false, 20, 0);
		this.resultForm.append(this.progressGauge);
		setPendingAction(2);
		this.progressGauge.setValue(0);
		this.loginStage = 0;

		// Saved credentials are overwritten only after the checks pass.
		this.savedAccount = acctTemp;
		this.savedPassword = pwdTemp;
		networkClient.start();
		networkClient.setLogin(this.savedAccount, this.savedPassword, this);
	}

	// web request for link
	public void openLink(String url) {
		try {
			// Under MIDP, true means the platform needs the MIDlet to exit before it handles the
			// request, so the user gets an info alert. A failed request is only printed.
			if (platformRequest(url)) {
				showAlert(strings.progressTitle, strings.linkOpened, AlertType.INFO, null);
			}
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	// command listener
	public void commandAction(Command command, Displayable displayable) {
		// Commands are matched by reference. Back does nothing unless a login is in progress.
		// Retry reconnects with the last credentials while chat is not ready, and otherwise
		// returns to the login form.
		if (command == this.loginCommand) {
			login();
		} else if (command == this.backCommand) {
			if (this.loggingIn) {
				this.loggingIn = false;
				networkClient.disconnect();

				display.setCurrent(this.loginForm);
			}
		} else if (command == this.reloginCommand) {
			showReconnectDialog(true);
		} else if (command == this.retryCommand) {
			this.loggingIn = false;
			if (!chatManager.ready) {
				reconnect(this.savedAccount, this.savedPassword);
			} else {
				display.setCurrent(this.loginForm);
			}
		} else if (command == this.exitCommand) {
			exitApp();
		} else if ((command == this.registerCommand)
				|| (command == this.registerAltCommand)) {
			showRegister();
		} else if ((command == this.settingsCommand)
				|| (command == this.cancelCommand)) {
			showSettings();
		} else if ((command == this.infoCommand)
				|| (command == this.recoverCommand)) {
			showRecoverDialog();
		} else if (command == this.noticeCommand) {
			showNotice();
		} else if (command == this.backToLoginCommand) {
			this.loggingIn = false;
			display.setCurrent(this.loginForm);
		} else if (command == this.webCommand) {
			openLink(homePageUrl);
		}
	}

	// command Listener end

	private void onLoginSuccess() {
		// If chat is not ready, network events go to chatManager, which is prepared and shown.
		// Otherwise loginStage moves to 1 so the gauge can pass 10, events go to chatManager, and
		// the remember box decides whether credentials are stored or cleared.
		if (!chatManager.ready) {
			networkClient.setListener(chatManager);
			chatManager.prepare();

			chatManager.show();
		} else {
			this.loginStage = 1;

			networkClient.setListener(chatManager);
			boolean[] flags = new boolean[1];
			this.rememberChoice.getSelectedFlags(flags);
			if (flags[0]) {
				// 记住密码
				StringUtil.saveLogin(savedAccount, savedPassword, true);
			} else {
				// 不记住密码
				StringUtil.saveLogin("", "", false);
			}
		}
	}

	// callback interfaces for network
	public void onHttpResponse(String feature, String response) {
		// Replies are ignored unless a login is in progress. Only CMD LOGIN counts: RES 0 with RS
		// 0 or 10 to 14 succeeds, RS 2 redirects, and any other RS shows the server's RA text. RES
		// 5 means a bad account, and anything else is logged as a bad response.
		if (!this.loggingIn) {
			return;
		}

		// Upper-casing lets "login" match as well as "LOGIN".
		String command = StringUtil.getField("CMD", response).toUpperCase();
		String result = StringUtil.getField("RES", response);
		String rs = StringUtil.getField("RS", response);
		String ra = StringUtil.getField("RA", response);

		if (command.equals("LOGIN") && result.equals("0")) {
			if (rs.equals("0")) {
				onLoginSuccess();
			} else if (rs.equals("2")) { // redirect to another server
				networkClient.disconnect();

				String ip = StringUtil.unescape(StringUtil.getField("SI", response));
				String port = StringUtil.unescape(StringUtil.getField("SP", response));
				serverUrl = new StringBuffer().append("socket://").append(ip)
						.append(":").append(port).toString();
				networkClient.setLogin(this.savedAccount, this.savedPassword, this);
				networkClient.start();
			} else if (rs.equals("10")) {
				onLoginSuccess();
			} else if (rs.equals("11")) {
				onLoginSuccess();
			} else if (rs.equals("12")) {
				onLoginSuccess();
			} else if (rs.equals("13")) {
				onLoginSuccess();
			} else if (rs.equals("14")) {
				onLoginSuccess();
			} else {
				// Any other RS ends the attempt and shows the server's own RA text over the login
				// form.
				this.loggingIn = false;
				showAlert(strings.errorTitle, ra, AlertType.INFO, this.loginForm);
			}
		} else if (command.equals("LOGIN") && result.equals("5")) {
			this.loggingIn = false;
			showAlert(strings.errorTitle, strings.invalidAccount, AlertType.ERROR, this.loginForm);
		} else {
			StringUtil.log(new StringBuffer().append("kqqmidlet,wrong response:")
					.append(response).toString());
			this.loggingIn = false;
			showAlert(strings.errorTitle, strings.badResponse, AlertType.INFO, this.loginForm);
		}
	}

	/**
	 * Logs the reason, ends the attempt and drops the connection. A failure before chat is ready
	 * offers reconnect with retry; after that the user gets an alert that returns to the login
	 * form.
	 */
	public void onHttpError(String feature, String reason) {
		StringUtil.log(new StringBuffer().append("kqqmidlet:").append(reason)
				.toString());
		this.loggingIn = false;

		networkClient.disconnect();

		if (!chatManager.ready) {
			showReconnectDialog(true);
		} else {
			showAlert(strings.errorTitle, strings.connectionLost, AlertType.ERROR, this.loginForm);
		}
	}

	/**
	 * At end of media the player is stopped and deallocated but kept, so playSound can prefetch
	 * and reuse it.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
				player.deallocate();
			} catch (Exception localException) {
				StringUtil.logError(localException);
			}
		}
	}
}
