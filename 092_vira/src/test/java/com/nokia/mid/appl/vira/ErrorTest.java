package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The mistakes the client checks give their messages. */
public class ErrorTest {
    @Test
    public void unreachableNameServerAndLittleStorage() throws Exception {
        Map<String, String> jad = new HashMap<>();
        // More storage recommended than the phone has: the client asks before it goes on.
        jad.put("storage_recommended_space", "999999999999");
        jad.put("storage_minimum_space", "1");
        Vira vira = new Vira(0, "station1", jad);
        vira.phone.waitFor(d -> d instanceof Form);
        assertEquals("[Little storage left. Continue?]", vira.phone.texts().toString());
        vira.phone.command("OK");
        // A network seen the first time is told of; then, with no name server at the address, the
        // service is not available.
        vira.phone.waitFor(d -> d instanceof Alert);
        vira.phone.waitFor(d -> d instanceof Alert && "Service not available.".equals(((Alert) d).getString()));
    }

    @Test
    public void nameServerAnswerCutShortStillNamesItsRadioServer() throws Exception {
        Vira vira = new Vira(48104);
        // The name server's answer ends after the radio server, without the closing tags.
        byte[] cut = "<?xml version=\"1.0\"?><NSRESPONSE><radioservers><radioserver ADDRESS=\"127.0.0.1\" CTRLPORT=\"48105\"/>"
                .getBytes("UTF-8");
        vira.server.http.createContext("/ns", x -> {
            x.sendResponseHeaders(200, cut.length);
            x.getResponseBody().write(cut);
            x.close();
        });
        vira.waitDrawn("Station One");
        vira.stop();
    }
}
