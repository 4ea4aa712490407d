package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

/** The first start asks to accept the terms; declining quits, accepting leads on. */
public class StartTest {

    @Test
    public void declineQuitsAcceptMakesProfileThenMainMenu() throws Exception {
        FitPhone fit = new FitPhone();
        fit.await("Welcome");
        fit.phone.command("Decline");
        Phone.until("the coach ends", fit.phone::ended);

        fit.phone.restart();
        fit.newProfile("");
        assertTrue(fit.phone.texts().containsAll(java.util.Arrays.asList(
                "Workout", "Today", "Training plan", "Diary", "Settings", "Sync")));
    }
}
