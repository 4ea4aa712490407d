import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The high scores, on a phone of its own (fresh record stores). */
public class HighScoreTest {

    /**
     * A game's score goes into the five best after its game over, shown in the table, and the
     * five are kept in record store "hiscore" (decimal text, records 1-5) across a restart.
     */
    @Test
    public void fiveHighScoresKeptAcrossRestarts() throws Exception {
        Shooter game = new Shooter();
        game.title();
        assertArrayEquals(new int[5], (int[]) Reach.get(game.canvas(), "hiscores"));
        game.newGame();
        Phone.until("enemies", () -> game.enemy(false) != null);
        game.shootAt(false, 40, "an enemy hit", () -> game.num("score") > 0, 20000);
        // The last life, one hit from its end (the test takes the rest): the game ends with it.
        Reach.set(game.canvas(), "lives", 1);
        Reach.set(game.canvas(), "healthWidth", 20);
        game.crash("game over", () -> game.screen() != Shooter.PLAY);
        int score = game.num("score");
        assertEquals(Shooter.GAME_OVER, game.screen());
        game.phone.press('5');
        game.phone.press('5');
        Phone.until("table", () -> game.screen() == Shooter.SCORES);
        assertTrue(game.shows("排行榜") && game.shows("1名") && game.shows("5名"));
        assertArrayEquals(new int[] { score, 0, 0, 0, 0 }, (int[]) Reach.get(game.canvas(), "hiscores"));

        game.phone.restart();
        assertArrayEquals(new int[] { score, 0, 0, 0, 0 }, (int[]) Reach.get(game.canvas(), "hiscores"));
        RecordStore store = RecordStore.openRecordStore("hiscore", false);
        assertEquals(5, store.getNumRecords());
        assertEquals(Integer.toString(score), new String(store.getRecord(1)));
        assertEquals("0", new String(store.getRecord(5)));
        store.closeRecordStore();
    }
}
