package com.nokia.mid.appl.vira;

/**
 * Parser for text input structure that represents set of FramedTextItems.
 * 
 *  
 */
public final class TextInputParser {

	/** The singleton. */
	private static TextInputParser instance = null;
	
	/**
	 * Default constructor.
	 */
	protected TextInputParser () {
	    super();
	}

	public static TextInputParser getInstance() {
		if (instance == null) {
			instance = new TextInputParser();
		}
		return instance;
	}

	/**
	 * Parse structure that represents set of framed text items.
	 * 
	 * @param tr
	 *            token reader with an opened document
	 * @return set of framed text items or null if parsing has failed
	 */
	public static synchronized FramedTextItem parseTextInput(XmlTokenReader tr) {
		FramedTextItem fti = new FramedTextItem();

		XmlTag token = null;
		StringBuffer buf = new StringBuffer();
		String style = null;
		// empty input
		if ((token = tr.nextToken()) == null) {
			// Returns null for an empty document rather than an empty item.
			return null;
		}
		// find first textinput tag
		do {
			// Tokens before the first TEXTINPUT start or empty tag are skipped; if input ends
			// before one appears, the result is null.
			if ((token.getType() == XmlTag.START_TAG || token.getType() == XmlTag.EMPTY_TAG)
					&& token.getName().equals("TEXTINPUT")) {
				break;
			}
			// try next token
			if ((token = tr.nextToken()) == null) {
				return null;
			}
		} while (true);
		// obtain textinput attributes that are mandatory
		if (token.getAttributes().get("ID") == null) {
			// ID is mandatory; without it the whole item is rejected.
			return null;
		} else {
			fti.setTitle((String) token.getAttributes().get("ID"));
		}
		// set highlighted flag if required is set to yes
		if (token.getAttributes().get("REQUIRED") != null
				&& (((String) token.getAttributes().get("REQUIRED"))
						.toUpperCase()).equals("YES")) {
			// REQUIRED is compared case-insensitively, so "yes" and "Yes" both set the highlight.
			fti.setHighlighted(true);
		}
		// set style
		if (token.getAttributes().get("STYLEID") != null) {
			// STYLEID is stored as the caption.
			fti.setCaption((String) token.getAttributes().get("STYLEID"));
		}
		// check if empty element
		if (token.getType() == XmlTag.EMPTY_TAG) {
			// An empty TEXTINPUT element yields an item with no blocks.
			return fti;
		}
		// check text items in one text input element
		if ((token = tr.nextToken()) == null) {
			return null;
		}
		do {
			//close textinput
			if (token.getType() == XmlTag.END_TAG
					&& token.getName().equals("TEXTINPUT")) {
				break;
			}
			// A start or empty P starts a new block with that tag's STYLEID and a fresh
			// buffer.
			if ((token.getType() == XmlTag.START_TAG || token.getType() == XmlTag.EMPTY_TAG) && token
					.getName().equals("P")) {
				style = (String) token.getAttributes().get("STYLEID");
				buf = new StringBuffer();
			} else if (token.getType() == XmlTag.START_TAG
					&& token.getName().equals("H")) {
				style = (String) token.getAttributes().get("STYLEID");
				buf = new StringBuffer();
			} else if (token.getType() == XmlTag.CONTENT_TAG) {
				String text = ScrollableList.normalizeSpaces(token.getContent());
				if (text != null)
					buf.append(text);
			} else if (token.getType() == XmlTag.EMPTY_TAG
					&& token.getName().equals("BR")) {
				// BR adds a line break inside the current block.
				buf.append("\n");
			} else if (token.getType() == XmlTag.END_TAG
					&& (token.getName().equals("P") || token.getName().equals(
							"H"))) {
				// A block is added only on a closing P or H, using the style of the tag that
				// opened it.
				fti.addItem(new TextBlock(buf.toString(), style));
			}  
			if ((token = tr.nextToken()) == null) {
				// Input ending before the closing TEXTINPUT discards the partly built item.
				return null;
			}
		} while (true);
		return fti;
	}
}
