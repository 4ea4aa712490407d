import javax.microedition.lcdui.Image;

/**
 * Fixed layout and timing values handed to the race screen. Every getter is a constant, so nothing
 * adapts to the real display.
 */
public class GameHost {
  /**
   * Image.createImage throws if the resource is missing.
   */
  public Image loadImage(String name) throws Exception {
    return Image.createImage(name);
  }

  public int getTopMargin() {
    return 10;
  }

  public int getBottomMargin() {
    return 10;
  }

  public int getSpeed() {
    return 420;
  }

  public int getWidth() {
    return 128;
  }

  public int getHeight() {
    return 128;
  }

  public int getPadding() {
    return 64;
  }

  public int getRowHeight() {
    return 56;
  }

  public int getButtonHeight() {
    return 62;
  }

  public int getButtonOffset() {
    return 62;
  }

  public int getTitleHeight() {
    return 126;
  }

  public int getBorderWidth() {
    return 3;
  }

  public int getIconSize() {
    return 8;
  }

  public int getSpacing() {
    return 48;
  }

  public int getColumnWidth() {
    return 7;
  }

  public int getMaxLength() {
    return 82;
  }
  public int getMargin() {
    return 6;
  }
  public int getOffset() {
    return 45;
  }
}
