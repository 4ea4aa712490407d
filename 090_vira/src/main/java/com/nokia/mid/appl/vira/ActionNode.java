/*
 * Named action with a default target and ordered LinkCommand rules; apply runs the rules against
 * the bound item and asks the browser to show the resulting target with the attached ImageHolder.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public class ActionNode {
	
	private String name = null;
	private String defaultValue = null;
	private AbstractItem item = null;
	private Vector rules = null;
	private ImageHolder data = null;
	
	public ActionNode(String name, String defaultValue, ImageHolder data) {
		super();
		
		this.rules = new Vector();
		this.data = data;
		this.name = name;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Rules run in insertion order: result 2 takes that rule's input value and stops, 1 or 3 clear
	 * the target but a later rule may still set it, and any other result changes nothing. A null
	 * final target shows nothing.
	 */
	public void apply(BrowserCallback stub) {
		String target = this.defaultValue;
		this.rules.trimToSize();
		
		int result = 0;
		
		for(int index = 0; index < this.rules.size(); index++) {
			LinkCommand current = (LinkCommand) this.rules.elementAt(index);
			result = current.execute(stub, this.item);
			
			if(result == 2) {
				target = current.getInputValue();
				break;
			} else if(result == 1) {
				target = null;
			} else if(result == 3) {
				target = null;
			}
		}
		
		if(target != null) {
			stub.showDocument(target, this.data);
		} 
	}
	
	public void setItem(AbstractItem item) {
		this.item = item;
	}
	
	public void addRule(LinkCommand rule) {
		this.rules.addElement(rule);
	}
	
	public String getName() {
		return this.name;
	}
	
	public Vector getRules() {
		this.rules.trimToSize();
		return this.rules;
	}
}
