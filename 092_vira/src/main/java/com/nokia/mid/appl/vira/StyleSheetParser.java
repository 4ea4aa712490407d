package com.nokia.mid.appl.vira;

/**
 *  Parser for xml stylesheet document.
 */
public final class StyleSheetParser {
    /** Singleton. */
    private static StyleSheetParser instance = null;

    /**
     * Default constructor.
     */
    private StyleSheetParser() {
    }

    /**
     * Parser of the stylesheet. Creates singliton instance if required.
     * @return instance of singleton parser
     */
    public static StyleSheetParser getInstance() {
	// Created lazily on first use and then reused.
	if (instance == null) {
	    instance = new StyleSheetParser();
	}
	return instance;
    }

    /**
     * Length of the color prefix ("#" or "0x") at the start of the value.
     * @param value color string
     * @return number of prefix characters to skip
     */
    private static int colorPrefixLength(String value) {
	if (value.startsWith("#")) {
	    return 1;
	}
	if (value.startsWith("0x") || value.startsWith("0X")) {
	    return 2;
	}
	return 0;
    }

    /**
     * Parses specified stylesheet.
     * @param tokenReader reader with opened document.
     * @return ResourceRegistry for parsed stylesheet.
     */
    public final ResourceRegistry parseStyleSheet(XmlTokenReader tokenReader) {
	// smil registry is used to store stylesheet entries
	ResourceRegistry registry = new ResourceRegistry();
	// get first token
	XmlTag t = tokenReader.nextToken();
	// empty stylesheet document
	if (t == null) {
	    // An empty document gives null, not an empty registry.
	    return null;
	}
	// find stylesheet tag as first tag within document
	// allow invalid document with missing stylesheet start tag to be parsed
	// correctly
	while (t.getType() != XmlTag.START_TAG
		&& !"STYLESHEET".equals(t.getName())) {
	    t = tokenReader.nextToken();
	    // Input ending before the stylesheet start gives null.
	    if (t == null) {
		return null;
	    }
	}

	// Only TEXT and AREA start tags are parsed further; all other tokens are skipped.
	do {
	    // if end of stylesheet is reached => we are done
	    if (t.getType() == XmlTag.END_TAG && t.getName().equals("STYLESHEET")) {
		// The registry is returned only on reaching the closing STYLESHEET; any sub-parser failure
		// or early end discards everything parsed.
		return registry;
	    } else if (t.getType() == XmlTag.START_TAG) {
		if (t.getName().equals("TEXT")) {
		    // parse text styles inside stylesheet
		    if (!StyleSheetParser.parseText(tokenReader, registry)) {
			return null;
		    }
		} else if (t.getName().equals("AREA")) {
		    // parse area (layout and regions) for background color etc
		    if (!StyleSheetParser.parseArea(tokenReader, registry)) {
			return null;
		    }
		}
	    }
	    t = tokenReader.nextToken();
	} while (t != null);
	// if we got here, that means that we reach EOF without
	// getting end of stylesheet
	return null;
    }

    /**
     * Parses area styles within the stylesheet
     * @param tokenReader
     * @param registry for stylesheet entries (here layouts)
     * @return true on successful parsing of layouts
     */
    private static boolean parseArea(XmlTokenReader tokenReader,
	    ResourceRegistry registry) {
	XmlTag token = tokenReader.nextToken();
	// Input ending right after the AREA tag counts as failure.
	if (token == null) {
	    return false;
	}
	// parse background color
	do {
	    if (token.getType() == XmlTag.END_TAG && token.getName().equals("AREA")) {
		// done, end of area reached
		return true;
	    } else if ((token.getType() == XmlTag.START_TAG || token.getType() == XmlTag.EMPTY_TAG)
		    && (token.getName().equals("LAYOUT") || token.getName()
			    .equals("REGION"))) {
		// read mandatory id
		String buf;
		// A LAYOUT or REGION without ID fails the whole stylesheet.
		if ((buf = (String) token.getAttributes().get("ID")) == null) {
		    return false;
		}
		// create layout or region stylesheet entry
		TextStyle2 style = new TextStyle2(buf);
		// check for background color attribute
		if ((buf = (String) token.getAttributes().get("BG-COLOR")) != null) {
		    // slice 0x part to allow parsing of # based strings or 0x
		    // based
		    try {
			// Drops a leading "#" or "0x" prefix and parses the rest as hex:
			// "0xFF0000" gives 16711680.
			style.setColor(Integer.parseInt(buf.substring(colorPrefixLength(buf)), 16));
		    } catch (NumberFormatException nfe) {
			// there is invalid background color string value => exit
			return false;
		    }
		} else if (token.getName().equals("REGION")) {
		    // no bg-color attribute => selected is used for regions
		    style.setSelected(true);
		}
		// LAYOUT goes in as a regular entry and REGION as a default entry.
		if (token.getName().equals("LAYOUT")) {
		    registry.putEntry(style);
		} else {
		    registry.putDefaultEntry(style);
		}
	    }

	    // get next token
	    token = tokenReader.nextToken();
	} while (token != null);
	// end of document has been reached
	return false;
    }

    /**
     * Parses text styles within the stylesheet. For each style entry there is a
     * TextStyle instance created. Following structure is assumed:
     * 
     * <pre>
     * &lt;TEXT&gt;
     *   &lt;P ID=&quot;idtext1&quot;&gt;&lt;/P&gt;
     *   &lt;P ID=&quot;idtext2&quot;&gt;&lt;/P&gt;
     *   &lt;H ID=&quot;idtext3&quot;&gt;&lt;/H&gt;
     * &lt;/TEXT&gt;
     * </pre>
     * 
     * Where P is a paragraph tag, H is a header tag. ID is mandatory attribute
     * for all elements. All other parameters are optional.
     * 
     * @param tr xml reader to be used
     * @param registry to store parsed stylesheet entries
     * @return true on success, false otherwise
     */
    private static boolean parseText(XmlTokenReader tr, ResourceRegistry registry) {
	XmlTag token = tr.nextToken();
	// Input ending right after the TEXT tag counts as failure.
	if (token == null) {
	    return false;
	}
	TextStyle style; // current style being create
	do {
	    // if end of text <?TEXT> is reach => return true since there were
	    // correctly parsed until
	    if (token.getType() == XmlTag.END_TAG && token.getName().equals("TEXT")) {
		return true;
	        // check it this is a text style
	    } else if ((token.getType() == XmlTag.START_TAG || token.getType() == XmlTag.EMPTY_TAG) 
		    	&& (token.getName().equals("P") || token.getName().equals("H"))) {
	        // create a text style object
	    	String buf;
		// A P or H without ID fails the whole stylesheet.
		if ((buf = (String) token.getAttributes().get("ID")) == null) {
		    // mandatory attribute ID doesn't exist
		    return false;
		}
		// what type should is the style object?
		if (token.getName().equals("H")) {
		    // new header style
		    style = new TextStyle(1, buf);
		} else {
		    // new paragraph style
		    style = new TextStyle(0, buf);
		}
		// check font face attribute
		if ((buf = (String) token.getAttributes().get(
			"FONTFACE")) != null) {
		    // "TT" is matched case-insensitively and sets size 32.
		    if ((buf.toUpperCase()).equals("TT")) {
			// set teletext style
			style.setSize(32);
		    }
		}
		// check font style attributes: P for plain, B for bold, I for
		// italic; unrecognized styles are skipped
		if ((buf = (String) token.getAttributes().get(
			"FONTSTYLE")) != null) {
		    // The value is upper-cased, so "b" and "B" both mean bold; unknown values leave the
		    // face unchanged.
		    buf = buf.toUpperCase();
		    if (buf.equals("I")) {
			style.setFace(2); // italic
		    } else if (buf.equals("B")) {
			style.setFace(1); // bold
		    } else if (buf.equals("P")) {
			style.setFace(0); // plain
		    }
		}
		// check fontsize attribute; unrecognized sizes are skipped
		if ((buf = (String) token.getAttributes().get(
			"FONTSIZE")) != null) {
		    // Sizes are matched case-insensitively; unknown values leave the setting unchanged.
		    buf = buf.toUpperCase();
		    if (buf.equals("S")) {
			style.setStyle(8); // small
		    } else if (buf.equals("L")) {
			style.setStyle(16); // large
		    } else if (buf.equals("M")) {
			style.setStyle(0); // medium
		    }
		}
		// check fontcolor attribute
		if ((buf = (String) token.getAttributes().get(
			"FONTCOLOR")) != null) {
		    // slice 0x part to allow parsing of # based strings or 0x
		    // based
		    try {
			// Same prefix slicing as the background color: "0x0000FF" gives 255.
			style.setColor(Integer
				.parseInt(buf.substring(colorPrefixLength(buf)), 16));
		    } catch (NumberFormatException nfe) {
			// invalid color value
			return false;
		    }
		}
		// check aligns attribute; unrecognized aligns are skipped
		if ((buf = (String) token.getAttributes().get(
			"ALIGN")) != null) {
		    // Only R and C are recognised, case-insensitively; any other value keeps the default
		    // alignment.
		    buf = buf.toUpperCase();
		    if (buf.equals("R")) {
			style.setFlags(8); // right
		    } else if (buf.equals("C")) {
			style.setFlags(1); // horizontal center
		    }
		}
		// put the style to the resource registry
		registry.putStyle(style);
	    }
	    // get next token
	    token = tr.nextToken();
	} while (token != null);
	// end of document has been reached
	return false;
    }
}
