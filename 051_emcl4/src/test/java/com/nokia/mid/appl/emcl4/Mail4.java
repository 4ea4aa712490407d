package com.nokia.mid.appl.emcl4;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import static org.junit.Assert.assertEquals;

import testkit.Phone;
import testkit.Reach;

/** Drives the e-mail client from its start (176x208): rows of its item forms and their commands. */
final class Mail4 {

    final Phone phone;

    private Mail4(Phone phone) {
        this.phone = phone;
    }

    /** Starts the client; props are more descriptor keys and their values, in pairs. */
    static Mail4 start(String... props) throws Exception {
        java.util.Map<String, String> descriptor = new java.util.HashMap<>();
        descriptor.put("MIDlet-Version", "1.0.0");
        for (int i = 0; i < props.length; i += 2) {
            descriptor.put(props[i], props[i + 1]);
        }
        return new Mail4(Phone.start("com.nokia.mid.appl.emcl4.EMCL4", 176, 208, descriptor));
    }

    /** First start with the phone's provisioned account: take it, save it, wait for the menu. */
    static Mail4 provisioned(String... props) throws Exception {
        Mail4 app = start(props);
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

    /** Waits for the screen with this title and for the command that showed it to be done. */
    Displayable screen(String title) {
        Displayable screen = phone.waitFor(d -> title.equals(d.getTitle()));
        idle();
        return screen;
    }

    /** Focuses the row with this text of the current item form with the arrow keys. */
    Form focus(String row) {
        Form form = (Form) phone.waitFor(d -> d instanceof Form && Phone.texts(d).contains(row));
        moveTo(form, Phone.texts(form).indexOf(row) - 1);
        return form;
    }

    /** Moves the focus of an item form (its rows tell it their index) to the row with the arrow keys. */
    private void moveTo(Form form, int row) {
        phone.waitFor(d -> d == form);
        Phone.until("the form takes the focus", () -> (Integer) Reach.get(form, "focusIndex") >= 0);
        for (int i = 0; i < form.size() && (Integer) Reach.get(form, "focusIndex") != row; i++) {
            phone.press((Integer) Reach.get(form, "focusIndex") < row ? Phone.DOWN : Phone.UP);
        }
        assertEquals(row, ((Integer) Reach.get(form, "focusIndex")).intValue());
    }

    /** Focuses a row of the menu (or another item form) and runs the form's Open command. */
    void open(String row) {
        focus(row);
        phone.command("Open");
    }

    /** Runs a row's own command (its default command when label is null), as its menu does. */
    void rowCommand(Form form, int row, String label) throws ReflectiveOperationException {
        if (form.getClass().getSimpleName().equals("ItemInfo")) {
            moveTo(form, row);
        }
        Item item = form.get(row);
        Command command = (Command) Reach.get(item, "defaultCommand");
        for (Command c : commands(item)) {
            if (c.getLabel().equals(label)) {
                command = c;
            }
        }
        if (label != null && !label.equals(command.getLabel())) {
            throw new AssertionError("no command " + label + " on row " + row);
        }
        ((ItemCommandListener) Reach.get(item, "commandListener")).commandAction(command, item);
        Phone.settle();
    }

    /** The commands of a row. */
    @SuppressWarnings("unchecked")
    static List<Command> commands(Item item) throws ReflectiveOperationException {
        java.lang.reflect.Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        return new ArrayList<>((java.util.Vector<Command>) commands.get(item));
    }

    /**
     * Waits until the client's command handler has done the last command: while one is pending it
     * drops the next, as the phone's user would see. The client also records a screen's state only
     * after showing it, and reads a command by that state, so it waits for the client's queue too.
     */
    void idle() {
        Object handler = Reach.get(phone.current(), "listener");
        if (handler != null && handler.getClass().getSimpleName().equals("CommandHandler")) {
            Object client = Reach.get(handler, "owner");
            Phone.until("the command is handled", () -> Reach.get(handler, "pendingCommand") == null
                    && Reach.get(handler, "pendingDisplayable") == null
                    && (boolean) Reach.get(client, "waiting")
                    && ((java.util.Vector<?>) Reach.get(client, "messageQueue")).isEmpty());
        }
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

    /** The position of the message row with this subject in a message list. */
    static int row(Form list, String subject) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass().getSimpleName().equals("RecordItem")
                    && subject.equals(Reach.get(list.get(i), "body"))) {
                return i;
            }
        }
        throw new AssertionError("no message " + subject);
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
