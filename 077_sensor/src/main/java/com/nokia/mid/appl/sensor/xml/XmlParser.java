/*
 * Parses XML text held in a StringBuffer in one pass, as a character-driven state machine. Start
 * tags go to the static handler's validateEntry with a lowercase-keyed attribute table and the
 * current depth. End tags go to validateIndex, text and CDATA go to validateName, and reset is
 * called once the root element closes. A Stack of modes records where to return after a tag,
 * entity or CDATA section. Comments, DOCTYPE and processing instructions are skipped. setHandler
 * must be called before parse, and since the handler is one static field, only one parse can use
 * it at a time.
 */
package com.nokia.mid.appl.sensor.xml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

public final class XmlParser {

    final static private int MODE_TEXT = 1;
    final static private int MODE_ENTITY = 2;
    final static private int MODE_ATTRIB_NAME = 6;
    final static private int MODE_DONE = 11;
    final static private int MODE_ROOT = 15;
    /**
     * Shared by every caller; parse calls it without a check, so it must be set first. reset sets
     * it back to null.
     */
    static DurianXmlWriter handler;

    private XmlParser() {
    }

    public static void setHandler(DurianXmlWriter setHandler) {
        handler = setHandler;
    }

    public static void reset() {
        handler = null;
    }

    // Returns the mode saved on the stack, or the root mode when the stack is empty.
    private static int popMode(Stack mode_stack) {
        // An empty stack means no outer context was saved, so parsing falls back to the root mode.
        if (!mode_stack.empty()) {
            return ((Integer) mode_stack.pop()).intValue();
        } else {
            return MODE_ROOT;
        }
    }

    /**
     * Parses the whole buffer and reports tags, end tags and text to the handler.
     */
    static public void parse(StringBuffer buffer) throws IOException, XmlParseException {
        // Each mode pushed here is the one to resume once the current tag, entity or section ends.
        Stack mode_stack = new Stack();
        int mode;
        int attrib_mode = 0;
        int return_mode = 0;
        // Records which quote opened the current attribute value, so the other quote kind may
        // appear inside it.
        char quote_char = '"';
        // Around the attribute.
        int depth = 0;
        // One buffer holds, in turn, text, a tag name, an attribute name or value, or skipped
        // comment or CDATA content. Each branch clears it once the piece is taken.
        StringBuffer chars = new StringBuffer();
        StringBuffer entity_value = new StringBuffer();
        String tag_name = null;
        String attrib_key = null;
        Hashtable attrib = null;
        int buffer_length = buffer.length();
        // line and col are used only in the messages of thrown exceptions.
        int line = 1;
        int col = 0;
        boolean lastIsNL = false;
        int idx = 0;
        mode = MODE_ROOT;
        while (idx < buffer_length) {
            char ch = buffer.charAt(idx++);
            // Caps any single text run, name or value at 3000 characters.
            if (chars.length() > 3000) {
                throw new XmlParseException("TAG or VALUE too long", line, col);
            }
            // CR LF counts as one line break. The CR bumps line and sets lastIsNL, and the
            // following character, unless it is another CR, is not counted. A CR itself is
            // passed on as '\n'.
            if (ch == '\n' && lastIsNL) {
                lastIsNL = false;
            } else if (lastIsNL && ch != '\r') {
                lastIsNL = false;
            } else if (ch == '\n') {
                line++;
                col = 0;
            } else if (ch == '\r') {
                lastIsNL = true;
                ch = '\n';
                line++;
                col = 0;
            } else {
                col++;
            }
            // if eof is first reached, even the recursive parsing
            // has to stop
            if (mode == MODE_DONE) {
                handler.reset();
                return;
            }
            if (mode == MODE_TEXT) {
                // Pending text is reported before the tag, so the handler sees items in document
                // order. TEXT is pushed so parsing comes back here after the tag.
                if (ch == '<') {
                    mode_stack.push(new Integer(mode));
                    mode = MODE_TAG;
                    // This is a tag.
                    if (chars.length() > 0) {
                        // Report the collected text
                        handler.validateName(chars.toString());
                        chars.setLength(0);
                        // consume all the chars
                    }
                } else if (ch == '&') {
                    // Take note of where are we coming from.
                    mode_stack.push(new Integer(mode));
                    mode = MODE_ENTITY;
                    entity_value.setLength(0);
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_ENDTAG_PRE) {
                if (ch == '>') {
                    // The end-tag name is not matched against the open tag. Reaching depth 0 means
                    // the root has closed.
                    int new_mode = popMode(mode_stack);
                    mode = new_mode;
                    tag_name = chars.toString();
                    chars.setLength(0);
                    // consume all the chars
                    depth--;
                    if (depth == 0) {
                        mode = MODE_DONE;
                    }
                    handler.validateIndex(tag_name, depth);
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_CDATA) {
                // Ends only on '>' after "]]". For example, "<![CDATA[a<b]]>" leaves "a<b]]",
                // trimmed to "a<b" and reported as text.
                if (ch == '>') {
                    if (chars.toString().endsWith("]]")) {
                        chars.setLength(chars.length() - 2);
                        handler.validateName(chars.toString());
                        chars.setLength(0);
                        if (true) {
                            int new_mode = popMode(mode_stack);
                            mode = new_mode;
                        }
                    } else {
                        chars.append(ch);
                    }
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_COMMENT_END_PRE) {
                if (ch == '>') {
                    // Comment content is dropped once "-->" arrives; nothing reaches the handler.
                    if (chars.toString().endsWith("--")) {
                        chars.setLength(0);
                        if (true) {
                            int new_mode = popMode(mode_stack);
                            mode = new_mode;
                        }
                    } else {
                        chars.append(ch);
                    }
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_ROOT) {
                // Characters before the first '<' are ignored. TEXT is pushed so the content after
                // the first start tag is read as text.
                if (ch == '<') {
                    mode_stack.push(new Integer(MODE_TEXT));
                    mode = MODE_TAG;
                }
            } else if (mode == MODE_DOCTYPE) {
                // After a prolog item, TEXT is turned back into ROOT, so text between the prolog
                // and the root element is still ignored.
                if (ch == '>') {
                    if (true) {
                        int new_mode = popMode(mode_stack);
                        mode = new_mode;
                        if (mode == MODE_TEXT) {
                            mode = MODE_ROOT;
                        }
                    }
                }
            } else if (mode == MODE_TAG) {
                // The saved mode is popped here and pushed back for end and start tags. For '?' it
                // is not pushed back: "<?xml ... ?>" at the start pops TEXT, and the DOCTYPE '>'
                // then pops an empty stack, which returns ROOT.
                int new_mode = popMode(mode_stack);
                if (ch == '/') {
                    mode_stack.push(new Integer(new_mode));
                    // temp, push first.
                    mode = MODE_ENDTAG_PRE;
                } else if (ch == '?') {
                    if (true) {
                        // Processing instruction, skipped like a doctype
                        mode = MODE_DOCTYPE;
                    }
                } else {
                    // This is a starter tag.
                    mode_stack.push(new Integer(new_mode));
                    // temp, push first.
                    mode = MODE_KEY;
                    // The first name character goes into chars so KEY mode can recognise "!-",
                    // "![CDATA" and "!DOCTYP" as they build up.
                    tag_name = null;
                    attrib = new Hashtable();
                    chars.append(ch);
                }
            } else if (mode == MODE_ENTITY) {
                if (ch == ';') {
                    // The decoded character goes to whatever chars is collecting in the popped
                    // mode: text or an attribute value.
                    int new_mode = popMode(mode_stack);
                    mode = new_mode;
                    String entity = entity_value.toString();
                    entity_value.setLength(0);
                    if (entity.equals("lt")) {
                        chars.append('<');
                    } else if (entity.equals("gt")) {
                        chars.append('>');
                    } else if (entity.equals("amp")) {
                        chars.append('&');
                    } else if (entity.equals("quot")) {
                        chars.append('\"');
                    } else if (entity.equals("apos")) {
                        chars.append('\'');
                    } else if (entity.startsWith("#x")) {
                        // Numeric forms are parsed in hex or decimal and cast to char. For
                        // example, "&#65;" gives 'A' and "&#x41;" gives 'A'; an unparsable number
                        // throws NumberFormatException.
                        chars.append((char) (Integer.parseInt(entity.substring(2), 16)));
                    } else if (entity.startsWith("#")) {
                        chars.append((char) (Integer.parseInt(entity.substring(1))));
                    } else {
                        throw new XmlParseException("Unknown entity: &" + entity + ";", line, col);
                    }
                } else {
                    // Collecting the entity value.
                    entity_value.append(ch);
                }
            } else if (mode == MODE_ENDTAG2) {
                // must be TAG_CLOSE
                if (tag_name == null) {
                    tag_name = chars.toString();
                    // Emit this one out. No text.
                }
                if (ch != '>') {
                    throw new XmlParseException("Expected > for tag: <" + tag_name + "/>", line, col);
                }
                // A self-closing tag is reported as a start and an end at the same depth, so depth
                // does not change.
                handler.validateEntry(tag_name, attrib, depth);
                handler.validateIndex(tag_name, depth);
                // Depth 0 means the root itself was self-closing, which ends the document at once.
                if (depth == 0) {
                    // This is also the last of the document.
                    handler.reset();
                    return;
                } else {
                    chars.setLength(0);
                    // consume all the chars
                    attrib = new Hashtable();
                    tag_name = null;
                    // setting null tag name... to be set later
                    mode = popMode(mode_stack);
                }
            } else if (mode == MODE_KEY) {
                // A start tag without attributes ends here. The depth passed is the parent's, and
                // it is raised after the call.
                if (ch == '>') { // the end of tag
                    if (true) {
                        if (tag_name == null) {
                            tag_name = chars.toString();
                        }
                        chars.setLength(0);
                        handler.validateEntry(tag_name, attrib, depth);
                        depth++;
                        tag_name = null;
                        // setting null tag name... to be set later
                        attrib = new Hashtable();
                        int new_mode = popMode(mode_stack);
                        mode = new_mode;
                    }
                } else if (ch == '/') {
                    mode = MODE_ENDTAG2;
                } else if ((ch == '-') && chars.toString().equals("!-")) {
                    mode = MODE_COMMENT_END_PRE;
                } else if ((ch == '[') && chars.toString().equals("![CDATA")) {
                    mode = MODE_CDATA;
                    chars.setLength(0);
                } else if ((ch == 'E') && chars.toString().equals("!DOCTYP")) {
                    chars.setLength(0);
                    mode = MODE_DOCTYPE;
                } else if (isWhitespace(ch)) {
                    tag_name = chars.toString();
                    chars.setLength(0);
                    // consume all the chars
                    mode = MODE_ATTRIB_END;
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_ATTRIB_VALUE) {
                // Only the quote that opened the value closes it. Keys are lowercased, and a
                // repeated key overwrites the earlier value.
                if (ch == quote_char) {
                    String value = chars.toString();
                    chars.setLength(0);
                    // consume all the chars
                    attrib.put(attrib_key.toLowerCase(), value);
                    mode = MODE_ATTRIB_END;
                } else if (" \r\n\t".indexOf(ch) >= 0) {
                    chars.append(' ');
                } else if (ch == '&') {
                    // Take note of where are we coming from.
                    mode_stack.push(new Integer(mode));
                    mode = MODE_ENTITY;
                    entity_value.setLength(0);
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_ATTRIB_VALUE_PRE) {
                // Unquoted values are rejected.
                if ((ch == '"') || (ch == '\'')) { // Can be either ' or "
                    quote_char = ch;
                    mode = MODE_ATTRIB_VALUE;
                } else if (isWhitespace(ch)) {
                } else {
                    throw new XmlParseException("Error in attribute processing", line, col);
                }
            } else if (mode == MODE_ATTRIB_NAME) {
                // Whitespace before '=' is allowed; the key is saved and '=' is awaited.
                if (isWhitespace(ch)) {
                    attrib_key = chars.toString();
                    chars.setLength(0);
                    mode = MODE_ATTRIB_PRE2;
                } else if (ch == '=') {
                    attrib_key = chars.toString();
                    chars.setLength(0);
                    // consume all the chars
                    mode = MODE_ATTRIB_VALUE_PRE;
                } else {
                    chars.append(ch);
                }
            } else if (mode == MODE_ATTRIB_PRE2) {
                // An attribute without '=' and a value throws, so bare attribute names are not
                // accepted.
                if (ch == '=') {
                    mode = MODE_ATTRIB_VALUE_PRE;
                } else if (isWhitespace(ch)) {
                } else {
                    throw new XmlParseException("Error in attribute processing", line, col);
                }
            } else if (mode == MODE_ATTRIB_END) {
                // The tag ends after its attributes: the same report and depth increase as in KEY
                // mode.
                if (ch == '>') {
                    int new_mode = popMode(mode_stack);
                    mode = new_mode;
                    handler.validateEntry(tag_name, attrib, depth);
                    depth++;
                    tag_name = null;
                    // setting null tag name... to be set later
                    attrib = new Hashtable();
                } else if (ch == '/') {
                    mode = MODE_ENDTAG2;
                    // continue processing.
                } else {
                    // Any non-whitespace character starts the next attribute name.
                    if (isWhitespace(ch)) {
                    } else {
                        mode = MODE_ATTRIB_NAME;
                        chars.append(ch);
                    }
                }
            }
        }
        // The root closed on the last character, so the handler is told the document is complete.
        if (mode == MODE_DONE) {
            handler.reset();
            return;
        }
        for (int i = 0; i < mode_stack.size(); i++) {
            System.out.println("mode on stack:" + ((Integer) mode_stack.pop()).intValue());
        }
        // Input ended with the root still open, or no root element was found.
        throw new XmlParseException("missing end tag", line, col);
    }

    // given char is whitespace?
    private static boolean isWhitespace(int ch) {
        char c = (char) ch;
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
            return true;
        }
        return false;
    } // isWhitespace

    /**
     * parse compares modes only with ==, so these values only need to be distinct from each other
     * and from those declared above.
     */
    final static private int MODE_COMMENT_END_PRE = 13;
    final static private int MODE_CDATA = 16;
    final static private int MODE_DOCTYPE = 14;
    final static private int MODE_TAG = 5;
    final static private int MODE_ATTRIB_END = 8;
    final static private int MODE_ENDTAG2 = 12;
    final static private int MODE_ATTRIB_VALUE = 7;
    final static private int MODE_ATTRIB_VALUE_PRE = 10;
    final static private int MODE_ATTRIB_PRE2 = 9;
    final static private int MODE_ENDTAG_PRE = 4;
    final static private int MODE_KEY = 3;
    // 1=TEXT,
    // 2=ENTITY
    // 3=TAG KEY
    // 4=ENDTAG_PRE (name of an end tag)
    // 5=TAG (right after '<')
    // 6=ATTRIB NAME
    // 7=ATTRIB VALUE,
    // 8=ATTRIB END,
    // 9=ATTRIB_PRE2 (waiting for '=')
    // 10=ATTRIB_VALUE_PRE
    // 11=DONE
    // 12 ENDTAG2 (tags like <shape ... />)
    // 13 COMMENT END PRE
    // 14 DOCTYPE
    // 15 ROOT
    // 16 CDATA
}
