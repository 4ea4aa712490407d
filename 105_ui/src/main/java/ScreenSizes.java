/**
 * Returns fixed sizes: a menu width of 8 and a 128 by 128 screen.
 */
public class ScreenSizes {
  public int getMenuWidth() {
    return 8;
  }

  public int getScreenWidth() {
    return 128;
  }

  public int getScreenHeight() {
    return 128;
  }
}
