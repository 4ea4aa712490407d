/*
 * Parses XML search responses after cleaning them. begin buffers the whole stream, strips
 * highlight tags and newlines, and reparses the text. It reads the page size, total and first
 * position until the first group element. parseResult then consumes one group per call, storing
 * wanted start-tag text. While grouped is false, it rewrites resultsReturned with the running
 * count. buildUrl fills a time placeholder and a digest-based password from a time fetched over
 * HTTP before the query is sent.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.util.Crypto;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses Yandex search XML responses.
 * 
 */
public class Yandex extends ResultParser {

    private SearchResults searchResults = null;

    private boolean grouped = false;

    private int resultCount = 0;

    public Yandex() {
        super("group");
        this.name = "Yandex";
    }

    public boolean begin(SearchResults searchResults, InputStream stream)
            throws XmlPullParserException, IOException {

        this.parser.setInput(null);
        // Resets the per-response counters, so a reused parser counts results from zero.
        this.resultCount = 0;
        this.grouped = false;

        /*
         * Strip highlight tags and newlines from the response before parsing.
         */

        StringBuffer content = new StringBuffer();
        // Reads to end of stream, one byte per appended char.
        int integer = 0;
        while (integer != -1) {
            integer = stream.read();
            if (integer != -1)
                content.append((char) integer);
        }

        String content2 = content.toString();
        // Drops opening hlword tags of three priorities, every closing tag and every newline.
        // "<title>a <hlword priority=\"all\">b</hlword></title>" becomes "<title>a b</title>", so
        // highlighted words stay as plain text.
        content2 = TextWrapUtil.removeText(content2,
                "<hlword priority=\"strict\">", true);
        content2 = TextWrapUtil.removeText(content2,
                "<hlword priority=\"phrase\">", true);
        content2 = TextWrapUtil.removeText(content2,
                "<hlword priority=\"all\">", true);
        content2 = TextWrapUtil.removeText(content2, "\n", true);
        content2 = TextWrapUtil.removeText(content2, "</hlword>", true);

        InputStream cleanStream = new ByteArrayInputStream(content2.getBytes());

        try {

            // The parser is replaced by one bound to the cleaned stream. searchResults is kept so
            // parseResult can update its count.
            this.parser = MSPluginXMLParser.getParser(cleanStream);
            this.searchResults = searchResults;

            String name = null;
            int eventType = XmlPullParser.END_DOCUMENT;
            for (;;) {
                // name is checked before the next read, so a true return leaves the parser on the
                // first group start tag.
                if (name != null && name.equals(this.rootTag))
                    return true;
                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {

                    name = parser.getName();
                    Hashtable params = new Hashtable();

                    // params is filled by parseParams from the current tag. groups-on-page gives
                    // the count returned.
                    if ("grouping".equals(name)) {
                        this.parseParams(this.parser, params);
                        String temp = (String) params.get("groups-on-page");
                        if (temp != null) {
                            searchResults.setResultsReturned(Integer
                                    .parseInt(temp));
                        }
                    } else if ("found".equals(name)) {
                        this.parseParams(this.parser, params);
                        String temp = (String) params.get("priority");
                        if (temp != null && temp.equals("all")) {
                            searchResults.setTotalResultsAvailable(Integer
                                    .parseInt(parser.nextText()));
                        }
                    } else if ("page".equals(name)) {
                        this.parseParams(this.parser, params);
                        String temp = (String) params.get("first");
                        if (temp != null) {
                            searchResults.setFirstResultPosition(Integer
                                    .parseInt(temp));
                        }
                    }
                } else {
                    // Clearing name on any other event lets only a just-read start tag end the
                    // loop.
                    name = null;
                }

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return false;
                }
            }

        } finally {
            // ByteArrayInputStream.close has no effect, so the parser can still read the buffer
            // after begin returns.
            try {
                cleanStream.close();
            } catch (IOException ionex) {
                ionex.printStackTrace();
            }
        }

    }

    public Result parseResult() throws XmlPullParserException, IOException {

        Result item = new Result();

        try {

            // The first next moves past the group start tag where begin or the previous call left
            // the parser. End of document returns null to stop the caller.
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                return null;
            }

            String name = "";
            boolean done = false;

            // Collects fields until the next group start tag, leaving the parser there for the
            // next call. The end of the document also stops the loop, so the last group takes all
            // remaining fields.
            for (;;) {
                if (name.equals(this.rootTag))
                    break;

                switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
                case XmlPullParser.START_TAG:
                    done = false;
                    name = parser.getName();
                    if (name.equals(this.rootTag)) {
                        done = true;
                        break;
                    }

                    int tagNumber = getTagNumber(name);
                    if (tagNumber > 1) {
                        name = name + "[" + tagNumber + "]";
                    }

                    // only parse the fields the user wants
                    if (parseThis(name)) {
                        // nextText consumes the element's text and its end tag.
                        item.pluginResult.put(name, parser.nextText());
                    }

                    break;
                default:
                }

                if (done) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Yandex parser exception");
        }

        // With grouped false, resultsReturned tracks the groups parsed so far, for example 3 after
        // the third call.
        if (!this.grouped) {
            this.resultCount++;
            this.searchResults.setResultsReturned(this.resultCount);
        }

        resetTagNumbers();
        return item;
    }

    /**
     * Copies title, url and abstract under the same keys; absent keys are skipped.
     */
    public void getResultLog(Hashtable results, Hashtable data) {

        String temp;

        if ((temp = (String) results.get("title")) != null) {
            data.put("title", temp);
        }
        if ((temp = (String) results.get("url")) != null) {
            data.put("url", temp);
        }
        if ((temp = (String) results.get("abstract")) != null) {
            data.put("abstract", temp);
        }

    }

    public void getActionLog(Hashtable results, Hashtable data) {
        getResultLog(results, data);
    }

    public String buildUrl(String query) {

        String key = this.plugin.secrectKey;
        query = super.buildUrl(query);

        // Without the password placeholder the query is returned at once, and no time is fetched.
        if (query.indexOf("{yandex_password}") == -1) {
            return query;
        }

        // The time from the server fills {timeNow} and is appended to the plugin key before
        // hashing.
        String timeNow = applySharedSecret(this.plugin.keyStringQueryAddress);

        query = TextWrapUtil.replaceText(query, "{timeNow}", timeNow, true);

        String digest = Crypto.digest((key + timeNow).getBytes());
        // Crypto.hex encodes the digest string's bytes, and the lowercased result replaces the
        // placeholder.
        query = TextWrapUtil.replaceText(query, "{yandex_password}", new String(
                Crypto.hex(digest.getBytes())).toLowerCase(), true);

        return query;
    }

    /* fetches the server time from the given address, "" on failure */
    private static String applySharedSecret(String query) {
        // A null address gives null. A non-OK response, an IOException or a missing time tag gives
        // "".
        if (query == null)
            return null;

        HttpConnection conn = null;
        StringBuffer strBuf = new StringBuffer();

        try {
            conn = (HttpConnection) Connector.open(query);
            int responseCode = 0;
            conn.setRequestMethod("GET");

            if ((responseCode = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
                InputStream in = null;
                try {
                    in = conn.openInputStream();
                    int c = 0;
                    while (c != -1) {
                        c = in.read();
                        strBuf.append((char) c);
                    }

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    in = null;
                }

                String temp = strBuf.toString();
                // The body is lowercased, then the text between the first <time> and the first
                // </time> is returned. "<r><time>12345</time></r>" gives "12345".
                temp = temp.toLowerCase();

                String start = "<time>";
                String end = "</time>";
                int sIndex = temp.indexOf(start);
                int eIndex = temp.indexOf(end);

                if (sIndex == -1 || eIndex == -1) {
                    return "";
                } else {
                    return temp.substring(sIndex + start.length(), eIndex);
                }

            }

        } catch (IOException ioex) {
            ioex.printStackTrace();
        } finally {
            // The connection is closed on every path, including the early returns inside the try.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
                conn = null;
            }
            strBuf = null;
        }

        return "";
    }

}
