package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A game in play is saved (record store "DISCO") and Continue resumes it after a restart. */
public class ResumeTest extends DiscoPhone {

    @Test
    public void aSavedGameIsResumedAfterARestart() {
        toMenu();
        play(1);
        shop("Loan");
        phone.command("OK");
        alert();
        shop("Items");
        buy("Stage S");
        phone.command("Back");
        int money = status("Money");
        phone.command("Back");
        phone.waitFor(d -> d == game);

        phone.restart();
        toMenu();
        assertEquals(Arrays.asList("Menu", "Continue", "New game", "High scores", "Instructions"), phone.texts());
        phone.select("Continue");
        intro();
        // The loan and the stage are kept; money went on only for the moments played.
        int loan = status("Loan left");
        assertTrue(loan > 1400 && loan <= 1500);
        int resumed = status("Money");
        assertTrue(resumed > money - 40 && resumed <= money);
        shop("Items");
        assertFalse(phone.texts().contains("Stage S"));
        assertTrue(phone.texts().contains("Lv2 Stage M"));
    }
}
