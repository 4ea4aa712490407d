/*
 * Runs one scenario against a new profile whose password is 4321. A wrong password brings Wrong
 * password and then the prompt again, and the right one reaches the height form. An empty height
 * brings Bad height, and the form then returns with its field still empty.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A wrong profile password is refused, the right one opens the field; bad values too. */
public class MistakeTest {

    @Test
    public void wrongPasswordRefusedAndEmptyHeightRefused() throws Exception {
        FitPhone fit = new FitPhone();
        fit.newProfile("4321");
        fit.pick("Settings");
        fit.pick("Height and weight");
        fit.text("Enter password", "1111");
        fit.await("Wrong password");
        TextBox prompt = (TextBox) fit.await("Enter password");
        prompt.setString("4321");
        fit.ok();
        // The height form is reached only after the refusal and the retyped password, so this step
        // also checks that the right password opens it.
        Form height = (Form) fit.await("Height cm");
        ((TextField) height.get(0)).setString("");
        fit.ok();
        fit.await("Bad height");
        height = (Form) fit.await("Height cm");
        assertEquals("", ((TextField) height.get(0)).getString());
    }
}
