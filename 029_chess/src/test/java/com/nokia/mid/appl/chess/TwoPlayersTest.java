package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static com.nokia.mid.appl.chess.Chess.ply;
import static com.nokia.mid.appl.chess.Chess.status;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Two players on one phone: an illegal move refused, a capture, Continue, then mate; castling. */
public class TwoPlayersTest {

    @Test
    public void gameWithCaptureAndMate() throws Exception {
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Two players");
        c.choose("Two players game", "New game");
        c.board();
        // e2-e5 is no pawn move: refused, the pawn stays and the piece stays chosen.
        c.selectAt(6, 4);
        c.selectAt(3, 4);
        assertEquals("Illegal move", status());
        assertEquals("Pawn 0", at(6, 4));
        assertEquals(0, ply());
        c.selectAt(4, 4);
        assertEquals(1, ply());
        assertEquals("Black to move", status());
        c.move(1, 5, 3, 5);
        // e4xf5
        c.move(4, 4, 3, 5);
        assertEquals("Pawn 0", at(3, 5));
        assertEquals("Pawn 1", at(((Object[]) Reach.get(Chess.type("ChessGame"), "capturedPieces"))[0]));

        c.phone.restart();
        c.mainMenu();
        c.choose("Chess", "Two players");
        c.choose("Two players game", "Continue");
        c.board();
        assertEquals(3, ply());
        assertEquals("Pawn 0", at(3, 5));
        c.move(1, 6, 3, 6);
        // Qd1-h5 mates.
        c.move(7, 3, 3, 7);
        assertEquals("Checkmate", status());
    }

    @Test
    public void queenSideCastlingNeedsFreeSquares() throws Exception {
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Two players");
        c.choose("Two players game", "New game");
        c.board();
        // d4 a6 Bf4 a5 Qd3 a4: only the knight on b1 stands between king and rook.
        c.move(6, 3, 4, 3);
        c.move(1, 0, 2, 0);
        c.move(7, 2, 4, 5);
        c.move(2, 0, 3, 0);
        c.move(7, 3, 5, 3);
        c.move(3, 0, 4, 0);
        c.move(7, 4, 7, 2);
        assertEquals("Illegal move", status());
        assertEquals("King 0", at(7, 4));
        assertEquals(6, ply());
        // The right soft key drops the chosen king; Nb1-a3 h6, then O-O-O.
        c.phone.press(Phone.SOFT2);
        c.move(7, 1, 5, 0);
        c.move(1, 7, 2, 7);
        c.move(7, 4, 7, 2);
        assertEquals("King 0", at(7, 2));
        assertEquals("Rook 0", at(7, 3));
    }
}
