/*
 * Builds a Menu from a stylesheet XML stream read through XmlReader. parseStylesheet skips tokens
 * until it reaches a start tag or a STYLESHEET token. It then walks tokens up to the STYLESHEET
 * end tag, handing each TEXT start tag to parseText and each AREA start tag to parseArea. Those
 * two consume tokens up to their own end tag and add TextStyle and Region objects to the shared
 * Menu. Any failure, including the reader running out of tokens, makes the whole parse return
 * null. Element names are compared as written, while attribute names arrive uppercased from
 * XmlReader.
 */
package com.nokia.mid.appl.vira;

public final class StylesheetParser {
    /**
     * Singleton created lazily; getInstance is not synchronized.
     */
    private static StylesheetParser instance = null;

    private StylesheetParser() {
    }

    public static final StylesheetParser getInstance() {
        if (instance == null) {
            instance = new StylesheetParser();
        }
        return instance;
    }

    public final Menu parseStylesheet(XmlReader reader) {
        Menu menu = new Menu();

        // locate stylesheet element
        XmlToken token = null;
        for (;;) {
            token = reader.next();
            if (token == null) {
                return null;
            }
            // Stops at any start tag, whatever its name, or at any token named STYLESHEET; the
            // loop below then examines that same token.
            if (token.getType() == 1 || "STYLESHEET".equals(token.getName())) {
                break;
            }
        }

        // parse text and area elements
        for (;;) {

            // end of stylesheet ?
            if ((token.getType() == 3) &&
                token.getName().equals("STYLESHEET")) {
                return menu;
            }

            // text element
            if ((token.getType() == 1) && token.getName().equals("TEXT")) {
                // A TEXT start tag is handled here even when it is the token the first loop
                // stopped on.
                if (!parseText(reader, menu)) {
                    return null;
                }
            } else if ((token.getType() == 1) && token.getName().equals("AREA")) {
                if (!parseArea(reader, menu)) {
                    return null;
                }
            }

            token = reader.next();
            if (token == null) {
                return null;
            }
        }
    }

    /**
     * Returns true only after the AREA end tag; a missing ID, an unparseable colour or the end of
     * input returns false. LAYOUT and REGION are accepted as start or self-closing tags, and their
     * end tags are simply skipped.
     */
    private boolean parseArea(XmlReader reader, Menu obj) {
        XmlToken token = reader.next();
        if (token == null) {
            return false;
        }

        for (;;) {
            // end of element ?
            if ((token.getType() == 3) && token.getName().equals("AREA")) {
                break;
            }

            // layout or region element ?
            if (((token.getType() == 1) || (token.getType() == 4)) &&
                (token.getName().equals("LAYOUT") ||
                 token.getName().equals("REGION"))) {
                String id = (String)token.getAttributes().get("ID");
                Region region = null;
                if (id == null) {
                    return false; // id attribute missing
                }

                region = new Region(id);

                String color = (String)token.getAttributes().get("BG-COLOR");
                if (color != null) {
                    try {
                        // The first two characters are dropped and the rest is read as hex, so
                        // "0xFF8000" gives 16744448. A string shorter than two characters makes
                        // substring throw, and that exception is not caught here.
                        region.setBackgroundColor(Integer.parseInt(color.
                            substring(2), 16));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else if (token.getName().equals("REGION")) {
                    region.setTransparent(true);
                }

                if (token.getName().equals("LAYOUT")) {
                    obj.addLayout(region);
                } else {
                    obj.addRegion(region);
                }
            }

            // get next
            token = reader.next();
            if (token == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works like parseArea, but for P and H tags: H builds a TextStyle with first argument 1, P
     * with 0, and each needs an ID. Attribute values are uppercased before comparison, so "b" and
     * "B" pick the same style. Values that are not recognised leave the style unchanged.
     */
    private boolean parseText(XmlReader reader, Menu obj) {
        XmlToken token = reader.next();
        if (token == null) {
            return false;
        }

        for (;;) {
            // end of element ?
            if ((token.getType() == 3) && token.getName().equals("TEXT")) {
                break;
            }

            // text style element ?
            if (((token.getType() == 1) || (token.getType() == 4)) &&
                (token.getName().equals("P") || token.getName().equals("H"))) {
                String id = null;
                id = (String)token.getAttributes().get("ID");
                TextStyle style = null;
                if (id == null) {
                    return false; // id attribute missing
                }

                if (token.getName().equals("H")) {
                    style = new TextStyle(1, id);
                } else {
                    style = new TextStyle(0, id);
                }

                String tempName = (String)token.getAttributes().get("FONTFACE");
                String fontName = null;
                if (tempName != null) {
                    fontName = tempName.toUpperCase();
                    if (fontName.equals("TT")) {
                        style.setFace(32);
                    }
                }

                tempName = (String)token.getAttributes().get("FONTSTYLE");
                if (tempName != null) {
                    fontName = tempName.toUpperCase();
                    if (fontName.equals("I")) {
                        style.setStyle(2);
                    } else if (fontName.equals("B")) {
                        style.setStyle(1);
                    } else if (fontName.equals("P")) {
                        style.setStyle(0);
                    }
                }


                tempName = (String)token.getAttributes().get("FONTSIZE");
                if (tempName != null) {
                    fontName = tempName.toUpperCase();
                    if (fontName.equals("S")) {
                        style.setSize(8);
                    } else if (fontName.equals("L")) {
                        style.setSize(16);
                    } else if (fontName.equals("M")) {
                        style.setSize(0);
                    }
                }

                String color = (String)token.getAttributes().get("FONTCOLOR");
                if (color != null) {
                    try {
                        // Uses the same colour format as BG-COLOR in parseArea: the two leading
                        // characters are dropped and the rest is read as hex.
                        style.setColor(Integer.parseInt(color.substring(2), 16));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }

                tempName = (String)token.getAttributes().get("ALIGN");
                if (tempName != null) {
                    fontName = tempName.toUpperCase();
                    if (fontName.equals("R")) {
                        style.setAnchor(8);
                    } else if (fontName.equals("C")) {
                        style.setAnchor(1);
                    }
                }

                obj.addTextStyle(style);
            }

            // get next
            token = reader.next();
            if (token == null) {
                return false;
            }
        }

        return true;
    }
}
