/*
 * Lays out and draws a text item on a canvas: it reads size, font, alignment, padding and offsets
 * from XML attributes, splits the text into lines at spaces and newlines, and paints it with a
 * custom or system font. init must run first: setSize decides whether width is automatic, setStyle
 * picks the font that updateString measures with, and scroll checks offsets against the measured
 * text size. Later XML messages (settext, setstyle, resize, scroll, append, insert) rerun the
 * matching steps and tell the UI to relayout and repaint. The text and its measured width and
 * height are exposed as live XmlParam objects through getAttribute.
 */
package com.nokia.mid.appl.mupe.ui.canvas;

import com.nokia.mid.appl.mupe.ui.CustomFont;
import com.nokia.mid.appl.mupe.ui.FontListener;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text that may be wrapped, aligned and scrolled inside a CanvasItem.
 */
public class UICanvasString extends CanvasItem implements UIItemInterface, FontListener {

    /**
     * small/medium/large -> 8/0/16.
     */
    int size;
    /**
     * system/monospace/proportional -> 0/32/64.
     */
    int face;
    /**
     * Bold: lowest bit. Italic: second lowest bit. Underlined: third bit.
     */
    int style;
    /**
     * Whether to draw a border around the area.
     */
    boolean drawBorder;
    /**
     * Whether to use autowrap.
     */
    boolean textWrap = true;
    /**
     * Whether the width/height of the item needs to be calculated
     * automatically, based on the text.
     */
    boolean autoWidth, autoHeight;
    /**
     * Read by scroll to pick the allowed offset range and by draw to place each line.
     */
    int halign, valign;
    /**
     * Horizontal/vertical text offset.
     */
    int xoffset, yoffset;
    /**
     * Horizontal padding on the left and right side.
     */
    int horzPadding;
    /**
     * The total width of the current string.
     */
    int textW;
    /**
     * The total height of the current string. Note that this
     * is the actual text height and may differ from the
     * bounding height. If this > bounding height, the string
     * may be scrolled.
     */
    int textH;
    /**
     * The height given for the item, or a negative value if
     * the height is calculated from the text.
     */
    int boundingH;
    /**
     * str holds the text with type 0; parmTextW and parmTextH wrap Int values that updateString
     * overwrites in place, so callers that got them from getAttribute keep seeing current
     * measurements.
     */
    XmlParam str, parmTextW, parmTextH;
    /**
     * End indices of the individual lines, or null for a single line.
     */
    Vector lineEnds;
    /**
     * Used for measuring and drawing; set by setStyle, so it must be non-null before updateString
     * or deinit run.
     */
    CustomFont font;

    /**
     * Alignment codes; vertical alignment uses the same values
     * for top/center/bottom.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 3;

    /**
     * Each name's position equals the i_ constant that handleMessage switches on, so this array
     * and those constants must stay in the same order.
     */
    static private String[] tags = {
        "settext",
        "setstyle",
        "resize",
        "scroll",
        "append",
        "insert"
    };

    private static final byte i_settext = 0;
    private static final byte i_setstyle = 1;
    private static final byte i_resize = 2;
    private static final byte i_scroll = 3;
    private static final byte i_append = 4;
    private static final byte i_insert = 5;

    /**
     * Shared by all instances, so the module and its tags are registered with the parser only
     * once, when the first item is initialised.
     */
    private static int moduleCode = -1;

    /**
     * Defaults only; setStyle, called from init, replaces face, size, style and alignment from the
     * XML.
     */
    public UICanvasString() {
        font = null;
        face = Font.FACE_SYSTEM;
        style = Font.STYLE_PLAIN;
        size = Font.SIZE_MEDIUM;
        lineEnds = null;
        halign = ALIGN_LEFT;
        valign = ALIGN_LEFT;
        horzPadding = 0;
    }

    public String init(UIInterface uii, XmlDocument document,
        XmlSection section) {
        // Width and height start at -1 so that, when the XML gives no width or height, setSize
        // keeps a negative value and switches to automatic sizing.
        rect.h = -1;
        rect.w = -1;
        boundingH = -1;
        textH = -1;
        drawBorder = false;
        parmTextW = new XmlParam(new Int(0), 2);
        parmTextH = new XmlParam(new Int(0), 2);
        str = new XmlParam(api.evaluateStringParam(valuepath, uii, this,
            document, section, "text", ""), 0);
        // Order matters: setSize sets autoWidth, which setStyle reads to turn wrapping off;
        // setStyle creates the font that updateString measures with; scroll checks offsets against
        // textW and textH computed by updateString.
        setSize(valuepath, document, section);
        setStyle(valuepath, document, section);
        updateString();
        scroll(valuepath, document, section);
        if (moduleCode == -1) {
            moduleCode = api.getParser().registerModule(getClass().getName());
            api.getParser().registerTags(moduleCode, tags);
        }
        // Maps the parser's tag codes to the local i_ indices used by handleMessage.
        tagCodeMap = api.getParser().getTagCodeMap(moduleCode);
        return id;
    }

    public int deinit() {
        // Relies on init having set font; clearing the string and font drops the references this
        // item holds.
        font.removeListener(this);
        font = null;
        str.value = null;
        return 0;
    }

    /**
     * Update the string, dump its old line layout, update
     * the new one, update own width, but not the layout
     * parent, if the string had to be resized.
     */
    private void updateString() {
        boolean hadContent = false, lineChopped = false;

        // Carriage returns and tabs become spaces, so only spaces and '\n' act as break points in
        // the loop below.
        str.value = ((String) str.value).replace('\r', ' ').replace('\t', ' ');
        str.type = 0;
        // With automatic width the line limit starts at zero; the first line to end then sets
        // rect.w and availW to its own width.
        if (autoWidth)
            rect.w = 0;
        int lineStart = 0; // Start index of the current line
        int pos = 0; // First unchecked character in the string
        // Previous break position
        int prevEnd = pos;
        int strLen = ((String) str.value).length();
        int lineH = font.getHeight();
        textW = 0;
        // Height starts at one line and grows by lineH for each line break that is not at the very
        // end of the string.
        rect.h = lineH;
        if (lineEnds != null) {
            lineEnds.removeAllElements();
        } else {
            lineEnds = new Vector(4, 4);
        }
        // Width available for a line
        int availW = rect.w - 2 * horzPadding;
        // Each pass jumps pos to the next break candidate (a space when wrapping, a newline, or
        // the string end) and measures from lineStart to it. A candidate that still fits only
        // marks content; a line ends at a newline or on overflow. Example with "aa bb cc" and room
        // for "aa bb": passes stop at 2 and 5 (fit), then at 8 the text is too wide, so the line
        // ends at prevEnd 5; draw shows "aa bb" and "cc".
        for (; pos < strLen; pos++) {
            // Next newline position and space position
            int newlinePos, spacePos;

            newlinePos = ((String) str.value).indexOf('\n', pos);
            if (textWrap) {
                spacePos = ((String) str.value).indexOf(' ', pos);
            } else {
                spacePos = -1;
            }
            // A newline closer than the next space forces a line end even if the text fits.
            if (newlinePos >= 0 && (newlinePos < spacePos || spacePos < 0)) {
                lineChopped = true; // Force line end
                spacePos = newlinePos;
            } else {
                if (spacePos < 0) {
                    spacePos = newlinePos;
                }
                lineChopped = false;
            }
            // No space and no newline left, so the candidate is the end of the string.
            if (spacePos < 0) {
                spacePos = strLen;
            }
            pos = spacePos;
            int lineW = 0;
            if (pos > lineStart) {
                lineW = font.substringWidth((String) str.value, lineStart,
                    pos - lineStart);
            }
            // Without wrapping the width test is skipped, so only newlines end lines.
            if (!lineChopped && (!textWrap
                || lineW <= availW)) {
                hadContent = true;
            } else {
                // Reached on a forced newline or on overflow; a forced line that fits ends at the
                // newline itself.
                if (lineW <= availW) {
                    lineEnds.addElement(new Integer(pos));
                } else if (hadContent) {
                    // Break at the previous space
                    lineEnds.addElement(new Integer(prevEnd));
                    // Rewinds so the words after prevEnd are measured again as the start of the
                    // next line.
                    pos = prevEnd;
                } else {
                    // No earlier break on this line, so the overlong word stays on it
                    lineEnds.addElement(new Integer(pos));
                }
                // textW tracks the widest measured line; with automatic width the box grows to it
                // and later lines are limited to that width.
                if (lineW > textW) {
                    textW = lineW;
                    if (autoWidth) {
                        rect.w = textW + 2 * horzPadding;
                        availW = textW;
                    }
                }
                if (pos < strLen) {
                    rect.h += lineH;
                }
                // The next line starts at the separator; pos++ at the end of the pass moves the
                // search past it, and draw skips it by starting at lineEnd + 1.
                lineStart = pos;
                hadContent = false;
            }
            // Remembers the last candidate that fit, used as the fallback break when the next word
            // overflows.
            prevEnd = pos;
        }
        // No breaks recorded: the text is one line, lineEnds becomes null, and draw takes its
        // single-line path.
        if (lineEnds.size() == 0) {
            lineEnds = null;
            textW = font.stringWidth((String) str.value);
            if (autoWidth) {
                rect.w = textW + 2 * horzPadding;
            }
        } else if (lineStart < strLen) {
            int lineW = font.substringWidth((String) str.value, lineStart,
                strLen - lineStart);
            if (lineW > textW) {
                textW = lineW;
            }
            if (autoWidth && lineW > rect.w) {
                rect.w = lineW + 2 * horzPadding;
            }
        }
        // textH keeps the full text height; a fixed height from setSize then replaces rect.h, so
        // textH can exceed rect.h and scroll can allow vertical offsets.
        textH = rect.h;
        if (boundingH > 0) {
            rect.h = boundingH;
        }
        ((Int) parmTextW.value).value = textW;
        ((Int) parmTextH.value).value = textH;
        ((Int) parmWidth.value).value = rect.w;
        ((Int) parmHeight.value).value = rect.h;
    }

    private void setSize(String path, XmlDocument document,
        XmlSection section) {
        // Defaults are the current rect values (-1 during init), so a resize message that omits
        // width or height keeps the present value.
        rect.w = api.evaluateIntParam(path, ui, this, document, section,
            "width", rect.w, itemGroup.rect.w, true);
        rect.h = api.evaluateIntParam(path, ui, this, document, section,
            "height", rect.h, itemGroup.rect.h, true);
        // Deltas add to the result: at init with no width but deltawidth 5, rect.w becomes -1 + 5
        // = 4, a fixed width rather than automatic.
        rect.w += api.evaluateIntParam(path, ui, this, document, section,
            "deltawidth", 0, itemGroup.rect.w, true);
        rect.h += api.evaluateIntParam(path, ui, this, document, section,
            "deltaheight", 0, itemGroup.rect.h, true);
        // A negative value here means height follows the text; updateString only overrides rect.h
        // when boundingH is positive.
        boundingH = rect.h; // May be < 0
        autoWidth = autoHeight = false;
        // Automatic width implies automatic height.
        if (rect.w < 0) {
            autoWidth = autoHeight = true;
        }
        if (rect.h < 0) {
            autoHeight = true;
        }
        ((Int) parmWidth.value).value = rect.w;
        ((Int) parmHeight.value).value = rect.h;
    }

    private void setStyle(String path, XmlDocument document,
        XmlSection section) {
        // Unlike border, autowrap, hpadding and the offsets, these attributes default to fixed
        // values, so a setstyle message that omits face, size, bold, italic, underlined, font,
        // opaque or alignment resets them. An unrecognised face or size string keeps the previous
        // value.
        String value = api.evaluateStringParam(path, ui, this, document,
            section, "face", "system");
        if (value.equals("monospace")) {
            face = Font.FACE_MONOSPACE;
        } else if (value.equals("proportional")) {
            face = Font.FACE_PROPORTIONAL;
        } else if (value.equals("system")) {
            face = Font.FACE_SYSTEM;
        }
        value = api.evaluateStringParam(path, ui, this, document, section,
            "size", "small");
        if (value.equals("large")) {
            size = Font.SIZE_LARGE;
        } else if (value.equals("medium")) {
            size = Font.SIZE_MEDIUM;
        } else if (value.equals("small")) {
            size = Font.SIZE_SMALL;
        }
        // Style is rebuilt from plain on every call, so flags not given again are cleared.
        style = Font.STYLE_PLAIN;
        if (api.evaluateBoolParam(path, ui, this, document, section,
            "bold", false)) {
            style |= Font.STYLE_BOLD;
        }
        if (api.evaluateBoolParam(path, ui, this, document, section,
            "italic", false)) {
            style |= Font.STYLE_ITALIC;
        }
        if (api.evaluateBoolParam(path, ui, this, document, section,
            "plain", false)) {
            style |= Font.STYLE_PLAIN;
        }
        if (api.evaluateBoolParam(path, ui, this, document, section,
            "underlined", false)) {
            style |= Font.STYLE_UNDERLINED;
        }
        String fontName = api.evaluateStringParam(path, ui, this, document,
            section, "font", "");
        // Detaches from the previous font so it no longer calls fontLoaded on this item.
        if (font != null) {
            font.removeListener(this);
        }
        // A named font falls back to a system font built from face, style and size when getFont
        // returns null; only the named-font path registers this item as listener, so fontLoaded
        // can repaint once that font is loaded.
        if (fontName.length() > 0) {
            font = CustomFont.getFont(this, fontName);
            if (font == null) {
                font = CustomFont.getFont(face, style, size);
            }
            font.addListener(this);
        } else {
            font = CustomFont.getFont(face, style, size);
        }
        isTransparent = !api.evaluateBoolParam(path, ui, this, document,
            section, "opaque", false);
        String hAlignStr = null;
        String vAlignStr = null;

        // align may give both parts as "h/v", for example "center/bottom"; with no slash, or a
        // slash at index 0, the whole value is the horizontal part and valign supplies the
        // vertical one. When align is present, halign is not read.
        value = api.evaluateStringParam(path, ui, this, document, section,
            "align", null);
        int slashIndex;
        if (value == null) {
            hAlignStr = api.evaluateStringParam(path, ui, this, document,
                section,"halign", "left");
        } else if ((slashIndex = value.indexOf('/')) > 0) {
            hAlignStr = value.substring(0, slashIndex);
            vAlignStr = value.substring(slashIndex + 1);
        } else {
            hAlignStr = value;
        }
        // Unrecognised values fall back to left, and vertically to top.
        if (hAlignStr.equals("center")) {
            halign = ALIGN_CENTER;
        } else if (hAlignStr.equals("right")) {
            halign = ALIGN_RIGHT;
        } else {
            halign = ALIGN_LEFT;
        }
        if (vAlignStr == null) {
            vAlignStr = api.evaluateStringParam(path, ui, this, document,
                section,"valign", "top");
        }
        if (vAlignStr.equals("center")) {
            valign = ALIGN_CENTER;
        } else if (vAlignStr.equals("bottom")) {
            valign = ALIGN_RIGHT;
        } else {
            valign = ALIGN_LEFT;
        }
        drawBorder = api.evaluateBoolParam(path, ui, this, document, section,
            "border", drawBorder);
        textWrap = api.evaluateBoolParam(path, ui, this, document, section,
            "autowrap", textWrap);
        // With automatic width there is no fixed limit to wrap against, so only newlines break
        // lines.
        if (autoWidth) {
            textWrap = false;
        }
        horzPadding = api.evaluateIntParam(path, ui, this, document, section,
            "hpadding", horzPadding, 0, false);
        xoffset = api.evaluateIntParam(path, ui, this, document, section,
            "xoffset", xoffset, 0, false);
        yoffset = api.evaluateIntParam(path, ui, this, document, section,
            "yoffset", yoffset, 0, false);
        // Offsets set here are clamped to zero or more; scroll may later accept negative ones.
        if (xoffset < 0) {
            xoffset = 0;
        }
        if (yoffset < 0) {
            yoffset = 0;
        }
    }

    private void scroll(String path, XmlDocument document, XmlSection section) {
        // The requested offset is the xoffset or yoffset attribute (defaulting to the current
        // offset) plus deltax or deltay, so a message with only deltax moves relative to the
        // current position.
        int xTemp = api.evaluateIntParam(path, ui, this, document,
            section, "xoffset", xoffset, 0, false)
            + api.evaluateIntParam(path, ui, this, document, section,
            "deltax", 0, 0, false);
        int yTemp = api.evaluateIntParam(path, ui, this, document,
            section, "yoffset", yoffset, 0, false)
            + api.evaluateIntParam(path, ui, this, document, section,
            "deltay", 0, 0, false);
        // An offset outside the range allowed for the alignment is rejected and the old one kept;
        // zero is always accepted. Only text larger than the box can take a nonzero offset.
        boolean rejected = false;
        // Check horizontal offset limits
        if (xTemp != 0) {
            switch (halign) {
                case ALIGN_LEFT:
                    // Left: the offset must lie in [rect.w - textW, 0]; with textW 150 and rect.w
                    // 100 that is -50 to 0.
                    if (xTemp > 0 || textW <= rect.w || xTemp + textW < rect.w) {
                        rejected = true;
                    }
                    break;
                case ALIGN_CENTER:
                    // Center: within half the overflow either way; with textW 150 and rect.w 100,
                    // -25 to 25.
                    if (textW <= rect.w || xTemp < -(textW - rect.w) / 2) {
                        rejected = true;
                    } else if (xTemp > (textW - rect.w) / 2) {
                        rejected = true;
                    }
                    break;
                case ALIGN_RIGHT:
                    // Right: the offset must lie in [0, textW - rect.w], 0 to 50 in the same
                    // example.
                    if (xTemp < 0 || textW <= rect.w || xTemp > textW - rect.w) {
                        rejected = true;
                    }
                    break;
            }
        }
        if (!rejected) {
            xoffset = xTemp;
        }
        rejected = false;
        // Check vertical offset limits
        if (yTemp != 0) {
            switch (valign) {
                case ALIGN_LEFT:
                    if (yTemp > 0 || textH <= rect.h || yTemp + textH < rect.h) {
                        rejected = true;
                    }
                    break;
                case ALIGN_CENTER:
                    if (textH < rect.h || yTemp < -(textH - rect.h) / 2) {
                        rejected = true;
                    } else if (yTemp > (textH - rect.h) / 2) {
                        rejected = true;
                    }
                    break;
                case ALIGN_RIGHT:
                    if (yTemp < 0 || textH <= rect.h || yTemp > textH - rect.h) {
                        rejected = true;
                    }
                    break;
            }
        }
        if (!rejected) {
            yoffset = yTemp;
        }
    }

    public int handleMessage(XmlDocument document, XmlSection msg) {
        // Tags not yet compiled carry -1; compile assigns a code, and a tag still at -1 afterwards
        // is not known to the parser.
        if (msg.tagCode == -1) {
            api.getParser().compile(document, msg, false);
        }
        if (msg.tagCode == -1) {
            return -1;
        }
        // tagCodeMap turns the parser code into the tag's index in tags.
        switch (tagCodeMap[msg.tagCode]) {
            case i_settext:
                str.value = api.evaluateStringParam(ui, this, document,
                    msg, "text", "");
                str.type = 0;
                // updateItem gets rect while it still holds the old bounds, before updateString
                // may change them; then the parent is told of the possible size change, the screen
                // is refreshed and on_change fires.
                ui.updateItem(this, rect);
                updateString();
                ui.notifyResize(this);
                ui.refresh();
                ui.handleEvent(this, "on_change");
                break;
            case i_setstyle:
                // Message attributes are read with a null path, whereas init passes valuepath.
                setStyle(null, document, msg);
                ui.updateItem(this, rect);
                updateString();
                ui.notifyResize(this);
                ui.refresh();
                ui.handleEvent(this, "on_change");
                break;
            case i_resize:
                ui.updateItem(this, rect);
                setSize(null, document, msg);
                updateString();
                ui.notifyResize(this);
                ui.refresh();
                ui.handleEvent(this, "on_change");
                break;
            case i_scroll:
                // Scrolling leaves the size unchanged, so there is no resize notice and no
                // on_change event.
                scroll(null, document, msg);
                ui.updateItem(this, rect);
                ui.refresh();
                break;
            case i_append: {
                // Append text to the end of the current string.
                String append = api.evaluateStringParam(ui, this, document,
                    msg, "text", "");
                String temp = (String) str.value + append;
                str.type = 0;
                // Cut the string to a specified maximum length, if any.
                int max = api.evaluateIntParam(ui, this, document, msg, "max",
                    0, 0, false);
                // Keeps the last max characters: "hello" plus " world" with max 8 gives "lo
                // world".
                if (max > 0 && temp.length() > max) {
                    temp = temp.substring(temp.length() - max);
                }
                str.value = temp;
                updateString();
                ui.notifyResize(this);
                ui.refresh();
                ui.handleEvent(this, "on_change");
                break;
            }
            case i_insert: {
                // Insert text to the beginning of the string.
                str.type = 0;
                String temp = api.evaluateStringParam(ui, this, document,
                    msg, "text", "") + (String) str.value;
                int max = api.evaluateIntParam(ui, this, document, msg, "max",
                    0, 0, false);
                // Keeps the first max characters: "xy" inserted before "abcdef" with max 5 gives
                // "xyabc".
                if (max > 0 && temp.length() > max) {
                    temp = temp.substring(0, max);
                }
                str.value = temp;
                updateString();
                ui.notifyResize(this);
                ui.refresh();
                ui.handleEvent(this, "on_change");
                break;
            }
            default:
                return -1;
        }
        return 0;
    }

    public XmlParam getAttribute(String param) {
        // Returns the live param objects, so their values follow later updates; any other name
        // gives null.
        if (param.equals("text")) {
            return str;
        } else if (param.equals("textwidth")) {
            return parmTextW;
        } else if (param.equals("textheight")) {
            return parmTextH;
        }
        return null;
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        // Fills with bgColor only when the opaque attribute was set.
        if (!isTransparent) {
            g.setColor(bgColor);
            g.fillRect(rect.x, rect.y, rect.w, rect.h);
        }
        String strData = null;
        // Types 0 and 1 hold the String directly.
        if (str.type == 0 || str.type == 1) {
            strData = (String) str.value;
        } else {
            strData = str.value.toString();
        }
        int drawX = rect.x;
        int drawY = rect.y;
        int offsetY = 0;
        // Vertical alignment only shifts text inside a fixed height: with boundingH 60 and textH
        // 40, center moves it down 10 and bottom 20. With automatic height rect.h already equals
        // the text height.
        if (boundingH > 0 && valign == ALIGN_CENTER) {
            offsetY = (boundingH - textH) / 2;
        } else if (boundingH > 0 && valign == ALIGN_RIGHT) {
            offsetY = boundingH - textH;
        }
        drawY += offsetY + yoffset;
        // Single-line strings.
        g.setColor(fgColor);
        // Single line: left adds horzPadding, right subtracts it, center ignores it; xoffset
        // shifts all three.
        if (lineEnds == null) {
            switch (halign) {
                case ALIGN_LEFT:
                    font.drawString(g, strData, drawX + horzPadding + xoffset, drawY);
                    break;
                case ALIGN_CENTER: {
                    int labelW = font.stringWidth(strData);
                    font.drawString(g, strData, drawX + (rect.w - labelW) / 2 + xoffset, drawY);
                    break;
                }
                case ALIGN_RIGHT: {
                    int labelW = font.stringWidth(strData);
                    font.drawString(g, strData, drawX - horzPadding + (rect.w - labelW) + xoffset, drawY);
                    break;
                }
            }
        } else {
            int lineH = font.getHeight();
            int lineStart = 0;
            // Runs one pass past the last recorded end to draw the text after the final break; if
            // nothing remains there, the loop stops.
            for (int i = 0; i <= lineEnds.size(); i++) {
                int lineEnd = 0;
                if (i < lineEnds.size()) {
                    lineEnd = ((Integer) lineEnds.elementAt(i)).intValue();
                } else {
                    lineEnd = strData.length();
                    if (lineStart >= lineEnd) {
                        break;
                    }
                }
                switch (halign) {
                    case ALIGN_LEFT:
                        font.drawSubstring(g, strData, lineStart, lineEnd - lineStart, drawX + horzPadding + xoffset, drawY);
                        break;
                    case ALIGN_CENTER: {
                        int labelW = font.substringWidth(strData, lineStart, lineEnd - lineStart);
                        font.drawSubstring(g, strData, lineStart, lineEnd - lineStart, drawX + (rect.w - labelW) / 2 + xoffset, drawY);
                        break;
                    }
                    case ALIGN_RIGHT: {
                        int labelW = font.substringWidth(strData, lineStart, lineEnd - lineStart);
                        font.drawSubstring(g, strData, lineStart, lineEnd - lineStart, drawX - horzPadding + (rect.w - labelW) + xoffset, drawY);
                        break;
                    }
                }
                drawY += lineH;
                // Skip the separator character
                lineStart = lineEnd + 1;
            }
        }
        if (drawBorder) {
            // Width and height minus one keep the outline inside rect, since drawRect covers width
            // + 1 by height + 1 pixels; it uses the fgColor set above.
            g.drawRect(rect.x, rect.y, rect.w - 1, rect.h - 1);
        }
    }
    
    /**
     * Only repaints with the loaded glyphs; updateString is not rerun, so line breaks and sizes
     * measured earlier stay as they are.
     */
    public void fontLoaded(CustomFont font) {
        ui.updateItem(this, rect);
        ui.refresh();
    }
}
