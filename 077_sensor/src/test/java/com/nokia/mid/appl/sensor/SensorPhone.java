package com.nokia.mid.appl.sensor;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import testkit.Phone;
import testkit.Reach;

/**
 * Starts the sensor application on a phone with BlueCove's emulated Bluetooth stack and its own
 * file system, and reads its list screens (custom items: first and second text line a row).
 */
abstract class SensorPhone {

    Phone phone;

    @Before
    public void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("sensor").toString());
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        phone = Phone.start("com.nokia.mid.appl.sensor.Sensor", 176, 208);
        phone.waitFor(d -> titled("Sensor"));
    }

    @After
    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * MicroEmulator keeps the timeout an alert was shown with, and undoes a screen set while the
     * next one comes up: the wait alert the application has dismissed (cut short to 1 ms) is ended
     * here, its alert screen showing what comes next, as the phone would.
     */
    void expire() {
        Displayable d = phone.current();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object screens = Reach.get(Reach.get(midlet, "controller"), "screens");
        if (d instanceof Alert && d == Reach.get(screens, "waitAlert") && !(boolean) Reach.get(screens, "waitShowing")) {
            Reach.call(screens, "showNotify");
        }
    }

    /** Waits for what only the awaited screen shows, ending cut-short wait alerts meanwhile. */
    void await(String what, BooleanSupplier check) {
        Phone.until(what, () -> {
            expire();
            return check.getAsBoolean();
        });
    }

    boolean titled(String title) {
        Displayable d = phone.current();
        return d != null && title.equals(d.getTitle());
    }

    /** The rows of a list screen, each its text lines joined by " / ". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        Displayable d = phone.current();
        if (d != null && d.getClass().getSimpleName().equals("MenuForm")) {
            for (Object item : (Vector<?>) Reach.get(d, "items")) {
                Vector<?> lines = (Vector<?>) Reach.get(Reach.get(item, "model"), "options");
                StringBuilder row = new StringBuilder();
                for (int i = 0; lines != null && i < lines.size() && i < 2; i++) {
                    row.append(i > 0 ? " / " : "").append(lines.elementAt(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Chooses a List entry with the select key: the List's own select command. */
    void choose(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        phone.run((javax.microedition.lcdui.Command) Reach.get(list, "selCommand"), list);
    }

    /** Selects the row of a list screen that starts with the text, with the Select command. */
    void pick(String row) {
        await("row " + row, () -> rows().stream().anyMatch(r -> r.startsWith(row)));
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(row)) {
                Reach.call(phone.current(), "setSelectedIndex", i);
                break;
            }
        }
        phone.command("Select");
    }
}
