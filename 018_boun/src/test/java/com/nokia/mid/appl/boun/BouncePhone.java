package com.nokia.mid.appl.boun;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;
import testkit.Reach;

/** Starts the bounce game on the phone and drives it: the helpers of its jobs' tests. */
abstract class BouncePhone {

    static final int W = 128, H = 128;

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.boun.Bounce", W, H);
    }

    /** The menu, once the splash has ended by itself. */
    List menu() {
        return phone.waitFor(List.class);
    }

    void newGame() {
        menu();
        phone.select("New game");
        phone.waitFor(Phone::isCanvas);
    }

    /** A field of the game canvas. */
    int game(String field) {
        return (Integer) Reach.get(phone.current(), field);
    }

    /** Holds the keys down until the check holds. */
    void holdUntil(String what, BooleanSupplier check, int... keys) {
        for (int key : keys) {
            phone.display().keyPressed(key);
        }
        try {
            Phone.until(what, check);
        } finally {
            for (int key : keys) {
                phone.display().keyReleased(key);
            }
        }
    }

    /** True while the game canvas shows and its field has that value. */
    boolean gameIs(String field, int value) {
        return Phone.isCanvas(phone.current()) && game(field) == value;
    }
}
