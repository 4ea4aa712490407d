/*
 * Builds a ComponentSpec from tokens read through a ResponseParser. parseTemplate skips tokens
 * until a type 1 TEMPLATE token. It then hands LAYOUT tokens to parseLayout, which sets size,
 * position and style and collects REGION entries as ClipRegions, and BASESLIDE tokens to
 * parseBaseSlide, which attaches images, text, text inputs and buttons to regions already defined.
 * A type 3 TEMPLATE token returns the finished Holder, while running out of tokens or any
 * malformed element returns null. A LAYOUT must come before any BASESLIDE that refers to its
 * regions.
 */
package com.nokia.mid.appl.vira;

public class TemplateParser {

    /**
     * Lazily created single instance; parseTemplate is synchronized on it, so parses run one at a
     * time.
     */
    private static TemplateParser instance = null;

    private TemplateParser() {
    }

    public static TemplateParser getInstance() {
        if (instance == null) {
            instance = new TemplateParser();
        }
        return instance;
    }

    public synchronized Holder parseTemplate(ResponseParser rp, ResourceProvider rProvider) {
        Element2 elementToken;
        // A fresh spec per call, returned inside a Holder only when the closing TEMPLATE token is
        // reached.
        ComponentSpec componentSpec = new ComponentSpec();

        if ((elementToken = rp.nextToken()) == null) {
            return null;
        }

        while (true) {

            // Tokens before the opening TEMPLATE are ignored.
            if (elementToken.getType() == 1) {
                if (elementToken.getName().equals("TEMPLATE")) {
                    while (true) {
                        // Checked before the dispatch below; the opening TEMPLATE token itself has
                        // type 1, so it cannot end the template.
                        if (elementToken.getType() == 3) {
                            if (elementToken.getName().equals("TEMPLATE")) {
                                return new Holder(componentSpec);
                            }
                        }

                        // Elements other than LAYOUT and BASESLIDE are skipped, and a failed
                        // sub-parse returns null for the whole template.
                        if (elementToken.getType() == 1) {
                            if (elementToken.getName().equals("LAYOUT")) {
                                if (parseLayout(elementToken, rp, componentSpec) != true) {
                                    return null;
                                }
                            } else if (elementToken.getName().equals("BASESLIDE")) {
                                if (parseBaseSlide(rp, componentSpec, rProvider) != true) {
                                    return null;
                                }
                            }
                        }

                        if ((elementToken = rp.nextToken()) == null) {
                            return null;
                        }
                    }
                }
            }

            // Moves past a token that does not open a template.
            if ((elementToken = rp.nextToken()) == null) {
                return null;
            }
        }
    }

    private boolean parseLayout(Element2 elementToken, ResponseParser rp, ComponentSpec componentSpec) {
        Element2 regionToken;
        ClipRegion newClipRegion = null;

        // This token is read before the attributes are checked and becomes the first candidate in
        // the region loop below.
        if ((regionToken = rp.nextToken()) == null) {
            return false;
        }
        // HEIGHT and WIDTH are required; when TOP, LEFT or STYLEID is absent, the spec's value is
        // left untouched.
        if (elementToken.getAttributes().get("HEIGHT") == null
                || elementToken.getAttributes().get("WIDTH") == null) {
            return false;
        }
        try {
            // setSize takes height first, then width.
            componentSpec.setSize(Integer.parseInt((String) elementToken.getAttributes().get("HEIGHT")),
                    Integer.parseInt((String) elementToken.getAttributes().get("WIDTH")));
        } catch (NumberFormatException e) {
            return false;
        }
        if (elementToken.getAttributes().get("TOP") != null) {
            try {
                componentSpec.setTop(Integer.parseInt((String) elementToken.getAttributes().get("TOP")));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (elementToken.getAttributes().get("LEFT") != null) {
            try {
                componentSpec.setLeft(Integer.parseInt((String) elementToken.getAttributes().get("LEFT")));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (elementToken.getAttributes().get("STYLEID") != null) {
            componentSpec.setStyleId((String) elementToken.getAttributes().get("STYLEID"));
        }


        while (true) {
            if (regionToken.getType() == 3 && regionToken.getName().equals("LAYOUT")) {
                return true;
            }
            // Only tokens of type 1 or 4 named REGION are used; other tokens are skipped until a
            // type 3 LAYOUT token ends the layout.
            if ((regionToken.getType() == 1 || regionToken.getType() == 4)) {
                if (regionToken.getName().equals("REGION")) {
                    String regionId = null;
                    int top;
                    int left;
                    int height;
                    int width;
                    int zIndex;
                    boolean isTransparent;
                    regionId = (String) regionToken.getAttributes().get("ID");
                    String styleID = (String) regionToken.getAttributes().get("STYLEID");
                    // ID is required because parseBaseSlide later looks regions up by it.
                    if (regionId == null) {
                        return false;
                    }
                    try {
                        // All five numeric attributes are required; a missing one reaches
                        // Integer.parseInt as null, which throws NumberFormatException and fails
                        // the layout.
                        top = Integer.parseInt((String) regionToken.getAttributes().get("TOP"));
                        left = Integer.parseInt((String) regionToken.getAttributes().get("LEFT"));
                        height = Integer.parseInt((String) regionToken.getAttributes().get("HEIGHT"));
                        width = Integer.parseInt((String) regionToken.getAttributes().get("WIDTH"));
                        zIndex = Integer.parseInt((String) regionToken.getAttributes().get("Z-INDEX"));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    isTransparent = true;
                    // Regions are transparent unless config value 42 reads N in any letter case,
                    // and that one setting applies to every region.
                    if (Config.getValue(42).toUpperCase().equals("N")) {
                        isTransparent = false;
                    }

                    // ClipRegion takes width before height, the reverse of the order parsed above.
                    newClipRegion = new ClipRegion(regionId, top, left, width, height, zIndex, isTransparent);
                    if (styleID != null) {
                        newClipRegion.setStyleName(styleID);
                    }

                    componentSpec.addRegion(newClipRegion);
                }
            }
            // Running out of tokens before the closing LAYOUT fails the parse.
            if ((regionToken = rp.nextToken()) == null) {
                return false;
            }
        }
    }

    private boolean parseBaseSlide(ResponseParser rp, ComponentSpec componentSpec, ResourceProvider rProvider) {
        Element2 elementToken;

        String src;

        ScrollingContainer textElement = null;
        TextBox2 textInputElement = null;
        String regionID;

        FontHolder imageHolder;
        ClipRegion region = null;

        if ((elementToken = rp.nextToken()) == null) {
            return false;
        }

        while (true) {
            // Reset for each element so that a region or image from the previous element is never
            // carried over.
            imageHolder = null;
            region = null;
            if (elementToken.getType() == 3 && elementToken.getName().equals("BASESLIDE")) {
                return true;
            }
            if (elementToken.getType() == 1 || elementToken.getType() == 4) {
                regionID = (String) elementToken.getAttributes().get("REGIONID");
                // An element naming a region that the layout did not define is skipped instead of
                // failing; elements without REGIONID go on to the checks below, where a null
                // region makes each handled type fail.
                if (regionID != null) {
                    region = componentSpec.getRegion(regionID);

                    if (region == null) {
                        if ((elementToken = rp.nextToken()) == null) {
                            return false;
                        }
                        continue;
                    }
                }

                if (elementToken.getName().equals("IMG")) {
                    src = (String) elementToken.getAttributes().get("SRC");
                    if ((regionID == null) || (src == null) || (region == null)) {
                        return false;

                    }
                    imageHolder = rProvider.getFont(src);

                    if (imageHolder == null) {
                        return false;
                    }

                    region.setImage(imageHolder);
                } else if (elementToken.getName().equals("TEXT")) {
                    // The TEXT token is pushed back so that MarkupParser.parse can read it again.
                    rp.pushToken(elementToken);
                    if ((textElement = MarkupParser.getInstance().parse(rp)) == null) {
                        return false;
                    }

                    if ((region) == null) {
                        return false;
                    }

                    region.setText(textElement);
                } else if (elementToken.getName().equals("TEXTREF")) {
                    src = (String) elementToken.getAttributes().get("SRC");

                    if ((regionID == null) || (src == null) || (region == null)) {
                        return false;
		    }

                    // TEXTREF fetches a ScrollingContainer from the resource provider by SRC
                    // instead of parsing inline text.
                    if ((textElement = rProvider.getSprite(src)) == null) {
                        return false;
                    }

                    region.setText(textElement);
                } else if (elementToken.getName().equals("TEXTINPUT")) {
                    rp.pushToken(elementToken);
                    textInputElement = new TextBox2();

                    // The parser's result replaces the TextBox2 created just above.
                    textInputElement = TextInputParser.getInstance().parse(rp);
                    if (textInputElement == null) {
                        return false;
                    }

                    if ((region) == null) {
                        return false;
                    }

                    region.setTextInput(textInputElement);
                } else if (elementToken.getName().equals("IMGBUTTON")) {
		  // All three images (UPIMG, DOWNIMG, SELECTEDIMG) and the ID must resolve, and the images
		  // are looked up before the ID is checked.
		  imageHolder = rProvider.getFont((String) elementToken.getAttributes().get("UPIMG"));
		  FontHolder focusedImageHolder = rProvider.getFont((String) elementToken.getAttributes().get("DOWNIMG"));
		  FontHolder disabledImageHolder = rProvider.getFont((String) elementToken.getAttributes().get("SELECTEDIMG"));
                    src = (String) elementToken.getAttributes().get("ID");

                    if ((src == null) || (imageHolder == null) || (focusedImageHolder == null) || (disabledImageHolder == null)) {
                        return false;
                    }

                    // The button is built before the region check, but without a region the
                    // element still fails.
                    ImageButton tmpImageButton = new ImageButton(src, imageHolder, focusedImageHolder, disabledImageHolder);

                    if ((region) == null) {
                        return false;
                    }

                    region.setButton(tmpImageButton);
                }
            }
            // Running out of tokens before the closing BASESLIDE fails the parse.
            if ((elementToken = rp.nextToken()) == null) {
                return false;
            }
        }
    }

}
