/*
 * Fixed layout, timing and image settings for the game, returned as constants from instance
 * getters. The pixel values place tiles, shots, digits and scores within a 128 by 160 area.
 * getNumbers and getShots each load a sprite sheet and split it into separate images with
 * extractImages.
 */
package com.nokia.mid.appl.staq;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StaqqerGameConfig {

  public int getHeight() {
    return 160;
  }
  public int getWidth() {
    return 128;
  }
  public int getTopLeftX() {
    return 2;
  }
  public int getTopLeftY() {
    return 16;
  }
  public int getHorizontalTileCount() {
    return 25;
  }
  public int getVerticalTileCount() {
    return 14;
  }
  public int getTileWidth() {
    return 5;
  }
  public int getTileHeight() {
    return 8;
  }
  public int getNumberWidth() {
    return 12;
  }
  public int getNumberHeight() {
    return 14;
  }
  public int getShotWidth() {
    return 13;
  }
  public int getShotHeight() {
    return 19;
  }
  public int getShotsX() {
    return 8;
  }
  public int getShotsY() {
    return 135;
  }
  public int getShotsXShift() {
    return 14;
  }
  public int getScoreX() {
    return 126;
  }
  public int getScoreY() {
    return 137;
  }
  public int getPointsX() {
    return 46;
  }
  public int getPointsY() {
    return 137;
  }
  public int getNegPointsX() {
    return 126;
  }
  public int getNegPointsY() {
    return 137;
  }
  public int getEndScoreX() {
    return 126;
  }
  public int getEndScoreY() {
    return 137;
  }
  public int getAnimationTime() {
    return 1000;
  }
  public int getAnimationTime2() {
    return 100;
  }
  public int getShotSpeed() {
    return 120;
  }
  public int getShowPointsTime() {
    return 1000;
  }
  public int getTravolta() {
    return 1000;
  }
  public int getDefaultUpdateTime() {
    return 5000;
  }
  public int getRemovals() {
    return 5;
  }
  public int getQuickenTime() {
    return 300;
  }
  public int getGameOverTime() {
    return 1500;
  }
  /**
   * The digit sheet is split into 12 images of 12 by 14, and the shot sheet below into 4 images of
   * 13 by 19.
   */
  public Image[] getNumbers() throws Exception {
    return extractImages(Image.createImage("/numbers.png"), 0, 12,
      getNumberWidth(), getNumberHeight());
  }
  public Image[] getShots() throws Exception {
    return extractImages(Image.createImage("/shots.png"), 0, 4,
      getShotWidth(), getShotHeight());
  }
  /**
   * Cuts the top row of a horizontal strip into count tiles. Each tile is a new mutable image of
   * tilew by tileh, and the source is drawn into it shifted left by i*tilew, so only that tile's
   * columns fall inside. For digits, tile 3 is drawn at x -36 and shows source columns 36 to 47.
   */
  private Image[] extractImages(Image source, int startRGB, int count,
    int tilew, int tileh) {
    int x = 0, y = 0;
    Image[] images = new Image[count];
    for (int i = 0; i < count; i++) {
      images[i] = Image.createImage(tilew, tileh);
      images[i].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
      x -= tilew;
    }
    return images;
  }
  /**
   * Indexes 0 to 3 each get their own duration, from 6400 for 1 up to 9600 for 3; any other index
   * falls back to 1000.
   */
  public int getEndAnimTime(int i) {
    int time = 1000;
    switch (i) {
      case 0:
        time = 9200;
        break;
      case 1:
        time = 6400;
        break;
      case 2:
        time = 7400;
        break;
      case 3:
        time = 9600;
        break;
      default:
        break;
    }
    return time;
  }
}
