/*
 * Builds a server-described form. init reads the form's id and title, and must run first because
 * every other method uses the client and document it stores. handleGlobalMessage turns each tag
 * into an item class found by name, appends that item and keeps it by id. References such as
 * $(id.text) and hook runs then go through the client API. All items share one table of hooks,
 * which handleEvent runs by name.
 */
package com.nokia.mid.appl.mupe.ui;

import com.nokia.mid.appl.mupe.ClassMapper;
import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ClientUIApi;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A form screen the server describes: its items are built by class name from their tags
 * (edit field, choice group, gauge, image, data: ui.form.UIForm + Tag) and referred to by id
 * ($(id.text)); its hooks run from its commands.
 */
public class UIForm extends Form implements UIInterface {
    private ClientUIApi cl;
    private XmlDocument tree;
    private String id;
    /**
     * Keyed by the id that each item's init returns; a later item with the same id replaces the
     * earlier one here, though both stay appended to the form.
     */
    private Hashtable items = new Hashtable();
    /**
     * getItemEvents returns this same table for every item, so all hooks land in one namespace
     * keyed by name.
     */
    private Hashtable events = new Hashtable();
    private Hashtable resources = new Hashtable();

    public UIForm() {
        super("");
    }

    public int init(ClientUIApi cl, XmlDocument tree, XmlSection end) {
        this.cl = cl;
        this.tree = tree;
        // When the section has no id attribute, the client's getUniqueId value becomes the id.
        id = cl.evaluateStringParam(this, null, tree, end, "id", cl.getUniqueId());
        setTitle(cl.evaluateStringParam(this, null, tree, end, "title", ""));
        // The client is itself a CommandListener, so commands go straight to it.
        setCommandListener(cl);
        return 0;
    }

    public void notifyInitialised() {
        handleEvent(null, "on_create");
    }

    public int deinit() {
        items.clear();
        events.clear();
        return 0;
    }

    public String getId() {
        return id;
    }

    public Displayable getDisplayable() {
        return this;
    }

    public ClientItemApi getClientApi() {
        return cl;
    }

    public int refresh() {
        return 0;
    }

    public void updateItem(UIItemInterface it, Rect ir) {
    }

    public void notifyResize(UIItemInterface it) {
    }

    /**
     * The item's own handler runs first; the result is -1 whenever no hook has that name, whatever
     * the item returned.
     */
    public int handleEvent(UIItemInterface obj, String id) {
        if (obj != null) {
            obj.handleEvent(id);
        }
        XmlSection sec = (XmlSection) events.get(id);
        if (sec == null) {
            return -1;
        }
        return cl.doGlobalScript(this, obj, tree, sec);
    }

    public void loadImage(Object requester, Object target, String path, int mode) {
        if (requester != null && path != null) {
            // Type 1 is passed along; MediaLoader later calls the requester's setResource with the
            // image, or with type -1 on failure.
            cl.getMediaLoader().loadMedia(this, 1, requester, target, path, mode);
        }
    }

    public Resource getResourceItem(String reference) {
        Resource r = (Resource) resources.get(reference);
        // A resource added to this form takes precedence over the client's resource of the same
        // reference.
        return r != null ? r : cl.getResourceItem(reference);
    }

    public void addResourceItem(String reference, Resource resource) {
        resources.put(reference, resource);
    }

    public void addCommand(UICommand cmd) {
        super.addCommand(cmd);
    }

    public void notifyNetworkState(String id, String message) {
    }

    public UIItemInterface getDefaultItem() {
        return null;
    }

    /** $(item.attribute): the attribute of the item with that id, as the user left it. */
    public XmlParam getReferencedVariable(Object obj, String section, String id) {
        UIItemInterface item = (UIItemInterface) items.get(section);
        if (item == null) {
            return null;
        }
        // Polling first makes the attribute show what the user last typed or chose.
        item.pollChanges();
        return cl.getItemAttribute(this, item, id);
    }

    public XmlParam evaluateDynamicReference(Object obj, XmlParam parm) {
        return null;
    }

    /** A tag names an item class to build and append. */
    public int handleGlobalMessage(Object obj, UIItemInterface ti, XmlDocument tree, XmlSection end) {
        if (end.tag == null) {
            return -1;
        }
        try {
            // Example: tag "gauge" becomes com.nokia.mid.appl.mupe.ui.form.UIFormGauge before
            // ClassMapper maps it; an empty tag throws on substring and ends in reportError.
            Class c = Class.forName(ClassMapper.getClass("com.nokia.mid.appl.mupe.ui.form.UIForm"
                    + end.tag.substring(0, 1).toUpperCase() + end.tag.substring(1)));
            UIItemInterface item = (UIItemInterface) c.newInstance();
            String itemId = item.init(this, tree, end);
            // A null id means the item refused the section, so it is neither stored nor appended.
            if (itemId == null) {
                return -1;
            }
            items.put(itemId, item);
            // Only lcdui Items are shown on the form, but every built item is still reachable by
            // id.
            if (item instanceof Item) {
                append((Item) item);
            }
            // A section with children gets them run as the new item's script.
            if (!end.isLeaf) {
                cl.runItemScript(this, item, tree, end);
            }
            return 0;
        } catch (ClassNotFoundException e) {
            // An unknown tag fails quietly; any other failure is reported.
            return -1;
        } catch (Exception e) {
            cl.reportError("Item " + end.tag, this, e, null, null, null);
            return -1;
        }
    }

    public int handleItemMessage(UIItemInterface target, XmlDocument tree, XmlSection end) {
        return target == null ? -1 : target.handleMessage(tree, end);
    }

    public UIItemInterface getReferencedItem(Object obj, String to, XmlDocument tree, XmlSection end) {
        // The name is looked up as a plain id.
        return (UIItemInterface) items.get(to);
    }

    public Hashtable getItemEvents(UIItemInterface item) {
        return events;
    }

    public XmlParam getReadOnlyAttribute(UIItemInterface item, String id) {
        return null;
    }
}
