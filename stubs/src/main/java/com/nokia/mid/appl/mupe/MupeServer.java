package com.nokia.mid.appl.mupe;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stands in for the thin client's server (test and ./run scope): answers the client's
 * POST /cgi-bin/mupe requests (<mupe><start/></mupe> or <mupe><send key='value' .../></mupe>)
 * with the screen XML its parser reads: the main canvas (texts, a prompt, a tilemap of a tile
 * image resource), a chosen item's canvas with scrolled text, and a form whose sent values come
 * back in the next screen. Usage: MupeServer <port>.
 */
public class MupeServer {
    private static final Pattern ATTR = Pattern.compile("(\\w+)='([^']*)'");
    private final HttpServer http;

    public MupeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/cgi-bin/mupe", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            String request = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
            byte[] reply = answer(request).getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new MupeServer(Integer.parseInt(args[0]));
    }

    /** The values of the client's send command (its &#n; escapes undone). */
    static Map<String, String> values(String request) {
        Map<String, String> values = new LinkedHashMap<>();
        int send = request.indexOf("<send");
        if (send < 0) {
            return values;
        }
        Matcher m = ATTR.matcher(request.substring(send, request.indexOf('>', send)));
        while (m.find()) {
            StringBuffer value = new StringBuffer();
            Matcher e = Pattern.compile("&#(\\d+);").matcher(m.group(2));
            while (e.find()) {
                e.appendReplacement(value, Matcher.quoteReplacement(
                        String.valueOf((char) Integer.parseInt(e.group(1)))));
            }
            values.put(m.group(1), e.appendTail(value).toString());
        }
        return values;
    }

    String answer(String request) {
        Map<String, String> v = values(request);
        String select = v.getOrDefault("select", "");
        if (v.containsKey("name")) {
            return canvas("result", "<string id='t1' x='2' y='2' text='Name: " + plain(v.get("name")) + "'/>"
                    + "<string id='t2' x='2' y='18' text='Colour: " + plain(v.get("color")) + "'/>"
                    + "<string id='t3' x='2' y='34' text='Level: " + plain(v.get("level")) + "'/>"
                    + item("back", 60, "Back"));
        }
        if (select.equals("form")) {
            return "<mupe><form id='details' title='Details'>"
                    + "<resource id='tile' data='" + tile() + "'/>"
                    + "<editfield id='name' title='Name' text=''/>"
                    + "<choicegroup id='color' title='Colour'><choice name='red' text='Red'/>"
                    + "<choice name='green' text='Green'/></choicegroup>"
                    + "<gauge id='level' title='Level' max='10' value='3' interactive='true'/>"
                    + "<image id='pic' title='Tile' resource='tile'/>"
                    + "<command label='Send' hook='on_send'/>"
                    + "<on_send><send name='$(name.text)' color='$(color.selected)' level='$(level.value)'/></on_send>"
                    + "</form></mupe>";
        }
        if (select.equals("a") || select.equals("b")) {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= 12; i++) {
                text.append("Line ").append(i).append(" of item ").append(select).append(". ");
            }
            return canvas("chosen", "<string id='head' x='2' y='2' text='Chosen: " + select + "'/>"
                    + "<string id='long' x='2' y='20' width='170' height='48' autowrap='true' text='" + text + "'/>"
                    + item("back", 80, "Back")
                    + "<on_num8_down><scroll to='chosen/long' deltay='-12'/></on_num8_down>");
        }
        return canvas("main", "<resource id='tile' data='" + tile() + "'/>"
                + "<string id='title' x='2' y='2' text='Thin client'/>"
                + item("a", 20, "Item A") + item("b", 36, "Item B") + item("form", 52, "Form")
                + "<prompt id='p' x='2' y='72' width='120' selectable='true' text=''/>"
                + "<tilemap id='map' x='2' y='100' columns='4' rows='2'><addtile resource='tile'/></tilemap>"
                + "<on_num1_down><settext to='main/title' text='Key 1 pressed'/></on_num1_down>");
    }

    private static String canvas(String id, String body) {
        return "<mupe><canvas id='" + id + "' fullscreen='false'>" + body + "<allowuserinput/></canvas></mupe>";
    }

    private static String item(String id, int y, String text) {
        return "<string id='" + id + "' x='2' y='" + y + "' selectable='true' text='" + text + "'>"
                + "<on_select><send select='$(this.id)'/></on_select></string>";
    }

    private static String plain(String s) {
        return s == null ? "" : s.replaceAll("['<>&]", " ");
    }

    /** A 16x16 tile (a blue square in a white frame) as base64 PNG. */
    private static String tile() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.BLUE);
        g.fillRect(1, 1, 14, 14);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
