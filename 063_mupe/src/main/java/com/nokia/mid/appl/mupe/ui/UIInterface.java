package com.nokia.mid.appl.mupe.ui;

import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ClientUIApi;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;

/**
 * A screen built from the server's description (a canvas or a form).
 */
public interface UIInterface {
    int init(ClientUIApi cl, XmlDocument tree, XmlSection end);

    void notifyInitialised();

    int deinit();

    String getId();

    Displayable getDisplayable();

    ClientItemApi getClientApi();

    int getWidth();

    int getHeight();

    int refresh();

    void updateItem(UIItemInterface it, Rect ir);

    void notifyResize(UIItemInterface it);

    int handleEvent(UIItemInterface obj, String id);

    void loadImage(Object requester, Object target, String path, int mode);

    Resource getResourceItem(String reference);

    void addResourceItem(String reference, Resource resource);

    void addCommand(UICommand cmd);

    void notifyNetworkState(String id, String message);

    UIItemInterface getDefaultItem();

    XmlParam getReferencedVariable(Object obj, String section, String id);

    int handleGlobalMessage(Object obj, UIItemInterface ti, XmlDocument tree, XmlSection end);

    int handleItemMessage(UIItemInterface target, XmlDocument tree, XmlSection end);

    /** The item named by to ("group/id" or a group), written into end's parameters. */
    UIItemInterface getReferencedItem(Object obj, String to, XmlDocument tree, XmlSection end);

    /** The hooks (on_* sections by name) of item. */
    Hashtable getItemEvents(UIItemInterface item);

    XmlParam getReadOnlyAttribute(UIItemInterface item, String id);

    /** The value of a reference that stands for a changing item (selected, this, ...). */
    XmlParam evaluateDynamicReference(Object obj, XmlParam parm);
}
