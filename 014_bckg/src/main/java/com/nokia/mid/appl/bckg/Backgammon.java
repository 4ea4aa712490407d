/*
 * Runs one backgammon game on its own thread. run() settles who starts, then alternates turns:
 * handleMoves gets the mover's moves from a Player, the turn passes, the doubling cube may be
 * offered, and the state is saved through milestone. setStartParameters, called directly or
 * through initSavedGame when a record is restored, must run before run(). players[0] always plays
 * color 1 and players[1] color 0. Each side's dice are drawn during the previous turn, so they can
 * be sent to the opponent and stored. The UI thread pauses the game with schedulePause/unpause,
 * which take effect at each testPaused, and stops it with signalEndGame.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

class Backgammon implements Runnable, CommandListener {
  /**
   * Start modes read by run(): a fresh game opens with an initial roll, and the continue modes
   * resume a saved game with color 1 (players[0]) or color 0 (players[1]) to move.
   */
  public static final byte INITIAL_ROLL_START_MODE=(byte)1;
  public static final byte CONTINUE_P1_START_MODE=(byte)2;
  public static final byte CONTINUE_P2_START_MODE=(byte)3;
  
  public static final byte HUMAN_TYPE=(byte)0;
  public static final byte HANDSET_TYPE=(byte)1;
  
  /**
   * Values of doublingProgress; while it is DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE, run() skips
   * moving and turn passing and goes straight to the doubling exchange.
   */
  public static final byte DOUBLE_STATUS_QUO=(byte)0;
  public static final byte DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE=(byte)1;
  public static final byte DOUBLE_STATUS_WAIT_FOR_HUMAN_RESPONSE=(byte)2;
  
  private Main main;
  private Menu menu;
  private Form statistics;
  private Resources resources;
  private List optionsMenu;
  private Requester doublingRequester;
  
  private short statMoves;
  private long statStartTime;
  /**
   * Saved-game record id, replaced by each saveGame result and deleted when the game is won.
   */
  private int recordId;
  private byte doublingProgress;
  private boolean doubleWait;
  private boolean doubleDecision;
  /**
   * False once a double is refused; this ends the turn loop and makes the offering side the
   * winner.
   */
  private boolean doubleAccepted;
  /**
   * pauseRequested and paused form a handshake: the UI thread sets the request, the game thread
   * turns it into paused and waits in testPaused, and unpause clears both and notifies.
   */
  private boolean pauseRequested;
  private boolean paused;
  /**
   * Set after a win, so leaving the statistics form restarts the application instead of resuming.
   */
  private boolean gameEnded;
  /**
   * True during the doubling exchange, which keeps the options menu from opening over it.
   */
  private boolean requesterIsShown;
  
  private Roll roll;
  /**
   * Opening roll; non-null only until the first turn ends, so its dice reach the opponent once
   * through getInitialDie.
   */
  private SingleRoll initialRoll;
  
  private Board board;
  private Display display;
  private Player players[];
  private Player player;
  private Player opponent;
  private Roll nextRoll;
  /**
   * The roller paired with player yields the opponent's dice: rollers[0] rolls for color 0 but is
   * paired with players[0], which plays color 1.
   */
  private RollEngine playerRoller;
  private RollEngine opponentRoller;
  private RollEngine rollers[];
  
  private byte startMode;
  /**
   * Position of the next unused move in the batch returned by player.getMoves.
   */
  private byte receivedMovesIndex;
  private boolean isMaster;
  /**
   * Set by signalEndGame from another thread and polled at many points, so run() and handleMoves
   * stop early.
   */
  private boolean killGame;
  
  
  // -- C o n s t r u c t o r ---------------------------------------------
  
  public Backgammon(Main main) {
    DeviceControl.setLights(0, 100);
    this.main=main;
    display=Display.getDisplay(main);
    resources=Resources.getInstance();
    board=new Board(this);
    players=new Player[2];
    rollers=new RollEngine[2];
  }
  
  
  // -- m e t h o d s -----------------------------------------------------

  public void setMenu(Menu menu) {
    this.menu=menu;
  }
  
  /**
   * Stores the doubling state and saves the game at once, with the current mover and no next roll.
   */
  public void setDoublingProgress(byte progress) { 
    doublingProgress=progress;
    milestone(player.getColor(), null);
  }
  public byte getDoublingProgress() { return doublingProgress; }
  
  public void commandAction(Command command, Displayable d) {
    try {
      if (d==optionsMenu) {
        if (command.getCommandType()==Command.BACK) {
          display.setCurrent(board);
          unpause();
        } else {
          int index=optionsMenu.getSelectedIndex();
          int dbgskipPos=0;
          // Map the visible menu position onto the full option numbering
          if (dbgskipPos==0 && !doubleWait && index>0) {
            index+=3;
          } else if (dbgskipPos==0 && doubleWait && index>0) {
            index+=2;
          } else if (dbgskipPos!=0 && !doubleWait && index>2) {
            index++;
          }
          switch (index) {
            case 0:
              display.setCurrent(board);
              unpause();
              break;
            case 4:
              // Clearing gameEnded makes the statistics form return to the board rather than
              // restart.
              gameEnded=false;
              showStatistics();
              break;
            case 5:
              menu.showSettingsMenu();
              break;
            case 6:
              signalEndGame();
              break;
          }
        }
      } else if (d==statistics) {
        if (gameEnded) {
          board.init();
          main.startApp();
        } else {
          display.setCurrent(board);
          unpause();
        }
      }
    } catch (Throwable t) {
      Main.debug("Backgammon.commandAction()_root", t);
    }
  }

  /**
   * Rebuilds a game from record bytes: one ignored byte, two player-type bytes, one parameter byte
   * per player, start time, move count, game value, doubling progress, doubling-die owner, color
   * to move, color 1's dice, color 0's dice, then 28 points of two bytes each. Read errors are
   * only logged.
   */
  public void initSavedGame(int recordId, byte data[]) {
    DataInputStream dataInputStream=new DataInputStream(new ByteArrayInputStream(data));
    Object params[][]=new Object[2][];
    Roll rolls[]=new Roll[2];
    byte types[]=new byte[2];
    byte pos[][]=new byte[28][2];
    byte dice[]=new byte[2];
    int type;
    byte gameValue, dblOwner;
    byte i;
    byte t;
    this.recordId=recordId;
    try {
      dataInputStream.readByte();
      for (i=0; i<2; i++) {
        // An unknown type byte leaves the slot at 0, that is HUMAN_TYPE, with no parameters.
        switch (t=dataInputStream.readByte()) {
          case HUMAN_TYPE:
            types[i]=HUMAN_TYPE;
            break;
          case HANDSET_TYPE:
            types[i]=HANDSET_TYPE;
            params[i]=new Object[1];
            break;
        }
      }
      for (i=0; i<2; i++) {
        switch (types[i]) {
          case HUMAN_TYPE:
            // Humans still take one parameter byte, read and dropped so the stream stays aligned.
            dataInputStream.readByte();
            break;
          case HANDSET_TYPE:
            params[i][0]=new Byte(dataInputStream.readByte());
            break;
        }
      }
      statStartTime=dataInputStream.readLong();
      statMoves=dataInputStream.readShort();
      gameValue=dataInputStream.readByte();
      doublingProgress=dataInputStream.readByte();
      dblOwner=dataInputStream.readByte();
      t=dataInputStream.readByte();
      dice[0]=dataInputStream.readByte();
      dice[1]=dataInputStream.readByte();
      // A first die of -1 marks a side with no pending roll; color 1's pair comes first, matching
      // milestone's dice order.
      if (dice[0]==(byte)-1) {
        rolls[0]=null;
      } else {
        rolls[0]=Roll.createRoll(pos, (byte)1, dice[0], dice[1]);
      }
      dice[0]=dataInputStream.readByte();
      dice[1]=dataInputStream.readByte();
      if (dice[0]==(byte)-1) {
        rolls[1]=null;
      } else {
        rolls[1]=Roll.createRoll(pos, (byte)0, dice[0], dice[1]);
      }
      // The saved color to move picks the start mode and the current roll: 1 selects players[0]'s
      // roll.
      if (t==1) {
        type=CONTINUE_P1_START_MODE;
        roll=rolls[0];
      } else {
        type=CONTINUE_P2_START_MODE;
        roll=rolls[1];
      }
      // With no moves made yet, the roll of the color to move is the initial roll; the other
      // color's stored next roll may be a double.
      if (statMoves==0) {
        initialRoll=(SingleRoll)roll;
      }
      // Each point is stored with index 1 before index 0.
      for (i=0; i<28; i++) {
        pos[i][1]=dataInputStream.readByte();
        pos[i][0]=dataInputStream.readByte();
      }
      board.init(pos, gameValue, dblOwner);
      // rolls[0] belongs to color 1 and rolls[1] to color 0; setStartParameters queues each on
      // that color's roller.
      setStartParameters(recordId, (byte)type, rolls[0], rolls[1], types[0], types[1], params[0], params[1]);
    } catch (Exception e) {
      Main.debug("Backgammon.initSavedGame()_1", e);
    }
  }

  private synchronized void schedulePause() { pauseRequested=true; }
  /**
   * Opens only while the game runs, nobody has won, no double is being asked and none was refused;
   * the pause begins at the game thread's next testPaused.
   */
  public void showOptionsMenu() {
    if (!killGame && !anyWinners()) {
      if (!requesterIsShown && doubleAccepted) {
        if (!doubleWait) {
          schedulePause();
        }
        optionsMenu=createOptionsMenu();
        display.setCurrent(optionsMenu);
      }
    }
  }
  /**
   * Clearing pauseRequested first also cancels a pause that the game thread has not yet reached.
   */
  public synchronized void unpause() {
    pauseRequested=false;
    if (paused) {
      paused=false;
      notify();
    }
  }
  /**
   * Called only by the game thread; blocks until unpause clears paused and notifies.
   */
  private synchronized void testPaused() {
    if (pauseRequested) {
      paused=true;
      pauseRequested=false;
      try {
        wait();
      } catch (InterruptedException ie) {}
    }
  }
  
  /**
   * Builds players[0] as color 1 from type1 and players[1] as color 0 from type2, plus one roller
   * per color: rollers[0] for color 0, rollers[1] for color 1. A saved pending roll is queued on
   * its color's roller, so that roller's first getRoll returns it.
   */
  public void setStartParameters(
      int recordId,
      byte startMode,
      Roll p0Roll,
      Roll p1Roll,
      byte type1,
      byte type2,
      Object params1[],
      Object params2[]) {
    this.startMode=startMode;
    this.recordId=recordId;
    isMaster=true;
    setPlayerParameters(type1, (byte)1, params1);
    setPlayerParameters(type2, (byte)0, params2);
    rollers[0]=new LocalRollEngine(board.getPosition(), players[1].getColor());
    rollers[1]=new LocalRollEngine(board.getPosition(), players[0].getColor());
    if (p1Roll!=null) {
      rollers[0].queue(p1Roll);
    }
    if (p0Roll!=null) {
      rollers[1].queue(p0Roll);
    }
    board.setPlayers(players);
  }
  
  public void setPlayerParameters(byte type, byte color, Object params[]) {
    // Color 1 goes to index 0, any other color to index 1.
    int index=(color==1) ? 0 : 1;
    switch (type) {
      case HUMAN_TYPE:
        players[index]=new LocalHumanPlayer(board, display, color);
        break;
      case HANDSET_TYPE:
        players[index]=new LocalHandsetPlayer(board, color);
        break;
    }
    players[index].setParameters(params);
  }
  
  public void run() {
    try {
      int firstColor=0;
      boolean initialRollShown=false;
      // Reset on every run, so a game starts unpaused and with doubling open.
      killGame=false;
      doubleAccepted=true;
      paused=false;
      pauseRequested=false;
      // Only a fresh game restarts its statistics; a resumed game keeps the loaded start time and
      // move count.
      if (startMode==INITIAL_ROLL_START_MODE) {
        statStartTime=System.currentTimeMillis();
        statMoves=0;
      }
      display.setCurrent(board);
      if (startMode==INITIAL_ROLL_START_MODE) {
        // Without an initial roll the game cannot start; notify wakes a thread waiting on this
        // object before returning.
        initialRoll=rollers[0].getInitialRoll();
        if (initialRoll==null) {
          synchronized (this) {
            notify();
            return;
          }
        }
        roll=initialRoll;
        // The hint appears only when exactly one side is human.
        if (players[0] instanceof LocalHumanPlayer && !(players[1] instanceof LocalHumanPlayer)) {
          board.showNormalMessage(Local.getText(45));
        }
        if (players[1] instanceof LocalHumanPlayer && !(players[0] instanceof LocalHumanPlayer)) {
          board.showNormalMessage(Local.getText(46));
        }
        board.setInitialDice(true);
        initialRollShown=true;
        board.setDice(roll);
        if (!killGame) {
          try {
            Thread.sleep(2000);
          } catch (InterruptedException ie) {}
        }
        if (!killGame) {
          // Example: dice 5 and 3 let color 1 (players[0]) start with 5-3; dice 2 and 6 let color
          // 0 start. The opening roll is the starter's first roll.
          if (roll.getDieOneValue() > roll.getDieTwoValue())
          {
            firstColor=0;
            board.setCurrentPlayerColor((byte)1);
            board.showImportantMessage(Local.getText(9));
          }          
          else
          {
            firstColor=1;
            board.setCurrentPlayerColor((byte)0);            
            board.showImportantMessage(Local.getText(44));
          }
        }
        // Ending the game during the two-second display resets the board and restarts the
        // application.
        if (killGame) {
          board.init();
          main.startApp();
          return;
        }
        // When color 0 starts, players[1] gets the opening dice through an empty opponentMove, and
        // the game is saved with color 0 to move.
        if (isMaster && firstColor!=0) {
          players[1].opponentMove((byte)0, (byte)0, null, roll.getDieOneValue(), roll.getDieTwoValue());
          milestone((byte)0, null);
        }
      }
      // A resumed game takes the saved current roll from the roller of the color to move.
      if (startMode==CONTINUE_P1_START_MODE) {
        roll=rollers[1].getRoll();
        firstColor=0;
      } else if (startMode==CONTINUE_P2_START_MODE) {
        roll=rollers[0].getRoll();
        firstColor=1;
      }
      if (firstColor!=0) {
        player=players[1];
        playerRoller=rollers[1];
        opponent=players[0];
        opponentRoller=rollers[0];
      } else {
        player=players[0];
        playerRoller=rollers[0];
        opponent=players[1];
        opponentRoller=rollers[1];
      }
      board.setCurrentPlayerColor(player.getColor());
      // The opening dice are already shown, and no dice are shown while a double is pending.
      if (!initialRollShown && doublingProgress!=DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE) {
        board.setDice(roll);
      }
      while (doubleAccepted && !anyWinners() && !killGame) {
        if (doublingProgress!=DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE) { 
          testPaused();
          handleMoves(player, opponent);
          if (!doubleAccepted) {
            continue;
          }
          if (killGame) {
            break;
          }
        }
        // After a winning move the turn is not passed, so the current color stays on the winner
        // for handleWinners.
        if (!anyWinners()) {
          if (doublingProgress!=DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE) { 
            testPaused();
            Player p=player;
            RollEngine pr=playerRoller;
            player=opponent;
            playerRoller=opponentRoller;
            opponent=p;
            opponentRoller=pr;
            board.setCurrentPlayerColor(player.getColor());
          }
          // Let the owner of the doubling die offer a double
          if (board.isDoubleDiceOwner(player.getColor()) || doublingProgress==DOUBLE_STATUS_WAIT_FOR_INCOMING_RESPONSE) {
            // Doubling stops at 64, so the value runs 1, 2, 4, … 64.
            if (board.getGameValue()<64) {  // Max gamevalue
              // Dice are cleared before asking; a refusal or ended game leaves the loop without
              // showing them again.
              board.removeDice();
              doubleAccepted=handleDoubling();
              doublingProgress=DOUBLE_STATUS_QUO;
              if (!doubleAccepted || killGame) {
                continue;
              }
            }
          }
          // Shows the new mover's dice and saves with no next roll yet.
          board.setDice(roll);
          milestone(player.getColor(), null);
        }
      }
      testPaused();
      // A game still accepted and without a winner here was ended; synchronized (this) {} waits
      // for a running signalEndGame before the board is reset.
      if (doubleAccepted && !anyWinners()) {
        synchronized (this) {}
        board.init();
        main.startApp();
        return;
      }
      // The current color is the side that moved last, or the side whose double was refused.
      handleWinners(board.getCurrentPlayerColor());
    } catch (Throwable t) {
      Main.debug("Backgammon.run()_root", t);
    }
  }
  
  /**
   * Returns true when no double is offered. On an offer the cube passes to the opponent before the
   * answer, the value doubles only if accepted, and the offering player is told the answer.
   */
  private boolean handleDoubling() {
    boolean accepted=true;
    if (player.isOfferingDouble(board.getPosition(), board.getGameValue())) {
      requesterIsShown=true;
      board.setDoubleDiceOwner(opponent.getColor());
      accepted=opponent.isAcceptingDouble(board.getPosition(), board.getGameValue());
      if (accepted) {
        board.doubleValueOfGame();
      }
      display.setCurrent(board);
      player.opponentAcceptedDouble(accepted);
      requesterIsShown=false;
    }
    return accepted;
  }
  private void handleWinners(int color) {
    boolean humanWon=true;
    String winningText;
    resources.deleteGame(recordId);
    testPaused();
    winningText=(color==1) ? Local.getText(8) : Local.getText(43);
    // humanWon is false only when the two players are of different kinds and the winning color is
    // not the human's; players[0] plays color 1, so a color 0 win with a human players[0] counts
    // as a loss.
    if (players[0].getClass()!=players[1].getClass() && (color==0 && players[0] instanceof LocalHumanPlayer || color==1 && players[1] instanceof LocalHumanPlayer)) {
      humanWon=false;
    }
    testPaused();
    if (humanWon) {
      board.showWinningMessage(winningText);
    } else {
      board.showLoosingMessage(winningText);
    }
    testPaused();
    gameEnded=true;
    showStatistics();
  }
  /**
   * Callable from the UI thread: cancels messages, the doubling die and blocking move requests,
   * then wakes a paused game thread so it sees killGame. Before run() sets player, only the flag
   * and the board cancels apply.
   */
  public synchronized void signalEndGame() {
    killGame=true;
    board.cancelImportantMessage();
    board.cancelDoublingDie();
    if (player!=null) {
      player.cancelGetMoves();
      if (opponent!=null) {
        opponent.cancelGetMoves();
      }
      unpause();
    }
  }
  private void showStatistics() {
    statistics=new Form(Local.getText(36));
    int et[]=Resources.getTimeElements(statStartTime);
    // Text 38 gets twelve arguments: five start-time elements, three elapsed-time elements,
    // points, moves, black and white pip counts.
    String sarg[]={
      Integer.toString(et[0]),
      Resources.forceTwoDigits(et[1]),
      Resources.forceTwoDigits(et[2]),
      Resources.forceTwoDigits(et[3]),
      Resources.forceTwoDigits(et[4]),
      null,
      null,
      null,
      null,
      null,
      null,
      null};
    et=Resources.convertDuration(System.currentTimeMillis()-statStartTime);
    sarg[5]=Integer.toString(et[0]);
    sarg[6]=Resources.forceTwoDigits(et[1]);
    sarg[7]=Resources.forceTwoDigits(et[2]);
    int gvt=board.getGameValue();
    if (gameEnded) {
      // After a game ends, points are the game value times the factor for opponent, which is then
      // the losing side.
      gvt*=RulesEngine.loosingGamePointFactor(board.getPosition(), opponent.getColor());
    }
    sarg[8]=Integer.toString(gvt);
    sarg[9]=Integer.toString(statMoves);
    sarg[10]=Integer.toString(board.getBlackPipCount());
    sarg[11]=Integer.toString(board.getWhitePipCount());
    String text=Local.getText(38, sarg);
    if (players[1] instanceof LocalHandsetPlayer) {
      String aiText=null;
      // A level other than 0 to 2 leaves aiText null.
      switch (Resources.getInstance().getLevel()) {
        case 0:
          aiText=Local.getText(17);
          break;
        case 1:
          aiText=Local.getText(27);
          break;
        case 2:
          aiText=Local.getText(12);
          break;
      }
      text=text+"\n"+Local.getText(37,  new String[] {aiText});
    }
    statistics.append(text);
    statistics.addCommand(new Command("", Command.BACK, 1));
    statistics.setCommandListener(this);
    display.setCurrent(statistics);
  }
  /**
   * Plays one turn. It draws the next roll for the opponent and saves, asks player for moves until
   * the dice are used or nothing is legal, records each source and target, makes nextRoll the
   * current roll and reports the turn and next dice to opponent. An early return leaves roll
   * unchanged.
   */
  private void handleMoves(Player player, Player opponent) {
    // Room for four moves of two bytes each, the most a double can use.
    byte moves[]=new byte[8];
    byte m[][]=null;
    byte mi=0;
    String text;
    byte availableMoves[][][];
    int i;
    if (killGame) {
      return;
    }
    testPaused();
    nextRoll=playerRoller.getRoll();
    if (nextRoll==null) {
      return;
    }
    milestone(player.getColor(), nextRoll);
    byte position[][]=roll.getPosition();
    byte ownerColor=player.getColor();
    board.setCurrentPlayerColor(ownerColor);
    while (!roll.isExhausted()) {
      if (anyWinners()) {
        break;
      }
      testPaused();
      if (roll.anyPossibleMoves()) {
        testPaused();
        availableMoves=roll.getAvailableMoves();
        board.setCursorAvailableMoves(availableMoves);
        testPaused();
        // Moves come in batches; another batch is asked for only after every move of the last one
        // is used.
        if (m==null || receivedMovesIndex==m.length) {
          if (killGame) {
            return;
          }
          m=player.getMoves(position, roll);
          if (m==null) {
            return;
          }
          receivedMovesIndex=0;
        }
        byte move[]=m[receivedMovesIndex];
        receivedMovesIndex++;
        // A move holds a flag, source, target and die number; only flagged moves are applied to
        // the board here.
        if (move[0]==1) {
          testPaused();
          board.performMove(move);
        }
        // A move whose source equals its target is not recorded and uses no die.
        if (move[1]==move[2]) {
          continue;
        }
        testPaused();
        byte source=move[1];
        byte target=move[2];
        byte dieNum=move[3];
        byte eye=availableMoves[source][dieNum][1];
        // mi grows by two per move: after moves 8 to 5 and 6 to 5, moves holds 8,5,6,5 and mi is
        // 4.
        int n=mi++;
        moves[n]=source;
        moves[n+1]=target;
        mi++;
        // A single roll records each die's usage from the available-move table; a double roll
        // records eye only.
        if (roll instanceof SingleRoll) {
          ((SingleRoll)roll).setDieOneUsage(availableMoves[source][dieNum][1]);
          ((SingleRoll)roll).setDieTwoUsage(availableMoves[source][dieNum][2]);
        } else {
          ((DoubleRoll)roll).setDieUsage(eye);
        }
      } else {
        // With no legal move the turn ends after a message, leaving the dice unused.
        text=(ownerColor==1) ? Local.getText(7) : Local.getText(42);
        testPaused();
        board.showImportantMessage(text);
        roll.anyPossibleMoves();
        break;
      }
    }
    receivedMovesIndex=0;
    m=null;
    statMoves++;
    testPaused();
    byte mvs[]=new byte[mi];
    for (i=0; i<mi; i++) {
      mvs[i]=moves[i];
    }
    moves=null;
    roll=nextRoll;
    testPaused();
    // Opening dice are sent only on the first turn, since initialRoll is cleared afterwards; later
    // turns send 0 and 0.
    opponent.opponentMove(getInitialDie((byte)1), getInitialDie((byte)2), mvs, roll.getDieOneValue(), roll.getDieTwoValue());
    board.setInitialDice(false);
    initialRoll=null;
  }
  
  /**
   * Gives die one for index 1 and die two for any other index, or 0 once the opening roll is used.
   */
  public byte getInitialDie(byte index) {
    byte result;
    if (initialRoll==null) {
      result=(byte)0;
    } else {
      if (index==1) {
        result=initialRoll.getDieOneValue();
      } else {
        result=initialRoll.getDieTwoValue();
      }
    }
    return result;
  }
  
  // Saves the current game state together with the dice of both players
  private void milestone(byte milestone, Roll nextRoll) {
    // Slots 0 and 1 hold color 1's dice and slots 2 and 3 color 0's; the mover's pair comes from
    // roll, the other from nextRoll or -1 when none. milestone is stored as the color to move.
    byte dce[]=new byte[4];
    if (player==players[0]) {
      dce[0]=roll.getDieOneValue();
      dce[1]=roll.getDieTwoValue();
      if (nextRoll==null) {
        dce[2]=dce[3]=-1;
      } else {
        dce[2]=nextRoll.getDieOneValue();
        dce[3]=nextRoll.getDieTwoValue();
      }
    } else {
      if (nextRoll==null) {
        dce[0]=dce[1]=-1;
      } else {
        dce[0]=nextRoll.getDieOneValue();
        dce[1]=nextRoll.getDieTwoValue();
      }
      dce[2]=roll.getDieOneValue();
      dce[3]=roll.getDieTwoValue();
    }
    recordId=resources.saveGame(
        recordId,
        players[0],
        players[1],
        statStartTime,
        statMoves,
        board.getGameValue(),
        doublingProgress,
        board.getDoubleDiceOwner(),
        milestone,
        dce,
        board.getPosition());
  }
  public boolean anyWinners() {
    byte position[][]=board.getPosition();
    // True when either color has won in the board's position.
    if (RulesEngine.hasBlackWon(position) || RulesEngine.hasWhiteWon(position)) {
      return true;
    }
    return false;
  }
  private List createOptionsMenu() {
    // Four entries are added in every case, matching commandAction's mapping of resume,
    // statistics, settings and end game.
    List m=new List(Local.getText(31), Choice.IMPLICIT);
    m.append(Local.getText(10), null);
    if (doubleWait) {
    }
    m.append(Local.getText(35), null);
    m.append(Local.getText(33), null);
    m.append(Local.getText(18), null);
    m.addCommand(new Command("", Command.BACK, 1));
    m.setCommandListener(this);
    return m;
  }
}
// EOF
