public class ResultScreen extends MenuCanvas {
  public void setBestScore(int score) {
    // default does nothing
  }

  public String formatScore(int score) {
    return "" + score;
  }

  /**
   * showMenu is captured before super.hideNotify pauses; afterwards it would always be false.
   */
  public void hideNotify() {
    boolean showMenu = active && (!isPaused());
    super.hideNotify();
    // if midlet is hidded
    if (showMenu) {
      showMenuList();
    }
  }
}
