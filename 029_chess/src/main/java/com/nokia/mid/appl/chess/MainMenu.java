/*
 * Main menu built from localized strings; a continue entry appears first only when the
 * singleplayer record store has records. If the sstatistics store is empty, construction resets
 * the statistics. keyPressed moves the highlight, opens MainMenu2 on key -7, or acts on the
 * selected entry. Entries start a fresh game through DifficultyCanvas, resume by building a
 * ChessGame from the stored record, or open help or statistics.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.DifficultyCanvas;
import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class MainMenu extends OptionListCanvas {
   /**
    * Static and restored by the constructor; because the list has three or four entries, the same
    * index can land on a different entry.
    */
   public static int lastSelected = 0;

   public MainMenu() {
      String[] menuItems;
      if (GameData.storeHasRecords("singleplayer")) {
         menuItems = new String[]{Localizer.getString(34), Localizer.getString(75), Localizer.getString(50), Localizer.getString(120)};
      } else {
         menuItems = new String[]{Localizer.getString(75), Localizer.getString(50), Localizer.getString(120)};
      }

      if (!GameData.storeHasRecords("sstatistics")) {
         GameData.resetStatistics();
      }

      this.setItems(menuItems);
      this.setTitle(Localizer.getString(111));
      this.showLeftHint = true;
      this.showRightAltHint = true;
      this.setSelectedIndex(lastSelected);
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
            GameData.midlet.setScreen(new MainMenu2());
         }
      } else if (this.getSelectedItem().compareTo(Localizer.getString(75)) == 0) {
         GameData.loadStatistics();
         // Statistics are loaded before these counters are zeroed. The store is then deleted and
         // saved again from the in-memory values.
         GameData.draws = 0;
         GameData.longestStreak = 0;
         GameData.currentStreak = 0;
         GameData.checkmates = 0;
         GameData.resignations = 0;
         GameData.deleteStore("sstatistics");
         GameData.saveStatistics();
         GameData.loadStatistics();
         GameData.midlet.setScreen(new DifficultyCanvas(0, 0));
      } else if (this.getSelectedItem().compareTo(Localizer.getString(34)) == 0) {
         GameData.loadStatistics();
         new ChessGame(new MenuItem("", 0), new MenuItem("", 1, this.getSelectedIndex()), 0, GameData.readRecord("singleplayer", 1));
      } else if (this.getSelectedItem().compareTo(Localizer.getString(50)) == 0) {
         GameData.midlet.setScreen(new HelpForm());
      } else if (this.getSelectedItem().compareTo(Localizer.getString(120)) == 0) {
         GameData.midlet.setScreen(new StatsForm());
      }

      this.repaint();
   }
}
