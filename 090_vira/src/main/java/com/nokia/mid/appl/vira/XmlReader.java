/*
 * Turns kXML pull-parser events into Element2 tokens: type 1 start tag, 2 text, 3 end tag, 4 empty
 * element. parse prepares the input and must succeed before nextToken is called. nextToken serves
 * pushed-back tokens first and otherwise reads the next event. Start-document, whitespace,
 * processing-instruction, comment and doctype events are skipped; end of document and read errors
 * both give null.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class XmlReader implements ResponseParser {

	/**
	 * Tries to consume a byte-order mark; the mark allows up to 5 bytes to be reread, and an
	 * unrecognised start is reset so no bytes are lost. Without mark support the bytes go to the
	 * parser untouched. Returns false on a read error or when the parser rejects the input.
	 */
	public boolean parse( InputStream in, String encoding ) {
		// Skip Unicode Byte-order mark
		if( in.markSupported() ) {
			try {
				in.mark( 5 );
				int c0 = in.read();
				int c1 = in.read();
				boolean ignoreBOM = false;
				if( c0 == 0xFE && c1 == 0xFF )
					ignoreBOM = true; // UTF-16, big-endian
				else {
					// Re-marking here means a later reset returns just past these two bytes, so a
					// UTF-16 little-endian mark is dropped even when the UTF-32 test fails.
					if( c0 == 0xFF && c1 == 0xFE ) {
						// UTF-16, little-endian or UTF-32, little-endian
						in.mark( 5 );
						ignoreBOM = false;
					}
					int c2 = in.read();
					// For example, EF BB BF leaves the stream at byte 3.
					if( c0 == 0xEF && c1 == 0xBB && c2 == 0xBF )
						ignoreBOM = true; // UTF-8
					else {
						int c3 = in.read();
						if( c0 == 0x00
						        && c1 == 0x00
						        && c2 == 0xFE
						        && c3 == 0xFF
						        || c0 == 0xFF && c1 == 0xFE && c2 == 0x00
						        && c3 == 0x00
						)
							ignoreBOM = true; // UTF-32, big- or little-endian
					}
				}
				if( !ignoreBOM )
					in.reset();
			} catch( IOException e ) {
				return false;
			}
		}
		try {
			parser.setInput( in, encoding );
			// A fresh queue per document, so tokens pushed back for earlier input are discarded.
			items = new Vector();
			return true;
		} catch( org.xmlpull.v1.XmlPullParserException e ) {
			return false;
		}
	}

	public Element2 nextToken() {
		Element2 element = null;

		if( items.size() > 0 ) {
			element = (Element2) items.elementAt( 0 );
			items.removeElementAt( 0 );
		} else
			element = readElement();
		return element;
	}

	/**
	 * Tokens go to the front, so the last pushed comes out first: push A then B, and nextToken
	 * gives B, then A.
	 */
	public void pushToken( Element2 elem ) {
		items.insertElementAt( elem, 0 );
	}

	private int nextEventType() throws org.xmlpull.v1.XmlPullParserException, IOException {
		return parser.h();
	}

	private Element2 readElement() {
		Element2 elem = null;
		try {
			// Event codes 0 and 7–10 recurse to the following event.
			switch( nextEventType() ) {
			// XmlPullParser.START_DOCUMENT
			case 0: {
				elem = readElement();
			}
				break;
			// XmlPullParser.END_DOCUMENT
			case 1: {
				elem = null;
			}
				break;
			// XmlPullParser.START_TAG
			case 2: {
				elem = readStartTag();
			}
				break;
			// XmlPullParser.END_TAG
			case 3: {
				elem = readEndTag();
			}
				break;
			// XmlPullParser.TEXT
			case 4:
				// XmlPullParser.CDSECT
			case 5: {
				elem = readText();
			}
				break;
			// XmlPullParser.ENTITY_REF
			case 6: {
				elem = readText();
			}
				break;
			// XmlPullParser.IGNORABLE_WHITESPACE
			case 7:
				// XmlPullParser.PROCESSING_INSTRUCTION
			case 8:
				// XmlPullParser.COMMENT
			case 9:
				// XmlPullParser.DOCDECL
			case 10: {
				elem = readElement();
			}
				break;
			}
		} catch( org.xmlpull.v1.XmlPullParserException e ) {
			// Errors end the token stream the same way end of document does.
			elem = null;
		} catch( IOException e ) {
			elem = null;
		}
		return elem;
	}

	private Element2 readStartTag() throws org.xmlpull.v1.XmlPullParserException {
		int type = 1;
		// in case of empty element parser returns START,
		// must check for this and return EMPTY
		if( parser.g() )
			type = 4;
		Element2 elem = new Element2( type );
		elem.setName( parser.i() );
		// Each key from e(i) is upper-cased before putAttribute, so callers look up keys such as
		// "ID" in upper case.
		for( int i = 0; i < parser.a(); i++ ) {
			elem.putAttribute( parser.e( i ).toUpperCase(), parser.f( i ) );
		}
		return elem;
	}

	private Element2 readText() {
		Element2 elem = new Element2( 2 );
		elem.setText( parser.b() );
		return elem;
	}

	private Element2 readEndTag() {
		Element2 elem = new Element2( 3 );
		elem.setName( parser.i() );
		return elem;
	}

	private final org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
	private Vector items;
}
