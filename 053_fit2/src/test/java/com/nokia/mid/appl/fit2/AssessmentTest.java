/*
 * Creates a profile without a password and stops a workout. From the assessment's Options it
 * checks that Energy and Heart rate each open a text box titled so, and that Feeling lists four
 * levels. It also checks that choosing a level is echoed as the intensity, and that the result
 * form's Points and Total points agree.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A stopped workout's assessment: each text names what its line shows. */
public class AssessmentTest {

    @Test
    public void assessmentTextsNameTheirValues() throws Exception {
        FitPhone fit = new FitPhone();
        fit.newProfile("");
        fit.workoutStopped();
        for (String option : new String[] {"Energy", "Heart rate"}) {
            fit.choose("Options", option);
            fit.phone.waitFor(d -> d instanceof TextBox && option.equals(d.getTitle()));
            // BACK returns to the Options list, which the next round chooses from again.
            fit.command(Command.BACK);
        }

        fit.choose("Options", "Feeling");
        // The Feeling form is found by its first item's label, not by its title.
        Form form = (Form) fit.phone.waitFor(d -> d instanceof Form && "Feeling".equals(((Form) d).get(0).getLabel()));
        ChoiceGroup feeling = (ChoiceGroup) form.get(0);
        List<String> levels = new ArrayList<>();
        for (int i = 0; i < feeling.size(); i++) {
            levels.add(feeling.getString(i));
        }
        assertEquals("[Easy, Medium, Hard, Maximal]", levels.toString());
        fit.choose("Feeling", "Hard");
        fit.await("Intensity: Hard");

        // A first workout's points are the whole total.
        Form result = (Form) fit.await("Result");
        assertEquals("Points", result.get(0).getLabel());
        assertEquals("Total points", result.get(2).getLabel());
        assertEquals(((StringItem) result.get(0)).getText(), ((StringItem) result.get(2)).getText());
    }
}
