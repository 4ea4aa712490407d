package com.nokia.mid.appl.chep;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/** Starts the chess puzzles on the phone and drives them: the helpers of their jobs' tests. */
abstract class ChessPuzzlePhone {

    static final int W = 128, H = 128;

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.chep.ChessPuzzleMidlet", W, H);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * A key on the splash: the main menu. (The emulator's display of a second start in one JVM has
     * a current screen at startApp, which then opens the menu at once.)
     */
    void toMenu() {
        if (Phone.isCanvas(phone.waitFor(d -> Phone.isCanvas(d) || d instanceof javax.microedition.lcdui.List))) {
            phone.press('1');
        }
        menu();
    }

    /** Waits for the main menu and returns its texts. */
    List<String> menu() {
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && "Chess puzzles".equals(d.getTitle()));
        return phone.texts();
    }

    /** Chooses an entry of the current list with the select key. */
    void choose(String entry) {
        javax.microedition.lcdui.List list = phone.waitFor(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(phone.texts().indexOf(entry) - 1, true);
        phone.press(Phone.FIRE);
    }

    /** Opens the board with this main-menu entry; a key closes the legend it opens with. */
    List<String> play(String entry) {
        choose(entry);
        phone.waitFor(Phone::isCanvas);
        List<String> legend = phone.drawnTexts(W, H);
        key('1');
        Phone.until("the legend closes", () -> !(Boolean) Reach.get(midlet(), "finished"));
        return legend;
    }

    /** A key on the board, then the paint that the game waits for before it takes the next key. */
    List<String> key(int key) {
        phone.press(key);
        return phone.drawnTexts(W, H);
    }

    void moveTo(int cell) {
        for (int i = 0; i < 40 && cursor() != cell; i++) {
            int rows = cell / 8 - cursor() / 8, columns = cell % 8 - cursor() % 8;
            key(rows < 0 ? Phone.UP : rows > 0 ? Phone.DOWN : columns < 0 ? Phone.LEFT : Phone.RIGHT);
        }
        assertEquals(cell, cursor());
    }

    static int cursor() {
        return (Integer) Reach.get(midlet(), "cursor");
    }

    /** Picks up the piece on from, drops it on to: what the board then draws. */
    List<String> move(int from, int to) {
        moveTo(from);
        key(Phone.FIRE);
        moveTo(to);
        return key(Phone.FIRE);
    }

    static int[] cells() {
        return (int[]) Reach.get(Reach.get(midlet(), "board"), "cells");
    }

    /**
     * The cells of a position (FEN board, then w or b for the side to move, the player's): codes 0-5
     * king, queen, rook, bishop, knight, pawn of the player, 7-12 of the other side, 6 empty; a black
     * player sees the board from black's side.
     */
    static int[] board(String fen) {
        boolean black = fen.endsWith(" b");
        int[] cells = new int[64];
        int i = 0;
        for (char c : fen.substring(0, fen.indexOf(' ')).replace("/", "").toCharArray()) {
            for (int n = Character.isDigit(c) ? c - '0' : 0; n > 0; n--) {
                cells[black ? 63 - i++ : i++] = 6;
            }
            if (!Character.isDigit(c)) {
                int code = "kqrbnp".indexOf(Character.toLowerCase(c));
                cells[black ? 63 - i++ : i++] = code + (Character.isUpperCase(c) != black ? 0 : 7);
            }
        }
        return cells;
    }

    /** The colour of the cursor frame's left edge on the cell. */
    int frame(int cell) {
        return phone.render(W, H)[(14 + cell / 8 * 14 + 5) * W + 8 + cell % 8 * 14];
    }

    /** The seconds the clock shows (the last text the board draws, MM:SS). */
    static int clock(List<String> drawn) {
        String time = drawn.get(drawn.size() - 1);
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }
}
