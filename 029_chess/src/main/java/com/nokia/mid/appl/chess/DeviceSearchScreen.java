/*
 * Lists nearby devices found by a search that runs through NetworkThread(2). The constructor shows
 * one empty placeholder row and starts a thread that checks the search once a second and restarts
 * it while the result is empty. Once names arrive, a key press can store the chosen index in
 * GameData.gameMode and open NameEntryBox. Either way of leaving the screen clears running, so the
 * polling loop ends.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class DeviceSearchScreen extends OptionListCanvas implements Runnable {
   private Thread t;
   private boolean running = true;
   String[] devices = null;
   public static int lastSelected = 0;
   /**
    * Length of the last device list that was accepted; the highlight is reset to row 0 when the
    * list size changes.
    */
   private int selectedIndex2 = 0;

   public DeviceSearchScreen() {
      // The single empty entry gives the list one row while searching, and the select key treats
      // it as meaning no devices.
      if (this.devices == null) {
         this.devices = new String[]{""};
      }

      this.t = new Thread(this);
      this.t.start();
      this.setItems(this.devices);
      this.setTitle(Localizer.getString(55));
      this.showRightAltHint = true;
      this.setSelectedIndex(0);
      this.repaint();
   }

   public void run() {
      GameData.game = new NetworkThread(2);

      // Poll once a second until a non-empty device list is available.
      while(this.running) {
         if (GameData.game.btServer.isSearchDone()) {
            this.devices = GameData.game.btServer.getDeviceNames();
            // A null list, an empty list, or a list whose first name is empty all count as no
            // result, and the search is restarted by replacing GameData.game.
            if (this.devices == null) {
               this.showLeftHint = false;
               this.selectedIndex2 = 0;
               GameData.game = new NetworkThread(2);
            } else if (this.devices.length == 0 || "".equals(this.devices[0])) {
               this.showLeftHint = false;
               this.selectedIndex2 = 0;
               GameData.game = new NetworkThread(2);
            } else {
               this.showLeftHint = true;
               this.running = false;
               if (this.selectedIndex2 != this.devices.length) {
                  this.setSelectedIndex(0);
               }

               this.selectedIndex2 = this.devices.length;
               if (this.selectedIndex2 < 0) {
                  this.selectedIndex2 = 0;
               }
            }
         }

         try {
            this.t.sleep(1000L);
         } catch (Exception e) {
         }
      }

      // Reached after a successful search or after a key press clears running, so the list may
      // still hold only the placeholder.
      this.setItems(this.devices);
      this.repaint();
   }

   protected void keyPressed(int keyCode) {
      if (keyCode == -1) {
         this.moveUp();
         lastSelected = this.getSelectedIndex();
      } else if (keyCode == -2) {
         this.moveDown();
         lastSelected = this.getSelectedIndex();
      } else if (keyCode != -6 && keyCode != -5) {
         if (keyCode == -7) {
            this.running = false;
            GameData.midlet.setScreen(new MainMenu5());
         }
      } else if (this.devices != null && this.devices.length != 0 && !"".equals(this.devices[0])) {
         this.running = false;
         GameData.gameMode = this.getSelectedIndex();
         // A negative selected index is clamped to 0 before it is stored as the game mode.
         if (GameData.gameMode < 0) {
            GameData.gameMode = 0;
         }

         GameData.midlet.setScreen(new NameEntryBox());
      }

      this.repaint();
   }
}
