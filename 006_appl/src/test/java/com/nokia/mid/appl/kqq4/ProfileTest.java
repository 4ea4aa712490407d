package com.nokia.mid.appl.kqq4;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The own profile and a contact's from the server, the contact's picture fetched over HTTP; the contact search by its criteria. */
public class ProfileTest {
    private final Im im = new Im(27067);

    public ProfileTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void profileAndPicture() {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Phone.until("contacts", () -> im.contacts().size() == 2);
        // the own profile, from the server's reply for the account's number
        Phone.until("own profile", () -> {
            Object own = Reach.get(Reach.get(im.core(), "dispatcher"), "profile");
            return own != null && "Alice".equals(Reach.get(own, "nickname"));
        });
        openRemarkForm();
        im.phone.enter("Remark", "Bobby");
        im.phone.command("OK");
        im.waitView("ImTabBar");
        // right soft key: the profile of the contact chosen
        im.phone.press(Phone.SOFT2);
        im.waitView("MessageViewPanel");
        assertEquals(10002L, Reach.get(Reach.get(im.view(), "messageInfo"), "userId"));
        // the server's profile reply turns the waiting caption into the profile's text
        Phone.until("profile text", () -> Integer.valueOf(1).equals(Reach.get(im.view(), "viewState")));
        // the remark given before (kept at the server) stays
        assertEquals("Bobby", Reach.call(Reach.get(im.view(), "contact"), "describe"));
        im.phone.press(Phone.SOFT2);
        im.waitView("ImTabBar");
        // menu, Contact (4th), its Picture (4th)
        im.phone.press(Phone.SOFT1);
        for (int i = 0; i < 3; i++) {
            im.phone.press(Phone.DOWN);
        }
        im.phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            im.phone.press(Phone.DOWN);
        }
        im.phone.press(Phone.FIRE);
        im.waitView("MessageViewPanel");
        Phone.until("picture", () -> Reach.get(im.view(), "image") != null);
        assertEquals(48, ((javax.microedition.lcdui.Image) Reach.get(im.view(), "image")).getWidth());
    }

    /** Chooses a contact (down, open the group, down), then menu, Contact (4th), its Info (3rd): the remark form. */
    private void openRemarkForm() {
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.SOFT1);
        for (int i = 0; i < 3; i++) {
            im.phone.press(Phone.DOWN);
        }
        im.phone.press(Phone.FIRE);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aNameLongerThanTheRemarkFieldOpensTheFormCut() {
        // the server holds a name longer than the remark field's 8 characters
        ((java.util.Map<Long, String[]>) Reach.get(im.server, "accounts")).get(10002L)[1] = "Bartholomew";
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Phone.until("names", () -> im.contacts().contains("10002 Bartholomew 20"));
        openRemarkForm();
        im.phone.waitFor(d -> Phone.texts(d).contains("Bartholo"));
    }

    @Test
    public void contactSearchListsTheServersNumbers() {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        // menu, Profile (3rd), its second entry: the search form
        im.phone.press(Phone.SOFT1);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.phone.waitFor(d -> d instanceof javax.microedition.lcdui.Form);
        // the form's first entries (category 1, age < 16, first gender): Bob's profile alone
        im.phone.command("Search");
        im.waitView("ContactListScreen2");
        Phone.until("results", () -> {
            java.util.Vector found = (java.util.Vector) Reach.get(im.view(), "items");
            return found != null && found.size() > 0;
        });
        java.util.Vector found = (java.util.Vector) Reach.get(im.view(), "items");
        assertEquals(1, found.size());
        assertEquals("Bob", Reach.call(found.elementAt(0), "getNickname"));
        // back to the form, and its Cancel leads to the lists again
        im.phone.press(Phone.SOFT2);
        im.phone.waitFor(d -> d instanceof javax.microedition.lcdui.Form);
        im.phone.command("Cancel");
        im.waitView("ImTabBar");
    }
}
