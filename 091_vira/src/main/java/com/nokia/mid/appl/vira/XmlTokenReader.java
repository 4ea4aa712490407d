/*
 * Turns a KXmlParser event stream into DocumentNode tokens: types 1 and 4 for start tags, 2 for
 * text and 3 for end tags, with null when no token can be produced. Tokens pushed back with
 * pushToken come out before new ones, the most recent first. open must succeed before nextToken or
 * pushToken is called, since open creates the pushback list.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlTokenReader {

	private final KXmlParser parser = new KXmlParser();
	private Vector pushedTokens;

	public final boolean open(InputStream src, String encoding) {
		boolean status = true;
		if (src.markSupported()) {
			try {
				// Skips a leading byte order mark; otherwise rewinds to the marked position.
				src.mark(5);
				int byte1 = src.read();
				int byte2 = src.read();
				// After 255,254 the mark moves past those two bytes, so the later reset skips
				// them, unless 0,0 follows, in which case all four are skipped. A start of 254,255
				// skips two bytes, 239,187,191 skips three and 0,0,254,255 skips four.
				if (byte1 == 254 && byte2 == 255) {
					status = false;
				} else {
					if (byte1 == 255 && byte2 == 254) {
						src.mark(5);
						status = true;
					}
					int byte3 = src.read();
					if (byte1 == 239 && byte2 == 187 && byte3 == 191) {
						status = false;
					} else {
						int byte4 = src.read();
						if (byte1 == 0 && byte2 == 0 && byte3 == 254
								&& byte4 == 255
								|| byte1 == 255 && byte2 == 254 && byte3 == 0
								&& byte4 == 0) {
							status = false;
						}
					}
				}
				// status only decides whether to rewind; it never makes open fail.
				if (status) {
					src.reset();
				}
			} catch (IOException ex) {
				return false;
			}
		}
		try {
			parser.setInput(src, encoding);
		} catch (XmlPullParserException ex) {
			return false;
		}
		pushedTokens = new Vector();
		return true;
	}

	public final DocumentNode nextToken() {
		DocumentNode token = null;
		// Pushed tokens are inserted at index 0, so the last one pushed is read first.
		if (pushedTokens.size() > 0) {
			token = (DocumentNode) pushedTokens.elementAt(0);
			pushedTokens.removeElementAt(0);
		} else {
			token = readToken();
		}
		return token;
	}

	public final void pushToken(DocumentNode token) {
		pushedTokens.insertElementAt(token, 0);
	}

	private int readEventType() throws XmlPullParserException, IOException {
		return parser.f();
	}

	/**
	 * Event types 5 (CDATA) and 6 are read as text; 7, 8, 9, 10 and 0 are skipped by recursing to
	 * the next event. Any other unlisted type, and any parser or I/O error, yields null.
	 */
	private DocumentNode readToken() {
		DocumentNode token = null;

		try {
			switch (readEventType()) {
				case 2:
					token = readStartTag();
					break;
				case 3:
					token = readEndTag();
					break;
				case 4:
					token = readText();
					break;
				case 6:
					token = readText();
					break;
				case 5:
					token = readText();
					break;
				case 7:
					token = readToken();
					break;
				case 9:
					token = readToken();
					break;
				case 8:
					token = readToken();
					break;
				case 10:
					token = readToken();
					break;
				case 0:
					token = readToken();
					break;
			}

		} catch (XmlPullParserException e) {

			token = null;
		} catch (IOException e) {

			token = null;
		}
		return token;
	}

	private DocumentNode readStartTag() throws XmlPullParserException {
		DocumentNode token;
		int type;

		// Type 4 is used instead of 1 when parser.d() returns true; StyleSheetParser treats both
		// types as start tags.
		if (parser.d()) {
			type = 4;
		} else {
			type = 1;
		}
		token = new DocumentNode(type);
		token.setName(parser.c());
		for (int i = 0; i < parser.e(); i++) {
			// Attribute names are stored upper-cased.
			token.addAttribute(parser.a(i).toUpperCase(), parser.b(i));
		}
		return token;
	}

	private DocumentNode readText() {
		DocumentNode token = new DocumentNode(2);
		token.setText(parser.b());
		return token;
	}

	private DocumentNode readEndTag() {
		DocumentNode token = new DocumentNode(3);
		token.setName(parser.c());
		return token;
	}

}
