/*
 * Collects a player name, then tries to send an invitation from a background thread. OK stores the
 * name in GameData, sets the game mode on btServer, shows a splash screen and starts the thread;
 * cancel returns to MainMenu5. The thread calls sendInvite about once a second until it succeeds,
 * the box is cancelled or the countdown runs out.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameEntryBox extends TextBox implements CommandListener, Runnable
{
	private Command okCommand;
	private Command cancelCommand;
	private boolean submitted = false;
	/**
	 * Decremented once after each one-second sleep, so sendInvite is tried about 20 times before
	 * the thread gives up.
	 */
	private int secondsLeft = 20;
	private Thread timer;
	
	public NameEntryBox()
	{
		// The default name string is also the initial text, and the maximum size of 8 limits the
		// name to eight characters.
		super(Localizer.getString(52), Localizer.getString(37), 8, TextField.ANY);
		
		okCommand = new Command(Localizer.getString(141), Command.OK, 0);
		cancelCommand = new Command(Localizer.getString(139), Command.BACK, 0);
		
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		
		timer = new Thread(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// The submitted flag and removing OK stop a second press from calling timer.start
			// again, which a Thread rejects once started.
			if (!submitted)
			{
				this.removeCommand(okCommand);
				submitted = true;
				
				// Default username.
				if (this.getString().length() == 0)
					GameData.playerName = Localizer.getString(37);
				else
					GameData.playerName = this.getString();
				
				GameData.game.btServer.setGameMode(GameData.gameMode);
				
				// Show splash screen.
				GameData.midlet.setScreen(new SplashCanvas(3));
					
				// Start timing.
				timer.start();
			}
		}
		else if (c == cancelCommand)
		{
			submitted = false;
			GameData.midlet.setScreen(new MainMenu5());
		}
	}

	public void run()
	{
		boolean invited = false;
		while (true)
		{
			// Short-circuit order matters: after cancel sendInvite is not called at all, and
			// otherwise it is called once per pass before the countdown is checked.
			if (!submitted || (invited = GameData.game.btServer.sendInvite()) || secondsLeft < 1)
				break;
			
			try
			{
				
				Thread.sleep(1000);
				secondsLeft--;
			}
			catch (Exception e)
			{
				
			}
		}
		
		// Only a timeout with no accepted invite returns to MainMenu5; a successful invite while
		// still submitted calls sendBye, and a cancelled box does nothing here.
		if (!invited && secondsLeft == 0)
			GameData.midlet.setScreen(new MainMenu5());
		else if (submitted)
			GameData.game.sendBye();
	}

}
