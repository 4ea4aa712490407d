package com.nokia.mid.appl.emcl3;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;

import testkit.Phone;

/** Drives the e-mail client from its start. */
final class Mailer {

    final Phone phone;

    private Mailer(Phone phone) {
        this.phone = phone;
    }

    static Mailer start() throws Exception {
        return new Mailer(Phone.start("com.nokia.mid.appl.emcl3.EMCL3", 128, 160,
                Collections.singletonMap("MIDlet-Version", "1.0.0")));
    }

    /** Waits until the client's worker has finished its last command (it drops one that comes earlier). */
    void idle() {
        Object app = org.microemu.MIDletBridge.getCurrentMIDlet();
        Phone.until("the client's worker idle", () -> field(app, "pendingCommand") == null);
    }

    void command(String label) {
        idle();
        phone.command(label);
    }

    /** Highlights the entry of the current list and presses the select key (the list's own select command). */
    void select(String entry) {
        idle();
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.waitFor(
                d -> d instanceof javax.microedition.lcdui.List && Phone.texts(d).indexOf(entry) > 0);
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
        phone.press(Phone.FIRE);
    }

    /** Checks the entry of the current multiple-choice list. */
    void check(String entry) {
        idle();
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.waitFor(
                d -> d instanceof javax.microedition.lcdui.List && Phone.texts(d).indexOf(entry) > 0);
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
    }

    /** Waits for an alert with this text and runs its command with this label. */
    void answer(String text, String label) {
        idle();
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
        for (javax.microedition.lcdui.Command c : Phone.commands(alert)) {
            if (c.getLabel().equals(label)) {
                phone.run(c, alert);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Runs the default command of the current form's item with this label (as its key does). */
    void item(String label) {
        idle();
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                Object item = form.get(i);
                ((javax.microedition.lcdui.ItemCommandListener) item).commandAction(
                        (javax.microedition.lcdui.Command) field(item, "actionCommand"), form.get(i));
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** A private field of the running client (its classes load afresh for each start). */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the end of a connection ("Close connection?") with Yes. */
    void disconnect() {
        answer("Close connection?", "Yes");
    }

    /** Writes a message to this address (none: no address) with this subject and text; Send opens the send choices. */
    void write(String to, String subject, String text) {
        open("E-mail", "Write message");
        screen("New message");
        if (to != null) {
            command("Add To");
            idle();
            phone.enter(null, to);
            command("OK");
            screen("New message");
        }
        idle();
        phone.enter("Subject", subject);
        item("Text");
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.TextBox);
        idle();
        phone.enter(null, text);
    }

    /** Waits for a screen with this title and returns what it shows. */
    List<String> screen(String title) {
        phone.waitFor(d -> d != null && !(d instanceof Alert)
                && title.equals(d.getTitle() == null ? "" : d.getTitle().trim()));
        return phone.texts();
    }

    /** Waits for the list with this title and entry, highlights the entry and presses select. */
    void open(String title, String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.waitFor(
                d -> d instanceof javax.microedition.lcdui.List && title.equals(d.getTitle())
                        && Phone.texts(d).indexOf(entry) > 0);
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
        idle();
        phone.press(Phone.FIRE);
    }

    /** Waits for an alert with this text and for the screen after it. */
    void alert(String text) {
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
        if (alert.getTimeout() == Alert.FOREVER) {
            phone.run(Alert.DISMISS_COMMAND, alert);
        }
        phone.waitFor(d -> d != alert);
    }
}
