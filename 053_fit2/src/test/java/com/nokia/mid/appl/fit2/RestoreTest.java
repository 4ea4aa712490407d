/*
 * Checks that Today first reports no session. It then builds a strength plan whose days include
 * today, and expects Today afterwards to list Sessions with an entry ending in points.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;


/** Today's planned sessions are restored from the main menu. */
public class RestoreTest {

    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private static boolean is(javax.microedition.lcdui.Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    @Test
    public void todaysSessionsRestored() throws Exception {
        FitPhone fit = new FitPhone();
        fit.newProfile("");
        fit.pick("Today");
        fit.await("No session today");
        fit.ok();

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes DAYS: on a Thursday 5 -
        // 1 = 4 gives Thu.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        fit.pick("Training plan");
        fit.pick("Strength");
        fit.choose("Equipment", "None");
        ChoiceGroup days = (ChoiceGroup) ((Form) fit.await("Training days")).get(0);
        for (int i = 0; i < days.size(); i++) {
            String day = days.getString(i);
            // Today and the day three later are selected, so today always has a session. On
            // Thursday that is Thu and DAYS[(4 + 3) % 7] = DAYS[0], Sun.
            days.setSelectedIndex(i, day.equals(DAYS[today]) || day.equals(DAYS[(today + 3) % 7]));
        }
        fit.ok();
        fit.choose("Session length", "45 min");
        fit.text("Weeks", "8");
        fit.await("Plan ready");

        fit.pick("Today");
        fit.phone.waitFor(d -> is(d, "ListScreen"));
        List<String> sessions = fit.phone.drawnTexts(128, 128);
        assertTrue(sessions.toString(), sessions.contains("Sessions") && sessions.stream().anyMatch(t -> t.endsWith("points")));
    }
}
