/*
 * Drives the search client from its main view through the About dialog, the Instructions screen
 * and Exit, checking each screen's texts; Back must return to the main view both times.
 */
package com.nokia.mid.appl.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** About (the providers' about texts), instructions and exit from the main view's menu. */
public class MenuTest {

    @Test
    public void aboutInstructionsAndExit() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.phone.command("About");
        app.screen("AboutDialog");
        // containsAll passes whatever order these three texts take and whatever other texts the
        // dialog also shows.
        assertTrue(app.phone.texts().containsAll(Arrays.asList("Mobile search", "Local search", "Places of this machine")));
        app.phone.command("Back");
        app.screen("MainView");
        app.phone.command("Help");
        app.screen("Instructions");
        // Unlike the About check, the Instructions screen must show exactly these five texts, in
        // this order.
        assertEquals(Arrays.asList("Instructions", "Searching", "Providers", "Results", "Settings"), app.phone.texts());
        app.phone.command("Back");
        app.screen("MainView");
        app.phone.command("Exit");
        // The test polls until the phone reports the client ended, instead of checking once.
        Phone.until("the client ends", app.phone::ended);
    }
}
