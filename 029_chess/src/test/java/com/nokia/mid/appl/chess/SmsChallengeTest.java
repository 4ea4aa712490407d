/*
 * Plays the challenging side of an SMS game against the test's other phone. The app asks for a
 * text, a name and a number and sends the challenge. It then takes the opponent's opening move
 * from a game message and answers it. After leaving, the stored game is listed and opens again.
 */
package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static com.nokia.mid.appl.chess.SmsPhones.OTHER;
import static com.nokia.mid.appl.chess.SmsPhones.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** An SMS game: the phone challenges another by number; moves travel both ways; saved games. */
public class SmsChallengeTest {

    @Test
    public void challengeByNumberThenMovesTravel() throws Exception {
        SmsPhones sms = new SmsPhones();
        Chess c = sms.start();
        c.mainMenu();
        c.choose("Chess", "SMS game");
        c.choose("SMS chess", "Challenge");
        c.phone.waitFor(d -> "Challenge text".equals(c.phone.title()));
        c.phone.enter(null, "Hi");
        c.phone.command("OK");
        c.phone.waitFor(d -> "Your name".equals(c.phone.title()));
        c.phone.enter(null, "Ann");
        c.phone.command("OK");
        c.phone.waitFor(d -> "Phone number".equals(c.phone.title()));
        c.phone.enter(null, OTHER);
        c.phone.command("OK");
        // The challenge carries only type, name length, name and the typed text; the number it
        // went to is not in the payload.
        assertArrayEquals(bytes(0, 3, "Ann", "Hi"), sms.next());
        c.menu("SMS chess");

        // The other phone accepts and opens with e2-e4 (it plays white).
        byte[] e4 = SmsPhones.START.clone();
        // A square's index is row times 8 plus column, so e2 is 52 and e4 is 36; 13 is the pawn
        // value the app itself sends for e4.
        e4[52] = 0;
        e4[36] = 13;
        // Type 1 from Bob to Ann carries state ply 1 and turn 1, after white's first move.
        sms.send(bytes(1, 3, 3, "Bob", "Ann", SmsPhones.state(1, 1, e4)));
        c.phone.waitFor(d -> "SMS move".equals(c.phone.title()));
        assertTrue(c.phone.texts().contains("(" + OTHER + ") Bob: Your move"));
        c.phone.command("OK");
        c.board();
        assertEquals("Pawn 0", at(4, 4));
        c.move(1, 4, 3, 4);
        byte[] reply = sms.next();
        assertArrayEquals(bytes(1, 3, 3, "Ann", "Bob"), Arrays.copyOf(reply, 9));
        // Two plies have been played now; e7 is square 12 and e5 is square 28.
        assertEquals(2, reply[9]);
        assertEquals("e7-e5 on the board sent", 0, reply[13 + 12]);
        assertEquals("a moved black pawn on e5", 14, reply[13 + 28]);

        // Left, the game is kept: Continue lists it and opens it again.
        c.phone.press(Phone.SOFT2);
        c.choose("Chess", "SMS game");
        c.choose("SMS chess", "Continue");
        Object saved = c.menu("Saved games");
        // The saved game is listed by the opponent's name, followed by his number in brackets.
        assertArrayEquals(new String[] { "Bob(" + OTHER + ")" }, (String[]) Reach.get(saved, "items"));
        c.phone.press(Phone.FIRE);
        c.board();
        assertEquals("Pawn 1", at(3, 4));
    }
}
