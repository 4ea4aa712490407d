/*
 * Full-screen canvas that drives the blackjack game. The constructor sets up GameUtil and
 * BlackjackPainter and then enters state 3, which creates a BlackjackTable. Each paint lends its
 * Graphics to the painter and, in state 3, runs one BlackjackTable.update. Key presses are
 * forwarded to BlackjackTable.handleKey only in state 3. The midlet and state fields are static,
 * so all code reads the values set by the last canvas.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BlackjackCanvas extends FullCanvas implements CommandListener {
   public static CasinoMIDlet midlet;
   public static int state;
   private static int frameCount = 0;
   private static boolean started = false;
   private static int pendingState = 0;
   public static short tempo = 0;
   private int ticks = 0;
   private static Hashtable cache;
   
   public BlackjackCanvas(CasinoMIDlet midlet) {
      // This is a static field, so later static code uses the midlet from the most recently built
      // canvas.
      this.midlet = midlet;
      new GameUtil(getWidth(), getHeight());
      new BlackjackPainter();
      BlackjackPainter.graphics = null;
      setState(3);
   }
      
   public void paint(Graphics g) {      
      // The lights are set to full on every repaint, so the backlight stays on while the game is
      // drawn.
      DeviceControl.setLights(0, 100);
      // The painter draws through this shared reference, which holds the current frame's Graphics.
      BlackjackPainter.graphics = g;
      switch(state)
      {
         case 3: 
            try {
               BlackjackTable.update();
            } catch(Exception e) {
               System.out.println("Fatal Error: Restarting application");
               System.out.println(e.getMessage());
               e.printStackTrace();
               midlet.endGame();
               midlet.scheduleRepaint();
            }
            return;
      }            
   }
   
   public void commandAction(Command command, Displayable displayable){
   }   
   
   public void updateScore()
   {
      // The player's money is stored under setting id 253, the same id Hand.addMoney writes.
      SettingsStore.putSetting((short)253, BlackjackTable.playerArea.money);
      SettingsStore.save();
   }
   
   public void setState(int value)
   {
      // free the cache
      if( value == 8 )
      {
         BlackjackCanvas.cache = null;
      }
      // State 3 always builds a fresh BlackjackTable. State 4 only resets the blink counter and is
      // stored as 3, so setState(4) keeps the existing table.
      if( value == 3 )
      {
         new BlackjackTable(this);
      }
      else if(value == 4)
      {
         BlackjackPainter.blinkCounter = 0;
         value = 3;
      }
      state = value;
   }
   
   public void keyPressed(int keyCode)
   {
      // Keys are ignored in every state except 3.
      if( state == 3 ) 
         BlackjackTable.handleKey(keyCode);
   }
};
