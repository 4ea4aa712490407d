/*
 * Works out the computer opponent's moves and posts them as a MOVES_CALCULATED event instead of
 * returning them. requestMove wraps the model in a ProxyBoard and drives a ProxyLocalHandsetPlayer
 * configured with the stored level. It builds a ProxyRoll from the model's positions, current dice
 * and committed dice usage. The doubling hooks are fixed: a double is always accepted and never
 * offered, and manual moves and double replies are ignored.
 */
package com.nokia.mid.appl.bkg2;

class ComputerPlayer extends Player {

  // levels
  public final static byte LEVEL__UNDEFINED = -1;
  public final static byte LEVEL__BEGINNER = 0;
  public final static byte LEVEL__INTERMEDIATE = 1;
  public final static byte LEVEL__EXPERT = 2;
  
  private EventManager eventManager;
  private byte level;

  public ComputerPlayer(Model model, EventManager eventManager, byte color, byte level) {

    super(model, color);
    
    this.eventManager = eventManager;
    this.level = level;
  }

  // -------------------------------
  public boolean isAcceptingDouble(byte[][] positions, int multiplier) { return true; }
  
  public boolean isOfferingDouble(byte[][] positions, int multiplier) { return false; }
  
  public void manualMove(byte[] move) { }
  
  public void opponentAcceptedDouble(boolean accepted) { }
    
  // calculates the computer's move and submits it as an event
  public void requestMove() throws FatalErrorException {
  
    ProxyBoard board =new ProxyBoard(model);
    ProxyLocalHandsetPlayer player =new ProxyLocalHandsetPlayer(board, (byte)2);
    // The level goes in as a one-element Object array holding a Byte.
    player.setParameters(new Object[] { new Byte(level) });
    
    byte[][] positions = model.getCheckerPositions();
    byte[] diceValues = model.getCurrentRoll();
    ProxyRoll roll = ProxyRoll.createRoll(positions, (byte)2, diceValues[0], diceValues[1], model.getDiceUsageCommitted());
    byte[][] moves = player.getMoves(positions, roll);
    
    // trim moves to the source and target points only
    Object[][] trimmedMoves =new Object[moves.length][];
    // Each row becomes {Boolean true, moves[i][1], moves[i][2]}, and element 0 of every move row
    // is dropped; an empty moves array yields an empty payload.
    for (int i = 0; i < moves.length; i++) {
      Object[] shortMove =new Object[3];
      shortMove[0] = new Boolean(true);
      shortMove[1] = new Byte(moves[i][1]);
      shortMove[2] = new Byte(moves[i][2]);
      trimmedMoves[i] = shortMove;
    }
    
    if (model.getCurrentState() == 5) {
      
      model.enableCursor();
    }
    
    // submit event
    Event event =new Event(Event.MOVES_CALCULATED, (Object)trimmedMoves);
    eventManager.addEvent(event, false);
  }
  
  public byte getType() { return 3; }
  
  public byte getLevel() { return level; }
}
