package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

/**
 * 
 * The SavedSmsList class.
 * Displays a list of the entries saved in the SMS record store.
 */
public class SavedSmsList extends OptionListCanvas
{
	public SavedSmsList()
	{
		super();
		// Access the record store.
		String[] list=new String[0];
		
		GameData.storeType = "sms";
		
		list = GameData.loadEntries("sms");
		
		setItems(list);
		this.setTitle(Localizer.getString(30));
		
		// The select key checks this hint, so an empty list never indexes recordKeys or
		// phoneNumbers.
		if (list.length != 0)
			showLeftHint = true;
		
		showRightAltHint = true;
	}
	
	/**Handles the keypress*/
	protected void keyPressed(int k)
	{
		if (k == -1)
		{
			moveUp();
		}
		else if (k == -2)
		{
			moveDown();
		}
		else if (k == -6 || k == -5)
		{
			// Left key.
			if (showLeftHint)
			{	
				// Set up internal data to be an available record.
				GameData.selectedIndex = this.getSelectedIndex() + 1;
				GameData.loadEntries("sms");
				GameData.smsKey = GameData.recordKeys[this.getSelectedIndex()];
				GameData.smsNumber = GameData.phoneNumbers[this.getSelectedIndex()];
				
				// Perform the command.
				GameData.midlet.setScreen(new InputBox());
			}
		}
		else if (k == -7)
		{
			GameData.midlet.setScreen(new MainMenu3());
		}
		
		this.repaint();
	}
}
