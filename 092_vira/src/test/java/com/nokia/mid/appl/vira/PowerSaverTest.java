/*
 * Covers the power saver twice: through the whole client with a two-second timeout, and through
 * the Timeout class on its own.
 */
package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;
import testkit.Phone;

/** After the power saver timeout the power saver screen; a key brings the radio back. */
public class PowerSaverTest {
    @Test
    public void powerSaverAfterItsTimeoutAndBack() throws Exception {
        Vira vira = new Vira(48096, "station1", Collections.singletonMap("default_powersaver_timeout", "2"));
        vira.waitDrawn("Station One");
        // The power saver screen is an inner class of the navigator, so it is matched by a
        // class-name prefix. Its centre pixel is black.
        vira.phone.waitFor(d -> d.getClass().getName().startsWith("com.nokia.mid.appl.vira.ScreenNavigator$"));
        assertEquals(0x000000, vira.pixel(64, 80));
        vira.phone.press('5');
        vira.phone.waitFor(d -> d.getClass().getSimpleName().equals("MainScreen"));
        vira.waitDrawn("Station One");
        vira.stop();
    }

    @Test
    public void timeoutRestartedByItsTickFiresAgain() {
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        Timeout[] timeout = new Timeout[1];
        // The first tick restarts its own timeout. A second tick arriving proves that a restart
        // from inside the callback arms it again.
        timeout[0] = new Timeout(50, () -> {
            if (ticks.incrementAndGet() == 1) {
                timeout[0].restart();
            }
        });
        timeout[0].start();
        Phone.until("the restarted timeout's tick", () -> ticks.get() == 2, 10000);
    }
}
