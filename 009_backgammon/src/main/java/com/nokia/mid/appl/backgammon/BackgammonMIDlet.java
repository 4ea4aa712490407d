/*
 * Runs a backgammon game as a MIDlet whose work happens on one event-dispatch thread. The
 * lifecycle methods start, pause and stop that thread by posting numbered events to a shared
 * EventQueue, and run() passes each queued event to handleEvent until the game model reports
 * progress 0. handleEvent is one large switch. It pushes menu, form and text-entry screens onto
 * the ScreenNavigator stack, stores and restores games through the static Persistence object, and
 * exchanges invitations, moves and chat with a remote player through the MessageManager session.
 * Screens and the session report their outcomes as further event ids, so most flows are chains of
 * posted events, not direct calls. Subclasses supply the storage driver and the messaging session
 * through the two abstract factory methods.
 */
package com.nokia.mid.appl.backgammon;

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
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Abstract base: a subclass provides createSettings and createSession, and the Runnable body is
 * the event loop run on the thread field.
 */
public abstract class BackgammonMIDlet extends MIDlet implements Runnable
{
  /**
   * Assigned to this instance in the constructor, before anything that could throw.
   */
  public static MIDlet midlet;
  /**
   * Stays null if createSettings throws; getGame then returns null, and failed makes startApp do
   * nothing.
   */
  public static Persistence game = null;

  /**
   * Board screen of the open game. Cases 18, 42 and 43 replace it, and resetGame destroys it and
   * sets it to null. Cases 42, 62, 78 and 100 call it directly, so they need a board to be open.
   */
  private BoardScreen canvas;

  /**
   * Created in the constructor, started once by startApp, and joined by destroyApp.
   */
  private Thread thread;
  /**
   * Obtained in startApp on the first call, so it is null until then; getEventQueue exposes it to
   * subclasses.
   */
  private EventQueue eventQueue;
  private ScreenNavigator screens;
  private GameModel engine;

  /**
   * Move text carried in items[4] of event 43, which case 88 fills from an accepted invitation.
   * Case 44 stores the game only while this is empty, and replays and clears it on the remote-game
   * path.
   */
  private String pendingText;
  /**
   * Set by cases 22 and 33 from whatever text box posted them. Case 33 receives the invitation
   * text from case 16, so the value here is that text, and case 34 later passes it to sendInvite.
   */
  private String playerName;

  /**
   * Guards the one-time setup in startApp, because the platform calls startApp again after every
   * pause.
   */
  private boolean started;
  /**
   * Set while an incoming message is being handled, so that case 37 ignores further polls. Cleared
   * by resetSession and by cases 74, 75, 79 and 96.
   */
  private boolean busy;
  /**
   * Set by pauseApp and read by destroyApp, which must unpause the queue before its stop event can
   * be dispatched.
   */
  private boolean paused;
  /**
   * EventPump created with a 375 interval whenever a game is started or restored. queueMoves feeds
   * it, chat and statistics screens pause and resume it, and resetGame stops it and sets it to
   * null.
   */
  private EventPump timer;
  /**
   * Null when createSession threw IOException. run and isOpponentReady check for null, but most
   * handlers call it directly and so need a session.
   */
  private MessageManager session;
  /**
   * Set when the constructor throws; startApp then returns at once.
   */
  private boolean failed;

  private MessageManager sessionPlaceholderUnused;

  public BackgammonMIDlet()
  {
    try
    {
      // Sets light 0 to level 100 through the device-control API before the rest of the setup.
      DeviceControl.setLights(0, 100);

      // Keep a handle on the MIDlet for the platform requests
      midlet = this;

      // Initialize the objects that need non-UI context
      PersistenceDriver db = createSettings();
      // Wraps the storage driver the subclass returns. A throw from createSettings skips this line
      // and the thread creation below.
      game = new Persistence(db);
      // Created but not started here, because run needs eventQueue and screens, which startApp
      // assigns first.
      thread = new Thread(this);
      started = false;
    }
    catch (Exception e)
    {
      if (screens != null)
      {
        screens.showAlert(new Alert("ERROR!", "BackgammonMIDlet.<init>(): " +
          e.getMessage(), null, AlertType.ERROR));
      }
      // Any exception in construction is recorded here, so that the MIDlet never starts its event
      // thread.
      failed = true;
    }
  }

  /**
   * Called once from the constructor; the driver it returns backs the static game store.
   */
  protected abstract PersistenceDriver createSettings() throws IOException;
  /**
   * Called on the event thread when run starts. An IOException leaves session null, which
   * isOpponentReady reports as not connected.
   */
  protected abstract MessageManager createSession() throws IOException;

  /**
   * Returns the store built in the constructor, or null if construction failed.
   */
  public static Persistence getGame()
  {
    return game;
  }

  /**
   * Event thread body: creates the session, starts the screen chain, then dispatches events until
   * the model's progress is 0. A GameException from any handler ends the loop early.
   */
  public void run()
  {
    Event event;

    try
    {
      try
      {
        // Create the messaging session
        session = createSession();
      }
      catch (IOException e)
      {
        // Without a session, remote entries are hidden from the menus and remote options are not
        // offered.
        session = null;
      }

      // Starts the start-up chain: case 6 posts 7, case 7 pushes the splash screen (which startApp
      // is waiting for), case 8 pops it and posts 9, and case 9 shows the main menu.
      eventQueue.postId(6, false);

      // GameModel is used as a singleton; resetGame fetches the reference again, and the loop
      // condition reads its progress before each event.
      engine = GameModel.getInstance();

      // Main loop ends when the user requests the program termination
      while (engine.getProgress() != 0)
      {
        // Receive next event in event queue
        event = eventQueue.take();

        // Handle the event
        handleEvent(event);
      }

      // Close the message session
      if (null != session)
      {
        // Closes the session on a normal exit, before notifyDestroyed tells the platform the
        // MIDlet is done.
        session.close();
      }
    }
    catch (GameException e)
    {
      // Show the error message and exit the game
      screens.showAlert(new Alert("ERROR!", e.getMessage(), null,
        AlertType.ERROR));
      // handleEvent wraps every failure, and case 84 deliberately rethrows, so all errors arrive
      // here as GameException. The thread shows the alert, closes the session and returns without
      // calling notifyDestroyed.
      if (null != session)
      {
        session.close();
      }
      return;
    }

    // Reached only after the loop ends normally; destroyApp's join waits for the thread to get
    // here.
    notifyDestroyed();
  }

  /**
   * On the first call this sets up the queue and the navigator, starts the event thread and blocks
   * until a screen exists. On later calls, after a pause, it only unpauses the queue.
   */
  public void startApp()
  {
    // A failed constructor leaves game or thread unset, so nothing may start.
    if (failed)
    {
      return;
    }

    try
    {
      if (!started)
      {
        eventQueue = EventQueue.getInstance();

        // Launch UI
        screens = ScreenNavigator.getInstance(Display.getDisplay(this));

        // Start event queue thread only the first time
        started = true;
        // Started only after screens is assigned, because run's first events push screens.
        thread.start();

        // Ensure the first screen is installed before return
        try
        {
          // Polls every 50 ms until the start-up chain from run has pushed the splash screen, so
          // that startApp returns with something on the display.
          while (screens.getScreenCount() == 0)
          {
            Thread.sleep(50);
          }
        }
        catch (InterruptedException e)
        {
          // No cleanup is necessary
        }
      }
      else
      {
        // Reverses the setPaused(true) made by case 1 during pauseApp.
        eventQueue.setPaused(false);
      }

      // Unset the paused state
      paused = false;
    }
    catch (Exception e)
    {
      screens.showAlert(new Alert("ERROR!", "BackgammonMIDlet.startApp(): " +
        e.getMessage(), null, AlertType.ERROR));
    }
  }

  /**
   * Pause handshake. Holding this monitor while posting event 1 means case 1's synchronized notify
   * cannot run until wait() releases the monitor, so the notification cannot be lost before the
   * wait starts.
   */
  public void pauseApp()
  {
    try
    {
      // Ensure this code is synchronized with the destroyApp code block
      synchronized (this)
      {
        // Synchronously pause the event dispatching
        eventQueue.postId(1, true);

        // Returns once case 1 has paused the queue and called notify on this object.
        try
        {
          // Wait for the event loop to signal its reception
          wait();
        }
        catch (InterruptedException e)
        {
          // No cleanup is necessary
        }

        // Event 2 has no case in handleEvent and reaches its default branch when it is dispatched.
        eventQueue.postId(2, true);

        // Set the pause state
        paused = true;
      }
    }
    catch (Throwable e)
    {
      // Any failure is reported by sendBugReport, which also posts event 3 once the report is
      // sent.
      sendBugReport(e, "BackgammonMIDlet.pauseApp()");
    }
  }

  /**
   * Stops the game by posting event 3 and waits for the event thread to finish. Every throwable is
   * swallowed, so the platform never sees an error from here.
   */
  public void destroyApp(boolean unconditional)
  {
    try
    {
      // Ensure this code is synchronized with the pauseApp() code block
      synchronized (this)
      {
        // Stop the event queue
        eventQueue.postId(3, true);

        // Ready the event queue for reception again
        if (paused)
        {
          // Unset the paused state
          paused = false;
          // A queue paused by case 1 would hold event 3, and the join below would then wait on a
          // thread that cannot proceed.
          eventQueue.setPaused(false);
        }
      }

      try
      {
        // Wait for the event thread to terminate
        thread.join();
      }
      catch (InterruptedException e)
      {
        // No cleanup is necessary
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Decides, from a stored entry's bytes, whether case 80 or 82 must ask for closing text before
   * deleting the entry. The caller passes the result as the lost argument of requestClosing.
   */
  private boolean isGameFinished(byte action, String key) throws IOException
  {
    // The first element of the entry returned by readEntry is the serialized game.
    byte[] bytes = (byte[])game.readEntry(action, key)[0];

    // Player types and turn side are stored at offset 60, a 32-bit value at 72
    int index = 60;
    byte firstRoll  = bytes[index++];
    byte secondRoll = bytes[index++];
    byte turnSide = bytes[index++];
    // Skips one byte. With the three reads above, index goes from 60 to 64.
    index++;

    boolean b = false;

    // 64 plus 8 gives 72, where the 32-bit value begins.
    index += 8;
    // Assembled high byte first from offsets 72 to 75.
    int leader = ((bytes[index++] << 24) + (bytes[index++] << 16) + (bytes[index++] << 8) + bytes[index++]);

    // Only games where either roll byte is 1 can yield true. For example, firstRoll 1, secondRoll
    // 2, turnSide 2 and leader 0 gives false, while the same values with turnSide 1 give true.
    if (firstRoll == 1 || secondRoll == 1)
    {
      if (leader != 0 || secondRoll != 2 || turnSide != 2)
      {
        b = true;
      }
    }

    return b;
  }

  /**
   * Central dispatcher run on the event thread. Each case either acts directly or posts follow-up
   * events, and several cases return rather than break, which has the same effect because nothing
   * follows the switch.
   */
  private void handleEvent(Event event) throws GameException
  {
    Object data = event.getData();
    int eventId = event.getId();

    try
    {
      switch (eventId)
      {
        // The second half of the pauseApp handshake.
        case 1:
          // Block the event processing
          eventQueue.setPaused(true);

          // Signal receipt to the platform's pauseApp() method
          synchronized (this)
          {
            // notify needs this monitor, so the call must stay inside the synchronized block;
            // pauseApp is waiting on the same object.
            notify();
          }
          break;

        case 3:
          // Event 3 comes from destroyApp, sendBugReport and the main menu's EXIT command.
          engine.begin();
          break;

        case 4:
          // Used as the outcome of the invitation send in case 34 and as the follow-up in the
          // close-game flow of case 80.
          returnToMenu();
          break;

        case 5:
          // Hide the current screen
          screens.popScreen();
          // The BACK commands on most screens post event 5 to reach this case.
          break;

        case 6:
          // The first step of the start-up chain that run begins with event 6.
          eventQueue.postId(7, false);
          break;

        case 7:
        {
          // Create the splash screen
          SplashScreen splash = new SplashScreen("Splash screen", eventQueue, 8);
          screens.pushScreen(splash);
          break;
        }

        case 8:
          screens.popScreen();
          eventQueue.postId(9, false);
          break;

        case 9:
          showMainMenu();
          break;

        case 11:
        {
          // Instruction list menu
          MenuScreen instructions = new MenuScreen("Instruction topics",
            eventQueue, 58, 31);

          // Each item's data is an Object[] that case 31 reads as indicator, text id and optional
          // format arguments, and the menu's 31 matches that case. These arrays all have three
          // elements, so case 31 receives a null argument array for the topics that pass null.
          instructions.addItem(Localizer.getString(67),
            new Object[]{new Integer(17), new Integer(2), null});

          // This topic is formatted with seven arguments: four literal strings followed by three
          // localized ones.
          instructions.addItem(Localizer.getString(68),
            new Object[]{new Integer(18), new Integer(0),
            new String[]{"4", "6", "5", "0", Localizer.getString(32),
            Localizer.getString(34), Localizer.getString(35)}});

          instructions.addItem(Localizer.getString(69),
            new Object[]{new Integer(19), new Integer(1), null});

          instructions.addItem(Localizer.getString(70),
            new Object[]{new Integer(20), new Integer(3), null});

          // The last argument is the event posted by the command; here it is 5, which pops this
          // screen.
          instructions.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(instructions);
          break;
        }

        case 12:
        {
          // Continue game menu
          MenuScreen continueGame = new MenuScreen("Continue game selector",
            eventQueue, 57, 18);

          // getPlayerNames, getRawData and listKeys are indexed in parallel, so index i names,
          // labels and classifies the same stored entry.
          String[] keys = getPlayerNames(true);
          byte[] actions = game.getRawData();
          for (byte i = 0; i < actions.length; i++)
          {
            byte action = actions[i];

            // Remote entries (action 1) are listed only while the session is connected; the other
            // kinds are always listed.
            if (isOpponentReady() || 1 != action)
            {
              int imageIndex;

              if (action == 1)
              {
                // For a remote entry, bytes 60 and 61 are roll bytes and byte 62 chooses which one
                // decides the image.
                byte[] entryBytes = (byte[])game.readEntry(action, keys[i])[0];

                int index = 60;
                byte firstRoll = entryBytes[index++];
                byte secondRoll = entryBytes[index++];

                if (entryBytes[index] == 1)
                {
                  // If byte 62 is 1, firstRoll decides: a value of 2 gives image 1, anything else
                  // gives image 2. Otherwise secondRoll decides in the same way.
                  imageIndex = (firstRoll == 2) ? 1 : 2;
                }
                else
                {
                  imageIndex = (secondRoll == 2) ? 1 : 2;
                }

                if (imageIndex == 2)
                {
                  // An image 2 result becomes image 1 when the store reports an action-1 entry for
                  // this key.
                  imageIndex = game.hasEntry((byte)1, keys[i]) ? 1 : 2;
                }
              }
              else
              {
                imageIndex = 1;
              }

              // The item carries the store index as a Byte, which case 18 uses to find the entry
              // again.
              continueGame.addImageItem((byte)imageIndex, keys[i], new Byte(i));
            }
          }

          continueGame.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(continueGame);
          break;
        }

        case 13:
        {
          // Stats list menu
          MenuScreen statsList = new MenuScreen("Available statistics list",
            eventQueue, 61, 30);

          // The loop runs over keys.length but reads actions[i], which depends on the two arrays
          // having the same length.
          byte[] actions = game.getRawData();
          String[] keys = getPlayerNames(false);

          for (byte i = 0; i < keys.length; i++)
          {
            if (isOpponentReady() || 1 != actions[i])
            {
              // Selection posts event 30 with this index, which opens the statistics for the
              // entry.
              statsList.addItem(keys[i], new Byte(i));
            }
          }

          statsList.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(statsList);
          break;
        }

        case 14:
        {
          // Close game menu
          MenuScreen closeGame = new MenuScreen("Close game selector",
            eventQueue, 56, 80);

          byte[] actions = game.getRawData();
          String[] keys = getOpponentNames();
          for (byte i = 0; i < keys.length; i++)
          {
            if (isOpponentReady() || 1 != actions[i])
            {
              // Selection posts event 80 with this index to start closing the stored game.
              closeGame.addItem(keys[i], new Byte(i));
            }
          }

          closeGame.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(closeGame);
          break;
        }

        case 15:
        {
          // Opponent list menu
          MenuScreen otherOpponent = new MenuScreen("Opponent selection list",
            eventQueue, 60, 32);

          if (isOpponentReady())
          {
            // The remote option is added only with a connected session. Case 32 maps item 1 to
            // event 16, item 3 to event 17, and anything else to a new game with both side bytes
            // set to 2.
            otherOpponent.addItemKeyed(74, new Integer(1));
          }

          otherOpponent.addItemKeyed(73, new Integer(2));
          otherOpponent.addItemKeyed(64, new Integer(3));

          otherOpponent.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(otherOpponent);
          break;
        }

        case 16:
        {
          // Invitation flow: this box's text goes to case 33, which asks for a name and posts 23;
          // case 23 asks for a phone number and posts 34; case 34 sends the invitation.
          CommandTextBox invitationRequester = new CommandTextBox(
            "Invitation requester", eventQueue, 51,
            Localizer.getString(5), 80, TextField.ANY, 33);

          invitationRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(invitationRequester);
          break;
        }

        case 17:
        {
          // Create the computer skills list
          MenuScreen computerSelector = new MenuScreen("Computer level selector",
            eventQueue, 59, 19);

          computerSelector.addItemKeyed(62, new Byte((byte)0));
          computerSelector.addItemKeyed(71, new Byte((byte)1));
          computerSelector.addItemKeyed(65, new Byte((byte)2));

          computerSelector.addCommand(86, Command.BACK, 1, 5);

          // Preselect the stored level
          int selection;
          // Levels other than 1 and 2 preselect the first item, index 0.
          switch (game.getLevel())
          {
            case 1:
              selection = 1;
              break;

            case 2:
              selection = 2;
              break;

            default:
              selection = 0;
              break;
          }

          ((List)computerSelector.getDisplayable()).setSelectedIndex(selection, true);

          screens.pushScreen(computerSelector);
          break;
        }

        case 18:
        {
          // Restore a stored game
          byte[] actions = game.getRawData();
          String[] keys = game.listKeys();
          // Data is the Byte index attached by case 12 to the chosen list item.
          byte index = ((Byte)data).byteValue();
          byte action = actions[index];
          String key = keys[index];
          Object[] entry = game.readEntry(action, key);
          byte[] bytes = (byte[])entry[0];

          if (action == 1)
          {
            Object[] addresses = (Object[])entry[1];
            // For remote games, the entry's second element is an address array: elements 1 to 3
            // are strings and elements 4 and 5 are Integers, which set up the session for that
            // opponent.
            session.setSession((String)addresses[1], (String)addresses[2],
              (String)addresses[3], ((Integer)addresses[4]).intValue(),
              ((Integer)addresses[5]).intValue());
          }

          // Built before restoreSavedGame because the model takes the canvas as an argument; the
          // true flag is also passed by case 42, while case 43 passes false for a new game.
          canvas = new BoardScreen("Game canvas", engine, eventQueue,
            Display.getDisplay(this), true);
          engine.restoreSavedGame(bytes, eventQueue, canvas);
          timer = new EventPump(eventQueue, 375);
          // Clears the whole screen stack so that the board is the only screen.
          screens.clear();
          screens.pushScreen(canvas);
          engine.setListener(canvas);

          // Only progress 4 or 8 can be resumed: 4 begins the turn and 8 posts event 75 to pass
          // it. Any other value throws, which ends the event loop through run's handler.
          switch (engine.getProgress())
          {
            case 4:
              engine.beginTurn();
              break;

            case 8:
              eventQueue.postId(75, true);
              break;

            default:
              throw new GameException("Do not know how to restart game!");
          }
          break;
        }

        case 19:
        {
          int alertId = -1;
          byte level = ((Byte)data).byteValue();

          // Maps level 0 to alert 76, 1 to 81 and 2 to 78; any other level passes -1 as the alert
          // id.
          switch (level)
          {
            case 0:
              alertId = 76;
              break;

            case 1:
              alertId = 81;
              break;

            case 2:
              alertId = 78;
              break;

            default:
              break;
          }

          game.setLevel(level);

          // The six-element layout that case 43 reads: white side, black side, name, author, move
          // text and dice bytes. Here the sides are 2 and 3, with no remote data.
          Event startEvent = new Event(43, new Object[]{
            new Byte((byte)2), new Byte((byte)3), null, null, null, null});

          screens.setPendingAlertById(84, alertId, AlertType.CONFIRMATION);

          eventQueue.postEvent(startEvent, true);
          break;
        }

        case 20:
          screens.popScreen();
          // resetSession clears pending messages and the busy flag set when the message arrived.
          resetSession();
          break;

        case 21:
        {
          // Acceptance flow: the text entered here goes to case 22, which asks for a name and
          // posts 24; case 24 starts the game.
          session.restoreAddresses();

          // Acceptance message text
          CommandTextBox textRequester = new CommandTextBox(
            "Acceptance text requester", eventQueue, 48,
            Localizer.getString(7), 80, TextField.ANY, 22);

          textRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(textRequester);
          break;
        }

        case 22:
        {
          playerName = (String)data;

          CommandTextBox nameRequester = new CommandTextBox(
            "Player name requester", eventQueue, 53,
            game.getText(), 16, TextField.ANY, 24);

          nameRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(nameRequester);
          break;
        }

        case 23:
        {
          String name = (String)data;
          // An empty name leaves the box on screen and just refreshes it.
          if (name.length() == 0)
          {
            screens.refreshTop();
            break;
          }

          session.setPlayerName(name);

          // Create the phone number requester
          CommandTextBox phoneNumberRequester = new CommandTextBox(
            "Phone number requester", eventQueue, 52, "", 20, TextField.PHONENUMBER, 34);

          phoneNumberRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(phoneNumberRequester);
          break;
        }

        case 24:
        {
          String name = (String)data;
          // Read before the empty-name check; it is passed to case 43 as the author of the new
          // game.
          String ownerId = session.getAddress();

          if (name.length() == 0)
          {
            screens.refreshTop();
            break;
          }

          session.setPlayerName(name);

          // Any game not at progress 2 is torn down first. resetGame clears the queue, so the
          // start event must be posted afterwards, as it is here.
          if (engine.getProgress() != 2)
          {
            resetGame();
          }

          Event startEvent = new Event(43, new Object[]{new Byte((byte)1),
            new Byte((byte)2), name, ownerId, null, null});

          eventQueue.postEvent(startEvent, true);
          break;
        }

        case 25:
        {
          // Send entered text to remote device
          String text = (String)data;
          // Event 41 is given for both outcomes, so the flow continues the same way whether the
          // reply succeeds or fails.
          session.sendReply(text, new Event(41), new Event(41));
          break;
        }

        case 27:
        {
          // Layout: entered text, store key, events to post on success, and events to post on
          // failure.
          Object[] items = (Object[])data;
          String text = (String)items[0];
          String key = (String)items[1];
          Event[] commands = (Event[])items[2];
          Event[] declination = (Event[])items[3];

          String phoneNumber = game.getString(key);
          String name = game.getStringValue(key);

          // Remove the stored game before the given commands
          Event[] allCommands = new Event[commands.length + 1];
          // Event 90 deletes the remote entry under this key before the caller's own events run.
          // For example, one given command becomes the array [90, command].
          allCommands[0] = new Event(90, key);
          for (int i = 0; i < commands.length; i++)
          {
            allCommands[i + 1] = commands[i];
          }

          session.sendRequest(phoneNumber, name, text, allCommands, declination);
          break;
        }

        case 29:
        {
          String text = (String)data;
          if (text.length() < 1)
          {
            screens.refreshTop();
            break;
          }

          Event ev = new Event(70);

          // Event 70 follows either outcome; it leaves the chat and resumes the timer.
          session.sendNotice(text, ev, ev);
          break;
        }

        case 30:
        {
          byte[] actions = game.getRawData();
          String[] keys = game.listKeys();
          byte index = ((Byte)data).byteValue();
          Object[] entry = game.readEntry(actions[index], keys[index]);

          // Restores the model without a board, only so that statistics can be read from it.
          engine.restoreSavedGame((byte[])entry[0], eventQueue, null);
          // Case 77 makes 85 the BACK event of the statistics screen, so leaving it resets the
          // game and returns to the menu.
          eventQueue.postWithData(77, new Integer(85), true);
          break;
        }

        case 31:
        {
          Object[] items = (Object[])data;
          int indicator = ((Integer)items[0]).intValue();
          int textId = ((Integer)items[1]).intValue();
          String[] textArray;

          // Only three-element item arrays carry format arguments; shorter arrays use none.
          if (items.length == 3)
          {
            textArray = (String[])items[2];
          }
          else
          {
            textArray = null;
          }

          FormScreen formScreen = new FormScreen("An instruction topic",
            eventQueue, indicator);

          formScreen.appendText(Localizer.getFormattedString(textId, textArray));
          formScreen.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(formScreen);
          break;
        }

        case 32:
        {
          Event postGameEvent;
          switch (((Integer)data).intValue())
          {
            case 1:
              // Items 1 and 3 come from case 15's opponent list; every other value falls to the
              // default local game.
              postGameEvent = new Event(16);
              break;

            case 3:
              postGameEvent = new Event(17);
              break;

            default:
              postGameEvent = new Event(43, new Object[]{
                new Byte((byte)2), new Byte((byte)2), null, null, null, null});
              break;
          }

          eventQueue.postEvent(postGameEvent, true);
          break;
        }

        case 33:
        {
          playerName = (String)data;

          // Stores the invitation text from case 16, then asks for the player's name, which goes
          // to case 23.
          CommandTextBox nameRequester = new CommandTextBox(
            "Player name requester", eventQueue, 53,
            game.getText(), 16, TextField.ANY, 23);

          nameRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(nameRequester);
          break;
        }

        case 34:
        {
          String phone = (String)data;
          // Empty input keeps the box on screen.
          if (phone.length() == 0)
          {
            screens.refreshTop();
            break;
          }

          // Only digits and '+' are accepted in a phone number
          for (int i = 0; i < phone.length(); i++)
          {
            char ch = phone.charAt(i);
            // Each character must be a digit or '+', wherever it appears. For example, "12a4"
            // stops at 'a' and the box is only refreshed.
            if (!Character.isDigit(ch) && ch != '+')
            {
              screens.refreshTop();
              return;
            }
          }

          // Event 4 follows either outcome and returns to the main menu.
          Event ev = new Event(4);
          session.sendInvite(phone, playerName, ev, ev);
          break;
        }

        case 35:
          finishGame();
          resetSession();
          // After the game is finished, event 40 opens the chat entry box.
          eventQueue.postId(40, true);
          break;

        case 37:
          // Polling for incoming messages happens only when no message is being handled and the
          // top screen is not the splash, statistics or chat entry.
          if (!isBusy() && canShowPrompt())
          {
            // canDouble only asks game.isAvailable(); when it is true, the waiting message is read
            // and routed by its status.
            if (canDouble())
            {
              routeInviteReply();
              return;
            }

            // Otherwise, when isTurnReady holds, a move from the opponent is read through
            // sendInvite.
            if (isTurnReady())
            {
              sendInvite();
              return;
            }
          }
          break;

        case 38:
        {
          CommandTextBox declineInviteRequester = new CommandTextBox(
            "Declination text requester", eventQueue, 50,
            Localizer.getString(6), 80, TextField.ANY, 25);

          declineInviteRequester.addCommand(86, Command.BACK, 1, 5);

          screens.pushScreen(declineInviteRequester);
          break;
        }

        case 39:
        {
          Object[] items = (Object[])data;
          // OK pops this screen and re-posts the same data as event 76, so the data must follow
          // case 76's layout: record, text and two Event arrays.
          Event[] commands = {new Event(5), new Event(76, data)};

          FormScreen2 sendAgainRequester = new FormScreen2(
            "Send again requester", eventQueue, -1, 36, null);

          sendAgainRequester.addCommand(10, Command.OK, 2, commands);
          // CANCEL posts the failure events held in items[3].
          sendAgainRequester.addCommand(9, Command.CANCEL, 2, (Event[])items[3]);

          screens.pushScreen(sendAgainRequester);
          break;
        }

        case 40:
        {
          // Deactivate the pump timer
          if (timer != null)
          {
            // The timer stays paused while the chat box is open; case 70 resumes it.
            timer.pause();
          }

          CommandTextBox chatEntryRequester = new CommandTextBox(
            "Chat text requester", eventQueue, 54, "", 80, TextField.ANY, 29);

          // BACK here posts 70, not 5, so that the timer is resumed when the box closes.
          chatEntryRequester.addCommand(86, Command.BACK, 1, 70);

          screens.pushScreen(chatEntryRequester);
          break;
        }

        case 41:
          // Either pop back to the board or reset to main menu
          if ("Game canvas".equals(screens.getCurrentTitle()))
          {
            // With the board on top, two pops are queued. Otherwise the whole stack is replaced by
            // the main menu.
            Event ev = new Event(5);

            // Post twice to pop two screens
            eventQueue.postEvent(ev, false);
            eventQueue.postEvent(ev, false);
          }
          else
          {
            returnToMenu();
          }

          resetSession();
          break;

        case 42:
        {
          // Reads the stored remote game for the saved address before closing the current one, so
          // that it can be reopened below.
          Object[] entry = game.readEntry((byte)1, session.getSavedAddress());

          screens.setPendingAlert(Localizer.getString(85), AlertType.CONFIRMATION);

          // Close the current game
          screens.removeTop();
          // The model is reset and the old board destroyed before a fresh board is built.
          engine.reset();
          canvas.destroy();

          // Reopen the stored game
          canvas = new BoardScreen("Game canvas", engine, eventQueue,
            Display.getDisplay(this), true);

          screens.pushScreen(canvas);

          // The same resume rule as case 18: progress 4 or 8, or a GameException.
          engine.restoreSavedGame((byte[])entry[0], eventQueue, canvas);
          engine.setListener(canvas);

          switch (engine.getProgress())
          {
            case 4:
              engine.beginTurn();
              break;

            case 8:
              eventQueue.postId(75, true);
              break;

            default:
              throw new GameException("Do not know how to restart game!");
          }
          break;
        }

        case 43:
        {
          Object[] items = (Object[])data;

          // Item layout: [0] white, [1] black, [2] name, [3] author, [4] move text, [5] dice
          // bytes.
          byte white = ((Byte)items[0]).byteValue();
          byte black = ((Byte)items[1]).byteValue();

          // Side 1 takes precedence; otherwise black is used. For example, sides (1, 2) give 1,
          // (2, 3) give 3 and (2, 2) give 2.
          byte first = (white != 1 && black != 1) ? black : (byte)1;

          String author = (String)items[3];

          // An existing game must be closed first
          if (isPlayerActive(first, author))
          {
            // Event 82 deletes the existing entry and re-posts this 43 with the same data, and
            // event 81 cancels. Case 83 shows the question with these two events.
            Event ev = new Event(82, new Object[]{new Byte(first), author, data});
            Event ev2 = new Event(81, new Byte(first));

            eventQueue.postWithData(83,
              new Object[]{author, new Byte(first), ev, ev2}, true);
            return;
          }

          // Dice bytes are used only for games with a side 1. A value of -1 means absent: the
          // second pair is queued only when the first pair is present and moves[2] is not -1.
          if ((white == 1 || black == 1) && items[5] != null)
          {
            byte[] moves = (byte[])items[5];
            if (moves[0] != -1)
            {
              engine.queueDice(moves[0], moves[1]);

              if (moves[2] != -1)
              {
                engine.queueDice(moves[2], moves[3]);
              }
            }
          }

          // Open a new canvas in order to start a new game
          canvas = new BoardScreen("Game canvas", engine, eventQueue,
            Display.getDisplay(this), false);

          // Each new game gets its own pump, at the same interval that case 18 uses.
          timer = new EventPump(eventQueue, 375);

          screens.clear();

          screens.pushScreen(canvas);

          // The listener is set before startNewGame, so the board is registered when the game
          // starts.
          engine.setListener(canvas);

          engine.startNewGame(white, black);

          // Most callers pass null here; case 88 passes the move text from the invitation, which
          // case 44 later replays.
          pendingText = (String)items[4];
          break;
        }

        case 44:
        {
          // When the leader score is 2, the trailer score is stored as the entry kind; otherwise
          // the leader score is used.
          byte leaderId = (engine.getLeaderScore() == 2) ?
            engine.getTrailerScore() :
            engine.getLeaderScore();

          String partner = null,
          playerAddress = null,
          replyAddress = null;
          int outgoingId = -1,
          incomingId = -1;

          // Remote identifiers and message ids are stored only for decided games; other games
          // store nulls and -1.
          if (engine.isDecided())
          {
            partner = session.getPlayerName();
            playerAddress = session.getSavedAddress();
            replyAddress = session.getReplyAddress();
            outgoingId = session.getPendingId();
            incomingId = session.getMessageId();
          }

          // A leader score of 1 selects toByteArray(false); any other score selects true.
          byte[] bytes = (engine.getLeaderScore() == 1) ?
            engine.toByteArray(false) :
            engine.toByteArray(true);

          // Saving is skipped while replayed text is pending. After a save, the session is reset
          // when either roll is 1.
          if (pendingText == null || pendingText.length() == 0)
          {
            game.storeEntry(leaderId, partner, playerAddress,
              replyAddress, outgoingId, incomingId, bytes);

            if (engine.getFirstRoll() == 1 || engine.getSecondRoll() == 1)
            {
              resetSession();
            }
          }

          engine.beginTurn();

          if (engine.isDecided() && engine.getLeaderScore() == 1)
          {
            // When the leader is the first player, only the dice go out, with an empty move array
            // and -1 for the second pair. The failure event 98 deletes the entry for playerAddress
            // and returns to the menu.
            if (engine.getLeader() == engine.getFirstPlayer())
            {
              byte[] rolls = engine.getDiceValues();

              session.sendBytes(playerName, new byte[0], rolls[0], rolls[1],
                (byte)-1, (byte)-1, new Event(0), new Event(98, playerAddress));
              return;
            }

            // Replay moves received from the remote side
            if (pendingText != null && pendingText.length() > 0)
            {
              replayMoves(pendingText);
            }

            // Cleared so that later turns do not replay the same moves.
            pendingText = null;
          }
          break;
        }

        case 48:
        {
          int progress = engine.getProgress();
          // Point selection is allowed only at progress 5 or 6.
          if (progress != 5 && progress != 6)
          {
            break;
          }

          engine.selectNextPoint();
          break;
        }

        case 49:
        {
          int progress = engine.getProgress();
          if (progress != 5 && progress != 6)
          {
            break;
          }

          engine.selectPreviousPoint();
          break;
        }

        case 50:
        {
          byte point = ((Byte)data).byteValue();
          // Also posted by queueMoves to select the source and destination points of replayed
          // moves.
          engine.selectPoint(point);
          break;
        }

        case 52:
          if (engine.isDecided())
          {
            // && binds tighter than ||, so this tests (firstRoll 1 and blocked) or (secondRoll 1
            // and leader winning).
            if (engine.getFirstRoll() == 1 && engine.isBlocked() ||
              engine.getSecondRoll() == 1 && engine.isLeaderWinning())
            {
              // On success, event 99 deletes the stored entry; on failure, event 42 reopens the
              // stored game.
              session.sendBytesWithId(engine.getMovesMade(), (byte)-1, (byte)-1,
                (byte)-1, (byte)-1, new Event(99), new Event(42));
              return;
            }

            eventQueue.postId(99, false);
            return;
          }

          eventQueue.postId(99, false);
          break;

        case 54:
          if (canvas != null)
          {
            canvas.perform();
          }
          break;

        case 55:
        {
          GameRecord record = (GameRecord)data;

          // Commands: OK posts 21 (accept), BACK posts 20 (dismiss and reset the session), CANCEL
          // posts 38 (decline with text).
          FormScreen2 invitationLister = new FormScreen2("Invitation lister",
            eventQueue, 21, 33,
            new String[]{record.getAuthor(), record.getDescription()});

          invitationLister.addCommand(11, Command.OK, 1, 21);
          invitationLister.addCommand(86, Command.BACK, 2, 20);
          invitationLister.addCommand(8, Command.CANCEL, 3, 38);

          alertPlayer();

          screens.pushScreen(invitationLister);
          break;
        }

        case 56:
        {
          GameRecord record = (GameRecord)data;

          FormScreen2 declinationRequester = new FormScreen2(
            "Declination message requester", eventQueue, 23, 33,
            new String[]{record.getHost(), record.getDescription()});

          // OK posts 41 and then 40, leaving the message and opening chat entry; BACK posts only
          // 41.
          declinationRequester.addCommand(13, Command.OK, 1,
            new Event[]{new Event(41), new Event(40)});
          declinationRequester.addCommand(86, Command.BACK, 2, 41);

          alertPlayer();

          screens.pushScreen(declinationRequester);
          break;
        }

        case 57:
        {
          GameRecord record = (GameRecord)data;

          alertPlayer();

          // Fall back to the address when no name is known
          String sender = record.getAuthor();
          // A null or empty author falls back to the record's host.
          if (sender == null || sender.length() == 0)
          {
            sender = record.getHost();
          }

          FormScreen2 chatRequester = new FormScreen2("Chat message requester",
            eventQueue, 22, 33, new String[]{sender, record.getDescription()});

          // OK posts 71 and then 40 to answer in chat; BACK posts 71 only.
          chatRequester.addCommand(13, Command.OK, 1,
            new Event[]{new Event(71), new Event(40)});
          chatRequester.addCommand(86, Command.BACK, 1, 71);

          screens.pushScreen(chatRequester);
          break;
        }

        case 58:
        {
          GameRecord record = (GameRecord)data;

          FormScreen2 acceptedRequester = new FormScreen2(
            "Invitation accepted requester", eventQueue, 23, 30,
            new String[]{record.getAuthor(), record.getDescription()});

          // Records whether the board was on top, so that case 88 knows to leave the game before
          // starting the accepted one.
          boolean fromCanvas = "Game canvas".equals(screens.getCurrentTitle());

          acceptedRequester.addCommand(12, Command.OK, 1,
            new Event(88, new Object[]{record, new Boolean(fromCanvas)}));
          acceptedRequester.addCommand(87, Command.CANCEL, 1, 89);

          alertPlayer();

          screens.pushScreen(acceptedRequester);
          break;
        }

        case 59:
          // Event 59 is acted on only at progress 5.
          if (engine.getProgress() == 5)
          {
            engine.undoMove();
          }
          break;

        case 60:
          if (engine.getProgress() == 6)
          {
            engine.makeMove();

            // The progress after the move decides the next step: 4 begins the next turn, 7 posts
            // 52, and 10 posts 61 when getLastBar is 4 or 100 otherwise.
            switch (engine.getProgress())
            {
              case 4:
                engine.beginTurn();
                break;

              case 7:
                eventQueue.postId(52, true);
                break;

              case 10:
                if (engine.getLastBar() == 4)
                {
                  eventQueue.postId(61, true);
                }
                else
                {
                  eventQueue.postId(100, true);
                }
                break;

              default:
                break;
            }
          }
          break;

        case 61:
        {
          Event ev = new Event(95);
          Event ev2 = new Event(42);

          // With a trailer score of 1, the turn is sent to the remote side with success event 95
          // and failure event 42; otherwise event 95 is posted at once.
          if (engine.getTrailerScore() == 1)
          {
            setBusy(true);

            // Read before rollDice, so that sendBytes receives both dice and the new pendingDice.
            byte[] dice = engine.getDiceValues();
            byte[] pendingDice = engine.rollDice(true);

            if (engine.isRolled() && engine.getLeader() == engine.getSecondPlayer())
            {
              session.sendBytes(playerName, engine.getMovesMade(), dice[0], dice[1],
                pendingDice[0], pendingDice[1], ev, ev2);
              return;
            }

            session.sendBytesWithId(engine.getMovesMade(), pendingDice[0],
              pendingDice[1], (byte)-1, (byte)-1, ev, ev2);
            return;
          }

          eventQueue.postEvent(ev, false);
          break;
        }

        case 62:
        {
          GameRecord record = (GameRecord)data;

          // The record's level carries the message id; the pending id is loaded by the record's
          // author.
          session.setMessageId(record.getLevel());
          session.loadPendingId(record.getAuthor());

          alertPlayer();

          Event ev = new Event(67, record);
          // The board posts event 67 with this record when it is ready for the move.
          canvas.expectMove(ev);
          break;
        }

        case 63:
        {
          Object[][] moves = (Object[][])data;
          for (int i = 0; i < moves.length; i++)
          {
            Object[] move = moves[i];
            // Each element is [Boolean, Byte source, Byte destination]; only elements flagged true
            // are queued. Event 73 has no case here and reaches the default branch.
            if (((Boolean)move[0]).booleanValue())
            {
              queueMoves(((Byte)move[1]).byteValue(), ((Byte)move[2]).byteValue());
            }
          }

          Event ev = new Event(73);
          eventQueue.postEvent(ev, false);
          break;
        }

        case 64:
        {
          int progress = engine.getProgress();
          if (engine.getLeaderScore() == 2 && progress != 7 &&
            (progress == 5 || progress == 6))
          {
            ((HumanPlayer)engine.getLeader()).handleKey(((int[])data)[0],
              ((int[])data)[1]);
          }
          break;
        }

        case 65:
        {
          int delay = ((Integer)data).intValue();
          try
          {
            // Sleeps on the event thread itself, so no other event is dispatched during the delay;
            // queueMoves uses this case for a 1000 ms pause.
            Thread.sleep(delay);
          }
          catch (InterruptedException e)
          {
            // No cleanup is necessary
          }
          break;
        }

        case 66:
          eventQueue.postId(44, true);
          break;

        case 67:
        {
          GameRecord record = (GameRecord)data;

          // Mode and speed form the first dice pair, and lives and rank the second; -1 marks a
          // missing pair.
          if (record.getMode() != -1)
          {
            engine.queueDice(record.getMode(), record.getSpeed());

            if (record.getLives() != -1)
            {
              engine.queueDice(record.getLives(), record.getRank());
            }
          }

          String moves = record.getIcon();
          // Move text of three or more characters is replayed; for example, "3,5" is replayed,
          // while an empty string posts 100 to wait for a roll.
          if (moves.length() > 2)
          {
            replayMoves(moves);
            return;
          }

          eventQueue.postId(100, true);
          break;
        }

        case 68:
          resetGame();
          break;

        case 69:
          eventQueue.postId(61, false);
          break;

        case 70:
          // At progress 2, leaving chat goes to the menu; otherwise it pops back to the previous
          // screen.
          if (engine.getProgress() == 2)
          {
            returnToMenu();
          }
          else
          {
            screens.popScreen();
          }

          // Reactivate the pump timer
          if (timer != null)
          {
            timer.resume();
          }
          break;

        case 71:
          if (engine.getProgress() != 2)
          {
            screens.popScreen();

            if (timer != null)
            {
              timer.resume();
            }
          }
          else
          {
            returnToMenu();
          }

          resetSession();
          break;

        case 74:
          resetGame();
          returnToMenu();
          setBusy(false);
          break;

        case 75:
          engine.passTurn();
          engine.beginTurn();

          // When the next turn reaches progress 10 and the leader score is not 1, event 100 makes
          // the board wait for a roll.
          if (engine.getProgress() == 10 && engine.getLeaderScore() != 1)
          {
            eventQueue.postId(100, true);
          }

          setBusy(false);
          break;

        case 76:
        {
          Object[] items = (Object[])data;
          // Item layout: GameRecord, String and two Event arrays; cases 39 and 76 share it.
          session.transmit((GameRecord)items[0], (String)items[1],
            (Event[])items[2], (Event[])items[3]);
          break;
        }

        case 77:
        {
          if (timer != null)
          {
            timer.pause();
          }

          FormScreen statsScreen = new FormScreen("Statistics screen", eventQueue, 24);
          statsScreen.appendText(getBuildStatsText());
          // The integer data is the event posted by BACK: case 30 passes 85 and case 79 passes 78.
          statsScreen.addCommand(86, Command.BACK, 1, ((Integer)data).intValue());

          screens.pushScreen(statsScreen);
          break;
        }

        case 78:
          screens.popScreen();

          if (timer != null)
          {
            timer.resume();
          }

          // Called on the board unconditionally, so a board must exist; a game at progress 7 is
          // then closed.
          canvas.setActive(true);

          if (engine.getProgress() == 7)
          {
            resetGame();
            returnToMenu();
          }
          break;

        case 79:
          // Opens statistics over the board; their BACK posts 78 to return.
          eventQueue.postWithData(77, new Integer(78), true);

          if (engine.isDecided())
          {
            setBusy(false);
          }
          break;

        case 80:
        {
          byte[] actions = game.getRawData();
          String[] keys = game.listKeys();

          byte index = ((Byte)data).byteValue();
          byte action = actions[index];
          String key = keys[index];

          // Computer and local entries are looked up by a localized string instead of their list
          // key, and that string is also used for the isGameFinished read below.
          switch (action)
          {
            case 2:
              key = Localizer.getString(82);
              break;

            case 3:
              key = Localizer.getString(77);
              break;

            default:
              break;
          }

          // Success posts 4 for the menu; failure posts 91 with the key, which shows an info
          // alert, and then 4.
          requestClosing(action, key, new Event[]{new Event(4)},
            new Event[]{new Event(91, key), new Event(4)},
            isGameFinished(action, key));
          break;
        }

        case 81:
          screens.setPendingAlert(Localizer.getString(83), AlertType.INFO);

          // The session is reset only when the side byte is 1.
          if (((Byte)data).byteValue() == 1)
          {
            resetSession();
          }

          returnToMenu();
          break;

        case 82:
        {
          Object[] items = (Object[])data;
          String key = (String)items[1];
          byte action = ((Byte)items[0]).byteValue();

          switch (action)
          {
            case 2:
              key = Localizer.getString(82);
              break;

            case 3:
              key = Localizer.getString(77);
              break;

            default:
              break;
          }

          // On success the original event 43 is re-posted. With the entry now deleted,
          // isPlayerActive no longer finds it and the game starts.
          requestClosing(action, key, new Event[]{new Event(43, items[2])},
            new Event[]{new Event(0)}, isGameFinished(action, key));
          break;
        }

        case 83:
        {
          Object[] items = (Object[])data;
          String author = (String)items[0];
          byte action = ((Byte)items[1]).byteValue();
          Event ev = (Event)items[2];
          Event ev2 = (Event)items[3];

          switch (action)
          {
            case 2:
              // Computer and local opponents are shown with localized names instead of the author.
              author = Localizer.getString(31);
              break;

            case 3:
              author = Localizer.getString(27);
              break;

            default:
              break;
          }

          FormScreen2 closeRequester =
            new FormScreen2("Close current game requester", eventQueue,
            -1, 26, new String[]{author});

          closeRequester.addCommand(10, Command.OK, 2, ev);
          closeRequester.addCommand(9, Command.CANCEL, 2, ev2);

          screens.pushScreen(closeRequester);
          break;
        }

        case 84:
        {
          GameException gameException;
          if (data instanceof GameException)
          {
            gameException = (GameException)data;
          }
          else
          {
            Object[] array = (Object[])data;
            Exception targetException = (Exception)array[0];
            String targetText = (String)array[1];
            gameException = new GameException(targetException, targetText);
          }

          // Rethrown so that run's handler shows it and stops the loop. The data is either a
          // GameException or an [Exception, String] pair.
          throw gameException;
        }

        case 85:
          // Clean up the game and return to main menu
          resetGame();
          returnToMenu();
          break;

        case 86:
        {
          GameRecord record = (GameRecord)data;
          // Off the board, the player is alerted. If the continue list is on top, it is removed
          // and event 12 rebuilds it so that the new message is reflected.
          session.handleMessage(record);

          if (!"Game canvas".equals(screens.getCurrentTitle()))
          {
            // Notify the human
            alertPlayer();

            // Rebuild the continue game list
            if ("Continue game selector".equals(screens.getCurrentTitle()))
            {
              screens.removeTop();
              eventQueue.postId(12, false);
            }
          }
          break;
        }

        case 87:
        {
          String text = (String)data;

          alertPlayer();

          Alert pendingAlert = new Alert("", Localizer.getFormattedString(
            66, new String[]{text}), null, AlertType.WARNING);

          // The warning is shown only if no Alert is already displayed; dismissing it posts 96,
          // which pops it and clears busy.
          if (!(screens.getDisplay().getCurrent() instanceof Alert))
          {
            EventScreen eventScreen = new EventScreen("Illegal message screen",
              eventQueue, new Event(96));
            screens.pushAlertScreen(pendingAlert, eventScreen);
          }
          break;
        }

        case 88:
        {
          Object[] items = (Object[])data;
          GameRecord record = (GameRecord)items[0];

          // The four dice bytes come from mode, speed, lives and rank, and case 43 reads them as
          // its dice items.
          byte[] bytes = {record.getMode(), record.getSpeed(),
            record.getLives(), record.getRank()};

          // Leave the board first if the invitation came while playing
          if (((Boolean)items[1]).booleanValue())
          {
            // resetGame runs before the new start event is posted, because it clears the queue.
            resetGame();
            returnToMenu();
          }

          session.setPlayerName(record.getTitle());
          session.restoreAddresses();

          // Sides 2 and 1, the session's name, the author as opponent, and the record's icon text
          // as the moves that case 43 keeps in pendingText.
          eventQueue.postEvent(new Event(43,
            new Object[]{new Byte((byte)2), new Byte((byte)1),
            session.getPlayerName(), record.getAuthor(), record.getIcon(), bytes}), true);
          break;
        }

        case 89:
          screens.popScreen();
          resetSession();
          break;

        case 90:
          sendMessage((byte)1, (String)data);
          break;

        case 91:
        {
          String text = (String)data;
          screens.setPendingAlertMessage(80, text, AlertType.INFO);
          break;
        }

        case 92:
        {
          GameRecord record = (GameRecord)data;

          boolean known = false;

          String[] keys = game.listKeys();
          String author = record.getAuthor();

          // A message from an author that matches a stored key asks to close that game; OK posts
          // 35 and BACK posts 93.
          if (keys != null)
          {
            for (int i = 0; i < keys.length; i++)
            {
              // Check whether the player name is already present
              if (author != null && author.equals(keys[i]))
              {
                known = true;
                break;
              }
            }
          }

          if (known)
          {
            FormScreen2 closingRequester =
              new FormScreen2("Closing message requester", eventQueue,
              16, record.getDescription());

            closingRequester.addCommand(13, Command.OK, 1, 35);
            closingRequester.addCommand(86, Command.BACK, 2, 93);

            alertPlayer();

            screens.pushScreen(closingRequester);
            return;
          }

          // An unknown author clears all pending messages, and a warning names the author, using
          // "" when it is null.
          session.clearAllPending();

          Event ev = new Event(87, (author == null) ? "" : author);

          eventQueue.postEvent(ev, false);
          break;
        }

        case 93:
          finishGame();
          resetSession();
          break;

        case 94:
          session.savePendingAddress();
          eventQueue.postId(40, false);
          break;

        case 95:
        {
          engine.switchSides();

          // Queued before the entry is stored below; event 75 then passes the turn when it is
          // dispatched.
          eventQueue.postId(75, true);

          if (engine.isDecided())
          {
            String key = session.getSavedAddress();

            byte leaderId = (engine.getLeaderScore() == 2) ?
              engine.getTrailerScore() : engine.getLeaderScore();

            game.storeEntry(leaderId, session.getPlayerName(), key,
              session.getReplyAddress(), session.getPendingId(),
              session.getMessageId(), engine.toByteArray(false));

            // Pending messages for the key are cleared, except that a rolled game with leader
            // score 2 whose leader is the first player resets the whole session.
            if (engine.isRolled())
            {
              if (engine.getLeaderScore() == 2 &&
                engine.getLeader() == engine.getFirstPlayer())
              {
                resetSession();
                return;
              }

              session.clearPending(key);
              return;
            }

            session.clearPending(key);
            return;
          }

          // Non-remote games store their kind by leader side: side 2 uses the leader score, other
          // sides the trailer score.
          byte leadingSide = (engine.getLeaderSide() == 2) ?
            engine.getLeaderScore() :
            engine.getTrailerScore();

          game.storeEntry(leadingSide, null, null, null, -1, -1,
            engine.toByteArray(true));
          break;
        }

        case 96:
          // Pop the Alert
          screens.popScreen();
          setBusy(false);
          break;

        case 97:
        {
          Object[] items = (Object[])data;
          // Item layout: the action byte, then the key to delete.
          sendMessage(((Byte)items[0]).byteValue(), (String)items[1]);
          break;
        }

        case 98:
          sendMessage((byte)1, (String)data);
          // Event 74 then resets the game, shows the menu and clears busy.
          eventQueue.postId(74, false);
          break;

        case 99:
          if (engine.isDecided())
          {
            // Decided games delete the remote entry for the saved address; other games delete by
            // the second roll byte with a null key.
            game.deleteEntry((byte)1, session.getSavedAddress());
            return;
          }

          game.deleteEntry(engine.getSecondRoll(), null);
          break;

        case 100:
        {
          Event ev = new Event(69);
          // The board posts event 69, which leads to case 61, when the roll is made.
          canvas.expectRoll(ev);
          break;
        }

        default:
          break;
      }
    }
    catch (GameException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Every other exception is wrapped with the event's name, so run only ever catches
      // GameException.
      throw new GameException(e, "Error handling event " + Event.nameOf(eventId));
    }
  }

  protected EventQueue getEventQueue()
  {
    return eventQueue;
  }

  /**
   * Used only by case 37, where true means a message is waiting to be read and routed by status.
   */
  private boolean canDouble()
  {
    return game.isAvailable();
  }

  /**
   * Checks whether an opponent move can be read: not at progress 2; the board on top at progress
   * 5, or any screen at progress 10; a roll byte of 1; and a stored remote entry for the saved
   * address.
   */
  private boolean isTurnReady() throws GameException
  {
    boolean canPaintTriangle = false,
    canPerformAction = false,
    canDouble = false;

    if (engine.getProgress() != 2)
    {
      // && binds tighter than ||, so progress 10 passes this test whatever screen is on top.
      canPaintTriangle = ("Game canvas".equals(screens.getCurrentTitle())) &&
        engine.getProgress() == 5 ||
        engine.getProgress() == 10;

      if (canPaintTriangle)
      {
        canPerformAction = engine.getSecondRoll() == 1 ||
          engine.getFirstRoll() == 1;
      }

      if (canPerformAction)
      {
        canDouble = game.hasEntry((byte)1, session.getSavedAddress());
      }
    }

    return canPaintTriangle && canPerformAction && canDouble;
  }

  private boolean canShowPrompt()
  {
    // Each refusal here makes case 37 skip its message poll on that pass.
    String title = screens.getCurrentTitle();
    if ("Splash screen".equals(title))
    {
      return false;
    }

    // The statistics display will lose data if an invitation dialog pops
    if ("Statistics screen".equals(title))
    {
      return false;
    }

    // Do not disturb the chat
    if ("Chat text requester".equals(title))
    {
      return false;
    }

    return true;
  }

  private void sendInvite() throws GameException
  {
    // The busy indicator is used to ignore other messages during this stage
    setBusy(true);

    // Sets busy before reading the move for the saved address; case 62 then hands it to the board.
    GameRecord record = session.readPendingMove(session.getSavedAddress());

    // Handle the message by posting its content
    eventQueue.postWithData(62, record, true);
  }

  private void routeInviteReply() throws GameException
  {
    // The busy indicator is used to ignore other messages during this stage
    setBusy(true);

    GameRecord record = session.readDisturbance();

    // Pick the event showing this kind of message
    int id;
    // Status 0 maps to 55, 1 to 56, 2 to 57, 3 to 58 and 5 to 92. Other statuses post nothing, and
    // busy stays set until another event clears it.
    switch (record.getStatus())
    {
      case 0:
        id = 55;
        break;

      case 1:
        id = 56;
        break;

      case 2:
        id = 57;
        break;

      case 3:
        id = 58;
        break;

      case 5:
        id = 92;
        break;

      default:
        id = -1;
        break;
    }

    if (id != -1)
    {
      eventQueue.postWithData(id, record, true);
    }
  }

  /**
   * Deletes the remote entry for the session's address and leaves the screen in one of three ways:
   * menu at progress 2, full reset and menu when that address is the saved one, or a single pop
   * otherwise.
   */
  private void finishGame() throws GameException, IOException
  {
    String address = session.getAddress();
    String savedAddress = session.getSavedAddress();

    game.deleteEntry((byte)1, address);

    if (engine.getProgress() == 2)
    {
      returnToMenu();
    }
    else if (address.equals(savedAddress))
    {
      resetGame();
      returnToMenu();
    }
    else
    {
      screens.popScreen();
    }
  }

  private void returnToMenu() throws IOException
  {
    // Remove all screens
    screens.clear();

    // Display the main menu
    showMainMenu();
  }

  /**
   * Starts from game.isEmpty(). Only when that is true and no opponent is connected is it
   * recomputed as whether any stored entry is not remote. For example, actions [1, 3] give true,
   * and [1] gives false.
   */
  private boolean hasPendingOpponents() throws IOException
  {
    boolean hasPending = game.isEmpty();
    if (hasPending && !isOpponentReady())
    {
      // Without a connection only non-remote games count
      hasPending = false;

      byte[] actions = game.getRawData();
      for (byte action : actions)
      {
        if (1 != action)
        {
          hasPending = true;
        }
      }
    }

    return hasPending;
  }

  /**
   * The second argument of each item is the event posted on selection: 12 continue, 13 statistics,
   * 14 close, 15 new game and 11 instructions; EXIT posts 3.
   */
  private void showMainMenu() throws IOException
  {
    // Create the main screen
    ListScreen mainList = new ListScreen("Main menu", eventQueue, 55);

    // The three stored-game entries appear only when hasPendingOpponents reports true.
    if (hasPendingOpponents())
    {
      mainList.addItemKeyed(88, 12);
      mainList.addItemKeyed(75, 13);
      mainList.addItemKeyed(63, 14);
    }

    mainList.addItemKeyed(72, 15);
    mainList.addItemKeyed(90, 11);

    mainList.addCommand(89, Command.EXIT, 1, 3);

    // Display the screen
    screens.pushScreen(mainList);
  }

  /**
   * Tears down the running game. Clearing the queue drops every event not yet dispatched, so
   * callers post follow-up events only after this.
   */
  private void resetGame()
  {
    if (timer != null)
    {
      timer.stop();
      timer = null;
    }

    eventQueue.clear();

    // Refetches the model singleton; the canvas is destroyed and set to null, so later handlers
    // must not assume a board exists.
    engine = GameModel.getInstance();

    if (canvas != null)
    {
      canvas.destroy();
      canvas = null;
    }

    if (session != null)
    {
      // Only message ids are reset here; pending messages are cleared by resetSession.
      session.resetIds();
    }
  }

  /**
   * If lost is true, closing text is requested first; its box posts 27 with the context array
   * {constant, ev, ev2}. Otherwise the entry is deleted now and every success event is posted.
   */
  private void requestClosing(byte action, String constant, Event[] ev,
    Event[] ev2, boolean lost) throws IOException
  {
    if (lost)
    {
      // Remember request options
      Object[] dataContext = new Object[] {constant, ev, ev2};

      // Create the closing text box
      CommandTextBox closingRequester =
        new CommandTextBox("Closing text requester", eventQueue, 49,
        Localizer.getString(4), 80, TextField.ANY, 27, dataContext);

      closingRequester.addCommand(86, Command.BACK, 1, 5);

      screens.pushScreen(closingRequester);
    }
    else
    {
      sendMessage(action, constant);

      for (int i = 0; i < ev.length; i++)
      {
        eventQueue.postEvent(ev[i], true);
      }
    }
  }

  /**
   * Deletes the entry and queues an info alert naming it.
   */
  private void sendMessage(byte action, String constant) throws IOException
  {
    // Delete the requested record
    game.deleteEntry(action, constant);

    screens.setPendingAlertMessage(79, constant, AlertType.INFO);
  }

  /**
   * True for a non-remote action whenever any entry of that kind exists, and for action 1 only
   * when the key at the same index equals name. For example, actions [3, 1] with keys [x, "B"] and
   * action 1 match only "B".
   */
  private boolean isPlayerActive(byte action, String name) throws IOException
  {
    boolean playerActive = false;
    String keys2[] = game.listKeys();

    byte[] bytes = game.getRawData();

    for (byte i = 0; i < bytes.length; i++)
    {
      if (bytes[i] == action)
      {
        if (action != 1)
        {
          return true;
        }
        else
        {
          if (name.equals(keys2[i]))
          {
            return true;
          }
        }
      }
    }

    return playerActive;
  }

  private void resetSession() throws GameException
  {
    // Clears every pending message and the busy flag together.
    session.clearAllPending();
    setBusy(false);
  }

  private String[] getOpponentNames() throws IOException
  {
    return getPlayerNames(false);
  }

  /**
   * Builds labels parallel to the stored entries: remote entries show their key, and kinds 2 and 3
   * show localized strings that depend on gameMenu. Any other kind leaves a null slot.
   */
  private String[] getPlayerNames(boolean gameMenu) throws IOException
  {
    String keys[] = game.listKeys();

    byte[] bytes = game.getRawData();

    String[] formattedKeys = new String[keys.length];

    for (int i = 0; i < bytes.length; i++)
    {
      switch (bytes[i])
      {
        case 1:
          formattedKeys[i] = keys[i];
          break;

        case 2:
          formattedKeys[i] = Localizer.getString(gameMenu ? 73 : 15);
          break;

        case 3:
          formattedKeys[i] = Localizer.getString(gameMenu ? 64 : 14);
          break;

        default:
          break;
      }
    }
    return formattedKeys;
  }

  /**
   * Fills eleven format arguments: slots 0 to 4 are start date fields (the first unpadded), 5 to 7
   * are elapsed time parts (the first unpadded), 8 is the turn count and 9 to 10 are the two pip
   * counts.
   */
  private String getBuildStatsText() throws GameException
  {
    StringBuffer sb = new StringBuffer();

    // Format the start time
    int[] timeIndices = TimeUtil.toDateFields(engine.getStartTime());

    String[] timeData = new String[11];
    timeData[0] = Integer.toString(timeIndices[0]);
    timeData[1] = TimeUtil.padTwoDigits(timeIndices[1]);
    timeData[2] = TimeUtil.padTwoDigits(timeIndices[2]);
    timeData[3] = TimeUtil.padTwoDigits(timeIndices[3]);
    timeData[4] = TimeUtil.padTwoDigits(timeIndices[4]);

    // Format the elapsed time
    timeIndices = TimeUtil.splitDuration(engine.getElapsedTime());

    timeData[5] = Integer.toString(timeIndices[0]);
    timeData[6] = TimeUtil.padTwoDigits(timeIndices[1]);
    timeData[7] = TimeUtil.padTwoDigits(timeIndices[2]);

    timeData[8] = Integer.toString(engine.getTurnCount());
    timeData[9] = Integer.toString(engine.getLeaderPipCount());
    timeData[10] = Integer.toString(engine.getTrailerPipCount());

    sb.append(Localizer.getFormattedString(37, timeData));

    // Add computer level information if applicable
    if (engine.getSecondRoll() == 3)
    {
      String level = null;
      switch (((ComputerPlayer2)engine.getSecondPlayer()).getLevel())
      {
        case 0:
          level = Localizer.getString(25);
          break;

        case 1:
          level = Localizer.getString(29);
          break;

        case 2:
          level = Localizer.getString(28);
          break;

        default:
          break;
      }

      sb.append("\n");
      sb.append(Localizer.getFormattedString(38, new String[]{level}));
    }

    return sb.toString();
  }

  /**
   * Replays one move through the pump as four events: select the source (50), event 59, select the
   * destination (50), and event 60, which makes the move at progress 6.
   */
  private void queueMoves(byte src, byte dest) throws GameException
  {
    // When getLastBar is -1, a 1000 ms pause (event 65) runs first.
    if (engine.getLastBar() == -1)
    {
      timer.enqueue(new Event(65, new Integer(1000)));
    }

    // Queue the move events to be dispatched at intervals
    timer.enqueue(new Event(50, new Byte(src)));
    timer.enqueue(new Event(59));
    timer.enqueue(new Event(50, new Byte(dest)));
    timer.enqueue(new Event(60));
  }

  /**
   * Calls acceptDouble and then turns a comma list into move pairs; for example, "3,7,12,9" queues
   * 3 to 7 and 12 to 9. An odd count makes elementAt throw, which handleEvent wraps.
   */
  private void replayMoves(String dice) throws GameException
  {
    engine.acceptDouble();

    // Split the comma separated list of points
    Vector v = new Vector();
    // Each pass takes the text up to the next comma, or to the end; an empty string adds nothing.
    for (int last = 0, index; last < dice.length(); last = index + 1)
    {
      index = dice.indexOf(',', last);
      if (index == -1)
      {
        index = dice.length();
      }
      v.addElement(dice.substring(last, index));
    }

    byte src;
    byte dest;
    for (int j = 0; j < v.size(); j++)
    {
      src = Byte.parseByte((String)v.elementAt(j));
      dest = Byte.parseByte((String)v.elementAt(++j));

      queueMoves(src, dest);
    }
  }

  // PRIMITIVE METHODS ---------------------------------------------------------

  private void alertPlayer()
  {
    Display display = Display.getDisplay(this);

    // Flashes the backlight for 5000 ms and vibrates for 1000 ms.
    display.flashBacklight(5000);
    display.vibrate(1000);
  }

  /**
   * Sends a text message naming the MIDlet, its version, the platform, the exception class and the
   * given text, then stops the game with event 3. An IOException skips both the send and the stop.
   */
  private void sendBugReport(Throwable t, String s)
  {
    String platform;
    try
    {
      // The platform property is read inside try, and "Unknown" is used if reading it throws.
      platform = System.getProperty("microedition.platform");
    }
    catch (Exception e)
    {
      platform = "Unknown";
    }

    MessageConnection conn = null;
    try
    {
      // Open the message connection
      conn = (MessageConnection)
        Connector.open("sms://+15550100");

      // Create the message
      TextMessage message = (TextMessage)conn.newMessage("text");

      // Build the header entry
      StringBuffer sb = new StringBuffer();
      sb.append("BUGREPORT - ");
      sb.append(getAppProperty("MIDlet-Name"));
      sb.append(" v");
      sb.append(getAppProperty("MIDlet-Version"));
      sb.append(" (");
      sb.append(platform);
      sb.append("):\n");

      if (t != null)
      {
        sb.append('(');
        sb.append(t.getClass().getName());
        sb.append(")\n");
      }

      // Set the payload data (error message)
      sb.append(s);
      message.setPayloadText(sb.toString());

      // Send the bug report
      conn.send(message);

      if (eventQueue != null)
      {
        // Posted only after a successful send, and only once the queue exists.
        eventQueue.postId(3, false);
      }
    }
    catch (IOException ce)
    {
      // The bug report could not be sent
    }
    finally
    {
      if (conn != null)
      {
        try
        {
          // The connection is closed in finally, whether or not the send worked.
          conn.close();
        }
        catch (IOException e)
        {
          // No cleanup is necessary
        }
      }
    }
  }

  private void setBusy(boolean b)
  {
    busy = b;
  }

  private boolean isBusy()
  {
    return busy;
  }

  private boolean isOpponentReady()
  {
    // A missing session counts as not connected.
    return session == null ? false : session.isConnected();
  }
}
