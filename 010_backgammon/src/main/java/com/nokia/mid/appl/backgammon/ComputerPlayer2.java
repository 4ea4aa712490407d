/*
 * Plays the computer's turn without applying any move itself. It scores positions with an
 * Evaluator and runs a MoveSearch, set to the stored level, over the positions generated from the
 * current board and both dice. It then hands the chosen moves to the event queue as a
 * MOVES_CALCULATED event.
 */
package com.nokia.mid.appl.backgammon;

class ComputerPlayer2 extends Player {
    private EventQueue eventQueue;
    private byte level;

    public ComputerPlayer2(GameEngine game, EventQueue eventQueue, byte playerId, byte level) {
        super(game, playerId);

        this.eventQueue = eventQueue;
        this.level = level;
    }

    public void play() throws GameException {
        Evaluator p = new Evaluator(game);
        MoveSearch algo = new MoveSearch(p, (byte) 0x02);

        algo.configure(new Object[] { new Byte(level) });

        byte[][] board = game.getBoard();
        byte[] dice = game.getDice();
        byte[][] moves = algo.search(board, Position.generate(board, (byte) 0x02, dice[0], dice[1], game.getRules()));

        // Each searched move row becomes {Boolean true, Byte row[1], Byte row[2]}; index 0 of a
        // row is not carried over.
        Object[][] source = new Object[moves.length][];
        Object[] entry;

        for (int i = 0; i < moves.length; i++) {
            entry = new Object[3];

            entry[0] = new Boolean(true);
            entry[1] = new Byte(moves[i][1]);
            entry[2] = new Byte(moves[i][2]);

            source[i] = entry;
        }

        // Phase 0x0005 is advanced before the event is queued, so the phase change is already in
        // place when MOVES_CALCULATED is enqueued.
        if (game.getPhase() == 0x0005) {
            game.advancePhase();
        }

        Event evt = new Event(Event.MOVES_CALCULATED, source);

        // Not unique, so the event is queued even when another MOVES_CALCULATED is already
        // waiting.
        eventQueue.enqueue(evt, false);
    }

    public byte getType() {
        return 3;
    }

    public byte getLevel() {
        return level;
    }
}
