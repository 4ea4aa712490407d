package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * New message: recipients, subject, body and a file from the phone, sent; Send now, Save draft and
 * Send later fill Sent, Drafts and Outbox, and Send outbox sends the Outbox.
 */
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
    public void aMessageWithAnAttachmentIsSent() throws Exception {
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
    }

    /**
     * The subjects that a local folder lists (opened from the menu's Local folders), back at the menu;
     * with resave, its first message is opened with Edit and saved as a draft again before.
     */
    private static java.util.List<String> local(Mail4 app, String folder, boolean resave) throws Exception {
        app.open("Local folders");
        Form folders = (Form) app.screen("Local folders");
        app.rowCommand(folders, testkit.Phone.texts(folders).indexOf(folder) - 1, null);
        Form list = (Form) app.screen(folder);
        java.util.List<String> subjects = Mail4.subjects(list);
        if (resave) {
            app.rowCommand(list, 0, "Edit");
            app.screen("New message");
            app.phone.command("Save draft");
            app.screen(folder);
        }
        app.phone.command("Cancel");
        app.screen("Local folders");
        app.phone.command("Cancel");
        app.screen("E-mail");
        return subjects;
    }

    @Test
    public void sendNowSaveDraftAndSendLaterFillTheirFolders() throws Exception {
        Mail4 app = Mail4.provisioned();
        write(app, "friend@localhost", "Now", "Sent at once.");
        app.phone.command("Send");
        app.phone.select("Send now");
        assertTrue(mail.waitForIncomingEmail(testkit.Phone.WAIT, 1));
        app.screen("E-mail");
        write(app, "friend@localhost", "Draft", "Not yet.");
        app.phone.command("Save draft");
        app.screen("E-mail");
        write(app, "friend@localhost", "Later", "With the outbox.");
        app.phone.command("Send");
        app.phone.select("Send later");
        app.screen("E-mail");
        assertEquals(java.util.Arrays.asList("Draft"), local(app, "Drafts", true));
        assertEquals(java.util.Arrays.asList("Later"), local(app, "Outbox", false));
        assertEquals(java.util.Arrays.asList("Now"), local(app, "Sent", false));

        app.phone.command("Send outbox");
        app.phone.waitFor(d -> testkit.Phone.texts(d).contains("1 sent"));
        app.screen("E-mail");
        assertTrue(mail.waitForIncomingEmail(testkit.Phone.WAIT, 2));
        assertEquals("Later", mail.getReceivedMessages()[1].getSubject());
        assertEquals(java.util.Arrays.asList(), local(app, "Outbox", false));
        assertEquals(2, local(app, "Sent", false).size());
        assertEquals(java.util.Arrays.asList("Draft"), local(app, "Drafts", false));
    }

    /** A draft that the folder index has no room for is shown as an error, not as saved in Drafts. */
    @Test
    public void aDraftTheFullStoreCannotTakeIsNotShownSaved() throws Exception {
        Mail4 app = Mail4.provisioned();
        write(app, "friend@localhost", "Full", "No room.");
        javax.microedition.rms.RecordStore index = javax.microedition.rms.RecordStore.openRecordStore("folders_idx_1", true);
        testkit.Reach.set(index, "recordStoreManager", new org.microemu.util.MemoryRecordStoreManager() {
            public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
                return 0;
            }
        });
        app.phone.command("Save draft");
        javax.microedition.lcdui.Alert shown = (javax.microedition.lcdui.Alert) app.phone.waitFor(d -> d instanceof javax.microedition.lcdui.Alert);
        assertEquals(shown.getString(), javax.microedition.lcdui.AlertType.ERROR, shown.getType());
    }

    /** A subject over the row's 40 bytes is listed cut at a whole character. */
    @Test
    public void aLongSubjectIsListedCutAtAWholeCharacter() throws Exception {
        Mail4 app = Mail4.provisioned();
        // "a" and 25 two-byte letters: byte 40 falls inside the 20th letter
        String letters = "ééééé";
        write(app, "friend@localhost", "a" + letters + letters + letters + letters + letters, "Not yet.");
        app.phone.command("Save draft");
        app.screen("E-mail");
        assertEquals(java.util.Arrays.asList("a" + letters + letters + letters + "éééé"),
                local(app, "Drafts", false));
    }

    /**
     * With GB18030 among the phone's encodings the message's encoding list opens; the Date sent
     * carries the offset in force, here a zone with daylight rules outside daylight time.
     */
    @Test
    public void theEncodingListOpensAndTheDateSentHasTheOffsetInForce() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // +0100, with daylight time only on the first day of the month six months from now
        int month = (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 6) % 12;
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone(3600000, "Test", month, 1, 0, 0, month, 2, 0, 0));
        try {
            Mail4 app = Mail4.provisioned("Nokia-GUI-Encodings", "GB18030");
            write(app, "friend@localhost", "Zone", "Sent in winter time.");
            app.phone.command("Select");
            app.phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 3);
            app.phone.command("Cancel");
            app.screen("New message");
            app.phone.command("Send");
            app.phone.select("Send now");
            assertTrue(mail.waitForIncomingEmail(testkit.Phone.WAIT, 1));
            String date = mail.getReceivedMessages()[0].getHeader("Date")[0];
            assertTrue(date, date.endsWith(" +0100"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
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
