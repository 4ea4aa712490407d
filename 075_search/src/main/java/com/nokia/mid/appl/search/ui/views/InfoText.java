/*
 * Shows one localized help text in a form whose Back command hands control back to the controller
 * through notifyFormExits.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * InfoText class for displaying info and help texts
 */
public class InfoText  extends Form implements CommandListener{
	
	private Controller controller;
	private Command backCommand;
	
	/**
	 * The form's own title is always localized text 146. Its single item shows the localized
	 * string for the text ID in the plain medium system font.
	 */
	public InfoText(Controller controller, int title, int text){
		super(UiTexts.getInstance().getLocalized(146, null));
		this.controller = controller;
		backCommand = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);
		addCommand (backCommand);		
		StringItem titleItem = new StringItem("",UiTexts.getInstance().getLocalized(text, null));
		titleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		append(titleItem);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand)){
			controller.notifyFormExits();
		}		
	}
}
