package com.nokia.mid.appl.fit2;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import testkit.Phone;

/** The fitness coach on the phone: its screens' unlabelled OK and Back, and a first profile. */
class FitPhone {
    final Phone phone;

    FitPhone() throws Exception {
        System.setProperty("wireless.messaging.sms.smsc", "+10000");
        phone = Phone.start("com.nokia.mid.appl.fit2.Main", 128, 128);
    }

    /** Waits for a screen showing this text (title, item label, entry). */
    Displayable await(String text) {
        return phone.waitFor(d -> Phone.texts(d).contains(text));
    }

    /** Chooses this entry of the next list showing it. */
    void pick(String entry) {
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && Phone.texts(d).contains(entry));
        phone.select(entry);
    }

    /** Runs the current screen's command of this type (OK, BACK, EXIT). */
    void command(int type) {
        Displayable d = phone.current();
        for (Command c : Phone.commands(d)) {
            if (c.getCommandType() == type) {
                phone.run(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + Phone.describe(d));
    }

    void ok() {
        command(Command.OK);
    }

    /** Types into the TextBox titled so, then OK. */
    void text(String title, String text) {
        ((TextBox) await(title)).setString(text);
        ok();
    }

    /** Picks an entry of the choice group labelled so, then OK. */
    void choose(String group, String entry) {
        ChoiceGroup choice = (ChoiceGroup) ((Form) await(group)).get(0);
        for (int i = 0; i < choice.size(); i++) {
            choice.setSelectedIndex(i, choice.getString(i).equals(entry));
        }
        ok();
    }

    /** Fills the form's text fields in order, then OK. */
    void fields(String title, String... values) {
        await(title);
        Form form = (Form) phone.current();
        for (int i = 0; i < values.length; i++) {
            phone.enter(form.get(i).getLabel(), values[i]);
        }
        ok();
    }

    void birthDate(int year, int month, int day) {
        Form form = (Form) phone.waitFor(d -> d instanceof Form && ((Form) d).size() > 0
                && ((Form) d).get(0) instanceof DateField);
        Calendar date = Calendar.getInstance();
        date.set(year, month - 1, day);
        ((DateField) form.get(0)).setDate(date.getTime());
        ok();
    }

    /** Accepts the terms and makes the first profile: metric, 180 cm, 75 kg, medium fitness. */
    void newProfile(String password) {
        phone.waitFor(d -> "Welcome".equals(d == null ? null : d.getTitle()));
        phone.command("Accept");
        text("New password", password);
        if (password.length() > 0) {
            text("Repeat password", password);
        }
        choose("Gender", "Male");
        birthDate(1980, 6, 15);
        choose("Units", "Metric");
        fields("Height", "180");
        fields("Weight", "75");
        choose("Endurance", "Medium");
        choose("Strength", "Medium");
        fields("Heart rate", "190", "60");
        await("Fitness coach");
    }

    /** Runs a random 30-minute whole-body workout's first step with its timer until the Result. */
    void workoutResult() {
        workoutStopped();
        choose("Options", "Feeling");
        choose("Feeling", "Medium");
        await("Result");
    }

    /** Runs a random 30-minute whole-body workout's first step with its timer until it is stopped. */
    void workoutStopped() {
        pick("Workout");
        pick("Random");
        choose("Duration", "30 min");
        choose("Group", "Whole body");
        pick("By time");
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("ListScreen"));
        java.util.List<String> steps = phone.drawnTexts(128, 128);
        org.junit.Assert.assertTrue(steps.toString(), steps.contains("Sessions"));
        phone.press(Phone.FIRE);
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("ProgressView"));
        phone.press(Phone.FIRE);
        Object model = testkit.Reach.get(phone.current(), "model");
        long start = (Long) testkit.Reach.call(model, "getTime");
        Phone.until("the step's timer runs", () -> (Long) testkit.Reach.call(model, "getTime") < start);

        phone.press(Phone.SOFT1);
        pick("Stop");
    }
}
