/*
 * Application entry point that owns the display and switches between the main menu, the
 * instructions pages and the game screens. The menu lists Continue only while a saved game exists,
 * so item indexes shift by one with show_continue. Game screens report back through exit, which
 * starts the chosen level, moves to the next instructions page, or saves or discards progress and
 * returns to the menu. The saved game lives in one GameSave store that is written on game exit and
 * on shutdown.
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

public class GameRacket
extends MIDlet
implements CommandListener {

  private Display display;
  private List menu;
  private Form instructionsForm;
  private Command exitCmd;
  private Command moreCmd;
  private GameManager game;
  private boolean show_continue;
  private int instruction_phase;

  final protected void destroyApp(boolean unconditional)
  throws MIDletStateChangeException {
    this.exitMIDlet();
  }

  final protected void pauseApp(){
  }

  final protected void startApp()
  throws MIDletStateChangeException {
    // startApp can run again after a pause; the display check keeps the menu and the splash screen
    // from being rebuilt.
    if(this.display == null)
      this.initMIDlet();
  }

  private final void initMIDlet(){
    saved = new GameSave("rack");
    display = Display.getDisplay(this);
    menu = new List("Racket", List.IMPLICIT);
    menu.append(Local.getText(Local.QTJ_RACK_OPT_NEW), null);
    menu.append(Local.getText(Local.QTJ_RACK_OPT_INSTRUCT), null);
    setContinue();
    moreCmd = new Command("", Command.OK, 1);
    exitCmd = new Command("", Command.BACK, 1);
    menu.addCommand(exitCmd);
    menu.setCommandListener(this);
    game = new SplashRacket(this);
    display.setCurrent(game);
  }

  private final void exitMIDlet(){
    saveGameState();
    saved.destructor();
    notifyDestroyed();
  }

  private final void setContinue(){
    // Keeps the Continue entry at index 0 in step with the store: it is inserted once when a
    // record exists and removed when none does.
    if(saved.is_available()){
      if(!show_continue){
        menu.insert(0, Local.getText(Local.QTJ_RACK_OPT_CONTINUE), null);
        show_continue = true;
      }
    }
    else{
      if(show_continue){
        menu.delete(0);
        show_continue = false;
      }
    }
    menu.setSelectedIndex(0, true);
  }

  private GameSave saved;

  private void saveGameState(){
    // Instruction demos never touch the saved game; if writing fails, the store is deleted so
    // Continue is no longer offered.
    if(game instanceof RacketGame && instruction_phase == 0){
      try{
        game.save(saved.writeBegin());
        saved.writeEnd();
      }
      catch(Exception e){
        saved.delete();
      }
    }
  }

  final public void exit(boolean isGameover, int level){

    if(game instanceof LevelGame){
      game = null;
      // The level picker reports a nonzero level only after a choice; 0 means it was left with a
      // soft key, and control falls through to the menu.
      if(level != 0){
        game = new RacketGame(this, level, null);
        display.setCurrent(game);
        return;
      }
    }
    else if(game instanceof RacketGame){
      // A nonzero phase means this game was an instructions demo, so its end opens the next page
      // instead of the menu.
      if(instruction_phase != 0){
        game = null;
        Instructions(false);
        return;
      }
      if(isGameover)
        saved.delete();
      else
        saveGameState();
      game = null;
    }
    setContinue();
    display.setCurrent(menu);
  }

  final public void commandAction(Command cmd, Displayable disp){
    if(disp == menu){
      if(cmd == List.SELECT_COMMAND){
        // With Continue shown the items are Continue, New and Instructions; without it they are
        // New and Instructions.
        if(menu.getSelectedIndex() == 0 && show_continue){
          game = new RacketGame(this, 1, saved.readBegin());
          // The saved stream is closed as soon as the constructor returns, so the game must read
          // it during construction.
          saved.readEnd();
          display.setCurrent(game);
        }
        else if((menu.getSelectedIndex() == 0 && !show_continue) ||
                (menu.getSelectedIndex() == 1 && show_continue)){
          game = new LevelGame(this);
          display.setCurrent(game);
        }
        else
          Instructions(false);
      }
      else if(cmd == exitCmd)
        exitMIDlet();
    }
    else if(disp == instructionsForm){
      if(cmd == moreCmd){
        // The page number is passed to the game as a negated level.
        game = new RacketGame(this, -instruction_phase, null);
        display.setCurrent(game);
      }
      else if(cmd == exitCmd)
        Instructions(true);
    }
  }

  private final void Instructions(boolean cancel){
    int phase = ++instruction_phase;
    // instruction_phase counts pages 1 to 4; going past page 4 or pressing Back resets it to 0,
    // which also lets saving happen again.
    if(!cancel && phase <= 4){
      switch(phase){
      case 1:
        phase = Local.QHJ_RACK_PART1;
        break;
      case 2:
        phase = Local.QHJ_RACK_PART2;
        break;
      case 3:
        phase = Local.QHJ_RACK_PART3;
        break;
      default:
        phase = Local.QHJ_RACK_PART4;
        break;
      }
      instructionsForm = new Form(Local.getText(Local.QTJ_RACK_HDR));
      instructionsForm.append(Local.getText(phase));
      instructionsForm.addCommand(moreCmd);
      instructionsForm.addCommand(exitCmd);
      instructionsForm.setCommandListener(this);
      display.setCurrent(instructionsForm);
    }
    else{
      instruction_phase = 0;
      display.setCurrent(menu);
    }
  }

}
