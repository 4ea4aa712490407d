package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/** The rally game on the test phone: its menus and keys, read from the running game. */
final class Rally {

    final Phone phone;

    Rally() throws IOException {
        phone = Phone.start("com.nokia.mid.appl.rally3d.TheMidlet", 176, 208);
    }

    Object game() {
        return Reach.get(MIDletBridge.getCurrentMIDlet(), "engine");
    }

    Object get(String field) {
        return Reach.get(game(), field);
    }

    Object profile(String field) {
        return Reach.get(get("profile"), field);
    }

    List<String> items() {
        String[] labels = (String[]) get("itemLabels");
        return labels == null ? Arrays.asList() : Arrays.asList(labels).subList(0, (Integer) get("itemCount"));
    }

    /** The text lines the game laid out last (help, best times). */
    List<String> lines() {
        String[] lines = (String[]) get("lines");
        return lines == null ? Arrays.asList() : Arrays.asList(lines);
    }

    /** Waits for the menu with these items (its title as given; null for the main menu). */
    void menu(String title, String... items) {
        Phone.until(title + " " + Arrays.toString(items), () -> {
            if (game() == null) {
                return false;
            }
            Object headFont = get("headFont");
            return (title == null ? headFont == null : title.equals(headFont))
                    && items().equals(Arrays.asList(items)) && (Integer) get("screen") == 2;
        });
    }

    static final String[] TRACKS = {"Track 1", "Track 2", "Track 3", "Track 4", "Track 5", "Track 6",
        "Track 7", "Track 8", "Track 9", "Track 10", "Track 11", "Track 12"};

    Object race(String field) {
        return Reach.get(get("cr"), field);
    }

    /** From the main menu to a race of this mode on track 1 with car 1, until its times table. */
    void startRace(String mode, String... modeItems) {
        menu(null, "Play", "Best times", "Options", "Help");
        choose("Play");
        menu("Select mode", "Cup", "Time attack", "Bluetooth");
        choose(mode);
        if (modeItems.length > 0) {
            menu("Cup", modeItems);
            choose(modeItems[0]);
        }
        menu("Select track", TRACKS);
        choose("Track 1");
        menu("Select car", "Car 1", "Car 2", "Car 3", "Car 4");
        choose("Car 1");
        Phone.until("the race's times table", () -> (Integer) get("screen") == 4);
    }

    /** Presses a key until the game has taken it, then lets it go. */
    void key(int code) {
        Phone.until("the last key let go", () -> (Integer) get("prevKeyMask") == 0);
        phone.display().keyPressed(code);
        Phone.until("key " + code + " taken", () -> (Integer) get("prevKeyMask") != 0);
        phone.display().keyReleased(code);
    }

    /** Moves to the item of the current menu and chooses it. */
    void choose(String item) {
        // The key that left the last menu is let go only by a running menu loop: a menu with the
        // same items may still be rebuilt before that.
        Phone.until("the last key let go", () -> (Integer) get("prevKeyMask") == 0);
        int target = items().indexOf(item);
        if (target < 0) {
            throw new AssertionError(item + " not in " + items());
        }
        while ((Integer) get("selected") != target) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
    }
}
