package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/** New message: recipients, subject, body and a file from the phone, sent; a draft kept. */
public class ComposeTest {

    private final GreenMail mail;

    public ComposeTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    private static void write(Mail4 app, String to, String subject, String body) {
        app.open("New message");
        app.screen("New message");
        app.phone.enter("To", to);
        app.phone.enter("Subject", subject);
        app.phone.enter("Message", body);
    }

    @Test
    public void aMessageWithAnAttachmentIsSentAndADraftIsKept() throws Exception {
        Mail4 app = Mail4.provisioned();
        write(app, "friend@localhost", "Note", "See the note.");
        app.phone.command("Attach file");
        app.rowCommand((Form) app.screen("Attach file"), 0, null);
        app.rowCommand((Form) app.screen("Phone"), 0, null);
        app.phone.waitFor(d -> testkit.Phone.texts(d).contains("Attachments"));
        app.phone.command("Send");
        app.phone.select("Send now");
        assertTrue(mail.waitForIncomingEmail(testkit.Phone.WAIT, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Note", sent.getSubject());
        assertEquals("friend@localhost", sent.getRecipients(jakarta.mail.Message.RecipientType.TO)[0].toString());
        String whole = GreenMailUtil.getWholeMessage(sent);
        assertTrue(whole, whole.contains("filename=\"=?UTF-8?B?bm90ZS50eHQ=?=\""));
        // "A short note to attach." in base64, and the body's text part
        assertTrue(whole, whole.contains("QSBzaG9ydCBub3RlIHRvIGF0dGFjaC4K"));
        assertTrue(whole, whole.contains("U2VlIHRoZSBub3RlLg=="));

        app.screen("E-mail");
        write(app, "friend@localhost", "Later", "Not yet.");
        app.phone.command("Save draft");
        app.open("Local folders");
        Form folders = (Form) app.screen("Local folders");
        app.rowCommand(folders, testkit.Phone.texts(folders).indexOf("Drafts") - 1, null);
        Form drafts = (Form) app.screen("Drafts");
        assertEquals(java.util.Arrays.asList("Later"), Mail4.subjects(drafts));
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void theOutgoingLoginMethodChosenLogsIn() throws Exception {
        Mail4 app = Mail4.provisioned();
        app.phone.command("Accounts");
        app.screen("Accounts");
        app.idle();
        app.phone.select("Local");
        app.idle();
        app.phone.select("Advanced");
        app.phone.waitFor(d -> testkit.Phone.texts(d).contains("AUTH LOGIN"));
        app.choose("Login method", "AUTH LOGIN");
        app.phone.command("OK");
        app.phone.waitFor(d -> "Local".equals(d.getTitle()) && testkit.Phone.texts(d).contains("Advanced"));
        app.phone.restart();
        write(app, "friend@localhost", "Login", "Sent after AUTH LOGIN.");
        app.phone.command("Send");
        app.phone.select("Send now");
        assertTrue(mail.waitForIncomingEmail(testkit.Phone.WAIT, 1));
        assertEquals("Login", mail.getReceivedMessages()[0].getSubject());
    }
}
