/*
 * Supplies fixed layout and timing values for a 128 by 128 screen, plus image loading from a
 * resource path. Nothing here holds state, so every call returns the same value.
 */
import javax.microedition.lcdui.Image;

public class GameHost {
  /**
   * Throws whatever Image.createImage throws, for example when no resource exists under name.
   */
  public Image loadImage(String name) throws Exception {
    return Image.createImage(name);
  }

  public int getTimerX() {
    return 10;
  }

  public int getTimerY() {
    return 10;
  }

  public int getLapLength() {
    return 420;
  }

  public int getScreenWidth() {
    return 128;
  }

  public int getScreenHeight() {
    return 128;
  }

  public int getCenterX() {
    return 64;
  }

  public int getCenterY() {
    return 56;
  }

  public int getPedalX() {
    return 62;
  }

  public int getPedalY() {
    return 62;
  }

  public int getCarY() {
    return 126;
  }

  public int getScoreY() {
    return 3;
  }

  public int getSegmentsPerBlock() {
    return 8;
  }

  public int getMessageY() {
    return 48;
  }

  public int getFlagOffset() {
    return 7;
  }

  public int getScoreX() {
    return 82;
  }
  public int getMarkerRange() {
    return 6;
  }
  public int getHorizonLine() {
    return 45;
  }
}
