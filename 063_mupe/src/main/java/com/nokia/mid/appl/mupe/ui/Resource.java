package com.nokia.mid.appl.mupe.ui;

import com.nokia.mid.appl.mupe.xml.XmlParam;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A resource the server sent with a screen (an image, from its base64 text); the items using it
 * listen and get it through setResource.
 */
public class Resource {
    private Object resource;
    private XmlParam base64Parm;
    private Vector listeners = new Vector();
    private Hashtable subResources = new Hashtable();

    public Resource(Object resource, String base64) {
        this.resource = resource;
        this.base64Parm = new XmlParam(base64, 0);
    }

    public Object getResource() {
        return resource;
    }

    public XmlParam getBase64Parm() {
        return base64Parm;
    }

    public Resource getSubResource(String id) {
        return (Resource) subResources.get(id);
    }

    public void addSubResource(String id, Resource r) {
        subResources.put(id, r);
    }

    /** The listener gets the resource at once (type 1, loaded) when it is there. */
    public void addListener(UIItemInterface l) {
        listeners.addElement(l);
        if (resource != null) {
            l.setResource(resource, this, 1);
        }
    }

    public void removeListener(UIItemInterface l) {
        listeners.removeElement(l);
    }

    public void deinit() {
        listeners.removeAllElements();
        for (Enumeration e = subResources.elements(); e.hasMoreElements();) {
            ((Resource) e.nextElement()).deinit();
        }
        resource = null;
    }
}
