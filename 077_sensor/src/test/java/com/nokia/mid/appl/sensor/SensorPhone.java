package com.nokia.mid.appl.sensor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        // The phone's memory, as ./run gives it: JSR-75 root "c", the application's private
        // folder at its top, the photos in c/Images.
        Path memory = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem");
        Files.createDirectories(memory.resolve("c/Images"));
        System.setProperty("fileconn.dir.private", "file:///c/");
        System.setProperty("fileconn.dir.photos", "file:///c/Images/");
        System.setProperty("fileconn.dir.photos.name", "Images");
        files(memory);
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        phone = Phone.start("com.nokia.mid.appl.sensor.Sensor", 176, 208);
        phone.waitFor(d -> titled("Sensor"));
    }

    /** Puts files on the phone's memory before the application starts. */
    void files(Path memory) throws Exception {
    }

    /** The phone's own folio, as the application saves it (its owner's name, one image). */
    static void folio(Path memory, String owner) throws Exception {
        Path folder = Files.createDirectories(memory.resolve("c/Sensor/MyFolio"));
        Files.write(folder.resolve("Folio.txt"), folioFile(owner));
        Files.write(folder.resolve("Diary.txt"), utf("<html><head><meta name=\"total_diary_count\" content=\"0\" /></head>"
                + "<body><table id=\"diary_entry_content_table\"><tr></tr></table></body></html>"));
        Files.copy(Paths.get("src/main/resources/1.png"), folder.resolve("image1.png"));
        Files.copy(Paths.get("src/main/resources/frame1.png"), folder.resolve("frame.png"));
    }

    /** Folio.txt of an owner: the folio document (test data) in the application's UTF file form. */
    static byte[] folioFile(String owner) throws Exception {
        return utf(new String(Files.readAllBytes(Paths.get("src/test/resources/folio.xml")), "UTF-8")
                .replace("OWNER", owner).trim());
    }

    static byte[] utf(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    @After
    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * The wait alert the application has dismissed (cut short to 1 ms) is ended here if it stays,
     * its alert screen showing what comes next, as the phone would.
     */
    void expire() {
        Displayable d = phone.current();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object screens = Reach.get(Reach.get(midlet, "controller"), "screens");
        boolean cutShort = d instanceof Alert && d == Reach.get(screens, "waitAlert") && !(boolean) Reach.get(screens, "waitShowing");
        // The stand-in Display ends such an alert itself: only one it leaves for 5 s is ended here
        // (ending it beside the Display showed the alert screen's earlier screen again).
        if (!cutShort) {
            cutShortSince = 0;
        } else if (cutShortSince == 0) {
            cutShortSince = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - cutShortSince > 5000) {
            cutShortSince = 0;
            Reach.call(screens, "showNotify");
        }
    }

    private long cutShortSince;

    /**
     * The application hands each command to its one worker thread, which hears of it only while
     * idle: a command is given once the worker has done the previous one, as a user's next key.
     */
    void idle() {
        Phone.until("the application idle", () -> !(boolean) Reach.get(Reach.get(MIDletBridge.getCurrentMIDlet(), "controller"), "busy"));
    }

    /** Runs the current screen's command with this label once the application is idle. */
    void command(String label) {
        idle();
        phone.command(label);
    }

    /** Waits for what only the awaited screen shows, ending cut-short wait alerts meanwhile. */
    void await(String what, BooleanSupplier check) {
        try {
            Phone.until(what, () -> {
                expire();
                return check.getAsBoolean();
            });
        } catch (AssertionError e) {
            Object screens = Reach.get(Reach.get(MIDletBridge.getCurrentMIDlet(), "controller"), "screens");
            throw new AssertionError(e.getMessage() + "; shown: " + phone.texts() + " " + rows() + " " + phone.commandLabels()
                    + "; alert screen: " + Reach.get(screens, "currentAlert") + " " + Reach.get(screens, "alertQueue") + " " + Reach.get(screens, "waitShowing"));
        }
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

    /** True when the list screen shows a row starting with the text. */
    boolean hasRow(String row) {
        return rows().stream().anyMatch(r -> r.startsWith(row));
    }

    /** Chooses a List entry with the select key: the List's own select command. */
    void choose(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        idle();
        phone.run((javax.microedition.lcdui.Command) Reach.get(list, "selCommand"), list);
    }

    /** Turns the service on from the main screen. */
    void serviceOn() {
        pick("Service off");
        await("the service on", () -> hasRow("Service on"));
    }

    /** Searches (the visibility row) until the search ends with the row listed. */
    void search(String row) {
        pick("Visible");
        await("the search's end with " + row, () -> hasRow(row) && (int) Reach.call(phone.current(), "getType") == 3);
    }

    /**
     * Moves the form's focus to the row of a list screen, as the arrow keys do: the row's item is
     * told (its selection and commands follow).
     */
    void row(int index) {
        Displayable form = phone.current();
        Vector<?> items = (Vector<?>) Reach.get(form, "items");
        int focused = (int) Reach.get(form, "focusItemIndex");
        if (focused >= 0) {
            Reach.call(items.elementAt(focused), "setFocus", false);
        }
        Reach.call(items.elementAt(index), "setFocus", true);
        Reach.set(form, "focusItemIndex", index);
    }

    /** Selects the row of a list screen that starts with the text, with the Select command. */
    void pick(String row) {
        await("row " + row, () -> hasRow(row));
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(row)) {
                row(i);
                break;
            }
        }
        command("Select");
    }
}
