/*
 * Starts the search application, gets through country selection to the main view, and checks that
 * the 240 by 320 screen shows both providers and that the title names Finland.
 */
package com.nokia.mid.appl.search;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Splash, country selection (no country known), main view with the providers. */
public class StartTest {

    @Test
    public void aChosenCountryShowsItsProviders() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        List<String> drawn = app.phone.drawnTexts(240, 320);
        assertTrue(drawn.toString(), drawn.contains("Local search") && drawn.contains("Web search"));
        assertTrue(app.phone.title().contains("Finland"));
    }
}
