package com.nokia.mid.appl.bkg2;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's main View that renders the board and receives user input.
 */
class BoardView extends UIComponent
                implements FlexibleGameCanvasListener, View, TickListener {

  // -------------------------------------------------------------------------
  // CONSTANTS
  // -------------------------------------------------------------------------

  /**
   * Constant defining the code for key KEY_RIGHT_SOFTKEY.
   */
  public final static int KEY_CODE__RIGHT_SOFTKEY = -7;

  /**
   * Constant defining the code for key KEY_MIDDLE_SOFTKEY.
   */
  public final static int KEY_CODE__MIDDLE_SOFTKEY = -5;

  /**
   * Constant defining the code for key KEY_LEFT_SOFTKEY.
   */
  public final static int KEY_CODE__LEFT_SOFTKEY = -6;

  /**
   * Key code for key 6.
   */
  public final static int KEY_CODE__6 = 54;

  /**
   * Key code for key 4.
   */
  public final static int KEY_CODE__4 = 52;

  /**
   * Key code for key 5.
   */
  public final static int KEY_CODE__5 = 53;

  /**
   * Function code of an unknown key.
   */
  private final static int FUNCTION__UNKNOWN = 0;

  /**
   * Function code of the key to End Game.
   */
  private final static int FUNCTION__ENDGAME = 1;

  /**
   * Function code of the key to start a chat.
   */
  private final static int FUNCTION__CHAT = 5;

  /**
   * Function code of the key to zoom the dice.
   */
  private final static int FUNCTION__ZOOM = 6;

  /**
   * Function code of the key to show statistics.
   */
  private final static int FUNCTION__STATISTICS = 7;

  /**
   * Blink duration in milliseconds to be used when blinking pieces.
   */
  private final static int BLINK_DURATION = 375;

  /**
   * Duration in milliseconds of zooming when showing the dice.
   */
  private final static int ROLL_ZOOM_DURATION = 1500;

  /**
   * uiState at startup.
   */
  private final static int STATE__UNINITIALIZED = 0;

  /**
   * uiState: showing which player owns which checkers.
   */
  private final static int STATE__SHOWING_CHECKER_OWNER_POPUP = 1;

  /**
   * uiState: showing which player starts.
   */
  private final static int STATE__SHOWING_STARTER_POPUP = 2;

  /**
   * uiState: showing that the current player cannot move.
   */
  private final static int STATE__SHOWING_CANNOT_MOVE_POPUP = 3;

  /**
   * uiState: showing that a move has been received.
   */
  private final static int STATE__SHOWING_MOVE_RECEIVED_POPUP = 4;

  /**
   * uiState: normal play.
   */
  private final static int STATE__NORMAL = 5;

  /**
   * uiState: showing the winner.
   */
  private final static int STATE__SHOWING_WINNER_POPUP = 6;

  // -------------------------------------------------------------------------
  // ATTRIBUTES
  // -------------------------------------------------------------------------

  /**
   * The {@link FlexibleGameCanvas} that is set as the current {@link
   * UIComponent} by <code>setDisplayable()</code>.
   */
  private FlexibleGameCanvas displayable = new FlexibleGameCanvas(this);

  /**
   * Handle to the Model.
   */
  private Model model;

  /**
   * Reference to the {@link EventManager}.
   */
  private EventManager eventManager;

  /**
   * Reference to the {@link Graphics} associated with displayable.
   */
  private Graphics g;

  /**
   * Reference to the instance of the resources.
   */
  private Resources res;

  /**
   * Ticker for blinking graphics.
   */
  private Ticker blinkTicker;

  /**
   * Ticker that ends the automatic dice zoom.
   */
  private Ticker _autoZoomTicker;

  /**
   * Reference to the current font.
   */
  private Font font;
  
  /**
   * Reference to the current display.
   */
  private Display display;

  /**
   * Robot player.
   */
  private Robot robot;

  /**
   * The state this UIComponent is in.
   */
  private int uiState;

  /**
   * The layout of board graphics.
   */
  private int[] layout;

  /**
   * Cached set of dice.
   */
  private byte[] lastSetOfDice;

  /**
   * When true, zoomed dice are drawn.
   */
  private boolean _diceZoomed;

  /**
   * When true, show blinking graphics.
   */
  private boolean blinkOn;

  /**
   * Contains information whether this view handles key presses or not.
   */
  private boolean handleKeyPresses;

  /**
   * Whether the game has a remote side, taken from the model at each update. The key handler
   * reads it here: asking the model there would wait for the model's lock, which the model holds
   * while it flushes this view, and the flush waits for the key handler to return.
   */
  private boolean netGame;

  /**
   * Event received from the controller that is sent back to notify the
   * controller about the user's response to a choice.
   */
  private Event responseEvent;

  // -------------------------------------------------------------------------
  // CONSTRUCTORS
  // -------------------------------------------------------------------------

  /**
   * Constructor.
   * @param ownerName name passed to the superclass
   * @param model Model reference
   * @param eventManager EventManager reference
   * @param display
   * @param startNormal if true, start in the normal state
   */
  public BoardView(String ownerName, Model model,
      EventManager eventManager,
      Display display,
      boolean startNormal)
      throws FatalErrorException {
    
    super(ownerName);
    
    setDisplayable(displayable);

    this.model = model;
    this.eventManager = eventManager;
    blinkTicker = new Ticker(this, BLINK_DURATION, true); 

    // Define the default font for this instance
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.display = display;

    // Fresh from the factory the previous dice roll is by nobody
    lastSetOfDice = new byte[] { -1, -1 };

    // startNormal skips the opening popups.
    uiState = startNormal ? STATE__NORMAL : STATE__UNINITIALIZED; 

    // This runs before g, res and layout are set. It only reads the model and may start the zoom
    // ticker.
    updateState();

    // Obtain reference to displayable's graphics and get reference to
    // resources and layout
    g = displayable.getGraphics();
    res = Resources.getInstance();
    layout = res.getLayout();

    // Start the blinker
    blinkTicker.resume();

    // Key handling is switched on last, once graphics, resources and layout are in place.
    handleKeyPresses(true);
  }

  // --------------------------------------------------------------------------
  // PUBLIC METHODS
  // --------------------------------------------------------------------------

  /**
   * See specification in <code>View.showNotify</code>.
   */
  public void showNotify() {
  }

  /**
   * See specification in <code>View.hideNotify</code>.
   */
  public void hideNotify() {
  }

  /**
   * This method informs if the view should handle key presses or not.
   *
   * @param enabled if false, then key presses are not handled by the view
   */
  public synchronized void handleKeyPresses(boolean enabled) {

    handleKeyPresses = enabled;
  }

  // --------------------------------------------------------------------------
  // Tick Listener interface method
  // --------------------------------------------------------------------------

  /**
   * Listener for a Ticker. Used for implementing the blinking graphics and
   * ending the automatic dice zoom.
   *
   * @param ticker The ticker that generated the tick.
   */
  public void tick(Ticker ticker) {
 
    // Toggles every 375 ms, so the popup text and the alternating dice usage each show for 375 ms
    // out of every 750 ms.
    if (ticker == blinkTicker) {
      blinkOn = !blinkOn; 
      // Post a TICK event
      eventManager.addEvent(54, true);
    }
    else if (ticker == _autoZoomTicker) {
      // Disable zoom
      synchronized (this) {
        if (ticker == _autoZoomTicker) {
          diceZooming(false);
        }
      }
    }
  }

  // --------------------------------------------------------------------------
  // Other public methods
  // --------------------------------------------------------------------------

  /**
   * Updates view.
   */
  public void update() throws FatalErrorException {
 
    // Get the sound queue
    Vector soundQueue = model.getSoundQueue();
    updateState(); 
    netGame = model.isNetGame();

    // Play the queued sounds
    if (soundQueue.size() > 0) {
      // The sound queue holds pairs, a Long sound id followed by a Byte item value. i advances
      // twice per pass, so the queue length must be even.
      for (int i=0; i<soundQueue.size(); i++) {
        long soundId = ((Long) soundQueue.elementAt(i)).longValue();
        // Increment i and get itemValue
        byte itemValue = ((Byte) soundQueue.elementAt(++i)).byteValue();
        res.playSound(soundId, itemValue);
      }
    }

    // Current Displayable is fetched from Display object. This is done because
    // if a menu is on screen then the component must not change any graphics.
    if (display.getCurrent() == displayable) {

      // Backbuffer is independent of uiState and drawn first
      drawImage(g, (byte) 0, 0, 0);

      redrawCheckers();

      // Small dice go under the hit counters and cursors. Zoomed dice are drawn only after the
      // cursors, so they cover them.
      if (!_diceZoomed) {
        redrawDice();
      }

      redrawHitCounters();

      // Cursors are drawn independent of state
      redrawCursor();

      if (_diceZoomed) {
        redrawDice();
      }

      // Pip count independent of state.
      redrawPipBar();

      // Messages come last
      redrawMessage();

      displayable.flushGraphics();
    }
  }

  /**
   * Disposes this view by stopping the blink ticker.
   */
  public void dispose() {
 
    // Only the blink ticker is stopped here.
    blinkTicker.dispose();
    blinkTicker = null;
  }

  /**
   *  Informs the view that a move has been received, and a popup should be
   *  shown to the user.
   */
  public synchronized void informMoveReceived(Event event) {

    // Queue a sound
    model.addToSoundQueue(Resources.SND_MESSAGE);

    // Save event to response queue
    responseEvent = event;

    // Change state to this
    uiState = STATE__SHOWING_MOVE_RECEIVED_POPUP;
  }

  /**
   * Informs the view that the current player cannot move, and a popup should
   * be shown to the user.
   */
  public synchronized void informCannotMove(Event event) {

    // Save event to response queue
    responseEvent = event;

    // Change state to this
    uiState = STATE__SHOWING_CANNOT_MOVE_POPUP;
  }

  // --------------------------------------------------------------------------
  // Implement FlexibleGameCanvasListener interface methods
  // --------------------------------------------------------------------------

  public void keyReleased(int keyCode) {

    // Unzoom dice on key release
    if (_diceZoomed) {
      // The automatic zoom's ticker was already disposed by keyPressed, so this only ends a zoom
      // started by key 0.
      _diceZoomed = false;
    }
  }

  /**
   * Inputs from the user.
   *
   * @param keyCode an integer interpreted as a keycode
   */
  public void keyPressed(int keyCode) {

    // Disable possible dice zooming 
    synchronized (this) {
      // Any key press ends a dice zoom, even while key handling is disabled.
      diceZooming(false);

      // ENDGAME and STATISTICS switch this off. Presses are then ignored, apart from ending the
      // zoom, until handleKeyPresses(true) is called again.
      if (handleKeyPresses) {
        switch (uiState) {
        // In popup states any key advances, and the key code is not read.
        case STATE__SHOWING_CHECKER_OWNER_POPUP:
          uiState = STATE__SHOWING_STARTER_POPUP;
          break;

        case STATE__SHOWING_STARTER_POPUP:
          // Leaving the starter popup posts event 66 once.
          uiState = STATE__NORMAL;
          eventManager.addEvent(66, true);
          break;

        case STATE__SHOWING_CANNOT_MOVE_POPUP:
          // The event stored by informCannotMove or informMoveReceived is handed back as the
          // reply.
          uiState = STATE__NORMAL;
          // Return the event received 
          eventManager.addEvent(responseEvent, true);
          break;

        case STATE__SHOWING_MOVE_RECEIVED_POPUP:
          uiState = STATE__NORMAL;
          // Return the event received 
          eventManager.addEvent(responseEvent, true);
          break;

        case STATE__NORMAL:

          // See key/button press specifics
          int keyFunction;
          try {
            // A FatalErrorException from the model lookup is passed on as event 84, and the key is
            // dropped.
            keyFunction = getKeyFunction(keyCode);
          }
          catch (FatalErrorException e) {
            // Fatal error: quit application
            eventManager.addEvent(84, e, false);
            return;
          }

          // Branch into each possible function
          switch (keyFunction) {
          case FUNCTION__ENDGAME:
            handleKeyPresses(false);
            eventManager.addEvent(74, true);
            break;

          case FUNCTION__CHAT:
            // Fire chat request
            eventManager.addEvent(94, true); 
            break;

          case FUNCTION__STATISTICS:
            handleKeyPresses(false);

            // Post content request to Controller
            Integer startIndex = new Integer(78);
            eventManager.addEvent(77, startIndex, true);
            break;

          case FUNCTION__ZOOM:
            // Zoom dice
            _diceZoomed = true;
            break;

          // Keys with no function here are forwarded as event 64 carrying {keyCode, gameAction}.
          // This includes the middle soft key outside a net game.
          default:

            // Get also the game action
            int gameAction = displayable.getGameAction(keyCode);
           
            // Encapsulate key code and game action to single Event object
            int[] metaKey = new int[] {keyCode, gameAction};
           
            Event event = new Event(64, metaKey);
            eventManager.addEvent(event, false);
          }
          break;

        case STATE__SHOWING_WINNER_POPUP:
          // uiState is not changed here, so every key press on the winner popup posts event 79
          // again.
          eventManager.addEvent(79, true);
          break;

        default:
        }
      }
    }
  }

  /**
   * Updates uiState according to the model state and starts the dice zoom
   * when a new roll is found.
   */
  private void updateState() throws FatalErrorException {

    // Model state may have changed and change uiState in BoardView
    int currentState = model.getCurrentState();
    switch (uiState) {
    case STATE__UNINITIALIZED:
      // The view leaves the uninitialized state only once the model reaches state 4. If both
      // player types are 2, the owner popup is skipped.
      if (currentState == 4) {
        if (model.getCurrentPlayerType() == 2 &&
            model.getCurrentOpponentType() == 2) {
          uiState = STATE__SHOWING_STARTER_POPUP;
        }
        else {
          uiState = STATE__SHOWING_CHECKER_OWNER_POPUP;
        }
      }
      break;
    // Popup states are left only by key presses. From normal play, model state 7 moves to the
    // winner popup.
    case STATE__NORMAL:
      switch (currentState) {
      case 7:
        uiState = STATE__SHOWING_WINNER_POPUP;
      }
      break;
    }

    // No roll check is made while the owner popup is up or the model is in state 2.
    if (uiState != STATE__SHOWING_CHECKER_OWNER_POPUP
        && currentState != 2) {
 
      // Check whether new dice have been thrown
      final byte[] currentSetOfDice = model.getRoll();
      // Compared by reference, so any new array from getRoll counts as a new roll, and the same
      // array returned again never restarts the zoom. A -1 in either die means no roll yet, so
      // nothing zooms until both dice have values.
      if (currentSetOfDice != lastSetOfDice &&
          currentSetOfDice[0] != -1 &&
          currentSetOfDice[1] != -1) {
        // New dice has been thrown - zoom them automatically
        diceZooming(true);
        lastSetOfDice = currentSetOfDice;
      } 
    }
  }

  /**
   * Maps a key code to a key function.
   */
  private int getKeyFunction(int keyCode)
      throws FatalErrorException {

    // Define default return value
    int keyFunction = FUNCTION__UNKNOWN;

    // Handle the soft keys
    if (keyFunction == FUNCTION__UNKNOWN) {
      switch (keyCode) {
      case KEY_CODE__RIGHT_SOFTKEY:
        keyFunction = FUNCTION__ENDGAME;
        break;
      case KEY_CODE__LEFT_SOFTKEY:
        keyFunction = FUNCTION__STATISTICS;
        break;
      case KEY_CODE__MIDDLE_SOFTKEY:
        // If in net game, the mid button starts the chat
        if (netGame) {
          keyFunction = FUNCTION__CHAT;
        }
        break;
      }
    }

    // Then handle the number keys
    if (keyFunction == FUNCTION__UNKNOWN) {
      switch (keyCode) {
      case 48:
        // Key 0 zooms the dice
        keyFunction = FUNCTION__ZOOM;
        break;
      }
    }

    return keyFunction;
  } 

  // --------------------------------------------------------------------------
  // PRIVATE METHODS
  // --------------------------------------------------------------------------

  /**
   * Handles the redraw of the bar that displays the pip count.
   */
  private void redrawPipBar()
      throws FatalErrorException {

    final int blackPipCount = model.getBlackPipCount();
    final int whitePipCount = model.getWhitePipCount();
    final int totalPipCount = blackPipCount + whitePipCount;

    final int y = layout[19] - layout[35] + layout[43];

    // The white width is proportional to white's share of all pips, multiplied before dividing so
    // integer division keeps precision. With layout[8] = 128 and layout[42] = 4 the usable width
    // is 120. For 90 white and 60 black pips: 120 * 90 / 150 = 72.
    final int whitePipBarWidth =
      (layout[8] - 2 * layout[42]) * whitePipCount / totalPipCount;
    g.setColor(169, 169, 169); 
    // The grey bar is right-aligned, ending layout[42] from the right edge.
    g.fillRect(layout[8] - layout[42] - whitePipBarWidth, 
               y, whitePipBarWidth, layout[44]);
    g.setColor(230, 0, 0); 
    // A 2-pixel marker at the horizontal centre.
    g.fillRect((layout[8] / 2) - 1, y, 2, layout[44]);
  }

  /**
   * Handles the redraw of the hit counters of points 24 and 25.
   */
  private void redrawHitCounters()
      throws FatalErrorException {

    int x;
    int y;
    byte hits;

    // Hits stored in point 25
    hits = model.getNumberOfCheckersAtPosition(25);
    // A single checker on point 24 or 25 is drawn by redrawCheckers, so the counter appears only
    // from 2 up.
    if (hits > 1) {
      y = layout[34] + layout[26];
      // Two digits take 2 * layout[23] plus the gap layout[29], and both forms are centred in
      // layout[6] from layout[1]. With layout[6] = 20, layout[23] = 5 and layout[29] = 1, two
      // digits start 4 in and one digit starts 7 in.
      if (hits > 9) {
        x = layout[1] + ((layout[6] - (2 * layout[23] + layout[29])) / 2);
      }
      else {
        x = layout[1] + ((layout[6] - layout[23]) / 2);
      }
      redrawHitCounter(g, hits, x, y);
    }
    
    // Hits stored in point 24
    hits = model.getNumberOfCheckersAtPosition(24);
    if (hits > 1) {
      y = layout[19] - layout[35] - layout[26] - layout[24];
      if (hits > 9) {
        x = layout[1] + ((layout[6] - (2 * layout[23] + layout[29])) / 2);
      }
      else {
        x = layout[1] + ((layout[6] - layout[23]) / 2);
      }
      redrawHitCounter(g, hits, x, y);
    }
  }


  /**
   * Handles the redraw of a hit counter
   * @param g The Graphics instance to draw on.
   * @param hits Number of hits.
   * @param x X coordinate of the position.
   * @param y Y coordinate of the position.
   */
  private void redrawHitCounter(Graphics g, byte hits,
                                int x, int y) {

    byte imageId = -1;
    byte secondImageId = -1;

    // If the number of hits is 10 or more, the second digit must be drawn
    // immediately after the first one
    if (hits > 9) {
      // The tens digit is always image 1 and the units digit is image hits - 10, so this form
      // covers 10 to 19. For example, 13 draws images 1 and 3.
      imageId = 1;
      secondImageId = getHitCounterImageId((byte) (hits - 10));
    }
    else {
      imageId = getHitCounterImageId(hits);
    }
    drawRawImage(g, imageId, x, y);

    // If second image is valid, then draw it too
    if (secondImageId > -1) {
      drawRawImage(g, secondImageId,
          x + (layout[23] + layout[29]), y);
    }
  }

  /**
   * Returns the image id that represents the corresponding hit counter image.
   * The image id's of hit counters are continuous, starting from image id 0.
   * @param hits Number of hits.
   * @return the id of the image.
   */
  private byte getHitCounterImageId(byte hits) {
    // Digit images use ids 0 to 9, so the id equals the digit.
    return (byte) (0 + hits);
  }

  /**
   * Draws onscreen start and end point cursors, both for selected checkers and
   * destinations. This method assumes that the cursor is drawn on top of the
   * correct checker.
   */
  private void redrawCursor()
      throws FatalErrorException  {

    byte cursorStartPoint;

    int startCursorImage = -1;
    // Get selected point from the model
    if (uiState == STATE__NORMAL &&
        model.isCursorEnabled()) {
 
      int currentState = model.getCurrentState();
      boolean transmittedCursor = false;
      boolean destinationSelected = false;

      switch (currentState) {
      case 5:
        transmittedCursor = true;
        destinationSelected = false;
        break;

      case 6:
        transmittedCursor = true;
        destinationSelected = true;
        break;

      default:
      }

      // Points 12 to 23 and point 25 share one image pair, and points 0 to 11 and point 24 share
      // the other. In each pair the second image is used once a destination is selected.
      if (transmittedCursor) {
        // Draw transmitted cursor
        cursorStartPoint = model.getCursorStartPosition(); 

        // Select correct image for start cursor
        if ((cursorStartPoint > 11 &&
             cursorStartPoint < 24)) {
          startCursorImage = (destinationSelected ? 15 : 10);
        }
        else if (cursorStartPoint < 12) {
          startCursorImage = (destinationSelected ? 16 : 11);
        }
        else if (cursorStartPoint == 24) { 
          startCursorImage = (destinationSelected ? 16 : 11);
        }
        else if (cursorStartPoint == 25) {
          startCursorImage = (destinationSelected ? 15 : 10);
        }

        // A start point above 25 leaves the image at -1, and drawACursor then draws nothing.
        drawACursor(cursorStartPoint, (byte) startCursorImage);

        // Draw to-cursor
        if (destinationSelected) {

          // Set the corresponding cursor image for destination
          int destCursorImage = -1;
          byte cursorEndPoint = model.getCursorEndPosition();
          if ((cursorEndPoint > 11 && cursorEndPoint < 24)) {
            destCursorImage = 12;
          }
          else if (cursorEndPoint < 12) {
            destCursorImage = 13;
          }
          else if (cursorEndPoint == 24) { 
            destCursorImage = 13;
          }
          else if (cursorEndPoint == 25) {
            destCursorImage = 12;
          }
          else if (cursorEndPoint > 25) {
            // Draw bearoff cursor
            destCursorImage = 14;
          }

          // Only the destination cursor has an image for points above 25.
          drawACursor(cursorEndPoint, (byte) destCursorImage);
        }
      }
    }
  }
 
  private void drawACursor(byte point, byte image)
      throws FatalErrorException  {

    int x = 0;
    int y = 0;
    byte checkerCount;
    boolean destinationSelected = false;

    int currentState = model.getCurrentState();
    // Outside model states 5 and 6 no cursor is drawn.
    if (currentState == 5) { 
      destinationSelected = false;
    }
    else if (currentState == 6) {
      destinationSelected = true;
    }
    else {
      return;
    }

    checkerCount = model.getNumberOfCheckersAtPosition(point);

    if (image == -1) {
      // Do not draw with an invalid image handle
      return;
    }
    else if (checkerCount > 5) {
      // If over 5 checkers placed, draw cursor on last row
      checkerCount = 5;
    }

    // x counts from point 23 at the left edge, as drawCheckerGroup draws them. Points 12 to 17 lie
    // a further layout[6] to the right.
    if (point > 11 && point < 24) {
      // Points 12 to 23 are counted from the top edge
      // Compute X coordinate
      x = layout[3] +
          ((layout[4] - layout[17]) / 2) +
          ((23 - point) * layout[10]);

      if (point < 18) {
        // Shift points 12 to 17
        x += layout[6];
      }
 
      // Compute Y coordinate
      y = layout[34] +
          layout[2] +
          (checkerCount * layout[5]) +
          layout[11];
 
      if (checkerCount > 1) {
        y += (checkerCount - 1) * layout[22]; 
      }
    }
    else if (point < 12) {
      // Points 0 to 11 are counted from the bottom edge

      // Compute X coordinate
      x = layout[3] +
          ((layout[4] - layout[17]) / 2) +
          (point * layout[10]);

      // x counts from point 0 at the left edge. Points 6 to 11 lie a further layout[6] to the
      // right.
      if (point > 5) {
        // Shift points 6 to 11
        x += layout[6];
      }

      // Compute Y coordinate
      y = layout[19] -
          layout[35] -
          layout[2] -
          (checkerCount * layout[5]) -
          layout[11] -
          layout[18];
 
      if (checkerCount > 1) {
        y -= (checkerCount - 1) * layout[22]; 
      }
    }
    else if (point == 24) {
      x = layout[1] + ((layout[6] - layout[17]) / 2);

      y = layout[19] -
          layout[35] -
          layout[26] -
          layout[24] -
          layout[25] -
          layout[11] -
          layout[18];

      // On an empty point with a destination selected, the cursor is not moved by a checker
      // height.
      if ((!destinationSelected) ||
          (destinationSelected && checkerCount > 0)) {
        // Subtract the height of a checker if in selection state or if the
        // point is not empty
        y -= layout[5];
      }
    }
    else if (point == 25) {
      x = layout[1] + ((layout[6] - layout[17]) / 2);
      y = layout[34] +
          layout[26] +
          layout[24] +
          layout[25] +
          layout[11];

      if ((!destinationSelected) ||
          (destinationSelected && checkerCount > 0)) {
        // Add the height of a checker if in selection state or if the point
        // is not empty
        y += layout[5];
      }
    }
    else if (point > 25) {
      // Bearoff cursor

      x = 0;
      // The cursor for points above 25 sits at the left edge, centred vertically.
      y = (layout[19] - layout[18]) / 2;
    }

    drawRawImage(g, image, x, y);
  }

  /**
   * Draws the current set of dice at the position defined by layout settings.
   */
  private void redrawDice()
      throws FatalErrorException {

    byte diceBoxImage;
    byte topPlayersColor;
    byte bottomPlayersColor;
    int x;
    int y;

    if (uiState != STATE__SHOWING_CHECKER_OWNER_POPUP) {

      // ------------------------------------------------------------------
      // Get relevant information
      // ------------------------------------------------------------------
      byte[] roll = model.getRoll();
      // Nothing to draw while the dice have not been rolled yet
      if (roll[0] == -1 || roll[1] == -1) {
        return;
      }

      // In the initial roll each die takes one player's color, 1 on top and 2 below.
      if (model.isInitialRoll()) {
        // In the initial roll the dice have different colors
        topPlayersColor = 1;
        bottomPlayersColor = 2;
      }
      else {
        // Both dice use the current player's color
        topPlayersColor = model.getCurrentPlayerColor();
        bottomPlayersColor = topPlayersColor;
      }

      // Get dice usage info from model
      byte diceUsage;

      // In state 6 the marks alternate with blinkOn between the committed usage and the candidate,
      // so the pending choice flashes.
      if (model.getCurrentState() == 6) {
        // Alternate between the committed usage and the usage candidate
        diceUsage = blinkOn ?
                    model.getCommittedDiceUsage() :
                    model.getDiceUsageCandidate();
      }
      else {
        diceUsage = model.getCommittedDiceUsage();
      }

      // ------------------------------------------------------------------
      // Handle dice only
      // ------------------------------------------------------------------
      if (_diceZoomed) { 
        // Draw upper large dice box
        diceBoxImage = (byte) (topPlayersColor == 1 ? 26 : 25);
 
        x = layout[32];
        y = layout[30]; 
        drawRawImage(g, diceBoxImage, x, y);

        // Draw lower large dice box
        y += (layout[31] + layout[27]); 
        diceBoxImage = (byte) (bottomPlayersColor == 1 ? 26 : 25);
        drawRawImage(g, diceBoxImage, x, y);
      }

      else {
        // Draw top dice box with its marks
        x = layout[14] + layout[20];  
        y = layout[15] + layout[20];

        // Select correct top dice box
        diceBoxImage = (byte) (topPlayersColor == 1 ? 24 : 23);
        drawRawImage(g, diceBoxImage, x, y);

        if (diceUsage == 0) {
          drawRawImage(g, (byte) 27, x - layout[20], y - layout[20]);
        }
        else if (diceUsage == 3 ||
                 diceUsage == 1 ||
                 diceUsage == 4) {
          drawRawImage(g, (byte) 27, x - layout[20], y - layout[20]);
          // Image 28 sits layout[12] / 2 + layout[20] to the right of image 27.
          drawRawImage(g, (byte) 28,
                       x - layout[20] + (layout[12] / 2 + layout[20]),
                       y - layout[20]);
        }

        // Draw lower dice box with its marks
        x = layout[14] + layout[20];  
        y = layout[15] + layout[13] + layout[9] + layout[20] * 3;

        // Select correct bottom dice box
        diceBoxImage = (byte) (bottomPlayersColor == 1 ? 24 : 23);
        drawRawImage(g, diceBoxImage, x, y);

        if (diceUsage == 3) {
          drawRawImage(g, (byte) 27, x - layout[20], y - layout[20]);
        }
        else if (diceUsage == 2 ||
                 diceUsage == 4) {
          drawRawImage(g, (byte) 27, x - layout[20], y - layout[20]);
          drawRawImage(g, (byte) 28,
                       x - layout[20] + (layout[12] / 2 + layout[20]),
                       y - layout[20]);
        }
      }

      // Draw eyes on the dice
      drawDiceEyes(g, roll, _diceZoomed,
                   topPlayersColor, bottomPlayersColor);
    }
  }

  /**
   * Draws the info popup text.
   */
  private void redrawMessage()
      throws FatalErrorException {

    // Show message only when blinking graphics are drawn
    if (blinkOn) {
 
      String message = null;
 
      switch (uiState) {
      case STATE__SHOWING_CHECKER_OWNER_POPUP:

        final byte firstPlayerType = model.getInvitorType();
        message = (firstPlayerType == 2 ?
                   Local.getText(46) :
                   Local.getText(47));
        break;
 
      case STATE__SHOWING_STARTER_POPUP:
 
        byte[] firstRoll = model.getCurrentRoll();
        // A tie picks text 45.
        message = firstRoll[0] > firstRoll[1] ?
            Local.getText(41) :
            Local.getText(45);
        break;
 
      case STATE__SHOWING_CANNOT_MOVE_POPUP:
            
        byte currentPlayer = model.getCurrentPlayerColor();
        if (currentPlayer == 1) {
          // Get message
          message = Local.getText(39);
        }
        else {
          // Get message
          message = Local.getText(43);
        }
 
        break;
 
      case STATE__SHOWING_MOVE_RECEIVED_POPUP: {
        // Get message
        message = Local.getText(42);
                  break; }

      case STATE__SHOWING_WINNER_POPUP:
 
        final boolean isBlackWinner = model.isBlackWinner();

        message = isBlackWinner ?
                     Local.getText(40) :
                     Local.getText(44);
        break;

      default:
      }
                
      // Draw the message only if there is a message to be drawn
      if (message != null) {

        // Dimensions of the message info popup
        final int textWidth = font.stringWidth(message);
        final int textHeight = font.getHeight();
        
        int messageX = (layout[8] - textWidth) / 2;
        // Centred within the top layout[15] pixels, at least 5 pixels from the top.
        int messageY = (layout[15] - textHeight) / 2;
        
        // Limit messageY, if needed
        if (messageY < 5) {
          messageY = 5;
        }
 
        // Set the font
        g.setFont(font);
 
        // Paint message background
        g.setColor(0xFFCCFFCC);
        // The fill reaches 2 pixels past the text on each side. drawRect covers width + 1 pixels,
        // so the outline from -3 with width textWidth + 5 runs exactly one pixel outside the fill
        // on all sides. setColor(int) ignores the top byte.
        g.fillRect(messageX - 2, messageY - 2,
                   textWidth + 4, textHeight + 4);
 
        g.setColor(0xFF000000);
        g.drawRect(messageX - 3, messageY - 3,
                   textWidth + 5, textHeight + 5);
 
        // Draw text on backbuffer
        g.drawString(message, messageX, messageY,
                                   Graphics.TOP | Graphics.LEFT);
        }
      }
  }

  /**
   * Renders checkers in a game. The location of each checker will depend on
   * model position array and the layout.
   */
  private void redrawCheckers() 
      throws FatalErrorException {

    try {

      // Draw points 0-5
      drawCheckerGroup(g, 0, false, true);
     
      // Draw points 6-11
      drawCheckerGroup(g, 6, false, false);
     
      // Draw points 12-17
      drawCheckerGroup(g, 12, true, false);
     
      // Draw points 18-23
      drawCheckerGroup(g, 18, true, true);
     
      int x;
      int y;
      int image;
     
      // Points 24 and 25 share this x, centred in layout[6]. One image stands for any count, and
      // the hit counter shows the number.
      x = (layout[1] + (layout[6] - layout[4]) / 2);
     
      // Draw a checker at point 24
      if (model.getNumberOfCheckersAtPosition(24) > 0) {
        // Point 24 is drawn from the bottom of the board
        y = layout[19] -
            layout[35] -
            layout[26] -
            layout[24] -
            layout[25] -
            layout[5];
     
        // 17 and 18 are the images drawCheckerGroup uses for owner 2 and for the other owner.
        image = 17;
        drawRawImage(g, (byte) image, x, y);
     
      }
     
      // Draw a checker at point 25
      if (model.getNumberOfCheckersAtPosition(25) > 0) {
        y = layout[34] +
            layout[26] +
            layout[24] +
            layout[25];
     
        image = 18;
        drawRawImage(g, (byte) image, x, y);
      }
      }

     catch (Exception e) {
      // Any exception while drawing, unchecked ones included, surfaces as FatalErrorException.
      throw new FatalErrorException(e, "redrawCheckers()"); 
    }
  }

  /**
   * Draws a group of six points.
   *
   * @param g graphics context of this <code>GameScreen</code>
   * @param firstPoint the game point rendered first and from which the rest
   *                   are counted.
   * @param up if true the points are on the upper half and the checkers are
   *           stacked downwards from the top, otherwise they are stacked
   *           upwards
   * @param left if true the group is drawn on the left half of the board
   */
  private void drawCheckerGroup(Graphics g, int firstPoint, boolean up,
      boolean left) throws FatalErrorException {

    // Define some variables
    int checkerImage;
    int overFiveImage;
    int x;
    int xStep;
    int y;
    int yStep;

    byte checkerCount;

    int endPoint = firstPoint + 6;

    // Upper points start five steps right and step left, so the first point of the group is the
    // rightmost. Lower points start at the left edge and step right. drawACursor computes the same
    // x for each point.
    if (up) {
      // Calculate first y coordinate
      y = layout[34] + layout[2];
      xStep = -layout[10];
      yStep = layout[5] + layout[22];

      // Update x coordinate of the point where drawing will start
      x = 5 * layout[10];
      if (left) {
        x += layout[3];
      }
      else {
        x += layout[16];
      }
    }
    else {
      // Calculate first y coordinate
      y = layout[34] + layout[21] - layout[5] - layout[2];
      xStep = layout[10];
      yStep = -(layout[5] + layout[22]);

      if (left) {
        x = layout[3];
      }
      else {
        x = layout[16];
      }
    }

    // Initial y coordinate is not changed
    int y0 = y;
 
    // Draw checkers for those six points
    for (int p = firstPoint; p < endPoint; p++) {
 
      // Select images by the owner of the checkers
      if (model.getPointOwner(p) == 2) {
        // Any owner other than 2 gets the other image. Empty points draw nothing, whatever their
        // owner.
        checkerImage = 17;
        overFiveImage = up ? 21 : 19;
      }
      else {
        checkerImage = 18;
        overFiveImage = up ? 22 : 20;
      }

      // Get number of stacked checkers
      checkerCount = model.getNumberOfCheckersAtPosition(p);
 
      // Keeps every point at five slots, the same cap drawACursor uses. For example, 7 checkers
      // show the marker and 4 checkers.
      if (checkerCount > 5) {
        // More than 5 checkers: draw a marker image followed by 4 checkers
        drawRawImage(g, (byte) overFiveImage, x, y);
        y += yStep;
        checkerCount = 4;
      }
 
      // Draw all checkers in this particular point
      for (int j = 0; j < checkerCount; j++) {
        drawRawImage(g, (byte) checkerImage, x, y);
        y += yStep;
      }
 
      // Move to the next point and initialize y coordinate
      x += xStep;
      // Each point restarts from the board edge.
      y = y0;
    }
  }
 
  /**
   * Draws eyes on rendered displayed dice.
   * @param g graphics context of this <code>GameScreen</code>
   * @param dice an initialized array of size 2 that must contain the values of
   *             the dice eyes rolled in the screen.
   * @param largeDice if true then large dice are drawn and otherwise the
   *                  ordinary dice
   * @param diceColor1 color of the first die
   * @param diceColor2 color of the second die
   */
  private void drawDiceEyes(Graphics g, byte[] dice, boolean largeDice,
      byte diceColor1, byte diceColor2) {

    // Define some variables
    int x;
    int y;

    byte eye;

    // Draw eyes on the first die        
    if (largeDice) {
      x = layout[32];
      y = layout[30];
      eye = (byte) (diceColor1 == 1 ? 33 : 34);
    }
    else {
      x = layout[14] + layout[20];
      y = layout[15] + layout[20];
      eye = (byte) (diceColor1 == 1 ? 31 : 32);
    }
 
    // Get the strip of eyes (differs between normal sized dice and large dice)
    int offset = getDieEyesLayoutOffset(dice[0], largeDice);
 
    // Draw desired number of eyes on the first die
    for (int i=0; i<dice[0] * 2; i++) {
      // Eye coordinates are relative to the die box
      drawRawImage(g, eye,
                   x + layout[offset + i++],
                   y + layout[offset + i]);
    }
 
    // Draw eyes on the second die
    if (largeDice) {
      // The large second box sits layout[31] + layout[27] below the first, the same offset
      // redrawDice uses for the lower large box. Both must change together.
      x = layout[32];
      y = layout[30] + layout[31] + layout[27];
      eye = (byte) (diceColor2 == 1 ? 33 : 34);
    }
    else {
      // Draw lowermost die
      x = layout[14] + layout[20];
      // Same position as the lower small box in redrawDice. Keep the two in step.
      y = layout[15] + layout[13] + layout[9] + layout[20] * 3;
      eye = (byte) (diceColor2 == 1 ? 31 : 32);
    }

    // Get the strip of eyes (differs between normal sized dice and large dice)
    offset = getDieEyesLayoutOffset(dice[1], largeDice);

    // Draw desired number of eyes on the second die
    for (int i=0; i<dice[1] * 2; i++) {
      // i advances twice per pass, reading x from layout[offset + i] and y from the next entry, so
      // dice[1] * 2 entries draw dice[1] eyes. The loop for the first die works the same way.
      drawRawImage(g, eye,
                   x + layout[offset + i++],
                   y + layout[offset + i]);
    }
  }

  /**
   * Each die value v owns v (x, y) pairs in layout, stored for values 1 to 6 in order, so value v
   * starts after 1+2+...+(v-1) pairs. For v = 4 that is 6 pairs, giving 45 + 12 = 57 for small
   * dice. Values 1 to 6 fill 21 pairs or 42 entries, which is why the large strip starts at 45 +
   * 42 = 87. dieValue must be 1 to 6.
   */
  private int getDieEyesLayoutOffset(byte dieValue, boolean largeDice)  {

    // Get the strip of eyes (differs between normal sized dice and large dice)
    int offset = (largeDice ? 87 : 45);

    // Skip the eye coordinates of the smaller die values
    byte n = 0;
    for (int x = 0; x < dieValue - 1; x++) {
      n += (x + 1);
    }

    return (offset + n * 2);
  }

  /**
   * Draws an image to <code>g</code>.
   * @param g the <code>Graphics</code> object used for painting.
   * @param imageHandle the image id.
   * @param x X coordinate of the upper left corner of the image.
   * @param y Y coordinate of the upper left corner of the image.
   */
  private void drawImage(Graphics g, byte imageHandle, int x, int y) {

    g.drawImage(res.getImage(imageHandle), x, y, 
                Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws raw image data to <code>g</code>, if the image data exists.
   * @param g the <code>Graphics</code> object used for painting.
   * @param imageHandle the image id.
   * @param x X coordinate of the upper left corner of the image.
   * @param y Y coordinate of the upper left corner of the image.
   */
  private void drawRawImage(Graphics g, byte imageHandle, int x, int y) {

    // Images without data are skipped without drawing.
    if (res.getImageData(imageHandle) != null) {
      // With offset 0 and scan length equal to the image width, the data must hold rows back to
      // back. Alpha processing is on, so transparent pixels are blended.
      g.drawRGB(res.getImageData(imageHandle), 0, 
                res.getImageWidth(imageHandle),
                x, y,
                res.getImageWidth(imageHandle),
                res.getImageHeight(imageHandle), true);
    }
  }
 
  /**
   * Enables or disables the dice zoom.
   * @param enable If true, zoom the dice and unzoom them automatically after
   *               ROLL_ZOOM_DURATION; if false, unzoom at once.
   */
  private void diceZooming(boolean enable) {

    // Enable or disable zooming mode
    if (enable) {
      // Create a new ticker
      _autoZoomTicker = new Ticker(this, ROLL_ZOOM_DURATION, false);
      // Start the ticker that ends the zoom
      _autoZoomTicker.resume();
      // Start zooming now
      _diceZoomed = true;
    }
    else {
      // Remove a ticker if there is one
      if (_autoZoomTicker != null) {
        _autoZoomTicker.dispose(); 
        _autoZoomTicker = null;
      }
      // Disable zooming
      _diceZoomed = false;
    }
  }
}
