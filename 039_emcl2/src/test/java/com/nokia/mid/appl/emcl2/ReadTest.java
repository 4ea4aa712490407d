/*
 * Retrieves two messages over IMAP, a forty-line text and one with an attachment, and checks how
 * the client shows them. The long text appears in pages with a (more) marker and is paged forward
 * and back, followed by a Details view and the attachment name. Page changes do not change the
 * title Message, so the waits poll shown() for the first line of the new page.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/** Reading a retrieved message in pages; its details and its attachment list. */
public class ReadTest {

    private final GreenMail mail;

    public ReadTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aMessageReadsInPagesAndShowsItsDetailsAndAttachments() throws Exception {
        StringBuilder body = new StringBuilder();
        // Forty CRLF-ended lines make the body span three pages.
        for (int i = 1; i <= 40; i++) {
            body.append("Line ").append(i).append(" of the long message.\r\n");
        }
        EmailPhone.deliver(mail, "Long", body.toString());
        // The attachment mail has a text part and a file part named notes.bin; only the file name
        // is expected on screen.
        GreenMailUtil.sendAttachmentEmail(MailServer.ADDRESS, "bob@example.com", "Files", "See the file.",
                "data".getBytes(), "application/octet-stream", "notes.bin", "notes",
                mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        app.screen("E-mail");
        app.open("Retrieve");
        app.alert("2 retrieved");
        app.disconnect();
        app.screen("Inbox");

        app.open("Long");
        app.screen("Message");
        List<String> page = app.shown();
        // Each header item reads label, newline, value, since shown() strips the CR from line
        // ends.
        assertEquals(Arrays.asList("From\nalice@example.com", "Subject\nLong"), page.subList(0, 2));
        assertTrue(page.get(2), page.get(2).startsWith("Text\nLine 1 of the long message.\nLine 2 "));
        // "(more)" marks that pages follow; the last page lacks it, so shown() then holds only its
        // text.
        assertEquals("(more)", page.get(3));
        app.command("Next page");
        app.phone.waitFor(d -> app.shown().get(0).startsWith("Line 18 of the long message.\n"));
        assertEquals("(more)", app.shown().get(1));
        app.command("Next page");
        app.phone.waitFor(d -> app.shown().get(0).endsWith("Line 40 of the long message."));
        assertEquals(1, app.shown().size());
        app.command("Previous page");
        app.phone.waitFor(d -> app.shown().get(0).startsWith("Line 18 of the long message.\n"));

        app.command("Details");
        // The details view is recognised by its commands: it has Back only.
        app.phone.waitFor(d -> app.phone.commandLabels().equals(Arrays.asList("Back")));
        List<String> details = app.shown();
        assertEquals(Arrays.asList("From\nalice@example.com", "To\nuser@localhost", "Cc", "Bcc"), details.subList(0, 4));
        assertTrue(details.get(4), details.get(4).startsWith("Date\n"));
        assertEquals(Arrays.asList("Subject\nLong", "Size 2 kB", "Encoding\nUS-ASCII"), details.subList(5, 8));
        app.command("Back");
        // The message again (the details also start with From): its page commands are back.
        app.phone.waitFor(d -> app.shown().get(0).startsWith("From") && app.phone.commandLabels().size() > 1);
        app.command("Back");
        app.screen("Inbox");

        app.open("Files");
        app.phone.waitFor(d -> "Message".equals(app.phone.title()));
        assertEquals(Arrays.asList("From\nbob@example.com", "Subject\nFiles", "Text\nSee the file.",
                "Attachments: notes.bin"), app.shown());
        app.command("Details");
        app.phone.waitFor(d -> app.phone.commandLabels().equals(Arrays.asList("Back")));
        // Index 8 is the item after the eight details checked for the first message: From, To, Cc,
        // Bcc, Date, Subject, Size and Encoding.
        assertEquals("Attachments: notes.bin", app.shown().get(8));
    }
}
