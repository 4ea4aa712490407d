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
}
