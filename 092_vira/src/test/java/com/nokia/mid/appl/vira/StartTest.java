package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.media.Player;
import org.junit.Test;
import testkit.Phone;

/**
 * The splash, the storage and operator checks, then the radio on the station's frequency
 * with the visual page the service names for the station.
 */
public class StartTest {
    @Test
    public void splashThenTheRadioWithTheStationsPage() throws Exception {
        Vira vira = new Vira(48092);
        vira.phone.waitFor(d -> d.getClass().getSimpleName().equals("SplashScreen"));
        vira.waitDrawn("Station One");
        assertTrue(vira.drawn().toString(), vira.drawn().containsAll(java.util.Arrays.asList("On air", "98.5 MHz", "Options", "Exit")));
        int[] rgb = vira.phone.render(javax.microedition.lcdui.Image.createImage(Vira.W, Vira.H));
        int lit = 0;
        for (int i = 2 * Vira.W; i < 12 * Vira.W; i++) {
            // The status bar's frequency region (x 16..61, y 2..11) shows the white text.
            lit += i % Vira.W >= 16 && i % Vira.W < 62 && rgb[i] == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("the frequency shows on the status bar", lit > 0);
        assertEquals("capture://radio?f=98500k&st=auto", vira.tuner().getLocator());
        assertEquals(Player.STARTED, vira.tuner().getState());
        Phone.until("the login on the control connection", () -> vira.server.received.contains(1));
        vira.stop();
    }

    @Test
    public void loginCarriesTheOperatorIdAndTheVersion() throws Exception {
        Vira vira = new Vira(48106);
        Phone.until("the login on the control connection", () -> vira.server.login != null);
        byte[] pdu = vira.server.login;
        // After header size, type, sequence and rate: [code][length][value] fields, then 'U'.
        Map<Integer, byte[]> fields = new HashMap<>();
        for (int i = 4; i < pdu.length - 1; i += 2 + pdu[i + 1]) {
            fields.put((int) pdu[i], Arrays.copyOfRange(pdu, i + 2, i + 2 + pdu[i + 1]));
        }
        assertEquals("the operator id 24405", Arrays.toString(new byte[] {0, 0, 0x5F, 0x55}), Arrays.toString(fields.get(4)));
        assertEquals("the client's version", Arrays.toString(new byte[] {2}), Arrays.toString(fields.get(7)));
        vira.stop();
    }
}
