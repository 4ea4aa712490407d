/*
 * Lists conversion categories and opens an ItemList for the chosen one. The entries in menuIds
 * serve both as label message ids and as category ids. When listCommand was the last command, the
 * first category is hidden. That choice is fixed when the single cached instance is built.
 */
package com.nokia.mid.appl.cnv;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu
	extends List
	implements CommandListener
{
private short[] menuIds={102,28,107,70,8,108,81};
private int firstIndex=0;

private static MainMenu instance=null; 
	
	public MainMenu()
	{
		super(Messages.getString(12),List.IMPLICIT);
		// If the first id is skipped, the list indexes are shifted by one. The selection handler
		// adds firstIndex back to map them.
		if(ConverterCanvas.isLastCommand(ConverterCanvas.listCommand))
			firstIndex=1;
		for(int i=firstIndex;i<menuIds.length;i++)
				append(Messages.getString(menuIds[i]),null);
		addCommand(ConverterCanvas.backCommand);
		instance=this;
		setCommandListener(this);
	}
	public static MainMenu getInstance()
	{
		if(instance==null) instance=new MainMenu(); 
		return instance;
	}
	public void commandAction(Command c,Displayable d)
	{
		if(c==ConverterCanvas.backCommand)
			Lifecycle.display.setCurrent(ConverterCanvas.getInstance());
		if(c==List.SELECT_COMMAND)
		{
			List nextMenu=new ItemList(menuIds[getSelectedIndex()+firstIndex]);
			// In options mode, the item list offers only selection and back.
			if(ConverterCanvas.isLastCommand(ConverterCanvas.optionsCommand))
			{
				nextMenu.removeCommand(ConverterCanvas.aboutCommand);
				nextMenu.removeCommand(ConverterCanvas.resetCommand);
				nextMenu.removeCommand(ConverterCanvas.historyCommand);				
			}				
			Lifecycle.display.setCurrent(nextMenu);
		}
	}
}
