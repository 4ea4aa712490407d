package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The profile is kept across restarts; a training plan is built from the answers. */
public class ProfileTest {

    @Test
    public void profileKeptAndPlanBuilt() throws Exception {
        FitPhone fit = new FitPhone();
        fit.newProfile("");

        fit.phone.restart();
        fit.await("Welcome");
        fit.phone.command("Accept");
        fit.pick("Settings");
        fit.pick("Height and weight");
        Form height = (Form) fit.await("Height cm");
        assertEquals("180", ((TextField) height.get(0)).getString());
        fit.command(javax.microedition.lcdui.Command.BACK);
        fit.await("Height and weight");
        fit.command(javax.microedition.lcdui.Command.BACK);

        fit.pick("Training plan");
        fit.pick("Strength");
        fit.choose("Equipment", "None");
        Form days = (Form) fit.await("Training days");
        javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) days.get(0);
        for (int i = 0; i < choice.size(); i++) {
            String day = choice.getString(i);
            choice.setSelectedIndex(i, day.equals("Mon") || day.equals("Wed") || day.equals("Fri"));
        }
        fit.ok();
        fit.choose("Session length", "45 min");
        fit.text("Weeks", "8");
        fit.await("Plan ready");
        fit.pick("Diary");
        // The plan's first sessions fall on the next Monday, Wednesday and Friday.
        fit.phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("CalendarCanvas"));
        boolean planned = false;
        for (int day = 0; day < 7 && !planned; day++) {
            fit.phone.press(testkit.Phone.RIGHT);
            planned = fit.phone.drawnTexts(128, 128).contains("Activity");
        }
        assertTrue("a planned day in the coming week", planned);
    }
}
