/*
 * Plays the receiving side of an SMS challenge. The test's other phone sends a challenge, and the
 * app shows it. The test backs out once, the challenge arrives again, and this time it is
 * accepted. The app's first move then comes back as a binary message.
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

/** An SMS game: the phone accepts another's challenge and opens; its move goes out. */
public class SmsAcceptTest {

    @Test
    public void acceptAChallengeAndOpen() throws Exception {
        SmsPhones sms = new SmsPhones();
        Chess c = sms.start();
        c.mainMenu();
        // A challenge is type 0, then the name length 3, the name and the text.
        sms.send(bytes(0, 3, "Bob", "Play?"));
        c.phone.waitFor(d -> "Message".equals(c.phone.title()));
        assertTrue(c.phone.texts().contains("(" + OTHER + ") Bob: Play?"));
        c.phone.command("OK");
        c.phone.waitFor(d -> "Your name".equals(c.phone.title()));
        // Back goes to the number box, whose Back leaves for the SMS menu; the challenge comes again.
        c.phone.command("Back");
        c.phone.waitFor(d -> "Phone number".equals(c.phone.title()));
        c.phone.command("Back");
        c.menu("SMS chess");
        sms.send(bytes(0, 3, "Bob", "Play?"));
        c.phone.waitFor(d -> "Message".equals(c.phone.title()));
        c.phone.command("OK");
        c.phone.waitFor(d -> "Your name".equals(c.phone.title()));
        c.phone.enter(null, "Ann");
        c.phone.command("OK");
        c.board();
        c.move(6, 4, 4, 4);
        byte[] move = sms.next();
        // A move starts with type 1, both name lengths, and then the sender's and the receiver's
        // names: 1+1+1+3+3 makes 9 bytes. So the ply is byte 9, and after four state bytes the
        // board starts at 13. e2 is square 52 and e4 is square 36.
        assertArrayEquals(bytes(1, 3, 3, "Ann", "Bob"), Arrays.copyOf(move, 9));
        assertEquals("ply", 1, move[9]);
        assertEquals("e2 empty", 0, move[13 + 52]);
        assertEquals("e4", 13, move[13 + 36] % 50);
    }
}
