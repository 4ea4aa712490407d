/*
 * Runs the application: the constructor loads locale strings and help text, builds the menu and
 * race canvases and preloads sounds, and startApp launches a background thread that runs the loop
 * in run. That loop calls updateLoop on the screen named by currentState. When that screen reports
 * finished, dispatchState switches to the other screen through showRace or showMenu. Exit requests
 * from the menu or from destroyApp set exitRequested, which the loop reads to stop the current
 * screen, destroy both canvases and call notifyDestroyed.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
  private Display display;
  // the game's screen
  private RaceCanvas raceScreen;
  // the menu screen
  private HighScoreScreen menuScreen;
  private boolean firstRun = true;

  // 0 of menu, 1 if game is running, -1 for uninited
  private int currentState = -1;

  // has app been stopped
  private boolean stopped = false;

  //  exit requested
  private volatile boolean exitRequested;

  //  should a race be started
  private boolean startRaceRequested;

  // background thread
  private Thread gameThread;

  //  Hall of fame instance
  private HighScoreTable hallOfFame;

  // strings
  private static String strings[];

  public String getString(int index) {
    return strings[index];
  }

  /**
   * Entries from index 18 on are exposed separately; with a file holding 25 strings,
   * getStringCount returns 7 and getStringAt(0) reads strings[18].
   */
  public static String getStringAt(int index) {
    return strings[18 + index];
  }

  public static int getStringCount() {
    return strings.length - 18;
  }

  public GameMIDlet() {
    try {
      DataInputStream inputStream;
      String path;
      // get the language
      String language = null;
      try {
        // If the property is null, length() throws and the catch leaves language null, so "/en" is
        // used; "de-DE" is cut to "de", giving path "/de".
        language = System.getProperty("microedition.locale");
        if (language.length() > 2) language = language.substring(0, 2);
      }
      catch (Exception e) {
      }

      // try to load language file, default to english
      if (language != null)
        path = "/" + language.toLowerCase();
      else
        path = "/en";
      InputStream str = getClass().getResourceAsStream(path);
      if (str == null)
        str = getClass().getResourceAsStream("/en");

      // read in the strings
      inputStream = new DataInputStream(str);
      // The resource starts with one byte giving the string count, followed by that many UTF
      // strings.
      strings = new String[inputStream.readByte()];
      for (int i = 0; i < strings.length; ++i)
        strings[i] = inputStream.readUTF();
      str.close();

      // get the help text
      str = getClass().getResourceAsStream(path + ".hlp");
      if (str == null)
        str = getClass().getResourceAsStream("/en.hlp");
      String helpText = new DataInputStream(str).readUTF();
      str.close();
      str = null;

      // hall of fame
      try {
        // A failure leaves hallOfFame null; showMenu, showRace and the menu screen check for null
        // and then skip scoring.
        hallOfFame = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
      } catch (Throwable t) {
        hallOfFame = null;
      }

      // create canvases
      display = Display.getDisplay(this);
      ScreenSizes sizes = new ScreenSizes();
      menuScreen = new HighScoreScreen();
      menuScreen.setText(helpText);
      menuScreen.setScores(hallOfFame);
      menuScreen.setOwner(this);
      // The menu canvas starts first; MenuCanvas.onStart builds the shared commands and reads
      // settings only on its first call, so the race canvas reuses them.
      menuScreen.onStart(sizes);
      menuScreen.setCommandListener(menuScreen);

      // init game
      GameHost host = new GameHost();
      raceScreen = new RaceCanvas();
      raceScreen.setOwner(this);
      raceScreen.onStart(host);
      // Choices made in the race screen's command list are handled by the menu screen.
      raceScreen.setCommandListener(menuScreen);

      // preload sound
      SoundPlayer.loadAll(this);

      // scores are formatted by the race screen
      menuScreen.setFormatter(raceScreen);

      // Shows the back command in menus only while a race is active.
      MenuCanvas.setSound(raceScreen.isRaceActive());
    }
    catch (Exception e) {
      e.printStackTrace();
      notifyDestroyed();
    }
  }

  /**
   * The first call shows the menu. Later calls resume whichever screen currentState names. A new
   * loop thread starts only when none is running.
   */
  public void startApp() {
    try {
      // firstRun is cleared only in showRace, so until a race starts each call takes this path.
      if (firstRun) {
        menuScreen.start();
        GameState.initialize();
        display.setCurrent(menuScreen);
        currentState = 0;
      }
      else {
        if (currentState == 0) {
          menuScreen.resume();
        }
        else {
          raceScreen.resume();
        }
      }
      if (gameThread == null || !gameThread.isAlive()) {
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      notifyDestroyed();
    }
  }

  public void pauseApp() {
    if (currentState == 0)
      menuScreen.pause();
    else
      raceScreen.pause();
  }

  public void destroyApp(boolean unconditional) {
    // Waits for the loop thread to see the flag, stop the screens and leave run.
    exitRequested = true;
    try {
      if (gameThread != null)
        gameThread.join();
    }
    catch (Exception ignore) {
    }
  }

  public void setStartRace(boolean start) {
    startRaceRequested = start;
    // Forcing state 0 means the loop next checks the menu screen, which is finished after a start
    // or back choice, so showRace runs even when the choice came from the race screen's list.
    currentState = 0;
  }

  private void showMenu() {
    if (currentState == 0) return;
    currentState = 0;
    boolean showInput = false;
    // should input be shown
    if ((raceScreen.isFinished()) && (!raceScreen.isRaceActive())) {
      // stop the game if we have left the game in finished state
      raceScreen.stop();
      MenuCanvas.setSound(false);
      // is best score
      if (hallOfFame != null) {
        // Only a true result for the race score opens the name input form, after the menu is
        // shown.
        boolean bestClass = hallOfFame.qualifies(0, raceScreen.getScore());
        if (bestClass) {
          showInput = true;
        }
      }
    }
    else if (!raceScreen.isPaused()) {
      // A race left mid-way is paused so showRace can resume it later.
      raceScreen.pause();
      MenuCanvas.setSound(raceScreen.isRaceActive());
    }
    else {
      MenuCanvas.setSound(raceScreen.isRaceActive());
    }
    menuScreen.start();
    display.setCurrent(menuScreen);
    if (showInput) {
      menuScreen.showInput(0, raceScreen.getScore());
    }
    menuScreen.onMenuShown();
  }

  // dispath event
  private void dispatchState() {
    // From state 0 (menu) the loop moves to the race; from state 1 it moves back to the menu.
    switch (currentState) {
      case 0:
        showRace();
        break;
      case 1:
        showMenu();
        break;
    }
  }

  public void requestExit() {
    exitRequested = true;
  }

  private void showRace() {
    if (currentState == 1) return;
    MenuCanvas.setSound(true);
    menuScreen.stop();
    currentState = 1;
    if (startRaceRequested) {
      // A race still running is stopped before the restart; on the first run none has been started
      // yet.
      if ((!raceScreen.isFinished()) && (!firstRun)) {
        raceScreen.stop();
      }
      // update high score
      raceScreen.repaint();
      if (hallOfFame != null) {
        // The first entry listed for class 0 becomes the best score passed to the race.
        raceScreen.setBestScore(hallOfFame.getScore(0, 0));
      }
      else {
        raceScreen.setBestScore(0);
      }
      raceScreen.start();
      display.setCurrent(raceScreen);
    }
    else {
      // unpause
      if (raceScreen.isFinished()) {
        raceScreen.start();
      }
      else {
        raceScreen.resume();
      }
      display.setCurrent(raceScreen);
    }
    firstRun = false;
  }

  public void run() {
    boolean finished;
    boolean activeState = raceScreen.isRaceActive();
    // main loop, delegates methods to the screens
    while (!stopped) {
      finished = false;
      if (currentState == 0) {
        menuScreen.updateLoop();
        finished = menuScreen.isFinished();
      }
      else if (currentState == 1) {
        raceScreen.updateLoop();
        finished = raceScreen.isFinished();
      }
      if (finished) {
        dispatchState();
      }
      else if (activeState != raceScreen.isRaceActive()) {
        // update menu commands
        activeState = raceScreen.isRaceActive();
        MenuCanvas.setSound(activeState);
      }
      // Because the flag is read here, a request takes effect after at most one more pass of the
      // loop.
      if (exitRequested) {
        if (currentState == 0) {
          menuScreen.stop();
        }
        else {
          raceScreen.stop();
        }
        stopped = true;
      }
    }
    raceScreen.destroy();
    menuScreen.destroy();
    notifyDestroyed();
  }
}
