/*
 * Logs one phone in as 10001 with a second account, 10002, connected as Bob, then runs an exchange
 * in a fixed order, since each waitFor expects the screen the previous step leads to. The phone
 * reads the system message, then writes to Bob with typed text, an emoticon and a phrase, and the
 * exact record Bob receives is checked. Bob's answer is then opened from the list and answered
 * with Reply.
 */
package com.nokia.mid.appl.adreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * A message with an emoticon and a phrase sent to a friend and delivered by the server; an
 * incoming message and a system message shown with Reply.
 */
public class MessageTest {
    private final Im im = new Im(47013);

    public MessageTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void sendReceiveAndReply() throws Exception {
        // Bob connects before the login so he is online when the list first loads.
        Im.Buddy bob = new Im.Buddy(47013, "10002", "pass2");
        im.login("10001", "pass1");
        im.listShows("Bob 10");
        Phone phone = im.phone;

        // the system message first: key 5
        phone.press('5');
        phone.waitFor(d -> "Info".equals(d.getTitle()));
        assertEquals(Arrays.asList("Info", "Welcome, Alice"), phone.texts());
        assertEquals(Arrays.asList("Reply", "Back"), phone.commandLabels());
        phone.command("Back");
        phone.waitFor(d -> Im.isList(d));

        // Bob (online, first row) chosen: the message input
        phone.press(Phone.FIRE);
        phone.waitFor(d -> "Message".equals(d.getTitle()));
        phone.enter(null, "Hi ");
        phone.command("Emoticon");
        phone.waitFor(d -> Phone.isCanvas(d));
        phone.press(Phone.FIRE);
        phone.waitFor(d -> "Message".equals(d.getTitle()));
        phone.command("Phrases");
        phone.waitFor(d -> "Phrases".equals(d.getTitle()));
        // The emoticon picked with FIRE and no cursor movement shows in the field as "/:O".
        phone.select("Phrase 1");
        phone.waitFor(d -> "Message".equals(d.getTitle()));
        assertEquals(Arrays.asList("Message", "Hi /:OPhrase 1"), phone.texts());
        phone.command("Send");
        // the emoticon leaves as its two-character code
        assertEquals("CMD=SERVER_MSG&RES=0&MT=9&UN=10001&MG=Hi \u0014APhrase 1",
                bob.expect("CMD=SERVER_MSG&RES=0&MT=9"));
        phone.waitFor(d -> Im.isList(d));
        // The send returns to the list, and the confirmation is read from the screen's popup text.
        Phone.until("sent shown", () -> "Sent".equals(Reach.get(phone.current(), "popupText")));

        // Bob's reply: key 2 selects its sender, select shows it
        bob.send("CMD=CLTMSG&UN=10001&MG=Hello%2c Alice");
        assertEquals("CMD=CLTMSG&RES=0", bob.expect("CMD=CLTMSG"));
        // Waits until the incoming message is counted as pending, so that key 2 does not run
        // before it arrives.
        Phone.until("message queued", () -> (Integer) Reach.call(Reach.get(im.midlet(), "contactList"), "getPendingCount") == 1);
        phone.press('2');
        phone.press(Phone.FIRE);
        Object canvas = phone.waitFor(d -> d.getClass().getName().endsWith("MessageCanvas"));
        String text = "";
        // Each line is a char array, and the lines are joined with newlines. The check below
        // matches only the tail, skipping whatever precedes ") Bob:".
        for (Object line : (Vector<?>) Reach.get(canvas, "lines")) {
            text += new String((char[]) line) + "\n";
        }
        assertTrue(text, text.endsWith(") Bob:\nHello, Alice\n"));
        assertEquals(Arrays.asList("Reply", "Back"), phone.commandLabels());
        phone.command("Reply");
        phone.waitFor(d -> "Message".equals(d.getTitle()));
        phone.enter(null, "Fine");
        phone.command("Send");
        assertEquals("CMD=SERVER_MSG&RES=0&MT=9&UN=10001&MG=Fine", bob.expect("CMD=SERVER_MSG&RES=0&MT=9"));
    }
}
