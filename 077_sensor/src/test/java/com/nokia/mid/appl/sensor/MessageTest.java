/*
 * Plays a full message exchange with a second emulated phone that offers Bob's folio. The phone
 * under test, holding Ann's folio, finds Bob, writes and saves a message, then sends it from the
 * message box while receiving(...) collects the packets that reach Bob's push service. The sent
 * document is turned round with swap(...) into Bob's reply and pushed back. That reply is answered
 * with New, and the reply is then deleted. Every step waits on what the next screen shows before
 * giving the next command.
 */
package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * Message box: a message to a found phone is written, saved, viewed and sent; the other phone
 * receives it and replies, the reply is viewed and deleted.
 */
public class MessageTest extends SensorPhone {

    /**
     * Puts Ann's folio on the memory before the application starts; Ann is the name exchanged for
     * Bob when the reply is built.
     */
    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void aMessageIsSentAndTheReplyShown() throws Exception {
        // The service is turned on first, since a search asked for with it off is refused.
        serviceOn();
        OtherPhone bob = OtherPhone.offering("Bob");
        search("Bob / About me");
        row(0);
        command("Select");
        await("the folio view", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Message"));
        command("Message");
        await("the choice", () -> phone.current() instanceof javax.microedition.lcdui.List);
        choose("Message");
        await("the new message", () -> titled("Message") && phone.commandLabels().contains("Details"));
        command("Details");
        await("the text editor", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString("Hello Bob");
        command("Continue");
        await("the message", () -> titled("Message") && phone.commandLabels().contains("Save"));
        command("Save");
        await("the folio view again", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Block"));
        command("Stop");
        await("the search list", () -> titled("Search"));
        command("Back");
        await("the main screen", () -> titled("Sensor") && hasRow("Message box / 1 messages"));
        pick("Message box");
        await("the message box", () -> titled("Message box") && rows().equals(Collections.singletonList("Bob / ")));
        row(0);
        command("Select");
        await("the message view", () -> titled("Message 1/1"));
        assertEquals("Hello Bob", text());

        // Listening starts before Send: receive() blocks in acceptAndOpen on Bob's push service
        // until the phone connects, and get() then waits at most Phone.WAIT ms.
        CompletableFuture<List<byte[]>> sent = receiving(bob);
        command("Send");
        List<byte[]> packets = sent.get(Phone.WAIT, TimeUnit.MILLISECONDS);
        // The first packet is the message document; any later packets carry its files.
        String document = new String(packets.get(0), "UTF-8");
        assertTrue(document, document.contains(">Hello Bob<"));

        // Bob's reply: the message the other way round (receiver and sender, names swapped).
        Matcher ids = Pattern.compile("<durian-id>(\\w+)<").matcher(document);
        // The first durian-id is taken as Bob's and the second as the sender's; both ids and both
        // names are exchanged so the same document reads as sent from Bob to Ann.
        ids.find();
        String bobId = ids.group(1);
        ids.find();
        packets.set(0, swap(swap(document, bobId, ids.group(1)), "Bob", "Ann").getBytes("UTF-8"));
        // search() fills pushUrl, which send() connects to.
        OtherPhone.search();
        OtherPhone.send(packets);
        await("the reply, newest first", () -> titled("Message box") && rows().size() == 2 && rows().get(0).endsWith(" / Hello Ann"));
        row(0);
        command("Select");
        await("the reply's view", () -> titled("Message 2/2"));
        assertEquals("Hello Ann", text());
        // Answered in turn (New) and sent to Bob.
        sent = receiving(bob);
        command("New");
        await("the answer", () -> titled("Message") && phone.commandLabels().contains("Details"));
        command("Details");
        await("the text editor", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString("Hello again");
        command("Continue");
        await("the answer written", () -> titled("Message") && phone.commandLabels().contains("Send"));
        command("Send");
        document = new String(sent.get(Phone.WAIT, TimeUnit.MILLISECONDS).get(0), "UTF-8");
        assertTrue(document, document.contains(">Hello again<"));
        await("the message box", () -> titled("Message box") && rows().size() == 3);
        // With three messages, newest first, row 1 is Bob's reply, shown as Message 2/3.
        row(1);
        command("Select");
        await("the reply's view", () -> titled("Message 2/3"));
        command("Delete");
        // Asked first unless a question's answer is still pending (then Delete is the answer).
        await("the question", () -> phone.commandLabels().contains("Yes") || titled("Message box"));
        if (phone.commandLabels().contains("Yes")) {
            command("Yes");
        }
        await("the message box", () -> titled("Message box") && rows().size() == 2);
        assertTrue(rows().toString(), rows().stream().noneMatch(r -> r.endsWith("Hello Ann")));
    }

    /** What the other phone receives next, while the test goes on. */
    static CompletableFuture<List<byte[]>> receiving(OtherPhone phone) {
        // Runs on the common pool; a failure is wrapped in an AssertionError, which get() rethrows
        // inside an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return phone.receive();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Exchanges every a and b through a NUL placeholder, e.g. swap("Ann to Bob", "Ann", "Bob")
     * gives "\0 to Bob", then "\0 to Ann", then "Bob to Ann".
     */
    static String swap(String text, String a, String b) {
        return text.replace(a, "\0").replace(b, a).replace("\0", b);
    }

    /** The shown message's text: its last item. */
    String text() {
        // Reads the current screen's items through reflection and returns the text field of the
        // last one.
        return (String) Reach.get(((Vector<?>) Reach.call(phone.current(), "getItems")).lastElement(), "text");
    }
}
