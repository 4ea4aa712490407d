import static testkit.Phone.until;
import static testkit.Reach.get;

import java.util.function.BooleanSupplier;

import testkit.Phone;

/** The shooter on the phone of a test: its start, its title menu and what its canvas holds. */
class Shooter {

    /** Screens (the canvas's field screen). */
    static final int TITLE = 0, PLAY = 1, GAME_OVER = 2, HELP = 5, SETTINGS = 6, CAPTION = 8,
            DIALOGUE = 9, SCORES = 11, ABOUT = 21;

    final Phone phone;

    Shooter() throws Exception {
        phone = Phone.start("Hag", 128, 128);
    }

    /** The title menu after the logos (5 cuts each short) and the intro. */
    void title() {
        for (int logo : new int[] { 20, 7 }) {
            if (screen() == logo) {
                phone.press('5');
            }
        }
        until("title", () -> screen() == TITLE && num("stateTimer") >= 10);
    }

    /** From the title menu: New game, then the stage caption, then play. */
    void newGame() {
        choose(0);
        until("caption", () -> screen() == CAPTION && num("stateTimer") > 0);
        phone.press('5');
        until("play", () -> screen() == PLAY && num("moveTimer") >= 10);
    }

    /** Moves the title menu's cursor to the entry and confirms it with 5. */
    void choose(int entry) {
        while (num("selection") != entry) {
            phone.press(num("selection") < entry ? Phone.DOWN : Phone.UP);
        }
        phone.press('5');
    }

    int screen() {
        return num("screen");
    }

    /** True if the canvas draws the text, maybe over several lines (a paint is a frame of the game). */
    boolean shows(String text) {
        return String.join("", phone.drawnTexts(128, 128)).contains(text);
    }

    Object canvas() {
        return phone.current();
    }

    int num(String name) {
        return num(canvas(), name);
    }

    static int num(Object owner, String name) {
        Object v = get(owner, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** The first live enemy (a boss if boss is true), or null. */
    Object enemy(boolean boss) {
        for (Object e : (Object[]) get(canvas(), "enemies")) {
            if (num(e, "alive") == 1 && (!boss || num(e, "boss") == 1)) {
                return e;
            }
        }
        return null;
    }

    Object nearestEnemy() {
        Object nearest = null;
        int best = Integer.MAX_VALUE;
        for (Object e : (Object[]) get(canvas(), "enemies")) {
            int d = Math.abs(num(e, "x") - num("playerX")) + Math.abs(num(e, "y") - num("playerY"));
            if (num(e, "alive") == 1 && d < best) {
                nearest = e;
                best = d;
            }
        }
        return nearest;
    }

    /** Steers the ship for a tenth of a second towards (x, y) (its top left corner), give or take. */
    void steer(int x, int y, int slack) {
        int dx = x - num("playerX"), dy = y - num("playerY");
        if (Math.abs(dx) > 3) {
            phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, 100);
        }
        if (Math.abs(dy) > slack) {
            phone.hold(dy > 0 ? Phone.DOWN : Phone.UP, 100);
        }
    }

    /** Fires at the enemy from its left, level with it, until the check holds. */
    void shootAt(boolean boss, int distance, String what, BooleanSupplier check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached: " + what);
            }
            Object e = enemy(boss);
            if (e != null) {
                steer(Math.max(0, num(e, "x") - distance), num(e, "y") + num(e, "height") / 2 - 8,
                        num(e, "height") / 3);
            }
            phone.type("0000");
        }
    }

    /** Flies the ship into enemies (the boss first) until the check holds. */
    void crash(String what, BooleanSupplier check) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached: " + what);
            }
            Object e = enemy(true) != null ? enemy(true) : nearestEnemy();
            if (e != null) {
                steer(num(e, "x") - 10, num(e, "y") + num(e, "height") / 2 - 20, 3);
            } else {
                Phone.sleep(50);
            }
        }
    }
}
