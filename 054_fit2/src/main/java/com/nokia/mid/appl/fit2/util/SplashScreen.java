/*
 * A full-screen canvas shows a splash whose behaviour depends on mode. Mode 3 paints once at
 * construction. Mode 2 shows an image and pushes the level id after 3 s or a key press. Mode 0
 * switches to the next screen after 5 s or a key press. Mode 1 is repainted by advanceStage with
 * an icon and message per stage reached. Every paint outside mode 3 shows the screen and restarts
 * a one-shot timer, whose tick or a key press calls finishSplash.
 */
package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.EventQueue;
import com.nokia.mid.appl.fit2.ScreenManager;
import com.nokia.mid.appl.fit2.StorageManager;
import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.appl.fit2.dao.ItemStore;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashScreen extends GameCanvas implements TickListener
{
	private String title, message, hint, nextHint;
	private IntervalTimer timer;
	private Displayable nextScreen;
	private ScreenManager controller;
	private byte iconIndex;
	private int iconX, iconY;
	private int mode;
	
	
	private EventQueue game;
	private int levelId;
	private boolean exiting;
	
	
	private ItemStore store;
	private int stage;
	
	
	
	
	
	
	
	//initial display
	public SplashScreen()
	{
		super(false);
		title = "";
		message = Strings.getString(236);
		iconIndex = (byte)-1;
		// Mode 3 makes paint skip the sound and the controller, which stays null here.
		mode = 3;
		setFullScreenMode(true);
		controller = null;
		paint();
		ScreenManager.getInstance((Display)null).getDisplay().setCurrent(this);
	}
	
	
	
	
	
	//level splash
	public SplashScreen(EventQueue aTarget, int aLevelId)
	{
		super(false);
		setFullScreenMode(true);
		mode = 2;
		
		game = aTarget;
		levelId = aLevelId;
		
		try
		{
			Image levelImg = Image.createImage("/splash.png");
			getGraphics().drawImage(levelImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch(IOException ioe) {}
		
		// The timer pushes levelId onto the queue itself after 3000 ms, and a key press pushes the
		// same id earlier.
		timer = new IntervalTimer(game, 3000, aLevelId, false);
		timer.resume();
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	public SplashScreen(String aTitle, String aMessage, Displayable aNext)
	{
		super(false);
		setFullScreenMode(true);
		title = aTitle;
		message = aMessage;
		hint = "";
		nextScreen = aNext;
		nextHint = "";
		iconIndex = (byte)-1;
		mode = 0;
		controller = ScreenManager.getInstance((Display)null);
	}
	
	
	
	
	
	//splash that steps through the stages reached in the store
	public SplashScreen(ItemStore aStore)
	{
		this(Strings.getString(353), null, null);
		// Mode 1 gives a 3000 ms timer when painted.
		mode = 1;
		store = aStore;
		stage = 0;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	public void setTitle(String aTitle)
	{
		title = aTitle;
	}
	
	public void setMessage(String aMessage)
	{
		message = aMessage;
	}
	
	public void setIcon(byte iconId, int x, int y)
	{
		iconIndex = iconId;
		iconX = x;
		iconY = y;
	}
	
	
	
	public void paint()
	{
		Graphics g = getGraphics();
		// Mode 3 plays no tone.
		if(mode != 3) UiUtils.playAlertSound(100);
		
		//clear screen
		g.setColor(0xffcc00);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		//draw fixed artwork
		Image logo = StorageManager.getInstance().loadImage(62);
		g.drawImage(logo, 82, 71, Graphics.TOP | Graphics.LEFT);
		
		//draw icon
		if(iconIndex != -1)
		{
			Image icon = StorageManager.getInstance().loadImage(iconIndex);
			g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}
		
		//draw title
		g.setColor(0x000000);
		g.setFont(UiUtils.proportionalBoldLargeFont);
		g.drawString(title, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		
		//draw message
		g.setFont(UiUtils.proportionalBoldSmallFont);
		String[] pieces = UiUtils.wrapText(UiUtils.proportionalBoldSmallFont, message, 122);
		int y = 0;
		for(int i = 0; i < pieces.length; i++)
		{
			y = UiUtils.proportionalBoldLargeFont.getHeight() + (UiUtils.proportionalBoldSmallFont.getHeight() * i + 5);
			g.drawString(pieces[i], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		
		//draw image below the message
		y += UiUtils.proportionalBoldSmallFont.getHeight() + 4;
		Image anyKey = StorageManager.getInstance().loadImage(64);
		g.drawImage(anyKey, 50, y, Graphics.TOP | Graphics.LEFT);
		
		//start timer to switch to next screen
		if(mode != 3)
		{
			// The old timer is stopped first so only one timer can finish the splash. Mode 0 waits
			// 5000 ms, and the others wait 3000 ms.
			controller.showScreen(this, hint);
			if(timer != null) timer.stop();
			timer = new IntervalTimer(this, (mode == 0) ? 5000 : 3000, false);
			timer.resume();
		}
	}
	
	
	public void onTick()
	{
		finishSplash();
	}
	
	
	protected void keyPressed(int keyCode)
	{
		if(mode == 2)
		{
			// exiting makes repeated key presses push the level id only once.
			if(!exiting)
			{
				timer.stop();
				game.push(levelId, true);
				exiting = true;
			}
		}
		else
		{
			finishSplash();
		}
	}
	
	
	
	
	private synchronized void finishSplash()
	{
		// Clearing timer makes later ticks or key presses do nothing, so the screen change happens
		// once.
		if(timer != null)
		{
			timer.stop();
			timer = null;
			if(nextScreen != null)
			{
				controller.beforeScreenChange();
				controller.showScreen(nextScreen, nextHint);
			}
			else
			{
				// With no next screen, the lights go off and the default screen is shown.
				UiUtils.setLights(false);
				controller.showDefaultScreen();
			}
		}
	}
	
	
	
	
	
	
	
	
	
	public void advanceStage()
	{
		float minLevel = 0;
		try
		{
			// The method returns without change when the store rejects this stage index.
			minLevel = ItemStore.getStageThreshold(stage);
		}
		catch(IllegalArgumentException iae)
		{
			return;
		}
		
		// Advances at most one stage per call, and only once progress has reached that stage's
		// threshold.
		if(minLevel <= store.getProgress())
		{
			// Both tables have nine entries indexed by stage. res holds the icon id and the icon y
			// for each stage.
			int[] messageIds = new int[]
			{
				127, 128, 129, 130, 131, 132, 133, 134, 135
			};
			int[][] res = new int[][]
			{
				{7, 89},
				{4, 71},
				{0, 71},
				{1, 75},
				{56, 71},
				{19, 70},
				{6, 79},
				{3, 73},
				{5, 71}
			};
			String message = Strings.formatString(38, new String[]{"1", Strings.getString(messageIds[stage])});
			setMessage(message);
			setIcon((byte)res[stage][0], 5, res[stage][1]);
			UiUtils.setLights(true);
			paint();
			stage++;
		}
	}
}
