/*
 * Runs the menu side of the race game. It shows a title canvas that opens the menu after three
 * idle seconds or on any key, and it builds LCDUI lists, forms and text boxes for single player,
 * hosting and joining, with the connection work delegated to the midlet. initCommands must run
 * first, because it fetches the display and builds every screen and command that the handlers and
 * callbacks touch. commandAction picks a handler by which displayable fired, and the midlet calls
 * back into addClient, showClientList, checkPassword, showPendingRequest and the chat methods to
 * update those screens. returnScreen and pendingNote decide where the next showMenu lands.
 */
package com.nokia.mid.appl.bluetoothrace;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MenuMode extends RaceCanvas {

	// Maximum character lengths for string input fields
	private int hostNameMaxLength = 20;
	private int pinMaxLength = 20;
	private int passwordMaxLength = 20;
	private int messageMaxLength = 20;

	/**
	 * Display time in milliseconds for every alert shown through showInfoNote2.
	 */
	private int alertTimeout = 3000; //ms

	/**
	 * Read by populateDeviceForm; while null, the device form keeps whatever it last held.
	 */
	private HallOfFameStore deviceList;
	/**
	 * Set by start and showNotify so the next drawGame clears the screen and draws the title once;
	 * drawGame clears it again.
	 */
	private boolean needsBackground = true;

	private Image titleImage;

	// The BeachRacerGameMode instance
	private BeachRacerGameMode deviceNames;

	//Timer stuff
	private boolean firstTick = true;
	/**
	 * False after start and true once activate runs; isReady reports it.
	 */
	private boolean ready;
	/**
	 * Milliseconds accumulated by onFrame; the menu opens when this first crosses 3000, so a large
	 * value keeps the crossing from happening.
	 */
	private int idleCounter = 0;

	/**
	 * Null until initCommands runs, so no screen can be switched before then.
	 */
	private Display display = null;

	/**
	 * Once set by a failed server start or client connect, later host and search attempts show the
	 * error note without retrying; this class never clears it.
	 */
	boolean connectFailed = false;

	/** Main menu form */
	private List mainMenu = null;

	/** Hosting popup */
	private Form hostingForm = null;

	/** Devices form */
	private Form deviceForm = null;

	/** Help form */
	private Form helpForm = null;

	/** Client list */
	private List clientList = null;

	/** Indicates if client list is open */
	boolean clientListActive = false;

	/** Chat form */
	private Form chatForm = null;

	/**
	 * Holds four items: a label, the server name at index 1, a label, and the client name at index
	 * 3, which the info command overwrites.
	 */
	private Form infoForm = null;

	/** Input boxes */
	private TextBox nameBox = null;
	private TextBox passwordBox = null;
	private TextBox confirmNameBox = null;
	private TextBox pinBox = null;
	private TextBox messageBox = null;

	/** Info alert */
	private Alert infoAlert = null;

	/** Confirmation form */
	private Form confirmForm = null;

	/** Default screen to show when open to menu request is fired */
	private Displayable returnScreen = null;

	/**
	 * Shown as an alert before returnScreen on the next showMenu, which then clears it.
	 */
	String pendingNote = null;

	/** Commands */
	private Command backCommand2;
	private Command exitCommand2;
	private Command cancelCommand;
	private Command leaveCommand;
	private Command detailsCommand;
	private Command startCommand;
	private Command infoCommand;
	private Command acceptCommand;
	private Command spareCommand;
	private Command okCommand;
	private Command messageCommand;

	/** DEBUG */
	private Form debugLogForm = null;

	/**
	 * setDeviceNames
	 * 
	 * @param names BeachRacerGameMode
	 */
	public void setDeviceNames(BeachRacerGameMode names) {
		deviceNames = names;
	}
	
	/**
	 * Passes the show flag to the midlet's setResume and marks the mode ready; used for single
	 * player, resume and starting a hosted game.
	 */
	public void activate(boolean show) {
		midlet.setResume(show);
		ready = true;
	}

	public void onMenuClosed() {
		// 100000 is far above 3000 and the counter only grows, so onFrame's crossing test cannot
		// fire again.
		idleCounter = 100000; //Prevent from triggering RaceMode
	}

	/**
	 * Parent commands are handled first. Dispatch then compares the firing displayable by
	 * identity, and any screen not matched, such as the in-game menu list, falls through to
	 * handleMenuCommand.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);

		// Main list handler
		if (d == mainMenu) {
			handleMainList(c, d);
		}

		// Hosting popup form
		else if (d == hostingForm) {
			handleHostingCommand(c, d);
		}

		// Devices form
		else if (d == deviceForm) {
			// There is only a back command
			if (c == backCommand2) {
				display.setCurrent(menuList);
			}
		}

		// Help form
		else if (d == helpForm) {
			// There is only a back command
			if (c == backCommand2) {
				display.setCurrent(menuList);
			}
		}

		// Name Box
		else if (d == nameBox) {
			handleNameBox(c, d);
		}

		// Password Box
		else if (d == passwordBox) {
			handlePasswordBox(c, d);
		}

		// Conform Name Box
		else if (d == confirmNameBox) {
			handleConfirmNameBox(c, d);
		}

		// PIN Box
		else if (d == pinBox) {
			handlePinBox(c, d);
		}

		// Message Box
		else if (d == messageBox) {
			handleMessageBox(c, d);
		}

		//Client list
		else if (d == clientList) {
			handleClientList(c, d);
		}

		//Chat form (server)
		else if (d == chatForm) {
			handleChatForm(c, d);
		}

		//Confirmation
		else if (d == confirmForm) {
			handleConfirm(c, d);
		} else if (d == infoForm) {
			if (c == backCommand2) {
				display.setCurrent(chatForm);
			}
		}

		/** DEBUG */
		else if (d == debugLogForm) {
			handleDebugLog(c, d);
		}

		/** In game menu */
		else {
			handleMenuCommand(c, d);
		}

	}

	/**
	 * The search path disables sound, starts the client, and stops the search. If at least one
	 * device was found, it empties the client list and shows the hosting form. Each failure shows
	 * a note and returns to menuList.
	 */
	private synchronized void handleMenuCommand(Command c, Displayable d) {

		if (c == exitCommand) {
			//Go to main menu
			display.setCurrent(mainMenu);
		}

		else if (c == resumeCommand) {
			activate(false);
		}

		else if ((c == helpCommand)) {
			//Go to help screen
			display.setCurrent(helpForm);
		}

		else if (c == optionsCommand) {
			//Go to device form
			populateDeviceForm();
			display.setCurrent(deviceForm);
		}

		else if (c == menuCommand) {

			//Search for games

			midlet.prepareSinglePlayer();

			// Sound is switched off and the menu refreshed before any connection attempt is made.
			RaceCanvas.setSoundEnabled(false);
			refreshMenu();

			//Connection failed before -> do not try again
			if (connectFailed) {
				showInfoNote2(StringTable.get(2), menuList);
				return;
			}

			boolean moveOn = true;

			try {
				// Unlike the host path, an IOException here shows the error note but leaves
				// connectFailed as it was.
				moveOn = midlet.startClient();
			} catch (IOException ex) {
				//Error
				showInfoNote2(StringTable
						.get(2), menuList);
				return;
			}

			//Search failed
			if (moveOn == false) {
				showInfoNote2(StringTable.get(3), menuList);
				return;
			}

			//No devices in client list
			if (!midlet.stopClientSearch()
					) {
				showInfoNote2(StringTable
						.get(4), menuList);
				return;
			}

			//Show device selection list
			clientListActive = false;

			//Clean selection list
			while (clientList.size() > 0) {
				clientList.delete(0);
			}

			//Add back command
			clientList.addCommand(backCommand2);

			RaceCanvas.setSoundEnabled(false);
			refreshMenu();

			//Add text to hosting form
			hostingForm.set(1, new StringItem("", ""));

			//Do not accept clients yet
			hostingForm.removeCommand(okCommand);
			display.setCurrent(hostingForm);

		}

	} //end handleMenuCommand()

	/**
	 * Index 0 starts single player and index 1 hosts; other indexes do nothing. The back command
	 * returns to the in-game menu.
	 */
	private synchronized void handleMainList(Command c, Displayable d) {

		if (c == backCommand2) {
			showMenu(0);
			display.setCurrent(menuList);
		} else {

			//Go to selected menu item
			switch (((List) d).getSelectedIndex()) {

				//Single player
				case 0: {
					System.out.println("SP chosen");
					midlet.prepareSinglePlayer();
					activate(true);
					System.out.println("SP handled");
				}
				break;

				//Host game 
				case 1: {

					//Stop previous server and client connections
					midlet.prepareSinglePlayer();

					RaceCanvas.setSoundEnabled(false);
					refreshMenu();

					//Connection failed before -> do not try again
					if (connectFailed) {
						showInfoNote2(StringTable.get(2), menuList);
						return;
					}

					// A SecurityException from startServer shows the same note as an IOException,
					// but only the IOException sets connectFailed.
					try {
						boolean moveOn = true;

						try {
							moveOn = midlet.startServer();
						} catch (IOException ex) {
							connectFailed = true;
							showInfoNote2(StringTable
									.get(2), menuList);
							return;
						}

						//Server could not be started
						if (moveOn == false) {
							// A false result from startServer shows a different note and keeps the
							// player on the menu.
							showInfoNote2(StringTable
									.get(3), menuList);
							return;
						}

					}
					catch (SecurityException sex) {
						showInfoNote2(StringTable.get(2), menuList);
						return;

					}

					//Get host name
					display.setCurrent(nameBox);
				}
				break;
			}

		}

	} //end handleMainList()

	/**
	 * Both commands stop the search. OK marks the list active before showing it, so a later
	 * showClientList call does not switch screens again.
	 */
	private synchronized void handleHostingCommand(Command c, Displayable d) {

		//Cancel
		if (c == cancelCommand) {
			//Cancel hosting
			midlet.cancelSearch();
			showMenu(0);
			display.setCurrent(menuList);
		}

		//Pick opponent
		else if (c == okCommand) {
			//Stop listening
			midlet.cancelSearch();
			//Display client list
			clientListActive = true;
			display.setCurrent(clientList);
		}

	} //end handleHostingCommand()

	/**
	 * Back stops the server started in handleMainList. OK stores the text as the player name and
	 * info title. The flag then chooses between confirmNameBox, whose text becomes the password,
	 * and passwordBox with the password reset to empty.
	 */
	private synchronized void handleNameBox(Command c, Displayable d) {

		//Commands: back, ok
		if (c == backCommand2) {
			midlet.stopServer();
			display.setCurrent(mainMenu);
		} else if (c == okCommand) {
			String name = nameBox.getString();
			midlet.setPlayerName(name);
			infoForm.setTitle(name);
			if (midlet.checkPasswordQueryFlag()) {
				//Request confirmation
				display.setCurrent(confirmNameBox);
			} else {
				//Request password
				midlet.setPassword("");
				display.setCurrent(passwordBox);
			}

		}

	} //end handleNameBox()

	/**
	 * On back, a server returns to whichever box came before. A client that needs no password
	 * sends leaving and resets the client list; otherwise it goes back to pinBox.
	 */
	private synchronized void handlePasswordBox(Command c,
			Displayable d) {
		//Commands: back, ok
		if (c == backCommand2) {
			if (midlet.isServer()) {
				if (midlet.checkPasswordQueryFlag()) {
					display.setCurrent(confirmNameBox);
				} else {
					display.setCurrent(nameBox);
				}
			} else {
				if (!midlet.needPasswordToJoin2()) {
					midlet.sendLeaving2();
					display.setCurrent(clientList);
					while (clientList.size() > 0) {
						clientList.delete(0);
					}
					//Add back command
					clientList.addCommand(backCommand2);
					return;
				}
				display.setCurrent(pinBox);
			}
		} else if (c == okCommand) {
			//Host game
			//Go to chat form
			String passw = passwordBox.getString();

			//Clean chat form
			while (chatForm.size() > 0) {
				// The chat form is emptied on every OK, so each session starts with a fresh
				// transcript.
				chatForm.delete(0);
			}

			//Server mode
			if (midlet.isServer()) {
				// For the server, the text becomes the local name and the chat title shows the
				// server name. Only the details command is added here, while leave and start are
				// removed.
				midlet.setLocalName(passw);
				String name = midlet.getServerName();
				chatForm.setTitle(name);
				chatForm.append(new StringItem("", StringTable
						.get(25, new String[]{
					name}) + "\n"));

				//Remove accept command
				if (acceptCommand != null) {
					chatForm.removeCommand(acceptCommand);
				}

				//Remove leave command
				chatForm.removeCommand(leaveCommand);

				chatForm.removeCommand(startCommand);
				chatForm.addCommand(detailsCommand);

				//Service registration failed
				if (midlet.advertisePlayer() == false) {
					// If advertisePlayer fails, the note returns to the menu and the chat form is
					// never shown.
					showInfoNote2(StringTable.get(3), menuList);
					return;
				}

			} else {
				//Register host name
				midlet.setLocalName(passw);
				midlet.sendLocalName();



				StringItem status = new StringItem("", StringTable.get(30, new String[]{passw}) + "\n");
				chatForm.append(status);

				//Remove accept command
				if (acceptCommand != null) {
					chatForm.removeCommand(acceptCommand);
				}

				chatForm.removeCommand(detailsCommand);
				chatForm.removeCommand(startCommand);
				//Allow to leave
				chatForm.addCommand(leaveCommand);

			}
			display.setCurrent(chatForm);
		}

	} //handlePasswordBox()

	private synchronized void handleConfirmNameBox(
			Command c, Displayable d) {
		//Commands: back, ok
		if (c == backCommand2) {
			display.setCurrent(nameBox);
		} else if (c == okCommand) {
			// The text entered here is stored as the password before the player moves on to
			// passwordBox.
			String passw = confirmNameBox.getString();
			midlet.setPassword(passw);
			//Go to password
			display.setCurrent(passwordBox);
		}

	} //handleConfirmNameBox()

	/**
	 * Back sends leaving and resets the client list as handlePasswordBox does. If checkPassword
	 * rejects the entry, the alert returns to pinBox so it can be retried.
	 */
	private synchronized void handlePinBox(Command c, Displayable d) {
		//Commands: back, ok
		if (c == backCommand2) {
			//Back to session list
			midlet.sendLeaving2();
			display.setCurrent(clientList);
			while (clientList.size() > 0) {
				clientList.delete(0);
			}
			//Add back command
			clientList.addCommand(backCommand2);

		} else if (c == okCommand) {
			String passw = pinBox.getString();
			if (midlet.checkPassword(passw)) {
				//Request password
				display.setCurrent(passwordBox);
			} else {
				//Invalid PIN
				showInfoNote2(StringTable
						.get(34), pinBox);
			}
		}

	} //handlePinBox()

	/**
	 * The message is posted locally using the same format as appendEntry before sendChat; the box
	 * keeps its text for the next open.
	 */
	private synchronized void handleMessageBox(Command c, Displayable d) {

		//Commands: back, ok
		if (c == backCommand2) {
			display.setCurrent(chatForm);
		} else if (c == okCommand) {

			//Add text
			String[] titles = new String[2];
			titles[0] = midlet.getLocalName();
			titles[1] = messageBox.getString();

			StringItem status = new StringItem("", StringTable
					.get(21, titles) + "\n");
			chatForm.append(status);
			midlet.sendChat(titles[1]);
			display.setCurrent(chatForm);
		}
	} //handleMessageBox()

	private synchronized void handleDebugLog(Command c, Displayable d) {
	} //end handleDebugLog()

	/**
	 * The select and back commands are removed on every command, so no second selection can fire
	 * while a connection is being made; addClient restores select when ordinal 1 arrives.
	 */
	private synchronized void handleClientList(Command c, Displayable d) {
		clientList.setSelectCommand(null);
		clientList.removeCommand(backCommand2);

		if (c == backCommand2) {
			showMenu(0);
			display.setCurrent(menuList);
		} //Pick a client
		else if (c == List.SELECT_COMMAND) {

			List list = (List) d;

			// The selected index is passed to connectToServer unchanged, and the row text becomes
			// the player name and both form titles.
			int pos = list.getSelectedIndex();
			String session = list.getString(pos);

			System.out.println("session chosen: " + session);

			midlet.setPlayerName(session);
			chatForm.setTitle(session);
			infoForm.setTitle(session);
			//try to connect to game
			boolean worked = true;

			// IOException or a false result sets connectFailed and returns to the client list.
			// SecurityException returns to the menu without setting the flag. On success, this
			// method does not change the screen.
			try {
				worked = midlet.connectToServer(pos);
			} catch (IOException ex) {
				connectFailed = true;
				showInfoNote2(StringTable.get(2), clientList);
				return;
			}
			catch (SecurityException sex) {
				showInfoNote2(StringTable.get(2), menuList);
				return;

			}

			if (worked == false) {
				connectFailed = true;
				showInfoNote2(StringTable.get(2), clientList);
				return;
			}

		}

	} //end handleClientList()

	/**
	 * Start sends the start signal and activates. Info writes both names into slots 1 and 3, with
	 * null shown as empty. Accept sends the local name, posts a line and drops accept and start.
	 * Details fills confirmForm item 0 with the server name.
	 */
	private synchronized void handleChatForm(Command c, Displayable d) {
		//Commands: startCommand, messageCommand

		if (c == startCommand) {
			midlet.sendStartGame();
			activate(true);
		} else if (c == messageCommand) {
			display.setCurrent(messageBox);
		} else if (c == infoCommand) {
			String name1 = midlet.getServerName();
			String name2 = midlet.getClientName();
			if (name1 == null) {
				name1 = new String("");
			}
			if (name2 == null) {
				name2 = new String("");
			}
			//Fill in the info form
			infoForm.set(1, new StringItem("", name1 + "\n"));
			infoForm.set(3, new StringItem("", name2 + "\n"));
			display.setCurrent(infoForm);
		} else if (c == acceptCommand) {
			//Accept client
			String client = midlet.getClientName();
			midlet.sendLocalName();
			//Add text
			String[] format = new String[1];
			format[0] = client;
			StringItem status = new StringItem("", StringTable
					.get(31, format)
					+ "\n");
			chatForm.append(status);

			//Remove accept and start commands
			chatForm.removeCommand(acceptCommand);
			chatForm.removeCommand(startCommand);
		} //Leave
		else if (c == leaveCommand) {
			leaveAsClient();
		} else if (c == detailsCommand) {
			String[] format = new String[1];
			format[0] = midlet.getServerName();
			StringItem items = new StringItem("", StringTable.get(
					22, format));
			confirmForm.set(0, items);
			display.setCurrent(confirmForm);
		}

	}

	/**
	 * OK closes the session through closeServer, which also shows the closing note; cancel goes
	 * back to chat.
	 */
	private synchronized void handleConfirm(Command c, Displayable d) {
		//Commands: cancel, ok
		System.out.println("Handling confirmation");
		if (c == cancelCommand) {
			System.out.println("cancel");
			display.setCurrent(chatForm);
		} else if (c == okCommand) {
			closeServer();
		}

		System.out.println("confirmation handled");
	}

	/** Shows the given text notification until it times out */
	private void showInfoNote2(String text, Displayable nextUI) {
		System.out.println("showInfoNote() start: " + text);
		System.out.println("a_nextUI: " + nextUI);
		System.out.println("m_infoNote: " + infoAlert);
		infoAlert.setString(text);
		infoAlert.setTitle(text);
		System.out.println("m_display: " + display);
		display.setCurrent(infoAlert, nextUI);
		System.out.println("showInfoNote() end");
	}

	/** Fills the device options form */
	private void populateDeviceForm() {

		//Add each entry
		if (deviceList != null) {

			//Clean the list
			while (deviceForm.size() > 0) {
				deviceForm.delete(0);
			}

			for (int i = 0; i < deviceList.size(); ++i) {

				String name = deviceList.getName(0, i);
				int time = deviceList.getValue(0, i);
				String timeString = deviceNames
						.formatTime(time);
				deviceForm.append(new StringItem(name, timeString));
			}

		}

	}

	/**
	 * super.initCommands must run first because the parent commands and menuList are used below.
	 * Several placeholder items created here are later replaced by index: hostingForm 1, infoForm
	 * 1 and 3, and confirmForm 0.
	 */
	public void initCommands() throws Exception {
		//Init parent commands first
		super.initCommands();
		display = Display.getDisplay(midlet);


		backCommand2 = new Command(StringTable.get(37),
				Command.BACK, 1);
		exitCommand2 = new Command(StringTable.get(41),
				Command.EXIT, 1);
		cancelCommand = new Command(StringTable.get(38),
				Command.STOP, 1);
		leaveCommand = new Command(StringTable.get(18),
				Command.STOP, 1);

		detailsCommand = new Command(StringTable.get(17),
				Command.STOP, 1);

		startCommand = new Command(StringTable.get(50),
				Command.SCREEN, 2);

		infoCommand = new Command(StringTable.get(19),
				Command.SCREEN, 3);

		spareCommand = new Command(StringTable.get(48),
				Command.OK, 1);

		okCommand = new Command(StringTable.get(47),
				Command.OK, 1);

		messageCommand = new Command(StringTable.get(16),
				Command.SCREEN, 1);

		mainMenu = new List(StringTable.get(46),
				List.IMPLICIT);
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(backCommand2);
		// Append order must match the indexes used in handleMainList: entry 8 at 0 for single
		// player and entry 7 at 1 for hosting.
		mainMenu.append(StringTable.get(8), null);
		mainMenu.append(StringTable.get(7), null);

		//Hosting popup form
		hostingForm = new Form("");
		hostingForm.setCommandListener(this);
		hostingForm.addCommand(cancelCommand);
		hostingForm.append(new StringItem("", StringTable
				.get(29) + "\n"));
		// Placeholder at index 1, overwritten by addClient and the search path.
		hostingForm.append("");

		//Devices form
		deviceForm = new Form(StringTable.get(43));
		deviceForm.setCommandListener(this);
		deviceForm.addCommand(backCommand2);


		//Help form
		helpForm = new Form(StringTable.get(45));
		helpForm.setCommandListener(this);
		helpForm.addCommand(backCommand2);
		// The help text is formatted with the device's key names for the LEFT and RIGHT game
		// actions.
		helpForm.append(StringTable.get(0, new String[]{
					getKeyName(getKeyCode(Canvas.LEFT)),
					getKeyName(getKeyCode(Canvas.RIGHT)),}));

		//Client list form
		clientList = new List(StringTable.get(20),
				List.IMPLICIT);
		// Selections reach handleClientList as List.SELECT_COMMAND.
		clientList.setCommandListener(this);

		//Server chat form
		chatForm = new Form("");
		chatForm.setCommandListener(this);
		chatForm.addCommand(infoCommand);
		chatForm.addCommand(messageCommand);
		//Client info form

		infoForm = new Form("");
		infoForm.setCommandListener(this);
		infoForm.addCommand(backCommand2);
		infoForm.append(new StringItem("", StringTable.get(27) + "\n"));
		// Placeholders at indexes 1 and 3 receive the server and client names.
		infoForm.append("");
		infoForm.append(new StringItem("", StringTable.get(
				33) + "\n"));
		infoForm.append("");
		
		//Input boxes
		nameBox = new TextBox(StringTable
				.get(13), "", hostNameMaxLength,
				TextField.ANY);
		nameBox.setCommandListener(this);
		nameBox.addCommand(backCommand2);
		nameBox.addCommand(okCommand);

		passwordBox = new TextBox(StringTable.get(
				14), "", passwordMaxLength,
				TextField.ANY);
		passwordBox.setCommandListener(this);
		passwordBox.addCommand(backCommand2);
		passwordBox.addCommand(okCommand);

		confirmNameBox = new TextBox(StringTable
				.get(11), "", pinMaxLength,
				TextField.ANY);
		confirmNameBox.setCommandListener(this);
		confirmNameBox.addCommand(backCommand2);
		confirmNameBox.addCommand(okCommand);

		pinBox = new TextBox(StringTable.get(12), "",
				pinMaxLength, TextField.ANY);
		pinBox.setCommandListener(this);
		pinBox.addCommand(backCommand2);
		pinBox.addCommand(okCommand);

		messageBox = new TextBox(StringTable.get(15), "",
				messageMaxLength, TextField.ANY);
		messageBox.setCommandListener(this);
		messageBox.addCommand(backCommand2);
		messageBox.addCommand(okCommand);


		//Alerts
		infoAlert = new Alert("");
		// With a finite timeout, the alert moves on to the next screen by itself.
		infoAlert.setTimeout(alertTimeout);

		//Confirmation
		confirmForm = new Form("");
		confirmForm.setCommandListener(this);
		confirmForm.addCommand(cancelCommand);
		confirmForm.addCommand(okCommand);
		// Placeholder at index 0 receives the details text.
		confirmForm.append("");

		//Default return screen is menu
		returnScreen = menuList;

		/** DEBUG */
		debugLogForm = new Form("Debug Log:");
		debugLogForm.setCommandListener(this);

		Feedback.setBacklight(1);
	}

	//Debugging
	public void appendDebugLog(String text) {
		debugLogForm.append(text);
	}

	public void setDeviceList(HallOfFameStore deviceList) {
		this.deviceList = deviceList;
	}

	/**
	 * Failures while loading the image or setting the lights are swallowed, leaving titleImage
	 * null, which drawTitleImage skips.
	 */
	public void start() { // public
		try {
			titleImage = Image.createImage("/title_screen.png");

			//Backlight on if available
			DeviceControl.setLights(0, 100);

		} catch (Exception ex) {
		}

		ready = false;
		needsBackground = true;

		super.start();

	}

	public void resetIdleCounter() {
		idleCounter = 100000; //Over three seconds
	}

	/**
	 * Example: with 100 ms frames the counter goes from 2950 to 3050, so 3050 >= 3000 and 2950 <
	 * 3000 opens the menu. On the next frame 3150 - 100 = 3050 is not below 3000, so it fires
	 * once. The title music starts on the first tick only.
	 */
	public void onFrame(int frameTime, int totalTime) { // public
		try {
			idleCounter += frameTime;

			//Three seconds elapsed
			//->open menu
			if (idleCounter >= 3000 && idleCounter - frameTime < 3000) {
				showMenu(0);
			}

			if (firstTick) {
				firstTick = false;

				MidiPlayer.playTitle();
			}
		} catch (Exception ex) {
			System.out.println("EXCEPTION: " + ex.getMessage());
			ex.printStackTrace();

		}

	}

	/**
	 * The background is black on colour displays and white otherwise. It is painted only while
	 * needsBackground is set, so later frames leave the screen untouched.
	 */
	public void drawGame(Graphics g) {
		//Clear the background
		if (needsBackground) {
			if (display.isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		//Redraw layout
		if (needsBackground) {
			needsBackground = false;
			drawTitleImage(g);
		}


	}

	/**
	 * Centres the image in a 128 by 128 area centred on the canvas. On a 176x208 canvas with a
	 * 100x60 image, areaLeft is 24 and areaTop is 40, so x = 24 + 20 / 2 = 34... rather x = 24 +
	 * 14 = 38 and y = 40 + 34 = 74.
	 */
	private void drawTitleImage(Graphics g) {
		if (titleImage == null) {
			return;
		}

		int areaWidth = 128;
		int areaHeight = 128;

		int areaLeft = (getWidth() - areaWidth) / 2;
		int areaTop = (getHeight() - areaHeight) / 2;

		int x = areaLeft + (areaWidth - titleImage.getWidth()) / 2;
		int y = areaTop + (areaHeight - titleImage.getHeight()) / 2;

		g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Any key press opens the menu straight away.
	 */
	public void keyPressed(int keyCode) {
		//Open menu
		showMenu(0);
	}

	public void onKeyDown(int keyCode, int action) {
		showMenu(0);
	}

	/**
	 * Returning to the canvas triggers a full repaint of the background and title.
	 */
	public void showNotify() { // public
		super.showNotify();
		needsBackground = true;
	}

	/**
	 * Stops the lights and music and pushes the idle counter past the trigger. The title image is
	 * dropped and is reloaded by start.
	 */
	public void stop() { // public
		super.stop();
		Feedback.turnOffLights();
		MidiPlayer.stopAll();

		idleCounter = 100000;
		//Free memory
		titleImage = null;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * After the parent opens the menu, this shows the pending note before returnScreen, or
	 * returnScreen directly. The final setPendingNote(null) also resets returnScreen to menuList,
	 * so a chat return applies only once.
	 */
	public void showMenu(int time) {
		super.showMenu(time);

		if (pendingNote != null) {
			System.out.println("showing note msg: '" + pendingNote
					+ "' before opening menu: " + returnScreen);
			showInfoNote2(pendingNote, returnScreen);
		} else {
			System.out.println("opening to menu: " + returnScreen);
			display.setCurrent(returnScreen);
		}

		setPendingNote(null);

		System.out.println("MenuMode::openMenuRequest() end");
	}

	/**
	 * Makes the next showMenu land on the chat form. When show is set, it announces the client and
	 * removes start and accept. It then posts entry 26 with the local name if old is true,
	 * otherwise the remote name.
	 */
	public void setOpenMenuToChatScreen2(boolean old, boolean show) {
		System.out.println("Menu::setOpenMenuToChatScreen() start");
		returnScreen = chatForm;
		pendingNote = null;

		//Announce connection
		if (show) {
			StringItem noti = new StringItem("", StringTable.get(32, new String[]{midlet.getClientName()}) + "\n");
			chatForm.append(noti);
			//Remove start and accept commands
			chatForm.removeCommand(startCommand);
			chatForm.removeCommand(acceptCommand);
		}

		String str;
		String[] titles = new String[1];
		if (old) {
			titles[0] = midlet.getLocalName();
		} else {
			titles[0] = midlet.getRemoteName();
		}
		str = StringTable.get(26, titles);
		StringItem status = new StringItem("", str + "\n");
		chatForm.append(status);

		System.out.println("Menu::setOpenMenuToChatScreen() end");
	}

	/**
	 * Every call also resets returnScreen to menuList, undoing setOpenMenuToChatScreen2.
	 */
	public void setPendingNote(String pending) { // public
		returnScreen = menuList;
		pendingNote = pending;
	}

	/**
	 * Ordinal 1 enables OK on the hosting form and selection on the list and shows entry 24. Any
	 * other ordinal shows entry 28 with the number, so 3 shows "3". The name is appended either
	 * way.
	 */
	public void addClient(String name, int ordinal) { // public
		if (ordinal == 1) {
			hostingForm.addCommand(okCommand);
			clientList.setSelectCommand(List.SELECT_COMMAND);
			StringItem item = new StringItem("", StringTable
					.get(24));
			hostingForm.set(1, item);
		} else {
			String[] params = new String[1];
			params[0] = String.valueOf(ordinal);
			StringItem item = new StringItem("", StringTable.get(
					28, params));
			hostingForm.set(1, item);
		}
		clientList.append(name, null);
	}

	/**
	 * Switches to the list only while the player has not already opened it through the hosting
	 * form.
	 */
	public void showClientList() { // public
		//Client list opens immediately
		if (clientListActive == false) {
			display.setCurrent(clientList);
		}
	}

	/**
	 * A null or empty password goes straight to passwordBox; for example "" has length 0. Any
	 * other value asks for the PIN first.
	 */
	public void checkPassword(String password) {
		//Request PIN if a password is set
		System.out.println("passwd(" + (password == null ? "null" : String.valueOf(password.length())) + ")");
		if ((password == null) || (password.length() == 0)) {
			display.setCurrent(passwordBox);
		} else {
			display.setCurrent(pinBox);
		}
	}

	/**
	 * Each call creates a new accept command labelled with the name, so handleChatForm compares
	 * against the latest one.
	 */
	public void showPendingRequest(String name) {
		String[] format = new String[]{name};
		StringItem status = new StringItem("", StringTable.get(30, format) + "\n");
		chatForm.append(status);
		//Allow to start
		chatForm.addCommand(startCommand);
		//Add accept command
		acceptCommand = new Command(StringTable.get(6,
				format), Command.SCREEN, 4);
		chatForm.addCommand(acceptCommand);

	}

	/**
	 * Uses the same two-part format as handleMessageBox, with the sender and then the text.
	 */
	public void appendEntry(String name, String text) {

		String[] titles = new String[2];
		titles[0] = name;
		titles[1] = text;
		StringItem status = new StringItem("", StringTable
				.get(21, titles) + "\n");
		chatForm.append(status);

	}

	public void showConnectionInfo() {
		//Show host info

		String text = StringTable.get(35,
				new String[]{midlet.getServerName()});
		showInfoNote2(text, menuList);
	}

	/**
	 * A null message is posted as an empty string, and accept and start are removed once a client
	 * is announced.
	 */
	public void appendChatMessage(String msg) {
		String str;
		String[] titles = new String[1];
		titles[0] = msg;

		if (titles[0] == null) {
			titles[0] = "";
		}

		str = StringTable.get(32, titles);
		StringItem status = new StringItem("", str + "\n");
		chatForm.append(status);

		chatForm.removeCommand(acceptCommand);
		chatForm.removeCommand(startCommand);
	}

	/**
	 * Shows the closing note, with the former server's name, before returning to the menu.
	 */
	public void serverClosed2(String formerServer) { // public
		System.out.println("Menu::serverClosed() start");

		//Return to start screen
		String[] format = new String[1];
		format[0] = formerServer;

		//Show alert
		showInfoNote2(StringTable
				.get(23, format), menuList);

		System.out.println("Menu::serverClosed() end");
	}

	public void showConnectionError() {
		showInfoNote2(StringTable
				.get(2), menuList);
	}

	/**
	 * The server name is read before closeServer2 so the note can still include it.
	 */
	public void closeServer() { // public
		System.out.println("MenuMode::doCloseServer() start");

		//Close the session
		String formerServer = midlet.getServerName();
		midlet.closeServer2();

		//Construct and show note
		System.out.println("creating info note");
		String[] format = new String[1];
		format[0] = formerServer;

		System.out.println("showing info note");
		showInfoNote2(StringTable
				.get(23, format), menuList);

		System.out.println("MenuMode::doCloseServer() end");
	}

	/**
	 * Sends leaving and then shows a note naming the server before returning to the menu.
	 */
	public void leaveAsClient() {
		System.out.println("MenuMode::doClientLeave() start");

		midlet.sendLeaving2();

		String[] format = new String[1];
		format[0] = midlet.getServerName();
		showInfoNote2(StringTable.get(36, format), menuList);
		System.out.println("MenuMode::doClientLeave() end");
	}
}
