package com.nokia.mid.appl.coin;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/**
 * Starts the coin flipper as the phone does and reads its state. The app's classes are loaded by
 * the phone, so its objects are reached by name.
 */
final class Coin {

    static final int WIDTH = 176, HEIGHT = 208;

    private Coin() {
    }

    static Phone start() throws Exception {
        return Phone.start("com.nokia.mid.appl.coin.Main", WIDTH, HEIGHT);
    }

    static boolean is(Displayable d, String simpleName) {
        return d != null && d.getClass().getSimpleName().equals(simpleName);
    }

    /** Waits for the main menu with its commands (no flip running). */
    static void toMenu(Phone phone) {
        phone.waitFor(d -> is(d, "MainMenuCanvas") && Phone.commands(d).size() == 7);
    }

    /** The running app's single instance of this manager (GameState, AudioManager). */
    static Object manager(String name) {
        try {
            return Reach.call(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                    .loadClass("com.nokia.mid.appl.coin.manager." + name), "getInstance");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GameState's method of that name, called with args. */
    static Object state(String method, Object... args) {
        return Reach.call(manager("GameState"), method, args);
    }

    /** Flips once from the main menu and waits until the coin has landed. */
    static void flip(Phone phone) {
        toMenu(phone);
        phone.command("Flip");
        phone.waitFor(d -> Phone.commands(d).size() <= 1);
        toMenu(phone);
    }
}
