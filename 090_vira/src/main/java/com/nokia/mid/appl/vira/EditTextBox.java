/*
 * Shows an editable text box and reports back through BrowserCallback.loadPage: OK passes the
 * edited contents, Cancel the text the box was opened with. Each command carries its own action,
 * which commandAction runs.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/*
 * Text box whose commands pass text on to the listener
 */
public class EditTextBox extends TextBox implements CommandListener {
	
	private String text;
	private BrowserCallback listener;
	
	public EditTextBox(String text, String title, BrowserCallback listener, int max) {
		// Constraint 0 is TextField.ANY, allowing any input; max caps the length.
		super(title, text, max, 0);
		this.text = text;
		this.listener = listener;
		setCommandListener(this);
		
		final EditTextBox window = this;
		
		this.addCommand(new AbstractCommand(Config.getLabel(70), Command.OK, 0) {
        
            public void execute() {
            	((EditTextBox) window).listener.loadPage(((EditTextBox) window).getString());
            }
        });
		
		this.addCommand(new AbstractCommand(Config.getLabel(66), Command.CANCEL, 0) {
        
            public void execute() {
            	((EditTextBox) window).listener.loadPage(((EditTextBox) window).getText());
            }
        });		
	}

	public void commandAction(Command command, Displayable displayable) {
		if(command instanceof AbstractCommand) {
			((AbstractCommand) command).execute();				
		}
	}
	
	public String getText() {
		return this.text;
	}
}
