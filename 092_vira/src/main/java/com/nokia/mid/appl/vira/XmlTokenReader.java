package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads xml document and tokenize it. Is based on KXmlParser.
 * 
 *  
 */
public final class XmlTokenReader {

	/** Wrapped KXmlParser parser. */
	private final KXmlParser xmlParser;

	/** Tokens list to support the pushBack() method. */
	private Vector pending;

	/**
	 * Default constructor.
	 */
	public XmlTokenReader() {
		super();
		xmlParser = new KXmlParser();
	}

	/**
	 * Opens specified document for parsing.
	 * 
	 * @param in
	 *            byte input stream of the document
	 * @param inputEncoding
	 *            encoding of the specified document
	 * 
	 * @return true if document specified document opened for parsing success;
	 *         false otherwise.
	 */
	public final boolean open(InputStream in, String inputEncoding) {
		
		// detect BOM, if exists skip it
		if (in.markSupported()) {
			// The BOM check runs only on streams that support mark; other streams go to the parser
			// unchanged.
			try {
				boolean reset = true;
				// mark the encoding => need at least 5 chars for UTF-32 leading
				// bytes
				in.mark(5);
				// try to read first two bytes
				int value = in.read();
				// read returns -1 at stream end, so a short stream matches no BOM and is rewound.
				int value2 = in.read();
				// check UTF-16 BE
				if (value == 0xFE && value2 == 0xFF) {
					// UTF-16 BE BOM found => markers are consumed
					reset = false;
				} else {
					if (value == 0xFF && value2 == 0xFE) {
						// UTF-16 LE BOM found => mark after it
						in.mark(5);
						// Re-marks after FF FE, so a later reset rewinds only to just past this
						// BOM; the same bytes are still checked against the UTF-32 LE prefix
						// below.
						reset = true;
					}
					int value3 = in.read();
					// check UTF-8 BOM
					if (value == 0xEF && value2 == 0xBB && value3 == 0xBF) {
						// UTF-8 BOM found => markers are consumed
						reset = false;
					} else {
						// At most four bytes are read, within the mark limit of 5.
						int value4 = in.read();
						// check UTF-32 BE or LE BOM
						if ((value == 0x00 && value2 == 0x00 && value3 == 0xFE && value4 == 0xFF)
								|| (value == 0xFF && value2 == 0xFE && value3 == 0x00 && value4 == 0x00)) {
							// UTF-32 BOM found => markers are consumed
							reset = false;
						}
					}
				}
				if (reset) {
					// With no BOM, rewinds so the parser sees every byte.
					in.reset();
				}
			} catch (IOException e) {
				// buffer does not supports reset operation
				return false;
			}
		}
		try {
			xmlParser.setInput(in, inputEncoding);
			// pending exists only after a successful open, so nextToken and pushBack must not be
			// called before it.
			pending = new Vector();
			return true;
		} catch (XmlPullParserException e) {
			return false;
		}
	}

	/**
	 * Returns next token for the document being parsed. Or null on
	 * xml document end.
	 * 
	 * @return XmlTag object or null if any xml.
	 */
	public final XmlTag nextToken() {
		XmlTag token = null;
		// Pushed-back tokens come out before any new token is read.
		if (pending.size() > 0) {
			token = (XmlTag) pending.elementAt(0);
			pending.removeElementAt(0);
		} else {
			token = readToken();
		}
		return token;
	}

	/**
	 * Pushes back the specified token. It is added at the beginning of a
	 * token's list. nextToken() will then return the specified token as if it
	 * is last invoked nextToken() return value.
	 * 
	 * @param token
	 *            to push back
	 */
	public final void pushBack(XmlTag token) {
		// Inserting at index 0 makes push-back last-in, first-out: pushing A and then B returns B,
		// then A.
		pending.insertElementAt(token, 0);
	}

	/**
	 * Returns the type of the next parser event.
	 * 
	 * @return event type
	 * @throws XmlPullParserException
	 *             parsing error
	 * @throws IOException
	 *             on I/O error
	 */
	private int nextEventType() throws XmlPullParserException, IOException {
		return xmlParser.nextToken();
	}

	/**
	 * Reads next token from the parser. Returns null if the document end is
	 * reached
	 * 
	 * @return XmlTag object
	 */
	private XmlTag readToken() {
		XmlTag token = null;
		int type = -1;
		try {
			// Start-document, whitespace, declaration and comment events are skipped by reading
			// the following token instead.
			switch (type = nextEventType()) {
			case 0: // start document
			case 7: // ignorable whitespace
			case 10: // document declaration
				// just ignore it -> next token
				token = readToken();
				break;
			case 1:
				// End of document reached
				token = null;
				break;
			case 2: // start tag
				token = readStartTag();
				break;
			case 3: // end tag
				token = readEndTag();
				break;
			case 4: // text
				token = readText();
				break;
			case 6: // entity reference
				// Entity references produce a text token, just like plain text.
				token = readText();
				break;
			case 9: // comment
				token = readToken();
				break;
			case 5: // cdata section
				token = readText();
				break;
			case 8: // processing instruction
				token = readToken();
				break;
			default:
				// Unlisted event types give null, which callers treat as the end of the document.
				break;
			}
		} catch (XmlPullParserException e) {
			// Parse and I/O errors also give null and cannot be told apart from a normal end.
			token = null;
		} catch (IOException e) {
			token = null;
		}
		return token;
	}

	/**
	 * Reads starting xml tag.
	 * 
	 * @return XmlTag object or NULL if something goes wrong
	 * @throws XmlPullParserException
	 */
	private XmlTag readStartTag() throws XmlPullParserException {
		// 1: start tag, 4: empty element
		int XmlTagType = 1;
		// if empty element tag detected
		if (xmlParser.isEmptyElementTag()) {
			XmlTagType = 4;
		}
		XmlTag startTag = new XmlTag(XmlTagType);
		// get tag name
		startTag.setName(xmlParser.getName());
		// add attributes
		for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
			// Keys are upper-cased when stored, so callers look up "ID", "STYLEID" and so on;
			// values keep their case.
			startTag.putAttribute(xmlParser.getAttributeName(i).toUpperCase(),
					xmlParser.getAttributeValue(i));
		}
		return startTag;
	}

	/**
	 * Reads text content.
	 * 
	 * @return XmlTag of text type (2)
	 */
	private XmlTag readText() {
		XmlTag textToken = new XmlTag(2);
		textToken.setContent(xmlParser.getText());
		return textToken;
	}

	/**
	 * Reads ending xml tag.
	 * 
	 * @return XmlTag of end type (3)
	 */
	private XmlTag readEndTag() {
		XmlTag endTag = new XmlTag(3);
		endTag.setName(xmlParser.getName());
		return endTag;
	}

}
