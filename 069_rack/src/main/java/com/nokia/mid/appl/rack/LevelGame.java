/*
 * Level picker that shows four head images in a 2x2 grid. The arrow keys move a blinking mark and
 * fire selects it; after a short blink the screen exits with the chosen level, 1 to 4. The soft
 * keys leave with level 0.
 */
package com.nokia.mid.appl.rack;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class LevelGame
extends GameManager {

  private static final int POLL_MS = 200;

  private int marked;
  private int selected;
  private int blinking;

  private Image[] characters;

  public LevelGame(GameRacket ui){
    super(ui, POLL_MS, 0xFF33CC);
    characters = new Image[4];
    for(int i = 0; i < 4; ++i){
      try{
        characters[i] = Image.createImage("/head" + i + ".png");
      }
      catch(IOException e){
        System.out.println ("Could not load image " + i);
      }
    }
    marked = 0;
    selected = -1;
    blinking = 0;
  }

  protected void poll(){
    ++blinking;
    // level stays 0 until fire is pressed; blinking then restarts at 1, so exit comes on the
    // fourth poll, roughly 800 ms later.
    if(level > 0 && blinking > 4)
      exit(level);
  }

  //
  //           0    1
  //
  //           2    3
  //

  protected void paint(Graphics g){
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, canvas_w, canvas_h);
    for(int i = 0; i < 4; ++i){
      // Once a head is chosen, only that head is drawn; before that, the marked head is hidden on
      // odd blink counts. Column i%2 puts the image centre at a quarter or three quarters of the
      // width, and row i/2 does the same for the height.
      if(selected == i ||
          (selected == -1 && (marked != i || blinking % 2 == 0)))
        g.drawImage(characters[i], canvas_w / 4 * (1 + i % 2 * 2) - characters[i].getWidth() / 2,
                    canvas_h / 4 * (1 + i / 2 * 2) - characters[i].getHeight() / 2, 0);
    }
  }

  protected void keyEvent(boolean isPress, int keyCode){
    if(isPress){
      // getGameAction throws for key codes that have no game action, and those keys are ignored.
      try{
        if(keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2){
          exit();
          return;
        }
        if(selected == -1)
          switch(getGameAction(keyCode)){
          case UP:
          case DOWN:
            // Toggling bit 1 switches rows and bit 0 switches columns; for example, marked 1 (top
            // right) moves down to 3.
            marked ^= 2;
            blinking = 1;
            break;
          case LEFT:
          case RIGHT:
            marked ^= 1;
            blinking = 1;
            break;
          case FIRE:
            selected = marked;
            blinking = 1;
            level = marked + 1;
            break;
          }
      }
      catch(IllegalArgumentException e){
      }
    }
  }

}
