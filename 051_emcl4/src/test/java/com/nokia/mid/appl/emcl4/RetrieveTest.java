package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** Retrieve: the server's two messages appear in the account's list, over IMAP and over POP3. */
public class RetrieveTest {

    private final GreenMail mail;

    public RetrieveTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        Mail4.deliver(mail, "First", "one");
        Mail4.deliver(mail, "Second", "two");
    }

    @After
    public void stop() {
        mail.stop();
    }

    private void retrieve(boolean pop3) throws Exception {
        MailServer.phone(mail, pop3, MailServer.PASSWORD);
        Mail4 app = Mail4.provisioned();
        app.open("Retrieve");
        Form list = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).size() == 2);
        java.util.List<String> subjects = Mail4.subjects(list);
        java.util.Collections.sort(subjects);
        assertEquals(Arrays.asList("First", "Second"), subjects);
    }

    @Test
    public void overImap() throws Exception {
        retrieve(false);
    }

    @Test
    public void overPop3() throws Exception {
        retrieve(true);
    }
}
