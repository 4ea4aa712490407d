/*
 * Drives the title menu canvas: it shows a splash image, then the title image, opens the command
 * list on its own about five seconds after the title appears or on any key, and handles the
 * commands chosen from the lists. Start and back choices set finished, which the loop reads to
 * switch to the race. Help, about and scores put text into one shared result form and remember
 * which screen to return to. A qualifying race ends in a name input form whose entry is saved to
 * the score table and then listed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class HighScoreScreen extends MenuCanvas {
  private TextField nameField;
  private HighScoreTable scores;
  private boolean repaintNeeded = true;
  private Image titleImage;
  private Form resultForm;
  private Form inputForm;
  private ScreenSizes sizes;
  private int enteredRank;
  private ResultScreen formatter;
  private String message;
  private boolean firstFrame = true;
  private boolean finished;
  private Displayable previous;
  private int pendingAction;
  private int elapsed = 0;
  private Image splashImage;
  private int frameCount;
  private int frameTick;


  public void setText(String message) {
    this.message = message;
  }

  public void setFormatter(ResultScreen screen) {
    formatter = screen;
  }


  /**
   * A pendingAction of 1 (start) requests a new race; any other value resumes the current one.
   */
  private void finishSelection() {
    finished = true;
    owner.setStartRace(pendingAction == 1);
    pendingAction = 0;
  }

  public void onMenuClosed() {
    elapsed = 0;
  }

  public synchronized void commandAction(Command command, Displayable d) {
    // The superclass turns list selections into a second call of this method with the canvas as
    // source, and handles the list's back command.
    super.commandAction(command, d);
    if (command == MenuCanvas.exitCommand) {
      owner.requestExit();
      return;
    }
    if ((d == resultForm) && (command == MenuCanvas.okCommand)) {
      Display display = Display.getDisplay(owner);
      // Returning to this canvas restarts the five-second wait before the list opens again.
      if (previous == this) {
        elapsed = 0;
      }
      display.setCurrent(previous);
      previous = null;
      // Emptying the form lets the next help, about or scores view start blank.
      while (resultForm.size() > 0) {
        resultForm.delete(0);
      }
      return;
    }
    // additional commands
    if (command == startCommand) {
      pendingAction = 1;
      finishSelection();
    }
    else if (command == backCommand) {
      pendingAction = 2;
      finishSelection();
    }
    else if (command == helpCommand) {
      resultForm.setTitle(owner.getString(1));
      resultForm.append(message);
      Display display = Display.getDisplay(owner);
      previous = display.getCurrent();
      display.setCurrent(resultForm);
    }
    else if (command == scoresCommand) {
      showScores(Display.getDisplay(owner).getCurrent());
    }
    else if (command == aboutCommand) {
      resultForm.setTitle(owner.getString(11));
      resultForm.append("Racing Fever v1.1.0\n" + "Copyright 2002 Example Studio\n" + "www.studio.example");
      Display display = Display.getDisplay(owner);
      previous = display.getCurrent();
      display.setCurrent(resultForm);
    }
    else if ((command == soundOnCommand) || (command == soundOffCommand)) {
      // toggle
      settings[1]++;
      settings[1] %= 2;
      updateCommands();
      formatter.updateCommands();
      SoundPlayer.setSoundOn(settings[1] == 1);
      saveSettings();
    }
    else if (command == cancelCommand) {
      // Reached from the name input form; the value given to showInput as rank is passed to
      // insertEntry with the typed name.
      if (scores != null) {
        scores.insertEntry(0, nameField.getString(), enteredRank);
        try {
          scores.save();
        }
        catch (Exception e) {
          // The note is appended before showScores adds the list, so it appears first.
          resultForm.append("High scores could not be saved.\n");
        }
      }
      // Passing this makes OK return to the menu canvas.
      showScores(this);
    }
  }

  // show results
  private void showScores(Displayable previous) {
    resultForm.setTitle(owner.getString(2));
    String text = "";
    if (scores != null) {
      int className = 0;
      for (int i = 0; i < scores.getColumns(); ++i) {
        // Builds one line per entry, such as "1. name - score", using the formatter for the score.
        text += "" + (i + 1) + ". ";
        text += scores.getName(className, i);
        text += " - ";
        text += formatter.formatScore(scores.getScore(className, i));
        text += "\n";
      }
    }
    resultForm.append(text);
    this.previous = previous;
    Display.getDisplay(owner).setCurrent(resultForm);
  }

  public void onStart(Object arg) throws Exception {
    super.onStart(arg);
    sizes = (ScreenSizes) arg;

    // get splash image
    try {
      splashImage = Image.createImage("/splash.png");
    }
    catch (Exception e) {
      splashImage = null;
    }

    resultForm = new Form("");
    resultForm.addCommand(okCommand);
    resultForm.setCommandListener(this);

    nameField = new TextField(owner.getString(8), "", sizes.getMenuWidth(), TextField.ANY);
    nameField.setMaxSize(sizes.getMenuWidth());


    inputForm = new Form(owner.getString(7));
    inputForm.addCommand(cancelCommand);
    inputForm.setCommandListener(this);
    inputForm.append(nameField);
  }

  public void setScores(HighScoreTable highScores) {
    scores = highScores;
  }

  public void start() {
    try {
      titleImage = Image.createImage("/title.png");
    }
    catch (Exception ignore) {
    }
    pendingAction = 0;
    finished = false;
    repaintNeeded = true;
    super.start();
  }

  public void onMenuShown() {
  }

  public void onUpdate(int averageTime, int totalTime) {
    try {
      frameTick += averageTime;
      if (frameTick > 20) {
        frameTick = 0;
        ++frameCount;
      }
      // While the splash exists it forces a repaint each frame; once elapsed reaches 4000 ms the
      // splash is dropped and elapsed restarts at 0.
      elapsed += averageTime;
      if (splashImage != null) {
        repaintNeeded = true;
        if (elapsed < 4000) {
          return;
        }
        splashImage = null;
        elapsed = 0;
      }

      // open the menu list once the title has been shown for a while
      if ((elapsed + averageTime >= 5000) && (elapsed <= 5000)) {
        showMenuList();
      }

      if (firstFrame) {
        firstFrame = false;
        SoundPlayer.playTitle();
      }
      // The 10 ms pause happens only when no start or back choice is pending.
      switch (pendingAction) {
        case 1:
          break;
        case 2:
          break;
        default:
          // sleep
          Thread.sleep(10);
          break;
      }
    }
    catch (Exception ignore) {
    }
  }

  public void onPaint(Graphics g) {
    // The background is black on colour displays and white otherwise; it is cleared only when
    // repaintNeeded is set, so the title is drawn once after start or showNotify and then left as
    // it is.
    if (repaintNeeded) {
      if (Display.getDisplay(owner).isColor()) {
        g.setColor(0, 0, 0);
      }
      else {
        g.setColor(255, 255, 255);
      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    if (repaintNeeded) {
      repaintNeeded = false;
      paintSplash(g);
    }
  }

  private void paintSplash(Graphics g) {
    if (titleImage == null) {
      return;
    }
    int x = (getWidth() - sizes.getScreenWidth()) / 2;
    int y = (getHeight() - sizes.getScreenHeight()) / 2;
    // While the splash is set, the first 1000 ms show only the cleared background, 1000 to 3000 ms
    // show the splash centred in the 128 by 128 area, and after that the screen stays blank until
    // the splash is dropped.
    if (splashImage != null) {
      if (elapsed < 3000) {
        if (elapsed >= 1000) {
          int xx = (sizes.getScreenWidth() - splashImage.getWidth()) / 2;
          int yy = (sizes.getScreenHeight() - splashImage.getHeight()) / 2;
          g.drawImage(splashImage, x + xx, y + yy, Graphics.TOP | Graphics.LEFT);
        }
      }
      else {
        if (Display.getDisplay(owner).isColor()) {
          g.setColor(0, 0, 0);
        }
        else {
          g.setColor(255, 255, 255);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      return;
    }
    int xx = (sizes.getScreenWidth() - titleImage.getWidth()) / 2;
    int yy = (sizes.getScreenHeight() - titleImage.getHeight()) / 2;
    g.drawImage(titleImage, x + xx, y + yy, Graphics.TOP | Graphics.LEFT);
  }

  public void onKeyEvent(int keyCode, int gameAction) {
    showMenuList();
  }

  public void showNotify() {
    super.showNotify();
    repaintNeeded = true;
  }

  public void stop() {
    super.stop();
    SoundPlayer.stopSound();
    elapsed = 100000;
    titleImage = null;
  }

  /**
   * Clears the name field and shows the input form; rank is kept for the insert done when
   * cancelCommand is chosen.
   */
  public void showInput(int className, int rank) {
    enteredRank = rank;
    nameField.setString("");
    Display.getDisplay(owner).setCurrent(inputForm);
  }

  public boolean isFinished() {
    return finished;
  }
}
