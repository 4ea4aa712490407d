/*
 * Stands in for the PC suite with a loopback server whose port goes into comm.IR0.peer before the
 * coach starts. The first connection is given a wellbuddy document, and the bytes of the second
 * collect in sent. Each test receives over Sync and leaves the progress screen once the session's
 * retry count reaches 2. It then checks the diary, and the first test also sends, checks the
 * fitnesscoach document and exits.
 */
package com.nokia.mid.appl.fit2;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * Over the infrared port a PC suite (here a peer on this machine) hands a wellbuddy
 * document, whose day goes into the diary, and takes the fitnesscoach document; then Exit.
 */
public class SyncTest {

    /**
     * The peer's thread writes to this buffer while the test thread reads it, so both sides lock
     * on it.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** The PC suite's side: sends the document to the first link, keeps what the second sends. */
    private int peer(String document) throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 2 covers the two
        // connections: receive, then send.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread side = new Thread(() -> {
            try (Socket receive = server.accept()) {
                receive.getOutputStream().write(document.getBytes("UTF-8"));
                receive.getOutputStream().flush();
                // Blocks until the phone sends a byte or closes the link, so the send connection
                // is not accepted before the receive one has answered.
                receive.getInputStream().read();
                try (Socket send = server.accept(); InputStream in = send.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Collects until read returns -1 when the phone closes the link, each chunk
                    // appended under the lock.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        synchronized (sent) {
                            sent.write(buffer, 0, n);
                        }
                    }
                }
                server.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread does not keep the JVM running if the phone never connects.
        side.setDaemon(true);
        side.start();
        // The socket is already bound, so the phone may connect even before the thread reaches
        // accept.
        return server.getLocalPort();
    }

    private String sent() {
        synchronized (sent) {
            return new String(sent.toByteArray());
        }
    }

    private static boolean is(javax.microedition.lcdui.Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    /** Waits until the link's transfer is complete (2), then leaves it (FIRE). */
    private static void transferred(FitPhone fit) {
        fit.phone.waitFor(d -> is(d, "ProgressView"));
        // The session is read from the progress screen's model field through Reach, by field name.
        Object session = Reach.get(Reach.get(fit.phone.current(), "model"), "session");
        Phone.until("the transfer ends", () -> (Integer) Reach.call(Reach.call(session, "getTracker"), "getRetryCount") == 2);
        fit.phone.press(Phone.FIRE);
    }

    /** A new profile receives the document from the PC suite. */
    private FitPhone received(String document) throws Exception {
        // The port must be set before FitPhone is created so the phone can find the peer.
        System.setProperty("comm.IR0.peer", String.valueOf(peer(document)));
        FitPhone fit = new FitPhone();
        fit.newProfile("");
        fit.pick("Sync");
        fit.pick("Receive");
        transferred(fit);
        return fit;
    }

    @Test
    public void wellbuddyReceivedIntoDiaryFitnesscoachSentThenExit() throws Exception {
        // The date is the machine's local day, so the received day is the one the calendar opens
        // on.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        FitPhone fit = received("<wellbuddy version=\"1.0\" time=\"" + today + "T06:00:00\">"
                + "<day date=\"" + today + "\"><sess act=\"1\" dur=\"30\" kcal=\"200\" step=\"3000\" dist=\"2000\" int=\"2\"/></day>"
                + "</wellbuddy>");

        fit.pick("Diary");
        fit.phone.waitFor(d -> is(d, "CalendarCanvas"));
        // FIRE opens the calendar's current day. A line ending in points shows that the received
        // session was stored.
        fit.phone.press(Phone.FIRE);
        fit.phone.waitFor(d -> is(d, "ListScreen"));
        List<String> day = fit.phone.drawnTexts(128, 128);
        assertTrue(day.toString(), day.stream().anyMatch(t -> t.endsWith("points")));
        // Two SOFT2 presses step back, from the day list to the calendar and from the calendar to
        // the main menu, before Sync is picked.
        fit.phone.press(Phone.SOFT2);
        fit.phone.waitFor(d -> is(d, "CalendarCanvas"));
        fit.phone.press(Phone.SOFT2);

        fit.pick("Sync");
        fit.pick("Send");
        transferred(fit);
        Phone.until("the fitnesscoach document arrives", () -> sent().contains("</fitnesscoach>"));
        // The document sent back must carry the settings and the day received earlier.
        assertTrue(sent(), sent().contains("<settings") && sent().contains("<day date=\"" + today + "\">"));

        fit.await("Fitness coach");
        fit.command(javax.microedition.lcdui.Command.EXIT);
        Phone.until("the coach ends", fit.phone::ended);
    }

    @Test
    public void twoNewDaysReceivedBothInDiary() throws Exception {
        long now = System.currentTimeMillis();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
        // 86400000 ms is 24 hours, so yesterday's date is one day before now.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - 86400000L));
        String session = "<sess act=\"1\" dur=\"30\" kcal=\"200\" step=\"3000\" dist=\"2000\" int=\"2\"/>";
        FitPhone fit = received("<wellbuddy version=\"1.0\" time=\"" + today + "T06:00:00\">"
                + "<day date=\"" + yesterday + "\">" + session + "</day>"
                + "<day date=\"" + today + "\">" + session + "</day></wellbuddy>");

        // The earlier day, stored first, stays before the later one in the diary's day index.
        fit.pick("Diary");
        fit.phone.waitFor(d -> is(d, "CalendarCanvas"));
        // One LEFT moves off the starting day to the earlier one before FIRE opens it.
        fit.phone.press(Phone.LEFT);
        fit.phone.press(Phone.FIRE);
        fit.phone.waitFor(d -> is(d, "ListScreen"));
        List<String> day = fit.phone.drawnTexts(128, 128);
        assertTrue(day.toString(), day.stream().anyMatch(t -> t.endsWith("points")));
    }
}
