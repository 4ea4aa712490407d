/*
 * Walks the app's Options menu with the phone's keys. It covers the tutorial's rules text, the
 * pawn's two practice boards, the knight's info screen, the castling board and the About screen.
 * Along the way it checks titles, texts and the board's status line. Each visit returns through
 * Back or the right soft key to the menu the next choose waits for.
 */
package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Options: the tutorial's rules, a piece's practice boards, a special move's board; About. */
public class TutorialTest {

    @Test
    public void rulesPracticeBoardsAndAbout() throws Exception {
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Options");
        c.choose("Options", "Tutorial");
        c.choose("Chess tutorial", "Rules");
        c.phone.waitFor(d -> "Rules".equals(c.phone.title()));
        assertTrue(c.phone.texts().contains("Rules text"));
        c.phone.command("Back");

        c.choose("Chess tutorial", "Piece moves");
        c.choose("Piece moves", "Pawn");
        c.phone.waitFor(d -> "Pawn moves".equals(c.phone.title()));
        c.phone.command("OK");
        c.board();
        assertEquals("Pawn practice", status());
        // The pawn on its first row may go one or two squares.
        assertEquals(2, ((Object[]) Reach.get(c.board(), "legalMoves")).length);
        // Select on the first practice board goes on to the second one, and select there returns
        // to the Piece moves menu.
        c.phone.press(Phone.FIRE);
        Phone.until("the second board", () -> "Pawn trap".equals(status()));
        c.phone.press(Phone.FIRE);
        c.choose("Piece moves", "Knight");
        c.phone.waitFor(d -> "Knight moves".equals(c.phone.title()));
        c.phone.command("Back");
        c.phone.press(Phone.SOFT2);

        c.choose("Chess tutorial", "Special moves");
        c.choose("Special moves", "Castling");
        c.phone.waitFor(d -> "Castling moves".equals(c.phone.title()));
        c.phone.command("OK");
        Phone.until("castling board", () -> "Castling practice".equals(status()));
        c.phone.press(Phone.SOFT2);
        c.phone.waitFor(d -> "Castling moves".equals(c.phone.title()));
        c.phone.command("Back");
        // Two right soft key presses climb from Special moves through the tutorial menu, so the
        // next choose finds the Options menu.
        c.phone.press(Phone.SOFT2);
        c.phone.press(Phone.SOFT2);

        c.choose("Options", "About");
        c.phone.waitFor(d -> "About".equals(c.phone.title()));
        assertTrue(c.phone.texts().contains("About text"));
    }
}
