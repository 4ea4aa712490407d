/*
 * Submits an empty term from the search form and waits until the client shows its note asking for
 * a search term.
 */
package com.nokia.mid.appl.search;

import org.junit.Test;

/** The mistakes the client checks. */
public class MistakeTest {

    @Test
    public void anEmptyTermGivesItsNote() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.phone.command("Select");
        app.search("");
        app.phone.waitFor(d -> app.phone.texts().contains("Type a search term"));
    }
}
