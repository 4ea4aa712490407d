/*
 * Runs a backgammon MIDlet in which one background thread takes integer-coded GameEvents from an
 * EventQueue and dispatches each in handleEvent. Each handler builds a screen, drives the
 * BackgammonModel, saves or loads games through the static GameStateStore, or sends messages
 * through the MessageManager session. startApp must run first: it creates the queue and display
 * manager, then starts the thread. The thread opens the session and posts code 6, which leads
 * through the splash screen to the main menu. pauseApp and destroyApp post codes to the queue and
 * coordinate with the thread through this object's monitor. The loop ends when the model's state
 * becomes 0; the thread then closes the session and calls notifyDestroyed.
 */
package com.nokia.mid.appl.background;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Subclasses supply the storage and the message session through the two factory methods. The
 * MIDlet is its own Runnable, so run is the body of the single event thread.
 */
public abstract class BackgammonMidlet extends MIDlet implements Runnable {

    /**
     * Set on the first startApp, so later resumes only unpause the queue and never call start on
     * the thread a second time, which Thread would reject.
     */
    private boolean started;
    /**
     * Set while an incoming record or outgoing move is being handled. Case 37 does nothing while
     * it is set. finishPendingAction and cases 74, 75, 79 and 96 clear it.
     */
    private boolean busy;
    /**
     * Set by pauseApp once both pause codes are queued. destroyApp reads it to unpause the queue
     * so the terminate event can still be taken.
     */
    private boolean paused;
    /**
     * Set when the constructor fails; startApp then returns at once, so no queue, display manager
     * or thread is created.
     */
    private boolean initFailed;

    /**
     * Created on the first startApp and handed to every screen, which post their command codes
     * back into it.
     */
    private EventQueue eventQueue;
    private DisplayManager displayManager;

    /**
     * Created in the constructor, started once in startApp and joined in destroyApp.
     */
    private Thread thread;

    /**
     * Holds the text entered in cases 22 and 33. It is later passed to sendBind in case 34 and to
     * sendState in cases 44 and 61.
     */
    private String playerName;
    /**
     * Set by case 43 from outcome[4]. While it is non-empty, case 44 skips saving the record; case
     * 44 then replays it with applyMoveList and sets it to null.
     */
    private String pendingMoves;

    /**
     * Null when createSession threw; isConnected then returns false and the lists hide slots of
     * type 1.
     */
    private MessageManager session;

    /**
     * Taken from BackgammonModel.getInstance() in run and again in resetGameState.
     */
    private BackgammonModel gameState;
    /**
     * Replaced whenever a game is started or restored; resetGameState and case 42 dispose it
     * first.
     */
    private CheckersScreen canvas;
    /**
     * Static so the static helpers isGameActive, hasGameWith and buildSlotLabels can reach it;
     * assigned in the constructor.
     */
    public static GameStateStore gameStore;
    /**
     * Created with 375 for each started or restored game, and fed the replayed steps by
     * enqueueMove. The chat and statistics screens pause it, leaving them resumes it, and
     * resetGameState stops it and sets it to null.
     */
    private NotificationQueue moveTimer;

    /**
     * Called from the constructor; any exception it throws sets initFailed.
     */
    protected abstract BackgroundStore createStorage() throws IOException;
    /**
     * Called on the event thread at the start of run; an IOException leaves session null, so the
     * game runs without messaging.
     */
    protected abstract MessageManager createSession() throws IOException;

    public BackgammonMidlet() {
        try {
            // Sets device light 0 to level 100 before the storage is created.
            DeviceControl.setLights(0,100);
            BackgroundStore bs = createStorage();
            gameStore = new GameStateStore(bs);
            // The thread is only created here. startApp starts it after eventQueue and
            // displayManager exist, because run uses the queue at once.
            thread = new Thread(this);
            started = false;
        } catch (Exception e) {
            if (null != displayManager)
                displayManager.showAlert(new Alert("ERROR!",
                            "BackgammonMIDlet.<init>(): " + e.getMessage(), null, AlertType.ERROR));
            // Any failure here, including one from createStorage, leaves the MIDlet inert, because
            // startApp checks this flag first.
            initFailed = true;
        }
    }

    /**
     * Gives other classes the shared store; it is null until the constructor has created it.
     */
    public static GameStateStore getGameStore() {
        return gameStore;
    }

    public void run() {

        try {

            try {
                // The session is opened on the event thread, not in the constructor; failure is
                // tolerated and only disables the connected features.
                session = createSession();
            } catch(IOException e) {
                session = null;
            }

            // Code 6 posts 7, which pushes the splash screen. The splash screen issues 8, which
            // leaves it and posts 9 to show the main menu.
            eventQueue.postCode(6, false);
            gameState = BackgammonModel.getInstance();

            // State 0 is the only exit from the loop; every other state keeps taking and handling
            // events one at a time.
            while (gameState.getState() != 0) {

                GameEvent e = eventQueue.take();

                // Handle the received event.
                handleEvent(e);
            }

            // Close the message session, if possible.
            if (null != session)
                session.close();

        } catch (AppException e) {
            // An AppException from any handler ends the thread here after showing its message. In
            // that case the session is not closed and notifyDestroyed is not called.
            displayManager.showAlert(new Alert("ERROR!",
                     e.getMessage(), null, AlertType.ERROR));
            return;
        }

        // Reached only after the loop ends with state 0 and the session, if any, is closed.
        notifyDestroyed();
    }

    public void startApp() {
        // The constructor failed, so there is no thread to start or resume.
        if (initFailed)
            return;
        try {
            // A later startApp after a pause only releases the queue; the thread keeps running.
            if (started) {
                eventQueue.setPaused(false);
            } else {
                // The queue and the display manager must exist before thread.start, because run
                // posts to the queue and handlers push screens immediately.
                eventQueue = EventQueue.getInstance();
                started = true;
                displayManager = DisplayManager.getInstance(Display.getDisplay(this));
                thread.start();
                try {
                    // Polls every 50 ms until the event thread has pushed its first screen, so
                    // startApp does not return before something is on the display.
                    while (displayManager.getDepth() == 0)
                        Thread.sleep(50);
                } catch (InterruptedException ie) {}
            }
            // Cleared on both the first start and a resume.
            paused = false;
        } catch (Exception e) {
            displayManager.showAlert(new Alert("ERROR!",
                            "BackgammonMIDlet.startApp(): " + e.getMessage(), null, AlertType.ERROR));
        }
    }

    public void pauseApp() {
        try {
            // The monitor is held across the post and the wait, so the notify in case 1 cannot run
            // before this thread is waiting.
            synchronized(this) {
                // The event thread notifies once it has handled the pause event.
                eventQueue.postCode(1, true);
                // Blocks until case 1 has paused the queue and called notify on this object.
                try { wait(); } catch (InterruptedException ie) {}
                // Code 2 is handled as a no-op in handleEvent.
                eventQueue.postCode(2, true);
                paused = true;
            }
        } catch (Throwable e) {
            // Any failure while pausing sends a short SMS report, which also posts the terminate
            // code.
            sendBugReport(e, "BackgammonMIDlet.pauseApp()");
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Same monitor as pauseApp, so a terminate cannot interleave with a pause in progress.
            synchronized(this) {
                // Post a terminate event before allowing a waiting thread to resume.
                eventQueue.postCode(3, true);
                // If the queue was left paused by pauseApp, it is unpaused so the terminate event
                // can be delivered.
                if (paused) {
                    paused = false;
                    eventQueue.setPaused(false);
                }
            }
            // Wait for thread to die.
            try {
                // Blocks until run returns; an interrupt just stops the wait. Any other Throwable
                // in destroyApp is ignored.
                thread.join();
            } catch (InterruptedException e2) {}
        } catch (Throwable e) {
        }
    }

    /**
     * Loads the first record of the slot and key as a byte array. It reads bytes 60 to 62 and
     * builds an int from bytes 72 to 75, highest byte first. The result is true when byte 60 or 61
     * is 1, and also the int is non-zero or byte 61 or 62 differs from 2. For example, bytes 1, 2,
     * 2 with an int of 0 give false, while the same bytes with an int of 5 give true. Cases 80 and
     * 82 use the result to decide whether a closing message is asked for.
     */
    private static boolean isGameActive(byte slot, String key) throws IOException {
        // Determine if the specified game is in progress
        byte[] state = (byte[])gameStore.loadRecords(slot, key)[0];
        byte t1 = state[60];
        byte t2 = state[61];
        byte t3 = state[62];
        int t4 = (state[72] << 24) + (state[73] << 16) + (state[74] << 8) + state[75];
        return (t1 == 1 || t2 == 1) && (t4 != 0 || t2 != 2 || t3 != 2);
    }

    /**
     * Dispatches one event by its code. Handlers mostly push screens whose commands post further
     * codes, so a user flow is a chain of these cases. A non-AppException thrown inside is wrapped
     * with the event's name. Any AppException goes on to run, which shows it and ends the thread.
     * Codes without a case fall to the default and are ignored.
     */
    private void handleEvent(GameEvent event) throws AppException {

        Object data = event.getData();
        int code = event.getCode();

        try {
            switch (code) {
                // Code 0 is used as a do-nothing continuation, for example by case 44 and case 82;
                // code 2 follows the pause handshake.
                case 0:
                case 2:
                    break;

                // Pauses the queue before waking pauseApp, so nothing more is taken from the queue
                // until startApp or destroyApp unpauses it.
                case 1: {
                    // Acknowledge the pause request waiting in pauseApp().
                    eventQueue.setPaused(true);
                    synchronized (this) {
                        notify();
                    }
                    break;
                }

                // Posted by destroyApp and by sendBugReport.
                case 3: {
                    gameState.clearTrace();
                    break;
                }

                // Clears the whole screen stack and shows the main menu; several dialogs issue it
                // as their continuation.
                case 4: {
                    returnToMenu();
                    break;
                }

                // Removes the top screen; most screens use 5 as the code of their Back command.
                case 5: {
                    displayManager.goBack();
                    break;
                }

                // First code posted by run; it only queues the splash step.
                case 6: {
                    eventQueue.postCode(7, false);
                    break;
                }

                // The splash screen is given code 8, which it posts to leave.
                case 7: {
                    GameScreen splash = new GameScreen("Splash screen",
                        eventQueue, 8);
                    displayManager.push(splash);
                    break;
                }

                case 8: {
                    // Removes the splash before the menu is pushed, so Back from the menu does not
                    // return to it.
                    displayManager.goBack();
                    eventQueue.postCode(9, false);
                    break;
                }

                case 9: {
                    showMainMenu();
                    break;
                }

                // Builds the instruction topics. Each entry's data is an Object[] in the layout
                // case 31 unpacks: two Integers, then a String[] of arguments or null. Only the
                // second entry passes arguments.
                case 11: {
                    ImageListScreen ins = new ImageListScreen("Instruction topics",
                        eventQueue, 58, 31);
                    ins.appendText(Messages.getMessage(67), new Object[] {
                        new Integer(17), new Integer(0), null});
                    ins.appendText(Messages.getMessage(68), new Object[] {
                        new Integer(18), new Integer(2),
                        new String[] {"4", "6", "5", "0", Messages.getMessage(32),
                        Messages.getMessage(34), Messages.getMessage(35)}});
                    ins.appendText(Messages.getMessage(69), new Object[] {
                        new Integer(19), new Integer(3), null});
                    ins.appendText(Messages.getMessage(70), new Object[] {
                        new Integer(20), new Integer(1), null});
                    // Back issues code 5, which only pops this screen.
                    ins.addCommand(87, Command.BACK, 1, 5);
                    displayManager.push(ins);
                    break;
                }

                // Lists saved games to resume; the item data is the slot index as a Byte, which
                // the screen passes on with code 18.
                case 12: {
                    ImageListScreen selection = new ImageListScreen("Continue game selector",
                        eventQueue, 57, 18);
                    String[] strings = buildSlotLabels(true);
                    byte[] bytes = gameStore.readAll();
                    for (byte i = 0; i < bytes.length; i++) {
                        byte type = bytes[i];
                        // When there is no open session, slots of type 1 are hidden; other types
                        // are listed in either case.
                        if (isConnected() || 1 != type) {
                            int id;
                            // For a slot of type 1, the image depends on the saved state. If byte
                            // 62 is 1, byte 60 decides; otherwise byte 61 does. The value 2 gives
                            // image 1 and anything else gives image 2. Image 2 becomes 1 when the
                            // store also holds a record of type 1 for the same key. For example,
                            // bytes 60 to 62 of 2, 0, 1 select image 1 directly.
                            if (type == 1) {
                                byte[] state = (byte[])gameStore.loadRecords(type, strings[i])[0];
                                byte t1 = state[60];
                                byte t2 = state[61];
                                byte t3 = state[62];
                                if (t3 == 1)
                                    id = (t1 == 2) ? 1 : 2;
                                else
                                    id = (t2 == 2) ? 1 : 2;
                                if (id == 2)
                                    id = gameStore.containsRecord((byte)1, strings[i]) ? 1 : 2;
                            } else {
                                id = 1;
                            }
                            selection.appendWithImage((byte)id, strings[i], new Byte(i));
                        }
                    }
                    selection.addCommand(87, Command.BACK, 1, 5);
                    displayManager.push(selection);
                    break;
                }

                // Lists games whose statistics can be shown; the selection goes to case 30 with
                // the slot index.
                case 13: {
                    ImageListScreen statsList = new ImageListScreen("Available statistics list",
                        eventQueue, 61, 30);
                    byte[] bytes = gameStore.readAll();
                    String[] strings = buildSlotLabels(false);
                    // The loop is bounded by the labels array, which buildSlotLabels sizes from
                    // listKeys.
                    for (byte i = 0; i < strings.length; i++) {
                        if (isConnected() || 1 != bytes[i])
                            statsList.appendText(strings[i], new Byte(i));
                    }
                    statsList.addCommand(87, Command.BACK, 1, 5);
                    displayManager.push(statsList);
                    break;
                }

                // Lists games that can be closed; the selection goes to case 80 with the slot
                // index.
                case 14: {
                    ImageListScreen closeList = new ImageListScreen("Close game selector",
                        eventQueue, 56, 80);
                    byte[] bytes = gameStore.readAll();
                    String[] strings = getSlotLabels();
                    for (byte i = 0; i < strings.length; i++) {
                        if (isConnected() || 1 != bytes[i])
                            closeList.appendText(strings[i], new Byte(i));
                    }
                    closeList.addCommand(87, Command.BACK, 1, 5);
                    displayManager.push(closeList);
                    break;
                }

                // The first entry appears only with an open session. Case 32 maps the Integer
                // data: 1 leads to 16, 3 leads to 17, and anything else starts a new game through
                // 43.
                case 15: {
                    ImageListScreen opponents = new ImageListScreen("Opponent selection list",
                        eventQueue, 60, 32);
                    if (isConnected())
                        opponents.appendLocalized(74, new Integer(1));
                    opponents.appendLocalized(73, new Integer(2));
                    opponents.appendLocalized(64, new Integer(3));
                    opponents.addCommand(87, Command.BACK, 1, 5);
                    displayManager.push(opponents);
                    break;
                }

                case 16: {
                    // The default text comes from message 5, input is limited to 80 characters,
                    // and the result goes to case 33.
                    TextBoxScreen invitation = new TextBoxScreen("Invitation requester",
                        eventQueue, 51, Messages.getMessage(5), 80, TextField.ANY, 33);
                    invitation.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(invitation);
                    break;
                }

                case 17: {
                    // The entries carry the level bytes 0 to 2, which case 19 receives.
                    ImageListScreen levels = new ImageListScreen("Computer level selector",
                        eventQueue, 59, 19);
                    levels.appendLocalized(62, new Byte((byte)0));
                    levels.appendLocalized(71, new Byte((byte)1));
                    levels.appendLocalized(65, new Byte((byte)2));
                    levels.addCommand(87, Command.BACK, 1, 5);
                    int current;
                    // Preselects the stored level; any stored value other than 1 or 2 selects the
                    // first entry.
                    switch (gameStore.getLevel()) {
                        case 1:
                            current = 1;
                            break;
                        case 2:
                            current = 2;
                            break;
                        default:
                            current = 0;
                            break;
                    }
                    List llist = (List)levels.getDisplayable();
                    llist.setSelectedIndex(current, true);
                    displayManager.push(levels);
                    break;
                }

                // Restores a saved game from a slot index, using the same index into readAll and
                // listKeys.
                case 18: {
                    byte[] bytes = gameStore.readAll();
                    String[] strings = gameStore.listKeys();
                    byte slot = ((Byte)data).byteValue();
                    byte type = bytes[slot];
                    String key = strings[slot];
                    Object[] records = gameStore.loadRecords(type, key);
                    byte[] state = (byte[])records[0];
                    // For a slot of type 1, records[1] carries the session details, which must be
                    // set before the game resumes.
                    if (type == 1) {
                        Object[] info = (Object[])records[1];
                        session.setSession((String)info[1], (String)info[2],
                            (String)info[3], ((Integer)info[4]).intValue(),
                            ((Integer)info[5]).intValue());
                    }
                    // The last argument is true here and false for a new game in case 43.
                    canvas = new CheckersScreen("Game canvas",
                        gameState, eventQueue, Display.getDisplay(this), true);
                    gameState.restore(state, eventQueue, canvas);
                    moveTimer = new NotificationQueue(eventQueue, 375);
                    // Clears the stack so the canvas is the only screen, then connects the model
                    // to the canvas as its listener.
                    displayManager.clear();
                    displayManager.push(canvas);
                    gameState.setListener(canvas);
                    // Only states 4 and 8 can be resumed. State 4 calls skipTurn, and state 8
                    // posts 75 to roll and pass the turn. Any other state throws, which ends the
                    // event thread through run.
                    switch (gameState.getState()) {
                        case 4:
                            gameState.skipTurn();
                            break;
                        case 8:
                            eventQueue.postCode(75, true);
                            break;
                        default:
                            throw new AppException("Do not know how to restart game!");
                    }
                    break;
                }

                case 19: {
                    int confirmText = -1;
                    // Maps the level to its confirmation message: 0 to 76, 1 to 81 and 2 to 78.
                    // Any other value leaves -1.
                    byte level = ((Byte)data).byteValue();
                    switch (level) {
                        case 0:
                            confirmText = 76;
                            break;
                        case 1:
                            confirmText = 81;
                            break;
                        case 2:
                            confirmText = 78;
                            break;
                    }
                    gameStore.setLevel(level);
                    // Starts a new game of types 2 and 3 through case 43, with no names, moves or
                    // dice.
                    GameEvent event1 = new GameEvent(43,
                        new Object[] {new Byte((byte)2), new Byte((byte)3), null, null, null, null});
                    // The confirmation is prepared before the game-start event is queued.
                    displayManager.prepareAlertId(84, confirmText, AlertType.CONFIRMATION);
                    eventQueue.enqueue(event1, true);
                    break;
                }

                case 20: {
                    displayManager.goBack();
                    finishPendingAction();
                    break;
                }

                // First step in accepting an invitation. The next steps are the acceptance text,
                // then the player name in case 22, then case 24.
                case 21: {
                    session.restoreDestination();
                    TextBoxScreen taddress = new TextBoxScreen("Acceptance text requester",
                        eventQueue, 48, Messages.getMessage(7), 80, TextField.ANY, 22);
                    taddress.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(taddress);
                    break;
                }

                case 22: {
                    // Stores the acceptance text from case 21, then asks for a name of up to 16
                    // characters, defaulting to the store's owner.
                    playerName = (String)data;
                    TextBoxScreen tplayer = new TextBoxScreen("Player name requester",
                        eventQueue, 53, gameStore.getOwner(), 16, TextField.ANY, 24);
                    tplayer.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(tplayer);
                    break;
                }

                case 23: {
                    String bname = (String)data;
                    // An empty name redisplays the current screen instead of going on.
                    if (bname.length() == 0) {
                        displayManager.reattachTop();
                        break;
                    }
                    session.setPlayerName(bname);
                    // Asks for a phone number of up to 20 characters; case 34 receives it.
                    TextBoxScreen tnumber = new TextBoxScreen("Phone number requester",
                        eventQueue, 52, "", 20, TextField.PHONENUMBER, 34);
                    tnumber.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(tnumber);
                    break;
                }

                case 24: {
                    String current = (String)data;
                    // The destination is read before the name is set and before any reset, and is
                    // passed in the game-start data.
                    String destination = session.getRemoteAddress();
                    if (current.length() == 0) {
                        displayManager.reattachTop();
                        break;
                    }
                    session.setPlayerName(current);
                    // Unless the model is in state 2, the current game, its timer and its canvas
                    // are discarded first.
                    if (gameState.getState() != 2)
                        resetGameState();
                    // Starts a game of types 1 and 2 with the entered name and the destination.
                    GameEvent connect = new GameEvent(43,
                        new Object[] {new Byte((byte)1),
                        new Byte((byte)2), current, destination, null, null});
                    eventQueue.enqueue(connect, true);
                    break;
                }

                case 25: {
                    // Sends the decline text; success and failure both continue with 41.
                    session.sendLastContact((String)data, new GameEvent(41), new GameEvent(41));
                    break;
                }

                // args holds the entered closing text, the game key, and the event arrays for yes
                // and no.
                case 27: {
                    Object[] args = (Object[])data;
                    String text = (String)args[0];
                    String key = (String)args[1];
                    GameEvent[] onYes = (GameEvent[])args[2];
                    GameEvent[] onNo = (GameEvent[])args[3];
                    String address = gameStore.getText(key);
                    String number = gameStore.getValue(key);
                    // Delete the local record once the closing message is sent.
                    GameEvent[] events = new GameEvent[onYes.length + 1];
                    events[0] = new GameEvent(90, key);
                    for (int i = 0; i < onYes.length; i++)
                        events[i + 1] = onYes[i];
                    session.sendPlayerChange(address, number, text, events, onNo);
                    break;
                }

                case 29: {
                    String text = (String)data;
                    // An empty chat text redisplays the box instead of sending.
                    if (text.length() < 1) {
                        displayManager.reattachTop();
                        break;
                    }
                    // The same event 70 is used for success and failure, so either way the chat
                    // box is left and the timer resumed.
                    GameEvent sent = new GameEvent(70);
                    session.sendUnbind(text, sent, sent);
                    break;
                }

                case 30: {
                    byte[] bytes = gameStore.readAll();
                    String[] strings = gameStore.listKeys();
                    byte slot = ((Byte)data).byteValue();
                    Object[] records = gameStore.loadRecords(bytes[slot], strings[slot]);
                    // Loads the state into the model without a canvas, only to compute the
                    // statistics.
                    gameState.restore((byte[])records[0], eventQueue, null);
                    // Back on the statistics screen issues 85, which resets the model and returns
                    // to the menu.
                    eventQueue.postWithData(77, new Integer(85), true);
                    break;
                }

                case 31: {
                    Object[] outcome = (Object[])data;
                    int first = ((Integer)outcome[0]).intValue();
                    int second = ((Integer)outcome[1]).intValue();
                    // Only a three-element Object[] can carry message arguments; any other length
                    // formats without them.
                    String[] nums = ((outcome.length == 3) ? (String[])outcome[2] : null);
                    MessageForm kind = new MessageForm("An instruction topic", eventQueue, first);
                    kind.appendText(Messages.getMessage(second, nums));
                    kind.addMenuCommand(87, Command.BACK, 1, 5);
                    displayManager.push(kind);
                    break;
                }

                case 32: {
                    int key = ((Integer)data).intValue();
                    GameEvent next;
                    switch (key) {
                        // Opponent entry 1 asks for an invitation text, entry 3 opens the level
                        // list, and any other value starts a game of types 2 and 2.
                        case 1:
                            next = new GameEvent(16);
                            break;
                        case 3:
                            next = new GameEvent(17);
                            break;
                        default:
                            next = new GameEvent(43,
                                new Object[] {new Byte((byte)2), new Byte((byte)2),
                                null, null, null, null});
                            break;
                    }
                    eventQueue.enqueue(next, true);
                    break;
                }

                case 33: {
                    // Stores the invitation text from case 16, then asks for the player name; case
                    // 23 receives it.
                    playerName = (String)data;
                    TextBoxScreen tplayer = new TextBoxScreen("Player name requester",
                        eventQueue, 53, gameStore.getOwner(), 16, TextField.ANY, 23);
                    tplayer.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(tplayer);
                    break;
                }

                case 34: {
                    String number = (String)data;
                    // An empty number redisplays the box.
                    if (number.length() == 0) {
                        displayManager.reattachTop();
                        break;
                    }
                    // Only digits and '+' are accepted. For example, "+358 40" is rejected because
                    // of its space, and the method returns without sending.
                    for (int i = 0; i < number.length(); i++) {
                        char c = number.charAt(i);
                        if (!Character.isDigit(c) && c != '+') {
                            displayManager.reattachTop();
                            return;
                        }
                    }
                    // Success and failure both continue with code 4, the main menu.
                    GameEvent retry = new GameEvent(4);
                    session.sendBind(number, playerName, retry, retry);
                    break;
                }

                case 35: {
                    // Deletes the remote record and leaves the screen, then clears the pending
                    // records and opens the chat box.
                    advanceTurn();
                    finishPendingAction();
                    eventQueue.postCode(40, true);
                    break;
                }

                case 37: {
                    // Nothing happens while a record is being handled or while the splash,
                    // statistics or chat screen is on top. Stored records are handled first;
                    // otherwise a record from the current opponent may be fetched.
                    if (!busy && isInteractiveScreen()) {
                        if (isMyTurn())
                            openInvitationScreen();
                        else if (canOfferRematch())
                            startInvitation();
                    }
                    break;
                }

                case 38: {
                    TextBoxScreen decline = new TextBoxScreen("Declination text requester",
                        eventQueue, 50, Messages.getMessage(6), 80, TextField.ANY, 25);
                    decline.addActionCommand(87, Command.BACK, 1, 5);
                    displayManager.push(decline);
                    break;
                }

                case 39: {
                    Object[] args = (Object[])data;
                    // OK first pops this screen, then resends the original data through case 76.
                    // Cancel issues the failure events held in args[3].
                    GameEvent[] retry = {new GameEvent(5), new GameEvent(76, data)};
                    MenuForm again = new MenuForm("Send again requester",
                        eventQueue, -1, 36, null);
                    again.addMenuCommandWithEvents(15, Command.OK, 2, retry);
                    again.addMenuCommandWithEvents(14, Command.CANCEL, 2, (GameEvent[])args[3]);
                    displayManager.push(again);
                    break;
                }

                case 40: {
                    // Pauses the replay timer while the chat box is open. Back issues 70 instead
                    // of 5, so leaving the box resumes the timer.
                    if (null != moveTimer)
                        moveTimer.pause();
                    TextBoxScreen chat = new TextBoxScreen("Chat text requester",
                        eventQueue, 54, "", 80, TextField.ANY, 29);
                    chat.addActionCommand(87, Command.BACK, 1, 70);
                    displayManager.push(chat);
                    break;
                }

                case 41: {
                    // On the game canvas, two pops are queued, which remove the dialog and the
                    // screen under it. Elsewhere the stack is cleared to the menu.
                    if ("Game canvas".equals(displayManager.peekTitle())) {
                        GameEvent back = new GameEvent(5);
                        eventQueue.enqueue(back, false);
                        eventQueue.enqueue(back, false);
                    } else {
                        returnToMenu();
                    }
                    finishPendingAction();
                    break;
                }

                case 42: {
                    // Loads the saved remote record before the canvas is popped and disposed,
                    // because the rebuilt game is restored from it.
                    Object[] outcome3 = gameStore.loadRecords((byte)1, session.getTargetAddress());
                    displayManager.prepareAlert(Messages.getMessage(85),
                        AlertType.CONFIRMATION);
                    displayManager.pop(); // Throw out the old game

                    // The model is reset and the old canvas disposed before the new canvas is
                    // created and pushed.
                    gameState.reset();
                    canvas.dispose();

                    // Re-initialize the game engine state
                    canvas = new CheckersScreen("Game canvas",
                        gameState, eventQueue, Display.getDisplay(this), true);
                    displayManager.push(canvas);
                    gameState.restore((byte[])outcome3[0], eventQueue, canvas);
                    gameState.setListener(canvas);

                    // Same rule as case 18: only states 4 and 8 can be resumed, and any other
                    // state throws.
                    switch (gameState.getState()) {
                        case 4:
                            gameState.skipTurn();
                            break;
                        case 8:
                            eventQueue.postCode(75, true);
                            break;
                        default:
                            throw new AppException("Do not know how to restart game!");
                    }
                    break;
                }

                case 43: {
                    Object[] outcome = (Object[])data;
                    byte first = ((Byte)outcome[0]).byteValue();
                    byte second = ((Byte)outcome[1]).byteValue();
                    // The slot type for the new game is 1 when either player byte is 1, otherwise
                    // the second byte. For example, (2, 3) gives 3, (1, 2) gives 1, and (2, 2)
                    // gives 2.
                    byte player1 = (first != 1 && second != 1) ? second : (byte)1;
                    String aname = (String)outcome[3];
                    // Check whether a game has been started between the two same players
                    if (hasGameWith(player1, aname)) {
                        GameEvent update = new GameEvent(82,
                            new Object[] {new Byte(player1), aname, data});
                        GameEvent keep = new GameEvent(81, new Byte(player1));
                        eventQueue.postWithData(83, new Object[] {aname,
                            new Byte(player1), update, keep}, true);
                        break;
                    }
                    // Preset dice are used only for a game of type 1. A first byte of -1 means
                    // there are none, and the second pair is used only when byte 2 is not -1.
                    if ((first == 1 || second == 1) && outcome[5] != null
                        && ((byte[])outcome[5])[0] != -1) {
                        // Configure the pre-recorded dice rolls.
                        byte[] formData = (byte[])outcome[5];
                        gameState.queueDice(formData[0], formData[1]);
                        if (formData[2] != -1)
                            gameState.queueDice(formData[2], formData[3]);
                    }
                    canvas = new CheckersScreen("Game canvas",
                        gameState, eventQueue, Display.getDisplay(this), false);
                    // The canvas is pushed and connected as listener before startGame, so it
                    // receives the first updates.
                    moveTimer = new NotificationQueue(eventQueue, 375);
                    displayManager.clear();
                    displayManager.push(canvas);
                    gameState.setListener(canvas);
                    gameState.startGame(first, second);
                    pendingMoves = (String)outcome[4]; // moves, made in previous session
                    break;
                }

                case 44: {
                    // The slot type to save under is the waiting side's value when the current
                    // side's value is 2, otherwise the current side's value.
                    byte currentBuddy = (gameState.getCurrentBorneOff() == 2) ? gameState.getWaitingBorneOff()
                                                                              : gameState.getCurrentBorneOff();
                    String current;
                    String currentNumber;
                    String remote;
                    int id;
                    int sid;
                    // The session details are saved only when the model reports a checker on the
                    // bar; otherwise they are stored as null and -1.
                    if (gameState.hasCheckerOnBar()) {
                        current = session.getPlayerName();
                        currentNumber = session.getTargetAddress();
                        remote = session.getDestination();
                        id = session.getPendingId();
                        sid = session.getStoredId();
                    } else {
                        current = null;
                        currentNumber = null;
                        remote = null;
                        id = -1;
                        sid = -1;
                    }
                    byte[] stateRaw = gameState.serialize(gameState.getCurrentBorneOff() != 1);
                    // While moves from the previous session are still to be replayed, nothing is
                    // saved yet.
                    if (pendingMoves == null || pendingMoves.length() == 0) {
                        gameStore.storeRecord(currentBuddy, current, currentNumber, remote, id, sid, stateRaw);
                        if (gameState.getOpeningDie1() == 1 || gameState.getOpeningDie2() == 1) {
                            finishPendingAction();
                        }
                    }
                    gameState.skipTurn();
                    // After skipTurn, if the current player is white, the opening dice are sent to
                    // the opponent; code 0 follows success and code 98 failure. For any other
                    // player, the pending moves from case 43 are replayed once and cleared.
                    if (gameState.hasCheckerOnBar() && gameState.getCurrentBorneOff() == 1) {
                        if (gameState.getCurrentPlayer() == gameState.getWhitePlayer()) {
                            byte[] pair1 = gameState.getLastDice();
                            session.sendState(playerName, new byte[0],
                                    pair1[0], pair1[1], (byte)-1, (byte)-1,
                                    new GameEvent(0),
                                    new GameEvent(98, currentNumber));
                        } else {
                            if (pendingMoves != null && pendingMoves.length() > 0)
                                applyMoveList(pendingMoves);
                            pendingMoves = null;
                        }
                    }
                    break;
                }

                case 48: {
                    // Stepping back through the ends is allowed only in states 5 and 6; other
                    // states ignore the key.
                    int state = gameState.getState();
                    if (state != 5 && state != 6)
                        break;
                    gameState.stepBackEnd();
                    break;
                }

                case 49: {
                    // Same state guard as case 48, for stepping forward.
                    int state = gameState.getState();
                    if (state != 5 && state != 6)
                        break;
                    gameState.stepForwardEnd();
                    break;
                }

                case 50: {
                    // Selects a board point; enqueueMove uses this code for both the start point
                    // and the end point of a replayed move.
                    byte point = ((Byte)data).byteValue();
                    gameState.setPointChoice(point);
                    break;
                }

                case 52: {
                    // The move log is sent only when the model reports a checker on the bar and
                    // one of the two bearing-off checks passes. Success runs 99 and failure runs
                    // 42. Otherwise 99 is posted directly.
                    if (gameState.hasCheckerOnBar()) {
                        if ((gameState.getOpeningDie1() == 1 &&
                                gameState.canBearOffOpponent()) || (
                                gameState.getOpeningDie2() == 1 &&
                                gameState.canBearOffCurrent()))
                        {
                            session.sendMove(gameState.getMoveLog(), (byte)-1, (byte)-1,
                                (byte)-1, (byte)-1, new GameEvent(99),
                                new GameEvent(42));
                        } else {
                            eventQueue.postCode(99, false);
                        }
                    } else {
                        eventQueue.postCode(99, false);
                    }
                    break;
                }

                case 54: {
                    // A refresh request is ignored when no game canvas exists.
                    if (canvas != null)
                        canvas.refresh();
                    break;
                }

                case 55: {
                    RecordData record = (RecordData)data;
                    // OK accepts through case 21, Back just leaves through 20, and Cancel asks for
                    // a decline text through 38.
                    MenuForm invitation = new MenuForm("Invitation lister", eventQueue, 21, 33,
                        new String[] {record.getLabel(), record.getExtra()});
                    invitation.addMenuCommand(8, Command.OK, 1, 21);
                    invitation.addMenuCommand(87, Command.BACK, 2, 20);
                    invitation.addMenuCommand(13, Command.CANCEL, 3, 38);
                    alertPlayer();
                    displayManager.push(invitation);
                    break;
                }

                case 56: {
                    RecordData record = (RecordData)data;
                    MenuForm decline = new MenuForm("Declination message requester", eventQueue, 23, 33,
                        new String[] {record.parseOpponent(), record.getExtra()});
                    // OK runs 41 and then 40, which closes the dialog and opens the chat box; Back
                    // runs only 41.
                    decline.addMenuCommandWithEvents(10, Command.OK, 1,
                        new GameEvent[] {new GameEvent(41), new GameEvent(40)});
                    decline.addMenuCommand(87, Command.BACK, 2, 41);
                    alertPlayer();
                    displayManager.push(decline);
                    break;
                }

                case 57: {
                    RecordData record = (RecordData)data;
                    alertPlayer();
                    String sender = record.getLabel();
                    // When the record has no label, the sender is parsed from the record instead.
                    if (sender == null || sender.length() == 0)
                        sender = record.parseOpponent();
                    MenuForm chat = new MenuForm("Chat message requester", eventQueue, 22, 33,
                        new String[] {sender, record.getExtra()});
                    chat.addMenuCommandWithEvents(10, Command.OK, 1,
                        new GameEvent[] {new GameEvent(71), new GameEvent(40)});
                    chat.addMenuCommand(87, Command.BACK, 1, 71);
                    displayManager.push(chat);
                    break;
                }

                case 58: {
                    RecordData record = (RecordData)data;
                    MenuForm accepted = new MenuForm("Invitation accepted requester", eventQueue, 23, 30,
                        new String[] {record.getLabel(), record.getExtra()});
                    // Whether the game canvas is on top is captured when the dialog is built and
                    // carried in the OK event, so case 88 knows whether to reset the current game.
                    boolean inGame = "Game canvas".equals(displayManager.peekTitle());
                    accepted.addMenuCommandWithEvent(9, Command.OK, 1,
                        new GameEvent(88, new Object[] {record, new Boolean(inGame)}));
                    // Cancel issues 89, which leaves the dialog and clears the pending records.
                    accepted.addMenuCommand(88, Command.CANCEL, 1, 89);
                    alertPlayer();
                    displayManager.push(accepted);
                    break;
                }

                case 59: {
                    // Undo works only in state 5; enqueueMove issues this code after selecting the
                    // start point.
                    if (gameState.getState() == 5)
                        gameState.undoMove();
                    break;
                }

                case 60: {
                    // The move is made only in state 6. The state that results chooses the next
                    // step: 4 calls skipTurn, 7 posts 52, and 10 posts 61 when getBonus is 4,
                    // otherwise 100. Other states do nothing further.
                    if (gameState.getState() == 6) {
                        gameState.makeMove();
                        switch (gameState.getState()) {
                            case 4:
                                gameState.skipTurn();
                                break;
                            case 7:
                                eventQueue.postCode(52, true);
                                break;
                            case 10:
                                if (gameState.getBonus() == 4)
                                    eventQueue.postCode(61, true);
                                else
                                    eventQueue.postCode(100, true);
                                break;
                        }
                    }
                    break;
                }

                case 61: {
                    GameEvent moveEvent = new GameEvent(95);
                    GameEvent failEvent = new GameEvent(42);
                    // Only when the waiting side's value is 1 are the move and the dice sent, and
                    // the turn continues with 95 once sending succeeds. Otherwise 95 is queued at
                    // once.
                    if (gameState.getWaitingBorneOff() == 1) {
                        busy = true;
                        // Send the moves and dice rolls to the opponent
                        byte[] myDice = gameState.getLastDice();
                        byte[] opponentDice = gameState.getOrRollDice(true);
                        // In a forced position with black to play, the full state including this
                        // side's dice is sent; otherwise only the move log and the next dice are
                        // sent.
                        if (gameState.isForced() &&
                            gameState.getCurrentPlayer() == gameState.getBlackPlayer()) {
                                session.sendState(playerName,
                                    gameState.getMoveLog(), myDice[0], myDice[1],
                                    opponentDice[0], opponentDice[1], moveEvent, failEvent);
                        } else {
                            session.sendMove(gameState.getMoveLog(), opponentDice[0],
                                opponentDice[1], (byte)-1, (byte)-1, moveEvent, failEvent);
                        }
                    } else {
                        eventQueue.enqueue(moveEvent, false);
                    }
                    break;
                }

                case 62: {
                    RecordData record = (RecordData)data;
                    // Takes the ids from the incoming record into the session before the canvas is
                    // asked to apply it through 67.
                    session.setStoredId(record.getMoveCount());
                    session.loadPendingId(record.getLabel());
                    alertPlayer();
                    canvas.requestMove(new GameEvent(67, record));
                    break;
                }

                case 63: {
                    // Each element is {Boolean, from, to}; only pairs flagged true are replayed.
                    Object[][] pairs = (Object[][])data;
                    for (int i = 0; i < pairs.length; i++) {
                        Object[] pair = pairs[i];
                        if (((Boolean)pair[0]).booleanValue()) {
                            enqueueMove(((Byte)pair[1]).byteValue(), ((Byte)pair[2]).byteValue());
                        }
                    }
                    GameEvent finish = new GameEvent(73);
                    eventQueue.enqueue(finish, false);
                    break;
                }

                case 64: {
                    int state = gameState.getState();
                    // Key input goes to the human player only when the current side's value is 2
                    // and the state is 5 or 6.
                    if (gameState.getCurrentBorneOff() == 2 &&
                        state != 7 &&
                        (state == 5 || state == 6)) {
                         HumanPlayer player = (HumanPlayer)gameState.getCurrentPlayer();
                         int[] eventData = (int[])data;
                         // eventData[1] is the game action given to the human player.
                         player.keyPressed(eventData[1]);
                    }
                    break;
                }

                case 65: {
                    int delay = ((Integer)data).intValue();
                    try {
                        // Sleeps on the event thread, which delays every later event; enqueueMove
                        // uses it for a 1000 ms pause.
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                    }
                    break;
                }

                case 66: {
                    eventQueue.postCode(44, true);
                    break;
                }

                case 67: {
                    RecordData record = (RecordData)data;
                    // A first die of -1 means the record carries no dice. The second pair is used
                    // only when its phase is not -1.
                    if (record.getState() != -1) {
                        gameState.queueDice(record.getState(), record.getSide());
                        if (record.getPhase() != -1)
                            gameState.queueDice(record.getPhase(), record.getResult());
                    }
                    String moves = record.getPayload();
                    // A move text longer than two characters, such as "3,7", is replayed. Anything
                    // shorter goes straight to 100.
                    if (moves.length() > 2) {
                        applyMoveList(moves);
                        break;
                    }
                    eventQueue.postCode(100, true);
                    break;
                }

                case 68: {
                    resetGameState();
                    break;
                }

                case 69: {
                    // Case 100 hands 69 to the canvas, and 69 posts 61 to send or finish the turn.
                    eventQueue.postCode(61, false);
                    break;
                }

                case 70: {
                    // In state 2 the stack is cleared to the menu; otherwise only the chat box is
                    // popped. Either way the replay timer resumes.
                    if (gameState.getState() == 2)
                        returnToMenu();
                    else
                        displayManager.goBack();
                    if (null != moveTimer)
                        moveTimer.resume();
                    break;
                }

                case 71: {
                    // The reverse of case 70's order: outside state 2 the screen is popped and the
                    // timer resumed. In both branches the pending records are cleared.
                    if (gameState.getState() != 2) {
                        displayManager.goBack();
                        if (null != moveTimer)
                            moveTimer.resume();
                    } else {
                        returnToMenu();
                    }
                    finishPendingAction();
                    break;
                }

                case 74: {
                    resetGameState();
                    returnToMenu();
                    // Resets the model and the screens, then clears busy so new incoming records
                    // are handled.
                    busy = false;
                    break;
                }

                case 75: {
                    // Rolls and passes the turn. If the model then reaches state 10 and the
                    // current side's value is not 1, the next step is queued through 100.
                    gameState.rollNext();
                    gameState.skipTurn();
                    if (gameState.getState() == 10 && gameState.getCurrentBorneOff() != 1) {
                        eventQueue.postCode(100, true);
                    }
                    busy = false;
                    break;
                }

                case 76: {
                    Object[] args = (Object[])data;
                    // args is {record, text, success events, failure events}; case 39 passes the
                    // same array back here on resend.
                    session.transmit((RecordData)args[0], (String)args[1],
                        (GameEvent[])args[2], (GameEvent[])args[3]);
                    break;
                }

                case 77: {
                    // Pauses replay while the statistics screen is shown; the Back code in data
                    // decides where the screen returns to.
                    if (null != moveTimer)
                        moveTimer.pause();
                    MessageForm stats = new MessageForm("Statistics screen", eventQueue, 24);
                    stats.appendText(buildStatisticsText());
                    // data is the event code the screen's menu command issues when it is left, for
                    // example 78 or 85.
                    stats.addMenuCommand(87, Command.BACK, 1, ((Integer)data).intValue());
                    displayManager.push(stats);
                    break;
                }

                case 78: {
                    // Leaves the statistics screen, resumes the timer and reactivates the canvas.
                    // A game left in state 7 is then reset and the menu shown.
                    displayManager.goBack();
                    if (null != moveTimer)
                        moveTimer.resume();
                    canvas.setActive(true);
                    if (gameState.getState() == 7) {
                        resetGameState();
                        returnToMenu();
                    }
                    break;
                }

                case 79: {
                    // Statistics opened from a game return through 78. busy is cleared here only
                    // when the model reports a checker on the bar.
                    eventQueue.postWithData(77, new Integer(78), true);
                    if (gameState.hasCheckerOnBar())
                        busy = false;
                    break;
                }

                case 80: {
                    byte[] bytes = gameStore.readAll();
                    String[] strings = gameStore.listKeys();
                    byte slot = ((Byte)data).byteValue();
                    byte buddy = bytes[slot];
                    String second = strings[slot];
                    // For types 2 and 3, a message text replaces the stored key. That text is used
                    // both as the label and as the key passed to isGameActive.
                    switch (buddy) {
                        case 2:
                            second = Messages.getMessage(82);
                            break;
                        case 3:
                            second = Messages.getMessage(77);
                            break;
                    }
                    // Yes returns to the menu; no shows alert 80 with the label, then returns to
                    // the menu.
                    requestCloseGame(buddy, second, new GameEvent[] {
                        new GameEvent(4)
                    }, new GameEvent[] {
                        new GameEvent(91, second),
                        new GameEvent(4)
                        }, isGameActive(buddy, second));
                    break;
                }

                case 81: {
                    displayManager.prepareAlert(Messages.getMessage(83), AlertType.INFO);
                    // A Byte of 1 also clears the pending records before the menu is shown.
                    if (((Byte)data).byteValue() == 1)
                        finishPendingAction();
                    returnToMenu();
                    break;
                }

                case 82: {
                    Object[] outcome = (Object[])data;
                    String text = (String)outcome[1];
                    byte type1 = ((Byte)outcome[0]).byteValue();
                    // Types 2 and 3 use a message text as the label and key; type 1 keeps the
                    // address from the data.
                    switch (type1) {
                        case 2:
                            text = Messages.getMessage(82);
                            break;
                        case 3:
                            text = Messages.getMessage(77);
                            break;
                    }
                    // Yes reruns event 43 with the original game data once the old game is closed;
                    // no does nothing.
                    requestCloseGame(type1, text, new GameEvent[] {new GameEvent(43,
                        outcome[2])}, new GameEvent[] {new GameEvent(0)},
                        isGameActive(type1, text));
                    break;
                }

                case 83: {
                    Object[] outcome = (Object[])data;
                    String text4 = (String)outcome[0];
                    byte option = ((Byte)outcome[1]).byteValue();
                    GameEvent yes = (GameEvent)outcome[2];
                    GameEvent no = (GameEvent)outcome[3];
                    // Types 2 and 3 show a fixed message; other types show the name passed in.
                    switch (option) {
                        case 2:
                            text4 = Messages.getMessage(31);
                            break;
                        case 3:
                            text4 = Messages.getMessage(27);
                            break;
                    }
                    MenuForm confirm = new MenuForm("Close current game requester",
                        eventQueue, -1, 26, new String[] {text4});
                    confirm.addMenuCommandWithEvent(15, Command.OK, 2, yes);
                    confirm.addMenuCommandWithEvent(14, Command.CANCEL, 2, no);
                    displayManager.push(confirm);
                    break;
                }

                case 84: {
                    AppException error;
                    // Accepts either a ready AppException or {Exception, text}. Throwing it ends
                    // the event thread through run.
                    if (data instanceof AppException) {
                        error = (AppException)data;
                    } else {
                        Object[] args = (Object[])data;
                        error = new AppException((Exception)args[0], (String)args[1]);
                    }
                    throw error;
                }

                case 85: {
                    resetGameState();
                    returnToMenu();
                    break;
                }

                case 86: {
                    RecordData record = (RecordData)data;
                    // The message is handed to the session first. Away from the game canvas, the
                    // user is alerted as well.
                    session.handleMessage(record);
                    if (!"Game canvas".equals(displayManager.peekTitle())) {
                        alertPlayer();
                        // A selector built before the message arrived is replaced by a new one, so
                        // its entries and images match the store.
                        if ("Continue game selector".equals(displayManager.peekTitle())) {
                            // Rebuild the selector so it shows the current records.
                            displayManager.pop();
                            eventQueue.postCode(12, false);
                        }
                    }
                    break;
                }

                case 87: {
                    String sender = (String)data;
                    alertPlayer();
                    Alert alert = new Alert("", Messages.getMessage(66, new String[] {sender}),
                        null, AlertType.WARNING);
                    Display display = displayManager.getDisplay();
                    // The warning is pushed only when no other alert is showing, so repeated
                    // illegal messages do not stack alerts. Its follow-up screen issues 96 to
                    // leave and clear busy.
                    if (!(display.getCurrent() instanceof Alert)) {
                        AlertScreen next = new AlertScreen("Illegal message screen",
                            eventQueue, new GameEvent(96));
                        displayManager.pushWithAlert(alert, next);
                    }
                    break;
                }

                case 88: {
                    Object[] outcome = (Object[])data;
                    RecordData data0 = (RecordData)outcome[0];
                    // The four dice bytes are copied into a byte[] in the same layout case 43
                    // reads from outcome[5].
                    byte[] con = {data0.getState(), data0.getSide(),
                        data0.getPhase(), data0.getResult()};
                    boolean clearHistory = ((Boolean)outcome[1]).booleanValue();
                    // A game running when the invitation was accepted is discarded first.
                    if (clearHistory) {
                        resetGameState();
                        returnToMenu();
                    }
                    session.setPlayerName(data0.getName());
                    session.restoreDestination();
                    // Starts a game of types 2 and 1 with the session's name and the record's
                    // label, moves and dice.
                    eventQueue.enqueue(new GameEvent(43, new Object[] {
                        new Byte((byte)2), new Byte((byte)1), session.getPlayerName(),
                        data0.getLabel(), data0.getPayload(), con
                    }), true);
                    break;
                }

                case 89: {
                    displayManager.goBack();
                    finishPendingAction();
                    break;
                }

                case 90: {
                    // Deletes the record of type 1 for the key and announces it; queued first by
                    // case 27.
                    notifyPlayer((byte)1, (String)data);
                    break;
                }

                case 91: {
                    displayManager.prepareAlertText(80,
                        (String)data, AlertType.INFO);
                    break;
                }

                case 92: {
                    RecordData record = (RecordData)data;
                    boolean found = false;
                    String[] lines = gameStore.listKeys();
                    String label = record.getLabel();
                    // Looks the record's label up among the saved keys. A null label or null key
                    // list counts as not found.
                    if (null != lines && null != label) {
                        for (int i = 0; i < lines.length; i++) {
                            if (label.equals(lines[i])) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // For a known game, a closing dialog is shown: OK runs 35 and Back runs 93.
                    // For an unknown label, the records are cleared and 87 warns about the sender.
                    if (found) {
                        MenuForm closing = new MenuForm("Closing message requester",
                            eventQueue, 16, record.getExtra());
                        closing.addMenuCommand(10, Command.OK, 1, 35);
                        closing.addMenuCommand(87, Command.BACK, 2, 93);
                        alertPlayer();
                        displayManager.push(closing);
                    } else {
                        session.clearRecords();
                        GameEvent continuation = new GameEvent(87,
                            (label == null) ? "" : label);
                        eventQueue.enqueue(continuation, false);
                    }
                    break;
                }

                case 93: {
                    // Deletes the remote record and leaves the screen, as case 35 does, but
                    // without opening the chat box.
                    advanceTurn();
                    finishPendingAction();
                    break;
                }

                case 94: {
                    // Saves the session destination before opening the chat box.
                    session.saveDestination();
                    eventQueue.postCode(40, false);
                    break;
                }

                case 95: {
                    // Switches the turn and queues 75 before saving, so the saved state is the one
                    // after the switch.
                    gameState.switchTurn();
                    eventQueue.postCode(75, true);
                    // With a checker on the bar, the game is saved with the session details. The
                    // pending records are finished only for a forced position with white to play;
                    // otherwise the session's record for the target address is removed.
                    if (gameState.hasCheckerOnBar()) {
                        String baddress = session.getTargetAddress();
                        byte which1 = (gameState.getCurrentBorneOff() == 2) ?
                            gameState.getWaitingBorneOff() : gameState.getCurrentBorneOff();
                        gameStore.storeRecord(which1, session.getPlayerName(),
                            baddress, session.getDestination(), session.getPendingId(),
                            session.getStoredId(), gameState.serialize(false));
                        if (gameState.isForced()
                            && gameState.getCurrentBorneOff() == 2
                            && gameState.getCurrentPlayer() == gameState.getWhitePlayer())
                            finishPendingAction();
                        else
                            session.removeRecord(baddress);
                    } else {
                        // Otherwise the game is saved without session details, under the current
                        // side's value when getTurn is 2 and the waiting side's value otherwise.
                        byte which2 = (gameState.getTurn() == 2) ?
                                gameState.getCurrentBorneOff() : gameState.getWaitingBorneOff();
                        gameStore.storeRecord(which2, null, null, null, -1, -1, gameState.serialize(true));
                    }
                    break;
                }

                case 96: {
                    displayManager.goBack();
                    busy = false;
                    break;
                }

                case 97: {
                    Object[] args = (Object[])data;
                    // args is {slot type Byte, key}; the record is deleted and announced.
                    notifyPlayer(((Byte)args[0]).byteValue(), (String)args[1]);
                    break;
                }

                case 98: {
                    notifyPlayer((byte)1, (String)data);
                    // Sending the state in case 44 failed: the record is deleted and announced,
                    // then 74 resets and returns to the menu.
                    eventQueue.postCode(74, false);
                    break;
                }

                case 99: {
                    // With a checker on the bar, the record of type 1 for the target address is
                    // deleted; otherwise the record for getOpeningDie2 with a null key is deleted.
                    if (gameState.hasCheckerOnBar())
                        gameStore.deleteRecord((byte)1, session.getTargetAddress());
                    else
                        gameStore.deleteRecord(gameState.getOpeningDie2(), null);
                    break;
                }

                case 100: {
                    GameEvent computeEvent = new GameEvent(69);
                    // The canvas receives 69 instead of the queue, which leads on to 61.
                    canvas.queueMove(computeEvent);
                    break;
                }

                default:
                    break;
            }
        } catch (AppException e) {
            // Rethrown unchanged so it is not wrapped a second time below.
            throw e;
        } catch (Exception e) {
            // Wraps runtime and I/O failures, naming the event so the alert in run shows where it
            // happened.
            throw new AppException(e, "Error handling event " + GameEvent.eventName(code));
        }
    }

    /**
     * For subclasses; returns null until the first startApp has run.
     */
    protected final EventQueue getEventQueue() {
        return eventQueue;
    }

    private static boolean isMyTurn() {
        // True when the store holds records; case 37 then handles the next stored record before
        // anything else.
        return gameStore.hasRecords();
    }

    /**
     * True only when three conditions hold: a game is running, one opening die is 1, and a record
     * of type 1 exists for the current target address. State 2 returns false at once.
     */
    private boolean canOfferRematch() throws AppException {

        boolean cRematch = false;
        boolean eMyTurn = false;
        boolean eExisting = false;

        if (gameState.getState() == 2)
            return false;

        // && binds tighter than ||, so state 10 counts even when the game canvas is not on top,
        // while state 5 counts only on the canvas.
        eMyTurn = "Game canvas".equals(displayManager.peekTitle()) &&
                        gameState.getState() == 5 ||
                        gameState.getState() == 10;
        if (eMyTurn)
            cRematch = gameState.getOpeningDie2() == 1 ||
                       gameState.getOpeningDie1() == 1;

        if (cRematch)
            eExisting = gameStore.containsRecord((byte)1, session.getTargetAddress());

        return cRematch && eMyTurn && eExisting;
    }

    /**
     * The splash, statistics and chat screens must not be covered by an incoming record; all other
     * screens may be.
     */
    private boolean isInteractiveScreen() {
        String title = displayManager.peekTitle();
        if ("Splash screen".equals(title))
            return false;
        if ("Statistics screen".equals(title))
            return false;
        if ("Chat text requester".equals(title))
            return false;
        return true;
    }

    private void startInvitation() throws AppException {
        // Marks the app busy before fetching, so case 37 does not start a second fetch while 62 is
        // pending.
        busy = true;
        RecordData data = session.readRecord(session.getTargetAddress());
        eventQueue.postWithData(62, data, true);
    }

    private void openInvitationScreen() throws AppException {

        busy = true;

        RecordData data = session.readNextRecord();
        int traversalEvent;
        // Maps the record kind to its dialog: 0 invitation, 1 decline, 2 chat, 3 acceptance and 5
        // closing. Other kinds post nothing.
        switch (data.getKind()) {
            case 0:
                traversalEvent = 55;
                break;
            case 1:
                traversalEvent = 56;
                break;
            case 2:
                traversalEvent = 57;
                break;
            case 3:
                traversalEvent = 58;
                break;
            case 5:
                traversalEvent = 92;
                break;
            default:
                traversalEvent = -1;
                break;
        }

        if (traversalEvent != -1) {
            eventQueue.postWithData(traversalEvent, data, true);
        }
    }

    private void advanceTurn() throws AppException, IOException {
        String address = session.getRemoteAddress();
        String stored = session.getTargetAddress();
        // The remote record is deleted before the screens change, whatever the state.
        gameStore.deleteRecord((byte)1, address);
        if (gameState.getState() == 2) {
            returnToMenu();
        } else {
            // Only when the remote address is the current game's target is the current game reset;
            // otherwise only the dialog is popped.
            if (address.equals(stored)) {
                resetGameState();
                returnToMenu();
            } else {
                displayManager.goBack();
            }
        }
    }

    private void returnToMenu() throws IOException {
        // The stack is cleared so the menu is the only screen and Back cannot return to an old
        // game.
        displayManager.clear();
        showMainMenu();
    }

    private boolean hasActiveGames() throws IOException {

        // Starts from the store's commit result. Without an open session, it is true only if some
        // slot is not of type 1. For example, offline slots [1, 1] give false and [1, 2] give
        // true.
        boolean commit = gameStore.commit();
        if (commit && !isConnected()) {
            byte[] slots = gameStore.readAll();
            commit = false;
            int length = slots.length;
            for (int i = 0; i < length; i++)
                if (1 != slots[i])
                    commit = true;
        }
        return commit;
    }

    private void showMainMenu() throws IOException {

        ChoiceScreen cs = new ChoiceScreen("Main menu", eventQueue, 55);
        // Resume, statistics and close entries (codes 12, 13 and 14) appear only when
        // hasActiveGames is true. New game and instructions (15 and 11) always appear, and Exit
        // posts 3.
        if (hasActiveGames()) {
            cs.appendLocalized(89, 12);
            cs.appendLocalized(75, 13);
            cs.appendLocalized(63, 14);
        }
        cs.appendLocalized(72, 15);
        cs.appendLocalized(91, 11);
        cs.addCommand(90, Command.EXIT, 1, 3);
        displayManager.push(cs);
    }

    private void resetGameState() {
        // The timer is stopped before the queue is cleared, so no more replayed steps are fed in.
        if (null != moveTimer) {
            moveTimer.stop();
            moveTimer = null;
        }
        eventQueue.clear();
        gameState = BackgammonModel.getInstance();
        // The canvas is disposed and set to null; handlers that use it check for null or create a
        // new one first.
        if (null != canvas) {
            canvas.dispose();
            canvas = null;
        }
        if (null != session)
            session.resetIds();
    }

    private void requestCloseGame(byte slot, String target,
            GameEvent[] onYes, GameEvent[] onNo, boolean cPrompt) throws IOException {
        // With a prompt, the closing text goes to case 27 together with the key and both event
        // arrays. Without one, the record is deleted and announced at once and the yes events
        // queued; the no events are not used.
        if (cPrompt) {
            // Ask for a closing message to send to the opponent.
            Object[] temp = new Object[] {target, onYes, onNo};
            TextBoxScreen textBox = new TextBoxScreen("Closing text requester",
                eventQueue, 49, Messages.getMessage(4),
                80, TextField.ANY, 27, temp);
            textBox.addActionCommand(87, Command.BACK, 1, 5);
            displayManager.push(textBox);
        } else {
            notifyPlayer(slot, target);
            // No prompt, so perform confirmation immediately.
            for (int i = 0; i < onYes.length; i++)
                eventQueue.enqueue(onYes[i], true);
        }
    }

    private void notifyPlayer(byte slot, String target) throws IOException {
        // Deletes first, then prepares alert 79 with the key as its text.
        gameStore.deleteRecord(slot, target);
        displayManager.prepareAlertText(79, target, AlertType.INFO);
    }

    /**
     * For type 1, the slot's address must also match; for any other type, a slot of that type is
     * enough. For example, sid 2 matches any slot of type 2, whatever its key.
     */
    private static boolean hasGameWith(byte sid, String address) throws IOException {
        byte[] types = gameStore.readAll();
        String[] addresses = gameStore.listKeys();
        for (byte i = 0; i < types.length; i++)
            if (types[i] == sid)
                if (sid != 1 || address.equals(addresses[i]))
                    return true;
        return false;
    }

    /**
     * Clears the session's pending records and releases busy, so case 37 can take the next one.
     */
    private void finishPendingAction() throws AppException {
        session.clearRecords();
        busy = false;
    }

    private String[] getSlotLabels() throws IOException {
        return buildSlotLabels(false);
    }

    /**
     * Builds the text of message 38 from eleven values: the start date and time fields, the
     * elapsed time, the move count and both pip counts.
     */
    private String buildStatisticsText() throws AppException {

        StringBuffer result = new StringBuffer();

        long startTime = gameState.getStartTime();
        int[] startFields = DateTimeUtil.toDateFields(startTime);
        // The first date field is written unpadded and the next four with two digits.
        String[] startValues = new String[] {
            Integer.toString(startFields[0]),
            DateTimeUtil.padTwo(startFields[1]),
            DateTimeUtil.padTwo(startFields[2]),
            DateTimeUtil.padTwo(startFields[3]),
            DateTimeUtil.padTwo(startFields[4])
        };

        long elapsed = gameState.getElapsedTime();
        int[] timeFields = DateTimeUtil.splitDuration(elapsed);
        // The first duration field is written unpadded and the next two with two digits.
        String[] durationValues = new String[] {
            Integer.toString(timeFields[0]),
            DateTimeUtil.padTwo(timeFields[1]),
            DateTimeUtil.padTwo(timeFields[2])
        };

        String[] values = new String[] {
            startValues[0], startValues[1], startValues[2],
            startValues[3], startValues[4], durationValues[0],
            durationValues[1], durationValues[2],
            Integer.toString(gameState.getMoveCount()),
            Integer.toString(gameState.getWhitePipCount()),
            Integer.toString(gameState.getBlackPipCount())
        };
        result.append(Messages.getMessage(38, values));

        // When getOpeningDie2 is 3, a second line is added that names the black player's kind.
        // Kinds other than 0 to 2 leave the argument null.
        if (gameState.getOpeningDie2() == 3) {
            String value = null;
            switch (((DataPlayer)gameState.getBlackPlayer()).getKind()) {
                case 0:
                    value = Messages.getMessage(25);
                    break;
                case 1:
                    value = Messages.getMessage(29);
                    break;
                case 2:
                    value = Messages.getMessage(28);
                    break;
            }
            result.append("\n");
            result.append(Messages.getMessage(37, new String[] {value}));
        }

        return result.toString();
    }

    private void enqueueMove(byte from, byte to) throws AppException {
        // Replay the move as a selection of its start and end points.
        if (gameState.getBonus() == -1)
            moveTimer.enqueue(new GameEvent(65, new Integer(1000)));
        // Each move becomes four queued steps: select the start point, then 59 (undo in state 5),
        // then select the end point, then 60 (commit in state 6).
        moveTimer.enqueue(new GameEvent(50, new Byte(from)));
        moveTimer.enqueue(new GameEvent(59));
        moveTimer.enqueue(new GameEvent(50, new Byte(to)));
        moveTimer.enqueue(new GameEvent(60));
    }

    private void applyMoveList(String moveText) throws AppException {
        // Selects the first end before replaying, so the point numbers refer to it.
        gameState.selectFirstEnd();
        Vector v = new Vector();
        // Splits on commas. "3,7," gives ["3", "7"] because the loop stops at the end, but a
        // leading comma gives an empty element that parseByte rejects.
        for (int i = 0; i < moveText.length(); ) {
            int next = moveText.indexOf(',', i);
            if (next == -1)
                next = moveText.length();
            v.addElement(moveText.substring(i, next));
            i = next + 1;
        }
        // Elements are consumed in pairs, from and then to. For example, "3,7,12,16" replays 3 to
        // 7 and 12 to 16. An odd count fails on the last elementAt, and that exception is wrapped
        // by handleEvent.
        for (int i = 0; i < v.size(); i++) {
            byte point1 = Byte.parseByte((String)v.elementAt(i++));
            byte point2 = Byte.parseByte((String)v.elementAt(i));
            enqueueMove(point1, point2);
        }
    }

    private void alertPlayer() {
        // Flash the backlight and vibrate to get the user's attention.
        Display display = Display.getDisplay(this);
        // The backlight flashes for 5000 ms and the device vibrates for 1000 ms.
        display.flashBacklight(5000);
        display.vibrate(1000);
    }

    private void sendBugReport(Throwable ex, String location) {
        // Send a short error report by SMS and shut down.
        String system;
        try {
            // Falls back to "Unknown" if reading the platform property throws.
            system = System.getProperty("microedition.platform");
        } catch (Exception pe) {
            system = "Unknown";
        }
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open("sms://+15555550100");
            TextMessage msg = (TextMessage)conn.newMessage("text");
            StringBuffer text = new StringBuffer();
            // The report holds the MIDlet name, its version and the platform, then the exception
            // class name if there is one, then the location.
            text.append("BUGREPORT - " + getAppProperty("MIDlet-Name") +
                " v" + getAppProperty("MIDlet-Version") + " (" + system + "):\n");
            if (ex != null)
                text.append('(').append(ex.getClass().getName()).append(")\n");
            text.append(location);
            msg.setPayloadText(text.toString());
            conn.send(msg);
            // Terminate is posted only after a successful send; a send failure is ignored and the
            // app keeps running.
            if (null != eventQueue)
                eventQueue.postCode(3, false);
        } catch (IOException ioe) {
        } finally {
            // The connection is closed whether or not sending worked.
            if (null != conn) {
                try {
                    conn.close();
                } catch (IOException ce) {
                }
            }
        }
    }

    private boolean isConnected() {
        // No session counts as not connected.
        if (null == session)
            return false;
        return session.isOpen();
    }

    /**
     * Type 1 slots are labelled by their key. Types 2 and 3 use a message text, with the ids
     * chosen by the flag: 73 or 12 for type 2, and 64 or 11 for type 3. Any other type leaves its
     * label null.
     */
    private static String[] buildSlotLabels(boolean cActivityIcons) throws IOException {
        String addresses[] = gameStore.listKeys();
        byte[] types = gameStore.readAll();
        // The array is sized from listKeys, but the loop runs over readAll, so both lists must be
        // the same length.
        String[] labels = new String[addresses.length];
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
                case 1:
                    labels[i] = addresses[i];
                    break;
                case 2:
                    int autoPlay = cActivityIcons ? 73 : 12;
                    labels[i] = Messages.getMessage(autoPlay);
                    break;
                case 3:
                    autoPlay = cActivityIcons ? 64 : 11;
                    labels[i] = Messages.getMessage(autoPlay);
                    break;
            }
        }
        return labels;
    }
}
