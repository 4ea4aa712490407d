/*
 * Shows the saved records of one category as a list of titles and routes commands to the main
 * menu, the converter canvas or an EntryForm. The loaded records and the category id are kept in
 * static fields that other code can read. The most recently built list is returned by getInstance.
 * What a selection does depends on which command ConverterCanvas last recorded.
 */
package com.nokia.mid.appl.cnv;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ItemList
	extends List
	implements CommandListener
{
	public static Vector items=null;
	public static short categoryId=-1;
	private static ItemList instance=null;

	public ItemList(short category)
	{
		super(Messages.getString(category),List.IMPLICIT);
		// Titles are appended in the same order as the records in items, so a list index maps
		// directly to a record.
		items=RecordStorage.getInstance().loadCategory(category);		
		addCommand(ConverterCanvas.backCommand);
		addCommand(ConverterCanvas.aboutCommand);
		addCommand(ConverterCanvas.resetCommand);		
		addCommand(ConverterCanvas.historyCommand);
		// With no records there is nothing to show details or history for, so those commands are
		// removed.
		if(items.isEmpty())
		{
			removeCommand(ConverterCanvas.aboutCommand);
			removeCommand(ConverterCanvas.historyCommand);
		}
		else
		{	
			Enumeration e=items.elements();
			while(e.hasMoreElements())
				append(ConverterCanvas.sanitize(((ConvRecord)e.nextElement()).getTitle()),null);
		}	
		categoryId=category;
		instance=this;
		setCommandListener(this);
	}	
	public static ItemList getInstance()
	{
		return instance;
	}
	public void commandAction(Command c,Displayable d)
	{
		if(c==ConverterCanvas.backCommand)
			Lifecycle.display.setCurrent(MainMenu.getInstance());
		// Reset opens a form for a blank record of this category. Control still falls through to
		// the checks below.
		if(c==ConverterCanvas.resetCommand)
			Lifecycle.display.setCurrent(new EntryForm(new ConvRecord(categoryId,(short)-1,(short)-1,(short)-1,"0","0"),c));
		
		// Guards the lookup below, because an empty list has no valid selected index.
		if(size()>0)
		{
			ConvRecord selected=(ConvRecord)items.elementAt(getSelectedIndex());
			// In options mode, choosing an entry loads it into the canvas, clears its input, sets
			// mode 1, saves it as the active record and returns to the canvas.
			if(c==List.SELECT_COMMAND && ConverterCanvas.isLastCommand(ConverterCanvas.optionsCommand))
			{
				ConverterCanvas ref=ConverterCanvas.getInstance();
				ref.setEntry(selected);
				ref.clearInput(false);
				ref.mode=1;
				RecordStorage.getInstance().saveActive();
				Lifecycle.display.setCurrent(ConverterCanvas.getInstance());
			}
			if(c==ConverterCanvas.aboutCommand ||
				(c==List.SELECT_COMMAND && ConverterCanvas.isLastCommand(ConverterCanvas.listCommand)))
				Lifecycle.display.setCurrent(new EntryForm(selected,ConverterCanvas.aboutCommand));
			if(c==ConverterCanvas.historyCommand)
				Lifecycle.display.setCurrent(new EntryForm(selected,c));
		}
	}
}
