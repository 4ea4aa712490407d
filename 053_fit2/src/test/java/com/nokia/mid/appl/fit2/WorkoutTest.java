/*
 * Creates a profile and runs a workout to its result, then leaves it with Done. It then opens the
 * diary's current day and expects a line ending in points.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import testkit.Phone;

/** A workout's steps run with their timer; the result goes to the diary and is reviewed. */
public class WorkoutTest {

    private static boolean is(javax.microedition.lcdui.Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    @Test
    public void workoutTimedSavedAndReviewed() throws Exception {
        FitPhone fit = new FitPhone();
        fit.newProfile("");
        fit.workoutResult();
        fit.phone.command("Done");

        fit.pick("Diary");
        fit.phone.waitFor(d -> is(d, "CalendarCanvas"));
        // FIRE opens the day the calendar starts on, where the workout just finished should be
        // listed.
        fit.phone.press(Phone.FIRE);
        fit.phone.waitFor(d -> is(d, "ListScreen"));
        List<String> diary = fit.phone.drawnTexts(128, 128);
        assertTrue(diary.toString(), diary.stream().anyMatch(t -> t.endsWith("points")));
    }
}
