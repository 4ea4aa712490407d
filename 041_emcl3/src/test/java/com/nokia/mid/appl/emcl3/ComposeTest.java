package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/** Compose: a message written on the phone is sent over SMTP (base64 text), or kept as a draft. */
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

    @Test
    public void aWrittenMessageIsSent() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Hello", "Body text");
        app.command("Send");
        app.select("Send now");
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 1);
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Hello", sent.getSubject());
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString().replaceAll("[<>]", ""));
        String whole = GreenMailUtil.getWholeMessage(sent);
        assertTrue(whole, whole.contains("Content-Transfer-Encoding: Base64"));
        assertTrue(whole, whole.contains("Qm9keSB0ZXh0"));
    }

    @Test
    public void aSavedMessageStaysInDrafts() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Draft", "Later");
        app.command("Save");
        app.open("E-mail", "Folders");
        app.open("E-mail", "Drafts");
        assertEquals(Arrays.asList("Drafts", "bob@exa...\nDraft"), app.screen("Drafts"));
    }
}
