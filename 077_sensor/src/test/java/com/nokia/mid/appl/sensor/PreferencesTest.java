package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/**
 * Preferences: broadcast is chosen in Mode and kept across a restart; sound on is refused on a
 * phone that cannot play the notification sound (no AMR player here). Exit ends the application.
 */
public class PreferencesTest extends SensorPhone {

    @Test
    public void broadcastIsKeptAcrossARestartAndSoundOnIsRefusedWithoutSound() {
        pick("Mode");
        await("the preferences", () -> titled("Preferences"));
        assertEquals(Arrays.asList("Sound / Off", "Broadcast / Off", "Blocked / 0 blocked", "Subscribed / 0 subscribed"),
                rows());
        pick("Broadcast");
        await("the broadcast choice", () -> titled("Broadcast"));
        choose("On");
        await("broadcast on", () -> titled("Preferences") && hasRow("Broadcast / On"));
        pick("Sound");
        await("the sound choice", () -> titled("Sound"));
        choose("On");
        await("sound still off", () -> titled("Preferences") && hasRow("Sound / Off"));

        phone.restart();
        await("the main screen", () -> titled("Sensor") && hasRow("Mode"));
        assertEquals("Mode / Broadcast: On, sound off", rows().get(rows().size() - 1));

        command("Exit");
        Phone.until("the end", phone::ended);
    }
}
