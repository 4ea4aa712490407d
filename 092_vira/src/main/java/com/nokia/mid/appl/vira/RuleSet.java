/*
 * Holds an ordered list of UrlAction rules for one key; apply runs them in order against the
 * stored context and, if a label results, passes it with the requesting Sequence to onBlockDone.
 * Rules receive a null context until setContext is called.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class RuleSet {

	private String key = null;
	private String defaultValue = null;
	private RequestState context = null;
	private Vector rules = null;
	private Sequence target = null;
	
	public RuleSet(String key, String defaultValue, Sequence requestor){
		rules = new Vector();
		target = requestor;
		this.key = key;
		this.defaultValue = defaultValue;
	}
	
	public final void apply(PlaybackController d) {
		String label = defaultValue;
		
		rules.trimToSize();
		for(int i = 0; i < rules.size(); ++i) {
			UrlAction r = (UrlAction) rules.elementAt(i);
			int status = r.execute(d, context);
			if(status == 2) {
				label = r.getLabel();
				break;
			}
			
			// Status 2 ends the scan with that rule's label, while status 1 or 3 clears the label,
			// so with no later status-2 rule nothing is reported; e.g. statuses 0,1,0 report
			// nothing, while 1,2 reports the second rule's label.
			if(status == 1 || status == 3)
				label = null;
		}
		
		if(label != null)
			d.onBlockDone(label, target);
	}
	
	public final void setContext(RequestState context) {
		this.context = context;
	}

	public final void addRule(UrlAction rule){
		rules.addElement(rule);
	}
	
	public final String getKey() {
		return key;
	}
	
	public final Vector getRules() {
		rules.trimToSize();
		return rules;
	}
}
