package com.nokia.mid.appl.backgammon;

/**
 * Implementation for computer play.
 *
 */
class ComputerPlayer2 extends Player3
{
    private EventQueue eventQueue;
    private byte level;

    public ComputerPlayer2(GameModel game, EventQueue eventQueue, byte color, byte level)
    {
        super(game, color);
        this.eventQueue = eventQueue;
        this.level = level;
    }

    public void play() throws GameException
    {
        // create new game logic core    
        GameBoard gameBoard = new GameBoard(game);
        // create new backgammon ai
        BackgammonAi backgammonAi = new BackgammonAi(gameBoard, (byte) 2);
        // configure ai level
        Object[] params = new Object[] { new Byte(level)};
        // The level is passed boxed in an Object array.
        backgammonAi.configure(params);
        // get points of the current position
        byte pos[][] = game.getPoints();
        // get dice values
        byte dice[] = game.getDiceValues();
        // solve ai
        byte moves[][] = backgammonAi.chooseMoves(pos, 
            BoardPosition.create(pos, (byte) 2, dice[0], 
                dice[1], game.getCurrentBar()));
        
        // create moves
        Object[][] ms = new Object[moves.length][];
        // Only columns 1 and 2 of each AI move row are copied; column 0 is not used, and every
        // move is marked true.
        for (int i = 0; i < moves.length; i++) {
            Object[] move = new Object[3];
            move[0] = new Boolean(true);
            move[1] = new Byte(moves[i][1]);
            move[2] = new Byte(moves[i][2]);
            
            ms[i] = move;
        }
        
        if (game.getProgress() == 5) {
            // The cursor is enabled before the event is posted, as for a human player.
            game.acceptDouble();
        }
        
        // inform about moves and let event receiver decide what to do
        Event event = new Event(63, ms); // MOVES_CALCULATED
        eventQueue.postEvent(event, false);
    }

    public byte getType()
    {
        // Matches type 3 in Player3.create, which builds this class.
        return 3;
    }

    public byte getLevel()
    {
        return level;   
    }
}
