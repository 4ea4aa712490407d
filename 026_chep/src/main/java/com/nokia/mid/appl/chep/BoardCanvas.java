/*
 * Full-screen canvas that hands painting and keys to the midlet by its screenState: state 5 draws
 * the splash and any key opens the start menu, and state 6 passes both to the game.
 */
package com.nokia.mid.appl.chep;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class BoardCanvas extends FullCanvas{

  private ChessPuzzleMidlet midlet;

  public BoardCanvas(ChessPuzzleMidlet midlet) {
    this.midlet = midlet;

  }
  protected void keyPressed(int key) {

    if(midlet.screenState == 5) {
      midlet.showStartMenu();
    }else if(midlet.screenState == 6) {
      midlet.keyPressed(key);
    }
  }
  protected void paint(Graphics g) {

    if(midlet.screenState == 5)  {
        midlet.paintSplash(g);
    }
    else if(midlet.screenState == 6)  {
      midlet.paint(g);
    }
  }

  protected void showNotify() {
    if(midlet.screenState == 6) {
      midlet.resume();
    }
  }
  /**
   * Every hide pauses the game; the menu is restored unless screenState is 8.
   */
  protected void hideNotify() {
  	midlet.pauseGame();
    if(midlet.screenState != 8) {
      midlet.restoreMenu();
    }
  }

}
