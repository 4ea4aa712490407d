/*
 * Invisible form item that only holds an id, read from the parms subsection of its XML section or
 * generated when absent. It ignores messages, events and resources, never reports changes, and
 * exposes the id as its single attribute.
 */
package com.nokia.mid.appl.mupe.ui.form;

import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

public class UIFormData implements UIItemInterface {
    private String id;
    private XmlParam paramId;

    /**
     * Initializes widget with xml message
     */    
    public String init(UIInterface ui, XmlDocument msg, XmlSection sect) {
        id=msg.getValue(sect, "parms", "id", ui.getClientApi().getUniqueId());
        paramId=new XmlParam(id, 0);
        return id;
        }

    /**
     * Destroys widget
     */    
    public int deinit() {
        id=null;
        return 0;
    }
    
    public XmlParam getAttribute(String a) {
        // Any other name gives null.
        if (a.equals("id")) {
            return paramId;
            }
        return null;
    }
    
    /**
     * Accepts every message without acting on it and returns 0.
     */
    public int handleMessage(XmlDocument msg, XmlSection sect) {
        return 0;
    }
    
    public String getId() {
        return id;
    }
    
    public String getGroup() {
        return null;
    }
    
    public Object getResource() {
        return null;
    }
    
    public void setResource(Object resource, Object tag, int type) {
    }
    
    public int handleEvent(String msg) {
        return -1;
    }
    
    public synchronized boolean pollChanges() {
        return false;
    }

    
}
