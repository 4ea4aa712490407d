/*
 * Two scenarios each set up a profile, restart the phone, accept the welcome screen again and read
 * the height back from Settings. The first then builds a strength plan on Monday, Wednesday and
 * Friday and looks for it in the diary. The second answers the profile questions by hand in
 * Imperial units.
 */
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
        // This test never types 180, so the value comes from the profile that newProfile stored,
        // read back after the restart.
        assertEquals("180", ((TextField) height.get(0)).getString());
        fit.command(javax.microedition.lcdui.Command.BACK);
        fit.await("Height and weight");
        fit.command(javax.microedition.lcdui.Command.BACK);

        fit.pick("Training plan");
        fit.pick("Strength");
        fit.choose("Equipment", "None");
        Form days = (Form) fit.await("Training days");
        javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) days.get(0);
        // Each day is set or cleared by its label, so the choice's order does not matter; exactly
        // Mon, Wed and Fri end up selected.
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
        // RIGHT is pressed up to seven times, and the loop stops at the first render that shows
        // Activity. With three planned days a week, one should appear within that span.
        for (int day = 0; day < 7 && !planned; day++) {
            fit.phone.press(testkit.Phone.RIGHT);
            planned = fit.phone.drawnTexts(128, 128).contains("Activity");
        }
        assertTrue("a planned day in the coming week", planned);
    }

    @Test
    public void unitsKeptAcrossRestart() throws Exception {
        FitPhone fit = new FitPhone();
        // Here newProfile is not used, so the units can be set to Imperial along the way.
        fit.phone.waitFor(d -> "Welcome".equals(d == null ? null : d.getTitle()));
        fit.phone.command("Accept");
        fit.text("New password", "");
        fit.choose("Gender", "Male");
        fit.birthDate(1980, 6, 15);
        fit.choose("Units", "Imperial");
        // In these units height takes two fields, 5 and 11, and weight takes 11 and 0.
        fit.fields("Height", "5", "11");
        fit.fields("Weight", "11", "0");
        fit.choose("Endurance", "Medium");
        fit.choose("Strength", "Medium");
        fit.fields("Heart rate", "190", "60");
        fit.await("Fitness coach");

        fit.phone.restart();
        fit.await("Welcome");
        fit.phone.command("Accept");
        fit.pick("Settings");
        fit.pick("Height and weight");
        // waitFor is called directly because the form's title here is Height, not Height cm. The
        // Feet label and the kept 5 show that the unit choice survived the restart as well as the
        // value.
        Form height = (Form) fit.phone.waitFor(d -> d instanceof Form && "Height".equals(d.getTitle()));
        assertEquals("Feet", height.get(0).getLabel());
        assertEquals("5", ((TextField) height.get(0)).getString());
    }
}
