/*
 * Base screen for a game mode: a full-screen canvas that runs a timed update loop and shows its
 * menu as a separate List. setMIDlet gives it the owning MIDlet, setup builds the menu, and
 * startMode arms the timer. Each executeOnce call then measures elapsed time, smooths it, passes
 * the smoothed delta and total time to update, and repaints. Soft keys open the menu, which is
 * rebuilt each time from a Vector kept in priority order. A choice goes to the listener set with
 * setCommandListener, and the menu commands are static, so every mode instance shares them.
 */
package com.nokia.mid.appl.staq;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class ModeBase extends FullCanvas implements CommandListener {
  //******************************************************************************
  // Setup
  //******************************************************************************
  public ModeBase() {
    // Start value loaded into the timer slots by resetTimer; it equals the default of m_delta.
    m_initValue = 20;
  }
  public void setMIDlet(GameMIDlet midlet) {
    m_midlet = midlet;
  }
  /**
   * Must run before startMode or the menu, since it creates the List and the Vector those use. The
   * shared commands are made only on the first call by any instance, detected by sm_newGame being
   * null. Each instance then adds four of them, and continue is added later by updateCommandState.
   */
  public void setup(Object obj) throws Exception {
    m_closeMenu = new Command(Local.getText(2), Command.BACK, 2);
    m_commandList = new List(Local.getText(0),
      List.IMPLICIT);
    m_commandList.setCommandListener(this);
    m_commandList.addCommand(m_closeMenu);
    m_commands = new Vector();

    if (sm_newGame == null) {
      sm_back = new Command(Local.getText(2), Command.BACK, 2);
      sm_continueGame = new Command(Local.getText(3),
        Command.SCREEN, 1);
      sm_newGame = new Command(Local.getText(11),
        Command.SCREEN, 2);
      sm_highScores = new Command(Local.getText(7),
        Command.SCREEN, 3);
      sm_instructions = new Command(Local.getText(9),
        Command.SCREEN, 5);
      sm_exit = new Command(Local.getText(5), Command.EXIT, 8);
    }

    addCommand(sm_newGame);
    addCommand(sm_instructions);
    addCommand(sm_highScores);
    addCommand(sm_exit);
  }
  //******************************************************************************
  // Pause/Resume/End
  //******************************************************************************
  public void startMode() {
    updateCommandState();
    m_modeStarted = true;
    m_paused = false;
    // The timer is reset and the clock taken here, so the first executeOnce measures only from
    // this point.
    resetTimer();
    m_prevTime = System.currentTimeMillis();
  }
  /**
   * Loads the five slots in a staircase: for each i the inner loop adds m_initValue to slots 0..i,
   * so slot j gets 20*(5-j), giving 100, 80, 60, 40, 20. Slots read in turn therefore never start
   * from zero; with a first delta of 20, slot 0 becomes 120 and yields 24.
   */
  private void resetTimer() {
    m_absoluteTime = 0;
    m_currentIndex = 0;
    m_cumulativeDelta = new int[m_cumulativeDelta.length];
    for (int i = m_cumulativeDelta.length - 1; i >= 0; i--) {
      for (int j = i; j >= 0; j--) {
        m_cumulativeDelta[j] += m_initValue;
      }
    }
    m_delta = m_initValue;
  }
  /**
   * Cuts one frame's elapsed time to at most 500, so 1200 becomes 500. It then adds the delta to
   * the running total and to every slot, reads only the current slot, and moves the index round
   * the five slots.
   */
  void updateTimer(int delta) {
    if (delta > m_maxValue) {
      delta = m_maxValue;
    }
    m_absoluteTime += delta;
    for (int i = 0; i < m_cumulativeDelta.length; i++) {
      m_cumulativeDelta[i] += delta;
    }
    // Each slot gathers five deltas between reads, so this is their integer average. For example,
    // deltas 20, 30, 40, 50 and 60 give 200 / 5 = 40. The remainder stays in the slot, so frames
    // shorter than 5 ms still add up to the time that passed.
    int value = m_cumulativeDelta[m_currentIndex] / m_cumulativeDelta.length;
    m_cumulativeDelta[m_currentIndex] %= m_cumulativeDelta.length;
    m_currentIndex = (++m_currentIndex) % m_cumulativeDelta.length;
    m_delta = value;
  }
  public void pauseMode() {
    if (!m_paused) {
      m_paused = true;
    }
  }
  public void resumeMode() {
    if (m_paused) {
      m_paused = false;
      updateCommandState();
      // Taking the clock again keeps the paused time out of the next delta; otherwise the first
      // frame would count the whole pause, cut to 500.
      m_prevTime = System.currentTimeMillis();
    }
  }
  public void endMode() {
    m_modeStarted = false;
    m_paused = false;
  }
  /**
   * destroyMode, update, drawFrame, the two-argument key methods and closeMenuNotification are
   * empty here and are the hooks a mode fills in.
   */
  public void destroyMode() {}
  public void update(int interval, int clock) {}
  public boolean isPaused() {
    return m_paused;
  }
  public boolean modeFinished() {
    return true;
  }
  //******************************************************************************
  // Drawing
  //******************************************************************************
  public void drawFrame(Graphics g) {}
  /**
   * Before startMode or after endMode, no frame is drawn and the screen is cleared: white on a
   * monochrome display, black on a color one.
   */
  public void paint(Graphics g) {
    if (m_modeStarted) {
      drawFrame(g);
    } else {
      if (!Display.getDisplay(m_midlet).isColor()) {
        g.setColor(255, 255, 255);
      } else {
        g.setColor(0, 0, 0);
      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }
  //******************************************************************************
  // Input
  //******************************************************************************
  public void keyPressed(int keycode, int gameAction) {}
  public void keyReleased(int keycode, int gameAction) {}
  public void keyRepeated(int keycode, int gameAction) {}
  /**
   * A soft-key press opens the menu with its first entry selected. Any other key, -5 included,
   * goes to the two-argument hook with its game action.
   */
  protected void keyPressed(int keyCode) {
    // -6 and -7 are the soft keys
    if (keyCode == -6 ||
      keyCode == -7) {
      openMenuRequest(0);
    } else {
      keyPressed(keyCode, getGameAction(keyCode));
    }
  }
  protected void keyReleased(int keyCode) {
    if (keyCode == -6 ||
      keyCode == -7 ||
      keyCode == -5) {
      // soft keys and -5 are not passed on
    } else {
      keyReleased(keyCode, getGameAction(keyCode));
    }
  }
  protected void keyRepeated(int keyCode) {
    if (keyCode == -6 ||
      keyCode == -7 ||
      keyCode == -5) {
      // soft keys and -5 are not passed on
    } else {
      keyRepeated(keyCode, getGameAction(keyCode));
    }
  }
  /**
   * Only a started mode is paused or resumed, so visibility changes before startMode or after
   * endMode leave the pause flag alone.
   */
  public void hideNotify() {
    if (m_modeStarted && !isPaused()) {
      pauseMode();
    }
  }
  public void showNotify() {
    if (m_modeStarted && isPaused()) {
      resumeMode();
    }
  }
  //******************************************************************************
  // Main cycle related
  //******************************************************************************
  public void executeOnce() {
    try {
      if (!isPaused()) {
        long time = System.currentTimeMillis();
        updateTimer((int) (time - m_prevTime));
        m_prevTime = time;
        update(m_delta, m_absoluteTime);
        // Painting is skipped while another displayable, such as the menu List, is on screen.
        // serviceRepaints makes the paint finish before this step returns.
        if (Display.getDisplay(m_midlet).getCurrent() == this) {
          repaint();
          serviceRepaints();
        }
      }
      // Yielding on every step, paused or not, gives other threads a turn.
      Thread.yield();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  //******************************************************************************
  // Commands
  //******************************************************************************
  void updateCommandState() {
    removeCommand(sm_continueGame);

    if (sm_canContinueGame) {
      addCommand(sm_continueGame);
    }
  }
  public static void setCanContinueGame(boolean canContinue) {
    sm_canContinueGame = canContinue;
  }
  /**
   * Exit goes onto the menu List as a real command; any other command goes into the Vector shown
   * as menu entries. A new command is placed before the first one with a strictly higher priority
   * number, so equal priorities keep their add order, and a command already present is ignored.
   * From setup the order is new game 2, high scores 3, instructions 5.
   */
  public void addCommand(Command command) {
    if (command == sm_exit) {
      m_commandList.addCommand(sm_exit);
    } else if (!m_commands.contains(command)) {
      int idx = -1;
      for (int i = 0; i < m_commands.size(); i++) {
        if (idx == -1 && ((Command) m_commands.elementAt(i)).getPriority() > command.getPriority()) {
          idx = i;
          break;
        }
      }
      if (idx == -1) {
        m_commands.addElement(command);
      } else {
        m_commands.insertElementAt(command, idx);
      }
    }
  }
  /**
   * Swaps a command in place, so its menu position stays the same. The List label changes only
   * while the List holds entries, which is only while the menu is filled; an unknown old command
   * is ignored.
   */
  public void replaceCommand(Command oldCommand, Command newCommand) {
    int idx = -1;
    for (int i = 0; i < m_commands.size(); i++) {
      if (m_commands.elementAt(i) == oldCommand) {
        idx = i;
        break;
      }
    }
    if (idx != -1) {
      m_commands.setElementAt(newCommand, idx);
      if (m_commandList.size() > 0) {
        m_commandList.set(idx, newCommand.getLabel(), null);
      }
    }
  }
  public void removeCommand(Command command) {
    if (command == sm_exit) {
      m_commandList.removeCommand(sm_exit);
    } else {
      m_commands.removeElement(command);
    }
  }
  /**
   * Stores the listener that receives menu choices rather than registering it with the canvas. It
   * must be set before a menu entry is chosen.
   */
  public void setCommandListener(CommandListener cl) {
    m_currentCommandListener = cl;
  }
  /**
   * Does nothing if the menu is already showing. Otherwise the List is emptied and refilled from
   * the Vector, so entry i matches command i, and selectedIndex is applied only if that entry
   * exists.
   */
  public void openMenuRequest(int selectedIndex) {
    Display display = Display.getDisplay(m_midlet);
    if (display.getCurrent() == m_commandList) {
      return;
    }
    updateCommandState();
    if (m_commandList.size() > 0) {
      while (m_commandList.size() > 0) {
        m_commandList.delete(0);
      }
    }
    for (int i = 0; i < m_commands.size(); i++) {
      m_commandList.append(((Command) m_commands.elementAt(i)).getLabel(), null);
    }
    if (m_commandList.size() > selectedIndex) {
      m_commandList.setSelectedIndex(selectedIndex, true);
    }
    display.setCurrent(m_commandList);
  }
  public void closeMenuNotification() {}
  /**
   * Only a List selection, the close command and exit are handled; anything else is ignored. A
   * selection records its index and forwards the matching Vector command with this canvas as the
   * source. Closing notifies the mode, shows the canvas again and empties the List.
   */
  public void commandAction(Command c, Displayable d) {
    if ((d == m_commandList && c == List.SELECT_COMMAND) || c == m_closeMenu
      || c ==
      sm_exit) {
      if (c != m_closeMenu) {
        if (c == sm_exit) {
          m_midlet.requestExit();
        } else {
          m_menuLevelSelection0 = m_commandList.getSelectedIndex();
          m_currentCommandListener.commandAction((Command) m_commands.elementAt(
            m_commandList.getSelectedIndex()), this);
        }
      } else {
        closeMenuNotification();
        Display.getDisplay(m_midlet).setCurrent(this);
        while (m_commandList.size() > 0) {
          m_commandList.delete(0);
        }
      }
    }
  }
  protected GameMIDlet m_midlet;
  boolean m_modeStarted = false;
  /**
   * Five smoothing slots; their count is also the divisor used in updateTimer.
   */
  private int m_cumulativeDelta[] = new int[5];
  int m_delta = 20;
  private int m_currentIndex;
  private int m_initValue;
  /**
   * Upper bound on one frame's delta.
   */
  private int m_maxValue = 500;
  int m_absoluteTime;
  //Commands
  static Command sm_newGame;
  static Command sm_continueGame;
  static Command sm_instructions;
  static Command sm_exit;
  static Command sm_back;
  static Command sm_highScores;
  //These to be set when either can continue game or can not continue game
  static boolean sm_canContinueGame = false;
  private List m_commandList;
  private Vector m_commands;
  private Command m_closeMenu;
  private CommandListener m_currentCommandListener;
  //State related
  private boolean m_paused = true;
  long m_prevTime;
  /**
   * Index of the menu entry last chosen.
   */
  int m_menuLevelSelection0;
}
