package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;
import testkit.Reach;

/** Drives the e-mail client from its start: waits for its worker between commands. */
final class EmailPhone {

    final Phone phone;
    /** The client's MIDlet class, whose static eventPending is set while its worker is busy. */
    private final Class<?> app;

    private EmailPhone(Phone phone) {
        this.phone = phone;
        app = MIDletBridge.getCurrentMIDlet().getClass();
    }

    /** Starts the client (128x160, as the suite) and waits for its main list or its warning. */
    static EmailPhone start() throws Exception {
        Phone phone = Phone.start("com.nokia.mid.appl.emcl2.EMCL2", 128, 160,
                Collections.singletonMap("MIDlet-Version", "1.0.0"));
        return new EmailPhone(phone);
    }

    /** Sends a plain text message to the account over the server's SMTP. */
    static void deliver(GreenMail mail, String subject, String body) {
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", subject, body,
                mail.getSmtp().getServerSetup());
    }

    /** Waits until the client's worker is waiting for the next command. */
    void idle() {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while ((Boolean) Reach.get(app, "eventPending")) {
            assertTrue("the client stays busy", System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }

    void command(String label) {
        idle();
        phone.command(label);
    }

    /** Waits for a list with this entry, highlights it and presses the select key. */
    void open(String entry) {
        idle();
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.waitFor(
                d -> d instanceof javax.microedition.lcdui.List && Phone.texts(d).indexOf(entry) > 0);
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
        phone.press(Phone.FIRE);
    }

    /** Highlights the entry of the current list (the one the next command acts on). */
    void highlight(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.current();
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
    }

    /** Fills a field of the current form as a user edit does (its listener hears of it). */
    void enter(String label, String text) {
        phone.enter(label, text);
        if (phone.current() instanceof Form) {
            Form form = (Form) phone.current();
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof TextField && ((TextField) item).getString().equals(text)) {
                    item.notifyStateChanged();
                    return;
                }
            }
        }
    }

    /**
     * Waits for an alert with this text and for the screen after it. A lasting alert is dismissed;
     * a timed one runs its time: MicroEmulator's alert timer dismisses whatever alert is current
     * when it runs out, so a timed alert dismissed early would cut the next one short.
     */
    void alert(String text) {
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
        if (alert.getTimeout() == Alert.FOREVER) {
            phone.run(Alert.DISMISS_COMMAND, alert);
        }
        phone.waitFor(d -> d != alert);
    }

    /** What the current screen shows below its title (line ends as "\n"), blank labels left out. */
    List<String> shown() {
        List<String> texts = new java.util.ArrayList<>();
        // One read: the screen may change (a new page) between two.
        List<String> all = phone.texts();
        for (String text : all.subList(1, all.size())) {
            if (!text.isEmpty()) {
                texts.add(text.replace("\r", ""));
            }
        }
        return texts;
    }

    /** Waits for a screen with this title and returns what it shows. */
    List<String> screen(String title) {
        phone.waitFor(d -> d != null && !(d instanceof Alert)
                && title.equals(d.getTitle() == null ? "" : d.getTitle().trim()));
        return phone.texts();
    }

    /** Answers the end of a connection ("Close connection?") with Yes: back where it started. */
    void disconnect() {
        phone.waitFor(d -> d instanceof Form && Phone.texts(d).contains("Close connection?"));
        phone.command("Yes");
        alert("E-mail client, disconnected");
    }
}
