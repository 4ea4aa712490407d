package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testkit.Reach.get;
import static testkit.Reach.set;

import org.junit.Test;

import com.nokia.mid.appl.casino.tournament.TournamentPoker;

import testkit.Phone;

/**
 * Tournament: after a hand the opponents without enough chips are eliminated; with all
 * four out the blind level rises and a new table is seated; leaving saves the tournament and
 * choosing it again resumes it.
 */
public class TournamentTest {

    static final String GAME = "tournament.Tournament";

    static int state() {
        return Casino.number(GAME, "oldstate");
    }

    static Object[] players() {
        return (Object[]) Casino.field(GAME, "players");
    }

    @Test
    public void levelsRiseAndTheTournamentIsResumed() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(5);
        casino.play("Tournament");
        casino.until("the showdown", () -> {
            if (state() == 4 && Boolean.TRUE.equals(Casino.field(GAME, "showingSeats"))) {
                phone.press('1');
            }
            return state() == 6 && ((java.util.Vector<?>) get(Casino.field(GAME, "poker"), "bestHands")).isEmpty();
        });
        assertEquals(0, Casino.number(GAME, "level"));
        // The four opponents lost their chips: they are out, and the next level seats a new table.
        for (int i = 1; i < 5; i++) {
            if (players()[i] != null) {
                set(players()[i], "chips", 0);
            }
        }
        phone.press(Phone.SOFT1);
        casino.until("the next level", () -> Casino.number(GAME, "level") == 1);
        casino.until("a new table", () -> players()[1] != null);
        // A mark on the first opponent's chips, to be found again after the resume.
        set(players()[1], "chips", 1234);
        set(players()[1], "startChips", 1234);
        int human = (Integer) get(players()[0], "chips");

        // Leaving through the quit prompt saves the tournament; choosing it again resumes it.
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> "Quit game".equals(phone.title()));
        phone.command("Yes");
        assertEquals(human, Casino.cash());
        casino.play("Tournament");
        assertEquals(1, Casino.number(GAME, "level"));
        assertNotNull(players()[1]);
        assertEquals(1234, get(players()[1], "chips"));
        assertEquals(human, get(players()[0], "chips"));
    }

    /** The showdown's ranking at the tournament tables: only a hand's own cards count. */
    @Test
    public void handsAreRankedByTheirOwnCards() {
        HoldemTest.assertRanks(TournamentPoker.class);
    }
}
