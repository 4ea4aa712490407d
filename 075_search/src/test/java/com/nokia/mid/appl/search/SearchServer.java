package com.nokia.mid.appl.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The local search server on 127.0.0.1, written from the client's requests and parsers: the
 * configuration/update POST (the suite's UpdateServerAddress) gets an XML reply with the logging
 * cookie (off) and, while a plugin update is on offer, an actionRequest; /plugins/<file> serves a
 * plugin XML (the offered version of the local plugin names it in its description);
 * /search/<kind>?q=..&i=.. searches the documents below for every query term and returns the
 * matches from index i (3 a page) in the NokiaSearch RSS form, each item with the C2A strings the
 * plugins' result layout refers to (browse its link, dial and add to contacts its number, open and
 * save its image); a local search's first page begins with a related search (item type "related")
 * whose C2A follow-up searches the last word of the first match's description; while a test holds
 * the searches, a reply's body waits after its headers; /image/* is a PNG (sent without its length
 * under /image/streamed/).
 * ./run starts main() on port 8075, where the suite's plugins point.
 */
public final class SearchServer {

    public static final int PORT = 8075;

    /** The documents: kind, title, description, link. */
    static final String[][] DOCS = {
        {"web", "Java phones", "Phones that run Java applications", "http://127.0.0.1:8075/doc/1"},
        {"web", "Java games", "Games for Java phones", "http://127.0.0.1:8075/doc/2"},
        {"web", "Java tools", "Tools to build Java applications", "http://127.0.0.1:8075/doc/3"},
        {"web", "Java news", "News about Java phones", "http://127.0.0.1:8075/doc/4"},
        {"web", "Coffee", "Coffee beans and cups", "http://127.0.0.1:8075/doc/5"},
        {"web", "Tea", "Tea picked\nin the &lt;b&gt;hills&lt;/b&gt;", "http://127.0.0.1:8075/doc/11"},
        {"web", "Maps", "Maps of the area", "http://127.0.0.1:8075/doc/12"},
        {"local", "Pizza place", "Pizza on the main street", "http://127.0.0.1:8075/doc/6"},
        {"local", "Coffee house", "Coffee near the station", "http://127.0.0.1:8075/doc/7"},
        {"local", "Station kiosk", "Papers at the station", "http://127.0.0.1:8075/doc/10"},
        {"news", "Java phone sales", "More Java phones sold", "http://127.0.0.1:8075/doc/8"},
        {"news", "Coffee prices", "Coffee costs more", "http://127.0.0.1:8075/doc/9"},
    };

    /** A version of the local plugin that the update reply offers (null: none). */
    static volatile String offeredUpdate;

    /** While set, a search reply's body waits until it is counted down. */
    static volatile CountDownLatch held;

    private SearchServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SearchServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body;
        String type = "text/xml";
        String request = new String(readAll(x.getRequestBody()), "UTF-8");
        if (path.startsWith("/update")) {
            StringBuilder sb = new StringBuilder("<configurationResponse><cookie key=\"logLevel\"><value>none</value></cookie>");
            // An update is offered while the client reports another version of the local plugin.
            String update = offeredUpdate;
            if (update != null && !request.contains("<detail id=\"localsearch\" value=\"" + update + "\"/>")) {
                sb.append("<actionRequest type=\"update\" target=\"localsearch\" force=\"true\"><updateDetails id=\"localsearch\" uri=\"http://127.0.0.1:")
                        .append(x.getLocalAddress().getPort()).append("/plugins/localsearch.xml\" version=\"").append(update)
                        .append("\"/></actionRequest>");
            }
            body = sb.append("</configurationResponse>").toString().getBytes("UTF-8");
        } else if (path.startsWith("/plugins/")) {
            InputStream in = SearchServer.class.getResourceAsStream("/" + path.substring(9));
            if (in == null) {
                reply(x, 404, "text/plain", new byte[0]);
                return;
            }
            String xml = new String(readAll(in), "ISO-8859-1");
            if (offeredUpdate != null && path.equals("/plugins/localsearch.xml")) {
                // The newer version names itself in its description.
                xml = xml.replaceFirst("<D>[^<]*</D>", "<D>" + offeredUpdate + "</D>")
                        .replaceFirst("</t></N>", " " + offeredUpdate + "</t></N>");
            }
            body = xml.getBytes("ISO-8859-1");
        } else if (path.startsWith("/search/")) {
            body = search(path.substring(8), x.getRequestURI().getRawQuery()).getBytes("ISO-8859-1");
        } else if (path.startsWith("/image/")) {
            type = "image/png";
            InputStream in = SearchServer.class.getResourceAsStream("/placeholder_image.png");
            body = readAll(in);
        } else {
            type = "text/html";
            body = "<html><body>Document</body></html>".getBytes("ISO-8859-1");
        }
        reply(x, 200, type, body);
    }

    static String search(String kind, String query) throws IOException {
        String q = "";
        int start = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.equals("q")) {
                q = value;
            } else if (key.equals("i") && value.length() > 0) {
                start = Integer.parseInt(value.trim());
            }
        }
        List<String[]> hits = new ArrayList<>();
        String[] terms = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String[] doc : DOCS) {
            String text = (doc[1] + " " + doc[2]).toLowerCase(Locale.ROOT);
            boolean all = doc[0].equals(kind) && terms[0].length() > 0;
            for (String term : terms) {
                all &= text.contains(term);
            }
            if (all) {
                hits.add(doc);
            }
        }
        int page = 3;
        // A local search's first page begins with a related search (not one of the matches).
        boolean related = kind.equals("local") && start == 0 && !hits.isEmpty();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss><channel>");
        sb.append("<nsp:channelExt numRsltPp=\"").append(page).append("\" sIndx=\"").append(start).append("\" sId=\"1\"/>");
        sb.append("<nsp:mRslt cat=\"tot\" n=\"").append(hits.size()).append("\"/>");
        if (related) {
            String word = hits.get(0)[2].substring(hits.get(0)[2].lastIndexOf(' ') + 1);
            sb.append("<item><nsp:itemExt type=\"related\"/><title>Related: ").append(word)
                    .append("</title><more>C2Aid=3000&amp;3150=http://127.0.0.1:").append(PORT).append("/search/local?q=").append(word)
                    .append("</more></item>");
        }
        for (int i = start; i < hits.size() && i < start + page; i++) {
            String[] doc = hits.get(i);
            String phone = "040 555 01" + doc[3].substring(doc[3].length() - 1);
            String image = doc[3].replace("/doc/", "/image/") + ".png";
            // The second document's dial string names its action last.
            String dial = doc[3].endsWith("/2") ? "513=" + phone + "&amp;C2Aid=513" : "C2Aid=513&amp;513=" + phone;
            sb.append("<item><title>").append(doc[1]).append("</title><link>").append(doc[3])
                    .append("</link><description>").append(doc[2]).append("</description><dial>").append(dial)
                    .append("</dial><open>C2Aid=257&amp;257=").append(doc[3])
                    .append("</open><contact>C2Aid=769&amp;784=").append(doc[1]).append("&amp;769=").append(phone)
                    .append("&amp;</contact><img>").append(image).append("</img><share>C2Aid=1282&amp;1281=").append(image)
                    .append("</share><save>C2Aid=1281&amp;1281=").append(image).append("</save></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // An image under /image/streamed/ goes without its length, as a stream.
        x.sendResponseHeaders(status, x.getRequestURI().getPath().startsWith("/image/streamed/") ? 0 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            CountDownLatch hold = held;
            if (hold != null && x.getRequestURI().getPath().startsWith("/search/")) {
                hold.await();
            }
            out.write(body);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Search server on 127.0.0.1:" + (args.length > 0 ? args[0] : "" + PORT));
        Thread.currentThread().join();
    }
}
