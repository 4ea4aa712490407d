package com.nokia.mid.appl.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.Test;

import com.nokia.mid.appl.search.ui.MSUILayoutHandler;
import com.nokia.mid.appl.search.util.ImageFetcher;
import com.nokia.mid.appl.search.util.ImageScaleCounter;

import testkit.Phone;
import testkit.Reach;

/** A result's actions (C2A): add to contacts, share and save its image to the gallery, follow-up; an image fitted to its place. */
public class C2ATest {

    @Test
    public void aResultIsAddedToContactsItsImageSharedAndSavedAndARelatedSearchFollowed() throws Exception {
        // The phone's memory: a fresh home whose JSR-75 root "root1" is the photos folder.
        Path home = Files.createTempDirectory("search");
        Path photos = Files.createDirectories(home.resolve(".microemulator/filesystem/root1"));
        System.setProperty("user.home", home.toString());
        System.setProperty("fileconn.dir.photos", "file:///root1/");
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.phone.command("Select");
        app.search("coffee");
        app.drawn("Coffee house");
        // The match, under the related search.
        app.selectResult(1);
        app.drawn("Add to contacts");
        app.phone.command("Add to contacts");
        app.phone.waitFor(d -> app.phone.texts().contains("Coffee house added to contacts"));
        // The phone's contacts (the PIM stand-in keeps each field's {attributes, value} pairs).
        Vector<?> contacts = (Vector<?>) Reach.get(PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY), "committed");
        Hashtable<?, ?> contact = (Hashtable<?, ?>) Reach.get(contacts.elementAt(0), "values");
        assertEquals("Coffee house", ((Object[]) ((Vector<?>) contact.get(Contact.ORG)).elementAt(0))[1]);
        assertEquals("040 555 017", ((Object[]) ((Vector<?>) contact.get(Contact.TEL)).elementAt(0))[1]);
        app.phone.command("OK");
        app.screen("ResultView");
        List<String> requests = SearchPhone.platformRequests();
        app.phone.command("Share");
        Phone.until("the image is opened to share", () -> requests.contains("http://127.0.0.1:8075/image/7.png"));
        app.phone.command("Save to gallery");
        // The server's images are the suite's placeholder.
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/placeholder_image.png"));
        Phone.until("the whole image is saved", () -> photos.resolve("7.png").toFile().length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(photos.resolve("7.png")));

        // The list's related search runs its follow-up query (C2A 3000).
        app.phone.command("Back");
        app.drawn("Related: station");
        app.selectResult(0);
        app.drawn("Station kiosk");
    }

    @Test
    public void anAddressGetsItsOwnImage() throws Exception {
        SearchPhone.start();
        Image shown = ImageFetcher.fetchImage("http://127.0.0.1:8075/image/7.png");
        // The gallery saves the bytes of another result's image before that result is shown.
        ImageFetcher.fetchImageBytes("http://127.0.0.1:8075/image/10.png");
        assertNotSame(shown, ImageFetcher.fetchImage("http://127.0.0.1:8075/image/10.png"));
        // A page that is no image gives none, not the image fetched before.
        assertNull(ImageFetcher.fetchImage("http://127.0.0.1:8075/doc/1"));
    }

    @Test
    public void anImageSentWithoutItsLengthIsSavedWhole() throws Exception {
        SearchPhone.start();
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/placeholder_image.png"));
        assertArrayEquals(png, ImageFetcher.fetchImageBytes("http://127.0.0.1:8075/image/streamed/7.png"));
    }

    @Test
    public void anImageOverBothLimitsFitsInBoth() {
        // The width passes its limit by more pixels, the height by the larger share.
        assertArrayEquals(new int[] {150, 50}, ImageScaleCounter.getInstance().scaleImage(300, 100, 200, 50));
    }

    @Test
    public void aReferenceAfterAnEmptyOneIsResolved() {
        Hashtable<String, String> refs = new Hashtable<>();
        refs.put("street", "");
        refs.put("city", "Espoo");
        assertEquals("Espoo", new MSUILayoutHandler(null).getRefValue("street city", refs));
    }
}
