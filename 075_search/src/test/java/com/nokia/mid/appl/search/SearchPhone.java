package com.nokia.mid.appl.search;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import testkit.Phone;
import testkit.Reach;

/** Starts the search client against the local search server and drives its screens. */
final class SearchPhone {

    final Phone phone;

    private SearchPhone(Phone phone) {
        this.phone = phone;
    }

    /** The server on its port (one already running there, as ./run's, serves the same), then the client. */
    static SearchPhone start() throws Exception {
        try {
            SearchServer.start(SearchServer.PORT);
        } catch (java.net.BindException e) {
            // The port's server is already up.
        }
        Map<String, String> props = new HashMap<>();
        props.put("MIDlet-Version", "1.0.0");
        props.put("UpdateServerAddress", "http://127.0.0.1:" + SearchServer.PORT + "/update");
        return new SearchPhone(Phone.start("com.nokia.mid.appl.search.SearchMIDlet", 240, 320, props));
    }

    Displayable screen(String type) {
        return phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals(type));
    }

    /** Waits until the current screen draws this text. */
    void drawn(String text) {
        Phone.until("the screen draws " + text, () -> phone.drawnTexts(240, 320).contains(text));
    }

    /** Chooses a country on the country form, as the select key on its entry does. */
    void country(String name) {
        ChoiceGroup choice = (ChoiceGroup) ((Form) screen("LocationSelection")).get(1);
        for (int i = 0; i < choice.size(); i++) {
            if (choice.getString(i).equals(name)) {
                choice.setSelectedIndex(i, true);
            }
        }
        choice.notifyStateChanged();
    }

    /** From the start: the note, the country form, Finland, the main view with its providers. */
    void toMainView() {
        phone.waitFor(d -> phone.texts().contains("No providers. Select a country."));
        phone.command("OK");
        country("Finland");
        Displayable main = screen("MainView");
        drawn("Web search");
        // The providers' check that the country started has ended and an entry has the focus.
        Phone.until("the main view is ready", () -> !(Boolean) Reach.get(main, "updateInProgress")
                && (Integer) Reach.call(main, "getFocusedIndex") >= 0);
        Phone.settle();
    }

    /** Types the term into the search form's field and runs Search. */
    void search(String term) {
        Form form = (Form) screen("MSUISearchForm");
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(term);
                form.get(i).notifyStateChanged();
            }
        }
        phone.command("Search");
    }
}
