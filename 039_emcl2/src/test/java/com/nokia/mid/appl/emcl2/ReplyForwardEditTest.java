/*
 * Retrieves one message, writes a reply with the quoted text and a forward to a new address, keeps
 * both in the Outbox, edits the reply's body there and sends the Outbox at once. sendLater waits
 * for the body editor to hold the expected text before choosing Send later, so every keep step
 * also checks the editor's content. received() returns the single copy at one address and fails
 * unless there is exactly one.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import testkit.Reach;

/** Reply to and forward a retrieved message, edit the reply in the Outbox, send both. */
public class ReplyForwardEditTest {

    private final GreenMail mail;

    public ReplyForwardEditTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    /** Waits for the body editor with this text and keeps it for later ("Send", "Send later"). */
    private static void sendLater(EmailPhone app, String text) {
        // Matching the TextBox's text makes sure the body is the expected one before Send is
        // pressed.
        app.phone.waitFor(d -> d instanceof TextBox && text.equals(((TextBox) d).getString()));
        app.command("Send");
        app.screen("Send");
        app.phone.select("Send later");
        app.alert("Saved to Outbox");
    }

    private MimeMessage received(String to) {
        MimeMessage[] got = mail.findReceivedMessages(user -> user.getEmail().equals(to), m -> true)
                .toArray(MimeMessage[]::new);
        // The address is the assertion message, so a failure names the recipient.
        assertEquals(to, 1, got.length);
        return got[0];
    }

    @Test
    public void aReplyAndAForwardAreKeptEditedAndSent() throws Exception {
        EmailPhone.deliver(mail, "Question", "Are you there?");
        MailServer.phone(mail, false, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        app.screen("E-mail");
        app.open("Retrieve");
        app.alert("1 retrieved");
        app.disconnect();
        app.screen("Inbox");

        app.command("Reply");
        app.screen("Reply");
        // With text puts the original body into the reply's editor, which sendLater checks below.
        app.phone.select("With text");
        app.phone.waitFor(d -> d instanceof TextBox);
        // Addresses leaves the editor for the header form, where To holds the original sender and
        // the subject gets "Re: ".
        app.command("Addresses");
        app.screen("New message");
        assertEquals(Arrays.asList("To", "alice@example.com", "Subject", "Re: Question"), app.shown());
        app.command("Write text");
        sendLater(app, "Are you there?");

        // The replied message is marked: its icon is the unread one (4) plus the mark (4).
        javax.microedition.lcdui.List inbox = (javax.microedition.lcdui.List) app.phone.waitFor(
                d -> "Inbox".equals(app.phone.title()));
        // icons is a static field of the MIDlet class, read by reflection; assertSame requires
        // that very Image object, not an equal picture.
        Image[] icons = (Image[]) Reach.get(MIDletBridge.getCurrentMIDlet().getClass(), "icons");
        assertSame(icons[8], inbox.getImage(0));
        // Forward acts on the Inbox entry still highlighted and asks for a To address before the
        // editor.
        app.command("Forward");
        app.screen("To");
        app.phone.enter(null, "dave@example.com");
        app.command("OK");
        sendLater(app, "Are you there?");

        app.screen("Inbox");
        app.command("Back");
        app.open("Folders");
        app.open("Outbox");
        // The Outbox lists the newest first, so the forward, kept last, is above the reply.
        assertEquals(Arrays.asList("Outbox", "Fw: Question", "Re: Question"), app.screen("Outbox"));
        app.highlight("Re: Question");
        app.command("Edit");
        app.phone.waitFor(d -> d instanceof TextBox);
        // The entered text replaces the quoted body. Keeping the edit adds no second Outbox entry,
        // as the unchanged list shows.
        app.phone.enter(null, "Yes, I am.");
        sendLater(app, "Yes, I am.");
        assertEquals(Arrays.asList("Outbox", "Fw: Question", "Re: Question"), app.screen("Outbox"));

        app.command("Send all");
        app.alert("2 of 2 sent");
        app.disconnect();
        assertEquals(Arrays.asList("Outbox"), app.screen("Outbox"));
        // The reply reaches the original sender with the edited body; the forward carries the
        // original text.
        assertEquals("Re: Question", received("alice@example.com").getSubject());
        assertEquals("Yes, I am.", GreenMailUtil.getBody(received("alice@example.com")).trim());
        assertEquals("Fw: Question", received("dave@example.com").getSubject());
        assertEquals("Are you there?", GreenMailUtil.getBody(received("dave@example.com")).trim());
    }
}
