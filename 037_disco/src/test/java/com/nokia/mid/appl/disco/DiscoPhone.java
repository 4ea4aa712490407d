package com.nokia.mid.appl.disco;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;
import testkit.Reach;

/** Starts the disco game on the phone and drives it: the helpers of its jobs' tests. */
abstract class DiscoPhone {

    static final int W = 128, H = 128;

    Phone phone;
    /** The game's canvas, once a level plays. */
    Displayable game;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.disco.GameMIDlet", W, H);
    }

    static boolean is(Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    static boolean titled(Displayable d, String title) {
        return d != null && title.equals(d.getTitle());
    }

    /** A key on the title screen: the menu. */
    void toMenu() {
        phone.waitFor(d -> is(d, "TitleCanvas"));
        phone.press('5');
        phone.waitFor(d -> d instanceof List && titled(d, "Menu"));
    }

    /** New game, the level's entry, then OK on its intro: the level plays. */
    void play(int level) {
        phone.select("New game");
        phone.waitFor(d -> titled(d, "Levels"));
        phone.select("Level " + level);
        intro();
    }

    /** OK on a level's intro form: the game canvas. */
    void intro() {
        phone.waitFor(d -> d instanceof Form && titled(d, "Info"));
        phone.command("OK");
        game = phone.waitFor(d -> is(d, "DiscoCanvas"));
    }

    /** The left soft key opens the shop; a section of it by name. */
    void shop(String section) {
        if (phone.current() == game) {
            phone.press(Phone.SOFT1);
        }
        phone.waitFor(d -> titled(d, "Shop"));
        phone.select(section);
    }

    /** Chooses an entry of the current shop list and confirms it; back on the list. */
    void buy(String entry) {
        phone.select(entry);
        phone.waitFor(d -> d instanceof Form && titled(d, entry));
        phone.command("OK");
        alert();
    }

    /**
     * The text of the alert shown now, or null; waits until it has gone. (MicroEmulator shows an
     * alert at once but the screen set just before it later, so that screen may hide it.)
     */
    String alert() {
        Displayable d = phone.current();
        for (int i = 0; i < 10 && !(d instanceof Alert); i++) {
            Phone.sleep(20);
            d = phone.current();
        }
        if (!(d instanceof Alert)) {
            return null;
        }
        Displayable alert = d;
        phone.waitFor(x -> x != alert);
        return ((Alert) alert).getString();
    }

    /** A figure of the shop's status form ("Money 1990" for "Money"), then back to the shop. */
    int status(String figure) {
        shop("Status");
        phone.waitFor(d -> titled(d, "Status"));
        String value = null;
        for (String text : phone.texts()) {
            if (text.startsWith(figure + " ")) {
                value = text.substring(figure.length() + 1);
            }
        }
        phone.command("Back");
        phone.waitFor(d -> titled(d, "Shop"));
        if (value == null) {
            fail("no " + figure + " on the status form");
        }
        return Integer.parseInt(value);
    }

    /** Sets a field of the running game's model (fixed point: money << 14), to near a goal. */
    void setModel(String field, int value) {
        Reach.set(Reach.get(game, "state"), field, value);
    }

    /**
     * The first text the game canvas draws that matches, within the time, or null. The canvas
     * draws only when a frame has passed since its last paint, so it is asked often.
     */
    String drawn(String pattern, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (phone.current() == game) {
                for (String text : phone.drawnTexts(W, H)) {
                    if (text.matches(pattern)) {
                        return text;
                    }
                }
            }
            Phone.sleep(1);
        }
        return null;
    }

    /** The game canvas as painted on a frame (one that draws its top bar). */
    int[] frame() {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (System.currentTimeMillis() < end) {
            int[] rgb = phone.render(W, H);
            if (rgb[10 * W + 64] == 0xDADADA) {
                return rgb;
            }
            Phone.sleep(1);
        }
        throw new AssertionError("the game drew no frame");
    }
}
