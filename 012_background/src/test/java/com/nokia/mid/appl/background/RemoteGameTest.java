package com.nokia.mid.appl.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * Games by SMS against another phone, which the test plays at the SMS level: this phone's
 * invitation, the answer, moves both ways, chat both ways and the closing message; and an
 * invitation from the other phone that this one accepts; a declination from a phone whose address
 * has no port.
 */
public class RemoteGameTest {

    /** Fields of an SMS from the application: type, sender, challenge, response, old and new dice, moves, chat. */
    private static final int TYPE = 1, SENDER = 4, CHALLENGE = 5, RESPONSE = 6, DIE1 = 7, DIE2 = 8, NEW1 = 9,
            NEW2 = 10, MOVES = 11, CHAT = 12, ADDRESS = 13;

    private static java.util.List<String> fields(String[] m, int... which) {
        String[] f = new String[which.length];
        for (int i = 0; i < which.length; i++) {
            f[i] = m[which[i]];
        }
        return Arrays.asList(f);
    }

    @Test
    public void invitationMovesChatAndClosingTravelBySms() throws Exception {
        Backgammon b = new Backgammon();
        Backgammon.OtherPhone bob = new Backgammon.OtherPhone(Backgammon.OTHER);
        b.pick = '5';
        b.mainMenu();
        b.phone.select("Invite");
        b.phone.waitFor(d -> "Opponent".equals(b.phone.title()));
        b.phone.select("Remote");
        b.phone.waitFor(d -> "Invitation text".equals(b.phone.title()));
        assertEquals("Like to play?", ((TextBox) b.phone.current()).getString());
        b.phone.command("");
        b.phone.waitFor(d -> "Your name".equals(b.phone.title()));
        b.phone.enter(null, "Alice");
        b.phone.command("");
        b.phone.waitFor(d -> "Phone number".equals(b.phone.title()));
        b.phone.enter(null, Backgammon.OTHER);
        b.phone.command("");
        b.mainMenu();

        String[] invitation = bob.next();
        assertEquals(Arrays.asList("1.0", "0", "Alice", "Like to play?", "sms://" + Backgammon.NUMBER + ":56300"),
                fields(invitation, 0, TYPE, SENDER, CHAT, ADDRESS));

        // Bob accepts; his dice for the opening (3, 1) let Alice (black) start with them.
        bob.send("1.0:3:77:Alice:Bob:-1:-1:3:1:-1:-1::Sure:");
        b.phone.waitFor(d -> "Reply".equals(b.phone.title()));
        assertEquals(Arrays.asList("Reply", "Bob accepted: Sure"), b.phone.texts());
        b.phone.command("OK");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        b.dismiss(1);
        b.dismiss(2);
        assertArrayEquals(new byte[] { 3, 1 }, b.dice());
        // Alice's phone rolled Bob's dice when her turn began; here they are 2 and 1. She sends them.
        ((java.util.Vector) Reach.get(b.model(), "pendingDice")).clear();
        b.arrange(null, 2, 1);
        b.move(7, 4);
        b.move(5, 4);
        String[] move = bob.next();
        assertEquals(Arrays.asList("4", "Alice", "7,4,5,4", "2", "1"), fields(move, TYPE, SENDER, MOVES, DIE1, DIE2));

        // Bob plays them, answers Alice's challenge with his own and sends Alice's next roll (6, 5).
        bob.send("1.0:4:77:Alice:Bob:4242:" + move[CHALLENGE] + ":6:5:-1:-1:0,2,0,1::");
        b.dismiss(4);
        Phone.until("Alice's turn", () -> b.state() == 5 && b.playerType() == 2);
        assertArrayEquals(new byte[] { 6, 5 }, b.dice());
        assertEquals(1, b.count(1));
        assertEquals(1, b.count(2));
        // Her next move answers Bob's challenge, still in her name.
        b.move(23, 17);
        b.move(17, 12);
        move = bob.next();
        assertEquals(Arrays.asList("4", "Alice", "4242", "23,17,17,12"), fields(move, TYPE, SENDER, RESPONSE, MOVES));

        // Chat: the middle key writes to Bob; Bob's reply shows as a message.
        b.phone.press(Phone.FIRE);
        b.phone.waitFor(d -> "Write message".equals(b.phone.title()));
        b.phone.enter(null, "Nice move");
        b.phone.command("");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        assertEquals(Arrays.asList("2", "Alice", "Nice move"), fields(bob.next(), TYPE, SENDER, CHAT));
        bob.send("1.0:2:77::Bob:-1:-1:-1:-1:-1:-1::Thanks:");
        b.phone.waitFor(d -> "Message".equals(b.phone.title()));
        assertEquals(Arrays.asList("Message", "Bob: Thanks"), b.phone.texts());
        b.phone.command("Back");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));

        // Alice leaves the game and closes it: Bob gets the closing text.
        b.phone.press(Phone.SOFT2);
        b.mainMenu();
        b.phone.select("Close");
        b.phone.waitFor(d -> "Close".equals(b.phone.title()));
        b.phone.select("Bob");
        b.phone.waitFor(d -> "Closing text".equals(b.phone.title()));
        b.phone.command("");
        Alert closed = (Alert) b.phone.waitFor(d -> d instanceof Alert);
        assertEquals("Game with Bob closed", closed.getString());
        assertEquals(Arrays.asList("5", "Alice", "Game closed."), fields(bob.next(), TYPE, SENDER, CHAT));
        b.mainMenu();
        assertEquals(Arrays.asList("Backgammon", "Invite", "Instructions"), b.phone.texts());
    }

    @Test
    public void anAcceptedInvitationIsAnsweredWithTheMovesAndBothRolls() throws Exception {
        Backgammon b = new Backgammon();
        Backgammon.OtherPhone bob = new Backgammon.OtherPhone(Backgammon.THIRD);
        b.pick = '5';
        b.mainMenu();
        // The opening roll (1 for Bob, 3 for this phone) lets this phone start; then Bob's 6 and 5.
        b.arrange(null, 1, 3, 6, 5);
        bob.send("1.0:0:4242::Bob:-1:-1:-1:-1:-1:-1::Play?:");
        b.phone.waitFor(d -> "Invitation".equals(b.phone.title()));
        assertEquals(Arrays.asList("Invitation", "Bob: Play?"), b.phone.texts());
        b.phone.command("Accept");
        b.phone.waitFor(d -> "Acceptance".equals(b.phone.title()));
        b.phone.command("");
        b.phone.waitFor(d -> "Your name".equals(b.phone.title()));
        b.phone.enter(null, "Alice");
        b.phone.command("");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        b.dismiss(1);
        b.dismiss(2);
        b.move(16, 19);
        b.move(18, 19);
        String[] acceptance = bob.next();
        assertEquals(Arrays.asList("3", "Alice", "Bob", "1", "3", "6", "5", "16,19,18,19"),
                fields(acceptance, TYPE, SENDER, 3, DIE1, DIE2, NEW1, NEW2, MOVES));
    }

    @Test
    public void aDeclinationFromAnAddressWithoutPortShows() throws Exception {
        Backgammon b = new Backgammon();
        b.mainMenu();
        // A phone that gives its address as "sms://<number>", with no port, declines.
        Phone.receiveSms(Backgammon.NUMBER, 56300, "sms://" + Backgammon.OTHER,
                "1.0:1:77:Alice:Bob:-1:-1:-1:-1:-1:-1::No thanks:");
        b.phone.waitFor(d -> "Reply".equals(b.phone.title()));
        assertEquals(Arrays.asList("Reply", Backgammon.OTHER + ": No thanks"), b.phone.texts());
    }
}
