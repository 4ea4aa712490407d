/*
 * Sets up the application on start: it stores itself and a new NetworkThread in GameData statics,
 * loads images, turns the lights on and reads the volume from the Volume property. The splash
 * screen is shown only when no push connection is registered. Screen changes go through setScreen,
 * and destroyApp uses isGameShowing to decide whether to call into the game board.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChessMIDlet extends MIDlet {
   private Display display;

   public void startApp() {
      this.display = Display.getDisplay(this);
      GameData.midlet = this;
      GameData.loadImages();
      DeviceControl.setLights(0, 100);
      // Integer.parseInt throws if the Volume property is missing or is not a number.
      SoundPlayer.volume = Integer.parseInt(this.getAppProperty("Volume"));
      GameData.engine = new NetworkThread(0);
      String[] connections = PushRegistry.listConnections(true);
      if (connections == null || connections.length == 0) {
         this.setScreen(new SplashCanvas(0));
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      if (this.isGameShowing()) {
         GameData.gameBoard.startGame();
      }

   }

   public void setScreen(Displayable displayable) {
      // The display changes only while MessageForm.active is set or when the new screen is itself
      // a MessageForm; any other request is dropped.
      if (MessageForm.active || displayable instanceof MessageForm) {
         this.display.setCurrent(displayable);
      }

   }

   public boolean isGameShowing() {
      if (this.display.getCurrent() instanceof GameCanvas) {
         return true;
      } else {
         return false;
      }
   }
}
