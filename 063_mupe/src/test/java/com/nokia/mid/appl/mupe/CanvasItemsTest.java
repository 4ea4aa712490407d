/*
 * Starts the client in an emulated 176 x 208 phone against a local server on port 47304, whose
 * answers are rewritten so each screen carries the extra hooks, commands and groups the tests
 * need. The tests press keys and commands, then wait with Phone.until for the client's state, read
 * through reflection (selected item, item attributes, zOrder, yoffset) or from rendered pixels.
 * Each test starts from the main canvas, and the server is stopped after every test.
 */
package com.nokia.mid.appl.mupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import testkit.Phone;
import testkit.Reach;

/**
 * The tilemap draws the server's tile, a prompt takes keys, text scrolls, Exit ends; clearfocus
 * closes a modal group that a key opened; a hidden modal group's saved focus is not taken again;
 * the selector moving within a group does not enter the group again; a centred canvas's full
 * redraw reaches the screen where the canvas lies; sendtoback puts the second item of a group behind
 * the first.
 */
public class CanvasItemsTest {
    /**
     * JUnit builds a new instance for each test method, so each test runs with its own client and
     * server.
     */
    private final Mupe mupe = new Mupe(new MupeServer(47304) {
        @Override
        String answer(String request) {
            // Item A gets a key 9 hook with sendtoback; the chosen canvas becomes full screen at
            // 160 x 180 with a Show command that sets a red background; the main screen gets hooks
            // on 5 (group dlg, then clearfocus), 4 (the box shown), 7 (the box hidden) and a
            // selector_enter hook that sets the title to Entered.
            return super.answer(request).replace("text='Item A'>", "text='Item A'><on_num9_down><sendtoback/>"
                    + "</on_num9_down>").replace("'chosen' fullscreen='false'>", "'chosen' fullscreen='true'"
                    + " defaultsize='160x180'><command label='Show' hook='on_show'/>"
                    + "<on_show><setcolors bgcolor='ff0000'/></on_show>")
                    .replace("<allowuserinput/>", "<on_num5_down>"
                    + "<group id='dlg' modal='true' x='20' y='40' width='100' height='30'>"
                    + "<string id='ok' x='2' y='2' selectable='true' text='OK'/></group>"
                    + "<clearfocus/></on_num5_down><on_num4_down>" + BOX.replace("%s", "")
                    + "</on_num4_down><on_num7_down>" + BOX.replace("%s", " visible='false'")
                    + "</on_num7_down><on_selector_enter><settext to='main/title' text='Entered'/>"
                    + "</on_selector_enter><allowuserinput/>");
        }
    }, 47304);

    /** A modal group that hides itself on 6. */
    private static final String BOX = "<group id='box' modal='true' x='20' y='40' width='100' height='30'%s>"
            + "<string id='yes' x='2' y='2' selectable='true' text='Yes'/>"
            + "<on_num6_down><hide/></on_num6_down></group>";

    /**
     * The field initialiser can throw, so every constructor has to declare the exception.
     */
    public CanvasItemsTest() throws Exception {
    }

    @After
    public void stop() {
        mupe.stop();
    }

    @Test
    public void tilemapPromptScrolledTextAndExit() {
        mupe.screen("main");
        // The tilemap at (2, 100): 4 x 2 tiles of 16 x 16, blue inside a white frame.
        int[] rgb = mupe.phone.render(176, 208);
        // Pixels are read row by row, index = y * 176 + x; this is the centre of the first tile.
        assertEquals(0x0000FF, rgb[(100 + 8) * 176 + 2 + 8]);
        assertEquals(0x0000FF, rgb[(100 + 24) * 176 + 2 + 56]);
        // Point (10, 116) lies on the line between the two tile rows, which must be white, not
        // blue.
        assertEquals(0xFFFFFF, rgb[(100 + 16) * 176 + 2 + 8]);

        // Three presses down from the first item are expected to bring the selector to the prompt.
        for (int i = 0; i < 3; i++) {
            mupe.phone.press(Phone.DOWN);
        }
        Phone.until("the selector on the prompt", () -> "p".equals(mupe.selected()));
        // Only the length of the text is checked, not which character key 2 gave.
        mupe.phone.press('2');
        Phone.until("the typed letter", () -> {
            String text = mupe.attribute("main", "p", "text");
            return text != null && text.length() == 1;
        });

        for (int i = 0; i < 3; i++) {
            mupe.phone.press(Phone.UP);
        }
        Phone.until("the selector on Item A", () -> "a".equals(mupe.selected()));
        mupe.phone.press(Phone.FIRE);
        mupe.screen("chosen");
        Object text = Reach.call(mupe.phone.current(), "getItem", "chosen", "long");
        assertEquals(0, Reach.get(text, "yoffset"));
        mupe.phone.press('8');
        // Key 8 moves the text by 12 pixels, so yoffset goes from 0 to -12.
        Phone.until("the text scrolled", () -> (Integer) Reach.get(text, "yoffset") == -12);

        mupe.phone.command("Exit");
        Phone.until("the end", () -> mupe.phone.ended());
        assertTrue(mupe.phone.ended());
    }

    @Test
    public void clearFocusClosesTheModalGroupAndKeysWorkOn() {
        mupe.screen("main");
        // Key 5 defines the modal group dlg and then runs clearfocus; key 1 still reaching the
        // screen's hook shows no modal group holds the keys any more.
        mupe.phone.press('5');
        mupe.phone.press('1');
        Phone.until("the key hook after clearfocus",
                () -> "Key 1 pressed".equals(mupe.attribute("main", "title", "text")));
        assertEquals("a", mupe.selected());
    }

    @Test
    public void aHiddenModalGroupRedefinedLeavesTheSelectorWhereItIs() {
        mupe.screen("main");
        mupe.phone.press(Phone.DOWN);
        Phone.until("the selector on Item B", () -> "b".equals(mupe.selected()));
        // Key 4 defines the visible box, and the selector enters it on Yes; key 6 then hides the
        // box.
        mupe.phone.press('4');
        Phone.until("the selector in the modal group", () -> "yes".equals(mupe.selected()));
        mupe.phone.press('6');
        Phone.until("the selector back in the main group", () -> "a".equals(mupe.selected()));
        // Key 7 defines the box again, hidden; key 1 still working and the selector staying on a
        // show its saved focus is not taken.
        mupe.phone.press('7');
        mupe.phone.press('1');
        Phone.until("the key hook after the group is defined again",
                () -> "Key 1 pressed".equals(mupe.attribute("main", "title", "text")));
        assertEquals("a", mupe.selected());
    }

    @Test
    public void theSelectorMovingWithinTheGroupDoesNotEnterItAgain() {
        mupe.screen("main");
        // The selector_enter hook runs once when the screen first puts the selector in the main
        // group.
        Phone.until("the group entered", () -> "Entered".equals(mupe.attribute("main", "title", "text")));
        mupe.phone.press('1');
        Phone.until("the key hook", () -> "Key 1 pressed".equals(mupe.attribute("main", "title", "text")));
        mupe.phone.press(Phone.DOWN);
        Phone.until("the selector on Item B", () -> "b".equals(mupe.selected()));
        mupe.phone.serially();
        // The title still reading Key 1 pressed after the move from a to b shows selector_enter
        // did not run again.
        assertEquals("Key 1 pressed", mupe.attribute("main", "title", "text"));
    }

    @Test
    public void aFullRedrawOfACentredCanvasReachesTheScreenUpToItsRightEdge() {
        mupe.screen("main");
        mupe.phone.press(Phone.FIRE);
        mupe.screen("chosen");
        // The Show hook sets the background red, which needs a full redraw of the canvas.
        mupe.phone.command("Show");
        // The 160 x 180 area lies 8 right and 5 down on the 176 x 190 screen: its right edge at 167.
        Phone.until("the new background shown at the right edge", () -> {
            int[] rgb = new int[1];
            // Column 164 lies in the last columns of the area (8 to 167), so it turns red only if
            // the redraw covers the area's right part.
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, 164, 100, 1, 1);
            return (rgb[0] & 0xFFFFFF) == 0xFF0000;
        });
    }

    @Test
    public void sendToBackPutsTheSecondItemBehindTheFirst() {
        mupe.screen("main");
        // Key 9 runs Item A's sendtoback hook; zOrder of the main group is then expected to hold a
        // at index 0.
        mupe.phone.press('9');
        Object main = Reach.get(mupe.phone.current(), "defaultGroup");
        Phone.until("Item A first in the drawing order",
                () -> "a".equals(Reach.get(((Vector) Reach.get(main, "zOrder")).elementAt(0), "id")));
    }
}
