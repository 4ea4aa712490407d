/*
 * Drives puzzle mode through the phone's keys and checks the board and the status line. The last
 * test replays every white candidate move through the app's own move lists, applyMove and
 * checkmate test, to show that each mate puzzle has exactly one winning move. open and leave
 * bracket each puzzle, so every open starts again from the main menu.
 */
package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static com.nokia.mid.appl.chess.Chess.status;
import static com.nokia.mid.appl.chess.Chess.type;
import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;
import static testkit.Reach.get;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import testkit.Phone;

/** Puzzles: each type opens its puzzle and its stored move solves it, the only one; solution and restart. */
public class PuzzlesTest {

    private static void open(Chess c, String type) {
        open(c, type, 0);
    }

    /** Main menu → Puzzles → New game → the type → the level (RIGHT raises it). */
    private static void open(Chess c, String type, int level) {
        c.mainMenu();
        c.choose("Chess", "Puzzles");
        c.choose("Puzzle game", "New game");
        c.choose("Puzzle type", type);
        c.phone.waitFor(d -> d.getClass().getSimpleName().equals("DifficultyCanvas"));
        for (int i = 0; i < level; i++) {
            c.phone.press(Phone.RIGHT);
        }
        c.phone.press(Phone.FIRE);
        c.board();
        // Moves are made only after the status reads White to move, so the puzzle is fully set up.
        Phone.until("white to move", () -> "White to move".equals(status()));
    }

    private static void leave(Chess c) {
        // The right soft key leaves the board, and the next open gets back to the main menu
        // through mainMenu.
        c.phone.press(Phone.SOFT2);
    }

    @Test
    public void eachTypeIsSolvedByItsMove() throws Exception {
        Chess c = new Chess();
        open(c, "Mate in 1");
        // Row 0 is rank 8, so (7,0) to (0,0) moves the rook from a1 to a8.
        c.move(7, 0, 0, 0);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Mate in 2");
        // (6,1) to (1,1) is b2 to b7, and (0,6) is g8.
        c.move(6, 1, 1, 1);
        // The black king's stored reply comes at once.
        assertEquals("King 1", at(0, 6));
        c.move(7, 0, 0, 0);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Win material");
        c.move(3, 4, 1, 5);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Best move");
        c.move(1, 0, 0, 0);
        assertEquals("Solved", status());
    }

    @Test
    public void wrongMoveThenRestartAndSolution() throws Exception {
        Chess c = new Chess();
        open(c, "Mate in 1");
        // a1 to a7 isn't the stored move, so it is reported wrong. The first select brings up the
        // restart prompt and the second sets the puzzle up again.
        c.move(7, 0, 1, 0);
        assertEquals("Wrong move", status());
        c.phone.press(Phone.FIRE);
        assertEquals("Restart puzzle", status());
        c.phone.press(Phone.FIRE);
        Phone.until("the puzzle again", () -> "White to move".equals(status()));
        assertEquals("Rook 0", at(7, 0));
        c.gameMenu("Show solution");
        assertEquals("Solution", status());
        // Showing the solution plays the stored move, so the rook ends on a8 and a1 is empty.
        assertEquals("Rook 0", at(0, 0));
        assertEquals("-", at(7, 0));
    }

    /** Both groups of Mate in 1 and Mate in 2: by the app's own moves and mate test, only the stored move wins. */
    @Test
    public void eachMatePuzzleHasOnlyItsStoredMove() throws Exception {
        Chess c = new Chess();
        String[][] puzzles = {{"Mate in 1", "0", "7000"}, {"Mate in 1", "1", "1016"},
                {"Mate in 2", "0", "6111"}, {"Mate in 2", "1", "6616"}};
        for (String[] p : puzzles) {
            open(c, p[0], Integer.parseInt(p[1]));
            Object grid = get(get(type("ChessGame"), "whitePlayer"), "grid");
            Object board = get(type("ChessGame"), "board");
            TreeSet<String> wins = new TreeSet<>();
            // Side 0 is white, the side to move in every puzzle here, and side 1 is black.
            for (Object m : moves(grid, board, 0)) {
                Object after = play(grid, board, m, 0);
                boolean win = mated(grid, after);
                List<Object> replies = moves(grid, after, 1);
                // In Mate in 2, a move that doesn't mate at once wins only if black has at least
                // one reply and every reply leaves white a mating move. With no replies and no
                // mate it doesn't count.
                if (!win && p[0].endsWith("2") && !replies.isEmpty()) {
                    win = true;
                    for (Object r : replies) {
                        Object next = play(grid, after, r, 1);
                        win &= moves(grid, next, 0).stream().anyMatch(w -> mated(grid, play(grid, next, w, 0)));
                    }
                }
                if (win) {
                    // The TreeSet sorts its keys and drops repeats, so a single winner prints as
                    // [7000], and a second winning move would fail the assertion.
                    wins.add("" + call(m, "getFromRow") + call(m, "getFromCol") + call(m, "getToRow") + call(m, "getToCol"));
                }
            }
            assertEquals(p[0] + " level " + p[1], "[" + p[2] + "]", wins.toString());
            leave(c);
        }
    }

    /** The side's moves as the app's mate test takes them, less those leaving its own king attacked. */
    private static List<Object> moves(Object grid, Object board, int side) {
        List<Object> moves = new ArrayList<>();
        for (String kind : new String[] {"attackMovesFor", "legalMovesFor"}) {
            for (Object m : (Object[]) call(grid, kind, board, side)) {
                // A move is kept only when isKingAttacked, asked with the other side (1 - side) on
                // the position after the move, returns false.
                if (!(Boolean) call(type("MoveSearcher"), "isKingAttacked", play(grid, board, m, side), 1 - side)) {
                    moves.add(m);
                }
            }
        }
        return moves;
    }

    private static Object play(Object grid, Object board, Object move, int side) {
        // applyMove gets the board returned by copyBoard rather than board itself, so each
        // candidate is tried from the same position.
        return call(grid, "applyMove", call(type("ChessGame"), "copyBoard", board), move, side);
    }

    /** Black in check with no way out, as the game tells checkmate. */
    private static boolean mated(Object grid, Object board) {
        // Both must hold: the attacked test with side 0, and isCheckmate for side 1 with 0 as the
        // other side.
        return (Boolean) call(type("MoveSearcher"), "isKingAttacked", board, 0)
                && (Boolean) call(grid, "isCheckmate", board, 1, 0);
    }
}
