package com.nokia.mid.appl.bluetoothrace;

import org.junit.Test;

/** A wrong password for the other phone's game is refused, and the password is asked again. */
public class MistakeTest extends RacePhone {

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        joinHostedGame("Dunes", "secret", "Cid");
        phone.enter("", "guess");
        phone.command("OK");
        phone.waitFor(d -> shown().contains("Wrong password"));
        phone.waitFor(d -> titled("Enter password"));
    }
}
