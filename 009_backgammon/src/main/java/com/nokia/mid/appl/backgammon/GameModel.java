/*
 * Keeps the state of one backgammon game behind a single shared instance: a 28 by 2 points array
 * with the checker count in column 0 and the owning side in column 1, the current dice, a leader
 * and trailer pair of players, a cursor over movable points and a log of timestamped events. Most
 * accessors first pass their own step number to progress.reach, and state-changing methods end by
 * calling the registered Task. A turn runs through startNewGame or switchSides, beginTurn, point
 * selection, undoMove to lift a checker and makeMove to place it, while toByteArray and
 * restoreSavedGame write and read the fields in one shared order.
 */
package com.nokia.mid.appl.backgammon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Model class.
 */

class GameModel {
    
    /**
     * One generator shared by every instance; dice come from it only when no queued pair is
     * waiting.
     */
    private static Random random = new Random();
    private Thread thread;
    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static GameModel instance;
    
    private Progress progress;		
    private EventQueue controller;
    private Task listener;
    /**
     * Rows 0 to 23 are board points; row 25 holds side 1's bar count and row 24 side 2's, as the
     * pip counts and the hit branch of makeMove read them.
     */
    private byte[][] points;
    /**
     * Passed to Player3.create for side 1, as secondRoll is for side 2, and saved with the game so
     * a restore rebuilds the same players.
     */
    private byte firstRoll;
    private byte secondRoll;
    private Player3 firstPlayer;
    private Player3 secondPlayer;
    private Player3 leader;
    private Player3 trailer;
    /**
     * Side numbers 1 or 2; switchSides keeps the two opposite.
     */
    private byte leaderSide;
    private byte trailerSide;
    private long startTime;
    private int turnCount;
    private byte phase;
    /**
     * Move table from MoveGenerator indexed by source point; in each row an entry above -1 is a
     * destination point, and its column index (0 to 4) is what endCounts and lastBar carry.
     */
    private byte[][] legalMoves;
    /**
     * After computeEndPositions, the source points that have a move; after realizeEndPositions,
     * the lifted checker's origin followed by its destinations.
     */
    private byte[] endPositions;
    /**
     * Cursor into endPositions used by the next and previous selection steps.
     */
    private int endIndex;
    /**
     * Column indices parallel to endPositions as realizeEndPositions builds them; null until its
     * first call.
     */
    private byte[] endCounts;
    /**
     * Set to the in argument of the last rollDiceOpening and reported by isRolled.
     */
    private boolean rolled;
    /**
     * -1 means no source point is selected; pendingPoint uses -1 the same way for the destination.
     */
    private byte selectedPoint;
    private byte pendingPoint;
    /**
     * Queue of byte[2] dice pairs that rollDiceOpening consumes before falling back to random
     * values.
     */
    private Vector dicePairs;
    private byte[] dice;
    private byte lastBar;
    /**
     * Byte entries in from, to pairs for the current turn; switchSides clears it.
     */
    private Vector movesMade;
    /**
     * Alternates a Long timestamp and a Byte event id; drainEventLog hands it over.
     */
    private Vector eventLog;
    /**
     * 0 makes isPlayerTurn true for either side; any other value names the side it is true for.
     */
    private byte player;		
    /**
     * Set by acceptDouble and cleared when makeMove ends with progress at 10.
     */
    private boolean doubled;
    /**
     * Keeps event 8 from being logged more than once until the next reset.
     */
    private boolean gammonWarned;
    
    private GameModel(){
        // Do nothing
    }
    
    /**
     * Every call resets the game, so a caller who only wants the current instance also wipes its
     * state.
     */
    public static synchronized GameModel getInstance() {
        if (instance == null) {
            instance = new GameModel();
        }
        instance.reset();
        return instance;
    }

    /**
     * Dice stay null until rollDiceOpening runs, so computeEndPositions and toByteArray need a
     * roll first; the queue comes from the EventQueue singleton and the board from
     * MoveGenerator.initialBoard.
     */
    public synchronized void reset() {
        controller = EventQueue.getInstance();
        points = MoveGenerator.initialBoard();

        dicePairs = new Vector();
        thread = Thread.currentThread();
        selectedPoint = (byte)-1;
        pendingPoint = (byte)-1;
        movesMade = new Vector();
        progress = new Progress();
        eventLog = new Vector();
        player = 0;
        listener = null;
        firstRoll = 0;
        secondRoll = 0;
        firstPlayer = null;
        secondPlayer = null;
        leader = null;
        trailer = null;
        leaderSide = 0;
        trailerSide = 0;
        startTime = 0;
        turnCount = 0;
        phase = 0;
        legalMoves = null;
        endPositions = null;
        endIndex = 0;
        endCounts = null;
        rolled = false;
        dice = null;
        lastBar = 0;
        doubled = false;
        gammonWarned = false;
    }
    
    /**
     * Writes progress, the board, the scalar fields and each array or vector behind a one-byte
     * length, in exactly the order restoreSavedGame reads them. legalMoves, endPositions and dice
     * must already be set; if the stream fails it logs and returns null.
     */
    public synchronized byte[] toByteArray(boolean rollIfEmpty) throws GameException{
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream oos = new DataOutputStream(bo);
        byte[] data;
        try {            
            oos.writeInt(progress.getValue());
            for (int i = 0; i < points.length; i++) {
                for (int j = 0; j < points[i].length; j++) {
                    oos.writeByte(points[i][j]);
                }
            }
            
            oos.writeByte(firstRoll);
            oos.writeByte(secondRoll);
            oos.writeByte(leaderSide);
            oos.writeByte(trailerSide);
            oos.writeLong(startTime);
            oos.writeInt(turnCount);
            oos.writeByte(phase);
            //legalmoves
            oos.writeByte(legalMoves.length);
            for (int i = 0; i < legalMoves.length; i++) {
                oos.writeByte(legalMoves[i].length);
                for (int j = 0; j < legalMoves[i].length; j++) {
                    oos.writeByte(legalMoves[i][j]);
                }
            }
            //endpositions
            oos.writeByte(endPositions.length);
            for (int i = 0; i < endPositions.length; i++) {
                oos.writeByte(endPositions[i]);
            }
            oos.writeInt(endIndex);
            //endcounts
            byte count = (byte) (endCounts == null ? 0 : endCounts.length);
            // endCounts may still be null, in which case a zero count is written and a restore
            // yields an empty array instead.
            oos.writeByte(count);
            for (int i = 0; i < count; i++) {
                oos.writeByte(endCounts[i]);
            }
            
            oos.writeBoolean(rolled);
            oos.writeByte(selectedPoint);
            oos.writeByte(pendingPoint);            
            // Runs before the dice-pair section so that, when rollIfEmpty is true and the queue is
            // empty, the freshly queued random pair is saved too; the returned pair itself is not
            // written here.
            rollDice(rollIfEmpty);
            
            //dice-pairs
            oos.writeByte(dicePairs.size());
            for (int i = 0; i < dicePairs.size(); i++) {
                byte[] pair = (byte[]) dicePairs.elementAt(i);
                oos.writeByte(pair[0]);
                oos.writeByte(pair[1]);
            }
            //moves-made
            oos.writeByte(movesMade.size());
            for (int i = 0; i < movesMade.size(); i++) {
                oos.writeByte(((Byte)movesMade.elementAt(i)).byteValue());
            }
            
            oos.writeByte(player);
            oos.writeBoolean(doubled);
            oos.writeBoolean(gammonWarned);
            oos.writeByte(dice[0]);
            oos.writeByte(dice[1]);
            oos.writeByte(lastBar);
            
            oos.flush();
            oos.close();
            bo.flush();
            bo.close();
            data = bo.toByteArray();        
        } catch (IOException e) {
            System.err.println("Model.toByteArray: " + e);
            data = null;
        }
        return (data);
    }
    
    public synchronized void begin() throws GameException{
        progress.leave(0, 0);
    }
    
    public synchronized Vector drainEventLog() {
        Vector logs = new Vector();
        logs = eventLog;
        eventLog = new Vector();
        return (logs);
    }
    
    /**
     * Reads the fields in the order toByteArray wrote them; the players are not stored but rebuilt
     * from the saved roll values, and the leader is chosen from leaderSide. On IOException it logs
     * and returns, keeping whatever was read so far and without calling the listener.
     */
    public synchronized void restoreSavedGame(byte[] savedData,EventQueue controller, Task listener) throws GameException{
        ByteArrayInputStream bi = new ByteArrayInputStream(savedData);
        DataInputStream ooi = new DataInputStream(bi);
        try {
            //RESTORE PROGRESS            
            progress = new Progress(ooi.readInt());
            
            this.controller = controller;
            this.listener = listener;
            //POINTS            
            points = new byte[28][2];
            // The board size is fixed at 28 rows of 2 rather than read, matching the row-by-row
            // layout toByteArray writes.
            for (int i = 0; i < points.length; i++) {                
                for (int j = 0; j < points[i].length; j++) {
                    points[i][j] = ooi.readByte();
                }
            }
            
            firstRoll = ooi.readByte();
            secondRoll = ooi.readByte();
            firstPlayer = Player3.create(this, controller, firstRoll, (byte) 1);
            secondPlayer = Player3.create(this, controller, secondRoll, (byte) 2);
            leaderSide = ooi.readByte();
            trailerSide =ooi.readByte();
            startTime = ooi.readLong();
            turnCount = ooi.readInt();
            phase = ooi.readByte();
            
            // Any leaderSide other than 1 makes the second player the leader.
            if (leaderSide == 1) {
                leader = firstPlayer;
                trailer = secondPlayer;
            } else{
                leader = secondPlayer;
                trailer = firstPlayer;
            }

            //legal moves
            legalMoves = new byte[ooi.readByte()][];
            for (int i = 0; i < legalMoves.length; i++) {
                legalMoves[i] = new byte[ooi.readByte()];
                for (int j = 0; j < legalMoves[i].length; j++) {
                    legalMoves[i][j] = ooi.readByte();
                }
            }
            //endPositions
            endPositions = new byte[ooi.readByte()];
            for (int i = 0; i < endPositions.length; i++) {
                endPositions[i] = ooi.readByte();
            }
            endIndex = ooi.readInt();
            
            //endCounts
            endCounts = new byte[ooi.readByte()];
            for (int i = 0; i < endCounts.length; i++) {
                endCounts[i] = ooi.readByte();
            }

            rolled = ooi.readBoolean();
            selectedPoint = ooi.readByte();
            pendingPoint = ooi.readByte();
          
            //dice-pairs
            byte count = ooi.readByte();
            dicePairs =  new Vector(count);
            for (int i = 0; i < count; i++) {   
                byte[] pair  =  new byte[]{ooi.readByte(),ooi.readByte()};
                dicePairs.addElement(pair);
            }
            
            count = ooi.readByte();
            //moves made
            movesMade = new Vector(count);
            for (int i = 0; i < count; i++) {                
                movesMade.addElement(new Byte(ooi.readByte()));
            }
            player = ooi.readByte();
            doubled = ooi.readBoolean();
            gammonWarned = ooi.readBoolean();
            dice =  new byte[]{ooi.readByte(),ooi.readByte()};
            lastBar =  ooi.readByte();
            
            ooi.close();
            bi.close();
            
            //start
            notifyListener();
        } catch (IOException e) {
            System.err.println("Model.prepareSavedGame: " + e);            
        }
    }
    
    /**
     * Rolls with doubles rerolled, so the two dice differ and the higher first die decides the
     * leader: dice {5, 3} make the first player lead as side 1, while {2, 6} make the second lead
     * as side 2.
     */
    public synchronized void startNewGame(byte firstRoll, byte secondRoll) throws GameException{
        progress.reach(1);
        this.firstRoll = firstRoll;
        this.secondRoll = secondRoll;
        startTime = System.currentTimeMillis();
        phase = 1;        
        turnCount = 0;
        rollDiceOpening(true);
        firstPlayer = Player3.create(this, controller, firstRoll, (byte) 1);
        secondPlayer = Player3.create(this, controller, secondRoll, (byte) 2);
        if (dice[0] > dice[1]) {
            leader = firstPlayer;
            trailer = secondPlayer;
            leaderSide = 1;
            trailerSide = 2;
                    
        } else{
            leader = secondPlayer;
            trailer= firstPlayer;            
            leaderSide = 2;
            trailerSide = 1;
        }
        // Must follow the leader choice, because the move table is computed for leaderSide with
        // the opening dice.
        computeEndPositions();
        progress.leave(1, 4);
        
        notifyListener();
        
    }
    
    public synchronized byte[][] getPoints() throws GameException{
        progress.reach(3);
        return points;
    }
    
    public synchronized Player3 getFirstPlayer() throws GameException{
        progress.reach(4);
        return firstPlayer;
    }
    
    public synchronized byte getFirstRoll() throws GameException{
        progress.reach(5);
        return firstRoll;
    }
    
    public synchronized Player3 getSecondPlayer() throws GameException{
        progress.reach(6);
        return this.secondPlayer;
    }
    
    public synchronized byte getSecondRoll() throws GameException{
        progress.reach(7);
        return secondRoll;
    }
    
    public synchronized byte[] getDice() throws GameException{
        progress.reach(8);
        return dice;
    }

    public synchronized void setListener(Task listener) throws GameException {
        this.listener = listener;
        
    }
    
    public synchronized int getProgress() throws GameException{
        return progress.getValue();
    }

    public synchronized Player3 getLeader() throws GameException {
        progress.reach(14);
        return(leader);
    }

    public synchronized byte getLeaderSide() throws GameException {
        progress.reach(16);
        return(leaderSide);
    }

    public synchronized byte getLeaderScore() throws GameException {
        progress.reach(17);
        return(leader.getType());
    }

    public synchronized byte getTrailerScore() throws GameException {
        progress.reach(18);
        return(trailer.getType());
    }

    public synchronized byte getPointOwner(int point) throws GameException {
        progress.reach(19);        
        return(points[point][1]);
    }

    public synchronized byte getPointCount(int point) throws GameException {
        progress.reach(20);
        return(points[point][0]);
    }

    public synchronized byte getSelectedPoint() throws GameException {
        progress.reach(21);
        return(selectedPoint);
    }

    public synchronized byte getPendingPoint() throws GameException {
        progress.reach(22);
        return(pendingPoint);
    }
    
    /**
     * While getProgress reports 6 the point is taken as the destination, otherwise as the source.
     */
    public synchronized void selectPoint(byte point) throws GameException {
        progress.reach(24);
        if (getProgress() == 6) {
            pendingPoint = point;
        } else{
            selectedPoint = point;
        }
        notifyListener();
    }
    
    /**
     * Steps the cursor down through endPositions via retreatSelection, wrapping from the first
     * entry to the last.
     */
    public synchronized void selectNextPoint() throws GameException {
        progress.reach(25);
        int progress = getProgress();
        byte next = retreatSelection();
        if (progress == 6) {
            pendingPoint = next;
        } else {
            selectedPoint = next;
        }
        notifyListener();
    }

    /**
     * Steps the cursor up via advanceSelection, wrapping from the last entry back to 0.
     */
    public synchronized void selectPreviousPoint() throws GameException {
        progress.reach(26);
        int progress = getProgress();
        byte next = advanceSelection();
        if (progress == 6) {
            pendingPoint = next;
        } else {
            selectedPoint = next;
        }
        notifyListener();
    }
    
    /**
     * Places the lifted checker on pendingPoint and records the move. It relies on undoMove having
     * run for this selection, since the column index comes from the endCounts that
     * realizeEndPositions filled. Afterwards the turn either ends, stops because column 4 was
     * used, or continues with a recomputed list of movable points.
     */
    public synchronized void makeMove() throws GameException {
        
        progress.enter(27, 4);
        progress.enter(27, 7);
        progress.enter(27, 10);
        byte[] location = new byte[3];
        location[0] = selectedPoint;
        location[1] = pendingPoint;
        location[2] = getEndCount(pendingPoint);
        // Leaving either bar row for a different point logs event 4.
        if ((selectedPoint == 24) || (selectedPoint == 25)) {
            if (selectedPoint != pendingPoint) {
                logEvent((byte) 4);
            }
        }
        // Dropping the checker back on its origin records nothing and keeps lastBar, so the same
        // dice stay available.
        if (location[0] != location[1]) {
            movesMade.addElement(new Byte(location[0]));
            movesMade.addElement(new Byte(location[1]));
            lastBar = location[2];
        }
        byte previous = pendingPoint;
        pendingPoint = -1;
        
        // pendingPoint must be a real point here. An empty point or one the leader owns gains a
        // checker, while an opposing point keeps its count, adds one to the opponent's bar row (24
        // when the leader is side 1, 25 when side 2) and changes owner.
        if ((points[previous][1] == getLeaderSide()) || (points[previous][1] == 0)) {
            points[previous][0] = (byte) (points[previous][0] + 1);
            points[previous][1] = getLeaderSide();
        } else {
            logEvent(((leader instanceof HumanPlayer) ? (byte) 2 : (byte) 1));
            if (getLeaderSide() == 1) {
                points[24][0] = (byte) (points[24][0] + 1);
            } else {
                points[25][0] = (byte) (points[25][0] + 1);
            }
            points[previous][1] = getLeaderSide();
        }
        if (isTurnOver()) {
            logEvent(((leader instanceof HumanPlayer) ? (byte) 7 : 
                (byte) 0));
            progress.leave(27, 7);
        } else if (lastBar == (byte)4) {
            // Using column index 4 skips the recompute and reaches the same step as the no-moves
            // case.
            progress.leave(27, 10);
        } else{
            
            computeEndPositions();
            if (endPositions.length != 0) {
                // The current player has moves left
                
                boolean found = false;
                // Keeps the cursor on the point just landed on when it can move again, so the same
                // checker can continue; otherwise the first movable point is selected.
                for (byte i = 0; i < endPositions.length; i++) {
                    if (endPositions[i] == previous) {
                        found = true;
                        endIndex = i;
                        selectedPoint = endPositions[i];
                    
                        break;
                    }
                    
                }
                if (!found) {
                    endIndex = (byte) 0;
                    
                    selectedPoint = endPositions[endIndex];
                    
                }
                progress.leave(27, 4);
            } else {
                // The current player has no moves
                endIndex = (byte) (-1);
                selectedPoint = ((byte) (-1));
                progress.leave(27, 10);
            }
        }
        if (getProgress() == 10) {
            doubled = false;
        }
        
        // Log once when the two sides no longer overlap and both bars are empty
        int lastTrailerIndex = -1;
        // The scans find the lowest row holding side 2 and the highest holding side 1 across all
        // 28 rows; the defaults -1 and 29 make the test false when either side has none. Example:
        // side 1 highest at 10 and side 2 lowest at 14 give 10 < 14, so with both bars empty event
        // 8 is logged.
        int firstLeaderIndex = 29;
        for (int i = 0; i < points.length; i++) {
            if ((points[i][1] == 2) && (points[i][0] > 0)) {
                lastTrailerIndex = i;
                break;
            }
        }
        for (int i = (points.length - 1); i > -1; i--) {
            if ((points[i][1] == 1) && (points[i][0] > 0)) {
                firstLeaderIndex = i;
                break;
            }
        }

        if ((firstLeaderIndex < lastTrailerIndex) && (points[24][0] == (byte)0) && (points[25][0] == (byte)0) && (!gammonWarned)) {
            
            logEvent((byte) 8);
            gammonWarned = true;
        }
        
        notifyListener();
        
    }
    
    /**
     * Lifts one checker off selectedPoint: the origin becomes the pending point,
     * realizeEndPositions lists it followed by its destinations, and the count drops by one,
     * clearing the owner when it reaches 0.
     */
    public synchronized void undoMove() throws GameException {
        
        progress.enter(28, 6);
        
        pendingPoint = selectedPoint;
        realizeEndPositions();
        points[selectedPoint][0] = ((byte) (points[selectedPoint][0] - 1));
        if (points[selectedPoint][0] == ((byte) 0)) {
            points[selectedPoint][1] = 0;
        }
        
        progress.leave(28, 6);
        
        notifyListener();
        
    }
    
    /**
     * Returns a copy in from, to order, two bytes per move made this turn.
     */
    public synchronized byte[] getMovesMade() throws GameException {
        progress.reach(29);
        byte[] moves = new byte[movesMade.size()];
        
        for (int i = 0; i < movesMade.size(); i++) {
            moves[i] = ((Byte) movesMade.elementAt(i)).byteValue();
        }
        return(moves);
    }

    /**
     * Hands the move to the other player, counts the turn and clears the move record. A leader for
     * whom isPlayerTurn is true gets dice {-1, -1} and lastBar -1 with no roll, while any other
     * leader rolls at once with doubles allowed.
     */
    public synchronized void switchSides() throws GameException {
        
        progress.enter(30, 4);
        progress.enter(30, 8);
        
        Player3 temp = leader;
        leader = trailer;
        trailer = temp;
        trailerSide = leaderSide;
        // 1 becomes 2 and any other value becomes 1.
        leaderSide = (byte)((leaderSide == 1) ? 2 : 1);
        turnCount++;
        movesMade.removeAllElements();
        if (isPlayerTurn()) {
            dice = new byte[]{-1, -1};
            lastBar = -1;
            progress.leave(30, 8);
        } else {
            rollDiceOpening(false);
            progress.leave(30, 4);
        }
        
        notifyListener();
        
    }
    
    /**
     * With no movable point the selection is cleared; otherwise control passes to the leader's
     * play method while the model lock is still held.
     */
    public synchronized void beginTurn() throws GameException {
        
        progress.enter(32, 5);
        progress.enter(32, 10);
        computeEndPositions();
        if (endPositions.length == 0) {
            
            // No moves available
            endIndex = (byte) -1;
            selectedPoint = (byte) -1;
            progress.leave(32, 10);
        } else {
            // Moves are available
            progress.leave(32, 5);
            
            leader.play();
        }
        
    }

    /**
     * Sums side 1's pips whichever side leads: a checker on row i counts i + 1 and one on bar row
     * 25 counts 25, so two on row 5 plus one on the bar give 2 * 6 + 25 = 37. While progress is 6
     * and side 1 moves, the checker lifted by undoMove is added back at selectedPoint.
     */
    public synchronized int getLeaderPipCount() throws GameException {
        progress.reach(33);
        int count = 0;
        for (int i = 0; i < 24; i++) {
            if ((points[i][1] == 1) && (points[i][0] > 0)) {
                count += ((i + 1) * ((int) points[i][0]));
            }
        }
        count += (25 * ((int) points[25][0]));
        
        if ((getProgress() == 6) && (getLeaderSide() == 1)) {
            int selected = getSelectedPoint();
            if (selected == 25) {
                count += 25;
            } else{
                count += (selected + 1);
            }
        }
        return(count);
    }
    
    /**
     * Mirrors the side 1 count for side 2: row i counts 24 - i, so a checker on row 20 counts 4,
     * and each checker on bar row 24 counts 25.
     */
    public synchronized int getTrailerPipCount() throws GameException {
        progress.reach(34);
        int count = 0;
        for (int i = 0; i < 24; i++) {
            if ((points[i][1] == 2) && (points[i][0] > 0)) {
                count += ((24 - i) * ((int) points[i][0]));
            }
        }
        count += (25 * ((int) points[24][0]));
        
        if ((getProgress() == 6) && (getLeaderSide() == 2)) {
            int selected = getSelectedPoint();
            if (selected == 24) {
                count += 25;
            } else{
                count += (24 - selected);
            }
        }
        return(count);
    }

    public synchronized byte getLastBar() throws GameException {
        progress.reach(35);
        return(lastBar);
    }

    /**
     * Gives the destination's column index while progress is 6 (-1 if pendingPoint is not listed),
     * lastBar while it is 5, and -2 otherwise.
     */
    public synchronized byte getHighlight() throws GameException {
        progress.reach(36);
        byte highlight;
        if (getProgress() == 6) {
            highlight = (getEndCount(pendingPoint));
        } else if (getProgress() == 5) {
            highlight = lastBar;
        } else{
            highlight = -2;
        }
        return(highlight);
    }

    public synchronized boolean isRolled() throws GameException {
        progress.reach(39);
        return(rolled);
    }
    
    /**
     * endPositions must be non-empty, since its first entry becomes the selection.
     */
    public synchronized void acceptDouble() throws GameException {
        
        progress.reach(40);
        doubled = true;
        selectedPoint = endPositions[0];
        notifyListener();
    }
    
    public synchronized byte[] getDiceValues() throws GameException {
        progress.reach(43);
        return(dice);
    }

    /**
     * Peeks at the front queued pair without removing it; with an empty queue and in set it rolls
     * a pair and queues it, so the next rollDiceOpening uses the same values, and otherwise it
     * returns null.
     */
    public synchronized byte[] rollDice(boolean in) throws GameException {
        progress.reach(44);
        byte[] die;
        if (dicePairs.size() > 0) {
            die = (byte[]) dicePairs.elementAt(0);
        } else if (in) {
            byte d1 = (byte) ((Math.abs(random.nextInt()) % 6) + 1);
            byte d2 = (byte) ((Math.abs(random.nextInt()) % 6) + 1);
            queueDice(d1, d2);
            die = new byte[]{d1, d2};
        } else {
            die = null;
        }
        return(die);
    }
    
    /**
     * Appended at the back, so queued pairs are used in the order given.
     */
    public synchronized void queueDice(byte die1, byte die2) throws GameException {
        progress.reach(45);
        byte[] die = new byte[]{die1, die2};
        dicePairs.addElement(die);
    }
    
    public synchronized long getStartTime() throws GameException {
        progress.reach(46);
        return(startTime);
    }

    public synchronized long getElapsedTime() throws GameException {
        progress.reach(47);
        return (System.currentTimeMillis()-startTime);
    }
    
    public synchronized int getTurnCount() throws GameException {
        progress.reach(49);
        return(turnCount);
    }
    
    /**
     * Rerolls for the same leader without switching sides; doubles are allowed.
     */
    public synchronized void passTurn() throws GameException {
        
        progress.enter(53, 4);
        rollDiceOpening(false);
        progress.leave(53, 4);
        
    }

    public synchronized boolean isPlayerTurn() throws GameException {
        progress.reach(56);
        if (player == 0) {
            return(true);
        } else{
            return(leaderSide == player);
        }
    }
    
    public synchronized boolean isLeaderWinning() throws GameException{

        progress.reach(57);
        
        return(MoveGenerator.isPlayerTwoOff(points));
            
    }
    
    public synchronized boolean isBlocked() throws GameException {
        progress.reach(58);
        return(MoveGenerator.isPlayerOneOff(points));
            
    }
    
    /**
     * True when either MoveGenerator check, isPlayerTwoOff or isPlayerOneOff, holds for the
     * current board; makeMove checks it after each placement.
     */
    public synchronized boolean isTurnOver() throws GameException {
        return(isLeaderWinning() || isBlocked());
    }
    
    public synchronized boolean isDoubled() {
        return(doubled);
    }
    
    public synchronized byte getCurrentBar() {
        return(lastBar);
    }
    
    /**
     * True when either player's type is 1, read through the two score getters.
     */
    public synchronized boolean isDecided() throws GameException {
        return((getLeaderScore() == 1) || (getTrailerScore() == 1));
    }
    
    /**
     * Callers are synchronized, so perform runs while the model lock is held; with no Task set
     * nothing happens.
     */
    private void notifyListener() throws GameException {
        
        if(listener!=null){
            listener.perform();
        }
    }
    
    /**
     * Two passes over the move table: the first counts rows with any entry above -1, the second
     * stores those row indices in ascending order, so rows 3 and 7 with moves give {3, 7}. dice
     * must be set, and the cursor is reset to the first entry.
     */
    private void computeEndPositions() throws GameException {

        int spots = 0;
        legalMoves = MoveGenerator.computeMoves(points, leaderSide, dice[0], dice[1], lastBar);
        for (int i = 0; i < legalMoves.length; i++) {
            for (int j = 0; j < legalMoves[i].length; j++) {              
                if (legalMoves[i][j] > -1) {
                    // Our piece can move to this spot
                    spots++;
                    break;
                }
            }
        }
        endPositions = new byte[spots];
        byte index = 0;
        for (byte i = 0; i < legalMoves.length; i++) {
            for (byte j = 0; j < legalMoves[i].length; j++) {
                if (legalMoves[i][j] > -1) {
                    // Our piece can move to this spot
                    endPositions[index] = i;
                    index++;
                    break;
                }
            }
        }
        endIndex = 0;
        
    }
    
    /**
     * Builds the destination list for the lifted checker from the five columns of its row.
     * endState is indexed by destination point with -2 meaning none, so walking it yields
     * destinations in ascending point order, each paired with its column index in endCounts. Entry
     * 0 is the origin with lastBar, and any failure is rethrown as GameException.
     */
    private void realizeEndPositions() throws GameException {
        
        try {
            
            Vector intersections = new Vector();
            byte selected = selectedPoint;
            endIndex = 0;
            byte value;
            for (byte i = 0; i < 5; i++) {
                value = legalMoves[selected][i];
                if (value > -1) {
                    
                    // This end was found
                    intersections.addElement(new byte[]{value, i});
                }
            }
            byte endLength = (byte) intersections.size();
            
            endPositions = new byte[endLength + 1];
            
            endCounts = new byte[endLength + 1];
            
            endPositions[0] = selected;
            endCounts[0] = lastBar;
            if (endLength > 0) {

                byte[] endState = new byte[28];
                for (int i = 0; i < endState.length; i++) {
                    endState[i] = ((byte) (-2));
                }
                for (int i = 0; i < endLength; i++) {
                    byte[] parts = (byte[]) (intersections.elementAt(i));
                    
                    endState[parts[0]] = parts[1];
                }
                // This local counter shadows the field, so the field endIndex stays 0 and the
                // cursor starts on the origin.
                byte endIndex = 1;
                for (byte i = 0; i < endState.length; i++) {
                    if (endState[i] != -2) {
                        
                        endPositions[endIndex] = i;
                        
                        endCounts[endIndex] = endState[i];
                        
                        endIndex++;
                    }
                }
            } 
        } catch (Exception e) {
            throw new GameException(e, "Model.realizeEndPositions() failed!");
        } 
    }
    
    /**
     * Returns -1 without moving when the list is empty; with three entries an index of 2 wraps to
     * 0.
     */
    private byte advanceSelection() throws GameException {

        if (endPositions.length == 0) {
            // There are no moves to advance in
            return ((byte)-1);
        } else {
            // Otherwise, advance the index and return the next position
            endIndex++;
            if (endIndex == endPositions.length) {
                endIndex = 0;
            }
            return (endPositions[endIndex]);
        }
    }
    
    /**
     * With three entries an index of 0 wraps to 2; an empty list gives -1.
     */
    private byte retreatSelection() throws GameException {

        if (endPositions.length == 0) {
            // There are no moves to retreat in
            return (-1);
        } else {
            // Otherwise, retreat the index and return the next position
            endIndex--;
            if (endIndex == -1) {
                endIndex = (byte) (endPositions.length - 1);
            }
            return (endPositions[endIndex]);
        }
    }
    
    /**
     * Linear search for point in endPositions, returning its column index from endCounts or -1; it
     * expects endCounts to run parallel to endPositions, as realizeEndPositions leaves them.
     */
    private byte getEndCount(int point) {
        
        int location = -1;
        for (int i = 0; i < endPositions.length; i++) {
            if (endPositions[i] == point) {
                // point was found; it exists within our array of end positions
                location = i;
                break;
            }
        }
        byte count;
        if (location > -1) {
            // point was found

            count = endCounts[location];
        } else {
            // point was not found
            count = -1;
        }
        return(count);
    }

    /**
     * Takes queued pairs first, then random ones. When in is true it repeats while the two dice
     * match, discarding queued doubles too, so the result is never a double; in also becomes the
     * rolled flag, event 5 is logged and lastBar is reset to -1.
     */
    private void rollDiceOpening(boolean in) {
        this.rolled = in;
        logEvent((byte) 5);
        do {
            if (dicePairs.size() > 0) {
                // Use queued dice first

                byte[] die = (byte[]) (dicePairs.firstElement());

                dicePairs.removeElementAt(0);
                    dice = die;
            } else {

                dice = (new byte[]{(byte) ((Math.abs(random.nextInt()) % 6) + 1), (byte) ((Math.abs(random.nextInt()) % 6) + 1)});
                    
                }
        } while (in && (dice[0] == dice[1]));
        
        lastBar = -1;
    }
    
    /**
     * Each event adds two elements, the current time as a Long and then the id as a Byte.
     */
    public synchronized void logEvent(byte id) {
        eventLog.addElement(new Long(System.currentTimeMillis()));
        eventLog.addElement(new Byte(id));
    }
    
}
