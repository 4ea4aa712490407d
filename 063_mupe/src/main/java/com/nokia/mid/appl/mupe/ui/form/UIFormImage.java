/*
 * Wraps an LCDUI ImageItem as a server-driven form item whose picture comes either from a shared
 * resource item this object listens to, or from a url loaded through the UI with a cache mode.
 * init reads the id, title and alt text, builds the id, title, text and url attributes, then runs
 * setImage. handleMessage handles setimage, settitle and setlayout, and images arrive through
 * setResource. deinit removes the resource listener so the shared resource stops calling back.
 */
package com.nokia.mid.appl.mupe.ui.form;

import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ui.Resource;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class UIFormImage extends ImageItem implements UIItemInterface {
    String id;
    UIInterface ui;
    ClientItemApi api;
    XmlParam paramId, paramTitle, paramText, paramUrl;
    Resource resourceItem;
    
    private static String[] tags = {
        "setimage",
        "settitle",
        "setlayout"
    };
    
    private static final byte i_setimage = 0;
    private static final byte i_settitle = 1;
    private static final byte i_setlayout = 2;
    
    private int[] tagCodeMap = null;
    private static int moduleCode = -1; // registered with the parser once
    
    private Hashtable attrs = null;
    
    public UIFormImage() {
        // A 4x4 image and the "[img]" alt text fill the item until a real image is set.
        super("", 
              Image.createImage(4, 4), 
              ImageItem.LAYOUT_NEWLINE_BEFORE, 
              "[img]");
        }
            
    public UIFormImage(int type) {
        super("", 
              Image.createImage(4, 4), 
              ImageItem.LAYOUT_NEWLINE_BEFORE, 
              "[img]",
              type);
        }
    
    /**
     * Initializes widget with xml message
     */    
    public String init(UIInterface ui, XmlDocument msg, XmlSection sect) {
        this.ui = ui;
        api = ui.getClientApi();
        // Unlike the other form items, a missing id becomes an empty string rather than a
        // generated one.
        id = msg.getValue(sect, null, "id", "");
        
        setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
        setAltText(api.evaluateStringParam(ui, this, msg, sect, "text", ""));
        
        paramId = new XmlParam(id, 0);
        paramTitle = new XmlParam(getLabel(), 0);
        paramText = new XmlParam(getAltText(), 0);
        paramUrl = new XmlParam("", 0);
            
        attrs = new Hashtable(4);
        attrs.put("id", paramId);
        attrs.put("title", paramTitle);
        attrs.put("text", paramText);
        attrs.put("url", paramUrl);
        
        resourceItem = null;
        setImage(msg, sect);
        
        if (moduleCode == -1) {
            moduleCode = api.getParser().registerModule(getClass().getName());
            api.getParser().registerTags(moduleCode, tags);
            }
        
        tagCodeMap = api.getParser().getTagCodeMap(moduleCode);
        
        return id;
        }
    
    private void setImage(XmlDocument msg, XmlSection sect) {
        
        String locator = api.evaluateStringParam(ui, this, msg, sect, "url", null); 
        String resourceId = api.evaluateStringParam(ui, this, msg, sect, "resource", "");
        
        // A non-empty resource id takes priority over url: the listener moves from any previous
        // resource to the new one, and the url attribute holds the resource id.
        if (resourceId.length() > 0) {
            if (resourceItem != null) {
                resourceItem.removeListener(this);
                }
            resourceItem = ui.getResourceItem(resourceId);
            if (resourceItem != null) {
                resourceItem.addListener(this);
                }
            paramUrl.value = resourceId;
            }
        else {
            // Without a resource the url is loaded directly with no tag; cache "false" gives 0,
            // "update" gives 2, anything else gives 1.
            if (resourceItem != null) {
                resourceItem.removeListener(this);
                }
            
            int cache = 1;
            String c = api.evaluateStringParam(ui, this, msg, sect, "cache", "true");
            
            if (c.equals("false")) {
                cache = 0;
                }
            
            else if(c.equals("update")) {
                cache = 2;
                }
            ui.loadImage(this, null, locator, cache);
            paramUrl.value = locator;
            paramUrl.type=0;
            }
        }
        
    private void setLayout(XmlDocument msg, XmlSection sect) {
        // Starts from 0 and ORs in each flag asked for, so flags not given are cleared, including
        // the constructors' LAYOUT_NEWLINE_BEFORE.
        int layout = 0;
        
        if (api.evaluateBoolParam(ui, this, msg, sect, "layout_center", false)) {
            layout |= LAYOUT_CENTER;
            }
        
        if (api.evaluateBoolParam(ui, this, msg, sect, "layout_left", false)) {
            layout |= LAYOUT_LEFT;
            }
        
        if (api.evaluateBoolParam(ui, this, msg, sect, "layout_right", false)) {
            layout |= LAYOUT_RIGHT;
            }
            
        if (api.evaluateBoolParam(ui, this, msg, sect, "newline_after", false)) {
            layout |= LAYOUT_NEWLINE_AFTER;
            }
            
        if (api.evaluateBoolParam(ui, this, msg, sect, "newline_before", false)) {
            layout |= LAYOUT_NEWLINE_BEFORE;
            }
            
            
        // Calls the inherited int overload, not this private method.
        setLayout(layout);    
        }
        
    /**
     * Destroys widget
     */    
    public int deinit() {
        id = null;
        ui = null;
        
        if (resourceItem != null) {
            resourceItem.removeListener(this);
            }
            
        paramId.value = null;
        paramTitle.value = null;
        paramText.value = null;
        paramUrl.value = null;
        
        return 0;
    }
    
    /**
     * Parses and handles messages for ImageItem
     */    
    public int handleMessage(XmlDocument msg, XmlSection sect) {
        
        // Lazy compile; a tag still unknown afterwards returns -1.
        if (sect.tagCode == -1) {
            api.getParser().compile(msg, sect, false);
            }
        
        if (sect.tagCode == -1) {
            return -1;
            }
        
        switch (tagCodeMap[sect.tagCode]) {
            case i_setimage:
                setImage(msg, sect);
                return 0;
            case i_settitle:
                setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", null));
                paramTitle.value = getLabel();
                paramTitle.type = 0;
                return 0;
            case i_setlayout:
                setLayout(msg, sect);
                return 0;
                }
            return -1;    
            }
    
    public XmlParam getAttribute(String attribute) {
        return (XmlParam)attrs.get(attribute);
        }
    
    public void setResource(Object resource, Object tag, int type){
		
		// Ignored when type is 0 and an image is already set; any other type replaces it.
		if(type == 0 && getImage() != null) {
			return;
		}
		setImage((Image) resource);
	}

    public Object getResource() {
    	return null;
    }
    
    public String getGroup() {
        return null;
        }
    
    public String getId() {
        return id;
        }    
        
    public int handleEvent(String msg) {
        return -1;
    }
    
    public synchronized boolean pollChanges() {
        return false;
        }
}
