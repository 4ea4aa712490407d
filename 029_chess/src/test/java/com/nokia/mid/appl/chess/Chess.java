package com.nokia.mid.appl.chess;

import static testkit.Reach.call;
import static testkit.Reach.get;

import java.util.Collections;
import java.util.Map;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import testkit.Phone;

/** The chess phone of a test: its start, its menus and its board (row 0 is rank 8, col 0 file a). */
class Chess {

    static final String START = "com.nokia.mid.appl.chess.ChessMIDlet";
    static final Map<String, String> JAD = Collections.singletonMap("Volume", "80");

    final Phone phone;

    Chess() throws Exception {
        phone = Phone.start(START, 208, 208, JAD);
    }

    /** A class of the running application. */
    static Class<?> type(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("com.nokia.mid.appl.chess." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object data(String field) {
        return get(type("GameData"), field);
    }

    /** The title of a menu canvas (OptionListCanvas keeps its own). */
    static String menuTitle(Displayable d) {
        return type("gui.OptionListCanvas").isInstance(d) ? (String) get(d, "title") : null;
    }

    /** Waits for the menu with this title. */
    Displayable menu(String title) {
        return phone.waitFor(d -> title.equals(menuTitle(d)));
    }

    /** Goes down the menu with this title to the entry and chooses it with select. */
    void choose(String title, String entry) {
        Displayable menu = menu(title);
        while (((Integer) get(menu, "selectedIndex")) > 0) {
            phone.press(Phone.UP);
        }
        for (int i = 0; !entry.equals(call(menu, "getSelectedItem")); i++) {
            if (i > 8) {
                throw new AssertionError("no entry " + entry + " in " + title);
            }
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** From the splash (any key) to the main menu. */
    void mainMenu() {
        phone.waitFor(d -> "SplashCanvas".equals(d == null ? null : d.getClass().getSimpleName())
                || "Chess".equals(menuTitle(d)));
        if (!"Chess".equals(menuTitle(phone.current()))) {
            phone.press('1');
        }
        menu("Chess");
    }

    /** Waits for the board of the latest game. */
    Displayable board() {
        return phone.waitFor(d -> d != null && data("gameBoard") != null && d == get(data("gameBoard"), "canvas"));
    }

    static Object piece(int row, int col) {
        return ((Object[][]) get(type("ChessGame"), "board"))[row][col];
    }

    /** The piece's name and side, e.g. "Pawn 0"; "-" for an empty square. */
    static String at(int row, int col) {
        return at(piece(row, col));
    }

    static String at(Object p) {
        return p == null ? "-" : p.getClass().getSimpleName() + " " + call(p, "getSide");
    }

    static String status() {
        return (String) get(get(data("gameBoard"), "canvas"), "statusText");
    }

    static int ply() {
        return (Integer) get(data("gameBoard"), "ply");
    }

    /** Moves the cursor to the square and presses select there. */
    void selectAt(int row, int col) throws Exception {
        Displayable canvas = board();
        Phone.until("input", () -> (Boolean) get(canvas, "inputEnabled"));
        for (int i = 0; (Integer) get(canvas, "cursorRow") != row; i++) {
            stuck(i);
            phone.press((Integer) get(canvas, "cursorRow") > row ? Phone.UP : Phone.DOWN);
        }
        for (int i = 0; (Integer) get(canvas, "cursorCol") != col; i++) {
            stuck(i);
            phone.press((Integer) get(canvas, "cursorCol") > col ? Phone.LEFT : Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    private static void stuck(int presses) {
        if (presses > 8) {
            throw new AssertionError("the cursor does not move; " + status());
        }
    }

    void move(int fromRow, int fromCol, int toRow, int toCol) throws Exception {
        selectAt(fromRow, fromCol);
        selectAt(toRow, toCol);
    }

    /** Opens the game's menu (left soft key) and runs its entry. */
    void gameMenu(String entry) throws Exception {
        Displayable canvas = board();
        phone.press(Phone.SOFT1);
        String[] entries = (String[]) data("pendingMessages");
        while (!entry.equals(entries[(Integer) get(canvas, "menuIndex")])) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SOFT1);
    }
}
