/*
 * A text component that holds a click URL, its reference, a link type and a highlight color.
 * doAction picks the URL from clickUrl or else clickUrlRef and sends it to C2AHandler, or opens
 * the result ref value in the browser, depending on the action type and the action id parsed from
 * the URL. updateTexts wraps the text into cached lines once per layout validation, wrapping
 * followup links differently. copyFrom copies the link fields and then the base text fields.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.c2a.C2AHandler;
import com.nokia.mid.appl.search.c2a.C2AParser;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.xhtml.XHTMLParser;

import javax.microedition.lcdui.Font;

/**
 * Clickable link text type component
 */
public class MSUILink extends MSUIText {

    /**
     * linkType is compared to these with equals in updateTexts, not by reference.
     */
    public static String LINK_TYPE_IMAGE = "image";
    public static String LINK_TYPE_DIRECT_LINK = "direct";
    public static String LINK_TYPE_FOLLOWUP = "followup";
    public static String LINK_TYPE_NONE = "none";
    private int highLightColor = 0xFFFFFFBB;
    private String linkType = LINK_TYPE_NONE;
    private String clickUrl = null;
    private String clickUrlRef = null;

    public MSUILink() {
        this(104);
    }

    MSUILink(int componentType) {
        super(componentType);
        // Links default to a small underlined system font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    }

    public boolean doAction(Controller controller, int actionType) {
        // The URL comes from clickUrl, else the raw clickUrlRef; with neither set the call returns
        // false.
        String url = getClickUrl();
        if (url == null) {
            if (getClickUrlRef() != null) {
                url = getClickUrlRef();
            } else {
                return false;
            }
        }
        String idverb = C2AParser.getActionId(url);
        boolean urllol = false;
        // A focused layout of 0 blocks every action type.
        if (getFocusedLayout() == 0) {
            return false;
        }
        // Type 0: with no action id the URL is sent to C2AHandler and false is returned; id "257"
        // follows the link and returns true; id "3000" sends the URL and returns true; any other
        // id does nothing and returns false.
        if (actionType == 0) {
            if (idverb == null) {
                C2AHandler.getInstance().doAction(url, controller);
            } else if (idverb.equals("257")) {
                urllol = followLink(controller);
            } else if (idverb.equals("3000")) {
                if (url == null) {
                    url = getResultRefValue();
                    if (url == null) {
                        return false;
                    }
                }
                C2AHandler.getInstance().doAction(url, controller);
                return true;
            }
        } else if (actionType == 6) {
            // Type 6 always follows the link and returns true.
            urllol = followLink(controller);
        } else if (actionType == 5) {
            if (url == null) {
                url = getResultRefValue();
                if (url == null) {
                    return false;
                }
            }
            C2AHandler.getInstance().doAction(url, controller);
            return true;
        } else if (actionType == 3) {
            // Types 3 and 4 act only for the ids "769" and "513" respectively, and return false
            // for every other id.
            if (!"769".equals(idverb)) {
                return false;
            }
            if (url != null) {
                C2AHandler.getInstance().doAction(url, controller);
                return true;
            }
        } else if (actionType == 4) {
            if (!"513".equals(idverb)) {
                return false;
            }
            if (url != null) {
                C2AHandler.getInstance().doAction(url, controller);
                return true;
            }
        }
        // False for types not handled above, and true only after followLink.
        return urllol;
    }

    /**
     * Uses the same URL fallback as doAction, or opens the result ref value in the browser when
     * there is no URL, and returns true even when neither exists.
     */
    private boolean followLink(Controller controller) {
        String url = getClickUrl();
        if (url == null && getClickUrlRef() != null) {
            url = getClickUrlRef();
        }
        if (url != null) {
            C2AHandler.getInstance().doAction(url, controller);
        } else if (getResultRefValue() != null) {
            controller.openInBrowser(getResultRefValue());
        }
        return true;
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }

    public int getHightLightColor() {
        return highLightColor;
    }

    public void setLinkType(String type) {
        this.linkType = type;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getClickUrlRef() {
        return clickUrlRef;
    }

    public void setClickUrlRef(String val) {
        clickUrlRef = val;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String s) {
        this.clickUrl = s;
    }

    synchronized public void updateTexts() {
        // The wrapped lines stay cached while layoutValid is set, and are rebuilt only after it is
        // cleared.
        if (layoutValid) {
            return;
        }
        // With no text, no font, or no room right of relativeX, nothing is wrapped and layoutValid
        // stays false, so the next call tries again.
        if (text == null || text.length() <= 0 || font == null || parentWidth <= (int) relativeX) {
            return;
        }
        // Example: a parent width of 176 and a relativeX of 10 leave 166 pixels per line.
        int maxStringWidth = parentWidth - (int) relativeX;
        text = text.trim();
        // Each space-separated word of removeFromPaint is removed from the text field itself, so
        // the removal lasts beyond this layout.
        if (text != null && text != "" && this.removeFromPaint != null && this.removeFromPaint != "") {
            // Strip the words listed in removeFromPaint from the text
            String pieces[] = TextWrapUtil.getPieces(this.removeFromPaint, ' ');

            for (int i = 0; i < pieces.length; i++) {

                text = TextWrapUtil.removeText(text, pieces[i], true);
            }

        }
        elements = XHTMLParser.parseTags(text, font);

        // Followup links pass true as the last wrap flag and all other links pass false; maxRows
        // limits the number of lines in both cases.
        if (linkType.equals(LINK_TYPE_FOLLOWUP)) {
            wrappedLines = TextWrapUtil.wrapTextElements(elements, maxStringWidth, this.maxRows, true);
        } else {
            wrappedLines = TextWrapUtil.wrapTextElements(elements, maxStringWidth, this.maxRows, false);
        }
        layoutValid = true;
    }

    /**
     * The link fields are copied first, then the base class copies the text fields.
     */
    public void copyFrom(MSUILink obj) {
        this.setLinkType(obj.getLinkType());
        this.setClickUrlRef(obj.getClickUrlRef());
        this.setClickUrl(obj.getClickUrl());
        this.setHighLightColor(obj.getHightLightColor());
        super.copyFrom(obj);
    }
}
