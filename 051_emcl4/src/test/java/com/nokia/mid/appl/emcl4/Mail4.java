package com.nokia.mid.appl.emcl4;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import testkit.Phone;
import testkit.Reach;

/** Drives the e-mail client from its start (176x208): rows of its item forms and their commands. */
final class Mail4 {

    final Phone phone;

    private Mail4(Phone phone) {
        this.phone = phone;
    }

    static Mail4 start() throws Exception {
        return new Mail4(Phone.start("com.nokia.mid.appl.emcl4.EMCL4", 176, 208,
                java.util.Collections.singletonMap("MIDlet-Version", "1.0.0")));
    }

    /** First start with the phone's provisioned account: take it, save it, wait for the menu. */
    static Mail4 provisioned() throws Exception {
        Mail4 app = start();
        app.phone.command("Yes");
        app.phone.command("Save");
        app.screen("E-mail");
        return app;
    }

    /** Sends a plain text message to the account over the server's SMTP. */
    static void deliver(com.icegreen.greenmail.util.GreenMail mail, String subject, String body) {
        com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com",
                subject, body, mail.getSmtp().getServerSetup());
    }

    Displayable screen(String title) {
        return phone.waitFor(d -> title.equals(d.getTitle()));
    }

    /** Focuses the row with this text of the current item form (as the arrow keys do). */
    Form focus(String row) {
        Form form = (Form) phone.waitFor(d -> d instanceof Form && Phone.texts(d).contains(row));
        Reach.set(form, "focusIndex", Phone.texts(form).indexOf(row) - 1);
        return form;
    }

    /** Focuses a row of the menu (or another item form) and runs the form's Open command. */
    void open(String row) {
        focus(row);
        phone.command("Open");
    }

    /** Runs a row's own command (its default command when label is null), as its menu does. */
    void rowCommand(Form form, int row, String label) throws ReflectiveOperationException {
        Reach.set(form, "focusIndex", row);
        Item item = form.get(row);
        Command command = (Command) Reach.get(item, "defaultCommand");
        java.lang.reflect.Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.get(item)) {
            if (label != null && ((Command) c).getLabel().equals(label)) {
                command = (Command) c;
            }
        }
        ((ItemCommandListener) Reach.get(item, "commandListener")).commandAction(command, item);
        Phone.settle();
    }

    /** Chooses an entry of a choice group of the current form. */
    void choose(String label, String entry) {
        Form form = (Form) phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                javax.microedition.lcdui.ChoiceGroup group = (javax.microedition.lcdui.ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(entry)) {
                        group.setSelectedIndex(j, true);
                    }
                }
            }
        }
    }

    /** The subjects of the rows of a message list, top to bottom. */
    static List<String> subjects(Form list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass().getSimpleName().equals("RecordItem")) {
                subjects.add((String) Reach.get(list.get(i), "body"));
            }
        }
        return subjects;
    }
}
