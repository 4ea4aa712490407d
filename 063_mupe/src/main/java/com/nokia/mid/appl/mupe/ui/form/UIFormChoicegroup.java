/*
 * Wraps an LCDUI ChoiceGroup as a server-driven form item. init reads the id and title from an XML
 * section. handleMessage applies choice, settitle, removechoice, clear and selectitem commands,
 * and pollChanges copies the on-screen selection back into XmlParam attributes. Each item's name
 * sits in choiceIds at the same index as the item, and choiceValues maps that name to a "true" or
 * "false" param. init must run first, since it creates the vectors, tables and params the other
 * methods use.
 */
package com.nokia.mid.appl.mupe.ui.form;

import com.nokia.mid.appl.mupe.ClientItemApi;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class UIFormChoicegroup extends ChoiceGroup implements UIItemInterface {
    private String id; 
    /**
     * Choice names by display index, kept the same length and order as the items so an index found
     * here can go straight to delete, isSelected or setSelectedIndex.
     */
    private Vector choiceIds; 
    private UIInterface ui; 
    private ClientItemApi api; 
    private int uniqueId;
    private XmlParam paramId, paramTitle;
    /**
     * Choice name to an XmlParam holding "true" or "false"; getAttribute returns it for names that
     * are not fixed attributes.
     */
    private Hashtable choiceValues;
    private XmlParam paramSelected; 
    private XmlParam paramValues; 
    /**
     * The one-argument constructor sets this true whatever type it is given; while false,
     * addChoice selects index 0 until selectitem records a selection.
     */
    private boolean isMultiChoice=false;
    
    /**
     * Order must match the i_ constants below, which are the local codes tagCodeMap yields.
     */
    private static String[] tags={ // initialized once
        "choice", 
        "settitle", 
        "removechoice",
        "clear",
        "selectitem"
    };
    
    private static final byte i_choice=0;
    private static final byte i_settitle=1;
    private static final byte i_delete=2;
    private static final byte i_clear=3;
    private static final byte i_select=4;
    
    
    private  int[] tagCodeMap=null;
    private static int moduleCode=-1; // registered with the parser once
    Hashtable attrs;
    
    static String isTrue="true";
    static String isFalse="false";
    
    
    public UIFormChoicegroup() {
        super("", Choice.EXCLUSIVE);
        isMultiChoice=false;
    }
    
    public UIFormChoicegroup(int choiceType) {
        super("", choiceType);
        isMultiChoice=true;
    }
    
    /**
     * Initializes Choicegroup with xml message
     */    
    public String init(UIInterface ui, XmlDocument msg,  XmlSection sect) {
        this.ui=ui;
        api=ui.getClientApi();
        
        // moduleCode is static, so only the first instance to init registers the class and its
        // tags; later ones just fetch the code map.
        if (moduleCode==-1) {
            moduleCode=api.getParser().registerModule(getClass().getName());
            api.getParser().registerTags(moduleCode, tags);
            }
        tagCodeMap=api.getParser().getTagCodeMap(moduleCode);
        
        id=msg.getValue(sect, null, "id", api.getUniqueId());
        choiceIds=new Vector();
        
        setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
        
        paramId=new XmlParam(id, 0);
        paramTitle=new XmlParam(getLabel(), 0);
        paramSelected=new XmlParam(null, 0);
        // Starts empty, so the first poll with at least one choice differs and reports a change;
        // with no choices the string stays "" and nothing is reported.
        paramValues=new XmlParam("", 0);
        attrs=new Hashtable(4);
        attrs.put("id", paramId);
        attrs.put("title", paramTitle);
        attrs.put("selected", paramSelected); 
        attrs.put("values", paramValues); 
        choiceValues=new Hashtable();
        setLayout(Item.LAYOUT_DEFAULT);
        setPreferredSize(ui.getWidth(), -1);
        
        return id;
    }

    /**
     * Destroys widget
     */    
    public synchronized int deinit() {
        
        choiceIds.removeAllElements();
        choiceIds=null;
        paramId.value=null;
        paramTitle.value=null;
        paramSelected.value=null;
        paramValues.value=null;
        // Each choice param is cleared in place, so holders of these XmlParam objects see null
        // instead of a stale state.
        Enumeration e=choiceValues.elements();
        while (e.hasMoreElements()) {
            ((XmlParam)e.nextElement()).value=null;
            }
            
        id=null;
        ui=null; 
        return 0;
    }
         
    private synchronized void removeChoice(String name){
        
        if (name==null) {
             return;
             }
        // Stops at the first match, which is the only one because addChoice removes a name before
        // re-adding it.
        for (int a=0; a < size(); a++) {
        	if (name.equals((String)choiceIds.elementAt(a))) {
            	// Deleting at the same index in the group and in choiceIds keeps them aligned;
            	// later items shift down by one in both.
            	delete(a);
                choiceIds.removeElementAt(a);
                choiceValues.remove(name);
                return;
            	}
    	    }
    }

    private synchronized int addChoice(XmlDocument msg, XmlSection e){	
        
        if (e==null) {
            return -1;
            }    
	    // A missing name becomes a generated unique id; an explicitly empty name adds nothing and
	    // returns 0, and a null section returns -1.
	    String name=api.evaluateStringParam(ui, this, msg, e, "name", api.getUniqueId());
	    
	    if (name.length() == 0) {
	    	return 0;
    	    }
    	
    	String s=api.evaluateStringParam(ui, this, msg, e, "text", "");
        String locator=api.evaluateStringParam(ui, this, msg, e, "url", null);
    	
    	Image image = null;
		
		// Images load only for a non-empty url; cache "false" gives 0, "update" gives 2, anything
		// else, including the default "true", gives 1.
		if (locator != null) {
			if (locator.length() > 0) {
				String c=api.evaluateStringParam(ui, this, msg, e, "cache", "true");
				int cache = 1;
			
	    		if(c.equals(isFalse)) {
		    		cache = 0;
			    	}
	        	    else if(c.equals("update")) {
	        		cache = 2;
        	     	}
			
				ui.loadImage(this, name, locator, cache);
	    	}
		}
        
    	// Re-adding an existing name replaces it: the old entry is deleted and the new one goes to
    	// the end, so its position can change.
    	removeChoice(name);
        
    	// append returns the new item's index, which becomes the name's slot in choiceIds.
    	int i=append(s, null);
    	choiceIds.setSize(i+1);
    	choiceIds.setElementAt(name, i);
        
    	if (isSelected(i)) {
        	choiceValues.put(name, new XmlParam(isTrue, 0));
    	}
        else  {
        	choiceValues.put(name, new XmlParam(isFalse, 0));
            }
            
        // In exclusive mode with no recorded selection, index 0 is reselected after every add.
        if ((!isMultiChoice) && (paramSelected.value==null)) {
            setSelectedIndex(0, true);
            }
            
        return 0;
    	}
    
    /**
     * Parses and handles messages for Choicegroup
     */    
    public synchronized int handleMessage(XmlDocument msg, XmlSection sect) {
        // Sections are compiled lazily; a code still -1 afterwards is unknown to the parser and
        // the message is rejected.
        if (sect.tagCode==-1) {
            api.getParser().compile(msg, sect, false);
            }
        if (sect.tagCode==-1) {
            return -1;
            } 
        switch (tagCodeMap[sect.tagCode]) {
        
            case i_choice:
                addChoice(msg, sect);
                return 0;
            case i_settitle:
                setLabel(api.evaluateStringParam(ui, this, msg, sect, "title", ""));
                paramTitle.value=getLabel();
                paramTitle.type=0;
                return 0;
            case i_delete:    
                removeChoice(api.evaluateStringParam(ui, this, msg, sect, "name", null));
            
                return 0;
            case i_clear:    
                // Count is read first because each delete(0) shrinks size.
                int count=size();
                for (int a=0; a<count; a++) {
                    delete(0);
                    }
                choiceIds.removeAllElements();
                choiceValues.clear();
                // Clearing it lets addChoice select index 0 again for the next exclusive choice.
                paramSelected.value=null;
                return 0;
            case i_select:    
                String name=api.evaluateStringParam(ui, this, msg, sect, "name", null);
                boolean onOff=api.evaluateBoolParam(ui, this, msg, sect, "state", true);
            
                if (name!=null) {
                    // An unknown name is ignored; paramSelected records the name even when state
                    // turns the choice off.
                    int a=choiceIds.indexOf(name);

                    if (a>=0) {
                        setSelectedIndex(a, onOff);
                        paramSelected.value=name;
                        paramSelected.type=0;
                        }
                    }
                
                    return 0;
            }
        return -1;        
    }
    
    public synchronized XmlParam getAttribute(String a) {
        
        XmlParam p=null;
        // Fixed attributes win, so a choice named id, title, selected or values is hidden by them.
        p=(XmlParam)attrs.get(a);
       
        if (p != null) {
                return p;
        }

        return (XmlParam)choiceValues.get(a);

    }
    
    public void setResource(Object resource, Object tag, int type){
		for(int a = 0; a < size(); a++) {
			// Matches by reference, so only the exact String stored in choiceIds finds its item,
			// which keeps its text and takes the image.
			if(tag  ==  choiceIds.elementAt(a)) {
				set(a, getString(a), (Image) resource);
				return;
			}
        }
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
        
        // ui is null after deinit, so a destroyed widget reports no change.
        if (ui==null) {
            return false;
        }

        String val = "";
        XmlParam p;
	
        // One token per item in display order, e.g. three items with only the second selected give
        // "false true false".
        for (int a=0; a<size(); a++) {
            String s=(String)choiceIds.elementAt(a);
            p=(XmlParam)choiceValues.get(s);

            if (a>0) {
                val = val + " ";
            }

            if (isSelected(a)) {
                
                p.value=isTrue;
                p.type=0;
                
                val = val + isTrue;
                
                // With several selected items, paramSelected ends as the last selected name in
                // display order.
                if ((paramSelected.value == null) ||
                    (!((String)paramSelected.value).equals(s))) {
                    
                    paramSelected.value=s;
                    paramSelected.type=0;
                    }
            } else {
                p.value=isFalse;
                p.type=0;
            
                val = val + isFalse;
            }
        }
	
        // Only a change in the combined string counts, so polling an unchanged selection returns
        // false.
        if (!( (String) paramValues.value).equals(val)) {
            paramValues.value=val;
            paramValues.type=0;
            return true;
            }
	
        return false;
    }

    public synchronized int handleEvent(String msg) {
        return -1;
    }
}
