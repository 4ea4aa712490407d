package com.nokia.mid.appl.search;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2: a search whose results come from the local server. */
public class SearchTest {

    @Test
    public void theServersMatchesAreListed() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.phone.command("Select");
        app.search("coffee");
        app.screen("ResultView");
        app.drawn("Coffee house");
        assertFalse(app.phone.drawnTexts(240, 320).contains("Pizza place"));
    }
}
