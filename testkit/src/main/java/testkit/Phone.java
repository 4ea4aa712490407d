package testkit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet as the phone does (MicroEmulator headless in this JVM, memory record stores)
 * and drives it through the emulator: keys, commands, list choices, form fields; reads what the
 * current screen shows and renders it.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT1 = -6, SOFT2 = -7;

    /**
     * How long a wait may last: generous, since a wait ends as soon as what it waits for comes,
     * and a busy machine runs the phone many times slower.
     */
    public static final long WAIT = 60000;

    private Phone() {
    }

    /**
     * Starts the MIDlet; props are the descriptor's properties (JAD keys the code reads). Classes
     * load through a MIDlet class loader from target/classes, so restart() loads them afresh.
     */
    public static Phone start(String midletClass, int width, int height, Map<String, String> props)
            throws IOException {
        List<String> args = new ArrayList<>();
        args.add("--appclassloader");
        args.add("relaxed");
        args.add("--appclasspath");
        args.add(new File("target/classes").getAbsolutePath());
        if (width > 0) {
            // The same phone as ./run's: found on the test class path.
            Device.write(width, height, new File("target/test-classes"));
            args.add("--device");
            args.add(Device.RESOURCE);
        }
        if (props != null && !props.isEmpty()) {
            File jad = File.createTempFile("suite", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                for (Map.Entry<String, String> e : props.entrySet()) {
                    w.write(e.getKey() + ": " + e.getValue() + "\n");
                }
            }
            args.add("--propertiesjad");
            args.add(jad.getAbsolutePath());
        }
        args.add(midletClass);
        // A MIDlet an earlier test left running ends first: what it saves on ending (many save in
        // destroyApp) goes to its own record stores, not to the fresh ones of this start.
        try {
            if (!(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher)) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
        } catch (Exception e) {
            // No MIDlet has run in this JVM yet.
        }
        Headless.main(args.toArray(new String[0]));
        Phone phone = new Phone();
        phone.waitFor(d -> d != null);
        return phone;
    }

    public static Phone start(String midletClass, int width, int height) throws IOException {
        return start(midletClass, width, height, null);
    }

    /** Ends the running MIDlet and starts it again in the same phone: record stores stay. */
    public void restart() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // A MIDlet that refuses to end is replaced all the same.
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(d -> d != null);
    }

    /** The phone pauses the application (as when a call comes in), then resumes it. */
    public void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
        settle();
    }

    public void resume() {
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * True once the application has ended (notifyDestroyed): the emulator's launcher is back, or no
     * MIDlet is left (an application whose destroyApp calls notifyDestroyed itself: the emulator's
     * launcher calls destroyApp once more and is not started).
     */
    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess access = display();
        return access == null ? null : access.getCurrent();
    }

    public String title() {
        Displayable d = current();
        return d == null || d.getTitle() == null ? null : d.getTitle().trim();
    }

    /** Waits until the current screen passes the check, and returns it. */
    public Displayable waitFor(Predicate<Displayable> check) {
        return waitFor(check, WAIT);
    }

    public Displayable waitFor(Predicate<Displayable> check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Displayable d = null;
            try {
                d = current();
            } catch (RuntimeException e) {
                // Not started yet.
            }
            boolean reached = false;
            RuntimeException failed = null;
            try {
                reached = check.test(d);
            } catch (RuntimeException e) {
                // A screen still being built (fewer items than the check reads) is not reached yet.
                failed = e;
            }
            if (reached) {
                if (d != null) {
                    serially();
                }
                return d;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen not reached; current: " + describe(d), failed);
            }
            sleep(20);
        }
    }

    /**
     * Waits until the phone's event thread has done what it had queued (the screen switch with its
     * hideNotify and showNotify, key events, repaints): what the test does next comes after it.
     */
    public void serially() {
        if (Thread.currentThread().getName().equals(org.microemu.device.ui.EventDispatcher.EVENT_DISPATCHER_NAME)) {
            return;
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(WAIT, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the check holds (the state of a game, a server, a record store). */
    public static void until(String what, java.util.function.BooleanSupplier check) {
        until(what, check, WAIT);
    }

    public static void until(String what, java.util.function.BooleanSupplier check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached: " + what);
            }
            sleep(20);
        }
    }

    public <T extends Displayable> T waitFor(Class<T> type) {
        return type.cast(waitFor(type::isInstance));
    }

    public void press(int key) {
        display().keyPressed(key);
        // A key that ends the application (notifyDestroyed) leaves no display to release it on.
        if (!ended()) {
            display().keyReleased(key);
        }
        settle();
    }

    /** Holds a key down for the given time. */
    public void hold(int key, long millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        settle();
    }

    /** Presses the keys of the characters in turn: digits, '*' and '#'. */
    public void type(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** Commands of the current screen, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static List<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<>((Vector<Command>) m.invoke(d));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> commandLabels() {
        List<String> labels = new ArrayList<>();
        for (Command c : commands(current())) {
            labels.add(c.getLabel().trim());
        }
        return labels;
    }

    /**
     * Runs the current screen's command with this label (surrounding blanks ignored), waiting for
     * it: an application may add a screen's commands after it shows the screen.
     */
    public void command(String label) {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            Displayable d = current();
            for (Command c : commands(d)) {
                if (c.getLabel().trim().equals(label)) {
                    run(c, d);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command " + label + " on " + describe(d));
            }
            sleep(20);
        }
    }

    public void run(Command c, Displayable d) {
        display().commandAction(c, d);
        settle();
    }

    /** Chooses an entry of the current List by its text, as the select key does. */
    public void select(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor(d -> d instanceof javax.microedition.lcdui.List
                && texts(d).stream().anyMatch(t -> t.trim().equals(entry)));
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).trim().equals(entry)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + describe(list));
    }

    public void select(int index) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor(d -> d instanceof javax.microedition.lcdui.List);
        list.setSelectedIndex(index, true);
        run(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    /**
     * Sets the text of the current Form's text field with this label (its form's ItemStateListener
     * is told, as of a user's edit), or of a TextBox.
     */
    public void enter(String label, String text) {
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(trim(item.getLabel()))) {
                ((TextField) item).setString(text);
                // As a user's edit does, the form's ItemStateListener hears of the change.
                item.notifyStateChanged();
                return;
            }
        }
        throw new AssertionError("no field " + label + " on " + describe(d));
    }

    /** What a screen shows as text: title, alert text, list entries, form items. */
    public static List<String> texts(Displayable d) {
        List<String> out = new ArrayList<>();
        if (d == null) {
            return out;
        }
        if (d.getTitle() != null) {
            out.add(d.getTitle().trim());
        }
        if (d instanceof Alert && ((Alert) d).getString() != null) {
            out.add(((Alert) d).getString().trim());
        }
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) {
                out.add(list.getString(i).trim());
            }
        }
        if (d instanceof TextBox) {
            out.add(((TextBox) d).getString());
        }
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item.getLabel() != null) {
                    out.add(item.getLabel().trim());
                }
                if (item instanceof StringItem && ((StringItem) item).getText() != null) {
                    out.add(((StringItem) item).getText().trim());
                } else if (item instanceof TextField) {
                    out.add(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup group = (ChoiceGroup) item;
                    for (int k = 0; k < group.size(); k++) {
                        out.add(group.getString(k).trim());
                    }
                }
            }
        }
        return out;
    }

    public List<String> texts() {
        return texts(current());
    }

    /** Renders the current screen as the phone shows it; pixels are 0xRRGGBB. */
    public int[] render(int width, int height) {
        return render(Image.createImage(width, height));
    }

    /**
     * Paints the current screen over what the image holds, as the phone's display keeps its last
     * frame under an application that paints only what changed.
     */
    public int[] render(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        paintSerially(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The text the current screen draws when painted (a Canvas's strings, in drawing order). */
    public List<String> drawnTexts(int width, int height) {
        TextRecorder recorder = new TextRecorder(Image.createImage(width, height).getGraphics());
        paintSerially(recorder);
        List<String> out = new ArrayList<>();
        for (String s : recorder.texts) {
            out.add(s.trim());
        }
        return out;
    }

    /**
     * Paints the current screen on the phone's event thread (Display.callSerially), between the
     * phone's own paints and key events, as a phone never paints a screen on two threads at once
     * (an application whose paint moves its state on would lose or repeat steps).
     */
    private void paintSerially(Graphics g) {
        if (Thread.currentThread().getName().equals(org.microemu.device.ui.EventDispatcher.EVENT_DISPATCHER_NAME)) {
            display().paint(g);
            return;
        }
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        display().getDisplay().callSerially(() -> {
            try {
                display().paint(g);
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(WAIT, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("the phone did not paint", e);
        }
    }

    public static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " " + texts(d);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Delivers a text message from the address to the phone with the number, at the port, as the
     * SMS service's spool holds it: the address on the first line, then the text.
     */
    public static void receiveSms(String number, int port, String from, String text) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "sms/" + number + "/" + port);
        dir.mkdirs();
        File spool = new File(dir, "0-0-" + number + ".tmp");
        java.nio.file.Files.write(spool.toPath(), (from + "\n" + text).getBytes("UTF-8"));
        if (!spool.renameTo(new File(dir, "0-0-" + number + ".sms"))) {
            throw new IOException("not delivered: " + spool);
        }
    }

    /** Lets the emulator's event thread and the application's timers catch up. */
    public static void settle() {
        sleep(60);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isCanvas(Displayable d) {
        return d instanceof Canvas;
    }
}
