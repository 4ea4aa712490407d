package com.nokia.mid.appl.kqq4;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;

/** A chat with a contact: the message sent reaches the other number; one sent back shows in the chat. */
public class ChatTest {
    private final Im im = new Im(27065);

    public ChatTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    /** Logs in as 10001 and opens the chat with Bob (the second group holds the contacts). */
    private void chatWithBob() {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Phone.until("contacts", () -> im.contacts().size() == 2);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.waitView("ChatScreen2");
    }

    @Test
    public void sendAndReceiveAMessage() throws Exception {
        chatWithBob();
        im.phone.press('1');
        im.phone.waitFor(d -> "Message".equals(d.getTitle()));
        im.phone.enter("", "Hello Bob");
        im.phone.command("Send");
        Phone.until("delivered", () -> im.server.messagesTo(10002).contains("10001: Hello Bob"));
        im.server.send(10002, 10001, "Hi Alice");
        Phone.until("received", () -> im.conversation(10002).contains("Hi Alice"));
        assertEquals(Arrays.asList("Hello Bob", "Hi Alice"), im.conversation(10002));
        // the open chat shows both (a row for each)
        Phone.until("shown", () -> ((java.util.Vector) testkit.Reach.get(im.view(), "items")).size() == 2);
        assertEquals(false, ((java.util.Vector) testkit.Reach.get(im.view(), "items")).contains(null));
    }

    @Test
    public void anEmoticonAndAQuickReplyGoOut() {
        chatWithBob();
        // menu: Write, Emoticons, Quick replies; the picker's first emoticon
        im.phone.press(Phone.SOFT1);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.waitView("EmoticonPicker");
        im.phone.press(Phone.FIRE);
        im.waitView("ChatScreen2");
        // with text typed the menu starts with Send: Quick replies is the fourth
        im.phone.press(Phone.SOFT1);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.DOWN);
        im.phone.press(Phone.FIRE);
        im.phone.waitFor(d -> d instanceof javax.microedition.lcdui.List);
        im.phone.select("Thanks");
        im.waitView("ChatScreen2");
        im.phone.press(Phone.FIRE);
        // the emoticon leaves as its code (char 20 and a letter), then the reply's text
        Phone.until("delivered", () -> im.server.messagesTo(10002).size() == 1);
        String sent = im.server.messagesTo(10002).get(0);
        assertEquals("10001: \u0014", sent.substring(0, 8));
        assertEquals("Thanks", sent.substring(9));
    }
}
