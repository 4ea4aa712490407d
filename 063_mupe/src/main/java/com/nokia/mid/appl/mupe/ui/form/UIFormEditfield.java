/*
 * Wraps an LCDUI TextField as a server-driven form item. init reads the id, max length, title and
 * text from an XML section. handleMessage applies settext, settitle, setconstraints and setmax,
 * and pollChanges copies user edits into the text attribute. The id, title and text params are
 * created once in init and updated in place, so getAttribute callers keep seeing current values.
 * init must run before handleMessage or pollChanges, since it sets api, the params and tagCodeMap.
 */
package com.nokia.mid.appl.mupe.ui.form;

import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

public class UIFormEditfield extends TextField implements UIItemInterface {
    private String id; 
    private XmlParam paramId;
    private XmlParam paramText;
    private XmlParam paramTitle;
    private UIInterface ui; 
    private ClientItemApi api; 
    
    private static String[] tags={ // initialized once
        "settext", 
        "settitle",
        "setconstraints",
        "setmax"
    };
    
    private static final byte i_settext=0;
    private static final byte i_settitle=1;
    private static final byte i_setconstraints=2;
    private static final byte i_setmax=3;
    
    private  int[] tagCodeMap=null;
    private static int moduleCode=-1; // registered with the parser once
    private Hashtable attrs;
    

    public UIFormEditfield() {
        // Starts with an empty label and text, 32 characters max and no input restriction; init
        // overrides max, title and text.
        super("", "", 32, TextField.ANY);
        }
    
    /**
     * Initializes widget with xml message
     */    
    public String init(UIInterface ui, XmlDocument msg, XmlSection sect) {
        this.ui=ui;
        api=ui.getClientApi();
        // Unlike the title and text, the id comes from the parms subsection; without one a unique
        // id is generated.
        id=msg.getValue(sect, "parms", "id", api.getUniqueId());
        setMaxSize(msg.getInt(sect, null, "max", 32));
        setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
        setString(api.evaluateStringParam(ui, this, msg, sect, "text", ""));
        paramId=new XmlParam(id, 0);
        paramTitle=new XmlParam(getLabel(), 0);
        paramText=new XmlParam(getString(), 0);
        attrs=new Hashtable(3);
        attrs.put("id", paramId);
        attrs.put("title", paramTitle);
        attrs.put("text", paramText);

        if (moduleCode==-1) {
            moduleCode=api.getParser().registerModule(getClass().getName());
            api.getParser().registerTags(moduleCode, tags);
            }
        
        tagCodeMap=api.getParser().getTagCodeMap(moduleCode);
        
        return id;
        }
    
    private void setConstraints(XmlDocument msg, XmlSection sect) {
        // Starts from ANY; each requested input mode replaces the previous one, so the last
        // requested mode wins. The low bits are a mode, not flags. PASSWORD is a modifier and
        // is ORed on top of the chosen mode.
        int constraints=TextField.ANY;
        
        if (api.evaluateBoolParam(ui, this, msg, sect, "input_any", false)) {
            constraints=TextField.ANY;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_numeric", false)) {
            constraints=TextField.NUMERIC;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_phonenumber", false)) {
            constraints=TextField.PHONENUMBER;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_url", false)) {
            constraints=TextField.URL;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_decimal", false)) {
            constraints=TextField.DECIMAL;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_email", false)) {
            constraints=TextField.EMAILADDR;
            }

        if (api.evaluateBoolParam(ui, this, msg, sect, "input_password", false)) {
            constraints|=TextField.PASSWORD;
            }
            
        setConstraints(constraints);    
        }
        
    /**
     * Destroys widget
     */    
    public int deinit() {
        id=null;
        ui=null;
        
        paramId.value=null;
        paramTitle.value=null;
        paramText.value=null;
        
        return 0;
    }
    
    /**
     * Parses and handles messages for Editfield
     */    
    public synchronized int handleMessage(XmlDocument msg, XmlSection sect) {
        // Lazy compile; a tag still unknown afterwards returns -1, as does any code the switch
        // does not map.
        if (sect.tagCode==-1) {
            api.getParser().compile(msg, sect, false);
            }
        if (sect.tagCode==-1) {
            return -1;
            } 
        
        String s;
        int max;
        
        switch (tagCodeMap[sect.tagCode]) {
            case i_settext:
                // A missing text keeps the current string; paramText is read back from the field
                // so it matches what the field holds.
                setString(api.evaluateStringParam(ui, this, msg, sect, "text",  getString()));
                paramText.value=getString();
                paramText.type=0;
                return 0;
            
            case i_settitle:
                // A missing title keeps the current label.
                setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", getLabel()));
                paramTitle.value=getLabel();
                paramTitle.type=0;
                return 0;
            
            case i_setconstraints:
                setConstraints(msg, sect);
                return 0;
            
            case i_setmax:
                // The text is saved and the field emptied so setMaxSize never meets contents
                // longer than the new limit; the saved text is then restored, cut to max, e.g.
                // "abcdef" with max 4 becomes "abcd". A missing max gives 32.
                s=getString();
                setString("");
                max=msg.getInt(sect, null, "max", 32);

                setMaxSize(max);
                if (s.length() > max) {
                    setString(s.substring(0, max));
                    }
                else {
                    setString(s);
                    }
                return 0;
            }
        return -1;
    }
    
    public XmlParam getAttribute(String a) {
        return (XmlParam)attrs.get(a);
        }
    public void setResource(Object resource, Object tag, int type){
    }

    public Object getResource() {
    	return null;
    }
   
    
    public String getId() {
        return id;
        }
        
    public String getGroup() {
        return null;
        }
    
    public synchronized boolean pollChanges() {
        // ui is null after deinit, so no change is reported.
        if (ui==null) {
            return false;
            }
            
        String s=getString();
        // The new string is stored, so each edit is reported once and the next poll with the same
        // text returns false.
        if (!paramText.value.equals(s)) {
            paramText.value=s;
            paramText.type=0;
            return true;
            }
        return false;    
        }
    
    public synchronized int handleEvent(String msg) {
        return -1;
        }
}
