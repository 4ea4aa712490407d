/*
 * A canvas item that only stores attributes: init does no setup and returns the item's id,
 * getAttribute looks the name up in readonlyAttrs, and the message, event, resource, polling and
 * drawing methods do nothing, answering -1, null or false.
 */
package com.nokia.mid.appl.mupe.ui.canvas;

import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas item that only holds values (its attributes) and is never drawn.
 */
public class UICanvasData extends CanvasItem {
    public String init(UIInterface ui, XmlDocument msg, XmlSection sect) {
        return id;
    }

    public int deinit() {
        return 0;
    }

    /**
     * Gives null when no attribute of that name is held; the stored value is cast to XmlParam.
     */
    public XmlParam getAttribute(String a) {
        return (XmlParam) readonlyAttrs.get(a);
    }

    public int handleMessage(XmlDocument msg, XmlSection sect) {
        return -1;
    }

    public Object getResource() {
        return null;
    }

    public void setResource(Object resource, Object tag, int type) {
    }

    public int handleEvent(String msg) {
        return -1;
    }

    public boolean pollChanges() {
        return false;
    }

    public void draw(Graphics g) {
    }
}
