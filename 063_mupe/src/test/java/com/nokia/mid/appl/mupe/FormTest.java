/*
 * Drives the form path end to end: from the main canvas two presses down and FIRE open the details
 * form, its name, choice and gauge are set, and Send submits them. The server echoes the values
 * back on the result canvas, so each field type's value has to reach the server as entered.
 */
package com.nokia.mid.appl.mupe;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import org.junit.After;
import org.junit.Test;
import testkit.Phone;

/** A form screen; the entered values reach the server and come back in its reply. */
public class FormTest {
    /**
     * Each test class uses its own port, so the servers of different classes do not clash.
     */
    private final Mupe mupe = new Mupe(47303);

    public FormTest() throws Exception {
    }

    @After
    public void stop() {
        mupe.stop();
    }

    @Test
    public void enteredValuesComeBackFromTheServer() {
        mupe.screen("main");
        mupe.phone.press(Phone.DOWN);
        mupe.phone.press(Phone.DOWN);
        Phone.until("the selector on Form", () -> "form".equals(mupe.selected()));
        mupe.phone.press(Phone.FIRE);
        Form form = (Form) mupe.screen("details");
        assertEquals("Details", form.getTitle());
        // Item 3 of the form is an image item whose image must be 16 pixels wide.
        assertEquals(16, ((ImageItem) form.get(3)).getImage().getWidth());
        mupe.phone.enter("Name", "Ann");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((Gauge) form.get(2)).setValue(7);
        mupe.phone.command("Send");
        mupe.screen("result");
        // Choice index 1 is expected to come back as green and the gauge value 7 as Level: 7.
        assertEquals("Name: Ann", mupe.attribute("result", "t1", "text"));
        assertEquals("Colour: green", mupe.attribute("result", "t2", "text"));
        assertEquals("Level: 7", mupe.attribute("result", "t3", "text"));
    }
}
