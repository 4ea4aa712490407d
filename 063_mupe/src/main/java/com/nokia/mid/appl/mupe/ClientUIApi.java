package com.nokia.mid.appl.mupe;

import com.nokia.mid.appl.mupe.ui.MediaLoader;
import com.nokia.mid.appl.mupe.ui.Resource;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import javax.microedition.lcdui.CommandListener;

/**
 * What the client offers a screen: scripts (the children of a section run as commands), hooks,
 * widgets, item attributes, resources and the screen's sizes. It listens to the screen's commands.
 */
public interface ClientUIApi extends ClientItemApi, CommandListener {
    /** Runs the children of end as commands for item. */
    int doGlobalScript(UIInterface ui, Object item, XmlDocument doc, XmlSection end);

    /** Runs an event (a section with a hook attribute) or a moveselector command for item. */
    int runGlobalScript(UIInterface ui, Object item, XmlDocument doc, XmlSection event);

    /** Runs the commands a new item's section holds and keeps its hooks. */
    int runItemScript(UIInterface ui, UIItemInterface item, XmlDocument doc, XmlSection end);

    XmlDocument loadWidget(String name);

    XmlParam getItemAttribute(UIInterface ui, UIItemInterface item, String name);

    void reportError(String msg, UIInterface ui, Exception e, Object a, Object b, Object c);

    Resource getResourceItem(String reference);

    MediaLoader getMediaLoader();

    void showHideOptions(UIInterface ui);

    boolean useCompatibilityMode();

    int getScreenWidth();

    int getScreenHeight();

    int getFullscreenWidth();

    int getFullscreenHeight();

    int getDefaultWidth();

    int getDefaultHeight();
}
