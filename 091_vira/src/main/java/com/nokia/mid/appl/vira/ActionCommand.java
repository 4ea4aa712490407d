/*
 * An LCDUI Command that is also an Action; subclasses supply the behaviour in execute.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;

public abstract class ActionCommand extends Command implements Action {
	public ActionCommand (String label, int command, int priority) {
		super(label, command, priority);
	}

	public abstract void execute();
}
