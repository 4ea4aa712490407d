/*
 * Wraps an LCDUI Gauge as a server-driven form item whose title, maximum and value come from an
 * XML section in init and can change later through settitle, setmax and setvalue messages. Max and
 * value are exposed as type 2 params wrapping Int objects, and each update writes the new number
 * into the same Int so callers holding the param see it. pollChanges tracks only the value, which
 * the user can alter when the gauge was built interactive.
 */
package com.nokia.mid.appl.mupe.ui.form;

import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Hashtable;

import javax.microedition.lcdui.Gauge;

public class UIFormGauge extends Gauge implements UIItemInterface {
    private String id; 
    private XmlParam paramId;
    private XmlParam paramTitle;
    private XmlParam paramMax;
    private XmlParam paramValue;
    private UIInterface ui; 
    private ClientItemApi api; 
    
    private static String[] tags={ // initialized once
        "settitle", 
        "setmax",
        "setvalue"
    };
    
    private static final byte i_settitle=0;
    private static final byte i_setmax=1;
    private static final byte i_setvalue=2;
    
    
    private  int[] tagCodeMap=null;
    private static int moduleCode=-1; // registered with the parser once
    Hashtable attrs;
    

    public UIFormGauge() {
        // Non-interactive, max 1 and value 0 until init sets them.
        super("", false, 1, 0);
        }

    public UIFormGauge(boolean interactive) {
        super("", interactive, 1, 0);
    }
    
    /**
     * Initializes widget with xml message
     */    
    public String init(UIInterface ui, XmlDocument msg, XmlSection sect) {
        this.ui=ui;
        api=ui.getClientApi();

        id=msg.getValue(sect, null, "id", api.getUniqueId());
        setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
        
        // Order matters: the value call is given getMaxValue, which must already hold the new
        // maximum.
        setMaxValue(api.evaluateIntParam(ui, this, msg, sect, "max", 10, 0, false));
        setValue(api.evaluateIntParam(ui, this, msg, sect, "value", 0, getMaxValue(), true));
        
        paramId=new XmlParam(id, 0);
        paramTitle=new XmlParam(getLabel(), 0);
        // Type 2 is used for these Int-wrapped numbers, type 0 for the string params.
        paramMax=new XmlParam(new Int(getMaxValue()), 2);
        paramValue=new XmlParam(new Int(getValue()), 2);
        
        attrs=new Hashtable(4);
        attrs.put("id", paramId);
        attrs.put("title", paramTitle);
        attrs.put("max", paramMax);
        attrs.put("value", paramValue);

        if (moduleCode==-1) {
            moduleCode=api.getParser().registerModule(getClass().getName());
            api.getParser().registerTags(moduleCode, tags);
            }
        
        tagCodeMap=api.getParser().getTagCodeMap(moduleCode);
        
        return id;
        }
        
    /**
     * Destroys widget
     */    
    public int deinit() {
        id=null;
        ui=null;
        paramId.value=null;
        paramTitle.value=null;
        paramMax.value=null;
        paramValue.value=null;
        return 0;
    }
    
    /**
     * Parses and handles messages for Gauge
     */    
    public synchronized int handleMessage(XmlDocument msg, XmlSection sect) {
        if (sect.tagCode==-1) {
            // Lazy compile; a tag still unknown afterwards returns -1.
            api.getParser().compile(msg, sect, false);
            }
        if (sect.tagCode==-1) {
            return -1;
            } 
        switch (tagCodeMap[sect.tagCode]) {
        
            case i_settitle:
                setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
                paramTitle.value=getLabel();
                paramTitle.type=0;
                return 0;
            
            case i_setmax:
                // A missing max keeps the current one; the Int inside paramMax is changed in
                // place, not replaced.
                setMaxValue(api.evaluateIntParam(ui, this, msg, sect, "max", getMaxValue(), 0, false));
                ((Int)paramMax.value).value=getMaxValue();
                return 0;
            
            case i_setvalue:
                // A missing value keeps the current one, and the call is given the current
                // maximum.
                setValue(api.evaluateIntParam(ui, this, msg, sect, "value", getValue(), getMaxValue(), true));
                ((Int)paramValue.value).value=getValue();
                return 0;
            }
        return -1;
        }

    public XmlParam getAttribute(String a) {
        return (XmlParam) attrs.get(a);
        }

    public void setResource(Object resource, Object tag, int type){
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
    
    public synchronized boolean pollChanges() {
        if (ui==null) {
            return false;
            }
            
        // True only when the gauge value differs from the last recorded one, which is then
        // updated; max changes are not reported here.
        if (((Int)paramValue.value).value!=getValue()) {
            ((Int)paramValue.value).value=getValue();
            return true;
            }
        return false;
        }
    
    public synchronized int handleEvent(String msg) {
        return -1;
        }
}
