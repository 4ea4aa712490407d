package com.nokia.mid.appl.mupe;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import testkit.Phone;

/** Keys move the selector and run the screen's hooks; selecting an item sends it, screen after screen. */
public class KeysTest {
    private final Mupe mupe = new Mupe(47302);

    public KeysTest() throws Exception {
    }

    @After
    public void stop() {
        mupe.stop();
    }

    @Test
    public void keysRunHooksAndSelectingAsksForTheNextScreen() {
        mupe.screen("main");
        mupe.phone.press('1');
        Phone.until("the key hook", () -> "Key 1 pressed".equals(mupe.attribute("main", "title", "text")));
        mupe.phone.press(Phone.DOWN);
        Phone.until("the selector on Item B", () -> "b".equals(mupe.selected()));
        mupe.phone.press(Phone.FIRE);
        mupe.screen("chosen");
        assertEquals("Chosen: b", mupe.attribute("chosen", "head", "text"));
        // Every screen creates its items by class name: many screens in a row keep coming.
        for (int i = 0; i < 8; i++) {
            mupe.phone.press(Phone.FIRE);
            mupe.screen("main");
            mupe.phone.press(Phone.FIRE);
            mupe.screen("chosen");
        }
    }
}
