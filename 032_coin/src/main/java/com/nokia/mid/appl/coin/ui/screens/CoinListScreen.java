/*
 * Canvas for choosing the selected coin Level, starting from the persisted one and drawing it
 * through a CoinFlipper over a per-level background with two arrow sprites. A background thread
 * toggles the flipper and repaints every 3 seconds until a command sets stopped. Left and right
 * keys show a pressed arrow for 100 ms on a short-lived thread, then step the level. Select
 * persists the level, rebuilds MainScreen's coin view and shows a confirmation alert; Cancel
 * rebuilds the view and pops. The instance monitor guards state, renderer and the pressed flags,
 * and the loop waits on it.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.PersistenceManager;
import com.nokia.mid.appl.coin.misc.Level;
import com.nokia.mid.appl.coin.ui.coins.CoinFlipper;
import com.nokia.mid.appl.coin.util.Commands;
import com.nokia.mid.appl.coin.util.Formatter;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class CoinListScreen extends GameCanvas implements Runnable, CommandListener
{
	/**
	 * Once set true the animation loop ends and nothing here restarts it.
	 */
	private boolean stopped = false;
   private Level state;
   private CoinFlipper renderer;
   private MainScreen mainScreen;
   private Image arrows;
   private Sprite arrowSprite;
   private boolean leftPressed = false;
   private boolean rightPressed = false;

   public CoinListScreen(MainScreen mainScreen)
   {
      super(false);

      setTitle(Strings.get(36));
      this.mainScreen = mainScreen;
      
      addCommand( Commands.SELECT );
      addCommand( Commands.CANCEL );      
      setCommandListener(this);
      
      arrows = Formatter.getInstance().loadImage("/images/arrows.png");
      // Cut into 10x8 frames: frame 0 normal, frame 1 pressed. One sprite is drawn twice per
      // paint, once per side.
      arrowSprite = new Sprite(arrows, 10, 8); 
   
      state = PersistenceManager.getInstance().getSelectedCoin();
      renderer = new CoinFlipper(this);
      renderer.setLevel(state);

      new Thread(this).start();
   }
   
   /**
    * wait releases the monitor, so holding it across the loop still lets paint and commands run;
    * the notify calls in nextState, previousState and commandAction end the 3 s wait early.
    */
   public synchronized void run() {
		Logger.getInstance().log(getClass().getName(), "run()", "CoinListScreen thread started");

		while (!stopped) {
			renderer.toggle();
			repaint();
			
			try {
				wait(3000);
			} catch (InterruptedException e) {
				Logger.getInstance().log(getClass().getName(), "run()",
						"wait() failed (" + e + ")");
			}
		}

		Logger.getInstance().log(getClass().getName(), "run()",
				"CoinListScreen thread stopped");
	}

   public void paint(Graphics g)
   {
      paintBackground(g);
      
      // commandAction can set renderer to null, so the check and the paint happen under the same
      // lock.
      synchronized (this) {
         if (renderer != null)
        	 renderer.paint(g);
      }
      
      paintLeftArrow(g);
      paintRightArrow(g);
   }
   
   public synchronized void commandAction( Command c, Displayable d )
   {
	   // Any command ends the loop; notify wakes the waiting thread so it sees stopped at once
	   // rather than after up to 3 s.
	   stopped = true;
	   CoinListScreen.this.notify();
	   
	   if ( c == Commands.SELECT )
       {
		   PersistenceManager.getInstance().setSelectedCoin2(state);
		   // With the renderer gone, later paints and level steps skip it.
		   renderer = null;
         
         Formatter.getInstance().clearCache();
         mainScreen.createCoinView();
         
         Alert alert = new Alert(Strings.get(36), Strings.format(5,new String[] {state.getLabel()}), null, AlertType.CONFIRMATION);
         DisplayManager.getInstance().dismissAlert(alert);
      }
      else if ( c == Commands.CANCEL )
      {
         renderer = null;
         
         Formatter.getInstance().clearCache();
         mainScreen.createCoinView();
         DisplayManager.getInstance().pop2();
      }
      
      Logger.getInstance().log("", "", "commandAction");
   }
      
   protected void keyPressed(int keyCode)
   {
	   Logger.getInstance().log("", "", "keyPressed");
	   // Uses game actions, so any key the device maps to LEFT or RIGHT works.
	   int action = getGameAction(keyCode);
	   if (action == Canvas.LEFT) {
		   synchronized (this) {
			   leftPressed = true;
		   }
		   
		   repaint();
		   
		   // step stays 0, so after the 100 ms sleep this thread clears leftPressed and calls
		   // nextState; the sleep keeps the pressed frame visible.
		   new Thread() {
			   private int step = 0;

			   public void run() {
				   try {
					   Thread.sleep(100);
				   } catch (InterruptedException e) {
					   // ignore
				   }

				   if (step == 0) {
					   synchronized (CoinListScreen.this) {
						   leftPressed = false;
					   }
					   nextState();
				   } else if (step == 1) {
					   synchronized (CoinListScreen.this) {
						   rightPressed = false;
					   }
					   previousState();
				   }
			   }
		   }.start();
	   } else if (action == Canvas.RIGHT) {
		   synchronized (this) {
			   rightPressed = true;
		   }
		   
		   repaint();
		   
		   // step stays 1: after the sleep this thread clears rightPressed and calls
		   // previousState.
		   new Thread() {
			   private int step = 1;

			   public void run() {
				   try {
					   Thread.sleep(100);
				   } catch (InterruptedException e) {
					   // ignore
				   }

				   if (step == 0) {
					   synchronized (CoinListScreen.this) {
						   leftPressed = false;
					   }
					   nextState();
				   } else if (step == 1) {
					   synchronized (CoinListScreen.this) {
						   rightPressed = false;
					   }
					   previousState();
				   }
			   }
		   }.start();
	   }
   }

   /**
    * Left cycle ONE→FOUR→THREE→TWO→ONE; any other value is kept. Afterwards it wakes the animation
    * loop and clears the Formatter cache.
    */
   private synchronized void nextState()
   {        
      if (state == Level.LEVEL_ONE)
         state = Level.LEVEL_FOUR;
      else if (state == Level.LEVEL_TWO)
         state = Level.LEVEL_ONE;
      else if (state == Level.LEVEL_THREE)
         state = Level.LEVEL_TWO;
      else if (state == Level.LEVEL_FOUR)
         state = Level.LEVEL_THREE;

      if (renderer != null)
         renderer.setLevel(state);
      CoinListScreen.this.notify();
      Formatter.getInstance().clearCache();
   }
      
   /**
    * Right cycle ONE→TWO→THREE→FOUR→ONE, the reverse of nextState.
    */
   private synchronized void previousState()
   {
      if (state == Level.LEVEL_ONE)
         state = Level.LEVEL_TWO;
      else if (state == Level.LEVEL_TWO)
         state = Level.LEVEL_THREE;
      else if (state == Level.LEVEL_THREE)
         state = Level.LEVEL_FOUR;
      else if (state == Level.LEVEL_FOUR)
         state = Level.LEVEL_ONE;
      
      if (renderer != null)
         renderer.setLevel(state);
      CoinListScreen.this.notify();
      Formatter.getInstance().clearCache();
   }
      
   private void paintLeftArrow(Graphics g)
   {
      // Transform is reset to 0 here because paintRightArrow leaves the shared sprite mirrored.
      arrowSprite.setRefPixelPosition(5, getHeight() / 2);
      arrowSprite.setTransform(0);
      
      synchronized (this) {
         if (leftPressed)
            arrowSprite.setFrame(1);
         else
            arrowSprite.setFrame(0);
      }
      
      arrowSprite.paint(g);
   }
   
   private void paintRightArrow(Graphics g)
   {
      arrowSprite.setRefPixelPosition(getWidth() - 5, getHeight() / 2);
      // Mirroring turns the left-arrow frame to point right, placed 5 px in from the right edge.
      arrowSprite.setTransform(Sprite.TRANS_MIRROR);
      
      synchronized (this) {
         if (rightPressed)
            arrowSprite.setFrame(1);
         else
            arrowSprite.setFrame(0);
      }
      
      arrowSprite.paint(g);
   }
   
   private void paintBackground(Graphics g)
   {                
      // Same per-level colors as MainScreen's background; an unmatched level keeps the current
      // color.
      if (state == Level.LEVEL_ONE)
         g.setColor(0xe8d1c3);
      else if (state == Level.LEVEL_TWO)
         g.setColor(0xcbdad5);
      else if (state == Level.LEVEL_THREE)
         g.setColor(0xc4c8cb);
      else if (state == Level.LEVEL_FOUR)
         g.setColor(0xede0bd);
      
      g.fillRect(0, 0, getWidth(), getHeight());
   }
}
