package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Joining the other phone's game: search, password, name, chat, Info, a race won, Leave. */
public class JoinTest extends RacePhone {

    @Test
    public void theSearchFindsTheHostAndThePlayerJoinsChatsRacesAndLeaves() throws Exception {
        OtherPhone mia = joinHostedGame("Dunes", "secret", "Mia");
        phone.enter("", "secret");
        phone.command("OK");
        phone.waitFor(d -> titled("Your name"));
        phone.enter("", "Leo");
        phone.command("OK");
        assertEquals("Leo", mia.expect(1));
        phone.waitFor(d -> titled("Dunes"));
        assertEquals(Arrays.asList("Dunes", "Leo joining"), shown());
        assertEquals(Arrays.asList("Message", "Leave", "Info"), phone.commandLabels());

        // Each phone's lines carry its own name; Info names the host and the player.
        mia.send(2, "yo");
        phone.waitFor(d -> shown().contains("Mia: yo"));
        phone.command("Message");
        phone.waitFor(d -> titled("Message"));
        phone.enter("", "hi");
        phone.command("OK");
        assertEquals("hi", mia.expect(2));
        phone.waitFor(d -> shown().contains("Leo: hi"));
        phone.command("Info");
        phone.waitFor(d -> shown().contains("Host:"));
        assertEquals(Arrays.asList("Dunes", "Host:", "Mia", "Player:", "Leo"), shown());
        phone.command("Back");
        phone.waitFor(d -> titled("Dunes"));

        // The host starts a race; the phone finishes first, and its chat tells who won.
        mia.send(7);
        mia.listen();
        phone.waitFor(d -> d == race());
        waitFor("state", 2);
        Reach.set(race(), "segmentIndex", 78);
        Phone.until("finish sent", () -> mia.checkpoints.size() == 1);
        mia.send(8, 10, mia.checkpoints.get(0)[1] + 5000);
        phone.waitFor(d -> titled("Dunes") && shown().contains("Leo won"));

        // Leave: the phone says so once the host has acknowledged it.
        phone.command("Leave");
        phone.waitFor(d -> shown().contains("You left Mia"));
        phone.waitFor(d -> titled(MENU));
    }
}
