package com.nokia.mid.appl.kqq4;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Add a contact by number (an unknown number, a new one) and from the contact search's results. */
public class AddContactTest {
    private final Im im = new Im(27073);

    public AddContactTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    /** Menu, Profile (3rd), its entry sub (Add by number, Contact search). */
    private void profile(int sub) {
        im.phone.press(Phone.SOFT1);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        for (int i = 0; i < sub; i++) {
            im.phone.press(Phone.DOWN);
        }
        im.phone.press(Phone.FIRE);
    }

    /** On the results list, once it shows a row (with the name the server holds, where one is given): its menu, Add contact. */
    private void addFromResults(String name) {
        im.waitView("ContactListScreen2");
        im.phone.waitFor(d -> {
            java.util.Vector rows = (java.util.Vector) Reach.get(im.view(), "items");
            return rows.size() == 1 && (name == null || name.equals(Reach.call(rows.elementAt(0), "getNickname")));
        });
        im.phone.press(Phone.SOFT1);
        im.phone.press(Phone.FIRE);
    }

    private void byNumber(String number, String name) {
        profile(0);
        im.phone.waitFor(d -> d instanceof Form);
        im.phone.enter("", number);
        im.phone.command("OK");
        addFromResults(name);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void addByNumberAndFromTheSearch() {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Phone.until("contacts", () -> im.contacts().size() == 2);
        // a number the server has but the list not: it signs up after the login
        ((Map<Long, String[]>) Reach.get(im.server, "accounts")).put(10004L, new String[] {"pass4", "Dan"});
        byNumber("12345", null);
        // the server's error, dismissed; the waiting form is left with its Cancel
        im.phone.run(Alert.DISMISS_COMMAND, im.phone.waitFor(d -> d instanceof Alert && Phone.texts(d).contains("Unknown number")));
        im.phone.waitFor(d -> Phone.texts(d).contains("Please wait"));
        im.phone.command("Cancel");
        im.waitView("ContactListScreen2");
        im.phone.press(Phone.SOFT2);
        im.waitView("ImTabBar");
        byNumber("10004", "Dan");
        im.phone.waitFor(d -> Phone.texts(d).contains("10004 was added"));
        im.phone.command("Cancel");
        im.waitView("ContactListScreen2");
        assertTrue(im.contacts().toString(), im.contacts().toString().contains("10004"));
        im.phone.press(Phone.SOFT2);
        im.waitView("ImTabBar");
        // the search's first entries list Bob, who is in the list already
        profile(1);
        im.phone.waitFor(d -> d instanceof Form);
        im.phone.command("Search");
        addFromResults(null);
        im.phone.waitFor(d -> d instanceof Alert && Phone.texts(d).contains("Already in your list"));
    }
}
