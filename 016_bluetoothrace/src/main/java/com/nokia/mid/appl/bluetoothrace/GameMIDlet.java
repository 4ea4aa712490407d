/*
 * Runs the application and its two-player Bluetooth session. The constructor builds the game
 * canvas and the menu, and the menu handles commands for both. startApp starts a thread in run()
 * that ticks whichever screen screenMode selects and switches screens through pendingAction. A
 * session is either a server (startServer, advertisePlayer, onClientConnected) or a client
 * (startClient, stopClientSearch, connectToServer), and either side talks through one
 * BluetoothUpdater built on the connection's data streams. The updater's callbacks update the menu
 * or the race and then hand teardown to a CleanupTask thread, which calls resetConnection. Many
 * methods check serverMode and throw RuntimeException when called on the wrong side.
 */
package com.nokia.mid.appl.bluetoothrace;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	/**
	 * Stays null if the store cannot be created; the menu receives it either way.
	 */
	HallOfFameStore hallOfFame;
	/**
	 * True until changeToGame first runs. While it is true, startApp does the first-time menu
	 * setup, and changeToGame skips stopping the canvas on the first game.
	 */
	private boolean firstTime = true;

	//	the code for what the application is currently showing (0 = menu, 1 = game)
	private int screenMode = -1;
	
	/**
	 * Set by requestExit or destroyApp. run() checks it after each pass, stops the current screen
	 * and ends its loop.
	 */
	private boolean exitRequested = false;
	private boolean finished = false;
	/**
	 * changeToGame reads it. True stops the canvas (except the first time) and starts it again;
	 * false starts a finished race or resumes an unfinished one.
	 */
	private boolean resumeGame; //	if true, resume the game, otherwise a new game

	/**
	 * Thread executing run(); startApp replaces it only when it is absent or has ended.
	 */
	private Thread runner;

	private MenuMode menuScreen;
	private BeachRacerGameMode gameCanvas;

	/**
	 * -1 means nothing is queued, 0 a switch to the menu and 1 a switch to the game. Only
	 * processPendingAction, on the runner thread, acts on it and resets it.
	 */
	private int pendingAction = -1;
	
	/**
	 * Set by destroyApp before it joins the runner, so run() does not call notifyDestroyed for a
	 * MIDlet the platform is already destroying.
	 */
	private boolean shuttingDown = false;

	private boolean multiplayerGame = false;
	/**
	 * Chooses the side of the session; server-only and client-only methods check it and throw when
	 * it is wrong.
	 */
	private boolean serverMode = false;

	private BluetoothServer btServer = null;
	private BtClient btClient = null;
	/**
	 * Created when a connection is made (onClientConnected on the server, connectToServer on the
	 * client) and shut down and nulled by closeStreams.
	 */
	private BluetoothUpdater updater = null;

	/**
	 * The last cleanup started; startCleanupThread joins it before starting another, so two resets
	 * do not run together.
	 */
	private Thread cleanupThread = null;

	/**
	 * Published in the server's service record by advertisePlayer; closeServer2 resets it to
	 * empty.
	 */
	private String playerName = new String("");

	/**
	 * Connection ids in discovery order, created on the first onServerFound; stopClientSearch,
	 * resetWholeConnection2 and prepareSinglePlayer set it back to null.
	 */
	private Vector foundServers = null;

	/**
	 * On the server it is set by setPassword and sent to each client; on the client it is set by
	 * onPasswordReceived. Null or empty means no password is asked.
	 */
	String password = null;
	
	private String localName = null;
	/**
	 * Both names are cleared whenever a server or client starts; getServerName and getClientName
	 * map them to roles by serverMode.
	 */
	private String remoteName = null;

	private Display display;

	public GameMIDlet() {
		try {
			// Create and initialize the main canvas
			this.gameCanvas = new BeachRacerGameMode();
			this.gameCanvas.setMidlet(this);
			this.gameCanvas.initCommands();

			// Create and initialize the HallOfFameStore object.
			// Fill the localized date format with a fixed date
            String date = StringTable.get(40);
            
			// Fills the date pattern from the string table with a fixed date. The first "DD" and
			// "MM" each become "01", skipping two characters, and the first "YYYY" becomes a fixed
			// year, skipping four; for example "DD.MM.YYYY" becomes "01.01." followed by the year.
			int index;
			if ((index = date.indexOf("DD")) != -1) {
				date = date.substring(0, index) + "01" + date.substring(index + 2);
			}
			if ((index = date.indexOf("MM")) != -1) {
				date = date.substring(0, index) + "01" + date.substring(index + 2);
			}
			if ((index = date.indexOf("YYYY")) != -1) {
				date = date.substring(0, index) + "2003" + date.substring(index + 4);
			}
			
			// Any Throwable here leaves hallOfFame null instead of aborting startup.
			try {
				hallOfFame = new HallOfFameStore("HallOfFame", date, 5999990, 1, 5, false);
			} catch (Throwable e) {
				hallOfFame = null;
			}

			this.display = Display.getDisplay(this);
			this.menuScreen = new MenuMode();
			this.menuScreen.setDeviceList(hallOfFame);
			this.menuScreen.setMidlet(this);
			this.menuScreen.initCommands();
			// The menu is the command listener of both screens, so all command handling lives in
			// MenuMode.
			this.menuScreen.setCommandListener(menuScreen);
			this.gameCanvas.setCommandListener(menuScreen);

			//	Initialize the MidiPlayer class
			MidiPlayer.init(this);

			//	Give the menu a reference to the game canvas
			menuScreen.setDeviceNames(gameCanvas);
			
		} catch (Exception e) {
			// Any exception while building the screens ends the MIDlet.
			System.out.println("EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp() {
		try {
			// The first call shows the menu with nothing queued. Later calls, after pauseApp,
			// resume whichever screen was active.
			if (firstTime == true) {
				//	for first time, altogether different initializations
				menuScreen.start();
				
				DeviceControl.setLights(0, 100);

				display.setCurrent(menuScreen);	//	Sets which component should be displayed as the current active component

				//	on the first-time start, just show menu
				pendingAction = -1;
				screenMode = 0;
			} else {
				if (screenMode == 0) {
					menuScreen.resume();	
                } else {
					gameCanvas.resume();	
                }
			}

			//	Setting a new thread
			if (runner == null || runner.isAlive() == false) {
				// run() returns once finished is set, so a new thread is started only when the old
				// one is gone.
				runner = new Thread(this);
				runner.start();
			}

		} catch (Exception e) {
			System.out.println("EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	/**
	 * Pauses only the active screen; startApp resumes the same one.
	 */
	public void pauseApp() {
		//	pause current action
		if (screenMode == 0)
			menuScreen.pause();
		else
			gameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		System.out.println("GameMIDlet::destroyApp()");
		// The server sends its closing message and closes. The client sends a leaving message and
		// resets. The else branch keeps sendLeaving2, which throws in server mode, on the client
		// side.
		if (isServer() == true) {
			System.out.println("destroyApp() in Server side");
    		closeServer2();
			
		} else {
			System.out.println("destroyApp() in Client side");
			sendLeaving2();
		}


		exitRequested = true;
		try {
			if (runner != null) {
				// Set before the join, so run() ends without calling notifyDestroyed; the join
				// waits for the loop to stop the current screen.
				shuttingDown = true;
				runner.join();
			}
		} catch (Exception e) {}
	}

	/**
	 * Called from the UI. The switch happens later on the runner thread, which sees pendingAction
	 * 1 on its next pass.
	 */
	public void setResume(boolean restart) {
		resumeGame = restart;
		pendingAction = 1;
	}

	private void changeToMenu2() {
		System.out.println("MID::changeToMenu() start");

		// Already on the menu, so there is nothing to do and a repeated request is harmless.
		if (screenMode == 0) {
			return;
		}

		screenMode = 0;

		// A finished race is stopped only while sound is off; otherwise the race is paused unless
		// it is already paused.
		if (gameCanvas.isFinished() == true && RaceCanvas.isSoundEnabled() == false) {
			gameCanvas.stop();
	    }else if (gameCanvas.isPaused() == false) {
			gameCanvas.pause();
		}

		menuScreen.start();
		menuScreen.resetIdleCounter();
		menuScreen.showMenu(0);

		System.out.println("MID::changeToMenu() end");
	}

	/**
	 * Values other than 0 and 1 do nothing; the queue is cleared in every case.
	 */
	private void processPendingAction() {
		switch (pendingAction) {
		case 0:
			changeToMenu2();
			break;
		case 1:
			changeToGame();
			break;
		}
		pendingAction = -1;
	}

	public void requestExit() {
		exitRequested = true;
	}

	private void changeToGame() {
	    // When game mode is entered, sound should always be enabled.
	    RaceCanvas.setSoundEnabled(true);

	    // The menu is stopped and screenMode set to 1, so run() ticks the canvas from its next
	    // pass.
	    menuScreen.stop();
	    screenMode = 1;

	    // A restart first stops a running race, except on the very first game, then repaints and
	    // starts afresh.
	    if (resumeGame == true) {
	        if (gameCanvas.isFinished() == false && firstTime == false) {
				gameCanvas.stop();
	        }

	        ((Canvas)gameCanvas).repaint();
	        gameCanvas.start();
	    }else {

	    	// Without a restart, a finished race starts over and an unfinished one continues.
	    	if (gameCanvas.isFinished() == true) {
	    	    gameCanvas.start();
			}else {
				gameCanvas.resume();
			}
	    }

	    display.setCurrent(gameCanvas);

	    firstTime = false;
	}

	/**
	 * Loop of the runner thread. Each pass ticks the active screen; unless something is already
	 * queued, a ready menu queues the game and a finished race queues the menu. For example, when
	 * a race finishes, pendingAction becomes 0 and changeToMenu2 sets screenMode to 0 on the same
	 * pass. The loop has no sleep of its own, so its pace comes from the screens' tick methods.
	 */
	public void run() {
		try {
			while (finished == false) {
				boolean showNextScreen = false;
				if (screenMode == 0) {
					menuScreen.tick();
					showNextScreen = menuScreen.isReady();
				if (showNextScreen == true && pendingAction == -1 )
					pendingAction = 1;
				}
				else if (screenMode == 1) {
					gameCanvas.tick();
					showNextScreen = gameCanvas.isFinished();
					if (showNextScreen == true && pendingAction == -1){
						pendingAction = 0;
                    }
				}

				if (showNextScreen == true || pendingAction != -1)
					processPendingAction();

				if (exitRequested == true) {
					//	stops the menuScreen/gameCanvas
					if (screenMode == 0)
						menuScreen.stop();
					else
						gameCanvas.stop();
					finished = true;
				}
			}

			// Both screens get onGameStart once the loop has ended.
			gameCanvas.onGameStart();
			menuScreen.onGameStart();

			// Only an exit asked for inside the app (requestExit) destroys the MIDlet here,
			// because destroyApp has set shuttingDown.
			if (shuttingDown == false) {
				notifyDestroyed();
			}
		} catch (Exception e) {
			// An exception ends the loop thread with a log line; the MIDlet stays alive.
			System.out.println("EXCEPTION in MIDlet:run(): "
								+ e.getMessage());
		}
	}

    //
    //     ** LOGGING AND DEBUGGING SUPPORT **
    //

	public void setFlags(boolean openToChat, boolean away) {
		// endGame passes whether this player won and whether the other player quit.
		this.menuScreen.setOpenMenuToChatScreen2(openToChat, away);
	}
	
    public void showStatus(String flowerState) {
		this.menuScreen.setPendingNote(flowerState);
    }

    public void logMessage(String debugMessage) {
    	this.menuScreen.appendDebugLog(debugMessage);
    }

    //
    // ------------------ SERVER SIDE  -------------------
    //

    public void onClientConnected(int cId) throws IOException {
        // Server side: wraps the new client's streams in an updater and at once sends the
        // password, then the local name.
        logMessage("clientHasConnected()\n");
		DataOutputStream os;
		DataInputStream is;
		os = this.btServer.getClientOutput(cId);
		is = this.btServer.getClientInput(cId);
			
		this.updater = new BluetoothUpdater(this, os, is);

		// Send password and name immediately
		this.updater.sendMessageZero(password);
		this.updater.sendMessageOne(localName);
    }
    
	public void onServerFound(String serviceName, int connId) {
		logMessage("serverFound(): " + connId + ", Session: " + serviceName + "\n");
		
		// The list is created on the first result after it has been cleared.
		if (this.foundServers == null) { // First serverFound
			foundServers = new Vector();
		}
		
		// A CLDC Vector holds only objects, so the id is boxed.
		Integer connIdInt = new Integer(connId);
		foundServers.addElement(connIdInt);
		// The menu gets the new count, one more than the element's index: the second server found
		// is element 1 and is reported as 2, while connectToServer takes the 0-based index.
		menuScreen.addClient(serviceName, foundServers.size());
	}
    

	public void refreshSearch() {
		menuScreen.showClientList();
	}
	

	/**
	 * Replaces any earlier server, whose close error is only logged. Returns false when the stack
	 * or the connection refuses, leaving serverMode and multiplayerGame true; other IOExceptions
	 * propagate.
	 */
	public boolean startServer() throws IOException {
		
		boolean opened = true;
		this.serverMode       = true;
		this.multiplayerGame  = true;

		localName = null;
		remoteName = null;
		
		if (this.btServer != null) {
			try {
				btServer.close2();
			} catch (IOException e) {
				System.out.println("BT closing error while re-creating server.");
			}
			this.btServer = null;
		}
		
		// Create a new BluetoothServer object, and start listening for clients
		this.btServer = new BluetoothServer(this, "Beach Rally II Game Server", "000050220000100080000002EE000001", 1);

		try {
			this.btServer.openServer();
		} catch (BluetoothStateException e) {
			this.btServer = null;
			opened = false;
		} catch (BluetoothConnectionException e) {
			this.btServer = null;
			opened = false;
		}
		
		return opened;
	}
	

	/**
	 * The flags are cleared first, and btServer is nulled even if closing fails.
	 */
	public void stopServer() {
		this.multiplayerGame  = false;
		this.serverMode       = false;

		// Stop the server
		if (this.btServer != null) {
			try {
				btServer.close2();
			} catch (IOException e) {
				System.out.println("BT closing error");
			}
			this.btServer = null;
		}

	}	

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	
	public void setPassword(String password) {

		
		// Only a server may hold its own password, so this must be called after startServer.
		if (this.serverMode == true) { // Should be server mode
			this.password = password;
		} else {
			System.out.println("Illegal state: trying to set password while "+
							"in client mode.");
			throw new RuntimeException(
					"Illegal state: trying to set password while "+
					"in client mode.");
		}
	}

	public boolean advertisePlayer() {
		boolean advertised = true;

		try {
			// Needs a server opened by startServer; a refusal from the stack returns false.
			btServer.setServiceRecord(this.playerName);
		} catch (BluetoothStateException e) {
			advertised = false;
		}
				
		return advertised;
	}

	/**
	 * Called in server mode when the server exits the game.
	 */
	public void closeServer2() {
		// Order matters: the closing message goes out while the updater is open, then the streams
		// close, then the server. A failed close throws and leaves btServer set.
		System.out.println("MID::closeServer() start");
		if (updater != null) {
			System.out.println("sending server closed message.");
			updater.sendServerClosing();
		}
		closeStreams();

		multiplayerGame  = false;
		serverMode       = false;
		btClient         = null;
		playerName       = new String("");

		localName = null;
		remoteName = null;
		
		try {
			System.out.println("closing server (" + btServer + ")...");
			btServer.close2();
			System.out.println("..done");
		} catch (IOException e) {
			System.out.println("Couldn't close server.");			
			throw new RuntimeException(e.getMessage());
		}

		btServer = null;
		System.out.println("server nulled.");
		System.out.println("MID::closeServer() end");
	}

	/**
	 * A client is made only when none exists, so repeated calls reuse it. A
	 * BluetoothStateException returns false; other IOExceptions clear the client and propagate.
	 */
	public boolean startClient() throws IOException {
		boolean isStartedOk = true;
		
		this.multiplayerGame = true;
		this.serverMode      = false;

		localName = null;
		remoteName = null;
		
		//Start Bluetooth connection
		if (this.btClient == null) {
			System.out.println("Creating BluetoothClient, m_btClient==" + btClient);
			this.btClient = new BtClient(this, "Beach Rally II Game Server", "000050220000100080000002EE000001");
			try {
				this.btClient.init();
			} catch (BluetoothStateException e) {
				isStartedOk = false;
				this.btClient = null;
			} catch (IOException e) {
				this.btClient = null;
				throw e;
			}
		}
		
		return isStartedOk;
	}

	/**
	 * Clears earlier results and calls btClient.search(), which needs the client from startClient;
	 * returns false if the stack refuses.
	 */
	public boolean stopClientSearch() {

		boolean isStoppedOk = true;
		
		this.foundServers = null;
		try {
			this.btClient.search();
		} catch (BluetoothStateException e) {
			isStoppedOk = false;
		}
		
		return isStoppedOk;
	}

	/**
	 * listIndex is 0-based into foundServers. A refused connection returns false with no updater;
	 * on success a new updater wraps the client's streams.
	 */
	public boolean connectToServer(int listIndex) throws IOException {

		boolean isConnectedOk = true;

		// Create new updater and connect to server #listIndex		
		Integer connId = (Integer)this.foundServers.elementAt(listIndex);
		System.out.println("Connecting to: " + connId);
        try {
        	this.btClient.connect(
                      connId.intValue());
		} catch (BluetoothConnectionException e) {
			isConnectedOk = false;
			return isConnectedOk;
		}

		System.out.println("Creating new BTUpdater, m_updater =="+updater);
		DataOutputStream os = btClient.getOutputStream();
		DataInputStream  is = btClient.getInputStream();
		updater = new BluetoothUpdater(this, os, is);
		
		return isConnectedOk;
	}
	
	/**
	 * Steps to be taken when client cancels the search.
	 */
	public void cancelSearch() {
		// Client side only; a server call throws.
		if (this.serverMode ==  true) {
			System.out.println("ERROR: Trying to cancel BT search while working as server.");
			throw new RuntimeException("ERROR: Trying to cancel BT search while working as server.");
		}
		this.btClient.cancelSearch();
	}
	
	/**
	 * Kicks out the client and restarts the server.
	 */ 
	public void restartGame() {
		// The kick-out goes out before resetForNewClient2 closes the streams, and the server then
		// waits for another client. Server mode only.
		this.updater.sendKickOut();
		this.resetForNewClient2();
	}

	public void setLocalName(String name) {
		localName = name;
	}

	public void setRemoteName(String name) {
		remoteName = name;
	}

	public String getServerName() {
		// The server's name is the local name on the server and the remote name on the client;
		// getClientName is the mirror of this.
		if (this.serverMode == true) {
			return localName;
		}
		
		return remoteName;
	}

	public String getClientName() {
		if (this.serverMode == true) {
			return remoteName;
		}
		
		return localName;
	}
	
	public String getLocalName() {
		return localName;
	}
	
	public String getRemoteName() {
		return remoteName;
	}

	
	//
	// ** IS METHODS **
	//
	
	public boolean isMultiplayer() {
		return this.multiplayerGame;
	}
	
	public boolean isServer() {
		return this.serverMode;
	}
	
	
	//
	// ** GET METHODS **
	//
	public String getPlayerName() {
		return this.playerName;
	}
	
	
	//
	//  **METHODS NEEDED BY THE GUI/GAMEMIDLET	
	//
	/** 
	 * Called by the client, when it has connected to the server.
	 * @return true if password must be asked from the user.
	 */
	public boolean needPasswordToJoin2() {
		System.out.println("MID::needPasswordToJoin(): m_password == '" + password + "'");
		if (this.serverMode == true) { // If this is server, shouldn't ever call
			System.out.println("Illegal state: Server doesn't need to join.");
			throw new RuntimeException("Illegal state: Server doesn't need to join.");
		}
		
		// Client side: the password is the one onPasswordReceived stored, and null or "" means no
		// prompt.
		if (password == null || password.equals("") == true) {
			System.out.println("password not needed.");
			return false;
		}
		return true;
	}

	/**
	 * @param password the password the client entered.
	 * @return	true, if password was correct
	 */
	public boolean checkPassword(String password) {
		System.out.println(this.password + " == " + password + " => " + this.password.equals(password));
		// Exact, case-sensitive match against the stored password.
		if (this.password.equals(password) == true) { // Correct password
			return true;
		}
		
		return false;
	}
	
	public void sendLocalName() {
		if (this.serverMode == true) {
			// Sends localName to the peer in either mode.
			updater.sendMessageOne(localName);
		} else {
			updater.sendMessageOne(localName);
		}
	}
	
	//
	// ** MESSAGING METHODS **
	//
	
	public void sendChat(String text) {
		// Without a connection, the chat text is dropped.
		if (updater != null) {
			updater.sendMessageTwo(text);
		}
	}

	public void sendLeaving2() {
		if (this.serverMode == true) {
			System.out.println(  "sendLeaving(): "+
		            "Trying to send leave notification while in server mode.");
			throw new RuntimeException(
		            "sendLeaving(): "+
		            "Trying to send leave notification while in server mode.");
		}

		// A connected client notifies the server first; without an updater, only the reset runs. A
		// NullPointerException from the reset is rethrown with a prefix.
		if (updater != null) {
			System.out.println("sending client leaving msg");
			updater.sendLeavingNotification();
		}
		
		try {
			this.resetWholeConnection2();
		} catch (NullPointerException e) {
			throw new NullPointerException(
					"NULL in restWholeConn: " + e.getMessage());
		}
	}
	
	/**
	 * Sends the start game message.
	 */
	public void sendStartGame() {
		
		System.out.println("sendStartGameMessage(): m_updater=="+updater);
		// Only the server starts a race; a client call throws.
		if (this.serverMode == true) { // If called by the server
			updater.sendStartGame();
		} else {
			System.out.println(  "sendStartGameMessage(): "+
		            "Trying to send start game msg while in client mode.");
			throw new RuntimeException(
		            "sendStartGameMessage(): "+
		            "Trying to start game msg while in client mode.");
		}
	}

	public void sendUpdate(int checkPt, int pCheckPt) {
		// These forward to the updater and need an open connection.
		updater.sendCheckpoint(checkPt, pCheckPt);
	} 

	public void sendState(int pX, int pY, int pA, int pY2){
		updater.sendUpdate(pX, pY, pA, pY2);
	} 
	
	public int getRemoteScore() {
		return updater.getPlayerPosition();
	}


	public int getLocalScore() {
		return updater.getPlayerLap();
	}

	public int getCheckpoint() {
		return updater.getPlayerSpeed();
	}

	public int getLatency() {
		return updater.getPlayerScore();
	}
	
	
	//
	// **CALLBACK METHODS**
	//
	/**
	 * Called when the updater has received the password.
	 * @param password
	 */	 
	public void onPasswordReceived(String password) {
		System.out.println("password received: " + password +", while in mode: "+screenMode);
		// Passwords arriving outside the menu are ignored. On the menu, the password is stored for
		// needPasswordToJoin2 and checkPassword and handed to the menu.
		if (screenMode == 0) {
			this.password = password;
			menuScreen.checkPassword(this.password);
		}
	}

	public void onNameReceived(String clientName) {
		System.out.println("name received: " + clientName);
		// Names are kept only while on the menu; the server also shows the joining player's
		// request.
		if (screenMode == 0) {
			if (this.serverMode == true) {
				this.remoteName  = clientName;
				menuScreen.showPendingRequest(clientName);
			} else {
				remoteName = clientName;
			}
		}
	}

	public void onChatReceived(String text) {
		System.out.println("chat received: " + text);
		// Chat shows only on the menu, labeled with the remote name.
		if (screenMode == 0) {
			if (serverMode == true) {
				menuScreen.appendEntry(remoteName, text);
			}
			else {
				menuScreen.appendEntry(remoteName, text);
			}
		}
	}
	
	/**
	 * Called after receiving a leaving notification.
	 */
	public void onLeavingReceived() {
		System.out.println("leaving received");
		// The menu or the race is told first; the reset then runs on a separate CleanupTask
		// thread.
		if (screenMode == 0) {
			menuScreen.appendChatMessage(remoteName);
		} else {
			gameCanvas.quit();
		}
		
		startCleanupThread();
	}
	
	/**
	 * Resets the connection depending on the mode.
	 */
	public void resetConnection() {
		// Called by CleanupTask: a server waits for a new client, and a client tears down its
		// whole connection.
		if (this.serverMode == true) {
			resetForNewClient2();
		} else {
			resetWholeConnection2();
		}
	}
	
	/**
	 * Server closed.
	 */
	public void onServerClosing() {
		System.out.println("MID::serverIsClosing() start");
		System.out.println("server close received");
		
		// Same pattern as onLeavingReceived: inform the active screen, then reset on the cleanup
		// thread.
		if (screenMode == 0) {
			menuScreen.serverClosed2(playerName);
		} else { // Server closed during gameplay
			gameCanvas.onServerClosed();
		}
		
		startCleanupThread();
		System.out.println("MID::serverIsClosing() end");
	}

	/**
	 * Called after being kicked out by the server.
	 */
	public void onKickedOut() {
		System.out.println("kick out received");
		// A kick-out is acted on only on the menu; during a race it is just logged, and the reset
		// runs in both cases.
		if (screenMode == 0) {
			menuScreen.showConnectionInfo();
		} else { // Kickout during gameplay
			System.out.println("ERROR: Kick out during gameplay");
		}
		
		startCleanupThread();
	}
	
	/**
	 * Called after receiving the start game message.
	 */
	public void onStartGameReceived() {
		System.out.println("start game received");
		// Honored only on the menu.
		if (screenMode == 0) {
			menuScreen.activate(true);
		} else { // Start game during gameplay
			System.out.println("ERROR: start game during gameplay");
		}
	}

	public void onCheckpointReceived(int checkPt, int pCheckPt) {
		// Checkpoints are applied only during a race.
		if (screenMode == 0) {
			System.out.println("ERROR: chk pt during menus");
		}else {
			gameCanvas.setCheckpoint(checkPt, pCheckPt);
		 
		}
	}

	/**
	 * Tears down any client or server left from a session and clears all multiplayer state. A
	 * failed close throws RuntimeException before the flags are cleared.
	 */
	public void prepareSinglePlayer() {
		this.closeStreams();
		if (this.btClient != null) {
			System.out.println("ERROR: BT Client wasn't cleaned up when starting single player game.");
			try {
				btClient.close();
			} catch (IOException e) {
				System.out.println("Problem while closing BT client.");
				throw new RuntimeException("Problem while closing BT client.");
			}
		}
		btClient = null;
		if (btServer != null) {
			System.out.println("ERROR: BT Server wasn't cleaned up when starting single player game.");
			try {
				System.out.println("closing server (" + btServer + ")...");
				btServer.close2();
				System.out.println("..done");
			} catch (IOException e) {
				System.out.println("Couldn't close server.");			
				throw new RuntimeException(e.getMessage());
			}
		}
		btServer = null;
		multiplayerGame = false;
		serverMode = false;
		foundServers = null;
		password = null;

		localName = null;
		remoteName = null;
	}
	
	/**
	 * Server side only. The streams close and the remote name is forgotten, and the server is told
	 * the client left before it starts waiting again.
	 */
	private void resetForNewClient2() {
		System.out.println("resetForNewClient()");
		if (this.serverMode == false) {
			System.out.println("resetForNewClient() called in client mode.");
			throw new RuntimeException("resetForNewClient() called in client mode.");
		}
		
		// Close IO Streams
		this.closeStreams();
		remoteName = null;
		
		btServer.clientDisconnected();
		btServer.startClientWait2();
	}
	
	/**
	 * Client side only. The streams close before the client does; then the flags, client, search
	 * results and password are cleared.
	 */
	private void resetWholeConnection2() {
		System.out.println("resetWholeConnection()");
		if (this.serverMode == true) {
			System.out.println("resetWholeConnection() called in server mode.");
			throw new RuntimeException("resetWholeConnection() called in server mode.");
		}

		// Close IO Streams
		this.closeStreams();

		try {
			if (this.btClient != null) {
				this.btClient.close();
			}
		} catch (IOException e) {
			System.out.println("Problem while closing BT client.");
			throw new RuntimeException("Problem while closing BT client.");
		}

		this.multiplayerGame  = false;
		this.serverMode 	  = false;
		this.btClient		  = null;
		this.foundServers	  = null;
		this.password		  = null;

		localName = null;
		
		System.out.println("m_multiplayerGame ="+this.multiplayerGame);
	}
	
	/**
	 * Safe to repeat: with no updater it only leaves updater null, and serverMode affects only the
	 * log line.
	 */
	private void closeStreams() {
		// Shut down the updater and its streams
		if (updater != null) {
			this.updater.shutdown();

			if (this.serverMode == true) {
				System.out.println("SERVER Side IO streams closed.");
			} else {
				System.out.println("CLIENT Side IO streams closed.");
			}
		}
		updater = null;
	}

	/**
	 * Shows the menu with the given count; TimedCanvas passes 0 to return to the menu.
	 */
	public void removeClient(int lastClientCount) {
		menuScreen.showMenu(lastClientCount);
	}

	public boolean checkPasswordQueryFlag() {
		// Reads the JAD attribute: "1" gives true and "0" false, while a missing or other value
		// throws.
		String appSpecificJADFlag = getAppProperty("Sumea-PasswordQuery-On");
		if (appSpecificJADFlag == null) {
			System.out.println("Application specific password query flag missing from .jad file.");
			throw new RuntimeException("Application specific password query flag missing from .jad file.");
		}

		System.out.println("JAD flag: '" + appSpecificJADFlag + "'==" + "'1'");
		if (appSpecificJADFlag.equals("1")) {
			return true;		
		} else if (appSpecificJADFlag.equals("0")) {
			return false;
		}

		System.out.println("Application specific password query flag has invalid value.");
		throw new RuntimeException("Application specific password query flag has invalid value.");
	}
	
    /** Starts a separate thread to cleanup the connection,
     *  after end of game, server has closed, etc...
     *  If cleanup thread is already running, the call blocks
     *  until the previous cleanup is done.
     */
    private void startCleanupThread() {
        if (cleanupThread != null) {
            System.out.println("Joining prev. Cleanup thread");
            // An interrupted join is ignored, and a new thread starts anyway.
            try {
                cleanupThread.join();
            } catch (InterruptedException e) {
            }
            cleanupThread = null;
            System.out.println("Cleanup thread joined");
        }

        CleanupTask task = new CleanupTask(this);
        cleanupThread = new Thread(task);
        cleanupThread.start();
    }

	public void refreshMenu() {
		menuScreen.closeServer();
	}	
	
	public void showResults() {
		menuScreen.leaveAsClient();
	}

	public void handleGameEnd() {
		gameCanvas.disallowContinue();
	}

	/**
	 * Ends a two-player race: the chat form, which the menu opens next, tells who won (and, when
	 * the other player quit, that they left), and the race cannot be continued.
	 */
	public void endGame(boolean won, boolean quit) {
		setFlags(won, quit);
		handleGameEnd();
	}

	public void onUnrecoverableError() {
		System.out.println("unrecoverableErrorInBTUpdater()");

		// The menu shows an error or the race sends a quit, then the connection resets on the
		// cleanup thread.
		if (screenMode == 0) {
			menuScreen.showConnectionError();
		} else { // Error occurred during gameplay
			gameCanvas.sendQuit();
		}

		startCleanupThread();
	}
}
