/*
 * Base for the three kinds of player that take turns in a GameEngine. create is the factory that
 * picks a human, remote or computer player from the type code, and play performs one turn. A
 * computer player copies its level from BackgammonMIDlet.getBoard() at creation, so a later level
 * change applies only to players created after it.
 */
package com.nokia.mid.appl.backgammon;

abstract class Player {
    public static final byte PLAYER_HUMAN = 0x01;
    public static final byte PLAYER_REMOTE = 0x02;
    public static final byte PLAYER_COMPUTER = 0x03;

    protected GameEngine game;
    private byte id;
    
    public Player(GameEngine game, byte id) {
        this.game = game;
        this.id = id;
    }

    public abstract void play() throws GameException;
    public abstract byte getType();

    public static Player create(GameEngine game, EventQueue eventQueue, int type, byte id) throws GameException {
        Player p;
        
        switch (type) {
            case PLAYER_HUMAN:
                p = new HumanPlayer(game, id);
                break;
            case PLAYER_REMOTE:
                p = new RemotePlayer(game, eventQueue, id);
                break;
            case PLAYER_COMPUTER:
                p = new ComputerPlayer2(game, eventQueue, id, BackgammonMIDlet.getBoard().getLevel());
                break;
            default:
                // Any type other than 1, 2 or 3 ends up here.
                throw new GameException("Player.getInstance(): Unknown player type!");
        }
        
        return p;
    }
}
