/*
 * Builds a six-item canvas menu from localized strings; its key handler moves the highlight or
 * opens the screen that matches the highlighted label. The static selection outlives each
 * instance, so a new MainMenu2 reopens on the item last highlighted. Key codes -6 and -5 act on
 * the current item, and -7 ends the MIDlet.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

/**
 * A menu screen with six options, drawn on a Canvas.
 */
public class MainMenu2 extends OptionListCanvas
{
	/**Given static so the menu selection is remembered.*/	
	public static int selection = 0;
	
	public MainMenu2()
	{
		super();
		setItems(new String[] {Localizer.getString(112), Localizer.getString(10), 
				Localizer.getString(41), Localizer.getString(114), 
				Localizer.getString(91), Localizer.getString(0)});
		setTitle(Localizer.getString(46));
		showLeftHint = true;
		showRightHint = true;
		// Restores the highlight remembered from the previous instance; up and down keys keep
		// selection in step with every move.
		this.setSelectedIndex(selection);
	}

	/**Handles the keypress*/
	protected void keyPressed(int keyCode)
	{
		if (keyCode == -1)
		{
			moveUp();
			selection = this.getSelectedIndex();
		}
		else if (keyCode == -2)
		{
			moveDown();
			selection = this.getSelectedIndex();
		}
		else if (keyCode == -6 || keyCode == -5)
		{
			// The action is chosen by comparing the item text with the same localized strings used
			// to build the list, so reordering setItems needs no change here; if two of those
			// strings were equal, the earlier branch would always win.
			if (getSelectedItem().compareTo(Localizer.getString(112)) == 0)
			{
				GameData.midlet.setScreen(new MainMenu());
			}
			else if (getSelectedItem().compareTo(Localizer.getString(41)) == 0)
				GameData.midlet.setScreen(new NewGameMenu());
			else if (getSelectedItem().compareTo(Localizer.getString(10)) == 0)
			{
				GameData.midlet.setScreen(new MainMenu5());
			}
			else if (getSelectedItem().compareTo(Localizer.getString(0)) == 0)
			{
				GameData.midlet.setScreen(new MainMenu4());
			}
			else if (getSelectedItem().compareTo(Localizer.getString(91)) == 0)
			{
				GameData.midlet.setScreen(new PuzzleMenu());
			}
			else if (getSelectedItem().compareTo(Localizer.getString(114)) == 0)
			{
				GameData.midlet.setScreen(new MainMenu3());
			}
		}
		else if (keyCode == -7)
		{
			GameData.midlet.notifyDestroyed();
		}
		
		// Repaints after every key, handled or not, so a moved highlight is drawn at once.
		repaint();
	}
}
