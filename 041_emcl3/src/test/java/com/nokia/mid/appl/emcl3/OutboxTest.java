package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/** The main list's commands: send the outbox, storage, options, server mailbox. */
public class OutboxTest {

    private final GreenMail mail;

    public OutboxTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aMessageSentLaterLeavesWithTheOutbox() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Later", "Body text");
        app.command("Send");
        app.select("Send later");
        app.command("Send outbox");
        app.disconnect();
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 1);
        assertEquals("Later", mail.getReceivedMessages()[0].getSubject());
        app.screen("E-mail");
        app.command("Storage");
        assertTrue(app.screen("Storage").contains("Sent: 1, 0%"));
        app.command("Back");
        app.screen("E-mail");
        app.command("Options");
        assertEquals(Arrays.asList("Options", "Copies: On"), app.screen("Options"));
        app.command("Back");
        app.screen("E-mail");
        com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "On server", "one",
                mail.getSmtp().getServerSetup());
        app.command("Server mailbox");
        app.alert("1 done");
        javax.microedition.lcdui.Displayable headers = app.phone.waitFor(d -> Phone.texts(d).contains("alice@ex...\nOn serv..."));
        assertTrue(Phone.commands(headers).size() > 0);
    }
}
