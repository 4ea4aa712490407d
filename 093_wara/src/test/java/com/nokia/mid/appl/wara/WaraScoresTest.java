package com.nokia.mid.appl.wara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

/** A game lost: its score goes into the high scores (record store "scores"), kept on restart. */
public class WaraScoresTest extends WaraPhone {

    @Test
    public void aLostGameIsAHighScoreKeptAcrossRestarts() {
        toList();
        newGame();
        // Paddled back, down the river, the raft takes the flag on its way and sinks in the
        // whirlpool below: four times, one raft and the three spare ones shown at the top.
        waitShown("Game over", Phone.DOWN);
        assertTrue(shows("Out of rafts"));
        assertTrue(shows("Reached level 1"));
        assertTrue(shows("New high score"));
        // The flag's 100 points are the score; then the list, without Continue.
        waitShown("100", 0);
        phone.waitFor(List.class::isInstance);
        assertEquals(Arrays.asList("River raft", "New game", "High scores", "Help"), phone.texts());

        phone.restart();
        toList();
        phone.select("High scores");
        phone.waitFor(Form.class);
        Calendar now = Calendar.getInstance();
        java.util.List<String> expected = new ArrayList<>();
        expected.add("High scores");
        expected.add(String.format("%02d/%02d/%04d:100", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR)));
        expected.addAll(Collections.nCopies(4, "--/--/----:0"));
        assertEquals(expected, phone.texts());
    }
}
