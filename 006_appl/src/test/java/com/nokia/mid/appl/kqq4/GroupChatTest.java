package com.nokia.mid.appl.kqq4;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;

/** The group chat: the server's group listed; a message sent reaches the other members, one from a member shows. */
public class GroupChatTest {
    private final Im im = new Im(27071);

    public GroupChatTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void groupChat() throws Exception {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        // the groups tab: the server's group, described by the server
        im.phone.press(Phone.RIGHT);
        Phone.until("group", () -> im.groups().equals(Arrays.asList("20001 Friends")));
        im.phone.press(Phone.FIRE);
        im.waitView("ChatScreen2");
        im.phone.press('1');
        im.phone.waitFor(d -> "Message".equals(d.getTitle()));
        im.phone.enter("", "Hello all");
        im.phone.command("Send");
        Phone.until("delivered", () -> im.server.messagesTo(10002).contains("20001/10001: Hello all")
                && im.server.messagesTo(10003).contains("20001/10001: Hello all"));
        im.server.sendToGroup(10002, "Hi from Bob");
        Phone.until("received", () -> im.groupConversation().contains("Hi from Bob"));
        assertEquals(Arrays.asList("Hi from Bob", "Hello all"), im.groupConversation());
    }
}
