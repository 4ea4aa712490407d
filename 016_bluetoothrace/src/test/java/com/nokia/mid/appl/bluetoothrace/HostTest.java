/*
 * Hosts a game on the phone and has the emulated second phone find and join it. It then checks
 * that chat goes both ways with each sender's name, that Info lists the game, host and player, and
 * that the player's leaving is acknowledged and announced.
 */
package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Hosting a game, which the other phone finds and joins: names, chat, info, the other leaving. */
public class HostTest extends RacePhone {

    @Test
    public void theOtherPhoneFindsJoinsChatsAndLeaves() throws Exception {
        host("Beach", "pw", "Ann");
        assertEquals(Arrays.asList("Ann", "Ann hosting"), shown());
        OtherPhone bob = otherJoins("Beach", "pw", "Bob");
        assertTrue(phone.commandLabels().containsAll(Arrays.asList("Start", "Message", "Info", "Accept Bob")));

        // Message 2 carries chat text; the phone shows it prefixed by the sender's name.
        bob.send(2, "hi");
        phone.waitFor(d -> shown().contains("Bob: hi"));
        phone.command("Message");
        phone.waitFor(d -> titled("Message"));
        phone.enter("", "hello");
        phone.command("OK");
        assertEquals("hello", bob.expect(2));
        phone.waitFor(d -> shown().contains("Ann: hello"));

        phone.command("Info");
        phone.waitFor(d -> shown().contains("Host:"));
        assertEquals(Arrays.asList("Beach", "Host:", "Ann", "Player:", "Bob"), shown());
        phone.command("Back");
        phone.waitFor(d -> titled("Ann"));

        // Message 3 is the player leaving; the host answers with 6, and the chat form reports it.
        bob.send(3);
        bob.expect(6);
        phone.waitFor(d -> shown().contains("Bob left"));
    }
}
