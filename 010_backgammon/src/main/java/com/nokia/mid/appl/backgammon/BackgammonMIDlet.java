/*
 * Runs a backgammon game as a MIDlet whose logic lives on one worker thread: the constructor
 * builds the shared GameStore from the subclass's storage driver, startApp starts the thread, and
 * run() takes coded Event objects from the shared EventQueue and dispatches them in handleEvent
 * until the GameEngine reports state 0. Lists, requesters and dialogs built here are handed the
 * queue together with event codes, so most user flows are chains of events, not direct calls. The
 * lifecycle methods reach the worker only by posting events, and pauseApp blocks on this object's
 * monitor until the worker has handled the pause event. Saved games are looked up in the static
 * store by a kind byte and a name.
 */
package com.nokia.mid.appl.backgammon;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Abstract so that subclasses supply the storage driver and the messaging session; the object is
 * also its own Runnable, so the worker thread runs run() on the same instance whose monitor
 * pauseApp and the pause handler use.
 */
public abstract class BackgammonMIDlet
extends MIDlet
implements Runnable {
    /**
     * Assigned in the constructor after the lights call, so it stays null if that call throws.
     */
    public static MIDlet          midlet;
    /**
     * Built once in the constructor from the subclass's driver and shared by every handler through
     * static access.
     */
    public static GameStore       board;

    /**
     * Replaced whenever a game is started or reloaded and disposed and nulled by resetGame(),
     * which is why the redraw handler checks it for null.
     */
    private GameCanvas2           canvas;
    private Thread                thread;
    /**
     * Assigned only on the first startApp(); the worker, the lifecycle methods and every screen
     * built here share this one queue.
     */
    private EventQueue            eventQueue;
    private DisplayManager        screens;
    private GameEngine            game;
    /**
     * Comma-separated move list taken from a start-game event (code 43); while non-empty it stops
     * the start handler (44) from saving a record, and that handler replays it through
     * applyMoveList and then clears it.
     */
    private String                pendingMoves;
    /**
     * Text taken from a requester in the handlers for codes 22 and 33; later passed to the session
     * when invitations and game messages are sent.
     */
    private String                playerName;
    /**
     * Separates the first startApp(), which builds the queue and starts the thread, from later
     * calls, which only unpause the queue.
     */
    private boolean               started;
    /**
     * Set when the key handler (37) dispatches a request and cleared by endTurn and several
     * completion events; while it is set, further key events are ignored, so a second request
     * cannot start on top of the first.
     */
    private boolean               inputLocked;
    /**
     * Set at the end of pauseApp; destroyApp reads it to unpause the queue so the shutdown event
     * can still be taken.
     */
    private boolean               paused;
    private GameSession           session;
    /**
     * Playback queue for move sequences, created per game (375 is its constructor argument) and
     * dropped by resetGame, so it is null outside a game and most uses check for that.
     */
    private ActionQueue           actionQueue;
    /**
     * Set when the constructor fails; startApp then does nothing, because the queue, screens and
     * thread would not be usable.
     */
    private boolean               initFailed;

    public BackgammonMIDlet() {
        try {
            // A failure in this call or in createStorage skips the rest of setup, leaves
            // initFailed set and shows only the error alert.
            DeviceControl.setLights(0, 100);
            midlet = this;
            // The subclass chooses the driver; an IOException from it reaches the catch below.
            PersistenceDriver driver = createStorage();
            board = new GameStore(driver);
            // Created but not started here; the first startApp() starts it once screens exists.
            this.thread = new Thread(this);
            this.started = false;
        }
        catch (Exception e) {
            Display.getDisplay(this).setCurrent(new Alert("ERROR!", new StringBuffer().append("BackgammonMIDlet.<init>(): ").append(e.getMessage()).toString(), null,
                    AlertType.ERROR));
            this.initFailed = true;
        }
    }

    /**
     * Supplies the storage backend the GameStore is built on; called once from the constructor,
     * where any exception marks initialisation as failed.
     */
    protected abstract PersistenceDriver createStorage()
    throws IOException;

    /**
     * Builds the messaging session; called on the worker thread at the start of run(), before any
     * event is handled, so handlers can use it without a null check.
     */
    protected abstract GameSession createSession();

    public static GameStore getBoard() {
        return board;
    }

    /**
     * Worker loop: handles events one at a time until the engine reports state 0. A GameException
     * from any handler ends the loop, shows an error alert, closes the session and returns without
     * calling notifyDestroyed().
     */
    public void run() {
        try {
            this.session = createSession();
            // Posted before the engine exists; the loop takes it first, and its handler chains on
            // to the splash screen through event 7.
            this.eventQueue.post(6, true);
            this.game = GameEngine.create();
            // destroyApp ends this loop by posting event 3, whose handler calls game.shutdown().
            while (this.game.getState() != 0) {
                // handleEvent wraps any exception that is not already a GameException, so only
                // GameException reaches the catch below.
                handleEvent(this.eventQueue.take());
            } 
            this.session.close();
        }
        catch (GameException gex) {
            this.screens.showAlert(new Alert("ERROR!", gex.getMessage(), null, AlertType.ERROR));
            if (this.session != null) {
                try {
                    this.session.close();
                }
                catch (Exception ignore) {
                    // empty catch block
                }
            }
            return;
        }
        // Reached only after a normal loop exit; the error path above returns without it.
        notifyDestroyed();
    }

    public void startApp() {
        // After a failed constructor neither the queue nor the screens were built, so none of the
        // code below could run.
        if (this.initFailed) {
            return;
        }
        try {
            if (this.started) {
                // A resume after pauseApp: the worker is still alive and only needs the queue
                // released.
                this.eventQueue.setPaused(false);
            }
            else {
                this.eventQueue = EventQueue.getInstance();
                this.started = true;
                // The thread is started after screens is assigned, so anything it shows finds the
                // DisplayManager in place.
                this.screens = DisplayManager.getInstance(Display.getDisplay(this));
                this.thread.start();
                try {
                    // Polls every 50 ms until the DisplayManager reports a non-zero depth, so
                    // startApp returns only after the worker has shown its first screen, normally
                    // the splash from the event 6/7 chain.
                    while (this.screens.getDepth() == 0) {
                        Thread.sleep(50L);
                    }
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
            }
            this.paused = false;
        }
        catch (Exception e) {
            this.screens.showAlert(new Alert("ERROR!", new StringBuffer().append("BackgammonMIDlet.startApp(): ").append(e.getMessage()).toString(), null,
                    AlertType.ERROR));
        }
    }

    public void pauseApp() {
        try {
            // Handshake with the worker: event 1 makes it pause the queue and call notify on this
            // object. Since the lock is held from the post until wait() releases it, the worker's
            // notify cannot run before this thread is waiting.
            synchronized (this) {
                this.eventQueue.post(1, true);
                try {
                    this.wait();
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                // Posted only after the worker has paused the queue; paused is then recorded for
                // destroyApp.
                this.eventQueue.post(2, true);
                this.paused = true;
            }
        }
        catch (Throwable t) {
            // Any failure is sent through sendBugReport instead of being thrown back to the
            // platform.
            sendBugReport(t, "BackgammonMIDlet.pauseApp()");
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            synchronized (this) {
                // Event 3 makes the worker call game.shutdown(); if the app is paused, the queue
                // is unpaused as well so the worker can take that event.
                this.eventQueue.post(3, true);
                if (this.paused) {
                    this.paused = false;
                    this.eventQueue.setPaused(false);
                }
            }
            try {
                // Blocks until run() returns, so the worker has finished before the platform
                // completes destruction; the unconditional flag is not consulted.
                this.thread.join();
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
        }
        catch (Throwable t) {
            // empty catch block
        }
    }

    /**
     * Reads the stored record for kind and name and decides from three status bytes at offset 60
     * and a big-endian int at offset 72. It returns true when either of the first two status bytes
     * is 1, unless the int is 0 and both the second and third bytes are 2; otherwise it returns
     * false.
     */
    private boolean isGameFinished(byte kind, String name)
    throws IOException {
        byte[] saved = (byte[])board.getRecord(kind, name)[0];
        // status bytes start at offset 60, the score is stored at offset 72
        int index = 60;
        byte double_status = saved[index++];
        byte redouble_status = saved[index++];
        byte pending = saved[index++];
        index++;
        index += 8;
        int score = saved[index++] << 24;
        score += saved[index++] << 16;
        score += saved[index++] << 8;
        score += saved[index++];
        // Example: status bytes 1, 2, 2 with score 0 give false; 1, 2, 2 with score 5 give true;
        // 0, 1, anything give true; 0, 0, anything give false.
        boolean result = double_status == 1 || redouble_status == 1 ? (score == 0 && redouble_status == 2 && pending == 2 ? false : true) : false;
        return result;
    }

    /**
     * Runs only on the worker thread. Each event code selects one case, which builds a screen,
     * drives the engine or session, or posts further events; codes without a case are dropped. Any
     * exception that is not a GameException is wrapped with the event's name, which makes run()
     * show it and stop.
     */
    private void handleEvent(Event e)
    throws GameException {
        Object evData = e.getData();
        int type = e.getCode();
        try {
            switch (type) {
                // Worker side of the pauseApp handshake: the queue is paused first, then the
                // waiting lifecycle thread is woken through this object's monitor.
                case 1: {
                    this.eventQueue.setPaused(true);
                    synchronized (this) {
                        this.notify();
                        break;
                    }
                }
                case 3: {
                    this.game.shutdown();
                    break;
                }
                case 4: {
                    returnToMenu();
                    break;
                }
                // Code 5 is the common back action that the lists and requesters below bind to
                // their back command; it closes whatever screen is current.
                case 5: {
                    this.screens.dismissCurrent();
                    break;
                }
                case 6: {
                    this.eventQueue.post(7, false);
                    break;
                }
                case 7: {
                    // The splash is given code 8, whose handler below removes it and shows the
                    // main menu.
                    SplashCanvas anim = new SplashCanvas(this.eventQueue, 8);
                    this.screens.show(anim, "Splash screen");
                    break;
                }
                case 8: {
                    this.screens.dismissCurrent();
                    showMainMenu();
                    break;
                }
                case 9: {
                    showMainMenu();
                    break;
                }
                case 11: {
                    // Each topic's data is {title id, text id, substitutions}, the layout the
                    // code-31 handler unpacks when a topic is chosen; the substitution slot is
                    // null for most topics.
                    OptionList infosel = new OptionList(this.eventQueue, 58, 31);
                    infosel.addOption(Strings.get(67), new Object[]{new Integer(17), new Integer(2), null});
                    infosel.addOption(Strings.get(68), new Object[]{new Integer(18), new Integer(0), new String[]{"4", "6", "5", "0", Strings.get(32), Strings.get(34), Strings.get(35)}});
                    infosel.addOption(Strings.get(69), new Object[]{new Integer(19), new Integer(1), null});
                    infosel.addOption(Strings.get(70), new Object[]{new Integer(20), new Integer(3), null});
                    infosel.addCommand(86, 2, 1, 5);
                    this.screens.show(infosel.build(), "Instruction topics");
                    break;
                }
                case 12: {
                    // One entry per stored record in readAll() order, carrying the index as a
                    // Byte; the code-18 handler uses that index to find the same record again.
                    OptionList gamsel = new OptionList(this.eventQueue, 57, 18);
                    // Labels replace names only for kinds 2 and 3; kind-1 labels equal their
                    // stored keys, and only kind-1 entries use the label as a key below.
                    String[] names = getPlayerLabels(true);
                    byte[] kinds = board.readAll();
                    for (byte x = 0; x < kinds.length; x = (byte)(x + 1)) {
                        byte action = kinds[x];
                        int icon;
                        // For kind 1 the icon comes from the status bytes at offset 60: when the
                        // third byte is 1 the first byte picks it, otherwise the second, and 2
                        // gives icon 48. Example: bytes 2, 0, 1 give 48; bytes 0, 0, 0 give 49,
                        // which then becomes 48 if hasRecord(1, name) is true.
                        if (action == 1) {
                            byte[] buff = (byte[])board.getRecord(action, names[x])[0];
                            int idx = 60;
                            byte double_value = buff[idx++];
                            byte double_status = buff[idx++];
                            boolean game_running = buff[idx] == 1;
                            if (game_running) {
                                icon = double_value == 2 ? 48 : 49;
                            } else {
                                icon = double_status == 2 ? 48 : 49;
                            }
                            if (icon == 49) {
                                icon = board.hasRecord((byte)1, names[x]) ? 48 : 49;
                            }
                        } else {
                            icon = 48;
                        }
                        gamsel.addOption((byte)icon, names[x], new Byte(x));
                    }
                    gamsel.addCommand(86, 2, 1, 5);
                    this.screens.show(gamsel.build(), "Continue game selector");
                    break;
                }
                case 13: {
                    // Lists every stored record by label; a choice posts code 30 with the index,
                    // which loads that game only to show its statistics.
                    OptionList statsel = new OptionList(this.eventQueue, 61, 30);
                    String[] names = getPlayerLabels(false);
                    for (byte x = 0; x < names.length; x = (byte)(x + 1)) {
                        statsel.addOption(names[x], new Byte(x));
                    }
                    statsel.addCommand(86, 2, 1, 5);
                    this.screens.show(statsel.build(), "Available statistics list");
                    break;
                }
                case 14: {
                    // Choosing an entry posts code 80 with its index, which closes that stored
                    // game.
                    OptionList delsel = new OptionList(this.eventQueue, 56, 80);
                    String[] options = getOptionNames();
                    for (byte x = 0; x < options.length; x = (byte)(x + 1)) {
                        delsel.addOption(options[x], new Byte(x));
                    }
                    delsel.addCommand(86, 2, 1, 5);
                    this.screens.show(delsel.build(), "Close game selector");
                    break;
                }
                case 15: {
                    // Each action carries an Integer 1, 2 or 3 that the code-32 handler maps to
                    // the next step.
                    OptionList optsel = new OptionList(this.eventQueue, 60, 32);
                    optsel.addAction(74, new Integer(1));
                    optsel.addAction(73, new Integer(2));
                    optsel.addAction(64, new Integer(3));
                    optsel.addCommand(86, 2, 1, 5);
                    this.screens.show(optsel.build(), "Opponent selection list");
                    break;
                }
                case 16: {
                    // The entered text comes back as code 33, which stores it and asks for the
                    // player name.
                    TextRequester phone = new TextRequester(this.eventQueue, 51, Strings.get(5), 80, 0, 33);
                    phone.addCommand(86, 2, 1, 5);
                    this.screens.show(phone.build(), "Invitation requester");
                    break;
                }
                case 17: {
                    OptionList lvlsel = new OptionList(this.eventQueue, 59, 19);
                    lvlsel.addAction(62, new Byte((byte)0));
                    lvlsel.addAction(71, new Byte((byte)1));
                    lvlsel.addAction(65, new Byte((byte)2));
                    lvlsel.addCommand(86, 2, 1, 5);
                    // The cast relies on OptionList.build() returning a List for an option list.
                    List list = (List)lvlsel.build();
                    int n = board.getLevel();
                    // Stored level 1 or 2 selects the matching entry; any other value, such as -1,
                    // selects entry 0.
                    int n2 = n == 1 ? 1 : (n == 2 ? 2 : 0);
                    list.setSelectedIndex(n2, true);
                    this.screens.show(list, "Computer level selector");
                    break;
                }
                case 18: {
                    Object[] detail;
                    // The Byte index from the code-12 list is applied to fresh
                    // readAll()/listKeys() results, so both must keep the order they had when the
                    // list was built.
                    byte[] kinds = board.readAll();
                    String[] names = board.listKeys();
                    int index = (Byte)evData;
                    byte kind = kinds[index];
                    String name = names[index];
                    Object[] record = board.getRecord(kind, name);
                    byte[] saved = (byte[])record[0];
                    // Only kind-1 records carry a detail array; its entries 1 to 5 restore the
                    // session's contact strings and two integers before the game is loaded.
                    if (kind == 1) {
                        detail = (Object[])record[1];
                        String email = detail[1] == null ? null : (String)detail[1];
                        String phone = detail[2] == null ? null : (String)detail[2];
                        String raw = detail[3] == null ? null : (String)detail[3];
                        this.session.setFields(email, phone, raw, (Integer)detail[4], (Integer)detail[5]);
                    }
                    // The canvas is created before loadGame because loadGame takes it; the engine
                    // is attached only after the canvas is on screen.
                    this.canvas = new GameCanvas2(this.game, this.eventQueue, Display.getDisplay(this), this.screens, true);
                    this.game.loadGame(saved, this.eventQueue, this.canvas);
                    this.actionQueue = new ActionQueue(this.eventQueue, 375);
                    this.screens.clear();
                    this.screens.show(this.canvas, "Game canvas");
                    this.game.attach(this.canvas);
                    // Only states 4 and 8 can be resumed: 4 restarts play at once, 8 goes through
                    // code 75 (undo, then start). Any other state throws, which ends the worker
                    // loop.
                    switch (this.game.getState()) {
                        case 4: {
                            this.game.start();
                            break;
                        }
                        case 8: {
                            this.eventQueue.post(75, true);
                            break;
                        }
                        default: {
                            throw new GameException("Do not know how to restart game!");
                        }
                    }
                    break;
                }
                case 19: {
                    int lvl = -1;
                    byte level = (Byte)evData;
                    // Levels 0, 1 and 2 pick alert texts 76, 81 and 78; any other byte keeps -1.
                    switch (level) {
                        case 0: {
                            lvl = 76;
                            break;
                        }
                        case 1: {
                            lvl = 81;
                            break;
                        }
                        case 2: {
                            lvl = 78;
                        }
                    }
                    board.setLevel(level);
                    // After saving the level, a new game is started through code 43 with player
                    // bytes 2 and 3, and the confirmation alert is prepared before that event is
                    // queued.
                    Event changeLevel = new Event(43, new Object[]{new Byte((byte)2), new Byte((byte)3), null, null, null, null});
                    this.screens.prepareAlertById(84, lvl, AlertType.CONFIRMATION);
                    this.eventQueue.enqueue(changeLevel, true);
                    break;
                }
                case 20: {
                    // Cancel from the incoming-invitation dialog (code 55): closes it and clears
                    // the session through endTurn.
                    this.screens.dismissCurrent();
                    endTurn();
                    break;
                }
                case 21: {
                    // Accepting an invitation starts the session; the requester's text comes back
                    // as code 22.
                    this.session.begin();
                    TextRequester ename = new TextRequester(this.eventQueue, 48, Strings.get(7), 80, 0, 22);
                    ename.addCommand(86, 2, 1, 5);
                    this.screens.show(ename.build(), "Acceptance text requester");
                    break;
                }
                case 22: {
                    this.playerName = (String)evData;
                    // Prefilled with the store's current name; the result arrives as code 24.
                    TextRequester xrequester = new TextRequester(this.eventQueue, 53, board.getName(), 16, 0, 24);
                    xrequester.addCommand(86, 2, 1, 5);
                    this.screens.show(xrequester.build(), "Player name requester");
                    break;
                }
                case 23: {
                    String email = (String)evData;
                    // Empty input ends this flow with nothing shown; otherwise the text goes into
                    // the session and a phone requester follows, answering with code 34.
                    if (email.length() == 0) break;
                    this.session.setField(email);
                    TextRequester phone = new TextRequester(this.eventQueue, 52, "", 20, 3, 34);
                    phone.addCommand(86, 2, 1, 5);
                    this.screens.show(phone.build(), "Phone number requester");
                    break;
                }
                case 24: {
                    String phone2 = (String)evData;
                    String email2 = this.session.getOpponentName();
                    // An empty entry stops here. Otherwise any game not in state 2 is reset first,
                    // and code 43 starts the new one with player bytes 1 and 2 and the two
                    // strings.
                    if (phone2.length() == 0) break;
                    this.session.setField(phone2);
                    if (this.game.getState() != 2) {
                        resetGame();
                    }
                    Event invite = new Event(43, new Object[]{new Byte((byte)1), new Byte((byte)2), phone2, email2, null, null});
                    this.eventQueue.enqueue(invite, true);
                    break;
                }
                case 25: {
                    String phone2 = (String)evData;
                    // The same code 41 is passed for both outcomes of the request.
                    this.session.requestAcceptance(phone2, new Event(41), new Event(41));
                    break;
                }
                case 27: {
                    // Expects {text, name, first events, second events}; code 90 with the name is
                    // put in front of the first group, so that outcome first removes the stored
                    // record through showMessage.
                    Object[] result2 = (Object[])evData;
                    String phone2 = (String)result2[0];
                    String name = (String)result2[1];
                    Event[] accept3 = (Event[])result2[2];
                    Event[] decline = (Event[])result2[3];
                    // Contact details are read from the store under the record name, not from the
                    // current session.
                    String email3 = board.getString(name);
                    String raw2 = board.getRawString(name);
                    Event[] resultEvents = new Event[accept3.length + 1];
                    resultEvents[0] = new Event(90, name);
                    for (int x = 0; x < accept3.length; x++) {
                        resultEvents[x + 1] = accept3[x];
                    }
                    this.session.send(email3, raw2, phone2, resultEvents, decline);
                    break;
                }
                case 29: {
                    String text = (String)evData;
                    // Empty chat text is ignored; the same code 70 is passed for both outcomes,
                    // and its handler restores the screen and resumes playback.
                    if (text.length() < 1) break;
                    Event leave = new Event(70);
                    this.session.sendText(text, leave, leave);
                    break;
                }
                case 30: {
                    byte[] kinds = board.readAll();
                    String[] names = board.listKeys();
                    int index = (Byte)evData;
                    Object[] record = board.getRecord(kinds[index], names[index]);
                    byte[] saved = (byte[])record[0];
                    // Loaded without a canvas only to read its statistics; code 77 shows them with
                    // code 85 as the back action, and 85 resets the engine and returns to the
                    // menu.
                    this.game.loadGame(saved, this.eventQueue, null);
                    this.eventQueue.post(77, new Integer(85), true);
                    break;
                }
                case 31: {
                    Object[] temp = (Object[])evData;
                    int titling = (Integer)temp[0];
                    int lines = (Integer)temp[1];
                    // The topic arrays built for code 11 always have three elements, so sets is
                    // simply the third element, null for topics without substitutions.
                    String[] sets = temp.length == 3 ? (String[])temp[2] : null;
                    ListScreen info = new ListScreen(this.eventQueue, titling);
                    info.setText(Strings.get(lines, sets));
                    info.addCommand(86, 2, 1, 5);
                    this.screens.show(info.build(), "Instruction topics");
                    break;
                }
                case 32: {
                    Event accept;
                    // Choice 1 leads to the phone requester (16), choice 3 to the level selector
                    // (17); anything else, including 2, starts a game through code 43 with player
                    // bytes 2 and 2.
                    switch (((Integer)evData).intValue()) {
                        case 1: {
                            accept = new Event(16);
                            break;
                        }
                        case 3: {
                            accept = new Event(17);
                            break;
                        }
                        default: {
                            accept = new Event(43, new Object[]{new Byte((byte)2), new Byte((byte)2), null, null, null, null});
                        }
                    }
                    this.eventQueue.enqueue(accept, true);
                    break;
                }
                case 33: {
                    this.playerName = (String)evData;
                    TextRequester xrequester = new TextRequester(this.eventQueue, 53, board.getName(), 16, 0, 23);
                    xrequester.addCommand(86, 2, 1, 5);
                    this.screens.show(xrequester.build(), "Player name requester");
                    break;
                }
                case 34: {
                    String n2 = (String)evData;
                    // Only digits and '+' are accepted: "+4412" is sent, "12-34" returns without
                    // sending anything. The invitation uses code 4 for both outcomes, which
                    // rebuilds the menu.
                    if (n2.length() == 0) break;
                    for (int x = 0; x < n2.length(); ++x) {
                        char ch = n2.charAt(x);
                        if (Character.isDigit(ch) || ch == '+') continue;
                        return;
                    }
                    Event xinvite = new Event(4);
                    this.session.sendInviteWith(n2, this.playerName, xinvite, xinvite);
                    break;
                }
                case 35: {
                    // Resigns the current game, clears the session, then opens the chat requester
                    // through code 40.
                    handleResign();
                    endTurn();
                    this.eventQueue.post(40, true);
                    break;
                }
                case 37: {
                    // Ignored while input is locked or while the splash, statistics or chat screen
                    // is current. When the store reports itself available, a pending invitation
                    // event is dispatched; otherwise a move request is posted if canAutoPlay
                    // agrees. Either path locks input until a later event unlocks it.
                    if (isInputLocked() || !isInteractiveScreen()) break;
                    if (canRoll()) {
                        dispatchInviteEvent();
                        break;
                    }
                    if (!canAutoPlay()) break;
                    requestMove();
                    break;
                }
                case 38: {
                    // The declination text comes back as code 25.
                    TextRequester decline = new TextRequester(this.eventQueue, 50, Strings.get(6), 80, 0, 25);
                    decline.addCommand(86, 2, 1, 5);
                    this.screens.show(decline.build(), "Declination text requester");
                    break;
                }
                case 39: {
                    Object[] data = (Object[])evData;
                    // The first command both closes this dialog (5) and resends through code 76
                    // with the same data, which 76 reads as {invite, message, events, events}; the
                    // second command fires the events in data[3].
                    Event[] back = new Event[]{new Event(5), new Event(76, evData)};
                    ConfirmRequester resend = new ConfirmRequester(this.eventQueue, -1, 36, null);
                    resend.addCommand(10, 4, 2, back);
                    resend.addCommand(9, 3, 2, (Event[])data[3]);
                    this.screens.show(resend.build(), "Send again requester");
                    break;
                }
                case 40: {
                    // Move playback is held while the chat requester is up; its back command (70)
                    // closes the requester and resumes playback.
                    if (this.actionQueue != null) {
                        this.actionQueue.pause();
                    }
                    TextRequester accept = new TextRequester(this.eventQueue, 54, "", 80, 0, 29);
                    accept.addCommand(86, 2, 1, 70);
                    this.screens.show(accept.build(), "Chat text requester");
                    break;
                }
                case 41: {
                    // On the game canvas, code 5 is queued twice so two screens are closed;
                    // elsewhere the menu is rebuilt. Either way the session is cleared and input
                    // unlocked.
                    if ("Game canvas".equals(this.screens.getTitle())) {
                        Event retry2 = new Event(5);
                        this.eventQueue.enqueue(retry2, false);
                        this.eventQueue.enqueue(retry2, false);
                    } else {
                        returnToMenu();
                    }
                    endTurn();
                    break;
                }
                case 42: {
                    // The record is read before the engine is reset, so the reloaded game comes
                    // from the store.
                    Object[] record = board.getRecord((byte)1, this.session.getName());
                    this.screens.prepareAlert(Strings.get(85), AlertType.CONFIRMATION);
                    this.screens.pop();
                    this.game.reset();
                    this.canvas.dispose();
                    this.canvas = new GameCanvas2(this.game, this.eventQueue, Display.getDisplay(this), this.screens, true);
                    this.screens.show(this.canvas, "Game canvas");
                    this.game.loadGame((byte[])record[0], this.eventQueue, this.canvas);
                    this.game.attach(this.canvas);
                    // Same resume rule as for code 18: only states 4 and 8 can continue, anything
                    // else ends the worker.
                    switch (this.game.getState()) {
                        case 4: {
                            this.game.start();
                            break;
                        }
                        case 8: {
                            this.eventQueue.post(75, true);
                            break;
                        }
                        default: {
                            throw new GameException("Do not know how to restart game!");
                        }
                    }
                    break;
                }
                case 43: {
                    // Data is six slots; slot 3 is a name, slot 4 a move list and slot 5 up to two
                    // preset moves.
                    Object[] data = (Object[])evData;
                    byte pending = (Byte)data[0];
                    byte decline_status = (Byte)data[1];
                    // key is 1 when either player byte is 1, otherwise the second byte: bytes 2
                    // and 3 give 3, bytes 1 and 2 give 1.
                    byte key = (pending == 1) || (decline_status == 1) ? (byte) 1 : (byte) decline_status;
                    String phone = data[3] == null ? null : (String)data[3];
                    // When a matching record exists, the user confirms first (code 83), with 82 to
                    // go on, which resends this same data, and 81 to back out.
                    if (hasPendingFor(key, phone)) {
                        Event resend = new Event(82, new Object[]{new Byte(key), phone, evData});
                        Event back = new Event(81, new Byte(key));
                        this.eventQueue.post(83, new Object[]{phone, new Byte(key), resend, back}, true);
                        break;
                    }
                    if (((pending == 1) || (decline_status == 1)) && data[5] != null) {
                        byte[] moves = (byte[])data[5];
                        // Preset moves come in pairs; -1 in the first slot means none, -1 in the
                        // third means only the first pair applies.
                        if (moves[0] != -1) {
                            this.game.setMove(moves[0], moves[1]);
                            if (moves[2] != -1) {
                                this.game.setMove(moves[2], moves[3]);
                            }
                        }
                    }
                    this.canvas = new GameCanvas2(this.game, this.eventQueue, Display.getDisplay(this), this.screens, false);
                    this.actionQueue = new ActionQueue(this.eventQueue, 375);
                    this.screens.clear();
                    this.screens.show(this.canvas, "Game canvas");
                    this.game.attach(this.canvas);
                    this.game.setPlayers(pending, decline_status);
                    // Consumed later by the code-44 handler.
                    this.pendingMoves = (String)data[4];
                    break;
                }
                case 44: {
                    // The record kind is the current player in mode 2 and the mode itself
                    // otherwise; mode 1 serializes with false, other modes with true.
                    byte kind = this.game.getMode() == 2 ? this.game.getCurrentPlayer() : (byte)this.game.getMode();
                    String name = this.session.getPlayerName();
                    String raw = this.session.getName();
                    String phone3 = this.session.getPhoneNumber();
                    int score = this.session.getScore();
                    int level = this.session.getLevel();
                    byte[] saved = this.game.getMode() == 1 ? this.game.serialize(false) : this.game.serialize(true);
                    // Saving is skipped while a move list is pending, since the position is not
                    // yet current; the session is also cleared when the lead player or the variant
                    // is 1.
                    if (this.pendingMoves == null || this.pendingMoves.length() == 0) {
                        board.putRecord(kind, name, raw, phone3, score, level, saved);
                        if (this.game.getLeadPlayer() == 1 || this.game.getVariant() == 1) {
                            endTurn();
                        }
                    }
                    this.game.start();
                    // In mode 1 with a saved game, either this side's last move is sent (when the
                    // player equals the opponent) or the pending move list is replayed; the list
                    // is cleared on that second path only.
                    if (this.game.hasSavedGame() && this.game.getMode() == 1) {
                        if (this.game.getPlayer() == this.game.getOpponent()) {
                            byte[] mv = this.game.getLastMove();
                            Event arrive = new Event(0);
                            Event depart = new Event(98, raw);
                            this.session.sendGame(this.playerName, new byte[0], mv[0], mv[1], (byte)-1, (byte)-1, arrive, depart);
                        } else {
                            if (this.pendingMoves != null && this.pendingMoves.length() > 0) {
                                applyMoveList(this.pendingMoves);
                            }
                            this.pendingMoves = null;
                        }
                    }
                    break;
                }
                case 48: {
                    int state = this.game.getState();
                    // Double responses are accepted only in states 5 and 6; in other states the
                    // event is ignored.
                    if (state != 5 && state != 6) break;
                    this.game.acceptDouble();
                    break;
                }
                case 49: {
                    int state = this.game.getState();
                    if (state != 5 && state != 6) break;
                    this.game.rejectDouble();
                    break;
                }
                case 50: {
                    // Passes the Byte to the engine; sendMovePair queues this code for the source
                    // and target points.
                    byte paramByte = (Byte)evData;
                    this.game.setTurn(paramByte);
                    break;
                }
                case 52: {
                    // With a saved game and either the lead player 1 with a double or variant 1
                    // with a redouble, the state is sent with 99 and 42 as outcome events;
                    // otherwise 99 is posted directly and removes the stored record.
                    if (this.game.hasSavedGame()) {
                        if (this.game.getLeadPlayer() == 1 && this.game.isDoubled() || this.game.getVariant() == 1 && this.game.isRedoubled()) {
                            this.session.sendRecord(this.game.getSavedState(), (byte)-1, (byte)-1, (byte)-1, (byte)-1, new Event(99), new Event(42));
                        } else {
                            this.eventQueue.post(99, false);
                        }
                    } else {
                        this.eventQueue.post(99, false);
                    }
                    break;
                }
                case 54: {
                    if (this.canvas == null) break;
                    this.canvas.redraw();
                    break;
                }
                case 55: {
                    InviteInfo info = (InviteInfo)evData;
                    // Incoming invitation: the commands post 21 (accept), 20 (cancel) and 38
                    // (decline with text).
                    ConfirmRequester incoming = new ConfirmRequester(this.eventQueue, 21, 33, new String[]{info.getSender(), info.getRecipient()});
                    incoming.addCommand(11, 4, 1, 21);
                    incoming.addCommand(86, 2, 2, 20);
                    incoming.addCommand(8, 3, 3, 38);
                    alertPlayer();
                    this.screens.show(incoming.build(), "Invitation requester");
                    break;
                }
                case 56: {
                    InviteInfo info = (InviteInfo)evData;
                    // First command closes through 41 and then opens chat (40); the second only
                    // closes.
                    ConfirmRequester message = new ConfirmRequester(this.eventQueue, 23, 33, new String[]{info.getAlias(), info.getRecipient()});
                    message.addCommand(13, 4, 1, new Event[]{new Event(41), new Event(40)});
                    message.addCommand(86, 2, 2, 41);
                    alertPlayer();
                    this.screens.show(message.build(), "Declination message");
                    break;
                }
                case 57: {
                    InviteInfo info = (InviteInfo)evData;
                    alertPlayer();
                    String text = info.getSender();
                    // Falls back to the alias when the sender is null or empty.
                    if (text == null || text.length() == 0) {
                        text = info.getAlias();
                    }
                    ConfirmRequester message = new ConfirmRequester(this.eventQueue, 22, 33, new String[]{text, info.getRecipient()});
                    message.addCommand(13, 4, 1, new Event[]{new Event(71), new Event(40)});
                    message.addCommand(86, 2, 1, 71);
                    this.screens.show(message.build(), "Chat message");
                    break;
                }
                case 58: {
                    InviteInfo info = (InviteInfo)evData;
                    ConfirmRequester inviteBack = new ConfirmRequester(this.eventQueue, 23, 30, new String[]{info.getSender(), info.getRecipient()});
                    // Whether a game canvas is current when the dialog opens; code 88 then resets
                    // that game before starting the new one.
                    boolean running = "Game canvas".equals(this.screens.getTitle());
                    Event acceptEv = new Event(88, new Object[]{info, new Boolean(running)});
                    inviteBack.addCommand(12, 4, 1, acceptEv);
                    inviteBack.addCommand(87, 3, 1, 89);
                    alertPlayer();
                    this.screens.show(inviteBack.build(), "Invitation accepted");
                    break;
                }
                case 59: {
                    // A double can be offered only in state 5.
                    if (this.game.getState() != 5) break;
                    this.game.offerDouble();
                    break;
                }
                case 60: {
                    // Acts only in state 6. After finishing the turn: state 4 restarts play, 7
                    // posts 52, and 10 either posts 61 (status 4) or submits 69 through the
                    // canvas; other states need no follow-up.
                    if (this.game.getState() != 6) break;
                    this.game.finishTurn();
                    switch (this.game.getState()) {
                        case 4: {
                            this.game.start();
                            break;
                        }
                        case 7: {
                            this.eventQueue.post(52, true);
                            break;
                        }
                        case 10: {
                            if (this.game.getStatus() == 4) {
                                this.eventQueue.post(61, true);
                                break;
                            }
                            Event end = new Event(69);
                            this.canvas.submit(end);
                        }
                    }
                    break;
                }
                case 61: {
                    Event depart = new Event(95);
                    Event loss = new Event(42);
                    // Only when the current player is 1 is anything sent, using 95 and 42 as
                    // outcome events; otherwise 95 is queued at once.
                    if (this.game.getCurrentPlayer() == 1) {
                        byte[] mv = this.game.getLastMove();
                        byte[] dice = this.game.getDice(true);
                        if (this.game.isFinalGame() && this.game.getPlayer() == this.game.getOpponentPlayer()) {
                            this.session.sendGame(this.playerName, this.game.getSavedState(), mv[0], mv[1], dice[0], dice[1], depart, loss);
                        } else {
                            this.session.sendRecord(this.game.getSavedState(), dice[0], dice[1], (byte)-1, (byte)-1, depart, loss);
                        }
                    } else {
                        this.eventQueue.enqueue(depart, false);
                    }
                    break;
                }
                case 62: {
                    InviteInfo invite = (InviteInfo)evData;
                    // The invite id is registered with the session before code 67 is routed
                    // through the canvas to apply it.
                    this.session.createInvite(invite.getId());
                    this.session.setOpponent(invite.getSender());
                    alertPlayer();
                    Event accept4 = new Event(67, invite);
                    this.canvas.post(accept4);
                    break;
                }
                case 63: {
                    // Rows are {Boolean legal, from, to}; only legal rows become move sequences,
                    // and code 73 is queued after all of them.
                    Object[][] table = (Object[][])evData;
                    for (int x = 0; x < table.length; ++x) {
                        Object[] sets = table[x];
                        boolean legal = (Boolean)sets[0];
                        if (!legal) continue;
                        byte g = (Byte)sets[1];
                        byte h = (Byte)sets[2];
                        sendMovePair(g, h);
                    }
                    Event restart = new Event(73);
                    this.eventQueue.enqueue(restart, false);
                    break;
                }
                case 64: {
                    int state = this.game.getState();
                    // Only in mode 2 and state 5 or 6; the cast relies on the player object being
                    // a ComputerPlayer in that mode.
                    if (this.game.getMode() != 2 || state == 7 || state != 5 && state != 6) break;
                    ComputerPlayer computer = (ComputerPlayer)this.game.getPlayer();
                    computer.adjust(((int[])evData)[0], ((int[])evData)[1]);
                    break;
                }
                case 65: {
                    // Queued by sendMovePair as a pause; the sleep blocks the worker itself, so no
                    // other event is handled meanwhile. An interrupt ends the handler early.
                    int delay = (Integer)evData;
                    try {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException xe) {
                        return;
                    }
                    break;
                }
                case 66: {
                    this.eventQueue.post(44, true);
                    break;
                }
                case 67: {
                    InviteInfo invite = (InviteInfo)evData;
                    // Up to two preset moves, -1 meaning none as in code 43. A payload longer than
                    // two characters is replayed as a move list; otherwise the turn ends through
                    // 69 on the canvas.
                    if (invite.getPointA() != -1) {
                        this.game.setMove(invite.getPointA(), invite.getValueA());
                        if (invite.getPointB() != -1) {
                            this.game.setMove(invite.getPointB(), invite.getValueB());
                        }
                    }
                    String test2 = invite.getPayload();
                    if (test2.length() > 2) {
                        applyMoveList(test2);
                        break;
                    }
                    Event end = new Event(69);
                    this.canvas.submit(end);
                    break;
                }
                case 68: {
                    resetGame();
                    break;
                }
                case 69: {
                    this.eventQueue.post(61, false);
                    break;
                }
                case 70: {
                    // With state 2 the menu is rebuilt; otherwise only the chat screen closes.
                    // Paused move playback then resumes.
                    if (this.game.getState() == 2) {
                        returnToMenu();
                    } else {
                        this.screens.dismissCurrent();
                    }
                    if (this.actionQueue == null) break;
                    this.actionQueue.process();
                    break;
                }
                case 71: {
                    if (this.game.getState() != 2) {
                        System.out.println("CHAT: DISMISSING FROM GAME");
                        this.screens.dismissCurrent();
                        if (this.actionQueue != null) {
                            this.actionQueue.process();
                        }
                    } else {
                        returnToMenu();
                    }
                    endTurn();
                    break;
                }
                case 74: {
                    // The engine is replaced before the menu is shown, and input is unlocked last.
                    resetGame();
                    returnToMenu();
                    setInputLocked(false);
                    break;
                }
                case 75: {
                    // Undo, then restart; when that reaches state 10 outside mode 1, the turn end
                    // is submitted through the canvas.
                    this.game.undo();
                    this.game.start();
                    if (this.game.getState() == 10 && this.game.getMode() != 1) {
                        Event end = new Event(69);
                        this.canvas.submit(end);
                    }
                    setInputLocked(false);
                    break;
                }
                case 76: {
                    Object[] data = (Object[])evData;
                    InviteInfo invite = (InviteInfo)data[0];
                    String msg = (String)data[1];
                    Event[] forward = (Event[])data[2];
                    Event[] back = (Event[])data[3];
                    this.session.sendAcceptance(invite, msg, forward, back);
                    break;
                }
                // evData is the event code for the back command, such as 85 from code 30 or 78
                // from code 79; move playback is paused meanwhile.
                case 77: {
                    if (this.actionQueue != null) {
                        this.actionQueue.pause();
                    }
                    ListScreen info = new ListScreen(this.eventQueue, 24);
                    info.setText(buildStatistics());
                    info.addCommand(86, 2, 1, (Integer)evData);
                    this.screens.show(info.build(), "Statistics screen");
                    break;
                }
                case 78: {
                    // Back from statistics: playback resumes and the canvas is reactivated; if the
                    // game is in state 7 it is dropped and the menu shown.
                    this.screens.dismissCurrent();
                    if (this.actionQueue != null) {
                        this.actionQueue.process();
                    }
                    this.canvas.setActive(true);
                    if (this.game.getState() == 7) {
                        resetGame();
                        returnToMenu();
                    }
                    break;
                }
                case 79: {
                    // Shows statistics with 78 as the back action; input is unlocked here only
                    // when there is a saved game.
                    this.eventQueue.post(77, new Integer(78), true);
                    if (!this.game.hasSavedGame()) break;
                    setInputLocked(false);
                    break;
                }
                case 80: {
                    byte[] kinds = board.readAll();
                    String[] names = board.listKeys();
                    int x = (Byte)evData;
                    byte message = kinds[x];
                    String other = names[x];
                    // Kinds 3 and 2 are stored without a usable name, so a display string replaces
                    // it; that string is also the name used by isGameFinished and removeRecord.
                    // Kind 1 keeps the stored name.
                    switch (message) {
                        case 3: {
                            other = Strings.get(77);
                            break;
                        }
                        case 2: {
                            other = Strings.get(82);
                        }
                    }
                    Event resend = new Event(4);
                    Event exit = new Event(91, other);
                    // Both outcomes rebuild the menu through code 4; the second also shows an
                    // alert with the name through code 91.
                    sendOrConfirm(message, other, new Event[]{resend}, new Event[]{exit, new Event(4)}, isGameFinished(message, other));
                    break;
                }
                case 81: {
                    this.screens.prepareAlert(Strings.get(83), AlertType.INFO);
                    // Backing out of replacing a kind-1 game also clears the session before the
                    // menu is rebuilt.
                    if (((Byte)evData).byteValue() == 1) {
                        endTurn();
                    }
                    returnToMenu();
                    break;
                }
                case 82: {
                    Object[] data = (Object[])evData;
                    String after = (String)data[1];
                    byte counter = (Byte)data[0];
                    switch (counter) {
                        case 3: {
                            after = Strings.get(77);
                            break;
                        }
                        case 2: {
                            after = Strings.get(82);
                        }
                    }
                    // Proceeding resends the original code-43 data; sendOrConfirm first removes
                    // the old record (directly, or through code 90 after sending), so the resent
                    // event no longer finds a match.
                    Event forward = new Event(43, data[2]);
                    Event back = new Event(0);
                    sendOrConfirm(counter, after, new Event[]{forward}, new Event[]{back}, isGameFinished(counter, after));
                    break;
                }
                case 83: {
                    Object[] data = (Object[])evData;
                    String what = (String)data[0];
                    byte count = (Byte)data[1];
                    Event forward = (Event)data[2];
                    Event back = (Event)data[3];
                    // Kinds 3 and 2 again get a display text in place of the name, here for the
                    // dialog body.
                    switch (count) {
                        case 3: {
                            what = Strings.get(27);
                            break;
                        }
                        case 2: {
                            what = Strings.get(31);
                        }
                    }
                    ConfirmRequester fullpending = new ConfirmRequester(this.eventQueue, -1, 26, new String[]{what});
                    fullpending.addCommand(10, 4, 2, forward);
                    fullpending.addCommand(9, 3, 2, back);
                    this.screens.show(fullpending.build(), "Close current game requester!");
                    break;
                }
                case 84: {
                    GameException error;
                    // Error report from another component, either a GameException or {cause,
                    // location}; throwing it ends the worker loop in run().
                    if (evData instanceof GameException) {
                        error = (GameException)evData;
                    } else {
                        Object[] data = (Object[])evData;
                        Exception cause = (Exception)data[0];
                        String where = (String)data[1];
                        error = new GameException(cause, where);
                    }
                    throw error;
                }
                case 85: {
                    resetGame();
                    returnToMenu();
                    break;
                }
                case 86: {
                    InviteInfo invite = (InviteInfo)evData;
                    // The invite is always stored; the player is alerted only away from the game
                    // canvas, and an open continue-game list is rebuilt so its icons reflect the
                    // new invite.
                    this.session.storeInvite(invite);
                    if (!"Game canvas".equals(this.screens.getTitle())) {
                        alertPlayer();
                        if ("Continue game selector".equals(this.screens.getTitle())) {
                            this.screens.pop();
                            this.eventQueue.post(12, false);
                            break;
                        }
                    }
                    break;
                }
                case 87: {
                    String text = (String)evData;
                    alertPlayer();
                    Alert alert = new Alert("", Strings.get(66, new String[]{text}), null, AlertType.WARNING);
                    // Not shown if an alert is already current, so repeated notices do not stack;
                    // dismissing it posts 96, which unlocks input.
                    if (!(this.screens.getDisplay().getCurrent() instanceof Alert)) {
                        AlertCommandHandler handler = new AlertCommandHandler(this.eventQueue, new Event(96));
                        this.screens.show(alert, handler, "Illegal message screen");
                    }
                    break;
                }
                case 88: {
                    Object[] obj = (Object[])evData;
                    InviteInfo invite = (InviteInfo)obj[0];
                    // Preset moves are copied from the invite into the four-slot layout that code
                    // 43 expects.
                    byte[] pendmove = new byte[]{invite.getPointA(), invite.getValueA(), invite.getPointB(), invite.getValueB()};
                    boolean interrupted = (Boolean)obj[1];
                    // A game that was running when the dialog opened is abandoned before the new
                    // one starts.
                    if (interrupted) {
                        resetGame();
                        returnToMenu();
                    }
                    this.session.setField(invite.getPlayerName());
                    this.session.begin();
                    this.eventQueue.enqueue(new Event(43, new Object[]{new Byte((byte)2), new Byte((byte)1), this.session.getPlayerName(), invite.getSender(), invite.getPayload(), pendmove}), true);
                    break;
                }
                case 89: {
                    this.screens.dismissCurrent();
                    endTurn();
                    break;
                }
                case 90: {
                    showMessage((byte)1, (String)evData);
                    break;
                }
                case 91: {
                    String message = (String)evData;
                    this.screens.prepareAlertWithText(80, message, AlertType.INFO);
                    break;
                }
                case 92: {
                    InviteInfo info = (InviteInfo)evData;
                    boolean active = false;
                    String[] names = board.listKeys();
                    String sender = info.getSender();
                    if (names != null) {
                        for (int x = 0; x < names.length; x++) {
                            // The sender counts only if it equals one of the stored record names;
                            // a null sender never matches.
                            if (sender == null || !sender.equals(names[x])) continue;
                            active = true;
                            break;
                        }
                    }
                    // For a known sender a closing dialog offers 35 (resign and chat) or 93
                    // (resign); otherwise the session is cleared and an unknown-sender warning
                    // follows through 87.
                    if (active) {
                        ConfirmRequester message2 = new ConfirmRequester(this.eventQueue, 16, info.getRecipient());
                        message2.addCommand(13, 4, 1, 35);
                        message2.addCommand(86, 2, 2, 93);
                        alertPlayer();
                        this.screens.show(message2.build(), "Closing message requester");
                        break;
                    }
                    this.session.clear();
                    Event cancel = new Event(87, sender == null ? "" : sender);
                    this.eventQueue.enqueue(cancel, false);
                    break;
                }
                case 93: {
                    handleResign();
                    endTurn();
                    break;
                }
                case 94: {
                    // Declines through the session, then opens the chat requester.
                    this.session.decline();
                    this.eventQueue.post(40, false);
                    break;
                }
                case 95: {
                    // After a move has been sent: pending state is cleared, undo-and-start is
                    // queued as 75, and the game is saved.
                    this.game.clearPending();
                    this.eventQueue.post(75, true);
                    if (!this.game.hasSavedGame()) {
                        // Without a saved game the record is stored with null name fields; the
                        // kind is the mode in phase 2 and the current player otherwise.
                        byte kind = this.game.getPhase() == 2 ? (byte)this.game.getMode() : this.game.getCurrentPlayer();
                        board.putRecord(kind, null, null, null, -1, -1, this.game.serialize(true));
                        break;
                    }
                    String name = this.session.getName();
                    byte move = this.game.getMode() == 2 ? this.game.getCurrentPlayer() : (byte)this.game.getMode();
                    board.putRecord(move, this.session.getPlayerName(), name, this.session.getPhoneNumber(), this.session.getScore(), this.session.getLevel(), this.game.serialize(false));
                    if (this.game.isFinalGame()) {
                        // A final game in mode 2 where the player is the opponent only clears the
                        // session; every other path stores the name with the session.
                        if (this.game.getMode() == 2 && this.game.getPlayer() == this.game.getOpponent()) {
                            endTurn();
                            break;
                        }
                        this.session.storeName(name);
                        break;
                    }
                    this.session.storeName(name);
                    break;
                }
                case 96: {
                    this.screens.dismissCurrent();
                    setInputLocked(false);
                    break;
                }
                case 97: {
                    Object[] data = (Object[])evData;
                    showMessage(((Byte)data[0]).byteValue(), (String)data[1]);
                    break;
                }
                case 98: {
                    showMessage((byte)1, (String)evData);
                    this.eventQueue.post(74, false);
                    break;
                }
                case 99: {
                    // With a saved game the kind-1 record for the session name is removed;
                    // otherwise the record whose kind equals the variant.
                    if (this.game.hasSavedGame()) {
                        board.removeRecord((byte)1, this.session.getName());
                        break;
                    }
                    board.removeRecord(this.game.getVariant(), null);
                    break;
                }
                case 100: {
                    board.flush();
                    returnToMenu();
                    break;
                }
                case 101: {
                    // Prints the record count of the "BGData" record store to standard output.
                    System.out.println("RMS content:");
                    try {
                        RecordStore card = RecordStore.openRecordStore("BGData", true);
                        System.out.println(new StringBuffer().append("Number of records: ").append(card.getNumRecords()).toString());
                        card.closeRecordStore();
                    }
                    catch (RecordStoreException rsex) {
                        System.out.println("Error reading RMS!");
                        return;
                    }
                }
            }
        }
        catch (GameException gex) {
            // Rethrown unchanged so the message is not wrapped twice.
            throw gex;
        }
        catch (Exception ex) {
            // The event name is added so the alert in run() shows which event failed.
            throw new GameException(ex, new StringBuffer().append("Error handling event ").append(Event.nameOf(type)).toString());
        }
    }

    protected EventQueue getEventQueue() {
        return this.eventQueue;
    }

    /**
     * Reports the store's availability; the key handler uses it to choose between dispatching an
     * invitation and requesting a move.
     */
    private boolean canRoll() {
        return board.isAvailable();
    }

    /**
     * True only outside state 2 when all three tests pass: the canvas is current in state 5 (or
     * the state is 10), variant or lead player is 1, and a kind-1 record exists for the session
     * name. Each test runs only if the previous one passed.
     */
    private boolean canAutoPlay()
    throws GameException {
        byte status = 0;
        byte timer = 0;
        boolean interrupted = false;
        if (this.game.getState() == 2) {
            return false;
        }
        status = (byte)("Game canvas".equals(this.screens.getTitle()) && this.game.getState() == 5 || this.game.getState() == 10 ? 1 : 0);
        if (status != 0) {
            timer = (byte)(this.game.getVariant() == 1 || this.game.getLeadPlayer() == 1 ? 1 : 0);
        }
        if (timer != 0) {
            interrupted = board.hasRecord((byte)1, this.session.getName());
        }
        return status != 0 && timer != 0 && interrupted;
    }

    /**
     * Splash, statistics and chat-input screens do not take key requests; every other title does.
     */
    private boolean isInteractiveScreen() {
        String title = this.screens.getTitle();
        if ("Splash screen".equals(title)) {
            return false;
        }
        if ("Statistics screen".equals(title)) {
            return false;
        }
        if ("Chat text requester".equals(title)) {
            return false;
        }
        return true;
    }

    private void requestMove()
    throws GameException {
        // Input is locked before the request is posted; code 62 then registers the invite and
        // plays it on the canvas.
        setInputLocked(true);
        InviteInfo invite = this.session.createInvite(this.session.getName());
        this.eventQueue.post(62, invite, true);
    }

    /**
     * Maps invite kinds 0, 1, 2, 3 and 5 to handler codes 55, 56, 57, 58 and 92; other kinds post
     * nothing, and input stays locked.
     */
    private void dispatchInviteEvent()
    throws GameException {
        setInputLocked(true);
        InviteInfo invite = this.session.getInvite();
        int type = invite.getKind();
        int message = -1;
        switch (type) {
            case 0: {
                message = 55;
                break;
            }
            case 1: {
                message = 56;
                break;
            }
            case 2: {
                message = 57;
                break;
            }
            case 3: {
                message = 58;
                break;
            }
            case 5: {
                message = 92;
            }
        }
        if (message != -1) {
            this.eventQueue.post(message, invite, true);
        }
    }

    /**
     * Removes the opponent's kind-1 record, then leaves state 2 for the menu, resets when the
     * opponent name equals the session name, and otherwise only closes the current screen.
     */
    private void handleResign()
    throws GameException, IOException {
        String name = this.session.getOpponentName();
        String self = this.session.getName();
        board.removeRecord((byte)1, name);
        if (this.game.getState() == 2) {
            returnToMenu();
        } else if (name.equals(self)) {
            resetGame();
            returnToMenu();
        } else {
            this.screens.dismissCurrent();
        }
    }

    private void returnToMenu()
    throws IOException {
        // The stack is cleared first so the menu is the only screen.
        this.screens.clear();
        showMainMenu();
    }

    private void showMainMenu()
    throws IOException {
        MainMenu menu = new MainMenu(this.eventQueue, 55);
        // The three saved-game entries are added only when isEmpty() returns true; the other three
        // entries are always present.
        if (board.isEmpty()) {
            menu.addCommand(88, 12);
            menu.addCommand(75, 13);
            menu.addCommand(63, 14);
        }
        menu.addCommand(72, 15);
        menu.addCommand(90, 11);
        menu.addCommand(89, 7, 1, 3);
        this.screens.show(menu.build(), "Main menu");
    }

    /**
     * Order matters: playback and the event queue are emptied before the engine is replaced, so no
     * stale event reaches the new game; the old canvas is disposed afterwards and the session
     * released last.
     */
    private void resetGame() {
        if (this.actionQueue != null) {
            this.actionQueue.clear();
            this.actionQueue = null;
        }
        this.eventQueue.clear();
        this.game = GameEngine.create();
        if (this.canvas != null) {
            this.canvas.dispose();
            this.canvas = null;
        }
        if (this.session != null) {
            this.session.release();
        }
    }

    /**
     * When active, asks for a closing text and passes {name, events, events} to the requester,
     * whose code-27 handler sends it; otherwise the record is removed at once and the first events
     * are queued.
     */
    private void sendOrConfirm(byte kind, String name, Event[] typed, Event[] set, boolean active)
    throws IOException {
        if (active) {
            Object[] result = new Object[]{name, typed, set};
            TextRequester complete = new TextRequester(this.eventQueue, 49, Strings.get(4), 80, 0, 27, result);
            complete.addCommand(86, 2, 1, 5);
            this.screens.show(complete.build(), "Closing text requester");
        } else {
            showMessage(kind, name);
            for (int x = 0; x < typed.length; x++) {
                this.eventQueue.enqueue(typed[x], true);
            }
        }
    }

    /**
     * Removes the record first, then prepares an alert (text 79) that names it.
     */
    private void showMessage(byte kind, String name)
    throws IOException {
        board.removeRecord(kind, name);
        this.screens.prepareAlertWithText(79, name, AlertType.INFO);
    }

    /**
     * For any kind except 1, a single record of that kind counts; kind 1 also needs the name to
     * match, so name must not be null whenever a kind-1 record exists.
     */
    private boolean hasPendingFor(byte kind, String name)
    throws IOException {
        boolean result = false;
        String[] names = board.listKeys();
        byte[] kinds = board.readAll();
        for (byte x = 0; x < kinds.length; x = (byte)(x + 1)) {
            if (kinds[x] != kind) continue;
            if (kind != 1) {
                result = true;
                break;
            }
            if (!name.equals(names[x])) continue;
            result = true;
            break;
        }
        return result;
    }

    private void endTurn()
    throws GameException {
        // Clearing the session and unlocking input together lets the key handler (37) accept the
        // next request.
        this.session.clear();
        setInputLocked(false);
    }

    private String[] getOptionNames()
    throws IOException {
        return getPlayerLabels(false);
    }

    /**
     * With spell set, kinds 2 and 3 get the texts used in the continue list; otherwise the shorter
     * ones. Any other kind leaves its slot null.
     */
    private String[] getPlayerLabels(boolean spell)
    throws IOException {
        String[] names = board.listKeys();
        byte[] types = board.readAll();
        String[] result = new String[names.length];
        for (int x = 0; x < types.length; ++x) {
            switch (types[x]) {
                case 2: {
                    result[x] = Strings.get(spell ? 73 : 15);
                    break;
                }
                case 1: {
                    result[x] = names[x];
                    break;
                }
                case 3: {
                    result[x] = Strings.get(spell ? 64 : 14);
                }
            }
        }
        return result;
    }

    private String buildStatistics()
    throws GameException {
        String msg;
        String dev;
        StringBuffer s = new StringBuffer();
        int[] stats = StatFormatter.unpack(this.game.getStats());
        // Array elements are evaluated left to right, so the first five use the player's
        // statistics and the reassignment inside the sixth switches stats to the opponent's for
        // the rest.
        String[] obs = new String[]{Integer.toString(stats[0]), StatFormatter.format(stats[1]), StatFormatter.format(stats[2]), StatFormatter.format(stats[3]), StatFormatter.format(stats[4]), Integer.toString((stats = StatFormatter.unpackOther(this.game.getOpponentStats()))[0]), StatFormatter.format(stats[1]), StatFormatter.format(stats[2]), Integer.toString(this.game.getGamesPlayed()), Integer.toString(this.game.getWinCount()), Integer.toString(this.game.getLossCount())};
        s.append(Strings.get(37, obs));
        // Variant 3 adds a line naming the computer level, which relies on the opponent being a
        // ComputerPlayer2; a level other than 0, 1 or 2 leaves dev null.
        if (this.game.getVariant() == 3) {
            dev = null;
            switch (((ComputerPlayer2)this.game.getOpponentPlayer()).getLevel()) {
                case 2: {
                    dev = Strings.get(28);
                    break;
                }
                case 0: {
                    dev = Strings.get(25);
                    break;
                }
                case 1: {
                    dev = Strings.get(29);
                }
            }
            msg = Strings.get(38, new String[]{dev});
            s.append("\n");
            s.append(msg);
        }
        return s.toString();
    }

    private void sendMovePair(byte from, byte to)
    throws GameException {
        // With status -1 a one-second pause (code 65) is queued first. Each move becomes four
        // events: select the source (50), double step (59), select the target (50) and finish
        // (60).
        if (this.game.getStatus() == -1) {
            this.actionQueue.push(new Event(65, new Integer(1000)));
        }
        this.actionQueue.push(new Event(50, new Byte(from)));
        this.actionQueue.push(new Event(59));
        this.actionQueue.push(new Event(50, new Byte(to)));
        this.actionQueue.push(new Event(60));
    }

    /**
     * Splits on commas and replays consecutive numbers as from/to pairs, so "3,5,10,12" queues
     * (3,5) then (10,12). An odd count throws when the missing partner is read, and a non-number
     * throws NumberFormatException; handleEvent wraps both.
     */
    private void applyMoveList(String list)
    throws GameException {
        this.game.clearMoves();
        Vector elements = new Vector();
        int start = 0;
        int end = 0;
        while (start < list.length() && (end = list.indexOf(44, start)) != -1) {
            elements.addElement(list.substring(start, end));
            start = end + 1;
        }
        if (start < list.length()) {
            elements.addElement(list.substring(start, list.length()));
        }
        for (int x = 0; x < elements.size(); ++x) {
            byte g = Byte.parseByte((String)elements.elementAt(x));
            x++;
            byte h = Byte.parseByte((String)elements.elementAt(x));
            this.sendMovePair(g, h);
        }
    }

    /**
     * Flashes the backlight for 5000 ms and vibrates for 1000 ms to signal an incoming message.
     */
    private void alertPlayer() {
        Display disp = Display.getDisplay(this);
        disp.flashBacklight(5000);
        disp.vibrate(1000);
    }

    /**
     * Sends a text message holding the app name, version, platform, exception class and the
     * calling location; after a successful send, code 3 is posted to shut the game down. I/O
     * failures are swallowed and the connection is closed in every case.
     */
    private void sendBugReport(Throwable t, String from) {
        MessageConnection conn = null;
        String platform;
        try {
            platform = System.getProperty("microedition.platform");
        }
        catch (Exception e) {
            platform = "Unknown";
        }
        try {
            conn = (MessageConnection)Connector.open("sms://+15550100199");
            TextMessage msg = (TextMessage)conn.newMessage("text");
            StringBuffer payload = new StringBuffer();
            payload.append("BUGREPORT - ");
            payload.append(getAppProperty("MIDlet-Name"));
            payload.append(" v");
            payload.append(getAppProperty("MIDlet-Version"));
            payload.append(" (");
            payload.append(platform);
            payload.append("):\n");
            if (t != null) {
                payload.append('(');
                payload.append(t.getClass().getName());
                payload.append(")\n");
            }
            payload.append(from);
            msg.setPayloadText(payload.toString());
            conn.send(msg);
            if (this.eventQueue != null) {
                this.eventQueue.post(3, false);
            }
        }
        catch (IOException ignore) {
            // empty catch block
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (IOException ignore) {
                    // empty catch block
                }
            }
        }
    }

    private void setInputLocked(boolean locked) {
        this.inputLocked = locked;
    }

    private boolean isInputLocked() {
        return this.inputLocked;
    }
}
