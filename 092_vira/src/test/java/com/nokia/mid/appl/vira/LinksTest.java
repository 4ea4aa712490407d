/*
 * Runs one page session against the local radio service. It schedules two pages, waits until each
 * is drawn, then focuses widgets on the second page by id and fires them. An SMS shows up as a
 * file in a temporary inbox, browser and dialler requests are caught by the emulator proxy, and
 * the form post is recorded by the server.
 */
package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import testkit.Phone;

/**
 * The pages follow the schedule the service sends over the control connection; a page's
 * links send an SMS, go to the phone's browser and dialler, and its form is posted.
 */
public class LinksTest {
    @Test
    public void pagesFollowTheScheduleAndTheirLinksWork() throws Exception {
        // Earlier runs leave files in the same inbox, so they are deleted first; otherwise the
        // wait for exactly one message below could never match.
        File inbox = new File(System.getProperty("java.io.tmpdir"), "sms/5550123/0");
        File[] old = inbox.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        Vira vira = new Vira(48102);
        List<String> requests = Vira.platformRequests();
        vira.waitDrawn("Station One");
        long now = System.currentTimeMillis();
        vira.server.schedule("news.xml", now, now + 600000, 1);
        // The links page starts 4 s after the news page, so both are drawn in turn within the one
        // session.
        vira.server.schedule("links.xml", now + 4000, now + 600000, 2);
        vira.waitDrawn("News");
        vira.waitDrawn("Links");

        vira.focus("vote");
        vira.phone.press(Phone.FIRE);
        Phone.until("the vote SMS", () -> inbox.list() != null && inbox.list().length == 1);
        String sms = new String(Files.readAllBytes(inbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(sms, sms.endsWith("\nVOTE"));

        vira.focus("web");
        vira.phone.press(Phone.FIRE);
        Phone.until("the web page", () -> requests.contains("http://127.0.0.1/more"));
        vira.focus("call");
        vira.phone.press(Phone.FIRE);
        Phone.until("the call", () -> requests.contains("tel:5550199"));

        vira.focus("name");
        vira.phone.press(Phone.FIRE);
        vira.phone.waitFor(d -> d instanceof TextBox);
        vira.phone.enter(null, "Ann Lee");
        vira.phone.command("OK");
        vira.waitDrawn("Links");
        vira.focus("send");
        vira.phone.press(Phone.FIRE);
        Phone.until("the form", () -> !vira.server.posts.isEmpty());
        assertEquals("/vra/send/", vira.server.posts.get(0)[0]);
        // The expected body lists the form's fields in order, with the entered name form-encoded,
        // its space turned into '+'.
        assertEquals("APP_ID=vr-app&TRM_TP=+++session-1&CHN_ID=channel-1&INT_ID=form1&VAL_CT=hello&VAL_IP=Ann+Lee",
                vira.server.posts.get(0)[1]);
        vira.stop();
    }
}
