package com.nokia.mid.appl.mupe;

import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParser;
import com.nokia.mid.appl.mupe.xml.XmlSection;

/**
 * What the client offers a screen's items: the values of their XML attributes, with the
 * references in them ($(section.id)) resolved, the parser and unique ids.
 */
public interface ClientItemApi {
    String evaluateStringParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, String def);

    String evaluateStringParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, String def);

    /** With percent, a value "n%" is n percent of max. */
    int evaluateIntParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, int def, int max, boolean percent);

    int evaluateIntParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, int def, int max, boolean percent);

    boolean evaluateBoolParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, boolean def);

    boolean evaluateBoolParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, boolean def);

    void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, int value);

    void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, String value);

    void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, boolean value);

    XmlParser getParser();

    String getUniqueId();
}
