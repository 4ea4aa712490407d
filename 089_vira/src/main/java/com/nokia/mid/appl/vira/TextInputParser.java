/*
 * Builds a BorderedItem from a TEXTINPUT element. The ID is required, REQUIRED="yes" in any letter
 * case marks the item selected, and STYLEID becomes its default text. A self-closing TEXTINPUT
 * returns right after its attributes. Otherwise each P or H child becomes a TextItem whose text
 * joins whitespace-collapsed text tokens and BR line breaks. Returns null when the ID is missing
 * or input ends before the closing tag.
 */
package com.nokia.mid.appl.vira;

public final class TextInputParser {
    private static TextInputParser instance;

    protected TextInputParser() {
    }

    public static final TextInputParser getInstance() {
        if (instance == null) {
            instance = new TextInputParser();
        }
        return instance;
    }

    /**
     * Synchronized on the shared instance, so concurrent callers parse one at a time even though
     * each call keeps its state in locals.
     */
    public final synchronized BorderedItem parseTextInput(XmlReader reader) {
        int preformatted = 0;
        String tag = null;
        StringBuffer textBuffer = null;
        BorderedItem sensitiveItem = new BorderedItem();

        // locate TEXTINPUT element
        XmlToken token = null;
        for (;;) {
            token = reader.next();
            if (token == null) {
                return null;
            }
            if ((token.getType() == 1 || token.getType() == 4) &&
                token.getName().equals("TEXTINPUT")) {
                break;
            }
        }

        if (token.getAttributes().get("ID") == null) {
            return null; // MUST attribute missing
        }

        sensitiveItem.setId((String)token.getAttributes().get("ID"));

        if (token.getAttributes().get("REQUIRED") != null &&
            ((String)token.getAttributes().get("REQUIRED")).toUpperCase()
            .equals("YES")) {
            sensitiveItem.setSelected(true);
        }

        if (token.getAttributes().get("STYLEID") != null) {
            sensitiveItem.setDefaultText((String)token.getAttributes().get(
                "STYLEID"));
        }

        if (token.getType() == 4) {
            return sensitiveItem;
        }

        XmlToken t = reader.next();

        while (true) {
            if (t == null) {
                return null;
            }

            if (t.getType() == 3 && t.getName().equals("TEXTINPUT")) {
                break;
            }

            // Each P or H opening starts a fresh buffer. Text and BR tokens are only expected
            // inside one, because textBuffer is null before the first opening.
            if ((t.getType() == 1 || t.getType() == 4) &&
                t.getName().equals("P")) {
                tag = (String)t.getAttributes().get("STYLEID");
                preformatted = 0;
                textBuffer = new StringBuffer();
            } else if (t.getType() == 1 && t.getName().equals("H")) {
                preformatted = 1;
                tag = (String)t.getAttributes().get("STYLEID");
                textBuffer = new StringBuffer();
            } else if (t.getType() == 2) {
                String text;
                if ((text = TextPanel.collapseWhitespace(t.getText())) != null) {
                    textBuffer.append(text);
                }
            } else if (t.getType() == 4 && t.getName().equals("BR")) {
                textBuffer.append("\n");
            } else if (t.getType() == 3 &&
                       (t.getName().equals("P") || t.getName().equals("H"))) {
                // Emitted only on the closing P or H. For example, <P STYLEID="s">a<BR/>b</P>
                // yields one TextItem with flag 0 and tag "s", holding the collapsed "a", a
                // newline and the collapsed "b".
                sensitiveItem.addItem(new TextItem(textBuffer.toString(),
                    preformatted, tag));
            }

            t = reader.next();
        }

        return sensitiveItem;
    }

}
