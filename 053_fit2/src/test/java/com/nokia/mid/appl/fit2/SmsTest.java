/*
 * Empties the inbox folder sms/5553737/0 under the temp directory and sends a workout result to
 * 5553737. It then waits until exactly one .sms file lands there and checks that file's text.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testkit.Phone;

/** The workout's result is sent by SMS to a number; that phone's inbox receives it. */
public class SmsTest {

    @Test
    public void resultSentBySms() throws Exception {
        File inbox = new File(System.getProperty("java.io.tmpdir"), "sms/5553737/0");
        // Stale files are deleted first, so the later count of exactly one can only match this
        // run's message.
        File[] old = inbox.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        inbox.mkdirs();
        FitPhone fit = new FitPhone();
        fit.newProfile("");
        fit.workoutResult();
        fit.phone.command("Send");
        fit.text("Number", "5553737");

        Phone.until("the message arrives", () -> inbox.list((d, n) -> n.endsWith(".sms")).length == 1);
        String sms = new String(Files.readAllBytes(inbox.listFiles((d, n) -> n.endsWith(".sms"))[0].toPath()), "UTF-8");
        assertTrue(sms, sms.matches("sms://5550100:0\nCoach: \\d+ points [^%]+ min[^%]* \\d+"));
    }
}
