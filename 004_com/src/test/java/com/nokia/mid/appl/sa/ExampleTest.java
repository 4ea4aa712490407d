/*
 * Runs the library's example MIDlet once in a headless emulator, waits until its screen says done,
 * then keeps the screen's lines. Each test asserts that particular lines of one job's output
 * appear; shows checks only containment, so order is not tested.
 */
package com.nokia.mid.appl.sa;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.Test;

import testkit.Phone;

/**
 * The library's services called by its example start in the phone: the part's own servers answer
 * its clients over the localmsg hub and the Conv-BEB codec; each test checks one job's lines.
 */
public class ExampleTest {

    /**
     * Filled once by runExample and read by every test.
     */
    private static List<String> lines;

    @BeforeClass
    public static void runExample() throws Exception {
        // The MIDlet's own class loader, as under ./run: its copies of com.nokia.mid.s40.io meet the
        // emulator's localmsg hub only through the hub's hand-over.
        Headless.main(new String[] {"--rms", "memory", "com.nokia.mid.appl.sa.Example"});
        // Without this wait the snapshot could be taken while jobs are still writing; done is the
        // example's last line.
        Phone.until("the example's last line", () -> texts().contains("done"));
        lines = texts();
    }

    /**
     * Reads the lines afresh from whatever the emulator currently displays, so successive calls
     * may differ.
     */
    private static List<String> texts() {
        return Phone.texts(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    private static void shows(String line) {
        // The message lists every captured line, so a failing check shows what did appear.
        assertTrue(line + " in " + lines, lines.contains(line));
    }

    @Test
    public void registriesOneAndTwoRegisterDiscoverUpdateNotifyAndDeregister() {
        shows("registry 2.0 notify 1: demo.echo Active");
        shows("registry 2.0 discover: 1 localmsg://nokia.testservice Active");
        shows("registry S40 update: true");
        shows("registry 2.0 notify 1: demo.echo Suspended");
        shows("registry S40 discover: 1 demo.echo Suspended");
        shows("registry 2.0 deregister: true");
        // Registry 1.0 shows only the URI, without the state that the 2.0 discover line carries.
        shows("registry 1.0 discover: 1 localmsg://nokia.testservice");
        shows("registry 1.0 deregister: true");
    }

    @Test
    public void phonebookAddsReadsModifiesNotifiesDeletesAndDeletesAll() {
        shows("phonebook memory: 500 0 500");
        shows("phonebook notify 1");
        shows("phonebook read: alice alice");
        shows("phonebook modified: Al");
        shows("phonebook delete: 2 to 1, first now bob");
        shows("phonebook after delete all: 0");
        // Checked against the live screen rather than the snapshot, because this notification may
        // arrive only after done.
        Phone.until("phonebook notify 8", () -> texts().contains("phonebook notify 8"));
    }

    @Test
    public void uiStatusGetsSetsNotifiesAndQueries() {
        shows("profile language: en US");
        shows("profile power saving: Disabled");
        shows("profile set: true");
        shows("profile notify power_saving PowerSaver");
        shows("profile power saving now: PowerSaver");
        shows("profile query: 1 en US");
    }

    @Test
    public void activeStandbyOneAndTwoPassActivationOptionAndKeyEvents() {
        shows("active standby activated example 240x50");
        shows("active standby key 1");
        shows("active standby: registered, updated, deregistered");
        shows("active standby 2 activated");
        shows("active standby 2 option 1");
        shows("active standby 2 key 0");
        shows("active standby 2: registered, updated, deregistered");
    }

    @Test
    public void imageIsScaledThroughTheRegistryAndTheTestServerEchoes() {
        shows("image scaled: file:///e:/photo.jpg.tmp");
        shows("test version: 1.0.1");
        shows("test echo: Hello:3");
    }

    @Test
    public void anUnknownMethodAndAnOfferedVersionNoneHasAreRefused() {
        // Refusals are part of the expected output: an unknown method yields an error status, and
        // an unsupported version yields null.
        shows("unknown method: Error MethodNotRecognized");
        shows("version 9.0: null");
    }
}
