/*
 * Runs a backgammon game as one event loop. The constructor sets up persistence, startApp starts a
 * worker thread, and run() takes events from the EventManager and passes them to handleEvent until
 * the model reports state 0. handleEvent switches on numeric event IDs: it pushes screens onto the
 * ScreenStack, drives the Model, saves and loads games through the PersistanceManager, and sends
 * or receives opponent messages through the MessageManager. Most steps queue follow-up events
 * rather than call each other. They share the model, view, eventFeeder, chatMessage, initialMoves
 * and the message-transaction flag, which decides when an incoming message may be handled.
 */
package com.nokia.mid.appl.bkg2;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Abstract, so a platform subclass supplies the persistence driver, message manager and other
 * managers. The class itself is the Runnable of the event thread, so every handleEvent call runs
 * on that thread.
 */
public abstract class BackgammonMIDlet extends MIDlet implements Runnable
{
  /**
   * ScreenStack reports the current screen by these names, and several handlers compare
   * getCurrentName() against them to choose a branch. Changing a name's text changes which branch
   * runs.
   */
  private static final String SCREEN_NAME__GAME_CANVAS                        = "Game canvas";
  private static final String SCREEN_NAME__SPLASH_SCREEN                      = "Splash screen";
  private static final String SCREEN_NAME__STATISTICS_SCREEN                  = "Statistics screen";
  private static final String SCREEN_NAME__INSTRUCTION_TOPICS                 = "Instruction topics";
  private static final String SCREEN_NAME__AVAILABLE_STATISTICS_LIST          = "Available statistics list";
  private static final String SCREEN_NAME__CHAT_TEXT_REQUESTER                = "Chat text requester";
  private static final String SCREEN_NAME__ILLEGAL_MESSAGE_SCREEN             = "Illegal message screen";
  private static final String SCREEN_NAME__CONTINUE_GAME_SELECTOR             = "Continue game selector";
  private static final String SCREEN_NAME__CLOSE_GAME_SELECTOR                = "Close game selector";
  private static final String SCREEN_NAME__OPPONENT_SELECTION_LIST            = "Opponent selection list";
  private static final String SCREEN_NAME__INVITATION_REQUESTER               = "Invitation requester";
  private static final String SCREEN_NAME__COMPUTER_LEVEL_SELECTOR            = "Computer level selector";
  private static final String SCREEN_NAME__ACCEPTANCE_TEXT_REQUESTER          = "Acceptance text requester";
  private static final String SCREEN_NAME__PLAYER_NAME_REQUESTER              = "Player name requester";
  private static final String SCREEN_NAME__DECLINATION_TEXT_REQUESTER         = "Declination text requester";
  private static final String SCREEN_NAME__PHONE_NUMBER_REQUESTER             = "Phone number requester";
  private static final String SCREEN_NAME__AN_INSTRUCTION_TOPIC               = "An instruction topic";
  private static final String SCREEN_NAME__SEND_AGAIN_REQUESTER               = "Send again requester";
  private static final String SCREEN_NAME__INVITATION_LISTER                  = "Invitation lister";
  private static final String SCREEN_NAME__DECLINATION_MESSAGE_REQUESTER      = "Declination message requester";
  private static final String SCREEN_NAME__CHAT_MESSAGE_REQUESTER             = "Chat message requester";
  private static final String SCREEN_NAME__INVITATION_ACCEPTED_REQUESTER      = "Invitation accepted requester";
  private static final String SCREEN_NAME__CLOSE_CURRENT_GAME_REQUESTER       = "Close current game requester";
  private static final String SCREEN_NAME__CLOSING_MESSAGE_REQUESTER          = "Closing message requester";
  private static final String SCREEN_NAME__MAIN_MENU                          = "Main menu";
  private static final String SCREEN_NAME__CLOSING_TEXT_REQUESTER             = "Closing text requester";

  /**
   * Assigned in the constructor, before anything that can fail, so other code can reach the
   * running MIDlet statically.
   */
  public static MIDlet midlet;

  /**
   * Built once in the constructor from the subclass's driver. getPersistanceManager() returns null
   * until then.
   */
  public static PersistanceManager persistanceManager;

  /**
   * Board canvas of the game being played. Events 18, 42 and 43 replace it, and cleanUp disposes
   * it and sets it to null. Event 54 checks for null before use; events 78, 100 and 1003 use it
   * directly.
   */
  private BoardView view;

  // Only if in robot mode:
  private Robot robot;

  /**
   * Created in the constructor, started once by the first startApp, and joined by destroyApp so
   * that run() has finished before destroyApp returns.
   */
  private Thread customThread;

  private EventManager eventManager;
  /**
   * Shared display stack; every screen in this class is shown by pushing onto it.
   */
  private ScreenStack screenStack;

  /**
   * Taken from Model.getInstance() in run() and again in cleanUp() after a game is torn down.
   */
  private Model model;

  /**
   * Move string carried as entry 4 of a new-game event (43). Event 44 replays it once the board
   * exists and skips saving while it is non-empty; it is cleared only after that replay.
   */
  private String initialMoves;
  /**
   * Text typed in the invitation requester (event 33) or the acceptance requester (event 22). It
   * is later sent with the invitation (event 34) or acceptance messages (events 44 and 61).
   */
  private String chatMessage;

  /**
   * Separates the first startApp, which creates the singletons and starts the thread, from a
   * resume after pauseApp, which only unblocks the event manager.
   */
  private boolean customThreadStarted;

  /**
   * True while an incoming message or an outgoing move is being processed. Event 37 starts
   * handling a pending message only while this is false; events 74, 75, 79, 96 and
   * handlingDisturbanceDone() set it back to false.
   */
  private boolean _messageTransaction;

  /**
   * Set by pauseApp once the event thread has blocked, so destroyApp knows it must unblock the
   * event manager before the thread can take the exit event.
   */
  private boolean paused;

  /**
   * Null when getMessageManager() throws. isRemoteGamesAllowed() then returns false, which hides
   * remote games from the menus and lists.
   */
  private MessageManager messageManager;

  /**
   * Created with 375 for each new or restored game. performMove() queues cursor events into it,
   * and it is paused while the chat or statistics screens cover the board.
   */
  private EventFeeder eventFeeder;

  /**
   * Set when the constructor fails; startApp then returns at once and leaves the error alert on
   * screen.
   */
  private boolean failed;

  /**
   * Phone number entered in robot invitor mode, kept so the robot can enter it again when the name
   * requester (event 23) completes.
   */
  private String robotPhoneNumber;

// ========
// Accessor methods
// ========

  protected abstract PersistanceDriver getPersistanceDriver() throws IOException;

  protected abstract SoundManager getSoundManager();

  protected abstract GraphicsManager getGraphicsManager();

  /**
   * May throw IOException. run() treats that as no messaging and leaves messageManager null.
   */
  protected abstract MessageManager getMessageManager() throws IOException;

  protected abstract ResourceManager getResourceManager();

  /**
   * Static accessor for code outside the MIDlet; returns null if the constructor has not yet
   * assigned the manager.
   */
  public static PersistanceManager getPersistanceManager()
  {
    return persistanceManager;
  }

// ========
// Constructor and thread related
// ========

  public BackgammonMIDlet()
  {
    try
    {
      // Turns on device light 0 at level 100 through the platform's device control API before
      // setup starts.
      DeviceControl.setLights(0, 100);

      // Set first so the static reference is valid even if the persistence setup below throws.
      midlet = this;

      // Called from the superclass constructor, so it runs before the subclass's own field
      // initialisers and constructor body.
      PersistanceDriver persistanceDriver = getPersistanceDriver();
      persistanceManager = new PersistanceManager(persistanceDriver);

      // The thread is only created here. startApp starts it, so the event loop begins once the
      // MIDlet is active.
      customThread = new Thread(this);
      customThreadStarted = false;

    }
    catch (Exception e)
    {
      // The screen stack is created here on failure because startApp returns early when failed is
      // true, which makes this alert the only UI shown.
      screenStack = ScreenStack.getInstance(Display.getDisplay(this));
      screenStack.push(new Alert("ERROR!", "BackgammonMIDlet.<init>(): " + e.getMessage(), null, AlertType.ERROR));
      failed = true;
    }
  }

  public void run()
  {
    try
    {
      try
      {
        // Messaging is optional. A failure leaves messageManager null and the game falls back to
        // local play.
        messageManager = getMessageManager();
      }
      catch (IOException ioException)
      {
        messageManager = null;
      }

      // Queued before the loop starts: event 6 queues 7, 7 pushes the splash screen, and its
      // completion event 8 pops it and queues 9 for the main menu. startApp polls the stack until
      // that first screen appears.
      eventManager.addEvent(6, false);

      model = Model.getInstance();

      // Handles one event at a time on this thread until the model reports state 0. Event 3,
      // queued by destroyApp, the Exit command and sendBugReport, calls model.shutdown().
      while (model.getCurrentState() != 0)
      {
        handleEvent(eventManager.getEvent());
      }

      // Messaging resources are released on the normal exit path as well as the fatal one.
      if(null != messageManager)
        messageManager.dispose();
    }
    catch (FatalErrorException error)
    {
      if(null != messageManager)
        messageManager.dispose();
      // The fatal error text stays on screen as an alert. Returning here skips notifyDestroyed, so
      // the MIDlet keeps running with that alert showing.
      screenStack.push(new Alert("ERROR!", error.getMessage(), null, AlertType.ERROR));
      return; // This avoids notifying destroyed.
    }

    // Reached only after a normal loop exit.
    notifyDestroyed();
  }

// ========
// MIDlet method overrides
// ========

  public void startApp()
  {
    // A failed constructor leaves no event manager or thread to start, only the error alert.
    if (failed)
      return;

    try
    {
      // A resume after pauseApp. The event thread blocked itself on event 1, so unblocking lets it
      // continue from where it stopped.
      if (customThreadStarted)
      {
        eventManager.block(false);
      }
      else
      {
        // First start: the singletons are fetched here rather than in the constructor, and the
        // event thread uses them from its first event.
        eventManager = EventManager.getInstance();

        screenStack = ScreenStack.getInstance(Display.getDisplay(this));

        customThreadStarted = true;

        // The thread starts before the wait below. The wait polls every 50 ms until the splash
        // screen has been pushed, so startApp returns with something on the display. An interrupt
        // just ends the wait.
        customThread.start();

        // Wait until the event thread has shown its first screen
        try
        {
          while (screenStack.size() == 0)
          {
            Thread.sleep(50);
          }
        }
        catch (InterruptedException error)
        {
        }
      }

      paused = false;
    }
    catch (Exception e)
    {
      screenStack.push(new Alert("ERROR!", "BackgammonMIDlet.startApp(): " + e.getMessage(), null, AlertType.ERROR));
    }
  }

  public void pauseApp()
  {
    try
    {
      // Handshake with the event thread. Event 1 makes that thread block the event manager and
      // call notify() on this object, which releases wait() below. Holding the monitor before
      // queuing ensures the notify cannot arrive before the wait starts.
      synchronized (this)
      {
        eventManager.addEvent(1, true);
        try
        {
          this.wait();
        }
        catch (InterruptedException error)
        {
        }

        // Queued while the event manager is blocked; handleEvent has no case for ID 2.
        eventManager.addEvent(2, true);

        paused = true;
      }
    }
    catch (Throwable throwable)
    {
      // Any failure during pausing goes to sendBugReport instead of propagating to the platform.
      sendBugReport(throwable, "BackgammonMIDlet.pauseApp()");
    }
  }

  public void destroyApp(boolean unconditional)
  {
    try
    {
      synchronized (this)
      {
        // Event 3 shuts the model down. If the thread is blocked by a pause it would never take
        // that event, so the event manager is unblocked first. join() then waits for run() to
        // return.
        eventManager.addEvent(3, true);
        if (paused)
        {
          paused = false;
          eventManager.block(false);
        }
      }
      try
      {
        customThread.join();
      }
      catch (InterruptedException error)
      {
      }
    }
    catch (Throwable throwable)
    {
    }
  }

  /**
   * Decides whether closing a saved game needs a closing text sent to the opponent. It loads the
   * game bytes and reads the invitor type at offset 60, the invitee type at 61 and a third byte at
   * 62, then skips nine bytes and builds the move count from offsets 72 to 75, most significant
   * first.
   */
  private boolean informOpponentOnClose(byte opponentType, String opponentName) throws IOException
  {
    byte[] data = (byte[]) persistanceManager.loadGame(opponentType, opponentName)[0];

    // Player types start at offset 60, the move count is stored big-endian at offset 71
    int index = 60;
    byte invitorType = data[index++];
    byte inviteeType = data[index++];
    byte multiplierSide = data[index++];
    index++;
    index += 8;
    int data_moveCount = data[index++] << 24;
    data_moveCount += data[index++] << 16;
    data_moveCount += data[index++] << 8;
    data_moveCount += data[index];

    // True when either side is type 1, the type hidden whenever remote games are disallowed,
    // unless no moves were made, the invitee is type 2 and the byte at 62 is 2. Example: invitor
    // 2, invitee 1 gives true. Invitor 1, invitee 2, byte 2 and zero moves gives false.
    boolean result = (invitorType == 1 || inviteeType == 1) && !(data_moveCount == 0 && inviteeType == 2 && multiplierSide == 2);

    return result;
  }

// ========
// Event handling: All events are handled here
// ========

  private void debug_handleEvent(Event event) throws FatalErrorException
  {
    // Wraps handleEvent for the robot test mode. IDs 1000 to 1008 first configure the Robot or run
    // storage utilities. The event is then handled normally, and in robot mode 1 or 2 the event
    // just handled triggers a scripted reply through robot.sendEvent.
    Object parameters = event.getParameters();
    int eventID = event.getId();

    try
    {

      switch (eventID)
      {
        case 1000:
        {
          // Event 1000 erases all persisted data, as listed in the robot menu.
          persistanceManager.deleteAllData();

          break;
        }

        case 1001:
        {
          System.out.println("RMS content:");

          try
          {
            // Opens the record store named BGData, creating it if absent, only to print how many
            // records it holds.
            RecordStore recStore = RecordStore.openRecordStore("BGData", true);

            System.out.println("Number of records: " + recStore.getNumRecords());

            recStore.closeRecordStore();
          }
          catch (RecordStoreException e)
          {
            System.out.println("Error reading RMS!");
          }

          break;
        }

        case 1002:
        {
          showRobotMenu();

          break;
        }

        case 1004:
        {
          // Mode 0 returns to normal play, and the stack is rebuilt from the splash screen by
          // queuing event 6, as run() does at start.
          robot.setMode(0);

          screenStack.removeAllElements();

          eventManager.addEvent(6, false);

          break;
        }

        case 1005:
        {
          robot.setMode(1);

          showMinDelayRequester();

          break;
        }

        case 1006:
        {
          robot.setMode(2);

          showMinDelayRequester();

          break;
        }

        case 1007:
        {
          // A non-numeric delay text makes parseInt throw, which the catch below turns into a
          // FatalErrorException that ends the loop.
          robot.setMinDelays(Integer.parseInt((String) parameters));

          showMaxDelayRequester();

          break;
        }

        case 1008:
        {
          robot.setMaxDelays(Integer.parseInt((String) parameters));

          screenStack.removeAllElements();

          eventManager.addEvent(6, false);

          break;
        }
      }

    }
    catch (Exception exception)
    {
      throw new FatalErrorException(exception, "Error handling event " + Event.getName(eventID));
    }

    // Invitor: remember the phone number before the event is handled
    if (robot.getMode() == 1 && eventID == 34)
    {
      robotPhoneNumber = (String) parameters;
    }

    handleEvent(event);

    try
    {
      switch (robot.getMode())
      {
        case 1:
        {
          switch (eventID)
          { // Invitor events:
            case 9:
            {
              robot.sendEvent(eventManager, "Selecing opponent menu item", 15);

              break;
            }

            case 15:
            {
              robot.sendEvent(eventManager, "Select remote player type", 32, new Integer(1));

              break;
            }

            case 16:
            {
              String invitationText = "Time for a game?";
              robot.sendEvent(eventManager, "Invitation text enteret", 33, invitationText);

              break;
            }

            case 23:
            {
              if (robotPhoneNumber != null)
                robot.sendEvent(eventManager, "No known opponent number show requester", 34, robotPhoneNumber);

              break;
            }

            case 33:
            {
              robot.sendEvent(eventManager, "Player name entered", 23, "Mr. Invitor");

              break;
            }

            case 44:
            {
              // The robot presses key code 53 only on a local human's turn, and only in state 5,
              // where event 59 picks a checker up.
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 5)
                robot.sendEvent(eventManager, "Pickup checker", 1003, new Integer(53));

              break;
            }

            case 48:
            {
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 6)
                robot.sendEvent(eventManager, "Drop chekcer", 1003, new Integer(53));

              break;
            }

            case 58:
            {
              Message receivedMessage = (Message) parameters;
              // Same test as event 58 in handleEvent, so the scripted acceptance tells event 88
              // whether a running game must be torn down.
              boolean quit = SCREEN_NAME__GAME_CANVAS.equals(screenStack.getCurrentName());
              Object[] eventParameters = { receivedMessage, new Boolean(quit) };
              robot.sendEvent(eventManager, "Accepting invitation", 88, eventParameters);

              break;
            }

            case 59:
            {
              if (model.getCurrentPlayerType() == 2)
                robot.sendEvent(eventManager, "Move cursor", 1003, new Integer(52));

              break;
            }

            case 60:
            case 75:
            {
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 5)
                robot.sendEvent(eventManager, "Pickup checker", 1003, new Integer(53));

              break;
            }

            case 62:
            {
              robot.sendEvent(eventManager, "Dismiss \"moved received\" popup", 1003, new Integer(53));

              break;
            }

            case 77:
            {
              robot.sendEvent(eventManager, "Dismissing statistics", 78);

              break;
            }

            case 78:
            {
              robot.sendEvent(eventManager, "Selects opponent menu after ending game", 15);

              break;
            }

            case 82:
            {
              robot.sendEvent(eventManager, "Sending game closing text", 27, "Bye bye!");

              break;
            }

            case 99:
            {
              robot.sendEvent(eventManager, "Dismiss game over popup", 1003, new Integer(53));

              break;
            }

            case 100:
            {
              robot.sendEvent(eventManager, "*1* Dismissing cannot move popup ***", 1003, new Integer(53));

              break;
            }

            case 1003:
            {
              // Event 1003 passes the scripted key code straight to the board view as if the user
              // pressed it.
              view.keyPressed(((Integer) parameters).intValue());

              break;
            }
          }

          break;
        }

        case 2:
        {
          switch (eventID)
          { // Invitee events:
            case 21:
            {
              String acceptanceText = "I am in!";
              robot.sendEvent(eventManager, "Enter acceptance text", 22, acceptanceText);

              break;
            }

            case 22:
            {
              String playerName = "Mr. Invitee";
              robot.sendEvent(eventManager, "Provide player name", 24, playerName);

              break;
            }

            case 44:
            {
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 5)
                robot.sendEvent(eventManager, "Pickup checker", 1003, new Integer(53));

              break;
            }

            case 49:
            {
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 6)
                robot.sendEvent(eventManager, "Drop chekcer", 1003, new Integer(53));

              break;
            }

            case 55:
            {
              robot.sendEvent(eventManager, "Accept invitation", 21);

              break;
            }

            // The invitee presses key 54 where the invitor presses key 52; both cursor presses
            // happen only on a local human's turn.
            case 59:
            {
              if (model.getCurrentPlayerType() == 2)
                robot.sendEvent(eventManager, "Move cursor", 1003, new Integer(54));

              break;
            }

            case 60:
            case 75:
            {
              if (model.getCurrentPlayerType() == 2 && model.getCurrentState() == 5)
                robot.sendEvent(eventManager, "Pickup checker", 1003, new Integer(53));

              break;
            }

            case 62:
            {
              robot.sendEvent(eventManager, "Dimiss \"moved received\" popup", 1003, new Integer(53));

              break;
            }

            case 77:
            {
              robot.sendEvent(eventManager, "Dismissing statistics", 78);

              break;
            }

            case 99:
            {
              robot.sendEvent(eventManager, "Dismiss game over popup", 1003, new Integer(53));

              break;
            }

            case 100:
            {
              robot.sendEvent(eventManager, "*2* Dismissing cannot move popup ***", 1003, new Integer(53));

              break;
            }

            case 1003:
            {
              view.keyPressed(((Integer) parameters).intValue());

              break;
            }
          }

          break;
        }
      }
    }
    catch (Exception exception)
    {
      // Exceptions from the robot replies are wrapped with the event's name, as handleEvent does.
      throw new FatalErrorException(exception, "Error handling event " + Event.getName(eventID));
    }
  }

  private void handleEvent(Event event) throws FatalErrorException
  {
    Object parameters = event.getParameters();
    int eventID = event.getId();

    try
    {
      // Every non-fatal exception raised by a case is wrapped as a FatalErrorException naming the
      // event, which ends run(). Handlers that need another step queue it as a new event rather
      // than call it directly.
      switch (eventID)
      {
        case 1:
        {
          // Pause handshake: the event manager is blocked before notify() wakes pauseApp, so no
          // further event runs until startApp or destroyApp unblocks it.
          eventManager.block(true);
          synchronized (this) { this.notify(); }

          break;
        }

        case 3:
        {
          model.shutdown();
          break;
        }

        case 4:
        {
          // Used as the Back command of the declination text requester and as the completion event
          // of the invitation send and the game-close chains.
          navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          break;
        }

        case 5:
        {
          // Event 5 is the Back command of most requesters and simply removes the top screen.
          screenStack.pop();

          break;
        }

        case 6:
        {
          eventManager.addEvent(7, false);

          break;
        }

        case 7:
        {
          // The splash screen reports its completion with event 8, which pops it and opens the
          // main menu.
          SplashScreen splashScreen = new SplashScreen(SCREEN_NAME__SPLASH_SCREEN, eventManager, 8);
          screenStack.push(splashScreen);

          break;
        }

        case 8:
        {
          screenStack.pop();

          eventManager.addEvent(9, false);

          break;
        }

        case 9:
        {
          showMainMenu();

          break;
        }

        case 11:
        {
          // Instruction topics. When an item is picked, event 31 receives its object array: title
          // text ID, body text ID and optional substitution strings. Example: the second item
          // passes {18, 2, buttonTexts}, so text 2 is shown with the button texts filled in under
          // title 18.
          ListRequester list = new ListRequester(SCREEN_NAME__INSTRUCTION_TOPICS, eventManager, 58, 31);

          list.append(Local.getText(67), new Object[] { new Integer(17), new Integer(0), null });

          String[] buttonTexts = { "4", "6", "5", "0", Local.getText(32), Local.getText(34), Local.getText(35) };

          list.append(Local.getText(68), new Object[] { new Integer(18), new Integer(2), buttonTexts });
          list.append(Local.getText(69), new Object[] { new Integer(19), new Integer(3), null });
          list.append(Local.getText(70), new Object[] { new Integer(20), new Integer(1), null });

          // Back is bound to event 5, which pops this list; the same binding recurs on most
          // requesters.
          list.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(list);

          break;
        }

        case 12:
        {
          // Continue-game list; picking an item sends event 18 with the opponent's index in the
          // persisted arrays.
          ListRequester list = new ListRequester(SCREEN_NAME__CONTINUE_GAME_SELECTOR, eventManager, 57, 18);
          String[] opponentNames = getOpponentNames(true);
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          byte ordinal;

          for (byte opponentIndex = 0; opponentIndex < opponentTypes.length; opponentIndex++)
          {
            byte opponentType = opponentTypes[opponentIndex];

            // Reads as: keep the entry unless remote games are disallowed and it is type 1. The
            // item's value is the index in the persisted arrays, not the list position, so hidden
            // entries do not shift the indexes used by events 18, 30 and 80.
            if ((!isRemoteGamesAllowed() && 1 == opponentType) == false)
            {
              if (opponentType == 1)
              {
                byte[] gameData = (byte[]) persistanceManager.loadGame(opponentType, opponentNames[opponentIndex])[0];
                int locator = 60;

                byte invitorType = gameData[locator++];
                byte inviteeType = gameData[locator++];
                byte invited = gameData[locator++];

                // Marker passed as the first argument to append. If the byte at 62 is 1, the
                // invitor type decides; otherwise the invitee type does. Example: invitor 2,
                // invitee 1, byte 1 gives 1; invitor 1, invitee 2, byte 1 gives 2.
                if (invited == 1)
                  ordinal = invitorType == 2 ? (byte) 1 : (byte) 2;
                else
                  ordinal = inviteeType == 2 ? (byte) 1 : (byte) 2;

                if (ordinal == 2)
                {
                  // A marker of 2 becomes 1 when moves from that opponent are waiting to be
                  // applied.
                  boolean anyPendingMoves = persistanceManager.anyPendingMoves((byte) 1, opponentNames[opponentIndex]);

                  ordinal = anyPendingMoves ? (byte) 1 : (byte) 2;
                }
              }
              else
              {
                // Games of types 2 and 3 always show marker 1.
                ordinal = 1;
              }

              list.append(ordinal, opponentNames[opponentIndex], new Byte(opponentIndex));
            }
          }

          list.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(list);

          break;
        }

        case 13:
        {
          ListRequester list = new ListRequester(SCREEN_NAME__AVAILABLE_STATISTICS_LIST, eventManager, 61, 30);
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          String[] opponentNames = getOpponentNames(false);

          for (byte opponentIndex = 0; opponentIndex < opponentNames.length; opponentIndex++)
            if ((!isRemoteGamesAllowed() && 1 == opponentTypes[opponentIndex]) == false)
              list.append(opponentNames[opponentIndex], new Byte(opponentIndex));

          list.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(list);

          break;
        }

        case 14:
        {
          ListRequester list = new ListRequester(SCREEN_NAME__CLOSE_GAME_SELECTOR, eventManager, 56, 80);
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          String[] opponentNames = getOpponentNamesOfCloseableGames();

          for (byte opponentIndex = 0; opponentIndex < opponentNames.length; opponentIndex++)
            if ((!isRemoteGamesAllowed() && 1 == opponentTypes[opponentIndex]) == false)
              list.append(opponentNames[opponentIndex], new Byte(opponentIndex));

          list.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(list);

          break;
        }

        case 15:
        {
          // Item values are the type codes passed to event 32: 1 asks for an invitation, 2 starts
          // a local two-player game and 3 opens the computer-level selector. Type 1 is offered
          // only when remote games are allowed.
          ListRequester list = new ListRequester(SCREEN_NAME__OPPONENT_SELECTION_LIST, eventManager, 60, 32);

          if (isRemoteGamesAllowed())
            list.append(74, new Integer(1));

          list.append(73, new Integer(2));
          list.append(64, new Integer(3));

          list.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(list);

          break;
        }

        case 16:
        {
          // Invitation text box: text ID 51, initial text from text ID 5, at most 80 characters of
          // any input; confirming sends event 33 with the text.
          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__INVITATION_REQUESTER, eventManager, 51, Local.getText(5), 80, TextField.ANY, 33);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 17:
        {
          // Level selector with values 0, 1 and 2; picking one sends event 19.
          ListRequester radioButtons = new ListRequester(SCREEN_NAME__COMPUTER_LEVEL_SELECTOR, eventManager, 59, 19);

          radioButtons.append(62, new Byte((byte) 0));
          radioButtons.append(71, new Byte((byte) 1));
          radioButtons.append(65, new Byte((byte) 2));

          radioButtons.addCommand(87, Command.BACK, 1, 5);

          int index;

          // The stored default level is preselected. A stored value outside 1 and 2 selects the
          // first entry, level 0.
          switch (persistanceManager.getDefaultComputerPlayerLevel())
          {
            case 1:
              index = 1;
              break;

            case 2:
              index = 2;
              break;

            default:
              index = 0;
          }

          // The requester's displayable is an LCDUI List, so its selection is set directly before
          // the screen is pushed.
          List temp = (List) radioButtons.getDisplayable();


          temp.setSelectedIndex(index, true);


          screenStack.push(radioButtons);

          break;
        }

        // Restores a saved game chosen from the continue list. The Byte parameter is an index into
        // the aligned type and name arrays.
        case 18:
        {
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          String[] opponentNames = persistanceManager.getOpponentNames();

          byte opponentIndex = ((Byte) parameters).byteValue();
          byte opponentType = opponentTypes[opponentIndex];
          String opponentName = opponentNames[opponentIndex];

          Object[] gameData = persistanceManager.loadGame(opponentType, opponentName);

          byte[] bytes = (byte[]) gameData[0];

          // Remote games set up the message manager again from entries 1 to 5 of the stored remote
          // data before the board is built, because later move messages rely on it.
          if (opponentType == 1)
          {
            Object[] remoteData = (Object[]) gameData[1];

            messageManager.init((String) remoteData[1], (String) remoteData[2], (String) remoteData[3], (Integer) remoteData[4], (Integer) remoteData[5]);
          }

          // The last argument is true for a restored game here and false for a new game in event
          // 43.
          view = new BoardView(SCREEN_NAME__GAME_CANVAS, model, eventManager, Display.getDisplay(this), true);

          model.prepareSavedGame(bytes, eventManager, view);

          eventFeeder = new EventFeeder(eventManager, 375);

          // The stack is cleared before the canvas is pushed, so Back from the board cannot return
          // to the selector lists.
          screenStack.removeAllElements();

          screenStack.push(view);

          model.setView(view);

          // A saved game can resume only from state 4, by asking for a move, or from state 8, by
          // queuing event 75. Any other state ends the loop with a fatal error.
          switch (model.getCurrentState())
          {
            case 4:
              model.requestMove();

              break;
            case 8:
              eventManager.addEvent(75, true);

              break;

            default:
              throw new FatalErrorException("Do not know how to restart game!");
          }
          break;
        }

        case 19:
        {
          // Maps the chosen level to the text shown in the acknowledgement: 0 to 76, 1 to 81 and 2
          // to 78. Any other level leaves -1.
          int textID = -1;
          byte level = ((Byte) parameters).byteValue();

          switch (level)
          {
            case 0:
            {
              textID = 76;
              break;
            }

            case 1:
            {
              textID = 81;
              break;
            }

            case 2:
            {
              textID = 78;
              break;
            }
          }

          persistanceManager.setDefaultComputerPlayerLevel(level);
          // New-game parameter layout used by event 43: invitor type, invitee type, player name,
          // opponent name, initial move string and dice rolls. Here a type-2 invitor plays a
          // type-3 invitee with the other entries empty.
          Event newGameEvent = new Event(43, new Object[] { new Byte((byte) 2), new Byte((byte) 3), null, null, null, null });

          // The acknowledgement is held back by the stack and queued before the new game is
          // started.
          screenStack.setStalledAwknowledgement(84, textID, AlertType.CONFIRMATION);
          eventManager.addEvent(newGameEvent, true);

          break;
        }

        case 20:
        {
          // Back from the invitation form: the form is popped and the pending disturbance is
          // dropped, which also clears the transaction flag.
          screenStack.pop();

          handlingDisturbanceDone();

          break;
        }

        case 21:
        {
          // Accepting an invitation makes its sender the opponent before the acceptance text is
          // asked for; the text box then sends event 22.
          messageManager.disturberAcceptedAsOpponent();

          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__ACCEPTANCE_TEXT_REQUESTER, eventManager, 48, Local.getText(7), 80, TextField.ANY, 22);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 22:
        {
          // The acceptance text is kept in chatMessage until the acceptance message is sent in
          // event 61 or 44.
          chatMessage = (String) parameters;

          // Player-name box prefilled with the stored default name, at most 16 characters; it
          // sends event 24, whereas the invitor's identical box sends event 23.
          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__PLAYER_NAME_REQUESTER, eventManager, 53, persistanceManager.getDefaultPlayerName(), 16, TextField.ANY, 24);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 23:
        {
          String playerName = (String) parameters;

          // An empty name leaves the requester on screen and re-enables it rather than advancing.
          if (playerName.length() == 0)
          {
            screenStack.reenableCurrentUIComponent();

            break;
          }

          messageManager.setPlayerName(playerName);

          // The phone number box allows 20 characters in phone-number mode and sends event 34.
          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__PHONE_NUMBER_REQUESTER, eventManager, 52, "", 20, TextField.PHONENUMBER, 34);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 24:
        {
          String playerName = (String) parameters;
          // Read before any cleanup, since the opponent is the sender of the disturbance just
          // accepted.
          String opponentName = messageManager.getDisturberName();

          if (playerName.length() == 0)
          {
            screenStack.reenableCurrentUIComponent();

            break;
          }

          messageManager.setPlayerName(playerName);

          // Unless the model is in state 2, the state in which events 70 and 71 return to the main
          // menu, the running game is torn down before the remote game starts.
          if (model.getCurrentState() != 2)
            cleanUp();

          // A type-1 invitor against a local type-2 invitee, so event 43 treats this as a remote
          // game with the sender's name.
          Event newGameEvent = new Event(43, new Object[] { new Byte((byte) 1), new Byte((byte) 2), playerName, opponentName, null, null });

          eventManager.addEvent(newGameEvent, true);

          break;
        }

        case 25:
        {
          String chatMessage = (String) parameters;

          // Success and failure both lead to event 41, which leaves the invitation screens
          // whatever the send result.
          messageManager.sendDeclinationMessage(chatMessage, new Event(41), new Event(41));

          break;
        }

        case 27:
        {
          // Layout: closing text, opponent name, closing events, failure events; the last three
          // come from closeGame's parameters.
          Object[] stuff = (Object[]) parameters;
          String closingText = (String) stuff[0];
          String opponentName = (String) stuff[1];
          Event[] closingEvents = (Event[]) stuff[2];
          Event[] failEvents = (Event[]) stuff[3];

          String opponentURL = persistanceManager.getOpponentURL(opponentName);
          String playerName = persistanceManager.getPlayerName(opponentName);

          // Delete the remote game first once the closing message has been sent
          Event[] successEvents = new Event[closingEvents.length + 1];
          successEvents[0] = new Event(90, opponentName);

          for (int loop = 0; loop < closingEvents.length; loop++)
            successEvents[loop + 1] = closingEvents[loop];

          messageManager.sendCloseMessage(opponentURL, playerName, closingText, successEvents, failEvents);

          break;
        }

        case 29:
        {
          String chatMessage = (String) parameters;

          // An empty chat text keeps the requester open instead of sending.
          if (chatMessage.length() < 1)
          {
            screenStack.reenableCurrentUIComponent();

            break;
          }

          // Success and failure share event 70, which closes the chat screen and resumes the
          // feeder either way.
          Event workingEvent = new Event(70);

          messageManager.sendChatMessage(chatMessage, workingEvent, workingEvent);

          break;
        }

        case 30:
        {
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          String[] opponentNames = persistanceManager.getOpponentNames();

          byte opponentIndex = ((Byte) parameters).byteValue();
          Object[] gameData = persistanceManager.loadGame(opponentTypes[opponentIndex], opponentNames[opponentIndex]);

          byte[] modelBytes = (byte[]) gameData[0];

          // Loaded into the model without a view, only so its statistics can be read. Back on the
          // statistics screen sends event 85, which cleans up and returns to the menu.
          model.prepareSavedGame(modelBytes, eventManager, null);

          eventManager.addEvent(77, new Integer(85), true);

          break;
        }

        case 31:
        {
          Object[] stuff = (Object[]) parameters;
          int titleID = ((Integer) stuff[0]).intValue();
          int textID = ((Integer) stuff[1]).intValue();
          // The substitution strings are optional: they are read only when the array has a third
          // entry.
          String[] variables = stuff.length == 3 ? (String[]) stuff[2] : null;

          TextLister textDisplay = new TextLister(SCREEN_NAME__AN_INSTRUCTION_TOPIC, eventManager, titleID);

          textDisplay.append(Local.getText(textID, variables));
          textDisplay.addCommand(87, Command.BACK, 1, 5);
          screenStack.push(textDisplay);

          break;
        }

        case 32:
        {
          Event newEvent;

          // Value 1 opens the invitation text box and 3 the level selector; any other value, in
          // practice 2, starts a local two-player game at once.
          switch (((Integer) parameters).intValue())
          {
            case 1:
            {
              newEvent = new Event(16);

              break;
            }

            case 3:
            {
              newEvent = new Event(17);

              break;
            }

            default:
            { // Multiplayer
              newEvent = new Event(43, new Object[] { new Byte((byte) 2), new Byte((byte) 2), null, null, null, null });
            }
          }

          eventManager.addEvent(newEvent, true);

          break;
        }

        case 33:
        {
          // The invitation text is kept in chatMessage until event 34 sends it.
          chatMessage = (String) parameters;

          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__PLAYER_NAME_REQUESTER, eventManager, 53, persistanceManager.getDefaultPlayerName(), 16, TextField.ANY, 23);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 34:
        {
          String phoneNumber = (String) parameters;

          if (phoneNumber.length() == 0)
          {
            screenStack.reenableCurrentUIComponent();

            break;
          }

          // Only digits and '+' are accepted. For example, "+3581" passes, while "+35 81" fails on
          // the space and leaves the requester open for correction.
          boolean valid = true;

          for (int index = 0; index < phoneNumber.length(); index++)
          {
            char character = phoneNumber.charAt(index);

            if (!Character.isDigit(character) && character != '+')
            {
              valid = false;

              break;
            }
          }

          if (!valid)
          {
            screenStack.reenableCurrentUIComponent();

            break;
          }

          // One event serves both outcomes: event 4 rebuilds the main menu whether or not the
          // invitation was sent.
          Event doneEvent = new Event(4);

          messageManager.sendInvitationMessage(phoneNumber, chatMessage, doneEvent, doneEvent);

          break;
        }

        case 35:
        {
          // OK on a closing message: the game is removed, the disturbance is released and the chat
          // requester opens so the user can reply.
          dismissClosingMessage();
          handlingDisturbanceDone();
          eventManager.addEvent(40, true);

          break;
        }

        case 37:
        {
          // Incoming messages wait while another is in progress or while a screen that blocks them
          // is shown. Disturbances take precedence over pending moves.
          if (!isMessageTransaction() && isReadyToHandleAGeneralMessage())
          {
            if (isReadyToHandleADisturbanceMessage())
              handleDisturbanceMessage();
            else if (isReadyToHandleAMoveMessage())
              handleMoveMessage();
          }

          break;
        }

        case 38:
        {
          // Declining an invitation asks for a text, which event 25 sends.
          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__DECLINATION_TEXT_REQUESTER, eventManager, 50, Local.getText(6), 80, TextField.ANY, 25);

          textBox.addCommand(87, Command.BACK, 1, 5);

          screenStack.push(textBox);

          break;
        }

        case 39:
        {
          Object[] stuff = (Object[]) parameters;
          // The parameter array is reused unchanged: event 76 reads the message, the string and
          // the success and failure lists from it, and Cancel fires its failure list.
          Event[] sendAgainEvents = { new Event(5), new Event(76, parameters) };

          FormRequester form = new FormRequester(SCREEN_NAME__SEND_AGAIN_REQUESTER, eventManager, -1, 36, null);

          form.addCommand(15, Command.OK, 2, sendAgainEvents);
          form.addCommand(14, Command.CANCEL, 2, (Event[]) stuff[3]);

          screenStack.push(form);

          break;
        }

        case 40:
        {
          // The feeder is paused so scripted moves do not continue under the chat screen; events
          // 70 and 71 resume it.
          if (eventFeeder != null)
            eventFeeder.pause();

          TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__CHAT_TEXT_REQUESTER, eventManager, 54, "", 80, TextField.ANY, 29);

          // Back here sends event 70 instead of 5, so the feeder resumes and the menu is rebuilt
          // when no game screen is active.
          textBox.addCommand(87, Command.BACK, 1, 70);

          screenStack.push(textBox);

          break;
        }

        case 41:
        {
          // Two Back events are queued when the game canvas is current; otherwise the stack is
          // rebuilt from the main menu.
          if (SCREEN_NAME__GAME_CANVAS.equals(screenStack.getCurrentName()))
          {
            Event backEvent = new Event(5);

            eventManager.addEvent(backEvent, false);
            eventManager.addEvent(backEvent, false);
          }
          else
          {
            navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.
          }

          // The disturbance is released in both branches, which also clears the transaction flag
          // so new messages can be handled.
          handlingDisturbanceDone();

          break;
        }

        case 42:
        {
          // Failure path of a move send. The last saved copy of the remote game is reloaded, and
          // the board is rebuilt and restarted from it.
          Object[] gameData = persistanceManager.loadGame((byte) 1, messageManager.getOpponentName());

          screenStack.setStalledAwknowledgement(Local.getText(85), AlertType.CONFIRMATION);
          // The acknowledgement is held back and the old canvas removed without being shown,
          // before the old view is disposed and a new one pushed.
          screenStack.popInvisible();

          model.reset();
          view.dispose();

          view = new BoardView(SCREEN_NAME__GAME_CANVAS, model, eventManager, Display.getDisplay(this), true);

          screenStack.push(view);

          model.prepareSavedGame((byte[]) gameData[0], eventManager, view);
          model.setView(view);

          // Same restart rule as event 18: state 4 asks for a move, state 8 queues event 75, and
          // anything else is fatal.
          switch (model.getCurrentState())
          {
            case 4:
              model.requestMove();

              break;
            case 8:
              eventManager.addEvent(75, true);

              break;

            default:
              throw new FatalErrorException("Do not know how to restart game!");
          }
          break;
        }

        case 43:
        {
          Object[] newGameData = (Object[]) parameters;

          byte invitorType = ((Byte) newGameData[0]).byteValue();
          byte inviteeType = ((Byte) newGameData[1]).byteValue();
          // The saved-game slot's type: 1 if either side is type 1, else the invitee type.
          // Examples: (2, 3) gives 3, (2, 2) gives 2 and (1, 2) gives 1.
          byte opponentType = invitorType == 1 || inviteeType == 1 ? (byte) 1 : inviteeType;

          String opponentName = newGameData[3] == null ? null : (String) newGameData[3];

          // Only one saved game per slot is allowed. The user is asked via event 83 to delete the
          // old one; deleting (82) re-queues this same event, and cancelling sends event 81.
          if (isGameWithOpponentAlreadyRunning(opponentType, opponentName))
          {
            Event deleteEvent = new Event(82, new Object[] { new Byte(opponentType), opponentName, parameters });
            Event cancelEvent = new Event(81, new Byte(opponentType));

            eventManager.addEvent(83, new Object[] { opponentName, new Byte(opponentType), deleteEvent, cancelEvent }, true);

            break;
          }

          if ((invitorType == 1 || inviteeType == 1) && newGameData[5] != null)
          {
            byte[] rolls = (byte[]) newGameData[5];

            // Dice agreed with the remote side: -1 in the first entry means none were sent, and
            // the second pair is queued only after a first pair.
            if (rolls[0] != -1)
            {
              model.queueRoll(rolls[0], rolls[1]);

              if (rolls[2] != -1)
                model.queueRoll(rolls[2], rolls[3]);
            }
          }

          // Built with false for a new game. The stack is cleared before the canvas is pushed, and
          // setView happens before prepareNewGame.
          view = new BoardView(SCREEN_NAME__GAME_CANVAS, model, eventManager, Display.getDisplay(this), false);

          eventFeeder = new EventFeeder(eventManager, 375);

          screenStack.removeAllElements();
          screenStack.push(view);

          model.setView(view);
          model.prepareNewGame(invitorType, inviteeType);

          // Kept for event 44, which replays these moves once the board has been prepared.
          initialMoves = (String) newGameData[4];

          break;
        }

        case 44:
        {
          // Slot type for saving: the opponent's type when a local human is to move, otherwise the
          // current player's own type. Example: a human playing the computer, with the human to
          // move, saves under type 3.
          byte type = model.getCurrentPlayerType() == 2 ? model.getCurrentOpponentType() : model.getCurrentPlayerType();

          String playerName = null;
          String opponentName = null;
          String remoteAddress = null;

          int localChallenge = -1;
          int remoteChallenge = -1;

          // Remote details and challenges are stored only for net games; local saves pass nulls
          // and -1.
          if (model.isNetGame())
          {
            playerName = messageManager.getPlayerName();
            opponentName = messageManager.getOpponentName();
            remoteAddress = messageManager.getOpponentURL();
            localChallenge = messageManager.getLocalChallenge();
            remoteChallenge = messageManager.getRemoteChallenge();
          }

          byte[] bytes;

          // Serialised with false when a remote player is to move and with true otherwise.
          if (model.getCurrentPlayerType() == 1)
          {
            bytes = model.toByteArray(false);
          }
          else
          {
            bytes = model.toByteArray(true);
          }

          // Not saved while opening moves are still to be replayed; event 95 saves once a turn
          // completes.
          if (initialMoves == null || initialMoves.length() == 0)
          {
            persistanceManager.saveGame(type, playerName, opponentName, remoteAddress, localChallenge, remoteChallenge, bytes);

            if (model.getInvitorType() == 1 || model.getInviteeType() == 1)
              handlingDisturbanceDone();
          }

          model.requestMove();

          if (model.isNetGame() && model.getCurrentPlayerType() == 1)
          {
            // When the remote player is the invitor and is to move, this device just accepted. The
            // acceptance goes out with no moves and the current roll; failure queues event 98,
            // which deletes the game and returns to the menu.
            if (model.getCurrentPlayer() == model.getInvitor())
            {
              byte[] rolls = model.getCurrentRoll();

              messageManager.sendAcceptanceMessage(chatMessage, new byte[0], rolls[0], rolls[1], (byte) -1, (byte) -1, new Event(0), new Event(98, opponentName));
            }

            else
            {
              // Otherwise the invitor's opening moves received with the acceptance are replayed
              // through the feeder, then cleared.
              if (initialMoves != null && initialMoves.length() > 0)
                performMove(initialMoves);

              initialMoves = null;
            }
          }

          break;
        }

        case 48:
        {
          int gameState = model.getCurrentState();

          // The cursor moves only in state 5 (picking up) or state 6 (holding a checker).
          if (gameState == 5 || gameState == 6)
            model.moveCursorClockWise();

          break;
        }

        case 49:
        {
          int gameState = model.getCurrentState();

          if (gameState == 5 || gameState == 6)
            model.moveCursorCounterClockWise();

          break;
        }

        case 50:
        {
          byte destinationIndex = ((Byte) parameters).byteValue();

          // Jumps the cursor straight to a board index; performMove uses this to aim at source and
          // destination.
          model.jumpCursor(destinationIndex);

          break;
        }

        case 52:
        {

          if (model.isNetGame())
          {
            // In a net game, the final move is sent to the opponent when the invitor is type 1 and
            // white won, or the invitee is type 1 and black won. Success leads to event 99, which
            // deletes the saved game; failure leads to event 42, which restores it.
            if ((model.getInvitorType() == 1 && model.isWhiteWinner() || model.getInviteeType() == 1 && model.isBlackWinner()))
            {
              Event deathEvent = new Event(99);

              messageManager.sendMoveMessage(model.getAccumulatedMoves(), (byte) -1, (byte) -1, (byte) -1, (byte) -1, deathEvent, new Event(42));
            }

            else
            {
              // In the other cases the saved game is deleted at once with event 99.
              eventManager.addEvent(99, false);
            }
          }

          else
          {
            eventManager.addEvent(99, false);
          }

          break;
        }

        case 54:
        {
          // The view can be null between cleanUp and the next game, so a refresh request is
          // skipped then.
          if (view != null)
          {
            view.update();
          }

          break;
        }

        case 55:
        {
          Message requestMessage = (Message) parameters;

          // Invitation form showing the sender's name and text. OK accepts (21), Back dismisses
          // (20) and Cancel declines (38).
          FormRequester form = new FormRequester(SCREEN_NAME__INVITATION_LISTER, eventManager, 21, 33, new String[] { requestMessage.getSenderName(), requestMessage.getChatMessage() });

          form.addCommand(8, Command.OK, 1, 21);
          form.addCommand(87, Command.BACK, 2, 20);
          form.addCommand(13, Command.CANCEL, 3, 38);

          // Flashes and vibrates so the user notices the incoming message.
          mindMe();
          screenStack.push(form);

          break;
        }

        case 56:
        {
          Message chat = (Message) parameters;

          FormRequester form = new FormRequester(SCREEN_NAME__DECLINATION_MESSAGE_REQUESTER, eventManager, 23, 33, new String[] { chat.getSourcePhoneNumber(), chat.getChatMessage() });

          // OK closes the screens (41) and then opens a chat reply (40); Back only closes them.
          form.addCommand(10, Command.OK, 1, new Event[] { new Event(41), new Event(40) });
          form.addCommand(87, Command.BACK, 2, 41);

          mindMe();
          screenStack.push(form);

          break;
        }

        case 57:
        {
          Message chat = (Message) parameters;

          mindMe();

          String recipient = chat.getSenderName();

          // A chat without a sender name shows the source phone number instead.
          if (recipient == null || recipient.length() == 0)
            recipient = chat.getSourcePhoneNumber();

          FormRequester form = new FormRequester(SCREEN_NAME__CHAT_MESSAGE_REQUESTER, eventManager, 22, 33, new String[] { recipient, chat.getChatMessage() });

          form.addCommand(10, Command.OK, 1, new Event[] { new Event(71), new Event(40) });
          form.addCommand(87, Command.BACK, 1, 71);

          screenStack.push(form);

          break;
        }

        case 58:
        {
          Message reply = (Message) parameters;

          FormRequester form = new FormRequester(SCREEN_NAME__INVITATION_ACCEPTED_REQUESTER, eventManager, 23, 30, new String[] { reply.getSenderName(), reply.getChatMessage() });

          // Recorded when the form is built: if the board was showing, accepting (88) tears down
          // that game before starting the new remote one.
          boolean quit = SCREEN_NAME__GAME_CANVAS.equals(screenStack.getCurrentName());

          form.addCommand(9, Command.OK, 1, new Event(88, new Object[] { reply, new Boolean(quit) }));
          form.addCommand(88, Command.CANCEL, 1, 89);

          mindMe();
          screenStack.push(form);

          break;
        }

        case 59:
        {
          // A checker can be picked up only in state 5.
          if (model.getCurrentState() == 5)
            model.cursorPickUp();

          break;
        }

        case 60:
        {
          if (model.getCurrentState() == 6)
          {
            model.cursorRelease();

            // After a drop: state 4 asks for the next move, state 7 queues event 52 for the game's
            // end, and state 10 ends the turn. Then a committed dice usage of 4 sends the turn
            // (61); any other value shows the cannot-move popup (100).
            switch (model.getCurrentState())
            {
              case 4:
                model.requestMove();
                break;

              case 7:
                eventManager.addEvent(52, true);
                break;

              case 10:
              {
                if (model.getCommittedDiceUsage() == 4)
                  eventManager.addEvent(61, true);

                else
                  eventManager.addEvent(100, true);

                break;
              }
            }
          }

          break;
        }

        case 61:
        {
          Event nextTurnEvent = new Event(95);
          Event failEvent = new Event(42);

          // Against a remote opponent the transaction flag is set and the turn is sent along with
          // the next predicted roll. When the invitee makes the opening roll, the acceptance
          // message is sent, carrying the stored chatMessage. Success leads to event 95 and
          // failure to event 42.
          if (model.getCurrentOpponentType() == 1)
          {
            setMessageTransaction(true);

            byte[] rolls = model.getCurrentRoll();
            byte[] nextRolls = model.predictRoll(true);

            if (model.isInitialRoll() && model.getCurrentPlayer() == model.getInvitee())
              messageManager.sendAcceptanceMessage(chatMessage, model.getAccumulatedMoves(), rolls[0], rolls[1], nextRolls[0], nextRolls[1], nextTurnEvent, failEvent);
            else
              messageManager.sendMoveMessage(model.getAccumulatedMoves(), nextRolls[0], nextRolls[1], (byte) -1, (byte) -1, nextTurnEvent, failEvent);
          }
          else
          {
            // Local opponents go to the next turn at once.
            eventManager.addEvent(nextTurnEvent, false);
          }

          break;
        }

        case 62:
        {
          Message message = (Message) parameters;

          // The challenge values from the received move are stored before the popup, so later
          // sends use them.
          messageManager.setRemoteChallenge(message.getChallenge());
          messageManager.loadLocalChallenge(message.getSenderName());

          mindMe();

          Event nextEvent = new Event(67, message);

          // The view shows a move-received popup and queues event 67 with the message when it is
          // dismissed.
          view.informMoveReceived(nextEvent);

          break;
        }

        case 63:
        {
          // Each row is {Boolean apply, Byte source, Byte destination}; rows whose flag is false
          // are skipped. Event 73 is queued after the moves.
          Object[][] moves = (Object[][]) parameters;

          for (int moveIndex = 0; moveIndex < moves.length; moveIndex++)
          {
            Object[] move = moves[moveIndex];

            if (((Boolean) move[0]).booleanValue() == true)
            {
              performMove(((Byte) move[1]).byteValue(), ((Byte) move[2]).byteValue());
            }
          }

          Event delayEvent = new Event(73);

          eventManager.addEvent(delayEvent, false);
        }

        break;

        case 64:
        {
          int state = model.getCurrentState();

          // Keys reach the player only when a local human is to move, the game is not in state 7,
          // and the state is 5 or 6. The parameter is {key code, game action}.
          if (model.getCurrentPlayerType() == 2 && state != 7)
          {
            if (state == 5 || state == 6)
            {
              HumanPlayer player = (HumanPlayer) model.getCurrentPlayer();
              int keyCode = ((int[]) parameters)[0];
              int gameAction = ((int[]) parameters)[1];

              player.keyPressed(keyCode, gameAction);
            }
          }

          break;
        }

        case 65:
        {
          try
          {
            // Sleeps on the event thread itself, so no other event is handled for that many
            // milliseconds; performMove queues a 1000 ms pause this way.
            Thread.sleep(((Integer) parameters).intValue());
          }
          catch (InterruptedException e)
          {
          }

          break;
        }

        case 66:
        {
          eventManager.addEvent(44, true);

          break;
        }

        case 67:
        {
          Message message = (Message) parameters;

          // Dice from the opponent: the old pair is queued first and the new pair after it, and -1
          // marks a pair that was not sent.
          if (message.getOldDie1() != -1)
          {
            model.queueRoll(message.getOldDie1(), message.getOldDie2());

            if (message.getNewDie1() != -1)
              model.queueRoll(message.getNewDie1(), message.getNewDie2());
          }

          String moves = message.getAccumulatedMoves();

          // A string longer than two characters holds at least one source and destination, such as
          // "8,5". Anything shorter means the opponent could not move, so the cannot-move popup is
          // shown.
          if (moves.length() > 2)
          {
            performMove(moves);
          }
          else
          {
            eventManager.addEvent(100, true);
          }

          break;
        }

        case 68:
        {
          cleanUp();

          break;
        }

        case 69:
        {
          // Dismissing the cannot-move popup (queued by event 100) ends the turn through event 61.
          eventManager.addEvent(61, false);

          break;
        }

        case 70:
        {
          // Chat closed: the menu is rebuilt when the model is in state 2; otherwise the chat
          // screen is popped back to the board.
          if (model.getCurrentState() == 2)
            navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          else
            screenStack.pop();

          if (eventFeeder != null)
            eventFeeder.resume();

          break;
        }

        case 71:
        {
          if (model.getCurrentState() != 2)
          {
            screenStack.pop();

            if (eventFeeder != null)
              eventFeeder.resume();
          }
          else
          {
            navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.
          }

          handlingDisturbanceDone();

          break;
        }

        case 74:
        {
          // Reached from event 98 after an acceptance could not be sent: the game is torn down,
          // the menu is rebuilt and the transaction flag is cleared.
          cleanUp();

          navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          setMessageTransaction(false);

          break;
        }

        case 75:
        {
          // Asks the player to be moved for a move. If that leaves state 10 for a player that is
          // not remote, the cannot-move popup is queued. Finally the transaction flag is cleared.
          model.keepGameValue();
          model.requestMove();

          if (model.getCurrentState() == 10 && model.getCurrentPlayerType() != 1)
            eventManager.addEvent(100, true);

          setMessageTransaction(false);

          break;
        }

        case 76:
        {
          Object[] stuff = (Object[]) parameters;

          // Resends a failed message with the same target string and success and failure lists.
          messageManager.sendMessage((Message) stuff[0], (String) stuff[1], (Event[]) stuff[2], (Event[]) stuff[3]);

          break;
        }

        case 77:
        {
          if (eventFeeder != null)
            eventFeeder.pause();

          // The parameter is the Back event ID: 85 when opened from the menu's statistics list, 78
          // when opened in a game through event 79.
          TextLister textLister = new TextLister(SCREEN_NAME__STATISTICS_SCREEN, eventManager, 24);

          textLister.append(getStatisticsString());
          textLister.addCommand(87, Command.BACK, 1, ((Integer) parameters).intValue());
          screenStack.push(textLister);

          break;
        }

        case 78:
        {
          screenStack.pop();

          if (eventFeeder != null)
            eventFeeder.resume();

          // Re-enables key handling on the board. This requires a view, so event 78 is used only
          // while a game is shown.
          view.handleKeyPresses(true);

          // State 7 is the game-over state (see event 60), so the finished game is torn down here.
          if (model.getCurrentState() == 7)
          {
            cleanUp();
            navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.
          }

          break;
        }

        case 79:
        {
          eventManager.addEvent(77, new Integer(78), true);

          if (model.isNetGame())
            setMessageTransaction(false);

          break;
        }

        case 80:
        {
          byte[] opponentTypes = persistanceManager.getOpponentTypes();
          String[] opponentNames = persistanceManager.getOpponentNames();

          byte opponentIndex = ((Byte) parameters).byteValue();
          byte opponentType = opponentTypes[opponentIndex];
          String opponentName = opponentNames[opponentIndex];

          // Local games are shown under localised names (text 82 or 77) instead of their stored
          // names before closing.
          switch (opponentType)
          {
            case 2:
              opponentName = Local.getText(82);
              break;

            case 3:
              opponentName = Local.getText(77);
              break;
          }

          // Success rebuilds the menu (4). Failure shows acknowledgement 91 with the name and then
          // rebuilds the menu. informOpponentOnClose decides whether a closing text is asked for
          // first.
          closeGame(opponentType, opponentName, new Event[] { new Event(4) }, new Event[] { new Event(91, opponentName), new Event(4) }, informOpponentOnClose(opponentType, opponentName));

          break;
        }

        case 81:
        {
          screenStack.setStalledAwknowledgement(Local.getText(83), AlertType.INFO);

          // Type 1 games came from an accepted disturbance, so that disturbance is released as
          // well.
          if (((Byte) parameters).byteValue() == 1)
            handlingDisturbanceDone();

          navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          break;
        }

        case 82:
        {
          Object[] stuff = (Object[]) parameters;

          String opponentName = (String) stuff[1];

          byte opponentType = ((Byte) stuff[0]).byteValue();

          switch (opponentType)
          {
            case 2:
              opponentName = Local.getText(82);
              break;

            case 3:
              opponentName = Local.getText(77);
              break;
          }

          // After the old game is deleted, the original new-game parameters are queued again as
          // event 43, so the new game starts with the same settings.
          closeGame(opponentType, opponentName, new Event[] { new Event(43, stuff[2]) }, new Event[] { new Event(0) }, informOpponentOnClose(opponentType, opponentName));

          break;
        }

        case 83:
        {
          Object[] stuff = (Object[]) parameters;

          String opponentName = (String) stuff[0];
          byte opponentType = ((Byte) stuff[1]).byteValue();
          Event deleteEvent = (Event) stuff[2];
          Event cancelEvent = (Event) stuff[3];

          // The confirmation names local games by text 31 or 27, which differ from the texts used
          // when closing.
          switch (opponentType)
          {
            case 2:
              opponentName = Local.getText(31);
              break;

            case 3:
              opponentName = Local.getText(27);
              break;
          }

          FormRequester form = new FormRequester(SCREEN_NAME__CLOSE_CURRENT_GAME_REQUESTER, eventManager, -1, 26, new String[] { opponentName });

          form.addCommand(15, Command.OK, 2, deleteEvent);
          form.addCommand(14, Command.CANCEL, 2, cancelEvent);

          screenStack.push(form);

          break;
        }

        case 84:
        {
          FatalErrorException error;

          // Accepts either a ready FatalErrorException or {exception, text}. Either way the error
          // is thrown, which ends the event loop with an alert.
          if (parameters instanceof FatalErrorException)
          {
            error = (FatalErrorException) parameters;
          }
          else
          {
            Object[] stuff = (Object[]) parameters;

            Exception exception = (Exception) stuff[0];
            String text = (String) stuff[1];

            error = new FatalErrorException(exception, text);
          }

          throw error;
        }

        case 85:
        {
          cleanUp();

          navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          break;
        }

        case 86:
        {
          Message message = (Message) parameters;

          // Every incoming message is queued. Away from the board the user is alerted, and an open
          // continue-game list is rebuilt so its markers match the new message.
          messageManager.queueMessage(message);

          if (!SCREEN_NAME__GAME_CANVAS.equals(screenStack.getCurrentName()))
          {
            mindMe();

            if (SCREEN_NAME__CONTINUE_GAME_SELECTOR.equals(screenStack.getCurrentName()))
            {
              screenStack.popInvisible(); // Rebuild the continue game selector so it reflects the new message.
              eventManager.addEvent(12, false);
            }
          }

          break;
        }

        case 87:
        {
          String senderName = (String) parameters;

          mindMe();

          Alert alert = new Alert("", Local.getText(66, new String[] { senderName }), null, AlertType.WARNING);

          // Only one illegal-message alert at a time: nothing is pushed while an Alert is current.
          // Dismissal queues event 96, which pops it and clears the transaction flag.
          if (!(screenStack.getDisplay().getCurrent() instanceof Alert))
          {
            AlertDismissInformer informer = new AlertDismissInformer(SCREEN_NAME__ILLEGAL_MESSAGE_SCREEN, eventManager, new Event(96));

            screenStack.push(alert, informer);
          }

          break;
        }

        case 88:
        {
          Object[] receivedData = (Object[]) parameters;
          Message reply = (Message) receivedData[0];
          // Rolls in the order event 43 expects: old pair first, then new pair.
          byte[] rolls = { reply.getOldDie1(), reply.getOldDie2(), reply.getNewDie1(), reply.getNewDie2() };
          boolean quit = ((Boolean) receivedData[1]).booleanValue();

          // If the board was showing when the acceptance arrived, the running game is torn down
          // before the new one starts.
          if (quit)
          {
            cleanUp();
            navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.

          }

          messageManager.setPlayerName(reply.getInvitorName());
          messageManager.disturberAcceptedAsOpponent();

          // This device invited, so the local invitor is type 2 and the remote invitee type 1. The
          // reply's accumulated moves become the initial moves replayed by event 44.
          Event invitationAcknowledgedByInvitor = new Event(43, new Object[] { new Byte((byte) 2), new Byte((byte) 1), messageManager.getPlayerName(), reply.getSenderName(), reply.getAccumulatedMoves(), rolls });

          eventManager.addEvent(invitationAcknowledgedByInvitor, true);

          break;
        }

        case 89:
        {
          // Cancelling the acceptance form pops it and drops the disturbance.
          screenStack.pop();
          handlingDisturbanceDone();

          break;
        }

        case 90:
        {
          // First success step of a closing message: the remote game is deleted with an
          // acknowledgement.
          deleteGame((byte) 1, (String) parameters);

          break;
        }

        case 91:
        {
          String opponentName = (String) parameters;

          screenStack.setStalledAwknowledgement(80, opponentName, AlertType.INFO);

          break;
        }

        case 92:
        {
          Message message = (Message) parameters;
          boolean knownOpponent = false;
          String[] opponentNames = persistanceManager.getOpponentNames();
          String senderName = message.getSenderName();

          // A closing message is shown only when its sender matches the name of a saved opponent.
          // Otherwise it is discarded and reported as illegal through event 87.
          if (senderName != null && opponentNames != null)
          {
            for (int index = 0; index < opponentNames.length; index++)
            {
              if (senderName.equals(opponentNames[index]))
              {
                knownOpponent = true;

                break;
              }
            }
          }

          if (knownOpponent)
          {
            // OK (35) removes the game and opens a reply chat; Back (93) removes it without a
            // reply.
            FormRequester form = new FormRequester(SCREEN_NAME__CLOSING_MESSAGE_REQUESTER, eventManager, 16, message.getChatMessage());

            form.addCommand(10, Command.OK, 1, 35);
            form.addCommand(87, Command.BACK, 2, 93);

            mindMe();
            screenStack.push(form);

            break;
          }

          messageManager.deletePendingDisturbance();

          Event illegalMessageEvent = new Event(87, senderName == null ? "" : senderName);

          eventManager.addEvent(illegalMessageEvent, false);

          break;
        }

        case 93:
        {
          dismissClosingMessage();
          handlingDisturbanceDone();

          break;
        }

        case 94:
        {
          // Makes the current opponent the disturber, then opens the chat requester.
          messageManager.prepareOpponentDisturbance();

          eventManager.addEvent(40, false);

          break;
        }

        case 95:
        {
          // Advances the turn and queues event 75 to ask the next player for a move, then saves so
          // the game can be resumed from this point.
          model.nextTurn();

          eventManager.addEvent(75, true);

          if (model.isNetGame())
          {
            String opponentName = messageManager.getOpponentName();
            byte type = model.getCurrentPlayerType() == 2 ? model.getCurrentOpponentType() : model.getCurrentPlayerType();

            persistanceManager.saveGame(type, messageManager.getPlayerName(), opponentName, messageManager.getOpponentURL(), messageManager.getLocalChallenge(), messageManager.getRemoteChallenge(), model.toByteArray(false));

            // On the invitor's first roll with a local human to move, the disturbance is released.
            // Otherwise the pending moves from this opponent, now applied, are deleted.
            if (model.isInitialRoll() && model.getCurrentPlayerType() == 2 && model.getCurrentPlayer() == model.getInvitor())
              handlingDisturbanceDone();
            else
              messageManager.deletePendingMoves(opponentName);
          }
          else
          {
            // Local games are saved under the current player's type when the current player's
            // colour is 2, and under the opponent's type otherwise, serialised with true.
            byte type = model.getCurrentPlayerColor() == 2 ? model.getCurrentPlayerType() : model.getCurrentOpponentType();

            persistanceManager.saveGame(type, null, null, null, -1, -1, model.toByteArray(true));
          }

          break;
        }

        case 96:
        {
          screenStack.pop();

          setMessageTransaction(false);

          break;
        }

        case 97:
        {
          Object[] stuff = (Object[]) parameters;

          deleteGame(((Byte) stuff[0]).byteValue(), (String) stuff[1]);

          break;
        }

        case 98:
        {
          deleteGame((byte) 1, (String) parameters);
          eventManager.addEvent(74, false);

          break;
        }

        case 99:
        {
          // Finished remote games are deleted by opponent name; local games by the invitee type,
          // with no name.
          if (model.isNetGame())
            persistanceManager.deleteGame((byte) 1, messageManager.getOpponentName());

          else
            persistanceManager.deleteGame(model.getInviteeType(), null);

          break;
        }

        case 100:
        {
          Event cannotMoveDismissedEvent = new Event(69);

          // Shows the cannot-move popup, whose dismissal queues event 69 to end the turn.
          view.informCannotMove(cannotMoveDismissedEvent);

          break;
        }
      }
    }
    catch (FatalErrorException e)
    {
      // Rethrown unchanged so the original text survives. Other exceptions are wrapped with the
      // event's name.
      throw e;
    }
    catch (Exception exception)
    {
      throw new FatalErrorException(exception, "Error handling event " + Event.getName(eventID));
    }
  }

  /**
   * Lets subclasses queue events. Returns null until the first startApp has run.
   */
  protected EventManager getEventManager()
  {
    return eventManager;
  }

// ========
// Private helper methods
// ========

  private boolean isReadyToHandleADisturbanceMessage()
  {
    // Pending disturbances (invitations, replies, chats and closing messages) come from persisted
    // storage.
    boolean result = persistanceManager.anyPendingDisturbances();

    return result;
  }

  private boolean isReadyToHandleAMoveMessage() throws FatalErrorException
  {
    boolean gameCanvasRequired = false;
    boolean netGameRequired = false;
    boolean messageRequired = false;


    if (model.getCurrentState() != 2)
    {
      // && binds tighter than ||, so state 10 qualifies on any screen, while state 5 also needs
      // the board to be current. For example, a board in state 6, with a checker held, is not
      // ready, and the move waits for the next event 37.
      if (SCREEN_NAME__GAME_CANVAS.equals(screenStack.getCurrentName()) && model.getCurrentState() == 5
          || model.getCurrentState() == 10)
      {
        gameCanvasRequired = true;
      }

      if (gameCanvasRequired)
      {
        // Only remote games can receive moves.
        netGameRequired = (model.getInviteeType() == 1 || model.getInvitorType() == 1);
      }

      if (netGameRequired)
      {
        // Uses the message manager's current opponent, so this test is reached only for net games,
        // where that manager has been set up.
        messageRequired = persistanceManager.anyPendingMoves((byte) 1, messageManager.getOpponentName());
      }
    }

    boolean result = gameCanvasRequired && netGameRequired && messageRequired;


    return result;
  }

  private boolean isReadyToHandleAGeneralMessage()
  {
    boolean result = false;
    String currentState = screenStack.getCurrentName();

    // Messages wait while the splash, statistics or chat text screen is current. Any other screen
    // name, including an unnamed one, allows them.
    if (SCREEN_NAME__SPLASH_SCREEN.equals(currentState))
      return result;

    if (SCREEN_NAME__STATISTICS_SCREEN.equals(currentState))
      return result;

    if (SCREEN_NAME__CHAT_TEXT_REQUESTER.equals(currentState))
      return result;

    return true;
  }

  private void handleMoveMessage() throws FatalErrorException
  {
    // Setting the flag makes later 37 events skip until event 75, 74, 79 or 96 clears it.
    setMessageTransaction(true); // Touch this only after isReadyToHandle....

    Message receivedWhileNotInATable = messageManager.getPendingMove(messageManager.getOpponentName());

    eventManager.addEvent(62, receivedWhileNotInATable, true);
  }

  private void handleDisturbanceMessage() throws FatalErrorException
  {
    setMessageTransaction(true); // Touch this only after isReadyToHandle....

    int nextEventID;
    Message disturbance = messageManager.getPendingDisturbance();
    int disturbanceType = disturbance.getType();

    // Disturbance types map to handlers: 0 invitation (55), 1 declination (56), 2 chat (57), 3
    // acceptance (58) and 5 closing (92). Any other type posts no event.
    switch (disturbanceType)
    {
      case 0:
      {
        nextEventID = 55;

        break;
      }

      case 1:
      {
        nextEventID = 56;

        break;
      }

      case 2:
      {
        nextEventID = 57;

        break;
      }

      case 3:
      {
        nextEventID = 58;

        break;
      }

      case 5:
      {
        nextEventID = 92;

        break;
      }

      default:
      {
        nextEventID = -1;
      }
    }


    if (nextEventID != -1)
    {
      eventManager.addEvent(nextEventID, disturbance, true);
    }
  }

  /**
   * Handles a closing message from an opponent: that opponent's saved remote game is deleted
   * first. The disturber name must be non-null, since equals() is called on it.
   */
  private void dismissClosingMessage() throws FatalErrorException, IOException
  {
    String opponentNameOfClosingMessage = messageManager.getDisturberName();
    String opponentNameOfCurrentGame = messageManager.getOpponentName();

    persistanceManager.deleteGame((byte) 1, opponentNameOfClosingMessage);

    // With no game shown (state 2) the menu is rebuilt. If the closer is the current opponent, the
    // game is torn down too; otherwise only the closing form is popped, leaving the other game on
    // screen.
    if (model.getCurrentState() == 2)
    {
      navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.
    }
    else
    {
      if (opponentNameOfClosingMessage.equals(opponentNameOfCurrentGame))
      {
        cleanUp();
        navigateToRoot(); // navigateToRoot() shows main menu when stack is empty.
      }
      else
      {
        screenStack.pop();
      }
    }
  }

  private void navigateToRoot() throws IOException
  {
    // Empties the stack before the menu is pushed, so the menu is its only screen.
    screenStack.removeAllElements();

    showMainMenu();
  }

  private boolean isAnyGamesSaved() throws IOException
  {
    boolean result = persistanceManager.anySavedGames();

    // When remote games are disallowed, only saved games of other types count. Example: saved
    // types {1, 1} give false and {1, 3} give true.
    if (result && !isRemoteGamesAllowed())
    {
      byte[] opponentTypes = persistanceManager.getOpponentTypes();

      result = false;

      for (byte index = 0; index < opponentTypes.length; index++)
      {
        byte opponentType = opponentTypes[index];

        if (1 != opponentType)
          result = true;
      }
    }

    return result;
  }

  private void showMainMenu() throws IOException
  {
    // Menu items are a text ID and the event they send. Resume (12), statistics (13) and close
    // (14) appear only with saved games, while new game (15) and instructions (11) always do. Exit
    // sends event 3.
    Menu menu = new Menu(SCREEN_NAME__MAIN_MENU, eventManager, 55);

    if (isAnyGamesSaved())
    {
      menu.append(89, 12);
      menu.append(75, 13);
      menu.append(63, 14);
    }

    menu.append(72, 15);
    menu.append(91, 11);

    menu.addCommand(90, Command.EXIT, 1, 3);

    screenStack.push(menu);
  }

// ========
// Robot code
// ========

  private void showMinDelayRequester()
  {

    // Numeric box of up to 4 digits with default 300, and 350 for the max box; the values go to
    // events 1007 and 1008.
    TextBoxRequester requester = new TextBoxRequester("Min delay", eventManager, "Min deplay", "300", 4, TextField.NUMERIC, 1007, null);
    screenStack.push(requester);
  }

  private void showMaxDelayRequester()
  {

    TextBoxRequester requester = new TextBoxRequester("Max delay", eventManager, "Max deplay", "350", 4, TextField.NUMERIC, 1008, null);
    screenStack.push(requester);
  }

  private void showRobotMenu()
  {

    // Robot menu: 1004 to 1006 pick the mode, 1000 erases the store and 1001 prints its record
    // count.
    Menu menu = new Menu("Robot mode", eventManager, "Robot mode");

    menu.append("Normal", 1004);
    menu.append("Invitor", 1005);
    menu.append("Invitee", 1006);
    menu.append("ERASE RMS", 1000);
    menu.append("LIST RMS", 1001);

    menu.addCommand(90, Command.EXIT, 1, 3);

    screenStack.push(menu);

  }

// ========
// Reseting methods
// ========

  private void cleanUp()
  {
    // The feeder is disposed first so it stops queuing moves, then the event manager is emptied.
    // Events queued before cleanUp are therefore dropped, which is why callers queue or perform
    // follow-ups only after it.
    if (eventFeeder != null)
    {
      eventFeeder.dispose();
      eventFeeder = null;
    }

    eventManager.empty();

    // The model is fetched again from Model.getInstance() for the next game.
    model = Model.getInstance();

    if (view != null)
    {
      view.dispose();
      view = null;
    }

    // Challenges belong to the game just ended, so they are cleared while the message manager
    // itself is kept.
    if (messageManager != null)
      messageManager.clearChallenges();
  }

  private void closeGame(byte type, String opponentName, Event[] closingEvents, Event[] succesOrFailEvents, boolean informOpponentToo) throws IOException
  {
    // With a closing text, the requester carries {name, closing events, failure events} and sends
    // event 27. Otherwise the game is deleted now and the closing events are queued in order.
    if (informOpponentToo)
    {
      Object[] parameters = { opponentName, closingEvents, succesOrFailEvents };
      TextBoxRequester textBox = new TextBoxRequester(SCREEN_NAME__CLOSING_TEXT_REQUESTER, eventManager, 49, Local.getText(4), 80, TextField.ANY, 27, parameters);

      textBox.addCommand(87, Command.BACK, 1, 5);

      screenStack.push(textBox);
    }
    else
    {
      deleteGame(type, opponentName);
      for (int loop = 0; loop < closingEvents.length; loop++)
        eventManager.addEvent(closingEvents[loop], true);
    }
  }

  private void deleteGame(byte type, String opponentName) throws IOException
  {
    persistanceManager.deleteGame(type, opponentName);

    // The acknowledgement (text 79 with the name) is held back by the stack and shown later.
    screenStack.setStalledAwknowledgement(79, opponentName, AlertType.INFO);
  }

// ========
// Private acquisition methods
// ========

  private boolean isGameWithOpponentAlreadyRunning(byte type, String opponentName) throws IOException
  {
    String[] existingOpponentNames = persistanceManager.getOpponentNames();
    byte[] opponentTypes = persistanceManager.getOpponentTypes();
    boolean result = false;

    // Local types allow one saved game per type, so any match is enough. Remote games match on
    // name, and a null name there would fail on equals(). Example: saved types {3} make a new
    // computer game clash, but not a local two-player game.
    for (byte index = 0; index < opponentTypes.length; index++)
    {
      if (opponentTypes[index] == type)
      {
        if (type != 1)
        {
          return true;
        }
        else
        {
          if (opponentName.equals(existingOpponentNames[index]))

            return true;
        }
      }
    }

    return result;
  }

  private void handlingDisturbanceDone() throws FatalErrorException
  {
    // Requires a message manager. Clearing the flag here lets the next event 37 handle another
    // message.
    messageManager.deletePendingDisturbance();
    setMessageTransaction(false);
  }

  private String[] getOpponentNamesOfCloseableGames() throws IOException
  {
    return getOpponentNames(false);
  }

  private String[] getOpponentNames(boolean soundsBetter) throws IOException
  {
    // Returns names aligned with the persisted type array. Remote names are kept, and local games
    // get text 73 (type 2) or 64 (type 3) when the flag is true, or texts 12 and 11 otherwise. Any
    // other type leaves null.
    String[] opponentNames = persistanceManager.getOpponentNames();
    byte[] opponentTypes = persistanceManager.getOpponentTypes();
    String[] result = new String[opponentNames.length];

    for (int index = 0; index < opponentTypes.length; index++)
    {
      switch (opponentTypes[index])
      {
        case 1:
          result[index] = opponentNames[index]; // Leave name as entered
          break;
        case 2:
          result[index] = Local.getText(soundsBetter ? 73 : 12);
          break;
        case 3:
          result[index] = Local.getText(soundsBetter ? 64 : 11);
          break;
      }
    }

    return result;
  }

  private String getStatisticsString() throws FatalErrorException
  {

    StringBuffer buffer = new StringBuffer();

    // Started at:
    int[] startTime = Tools.getTimeElements(model.getStartTime());
    // Text 38 substitutes these eleven values: start time in entries 0 to 4, current duration in 5
    // to 7, the move count in 8, and black and white pip counts in 9 and 10.
    String[] replacements = new String[11]; // Danger: This array must match the size of the text ID.

    replacements[0] = Integer.toString(startTime[0]);
    replacements[1] = Tools.forceTwoDigits(startTime[1]);
    replacements[2] = Tools.forceTwoDigits(startTime[2]);
    replacements[3] = Tools.forceTwoDigits(startTime[3]);
    replacements[4] = Tools.forceTwoDigits(startTime[4]);

    // Current duration:
    int[] time = Tools.convertDuration(model.getCurrentDuration());

    replacements[5] = Integer.toString(time[0]);
    replacements[6] = Tools.forceTwoDigits(time[1]);
    replacements[7] = Tools.forceTwoDigits(time[2]);

    // Moves:
    replacements[8] = Integer.toString(model.getCurrentNumberOfMoves());
    replacements[9] = Integer.toString(model.getBlackPipCount());
    replacements[10] = Integer.toString(model.getWhitePipCount());

    buffer.append(Local.getText(38, replacements));

    // Computer level if playing the computer:
    if (model.getInviteeType() == 3)
    {
      String easyText = null;


      switch (((ComputerPlayer) model.getInvitee()).getLevel())
      {
        case 0:
          easyText = Local.getText(25);

          break;
        case 1:
          easyText = Local.getText(29);

          break;
        case 2:
          easyText = Local.getText(28);

          break;
      }


      buffer.append("\n");
      buffer.append(Local.getText(37, new String[] { easyText }));
    }


    return buffer.toString();
  }

// ========
// Move feeding methods
// ========

  private void performMove(byte sourceIndex, byte destinationIndex) throws FatalErrorException
  {
    // Pause before the first move of a turn
    if (model.getCommittedDiceUsage() == -1)
      eventFeeder.addEvent(new Event(65, new Integer(1000)));

    // A move is replayed as four queued events: jump to the source, pick up, jump to the
    // destination, release. Example: source 13, destination 7 queues 50(13), 59, 50(7), 60, with a
    // 1000 ms pause (65) first when no dice are committed yet (-1).
    eventFeeder.addEvent(new Event(50, new Byte(sourceIndex)));
    eventFeeder.addEvent(new Event(59));
    eventFeeder.addEvent(new Event(50, new Byte(destinationIndex)));
    eventFeeder.addEvent(new Event(60));
  }

  private void performMove(String moves) throws FatalErrorException
  {
    // The cursor is enabled before the feeder replays moves through it.
    model.enableCursor();

    // Moves are comma separated source/destination pairs
    Vector vector = new Vector();
    int max;
    int j = 0;

    // Splits on commas; a trailing piece without a comma is taken up to the end of the string.
    while (j < moves.length())
    {
      max = moves.indexOf(',', j);

      if (max == -1)
        max = moves.length();

      vector.addElement(moves.substring(j, max));
      j = max + 1;
    }

    // Fields are consumed in pairs. Example: "13,7,8,5" gives moves (13,7) and (8,5). An odd
    // number of fields or a non-numeric field throws, which handleEvent turns into a
    // FatalErrorException.
    for (int i = 0; i < vector.size(); i++)
    {
      byte sourceIndex = Byte.parseByte((String) vector.elementAt(i));

      i++;

      byte destinationIndex = Byte.parseByte((String) vector.elementAt(i));

      performMove(sourceIndex, destinationIndex);
    }
  }

// ========
// Helper methods
// ========


  private void mindMe()
  {

    Display display = Display.getDisplay(this);

    // Flashes the backlight for 5000 ms and vibrates for 1000 ms to get the user's attention.
    display.flashBacklight(5000);
    display.vibrate(1000);
  }

  private void sendBugReport(Throwable reason, String tip)
  {

    String platform;

    try
    {
      // Reading the platform property is guarded, and "Unknown" is used if it throws.
      platform = System.getProperty("microedition.platform");
    }
    catch (Exception e)
    {
      platform = "Unknown";
    }

    try
    {


      MessageConnection msgCon = (MessageConnection) Connector.open("sms://+15555550100");
      try
      {
      TextMessage textMsg = (TextMessage) msgCon.newMessage(MessageConnection.TEXT_MESSAGE);
      StringBuffer buf = new StringBuffer();

      // The report text holds the MIDlet's name and version, the platform, the throwable's class
      // name when present, and the tip.
      buf.append("BUGREPORT - ");
      buf.append(getAppProperty("MIDlet-Name"));
      buf.append(" v");
      buf.append(getAppProperty("MIDlet-Version"));
      buf.append(" (");
      buf.append(platform);
      buf.append("):\n");

      if (reason != null)
      {
        buf.append('(');
        buf.append(reason.getClass().getName());
        buf.append(")\n");
      }

      buf.append(tip);
      textMsg.setPayloadText(buf.toString());
      msgCon.send(textMsg);

      // After a report is sent, event 3 is queued so the event loop shuts the game down.
      if (eventManager != null)
      {
        eventManager.addEvent(3, false);
      }
      }
      finally
      {
        // The connection is closed whether or not the send succeeds; an IOException only drops the
        // report.
        msgCon.close();
      }
    }
    catch (IOException e)
    {
    }
  }

  private void setMessageTransaction(boolean newStateSoNull)
  {
    // Written and read only through these two accessors, all from the event thread.
    _messageTransaction = newStateSoNull;
  }

  private boolean isMessageTransaction()
  {
    return _messageTransaction;
  }

  private boolean isRemoteGamesAllowed()
  {
    // Without a message manager remote games are hidden everywhere this is checked.
    return messageManager == null ? false : messageManager.isRemoteGamesAllowed();
  }

}
