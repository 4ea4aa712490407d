package com.nokia.mid.appl.backgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * A game by SMS against another phone, which the test plays at the SMS level: invitation,
 * acceptance, moves both ways, chat both ways and the closing message; and an invitation from the
 * other phone that this one accepts; a declination from a phone whose address has no port.
 */
public class RemoteGameTest {

    /** Type, sender name, challenge, dice and moves of an SMS from the application. */
    private static final int TYPE = 1, SENDER = 4, CHALLENGE = 5, DIE1 = 7, DIE2 = 8, MOVES = 11, CHAT = 12,
            ADDRESS = 13;

    /** White's moves for the dice: each die moves the rearmost white checker that may land. */
    private static String whiteMoves(Backgammon b, int d1, int d2) {
        byte[][] board = new byte[28][];
        for (int i = 0; i < board.length; i++) {
            board[i] = ((byte[][]) Reach.get(b.model(), "points"))[i].clone();
        }
        int[] dice = d1 == d2 ? new int[] { d1, d1, d1, d1 } : new int[] { d1, d2 };
        StringBuilder moves = new StringBuilder();
        for (int die : dice) {
            for (int p = 0; p + die < 24; p++) {
                int q = p + die;
                if (board[p][1] == 2 && board[p][0] > 0 && (board[q][1] != 1 || board[q][0] < 2)) {
                    board[p][0]--;
                    board[q][0]++;
                    board[q][1] = 2;
                    moves.append(moves.length() == 0 ? "" : ",").append(p).append(',').append(q);
                    break;
                }
            }
        }
        return moves.toString();
    }

    @Test
    public void invitationMovesChatAndClosingTravelBySms() throws Exception {
        Backgammon b = new Backgammon();
        Backgammon.OtherPhone bob = new Backgammon.OtherPhone();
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
        assertEquals(Arrays.asList("1.0", "0"), Arrays.asList(invitation).subList(0, 2));
        assertEquals("Alice", invitation[SENDER]);
        assertEquals("Like to play?", invitation[CHAT]);
        assertEquals("sms://" + Backgammon.NUMBER + ":56300", invitation[ADDRESS]);

        // Bob accepts; his dice for the opening (3, 1) let Alice (black) start.
        bob.send("1.0:3:77:Alice:Bob:-1:-1:3:1:-1:-1::Sure:");
        b.phone.waitFor(d -> "Reply".equals(b.phone.title()));
        assertEquals(Arrays.asList("Reply", "Bob accepted: Sure"), b.phone.texts());
        b.phone.command("OK");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        b.dismiss(1);
        b.dismiss(2);
        b.move(7, 4);
        b.move(5, 4);
        String[] move = bob.next();
        assertEquals("4", move[TYPE]);
        assertEquals("Alice", move[SENDER]);
        assertEquals("7,4,5,4", move[MOVES]);
        int d1 = Integer.parseInt(move[DIE1]), d2 = Integer.parseInt(move[DIE2]);
        assertTrue(d1 >= 1 && d1 <= 6 && d2 >= 1 && d2 <= 6);

        // Bob plays the dice Alice's phone rolled for him and sends Alice's next roll (6, 5).
        String white = whiteMoves(b, d1, d2);
        bob.send("1.0:4:77:Alice:Bob:4242:" + move[CHALLENGE] + ":6:5:-1:-1:" + white + "::");
        b.dismiss(4);
        Phone.until("Alice's turn", () -> b.state() == 5 && b.playerType() == 2);
        assertArrayEquals(new byte[] { 6, 5 }, (byte[]) Reach.call(b.model(), "getDiceValues"));
        // Bob's moves were replayed on Alice's board.
        int moved = 0;
        String[] steps = white.split(",");
        for (int i = 0; i < steps.length; i += 2) {
            moved += Integer.parseInt(steps[i + 1]) - Integer.parseInt(steps[i]);
        }
        assertEquals(167 - moved, (int) (Integer) Reach.call(b.model(), "getTrailerPipCount"));

        // Chat: the middle key writes to Bob; Bob's reply shows as a message.
        b.phone.press(Phone.FIRE);
        b.phone.waitFor(d -> "Write message".equals(b.phone.title()));
        b.phone.enter(null, "Nice move");
        b.phone.command("");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        String[] chat = bob.next();
        assertEquals(Arrays.asList("2", "Alice", "Nice move"),
                Arrays.asList(chat[TYPE], chat[SENDER], chat[CHAT]));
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
        String[] closing = bob.next();
        assertEquals(Arrays.asList("5", "Alice", "Game closed."),
                Arrays.asList(closing[TYPE], closing[SENDER], closing[CHAT]));
        b.mainMenu();
        assertEquals(Arrays.asList("Backgammon", "Invite", "Instructions"), b.phone.texts());
    }

    @Test
    public void anInvitationIsAcceptedAndTheGamePlaysOn() throws Exception {
        Backgammon b = new Backgammon();
        Backgammon.OtherPhone bob = new Backgammon.OtherPhone(Backgammon.THIRD);
        b.pick = '5';
        b.mainMenu();
        // The opening roll (3 for Bob, black; 1 for white) lets Bob start; then this phone's 6 and 5.
        b.arrange(null, 3, 1);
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
        String[] acceptance = bob.next();
        assertEquals(Arrays.asList("3", "Alice", "3", "1", "Yes, let's play!"), Arrays.asList(acceptance[TYPE],
                acceptance[SENDER], acceptance[DIE1], acceptance[DIE2], acceptance[CHAT]));
        assertEquals("sms://" + Backgammon.NUMBER + ":56300", acceptance[ADDRESS]);

        // Bob moves and sends this phone's roll; the move is replayed, then white plays 6 and 5.
        bob.send("1.0:4:4242::Bob:-1:-1:6:5:-1:-1:7,4,5,4::");
        b.dismiss(4);
        Phone.until("white's turn", () -> b.state() == 5 && b.playerType() == 2);
        assertEquals(2, b.count(4));
        assertEquals(1, b.owner(4));
        assertArrayEquals(new byte[] { 6, 5 }, (byte[]) Reach.call(b.model(), "getDiceValues"));
        b.move(0, 11);
        String[] move = bob.next();
        assertEquals(Arrays.asList("4", "Alice", "0,11"), Arrays.asList(move[TYPE], move[SENDER], move[MOVES]));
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
