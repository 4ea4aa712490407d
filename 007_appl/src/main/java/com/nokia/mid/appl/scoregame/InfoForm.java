/*
 * Builds a screen that shows either the five high-score entries or the key instructions. The
 * constructor picks the content by comparing the title with localized strings 8 and 10. Dates and
 * scores come from the owner's shared arrays, and key names come from the owner's game canvas. The
 * back command returns to the main menu that opened the form.
 */
package com.nokia.mid.appl.scoregame;

import com.nokia.mid.appl.np.np;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

//localized info screen: high scores or instructions
public class InfoForm extends Form implements CommandListener {
	private np owner;
	private MainMenu parent = null;
	private Command backCommand = new Command(LocaleStrings.getString(2),Command.BACK,2);
	private Command okCommand   = new Command("",Command.OK,2);
	// Program Starts Here: Constructor
	public InfoForm(String s, np owner_, MainMenu parent_) {
		super( s );
		owner = owner_;
		parent = parent_;
		// A title that matches neither string gets no text and no back command; only the listener
		// is set.
		if(s.compareTo(LocaleStrings.getString(8)) == 0) {
			// Reads slots 0 to 4 of owner.entries and owner.scores in step, so both arrays must
			// hold at least five slots.
			for (int entry = 0; entry < 5; entry++){
				// Empty slots are filled with placeholder text and written back into the owner's
				// arrays, so later readers see the placeholders too.
				if (owner.entries[entry][0] == null){ // if empty entry
					owner.entries[entry][0] = "----";
					owner.entries[entry][1] = "--";
					owner.entries[entry][2] = "--";
				}
				append(owner.formatDate(owner.entries[entry][0], owner.entries[entry][1], owner.entries[entry][2])+":\n");
				append(owner.scores[entry]+"\n");
			}
			addCommand(backCommand);
		}
		else if(s.compareTo(LocaleStrings.getString(10)) == 0) {
			// The array order fills the placeholders %0U to %4U of string 1: left, right, fire,
			// down, up.
			String keys[] = new String[5];
			keys[0] = owner.gameCanvas.getKeyName(owner.gameCanvas.getKeyCode(Canvas.LEFT));
			keys[1] = owner.gameCanvas.getKeyName(owner.gameCanvas.getKeyCode(Canvas.RIGHT));
			keys[2] = owner.gameCanvas.getKeyName(owner.gameCanvas.getKeyCode(Canvas.FIRE));
			keys[3] = owner.gameCanvas.getKeyName(owner.gameCanvas.getKeyCode(Canvas.DOWN));
			keys[4] = owner.gameCanvas.getKeyName(owner.gameCanvas.getKeyCode(Canvas.UP));
			append(LocaleStrings.getFormattedString(1,keys));
			addCommand(backCommand);
		}
		setCommandListener(this);
	}// END InfoForm( String , np , MainMenu )
	// *****************************************************************
	// ***** Handle COMMANDS
	// *****************************************************************
	public void commandAction(Command c, Displayable d){
		// Either command hands the display back to the menu passed in as parent.
		if (c==backCommand) {
			owner.setScreen(parent); // Go back to the main menu list
		}
		else if(c == okCommand) {
			owner.setScreen(parent); // Okay; Back to the main menu list
		}
	}// END commandAction

}
