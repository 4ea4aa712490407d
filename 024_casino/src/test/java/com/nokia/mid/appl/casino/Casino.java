package com.nokia.mid.appl.casino;

import static testkit.Reach.get;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

import testkit.Phone;

/** The casino phone of a test: its start, its menus and the state of the game it runs. */
class Casino {

    final Phone phone;

    Casino() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.casino.common.CasinoMIDlet", 240, 320,
                Collections.singletonMap("Period-Speed-ms", "50"));
    }

    /** An application class, as the phone's class loader has it. */
    static Class<?> type(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                    .loadClass("com.nokia.mid.appl.casino." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(String type, String name) {
        return get(type(type), name);
    }

    static int number(String type, String name) {
        return ((Number) field(type, name)).intValue();
    }

    /** The list titled Casino that holds this entry: the main menu or the game list. */
    List menu(String entry) {
        return (List) phone.waitFor(d -> d instanceof List && Phone.texts(d).contains(entry));
    }

    /** From the main menu: New player, the character at index, the game list. */
    void newPlayer(int index) {
        menu("New player");
        phone.select("New player");
        if (phone.current() instanceof javax.microedition.lcdui.Form) {
            phone.command("Yes");
        }
        phone.waitFor(d -> "Choose a player".equals(phone.title()));
        phone.select(index);
        menu("Hold'em");
    }

    /** Starts a game from the game list and waits for its canvas. */
    void play(String game) {
        menu("Hold'em");
        phone.select(game);
        phone.waitFor(Phone::isCanvas);
    }

    /** The cash of the character (setting 253). */
    static int cash() {
        return (Integer) testkit.Reach.call(type("common.SettingsStore"), "getSetting", (short) 253);
    }

    /**
     * Waits until the check holds, painting the game's canvas meanwhile as the phone's repaint
     * timer does (the games move on in paint), a few frames between two checks.
     */
    void until(String what, java.util.function.BooleanSupplier check) {
        Phone.until(what, () -> {
            for (int i = 0; i < 8 && phone.current() instanceof Canvas; i++) {
                phone.render(240, 320);
            }
            return check.getAsBoolean();
        });
    }
}
