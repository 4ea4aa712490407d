package com.nokia.mid.appl.mupe.ui;

import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

/**
 * An item of a server-described screen: built from its XML section, changed by later messages,
 * read through its attributes.
 */
public interface UIItemInterface {
    String init(UIInterface ui, XmlDocument msg, XmlSection sect);

    int deinit();

    XmlParam getAttribute(String a);

    int handleMessage(XmlDocument msg, XmlSection sect);

    String getId();

    String getGroup();

    Object getResource();

    /** Hands a loaded resource (an Image) to the item; type below 0 means the load failed. */
    void setResource(Object resource, Object tag, int type);

    int handleEvent(String msg);

    /** True when the user changed the item's value since the last poll. */
    boolean pollChanges();
}
