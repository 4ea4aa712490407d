/*
 * Picks a backgammon turn for the side marked 'B' by running a fixed ladder of heuristics against
 * a private copy of the position. chooseMoves copies the given position into state and board2,
 * then loops while dice remain, calling try* strategies that skill unlocks. Each strategy builds
 * candidate moves with encodeMove and plays them through tryMove, which checks the position's
 * legal-move table, applies the move with applyMove and appends it to moveQueue. Two-step plans
 * are first rehearsed on a copyState copy, the queue counter is wound back, and only then replayed
 * on state. The finished queue is handed out one move per chooseMoves call.
 */
package com.nokia.mid.appl.backgammon;

/**
 * Board rows are indexed by point: 0–23 are playing points, 24 holds 'B' checkers on the bar, 25
 * holds 'W' checkers on the bar, and 26 appears only as the bear-off target in encoded moves.
 * Column 0 is the checker count and column 1 the owner code, 1 for 'W' and 2 for 'B'. 'B' moves
 * toward higher indices and bears off from 18–23, while the 'W' home is 0–5.
 */
class BackgammonAi extends Player2 {

    /**
     * Strategy level read by chooseMoves. Level 0 runs only the basic steps. Level 1 adds blot
     * covering, point breaking, point-making on doubles and moving from the back. Level 2 adds
     * blot chasing, home-making, blocking, escaping high blots and priming. Only configure sets
     * it.
     */
    private byte skill;

    /**
     * True while moveQueue still holds moves from the last planned turn; chooseMoves then returns
     * them one by one instead of planning again.
     */
    public boolean hasQueuedMoves = false;
    /**
     * Next moveQueue slot that chooseMoves returns.
     */
    public byte queueIndex;
    /**
     * Moves committed this turn in play order, indexed by moveCount. Rehearsals on copies also
     * write here for a moment and are undone by lowering moveCount.
     */
    public byte[][] moveQueue;
    /**
     * Private planning copy; every committed move is applied to it, so its dice flags advance as
     * the turn is built.
     */
    public BoardPosition state;
    /**
     * Point rows of state, read by pointCount, pointOwner and toString.
     */
    public byte[][] board2;
    public char ownSide = 'B';
    public char opponentSide = 'W';
    /**
     * Number of moves committed to moveQueue in the current plan.
     */
    public byte moveCount;
    /**
     * Move cap for the turn: 4 when the position is a BoardState, otherwise 2.
     */
    public byte maxMoves;

    public BackgammonAi(GameBoard board, byte skill) {
        super(board, skill);
    }

    /**
     * Builds the four-byte move {1, from, to, dieUsed}. The distance is to minus from, to+1 when
     * entering from bar 24, or 24 minus from when bearing off to 26. dieUsed is 1 or 2 when the
     * first or second available die of a BoardPositionImpl equals that distance. For a bear-off
     * with no exact die it is the smaller available die that still covers the distance. It stays 0
     * for BoardState. Example: dice 5 and 3, bearing off from 22, distance 2: 5 is not below 3,
     * and 2 <= 3, so dieUsed is 2.
     */
    public byte[] encodeMove(int point1, int point2) {
        byte[] move = new byte[4];

        int dieUsed = 0;
        int dist = 0;

        if (point2 == 26) {
            dist = 24 - point1;
        }
        else {
            if (point1 == 24)
                dist = point2+1;
            else
                dist = point2 - point1;
        }

        // Which die covers the distance
        if (state instanceof BoardPositionImpl) {
            // A die counts only while its flag is 1 (getOffset for the first, getInverse for the
            // second); otherwise it stays 0 and matches no distance.
            byte die1 =  0, die2 = 0;
            BoardPositionImpl dice = (BoardPositionImpl)state;
            if (dice.getOffset() == 1)
                die1 = dice.getCount();
            if (dice.getInverse() == 1)
                die2 = dice.getDepth();

            if (die1 == (byte)dist)
                dieUsed = 1;
            else if (die2 == (byte)dist)
                dieUsed = 2;
            else if (point2 == 26) {

                // Bearing off: use the lowest die that covers the distance
                if (die1 < die2) {
                    if ((byte)dist <= die1)
                        dieUsed = 1;
                    else if ((byte)dist <= die2)
                        dieUsed = 2;
                }
                else {
                    if ((byte)dist <= die2)
                        dieUsed = 2;
                    else if ((byte)dist <= die1)
                        dieUsed = 1;
                }
            }
        }

        move[0] = 1;
        move[1] = (byte)point1;
        move[2] = (byte)point2;
        move[3] = (byte)dieUsed;

        return move;
    }

    public int pointCount(int point) {
        return board2[point][0];
    }

    public char pointOwner(int point) {
        return getSide(point, board2);
    }

    /**
     * Maps owner code 1 to 'W' and 2 to 'B'; any other code, including that of an emptied point,
     * gives ' '.
     */
    public char getSide(int checkSide, byte[][] board) {
        if (board[checkSide][1] == 1)
            return 'W';
        else if (board[checkSide][1] == 2)
            return 'B';
        else
            return ' ';
    }

    /**
     * A side may bear off when its bar holds nothing and none of its checkers lie outside home.
     * For 'B' this means bar 24 and points 0–17; for 'W' it means bar 25 and points 6–24.
     */
    public boolean canBearOff(char side) {
        int kollStart = 6, kollEnd = 25, checkPoint = 25;
        if (side == 'B') {
            kollStart = 0;
            kollEnd = 18;
            checkPoint = 24;
        }

        if (pointCount(checkPoint) > 0)
            return false;

        for (int i=kollStart; i < kollEnd; i++) {
            if (pointOwner(i) == side) {
                if (pointCount(i) != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * True for a bear-off target (26 or more) when the side may bear off. Also true for a point
     * 0–23 that the side owns or that holds at most one checker, so empty points and lone enemy
     * checkers qualify. Bar points 24 and 25 always give false.
     */
    public boolean canLand(char side, int point) {
        if ((point >= 26 && canBearOff(side)) ||
            (point >= 0 && point <= 23 && (pointOwner(point) == side || pointCount(point) <= 1))
           )
            return true;
        else
            return false;
    }

    /**
     * Delegates to MoveGenerator: 'B' uses isPlayerOneOff, and any other colour uses
     * isPlayerTwoOff.
     */
    public boolean allInHome(char color) {
        if (color == 'B')
            return MoveGenerator.isPlayerOneOff(board2);
        else
            return MoveGenerator.isPlayerTwoOff(board2);
    }

    public boolean isGameOver() {
        return allInHome('B') || allInHome('W');
    }

    /**
     * Applies a 'B' move to the given position's point rows: a lone 'W' checker on the target goes
     * to bar 25, the source loses a checker and its owner is cleared once empty, and the target
     * gains a 'B' checker. The new dice state then comes from the legal-move entry for this source
     * and die. Its columns 1 and 2 become the two flags, or column 1 becomes the remaining steps
     * for a BoardState.
     */
    public void applyMove(BoardPosition togglePos, byte[] move) {
        byte[][] board2 = togglePos.getBoardPoints();
        byte point1 = move[1];
        byte point2 = move[2];
        byte die = move[3];
        byte[][][] validMoves = togglePos.getLegalMoves();

        // Hit
        if (board2[point2][1] == 1 &&
            board2[point2][0] == (byte) 1
                ) {
            // The 'W' checker is lifted off before the 'B' checker is added, so a hit target ends
            // with exactly one checker.
            board2[point2][0] -= 1;
            board2[25][0] += 1;
        }

        board2[point1][0] -= 1;
        // Clearing the owner of an emptied point stops pointOwner from reporting a side for a
        // point with no checkers.
        if (board2[point1][0] == 0)
            board2[point1][1] = 0;
        board2[point2][0] += 1;
        board2[point2][1] = 2;

        if (togglePos instanceof BoardPositionImpl) {
            ((BoardPositionImpl)togglePos).setOffset(validMoves[point1][die][1]);
            ((BoardPositionImpl)togglePos).setInverse(validMoves[point1][die][2]);
        }
        else {
            ((BoardState)togglePos).setSteps(validMoves[point1][die][1]);
        }
    }

    /**
     * Returns the pips in a die slot, or -1 when that slot is not available. A BoardPositionImpl
     * has two slots, 0 from getCount and 1 from getDepth, each gated by its flag; slots 2 and 3
     * give -1. A BoardState returns getPosition for every slot below getSteps, so 4 steps left of
     * a 5 report 5 in all four slots. The strategies loop over slots 0–3 so that both kinds are
     * covered.
     */
    public int dieValue(BoardPosition state, int dieIndex) {

        if (state instanceof BoardPositionImpl) {
            BoardPositionImpl state2 = (BoardPositionImpl)state;
            if (dieIndex == 0) {
                if (state2.getOffset() == 1)
                    return state2.getCount();
            }
            else if (dieIndex == 1) {
                if (state2.getInverse() == 1)
                    return state2.getDepth();
            }
            return -1;
        }
        else {
            BoardState bState = (BoardState)state;
            if (dieIndex >= 0 && dieIndex < bState.getSteps()) {
                return bState.getPosition();
            }
            return -1;
        }
    }

    public int dieValueAt(int index) {
        return dieValue(state, index);
    }

    /**
     * True when no die is left to play: both flags are 0 for a BoardPositionImpl, or zero steps
     * remain for a BoardState. chooseMoves and tryEnterHome stop on it.
     */
    public boolean isBarEmpty() {
        if (state instanceof BoardPositionImpl) {
            return ((BoardPositionImpl)state).getOffset() == 0 && ((BoardPositionImpl)state).getInverse() == 0;
        }
        else
            return ((BoardState)state).getSteps() == 0;
    }

    /**
     * BoardState positions are treated as one repeated die, which is why maxMoves is 4 for them.
     */
    public boolean usesSingleDie() {
        return state instanceof BoardState;
    }

    /**
     * Plays the move only if the legal-move entry for its source and die has column 0 other than
     * -1. On success it stores the move at moveQueue[moveCount] and advances moveCount, even when
     * the position is a rehearsal copy. Callers that rehearse must therefore subtract what they
     * added.
     */
    public boolean tryMove(BoardPosition state, byte[] move) {
        byte[][][] moves = state.getLegalMoves();
        if (moves[move[1]][move[3]][0] != -1) {
            applyMove(state, move);
            moveQueue[moveCount++] = move;
            return true;
        }
        return false;
    }


    /**
     * Commits a single move straight onto the planning state.
     */
    public boolean canPlay(byte[] move) {
        return tryMove(state, move);
    }

    /**
     * Builds fresh point rows and copies each one, so rehearsals never write into the source rows.
     * It then rebuilds the same kind of position with the same dice fields.
     */
    public BoardPosition copyState(BoardPosition old) {

        byte[][] oldBoard = old.getBoardPoints();
        byte[][] newBoard = new byte[oldBoard.length][oldBoard[0].length];
        for (int i=0; i < newBoard.length; i++) {
            System.arraycopy(oldBoard[i], 0, newBoard[i], 0, oldBoard[i].length);
        }
        if (old instanceof BoardPositionImpl) {
            BoardPositionImpl state = (BoardPositionImpl)old;
            return new BoardPositionImpl(newBoard, (byte) 2, state.getCount(), state.getDepth(), state.getOffset(), state.getInverse());
        }

        BoardState state = (BoardState)old;
        return new BoardState(newBoard, (byte) 2, state.getPosition(), state.getSteps());
    }




    /////////////////
    // Regler

    private boolean isSingleChecker(int point, char color) {
        // A blot: exactly one checker of the colour.
        return pointCount(point) == 1 && pointOwner(point) == color;
    }

    /**
     * A made point: two or more checkers of the colour.
     */
    private boolean isPointOfOwn(int point, char color) {
        return pointOwner(point) == color && pointCount(point) > 1;
    }

    /**
     * Guards moves that would leave a lone checker behind, so only a source holding exactly 2
     * checkers is checked. It scans the points above the source within a window and reports a
     * threat if any of them is owned by the opponent. The window is 6 for sources below 6 or from
     * 18, 8 for 6–11 and 12 for 12–17, capped below 24. Example: from point 10 with 2 checkers the
     * window is 8, so points 11 to 17 are scanned.
     */
    private boolean isHitThreat(int fromPoint, int toPoint) {
        if (pointCount(fromPoint) == 2) {
            int maxReverseDir;
            int endPoint = 24;

            if (toPoint == 26)
                maxReverseDir = 24;
            if (fromPoint < 6)
                maxReverseDir = 6;
            else if (fromPoint < 12)
                maxReverseDir = 8;
            else if (fromPoint < 18)
                maxReverseDir = 12;
            else
                maxReverseDir = 6;

            int endPoint2 = Math.min(endPoint, fromPoint+maxReverseDir);

            for (int i=fromPoint+1; i < endPoint2; i++) {
                if (pointOwner(i) == opponentSide)
                    return true;
            }
        }
        return false;
    }

    /**
     * Tells whether testSide checkers lie within reach of point. For 'B', which moves upward, it
     * scans point down to point-5, clamped at 0. For 'W' it scans point up to point+5 when point
     * is 18 or more, otherwise up to point+8, clamped at 23. The scan starts at point itself, so a
     * point already holding a testSide checker counts as attacked. Points outside 0–23 are never
     * attacked.
     */
    private boolean isAttacked(int point, char testSide) {
        if (point > 23 || point < 0)
            return false;
        if (testSide == 'B') {
            int myDepth;

            if (point < 6)
                myDepth = 6;
            else if (point < 12)
                myDepth = 6;
            else if (point < 18)
                myDepth = 6;
            else
                myDepth = 6;

            for (int i = 0; i < myDepth; i++) {
                if (pointOwner(Math.max(0, point-i)) == 'B' && pointCount(Math.max(0, point-i)) >= 1)
                    return true;
            }
        }
        else if (testSide == 'W'){
            int myDepth;

            if (point >= 18)
                myDepth = 6;
            else if (point >= 12)
                myDepth = 9;
            else if (point >= 6)
                myDepth = 9;
            else
                myDepth = 9;

            for (int i = 0; i < myDepth; i++) {
                if (pointOwner(Math.min(23, point+i)) == 'W' && pointCount(Math.min(23, point+i)) >= 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Puts a second own checker on the blot at point2. It first looks for one checker that reaches
     * point2 with two dice, through a landable midPoint and from a source whose departure raises
     * no hit threat. Failing that, any single die that brings an own checker from a safe source is
     * played. Example: blot on 12 with dice 3 and 4 gives midPoint 9 and source 5.
     */
    private boolean tryCoverBlot(int point2) {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        if (!isSingleChecker(point2, ownSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1) {
                int midPoint = point2-dieValueAt(i);

                move1 = encodeMove(midPoint, point2);
                if (midPoint > -1 && canLand(ownSide, midPoint)) {

                    for (int o=0; o < 4; o++) {
                        if (o != i  && dieValueAt(o) != -1) {

                            int point1 = midPoint-dieValueAt(o);
                            move2 = encodeMove(point1, midPoint);

                            // Double hit risk
                            if (point1 > -1 && pointOwner(point1) == ownSide && !isHitThreat(point1, midPoint)) {

                                BoardPosition newPos = copyState(state);
                                if (tryMove(newPos, move2)) {
                                    if (tryMove(newPos, move1)) {
                                       // Both rehearsal moves were appended to moveQueue; lowering
                                       // moveCount by 2 lets the replay on state overwrite those
                                       // slots in the same order.
                                       moveCount -= 2;
                                       tryMove(state, move2);
                                       tryMove(state, move1);

                                        // After a committed move, a side that may now bear off
                                        // hands control to tryEnterHome.
                                        if (canBearOff(ownSide)) {
                                            while(tryEnterHome()) {};
                                        }

                                        return true;
                                    }
                                    // Only the first rehearsal move went through, so only one
                                    // queue slot is taken back.
                                    moveCount -= 1;
                                }

                            }
                        }
                    }

                }
            }
        }
        // Otherwise cover with a single move
        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1) {
                int prevPoint = point2-dieValueAt(i);

                move1 = encodeMove(prevPoint, point2);
                if (prevPoint > -1 && pointOwner(prevPoint) == ownSide && !isHitThreat(prevPoint, point2)) {

                    if (canPlay(move1)) {
                        if (canBearOff(ownSide)) {
                            while(tryEnterHome()) {};
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves a lone own checker at point1 forward by one die to a point below 24 that the opponent
     * has not made. The first die that plays is used.
     */
    private boolean tryEscape(int point1) {
        byte[] move1 = new byte[4];

        if (!isSingleChecker(point1, ownSide))
            return false;

        for (int i=0; i < 4; i++) {

            if (dieValueAt(i) != -1) {
                int point2 = point1+dieValueAt(i);

                if (point2 < 24 && !isPointOfOwn(point2, opponentSide)) {
                    move1 = encodeMove(point1, point2);

                    if (canPlay(move1)) {
                        if (canBearOff(ownSide)) {
                            while(tryEnterHome()) {};
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans upward from point 0 for own points holding neither 1 nor 3 checkers. It tries to move
     * two checkers off such a point, one per die, to points below 24 that are neither opponent
     * points nor within 'W' reach.
     */
    private boolean tryMoveFromBack() {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        for (int i=0; i < 23; i++) {
            if (pointOwner(i) == ownSide && pointCount(i) != 3 && pointCount(i) != 1) {

                // Until bearing off is allowed, reaching a point at 18 or above ends the search.
                if (!canBearOff(ownSide)  && i > 17)
                    return false;

                int breakLimit;

                breakLimit = i;
                for (int n=0; n < 4; n++) {
                    if (dieValueAt(n) != -1) {
                        int point2 = i+dieValueAt(n);
                        move1 = encodeMove(i, point2);
                        if (point2 < 24 && !isPointOfOwn(point2, opponentSide)   && !isAttacked(point2, 'W')) {
                            for (int o=0; o < 4; o++) {
                                if (o != n && dieValueAt(o) != -1) {
                                    int point3 = i+dieValueAt(o);
                                    move2 = encodeMove(i, point3);
                                    if (point3 < 24 && !isPointOfOwn(point3, opponentSide)  &&   !isAttacked(point3, 'W')) {
                                        BoardPosition newPos = copyState(state);

                                        if (tryMove(newPos, move1)) {
                                            if (tryMove(newPos, move2)) {
                                               moveCount -= 2;
                                               tryMove(state, move1);
                                               tryMove(state, move2);

                                                if (canBearOff(ownSide)) {
                                                    while(tryEnterHome()) {};
                                                }

                                                return true;
                                            }
                                            moveCount -= 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Points below 12 get one attempt only: if the first eligible point fails, the
                // method gives up, while a failure on 12–17 lets the scan go on. Example: a first
                // eligible point of 3 with no playable pair returns false at once.
                if (breakLimit < 12)
                    return false;
            }
        }
        return false;
    }

    /**
     * Makes a point at point2 with no limit on sources, since every source index is below 30.
     */
    private boolean tryMoveToHome(int point2) {
        return tryPointMove(point2, 30);
    }

    /**
     * Tries to make a point at point2, which must not be a made point of either side. Two checkers
     * are brought from point2 minus each of two different die slots. Both sources must be own
     * points below limit or the bar 24, and a source with 2 or fewer checkers must raise no hit
     * threat. Example: point2 20, dice 3 and 5, limit 18 gives sources 17 and 15.
     */
    private boolean tryPointMove(int point2, int limit) {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        if (isPointOfOwn(point2, ownSide) || isPointOfOwn(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1) {
                int point1 = point2-dieValueAt(i);
                if (point1 > -1 && pointOwner(point1) == ownSide) {
                    for (int o=0; o < 4; o++) {
                        if (o != i && dieValueAt(o) != -1) {
                            int point2b = point2-dieValueAt(o);

                            // With equal dice both checkers leave the same point, so it needs more
                            // than 3 checkers to keep a made point behind.
                            if (dieValueAt(i) != dieValueAt(o) || pointCount(point1) > 3) {
                                if (point2b > -1 && pointOwner(point2b) == ownSide) {
                                    if ((point1 < limit || point1 == 24)  && (point2b < limit || point2b == 24)  &&
                                        ((pointCount(point1) > 2) || (pointCount(point1) <= 2  && !isHitThreat(point1, point2)))  &&
                                        ((pointCount(point2b) > 2) || (pointCount(point2b) <= 2  && !isHitThreat(point2b, point2)))  ) {

                                    move1 = encodeMove(point1, point2);
                                    move2 = encodeMove(point2b, point2);

                                    BoardPosition newPos = copyState(state);

                                    if (tryMove(newPos, move1)) {
                                            if (tryMove(newPos, move2)) {
                                               moveCount -= 2;
                                               tryMove(state, move1);
                                               tryMove(state, move2);

                                                if (canBearOff(ownSide)) {
                                                    while(tryEnterHome()) {};
                                                }

                                                return true;
                                            }
                                            moveCount -= 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * First tries to move one checker with two dice. The first hop must land below 23 on a
     * non-opponent point without leaving a threatened blot. The second must land below 24 on a
     * point that is neither made by the opponent nor within 'W' reach. Otherwise it plays the
     * first single move that passes the same checks. Because isAttacked counts the target itself,
     * a final landing spot that holds a 'W' checker is refused.
     */
    private boolean tryHitOrMove() {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        // First try a two-step move with one checker
        for (int i=0; i < 24; i++) {
            if (pointOwner(i) == ownSide) {

                for (int o = 0; o < 4; o++) {
                    if (dieValueAt(o) != -1) {

                        int point2 = i+dieValueAt(o);
                        if (point2 < 23 && !isPointOfOwn(point2, opponentSide) && !isHitThreat(i, point2)) {

                            for (int p= 0; p < 4; p++) {
                                if (p != o && dieValueAt(p) != -1) {
                                    int point3 = point2+dieValueAt(p);
                                    move1 = encodeMove(i, point2);
                                    if (point3 < 24 && !isPointOfOwn(point3, opponentSide) && !isAttacked(point3, 'W')) {
                                        move2 = encodeMove(point2, point3);

                                        BoardPosition newPos = copyState(state);

                                        if (tryMove(newPos, move1)) {
                                            if (tryMove(newPos, move2)) {
                                               moveCount -= 2;
                                               tryMove(state, move1); 
                                               tryMove(state, move2);

                                                if (canBearOff(ownSide)) {
                                                    while(tryEnterHome()) {};
                                                }

                                                return true;
                                            }
                                            moveCount -= 1;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Single move
        for (int i=0; i < 24; i++) {
            if (pointOwner(i) == ownSide) {
                for (int o = 0; o < 4; o++) {
                    if (dieValueAt(o) != -1) {
                        int point2 = i+dieValueAt(o);
                        if (point2 < 24 && !isPointOfOwn(point2, opponentSide) && !isAttacked(point2, 'W') && !isHitThreat(i, point2)) {
                            move1 = encodeMove(i, point2);
                            if (canPlay(move1)) {
                                if (canBearOff(ownSide)) {
                                    while(tryEnterHome()) {};
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hits the lone opponent checker on point2 with a single die from an own checker below it, if
     * leaving the source raises no hit threat.
     */
    private boolean tryEscapeBar(int point2) {
        byte[] move1 = new byte[4];

        if (!isSingleChecker(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1) {
                int point1 = point2-dieValueAt(i);
                if ((point1 > -1 || point1 == 24) && pointOwner(point1) == ownSide  && !isHitThreat(point1, point2)) {
                    move1 = encodeMove(point1, point2);

                    if (canPlay(move1)) {
                        if (canBearOff(ownSide)) {
                            while(tryEnterHome()) {};
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hits the lone opponent checker on point2 with one die and carries the same checker on with
     * another die. The onward target is shifted past the bar indices: 24 becomes 25 and anything
     * above 24 grows by one. It must then be below 25, so only onward points 0–23 that the
     * opponent has not made pass. The hit and the onward move are rehearsed together.
     */
    private boolean tryHitAndRun(int point2) {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        if (!isSingleChecker(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1 ) {
                int point1 = point2-dieValueAt(i);
                if ((point1 > -1 || point1 == 24) && pointOwner(point1) == ownSide) {
                    move1 = encodeMove(point1, point2);

                    for (int o=0; o < 4; o++) {
                        if (o != i &&  dieValueAt(o) != -1) {
                            int point3 = point2+dieValueAt(o);

                            if (point3 > 24)
                                point3++;
                            else if (point3 == 24)
                                point3 = 25;

                            if (ownSide == 'B' && point3 < 25 && !isPointOfOwn(point3, opponentSide)) {
                                move2 = encodeMove(point2, point3);

                                BoardPosition newPos = copyState(state);

                                if (tryMove(newPos, move1)) {
                                    if (tryMove(newPos, move2)) {
                                       moveCount -= 2;
                                       tryMove(state, move1);
                                       tryMove(state, move2);

                                        if (canBearOff(ownSide)) {
                                            while(tryEnterHome()) {};
                                        }
                                        return true;
                                    }
                                    moveCount -= 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;

    } // tryHitAndRun

    /**
     * Hits the lone opponent checker on point2 by moving one checker with two dice, from an own
     * made point through a landable middle point. Example: 'W' blot on 10 with dice 2 and 4 gives
     * middle 8 and source 4, played as 4 to 8 and then 8 to 10.
     */
    private boolean tryCombine(int point2) {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        if (!isSingleChecker(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1 ) {
                int point1 = point2-dieValueAt(i);
                if (point1 > -1 && canLand(ownSide, point1)) {
                    for (int o=0; o < 4; o++) {
                        if (o != i &&  dieValueAt(o) != -1) {
                            int point3 = point1-dieValueAt(o);
                            if (point3 > -1 && isPointOfOwn(point3, ownSide)) {
                                move1 = encodeMove(point3, point1);
                                move2 = encodeMove(point1, point2);

                                BoardPosition newPos = copyState(state);

                                if (tryMove(newPos, move1)) {
                                    if (tryMove(newPos, move2)) {
                                       moveCount -= 2;
                                       tryMove(state, move1);
                                       tryMove(state, move2);

                                        if (canBearOff(ownSide)) {
                                            while(tryEnterHome()) {};
                                        }
                                        return true;
                                    }
                                    moveCount -= 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;

    } // tryCombine


    /**
     * Brings two checkers onto point2, which must not be made by either side, each from an own
     * made point one die away. A source of -1 means the die enters from the bar, so it is mapped
     * to 24. For example, a die of 3 onto point 2 has source 24.
     */
    private boolean tryBreakPoint(int point2) {
        byte[] move1 = new byte[4];
        byte[] move2 = new byte[4];

        if (isPointOfOwn(point2, ownSide) || isPointOfOwn(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1 ) {
                int point1 = point2-dieValueAt(i);
                if (point1 == -1)
                    point1 = 24;
                if (point1 > -1 && isPointOfOwn(point1, ownSide)) {
                    for (int o=0; o < 4; o++) {
                        if (o != i &&  dieValueAt(o) != -1) {
                            int point3 = point2-dieValueAt(o);
                            if (point3 == -1)
                                point3 = 24;

                            if (point3 > -1 && isPointOfOwn(point3, ownSide)) {

                                if (  (dieValueAt(i) == dieValueAt(o) && pointCount(point3) > 1) || dieValueAt(i) != dieValueAt(o)) {
                                    move1 = encodeMove(point1, point2);
                                    move2 = encodeMove(point3, point2);

                                    BoardPosition newPos = copyState(state);

                                    if (tryMove(newPos, move1)) {
                                        if (tryMove(newPos, move2)) {
                                           moveCount -= 2;
                                           tryMove(state, move1);
                                           tryMove(state, move2);

                                            if (canBearOff(ownSide)) {
                                                while(tryEnterHome()) {};
                                            }

                                            return true;
                                        }
                                        moveCount -= 1;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }


        return false;

    } // tryBreakPoint

    /**
     * Hits the lone opponent checker on point2 with any single die from an own checker; the source
     * gets no safety check.
     */
    private boolean tryRescue(int point2) {
        byte[] move1 = new byte[4];

        if (!isSingleChecker(point2, opponentSide))
            return false;

        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1 ) {
                int point1 = point2-dieValueAt(i);
                if (point1 > -1 && pointOwner(point1) == ownSide && pointCount(point1) > 0) {
                    move1 = encodeMove(point1, point2);

                    if (canPlay(move1)) {
                        if (canBearOff(ownSide)) {
                            while(tryEnterHome()) {};
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * In a pure race it first prefers a single move that crosses into the next block of six,
     * judged by point/6. For example, 4 to 7 crosses from 0 to 1, while 7 to 10 does not. Failing
     * that, or while contact remains, it plays the first landable move to a point below 24,
     * scanning sources upward from 0.
     */
    private boolean tryRunAway() {
        byte[] move1 = new byte[4];

        if (noOpponentBehind()) {
            // Race: prefer moves that cross into the next quarter
            for (int point1 = 0; point1 < 24; point1++) {
                for (int i=0; i < 4; i++) {
                    if (pointOwner(point1) == ownSide && pointCount(point1) > 0 && dieValueAt(i) != -1) {
                        int point2 = point1+dieValueAt(i);

                        if (point2/6 == point1/6)
                            continue;

                        if (canLand(ownSide, point2) && point2 < 24) {
                            move1 = encodeMove(point1, point2);

                            if (canPlay(move1)) {
                                if (canBearOff(ownSide)) {
                                    while(tryEnterHome()) {};
                                }
                                return true;
                            }
                        }
                    }
                }
            }

        }

        // Otherwise any move that lands

        for (int point1 = 0; point1 < 24; point1++) {
            for (int i=0; i < 4; i++) {
                if (pointOwner(point1) == ownSide && pointCount(point1) > 0 && dieValueAt(i) != -1) {
                    int point2 = point1+dieValueAt(i);
                    if (canLand(ownSide, point2) && point2 < 24) {
                        move1 = encodeMove(point1, point2);

                        if (canPlay(move1)) {
                            if (canBearOff(ownSide)) {
                                while(tryEnterHome()) {};
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries single moves onto points 13–16 from own checkers one die back. The target must not be
     * an opponent point and leaving the source must raise no hit threat. The target must also be
     * out of 'W' reach, unless 'W' has checkers on bar 25.
     */
    private boolean tryPrimeMove() {
        byte[] move1 = new byte[4];

        for (int i=13 ; i < 17; i++) {
            for (int o=0; o < 4; o++) {
                if (dieValueAt(o) != -1) {
                    int point1 = i-dieValueAt(o);
                    if (point1 > -1 && pointOwner(point1) == ownSide && !isPointOfOwn(i, opponentSide) && !isHitThreat(point1, i)
                        && (!isAttacked(i, 'W') || pointCount(25) > 0)) {
                        move1 = encodeMove(point1, i);

                        if (canPlay(move1)) {
                            if (canBearOff(ownSide)) {
                                while(tryEnterHome()) {};
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For each point i from 17 to 23, tries to make points from i-6 up to checkRange, using
     * sources below i-6. An opponent made point at any i ends the whole method. checkRange works
     * out to i for i 17–22 and to 21 for 23. Example: i 20 tries targets 14–20 with sources below
     * 14.
     */
    private boolean tryBlockHome() {
        for (int i=17; i < 24; i++) {
            if (isPointOfOwn(i, opponentSide))
                return false;

            int checkRange = i-2;
            if (checkRange == 22)
                checkRange++;
            if (checkRange < 21)
                checkRange = i;

            for (int o=i-6; o <= checkRange; o++) {
                if (tryPointMove(o, i-6))
                    return true;
            }
        }

        return false;
    }

    /**
     * Bearing-off phase, entered only when 'B' may bear off, a die remains and the turn is not
     * full. While 'W' checkers are still behind, each 'W' checker on 19–23 first triggers escaping
     * or covering own blots between 18 and that checker. The general moves follow for any die big
     * enough. After that, each die slot from 3 down to 0 is used to bear off or move inside home.
     */
    private boolean tryEnterHome() {
        byte[] move = new byte[4];
        byte[] move2 = new byte[4];

        if (!canBearOff(ownSide) || isBarEmpty()  || moveCount == maxMoves )
            return false;

        // Opponent still in contact
        if (!noOpponentBehind()) {
            // Find all enemy spoilers
            for (int i=19; i < 24; i++) {
                if (pointOwner(i) == opponentSide) {
                    byte pivotSpot = (byte)i;
                    for (int o=18; o < pivotSpot; o++) {
                        if (tryEscape(o))
                            return true;
                        if (tryCoverBlot(o))
                            return true;
                    }

                    for (int o=0; o < 4; o++) {
                        int towards = dieValueAt(o);
                        if (towards != -1) {
                            // Example: a 'W' checker on 21 with a die of 4 gives 21 > 20, so the
                            // fallback moves run; with a 2 they do not.
                            if (pivotSpot > 24-towards) {
                                if (tryMoveFromBack())
                                    return true;
                                if (tryPointMove(pivotSpot, 18))
                                    return true;
                                if (tryHitOrMove())
                                    return true;
                                if (tryEscapeBar(pivotSpot))
                                    return true;
                            }
                        }
                    }
                }
            }
        }

        // Bear off, highest die slot first
        dice:
        for (int i=3; i >= 0; i--) {
            // Each slot is handled once. An exact bear-off from 24-die1 is played if 'B' has a
            // checker there. Else the highest source from 23-die1 down to 18 that can move within
            // home is played. Else the lowest source from 25-die1 upward bears off, since its
            // distance to off is below the die. Example: a 4 bears off from 20, else moves from 19
            // downward, else bears off from 21, 22 or 23.
            int die1 = dieValueAt(i);
            if (die1 == -1)
                continue;

            // Exact bear-off first
            if (pointCount(24-die1) > 0 && pointOwner(24-die1) ==  ownSide) {
                if (canPlay(encodeMove(24-die1, 26)))
                    continue;
            }
            else {
                // Otherwise move a checker within the home board
                int firstSource = 23-die1;

                for (int source=firstSource; source >= 18; source--) {
                    if (pointCount(source) > 0 && pointOwner(source) ==  ownSide) {
                        byte[] check = encodeMove(source, source+die1);
                        if (canLand(ownSide, source+die1)) {
                            if (canPlay(check))
                                continue dice;
                        }
                    }
                }

                // Otherwise bear off from a point needing less than the die
                firstSource = 25-die1;

                for (int source=firstSource; source < 24; source++) {
                    if (pointCount(source) > 0 && pointOwner(source) ==  ownSide) {
                        move = encodeMove(source, 26);
                        if (canPlay(move))
                            break;
                    }
                }
            }
        }

        // The bear-off section never returns true, so the while loops around this method repeat
        // only after a success in the contact branch.
        return false;
    }

    /**
     * Enters 'B' checkers from bar 24: a die d enters on point d-1 unless the opponent has made
     * that point. It works through the die slots, returns as soon as the bar is empty, and reports
     * whether any entry was played.
     */
    private boolean tryBarMove() {
        byte[] move1  = new byte[4];

        if (pointCount(24) < 1)
            return false;

        boolean result = false;
        for (int i=0; i < 4; i++) {
            if (dieValueAt(i) != -1) {
                int point2 = dieValueAt(i)-1;

                // Enter unless the point is held by the opponent
                if (isSingleChecker(point2,  opponentSide) || pointCount(point2) == 0 || !isPointOfOwn(point2, opponentSide)) {
                    move1 = encodeMove(24,  point2);

                    if (canPlay(move1)) {
                        result = true;

                        if (canBearOff(ownSide)) {
                            while(tryEnterHome()) {};
                        }
                    }
                }
            }

            if (pointCount(24) < 1) {
                return result;
            }
        }
        return result;
    }

    /**
     * True when both bars are empty and every 'W' checker lies below the lowest 'B' checker, so
     * the sides can no longer meet. Example: lowest 'B' on 8 with a 'W' checker on 12 gives false.
     */
    private boolean noOpponentBehind() {
    	if (pointCount(24) > 0 || pointCount(25) > 0)
    	    return false;
    		
        // Find the lowest point held by black
        int pivot = 0;
        while (pivot < 24 && pointOwner(pivot) != 'B') {
            pivot++;
        }

        for (int i=pivot; i < 24; i++) {
            if (pointOwner(i) == 'W')
                return false;
        }
        return true;
    }


    /**
     * Called once per move the caller wants. A new turn is planned only when no queue is pending.
     * The ladder repeats until the dice are used up, the game is over, the cap is reached or state
     * reports no legal move. The first queued move is then returned.
     */
    public byte[][] chooseMoves(byte[][] boardPoints, BoardPosition position) {

        // hasQueuedMoves is cleared when the returned slot is the last one in the array, so the
        // next call plans anew; a null slot also falls through to planning.
        if (hasQueuedMoves && moveQueue[queueIndex] != null) {
            if (queueIndex+1 >= moveQueue.length)
                hasQueuedMoves = false;
            return new byte[][]{moveQueue[queueIndex++]};
        }

        // Planning works on a copy, so the caller's position is left unchanged while moves are
        // tried.
        this.state = copyState(position);
        this.board2 = this.state.getBoardPoints();
        maxMoves = (byte)(usesSingleDie() ? 4 : 2);
        moveQueue = new byte[maxMoves][];
        moveCount = 0;


        // Splits the blot-escape scans: points below 6 are always checked, and points 6–23 only at
        // skill 2.
        int offset = 6;

        while (state.hasLegalMove()) {


            if (isBarEmpty())
                break;

            if (isGameOver())
                break;

            if (moveCount >= maxMoves) {
                break;
            }
            
            
            if (canBearOff(ownSide)) {
                while (tryEnterHome()) {};
            }
			
			// Checkers on bar 24 are entered before other plans, and tryBarMove repeats while it
			// still enters one.
			if (pointCount(24) > 0)
			    while(tryBarMove()) {};
			if (noOpponentBehind()) {
			    while(tryRunAway()) {};
            }

            // Points 0–6 that hold 'W' checkers are passed to tryRescue, which hits lone ones
            // until none plays.
            for (int i=0; i < 7; i++) {
                if (pointOwner(i) == opponentSide) {
                    while(tryRescue(i)) {};
                }
            }



            // Go after single opponent checkers
            if (skill >= 2) {
                // Each lone 'W' checker on 0–17 is targeted in turn: by making a point on it, a
                // single hit, a hit carried onward, or a two-die hit, stopping at the first that
                // plays.
                for (int i=0; i < 18; i++) {
                    if (isSingleChecker(i, opponentSide)) {
                        if (tryPointMove(i, 23))
                            continue;
                        if (tryEscapeBar(i))
                            continue;
                        if (tryHitAndRun(i))
                            continue;
                        if (tryCombine(i))
                            continue;
                    }
                }
            }

            if (skill >= 2) {
                for (int i=0; i < 24; i++) {
                    if (tryMoveToHome(i))
                        continue;
                }
    		}

            if (skill >= 1) {
                // Tries to make points 6 down to 1; a die whose source maps to 24 enters from the
                // bar.
                for (int i=6; i > 0; i--) {
                    tryBreakPoint(i);
                }
            }

            if (skill >= 2) {
                tryBlockHome();
    		}

            // Move attacked blots away
            for (int i=0; i < offset; i++) {
                if (isSingleChecker(i, ownSide) && isAttacked(i, opponentSide)) {
                    if (tryEscape(i))
                        continue;
                }
            }
            
            // Cover own blots
            if (skill >= 1) {
                // Covers own blots from point 23 downward.
                for (int i=23; i >= 0; i--) {
                    tryCoverBlot(i);
                }
    		}

            if (skill >= 2) {
                for (int i=23; i >= offset; i--) {
                    if (isSingleChecker(i, ownSide) && isAttacked(i, opponentSide)) {
                        if (tryEscape(i))
                            continue;
                    }
                }
            }

            if (skill >= 1) {
                // Equal values in slots 0 and 1 mean a double, or no dice at all with both at -1.
                // Each ordered pair of live slots then sweeps targets 21 down to 0, making points
                // from sources below 18.
                if (dieValueAt(0) == dieValueAt(1)) {
                    for (int i=0; i < 4; i++) {
                        if (dieValueAt(i) != -1) {
                            for (int o=0; o < 4; o++) {
                                if (o != i && dieValueAt(o) != -1) {
                                    for (int p=21; p >= 0; p--) {
                                        if (tryPointMove(p, 18))
                                            continue;
                                    }
                                }
                            }
                        }
                    }
                }


                if (skill >= 2)
                    tryPrimeMove();
                tryMoveFromBack();
            }


            // Last resorts on each pass: a safe one- or two-die move, then any landable move.
            tryHitOrMove();
            tryRunAway(); // final retry after hit move
        }

        // The plan is handed out from slot 0 onward; if nothing could be played, that slot is
        // null.
        hasQueuedMoves = true;
        queueIndex = 0;

        return new byte[][]{moveQueue[queueIndex++]};
    }


    /**
     * Reads the skill level from settings[0], which is cast to Byte; a null array leaves the level
     * unchanged.
     */
    public void configure(Object[] settings) {
        if (settings != null) {
            skill = ((Byte)settings[0]).byteValue();
        }
    }


    /**
     * Renders board2 as a two-row text grid. The top row lists points 23–18, bar 25, then 17–12,
     * and the bottom row lists 0–5, bar 24, then 6–11. Each cell shows the count followed by the
     * owner letter from pointOwner.
     */
    public String toString() {

        String topRow1 ="| 23| 22| 21| 20| 19| 18| 25| 17| 16| 15| 14| 13| 12|\n";
        String midRow ="-----------------------------------------------------\n";
        String topRow2 ="| 00| 01| 02| 03| 04| 05| 24| 06| 07| 08| 09| 10| 11|\n";
        String row1a ="";

        for (int i=23; i > 17; i--) {
            row1a += " "+board2[i][0]+""+pointOwner(i)+"|";
        }

        row1a += " "+board2[25][0]+" "+pointOwner(25)+"|";

        for (int i=17; i > 11; i--) {
            row1a += " "+board2[i][0]+""+pointOwner(i)+"|";
        }
        row1a += "\n";


        String row1b ="";

        for (int i=0; i < 6; i++) {
            row1b += " "+board2[i][0]+""+pointOwner(i)+"|";
        }

        row1b += " "+board2[24][0]+" "+pointOwner(24)+"|";

        for (int i=6; i < 12; i++) {
            row1b += " "+board2[i][0]+""+pointOwner(i)+"|";
        }
        row1b += "\n";

    	
        return 		topRow1 + row1a + midRow+row1b+topRow2;
    }

}
