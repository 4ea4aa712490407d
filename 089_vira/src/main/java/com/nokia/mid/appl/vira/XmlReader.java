/*
 * Turns a kXML pull parser's events into XmlToken objects of type 1 (start), 2 (text), 3 (end) or
 * 4 (self-closing), with a pushback queue in front. open skips a byte order mark and binds the
 * stream, and next serves pushed-back tokens before reading new ones. Attribute names are
 * uppercased and element names are kept as read. The end of input and any parser or IO error both
 * come back as null.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class XmlReader {

    private final org.kxml2.io.KXmlParser parser;
    /**
     * Created by a successful open, and both next and unread need it.
     */
    private Vector pending;

    public XmlReader() {
        parser = new org.kxml2.io.KXmlParser();
    }

    public final boolean open(InputStream in, String encoding) {
        // consume a byte order mark, if any
        if (in.markSupported()) {
            try {
                boolean reset = true;

                in.mark(5);
                int i = in.read();
                int j = in.read();

                // A matched mark is left consumed by not resetting: 254,255 consumes two bytes,
                // 239,187,191 three, and the four-byte patterns four.
                if ((i == 254) && (j == 255)) {
                    reset = false;
                } else {
                    if ((i == 255) && (j == 254)) {
                        // Setting a new mark after these two bytes means a later reset lands after
                        // them, so they are consumed unless the four-byte pattern 255,254,0,0
                        // matches.
                        in.mark(5);
                        reset = true;
                    }

                    int k = in.read();
                    if ((i == 239) && (j == 187) && (k == 191)) {
                        reset = false;
                    } else {
                        int l = in.read();
                        if (((i == 0) && (j == 0) && (k == 254) && (l == 255)) ||
                            ((i == 255) && (j == 254) && (k == 0) && (l == 0))) {
                            reset = false;
                        }
                    }
                }
                if (reset) {
                    in.reset();
                }
            } catch (IOException e) {
                return false;
            }
        }

        try {
            parser.setInput(in, encoding);
            pending = new Vector();
            return true;
        } catch (org.xmlpull.v1.XmlPullParserException e) {
        }
        return false;
    }

    public final XmlToken next() {
        XmlToken token = null;

        if (pending.size() > 0) {
            token = (XmlToken)pending.elementAt(0);
            pending.removeElementAt(0);
        } else {
            token = readNext();
        }
        return token;
    }

    /**
     * Inserts at the front, so tokens unread one after another come back in reverse order.
     */
    public final void unread(XmlToken token) {
        pending.insertElementAt(token, 0);
    }

    private int nextEvent() throws org.xmlpull.v1.XmlPullParserException, IOException {
        int evType;
        evType = parser.f();
        return evType;
    }

    private XmlToken readNext() {
        XmlToken token = null;
        try {

            switch (nextEvent()) {
            case 1: // end of doc.
                token = null;
                break;

            case 0: // start doc --> skip
                // Skipped events recurse, so one call returns the next token of interest.
                token = readNext();
                break;
            case 7:
            case 8: // processing instruction
            case 9:
            case 10:
                token = readNext();
                break;

            case 2: // start tag
                token = readStartTag();
                break;

            case 3: // end tag -- </*>
                token = readEndTag();
                break;

            case 4: // text
            case 5: // cdata section
                token = readText();
                break;

            case 6:
                token = readText();
                break;
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            // A parser or IO error is reported the same way as the end of the document.
            token = null;
        } catch (IOException e) {
            token = null;
        }
        return token;
    }

    private XmlToken readStartTag() throws org.xmlpull.v1.XmlPullParserException {
        int type = 1; // start tag
        if (parser.d()) {
            type = 4; // self-closing
        }
        XmlToken token = new XmlToken(type);
        token.setName(parser.c());
        for (int i = 0; i < parser.e(); i++) {
            // Uppercasing lets callers look attributes up as "ID", "STYLEID" and so on, whatever
            // letter case the document uses.
            token.addAttribute(parser.b(i).toUpperCase(), parser.c(i));
        }
        return token;
    }

    private XmlToken readText() {
        XmlToken token = new XmlToken(2); // text
        token.setText(parser.b());
        return token;
    }

    private XmlToken readEndTag() {
        XmlToken token = new XmlToken(3); // end tag
        token.setName(parser.c());
        return token;
    }

}
