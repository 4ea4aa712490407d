package com.nokia.mid.appl.backgammon;

/**
 * Base class for the players.
 *
 */
abstract class Player3
{
    
    /** Game object. */
    protected GameModel game;
    
    /** Which side owns the player. */
    private byte color;
    
    /**
     * Constructor.
     * 
     * @param color
     *            Color owned by the player.
     */
    public Player3(GameModel game, byte color)
    {
        this.game = game;
        this.color = color;
    }

    /**
     * Used to initiate the computation process.
     */
    public abstract void play() throws GameException;

    /**
     * Returns player type.
     */
    public abstract byte getType();
    
    /** 
     * Factory method for Players.
     * 
     * @param color         Which color will be owned by the player.
     * @param type          Which type of player will be created.
     * @param eventQueue    Application's event queue instance.
     */
    public static Player3 create(GameModel game, EventQueue eventQueue, int type, byte color) throws GameException
    {
        Player3 player = null;
        switch (type) {
            case 1:
                player = new ComputerPlayer(game, color);
                break;
            case 2:
                player = new HumanPlayer(game, eventQueue, color);
                break;
            case 3:
                // The level is read from the game when the player is created; changing it later
                // does not affect this player.
                player = new ComputerPlayer2(game, eventQueue, color, 
                    BackgammonMIDlet.getGame().getLevel());
                break;
            default:
                // Any type other than 1, 2 or 3 throws rather than returning null.
                throw new GameException("Player.getInstance(): Unknown player type!");
        }
        return player;
    }
    
}
