package com.nokia.mid.appl.bckg;

import static testkit.Reach.call;
import static testkit.Reach.get;
import static testkit.Reach.set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

import testkit.Phone;

/** The backgammon phone of a test: its start, its menus and what its board holds. */
class Bckg {

    /** Board slots: 24 and 25 the bars of white (0) and black (1), 26 and 27 what they bore off. */
    static final int WHITE = 0, BLACK = 1, WHITE_OFF = 26, BLACK_OFF = 27;

    final Phone phone;

    Bckg() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.bckg.Main", 128, 128);
    }

    /** The main menu; a key cuts the splash short. */
    List mainMenu() {
        if (is(phone.current(), "SplashScreen")) {
            phone.press('1');
        }
        return (List) phone.waitFor(d -> d instanceof List && "Backgammon".equals(phone.title()));
    }

    /** Chooses the entries in turn, each on the screen the one before opened. */
    void choose(String... entries) {
        for (String e : entries) {
            phone.waitFor(d -> d instanceof List && Phone.texts(d).contains(e));
            phone.select(e);
        }
    }

    /** Runs the current screen's command of that type (this application's Back and OK have no label). */
    void command(int type) {
        Displayable d = phone.current();
        for (Command c : Phone.commands(d)) {
            if (c.getCommandType() == type) {
                phone.run(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + Phone.describe(d));
    }

    Object game() {
        return get(MIDletBridge.getCurrentMIDlet(), "backgammon");
    }

    Object board() {
        return get(game(), "board");
    }

    boolean flag(String field) {
        return (Boolean) get(board(), field);
    }

    byte[][] position() {
        return (byte[][]) call(board(), "getPosition");
    }

    /** The colour whose turn it is. */
    int turn() {
        return (Byte) call(board(), "getCurrentPlayerColor");
    }

    /** True while a player on this phone may pick up a checker. */
    boolean humanToMove() {
        return is(phone.current(), "Board") && get(board(), "moveListener") != null
                && (Boolean) call(get(board(), "cursor"), "isEnabled");
    }

    /** The important message the board shows (it waits for a key), once it shows one. */
    String importantMessage() {
        Phone.until("an important message", () -> flag("importantMessagePause"));
        return (String) get(board(), "message");
    }

    /** Picks up the checker under the cursor and drops it on its first legal destination. */
    void moveOnce() {
        Object moves = get(get(board(), "cursor"), "availableMoves");
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // The game hands the cursor a new table of moves for the next one.
        Phone.until("the move taken", () -> get(get(board(), "cursor"), "availableMoves") != moves);
    }

    /**
     * Puts the checkers ({slot, count, colour}) on the board in place while the game waits for a
     * key, and gives the colour that starts and every later turn the dice 2 and 1.
     */
    void arrange(int[][] slots, int starter) throws Exception {
        byte[][] position = position();
        for (int i = 0; i < position.length; i++) {
            position[i][0] = 0;
            position[i][1] = -1;
        }
        for (int[] s : slots) {
            position[s[0]][0] = (byte) s[1];
            position[s[0]][1] = (byte) s[2];
        }
        Object first = roll(starter);
        set(game(), "roll", first);
        set(board(), "roll", first);
        Object[] rollers = (Object[]) get(game(), "rollers");
        for (int i = 0; i < 8; i++) {
            call(rollers[0], "queue", roll(WHITE));
            call(rollers[1], "queue", roll(BLACK));
        }
    }

    /**
     * Plays on until the check holds: answers the cube (offering it once when asked to), takes a
     * key for each important message (kept in shown) and moves for the player on this phone.
     */
    void playUntil(java.util.function.BooleanSupplier done, boolean offerDouble, java.util.List<String> shown) {
        long end = System.currentTimeMillis() + 3 * Phone.WAIT;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game stuck on " + Phone.describe(phone.current()));
            }
            if (is(phone.current(), "Board") && flag("interactiveDoublingMode")) {
                if (offerDouble) {
                    phone.press('1');
                    offerDouble = false;
                }
                phone.press(Phone.FIRE);
                Phone.until("the cube decided", () -> !flag("interactiveDoublingMode"));
            } else if (is(phone.current(), "Board") && flag("importantMessagePause")) {
                Object message = get(board(), "message");
                shown.add((String) message);
                phone.press('1');
                Phone.until("the message gone", () -> get(board(), "message") != message);
            } else if (humanToMove()) {
                moveOnce();
            } else {
                Phone.sleep(50);
            }
        }
    }

    Object roll(int colour) throws Exception {
        return roll(colour, 2, 1);
    }

    Object roll(int colour, int dieOne, int dieTwo) throws Exception {
        Class<?> type = Class.forName("com.nokia.mid.appl.bckg.Roll", true,
                MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        return call(type, "createRoll", position(), (byte) colour, (byte) dieOne, (byte) dieTwo);
    }

    boolean on(Class<? extends Displayable> type, String title) {
        Displayable d = phone.current();
        return type.isInstance(d) && title.equals(d.getTitle());
    }

    /** The application's classes load apart from the test's: a screen is known by its class name. */
    static boolean is(Displayable d, String type) {
        return d != null && d.getClass().getSimpleName().equals(type);
    }
}
