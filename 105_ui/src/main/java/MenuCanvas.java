/*
 * Base canvas for full-screen screens that build their own command menu: commands are kept in a
 * priority-ordered vector and shown as a List, and a selected entry is forwarded to the registered
 * listener. Commands and the settings bytes are static, so all canvases share them. Settings come
 * from the "AppData" record store on the first onStart, and settings[1] decides which sound
 * command is listed. The owner's loop calls updateLoop, which measures frame time, calls the
 * onUpdate hook and repaints; start, pause, resume and stop gate that work.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements CommandListener {
  private boolean paused = true;

  protected GameMIDlet owner;

  boolean active = false;
  private int[] frameTimes = new int[5];
  private int averageTime = 20;
  private int frameIndex;
  private int frameDelay = 20;
  private int maxStep = 500;
  private int totalTime;

  // commands
  static Command startCommand;

  // show the back softkey
  static Command backCommand;
  static Command helpCommand;
  static Command aboutCommand;
  static Command exitCommand;
  static Command okCommand;
  static Command soundOnCommand;
  static Command soundOffCommand;
  static Command scoresCommand;
  static Command cancelCommand;
  // current settings
  static byte[] settings = {(byte) 1, (byte) 1, (byte) 1};
  /**
   * Sound value whose command this canvas's vector currently holds; updateCommands compares it
   * with settings[1] to swap the on and off commands.
   */
  byte settingsCopy;


  /**
   * When true, updateCommands adds backCommand to the list.
   */
  static boolean showSoftKey = false;

  // menu stuff
  private List list;
  private Vector commands;
  private Command listCommand;
  private CommandListener commandListener;
  // back soft key image
  private Image softKeyImage;

  private long lastTime;


  public MenuCanvas() {
    super();
  }

  public void setOwner(GameMIDlet owner) {
    this.owner = owner;
  }

  public void onStart(Object arg) throws Exception {
    listCommand = new Command(owner.getString(5), Command.BACK, 2);
    list = new List("Racing Fever", List.IMPLICIT);
    list.addCommand(listCommand);

    list.setCommandListener(this);
    commands = new Vector();

    // create commands
    if (startCommand == null) {
      try {
        RecordStore record = RecordStore.openRecordStore("AppData", true);
        // A new store gets the default bytes as record 1; otherwise record 1 replaces settings.
        if (record.getNumRecords() == 0) {
          record.addRecord(settings, 0, settings.length);
        }
        else {
          settings = record.getRecord(1);
        }
        record.closeRecordStore();
        record = null;

      }
      catch (Exception e) {
        e.printStackTrace();
      }
      SoundPlayer.setSoundOn(settings[1] == 1);
      settingsCopy = settings[1];
      cancelCommand = new Command(owner.getString(4), Command.OK, 1);
      okCommand = new Command(owner.getString(5), Command.BACK, 2);
      startCommand = new Command(owner.getString(10), Command.SCREEN, 2);
      backCommand = new Command(owner.getString(0), Command.SCREEN, 1);
      helpCommand = new Command(owner.getString(1), Command.SCREEN, 3);
      scoresCommand = new Command(owner.getString(2), Command.SCREEN, 4);
      soundOnCommand = new Command(owner.getString(14) + owner.getString(12), Command.SCREEN, 5);
      soundOffCommand = new Command(owner.getString(14) + owner.getString(13), Command.SCREEN, 5);
      aboutCommand = new Command(owner.getString(11), Command.SCREEN, 7);
      exitCommand = new Command(owner.getString(3), Command.EXIT, 8);
    }


    // add commands
    addCommand(startCommand);
    addCommand(helpCommand);
    addCommand(scoresCommand);
    // Lists the command matching the current sound setting, with 1 meaning on, and records that
    // setting in settingsCopy.
    if (settings[1] == 1) {
      addCommand(soundOnCommand);
    }
    else {
      addCommand(soundOffCommand);
    }
    settingsCopy = settings[1];
    if (aboutCommand != null) {
      addCommand(aboutCommand);
    }
    addCommand(exitCommand);

    // load softkey
    if (softKeyImage == null) {
      softKeyImage = Image.createImage("/softkey.png");
    }
  }

  public void onPaint(Graphics g) {
  }

  public void onKeyEvent(int keyCode, int gameAction) {
  }

  public void onKeyReleased(int keyCode, int gameAction) {
  }

  public void onKeyRepeated(int keyCode, int gameAction) {
  }

  public void start() {
    updateCommands();
    active = true;
    paused = false;
    resetFrames();
    // lastTime is reset so the first frame does not count the time spent stopped.
    lastTime = System.currentTimeMillis();
  }

  /**
   * With frameDelay 20, slot j gains 20×(5−j), giving 100, 80, 60, 40, 20 in the cleared slots.
   * The first averages therefore start near 20.
   */
  private void resetFrames() {
    totalTime = 0;
    frameIndex = 0;
    for (int i = 0; i < frameTimes.length; ++i) {
      frameTimes[i] = 0;
    }
    for (int i = frameTimes.length - 1; i >= 0; --i) {
      for (int j = i; j >= 0; --j) {
        frameTimes[j] += frameDelay;
      }
    }
    averageTime = frameDelay;
  }

  /**
   * Each slot sums elapsed since it was last read. The slot at frameIndex is divided by 5, keeps
   * the remainder, and the index advances, so frames shorter than 5 ms still add up to the time
   * that passed. A gap over maxStep counts as 500 ms. Steady 40 ms frames give 200/5 = 40.
   */
  private void addFrameTime(int elapsed) {
    if (elapsed > maxStep) {
      elapsed = maxStep;
    }
    totalTime += elapsed;
    for (int i = 0; i < frameTimes.length; ++i) {
      frameTimes[i] += elapsed;
    }
    int average = frameTimes[frameIndex] / frameTimes.length;
    frameTimes[frameIndex] %= frameTimes.length;
    frameIndex = (frameIndex + 1) % frameTimes.length;
    averageTime = average;
  }

  public void pause() {
    if (!paused) {
      paused = true;
    }
  }

  public void resume() {
    if (paused) {
      paused = false;
      updateCommands();
      // Resetting lastTime keeps the paused gap out of the next elapsed value.
      lastTime = System.currentTimeMillis();
    }
  }

  public void stop() {
    active = false;
    paused = false;
  }

  public void destroy() {
  }

  public void saveSettings() {
    try  {
      // The store is opened without creating it, since onStart already created it; failures are
      // only printed.
      RecordStore record = RecordStore.openRecordStore("AppData", false);
      record.setRecord(1, settings, 0, settings.length);
      record.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onUpdate(int averageTime, int totalTime) {
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isFinished() {
    // The base canvas reports finished; HighScoreScreen overrides this.
    return true;
  }

  public void paint(Graphics g) {

    // Before start sets active, or after stop, only the background is filled.
    if (active) {
      onPaint(g);
    }
    else {
      // fill with black
      if (Display.getDisplay(owner).isColor()) {
        g.setColor(0, 0, 0);
      }
      else {
        g.setColor(255, 255, 255);
      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }


    // The clip is reset to the whole canvas so any clip left by onPaint cannot hide the softkey
    // image at the bottom left.
    g.setClip(0, 0, getWidth(), getHeight());
    g.drawImage(softKeyImage, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
  }

  protected void keyPressed(int keyCode) {
    // The three softkeys open the command list; other keys go to onKeyEvent with their game
    // action.
    if (((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_SOFTKEY2)) || (keyCode == KEY_SOFTKEY3)) {
      showMenuList();
    }
    else {
      onKeyEvent(keyCode, getGameAction(keyCode));
    }
  }

  protected void keyReleased(int keyCode) {
    if (((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_SOFTKEY2)) || (keyCode == KEY_SOFTKEY3)) {
    }
    else {
      onKeyReleased(keyCode, getGameAction(keyCode));
    }
  }

  protected void keyRepeated(int keyCode) {
    if (((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_SOFTKEY2)) || (keyCode == KEY_SOFTKEY3)) {
    }
    else {
      onKeyRepeated(keyCode, getGameAction(keyCode));
    }
  }

  public void hideNotify() {
    // Only a started canvas is paused when hidden or resumed when shown.
    if ((active) && (!isPaused())) {
      pause();
    }
  }

  public void showNotify() {
    if ((active) && (isPaused())) {
      resume();
    }
  }

  public void updateLoop() {
    try  {
      if (!isPaused()) {
        long nowTime = System.currentTimeMillis();
        int elapsed = (int) (nowTime - lastTime);
        addFrameTime(elapsed);
        lastTime = nowTime;
        onUpdate(averageTime, totalTime);
        // Repaints only while this canvas is current, not while its list or a form covers it.
        if (Display.getDisplay(owner).getCurrent() == this) {
          repaint();
          serviceRepaints();
        }
      }
      // Yields even when paused, so the loop thread keeps turning without drawing.
      Thread.yield();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  void updateCommands() {
    // update sound commands
    if (settingsCopy != settings[1]) {
      // A settingsCopy of 1 means the on command is listed, so it is swapped for the off command,
      // and the reverse for 0.
      if (settingsCopy == 1) {
        replaceCommand(soundOnCommand, soundOffCommand);
      }
      else {
        replaceCommand(soundOffCommand, soundOnCommand);
      }
      settingsCopy = settings[1];
    }

    // Removing first and then re-adding keeps backCommand listed at most once, and only while
    // showSoftKey is true.
    removeCommand(backCommand);

    if (showSoftKey) {
      addCommand(backCommand);
    }
  }

  public static void setSound(boolean turnSoundOn) {
    showSoftKey = turnSoundOn;
  }

  public void addCommand(Command cmd) {
    if (commands.contains(cmd)) {
      return;
    }
    // Duplicates are ignored. A command goes before the first one with a strictly higher priority
    // number, so equal priorities keep insertion order: with priorities 1, 2, 2, 3, a new 2 goes
    // just before the 3. Displayable.addCommand is not called; the command only goes into the
    // vector.
    int addAt = -1;
    for (int i = 0; i < commands.size(); ++i) {
      if (((Command) commands.elementAt(i)).getPriority() > cmd.getPriority()) {
        addAt = i;
        break;
      }
    }
    if (addAt == -1) {
      commands.addElement(cmd);
    }
    else {
      commands.insertElementAt(cmd, addAt);
    }
  }

  public void replaceCommand(Command cmd1, Command cmd2) {
    int index = -1;
    for (int i = 0; i < commands.size(); ++i) {
      if (commands.elementAt(i) == cmd1) {
        index = i;
        break;
      }
    }
    if (index != -1) {
      commands.setElementAt(cmd2, index);
      // The list mirrors the vector in order, so the same index names the entry; an empty list is
      // rebuilt later by showMenuList.
      if (list.size() > 0) {
        list.set(index, cmd2.getLabel(), null);
      }
    }
  }

  public void removeCommand(Command cmd) {
    commands.removeElement(cmd);
  }

  public void setCommandListener(CommandListener cmdListener) {
    commandListener = cmdListener;
  }

  public void showMenuList() {
    Display display = Display.getDisplay(owner);
    if (display.getCurrent() == list) {
      return;
    }
    // updateCommands runs first so the rebuilt list shows the current sound and back commands.
    updateCommands();
    if (list.size() > 0) {
      while (list.size() > 0) {
        list.delete(0);
      }
    }
    for (int i = 0; i < commands.size(); ++i) {
      list.append(((Command) commands.elementAt(i)).getLabel(), null);
    }
    display.setCurrent(list);
  }

  public void onMenuClosed() {
  }

  public void commandAction(Command command, Displayable d) {
    // The list's back command returns to the canvas and empties the list. A selection is passed to
    // the listener with this canvas as source, so when the listener calls back here the call does
    // nothing, because the canvas is not the list.
    if (((d == list) && (command == List.SELECT_COMMAND)) || (command == listCommand)) {
      if (command == listCommand) {
        onMenuClosed();
        Display.getDisplay(owner).setCurrent(this);
        while (list.size() > 0) {
          list.delete(0);
        }
        return;
      }
      commandListener.commandAction((Command) commands.elementAt(list.getSelectedIndex()), this);
    }
  }
}
