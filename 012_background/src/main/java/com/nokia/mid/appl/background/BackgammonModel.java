/*
 * Holds one shared backgammon game state: a 28-slot board, the dice, two players, the points that
 * can be selected and the moves made this turn. Most public queries and actions first ask a
 * StateTracker whether they are allowed. Actions such as startGame, makeMove, undoMove,
 * switchTurn, skipTurn and rollNext check a transition, change the board or dice, recompute the
 * legal sources through Evaluator, enter a new tracker state and then refresh the listener. Dice
 * come from a queue of pending rolls before the random generator is used. Events are buffered as
 * timestamp/code pairs until drained, and serialize and restore write and read all state in one
 * fixed field order.
 */
package com.nokia.mid.appl.background;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

final class BackgammonModel {

    /**
     * Shared by every roll in getOrRollDice and rollUntilPlayable; a face is the absolute random
     * int modulo 6 plus one.
     */
    private static Random random = new Random();

    /**
     * The single model; getInstance creates it lazily and resets it on every call.
     */
    private static BackgammonModel instance;
    
    // 28 entries of [checker count, owner]; 24 and 25 are the bars
    private byte[][] board;

    // values handed to Player2.create() for side 1 and side 2
    private byte openingDie1;
    private byte openingDie2;

    // players of side 1 and side 2
    private Player2 whitePlayer;
    private Player2 blackPlayer;

    // turn 1=white, 2=black
    private byte turn;

    // other turn 1=white, 2=black
    private byte otherTurn;

    // time of game start
    private long startTime;

    // current move number
    private int moveCount;

    // game phase
    private byte phase = 0;

    // legal moves per point
    // -1 means unusable entry
    private byte[][] legalMoves;

    // points that can currently be selected
    private byte[] endPositions;

    // selected end position
    private int selectedEnd;

    // die values belonging to the entries of endPositions
    private byte[] endValues;

    // set when the current dice come from the opening roll
    private boolean forced;

    /**
     * Selected source point, or -1 when nothing is selected; in state 6 it still names the point
     * the picked-up checker came from.
     */
    private byte fromPoint;
    /**
     * Selected target point; -1 after makeMove has placed the checker.
     */
    private byte toPoint;

    // current dice
    // -1 means not rolled yet
    private byte[] dice;

    // die value of the current move
    // -1 means none
    private byte bonus;

    // from/to points moved in the current turn
    private Vector moveLog;

    /**
     * Guards the methods: checkQuery rejects calls that are not allowed in the current state, and
     * checkTransition and enterState move between numbered states.
     */
    private StateTracker trace;

    /**
     * Side to move, swapped with waitingPlayer by switchTurn; restore picks it from turn.
     */
    private Player2 currentPlayer;
    private Player2 waitingPlayer;

    /**
     * When 0 or equal to the side to move, switchTurn clears the dice instead of rolling them.
     */
    private byte pendingOwner = 0;
    /**
     * Passed to Player2.create so the players can reach it.
     */
    private EventQueue rules;

    // for subscribing-UI to notify state change
    private CheckersScreen listener;

    /**
     * Set by selectFirstEnd and cleared when makeMove ends in state 10.
     */
    private boolean turnEnded = false;
    /**
     * Makes sure event 8 is logged at most once per game.
     */
    private boolean warned = false;
    /**
     * FIFO of two-byte rolls; rollUntilPlayable consumes the head before falling back to random
     * dice.
     */
    private Vector pendingDice;
    /**
     * Alternating Long timestamp and Byte event code, filled by logEvent and swapped out by
     * drainEvents.
     */
    private Vector events;

    private BackgammonModel() {
    }

    /**
     * Every call resets the same object, so a reference taken earlier also sees the cleared state.
     */
    public static synchronized BackgammonModel getInstance() {
        if (instance == null) {
            instance = new BackgammonModel();
        }
        instance.reset();
        return instance;
    }

    /**
     * Returns every field to its empty value: fresh board from Evaluator, empty queues, no players
     * or listener, selections at -1 and the dice null. The dice, legalMoves and endPositions stay
     * null until startGame or restore sets them.
     */
    public final synchronized void reset() {
        this.rules = EventQueue.getInstance();
        this.board = Evaluator.initialBoard();
        this.pendingDice = new Vector();
        Thread.currentThread();
        this.fromPoint = -1;
        this.toPoint = -1;
        this.moveLog = new Vector();
        this.trace = new StateTracker();
        this.events = new Vector();
        this.pendingOwner = 0;
        this.listener = null;
        this.openingDie1 = 0;
        this.openingDie2 = 0;
        this.whitePlayer = null;
        this.blackPlayer = null;
        this.currentPlayer = null;
        this.waitingPlayer = null;
        this.turn = 0;
        this.otherTurn = 0;
        this.startTime = 0L;
        this.moveCount = 0;
        this.phase = 0;
        this.legalMoves = (byte[][]) null;
        this.endPositions = null;
        this.selectedEnd = 0;
        this.endValues = null;
        this.forced = false;
        this.dice = null;
        this.bonus = 0;
        this.turnEnded = false;
        this.warned = false;
    }

    /**
     * Writes the tracker state, the 56 board bytes, opening dice, turns, start time, move count,
     * phase, the length-prefixed legal-move rows, end positions and end values, the flag and
     * selections, the pending rolls, the move log, the flags, the dice and bonus; restore reads
     * exactly this order. Array and vector lengths are written as single bytes. On an IOException
     * the error is printed and null is returned.
     */
    public final synchronized byte[] serialize(boolean saveDice)
            throws AppException {

        byte[] buf = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(trace.getState());
            // board
            int i = 0;
            for (i = 0; i < this.board.length; i++) {
                for (int j = 0; j < this.board[i].length; j++) {
                    dos.writeByte(board[i][j]);
                }
            }
            dos.writeByte(openingDie1);
            dos.writeByte(openingDie2);
            dos.writeByte(turn);
            dos.writeByte(otherTurn);
            dos.writeLong(startTime);
            dos.writeInt(moveCount);
            dos.writeByte(phase);
            dos.writeByte(legalMoves.length);
            for (i = 0; i < legalMoves.length; i++) {
                dos.writeByte(legalMoves[i].length);
                for (int j = 0; j < legalMoves[i].length; j++) {
                    dos.writeByte(legalMoves[i][j]);
                }
            }
            dos.writeByte(endPositions.length);
            for (i = 0; i < endPositions.length; i++) {
                dos.writeByte(endPositions[i]);
            }
            dos.writeInt(selectedEnd);
            // endValues stays null until computeEndValues has run, so a missing array is written
            // as length 0.
            byte eVl = (endValues == null ? 0 : (byte) endValues.length);
            dos.writeByte(eVl);
            for (i = 0; i < eVl; i++) {
                dos.writeByte(endValues[i]);
            }
            dos.writeBoolean(forced);
            dos.writeByte(fromPoint);
            dos.writeByte(toPoint);
            // queues a fresh roll when asked to
            getOrRollDice(saveDice);
            dos.writeByte(pendingDice.size());
            for (i = 0; i < pendingDice.size(); i++) {
                byte[] value = (byte[]) pendingDice.elementAt(i);
                dos.writeByte(value[0]);
                dos.writeByte(value[1]);
            }
            dos.writeByte(moveLog.size());
            for (i = 0; i < moveLog.size(); i++) {
                dos.writeByte(((Byte) moveLog.elementAt(i)).byteValue());
            }
            dos.writeByte(pendingOwner);
            dos.writeBoolean(turnEnded);
            dos.writeBoolean(warned);
            dos.writeByte(dice[0]);
            dos.writeByte(dice[1]);
            dos.writeByte(bonus);
            dos.flush();
            dos.close();

            baos.flush();
            baos.close();
            buf = baos.toByteArray();

        } catch (IOException ex) {
            System.err.println("Model.toByteArray: " + ex);
        }

        return buf;
    }

    /**
     * Sends the tracker to state 0 through transition 0.
     */
    public final synchronized void clearTrace()
            throws AppException {
        trace.enterState(0, 0);
    }

    /**
     * Swaps in a new empty vector so the caller owns the returned pairs and later events start a
     * new buffer.
     */
    public final synchronized Vector drainEvents() {
        Vector v = new Vector();
        v = events;
        events = new Vector();
        return v;
    }

    /**
     * Rebuilds the game from bytes made by serialize, taking the event queue and screen from the
     * caller instead of the stream. The players are recreated from the restored opening dice, and
     * turn 1 makes the side-1 player current while any other value makes side 2 current. On an
     * IOException the error is printed and the fields read so far stay set; the listener is
     * refreshed only when the whole buffer was read.
     */
    public final synchronized void restore(byte[] buf, EventQueue rules, CheckersScreen screen)
            throws AppException {

        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);

        try {
            trace = new StateTracker(dis.readInt());

            this.rules = rules;
            this.listener = screen;
            // board
            this.board = new byte[28][2];
            int i = 0;
            for (i = 0; i < this.board.length; i++) {
                for (int j = 0; j < this.board[i].length; j++) {
                    board[i][j] = dis.readByte();
                }
            }
            openingDie1 = dis.readByte();
            openingDie2 = dis.readByte();
            this.whitePlayer = Player2.create(this, rules, openingDie1, (byte) 1);
            this.blackPlayer = Player2.create(this, rules, openingDie2, (byte) 2);
            turn = dis.readByte();
            otherTurn = dis.readByte();
            startTime = dis.readLong();
            moveCount = dis.readInt();
            phase = dis.readByte();
            if (this.turn == 1) {
                this.currentPlayer = whitePlayer;
                this.waitingPlayer = blackPlayer;
            } else {
                this.currentPlayer = blackPlayer;
                this.waitingPlayer = whitePlayer;
            }
            // legal moves
            int j = dis.readByte();
            legalMoves = new byte[j][];
            for (i = 0; i < legalMoves.length; i++) {
                j = dis.readByte();
                legalMoves[i] = new byte[j];
                for (int k = 0; k < legalMoves[i].length; k++) {
                    legalMoves[i][k] = dis.readByte();
                }
            }
            // end-positions
            j = dis.readByte();
            endPositions = new byte[j];
            for (i = 0; i < endPositions.length; i++) {
                endPositions[i] = dis.readByte();
            }
            selectedEnd = dis.readInt();
            // end values
            j = dis.readByte();
            endValues = new byte[j];
            for (i = 0; i < endValues.length; i++) {
                endValues[i] = dis.readByte();
            }
            forced = dis.readBoolean();
            fromPoint = dis.readByte();
            toPoint = dis.readByte();
            j = dis.readByte();
            pendingDice = new Vector(j);
            for (i = 0; i < j; i++) {
                byte[] v = new byte[2];
                v[0] = dis.readByte();
                v[1] = dis.readByte();
                pendingDice.addElement(v);
            }

            j = dis.readByte();
            moveLog = new Vector(j);
            for (i = 0; i < j; i++) {
                moveLog.addElement(new Byte(dis.readByte()));
            }

            pendingOwner = dis.readByte();
            turnEnded = dis.readBoolean();
            warned = dis.readBoolean();

            dice = new byte[2];
            dice[0] = dis.readByte();
            dice[1] = dis.readByte();
            bonus = dis.readByte();
            dis.close();
            bais.close();

            notifyListener();
        } catch (IOException ex) {
            System.err.println("Model.prepareSavedGame: " + ex);
        }
    }

    /**
     * Starts play from state 1: stores both opening dice values, records the start time, rolls the
     * opening dice with doubles rerolled, creates both players and lets the higher die decide who
     * moves first. Because doubles are rerolled the two dice always differ here, so the else
     * branch means dice[1] is higher; for example a roll of 3 and 5 makes side 2 move first. It
     * then computes the legal sources and enters state 4.
     */
    public final synchronized void startGame(byte whiteRoll, byte blackRoll)
            throws AppException {

        trace.checkQuery(1);

        openingDie1 = whiteRoll;
        openingDie2 = blackRoll;

        startTime = System.currentTimeMillis();
        phase = 1;
        moveCount = 0;

        // opening roll, doubles are rolled again
        rollUntilPlayable(true);

        whitePlayer = Player2.create(this, rules, openingDie1, (byte) 1);
        blackPlayer = Player2.create(this, rules, openingDie2, (byte) 2);

        // the side with the higher die starts
        if (dice[0] > dice[1]) {
            currentPlayer = whitePlayer;
            waitingPlayer = blackPlayer;
            turn = 1;
            otherTurn = 2;
        } else {
            currentPlayer = blackPlayer;
            waitingPlayer = whitePlayer;
            turn = 2;
            otherTurn = 1;
        }
        computeLegalMoves();
        trace.enterState(1, 4);

        notifyListener();

    }

    // query methods; each one is first checked by the state tracker
    public final synchronized byte[][] getBoard()
            throws AppException {

        trace.checkQuery(3);

        return this.board;
    }

    public final synchronized Player2 getWhitePlayer()
            throws AppException {

        trace.checkQuery(4);

        return this.whitePlayer;
    }

    public final synchronized byte getOpeningDie1()
            throws AppException {

        trace.checkQuery(5);

        return this.openingDie1;
    }

    public final synchronized Player2 getBlackPlayer()
            throws AppException {

        trace.checkQuery(6);

        return blackPlayer;
    }

    public final synchronized byte getOpeningDie2()
            throws AppException {

        trace.checkQuery(7);

        return openingDie2;
    }

    public final synchronized byte[] getDice()
            throws AppException {

        trace.checkQuery(8);

        return this.dice;
    }

    public final synchronized void setListener(CheckersScreen screen)
            throws AppException {
        this.listener = screen;
    }

    public final synchronized int getState()
            throws AppException {
        return trace.getState();
    }

    public final synchronized Player2 getCurrentPlayer()
            throws AppException {

        trace.checkQuery(14);

        return this.currentPlayer;
    }

    public final synchronized byte getTurn()
            throws AppException {

        trace.checkQuery(16);

        return turn;
    }

    public final synchronized byte getCurrentBorneOff()
            throws AppException {

        trace.checkQuery(17);

        // Returns the current player's getType value; hasCheckerOnBar compares it with 1.
        return this.currentPlayer.getType();
    }

    public final synchronized byte getWaitingBorneOff()
            throws AppException {

        trace.checkQuery(18);

        return this.waitingPlayer.getType();
    }

    /**
     * point indexes board directly, so it must lie in 0..27; index 1 is the owner byte, 0 for an
     * empty point.
     */
    public final synchronized byte pointOwner(int point)
            throws AppException {

        trace.checkQuery(19);

        return this.board[point][1];
    }

    public final synchronized byte pointCheckers(int point)
            throws AppException {

        trace.checkQuery(20);

        return this.board[point][0];
    }

    public final synchronized byte getFromPoint()
            throws AppException {

        trace.checkQuery(21);

        return fromPoint;
    }

    public final synchronized byte getToPoint()
            throws AppException {

        trace.checkQuery(22);

        return toPoint;
    }

    // selection methods: in state 6 they move the target, otherwise the source
    public final synchronized void setPointChoice(byte point)
            throws AppException {
        trace.checkQuery(24);
        if (getState() == 6) {
            toPoint = point;
        } else {
            fromPoint = point;
        }
        notifyListener();
    }

    /**
     * Moves the selection one entry back in endPositions, wrapping from the first to the last
     * entry; with no entries the chosen point becomes -1.
     */
    public final synchronized void stepBackEnd()
            throws AppException {

        trace.checkQuery(25);

        int state = getState();
        if (state == 6) {
            toPoint = previousEndPosition();
        } else {
            fromPoint = previousEndPosition();
        }
        notifyListener();
    }

    public final synchronized void stepForwardEnd()
            throws AppException {

        trace.checkQuery(26);

        int state = getState();
        if (state == 6) {
            toPoint = nextEndPosition();
        } else {
            fromPoint = nextEndPosition();
        }
        notifyListener();
    }

    /**
     * Places the picked-up checker on toPoint, accepted from states 4, 7 or 10. The value stored
     * with the target in endValues becomes bonus when the checker actually moves. A target owned
     * by the other side is a hit: its count is left as it is while the owner changes to the mover,
     * and one checker is added to bar 24 when side 1 hits or bar 25 when side 2 hits. Afterwards
     * the method picks state 7, 10 or 4 and logs event 8 once when the sides have passed each
     * other.
     */
    public final synchronized void makeMove()
            throws AppException {
        trace.checkTransition(27, 4);
        trace.checkTransition(27, 7);
        trace.checkTransition(27, 10);

        byte[] p = new byte[3];
        p[0] = this.fromPoint;
        p[1] = this.toPoint;
        // valueOfEnd must run before toPoint is cleared, since it looks the target up in
        // endPositions.
        p[2] = valueOfEnd(toPoint);

        // entering from the bar
        if (this.fromPoint == 24 || this.fromPoint == 25) {
            // Putting a bar checker back on the bar is not an entry and logs nothing.
            if (fromPoint != toPoint) {
                logEvent((byte) 4);
            }
        }

        // Only a real move is logged; dropping the checker back on its source leaves moveLog and
        // bonus untouched.
        if (p[0] != p[1]) {
            moveLog.addElement(new Byte(p[0]));
            moveLog.addElement(new Byte(p[1]));
            bonus = p[2];
        }

        // The target is kept in i because toPoint is cleared next and i is used again to keep the
        // selection.
        int i = this.toPoint;

        this.toPoint = -1;

        if (this.board[i][1] == getTurn() || this.board[i][1] == 0) {
            // own or empty point
            this.board[i][0]++;
        } else {
            // hit
            if (currentPlayer instanceof HumanPlayer) {
                logEvent((byte) 2);
            } else {
                logEvent((byte) 1);
            }
            // store the opponent's checker on the bar
            if (getTurn() == 1) {
                this.board[24][0]++;
            } else {
                this.board[25][0]++;
            }
        }

        this.board[i][1] = getTurn();

        // Either side being able to bear off ends the move in state 7, with event 7 for a human
        // mover and 0 otherwise.
        if (canBearOffAny()) {
            if (currentPlayer instanceof HumanPlayer) {
                logEvent((byte) 7);
            } else {
                logEvent((byte) 0);
            }
            trace.enterState(27, 7);
        } else if (this.bonus == 4) {
            trace.enterState(27, 10);
        } else {
            // Recomputes the legal sources with the new board; if the point just landed on is
            // still one of them, the selection stays there, otherwise the first source is
            // selected. For example with sources {3, 12, 17} after landing on 12, selectedEnd
            // becomes 1 and fromPoint 12.
            computeLegalMoves();
            if (endPositions.length != 0) {
                // keep the selection on the target point if it can move on
                boolean foundOne = false;
                for (byte m = 0; m < endPositions.length; m++) {
                    if (endPositions[m] == i) {
                        foundOne = true;
                        selectedEnd = m;
                        fromPoint = endPositions[selectedEnd];
                        break;
                    }
                }

                if (!foundOne) {
                    selectedEnd = 0;
                    fromPoint = endPositions[selectedEnd];
                }

                trace.enterState(27, 4);
            } else {
                // No legal source is left, so the selection is cleared and the move ends in state
                // 10.
                selectedEnd = -1;
                fromPoint = -1;
                trace.enterState(27, 10);
            }
        }

        if (this.getState() == 10) {
            this.turnEnded = false;
        }

        // log once when the two sides have passed each other
        int whiteCheckerPos = -1;
        int blackCheckerPos = 29;
        for (i = 0; i < board.length; i++) {
            if (board[i][1] == 2 && board[i][0] > 0) {
                whiteCheckerPos = i;
                break;
            }
        }
        for (i = board.length - 1; i > -1; i--) {
            if (board[i][1] == 1 && board[i][0] > 0) {
                blackCheckerPos = i;
                break;
            }
        }

        if (blackCheckerPos < whiteCheckerPos) {
            if (board[24][0] == 0 && board[25][0] == 0) {
                if (!warned) {
                    logEvent((byte) 8);
                    warned = true;
                }
            }
        }

        notifyListener();
    }

    /**
     * Picks up one checker from the selected source, accepted from transition 28 into state 6. The
     * target starts on the source itself, so the first choice puts the checker back;
     * computeEndValues must run while fromPoint still names the source, because it reads that
     * point's legal-move row. A point whose count drops to 0 loses its owner as well.
     */
    public final synchronized void undoMove()
            throws AppException {
        trace.checkTransition(28, 6);

        // the selected source becomes the target and loses a checker
        toPoint = fromPoint;
        computeEndValues();

        this.board[fromPoint][0]--;
        if (this.board[fromPoint][0] == 0) {
            this.board[fromPoint][1] = 0;
        }

        trace.enterState(28, 6);

        notifyListener();
    }

    /**
     * Copies the moves of the current turn as alternating from and to points; makeMove adds a pair
     * only when the two differ.
     */
    public final synchronized byte[] getMoveLog()
            throws AppException {

        trace.checkQuery(29);

        byte[] buf = new byte[moveLog.size()];

        for (int i = 0; i < moveLog.size(); i++) {
            buf[i] = ((Byte) moveLog.elementAt(i)).byteValue();
        }

        return buf;
    }

    /**
     * Hands the turn to the other side, accepted from states 4 and 8. It swaps players and turn
     * numbers, counts the move and clears the move log. When isOpeningRoll holds, the dice become
     * -1, -1 and bonus -1 in state 8; otherwise new dice are rolled, doubles allowed, and state 4
     * follows.
     */
    public final synchronized void switchTurn()
            throws AppException {
        trace.checkTransition(30, 4);
        trace.checkTransition(30, 8);

        // swap the player
        Player2 temp = this.currentPlayer;
        this.currentPlayer = this.waitingPlayer;
        this.waitingPlayer = temp;
        this.otherTurn = turn;
        this.turn = this.turn == 1 ? (byte) 2 : (byte) 1;

        moveCount++;

        moveLog.removeAllElements();

        if (isOpeningRoll()) {
            dice = new byte[]{-1, -1};
            bonus = -1;

            trace.enterState(30, 8);
        } else {
            rollUntilPlayable(false);
            trace.enterState(30, 4);
        }

        notifyListener();
    }

    /**
     * Recomputes the legal sources; with none the turn ends in state 10, otherwise state 5 is
     * entered and the current player's execute is called while this model's lock is still held.
     */
    public final synchronized void skipTurn()
            throws AppException {
        trace.checkTransition(32, 5);
        trace.checkTransition(32, 10);

        computeLegalMoves();
        if (endPositions.length == 0) {
            selectedEnd = -1;
            fromPoint = -1;
            trace.enterState(32, 10);
        } else {
            trace.enterState(32, 5);
            currentPlayer.execute();
        }
    }

    /**
     * Sums, for side 1, point index plus one per checker over points 0..23 and 25 per checker on
     * slot 25. For example two checkers on index 5 and one on slot 25 give 2*6 + 25 = 37.
     */
    public final synchronized int getWhitePipCount()
            throws AppException {

        trace.checkQuery(33);

        int count = 0;
        for (int i = 0; i < 24; i++) {
            if (this.board[i][1] == 1 && this.board[i][0] > 0) {
                count += (i + 1) * this.board[i][0];
            }
        }
        count += 25 * this.board[25][0];

        // a checker that is picked up still counts from its source point
        if (getState() == 6) {
            if (getTurn() == 1) {
                byte pfrom = getFromPoint();
                if (pfrom == 25) {
                    count += 25;
                } else {
                    count += (pfrom + 1);
                }
            }
        }

        return count;
    }

    /**
     * The mirror of getWhitePipCount for side 2: 24 minus the index per checker, so one checker on
     * index 20 counts 4, plus 25 per checker on slot 24.
     */
    public final synchronized int getBlackPipCount()
            throws AppException {

        trace.checkQuery(34);

        int count = 0;
        for (int i = 0; i < 24; i++) {
            if (this.board[i][1] == 2 && this.board[i][0] > 0) {
                count += (24 - i) * this.board[i][0];
            }
        }
        count += 25 * this.board[24][0];

        // As for side 1, the picked-up checker of side 2 is counted from its source in state 6.
        if (getState() == 6) {
            if (getTurn() == 2) {

                byte pfrom = getFromPoint();
                if (pfrom == 24) {
                    count += 25;
                } else {
                    count += (24 - pfrom);
                }
            }
        }

        return count;
    }

    public final synchronized byte getBonus()
            throws AppException {

        trace.checkQuery(35);
        return bonus;
    }

    /**
     * Returns -2 outside states 5 and 6; in state 6 it gives the value listed for the current
     * target, -1 when the target is not listed, and in state 5 the bonus.
     */
    public final synchronized byte getEndTarget()
            throws AppException {

        byte value = -2;

        trace.checkQuery(36);

        if (getState() == 6) {
            value = valueOfEnd(toPoint);
        } else if (getState() == 5) {
            value = bonus;
        }

        return value;
    }

    public final synchronized boolean isForced()
            throws AppException {

        trace.checkQuery(39);
        return this.forced;
    }

    /**
     * Selects the first legal source and marks the turn as ended; endPositions must not be empty,
     * otherwise the array access throws.
     */
    public final synchronized void selectFirstEnd()
            throws AppException {

        trace.checkQuery(40);

        turnEnded = true;
        fromPoint = endPositions[0];
        notifyListener();
    }

    public final synchronized byte[] getLastDice()
            throws AppException {

        trace.checkQuery(43);
        return dice;
    }

    /**
     * Peeks at the head of the pending queue without removing it. With an empty queue and roll
     * true, it rolls two dice, queues them and returns a new array with the same values; with roll
     * false it returns null.
     */
    public final synchronized byte[] getOrRollDice(boolean roll)
            throws AppException {

        byte[] v = null;

        trace.checkQuery(44);

        if (pendingDice.size() > 0) {
            v = ((byte[]) pendingDice.elementAt(0));
        } else if (roll) {
            byte d1 = (byte) (Math.abs(random.nextInt()) % 6 + 1);
            byte d2 = (byte) (Math.abs(random.nextInt()) % 6 + 1);
            queueDice(d1, d2);
            v = new byte[]{d1, d2};
        }

        return v;
    }

    /**
     * Appends a roll behind any that are already waiting; rollUntilPlayable consumes them in
     * insertion order.
     */
    public final synchronized void queueDice(byte d1, byte d2)
            throws AppException {
        trace.checkQuery(45);
        byte[] v = new byte[2];
        v[0] = d1;
        v[1] = d2;
        pendingDice.addElement(v);
    }

    public final synchronized long getStartTime()
            throws AppException {

        trace.checkQuery(46);
        return startTime;
    }

    public final synchronized long getElapsedTime()
            throws AppException {

        trace.checkQuery(47);
        return (System.currentTimeMillis() - startTime);
    }

    public final synchronized int getMoveCount()
            throws AppException {

        trace.checkQuery(49);
        return this.moveCount;
    }

    // rolls the dice for the current player

    public final synchronized void rollNext()
            throws AppException {

        trace.checkTransition(53, 4);

        rollUntilPlayable(false);

        trace.enterState(53, 4);
    }

    // true when the dice of the side to move are cleared instead of rolled
    private synchronized boolean isOpeningRoll()
            throws AppException {

        trace.checkQuery(56);

        if (pendingOwner == 0) {
            return true;
        } else if (turn == pendingOwner) {
            return true;
        } else {
            return false;
        }

    }

    public final synchronized boolean canBearOffCurrent()
            throws AppException {

        trace.checkQuery(57);

        // Asks Evaluator about the board alone and does not look at which side is to move.
        return Evaluator.isPlayerTwoDone(board);
    }

    public final synchronized boolean canBearOffOpponent()
            throws AppException {

        trace.checkQuery(58);

        return Evaluator.isPlayerOneDone(board);
    }

    /**
     * True when either side may bear off, which makeMove uses to choose state 7.
     */
    private synchronized boolean canBearOffAny()
            throws AppException {

        if (canBearOffCurrent() || canBearOffOpponent()) {
            return true;
        }

        return false;
    }

    public final synchronized boolean isTurnEnded() {
        return turnEnded;
    }

    public final synchronized byte getLastBonus() {
        return bonus;
    }

    /**
     * Does no tracker check of its own, but the two getters it calls each do.
     */
    public final synchronized boolean hasCheckerOnBar()
            throws AppException {

        if (getCurrentBorneOff() == 1
                || getWaitingBorneOff() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a listener the state changes quietly; with one it is refreshed after each action.
     */
    private void notifyListener()
            throws AppException {
        if (listener != null) {
            listener.refresh();
        }
    }

    // finds all points that have at least one usable (non-negative) end
    private void computeLegalMoves()
            throws AppException {

        legalMoves = Evaluator.evaluate(board, turn, dice[0], dice[1], bonus);

        int count = 0;
        for (byte i = 0; i < legalMoves.length; i++) {
            for (byte j = 0; j < legalMoves[i].length; j++) {
                if (legalMoves[i][j] > -1) {
                    // if column == -1, the end is unusable
                    count++;
                    break;
                }
            }
        }
        endPositions = new byte[count];
        int m = 0;
        for (byte i = 0; i < legalMoves.length; i++) {
            for (byte j = 0; j < legalMoves[i].length; j++) {
                if (legalMoves[i][j] > -1) {
                    endPositions[m] = i;
                    m++;
                    // only one needed, at least
                    break;
                }
            }
        }

        selectedEnd = 0;
    }

    // lists the targets of the picked-up checker, the source point first
    private void computeEndValues()
            throws AppException {

        try {
            Vector v = new Vector();
            byte tfrom = this.fromPoint;
            this.selectedEnd = 0;
            for (byte p = 0; p < 5; p++) {
                byte t = legalMoves[tfrom][p];
                if (t > -1) {
                    v.addElement(new byte[]{t, p});
                }
            }

            byte tlen = (byte) v.size();

            this.endPositions = new byte[tlen + 1];
            this.endValues = new byte[tlen + 1];

            this.endPositions[0] = tfrom;
            this.endValues[0] = bonus;

            if (tlen > 0) {
                // A 28-slot table indexed by point sorts the targets by point; -2 marks an unused
                // slot.
                byte[] ts = new byte[28];
                for (int i = 0; i < ts.length; i++) {
                    ts[i] = -2;
                }
                for (int i = 0; i < tlen; i++) {
                    byte[] buf = (byte[]) v.elementAt(i);
                    ts[buf[0]] = buf[1];
                }
                byte tsi = 1;
                for (byte i = 0; i < ts.length; i++) {
                    if (ts[i] != -2) {
                        endPositions[tsi] = i;
                        endValues[tsi] = ts[i];
                        tsi++;
                    }
                }
            }
        } catch (Exception ex) {
            throw new AppException(ex, "Model.realizeEndPositions() failed!");
        }
    }

    // a cyclic scrolling endposition getter
    private byte nextEndPosition()
            throws AppException {

        if (this.endPositions.length == 0) {
            return -1;
        }
        this.selectedEnd++;
        if (this.selectedEnd == this.endPositions.length) {
            this.selectedEnd = 0;
        }
        return this.endPositions[this.selectedEnd];
    }

    // the same, scrolling backwards
    private byte previousEndPosition()
            throws AppException {

        if (this.endPositions.length == 0) {
            return -1;
        }
        this.selectedEnd--;
        if (this.selectedEnd == -1) {
            this.selectedEnd = (byte) (this.endPositions.length - 1);
        }
        return this.endPositions[this.selectedEnd];
    }

    // die value stored for the given end position, -1 if it is not listed
    private byte valueOfEnd(int point) {

        int index = -1;
        // get the index of the endpos value
        for (int i = 0; i < this.endPositions.length; i++) {
            if (this.endPositions[i] == point) {
                index = i;
                break;
            }
        }
        byte ret = -1;
        if (index > -1) {
            ret = this.endValues[index];
        }

        return ret;
    }

    /**
     * Sets the dice from the pending queue first and random values otherwise, logging event 5 once
     * before rolling. With loadRolled true a double is discarded and rolled again, so a queued 4,
     * 4 followed by 2, 5 ends with 2, 5; forced records which kind of roll this was. bonus is
     * reset to -1 because no die of the new roll has been used yet.
     */
    private void rollUntilPlayable(boolean loadRolled) {

        byte[] v = null;
        forced = loadRolled;

        logEvent((byte) 5);

        do {
            if (pendingDice.size() > 0) {
                v = ((byte[]) pendingDice.firstElement());
                pendingDice.removeElementAt(0);
            } else {
                v = new byte[]{
                    (byte) (Math.abs(random.nextInt()) % 6 + 1),
                    (byte) (Math.abs(random.nextInt()) % 6 + 1)
                };
            }

            dice = v;
            // the opening roll may not be a double
        } while (loadRolled && dice[0] == dice[1]);
        bonus = -1;
    }

    /**
     * Each event adds two elements, a timestamp then the code, so readers of drainEvents take them
     * in pairs.
     */
    public final synchronized void logEvent(byte event) {
        events.addElement(new Long(System.currentTimeMillis()));
        events.addElement(new Byte(event));
    }
}
