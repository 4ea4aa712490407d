/*
 * Picks moves for the side coloured 'B' in a backgammon-style game. The board is a grid of {count,
 * colour} rows, and the dice are held in a Position, which is either a BoardState with two flagged
 * dice or a SoundData with one value and a use count. findMoves copies the given position, then
 * repeatedly runs a fixed, level-gated sequence of try* strategies. Each strategy checks candidate
 * moves against the buildMarks table, applies them to the working copy and appends them to
 * moveList. Two-move strategies trial their moves on a further copy, roll moveCount back, then
 * replay them for real. The results are handed out one move per findMoves call.
 */
package com.nokia.mid.appl.background;

final class MoveSearch extends Descriptor
{
    /**
     * Strength tier read by findMoves: 0 runs only the core strategies, 1 adds point-making and
     * covering, 2 adds the blockade and blot-attack passes. It is assigned by setOptions.
     */
    private byte level;
    /**
     * Alias of the working position's grid, reassigned by findMoves. Indices 0 to 23 are points,
     * 24 is B's bar and 25 is W's bar, where hit W checkers go. Each row holds {checker count,
     * colour code}.
     */
    public byte[][] board;
    
    /**
     * Set to 'B' and 'W' by the constructor; applyMove writes colour code 2 and sends hits to 25
     * without consulting these fields.
     */
    public char ownSide;
    public char oppSide;
    
    /**
     * Capacity of moveList: 4 when the dice come from a SoundData, 2 otherwise.
     */
    public byte maxMoves;
    /**
     * Moves of the current search in encodeMove's 4-byte form. Trial moves made on copies are
     * written here too and are dropped by lowering moveCount.
     */
    public byte[][] moveList;
    
    /**
     * Next free slot in moveList during a search.
     */
    public byte moveCount;
    /**
     * Next cached move that findMoves hands out while cacheValid is set.
     */
    public byte moveIndex;
    
    /**
     * Working copy made by findMoves; moves are applied here, not to the caller's position.
     */
    public Position position;
    
    /**
     * Set after a search so that later findMoves calls return the remaining moves instead of
     * searching again.
     */
    public boolean cacheValid;


    /**
     * Only ownSide, oppSide and cacheValid are set here; the level argument goes to the
     * superclass, and the level field is filled by setOptions.
     */
    public MoveSearch(Game game, byte level) {
        super(game, level);
        ownSide = 'B';
        oppSide = 'W';
        cacheValid = false;
    }

    
    // Builds {1, from, to, die slot}; a target of 26 means bearing off.
    private byte[] encodeMove(int from, int to) {
        byte[] move = new byte[4];
        int height;
        int die = 0;
        // Pip distance: bearing off costs 24 - from, entering from bar 24 onto point to costs to +
        // 1, and any other move costs to - from. For example, 20 to off is 4 pips.
        if (to == 26) {
            height = 24 - from;
        } else if (from == 24) {
            height = to + 1;
        } else {
            height = to - from;
        }
        
        // Only a BoardState chooses a slot; for a SoundData the slot stays 0. A die counts only
        // while its cursor flag is 1, otherwise its value reads as 0.
        if (position instanceof BoardState) {
            byte first = 0;
            byte second = 0;
            BoardState state = (BoardState)position;
            if (state.getCursorX() == 1)
                first = state.getWidth();
            if (state.getCursorY() == 1)
                second = state.getHeight();
            
            // An exact match picks slot 1 or 2. Bearing off with no exact die falls back to the
            // smaller die that still covers the distance. Example: dice 3 and 5, 4 pips to off: 4
            // > 3 and 4 <= 5, so slot 2. If no die covers the distance, the slot stays 0.
            if (first == (byte) height) {
                die = 1;
            } else if (second == (byte) height) {
                die = 2;
            } else if (to == 26) {
                if (first < second) {
                    if ((byte) height > first) {
                        if ((byte) height <= second)
                            die = 2;
                    } else
                        die = 1;
                } else if ((byte) height <= second)
                    die = 2;
                else if ((byte) height <= first)
                    die = 1;
            }
        }
        
        move[0] = 1;
        move[1] = (byte) from;
        move[2] = (byte) to;
        move[3] = (byte) die;
        
        return move;
    }
    
    private int checkersAt(int point) {
        return board[point][0];
    }
    
    private char colorAt(int point) {
        return pointColor(point, board);
    }
    
    /**
     * Colour code 1 is 'W' and 2 is 'B'; anything else, including an emptied point, is a space.
     */
    private static char pointColor(int point, byte[][] board) {
        char colow = board[point][1] == 1 ? 'W' :
        	(board[point][1] == 2 ? 'B' : ' ');
        return colow;
    }
    
    /**
     * A bear-off target (26 or more) is allowed only once the side is all home. A board point is
     * allowed if the side owns it or it holds at most one checker, so empty points and lone
     * opposing checkers qualify. The bars 24 and 25 never qualify.
     */
    private boolean canLandOn(char side, int point) {
        
        return (point >= 26 && isBigBox(side)) 
                || (point >= 0 && point <= 23 
                && (colorAt(point) == side || checkersAt(point) <= 1));
    }
    
    // True when the side has nothing on its bar and no checkers outside its home range.
    private boolean isBigBox(char side) {
        
        // The defaults are W's: bar 25, and points 6 to 24 must hold no W. For B the bar is 24 and
        // points 0 to 17 must hold no B, leaving B only on 18 to 23.
        int sf = 6, st = 25, bar = 25;
        if (side == 'B') {
            sf = 0;
            st = 18;
            bar = 24;
        }
        
        if (checkersAt(bar) > 0)
            return false;
        
        for (int i = sf; i < st; i++) {
            if (colorAt(i) == side && checkersAt(i) != 0)
                return false;
        }
        return true;
    }
    
    private boolean isWinningFor(char side) {
        // B is tested with Evaluator.isPlayerTwoDone and W with isPlayerOneDone.
        return side == 'B' ? Evaluator.isPlayerTwoDone(board) :
                Evaluator.isPlayerOneDone(board);
    }
    
    /**
     * True once either side is finished by those tests; findMoves ends its loop on true.
     */
    private boolean canStillPlay() {
        if (isWinningFor('B') || isWinningFor('W')) {
            return true;
        }
        return false;
    }
    
    private static void applyMove(Position position, byte[] move) {
        byte[][] board = position.getGrid();
        byte from = move[1];
        byte to = move[2];
        byte op = move[3];
        // The table is read before the board changes, so the dice transitions match the position
        // the move was checked against.
        byte[][][] options = position.buildMarks();
        // A lone W checker on the target is hit and counted on W's bar at 25. The target then
        // gains one checker and takes colour code 2.
        if (board[to][1] == 1) {
            if (board[to][0] == 1) {
                board[to][0]--;
                board[25][0]++;
            }
        } 
        board[from][0]--;
        // An emptied origin loses its colour, so colorAt reports it as empty.
        if (board[from][0] == 0) {
            board[from][1] = 0;
        }
        board[to][0]++;
        board[to][1] = 2;
        // A BoardState takes both new die flags from [from][slot][1] and [2]; a SoundData takes
        // its new use count from [1].
        if (position instanceof BoardState) {
            ((BoardState) position).setCursorX(options[from][op][1]);
            ((BoardState) position).setCursorY(options[from][op][2]);
        } else {
            ((SoundData) position).setState(options[from][op][1]);
        }
    }
    /**
     * Indices 0 and 1 map to the two BoardState dice, each returned only while its flag is 1. For
     * a SoundData, every index below the remaining count returns the same value, so up to 4
     * indices can answer. Anything else gives -1, which the loops over indices 0 to 3 skip.
     */
    private static int dieValueOf(Position position, int index) {
        
        if (position instanceof BoardState) {
            BoardState state = (BoardState)position;
            if (index == 0 && state.getCursorX() == 1)
                return state.getWidth();
            
            if (index == 1 && state.getCursorY() == 1)
                return state.getHeight();
        } else {
            SoundData sd = (SoundData)position;
            if (index >= 0 && index < sd.getState())
                return sd.getChannel();
        }
        return -1;
    }

    private int dieValue(int index) {
        return dieValueOf(position, index);
    }
    
    private boolean hasNoDice() {
        
        if (position instanceof BoardState) {
            
            // No dice left means both BoardState flags are 0, or the SoundData count is 0.
            if (((BoardState)position).getCursorX() == 0
                    && ((BoardState)position).getCursorY() == 0)
                return true;
            
        } else {
            
            if (((SoundData)position).getState() == 0)
                return true;
        }
        
        return false;
    }
    
    private boolean usesSingleDie() {
        return position instanceof SoundData;
    }
    
    /**
     * A move is legal when buildMarks gives something other than -1 at [from][die slot][0]. A
     * legal move is applied to p and appended at moveCount even when p is a trial copy, so callers
     * remove trial entries by lowering moveCount.
     */
    private boolean tryRecordMove(Position p, byte[] move) {
        byte[][][] marks;
        byte dest;
        
        if ((dest = (marks = p.buildMarks())[move[1]][move[3]][0])
                != (byte) -1) {
            applyMove(p, move);
            moveList[moveCount++] = move;
            return true;
        }
        return false;
    }
    
    private boolean recordMove(byte[] move) {
        return tryRecordMove(position, move);
    }
    
    /**
     * Copies the grid row by row so that moves on the copy leave src's arrays alone, and carries
     * the dice fields over unchanged.
     */
    private static Position copyPosition(Position src) {
        byte[][] grid = src.getGrid();
        int i = 0;
        byte[][] gstate = new byte[grid.length][grid[0].length];
        
        while (i < gstate.length) {
            System.arraycopy(grid[i], 0, gstate[i], 0, grid[i].length);
            i++;
        }
        
        if (src instanceof BoardState) {
            BoardState state = (BoardState) src;
            return new BoardState(gstate, (byte) 2, state.getWidth(),
                    state.getHeight(), state.getCursorX(), state.getCursorY());
        } else {
            SoundData sdata = (SoundData) src;
            return new SoundData(gstate, (byte) 2, sdata.getChannel(), 
                    sdata.getState());
        }
    }
    
    private boolean isBlotOf(int point, char side) {
        // A blot here means exactly one checker of the side.
        if (checkersAt(point) == 1 && colorAt(point) == side) {
            return true;
        }
        return false;
    }
    
    private boolean isPointOf(int point, char side) {
        // A held point means two or more checkers of the side.
        if (colorAt(point) == side && checkersAt(point) > 1) {
            return true;
        }
        return false;
    }
    
    // The second argument is not used; the opponent's colour is always checked.
    private boolean isExposedTo(int point, int side) {
        // Only a point with exactly two checkers counts, since moving one off leaves a blot. The
        // scan above it covers 5 points from points 0-5 and 18-23, 7 points from 6-11, and 11
        // points from 12-17, capped below 24. For example, point 10 scans 11 to 17.
        int i = 0, dphase = 6;
        if (checkersAt(point) != 2) {
            return false;
        } else {
            
            int val = point;
            if (val >= 6) {
                if (val < 12)
                    dphase = 8;

                else if (val < 18) {
                    dphase = 12;
                }
            }
        }
        
        for (i = point + 1; i < Math.min(24, point + dphase); i++) {
            
            if (colorAt(i) == oppSide)
                return true;
        }
        return false;
    }
    
    private boolean isAttackedBy(int point, char side) {
        // For 'B' it checks the point and the 5 below it, clamped at 0. For 'W' it checks the
        // point and the next 5 above from 18 up, or the next 8 below 18, clamped at 23; for
        // example, W on 15 reaches point 10. Any other side, or a point off 0-23, gives false.
        if (point > 23 || point < 0) {
            return false;
        }
        int i = 0;
        int maxLength0 = 0;
        if (side == 'B') {
            for (i = 0; i < 6; i++)
                if (colorAt(Math.max(0, point - i)) == 'B'
                        && checkersAt(Math.max(0, point - i)) >= 1) {
                    return true;
                }
        } else if (side == 'W') {
            if (point >= 18) {
                maxLength0 = 6;
            } else {
                maxLength0 = 9;
            }
            
            i = 0;
            for (i = 0; i < maxLength0; i++) {
                if (colorAt(Math.min(23, point + i)) == 'W'
                        && checkersAt(Math.min(23, point + i)) >= 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean tryMakePoint(int point) {
        Position _p;
        byte[] move, moveTwo;
        // Turns an own blot into a held point by bringing a second checker onto it.
        if (!isBlotOf(point, ownSide)) {
            return false;
        }
        int i, j, from, to;
        for (i = 0; i < 4; i++) {
            if (dieValue(i) == -1) {
                continue;
            }
            // Two-step route: a checker at to = from - die j moves to from, then on to point. For
            // example, point 12 with dice 3 and 2 plays 7 to 9, then 9 to 12. The origin must be
            // own and must not be left exposed.
            from = point - dieValue(i);
            move = encodeMove(from, point);
            if (from > -1 && canLandOn(ownSide, from)) {
                for (j = 0; j < 4; j++) {
                    if (j != i && dieValue(j) != -1) {
                        to = from - dieValue(j);
                        moveTwo = encodeMove(to, from);
                        if (to <= -1 || colorAt(to) != ownSide
                                || isExposedTo(to, from)) {
                            continue;
                        }
                        // Trial on a copy: both moves must pass buildMarks in sequence. On
                        // success, moveCount drops by 2 and the moves are replayed on the real
                        // position, which writes them back into the same slots. If only the first
                        // move passed, its trial entry is dropped.
                        _p = copyPosition(position);
                        if (tryRecordMove(_p, moveTwo)) {
                            if (tryRecordMove(_p, move)) {
                                moveCount -= 2;
                                tryRecordMove(position, moveTwo);
                                tryRecordMove(position, move);
                                // After each committed move, bearing off is retried while all own
                                // checkers are home; tryEnterFromBar returns false after pure
                                // bear-offs, which ends the loop.
                                while (isBigBox(ownSide) && tryEnterFromBar()) {
                                }
                                return true;
                            }
                            moveCount--;
                        }
                    }
                }
            }
        }
        // Fallback: a single own checker one die below the point moves in, provided leaving its
        // origin exposes nothing.
        for (i = 0; i < 4; i++) {
            if (dieValue(i) == -1) {
                continue;
            }
            from = point - dieValue(i);
            move = encodeMove(from, point);
            if (from > -1 && colorAt(from) == ownSide
                    && !isExposedTo(from, point)
                    && recordMove(move)) {
                while (isBigBox(ownSide) && tryEnterFromBar()) {
                }
                return true;
            }
        }
        return false;
    }
    
    private boolean tryCoverBlot(int point) {
        byte[] move;
        // Needs an own blot at point, then moves that blot forward one die to a point below 24 not
        // held by the opponent. The first die that records wins.
        if (!isBlotOf(point, ownSide)) {
            return false;
        }
        int i, to;
        for (i = 0; i < 4; i++) {
            if (dieValue(i) == -1) {
                continue;
            }
            if ((to = point + dieValue(i)) < 24 &&
                    !isPointOf(to, oppSide) && recordMove(
                    move = encodeMove(point, to))) {
                while (isBigBox(ownSide) && tryEnterFromBar()) {
                }
                
                return true;
            }
        }
        return false;
    }
    
    private boolean tryCoverBlots() {
        byte[] move, moveTwo;
        Position _p;
        int i, j, k, from, to;
        // Looks for an own point holding 2 or at least 4 checkers (1 and 3 are skipped). Two of
        // its checkers move by two different dice to targets below 24 that W neither holds nor
        // reaches per isAttackedBy. For example, 2 checkers on 13 with dice 3 and 5 go to 16 and
        // 18.
        for (i = 0; i < 23; i++) {
            if (colorAt(i) != ownSide || checkersAt(i) == 3
                    || checkersAt(i) == 1) {
                continue;
            }
            // Before all own checkers are home, an eligible point above 17 ends the search.
            if (!isBigBox(ownSide) && i > 17) {
                return false;
            }
            int from1;
            int point = from1 = i;
            for (j = 0; j < 4; j++) {
                if (dieValue(j) == -1) {
                    continue;
                }
                point = i;
                from = point + dieValue(j);
                move = encodeMove(point, from);
                if (from >= 24 || isPointOf(from, oppSide)
                        || isAttackedBy(from, 'W')) {
                    continue;
                }
                for (k = 0; k < 4; k++) {
                    if (k != j && dieValue(k) != -1) {
                        to = point + dieValue(k);
                        moveTwo = encodeMove(point, to);
                        if (to >= 24 ||
                                isPointOf(to, oppSide) || isAttackedBy(to, 'W')) {
                            continue;
                        }
                        _p = copyPosition(position);
                        if (tryRecordMove(_p, move)) {
                            if (tryRecordMove(_p, moveTwo)) {
                                moveCount -= 2;
                                tryRecordMove(position, move);
                                tryRecordMove(position, moveTwo);
                                while (isBigBox(ownSide) && tryEnterFromBar()) {
                                }
                                return true;
                            }
                            moveCount--;
                        }
                    }
                }
            }
            // An eligible point below 12 that yields no pair also ends the search, so when the
            // lowest eligible point is under 12 it is the only one tried.
            if (from1 < 12) {
                return false;
            }
        }
        return false;
    }
    
    private boolean isSafeFrom(int point) {
        // A limit of 30 is above every origin, so the two checkers may come from anywhere.
        return tryMakeBlockade(point, 30);
    }
    
    private boolean tryMakeBlockade(int point, int i) {
        // Claims a point held by neither side with two own checkers arriving by different dice
        // indices. Both origins must be below the limit i, except 24. An origin with 2 checkers
        // must not be left exposed, and equal dice need 4 or more checkers on the shared origin.
        // Example: point 20, dice 3 and 5, limit 18: origins 17 and 15 qualify.
        if (isPointOf(point, ownSide) || isPointOf(point, oppSide)) {
            return false;
        }
        byte[] move, moveTwo = null;
        Position _p = null;
        for (int j = 0; j < 4; j++) {
            int from;
            if (dieValue(j) == -1 || (from = point - dieValue(j)) <= -1 ||
                    colorAt(from) != ownSide) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                if (k != j && dieValue(k) != -1) {
                    int to;
                    if ((to = point - dieValue(k)) <= -1 || colorAt(to) != ownSide ||
                            (dieValue(j) == dieValue(k) && checkersAt(from) <= 3) || (
                            from >= i && from != 24)
                            || (to >= i && to != 24) || (checkersAt(from) <= 2 &&
                            isExposedTo(from, point)) || (checkersAt(to) <= 2 && isExposedTo(to, point))) {
                        continue;
                    }
                    move = encodeMove(from, point);
                    moveTwo = encodeMove(to, point);
                    _p = copyPosition(position);
                    if (tryRecordMove(_p, move)) {
                        if (tryRecordMove(_p, moveTwo)) {
                            moveCount -= 2;
                            tryRecordMove(position, move);
                            tryRecordMove(position, moveTwo);
                            while (isBigBox(ownSide) && tryEnterFromBar()) {
                            }
                            return true;
                        }
                        moveCount--;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean tryHitBlot() {
        byte[] move, moveTwo = null;
        Position _p = null;
        int i, j, k, to;
        
        // First pass: one checker moves two steps, i to to to from0. The middle stop must be below
        // 23, neither stop may be held by W, the last stop must be out of W's reach, and leaving i
        // must expose nothing.
        for (i = 0; i < 24; i++) {
            if (colorAt(i) == ownSide) {
                for (j = 0; j < 4; j++) {
                    if (dieValue(j) == -1 ||
                            (to = i + dieValue(j)) >= 23 || isPointOf(to, oppSide)
                            || isExposedTo(i, to)) {
                        continue;
                    }
                    for (k = 0; k < 4; k++) {
                        if (k != j && dieValue(k) != -1) {
                            int from0;
                            if ((from0 = to + dieValue(k)) >= 24 ||
                                    isPointOf(from0, oppSide) || isAttackedBy(from0, 'W')) {
                                continue;
                            }
                            move = encodeMove(i, to);
                            moveTwo = encodeMove(to, from0);
                            _p = copyPosition(position);
                            if (tryRecordMove(_p, move)) {
                                if (tryRecordMove(_p, moveTwo)) {
                                    moveCount -= 2;
                                    tryRecordMove(position, move);
                                    tryRecordMove(position, moveTwo);
                                    while (isBigBox(ownSide) && tryEnterFromBar()) {
                                    }
                                    return true;
                                }
                                moveCount--;
                            }
                        }
                    }
                }
            }
        }
        
        // Second pass: one checker moves a single die to a point below 24 under the same checks,
        // recorded straight on the working position.
        for (i = 0; i < 24; i++) {
            if (colorAt(i) == ownSide) {
                int from3;
                for (j = 0; j < 4; j++) {
                    if (dieValue(j) == -1 ||
                            (from3 = i + dieValue(j)) >= 24 || isPointOf(from3, oppSide)
                            || isAttackedBy(from3, 'W') || isExposedTo(i, from3)) {
                        continue;
                    }
                    move = encodeMove(i, from3);
                    if (tryRecordMove(position, move)) {
                        while (isBigBox(ownSide) && tryEnterFromBar()) {
                        }
                        
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean tryCoverFromBar(int point) {
        // Hits an opponent blot with one own checker exactly one die below it, if leaving the
        // origin exposes nothing; applyMove then puts the hit checker on 25.
        if (!isBlotOf(point, oppSide)) {
            return false;
        }
        int i, j;
        for (i = 0; i < 4; i++) {
            if (dieValue(i) == -1) {
                continue;
            }
            j = point - dieValue(i);
            byte[] move = encodeMove(j, point);
            if ((j > -1 || j == 24) && colorAt(j) == ownSide && !isExposedTo(j, point) && recordMove(move)) {
                while (isBigBox(ownSide) && tryEnterFromBar()) {
                }
                return true;
            }
        }
        return false;
    }
    
    private boolean tryBuildPoint() {
        byte[] move;
        // Moves one checker by one die onto a point from 13 to 16 that W does not hold. The origin
        // must not be left exposed, and the target must be outside W's reach or W must have
        // checkers on bar 25.
        for (int point = 13; point < 17; point++) {
            int i;
            for (i = 0; i < 4; i++) {
                if (dieValue(i) == -1) {
                    continue;
                }
                int from;
                if ((from = point - dieValue(i)) > -1 && colorAt(from) == ownSide
                        && !isPointOf(point, oppSide) && !isExposedTo(from, point)
                        && (!isAttackedBy(point, 'W') || checkersAt(25) > 0)) {
                    move = encodeMove(from, point);
                    if (recordMove(move)) {
                        while (isBigBox(ownSide) && tryEnterFromBar()) {
                        }
                        
                        return true;
                    }
                }
            }
        }
        return false;
    }
    private boolean tryHitOnEntry(int i)
    {
        byte[] move;
        // Hits an opponent blot at i with a single own checker exactly one die below it; findMoves
        // calls this for points 0 to 6.
        if (!isBlotOf(i, oppSide))
            return false;
        
        for (int j = 0; j < 4; j++)
        {
            if (dieValue(j) == -1)
                continue;
            
            int from = i - dieValue(j);
            if (from <= -1 || colorAt(from) != ownSide || checkersAt(from) <= 0)
                continue;
            move = encodeMove(from, i);
            if (recordMove(move))
            {
                while (isBigBox(ownSide))
                    if (!tryEnterFromBar())
                        break;
                return true;
            }
        }
        return false;
    }
    
    private boolean tryLeapfrog(int point)
    {
        byte[] move, move2 = null;
        // Hits an opponent blot with one die, then carries the same checker on by another die, and
        // only when playing 'B'. Example: blot on 10, dice 3 and 4: 7 to 10, then 10 to 14.
        if (!isBlotOf(point, oppSide))
            return false;
        
        for (int i = 0; i < 4; i++)
        {
            if (dieValue(i) == -1)
                continue;
            
            int from = point - dieValue(i);
            if ((from <= -1 && from != 24) || colorAt(from) != ownSide)
                continue;
            
            for (int j = 0; j < 4; j++)
            {
                if (j == i || dieValue(j) == -1)
                    continue;
                
                int to;
                // Targets past 24 shift to 26 or more, and 24 becomes 25; both fail the below-25
                // test, so only continuations up to 23 remain.
                if ((to = point + dieValue(j)) > 24)
                    to++;
                else if (to == 24)
                    to = 25;
                
                if (ownSide != 'B' || to >= 25 || isPointOf(to, oppSide))
                    continue;
                
                move = encodeMove(from, point);
                move2 = encodeMove(point, to);
                Position _p = copyPosition(position);
                
                if (tryRecordMove(_p, move))
                {
                    if (tryRecordMove(_p, move2))
                    {
                        moveCount -= 2;
                        tryRecordMove(position, move);
                        tryRecordMove(position, move2);
                        while (isBigBox(ownSide))
                            if (!tryEnterFromBar())
                                break;
                        return true;
                    }
                    moveCount--;
                }
            }
        }
        return false;
    }
    
    private boolean trySafePoint(int point)
    {
        Position _p = null;
        byte[] move, move2 = null;
        // Hits an opponent blot with a checker taken from an own held point and moved by both
        // dice, from to from2 to point, where from2 must be landable. Example: blot on 9, dice 2
        // and 4: 3 to 7, then 7 to 9.
        if (!isBlotOf(point, oppSide))
            return false;
        
        for (int i = 0; i < 4; i++)
        {
            if (dieValue(i) == -1)
                continue;
            
            int from2 = point - dieValue(i);
            if (from2 <= -1 || !canLandOn(ownSide, from2))
                continue;
            
            for (int j = 0; j < 4; j++)
            {
                if (j == i || dieValue(j) == -1)
                    continue;
                
                int from = from2 - dieValue(j);
                if (from <= -1 || !isPointOf(from, ownSide))
                    continue;
                
                move = encodeMove(from, from2);
                move2 = encodeMove(from2, point);
                _p = copyPosition(position);
                if (tryRecordMove(_p, move))
                {
                    if (tryRecordMove(_p, move2))
                    {
                        moveCount -= 2;
                        tryRecordMove(position, move);
                        tryRecordMove(position, move2);
                        while (isBigBox(ownSide))
                            if (!tryEnterFromBar())
                                break;
                        return true;
                    }
                    moveCount--;
                }
            }
        }
        return false;
    }
    
    private boolean tryCoverPoint(int point)
    {
        Position _p = null;
        byte[] move, move2 = null;
        // Makes a new point on a spot held by neither side by bringing one checker from each of
        // two own held points.
        if (isPointOf(point, ownSide) || isPointOf(point, oppSide))
            return false;
        
        
        for (int i = 0; i < 4; i++)
        {
            if (dieValue(i) == -1)
                continue;
            
            int from;
            // An origin of -1 becomes the bar 24, because entering at point p costs p + 1 pips in
            // encodeMove.
            if ((from = point - dieValue(i)) == -1)
                from = 24;
            
            if (from <= -1 || !isPointOf(from, ownSide))
                continue;
            
            for (int j = 0; j < 4; j++)
            {
                if (j == i || dieValue(j) == -1)
                    continue;
                
                int from2;
                if ((from2 = point - dieValue(j)) == -1)
                    from2 = 24;
                if (from2 <= -1 ||
                        !isPointOf(from2, ownSide) || (dieValue(i) != dieValue(j) ||
                        checkersAt(from2) <= 1) && dieValue(i) == dieValue(j))
                    continue;
                
                move = encodeMove(from, point);
                move2 = encodeMove(from2, point);
                _p = copyPosition(position);
                
                if (tryRecordMove(_p, move))
                {
                    if (tryRecordMove(_p, move2))
                    {
                        moveCount -= 2;
                        tryRecordMove(position, move);
                        tryRecordMove(position, move2);
                        while (isBigBox(ownSide))
                            if (!tryEnterFromBar())
                                break;
                        return true;
                    }
                    moveCount--;
                }
            }
        }
        return false;
    }
    
    private boolean tryPrimeBlock()
    {
        // Walks i from 17 to 23 and stops at the first W-held point. For each i it tries
        // tryMakeBlockade on points i-6 through i (17 through 21 when i is 23), with origins below
        // i-6. For example, i = 19 tries points 13 to 19 with origins below 13.
        for (int i = 17; i < 24; i++)
        {
            
            if (isPointOf(i, oppSide))
                break;
            
            int dhigh;
            if ((dhigh = i - 2) == 22)
                dhigh++;
            if (dhigh < 21)
                dhigh = i;
            
            for (int j = i - 6; j <= dhigh; j++)
            {
                boolean l = tryMakeBlockade(j, i - 6);
                if (l)
                    return true;
            }
        }
        return false;
    }
    
    // Returns true only after a positional move; bearing off itself always ends with false.
    private boolean tryEnterFromBar()
    {
        // Runs only when all own checkers are home, a die remains and moveList has room.
        if (!isBigBox(ownSide) || hasNoDice() || 
                moveCount == maxMoves)
            return false;
        
        // While W still has contact, each W checker on 19 to 23 first triggers repairs on the
        // points below it. A die larger than 24 - i then triggers the broader strategies; for
        // example, W on 21 with a 4 qualifies. These strategies call back into this method after
        // they commit.
        if (!hasPassedOpponent())
        {
            
            for (int i = 19; i < 24; i++)
            {
                if (colorAt(i) != oppSide)
                    continue;
                
                for (int j = 18; j < i; j++)
                    if (tryCoverBlot(j) || tryMakePoint(j))
                        return true;
                
                for (int j = 0; j < 4; j++)
                {
                    if (dieValue(j) == -1 || i <= 24 - dieValue(j))
                        continue;
                    
                    if ((tryCoverBlots() ||
                            tryMakeBlockade(i, 18)) || tryHitBlot() || tryCoverFromBar(i))
                        return true;
                }
            }
        }
        
        // Bearing off, taking die indices from 3 down. A checker exactly die pips from off is
        // borne off; otherwise a checker moves within home, trying points 23 - die down to 18.
        // Failing that, a checker fewer than die pips from off is borne off, trying from 25 - die
        // upward. Example die 4: point 20, then 19 or 18, then 21 to 23.
        dice:
        for (int i = 3; i >= 0; i--)
        {
            int die;
            if ((die = dieValue(i)) == -1)
                continue;
            
            if (checkersAt(24 - die) > 0 && colorAt(24 - die) == ownSide)
            {
                // The recordMove result is not checked here; the next die follows either way.
                byte[] move = encodeMove(24 - die, 26);
                recordMove(move);
                continue;
            }
            
            for (int j = 23 - die; j >= 18; j--)
            {
                if (checkersAt(j) > 0 && colorAt(j) == ownSide)
                {
                    byte[] move = encodeMove(j, j + die);
                    if (canLandOn(ownSide, j + die) && recordMove(move))
                        continue dice;
                }
            }
            
            for (int j = 25 - die; j < 24; j++)
            {
                if (checkersAt(j) > 0 && colorAt(j) == ownSide && recordMove(encodeMove(j, 26)))
                    break;
            }
        }
        return false;
    }
    
    private boolean hasPassedOpponent()
    {
        // True when both bars are empty and no W checker sits on or above the lowest B point. With
        // no B on the board, nothing is scanned and the result is true.
        if (checkersAt(24) > 0 || checkersAt(25) > 0)
            return false;
        
        int i;
        for (i = 0; i < 24 && colorAt(i) != 'B'; i++) {}
        int j;
        for (j = i; j < 24; j++)
            if (colorAt(j) == 'W')
                return false;
        return true;
    }
    
    private boolean tryCrossOver()
    {
        // Once contact is over, it prefers a move that carries a checker into the next 6-point
        // block; for example, 10 + 3 = 13 moves from block 1 to block 2.
        if (hasPassedOpponent())
        {
            
            for (int i = 0; i < 24; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    if (colorAt(i) != ownSide ||
                            checkersAt(i) <= 0 || dieValue(j) == -1)
                        continue;
                    
                    int to;
                    if ((to = i + dieValue(j)) / 6 != i / 6)
                    {
                        
                        if (canLandOn(ownSide, to) && to < 24 && recordMove(encodeMove(i, to)))
                        {
                            while (isBigBox(ownSide))
                                if (!tryEnterFromBar())
                                    break;
                            return true;
                        }
                    }
                }
            }
        }
        
        // Otherwise, contact or not, the first own checker from point 0 that has any landable
        // single-die move below 24 makes it.
        for (int i = 0; i < 24; i++)
        {
            
            for (int j = 0; j < 4; j++)
            {
                if (colorAt(i) != ownSide ||
                        checkersAt(i) <= 0 || dieValue(j) == -1)
                    continue;
                
                int s = i + dieValue(j);
                if (canLandOn(ownSide, s) && s < 24 && recordMove(encodeMove(i, s)))
                {
                    while (isBigBox(ownSide))
                        if (!tryEnterFromBar())
                            break;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryEnterBarDice()
    {
        boolean l = false;
        // Enters checkers from bar 24: a die d enters at point d - 1, which encodeMove prices at d
        // pips. The target test passes unless W holds the point. Entry goes through the dice until
        // the bar is empty, and the result is true if anything entered.
        if (checkersAt(24) < 1)
            return false;

        for (int i = 0; i < 4; i++)
        {
            if (dieValue(i) != -1)
            {
                int h = dieValue(i) - 1;
                if (isBlotOf(h, oppSide) || checkersAt(h) == 0 || !isPointOf(h, oppSide))
                {
                    byte[] move3 = encodeMove(24, h);
                    if (recordMove(move3))
                    {
                        while (isBigBox(ownSide))
                            if (!tryEnterFromBar())
                                break;
                        l = true;
                    }
                }
            }
            
            if (checkersAt(24) < 1)
                return l;
        }
        return l;
    }
    
    /**
     * Returns one move per call as a single-row array. While cacheValid holds and the next slot is
     * filled, it returns the cached move without looking at grid; the call that returns the last
     * slot clears the cache. Example with 2 slots: the first call searches and returns slot 0, the
     * second returns slot 1, and the third searches again.
     */
    public final byte[][] findMoves(Position grid) {
        if (cacheValid && moveList[moveIndex] != null) {
            if (moveIndex + 1 >= moveList.length) {
                cacheValid = false;
            }
            return new byte[][] {moveList[moveIndex++]};
        }
        int i;
        // Searching on a copy keeps the caller's grid unchanged while moves are applied.
        position = copyPosition(grid);
        
        board = position.getGrid();
        maxMoves = (byte) (usesSingleDie() ? 4 : 2);
        moveList = new byte[maxMoves][];
        moveCount = (byte) 0;
        
        // Repeats the strategy sequence while buildMarks reports options, a die remains, neither
        // side has finished and slots remain. Each strategy applies its moves at once, so later
        // steps see the updated board and dice.
        while (position.hasAnyMark() && (!hasNoDice()) 
                && (!canStillPlay()) && moveCount <  maxMoves) {
            
            // Bear off while everything is home, then enter from the bar, then run forward once
            // contact is over.
            while (isBigBox(ownSide) && tryEnterFromBar()) {
            }
            
            if (checkersAt(24) > 0) {
                while (tryEnterBarDice()) {
                }
            }
            
            if (hasPassedOpponent()) {
                while (tryCrossOver()) {
                }
            }
            
            for (i = 0; i < 7; i++) {
                if (colorAt(i) == oppSide) {
                    while (tryHitOnEntry(i)) {
                    }
                }
            }
            
            // For each W blot below 18, each attempt runs only if the previous one found nothing.
            if (level >= 2) {
                for (i = 0; i < 18; i++) {
                    
                    if (isBlotOf(i, oppSide)
                            && !tryMakeBlockade(i, 23)
                            && !tryCoverFromBar(i)
                            && !tryLeapfrog(i)) {
                        trySafePoint(i);
                    }
                }
            }
            
            // isSafeFrom is called only for the moves it commits; its result is unused.
            if (level >= 2) {
                for (i = 0; i < 24; i++) {
                    isSafeFrom(i);
                }
            }
            
            if (level >= 1) {
                for (i = 6; i > 0; i--) {
                    tryCoverPoint(i);
                }
            }
            
            if (level >= 2) {
                tryPrimeBlock();
            }
            
            // Own blots on points 0 to 5 within W's reach per isAttackedBy are moved forward.
            for (i = 0; i < 6; i++) {
                if (isBlotOf(i, ownSide)) {
                    if (isAttackedBy(i, oppSide)) {
                        tryCoverBlot(i);
                    }
                }
            }
            
            if (level >= 1) {
                for (i  = 23; i >= 0; i--) {
                    tryMakePoint(i);
                }
            }
            
            if (level >= 2) {
                for (i = 23; i >= 6; i--) {
                    
                    if (isBlotOf(i, ownSide) 
                            && isAttackedBy(i, oppSide)) {
                        tryCoverBlot(i);
                    }
                }
            }
            
            if (level >= 1) {
                // When die indices 0 and 1 read the same value, blockades are tried on points 21
                // down to 0 with origins below 18. The inner sweep uses neither j nor k, so it
                // repeats once per ordered pair of available indices.
                if (dieValue(0) == dieValue(1)) {
                    for (int j = 0; j < 4; j++) {
                        if (dieValue(j) == -1) 
                            continue;
                        for (int k = 0; k < 4; k++) {
                            if (k == j || dieValue(k) == -1)
                                continue;
                            for (i = 21; i >= 0; i--) {
                                tryMakeBlockade(i, 18);
                            }
                        }
                    }
                }
                if (level >= 2) {
                    tryBuildPoint();
                }
                tryCoverBlots();
            }
            // Run at every level: a forward move out of W's reach, then any forward move.
            tryHitBlot();
            tryCrossOver();
        }
        // If nothing was found, slot 0 is null and the caller gets an array holding null; that
        // null slot also makes the next call search again.
        cacheValid = true;
        moveIndex = (byte) 0;
        return new byte[][] {moveList[moveIndex++]};
    }
 
    public final void setOptions(Object[] options) {
        // The first option is unboxed as a Byte; a null array leaves level unchanged.
        if (options != null) {
            level = (Byte) options[0];
        }
    }
    
    public final String toString() {
        // Draws the board between two label rows. The top row runs 23 to 18, W's bar 25, then 17
        // to 12; the bottom row runs 0 to 5, B's bar 24, then 6 to 11. Each cell is a space, the
        // count and the colour letter, with an extra space before the letter in bar cells.
        String dime = "| 23| 22| 21| 20| 19| 18| 25| 17| 16| 15| 14| 13| 12|\n";
        String uleft = "-----------------------------------------------------\n";
        String lleft = "| 00| 01| 02| 03| 04| 05| 24| 06| 07| 08| 09| 10| 11|\n";
        StringBuffer top = new StringBuffer();
        StringBuffer bottom = new StringBuffer();
        int i = 23;
        
        while (i > 17) {
            top.append(" ");
            top.append(board[i][0]);
            top.append(pointColor(i, board));
            top.append("|");
            --i;
        }
        top.append(" ");
        top.append(board[25][0]);
        top.append(" ");
        top.append(pointColor(25, board));
        top = top.append("|");
        i = 17;
        while (i > 11) {
            top.append(" ");
            top.append(board[i][0]);
            top.append(pointColor(i, board));
            top.append("|");
            --i;
        }
        top.append("\n");
        
        i = 0;
        while (i < 6) {
            bottom.append(" ");
            bottom.append(board[i][0]);
            bottom.append(pointColor(i, board));
            bottom.append("|");
            ++i;
        }
        bottom.append(" ");
        bottom.append(board[24][0]);
        bottom.append(" ");
        bottom.append(pointColor(24, board));
        bottom = bottom.append("|");
        i = 6;
        while (i < 12) {
            bottom.append(" ");
            bottom.append(board[i][0]);
            bottom.append(pointColor(i, board));
            bottom.append("|");
            ++i;
        }
        bottom.append("\n");
        
        return new StringBuffer().append(dime).append(top.toString())
                .append(uleft).append(bottom.toString())
                .append(lleft).toString();
    }
}
