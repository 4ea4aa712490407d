package com.nokia.mid.appl.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.plugins.Msn_post;
import com.nokia.mid.appl.search.ui.MSUILink;

import testkit.Phone;
import testkit.Reach;

/** A search whose results come from the local server, its pages (also one stopped on its way), a result's details, link and call; the culture a search asks for. */
public class SearchTest {

    @Test
    public void theServersMatchesArePagedAndAResultActedOn() throws Exception {
        SearchPhone app = SearchPhone.start();
        List<String> requests = SearchPhone.platformRequests();
        app.toMainView();
        app.provider("Web search");
        app.search("java");
        app.drawn("Java phones");
        // Four pages of this machine name Java, three a page; "Coffee" names it not.
        List<String> drawn = app.phone.drawnTexts(240, 320);
        assertFalse(drawn.toString(), drawn.contains("Java news") || drawn.contains("Coffee"));
        app.selectResult();
        app.drawn("Open link");
        app.phone.command("Open link");
        Phone.until("the browser opens the page", () -> requests.contains("http://127.0.0.1:8075/doc/1"));
        app.phone.command("Call");
        Phone.until("the phone calls the number", () -> requests.contains("tel:040555011"));
        // The next result's dial string names its action last.
        app.phone.command("Next result");
        app.drawn("Java games");
        app.phone.command("Call");
        Phone.until("the phone calls the next number", () -> requests.contains("tel:040555012"));
        app.phone.command("Back");
        app.resultsDone();
        app.phone.command("Next page");
        app.drawn("Java news");
        app.resultsDone();
        app.phone.command("Previous page");
        app.drawn("Java phones");
    }

    @Test
    public void aPageStoppedOnItsWayLeavesThePageNumberRight() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.provider("Web search");
        // Seven matches: three pages.
        app.search("a");
        app.drawn("Java phones");
        app.resultsDone();
        app.phone.command("Next page");
        app.drawn("Java news");
        app.resultsDone();
        SearchServer.held = new CountDownLatch(1);
        app.phone.command("Next page");
        app.screen("WaitDialog");
        app.phone.command("Cancel");
        app.resultsDone();
        // The stopped page's request returns only after the previous page is asked for.
        app.phone.command("Previous page");
        SearchServer.held.countDown();
        app.drawn("Java phones");
        app.resultsDone();
        assertFalse(app.phone.commandLabels().contains("Previous page"));
    }

    @Test
    public void aDescriptionOverTwoLinesIsDrawnWhole() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.provider("Web search");
        // The description breaks its line before a word in bold.
        app.search("tea");
        app.drawn("hills");
    }

    @Test
    public void aLinksWordsLeftOutOfPaintingAreNotDrawn() throws Exception {
        SearchPhone.start();
        MSUILink link = new MSUILink();
        link.setText("Open link now");
        link.setRemoveFromPaint("now");
        link.setParentSize(240, 320);
        link.updateTexts();
        StringJoiner drawn = new StringJoiner(" ");
        for (Object line : (Object[]) Reach.get(link, "wrappedLines")) {
            for (Object element : (Object[]) line) {
                drawn.add((String) Reach.get(element, "text"));
            }
        }
        assertFalse(drawn.toString(), drawn.toString().contains("now"));
    }

    @Test
    public void aSearchFromTheUsAsksForTheUsCulture() {
        System.setProperty("microedition.locale", "en-US");
        Reach.set(Settings.class, "userSelectedCountry", "310");
        assertEquals("en-us", new Msn_post().getCultureInfo());
    }
}
