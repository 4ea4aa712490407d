package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Joining the other phone's game: search, password, name, chat, Leave. */
public class JoinTest extends RacePhone {

    @Test
    public void theSearchFindsTheHostAndThePlayerJoinsChatsAndLeaves() throws Exception {
        OtherPhone cid = joinHostedGame("Dunes", "secret", "Cid");
        phone.enter("", "secret");
        phone.command("OK");
        phone.waitFor(d -> titled("Your name"));
        phone.enter("", "Dee");
        phone.command("OK");
        assertEquals("Dee", cid.expect(1));
        phone.waitFor(d -> titled("Dunes"));
        assertEquals(Arrays.asList("Dunes", "Dee joining"), shown());
        assertEquals(Arrays.asList("Message", "Leave", "Info"), phone.commandLabels());

        cid.send(2, "yo");
        phone.waitFor(d -> shown().contains("Cid: yo"));

        // Leave: the phone says so and waits for the host's acknowledgement.
        Thread host = new Thread(() -> {
            try {
                cid.expect(3);
                cid.send(6);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host.start();
        phone.command("Leave");
        host.join();
        phone.waitFor(d -> shown().contains("You left Dee"));
        phone.waitFor(d -> titled(MENU));
    }
}
