/*
 * Application entry point that owns the screens: a splash first, then a menu whose first entry is
 * a continue item only while the store holds a save. From the menu it moves to a loading screen or
 * a game. Canvases report back through exit, which starts a chosen level, saves or drops the game,
 * or routes a nonzero failure count to a retry form. Quitting saves any running game and commits
 * the store before notifyDestroyed.
 */
package com.nokia.mid.appl.rack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameRacket extends MIDlet implements CommandListener, ExitListener, Layout {
   private Display display;
   private List menu;
   private Form infoForm;
   private Command exitCommand;
   private Command retryCommand;
   private RacketCanvas screen;
   private boolean hasContinue;
   private int failCount;
   private RecordStorage store;

   protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      this.quit();
   }

   protected final void pauseApp() {
   }

   /**
    * startApp can run again after a pause, so the UI is built only on the first call.
    */
   protected final void startApp() throws MIDletStateChangeException {
      if (this.display == null) {
         this.createUi();
      }
   }

   private final void createUi() {
      this.store = new RecordStorage("rack");
      this.display = Display.getDisplay(this);
      // List type 3 is IMPLICIT, so picking an entry fires SELECT_COMMAND.
      this.menu = new List("Racket", 3);
      this.menu.append(RacketCanvas.getString(7), null);
      this.menu.append(RacketCanvas.getString(6), null);
      this.refreshMenu();
      // Retry uses the OK command type and exit uses BACK, both with empty labels.
      this.retryCommand = new Command("", 4, 1);
      this.exitCommand = new Command("", 2, 1);
      this.menu.addCommand(this.exitCommand);
      this.menu.setCommandListener(this);
      this.screen = new SplashScreen(this);
      this.display.setCurrent(this.screen);
   }

   private final void quit() {
      this.saveProgress();
      this.store.commit();
      this.notifyDestroyed();
   }

   // Shows the continue entry only while a saved game exists
   private final void refreshMenu() {
      if (this.store.hasRecord()) {
         if (!this.hasContinue) {
            this.menu.insert(0, RacketCanvas.getString(5), null);
            this.hasContinue = true;
         }
      } else if (this.hasContinue) {
         this.menu.delete(0);
         this.hasContinue = false;
      }

      this.menu.setSelectedIndex(0, true);
   }

   private void saveProgress() {
      if (this.screen instanceof GameScreen) {
         try {
            // Any exception while writing deletes the whole store.
            this.screen.saveState(this.store.openOutput());
            this.store.writeOutput();
         } catch (Exception e) {
            this.store.deleteStore();
         }
      }

   }

   /**
    * A loading screen passing a nonzero level starts that level, and level 0 falls through to the
    * menu. A game ending with failCount set goes to the retry form without saving; otherwise
    * discardSave decides between deleting and saving.
    */
   public final void exit(boolean discardSave, int level) {
      if (this.screen instanceof LoadingScreen) {
         this.screen = null;
         if (level != 0) {
            this.screen = new GameScreen(this, level, null);
            this.display.setCurrent(this.screen);
            return;
         }
      }

      if (this.screen instanceof GameScreen) {
         if (this.failCount != 0) {
            this.screen = null;
            this.showFailure(false);
            return;
         }

         if (discardSave) {
            this.store.deleteStore();
         } else {
            this.saveProgress();
         }

         this.screen = null;
      }

      this.refreshMenu();
      this.display.setCurrent(this.menu);
   }

   public final void commandAction(Command command, Displayable displayable) {
      int selected;
      if (displayable == this.menu) {
         if (command == List.SELECT_COMMAND) {
            selected = this.menu.getSelectedIndex();
            // Entry meaning shifts with hasContinue: with it, 0 continues, 1 starts a new game and
            // 2 opens the info form; without it, 0 starts and 1 opens the form.
            if (selected == 0 && this.hasContinue) {
               this.screen = new GameScreen(this, 1, this.store.openInput());
               // The game is built from the stream before closeInput, so its constructor must read
               // all it needs.
               this.store.closeInput();
               this.display.setCurrent(this.screen);
            } else if (selected == 0 && !this.hasContinue || selected == 1 && this.hasContinue) {
               this.screen = new LoadingScreen(this);
               this.display.setCurrent(this.screen);
            } else {
               this.showFailure(false);
            }
         } else if (command == this.exitCommand) {
            this.quit();
         }
      } else if (displayable == this.infoForm) {
         if (command == this.retryCommand) {
            // Retry restarts with a negative level equal to the failure count.
            this.screen = new GameScreen(this, -this.failCount, null);
            this.display.setCurrent(this.screen);
         } else if (command == this.exitCommand) {
            this.showFailure(true);
         }
      }

   }

   /**
    * Counts one more failure and shows message failCount - 1 for counts 1 to 4; giving up or a
    * fifth count clears the count and returns to the menu. Example: the first failure shows
    * message 0, and the fifth goes straight to the menu.
    */
   private final void showFailure(boolean giveUp) {
      ++this.failCount;
      if (giveUp || this.failCount > 4) {
         this.failCount = 0;
         this.display.setCurrent(this.menu);
      } else {
         int messageIndex;
         switch(this.failCount) {
            case 1:
               messageIndex = 0;
               break;
            case 2:
               messageIndex = 1;
               break;
            case 3:
               messageIndex = 2;
               break;
            default:
               messageIndex = 3;
         }

         this.infoForm = new Form(RacketCanvas.getString(4));
         this.infoForm.append(RacketCanvas.getString(messageIndex));
         this.infoForm.addCommand(this.retryCommand);
         this.infoForm.addCommand(this.exitCommand);
         this.infoForm.setCommandListener(this);
         this.display.setCurrent(this.infoForm);
      }

   }
}
