package com.nokia.mid.appl.mupe.ui.canvas;

import com.nokia.mid.appl.mupe.ClientUIApi;
import com.nokia.mid.appl.mupe.ui.Rect;
import com.nokia.mid.appl.mupe.ui.Resource;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.Bool;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The common part of every item drawn on a UICanvas: its place (x, y relative to its group or to
 * the item it is anchored to), colours, selection links, event hooks and read-only attributes.
 * UICanvas's defaultInit fills it before the item's own init.
 */
public abstract class CanvasItem implements UIItemInterface {
    /** Set while a script runs, so its changes are drawn once at its end. */
    public static boolean bufferedDraw;

    public UIInterface ui;
    public ClientUIApi api;
    public XmlDocument dataDoc;
    public XmlSection attributes;
    public Hashtable eventTable = new Hashtable();
    public Hashtable readonlyAttrs = new Hashtable();
    public String id, group, valuepath;
    public CanvasItem itemGroup;
    public int x, y, type;
    public Rect rect = new Rect();
    public Rect intRect = new Rect();
    public boolean selectable, visible, topmost, drawSelector, isTransparent;
    public int fgColor, bgColor;
    public XmlParam parmSticky, parmGroup, parmId, parmX, parmY, parmLeft, parmTop, parmRight,
            parmBottom, parmSelectable, parmWidth, parmHeight, parmVisible, parmFgColor,
            parmBgColor, parmAnchor;
    /** Anchor points: horizontal 0 left, 1 centre, 2 right, plus vertical (top, centre, bottom) times 4. */
    public int anchor, reference;
    public String anchor_id;
    public CanvasItem anchorItem;
    public Vector anchoredItems;
    public String selleft, selright, selup, seldown;
    public Object resourceObj;
    public Resource resourceItem;
    public int[] tagCodeMap;

    public abstract void draw(Graphics g);

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public boolean isSelectable() {
        return selectable && visible && (itemGroup == null || itemGroup.visible);
    }

    public boolean needsKeyEvents() {
        return false;
    }

    public void show() {
        visible = true;
        ((Bool) parmVisible.value).value = true;
    }

    public void hide() {
        visible = false;
        ((Bool) parmVisible.value).value = false;
    }

    public XmlParam getAttribute(String a) {
        return (XmlParam) readonlyAttrs.get(a);
    }

    public Object getResource() {
        return resourceObj;
    }

    public void setResource(Object resource, Object tag, int type) {
    }

    public int handleEvent(String msg) {
        return -1;
    }

    public boolean pollChanges() {
        return false;
    }

    /** Fills a rectangle with corners rounded by corner pixels. */
    protected void fillRoundRect(Graphics g, int x, int y, int corner, int w, int h) {
        g.fillRoundRect(x, y, w, h, corner * 2, corner * 2);
    }

    /** Draws the outline of a rounded rectangle, thickness pixels wide (inwards). */
    protected void drawRoundRect(Graphics g, int x, int y, int corner, int w, int h, int thickness) {
        for (int i = 0; i < thickness; i++) {
            g.drawRoundRect(x + i, y + i, w - 2 * i, h - 2 * i, corner * 2, corner * 2);
        }
    }

    public void addAnchoredItem(CanvasItem item) {
        if (anchoredItems == null) {
            anchoredItems = new Vector();
        }
        if (!anchoredItems.contains(item)) {
            anchoredItems.addElement(item);
        }
    }

    public void removeAnchoredItem(CanvasItem item) {
        if (anchoredItems != null) {
            anchoredItems.removeElement(item);
        }
    }

    /**
     * Places rect on the screen: at x, y within the group, or with its anchor point on the
     * reference point of the item it is anchored to (x, y then shift it).
     */
    public void calcRealXY() {
        int bx, by;
        if (anchorItem != null && anchorItem.rect != null) {
            anchorItem.calcRealXY();
            bx = anchorItem.rect.x + anchorItem.rect.w * (reference & 3) / 2 - rect.w * (anchor & 3) / 2;
            by = anchorItem.rect.y + anchorItem.rect.h * (reference >> 2) / 2 - rect.h * (anchor >> 2) / 2;
        } else if (itemGroup != null && itemGroup != this) {
            bx = itemGroup.rect.x;
            by = itemGroup.rect.y;
        } else {
            bx = 0;
            by = 0;
        }
        rect.x = bx + x;
        rect.y = by + y;
        if (parmLeft != null) {
            ((Int) parmLeft.value).value = rect.x;
            ((Int) parmTop.value).value = rect.y;
            ((Int) parmRight.value).value = rect.x + rect.w;
            ((Int) parmBottom.value).value = rect.y + rect.h;
        }
    }

    /** "top_left", "bottom_right", "center", ... as anchor points. */
    public static int strToAnchor(String s) {
        int h = s.indexOf("left") >= 0 ? 0 : s.indexOf("right") >= 0 ? 2 : 1;
        int v = s.indexOf("top") >= 0 ? 0 : s.indexOf("bottom") >= 0 ? 2 : 1;
        return h | (v << 2);
    }

    /** A colour written as hex digits, with or without a leading '#' or "0x". */
    public static int getColor(String s) {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x")) {
            s = s.substring(2);
        }
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
