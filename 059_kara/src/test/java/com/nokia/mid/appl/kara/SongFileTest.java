package com.nokia.mid.appl.kara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import testkit.Phone;

/** A song file the reader refuses: its own class, as the app goes on ending after its error. */
public class SongFileTest {

    @Test
    public void aSongFileWithAWrongChecksumIsRefusedAndTheAppEnds() throws Exception {
        Phone phone = Kara.start("SdofName", "/bad.sdof");
        Alert alert = phone.waitFor(Alert.class);
        assertEquals("Song error", alert.getString());
        phone.waitFor(d -> phone.ended());
        assertTrue(phone.ended());
    }
}
