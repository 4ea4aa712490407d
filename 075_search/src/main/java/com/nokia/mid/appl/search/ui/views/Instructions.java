/*
 * Presents an implicit list of help topics built from a fixed table of title and text ID pairs.
 * Entries are appended in table order, so a list index is also a table index. Selecting an entry,
 * or calling setView with a title ID, pushes a new InfoText for that pair through the controller.
 * Back notifies the controller that the form exits.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 
 * List of instructions for displaying the InfoText
 *
 */

public class Instructions extends List implements CommandListener {
	private static final class ViewInfo {
		final int titleId;
		final int textId;
		ViewInfo(int titleId, int textId) {
			this.titleId = titleId;
			this.textId = textId;
		}
	}
	private static ViewInfo[] views = {
		new ViewInfo(124, 125),
		new ViewInfo(130, 131),
		new ViewInfo(126, 127),
		new ViewInfo(128, 129),
	};
	public static final int INST_VIEW_MAIN = -1;	
	private Command backCommand = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);	
	private Controller controller;	
	
	public Instructions(Controller controller)
	{
		super(UiTexts.getInstance().getLocalized(147, null), List.IMPLICIT);
		addCommand (backCommand);			
		setCommandListener(this);		
		
		this.controller = controller;
		appendViews();
	}
	/**
	 * INST_VIEW_MAIN keeps the topic list itself. Any other value is matched against the title
	 * IDs, e.g. 126 finds index 2 and opens text 127; an unknown ID does nothing.
	 */
	public void setView(int view) {
		if (view == INST_VIEW_MAIN)
			;
		else {
			view = indexOfView(view);
			if (view != -1)
				showView(views[view], controller);
		}
	}
	private static int indexOfView(int view) {
		for (int idx = views.length - 1; idx >= 0; --idx)
			if (views[idx].titleId == view)
				return idx;
		return -1;
	}
	

	private void appendViews() {
		for (int i = 0; i < views.length; ++i)
			append(UiTexts.getInstance().getLocalized(views[i].titleId, null), null);
	}
	public void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand)){			
			controller.notifyFormExits();
		}else if (c.equals(SELECT_COMMAND)){
			// getSelectedIndex returns -1 when nothing is selected, and then no view opens.
			int index = getSelectedIndex();
			if (index >= 0) {
				showView(views[index], controller);
			}
		}		
	}
	private static void showView(ViewInfo view, Controller controller) {
			controller.addDisplayable(new InfoText(controller, view.titleId, view.textId),true);
	}
}
