/*
 * Builds a ContentRegistry from a stylesheet token stream, where AREA blocks yield layout and
 * region styles and TEXT blocks yield P and H font descriptors. Each block parser consumes tokens
 * up to its own end tag and reports failure with false, which makes parseStylesheet return null,
 * as does running out of tokens before the STYLESHEET end tag. Element names are compared
 * case-sensitively, while attribute keys are looked up in upper case to match XmlTokenReader,
 * which upper-cases only attribute names.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyleSheetParser {

	private static StyleSheetParser instance;

	private StyleSheetParser() {
	}

	/**
	 * Creates the shared instance lazily; it has no fields, so all parse state lives in the reader
	 * and the result.
	 */
	public static StyleSheetParser getInstance() {
		if (instance == null) {
			instance = new StyleSheetParser();
		}
		return instance;
	}

	public final ContentRegistry parseStylesheet(XmlTokenReader reader) {
		ContentRegistry result = new ContentRegistry();
		DocumentNode node;

		if ((node = reader.nextToken()) == null) {
			return null;
		}

		// Stops at the first start tag (type 1) or the first token named STYLESHEET, whichever
		// comes first; a different first start tag is not rejected and goes to the loop below.
		while (node.getType() != 1
				&& !"STYLESHEET".equals(node.getName())) {
			if ((node = reader.nextToken()) == null) {
				return null;
			}
		}
		for (;;) {
			if (node.getType() == 3
					&& node.getName().equals("STYLESHEET")) {
				break;
			}
			// Tokens other than TEXT and AREA start tags, including unknown elements and text, are
			// skipped.
			if (node.getType() == 1) {
				if (node.getName().equals("TEXT")) {
					if (!parseText(reader, result)) {
						return null;
					}
				} else if (node.getName().equals("AREA")) {
					if (!parseArea(reader, result)) {
						return null;
					}
				}
			}
			if ((node = reader.nextToken()) == null) {
				return null;
			}
		}
		return result;
	}

	private static boolean parseArea(XmlTokenReader reader,
			ContentRegistry result) {
		DocumentNode node;
		if ((node = reader.nextToken()) == null) {
			return false;
		}
		for (;;) {
			if (node.getType() == 3
					&& node.getName().equals("AREA")) {
				break;
			}
			// Type 4 is XmlTokenReader's other start-tag type, so both start forms are accepted.
			if (node.getType() == 1
					|| node.getType() == 4) {
				if ((node.getName().equals("LAYOUT"))
						|| (node.getName().equals("REGION"))) {
					String id = ((String) node.getAttributes().get("ID"));
					if (id == null) {
						return false;
					}
					ItemStyle style = new ItemStyle(id);
					String colorStr = (String) node.getAttributes()
							.get("BG-COLOR");
					if (colorStr != null) {
						int color = 0;
						try {
							// The first two characters are dropped and the rest is read as hex, so
							// "0x00FF00" gives 65280.
							color = Integer.parseInt(colorStr.substring(2),
									16);
						} catch (NumberFormatException e) {
							return false;
						}
						style.setColor(color);
					} else {
						// Without BG-COLOR a REGION is marked highlighted, while a LAYOUT keeps
						// its default.
						if (node.getName().equals("REGION")) {
							style.setHighlighted(true);
						}
					}
					if (node.getName().equals("LAYOUT")) {
						result.registerStyle(style);
					} else {
						result.registerFallbackStyle(style);
					}
				}
			}
			if ((node = reader.nextToken()) == null) {
				return false;
			}
		}
		return true;
	}

	private static boolean parseText(XmlTokenReader reader,
			ContentRegistry result) {
		DocumentNode node;
		if ((node = reader.nextToken()) == null) {
			return false;
		}
		for (;;) {
			if (node.getType() == 3
					&& node.getName().equals("TEXT")) {
				break;
			}
			if (node.getType() == 1
					|| node.getType() == 4) {
				if (node.getName().equals("P")
						|| node.getName().equals("H")) {
					String id = ((String) node.getAttributes().get("ID"));
					if (id == null) {
						return false;
					}
					ContentDescriptor contentDescriptor;
					if (node.getName().equals("H")) {
						contentDescriptor = new ContentDescriptor(1, id);
					} else {
						contentDescriptor = new ContentDescriptor(0, id);
					}
					String temp;
					if ((temp = (String) node.getAttributes().get("FONTFACE")) != null) {
						// Values are upper-cased before comparison, so tt and TT both select
						// monospace, and unknown values leave the descriptor's default.
						String fontface = temp.toUpperCase();
						if (fontface.equals("TT")) {
							contentDescriptor.setFace(Font.FACE_MONOSPACE);
						}
					}
					if ((temp = (String) node.getAttributes().get("FONTSTYLE")) != null) {
						String fontstyle = temp.toUpperCase();
						if (fontstyle.equals("I")) {
							contentDescriptor
									.setStyle(Font.STYLE_ITALIC);
						} else if (fontstyle.equals("B")) {
							contentDescriptor.setStyle(Font.STYLE_BOLD);
						} else if (fontstyle.equals("P")) {
							contentDescriptor.setStyle(Font.STYLE_PLAIN);
						}
					}
					if ((temp = (String) node.getAttributes().get("FONTSIZE")) != null) {
						String fontsize = temp.toUpperCase();
						if (fontsize.equals("S")) {
							contentDescriptor.setSize(Font.SIZE_SMALL);
						} else if (fontsize.equals("L")) {
							contentDescriptor.setSize(Font.SIZE_LARGE);
						} else if (fontsize.equals("M")) {
							contentDescriptor.setSize(Font.SIZE_MEDIUM);
						}
					}
					if ((temp = (String) node.getAttributes().get("FONTCOLOR")) != null) {
						int fontcolor = 0;
						try {
							fontcolor = Integer
									.parseInt(temp.substring(2), 16);
						} catch (NumberFormatException e) {
							// A malformed colour fails the whole stylesheet, not just this
							// element.
							return false;
						}
						contentDescriptor.setColor(fontcolor);
					}
					// Only R and C change the alignment; any other value leaves the default.
					if ((temp = (String) node.getAttributes().get("ALIGN")) != null) {
						String fontstyle = temp.toUpperCase();
						if (fontstyle.equals("R")) {
							contentDescriptor
									.setAlign(Graphics.RIGHT);
						} else if (fontstyle.equals("C")) {
							contentDescriptor.setAlign(Graphics.HCENTER);
						}
					}
					result.registerDescriptor(contentDescriptor);
				}
			}
			if ((node = reader.nextToken()) == null) {
				return false;
			}
		}
		return true;
	}

}
