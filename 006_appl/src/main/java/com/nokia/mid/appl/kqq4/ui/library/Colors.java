/*
 * Holds the shared key codes, the colour theme and two public values as static fields. setTheme
 * writes one colour into whole groups of alias fields, so a screen reading any alias paints the
 * same colour. Until setTheme runs, every colour field is 0. The key methods return fixed codes
 * under several names each, so callers using different names still agree. The touch queries report
 * a keypad-only device.
 */
package com.nokia.mid.appl.kqq4.ui.library;

/**
 * The phone's key codes (Nokia: soft keys -6 and -7, select -5, clear -8, end -11) and the
 * colour theme the screens paint with (0 light, 1 dark); also the client's application key and
 * the contact limit of a picker.
 */
public class Colors {
    /** Application key of the client: its first 16 bytes go into the login packet. */
    public static String shared = "KQQ4-MIDP-0603-CLIENT";
    /**
     * Public and mutable, so any caller can change the limit for later pickers.
     */
    public static int maxContacts = 20;

    public static int background, backgroundColor, fill, fieldFill, inputBackground, menuBackground,
            toolbarBackground, tooltipBackground, headerBackground, headerFill, bubble, bubbleFill;
    public static int text, textColor, normalText, messageText, menuText, itemTextColor, primary;
    public static int secondary, tertiary, arrowColor, scrollArrow;
    public static int border, borderColor, frame, menuBorder, tooltipBorder, bubbleBorder, dividerColor;
    public static int barEdge, barHighlight, barFill, tipBarFill, titleBarColor, headerTop, headerBottom;
    public static int highlight, highlightColor, highlightFill, menuHighlight, focus, selectionFill,
            selectedFill, selectedFillColor, selectedHighlightColor;
    public static int highlightBorder, highlightBorderColor, selectionBorder, selectedBorder,
            selectedBorderColor;
    public static int selectedText, highlightTextColor;

    public static void setTheme(int theme) {
        boolean dark = theme == 1;
        // Theme 1 gives dark grey 0x202020; any other value, such as 0 or 2, takes the light
        // branch.
        background = backgroundColor = fill = fieldFill = inputBackground = menuBackground = dark ? 0x202020 : 0xffffff;
        toolbarBackground = tooltipBackground = headerBackground = headerFill = bubble = bubbleFill = dark ? 0x303850 : 0xe8f0ff;
        text = textColor = normalText = messageText = menuText = itemTextColor = primary = dark ? 0xffffff : 0x000000;
        secondary = tertiary = arrowColor = scrollArrow = dark ? 0xa0a0a0 : 0x606060;
        border = borderColor = frame = menuBorder = tooltipBorder = bubbleBorder = dividerColor = dark ? 0x6080c0 : 0x4070c0;
        // barEdge is darker than barFill in both themes, which lets the bar show an edge.
        barEdge = dark ? 0x101010 : 0x3060a0;
        barHighlight = dark ? 0x5070a0 : 0x90b0e0;
        barFill = tipBarFill = titleBarColor = headerTop = headerBottom = dark ? 0x304060 : 0x5080d0;
        highlight = highlightColor = highlightFill = menuHighlight = focus = selectionFill = selectedFill
                = selectedFillColor = selectedHighlightColor = dark ? 0x4060a0 : 0xc0d8ff;
        // The highlight border ignores the theme and is the same blue in both.
        highlightBorder = highlightBorderColor = selectionBorder = selectedBorder = selectedBorderColor = 0x2050a0;
        selectedText = highlightTextColor = dark ? 0xffffff : 0x000000;
    }

    /**
     * Each alias returns the same constant as its siblings, so changing a key means changing every
     * alias of it.
     */
    public static int leftSoftKey() { return -6; }
    public static int softKeyLeft() { return -6; }
    public static int getLeftKey() { return -6; }
    public static int menuKey() { return -6; }
    public static int rightSoftKey() { return -7; }
    public static int softKeyRight() { return -7; }
    public static int getRightKey() { return -7; }
    public static int backKey() { return -7; }
    public static int getBackKey() { return -7; }
    public static int cancelKey() { return -7; }
    public static int getCancelKey() { return -7; }
    public static int fireKey() { return -5; }
    public static int getSelectKey() { return -5; }
    public static int clearKey() { return -8; }
    public static int endKey() { return -11; }

    public static boolean isTouch() { return false; }
    public static boolean isTouchDevice() { return false; }
    /**
     * Extended menus are always on, unlike the two touch queries above.
     */
    public static boolean isExtendedMenuEnabled() { return true; }
}
