package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;

import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import testkit.Phone;
import testkit.Reach;

/**
 * Starts the Bluetooth race on the phone (its descriptor asks for a host's password) and drives
 * it: the helpers of its jobs' tests.
 */
abstract class RacePhone {

    static final String MENU = "Bluetooth Race";

    Phone phone;

    @Before
    public void start() throws Exception {
        // The phones' Bluetooth: BlueCove's emulated stack, its devices in this JVM; the
        // application's threads use this one, the other phone's threads their own.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        phone = Phone.start("com.nokia.mid.appl.bluetoothrace.GameMIDlet", 128, 128,
                Collections.singletonMap("Sumea-PasswordQuery-On", "1"));
    }

    @After
    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Object race() {
        return Reach.get(midlet(), "gameCanvas");
    }

    int race(String field) {
        return (int) Reach.get(race(), field);
    }

    boolean titled(String title) {
        Displayable d = phone.current();
        return d != null && title.equals(d.getTitle());
    }

    /** What the current screen shows, blank labels left out. */
    List<String> shown() {
        List<String> texts = phone.texts();
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /** A key on the title opens the menu list. */
    void toMenu() {
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("MenuMode"));
        phone.press('5');
        phone.waitFor(d -> titled(MENU));
    }

    /** Menu, New game, Single player: the race runs once its start lights are over. */
    void toRace() {
        phone.select("New game");
        phone.waitFor(d -> titled("New game"));
        phone.select("Single player");
        phone.waitFor(d -> d == race());
        waitFor("state", 2);
    }

    void waitFor(String field, int value) {
        Phone.until(field + " " + value, () -> race(field) == value);
    }

    /** New game, Host game: name, password, player name; the chat form waits for players. */
    void host(String game, String password, String player) {
        toMenu();
        phone.select("New game");
        phone.waitFor(d -> titled("New game"));
        phone.select("Host game");
        phone.waitFor(d -> titled("Game name"));
        phone.enter("", game);
        phone.command("OK");
        phone.waitFor(d -> titled("Password"));
        phone.enter("", password);
        phone.command("OK");
        phone.waitFor(d -> titled("Your name"));
        phone.enter("", player);
        phone.command("OK");
        phone.waitFor(d -> titled(player));
    }

    /** The other phone finds the game and joins it as player. */
    OtherPhone otherJoins(String game, String password, String player) throws Exception {
        List<String[]> games = OtherPhone.findGames();
        assertEquals(1, games.size());
        assertEquals(game, games.get(0)[0]);
        OtherPhone other = OtherPhone.join(games.get(0)[1]);
        assertEquals(password, other.expect(0));
        other.expect(1);
        other.send(1, player);
        phone.waitFor(d -> shown().contains(player + " joining"));
        return other;
    }

    /**
     * The other phone hosts a game; Join game finds it and connects. The host sends its password
     * and player name, and the phone asks for the password.
     */
    OtherPhone joinHostedGame(String game, String password, String player) throws Exception {
        StreamConnectionNotifier notifier = OtherPhone.host(game);
        // Waiting for a client makes the game's service record searchable.
        FutureTask<OtherPhone> accepted = new FutureTask<>(() -> OtherPhone.accepted(notifier));
        new Thread(accepted).start();
        toMenu();
        phone.select("Join game");
        phone.waitFor(d -> titled("Games found"));
        assertEquals(Arrays.asList("Games found", game), shown());
        phone.select(game);
        OtherPhone host = accepted.get(Phone.WAIT, TimeUnit.MILLISECONDS);
        host.send(0, password);
        host.send(1, player);
        phone.waitFor(d -> titled("Enter password"));
        return host;
    }

    /** Puts the car on the track profile's last straight but four: checkpoint 18000 comes next. */
    void nearFinish() {
        Reach.set(race(), "segmentIndex", 70);
        Reach.set(race(), "segmentProgress", 0);
    }
}
