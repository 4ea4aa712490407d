package com.nokia.mid.appl.mupe;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import javax.microedition.lcdui.Alert;
import org.junit.Test;
import testkit.Phone;

/** With no server at the address, the client shows its network error, and Exit ends it. */
public class ErrorTest {
    @Test
    public void unreachableServerGivesTheNetworkError() throws Exception {
        Phone phone = Phone.start("com.nokia.mid.appl.mupe.ClientMain", 176, 208,
                Collections.singletonMap("Mupe-Server", "127.0.0.1:47309"));
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert);
        assertTrue(alert.getString(), alert.getString().startsWith("Network error: "));
        phone.command("Exit");
        Phone.until("the end", phone::ended);
    }
}
